package app.input

import ge.devtool.app.androiddriver.AdbCommandException
import ge.devtool.app.e2e.engine.E2eExecutionException
import java.util.UUID

/**
 * Device and application actions run through adb and the device shell: installing,
 * uninstalling, opening URLs, mock location, font scale, media, contacts, orientation and
 * the notification shade.
 */
class LocationService(
    private val serial: String?,
    private val shell: AdbExecutor,
    private val adb: AdbShell,
) {
    /**
     * Installs an APK from a path on the host running this app. `-r` replaces an existing
     * install and keeps its data.
     */
    fun installApk(path: String) {
        // A blank path fails with IllegalArgumentException before adb runs.
        require(path.isNotBlank()) { "APK path must not be blank" }
        adb.execOrThrow(serial, "install", "-r", path)
    }

    /** Uninstalls a package. */
    fun uninstallApp(appId: String) {
        shell.requireAppId(appId)
        shell.runUnchecked("pm", "uninstall", appId)
    }

    fun openUrl(url: String) {
        require(url.isNotBlank()) { "URL must not be blank" }
        shell.run("am", "start", "-a", "android.intent.action.VIEW", "-d", url)
    }

    /**
     * Mock GPS: turns location mode on, then sends `adb emu geo fix`, an emulator-console
     * command, so this works only on an emulator. A failed `geo fix` is reported as an
     * E2eExecutionException naming that constraint.
     */
    fun setLocation(latitude: Double, longitude: Double) {
        // Location is switched on before the fix is sent.
        shell.run("settings", "put", "secure", "location_mode", "3")
        try {
            // geo fix takes longitude first
            adb.execOrThrow(serial, "emu", "geo", "fix", "$longitude", "$latitude")
        } catch (exception: AdbCommandException) {
            // Only AdbCommandException is rewrapped, and any other exception propagates unchanged.
            throw E2eExecutionException("setLocation works only on an emulator; adb emu geo fix failed: ${exception.output.trim()}")
        }
    }

    /** Sets the system `font_scale`, clamped to 0.5..3.0. */
    fun setFontScale(scale: Double) {
        // Out-of-range values are clamped, so 4.0 becomes 3.0 and 0.2 becomes 0.5. The value is
        // written in Double form, so 1.0 is written as "1.0".
        val clamped = scale.coerceIn(0.5, 3.0)
        shell.run("settings", "put", "system", "font_scale", "$clamped")
    }

    /**
     * Pushes a host-side file to the device's Download folder via `adb push`, then broadcasts
     * `MEDIA_SCANNER_SCAN_FILE` for it.
     */
    fun pushMedia(path: String) {
        require(path.isNotBlank()) { "Media path must not be blank" }
        // The trailing slash makes the device folder the target, so the file keeps its host name.
        adb.execOrThrow(serial, "push", path, "/sdcard/Download/")
        // Both separators are stripped so Windows host paths work as well, e.g. "C:\media\a.jpg"
        // becomes "a.jpg".
        val filename = path.substringAfterLast('/').substringAfterLast('\\')
        shell.run(
            "am", "broadcast", "-a", "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
            "-d", "file:///sdcard/Download/$filename",
        )
    }

    /**
     * Inserts a raw contact through the contacts content provider. The raw contact is tagged
     * with a unique `sync1` marker so a follow-up query can find its `_id`, then the name and,
     * if provided, the phone and email rows are added.
     */
    fun addContact(contact: ContactData) {
        // A fresh UUID per call means the query below matches only this insert, even when contacts
        // share a name.
        val syncTag = "devscenario-${UUID.randomUUID()}"
        // The `n` bind type stores null for the account columns.
        shell.run(
            "content", "insert", "--uri", "content://com.android.contacts/raw_contacts",
            "--bind", "account_type:n:", "--bind", "account_name:n:", "--bind", "sync1:s:$syncTag",
        )
        // The tag holds only letters, digits and hyphens, so it needs no escaping inside the
        // quotes.
        val query = shell.run(
            "content", "query", "--uri", "content://com.android.contacts/raw_contacts",
            "--projection", "_id", "--where", "sync1='$syncTag'",
        )
        // The first `_id=N` in the output is used; if there is none, the insert didn't produce a
        // row.
        val contactId = contactIdPattern.find(query)?.groupValues?.get(1)
            ?: throw E2eExecutionException("addContact: the device didn't create the contact (${query.trim()})")

        // The name row is always added, but phone and email rows are added only when non-null.
        insertContactData(contactId, "vnd.android.cursor.item/name", contact.name)
        // data2 sets the row's type: 2 for phone (mobile) and 1 for email (home).
        contact.phone?.let { insertContactData(contactId, "vnd.android.cursor.item/phone_v2", it, "--bind", "data2:i:2") }
        contact.email?.let { insertContactData(contactId, "vnd.android.cursor.item/email_v2", it, "--bind", "data2:i:1") }
    }

    /** Deletes raw contacts whose display name matches [name] exactly. */
    fun deleteContact(name: String) {
        // caller_is_syncadapter=true makes the provider remove the rows rather than only flag them
        // deleted.
        shell.run(
            "content", "delete",
            "--uri", "content://com.android.contacts/raw_contacts?caller_is_syncadapter=true",
            "--where", "display_name=${name.quoteSql()}",
        )
    }

    private fun insertContactData(rawContactId: String, mimeType: String, data: String, vararg extraBindings: String) {
        shell.run(
            "content", "insert", "--uri", "content://com.android.contacts/data",
            "--bind", "raw_contact_id:i:$rawContactId",
            "--bind", "mimetype:s:$mimeType",
            "--bind", "data1:s:$data",
            *extraBindings,
        )
    }

    /** Wraps a value in single quotes for a content-provider --where clause, doubling any
     *  embedded single quote (standard SQL escaping). */
    private fun String.quoteSql(): String = "'${replace("'", "''")}'"

    /**
     * Locks the screen rotation to `portrait` or `landscape`; other values are rejected.
     */
    fun setOrientation(orientation: String) {
        // Matching is case-insensitive, so "Landscape" is accepted.
        when (orientation.lowercase()) {
            "portrait" -> {
                // Auto-rotate is turned off so that user_rotation takes effect; user_rotation 0 is
                // natural portrait and 1 is rotated 90 degrees.
                shell.run("settings", "put", "system", "accelerometer_rotation", "0")
                shell.run("settings", "put", "system", "user_rotation", "0")
            }
            "landscape" -> {
                shell.run("settings", "put", "system", "accelerometer_rotation", "0")
                shell.run("settings", "put", "system", "user_rotation", "1")
            }
            else -> throw E2eExecutionException("Unknown orientation: '$orientation'. Use 'portrait' or 'landscape'.")
        }
        // Rotation changes the display dimensions, so drop the cached size.
        shell.resetCache()
    }

    fun collapseNotificationShade() {
        shell.run("cmd", "statusbar", "collapse")
    }

    fun expandNotifications() {
        shell.run("cmd", "statusbar", "expand-notifications")
    }

    private companion object {
        private val contactIdPattern = Regex("""_id=(\d+)""")
    }
}
