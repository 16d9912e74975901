package com.example.sorting;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

//Список заказов в корзинах, по строке на корзину
public class myAdapterOrdersInBasketItems extends ArrayAdapter<OrdersInBasketItem> {
    myAdapterOrdersInBasketItems(Context context, ArrayList<OrdersInBasketItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    //всего заказов в корзинах
    public int getAllOrders() {
        return getCount();
    }

    //из них отмечено в маршрут
    public int getOrdersInTrip() {
        int n = 0;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).in_trip) n++;
        }
        return n;
    }
}
