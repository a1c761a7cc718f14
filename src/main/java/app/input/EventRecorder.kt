package app.input

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * refresh() only sets a flag. The next read or write of snapshot, timestamp, fullDumpRequired or
 * lastDumpToken clears the session once, before that access goes through.
 */
class EventRecorder : Refreshable {
    var snapshot: NodeTree? = null
        get() {
            rollover()
            return field
        }
        set(value) {
            rollover()
            field = value
        }

    var timestamp: Long = 0L
        get() {
            rollover()
            return field
        }
        set(value) {
            rollover()
            field = value
        }

    var ready: Boolean = false

    var fullDumpRequired: Boolean = true
        get() {
            rollover()
            return field
        }
        set(value) {
            rollover()
            field = value
        }

    var recordingPath: String? = null

    var recordingPid: String? = null

    val events = Metrics()

    /**
     * The task holds a reference to this recorder, so running it calls reset() on this same
     * instance.
     */
    val resetTask = TaskRunner ({ resetSession (this) })

    var lastDumpToken: String? = null
        get () { rollover(); return field }
        set (value) { rollover(); field = value }

    private val refreshFlag = AtomicBoolean(false)

    /**
     * The map keeps insertion order, not access order. Once a put brings the size to 129, the
     * first-inserted key is dropped, so reading an entry does not keep it alive.
     */
    val cache: LinkedHashMap<String, IntArray> = object : LinkedHashMap<String, IntArray>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, IntArray>?) = size > 128
    }

    /**
     * Same eviction rule as cache, with a limit of 16 entries.
     */
    val nestedCache: LinkedHashMap<String, Map<String, IntArray>> = object : LinkedHashMap<String, Map<String, IntArray>>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Map<String, IntArray>>?) = size > 16
    }

    @Volatile var token: String? = null

    @Volatile var serial: String? = null

    @Volatile var lastSeen: Long = 0L

    @Volatile var lastInput: GestureRecord? = null

    /** True when the last fetch returned the cached snapshot instead of a fresh dump. */
    @Volatile var servedFromCache: Boolean = false

    @Volatile var unfocusedTap: UnfocusedTap? = null

    @Volatile internal var pendingFocusMove: PendingFocusMove? = null

    @Volatile var reportLines: () -> List<String> = ::noReportLines

    @Volatile var livenessVerdict: (SessionRequest) -> SdkLivenessVerdict? = ::noVerdict

    @Volatile var onClose: () -> Unit = ::noOp

    fun clearSerial() {
        lastSeen = 0L
        serial = null
    }

    override fun refresh(): Unit = refreshFlag.set(true)

    /**
     * The fullDumpRequired setter calls rollover(). Any pending refresh is therefore applied before this
     * reset continues.
     */
    fun reset() {
        fullDumpRequired = true
        onClose()
        clearSerial()
        unfocusedTap = null
        pendingFocusMove = null
        ready = false
    }

    /** Tells the reset task's listeners that a wait for the app has ended. */
    fun notifyIdle() = resetTask.notifyIdle()

    fun release() {
        fullDumpRequired = true
        ready = false
    }

    /** Clears the session state once after [refresh] was requested. */
    private fun rollover() {
        // The flag is cleared before the assignments below. Those assignments go through accessors
        // that call rollover() again, and those calls now return at once instead of recursing.
        if (!refreshFlag.compareAndSet(true, false)) return
        snapshot = null
        timestamp = 0L
        lastDumpToken = null
        resetTask.run()
    }

    companion object {
        fun create(
            session: SdkSession?,
            reportDir: File?,
            displayDir: String?,
            onNewVerdict: (String) -> Unit
        ) : EventRecorder {
            val recorder = EventRecorder()
            // With no session, the recorder keeps its defaults: no report lines, no verdict and a
            // no-op close.
            if (session == null) return recorder

            session.onEvent(recorder)
            val reader = TimedFileReader({ session.report }, reportDir, displayDir)
            recorder.reportLines = reader::readRecent
            val reporter = DedupingVerdictReporter(session::probeLiveness, onNewVerdict)
            recorder.livenessVerdict = reporter::reportOnce
            return recorder
        }

        private fun resetSession(recorder: EventRecorder) = recorder.reset()

        private fun noVerdict(request: SessionRequest): SdkLivenessVerdict? = null

        private fun noReportLines(): List<String> = emptyList()

        private fun noOp() = Unit

    }
}
