/*
 * Tests PicFirmware.loadFromHex on Intel HEX lines built by record(), which computes each line's
 * checksum so that only the intended fault is present. The valid files check how type-4 extended
 * address records route data records into program data, EEPROM and user ID, and how each block is
 * trimmed and padded. Each invalid file must raise InvalidDataException.
 */
package ru.quatanex.commonlib.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class PicFirmwareTest {

    /** Builds one Intel HEX record with its checksum. */
    static String record(int address, int type, int... data) {
        StringBuilder line = new StringBuilder(":");
        // The sum covers the byte count, both address bytes, the type and every data byte; for
        // record(0x0123, 0, 0xAB, 0xFF, 0xFF) it is 3+0x01+0x23+0+0xAB+0xFF+0xFF = 0x2D0.
        int sum = data.length + (address >> 8) + (address & 0xFF) + type;
        line.append(String.format("%02X%04X%02X", data.length, address, type));
        for (int b : data) {
            line.append(String.format("%02X", b));
            sum += b;
        }
        // Negating and keeping the low byte makes all the record's bytes sum to 0 modulo 256; for
        // a sum of 0x2D0 the checksum is 0x30.
        return line.append(String.format("%02X", (-sum) & 0xFF)).toString();
    }

    static ArrayList<String> lines(String... records) {
        return new ArrayList<>(Arrays.asList(records));
    }

    @Test
    public void loadsDataEepromAndUserIdBlocks() throws Exception {
        PicFirmware firmware = new PicFirmware();
        // Extended address 0x00F0 sends the next data record to EEPROM at offset 2, and 0x0020
        // sends the one after it to the user ID block at offset 1, as the assertions below show.
        firmware.loadFromHex(lines(
                record(0x0000, 0, 0x12, 0x34),
                record(0x0123, 0, 0xAB, 0xFF, 0xFF),
                record(0x0000, 4, 0x00, 0xF0),
                record(0x0002, 0, 0x55, 0x66),
                record(0x0000, 4, 0x00, 0x20),
                record(0x0001, 0, 0x07),
                record(0x0000, 1)));

        // Data is cut after the last non-0xFF byte and rounded up to a whole 256-byte page.
        assertEquals(0x200, firmware.mData.length);
        assertEquals(0x12, firmware.mData[0]);
        assertEquals(0x34, firmware.mData[1]);
        assertEquals((byte) 0xAB, firmware.mData[0x123]);
        // The last non-0xFF byte sits at 0x123, so 0x124 bytes are kept and rounded up to 0x200;
        // 0x124 lies inside that length and reads as 0xFF padding.
        assertEquals((byte) 0xFF, firmware.mData[0x124]);
        // EEPROM is cut exactly after its last written byte.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, 0x55, 0x66}, firmware.mEEPROM);
        // The user ID block is 8 bytes long even though only offset 1 was written; the EEPROM
        // above is 4 bytes, with its two unwritten leading bytes set to 0xFF.
        assertEquals(8, firmware.mUserID.length);
        assertEquals(0x07, firmware.mUserID[1]);
    }

    @Test
    public void extendedAddressesOneAndTwoSelectTheUpperProgramData() throws Exception {
        PicFirmware firmware = new PicFirmware();
        firmware.loadFromHex(lines(
                record(0x0000, 0, 0x12),
                record(0x0000, 4, 0x00, 0x01),
                record(0x0000, 0, 0x34),
                record(0x0000, 4, 0x00, 0x02),
                record(0x0010, 0, 0x56),
                record(0x0000, 1)));
        // Extended address n places data at n*0x10000, so 0x56 lands at 0x20010; 0x20011 bytes
        // round up to 0x20100.
        assertEquals(0x20100, firmware.mData.length);
        assertEquals(0x12, firmware.mData[0]);
        assertEquals(0x34, firmware.mData[0x10000]);
        assertEquals(0x56, firmware.mData[0x20010]);
    }

    @Test
    public void blocksOfOnly0xFFBecomeNull() throws Exception {
        PicFirmware firmware = new PicFirmware();
        firmware.loadFromHex(lines(record(0x0010, 0, 0xFF, 0xFF), record(0x0000, 1)));
        // Trimming leaves nothing when every byte is 0xFF, and the loader gives null rather than
        // an empty array; the EEPROM, never written, is null too.
        assertNull(firmware.mData);
        assertNull(firmware.mEEPROM);
    }

    @Test
    public void rejectsBadChecksumBadLinesAndMissingEnd() {
        String good = record(0x0000, 0, 0x01);
        // This record's true checksum is 0xFE (0x100 minus 1+0+0+0+1), so a checksum of 00 must be
        // rejected.
        String badSum = good.substring(0, good.length() - 2) + "00";
        String[][] cases = {
                {badSum, record(0, 1)},
                {"0100000001FE", record(0, 1)},          // no leading colon
                {":01000000", record(0, 1)},             // too short
                {record(0x0000, 4, 0x00, 0x10), record(0, 1)}, // unknown extended block
                {record(0x0000, 5, 0x00), record(0, 1)}, // unknown record type
                {good},                                  // no end record
        };
        // A normal return reaches fail(), and any exception other than InvalidDataException
        // escapes and fails the test, so each case must fail in exactly this way.
        for (String[] bad : cases) {
            try {
                new PicFirmware().loadFromHex(lines(bad));
                fail("accepted " + Arrays.toString(bad));
            } catch (PicFirmware.InvalidDataException expected) {
            }
        }
    }
}
