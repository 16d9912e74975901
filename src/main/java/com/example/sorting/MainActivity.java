/*
 * Drives a scanner-based sorting screen in two modes picked from the menu: in "Обычный" each scan
 * is posted to the sort endpoint and the JSON reply fills the cell, goods and order views, while
 * in "Каморка" a scan sends an order number and the screen lists orders in baskets. Every server
 * call runs through AsTaskHTTPRequest, whose onPostExecute stores the reply in http_result and
 * passes its tag to doingAfterAsSync for parsing or a basket refresh. Scans arrive as broadcasts,
 * cbarcode, pbarcode and stage carry the sorting exchange between requests, and labels go to the
 * printer at printerMacAddress.
 */
package com.example.sorting;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Default service root, replaced by the stored base_path value in loadSettings when one
     * exists; every endpoint URL is this plus a slash and the endpoint name.
     */
    String base_path = "http://203.0.113.10:82/dev1/hs/stock";
    /**
     * Default login:password pair, also overridable from preferences; each request Base64-encodes
     * it into a Basic Authorization header.
     */
    String user_password = "USER:PASSWORD";


    /**
     * Reply body of the latest finished request; onPostExecute writes it before calling
     * doingAfterAsSync, which hands it to the parsers.
     */
    public String http_result="";
    /**
     * Barcode of the current scan, sent as cbarcode in sort requests.
     */
    public String cbarcode ="";
    /**
     * Barcode of the last scan the server accepted; stocksort copies cbarcode here only on a reply
     * without error, so after a rejected scan the earlier value is sent again.
     */
    public String pbarcode="";
    /**
     * Sorting step reported by the server in SortingInfo.stage and echoed back in each sort
     * request; stage 1 triggers an order label print, and the set-count dialog opens only at 0.
     */
    public int stage = 0;

    ListView goodsListView;
    ArrayList<String> goodsList;
    myAdapterGood goodsListViewAdapter;

    /**
     * Last parsed sort reply, or null after initContentViewCommon, in which case updateViews
     * blanks the text fields.
     */
    public SortingInfo sortingInfo;

    TextView cellTextView;
    TextView goodTextView;
    TextView orderNumberTextView;
    TextView messageTextView;
    TextView infoTextView;

    /**
     * Fixed id, so each new error notification replaces the one before it.
     */
    private static final int     NOTIFY_ID = 106;
    BroadcastReceiver br;
    /**
     * Intent action the scanner broadcasts; the receiver in onCreate reads the barcode from its
     * data_string extra.
     */
    public static final String BROADCAST_ACTION = "scan.rcv.message";


    SoundPool sp;
    int soundIdShot;
    /**
     * Current mode, one of the two strings in documentModeArr; updateViews, changeDocumentMode and
     * barcodeScanned all branch on it.
     */
    public String documentMode = "Обычный";
    public String[] documentModeArr;
    public Toolbar toolbar;


    SharedPreferences mSettings;
//настройки приложения
    public static final String APP_PREFERENCES = "mysettings";      // настройки приложения
    public static final String APP_PREFERENCES_MAC_ADDRESS = "mac_address";      // адрес принтера по умолчанию
    public static final String APP_PREFERENCES_BASE_PATH = "base_path";      // адрес сервиса
    public static final String APP_PREFERENCES_USER_PASSWORD = "user_password";      // логин:пароль сервиса

    /**
     * Printer address for labels: loaded from preferences, replaced by a 12-character non-numeric
     * scan, and saved on stop and destroy.
     */
    public String printerMacAddress;

    //Контроль двойного нажатия
    private static long back_pressed;

    /**
     * Binds a new adapter over the current list field for the mode, because stocksort and
     * getOrdersInBaskets replace those lists rather than change them; in the basket mode the two
     * counters come from the adapter's getAllOrders and getOrdersInTrip.
     */
    protected void updateViews(){
        setTitle("Sorting:" + documentMode);
        if(documentMode.equals("Обычный")){
            goodsListViewAdapter = new myAdapterGood(this, goodsList);
            goodsListView.setAdapter(goodsListViewAdapter);
            goodsListViewAdapter.notifyDataSetInvalidated();
            goodsListView.invalidate();
            if( sortingInfo != null){
                cellTextView.setText(sortingInfo.cell);
                goodTextView.setText(sortingInfo.currgood);
                orderNumberTextView.setText(sortingInfo.order_num);

                messageTextView.setText("->" + sortingInfo.message);
                infoTextView.setText("" + sortingInfo.info);
            }else{
                cellTextView.setText("");
                goodTextView.setText("");
                orderNumberTextView.setText("");
                messageTextView.setText("->");
                infoTextView.setText("");
            }
        }else {
           ordersInBasketItemsAdapter = new myAdapterOrdersInBasketItems(this, ordersInBasketItems);
            ordersListView.setAdapter(ordersInBasketItemsAdapter);
            ordersInBasketItemsAdapter.notifyDataSetInvalidated();
            ordersListView.invalidate();

            orderNumberAll_k_TextView.setText("Всего: " + Integer.toString(ordersInBasketItemsAdapter.getAllOrders()));
            orderNumberTrip_k_TextView.setText("В маршруте: " + Integer.toString(ordersInBasketItemsAdapter.getOrdersInTrip()));
        }
    }
    /**
     * Plays the loaded shot sound at full volume on both channels, priority 0, no loop, normal
     * rate.
     */
    public void playOk(){sp.play(soundIdShot, 1, 1, 0, 0, 1);
    }

    /**
     * Reports an error twice: as a notification with vibration and sound, which the next scan
     * clears, and as a short toast.
     */
    public void sayErr(String message){
        // An empty intent gives the notification a tap target without opening any screen.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_error)
                .setContentTitle("Ошибка")
                .setContentText(message)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();

        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;

        notificationManager.notify(NOTIFY_ID , notification);

        Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT).show();

    }
    public void sayAnything(String message){
        Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT).show();
    }

    /**
     * Parses a sort reply into sortingInfo. A server error only shows errordesc and leaves stage,
     * pbarcode and the goods list as they were; otherwise the state advances, a label with the
     * order number prints at stage 1, and the views refresh. Unparseable JSON, or an empty reply
     * that Gson turns into null so the error check throws, ends in the format error message.
     */
    protected void stocksort(String json_answer){
        Gson gson;
        GsonBuilder builder;
        try{
            builder = new GsonBuilder();
            gson = builder.create();
            Type token = new TypeToken<SortingInfo>(){}.getType();
            sortingInfo = gson.fromJson(json_answer, token);
            if( sortingInfo.error == true){
                sayErr("ошибка "+sortingInfo.errordesc);
            }else{
                stage = sortingInfo.stage;
                // The accepted scan becomes the previous barcode for the next request.
                pbarcode = cbarcode;
                goodsList = sortingInfo.goodlist;
                if(stage == 1){
                    print(sortingInfo.order_num);
                };
                updateViews();
                playOk();
            }
        }catch (Exception ex){
            sayErr("ошибка формата");
        }
    }


    TextView orderNumberAll_k_TextView;
    TextView orderNumberTrip_k_TextView;
    ListView ordersListView;
    myAdapterOrdersInBasketItems ordersInBasketItemsAdapter;
    public ArrayList<OrdersInBasketItem> ordersInBasketItems;
    /**
     * Replaces the basket list with the parsed array and redraws; an empty array still refreshes
     * and beeps, but pbarcode is updated only when orders came back. A null parse result fails on
     * isEmpty and reports the format error.
     */
    protected void getOrdersInBaskets(String json_answer){
        Gson gson;
        GsonBuilder builder;
        try{
            builder = new GsonBuilder();
            gson = builder.create();
            Type token = new TypeToken<ArrayList<OrdersInBasketItem>>(){}.getType();
            ordersInBasketItems = gson.fromJson(json_answer, token);
            if( ordersInBasketItems.isEmpty()){
                updateViews();
                playOk();
            }else{
                pbarcode= cbarcode;
                updateViews();
                playOk();
            }
        }catch (Exception ex){
            sayErr("ошибка формата getOrdersInBaskets");
        }
    }

    //действия после получения ответа от формы на сервере
    public void doingAfterAsSync(String what_do){
        // Routes by the tag given to AsTaskHTTPRequest: sort and basket-list replies are parsed
        // from http_result, while sending an order or sending to trip ignores the body and starts
        // a new basket-list request, whose reply returns here as getOrdersInBaskets. Unknown tags
        // do nothing.
        switch (what_do) {
            case "stocksort":
                stocksort(http_result);
                break;
            case "sendOrderFromKamorka":
                ordersBasketItemsRefresh();
                break;
            case "getOrdersInBaskets":
                getOrdersInBaskets(http_result);
                break;
            case "sendToTrip":
                ordersBasketItemsRefresh();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Only a second press within 500 ms of the recorded one runs the normal back handling;
        // otherwise the press time is recorded. Example: presses at 1000 and 1300 ms close the
        // screen, at 1000 and 1600 ms they do not, since 1500 is less than 1600.
        if (back_pressed + 500 > System.currentTimeMillis())
            super.onBackPressed();
        else
            back_pressed = System.currentTimeMillis();
        goBack();
    }
    private void goBack() {
    }

//печать этикетки со штрихкодом pbarcode
    void print(String pbarcode){
        // Builds one label command string holding the value both as a barcode field at 30,250 and
        // as text at 30,125, then hands it with printerMacAddress to PrintZPL.
        String result;
        result = "^XA" + "^FO30,250";
        result = result + "^BY2";
        result = result + "^BCN,100,N,N,N";
        result = result + "^FD" + pbarcode;
        result = result + "^FS";
        result = result + "^ASN,100,100";
        result = result + "^FO30,125";
        result = result + "^FD";
        result = result + pbarcode;
        result = result + "^FS";
        result = result + "^XZ";
        new PrintZPL().printZPLViaBluetooth(result,printerMacAddress);
    }


    // Заполняем меню //////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    //Выбор режима документов
    protected  void changeDocumentMode(){
        // Switching mode re-inflates the whole layout, so all view fields are bound again; the
        // basket mode also asks the server for its list at once.
        if(documentMode.equals("Обычный")){
            initContentViewCommon();
        }else{
            initContentViewKamorka();
            ordersBasketItemsRefresh();
        }
    }

    //Обновление корзин
    protected void ordersBasketItemsRefresh(){
        // Requests the basket list with a fixed source of 5; the reply reaches getOrdersInBaskets
        // through the tag in the last argument.
        AsTaskHTTPRequest x = new AsTaskHTTPRequest();
        JSONObject json = new JSONObject();
        try {
            json.put("source", 5);
            String url_str = base_path + "/";
            x.execute("POST",
                    url_str + "getOrdersInBaskets",
                    user_password,
                    json.toString(),
                    "getOrdersInBaskets");
        } catch (Exception e) {
            sayErr("ошибка отправки getOrdersInBaskets");
        }
    }

//Отправка корзин в маршрут
    protected void ordersBasketItemsSendTrip(){
        // Posts an empty body to sendToTrip; on success doingAfterAsSync refreshes the basket list
        // so the counters show the new trip state.
        AsTaskHTTPRequest x = new AsTaskHTTPRequest();

        try {
            String url_str = base_path + "/";
            x.execute("POST",
                    url_str + "sendToTrip",
                    user_password,
                    "",
                    "sendToTrip");
        } catch (Exception e) {
            sayErr("ошибка отправки sendToTrip");
        }
    }


    //Выбор режима документов
    protected  void selectDocumentMode(){
        // Shows the two modes as a list; picking one sets documentMode, rebuilds the layout for it
        // and redraws.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Выбор режима работы");

        documentModeArr = new String[2];
        documentModeArr[0] = "Обычный";
        documentModeArr[1] = "Каморка";

        builder.setItems(documentModeArr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item >= 0){
                    documentMode = documentModeArr[item];
                    changeDocumentMode();
                    playOk();
                    updateViews();
                };
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }



    // Обработчик событий меню /////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean f = false;
        // f marks the items handled here; items that leave it false, such as mode, refresh and
        // trip, are also passed to the superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_Print:
                // Prints a label with a fixed test value.
                print("123456");
                f=true;
                break;
            case R.id.action_SetCount:
                // The count dialog opens only at stage 0; at other stages the item is still
                // reported as handled.
                if(stage == 0){
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View textEntryView = inflater.inflate(R.layout.prompt, null);
                    alert.setView(textEntryView);

                    final EditText userInput = textEntryView.findViewById(R.id.input_text);
                    userInput.setText(Integer.toString(1));
                    alert
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogBox, int id) {
                                    //получаем введенное
                                    int count;
                                    try {
                                        // Input that is not an integer counts as 0, and a count of
                                        // 0 or less closes the dialog without a request; for
                                        // example "3" sends count 3, while "abc" sends nothing.
                                        count = Integer.parseInt(userInput.getText().toString());
                                    } catch (NumberFormatException e) {
                                        count = 0;
                                    }
                                    if (count <= 0) {
                                    } else {
                                        AsTaskHTTPRequest x = new AsTaskHTTPRequest();
                                        try {
                                            //формируем json для отправки на сервер
                                            JSONObject json = new JSONObject();
                                            // Same sort request a scan makes, but with the entered
                                            // count instead of 1, so it applies to the last
                                            // scanned barcode.
                                            json.put("cbarcode", cbarcode);
                                            json.put("pbarcode", pbarcode);
                                            json.put("stage", stage);
                                            json.put("count", count);
                                            String url_str = base_path + "/";
                                            //отправляем
                                            x.execute("POST",
                                                    url_str + "sort",
                                                    user_password,
                                                    json.toString(),
                                                    "stocksort");
                                        } catch (Exception e) {
                                            sayErr("ошибка отправки");
                                        }
                                        updateViews();
                                    }
                                }
                            })
                            .setNegativeButton("Отмена",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogBox, int id) {
                                            dialogBox.cancel();
                                        }
                                    });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
            f=true;
            break;

            case R.id.action_documentMode:selectDocumentMode();
                break;
            case R.id.action_refresh:
                // Refresh acts only in the basket mode.
                if(documentMode.equals("Каморка")){
                    ordersBasketItemsRefresh();
                }
                break;
            case R.id.action_sendTrip:
                ordersBasketItemsSendTrip();
                break;
        }
        if (f){ return true; }else{
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Inflates the normal-mode layout and resets sortingInfo and the goods list, so the text
     * fields stay blank until the next sort reply.
     */
    public void initContentViewCommon(){
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //взаимодействие со списком//////////////////////////////////////////////////////////////////////
        sortingInfo = null;
        goodsListView = findViewById(R.id.GoodsListView);
        goodsList = new ArrayList<String>();
        //заполняем списо
        goodsListViewAdapter = new myAdapterGood(this, goodsList);
        goodsListView.setAdapter(goodsListViewAdapter);

        cellTextView = findViewById(R.id.cellTextView);
        goodTextView = findViewById(R.id.goodTextView);
        orderNumberTextView = findViewById(R.id.orderNumberTextView);
        messageTextView = findViewById(R.id.messageTextView);
        infoTextView = findViewById(R.id.infoTextView);
    }

    /**
     * Inflates the basket-mode layout and binds an adapter to a fresh empty list, which
     * ordersBasketItemsRefresh then fills.
     */
    public void initContentViewKamorka(){
        setContentView(R.layout.activity_main_kamorka);
        toolbar = findViewById(R.id.toolbar_k);
        setSupportActionBar(toolbar);

        orderNumberAll_k_TextView = findViewById(R.id.orderNumberAll_k);
        orderNumberTrip_k_TextView = findViewById(R.id.orderNumberTrip_k);

        ordersListView = findViewById(R.id.ordersListView);

        ordersInBasketItems = new ArrayList<OrdersInBasketItem>();
        //заполняем списо
        ordersInBasketItemsAdapter = new myAdapterOrdersInBasketItems(this, ordersInBasketItems);
        ordersListView.setAdapter(ordersInBasketItemsAdapter);

        orderNumberTrip_k_TextView = findViewById(R.id.orderNumberTrip_k);
        orderNumberAll_k_TextView = findViewById(R.id.orderNumberAll_k);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The normal layout is built first because documentMode starts as the normal mode.
        initContentViewCommon();

        setTitle("Sorting:" + documentMode);

        //Параметры звука//////////////////////////////////////////////////////////////////////
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);//
        // The sound id is kept for playOk; this SoundPool allows up to 5 streams.
        soundIdShot = sp.load(this, R.raw.shot, 1);

        //Считывание сканнера
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every scan first clears all of this app's notifications, so a pending error
                // disappears as soon as the user scans again.
                String barcode_from_scan = intent.getStringExtra("com.symbol.datawedge.data_string");
                NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancelAll();
                barcodeScanned(barcode_from_scan);
            }
        };
        IntentFilter iff = new IntentFilter(BROADCAST_ACTION);
        registerReceiver(br, iff);

//Загрузка настроек
        loadSettings();
    }


//СОХРАНЕНИЕ НАСТРОЕК
    public void saveSettings() {
        // Only the printer address is written; base_path and user_password are read in
        // loadSettings but not stored here.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_MAC_ADDRESS, printerMacAddress);
        editor.apply();
    }
//ЗАГРУЗКА НАСТРОЕК
    public void loadSettings() {
        // Получаем экземпляр настроек
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        //Printer settings
        if (mSettings.contains(APP_PREFERENCES_MAC_ADDRESS)) {
            printerMacAddress = mSettings.getString(APP_PREFERENCES_MAC_ADDRESS, "");
        } else{
            // Without a stored value a fixed default address is used.
            printerMacAddress = "02:00:00:00:00:01";
        }
        //Адрес сервиса
        base_path = mSettings.getString(APP_PREFERENCES_BASE_PATH, base_path);
        //Логин и пароль сервиса
        user_password = mSettings.getString(APP_PREFERENCES_USER_PASSWORD, user_password);
    }

    //Для функции закрытия считывания//////////////////////////////////////////////////////////////////////
    @Override
    protected void onDestroy() {
        saveSettings();

        // Unregisters the scan receiver registered in onCreate and frees the sound pool before the
        // activity is torn down.
        unregisterReceiver(br);
        sp.release();
        super.onDestroy();
    }
    @Override
    protected void onStop() {
        // onDestroy is not guaranteed to run, so the printer address is saved here as well.
        saveSettings();
        super.onStop();
    }


    /**
     * True only when the whole string parses as a signed decimal long, which separates all-digit
     * barcodes from ones with letters.
     */
    boolean tryParseLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
    private void barcodeScanned(String barcode) {
        //Проверим,если это код MAC адреса то только поменяем его
        if((barcode.length() == 12) && (tryParseLong(barcode) == false))   {
            printerMacAddress = barcode.substring(0,2)
                    + ":"
                    + barcode.substring(2,4)
                    + ":"
                    + barcode.substring(4,6)
                    + ":"
                    + barcode.substring(6,8)
                    + ":"
                    + barcode.substring(8,10)
                    + ":"
                    + barcode.substring(10,12);
            playOk();
            sayAnything("Адрес принтера изменен на : "+printerMacAddress);
        } else {

            //режимы



        //Обработка сервисом
        if(documentMode.equals("Обычный")) {
            //Если это этикетка на печать
            if (barcode.length() == 6) {
                print(barcode);

            } else {
                //читаем первый раз или второй
                //считываем данные из штрихкода, если штрихкод быдл первым то переменная пустая а если вторым то не пустая
                //глобальная переменная для номера ячейки или заказа
                cbarcode = barcode;

                //поглядеть что там у нас
                AsTaskHTTPRequest x = new AsTaskHTTPRequest();

                try {
                    JSONObject json = new JSONObject();
                    // Each scan posts both the current and the last accepted barcode plus the
                    // current stage, so the server can tell a first scan from the second; count is
                    // 1 per scan.
                    json.put("cbarcode", cbarcode);
                    json.put("pbarcode", pbarcode);
                    json.put("stage", stage);
                    json.put("count", 1);


                    String url_str = base_path + "/";
                    x.execute("POST",
                            url_str + "sort",
                            user_password,
                            json.toString(),
                            "stocksort");
                } catch (Exception e) {
                    sayErr("ошибка отправки");
                }
            }
        }else{
            //Режим Камробка
            cbarcode = barcode;
            AsTaskHTTPRequest x = new AsTaskHTTPRequest();
            try {
                JSONObject json = new JSONObject();
                // The basket mode expects a numeric order; a non-integer scan makes
                // Integer.valueOf throw and is reported as a send error.
                json.put("order", Integer.valueOf(cbarcode));

                String url_str =  base_path + "/";
                x.execute("POST",
                        url_str + "sendOrderFromKamorka",
                        user_password,
                        json.toString(),
                        "sendOrderFromKamorka");
            } catch (Exception e) {
                sayErr("ошибка отправки sendOrderFromKamorka");
            }


        }
        }
    }

//Класс ассинхронного запроса
    public class AsTaskHTTPRequest extends AsyncTask<String, Void, String> {
        /**
         * Set from the fifth argument and read in onPostExecute to choose the follow-up action.
         */
        public String whatDo;
        /**
         * A failure of the request is stored here and checked on the UI thread instead of being
         * thrown.
         */
        Exception error;
        /**
         * Arguments are method (GET or POST), URL, login:password, request body and follow-up tag.
         * This runs off the UI thread; the client is shut down in every case, and a failed request
         * returns an empty string with error set.
         */
        protected String doInBackground(String... arg) {

            String type = arg[0];
            String url_str = arg[1];
            String user_pass = arg[2];
            String data = arg[3];
            whatDo = arg[4];

            String http_result = "";

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpRequestBase httpRequest = null;
                // Only POST carries a body, sent as UTF-8 bytes; GET ignores the data argument,
                // and any other method leaves the request null, which fails below and is reported
                // as a connection error.
                if (type.equals("GET")) {
                    httpRequest = new HttpGet(url_str);
                } else if (type.equals("POST")) {
                    httpRequest = new HttpPost(url_str);
                    HttpEntity body = new ByteArrayEntity(data.getBytes("UTF-8"));
                    ((HttpPost) httpRequest).setEntity(body);
                }
                String encoding = Base64.encodeToString(user_pass.getBytes(), Base64.NO_WRAP);
                httpRequest.setHeader("Authorization", "Basic " + encoding);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws for non-success
                // status codes, which then land in error.
                http_result = httpClient.execute(httpRequest, responseHandler);

            } catch (Exception e) {
                error = e;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return http_result;
        }
        /**
         * Runs on the UI thread: the reply is copied into the activity field before dispatch, and
         * on error only the message is shown and no follow-up runs, so stage and barcodes stay as
         * they were.
         */
        protected void onPostExecute(String http_result_post) {

            super.onPostExecute(http_result_post);
            http_result = http_result_post;
            if (error != null) {
                sayErr("ошибка связи: " + error.getMessage());
                return;
            }
            doingAfterAsSync(whatDo);
        }
    }
}
