/*
 * Splits the body at the boundary into parts by name; a repeated name keeps only its last part.
 */
package `fun`.obdano.hanako.stubs

/**
 * Part of the backend stand-in ([Backend]): reads multipart/form-data request bodies (file uploads, chat forms).
 */
internal object Multipart {
    class Part(val filename: String?, val bytes: ByteArray) {
        val text: String get() = String(bytes, Charsets.UTF_8)
    }

    fun parse(contentType: String, body: ByteArray): Map<String, Part> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return emptyMap()
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets.
        val raw = String(body, Charsets.ISO_8859_1)
        return raw.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = chunk.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            name to Part(filename, chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }
}
