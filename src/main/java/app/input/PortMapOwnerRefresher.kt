package app.input

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.ConcurrentHashMap

/** Refreshes a session's in-app SDK port map owners at most once an hour. */
internal object PortMapOwnerRefresher {
    private val owners = ConcurrentHashMap<String, Long>()

    fun recordOwner(session: String, nowMs: Long = System.currentTimeMillis()) {
        owners[session] = nowMs
    }

    fun refreshIfStale(
        session: String,
        deviceInfo: AdbShell,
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
        // compute is atomic per key, so of concurrent callers for one session only one sees it
        // stale and claims the refresh by storing nowMs.
        owners.compute(session) { _, last ->
            // One hour between refreshes of the same session.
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
                PortMapOwnerSync.refresh(session, deviceInfo)
            } catch (error: Throwable) {
                AppLogger.w(
                    "PortMapOwnerRefresh",
                    "refreshing the in-app SDK port map owners on $session failed",
                    error,
                )
            }
        })
        return true
    }
}
