package app.input

import ge.devtool.app.storage.AppLogger
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Per-process cache of in-app SDK [DriverSession]s.
 *
 * They hold a local forward port, so parallel method and suite sessions on one device can't share
 * one. Keying on package and session keeps them apart.
 */
internal object SdkManagerCache {
  private val managers = ConcurrentHashMap<String, DriverSession>()
  private val releasing: MutableSet<DriverSession> = ConcurrentHashMap.newKeySet<DriverSession>()
  /**
   * One daemon thread runs released managers' close() calls one at a time and never keeps the JVM
   * alive.
   */
  private val closer: ExecutorService = Executors.newSingleThreadExecutor { newCloserThread(it) }

  @Volatile private var shutdownHookInstalled = false

  /**
   * A null session gets the shared "package@sdk" key, which is distinct from every per-session
   * key.
   */
  fun getOrCreate(packageName: String, file: File): DriverSession = managers.computeIfAbsent(key(packageName, null)) { newManager(packageName, file) }

  /**
   * [getOrCreate] for one session, with its own device port from the in-app SDK port map. Falls back
   * to a host-only port when the map can't be updated.
   */
  fun getOrCreatePorted(packageName: String, sessionId: String, file: File, qa: AdbShell): DriverSession {
    // Reuse still refreshes the port map owner, so the owner record follows the latest caller.
    managers[key(packageName, sessionId)]?.let {
      PortMapOwnerRefresher.refreshIfStale(packageName, qa)
      return it
    }
    val (devicePort, portMapError) =
      try {
        val port = PortMapManager.allocate(packageName, sessionId, qa)
        PortMapOwnerRefresher.recordOwner(packageName)
        port to null
      } catch (e: Exception) {
        AppLogger.w(
          TAG,
          "in-app SDK port map on $packageName not updated for $sessionId; using a host-only port",
          e,
        )
        PortMapManager.fallbackPort(packageName, sessionId) to (e.message ?: e.toString())
      }
    // If another thread cached this key meanwhile, its manager is returned and this lambda never
    // runs.
    return managers.computeIfAbsent(key(packageName, sessionId)) {
      newPortedManager(packageName, file, qa, devicePort, sessionId, portMapError)
    }
  }

  fun find(packageName: String, sessionId: String?): DriverSession? = managers[key(packageName, sessionId)]

  /**
   * Drops the cached manager for `sessionId`. Its forward is removed asynchronously, so the caller
   * doesn't block on it.
   */
  fun release(packageName: String, sessionId: String) {
    // The port map entry is released even when no manager was cached for this session.
    managers.remove(key(packageName, sessionId))?.let(::scheduleClose)
    PortMapManager.release(packageName, sessionId)
  }

  /**
   * Closes `manager` off the caller's thread. Kept in [releasing] until done so [closeAll] still
   * reaches it.
   */
  private fun scheduleClose(manager: DriverSession) {
    // The manager is added before execute, so a closeAll during the gap between removal and close
    // still reaches it.
    releasing.add(manager)
    closer.execute { closeAndForget(manager) }
  }

  /** Keyed on the session so parallel sessions never share one manager's port. */
  private fun key(packageName: String, sessionId: String?): String = if (sessionId == null) "$packageName@sdk" else "$packageName@sdk@$sessionId"

  /** Reclaims forwards on JVM exit. Installed once. */
  @Synchronized
  private fun installShutdownHook() {
    if (shutdownHookInstalled) return
    shutdownHookInstalled = true
    // addShutdownHook throws once shutdown has begun. That failure is swallowed, and the flag
    // stays set.
    runCatching {
      Runtime.getRuntime().addShutdownHook(Thread({ closeAllOnExit() }, "Devtool-SdkForwards"))
    }
  }

  fun closeAll() {
    // Close every manager at once: the per-manager removals overlap and the total stays bounded.
    // Managers in [releasing] are already off [managers], so drain both.
    val all = (managers.values + releasing).toList()
    // This only removes forwards. Managers stay cached and are not closed here.
    val threads = all.map { manager ->
      Thread({ shutDown(manager) }, "Devtool-SdkForwardRemove").apply {
        // Daemon threads, so a removal still running after the deadline doesn't block exit.
        isDaemon = true
        start()
      }
    }
    // One shared budget. For example, if the first join takes 2.5 s, all later joins share the
    // remaining 0.5 s.
    val deadlineNanos = System.nanoTime() + CLOSE_DEADLINE_MS * 1_000_000L
    // Join each against one deadline so a stuck removal can't hang exit.
    threads.forEach { t ->
      val remainingMs = (deadlineNanos - System.nanoTime()) / 1_000_000L
      // Past the deadline, the remaining threads are not waited on.
      if (remainingMs <= 0L) return@forEach
      runCatching { t.join(remainingMs) }
    }
  }

  fun findFreePort(): Int = ServerSocket(0).use { it.localPort }

  private fun shutDown(m: DriverSession) {
    // A failed removal is swallowed so it can't stop the other managers' removals.
    runCatching { m.removeForward() }
  }

  private fun closeAndForget(manager: DriverSession) {
    try {
      manager.close()
    } catch (e: Exception) {
      AppLogger.w(TAG, "closing a released in-app SDK manager failed", e)
    } finally {
      // The manager leaves releasing even when close() throws.
      releasing.remove(manager)
    }
  }

  private fun closeAllOnExit() {
    closeAll()
  }

  private fun newCloserThread(runnable: Runnable) = Thread(runnable, "Devtool-SdkManagerClose").apply { isDaemon = true }

  private fun newManager(packageName: String, file: File): DriverSession {
    // The hook is installed lazily, on the first manager created.
    installShutdownHook()
    return DriverSession(packageName, file, port = findFreePort())
  }

  private fun newPortedManager(packageName: String, file: File, qa: AdbShell, devicePort: Int, sessionId: String, portMapError: String?): DriverSession {
    installShutdownHook()
    val manager = DriverSession(packageName, file, qa, port = findFreePort(), fallbackPid = devicePort, appPackage = sessionId)
    if (portMapError != null) manager.addLogLine(portMapError)
    return manager
  }

  private const val TAG = "InAppSdkManagerCache"
  private const val CLOSE_DEADLINE_MS = 3_000L // total wait for all managers to close.
}
