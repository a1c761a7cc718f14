package app.input

import ge.devtool.app.storage.AppLogger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Asks the in-app SDK to scan [ownExternalPath] into the MediaStore index.
 * Returns the URI from the SDK's reply, or null when the call failed or the
 * reply has no `uri` string.
 */
fun scanFileViaSdk(source: DeviceSource, ownExternalPath: String): String? {
    // runCatching catches every Throwable, so a failed SDK call is reported and logged, not
    // rethrown.
    val reply = runCatching {
        source.call("scanFile", buildJsonObject { put("path", ownExternalPath) })
    }
        .onFailure {
            ErrorLog.report(it)
            AppLogger.w("AndroidFilePusher", "SDK scanFile failed for $ownExternalPath; adb scans it", it)
        }
        .getOrNull()
    // A non-object reply, a missing or non-primitive uri, or a JSON null uri all give null.
    return ((reply as? JsonObject)?.get("uri") as? JsonPrimitive)?.contentOrNull
}
