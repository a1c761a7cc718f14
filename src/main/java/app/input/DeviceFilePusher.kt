package app.input

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File

/**
 * Copies an artifact into the device's Download folder with `adb push` and gets
 * it into the MediaStore index, so content-indexed file pickers list it.
 */
class DeviceFilePusher(
    /** Target device serial passed to `adb push`. */
    private val serial: String?,
    private val shell: AdbExecutor,
    private val adb: AdbShell,
    private val sleeper: (Long) -> Unit,
    private val sdkScan: ((path: String) -> String?)?,
) {

    /**
     * Copies [artifact] into the device's Download folder and has it scanned into
     * the MediaStore index.
     */
    fun pushFile(artifact: FileEntry2) {
        val dest = "/sdcard/Download/${artifact.artifactName}"
        // Stage the artifact as a local file and push it to dest.
        PushScheduler.withStagedFile(artifact) { stagedFile ->
            pushWithAdb(dest, artifact, stagedFile)
        }
        // The /storage/emulated/0 form of the Download path pushed to above. Both the SDK scan
        // and the adb scan take this form.
        val ownExternalPath = "/storage/emulated/0/Download/${artifact.artifactName}"
        // No SDK scan, or no URI from it, falls through to the adb media scan.
        val scannedUri = sdkScan?.invoke(ownExternalPath)
        if (scannedUri != null) return // the SDK scanned it; no adb media scan
        // Scan the file: `am broadcast MEDIA_SCANNER_SCAN_FILE` below API 30, the
        // MediaProvider `scan_file` call otherwise. The index is then polled below
        // until the row exists.
        val sdk = shell.runUnchecked("getprop", "ro.build.version.sdk").trim().toIntOrNull()
        // A null SDK level from a failed or non-numeric getprop takes the content-call path,
        // because isLegacySdk(null) is false.
        val scanReply = if (isLegacySdk(sdk)) {
            shell.run(
                "am", "broadcast", "-a", "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                "-d", "file://$ownExternalPath",
            )
        } else {
            shell.run(
                "content", "call", "--uri", "content://media",
                "--method", "scan_file", "--arg", ownExternalPath,
            )
        }
        // A reply naming a stream path needs no index wait.
        if (hasStreamPath(scanReply)) return
        // Reached only when the scan reply carries no usable stream path. Below API 29 there is no
        // downloads collection, so the files table is searched for the path instead.
        awaitMediaIndex(artifact.artifactName, scanReply, ownExternalPath.takeIf { sdk != null && sdk < 29 })
    }

    /**
     * Polls the downloads index until a row with [fileName] as its display name shows up, or,
     * given a [legacyPath], the files table until a row with that path does, failing after
     * [MEDIA_INDEX_MAX_POLLS] polls with the scan reply and the last index query attached.
     */
    private fun awaitMediaIndex(fileName: String, scanReply: String, legacyPath: String?) {
        // Single quotes are doubled so the name stays inside the SQL string literal: it's.txt
        // becomes _display_name='it''s.txt'.
        val nameFilter = if (legacyPath != null) "_data='${legacyPath.replace("'", "''")}'"
            else "_display_name='${fileName.replace("'", "''")}'"
        // Kept outside the loop so the failure message can show the output of the final query.
        var listing = ""
        repeat(MEDIA_INDEX_MAX_POLLS) { poll ->
            listing = shell.runUnchecked(
                "content", "query", "--uri", if (legacyPath != null) FILES_MEDIA_URI else DOWNLOADS_MEDIA_URI,
                "--projection", "_display_name", "--where", nameFilter,
            )
            // A matching row prints its `_display_name=` column.
            if (listing.contains("_display_name=")) return
            // No sleep after the last poll, since the throw follows straight away.
            if (poll < MEDIA_INDEX_MAX_POLLS - 1) sleeper(MEDIA_INDEX_POLL_MS)
        }
        // The quoted limit is MEDIA_INDEX_MAX_WAIT_MS / 1000, so 10 s, and it does not count query
        // time.
        throw E2eExecutionException(
            "pushFile copied $fileName to /sdcard/Download, but the media scan didn't index it " +
                "within ${MEDIA_INDEX_MAX_WAIT_MS / 1000} s, so the file picker won't list it\n" +
                "  [diag] scan_file reply: ${diagSnippet(scanReply)}\n" +
                "  [diag] last index query ($MEDIA_INDEX_MAX_POLLS polls): ${diagSnippet(listing)}",
        )
    }

    /** Flattens [value] to one line of at most [DIAG_SNIPPET_LENGTH] characters. */
    private fun diagSnippet(value: String): String =
        value.trim().replace('\n', ' ').take(DIAG_SNIPPET_LENGTH).ifEmpty { "(empty)" }

    /** Copies the staged [file] into Download, surfacing an adb failure as a domain error. */
    private fun pushWithAdb(dest: String, artifact: FileEntry2, file: File): String =
        try {
            adb.execOrThrow(serial, "push", file.path, dest)
        } catch (e: RuntimeException) {
            // Only the trimmed message of the adb failure is kept. The caught exception is not
            // chained as the cause.
            throw E2eExecutionException(
                "pushFile could not copy ${artifact.artifactName} to $dest: ${e.message?.trim()}",
            )
        }

    companion object {
        /**
         * Captures up to the first comma, closing brace or whitespace. For example,
         * "android.intent.extra.STREAM=/x.txt, flg" gives "/x.txt".
         */
        private val STREAM_PATTERN = Regex("""android\.intent\.extra\.STREAM=([^,}\s]*)""")

        // Media-index wait: poll the downloads index every 250 ms for up to 10 s.
        private const val MEDIA_INDEX_MAX_WAIT_MS = 10_000L
        private const val MEDIA_INDEX_POLL_MS = 250L
        /**
         * 10_000 / 250 gives 40 polls. Only 39 sleeps happen because none follows the last poll,
         * so the sleep total is 9.75 s plus query time.
         */
        private const val MEDIA_INDEX_MAX_POLLS = (MEDIA_INDEX_MAX_WAIT_MS / MEDIA_INDEX_POLL_MS).toInt()

        // Length cap for each reply shown in the index-wait failure.
        private const val DIAG_SNIPPET_LENGTH = 200

        private const val DOWNLOADS_MEDIA_URI = "content://media/external/downloads"
        private const val FILES_MEDIA_URI = "content://media/external/file"

        /** Whether [reply] carries a non-blank, non-"null" `android.intent.extra.STREAM` value. */
        fun hasStreamPath(reply: String): Boolean =
            STREAM_PATTERN.find(reply)?.groupValues?.get(1).let { !it.isNullOrBlank() && it != "null" }

        /** API levels below 30 scan via `am broadcast`; an unknown level does not. */
        internal fun isLegacySdk(sdk: Int?): Boolean = sdk != null && sdk < 30
    }
}
