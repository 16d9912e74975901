//Заглушка складского сервиса (stand-in): настоящий сервис здесь недоступен.
//Отвечает на sort, getOrdersInBaskets, sendOrderFromKamorka, sendToTrip по пути /dev1/hs/stock/,
//заказы читает из stubs/orders.json, состояние держит в памяти.
//Запуск: java -cp <классы и gson> stock.StockService <порт> <файл заказов> [USER:PASSWORD]
package stock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StockService {
    static final String PATH = "/dev1/hs/stock";

    public static class Good {
        String barcode;
        String name;
        int count;
        int placed;
    }

    public static class Order {
        String order_num;
        String cell;
        List<Good> goods;
        transient boolean cellOpen, inTrip, sent;

        int lacks() {
            int n = 0;
            for (Good g : goods) n += g.count - g.placed;
            return n;
        }

        //собран и ещё не уехал: стоит в корзине
        boolean inBasket() {
            return lacks() == 0 && !sent;
        }
    }

    final Gson gson = new Gson();
    final List<Order> orders;
    final String auth;
    HttpServer server;
    //товар, который ждёт сканирования ячейки (стадия 1)
    Order waitOrder;
    Good waitGood;
    int waitCount;

    public StockService(List<Order> orders, String userPassword) {
        this.orders = orders;
        this.auth = "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
    }

    public static List<Order> readOrders(String file) throws Exception {
        try (FileReader r = new FileReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, new TypeToken<List<Order>>(){}.getType());
        }
    }

    //запуск на 127.0.0.1, порт 0 - любой свободный; возвращает адрес для base_path
    public String start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH + "/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String answer;
        int code = 200;
        if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            answer = "";
        } else {
            JsonObject req = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String call = ex.getRequestURI().getPath().substring(PATH.length() + 1);
            answer = gson.toJson(answer(call, req == null ? new JsonObject() : req));
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    Object answer(String call, JsonObject req) {
        switch (call) {
            case "sort":
                return sort(req.get("cbarcode").getAsString(), req.get("pbarcode").getAsString(),
                        req.get("stage").getAsInt(), req.get("count").getAsInt());
            case "getOrdersInBaskets":
                List<Map<String, Object>> baskets = new ArrayList<>();
                for (Order o : orders) {
                    if (o.inBasket()) {
                        Map<String, Object> b = new LinkedHashMap<>();
                        b.put("order_num", o.order_num);
                        b.put("cell", o.cell);
                        b.put("in_trip", o.inTrip);
                        baskets.add(b);
                    }
                }
                return baskets;
            case "sendOrderFromKamorka":
                for (Order o : orders) {
                    if (o.inBasket() && Integer.parseInt(o.order_num) == req.get("order").getAsInt()) {
                        o.inTrip = true;
                        return ok();
                    }
                }
                return error("нет заказа в корзинах");
            case "sendToTrip":
                for (Order o : orders) {
                    if (o.inTrip) o.sent = true;
                }
                return ok();
        }
        return error("неизвестный запрос " + call);
    }

    Map<String, Object> sort(String cbarcode, String pbarcode, int stage, int count) {
        if (stage == 1) {
            if (waitOrder == null || !waitGood.barcode.equals(pbarcode) || !waitOrder.cell.equals(cbarcode)) {
                return error("не та ячейка");
            }
            Order o = waitOrder;
            waitOrder = null;
            o.cellOpen = true;
            waitGood.placed += waitCount;
            return info(o, waitGood, 0);
        }
        for (Order o : orders) {
            for (Good g : o.goods) {
                if (g.barcode.equals(cbarcode) && g.count - g.placed >= count) {
                    if (!o.cellOpen) {
                        waitOrder = o;
                        waitGood = g;
                        waitCount = count;
                        return info(o, g, 1);
                    }
                    g.placed += count;
                    return info(o, g, 0);
                }
            }
        }
        return error("товар " + cbarcode + " не нужен ни одному заказу");
    }

    Map<String, Object> info(Order o, Good g, int stage) {
        Map<String, Object> a = ok();
        a.put("stage", stage);
        a.put("cell", o.cell);
        a.put("currgood", g.name);
        a.put("order_num", o.order_num);
        a.put("message", stage == 1 ? "отсканируйте ячейку " + o.cell : "положите в ячейку " + o.cell);
        List<String> goodlist = new ArrayList<>();
        for (Good x : o.goods) {
            if (x.count > x.placed) goodlist.add(x.name + " - " + (x.count - x.placed));
        }
        a.put("info", "осталось " + o.lacks() + " шт.");
        a.put("goodlist", goodlist);
        return a;
    }

    static Map<String, Object> ok() {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("error", false);
        return a;
    }

    static Map<String, Object> error(String desc) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("error", true);
        a.put("errordesc", desc);
        return a;
    }

    public static void main(String[] args) throws Exception {
        StockService s = new StockService(readOrders(args.length > 1 ? args[1] : "stubs/orders.json"),
                args.length > 2 ? args[2] : "USER:PASSWORD");
        System.out.println(s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8082));
    }
}
