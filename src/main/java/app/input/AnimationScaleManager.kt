/*
 * Turns off the three Android animation scales on devices over adb, then restores them.
 * beginOverride and endOverride keep a per-serial reference count in states. The first begin reads
 * the current values, writes a snapshot file and sets each scale to 0.0. The last end writes the
 * saved values back and deletes the snapshot. initSnapshotDir must run before beginOverride for
 * snapshots to be written. It also installs a shutdown hook that restores devices still in states,
 * and replays snapshot files whose owning process is no longer running.
 */
package app.input

import java.io.File
import java.util.concurrent.ConcurrentHashMap

object AnimationScaleManager {
    private val scaleSettingKeys = listOf(
        "window_animation_scale",
        "transition_animation_scale",
        "animator_duration_scale",
    )

    /**
     * Written into every snapshot, and its pid names the snapshot files; crash recovery skips
     * files whose owner is still alive.
     */
    private val defaultOwner: ProcessOwner = ProcessOwner.current()
    private val states = ConcurrentHashMap<String, State>()

    /** Директория для snapshot-файлов. Задаётся через initSnapshotDir(). */
    @Volatile private var snapshotDir: File? = null

    /** Флаг: shutdown-хук уже зарегистрирован. */
    @Volatile private var restoreHookInstalled = false

    /**
     * When false, activate returns at once; beginOverride and endOverride do not check this flag.
     */
    @Volatile
    var enabled: Boolean = true

    /** Множество серийников, уже активированных в этом сеансе. */
    private val activeSerials: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Инициализирует директорию snapshot-файлов и регистрирует shutdown-хук.
     *
     * При первом вызове:
     *  - задаёт поддиректорию `animation-snapshots/` внутри [cacheDir];
     *  - регистрирует JVM shutdown hook, который при нормальном завершении
     *    восстанавливает scale у всех активных устройств;
     *  - выполняет crash recovery: проходит по существующим snapshot-файлам
     *    и восстанавливает scale для устройств, чей процесс-владелец умер.
     *
     * Повторные вызовы безопасны (no-op после первого).
     */
    @JvmStatic
    fun initSnapshotDir(cacheDir: File) {
        // The volatile read skips the lock once the directory is set, and the second check inside
        // the lock stops two threads from installing two hooks or restoring twice.
        if (snapshotDir != null) return
        synchronized(this) {
            if (snapshotDir != null) return
            val dir = File(cacheDir, "animation-snapshots")
            snapshotDir = dir
            registerShutdownHook()
            restoreSnapshots(dir)
        }
    }

    /**
     * Активирует устройство: устанавливает ref-count = 1 (или увеличивает).
     * Scale = 0.0 применится только при первом вызове.
     */
    @JvmStatic
    fun activate(serial: String, cacheDir: File, shell: AdbShell = AdbShellRunner) {
        // A serial is activated at most once per process, because a repeat add returns false
        // before beginOverride, so activate adds at most one reference per serial.
        if (!enabled || !activeSerials.add(serial)) return
        initSnapshotDir(cacheDir)
        beginOverride(serial, shell)
    }

    /**
     * Явно начинает отключение анимаций (ref-count++).
     * При первом вызове сохраняет текущие значения и устанавливает scale 0.0.
     */
    @JvmStatic
    fun beginOverride(serial: String, shell: AdbShell) {
        synchronized(states) {
            val existing = states[serial]
            if (existing == null) {
                // All values are read before anything is written, so the snapshot holds the
                // device's own settings; a failed or empty read is stored as 1.0.
                val saved = scaleSettingKeys.associateWith { key ->
                    readSetting(serial, shell, key)
                }
                states[serial] = State(saved,  1)
                // The snapshot reaches disk before any scale is changed, so a crash after the
                // writes still leaves a file to restore from.
                saveSnapshot(serial, saved)
                scaleSettingKeys.forEach { key ->
                    writeSetting(serial, shell, key, "0.0")
                }
            } else {
                existing.refCount++
            }
        }
    }

    /**
     * Явно завершает переопределение (ref-count--).
     * При достижении 0 восстанавливает исходные значения и удаляет snapshot.
     */
    @JvmStatic
    fun endOverride(serial: String, shell: AdbShell) {
        synchronized(states) {
            val state = states[serial] ?: return
            state.refCount--
            if (state.refCount <= 0) {
                state.saved.forEach { (key, value) ->
                    writeSetting(serial, shell, key, value)
                }
                states.remove(serial)
                deleteSnapshot(serial)
            }
        }
    }

    /**
     * Returns the trimmed output of settings get; an empty reply, the literal text null or any
     * exception all give 1.0.
     */
    private fun readSetting(serial: String, shell: AdbShell, key: String): String = try {
        shell.execOrThrow(serial, "shell", "settings", "get", "global", key)
            .trim()
            .takeIf { it.isNotEmpty() && it != "null" }
            ?: "1.0"
    } catch (_: Throwable) {
        "1.0"
    }

    private fun writeSetting(serial: String, shell: AdbShell, key: String, value: String) {
        // Uses the same fallback as readSetting, so an empty or null value is never written;
        // errors are swallowed so one failing key does not stop the rest.
        val safeValue = value.takeIf { it.isNotEmpty() && it != "null" } ?: "1.0"
        try {
            shell.run(serial, "shell", "settings", "put", "global", key, safeValue)
        } catch (_: Throwable) {
        }
    }

    private fun saveSnapshot(serial: String, saved: Map<String, String>) {
        val dir = snapshotDir ?: return
        try {
            dir.mkdirs()
            val file = snapshotFile(dir, serial)
            file.writeText(buildJson(serial, saved))
        } catch (_: Throwable) {
        }
    }

    /**
     * Produces a flat object of string pairs, e.g.
     * {"window_animation_scale":"1.0",…,"serial":"abc","owner":…}; serial and owner are added
     * last, so they replace any same-named keys in saved.
     */
    internal fun buildJson(serial: String, saved: Map<String, String>, owner: ProcessOwner = defaultOwner): String {
        val all = saved + ("serial" to serial) + ("owner" to owner.toKey())
        val body = all.entries.joinToString(",") { (k, v) ->
            "\"${escapeJson(k)}\":\"${escapeJson(v)}\""
        }
        return "{$body}"
    }

    private fun deleteSnapshot(serial: String) {
        val dir = snapshotDir ?: return
        try {
            snapshotFile(dir, serial).delete()
        } catch (_: Throwable) {
        }
    }

    private fun snapshotFile(dir: File, serial: String): File {
        val safeSerial = sanitizeFileName(serial)
        // For serial emulator-5554 and pid 42 the name is emulator-5554.42.json, so processes
        // sharing cacheDir write separate files.
        return File(dir, "$safeSerial.${defaultOwner.pid}.json")
    }

    internal fun restoreSnapshots(
        dir: File,
        shell: AdbShell = AdbShellRunner,
        isAlive: (ProcessOwner) -> Boolean = ProcessOwner::isRunning,
    ) {
        if (!dir.isDirectory) return
        val files = runCatching { dir.listFiles { f -> f.isJsonFile() } }.getOrNull() ?: return

        for (file in files) {
            try {
                val map = parseJson(file.readText())
                val owner = ProcessOwner.parse(map["owner"])
                // A file whose owner is alive belongs to a running process and is left alone; an
                // owner that cannot be parsed counts as dead, so that file is restored.
                if (owner != null && isAlive(owner)) continue

                val serial = map["serial"]
                if (serial != null) {
                    val scaleValues = map - "serial" - "owner"

                    for ((key, value) in scaleValues) {
                        writeSetting(serial, shell, key, value)
                    }
                }
                // Deleted after restoring, or when no serial was found; an exception skips the
                // deletion and moves on to the next file.
                file.delete()
            } catch (_: Throwable) {
            }
        }
    }

    private data class State(
        val saved: Map<String, String>,
        var refCount: Int,
    )

    private fun parseJson(json: String): Map<String, String> {
        /**
         * Reads only the flat format buildJson writes: it splits on commas and on the first colon,
         * then strips quotes, so escape sequences are not undone.
         */
        val trimmed = json.trim().removePrefix("{").removeSuffix("}")
        if (trimmed.isBlank()) return emptyMap()
        val result = mutableMapOf<String, String>()
        for (pair in trimmed.split(",")) {
            val parts = pair.split(":", limit = 2)
            if (parts.size == 2) {
                val key = parts[0].trim().removePrefix("\"").removeSuffix("\"")
                val value = parts[1].trim().removePrefix("\"").removeSuffix("\"")
                if (key.isNotEmpty()) result[key] = value
            }
        }
        return result
    }

    private fun registerShutdownHook() {
        if (restoreHookInstalled) return
        restoreHookInstalled = true
        try {
            Runtime.getRuntime().addShutdownHook(
                Thread(::restoreAll, "Devtool-AnimRestore")
            )
        } catch (_: Throwable) {
        }
    }

    private fun restoreAll() {
        // Keys are copied under the lock and each state is looked up again, skipping any removed
        // in between; states themselves are left in place.
        val allSerials = synchronized(states) { states.keys.toList() }
        for (serial in allSerials) {
            val state = synchronized(states) { states[serial] } ?: continue
            for ((key, value) in state.saved) {
                writeSetting(serial, AdbShellRunner, key, value)
            }
            deleteSnapshot(serial)
        }
    }

    private fun escapeJson(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Every character outside letters, digits, dot, underscore and dash becomes an underscore,
     * e.g. host:5555 becomes host_5555.
     */
    private fun sanitizeFileName(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun File.isJsonFile(): Boolean = name.endsWith(".json")
}
