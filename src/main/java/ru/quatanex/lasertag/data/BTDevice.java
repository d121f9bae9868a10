/*
 * Talks to a Bluetooth device over an RFCOMM socket with a small framed command protocol, and can
 * read its identity or rewrite its firmware. Connect opens the socket and streams, then sends
 * command 0x10 to learn the firmware version and serial number; every later exchange goes through
 * SendCommand, which frames the request, waits for and checks the framed answer, and resends after
 * timeouts. UpdateFirmware and ReadInfo wrap their work so Disconnect always runs, even when
 * Connect fails. The socket, streams and version fields are shared per instance, so calls on one
 * instance must not overlap.
 */
package ru.quatanex.lasertag.data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.PicFirmware;
import ru.quatanex.lasertag.MainActivity;

public abstract class BTDevice {

    /**
     * Selection flag kept for the caller; no protocol code reads it.
     */
    private boolean mChecked = false;
    private BluetoothDevice mBtDevice;
    /**
     * Two bytes from the 0x10 answer, so 0 to 65535; the version getters add 60000 before
     * splitting it into digits.
     */
    private int mFirmwareVersion;
    /**
     * Four unsigned bytes from the 0x10 answer, held in a long so values above the int range stay
     * positive.
     */
    private long mSerialNumber;
    private BluetoothSocket bluetoothSocket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Firmware firmwareForUpdate = null;
    // request length field is two bytes and counts parameters plus checksum
    private static final int MAX_PARAMETERS_LENGTH = 0xFFFF - 1;

    public BTDevice(MainActivity mainActivity, BluetoothDevice btDevice) {
        this.mBtDevice = btDevice;
    }

    public BluetoothDevice getBtDevice() {
        return mBtDevice;
    }

    public String getAddress() {
        return getBtDevice().getAddress();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    public String getFirmwareVersion() {
        // Example: a stored 1234 becomes 61234, formatted as 6.12.34.
        String v = String.format("%05d", mFirmwareVersion + 60000);
        return v.substring(0, 1) + "." + v.substring(1, 3) + "." + v.substring(3);
    }

    public int getGeneration() {
        // Leading digit of the shifted number: a stored 1234 gives 61234 / 10000 = 6.
        return (mFirmwareVersion + 60000) / 10000;
    }

    public double getVersion() {
        // Same shifted number as a fraction: 61234 gives 6.1234.
        return (double) (mFirmwareVersion + 60000) / 10000;
    }

    public boolean isInBoot() {
        // True when the two middle digits are zero: a stored 5 gives 60005, 60005 % 10000 / 100 =
        // 0.
        return (mFirmwareVersion + 60000) % 10000 / 100 == 0;
    }

    public String getSerialNumber() {
        return String.valueOf(mSerialNumber);
    }

    protected void Connect() throws IOException, TimeoutException, UnknownAnswerException {
        bluetoothSocket = null;
        // Each Connect builds a fresh socket, so Disconnect must close the previous one first.
        bluetoothSocket = getBtDevice().createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        bluetoothSocket.connect();

        outputStream = null;
        outputStream = bluetoothSocket.getOutputStream();
        inputStream = null;
        inputStream = bluetoothSocket.getInputStream();

        try {
            // The identification answer must hold at least nine bytes; bytes 3 and 4 are the
            // version and bytes 5 to 8 the serial, both little-endian.
            byte[] answer = SendCommand((byte) 0x10, new byte[0]);
            if (answer.length < 9) throw new UnknownAnswerException((byte) 0x10);
            mFirmwareVersion = ByteBuffer.wrap(new byte[]{answer[3], answer[4], 0, 0}).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Four zero high bytes make the long unsigned: bytes 01 00 00 00 give serial 1.
            mSerialNumber = ByteBuffer.wrap(new byte[]{answer[5], answer[6], answer[7], answer[8], 0, 0, 0, 0}).order(ByteOrder.LITTLE_ENDIAN).getLong();
        } catch (TimeoutException e) {
            // Timeouts and malformed answers are logged and passed on; the callers' finally
            // blocks close the socket.
            e.printStackTrace();
            throw e;
        } catch (UnknownAnswerException e) {
            e.printStackTrace();
            throw e;
        }
    }

    protected void Disconnect() throws IOException {
        if (bluetoothSocket == null) return;
        bluetoothSocket.close();
        bluetoothSocket = null;
        outputStream = null;
        inputStream = null;
    }

    /**
     * Polls every 50 ms, about one second in all. The post-decrement leaves tryCount at -1 only
     * when all 20 tries ran out while data was still short; if enough bytes arrive, the loop ends
     * with tryCount zero or more and no exception.
     */
    private void waitForAnswer(int byteCount, byte command) throws IOException, TimeoutException {
        int tryCount = 20;
        while ((inputStream.available() < byteCount) && ((tryCount--) > 0)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        if (tryCount < 0) throw new BTDevice.TimeoutException(command);
    }

    protected byte[] SendCommand(byte command, byte[] parameters) throws BTDevice.TimeoutException, BTDevice.UnknownAnswerException, IOException {
        int RepeatSend = 0;
        for (; ; ) {
            try {
                // Frame layout: command byte, two-byte little-endian length, parameters, checksum.
                // The length counts parameters plus checksum, so an empty request is cmd, 1, 0,
                // crc.
                byte[] request = new byte[4 + parameters.length];
                request[0] = command;
                request[1] = (byte) ((request.length - 3) % 256);
                request[2] = (byte) ((request.length - 3) / 256);
                int i = 3;
                for (byte b : parameters) request[i++] = b;
                // checksum: XOR of all bytes, seeded with 0xFF
                byte crc = (byte) 0xFF;
                // The checksum slot is still zero during this pass, so it does not change the
                // result.
                for (byte b : request) crc ^= b;
                request[i] = crc;

                Log.d("Commands", String.format("Send %d", command));
                outputStream.write(request);

                Date dateSend = new Date();
                Log.d("Commands", String.format("Sended %d", command));
                byte[] response = new byte[3];
                // Up to 100 rounds of hunting for the echoed command byte; each round may itself
                // time out in waitForAnswer.
                int cycle = 100;
                do {

                    waitForAnswer(1, command);

                    i = inputStream.available();
                    // Bytes before the echoed command are read and discarded, one at a time, up to
                    // the count available now.
                    do {
                        if ((i--) <= 0) break;
                        inputStream.read(response, 0, 1);
                    } while (response[0] != command);


                    if (response[0] == command) {
                        waitForAnswer(2, command);
                        int receive = inputStream.read(response, 1, 2);
                        // Counts the command byte already read, so a complete header gives 3.
                        receive++;
                        if ((command != response[0]) || (receive != 3)) throw new UnknownAnswerException(command);

                        byte commandAnswerSize[] = new byte[2];
                        System.arraycopy(response, 1, commandAnswerSize, 0, 2);
                        short commandAnswerSizeInt = ByteBuffer.wrap(commandAnswerSize).order(ByteOrder.LITTLE_ENDIAN).getShort();
                        // The answer length is read as a signed short, so zero or anything above
                        // 32767 is rejected.
                        if (commandAnswerSizeInt <= 0) throw new UnknownAnswerException(command);

                        // The answer checksum seeds with 0xFF and covers the three header bytes
                        // plus every answer byte but the last, which must equal it.
                        crc = (byte) 0xFF;
                        for (int j = 0; j < receive; j++) {
                            crc ^= response[j];
                        }

                        byte[] answer = new byte[commandAnswerSizeInt];

                        Log.d("Commands", String.format("Wait 2nd %d", command));
                        waitForAnswer(commandAnswerSizeInt, command);
                        Log.d("Commands", String.format("Waited 2nd %d", command));
                        Date dateReceive = new Date();
                        long diff = dateReceive.getTime() - dateSend.getTime();
                        Log.d("Time:", String.valueOf(diff));

                        receive = inputStream.read(answer, 0, commandAnswerSizeInt);
                        for (int j = 0; j < receive - 1; j++) {
                            crc ^= answer[j];
                        }
                        if ((commandAnswerSizeInt != receive) || (crc != answer[receive - 1]))
                            throw new UnknownAnswerException(command);

                        // The trailing checksum byte is dropped from what callers get.
                        return Arrays.copyOfRange(answer, 0, receive - 1);
                    }
                } while ((--cycle) != 0);
                throw new BTDevice.TimeoutException(command);
            } catch (BTDevice.TimeoutException e) {
                RepeatSend++;
                if (RepeatSend > 10) {
                    throw e;
                } else {
                    Log.d("Commands", String.format("Next cycle #%d %d", RepeatSend, command));
                }
            }
        }
    }

    /**
     * The device accepts a command by answering with 'y' as its first byte; any other first byte
     * is returned inside NACKException.
     */
    protected void SendCommandACK(byte command, byte[] parameters) throws TimeoutException, UnknownAnswerException, NACKException, IOException {
        byte[] answer = SendCommand(command, parameters);
        if (answer.length == 0) throw new UnknownAnswerException(command);
        if (answer[0] != 'y') throw new NACKException(command, answer[0]);
    }

    /**
     * Pads with 0xFF, and a page wholly past the data is all 0xFF. Example: 100 data bytes, size
     * 64, offset 64 copies 36 bytes and pads 28.
     */
    private static byte[] pageOf(byte[] data, long offset, int size) {
        byte[] page = new byte[size];
        Arrays.fill(page, (byte) 0xFF);
        if (offset < data.length) {
            int n = (int) Math.min(size, data.length - offset);
            System.arraycopy(data, (int) offset, page, 0, n);
        }
        return page;
    }

    public Firmware getFirmwareForUpdate() {
        return firmwareForUpdate;
    }

    public void setFirmwareForUpdate(Firmware firmwareForUpdate) {
        this.firmwareForUpdate = firmwareForUpdate;
    }

    /**
     * Picks the newest firmware for this device from the database as the update target.
     */
    public void setDefaultFirmwareForUpdate(DB db) {
        setFirmwareForUpdate(Firmware.GetNewestFirmware(db, this));
    }

    /**
     * Reads the flash and EEPROM page geometry (commands 0x18 and 0x28), writes each flash page
     * with 0x19 and each EEPROM page with 0x29, then sends 0x16; each write must be acknowledged.
     * A firmware for update must be set beforehand. The callback gets one step per page, an
     * increment rather than a running total.
     */
    public void UpdateFirmware(DB db, Action<Double> progressBar) throws IOException, TimeoutException, UnknownAnswerException, NACKException {
        int PageSizeFlash, PageCountFlash, PageSizeEEPROM, PageCountEEPROM;
        double step;
        try {
            PicFirmware update = getFirmwareForUpdate().getPicFirmware();
            Connect();
            byte[] answer = SendCommand((byte) 0x18, new byte[0]);
            if (answer.length < 8) throw new UnknownAnswerException((byte) 0x18);
            PageCountFlash = ByteBuffer.wrap(answer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            PageSizeFlash = ByteBuffer.wrap(answer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();

            answer = SendCommand((byte) 0x28, new byte[0]);
            if (answer.length < 8) throw new UnknownAnswerException((byte) 0x28);
            PageCountEEPROM = ByteBuffer.wrap(answer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            PageSizeEEPROM = ByteBuffer.wrap(answer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();

            // Page sizes are bounded so each packet fits the two-byte length field, and EEPROM
            // packets are sized to the flash page.
            if (PageCountFlash < 0 || PageSizeFlash < 0 || PageSizeFlash > MAX_PARAMETERS_LENGTH - 4)
                throw new UnknownAnswerException((byte) 0x18);
            if (PageCountEEPROM < 0 || PageSizeEEPROM < 0 || PageSizeEEPROM > PageSizeFlash)
                throw new UnknownAnswerException((byte) 0x28);

            // Example: 30 flash plus 10 EEPROM pages give steps of 0.025, summing to 1.
            step = (double) 1 / (PageCountFlash + PageCountEEPROM);

            for (int i = 0; i < PageCountFlash; i++) {
                byte page[] = pageOf(update.mData, (long) i * PageSizeFlash, PageSizeFlash);

                byte[] parameters = new byte[4 + page.length];
                // Flash packets start with the page index as four little-endian bytes.
                System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array(), 0, parameters, 0, 4);
                System.arraycopy(page, 0, parameters, 4, page.length);

                SendCommandACK((byte) 0x19, parameters);

                progressBar.doAction(step);
            }

            for (int i = 0; i < PageCountEEPROM; i++) {
                byte page[] = pageOf(update.mEEPROM, (long) i * PageSizeEEPROM, PageSizeEEPROM);

                // EEPROM packets are as long as a flash packet: two-byte byte offset, two-byte
                // page size, page data, then zeros. Page 3 of 32-byte pages gives offset 96.
                byte[] parameters = new byte[4 + PageSizeFlash];
                System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i * PageSizeEEPROM).array(), 0, parameters, 0, 2);
                System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(PageSizeEEPROM).array(), 0, parameters, 2, 2);
                System.arraycopy(page, 0, parameters, 4, page.length);

                SendCommandACK((byte) 0x29, parameters);

                progressBar.doAction(step);
            }

            SendCommandACK((byte) 0x16, new byte[0]);


        } finally {
            // Runs even when Connect or a command fails; Disconnect returns at once if no socket
            // exists.
            Disconnect();
        }
    }

    /**
     * Connect already reads the version and serial number; the connection is closed again whatever
     * happens.
     */
    public void ReadInfo() throws IOException, TimeoutException, UnknownAnswerException {
        try {
            Connect();
        } catch (IOException ex) {
            throw ex;
        } catch (TimeoutException ex) {
            throw ex;
        } catch (UnknownAnswerException ex) {
            throw ex;
        } finally {
            Disconnect();
        }
    }

    /**
     * An inner class, so it is created through a BTDevice instance; both bytes appear in the
     * message as hexadecimal.
     */
    public class NACKException extends Exception {
        public byte command;
        public byte answer;

        public NACKException(byte command, byte answer) {
            super();
            this.command = command;
            this.answer = answer;
        }

        public String getMessage() {
            return String.format("Некорректный ответ [0x%H, 0x%H]", command, answer);
        }
    }

    public class UnknownAnswerException extends Exception {

        public byte command;

        public UnknownAnswerException(byte command) {
            super();
            this.command = command;
        }

        public String getMessage() {
            return String.format("Порлучен недопустимый ответ [0x%H]", command);
        }
    }

    public class TimeoutException extends Exception {

        public byte command;

        public TimeoutException(byte command) {
            super();
            this.command = command;
        }

        public String getMessage() {
            return String.format("Превышен интервал времени ожидания ответа [0x%H]", command);
        }
    }
}
