package app.input

import kotlin.time.Duration

/**
 * Resolves which TCP ports [packageName] is listening on locally (all distinct ports).
 */
class ListeningPorts(
    private val serial: String,
    private val adbShell: AdbShell,
    private val packageName: String,
) {
    // The app's UID, kept once a lookup has found it.
    @Volatile
    private var cachedUid: String? = null

    /**
     * All distinct listening ports for this app's UID, or null when the lookup failed.
     * A live app with none returns an empty list.
     */
    fun listListeningPorts(timeout: Duration): List<Int>? {
        // The UID is cached only after a successful lookup, so a failed shell call or an absent
        // package is retried on the next call instead of being remembered. Either failure returns
        // null.
        val uid = cachedUid
            ?: runShell(timeout, "cmd", "package", "list", "packages", "-U", "--user", "current", packageName)
                ?.let { findUid(uidListing = it, packageName = packageName) }
                ?.also { cachedUid = it }
            ?: return null
        // Both tables come from one shell call, tcp6 first. A failed read returns null rather than
        // an empty list, so "lookup failed" stays distinct from "no ports".
        val socketTables = runShell(timeout, "cat", "/proc/net/tcp6", "/proc/net/tcp") ?: return null
        return parseListeningPorts(
            socketTables = socketTables,
            uid = uid,
        )
    }

    /**
     * Any exception from the shell call, a timeout included, becomes null. Callers treat that as a
     * failed lookup.
     */
    private fun runShell(timeout: Duration, vararg args: String): String? =
        runCatching { adbShell.runWithTimeout(serial, timeout, "shell", *args) }.getOrNull()

    companion object {
        /**
         * Extracts all distinct listening ports (LISTEN, state 0A) for the owner UID from /proc/net tables.
         * Covers both IPv6 and IPv4-mapped IPv6 (::ffff:127.0.0.1) and IPv4 addresses.
         */
        internal fun parseListeningPorts(socketTables: String, uid: String): List<Int> =
            socketTables.lineSequence()
                .map(::splitColumns)
                .filter { cols -> isListenForUid(uid, cols) }
                .mapNotNull(::parseLocalPort)
                .distinct()
                .sorted()
                .toList()

        /**
         * Finds the UID of [packageName] in `cmd package list packages -U` output.
         *
         * Parses `package:<name> uid:<uid>` lines. Returns null when the package is absent.
         */
        internal fun findUid(uidListing: String, packageName: String): String? =
            uidListing.lineSequence()
                .mapNotNull(::matchPackageUidLine)
                .firstOrNull { it.groupValues[1] == packageName }
                ?.groupValues?.get(2)

        // Used with matchEntire, so the trimmed line must be exactly `package:<name>
        // uid:<digits>`. A line with any extra token doesn't match.
        private val packageUidPattern = Regex("""package:(\S+)\s+uid:(\d+)""")

        /**
         * True when the /proc/net/tcp local address (hex, without the port) names a loopback or
         * wildcard socket. Covers IPv6 `::1` and `::`, IPv4-mapped
         * (`::FFFF:127.0.0.1`/`::FFFF:0.0.0.0`), and plain IPv4 (`8hex`).
         */
        internal fun isLoopbackOrAny(addressHex: String): Boolean {
            // Uppercased so lowercase hex compares equal to the uppercase constants below.
            val addr = addressHex.uppercase()
            return when (addr.length) {
                // 32 hex chars is a 16-byte IPv6 address as /proc prints it, each 32-bit word
                // little-endian. That is why ::1 ends in 01000000 rather than 00000001.
                IPV6_ADDR_LEN -> addr.all { it == '0' } || // ::          (IPv6-any)
                    addr == LOOPBACK_IPV6_HEX || // ::1         (IPv6-loopback)
                    (addr.startsWith(IPV4_MAPPED_PREFIX) && isLoopbackIpv4(addr.takeLast(IPV4_ADDR_LEN)))
                IPV4_ADDR_LEN -> isLoopbackIpv4(addr)
                else -> false
            }
        }

        /** Little-endian hex encoding of IPv4 Any (0x00000000) or Loopback (127.x.x.x). */
        private fun isLoopbackIpv4(hex: String): Boolean =
            hex == IPV4_ANY_HEX || hex.endsWith("7F") // 0.0.0.0 || 127.x.x.x

        // Trimmed first so leading spaces or a trailing CR don't defeat matchEntire.
        private fun matchPackageUidLine(line: String) = packageUidPattern.matchEntire(line.trim())

        // Trimmed because /proc lines start with padding. Without the trim, column 0 would be
        // empty and every index would shift by one.
        private fun splitColumns(line: String): List<String> = line.trim().split(Regex("\\s+"))

        // Column layout in the /proc/net/tcp6 and /proc/net/tcp tables
        private const val COL_LOCAL_ADDR = 1
        private const val COL_STATE = 3
        private const val COL_UID = 7
        // 0A is TCP state 10, LISTEN.
        private const val LISTEN_STATE = "0A"

        // The size check guards indexing on short or blank lines. The header line fails the state
        // check because its column 3 is "st".
        private fun isListenForUid(uid: String, cols: List<String>): Boolean =
            cols.size > COL_UID &&
                cols[COL_STATE] == LISTEN_STATE &&
                cols[COL_UID] == uid

        // The local address is `hex:port` with the port in hex. For example, "0100007F:1F90" gives
        // 8080. A socket bound to any other address yields null and is dropped.
        private fun parseLocalPort(cols: List<String>): Int? {
            val addr = cols[COL_LOCAL_ADDR]
            val hex = addr.substringBeforeLast(':')
            val port = addr.substringAfterLast(':').toIntOrNull(16)
            return port?.takeIf { isLoopbackOrAny(hex) }
        }

        private const val IPV4_ADDR_LEN = 8
        private const val IPV6_ADDR_LEN = 32
        private const val IPV4_ANY_HEX = "00000000"
        private const val LOOPBACK_IPV6_HEX = "00000000000000000000000001000000"
        private const val IPV4_MAPPED_PREFIX = "0000000000000000FFFF0000"
    }
}
