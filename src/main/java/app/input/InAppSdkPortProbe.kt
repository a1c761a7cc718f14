package app.input

/** One candidate port probed for the SDK, with its status reply or the
 *  reason there was none. */
data class InAppSdkPortProbe(val devicePort: Int, val reply: InAppSdkStatusReply?, val error: String?)
