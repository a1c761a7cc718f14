package app.input

/**
 * Where an SDK tap landed, and what interception it recorded, if any.
 */
data class SdkTap(
    val point: Pair<Int, Int>,
    val interception: Interception?,
)
