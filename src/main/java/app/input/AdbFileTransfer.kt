/*
 * Fulfils the file-delivery seam by passing each serial, device path and local file straight to
 * AdbCommandRunner.deliverFile.
 */
package app.input

import ge.devtool.app.util.AdbCommandRunner
import java.io.File

/** [FileDelivery] backed by [AdbCommandRunner]. */
object AdbForkExecInFileDelivery : FileDelivery {
    override fun deliver(serial: String, devicePath: String, localFile: File) {
        AdbCommandRunner.deliverFile(serial, devicePath, localFile)
    }
}
