package app.input

import ge.devtool.app.androiddriver.internal.AdbShellExitException
import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * File access on a device: through `run-as <package>` for a debuggable app's own folders, or
 * directly through the shell for its external files folder.
 */
class AppFileAccess(private val executor: AdbExecutor) : DeviceFileAccess {

    override fun read(packageName: String, root: StorageRoot, path: String): String? {
        val p = relativePath(path)
        // Exit 44: no such file; exit 45: larger than 5 MiB, checked before the file is encoded.
        val script = cdCommand(root, packageName) +
            " && [ -f $p ] || exit 44\n" +
            "[ \"\$(wc -c < $p)\" -le 5242880 ] || exit 45\n" +
            "base64 $p"
        // A failed cd also ends in exit 44, because `a && b || exit 44` exits when either part
        // fails, so a missing root folder reads as a missing file and returns null.
        return try {
            decodeBase64Output(path, runCommand(packageName, root, script))
        } catch (t: AdbShellExitException) {
            when (t.exitCode) {
                44 -> null
                45 -> throw E2eExecutionException(DeviceFileAccess.tooLargeMessage(path))
                else -> throw fileError(packageName, "read '$path'", t)
            }
        }
    }

    override fun write(packageName: String, root: StorageRoot, path: String, content: String) {
        // The base64 alphabet holds no shell-special characters, so the encoded content goes into
        // the script unquoted.
        val script = prepareWrite(root, packageName, path) +
            " && ${base64Printf(content)} > ${relativePath(path)}"
        runFileOp(packageName, root, "write '$path'", script)
    }

    override fun append(packageName: String, root: StorageRoot, path: String, content: String) {
        val p = relativePath(path)
        // If the folder can't be made or entered, the script stops before touching the file.
        // `$(tail -c 1)` is empty when the last byte is a newline, since command substitution
        // strips it.
        val script = prepareWrite(root, packageName, path) + " || exit 1\n" +
            // A line must not glue itself to the previous one when that one lacks its newline.
            "if [ -s $p ] && [ -n \"\$(tail -c 1 $p)\" ]; then echo >> $p; fi\n" +
            base64Printf("$content\n") + " >> $p"
        runFileOp(packageName, root, "append to '$path'", script)
    }

    override fun delete(packageName: String, root: StorageRoot, path: String) {
        // A root folder that can't be entered means there is nothing to delete, so that case
        // succeeds.
        val script = cdCommand(root, packageName) + " || exit 0\nrm -f ${relativePath(path)}"
        runFileOp(packageName, root, "delete '$path'", script)
    }

    override fun list(packageName: String, root: StorageRoot): List<FileEntry> {
        // A missing root folder yields an empty list rather than an error.
        val script = cdCommand(root, packageName) + " || exit 0\n" +
            "find . -type f -exec stat -c '%Y %n' {} +"
        val output = runFileOp(packageName, root, "list the ${root.label()} folder", script)
        return parseListing(output)
    }

    private fun base64Printf(content: String): String =
        "printf %s ${java.util.Base64.getEncoder().encodeToString(content.encodeToByteArray())} | base64 -d"

    private fun decodeBase64Output(path: String, output: String): String {
        val base64Payload = buildString(output.length) {
            // The device's base64 output is split into lines; all whitespace is dropped before
            // decoding.
            output.forEach { character ->
                if (!character.isWhitespace()) append(character)
            }
        }
        return try {
            java.util.Base64.getDecoder().decode(base64Payload).decodeToString()
        } catch (t: IllegalArgumentException) {
            throw E2eExecutionException(
                "Couldn't read '$path': the device printed something else " +
                    "(${output.trim().take(200)}): ${t.message}"
            )
        }
    }

    private fun runFileOp(
        packageName: String,
        root: StorageRoot,
        action: String,
        script: String,
    ): String = try {
        runCommand(packageName, root, script)
    } catch (t: AdbShellExitException) {
        throw fileError(packageName, action, t)
    }

    private fun runCommand(packageName: String, root: StorageRoot, script: String): String {
        PortMapStore.requirePackageName(packageName)
        // The external folder is reached by absolute path in a plain shell; the other roots run
        // under run-as, with relative paths resolved from the directory run-as starts in.
        return if (root == StorageRoot.EXTERNAL) {
            executor.run("sh", "-c", script)
        } else {
            executor.run("run-as", packageName, "sh", "-c", script)
        }
    }

    /** Shows the device's error output as it is, with a hint when it comes from run-as. */
    private fun fileError(packageName: String, action: String, t: AdbShellExitException): E2eExecutionException {
        val output = t.output.trim()
        // run-as failures print lines starting with "run-as:"; only those get the debuggable-build
        // hint.
        val hint = if (output.startsWith("run-as:"))
            ". Reading or changing an app's files needs a debuggable build of it" else ""
        return E2eExecutionException("Couldn't $action in $packageName: $output$hint")
    }

    /** mkdir -p + cd, in one phase: the container existing is the precondition for both. */
    private fun prepareWrite(root: StorageRoot, packageName: String, path: String): String {
        // For root FILES and path "logs/a.txt" this gives "mkdir -p files/logs && cd files", and
        // the write then targets ./logs/a.txt.
        val dir = rootDir(root, packageName)
        val subdir = path.substringBeforeLast('/', "")
        val writeDir = if (subdir.isEmpty()) dir else "$dir/$subdir"
        return "mkdir -p ${ShellQuoter.quote(writeDir)} && cd ${ShellQuoter.quote(dir)}"
    }

    /** The cd's stderr is dropped; each caller decides what a failed cd means. */
    private fun cdCommand(root: StorageRoot, packageName: String): String =
        "cd ${ShellQuoter.quote(rootDir(root, packageName))} 2>/dev/null"

    private fun rootDir(root: StorageRoot, packageName: String): String = when (root) {
        StorageRoot.FILES -> "files"
        StorageRoot.CACHE -> "cache"
        StorageRoot.WORKING -> "."
        StorageRoot.EXTERNAL -> "/sdcard/Android/data/$packageName/files"
    }

    /**
     * The ./ prefix keeps a path that starts with '-' from being read as an option.
     */
    private fun relativePath(path: String) = ShellQuoter.quote("./$path")

    companion object {
        /** `stat -c '%Y %n'` lines ("<epoch seconds> <path>"). */
        fun parseListing(output: String): List<FileEntry> =
            output.lineSequence().mapNotNull { parseLine(it) }.toList()

        private fun parseLine(line: String): FileEntry? {
            // "120 ./logs/a.txt" gives FileEntry("logs/a.txt", 120); a path with spaces stays
            // whole, and a line without a numeric first field is skipped.
            val epoch = line.substringBefore(' ').toLongOrNull() ?: return null
            // `find . -exec stat` yields "./path"; the prefix is dropped.
            val path = line.substringAfter(' ', "").removePrefix("./")
            if (path.isEmpty()) return null
            return FileEntry(path, epoch)
        }
    }
}
