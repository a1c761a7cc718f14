package app.input

/** A session together with the time its port-map owner was recorded. */
data class PortMapOwner(
    val session: String,
    val atMs: Long,
)
