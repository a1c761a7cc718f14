package app.input

import kotlinx.serialization.json.JsonElement

/** A resolved tap target, with an optional [retarget] payload. */
internal data class TapResolution(
    val target: ResolvedTapTarget,
    val retarget: JsonElement?,
)
