package app.input

/** The probe whose reply names this app's package, if any. */
internal fun findProbeForApp(facts: InAppSdkFacts): InAppSdkPortProbe? =
    facts.probes.firstOrNull { it.reply?.packageName == facts.appId }

/**
 * True when both ports of the runs' forward are known, adb's forward list
 * could be read, and that list no longer contains the forward.
 */
internal fun forwardMissing(facts: InAppSdkFacts): Boolean {
    // Any unknown value means "not missing": FORWARD_MISSING, and its fix, are reported only when
    // adb's list was read and lacks the forward.
    val devicePort = facts.runForwardPort ?: return false
    val hostPort = facts.runForwardHostPort ?: return false
    val forwards = facts.forwards ?: return false
    return AdbOutputParser.formatForwardRule(hostPort, devicePort) !in forwards
}

/**
 * Turns the gathered facts into one answer, checked in order:
 *
 * 1. Is the device online?
 * 2. Does this app's own SDK answer on a probed port? Then: is it recent
 *    enough, is the runs' forward missing or stale, and did its screen read
 *    have nodes?
 * 3. Otherwise: does another app's SDK answer, did a port show the process
 *    frozen or busy, or else the install / process / build possibilities
 *    and the probed ports.
 */
internal fun diagnose(
    facts: InAppSdkFacts,
    sdkVersion: String = "0.9.2",
): InAppSdkDiagnosis {
    // An offline device short-circuits: no other fact is read.
    val diagnosis = when {
        !facts.online -> InAppSdkDiagnosis(
            verdict = ProbeStatus.DEVICE_OFFLINE,
            detail = "${facts.serial} is not online.",
            nextStep = "Reconnect the device (or start the emulator), then call " +
                "check_driver again.",
        )
        else -> diagnoseListening(facts, sdkVersion) ?: diagnoseNoAnswer(facts)
    }
    // When runs don't use the in-app SDK, its failures don't affect them:
    // keep the facts and say so in the next step. OK stays untouched.
    return if (facts.instrumentationSelected || diagnosis.verdict == ProbeStatus.OK) {
        diagnosis
    } else {
        // copy keeps verdict, fixPort and liveness; only the next step gets the UIAutomator note
        // in front.
        diagnosis.copy(
            nextStep = "Runs use UIAutomator, not the in-app SDK, so this doesn't " +
                "affect them. ${diagnosis.nextStep}",
        )
    }
}

private fun diagnoseListening(facts: InAppSdkFacts, sdkVersion: String): InAppSdkDiagnosis? {
    val match = findProbeForApp(facts) ?: return null
    val port = match.devicePort
    // findProbeForApp matched on reply?.packageName equal to a non-null appId, so reply is
    // non-null here; the elvis only narrows the type.
    val reply = match.reply ?: return null
    // A reply without a backend is treated as the in-app SDK protocol for the version check.
    val liveProtocol = reply.backend ?: "in-app-sdk"

    // An SDK older than this build reads is reported before any forward problem.
    val stale = parseInstalledSdk(
        liveProtocol,
        reply.version,
        sdkVersion,
    )
    if (stale != null) {
        return InAppSdkDiagnosis(
            verdict = ProbeStatus.SDK_TOO_OLD,
            detail = "${facts.appId} links in-app SDK v${stale.deviceVersion}; this " +
                "Dev Scenario build reads v$sdkVersion or newer.",
            nextStep = "Rebuild ${facts.appId} with app-instrumentation " +
                "$sdkVersion or newer and install it. Ask the user first.",
        )
    }

    val runForward = facts.runForwardPort
    val runHostPort = facts.runForwardHostPort

    // adb no longer lists the runs' forward while the SDK answers here, so
    // setting the forward again repairs the link without an app change.
    if (forwardMissing(facts)) {
        return InAppSdkDiagnosis(
            verdict = ProbeStatus.FORWARD_MISSING,
            detail = "${facts.appId}'s SDK answers on device port $port, but " +
                "adb no longer lists the runs' forward " +
                "(tcp:${runHostPort} -> tcp:$runForward); adb drops a " +
                "device's forwards while it is offline.",
            nextStep = "Call check_driver with fix: true to set the forward again, " +
                "then re-run once.",
            fixPort = port,
            liveness = SdkLivenessKind.FORWARD_MISSING,
        )
    }

    // The runs' forward points at another device port than the one the SDK
    // answers on. An unreadable listener set is reported as such, not as
    // an empty port.
    if (runForward != null && runForward != port) {
        // A null listener set (adb could not answer) gets its own wording instead of being read as
        // an empty port.
        val listenerState = when (facts.listeningPorts?.contains(runForward)) {
            true -> "another process listens there"
            false -> "nothing listens there"
            null -> "the SDK isn't there"
        }
        return InAppSdkDiagnosis(
            verdict = ProbeStatus.STALE_FORWARD,
            detail = "The runs' forward points at device port $runForward " +
                "($listenerState); ${facts.appId}'s SDK answers on port $port.",
            nextStep = "Call check_driver with fix: true to point the forward at " +
                "port $port, then re-run once.",
            fixPort = port,
            liveness = SdkLivenessKind.RESTARTED,
        )
    }

    // The leading space lets this note be appended directly to either OK detail.
    val noStackNote = if (runForward == null) {
        " No run has attached yet; the next run forwards to it."
    } else {
        ""
    }
    // Zero nodes after a working connection is not a driver failure; the
    // liveness is recorded on the diagnosis, not only in the text.
    val nodes = facts.dumpNodes
    // A null node count falls through to the plain OK; only a read that returned exactly 0 nodes
    // gets REACHABLE_EMPTY_TREE.
    return if (nodes == 0) {
        InAppSdkDiagnosis(
            verdict = ProbeStatus.OK,
            detail = "${facts.appId}'s SDK answers on device port $port, but " +
                "its screen read had 0 nodes.$noStackNote",
            nextStep = "Not a driver problem: the screen is secure " +
                "(FLAG_SECURE), blank or still loading. Look at the app's screen.",
            liveness = SdkLivenessKind.REACHABLE_EMPTY_TREE,
        )
    } else {
        InAppSdkDiagnosis(
            verdict = ProbeStatus.OK,
            detail = "${facts.appId}'s SDK answers on device port $port.$noStackNote",
            nextStep = "The driver connection works. If steps still fail, look at " +
                "the flow (selectors, timing) or the app.",
        )
    }
}

/**
 * This app's SDK didn't answer. Reports another app's SDK answering on a
 * probed port, then a frozen or busy port, else the likely causes and the
 * probed ports.
 */
private fun diagnoseNoAnswer(facts: InAppSdkFacts): InAppSdkDiagnosis {
    // diagnoseListening returns null only when no reply names appId, so any probe with a reply
    // here answers for a different package.
    val foreign = facts.probes.firstOrNull { it.reply != null }
    if (foreign != null) {
        // Falls back to generic wording when the reply names no package.
        val foreignApp = foreign.reply?.packageName ?: "another app"
        return InAppSdkDiagnosis(
            verdict = ProbeStatus.WRONG_PACKAGE,
            detail = "Device port ${foreign.devicePort} answers for $foreignApp, " +
                "not ${facts.appId}; ${facts.appId}'s own SDK wasn't found.",
            nextStep = "Ask the user to close $foreignApp on the device (or allow " +
                "`adb shell am force-stop $foreignApp`), start ${facts.appId}, " +
                "then call check_driver again.",
            liveness = SdkLivenessKind.FOREIGN_APP,
        )
    }
    // Classify by what the port did before blaming the build or the process.
    val liveProbe = diagnoseLiveness(facts)
    // A frozen or busy port outranks the install, process and build hints below.
    if (liveProbe != null) return liveProbe

    // Branch order sets priority: a missing install is reported before a missing process.
    val hint = when {
        !facts.installed ->
            "${facts.appId} isn't installed on ${facts.serial}. Check the " +
                "app id, or install a build that links the Dev Scenario SDK " +
                "(ask the user first)."
        facts.pids.isEmpty() ->
            "${facts.appId} isn't running. A run's launchApp starts it; or " +
                "start it, then call check_driver again."
        else ->
            "${facts.appId} runs but its SDK doesn't answer: the build may " +
                "not link app-instrumentation, or the app is frozen. Tell " +
                "the user which; ask before restarting the app."
    }
    // Only device ports are listed; probe errors are not, and an empty probe list prints "none".
    val telemetry = facts.probes.joinToString(transform = ::formatPort)
    return InAppSdkDiagnosis(
        verdict = ProbeStatus.SDK_NOT_RUNNING,
        detail = "No in-app SDK answered (ports probed: " +
            (telemetry.ifEmpty { "none" }) + ").",
        nextStep = hint,
        // NOTHING_LISTENING when every probe found no listener or failed to
        // connect, or when the app has no process.
        liveness = when {
            // The isNotEmpty guard matters because all() on an empty list is true; with no probes,
            // only an empty pids list can make this NOTHING_LISTENING.
            facts.probes.isNotEmpty() && facts.probes.all {
                it.error == "nothing listens" ||
                    it.error?.contains("connect failed") == true
            } -> SdkLivenessKind.NOTHING_LISTENING
            // With no process, nothing can listen, whatever errors the probes recorded.
            facts.pids.isEmpty() -> SdkLivenessKind.NOTHING_LISTENING
            else -> null
        },
    )
}

/** The first probe whose error shows a frozen or busy process, as a diagnosis, else null. */
private fun diagnoseLiveness(facts: InAppSdkFacts): InAppSdkDiagnosis? {
    // The first probe, in probe order, whose error the classifier maps to a kind wins; later
    // probes are not classified.
    val (entry, kind) = facts.probes.firstNotNullOfOrNull { candidate ->
        classifyFrozenOrBusy(candidate.error)?.let { candidate to it }
    } ?: return null
    val port = entry.devicePort
    // Any kind other than FROZEN that the classifier returns is reported as APP_BUSY.
    return when (kind) {
        SdkLivenessKind.FROZEN -> InAppSdkDiagnosis(
            verdict = ProbeStatus.SDK_FROZEN,
            detail = "Device port $port accepted the connection but never " +
                "completed the handshake: the process holding it is frozen " +
                "or hung.",
            nextStep = "Ask the user to bring ${facts.appId} to the front " +
                "or restart it (ask before `adb shell am force-stop`), then " +
                "call check_driver again.",
            liveness = kind,
        )
        else -> InAppSdkDiagnosis(
            verdict = ProbeStatus.APP_BUSY,
            detail = "The SDK on device port $port accepted the connection but " +
                "status didn't finish: the app's main thread is blocked.",
            nextStep = "Not a driver problem: the app is busy (long main-thread " +
                "work, an ANR, a debugger). Tell the user; call check_driver " +
                "again once the app responds.",
            liveness = kind,
        )
    }
}

private fun formatPort(probe: InAppSdkPortProbe): String = probe.devicePort.toString()
