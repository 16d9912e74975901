package com.example.sorting;

//Корзина с заказом из ответа getOrdersInBaskets
public class OrdersInBasketItem {
    public String order_num;
    public String cell;
    public boolean in_trip;

    //строка в списке корзин
    @Override
    public String toString() {
        return order_num + "  ячейка " + cell + (in_trip ? "  в маршруте" : "");
    }
}
