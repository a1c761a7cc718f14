package app.input

/**
 * A window that took, or would take, a touch meant for the app: what it shows ([interceptedBy])
 * and whether it can be cancelled with Back (null when unknown).
 */
data class Interception(
    val interceptedBy: String,
    val cancelable: Boolean?,
)
