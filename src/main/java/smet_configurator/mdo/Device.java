package smet_configurator.mdo;

public class Device {

    private Device() {
    }

    /**
     * CRC-8: polynomial 0x07, initial value 0, no reflection, no final XOR.
     */
    public static int CRC(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
            crc &= 0xFF;
        }
        return crc;
    }
}
