/*
 * Declares per-app file operations addressed by package, storage root and relative path. A missing
 * file reads as null, deletes without error, and a missing folder lists as empty.
 */
package app.input

/** Reads and changes the files of an app on the device, by path below a [StorageRoot]. */
interface DeviceFileAccess {
    /** The file's text, or null when there is no such file. */
    fun read(packageName: String, root: StorageRoot, path: String): String?

    /** Replaces the file's content, creating its folders. */
    fun write(packageName: String, root: StorageRoot, path: String, content: String)

    /** Adds [content] as a new line at the end of the file. */
    fun append(packageName: String, root: StorageRoot, path: String, content: String)

    /** Removes the file; a missing file is no error. */
    fun delete(packageName: String, root: StorageRoot, path: String)

    /** Every file below [root], empty when the folder doesn't exist. */
    fun list(packageName: String, root: StorageRoot): List<FileEntry>

    /**
     * Example: tooLargeMessage("logs/a.txt") gives "Couldn't read 'logs/a.txt': the file is larger
     * than 5 MiB".
     */
    companion object {
        /** The error for a read of a file above the 5 MiB read limit. */
        fun tooLargeMessage(path: String): String = "Couldn't read '$path': the file is larger than 5 MiB"
    }
}
