/*
 * Pairs a component and activity name with a rank that defaults to Int.MAX_VALUE.
 */
package app.input

data class LauncherActivity(
    val component: String,
    val activityName: String,
    val sourceRank: Int = Int.MAX_VALUE,
)
