package app.input

/** Lists a directory on a device. */
object DeviceFileLister {
    /**
     * Names of the entries under [path] on [serial], with any leading `./` removed.
     */
    fun listFiles(serial: String, path: String, shell: AdbShell = AdbShellRunner): List<String> {
        val executor = AdbExecutor(serial, runner = shell)
        // Always lists under StorageRoot.DEFAULT and returns names only.
        return AppFileAccess(executor).list(path, StorageRoot.DEFAULT).map { it.name.removePrefix("./") }
    }
}
