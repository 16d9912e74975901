/*
 * Sends a ZPL label to a Bluetooth printer on a background thread. It opens an RFCOMM socket to
 * the device with the given MAC address, using the Serial Port Profile service UUID. It then
 * writes the label text as UTF-8 bytes, flushes the stream and closes the socket.
 */
package com.example.sorting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.util.UUID;

//Печать ZPL на Bluetooth принтер (SPP)
public class PrintZPL {
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public void printZPLViaBluetooth(final String zpl, final String macAddress) {
        // The work runs on a new thread because socket.connect() blocks until the link is made,
        // and the caller must not be held up by that.
        new Thread(new Runnable() {
            public void run() {
                try {
                    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter()
                            .getRemoteDevice(macAddress)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(zpl.getBytes("UTF-8"));
                    out.flush();
                    socket.close();
                } catch (Exception e) {
                }
            }
        }).start();
    }
}
