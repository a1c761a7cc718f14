package app.input

/**
 * Pure SDK-version parsing and mismatch messaging for the in-app SDK, free of
 * Android and process dependencies so it is unit-testable.
 */

/**
 * Parses the in-app SDK's status reply ([backend] `in-app-sdk`, [reportedVersion]
 * `<version>-native`) into a [StaleInAppSdkInfo] when the embedded SDK is older than
 * [expectedVersion]. Returns null when the backend isn't the in-app SDK, the version isn't the
 * native build, the version is blank, or the version is >= [expectedVersion].
 */
fun parseInstalledSdk(
    backend: String?,
    reportedVersion: String?,
    expectedVersion: String,
): StaleInAppSdkInfo? {
    // Only the in-app SDK's own backend is checked; any other backend yields null.
    if (backend != "in-app-sdk") return null
    val name = reportedVersion ?: return null
    if (!name.endsWith("-native")) return null
    // E.g. "0.9.1-native" gives "0.9.1"; a bare "-native" leaves a blank version, which is
    // rejected below.
    val version = name.removeSuffix("-native")
    if (version.isBlank()) return null
    // Equal or newer passes: "0.9.1" vs "0.9.2" compares negative, so it is stale.
    if (compareVersions(version, expectedVersion) >= 0) return null
    return StaleInAppSdkInfo(deviceVersion = version, expectedVersion = expectedVersion)
}

/**
 * SDK-mismatch message built on [parseInstalledSdk], so it can never drift from
 * [StaleInAppSdkInfo] detection. [appPackage] is the target app, or null for generic
 * wording. Returns null when the embedded SDK is not stale.
 */
fun incompatibilityMessage(
    backend: String?,
    reportedVersion: String?,
    appPackage: String?,
    expectedVersion: String = "0.9.2",
): String? {
    val info = parseInstalledSdk(backend, reportedVersion, expectedVersion) ?: return null
    val target = appPackage ?: "the target app"
    return "The in-app SDK in $target is v${info.deviceVersion}, older than " +
        "v${expectedVersion}, the oldest whose " +
        "screen reads this Dev Scenario build can decode. Rebuild $target with " +
        "app-instrumentation $expectedVersion or newer."
}

/** Numeric compare of versions split on '.' and '-' (e.g. "0.9.2" vs "0.10.1"); non-numeric segments treated as 0. */
fun compareVersions(left: String, right: String): Int {
    // Non-numeric segments become 0, so "0.9.2-rc1" parses as [0, 9, 2, 0].
    val l = left.split('.', '-').map { it.toIntOrNull() ?: 0 }
    val r = right.split('.', '-').map { it.toIntOrNull() ?: 0 }
    // Missing trailing segments count as 0, so "1.0" equals "1.0.0".
    for (i in 0 until maxOf(l.size, r.size)) {
        val a = l.getOrElse(i) { 0 }; val b = r.getOrElse(i) { 0 }
        // Only the sign is meaningful: "0.10.1" vs "0.9.2" returns 10 - 9 = 1.
        if (a != b) return a - b
    }
    return 0
}

/**
 * Message for "the in-app SDK didn't answer the loopback WebSocket". [expectedOwner] is the
 * package we forwarded to (may be null); [holders] are the process names seen holding the
 * device port (may be empty).
 */
fun noResponseMessage(
    wsPort: Int,
    devicePort: Int,
    expectedOwner: String?,
    holders: List<String>,
): String {
    val head = "In-app SDK did not respond on ws://localhost:$wsPort (device port $devicePort)."
    val strangers = holders.filter { it != expectedOwner }
    // Blame another process only when the forwarded package is known, someone else holds the port
    // and that package is not among the holders; empty holders get the checklist.
    if (expectedOwner != null && strangers.isNotEmpty() && expectedOwner !in holders) {
        val other = strangers.joinToString(", ")
        return "$head Device port $devicePort is held by $other, not $expectedOwner, and it " +
            "didn't answer (frozen or hung). Fix: `adb shell am force-stop ${strangers.first()}` " +
            "and rerun; on a debug build of $expectedOwner the driver follows it to the port it " +
            "bound instead."
    }
    return "$head Check: (1) target app is running, (2) the app's build links " +
        "`app-instrumentation-android` (debug or release), (3) the SDK isn't binding a " +
        "non-default port — `adb logcat -d -s DsSdkPort:I` shows the actually-bound port."
}
