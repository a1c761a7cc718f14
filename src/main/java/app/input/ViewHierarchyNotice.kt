package app.input

/**
 * Note for a view hierarchy the in-app SDK truncated, naming the SDK's [detail].
 */
fun truncatedNotice(detail: String): String =
    "(the in-app SDK's view hierarchy was truncated: $detail, so elements past that limit weren't read)"
