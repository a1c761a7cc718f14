package app.input

/**
 * The tools a [DeviceSession] hands its services: the adb [shell], the [fileCopier] that brings
 * device files to the host, and the two pauses.
 *
 * @param sleep sleeps the given milliseconds.
 * @param timings gets the time spent in poll pauses under `pollSleepMs`.
 */
internal class CommandFactory(
    val shell: AdbShell,
    val fileCopier: FileDelivery,
    sleep: (Long) -> Unit,
    timings: Metrics,
) {
    /** A plain pause. */
    val sleepMs: (Long) -> Unit = sleep

    /** The pause between two polls of the device. */
    val pollSleepMs: (Long) -> Unit = { ms ->
        val start = timings.now()
        sleep(ms)
        timings.record("pollSleepMs", start)
    }
}
