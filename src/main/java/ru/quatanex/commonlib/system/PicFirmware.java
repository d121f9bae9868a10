/*
 * Parses Intel HEX text into four byte blocks: program data of up to three 64 KB banks,
 * configuration bits, EEPROM and user ID. Each line goes through parseLine, where extended-address
 * records switch which block the shared Wrapper points at and data records write into that block.
 * loadFromHex drives the lines, stops at the end-of-file record, then trims trailing 0xFF bytes
 * from the data and EEPROM blocks.
 */
package ru.quatanex.commonlib.system;

import java.util.ArrayList;
import java.util.Arrays;

public class PicFirmware {
    public byte[] mData;
    public byte[] mConfigBits;
    public byte[] mEEPROM;
    public byte[] mUserID;
    /**
     * Base added to a data record's address; nonzero only while a program data bank above the
     * first is selected.
     */
    private int mDataOffset;

    public PicFirmware() {}

    private byte[] createEmptyBlock(int size) {
        byte[] block = new byte[size];
        // Unwritten bytes stay 0xFF, which is what the trimming in loadFromHex looks for.
        Arrays.fill(block, (byte) 0xFF);
        return block;
    }

    private boolean parseLine(String hexLine, Wrapper<byte[]> wrapper) throws InvalidDataException {
        int[] dataLine = new int[256];
        int summ = 0;
        // An empty line throws StringIndexOutOfBoundsException here. The limits allow a colon plus
        // 5 to 21 bytes, that is 0 to 16 data bytes around count, address, type and checksum.
        if (hexLine.charAt(0) != ':'
                || hexLine.length() % 2 != 1
                || hexLine.length() < 11
                || hexLine.length() > 43) {
            throw new InvalidDataException("проверка на соответствие строки формату IntelHex");
        }
        for (int y = 0; y < (hexLine.length() - 1) / 2; y++) {
            // A non-hex pair throws NumberFormatException rather than InvalidDataException.
            dataLine[y] = Integer.parseInt(hexLine.substring(y * 2 + 1, y * 2 + 3), 16);
            summ += dataLine[y];
        }
        // All bytes including the checksum must sum to 0 mod 256; for ":00000001FF" 0x01 plus 0xFF
        // is 0x100, so it passes and is read as end of file.
        if ((summ & 0xFF) != 0) {
            throw new InvalidDataException("проверка контрольной суммы");
        }
        int byteCount = dataLine[0];
        int address = (dataLine[1] << 8) | dataLine[2];
        switch (dataLine[3]) {
            case 0: //запись данных
                for (int i = 0; i < byteCount; i++) {
                    // An address past the end of the selected block throws
                    // ArrayIndexOutOfBoundsException.
                    wrapper.getRef()[mDataOffset + address + i] = (byte) (dataLine[4 + i] & 0xFF); //записываем как знаковый 8 битный
                }
                break;
            case 1: //конец файла
                return false;
            case 4: //расширенный адрес блока
                if (byteCount != 2) {
                    throw new InvalidDataException("расширенный адрес блока");
                }
                // The upper address selects the block for the following data records. Their 16-bit
                // address indexes that block; program data 1 and 2 are its second and third 64 KB.
                int extendedAddress = (dataLine[4] << 8) | dataLine[5];
                mDataOffset = extendedAddress <= 2 ? extendedAddress << 16 : 0;
                if (extendedAddress <= 2) { //адрес данных
                    wrapper.setRef(mData);
                } else if (extendedAddress == 0x30) { //адрес бит конфигурации
                    wrapper.setRef(mConfigBits);
                } else if (extendedAddress == 0x20) { //адрес user id
                    wrapper.setRef(mUserID);
                } else if (extendedAddress == 0xF0) { //адрес данных eeprom
                    wrapper.setRef(mEEPROM);
                } else {
                    throw new InvalidDataException("вместо адреса данных нас интересует адрес блока");
                }
                break;
            default:
                throw new InvalidDataException("смотрим на значение Opcode");
        }
        return true;
    }

    public void loadFromHex(ArrayList<String> fileStrings) throws InvalidDataException {
        int lastIndex;

        mData = createEmptyBlock(0x30000);
        mConfigBits = createEmptyBlock(0xE);
        mEEPROM = createEmptyBlock(0x400);
        mUserID = createEmptyBlock(0x8);

        Wrapper<byte[]> wrapper = new Wrapper<>(mData);
        mDataOffset = 0;

        int i = 0;
        do {
            // Lines after the end-of-file record are ignored; running out before it throws, and an
            // empty list throws IndexOutOfBoundsException.
            if (!parseLine(fileStrings.get(i++), wrapper)) {
                break;
            }
            if (i >= fileStrings.size()) {
                throw new InvalidDataException("парсим по очереди все строки из файла");
            }
        } while (true);

        lastIndex = mData.length - 1;
        while (lastIndex >= 0 && mData[lastIndex] == (byte) 0xFF) {
            lastIndex--;
        }
        if (lastIndex < 0) {
            mData = null;
        } else {
            // Rounds the kept length up to a whole 256-byte page: a last used index of 0x1234
            // keeps 0x1300 bytes.
            byte[] newData = new byte[(lastIndex | 0xff) + 1];
            System.arraycopy(mData, 0, newData, 0, newData.length);
            mData = newData;
        }

        lastIndex = mEEPROM.length - 1;
        while (lastIndex >= 0 && mEEPROM[lastIndex] == (byte) 0xFF) {
            lastIndex--;
        }
        if (lastIndex < 0) {
            mEEPROM = null;
        } else {
            byte[] newEEPROM = new byte[lastIndex + 1];
            System.arraycopy(mEEPROM, 0, newEEPROM, 0, newEEPROM.length);
            mEEPROM = newEEPROM;
        }
    }

    public static class InvalidDataException extends Exception {
        public InvalidDataException(String message) {
            super(message);
        }
    }
}
