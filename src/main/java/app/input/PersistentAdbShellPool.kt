package app.input

import ge.devtool.app.androiddriver.PersistentAdbShellNotSentException
import ge.devtool.app.util.ProcessOutput
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * App-lifetime pool of at most one [PersistentAdbShell] per device serial. Acquiring a serial whose
 * shell is missing or no longer open closes the old one and creates a new one.
 *
 * [close] closes every pooled shell and drops the references; a later [acquire] creates fresh ones.
 */
internal object PersistentAdbShellPool : AutoCloseable {
    private val shellsBySerial = mutableMapOf<String, PersistentAdbShell>()
    private val lock = ReentrantLock()

    @Volatile
    internal var shellFactory: (String) -> PersistentAdbShell = ::openShell

    fun acquire(serial: String): PersistentAdbShell = lock.withLock {
        val existing = shellsBySerial[serial]
        if (existing != null && existing.isOpen()) return existing

        runCatching { existing?.close() }
        // The factory runs under the pool lock, so a slow adb start delays acquires for every
        // serial.
        val created = shellFactory(serial)
        shellsBySerial[serial] = created
        created
    }

    fun execute(serial: String, command: String, timeoutMs: Long): ProcessOutput? {
        repeat(2) {
            // If no shell can be created, this returns null rather than throwing.
            val shell = runCatching { acquire(serial) }.getOrNull() ?: return null
            try {
                // Only the shell's own lock is held here, so commands on different serials run
                // concurrently.
                return shell.execute(command, timeoutMs)
            } catch (_: PersistentAdbShellNotSentException) {
                // A not-sent failure means the command never reached the shell; evict and retry once.
                evict(serial, shell)
            } catch (e: RuntimeException) {
                // A possibly-delivered command must not be replayed.
                evict(serial, shell)
                throw e
            }
        }

        // Reached only after two not-sent failures.
        return null
    }

    private fun evict(serial: String, shell: PersistentAdbShell): Unit = lock.withLock {
        // A shell already replaced by another caller's acquire must not remove its successor.
        if (shellsBySerial[serial] === shell) shellsBySerial.remove(serial)
        runCatching { shell.close() }
    }

    override fun close() = lock.withLock {
        shellsBySerial.values.forEach { shell -> runCatching { shell.close() } }
        shellsBySerial.clear()
    }

    private fun openShell(serial: String): PersistentAdbShell = PersistentAdbShell(serial)
}
