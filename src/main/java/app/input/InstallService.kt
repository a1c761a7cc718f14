/*
 * Starts, stops and clears Android apps through an adb shell and confirms that a launched app
 * actually reaches the foreground. launch resets the recorder and shell cache, optionally
 * force-stops the app, and then gathers launcher activities from three `cmd package` queries plus
 * `dumpsys package`, caching the list per package. It tries each activity through tryLaunch, which
 * runs a start command and then polls waitForActivity. If none succeeds, it falls back to monkey
 * and then to a package-wide `am start`. Foreground checks consult foregroundSource first and
 * `dumpsys activity` second, and an installer dialog focused over the app also counts as success.
 * onAppChanged fires after each state-changing command, and onLaunched fires after each launch
 * that succeeds.
 */
package app.input

import ge.devtool.app.androiddriver.internal.AdbShellExitException
import ge.devtool.app.e2e.engine.E2eExecutionException
import java.util.concurrent.ConcurrentHashMap

internal class InstallService(
    private val shell: AdbExecutor,
    private val onSleep: (Long) -> Unit,
    private val recorder: EventRecorder?,
    private val onAppChanged: () -> Unit,
    private val onLaunched: () -> Unit,
    private val foregroundSource: DeviceSource?,
    private val log: (String) -> Unit,
) {
    /**
     * Only non-empty lookups are stored, so a package whose queries found nothing is queried again
     * on every launch.
     */
    private val cache = ConcurrentHashMap<String, List<LauncherActivity>>()
    private val stateClearer = AppStateClearer(shell)

    /** Drops cached launch-activity lookups. No package → clear all. */
    fun clearCache(packageName: String? = null) {
        if (packageName == null) cache.clear() else cache.remove(packageName)
    }

    /** Launches an app and waits until it reaches the foreground. */
    fun launch(packageName: String, opts: LaunchOptions) {
        recorder?.reset()
        shell.resetCache()
        shell.requireAppId(packageName)
        if (opts.stopApp) {
            shell.run("am", "force-stop", packageName)
            onAppChanged()
        }
        // Each argument becomes a string extra, e.g. mapOf("user" to "a") gives ["--es", "user",
        // "a"]; only the two `am start` strategies receive these.
        val args = opts.arguments.flatMap { (k, v) -> listOf("--es", k, v) }.toTypedArray()
        val launchActivities = findLaunchActivities(packageName)

        // An empty activity list alone is not fatal: an installed app with no activities found
        // still reaches the monkey and generic fallbacks, and only a missing `pm path` entry
        // aborts here.
        if (launchActivities.isEmpty() && !isInstalled(packageName)) {
            throw E2eExecutionException(
                "App '$packageName' isn't installed on this device. " +
                    "Install it, or check the appId in launchApp."
            )
        }

        // Strategy names are collected in the order tried, so the final error message lists every
        // attempt.
        val attempted = mutableListOf<String>()
        // Candidates come sorted best-first, and the first one that reaches the foreground ends
        // the launch.
        for (activity in launchActivities) {
            if (tryLaunch(packageName, attempted, activity.component) {
                    startActivityCmd(activity, args)
                }
            ) return
        }
        // Skipped whenever arguments are given, because monkeyLaunch passes no extras and would
        // silently drop them.
        if (opts.arguments.isEmpty() && tryLaunch(packageName, attempted, "monkey") {
                monkeyLaunch(packageName)
            }
        ) return
        if (tryLaunch(packageName, attempted, "generic MAIN/LAUNCHER") {
                startPackageCmd(packageName, args)
            }
        ) return

        // When every strategy fails, the foreground is checked once more so an excluded activity
        // gets its own, more specific error.
        val current = foregroundActivity(packageName)
        if (current != null && current.isLeakActivity()) {
            throw E2eExecutionException(
                "launchApp opened excluded debug activity ${current.component}. " +
                    "Tried: ${attempted.joinToString(", ")}."
            )
        }
        throw E2eExecutionException(
            "App '$packageName' did not reach foreground after launch attempts: " +
                attempted.joinToString(", ")
        )
    }

    /** Forces an app to stop. */
    fun forceStop(packageName: String) {
        recorder?.reset()
        shell.resetCache()
        shell.requireAppId(packageName)
        shell.run("am", "force-stop", packageName)
        onAppChanged()
    }

    /** Clears an app's data (`pm clear`). */
    fun clearData(packageName: String) {
        recorder?.reset()
        shell.requireAppId(packageName)
        shell.run("pm", "clear", packageName)
        onAppChanged()
    }

    /** Delegates to [stateClearer] for [packageName] with [keepFiles] and returns its output. */
    fun clearStateKeeping(packageName: String, keepFiles: List<String>): String? {
        recorder?.reset()
        val result = stateClearer.clearAppState(packageName, keepFiles)
        onAppChanged()
        return result
    }

    /** Records [strategy], runs [block] and waits for the app to reach the foreground. */
    private fun tryLaunch(
        packageName: String,
        attempted: MutableList<String>,
        strategy: String,
        block: () -> String,
    ): Boolean {
        // Recorded before running, so even a strategy that throws appears in the error message.
        attempted += strategy
        val output = try {
            block()
        } catch (error: AdbShellExitException) {
            error.output
        } catch (error: RuntimeException) {
            ErrorLog.report(error)
            // Only timeouts are swallowed and treated as empty output, so polling still runs; any
            // other runtime error escapes from launch.
            if (error.message?.contains("timed out", ignoreCase = true) != true) throw error
            ""
        }
        if (isErrorOutput(output)) return false
        // The same block is handed over as the retry, so waitForActivity can rerun this exact
        // start once if the process died.
        val resolved = waitForActivity(packageName) { block() } ?: return false
        // An excluded activity in the foreground counts as a failed attempt, and the next strategy
        // is tried.
        if (resolved.isLeakActivity()) return false
        onLaunched()
        return true
    }

    /** True when `am`/`monkey` printed an error or exception instead of launching. */
    private fun isErrorOutput(output: String): Boolean = output.contains("Error") ||
            output.contains("does not exist") ||
            output.contains("No activities found") ||
            output.contains("Exception")

    /** True when the package is installed (`pm path` lists a `package:` entry). */
    private fun isInstalled(packageName: String): Boolean {
        // Any failure of `pm path` counts as not installed.
        val output = runCatching { shell.run("pm", "path", packageName) }.getOrDefault("")
        return output.contains("package:")
    }

    /** Like [queryLaunchActivities], but non-empty results are cached per package. */
    private fun findLaunchActivities(packageName: String): List<LauncherActivity> =
        cache[packageName] ?: queryLaunchActivities(packageName)
            .takeIf { it.isNotEmpty() }
            ?.also { cache[packageName] = it } ?: emptyList()

    /** The app's launcher activities (from `cmd package` and `dumpsys package` queries), best match first. */
    private fun queryLaunchActivities(packageName: String): List<LauncherActivity> {
        // Each query tags its results with a sourceRank of 0 to 3, which serves as the second sort
        // key.
        val candidates = mutableListOf<LauncherActivity>()
        candidates += parseResolveOutput(
            shell.runUnchecked(
                "cmd", "package", "query-intent-activities", "--brief",
                "-a", "android.intent.action.MAIN",
                "-c", "android.intent.category.LAUNCHER",
                "-p", packageName,
            ),
            packageName, 0
        )
        candidates += parseResolveOutput(
            shell.runUnchecked(
                "cmd", "package", "query-intent-activities", "--components",
                "-a", "android.intent.action.MAIN",
                "-c", "android.intent.category.LAUNCHER",
                "-p", packageName,
            ),
            packageName, 1
        )
        candidates += parseResolveOutput(
            shell.runUnchecked(
                "cmd", "package", "resolve-activity", "--brief",
                "-a", "android.intent.action.MAIN",
                "-c", "android.intent.category.LAUNCHER",
                "-p", packageName,
            ),
            packageName, 2
        )
        val dumpsysOutput = shell.run("dumpsys", "package", packageName)
        candidates += parseDumpsysOutput(dumpsysOutput, packageName, 3)
        // distinctBy keeps the first occurrence, so a component found by several queries keeps its
        // lowest sourceRank.
        val filtered = candidates.filterNot { it.isLeakActivity() }
            .distinctBy { it.component }
        // Sort keys are name priority, then sourceRank, then name length. E.g. ".SplashActivity"
        // from rank 0 and "com.x.MainActivity" from rank 3 sort MainActivity first, because their
        // priorities are 0 and 3.
        return filtered.sortedWith(
            compareBy<LauncherActivity> { it.launchPriority() }
                .thenBy { it.sourceRank }
                .thenBy { it.activityName.length }
        )
    }

    /**
     * The first matching branch wins, e.g. "com.app.LauncherSplashActivity" gets 1 and
     * "com.app.Home" gets 5; the final "Activity" check is case-sensitive, unlike the three before
     * it.
     */
    private fun LauncherActivity.launchPriority(): Int = when {
        activityName.endsWith(".MainActivity") || activityName == ".MainActivity" ||
                activityName.endsWith("MainActivity") -> 0
        activityName.contains("LauncherActivity", ignoreCase = true) -> 1
        activityName.contains("LaunchActivity", ignoreCase = true) -> 2
        activityName.contains("SplashActivity", ignoreCase = true) -> 3
        activityName.contains("Activity") -> 4
        else -> 5
    }

    /**
     * Scans only lines that mention the package and not "permission", and keeps every
     * componentRegex match whose first group equals the package, building the component as
     * "pkg/activity".
     */
    private fun parseResolveOutput(
        output: String,
        packageName: String,
        sourceRank: Int,
    ): List<LauncherActivity> {
        val result = mutableListOf<LauncherActivity>()
        output.lineSequence()
            .filter { line -> line.isNonPermissionLine(packageName) }
            .forEach { line ->
                PermissionRules.componentRegex.findAll(line).forEach { match ->
                    val pkg = match.groupValues[1]
                    if (pkg == packageName) {
                        val activityName = match.groupValues[2]
                        result += LauncherActivity("$pkg/$activityName", activityName, sourceRank)
                    }
                }
            }
        return result
    }

    /**
     * A small state machine over `dumpsys package` output: a MAIN section runs from the
     * "android.intent.action.MAIN:" line to the next trimmed line ending in ":".
     */
    private fun parseDumpsysOutput(
        output: String,
        packageName: String,
        sourceRank: Int,
    ): List<LauncherActivity> {
        val activities = mutableListOf<LauncherActivity>()
        var inMainSection = false
        // The component line opens a pending entry, and the Action and Category flags must follow
        // it before the next component, the section end or the end of output.
        var pendingActivity: LauncherActivity? = null
        var hasMainAction = false
        var hasLauncherCategory = false

        fun flushPending() {
            val activity = pendingActivity
            // The entry is kept only when both flags were seen, and the flags reset here, so lines
            // that come before a component line never count for it.
            if (activity != null && hasMainAction && hasLauncherCategory) activities += activity
            pendingActivity = null
            hasMainAction = false
            hasLauncherCategory = false
        }

        output.lines().forEach { line ->
            val trimmed = line.trim()
            when {
                trimmed.startsWith("android.intent.action.MAIN:") -> {
                    inMainSection = true
                    flushPending()
                    // The header line itself is not scanned for a component.
                    return@forEach
                }

                // The closing line clears inMainSection, so it is skipped by the component scan
                // below.
                inMainSection && trimmed.endsWith(":") -> {
                    flushPending()
                    inMainSection = false
                }
            }

            if (inMainSection) {
                val component = PermissionRules.componentRegex.find(line)
                    ?.let { match ->
                        val pkg = match.groupValues[1]
                        if (pkg == packageName) {
                            val activityName = match.groupValues[2]
                            LauncherActivity("$pkg/$activityName", activityName, sourceRank)
                        } else {
                            null
                        }
                    }
                when {
                    component != null -> {
                        flushPending()
                        pendingActivity = component
                    }

                    trimmed == "Action: \"android.intent.action.MAIN\"" -> hasMainAction = true
                    trimmed == "Category: \"android.intent.category.LAUNCHER\"" ->
                        hasLauncherCategory = true
                }
            }
        }
        // Flushes the last pending entry when the output ends inside the MAIN section.
        flushPending()
        return activities
    }

    /**
     * Waits up to 10 s for [packageName] to reach the foreground, or for its focused window to match
     * one of [PermissionRules.packageInstallerNames]. Re-runs [retryBlock] once if the app's process
     * is gone.
     */
    fun waitForActivity(
        packageName: String,
        retryBlock: (() -> Unit)?,
    ): LauncherActivity? {
        var elapsed = 0L
        // Without a retryBlock, retried starts true, which disables the restart branch entirely.
        var retried = retryBlock == null
        var nextRetryAt = 1_000L
        while (true) {
            foregroundActivity(packageName)?.let { return it }
            if (isInstallerOverApp(packageName)) {
                // A synthetic entry is returned so callers get a non-null result while a
                // permission or installer dialog covers the app.
                return LauncherActivity("$packageName/.PermissionDialog", ".PermissionDialog")
            }
            if (retryBlock != null && !retried && elapsed >= nextRetryAt) {
                // The check time moves 500 ms ahead on every check, but a restart happens at most
                // once, and only when the process is confirmed gone.
                nextRetryAt = elapsed + 500

                if (processState(packageName) == ProcessState.NONE) {
                    retried = true
                    log("start killed (no process for $packageName), starting again")
                    try {
                        retryBlock()
                    } catch (error: RuntimeException) {
                        log("starting $packageName again failed: ${error.message ?: error.javaClass.simpleName}")
                    }
                }
            }
            // Probes run before this timeout check, so the last probe happens at elapsed 10 000.
            if (elapsed >= 10_000L) return null
            // 20 steps of 100 ms bring elapsed to 2 s, and 16 steps of 500 ms bring it to 10 s;
            // elapsed counts only sleep time, so wall-clock time can exceed 10 s.
            val step = if (elapsed < 2_000L) 100L else 500L
            onSleep(step)
            elapsed += step
        }
    }

    private enum class ProcessState {
        RUNNING,
        NONE,
        UNKNOWN
    }

    /** Tells whether [packageName]'s process is running, gone, or couldn't be read. */
    private fun processState(packageName: String): ProcessState {
        return try {
            // Blank pidof output means no process.
            if (shell.run("pidof", packageName).isBlank()) ProcessState.NONE else ProcessState.RUNNING
        } catch (
            error: AdbShellExitException,
        ) {
            when {
                // Exit code 1 with no output also means no process, while any other failure gives
                // UNKNOWN, which never triggers a restart.
                error.exitCode == 1 && error.output.isBlank() -> ProcessState.NONE
                else -> ProcessState.UNKNOWN
            }
        } catch (
            error: RuntimeException,
        ) {
            ProcessState.UNKNOWN
        }
    }

    /** The activity currently in the foreground, preferring [foregroundSource] over `dumpsys activity`. */
    fun foregroundActivity(packageName: String): LauncherActivity? {
        // If foregroundSource throws, the result falls back to dumpsys. If it answers, that answer
        // is final: a synthetic entry when it equals packageName, null otherwise, without
        // consulting dumpsys.
        val fast = foregroundSource?.let { runCatching { it.getForeground() }.getOrNull() }
        if (fast != null) {
            return if (fast == packageName) LauncherActivity("$packageName/.<foreground>", ".<foreground>") else null
        }
        return findActivity(
            shell.run("dumpsys", "activity", "activities"),
            packageName,
        )
    }

    /** True when [packageName] is focused and the current focus matches one of [PermissionRules.packageInstallerNames]. */
    fun isInstallerOverApp(packageName: String): Boolean {
        val windowDump = shell.run("dumpsys", "window", "windows")
        // Only the first matching line is read, and a missing line becomes empty text, which makes
        // the method return false.
        val focusedApp = windowDump.lineSequence().firstOrNull { it.contains("mFocusedApp=") }.orEmpty()
        if (!focusedApp.contains(packageName)) return false
        val currentFocus = windowDump.lineSequence().firstOrNull { it.contains("mCurrentFocus=") }.orEmpty()
        return PermissionRules.packageInstallerNames.any { it in currentFocus }
    }

    /** Launches [activity] with `am start` (plus [args]), capped at 10 s. */
    private fun startActivityCmd(activity: LauncherActivity, args: Array<String>): String = shell.runWithTimeout(
        10_000,
        "am",
        "start",
        "-a",
        "android.intent.action.MAIN",
        "-c",
        "android.intent.category.LAUNCHER",
        "-n",
        activity.component,
        *args,
    )

    /** Launches [packageName] via `monkey` with a single event. */
    private fun monkeyLaunch(packageName: String): String = shell.runWithTimeout(
        10_000,
        "monkey",
        "-p",
        packageName,
        "1"
    )

    /** Launches the default MAIN/LAUNCHER activity for [packageName] with am start. */
    private fun startPackageCmd(packageName: String, args: Array<String>): String = shell.runWithTimeout(
        10_000,
        "am",
        "start",
        "-a",
        "android.intent.action.MAIN",
        "-c",
        "android.intent.category.LAUNCHER",
        "-p",
        packageName,
        *args,
    )

    private fun LauncherActivity.isLeakActivity(): Boolean = isLeakActivity(this)

    /** True when [this] line mentions [packageName] and not "permission". */
    private fun String.isNonPermissionLine(packageName: String): Boolean = contains(packageName) &&
            !contains("permission", ignoreCase = true)
}
