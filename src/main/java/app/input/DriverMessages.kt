/*
 * Builds the error text for a devtool driver that accepted a connection but never finished the
 * WebSocket handshake.
 */
package app.input

import java.net.URI

fun timeoutMessage(uri: URI, timeoutMs: Long): String {
    return "Devtool driver at $uri accepted the connection but didn't complete the WebSocket handshake within ${timeoutMs}ms: the process holding that device port is frozen or hung (often another app with the in-app SDK, frozen in the background)."
}
