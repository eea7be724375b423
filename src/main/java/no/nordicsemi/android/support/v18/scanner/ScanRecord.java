/*
 * Splits a raw advertisement once into a map from manufacturer id to that manufacturer's data, and
 * also keeps the raw bytes. The scanner subclasses call parseFromBytes for each result they
 * convert, and tests read the data back by id.
 */
package no.nordicsemi.android.support.v18.scanner;

import java.util.HashMap;
import java.util.Map;

/**
 * An advertisement's raw bytes and the manufacturer-specific data found in its length-type-data
 * structures.
 */
public final class ScanRecord {

    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final byte[] bytes;
    private final Map<Integer, byte[]> manufacturerData;

    private ScanRecord(byte[] bytes, Map<Integer, byte[]> manufacturerData) {
        this.bytes = bytes;
        this.manufacturerData = manufacturerData;
    }

    /**
     * Each structure is a length byte, then that many bytes: a type and its data. A zero length ends
     * the advertisement; a structure that runs past the end is not read.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        Map<Integer, byte[]> manufacturerData = new HashMap<>();
        int position = 0;
        while (position < scanRecord.length) {
            // & 0xFF reads the byte as unsigned, so a length byte of 0xC8 counts as 200, not -56.
            int length = scanRecord[position] & 0xFF;
            // position + length must be a valid index, the last byte of the structure; a length of
            // 5 at position 0 needs at least 6 bytes.
            if (length == 0 || position + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[position + 1] & 0xFF;
            // The company id comes first, little-endian, then the data.
            if (type == TYPE_MANUFACTURER_SPECIFIC_DATA && length >= 3) {
                // Example: id bytes 0x34 then 0x12 give 0x1234.
                int id = (scanRecord[position + 2] & 0xFF) | ((scanRecord[position + 3] & 0xFF) << 8);
                // length counts the type byte and both id bytes, hence minus 3; a length of 3
                // gives empty data.
                byte[] data = new byte[length - 3];
                System.arraycopy(scanRecord, position + 4, data, 0, data.length);
                // A later structure with the same id replaces the earlier data.
                manufacturerData.put(id, data);
            }
            // Steps over the length byte plus the length bytes that it counts.
            position += length + 1;
        }
        // The array passed in is kept as it is and returned by c().
        return new ScanRecord(scanRecord, manufacturerData);
    }

    public byte[] c() {
        return bytes;
    }

    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerData.get(manufacturerId);
    }
}
