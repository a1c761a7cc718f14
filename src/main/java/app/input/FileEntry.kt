package app.input

/** A file in an app's folder: its path below the root and its modification time in epoch seconds. */
data class FileEntry(
    val name: String,
    val modifiedEpochSeconds: Long,
)
