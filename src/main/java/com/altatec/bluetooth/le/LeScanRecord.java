/*
 * Parses a raw BLE advertisement in the constructor by walking its length-type-value fields,
 * keeping the flags, the first 128-bit service UUID, the local names, the TX power and the
 * manufacturer data. It then picks a device name by priority. The getters expose these fields, and
 * the service UUID comparisons built on them let callers classify the advertiser. Equality and
 * hashing use the raw bytes plus the chosen name.
 */
package com.altatec.bluetooth.le;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.UUID;

public class LeScanRecord {
    
    public static final byte ADV_TYPE_FLAGS = (byte)0x01;
    public static final byte ADV_TYPE_COMPLETE_LIST_OF_128_BIT_SERVICE_UUIDS = (byte)0x07;
    public static final byte ADV_TYPE_SHORTENED_LOCAL_NAME = (byte)0x08;
    public static final byte ADV_TYPE_COMPLETE_LOCAL_NAME = (byte)0x09;
    public static final byte ADV_TYPE_TX_POWER_LEVEL = (byte)0x0A;
    public static final byte ADV_TYPE_MANUFACTURER_SPECIFIC_DATA = (byte)0xFF;

    /**
     * Stored as passed in; getBytes returns this same array.
     */
    private final byte[] mRawScanRecord;

    private int mFlags;
    private byte[] mManufacturerSpecificData;
    private UUID mServiceUuid;
    private String mCompleteLocalName;
    private String mShortenedLocalName;
    private String mDeviceName;
    private int mTxPowerLevel;

    public LeScanRecord(byte[] scanRecord) {
        this(null, scanRecord);
    }

    public LeScanRecord(BluetoothDevice device, byte[] scanRecord) {
        mRawScanRecord = scanRecord;

        // Each field is one length byte L followed by L bytes of type and value, so the next field
        // starts L+1 bytes later; for example 02 01 06 is length 2, type flags, value 06, and the
        // next field starts at index 3. A field type that appears twice keeps its last value.
        for (int idx = 0; idx < scanRecord.length; ) {
            int fieldLength = scanRecord[idx] & 0xFF;
            if (fieldLength == 0) {
                // If the field length is zero, it's invalid
                break;
            }
            
            // increment index to read field type and value starting at the next byte
            idx++;
            if (idx >= scanRecord.length) {
                // the record ends before the field type, so there is nothing more to read
                break;
            }
            
            byte fieldType = scanRecord[idx];
            // only fields carrying a value are unpacked
            if (fieldLength > 1) {
                // The value is the L-1 bytes after the type; if L runs past the end of the record,
                // copyOfRange pads the value with zero bytes.
                byte[] fieldValue = Arrays.copyOfRange(scanRecord, idx + 1, idx + fieldLength);
                switch (fieldType) {
                case ADV_TYPE_FLAGS:
                    // unpack flags from the first byte of the value
                    mFlags = fieldValue[0] & 0xFF;
                    break;
                case ADV_TYPE_COMPLETE_LIST_OF_128_BIT_SERVICE_UUIDS:
                    // unpack service uuid from first 16 bytes of the value
                    if (fieldLength > 16) {
                        byte[] uuidBytes = Arrays.copyOfRange(scanRecord, idx + 1, (idx + 1) + 16);
                        long uuidLower = 0L;
                        long uuidUpper = 0L;
                        for (int byteIdx = 0; byteIdx < 8; ++byteIdx) {
                            // The bytes are read little-endian: byte 0 becomes the lowest byte of
                            // the least significant half and byte 15 the highest byte of the most
                            // significant half.
                            uuidLower += (((long)uuidBytes[byteIdx]) & 0xFF) << (byteIdx * 8);
                        }
                        for (int byteIdx = 8; byteIdx < 16; ++byteIdx) {
                            uuidUpper += (((long)uuidBytes[byteIdx]) & 0xFF) << ((byteIdx - 8) * 8);
                        }
                        mServiceUuid = new UUID(uuidUpper, uuidLower);
                    }
                    break;
                case ADV_TYPE_SHORTENED_LOCAL_NAME:
                    // unpack shortened local name from bytes - 1 of value
                    mShortenedLocalName = new String(fieldValue);
                    break;
                case ADV_TYPE_COMPLETE_LOCAL_NAME:
                    // unpack complete local name from bytes - 1 of value
                    mCompleteLocalName = new String(fieldValue);
                    break;
                case ADV_TYPE_TX_POWER_LEVEL:
                    // unpack tx power level
                    mTxPowerLevel = fieldValue[0];
                    break;
                case ADV_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // unpack manufacturer specific data
                    mManufacturerSpecificData = fieldValue;
                    break;
                default:
                    break;
                }
            }

            // increment index to iterate to the next field, which starts after all contents of the
            // current field including the length byte itself
            idx += fieldLength;
        }

        // priority for populating device name is:
        // 1. complete local name
        // 2. device.getName()
        // 3. shortened local name
        if (mCompleteLocalName != null && !mCompleteLocalName.isEmpty()) {
            mDeviceName = mCompleteLocalName;
        } else if (device != null && device.getName() != null && !device.getName().isEmpty()) {
            mDeviceName = device.getName();
        } else if (mShortenedLocalName != null && !mShortenedLocalName.isEmpty()) {
            mDeviceName = mShortenedLocalName;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean leScanRecordEquals = false;
        if (o instanceof LeScanRecord) {
            LeScanRecord rhs = (LeScanRecord)o;
            if (Arrays.equals(mRawScanRecord, rhs.getBytes())) {
                // A null-safe name comparison: records with the same bytes but different chosen
                // names, for example from a different device name, are not equal.
                if (mDeviceName == null) {
                    leScanRecordEquals = rhs.getDeviceName() == null;
                } else {
                    leScanRecordEquals = mDeviceName.equals(rhs.getDeviceName());
                }
            } else {
                leScanRecordEquals = false;
            }
        }
        return leScanRecordEquals;
    }

    @Override
    public int hashCode() {
        int hash = 37;
        // Adds the signed bytes with multiplier 37, using the same inputs as equals; a null name
        // adds nothing.
        for (byte b : mRawScanRecord) {
            hash = hash * 37 + b;
        }
        
        if (mDeviceName != null) {
            hash = hash * 37 + mDeviceName.hashCode();
        }
        
        return hash;
    }
    
    public int getAdvertiseFlags() {
        return mFlags;
    }
    
    public byte[] getBytes() {
        return mRawScanRecord;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public byte[] getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }

    public UUID getServiceUuid() {
        return mServiceUuid;
    }

    public boolean hasAnkiDriveServiceUuid() {
        return LeService.UUID_ANKI_DRIVE_SERVICE.equals(getServiceUuid());
    }

    public boolean hasAnkiNetworkDriveServiceUuid() {
        return LeService.UUID_ANKI_DRIVE_NETWORK_SERVICE.equals(getServiceUuid());
    }
    
    public boolean hasServiceUuid(UUID uuid) {
        return uuid.equals(getServiceUuid());
    }
    
    public int getTxPowerLevel() {
        return mTxPowerLevel;
    }
    
    public boolean includesScanResponse() {
        boolean foundNonZeroInScanResponse = false;
        // The first 31 bytes hold the advertising data, so any non-zero byte from index 31 on
        // counts as a scan response; zero padding alone does not.
        if (mRawScanRecord.length > 31) {
            // check values in the response bytes for any non-zero bytes
            for (int byteIdx = 31; byteIdx < mRawScanRecord.length; ++byteIdx) {
                if (mRawScanRecord[byteIdx] != (byte)0) {
                    foundNonZeroInScanResponse = true;
                    break;
                }
            }
        }
        
        return foundNonZeroInScanResponse;
    }
    
    public boolean isAnkiVehicleBootloaderAdvertisement() {
        // Needs the drive service UUID and a name whose first two bytes, in the default charset,
        // are both 0x01.
        boolean isBootLoader = hasAnkiDriveServiceUuid() && mDeviceName != null;
        if (isBootLoader) {
            byte[] deviceNameBytes = mDeviceName.getBytes();
            isBootLoader = deviceNameBytes.length >= 2 &&
                    deviceNameBytes[0] == (byte)0x01 &&
                    deviceNameBytes[1] == (byte)0x01;
        }
        
        return isBootLoader;
    }
}
