/*
 * Talks to a card reader over a Bluetooth RFCOMM socket: it connects to a device, notifies
 * connection listeners, and runs a polling loop that writes fixed command frames and hands the
 * sliced response to a single receive listener. A connection must exist before reading; recvData
 * reconnects to the last address if needed, then loops on the calling thread until stop() is
 * called, the socket is dropped, or it is no longer connected. Each loop round goes find, select,
 * read, and the listener hears which stage failed or succeeded. onDisconnect notifies listeners
 * and schedules one reconnect on a timer, which a later successful connect cancels.
 */
package com.velderex.machine.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙操作的辅助类
 **/
public class BluetoothHelper {
    private static final String TAG = BluetoothHelper.class.getName();
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when opening the socket.
     */
    public final static UUID myuuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket bluetoothSocket;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothListener recvListener;
    private List<IBluetoothCommonListener> connectListeners = new ArrayList<>();
    /**
     * Starts true, so no loop runs until recvData or start() clears it; volatile because stop()
     * may be called from a thread other than the loop's.
     */
    private volatile boolean stop = true; // 停止接收数据
    /**
     * Fixed frames written unchanged to the socket: cmd_find, cmd_select and cmd_read begin the
     * three stages of a round, and cmd_wake is sent when find gets no reply.
     */
    private byte[] cmd_find = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22};
    private byte[] cmd_select = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21};
    private byte[] cmd_read = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32};
    private byte[] cmd_sleep = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x02, 0x00, 0x02};
    private byte[] cmd_wake = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x02, 0x01, 0x03};
    /**
     * Response buffer shared by every round; byte 9 is checked after each stage, and a full read
     * must fill exactly 1295 bytes of it.
     */
    private byte[] recData = new byte[1500];
    /**
     * Last address connected to; recvData uses it to reconnect.
     */
    private String currentAddress;
    /**
     * Reconnect scheduled by onDisconnect; stopReconnect cancels it.
     */
    private TimerTask connectTask;
    /**
     * Delay in milliseconds, 10 s, before the scheduled reconnect attempt.
     */
    private static final int RECONNECT_PERIOD = 10000;
    /**
     * Scheduled reconnects run on this timer's own thread, so their blocking connect does not hold
     * the caller.
     */
    private Timer connectTimer = new Timer();


    /**
     * Turns the adapter on if it is off; the enable request returns before the adapter is actually
     * on and is not awaited.
     */
    private BluetoothHelper() {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!this.bluetoothAdapter.isEnabled()) {
            this.bluetoothAdapter.enable();
        }
    }


    private static class BluetoothHelperHolder {
        private static BluetoothHelper instance = new BluetoothHelper();
    }

    public static BluetoothHelper getInstance() {
        return BluetoothHelperHolder.instance;
    }

    /**
     * 蓝牙连接 （连接需要进行异步连接）
     *
     * @param bluetoothDevice
     */
    public void connect(BluetoothDevice bluetoothDevice) {
        // Does nothing while a socket is connected. Listeners hear beforeConnect, then onConnected
        // or onConnectFailure. socket.connect() blocks the calling thread until it connects or
        // throws.
        if (getCurrentDevice() != null) {
            return;
        }
        for (IBluetoothCommonListener listener : this.connectListeners) {
            listener.beforeConnect();
        }
        if (this.recvListener != null)
            this.recvListener.beforeConnect();
        try {
            this.bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(myuuid);
            if (this.bluetoothAdapter.isDiscovering()) this.bluetoothAdapter.cancelDiscovery(); // 搜索是一个相对耗资源的一个操作，故发起连接之前停止搜索
            this.bluetoothSocket.connect();
            this.currentAddress = bluetoothDevice.getAddress();
            // A successful connect cancels any reconnect that onDisconnect scheduled.
            this.stopReconnect();
            for (IBluetoothCommonListener listener : this.connectListeners) {
                listener.onConnected();
            }
            if (this.recvListener != null)
                this.recvListener.onConnected();
        } catch (Exception e) {
            // Closes the failed socket; the field keeps it, and as it reports not connected,
            // getCurrentDevice stays null and a later connect can proceed.
            close();
            for (IBluetoothCommonListener listener : this.connectListeners) {
                listener.onConnectFailure();
            }
            if (this.recvListener != null)
                this.recvListener.onConnectFailure();
            Log.e(TAG, "===" + e.getMessage());
        }
    }


    public void connect(String address) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, outside
        // connect's try, so it reaches the caller.
        BluetoothDevice bluetoothDevice = this.bluetoothAdapter.getRemoteDevice(address);
        connect(bluetoothDevice);
    }

    public void stopReconnect() {
        if (this.connectTask != null) {
            this.connectTask.cancel();
            this.connectTask = null;
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return this.bluetoothAdapter;
    }

    /**
     * 取得当前设备
     *
     * @return
     */
    public BluetoothDevice getCurrentDevice() {
        // A device counts as current only while the socket reports connected; a closed or failed
        // socket gives null.
        if (this.bluetoothSocket != null && this.bluetoothSocket.isConnected()) {
            return this.bluetoothSocket.getRemoteDevice();
        }
        return null;
    }

    /**
     * 接收数据
     */
    public void recvData() {
        // Reconnects to the last address only when not connected and an address is known, then
        // runs the read loop synchronously, returning only when the loop ends. With no socket at
        // all, the loop reports onConnectFailure and ends at once.
        boolean flag = this.currentAddress != "" && this.currentAddress != null;
        if (this.getCurrentDevice() == null && flag) {
            connect(this.currentAddress);
        }
        stop = false;
        new BluetoothRecvThread(bluetoothSocket).run();
    }

    /**
     * 断开连接
     */
    public void close() {
        // Closes but keeps the socket reference, so getCurrentDevice sees it as disconnected and
        // the read loop ends on its next round.
        if (this.bluetoothSocket != null) {
            try {
                this.bluetoothSocket.close();
            } catch (Exception e) {
                Log.i(TAG, "===" + e.getMessage());
            }
        }
    }

    /**
     * Ends the loop, closes the socket and drops the adapter, socket and listener list; nothing in
     * this class re-creates them.
     */
    public void quit() {
        stop();
        close();
        this.bluetoothSocket = null;
        this.bluetoothAdapter = null;
        this.connectListeners = null;
        stopReconnect();
    }

    /**
     * 停止接收数据
     */
    public void stop() {
        // The loop reads the flag at its next round check, so a round in progress, with its
        // sleeps, finishes first.
        stop = true;
        if (this.bluetoothSocket != null && this.bluetoothSocket.isConnected()) {

        }
    }

    /**
     * 开始接收数据
     */
    public void start() {
        // Only clears the flag; the loop itself is started by recvData.
        stop = false;
    }

    /**
     * 是否在读取
     *
     * @return
     */
    public boolean isRecving() {
        return !this.stop;
    }

    public void addListener(IBluetoothCommonListener iBluetoothCommonListener) {
        this.connectListeners.add(iBluetoothCommonListener);
    }

    public void removeListener(IBluetoothCommonListener iBluetoothCommonListener) {
        this.connectListeners.remove(iBluetoothCommonListener);
    }

    public void setRecvListener(BluetoothListener bluetoothListener) {
        this.recvListener = bluetoothListener;
    }

    /**
     * Not a Thread: recvData calls run() directly, so the loop runs on the caller's thread.
     */
    private class BluetoothRecvThread {
        private InputStream mInputStream;
        private OutputStream mOutputStream;

        public BluetoothRecvThread(BluetoothSocket bluetoothSocket) {
            Log.i(TAG, "=======进入接收数据====");
            // A null or failing socket leaves both streams null; the failure is reported and run()
            // then ends without reading.
            try {
                this.mInputStream = bluetoothSocket.getInputStream();
                this.mOutputStream = bluetoothSocket.getOutputStream();
            } catch (Exception e) {
                if (recvListener != null)
                    recvListener.onConnectFailure();
            }
        }

        public void run() {
            boolean bool = false;
            // Each round runs find, select, read, checking byte 9 of the buffer after each; a
            // failing stage reports its error, pauses 100 ms and starts the next round.
            while (!stop && bluetoothSocket != null) {
                bool = bluetoothSocket.isConnected();
                try {
                    if (bool && mInputStream != null && mOutputStream != null) {
                        // Waits 200 ms, then 500 ms more if nothing arrived; with still no reply
                        // it sends the wake frame, waits 1 s and starts over from find.
                        mOutputStream.write(cmd_find);
                        Thread.sleep(200);
                        int size = 0;
                        if (mInputStream.available() > 0) {
                            size = mInputStream.read(recData);
                        } else {
                            Thread.sleep(500);
                            if (mInputStream.available() > 0) {
                                size = mInputStream.read(recData);
                            } else {
                                Log.i(TAG, "========进入唤醒模式========");
                                mOutputStream.write(cmd_wake);
                                Thread.sleep(1000);
                                continue;
                            }
                        }
                        // Any other value at byte 9 counts as no card found.
                        if (recData[9] != -97) {
                            if (recvListener != null)
                                recvListener.onFindCardError();
                            Thread.sleep(100);
                            continue;
                        }

                        if (recvListener != null)
                            recvListener.onFindSuccess();
                        mOutputStream.write(cmd_select);
                        Thread.sleep(200);
                        // This read blocks until bytes arrive, unlike the find stage, which checks
                        // available() first.
                        size = mInputStream.read(recData);
                        if (recData[9] != -112) {
                            if (recvListener != null)
                                recvListener.onSelectCardError();
                            Thread.sleep(100);
                            continue;
                        }

                        // The read reply may come in two chunks: after 1 s, plus 500 ms if needed,
                        // the first chunk goes to tempData, and if it is under 1295 bytes a second
                        // chunk read after further waiting is appended to recData at offset temp.
                        mOutputStream.write(cmd_read);
                        Thread.sleep(1000);
                        int temp = 0, datalen = 0;
                        size = 0;
                        byte[] tempData = new byte[1500];

                        if (mInputStream.available() > 0) {
                            size = mInputStream.read(tempData);
                        } else {
                            Thread.sleep(500);
                            if (mInputStream.available() > 0) {
                                size = mInputStream.read(tempData);
                            }
                        }

                        temp = 0;

                        // Example: a first chunk of 990 bytes fills recData[0..989] with temp =
                        // 990; a second chunk of 305 lands at 990..1294, giving temp = 1295. A
                        // first chunk of 1295 or more skips the second read.
                        if (size < 1295) {
                            datalen = size;
                            for (int i = 0; i < datalen; i++) {
                                recData[temp++] = tempData[i];
                            }
                            // Nothing more within the wait appends nothing.
                            size = 0;
                            Thread.sleep(1000);

                            if (mInputStream.available() > 0) {
                                size = mInputStream.read(tempData);
                            } else {
                                Thread.sleep(500);
                                if (mInputStream.available() > 0) {
                                    size = mInputStream.read(tempData);
                                }
                            }

                            datalen = size;

                            // If the total passes recData's 1500 bytes, this copy throws
                            // ArrayIndexOutOfBoundsException, which the generic catch reports as
                            // onReadError.
                            for (int i = 0; i < datalen; i++) {
                                recData[temp++] = tempData[i];
                            }
                        } else {
                            datalen = size;
                            for (int i = 0; i < datalen; i++) {
                                recData[temp++] = tempData[i];
                            }
                        }

                        // Only an exact total of 1295 bytes counts as a read; any other total,
                        // including a single chunk over 1295, reports onReadCardError.
                        if (temp == 1295 && recData[9] == -112) {// byte -112 即 0x90
                            // dataBuf takes the 256 bytes at offsets 14 to 269 and wltData the
                            // 1024 at 270 to 1293, so 1294 of the 1295 bytes are passed on.
                            byte[] dataBuf = new byte[256];
                            int count = 14;
                            for (int i = 0; i < 256; i++) {
                                dataBuf[i] = recData[count++];
                            }

                            byte[] wltData = new byte[1024];
                            count = 270;
                            System.arraycopy(recData, count, wltData, 0, 1024);
                            if (recvListener != null)
                                recvListener.onInfoCall(dataBuf, wltData);
                            // onInfoCall runs before onReadSuccess, 100 ms apart, both on the loop
                            // thread.
                            Thread.sleep(100);
                            if (recvListener != null)
                                recvListener.onReadSuccess();
                        } else {
                            if (recvListener != null)
                                recvListener.onReadCardError();
                        }
                    } else {
                        // 未连接时结束接收
                        return;
                    }
                } catch (IOException e) {
                    // An I/O error closes the socket, so the next round finds it not connected and
                    // the loop returns; no reconnect happens from here.
                    if (recvListener != null)
                        recvListener.onReadError();
                    close();
                } catch (Exception e) {
                    // Other errors, such as an interrupted sleep or a buffer overrun, are reported
                    // and the loop keeps going.
                    e.printStackTrace();
                    if (recvListener != null)
                        recvListener.onReadError();
                }
            }
        }
    }

    /**
     * 蓝牙连接的相关操作事件
     */
    public static interface IBluetoothCommonListener {
        /**
         * Called before a socket is made in connect, even when that attempt then fails.
         */
        void beforeConnect();

        void onConnected();

        void onConnectUnusual();

        void onConnectFailure();

        /**
         * Called once per listener by the helper's onDisconnect, before the reconnect is
         * scheduled.
         */
        void onDisconnect();
    }

    /**
     * Uses the listener list, so it has to run before quit. schedule with a delay runs the task
     * once: one connect attempt after RECONNECT_PERIOD, and a failed attempt schedules no further
     * retry here.
     */
    public void onDisconnect(final String address) {
        for (IBluetoothCommonListener listener : connectListeners) {
            listener.onDisconnect();
        }
        this.connectTask = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "======不断重试====");
                // Runs on the timer thread; connect returns at once if a device is already
                // connected, and on success cancels this task through stopReconnect.
                connect(address);
            }
        };
        connectTimer.schedule(this.connectTask, RECONNECT_PERIOD);
    }

    /**
     * The receive listener gets both the connection callbacks from connect and the per-stage
     * card-read callbacks from the loop, each on the thread running that code.
     */
    public static abstract class BluetoothListener implements IBluetoothCommonListener {
        public abstract void onFindCardError();

        public abstract void onFindSuccess();

        public abstract void onSelectCardError();

        public abstract void onInfoCall(byte[] dataBuf, byte[] wltData);

        public abstract void onReadCardError();

        public abstract void onReadSuccess();

        public abstract void onReadError();

    }

}
