/*
 * Checks that generateSign hashes the parameters sorted by key, then nonce and timestamp; the map
 * is given out of order on purpose.
 */
package `fun`.obdano.hanako.network

import org.junit.Assert.assertEquals
import org.junit.Test

class RequestSignerTest {
    @Test
    fun signIsSha256OfSortedParams() {
        // sha256("a=1&b=2&nonce=abc&timestamp=1700000000")
        assertEquals(
            "e6bf772e3e9cd4dbdc35da629c6e4b66a755f3ac06b6dc8e326292db6bb7f5af",
            RequestSigner.generateSign(linkedMapOf("b" to "2", "a" to "1"), "1700000000", "abc"),
        )
    }
}
