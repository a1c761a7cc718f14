package app.input

/** Pixels added to a resolved tap point on each axis. */
data class TapOffset(val dx: Int, val dy: Int)
