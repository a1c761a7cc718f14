package app.input

/** What [ElementLocator.find] saw: the transformed search term, the screen extent and the candidates. */
data class LocatorResult(
    val searchTerm: String,
    val widestPoint: Int,
    val lowestPoint: Int,
    val foundElements: List<ElementCandidate>,
)
