package app.input

/**
 * Returns the first resumed activity of [pkg] listed in the dumpsys output
 * [dumpsys], or null when none is found.
 */
fun findActivity(dumpsys: String, pkg: String): LauncherActivity? = dumpsys
    .lineSequence()
    .filter { isResumedLine(pkg, it) }
    .mapNotNull { parseResumedLine(pkg, it) }
    .firstOrNull()

/**
 * Extracts a [LauncherActivity] from a `{package}/{activity}` record token in [line],
 * or null when there is none or it belongs to another package than [pkg].
 */
fun parseActivityRecord(line: String, pkg: String): LauncherActivity? {
    // Only the first component token on the line is checked. If it names another package, the line
    // gives null even when a later token matches.
    val match = PermissionRules.componentRegex.find(line) ?: return null
    val recordPkg = match.groupValues[1]
    // The line filter matches pkg as a substring, so com.x also admits com.x.debug lines. This
    // exact compare rejects them.
    if (recordPkg != pkg) return null
    val activity = match.groupValues[2]
    // The component is rebuilt as pkg/activity. For example, com.x/.Main gives activity name
    // ".Main".
    return LauncherActivity("$recordPkg/$activity", activity)
}

/**
 * Checks whether [activity]'s component or name contains any of
 * [PermissionRules.leakActivityNames], ignoring case.
 */
fun isLeakActivity(activity: LauncherActivity): Boolean =
    PermissionRules.leakActivityNames.any { name ->
        activity.component.contains(name, ignoreCase = true) ||
            activity.activityName.contains(name, ignoreCase = true)
    }

/**
 * Whether [line] records a resumed activity for [pkg].
 */
private fun isResumedLine(pkg: String, line: String): Boolean =
    line.contains(pkg) && (
        line.contains("mResumedActivity") ||
            line.contains("mFocusedActivity") ||
            line.contains("topResumedActivity") ||
            line.trimStart().startsWith("ACTIVITY ")
        )

/**
 * Extracts the resumed activity from a dumpsys line.
 */
private fun parseResumedLine(pkg: String, line: String): LauncherActivity? =
    parseActivityRecord(line, pkg)
