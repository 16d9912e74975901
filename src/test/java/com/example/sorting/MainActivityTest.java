/*
 * Robolectric tests that drive MainActivity against StockService, an HTTP server run in-process on
 * a free loopback port. Before each activity is built, its base path is written into shared
 * preferences, so the activity talks to that server. Scans are simulated with the DataWedge
 * broadcast the activity listens for. Answers arrive asynchronously, so checks poll: they idle the
 * main looper until a condition holds or ten seconds pass. Printed labels are read back from the
 * shadow Bluetooth socket that PrintZPL writes to.
 */
package com.example.sorting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.concurrent.Callable;

import stock.StockService;

//Работа приложения через MainActivity, сервис - заглушка из stubs/
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Barcode scanned as a good throughout. The assertions expect it to lead to order 000101 in
     * cell CELL-01, with 3 pieces left.
     */
    static final String SOAP = "4600000000011";
    StockService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server accepts only Basic auth built from this pair. Most tests rely on the activity
        // sending this pair by default; refusedPasswordIsErrorUntilSetInSettings checks that by
        // changing it.
        service = new StockService(StockService.readOrders("stubs/orders.json"), "USER:PASSWORD");
        // Port 0 lets the system pick a free port. The returned URL ends in the service path and
        // becomes the activity's base path.
        start(service.start(0));
    }

    @After
    public void tearDown() {
        // Stops the server after each test, so every test starts on a new port with fresh
        // in-memory order state.
        service.stop();
    }

    void start(String basePath) {
        // commit() writes synchronously, so the value is saved before the activity is created on
        // the next line and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.APP_PREFERENCES_BASE_PATH, basePath).commit();
        // setup() takes the activity through create, start and resume, so menus and views exist
        // when the tests begin.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void restart(String basePath) {
        // The old activity is taken through its whole lifecycle before a new one is built. The new
        // instance reads preferences again, which is how tests check what was persisted.
        controller.pause().stop().destroy();
        start(basePath);
    }

    void scan(String barcode) {
        // The barcode goes in the DataWedge data_string extra on MainActivity's broadcast action,
        // as a hardware scanner would send it.
        activity.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION)
                .putExtra("com.symbol.datawedge.data_string", barcode));
    }

    void waitFor(Callable<Boolean> done) throws Exception {
        // Waits ten seconds at most. A slow answer then fails the test with "нет ответа" instead
        // of hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs whatever the background HTTP or print work has posted to the main thread, so
            // screen updates and toasts become visible.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            assertTrue("нет ответа", System.currentTimeMillis() < deadline);
            // Gives the server and print threads time to progress between polls.
            Thread.sleep(10);
        }
    }

    void waitText(int id, String text) throws Exception {
        waitFor(() -> text.equals(text(id)));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    //что пришло на принтер
    String printed() throws Exception {
        // Gets the socket through the same device address and SPP UUID that PrintZPL uses, and
        // reads what was written to its output.
        InputStream sink = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(activity.printerMacAddress)
                .createRfcommSocketToServiceRecord(PrintZPL.SPP_UUID)).getOutputStreamSink();
        // Printing runs on its own thread, so the sink may still be empty at first.
        waitFor(() -> sink.available() > 0);
        StringBuilder zpl = new StringBuilder();
        while (!zpl.toString().endsWith("^XZ")) zpl.append((char) sink.read());
        return zpl.toString();
    }

    void answerDialog(String count) {
        // Opens the quantity dialog from the menu. The positive button sends the typed count.
        shadowOf(activity).clickMenuItem(R.id.action_SetCount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText(count);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    void kamorka() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_documentMode);
        // List item 1 switches to the Каморка mode checked in kamorkaModeListsBaskets. The wait
        // below ensures the basket list has loaded.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitText(R.id.orderNumberAll_k, "Всего: 1");
    }

    @Test
    public void startsOnCommonScreen() {
        assertEquals("Sorting:Обычный", activity.getTitle().toString());
        assertSame(activity.findViewById(R.id.toolbar), activity.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(0, ((ListView) activity.findViewById(R.id.GoodsListView)).getAdapter().getCount());
        assertTrue(activity.soundIdShot > 0);
        assertEquals("02:00:00:00:00:01", activity.printerMacAddress);
    }

    @Test
    public void goodScanFillsScreenAndPrintsOrderLabel() throws Exception {
        // A good whose cell is not yet open puts the screen in stage 1, waiting for a cell scan.
        // It also prints a label with the order number.
        scan(SOAP);
        waitText(R.id.orderNumberTextView, "000101");
        assertEquals("CELL-01", text(R.id.cellTextView));
        assertEquals("Мыло детское", text(R.id.goodTextView));
        assertEquals("->отсканируйте ячейку CELL-01", text(R.id.messageTextView));
        assertEquals("осталось 3 шт.", text(R.id.infoTextView));
        assertEquals(2, ((ListView) activity.findViewById(R.id.GoodsListView)).getAdapter().getCount());
        assertTrue(shadowOf(activity.sp).wasResourcePlayed(R.raw.shot));
        assertEquals(1, activity.stage);
        assertTrue(printed().contains("^FD000101^FS"));
    }

    @Test
    public void cellScanConfirmsAndWrongCellIsError() throws Exception {
        scan(SOAP);
        waitFor(() -> activity.stage == 1);
        scan("CELL-02");
        // A wrong cell shows the server's error text after "ошибка ", posts notification 106 and
        // keeps stage 1.
        waitFor(() -> "ошибка не та ячейка".equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(106));
        assertEquals(1, activity.stage);
        scan("CELL-01");
        // The correct cell places one piece (3 to 2 left) and returns the screen to stage 0.
        waitText(R.id.infoTextView, "осталось 2 шт.");
        assertEquals(0, activity.stage);
    }

    @Test
    public void refusedPasswordIsErrorUntilSetInSettings() throws Exception {
        // This server expects other credentials, so the activity's default pair is refused.
        service.stop();
        service = new StockService(StockService.readOrders("stubs/orders.json"), "OTHER:PASSWORD");
        restart(service.start(0));
        scan(SOAP);
        // A refused request shows the HTTP status line in the toast.
        waitFor(() -> "ошибка связи: status code: 401, reason phrase: Unauthorized".equals(ShadowToast.getTextOfLatestToast()));
        activity.mSettings.edit().putString(MainActivity.APP_PREFERENCES_USER_PASSWORD, "OTHER:PASSWORD").commit();
        // Restarting with the same base path makes the activity pick up the password saved in
        // settings.
        restart(activity.base_path);
        scan(SOAP);
        waitText(R.id.orderNumberTextView, "000101");
    }

    @Test
    public void setCountSendsLastBarcode() throws Exception {
        scan(SOAP);
        waitFor(() -> activity.stage == 1);
        scan("CELL-01");
        waitFor(() -> activity.stage == 0);
        scan(SOAP);
        waitText(R.id.infoTextView, "осталось 1 шт.");
        answerDialog("1");
        waitText(R.id.orderNumberTextView, "000102");
        assertEquals(1, activity.stage);
    }

    @Test
    public void setCountOfZeroOrEmptySendsNothing() throws Exception {
        //ноль или пусто с пустым штрихкодом, если бы ушёл, вернул бы ошибку раньше ответа на скан
        answerDialog("0");
        answerDialog("");
        scan(SOAP);
        waitText(R.id.orderNumberTextView, "000101");
        // No toast at all means neither the zero nor the empty answer reached the server, since
        // such a request would have come back as an error first.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void printsTestLabelAndSixCharBarcode() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_Print);
        // The test label from the menu carries 123456 both as a Code 128 barcode and as large
        // text.
        assertEquals("^XA^FO30,250^BY2^BCN,100,N,N,N^FD123456^FS^ASN,100,100^FO30,125^FD123456^FS^XZ", printed());
        // Clears the shadow Bluetooth state, so the next printed() reads a new sink instead of
        // bytes left from the first label.
        ShadowBluetoothDevice.reset();
        scan("654321");
        assertTrue(printed().contains("^FD654321^FS"));
    }

    @Test
    public void printerAddressScannedIsKeptAfterRestart() throws Exception {
        // Twelve scanned hex characters are taken as a printer MAC address and stored with a colon
        // after every two characters.
        scan("AC3FA4112233");
        waitFor(() -> "Адрес принтера изменен на : AC:3F:A4:11:22:33".equals(ShadowToast.getTextOfLatestToast()));
        restart(activity.base_path);
        assertEquals("AC:3F:A4:11:22:33", activity.printerMacAddress);
    }

    @Test
    public void kamorkaModeListsBaskets() throws Exception {
        kamorka();
        assertEquals("Sorting:Каморка", activity.getTitle().toString());
        assertEquals("В маршруте: 0", text(R.id.orderNumberTrip_k));
        assertEquals(1, ((ListView) activity.findViewById(R.id.ordersListView)).getAdapter().getCount());
    }

    @Test
    public void kamorkaRefreshReloads() throws Exception {
        kamorka();
        ((TextView) activity.findViewById(R.id.orderNumberAll_k)).setText("");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitText(R.id.orderNumberAll_k, "Всего: 1");
    }

    @Test
    public void kamorkaScanSendsOrderAndNonNumberIsError() throws Exception {
        kamorka();
        // Scanning an order number that sits in a basket marks it for the trip, which raises the
        // trip counter from 0 to 1.
        scan("000103");
        waitText(R.id.orderNumberTrip_k, "В маршруте: 1");
        // A barcode that is not a number makes the send fail with the error toast.
        scan("АБВ");
        waitFor(() -> "ошибка отправки sendOrderFromKamorka".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sendTripTakesMarkedBaskets() throws Exception {
        kamorka();
        scan("000103");
        waitText(R.id.orderNumberTrip_k, "В маршруте: 1");
        shadowOf(activity).clickMenuItem(R.id.action_sendTrip);
        // Sending the trip takes the marked basket out of the list, so the total drops from 1 to
        // 0.
        waitText(R.id.orderNumberAll_k, "Всего: 0");
    }

    @Test
    public void backPressedTwiceCloses() {
        // The first back press only arms the exit; the second one finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
