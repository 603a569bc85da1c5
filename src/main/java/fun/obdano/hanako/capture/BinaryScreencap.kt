package `fun`.obdano.hanako.capture

/** A source of one full-screen screenshot as PNG bytes. */
interface BinaryScreencap {
    suspend fun capturePng(): ByteArray
}
