/*
 * A pid with an optional start time, and data-class equality compares both.
 */
package app.input

data class SdkProcess(val pid: Int, private val startMs: Long?)
