package unnamed

/**
 * CRC-16/MODBUS: polynomial 0xA001 (reflected 0x8005), initial value 0xFFFF. crcBytes holds the
 * low byte first, as the checksum is sent on the wire.
 */
class CRC16Modbus {
    private var crc = 0xFFFF

    fun update(bytes: ByteArray) {
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
        }
    }

    val crcBytes: ByteArray
        get() = byteArrayOf((crc and 0xFF).toByte(), (crc ushr 8 and 0xFF).toByte())
}
