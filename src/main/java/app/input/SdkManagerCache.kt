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
   * A null session gets the shared "serial@sdk" key, which is distinct from every per-session
   * key.
   */
  fun getOrCreate(serial: String, cacheDir: File): DriverSession = managers.computeIfAbsent(key(serial, null)) { newManager(serial, cacheDir) }

  /**
   * [getOrCreate] for one session, with its own device port from the in-app SDK port map. Falls back
   * to a host-only port when the map can't be updated.
   */
  fun getOrCreatePorted(serial: String, appPackage: String, cacheDir: File, shell: AdbShell): DriverSession {
    // Reuse still refreshes the port map owner, so the owner record follows the latest caller.
    managers[key(serial, appPackage)]?.let {
      PortMapOwnerRefresher.refreshIfStale(serial, shell)
      return it
    }
    val (devicePort, portMapError) =
      try {
        val port = PortMapManager.allocate(serial, appPackage, shell)
        PortMapOwnerRefresher.recordOwner(serial)
        port to null
      } catch (e: Exception) {
        AppLogger.w(
          TAG,
          "in-app SDK port map on $serial not updated for $appPackage; using a host-only port",
          e,
        )
        PortMapManager.fallbackPort(serial, appPackage) to (e.message ?: e.toString())
      }
    // If another thread cached this key meanwhile, its manager is returned and this lambda never
    // runs.
    return managers.computeIfAbsent(key(serial, appPackage)) {
      newPortedManager(serial, cacheDir, shell, devicePort, appPackage, portMapError)
    }
  }

  fun find(serial: String, appPackage: String?): DriverSession? = managers[key(serial, appPackage)]

  /**
   * Drops the cached manager for `appPackage`. Its forward is removed asynchronously, so the caller
   * doesn't block on it.
   */
  fun release(serial: String, appPackage: String) {
    // The port map entry is released even when no manager was cached for this session.
    managers.remove(key(serial, appPackage))?.let(::scheduleClose)
    PortMapManager.release(serial, appPackage)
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
  private fun key(serial: String, appPackage: String?): String = if (appPackage == null) "$serial@sdk" else "$serial@sdk@$appPackage"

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

  private fun newManager(serial: String, cacheDir: File): DriverSession {
    // The hook is installed lazily, on the first manager created.
    installShutdownHook()
    return DriverSession(serial, cacheDir, port = findFreePort())
  }

  private fun newPortedManager(serial: String, cacheDir: File, shell: AdbShell, devicePort: Int, appPackage: String, portMapError: String?): DriverSession {
    installShutdownHook()
    val manager = DriverSession(serial, cacheDir, shell, port = findFreePort(), devicePort = devicePort, appPackage = appPackage)
    if (portMapError != null) manager.addLogLine(portMapError)
    return manager
  }

  private const val TAG = "InAppSdkManagerCache"
  private const val CLOSE_DEADLINE_MS = 3_000L // total wait for all managers to close.
}
