package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The local port forwarded to the in-app SDK, and how well it identifies [identity]. Recreates a
 * lost forward, re-follows the SDK to another device port, and checks that the SDK answering is the
 * expected app's.
 *
 * [sdkSupplier] is the [DeviceSource] (re)started after the forward changes, so its in-app-SDK
 * bridge stays on the live forward. [forwardRegistry] records every forward change.
 */
internal class SdkForwarder(
  /** The forward adapter. */
  private val probe: PortForward,
  /** The loopback port the attached connection talks to. */
  private val hostPort: Int,
  private val devicePort: Int,
  private val identity: String?,
  private val lock: ReentrantLock,
  /** In-app SDK driver started after every forward change, read per call so it's the live driver. */
  private val sdkSupplier: () -> DeviceSource?,
  /** Registry of forward changes. */
  private val forwardRegistry: TreeChangeSink,
  /** Ports [WindowSelector] tries first; null when there are none. */
  preferredPorts: () -> List<Int>? = { null },
  /** Bound on the lock wait when verifying the SDK's identity. */
  private val lockTimeoutMs: Long = LOCK_TIMEOUT_MS,
  private val logger: (String) -> Unit,
) {
  /** Known device ports, seeded from the attachment's device port. */
  private val portMap: PortAllocator = PortAllocator(devicePort, identity)

  /**
   * The [WindowSelector] that checks which app's SDK answers: null when anonymous (nothing to
   * discriminate on).
   */
  private val squatterCheck: WindowSelector? =
    identity?.let { WindowSelector(it, probe, preferredPorts, portMap) { port, stage -> repointFromCallback(port, stage) } }

  val port: Int? get() = probe.forwardedPort

  /** Resets the squatter check's derived state for a fresh connect. */
  fun resetSquatterCheck() {
    squatterCheck?.reset()
  }

  /** Records the currently forwarded port. */
  fun recordPort() {
    portMap.markFree(probe.forwardedPort)
    forwardRegistry.record(probe.forwardedPort)
  }

  /** Records which process answered on `port`. */
  fun recordIdentity(port: Int?, processName: String?) {
    portMap.observe(port, processName)
  }

  fun recordPortIfSet(attach: Boolean) {
    if (attach) portMap.markFree(probe.forwardedPort)
  }

  /**
   * Re-follows the SDK after a disconnect: moves the forward to the port the SDK's port file names,
   * or else the next known port. Returns false when there's no forward or no port to move to.
   */
  fun refollow(attach: Boolean): Boolean {
    // Without a forward there is nothing to move, and the lock is never taken.
    if (probe.forwardedPort == null) return false // no forward to move
    // In attach mode, recreating a missing forward takes priority over moving it.
    // isRecreated(null) waits for the lock without bound.
    if (attach && isRecreated(null)) return true // recreating the missing forward is enough
    // The port file is read only in attach mode and only for a named identity.
    val discovered: Int? = if (attach) identity?.let { probe.readPortFile(it) } else null
    val stage = if (attach) ForwardStage.FOLLOW else ForwardStage.REATTACH
    // Prefer the port the SDK's port file names, else the next known one.
    val rehomed = repointLocked(discovered ?: portMap.nextFree() ?: return false, stage)
    // Logged only for an attach-mode move that actually changed the forward.
    if (rehomed && attach) logger("re-follow: the SDK isn't on device port $devicePort")
    return rehomed
  }

  /**
   * Recreates the forward to the recorded port when it's missing. With `timeoutMs`, the lock wait is
   * bounded and a lock that isn't free in time counts as not recreated.
   */
  fun isRecreated(timeoutMs: Long? = null): Boolean = recreate(timeoutMs) == ForwardResult.RECREATED

  /** Detailed variant of [isRecreated]; BUSY when the lock wasn't free within `timeoutMs`. */
  fun recreate(timeoutMs: Long?): ForwardResult {
    // Checks run in order: no forward, forward present, then one forward attempt. The registry
    // records both success and failure, but the driver restarts only on success.
    fun doRecreate(): ForwardResult {
      val port = probe.forwardedPort ?: return ForwardResult.NO_FORWARD
      if (!probe.isForwardLost()) return ForwardResult.ALREADY_SET
      val ok = probe.tryForward(port)
      forwardRegistry.recordRecreate(hostPort, port, ok)
      if (ok) sdkSupplier()?.start()
      return if (ok) ForwardResult.RECREATED else ForwardResult.FAILED
    }
    if (timeoutMs == null) return lock.withLock(::doRecreate)
    // A negative timeout is coerced to zero, meaning a single immediate try. The lock is
    // reentrant, so a thread that already holds it succeeds.
    if (!lock.tryLock(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)) return ForwardResult.BUSY
    // The unlock is reached only after tryLock succeeded.
    return try {
      doRecreate()
    } finally {
      lock.unlock()
    }
  }

  fun isForwardMissing(): Boolean = probe.isForwardLost()

  /**
   * Moves the forward to `port` under the lock. With `timeoutMs`, the lock wait is bounded and a lock
   * that isn't free in time means no move.
   */
  fun tryRepoint(port: Int, stage: ForwardStage = ForwardStage.REPOINT, timeoutMs: Long? = null): Boolean {
    if (timeoutMs == null) return lock.withLock { repoint(port, stage) }
    // A lock that isn't free in time returns false without touching the forward.
    if (!lock.tryLock(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)) return false
    return try {
      repoint(port, stage)
    } finally {
      lock.unlock()
    }
  }

  /**
   * Checks the identity an SDK answered with. On a mismatch, looks for [identity]'s own SDK on its
   * other ports; returns true when it was found there, and throws when it wasn't.
   */
  fun checkIdentity(source: DeviceSource, answeredBy: String?): Boolean {
    // Anonymous attachments never raise a mismatch.
    val expected = identity ?: return false
    // A null answer counts as no mismatch and falls through to false.
    if (answeredBy != null && answeredBy != expected) {
      // The squatter is recorded as the owner of the current local port.
      portMap.observe(probe.forwardedPort, answeredBy)
      logger("identity mismatch: $answeredBy answered instead of $expected")
      // Verification waits at most lockTimeoutMs for the lock. A null result means the expected
      // SDK confirmed itself, so this returns true.
      val unconfirmed = verify(source, ForwardStage.SQUATTER, lockTimeoutMs) ?: return true
      // The answering name comes first, without duplicates. For example, answeredBy "a" with
      // unconfirmed names {a, b} gives "a, b".
      val names = (listOf(answeredBy) + unconfirmed.names).distinct().joinToString(", ")
      throw DevtoolAndroidDriverException(
        "Expected to reach $expected on ws://localhost:$hostPort" +
          " but another app's in-app SDK answered (packageName=$names), and $expected" +
          "'s SDK didn't confirm itself on any of its ports. Cause: $answeredBy" +
          "'s SDK squatted the registry-assigned port. Fix: stop the squatter (`adb shell am force-stop " +
          "$answeredBy`) and rerun, or make sure your test launches $expected" +
          " before any other instrumented app on this device.",
      )
    }
    return false
  }

  /** True when [identity]'s SDK confirmed itself after a silent squatter was suspected. */
  fun verifyAgainstSilentSquatter(source: DeviceSource): Boolean = identity != null && verify(source, ForwardStage.SILENT_SQUATTER, lockTimeoutMs) == null

  /** True when [identity]'s SDK confirmed itself after a follow, without waiting for the lock. */
  fun verifyFollowed(source: DeviceSource): Boolean = identity != null && verify(source, ForwardStage.FOLLOW, 0L) == null

  /** Null when the SDK confirmed itself; anonymous attachments can't confirm and get an empty result. */
  private fun verify(source: DeviceSource, stage: ForwardStage, timeoutMs: Long): Verdict.Dismissed? {
    // With no identity, the empty Dismissed makes every caller treat the attachment as not
    // confirmed.
    val check = squatterCheck ?: return Verdict.Dismissed(emptySet())
    // Any result other than Dismissed maps to null, which callers read as confirmed.
    return check.select(source, stage, timeoutMs) as? Verdict.Dismissed
  }

  private fun repointLocked(port: Int, stage: ForwardStage): Boolean = lock.withLock { repoint(port, stage) }

  /** No-op if the forward is gone: a concurrent teardown or disconnect removed it. */
  private fun repoint(port: Int, stage: ForwardStage): Boolean {
    if (probe.forwardedPort == null) return false
    // The old port is captured before forwarding so the registry records the move from it to the
    // new one.
    val previous = probe.forwardedPort
    val forwarded = probe.ensureForwarded(port)
    if (forwarded) {
      forwardRegistry.recordRepoint(previous, probe.forwardedPort, stage)
    }
    if (forwarded) {
      // The driver restarts only when the forward actually changed, and after the registry has
      // recorded it.
      sdkSupplier()?.start()
    }
    return forwarded
  }

  /** Repoint for callbacks from [squatterCheck]: doesn't take the lock or restart the SDK driver. */
  private fun repointFromCallback(port: Int, stage: ForwardStage): Boolean {
    // Unlike repoint, there is no check for a missing forward here.
    val previous = probe.forwardedPort
    val forwarded = probe.ensureForwarded(port)
    if (forwarded) {
      forwardRegistry.recordRepoint(previous, probe.forwardedPort, stage)
    }
    return forwarded
  }

  private companion object {
    /**
     * The bound on the lock wait for identity checks after a squatter is suspected.
     */
    const val LOCK_TIMEOUT_MS = 1_500L
  }
}
