/*
 * Result of an app idle check; windowAnimationMs may be null.
 */
package app.input

data class DevtoolAndroidAppIdle(
    val idle: Boolean,
    val focused: Boolean,
    val windowAnimationMs: Long?,
)
