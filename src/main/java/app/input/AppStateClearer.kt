package app.input

import ge.devtool.app.androiddriver.internal.AdbShellExitException

/**
 * Clears an app's data on the device while keeping the files named in a
 * keep-list.
 */
class AppStateClearer(
    /** Shell runner the `run-as` clear command executes through. */
    private val shell: AdbExecutor,
) {
    /**
     * Force-stops [packageName] and deletes its data except `lib` and [keepFiles].
     * Returns a note naming why data was left, or null when the clear completed.
     */
    fun clearAppState(packageName: String, keepFiles: List<String>): String? {
        // Both checks run before force-stop, so an invalid package name or keep entry leaves the
        // app untouched.
        PortMapStore.requirePackageName(packageName)
        keepFiles.forEach { ArgValidator.validate(it) }
        shell.run("am", "force-stop", packageName)
        return try {
            shell.run("run-as", packageName, "sh", "-c", clearCommand(packageName, keepFiles))
            null
        } catch (e: AdbShellExitException) {
            val output = e.output.trim()
            // `run-as:` output means the script never ran.
            if (output.startsWith("run-as:")) {
                "clearState with keepFiles didn't run ($output), so the app started with all its data."
            } else {
                "clearState with keepFiles stopped partway ($output), so the app started with the data that was left."
            }
        }
    }

    companion object {
        /**
         * Shell script that deletes every file in the app's data dir except `lib` and
         * [keepFiles] plus the other directories left empty, then empties the app's
         * device-protected data dir under `/data/user_de` when it exists.
         */
        fun clearCommand(packageName: String, keepFiles: List<String>): String {
            val keep = (listOf("lib") + keepFiles).joinToString(" ") { name ->
                "! -path \"./$name\" ! -path \"./$name/*\""
            }
            val dataClear = "find . -mindepth 1 ! -type d $keep -delete && find . -mindepth 2 -depth -type d -empty $keep -delete"
            // The user id is uid / 100000. For example, uid 1010123 gives
            // /data/user_de/10/<packageName>. A missing directory succeeds through the `[ ! -d ] ||`
            // guard, and keepFiles are not applied here.
            val deviceProtectedClear = "d=/data/user_de/\$((\$(id -u) / 100000))/" + packageName +
                "; [ ! -d \"\$d\" ] || { cd \"\$d\" && find . -mindepth 1 ! -type d -delete && find . -mindepth 2 -depth -type d -empty -delete; }"
            // Joined with &&, so the device-protected clear runs only after the data clear
            // succeeded.
            return "$dataClear && $deviceProtectedClear"
        }
    }
}
