package app.input

/** One element worth listing for a query; [bounds] is `[left, top, right, bottom]`. */
data class ElementCandidate(
    val resourceId: String?,
    val text: String?,
    val bounds: List<Int>,
    val focusable: Boolean,
    val clickable: Boolean,
    val insideWebView: Boolean,
)
