package app.input

import java.io.File

/**
 * Takes screenshots, screen recordings and hierarchy dumps on the device through the shell, and
 * publishes them when a local directory and a base URL are set.
 */
class DeviceCapture(
    private val serial: String?,
    private val shell: AdbExecutor,
    private val fileDelivery: FileDelivery,
    private val dumper: DeviceSource?,
    private val recorder: EventRecorder,
    private val sleeper: (Long) -> Unit,
    private val localDir: File?,
    private val publicBaseUrl: String?,
) {

    /**
     * Captures a device screenshot into the device-side directory and returns the published URL,
     * or the device path when not publishing.
     */
    fun takeScreenshot(requestedName: String?): String {
        val name = ScreenshotNames.sanitizeFileName(requestedName)
        val devicePath = "/data/local/tmp/devtool-screenshots/$name.png"
        shell.run("mkdir", "-p", "/data/local/tmp/devtool-screenshots")
        shell.run("screencap", "-p", devicePath)
        // Publishing needs all three of serial, local dir and base URL; otherwise the device path is
        // returned.
        return if (serial != null && localDir != null && publicBaseUrl != null) {
            fileDelivery.deliver(serial, devicePath, localDir.resolve("$name.png"))
            "$publicBaseUrl/$name.png"
        } else {
            devicePath
        }
    }

    /** Starts an on-device recording and remembers its PID so we can send SIGINT to stop it later. */
    fun startRecording(requestedName: String?) {
        // Without a name, the timestamp keeps each recording's file distinct.
        val name = requestedName ?: "recording_${System.currentTimeMillis()}"
        val devicePath = "/data/local/tmp/devtool-recordings/${ScreenshotNames.sanitizeFileName(name)}.mp4"
        recorder.recordingPath = devicePath
        // Cleared before launching, so a failed launch leaves no PID from an earlier recording.
        recorder.recordingPid = null
        shell.run("mkdir", "-p", "/data/local/tmp/devtool-recordings")
        // Run screenrecord in the background with stdout and stderr sent to /dev/null, and echo its PID ($!).
        val echoOut = shell.runWithTimeout(10_000, "nohup screenrecord --bugreport $devicePath > /dev/null 2>&1 & echo \$!")
        // The last all-digit line is the PID; other lines are ignored.
        recorder.recordingPid = echoOut.lineSequence().map(String::trim).lastOrNull { it.isNotEmpty() && it.all(Char::isDigit) }
    }

    /** Stops the recording, pulls the file from the device, and returns the hosted URL. */
    fun stopRecording(): String? {
        val path = recorder.recordingPath ?: return null
        val trackedPid = recorder.recordingPid
        // Cleared before stopping, so a second call returns null even if delivery below throws.
        recorder.recordingPath = null
        recorder.recordingPid = null

        if (trackedPid != null) {
            // A kill failure is ignored because the process may already have exited.
            runCatching { shell.run("kill", "-INT", trackedPid) }
            waitForProcess(trackedPid)
        } else {
            // fallback: no PID tracked, use pkill
            runCatching { shell.run("pkill", "-INT", "-f", path) }
            // With no PID to poll, a fixed one-second wait replaces waitForProcess.
            sleeper(1_000)
        }

        return if (serial != null && localDir != null && publicBaseUrl != null) {
            // Uses the last path segment, e.g. ".../clip.mp4" gives "clip.mp4".
            val name = path.substringAfterLast("/")
            fileDelivery.deliver(serial, path, localDir.resolve(name))
            "$publicBaseUrl/$name"
        } else {
            path
        }
    }

    /** Polls until [pid] no longer exists on the device, giving up after five seconds. */
    private fun waitForProcess(pid: String) {
        // Polling every 200 ms within the 5,000 ms deadline allows about 25 checks.
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            // A failed command yields "", which counts as gone.
            val alive = runCatching { shell.run("kill -0 $pid 2>/dev/null && echo alive || echo gone") }.getOrDefault("")
            if (!alive.contains("alive")) return
            sleeper(200)
        }
    }

    /**
     * Captures a screenshot as failure evidence. This is best-effort: any throwable is swallowed and
     * reported as null.
     */
    fun captureFailure(reason: String): String? =
        runCatching {
            // The same reason always maps to the same file, so a later failure overwrites the
            // earlier one.
            val name = ScreenshotNames.sanitizeFileName("failure_$reason")
            val devicePath = "/data/local/tmp/devtool-screenshots/$name.png"
            shell.run("mkdir", "-p", "/data/local/tmp/devtool-screenshots")
            shell.run("screencap", "-p", devicePath)
            if (serial != null && localDir != null && publicBaseUrl != null) {
                fileDelivery.deliver(serial, devicePath, localDir.resolve("$name.png"))
                "$publicBaseUrl/$name.png"
            } else {
                devicePath
            }
        }.getOrNull()

    /**
     * Dumps the current view hierarchy as failure evidence, returning its hosted URL — or the on-device
     * path when not publishing. Best-effort like [captureFailure]: any throwable from the dump is
     * swallowed and reported as null.
     */
    fun dumpHierarchy(reason: String): String? {
        val name = ScreenshotNames.sanitizeFileName("failure_hierarchy_$reason")
        // Prefer the live hierarchy when a dumper is available; otherwise dump on the device with uiautomator.
        val liveDump = dumper
        if (liveDump != null) {
            return runCatching {
                val xml = XmlSerializer.serialize(liveDump.dumpHierarchy())
                // This path never uses the upload key. It returns null, not a device path, when
                // local dir or base URL is unset.
                writeAndPublish(name, xml)
            }.getOrNull()
        }
        return runCatching {
            val devicePath = "/data/local/tmp/devtool-hierarchies/$name.xml"
            shell.run("mkdir", "-p", "/data/local/tmp/devtool-hierarchies")
            // Removing the old file first stops a failed dump from publishing an earlier dump
            // under the same name.
            shell.run("rm", "-f", devicePath)
            shell.run("uiautomator", "dump", devicePath)
            if (serial != null && localDir != null && publicBaseUrl != null) {
                fileDelivery.deliver(serial, devicePath, localDir.resolve("$name.xml"))
                "$publicBaseUrl/$name.xml"
            } else {
                devicePath
            }
        }.getOrNull()
    }

    /** Writes [xml] to the local dir and returns its URL, or null when no local dir or base URL is set. */
    private fun writeAndPublish(
        name: String,
        xml: String,
    ): String? {
        val dir = localDir ?: return null
        val base = publicBaseUrl ?: return null
        val local = dir.resolve("$name.xml")
        // Creates the local dir when it doesn't exist yet.
        local.parentFile?.mkdirs()
        local.writeText(xml)
        return "$base/$name.xml"
    }
}
