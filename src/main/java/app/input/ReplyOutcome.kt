/*
 * The five possible results of a request, split into no-answer cases and answers that carry an
 * optional error text or JSON result. A `when` must cover every case.
 */
package app.input

import kotlinx.serialization.json.JsonElement

sealed interface ReplyOutcome {
    data object HandshakeTimeout : ReplyOutcome
    data object NoReply : ReplyOutcome
    data object Refused : ReplyOutcome
    data class ErrorReply(val error: String?) : ReplyOutcome
    data class Reply(val result: JsonElement?) : ReplyOutcome
}
