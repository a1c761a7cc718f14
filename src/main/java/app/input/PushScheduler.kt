/*
 * Writes an artifact into a fresh temp folder, hands the file to the block, and deletes the folder
 * afterwards.
 */
package app.input

import java.io.File
import java.nio.file.Files

/** Stages a [FileEntry2] as a local temp file for `adb push`; the file is gone once the push ran. */
object PushScheduler {
    fun <R> withStagedFile(artifact: FileEntry2, block: (File) -> R): R {
        val dir = Files.createTempDirectory("devtool-push").toFile()
        try {
            // The staged file keeps the artifact's name; only its last path segment is used.
            val staged = File(dir, artifact.artifactName.substringAfterLast('/'))
            staged.writeBytes(artifact.content)
            return block(staged)
        } finally {
            // Runs even when the write or the block throws.
            dir.deleteRecursively()
        }
    }
}
