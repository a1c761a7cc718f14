package app.input

import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.JsonObject

/**
 * Diagnostics facade for the tool runner: holds the session state, the
 * connection to the target app, the node-tree cache and the tool-call buffer,
 * and forwards reattach requests to the connection.
 */
internal class DiagnosticsLog(
  /** Session-retained state, shared with the connection and the node-tree cache. */
  val state: TreeChangeSink,
  private val connection: ConnectionManager,
  packageName: String?,
  protectedIds: () -> Set<Int>,
) {
  /** Node-tree cache for the target package, fed by [state] and the protected ids. */
  val peers = PeerList(packageName, state, protectedIds)

  /** Bounded tool-call buffer. */
  val buffer = ByteBuffer()

  val currentReport: SdkConnectionReport? get() = connection.latestReport()

  /**
   * Reattach reason recorded by [markPending] and taken by [flushPending];
   * the first reason recorded wins until it is taken.
   */
  private val pendingReason = AtomicReference<String?>(null)

  /** Records a pending reattach unless one is already recorded. */
  fun markPending(reason: String) {
    // The first reason wins; later reasons are dropped until flushPending takes it.
    pendingReason.compareAndSet(null, reason)
  }

  /** Requests the recorded pending reattach, if any, and clears it. */
  fun flushPending() {
    // getAndSet clears atomically, so a recorded reason triggers at most one reattach even with
    // concurrent flushes.
    pendingReason.getAndSet(null)?.let { connection.reattach(it) }
  }

  /** Request reattach on event or exception. */
  fun notifyConnection(reason: String, force: Boolean) {
    connection.reattach(reason, force)
  }

  /** Records an attach when the reported [previousPort] is missing or differs from [devicePort]. */
  fun onPortForwarded(previousPort: Int?, devicePort: Int) {
    if (previousPort == null || previousPort != devicePort) {
      state.recordAttach(previousPort, devicePort, ForwardStage.ATTACH)
    }
  }

  /** Stores the SDK identity from an [update] frame and resolves the node tree for it. */
  fun applyUpdate(update: JsonObject?) {
    val identity = SdkIdentity.fromJson(update)
    // A frame without an identity stores nulls for the package, version and port.
    state.setAttachInfo(appPackage = identity?.packageName, version = identity?.version, port = identity?.port)
    peers.resolve(identity)
  }

  /** Records the reattach result; a failed reattach requests another one. */
  fun onReattachResult(attachResult: Boolean) {
    state.setReattached(attachResult)
    // A failed reattach immediately requests another one without force, so failures keep chaining.
    if (!attachResult) connection.reattach("reattach timed out")
  }

  companion object {
    /** Builds the facade with a fresh state and a connection sharing it. */
    fun create(
      serial: String,
      adb: AdbShell,
      appPackage: String?,
      protectedIds: () -> Set<Int>,
      ports: () -> List<Int>,
    ): DiagnosticsLog {
      // The same state instance is shared by the connection and the node-tree cache.
      val state = TreeChangeSink()
      val connection = ConnectionManager(serial, adb, appPackage, state, ports)
      return DiagnosticsLog(state, connection, appPackage, protectedIds)
    }
  }
}
