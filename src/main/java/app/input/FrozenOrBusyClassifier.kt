package app.input

/**
 * Classifies a step failure's cause message as [SdkLivenessKind.FROZEN] (the WebSocket
 * handshake never completed — a frozen process still bound to the port) or
 * [SdkLivenessKind.MAIN_THREAD_BUSY] (the main thread didn't respond, or a `status` request
 * timed out). Returns null for a null message and for any other cause.
 */
internal fun classifyFrozenOrBusy(causeMessage: String?): SdkLivenessKind? =
    when {
        // The null check runs first so the substring checks only see a non-null message. The
        // handshake check comes before the busy checks, so a message containing both is FROZEN.
        // All matches are case-sensitive.
        causeMessage == null -> null
        "didn't complete the WebSocket handshake" in causeMessage -> SdkLivenessKind.FROZEN
        "Main thread did not respond" in causeMessage ||
            "request 'status' timed out" in causeMessage -> SdkLivenessKind.MAIN_THREAD_BUSY
        else -> null
    }
