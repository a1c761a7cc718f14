/*
 * Injects a fingerprint touch into an Android emulator through an AdbExecutor. injectFingerprint
 * checks ro.hardware once, picks a finger id, polls dumpsys biometric for an authentication
 * session, sends the touch and then checks adb's reply. All waiting goes through onDelay and all
 * time through clock. lastNoMatchAt and hardwareChecked carry state from one call to the next.
 */
package app.input

import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

/** Simulates a fingerprint on the emulator via `adb emu finger touch`; a touch after a non-matching one waits until [MIN_GAP_MS] have passed. */
class FingerprintEmulator(
    private val shell: AdbExecutor,
    private val onDelay: (Long) -> Unit,
    private val clock: () -> Long,
) {
    private var lastNoMatchAt: Long? = null
    private var hardwareChecked = false

    fun injectFingerprint(map: Map<String, String>) {
        verifyEmulator()

        // Only a "match" value equal to "false" after trimming, in any case, counts as a
        // non-match, so a missing key means a match.
        val noMatch = map["match"]?.trim()?.equals("false", ignoreCase = true) == true
        val fingerId = if (noMatch) {
            NON_ENROLLED_FINGER_ID.toString()
        } else {
            // Ids below FINGER_ID are raised to it, so "0" sends "1". A missing or non-numeric
            // value also sends "1".
            map["fingerId"]?.toIntOrNull()?.coerceAtLeast(FINGER_ID)?.toString() ?: FINGER_ID.toString()
        }

        waitForBiometric()
        // Example: a non-match at clock 10000 and this call at 10400 give a wait of 600, so
        // onDelay(600) runs first.
        lastNoMatchAt?.let { val wait = it + MIN_GAP_MS - clock(); if (wait > 0) onDelay(wait) }
        sendFingerprintCommand(fingerId)
        lastNoMatchAt = if (noMatch) clock() else null
    }

    private fun verifyEmulator() {
        if (hardwareChecked) return
        val hardware = shell.runOrEmpty(VERIFY_TIMEOUT_MS, "getprop", "ro.hardware").trim()
        // An empty reply leaves hardwareChecked false without failing, so the check runs again on
        // the next call.
        if (hardware in emulatorHardware) hardwareChecked = true
        else if (hardware.isNotEmpty()) throw unsupportedError("not an emulator: $hardware")
    }

    private fun waitForBiometric() {
        val deadline = clock() + BIOMETRIC_WAIT_MS
        // When the deadline passes the loop just ends, so the touch is still sent with no session
        // seen.
        while (!hasAuthSession() && clock() < deadline) onDelay(BIOMETRIC_POLL_MS)
    }

    private fun hasAuthSession(): Boolean =
        matchesSession(shell.runOrEmpty(VERIFY_TIMEOUT_MS, "dumpsys", "biometric"))

    private fun sendFingerprintCommand(fingerId: String) {
        val out = shell.runAdb("emu", "finger", "touch", fingerId)
        if (!out.contains("error", ignoreCase = true) && !out.trim().startsWith("KO")) return
        throw unsupportedError("adb: ${out.trim()}")
    }

    private fun unsupportedError(detail: String): E2eUnsupportedCommandException =
        E2eUnsupportedCommandException("fingerprint needs an Android emulator; a physical device's sensor can't be simulated ($detail)")

    companion object {
        private val emulatorHardware = setOf("ranchu", "goldfish")
        private val sessionPattern = Regex("""CurrentSession: State: 3\b""")
        private const val FINGER_ID = 1
        private const val NON_ENROLLED_FINGER_ID = 9
        private const val MIN_GAP_MS = 1000L
        private const val BIOMETRIC_WAIT_MS = 5000L
        private const val BIOMETRIC_POLL_MS = 100L
        private const val VERIFY_TIMEOUT_MS = 3000L

        fun matchesSession(s: String): Boolean = sessionPattern.containsMatchIn(s)
    }
}
