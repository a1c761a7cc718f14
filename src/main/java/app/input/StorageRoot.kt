/*
 * Chooses which app folder on the device a relative path is resolved against; label lowercases the
 * entry name, and WORKING is the default.
 */
package app.input

/** The folder of an app on the device that a relative file path starts from. */
enum class StorageRoot {
    /** The app's `files` folder. */
    FILES,
    /** The app's `cache` folder. */
    CACHE,
    /** The app's data folder itself. */
    WORKING,
    /** The app's folder on shared storage, `/sdcard/Android/data/<package>/files`. */
    EXTERNAL;

    /** The name used in messages, e.g. "files". */
    fun label(): String = name.lowercase()

    companion object {
        val DEFAULT: StorageRoot = WORKING
    }
}
