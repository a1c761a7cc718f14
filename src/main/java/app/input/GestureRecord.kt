package app.input

/**
 * One input gesture as sent: what it was, how it was delivered and the driver's ack, if any.
 *
 * @param description the verb and target.
 * @param route how it was delivered.
 * @param ack the driver ack, or null when none arrived.
 * @param atMs when the gesture was recorded, in epoch milliseconds.
 */
data class GestureRecord(
    val description: String,
    val route: String,
    val ack: String?,
    val atMs: Long = System.currentTimeMillis(),
) {
    /** One formatted line with the description, route, ack and the age in milliseconds. */
    fun describe(now: Long = System.currentTimeMillis()): String =
        buildString {
            append(description).append(" via ").append(route)
            if (ack != null) append(", ack ").append(ack)
            // The age is now minus atMs. With atMs 1000 and now 1250 this prints "250 ms ago". A
            // now earlier than atMs gives a negative age.
            append(" (").append(now - atMs).append(" ms ago)")
        }

    companion object {
        /**
         * Describes an input command by its verb and endpoints; text and key payloads are reduced
         * to counts, anything else is joined with spaces.
         */
        fun formatCommand(command: Array<String>): String {
            // An empty command yields an empty op, so it falls through to the join and formats as
            // an empty string.
            val op = command.firstOrNull().orEmpty()
            return when {
                op == "swipe" && command.size >= 6 ->
                    "swipe ${command[1]},${command[2]}→${command[3]},${command[4]} ${command[5]}ms"
                op == "tap" && command.size >= 3 -> "tap ${command[1]},${command[2]}"
                // Only the text's length is kept, never its content. A missing argument counts as
                // 0 chars.
                op == "text" -> "text (${command.getOrNull(1)?.length ?: 0} chars)"
                // A keyevent with a single key falls through to the join and shows that key. For
                // example, ["keyevent","3","4"] becomes "keyevent (2 keys)".
                op == "keyevent" && command.size > 2 -> "keyevent (${command.size - 1} keys)"
                else -> command.joinToString(" ")
            }
        }
    }
}
