/*
 * Carries an in-app SDK status reply; any field may be null.
 */
package app.input

data class InAppSdkStatusReply(
    val packageName: String?,
    val version: String?,
    val backend: String?,
    val port: Int?,
    val activity: String?,
    val a11yConnected: Boolean?,
)
