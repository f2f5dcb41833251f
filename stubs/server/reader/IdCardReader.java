/*
 * Stand-in for the Bluetooth ID-card reader, a device: plugged into Robolectric's Bluetooth socket
 * streams, it answers the find, select and read frames that BluetoothHelper sends with the card
 * that lies on it (text in the card's UTF-16LE field layout, then 1024 photo bytes). A card is
 * taken off once it was read.
 */
package reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IdCardReader implements Runnable {
    /** What a card answers: a good card, one whose select or read frame is bad, or one without photo data. */
    public enum Fault { NONE, SELECT, READ, PHOTO }

    private final DataInputStream commands;
    private final OutputStream replies;
    private volatile String cardText;
    private volatile Fault fault = Fault.NONE;

    private IdCardReader(ShadowBluetoothSocket socket) {
        commands = new DataInputStream(socket.getOutputStreamSink());
        replies = socket.getInputStreamFeeder();
    }

    /** Switches the reader with this address on; the app's RFCOMM socket to it is then answered. */
    public static IdCardReader plugIn(String address) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ReflectionHelpers.setField(socket, "mDevice", device);
        IdCardReader reader = new IdCardReader(Shadow.extract(socket));
        Thread thread = new Thread(reader, "id-card-reader");
        thread.setDaemon(true);
        thread.start();
        return reader;
    }

    /** Lays a card on the reader; sex "1" male, "2" female; dates yyyyMMdd, end may be 长期. */
    public void putCard(String name, String sex, String nation, String birthday, String address, String idNumber,
                        String office, String start, String end, Fault fault) {
        this.fault = fault;
        this.cardText = pad(name, 15) + sex + nation + birthday + pad(address, 35) + pad(idNumber, 18)
                + pad(office, 15) + start + pad(end, 8) + pad("", 18);
    }

    public boolean hasCard() {
        return cardText != null;
    }

    private static String pad(String text, int length) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < length) {
            padded.append(' ');
        }
        return padded.toString();
    }

    @Override
    public void run() {
        while (true) {
            try {
                byte[] header = new byte[7];
                commands.readFully(header);
                byte[] body = new byte[((header[5] & 0xff) << 8) | (header[6] & 0xff)];
                commands.readFully(body);
                answer(body[0], body[1]);
            } catch (Exception e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private void answer(byte command, byte parameter) throws Exception {
        String card = cardText;
        if (command == 0x20 && parameter == 0x01) {
            replies.write(frame(card == null ? 0x80 : 0x9f, new byte[4]));
        } else if (command == 0x20 && parameter == 0x02) {
            if (fault == Fault.SELECT) {
                cardText = null;
            }
            replies.write(frame(card == null || fault == Fault.SELECT ? 0x81 : 0x90, new byte[8]));
        } else if (command == 0x30 && parameter == 0x01 && card != null) {
            cardText = null;
            byte[] data = new byte[4 + 256 + 1024];
            data[0] = 0x01;
            data[2] = 0x04;
            byte[] text = card.getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(text, 0, data, 4, Math.min(text.length, 256));
            for (int i = 260; i < data.length && fault != Fault.PHOTO; i++) {
                data[i] = (byte) i;
            }
            replies.write(frame(fault == Fault.READ ? 0x41 : 0x90, data));
        }
        replies.flush();
    }

    /** Header, length, status bytes 00 00 and the status at index 9, data, checksum. */
    private static byte[] frame(int status, byte[] data) {
        byte[] frame = new byte[10 + data.length + 1];
        frame[0] = frame[1] = frame[2] = (byte) 0xaa;
        frame[3] = (byte) 0x96;
        frame[4] = 0x69;
        int length = 3 + data.length + 1;
        frame[5] = (byte) (length >> 8);
        frame[6] = (byte) length;
        frame[9] = (byte) status;
        System.arraycopy(data, 0, frame, 10, data.length);
        byte check = 0;
        for (int i = 5; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        frame[frame.length - 1] = check;
        return frame;
    }
}
