package com.example.sorting;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

//Список товаров заказа, по строке на товар
public class myAdapterGood extends ArrayAdapter<String> {
    myAdapterGood(Context context, ArrayList<String> goods) {
        super(context, android.R.layout.simple_list_item_1, goods);
    }
}
