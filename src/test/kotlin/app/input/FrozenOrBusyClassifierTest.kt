package app.input

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FrozenOrBusyClassifierTest {
    @Test
    fun handshakeWinsOverBusyAndOtherCausesGiveNull() {
        assertEquals(
            SdkLivenessKind.FROZEN,
            classifyFrozenOrBusy("didn't complete the WebSocket handshake; Main thread did not respond"),
        )
        assertEquals(SdkLivenessKind.MAIN_THREAD_BUSY, classifyFrozenOrBusy("request 'status' timed out after 5s"))
        assertNull(classifyFrozenOrBusy("connection refused"))
        assertNull(classifyFrozenOrBusy(null))
    }
}
