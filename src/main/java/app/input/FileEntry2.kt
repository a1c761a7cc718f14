package app.input

/** A file to push to the device's Download folder: its name there and its bytes. */
class FileEntry2(
    val artifactName: String,
    val content: ByteArray,
)
