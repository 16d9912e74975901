/*
 * Holds one sort reply as Gson fills it from JSON by field name, read by stocksort and
 * updateViews.
 */
package com.example.sorting;

import java.util.ArrayList;

    public class SortingInfo{
        public boolean error;
        public String errordesc;
        public int stage;
        public String cell;
        public String currgood;
        public String order_num;
        public String message;
        public String info;
        public ArrayList<String> goodlist;
    }
