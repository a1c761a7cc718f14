package app.input

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.ConcurrentHashMap

/** Refreshes a device's in-app SDK port map owners at most once an hour. */
internal object PortMapOwnerRefresher {
    private val lastRefreshMs = ConcurrentHashMap<String, Long>()

    fun recordOwner(serial: String, nowMs: Long = System.currentTimeMillis()) {
        lastRefreshMs[serial] = nowMs
    }

    fun refreshIfStale(
        serial: String,
        shell: AdbShell,
        nowMs: Long = System.currentTimeMillis(),
        startThread: (Runnable) -> Unit = { r ->
            Thread(r, "Devtool-PortMapRefresh").apply {
                // As a daemon, the refresh thread never keeps the JVM from exiting.
                isDaemon = true
                start()
            }
        },
    ): Boolean {
        var eligible = false
        // compute is atomic per key, so of concurrent callers for one serial only one sees it
        // stale and claims the refresh by storing nowMs.
        lastRefreshMs.compute(serial) { _, last ->
            // One hour between refreshes of the same serial.
            if (last == null || nowMs - last >= 3_600_000L) {
                eligible = true
                nowMs
            } else {
                last
            }
        }
        if (!eligible) return false
        // The hour is claimed before the thread runs, so a failed refresh is only logged and is
        // not retried until the hour has passed.
        startThread(Runnable {
            try {
                PortMapOwnerSync.refresh(serial, shell)
            } catch (error: Throwable) {
                AppLogger.w(
                    "PortMapOwnerRefresh",
                    "refreshing the in-app SDK port map owners on $serial failed",
                    error,
                )
            }
        })
        return true
    }
}
