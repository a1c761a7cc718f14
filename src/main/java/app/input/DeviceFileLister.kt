package app.input

/** Lists a directory on a device. */
object DeviceFileLister {
    /**
     * Paths of the files in [packageName]'s data folder on [serial], with any leading `./` removed.
     */
    fun listFiles(serial: String, packageName: String, shell: AdbShell = AdbShellRunner): List<String> {
        val executor = AdbExecutor(serial, runner = shell)
        // Always lists under StorageRoot.DEFAULT and returns names only.
        return AppFileAccess(executor).list(packageName, StorageRoot.DEFAULT).map { it.name.removePrefix("./") }
    }
}
