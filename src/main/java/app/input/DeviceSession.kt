/*
 * Builds the services that drive one Android device over ADB, and optionally an in-app SDK, and
 * implements DeviceApi by handing most commands to one of those services. Property initializers
 * and init blocks run top to bottom, so each service can only take the ones declared above it. The
 * EventRecorder in controller owns the shared Metrics, the token, idle notifications and the reset
 * task, and the AdbExecutor in context is shared by most services. Many commands wrap their
 * delegate in timings.now() and a finally that calls record, so the metric is written even when
 * the command throws. The SDK-only parts (diagnostics, focus waiter, process watcher, media scan
 * callback, screenshot recorder) exist only when inAppSdkSelected is true and a deviceSource was
 * given.
 */
package app.input

import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import java.io.File

/**
 * Composition root for device-side input and state handling.
 */
internal class DeviceSession(
    private val serial: String?,
    private val adbShell: AdbShell = AdbShellRunner,
    private val fileDelivery: FileDelivery = AdbForkExecInFileDelivery,
    private val workDir: File? = null,
    private val publicBaseUrl: String? = null,
    private val timeoutMs: Long = 10_000L,
    private val idleTimeoutMs: Long = 500L,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val deviceSource: DeviceSource? = null,
    private val inAppSdkSelected: Boolean = false,
    private val autoFallbackEnabled: Boolean = true,
    private val onLog: (String) -> Unit = {},
    private val listener: SdkSession? = null,
    private val clock: () -> Long = System::currentTimeMillis
) : DeviceApi {

    // InstallService receives this as a callback. It starts the device source and then notifies
    // the listener, and becomes a no-op when both are null.
    private fun reconnectSdk() {
        deviceSource?.start()
        listener?.onStart()
    }

    // Created first because its events object is the Metrics that commandFactory and every timed
    // command below record into.
    private val controller = EventRecorder.create(listener, workDir, publicBaseUrl, onLog)
    private val timings: Metrics = controller.events
    // Supplies the shell, the sleep and poll intervals and the file copier used by almost every
    // service below, all built over the shared timings.
    private val commandFactory = CommandFactory(adbShell, fileDelivery, sleep, timings)

    // InstallService receives this as a callback. It returns at once without a deviceSource.
    // sdkAttachMs is recorded even when attach throws, but the cleanup runs only if attach
    // returned normally.
    private fun attachSdk() {
        val source = deviceSource ?: return
        // A serial without an accessibility hold becomes null. Attach still runs, but the
        // re-enable and the cleanup are skipped.
        val heldSerial = serial?.takeIf { value -> AccessibilityServiceController.isHeld(value) }
        // Runs before the timer starts, so time spent re-enabling is not counted in sdkAttachMs.
        heldSerial?.run { AccessibilityServiceController.reenable(this, commandFactory.shell) }
        val startNanos = timings.now()
        try {
            // The attach wait is fixed at 15_000 ms and does not follow timeoutMs.
            AttachService.create(
                source = source,
                listener = listener,
                maxWaitMillis = 15_000L
            ).attach()
            heldSerial?.run { CleanupRunner(source, commandFactory.pollSleepMs, onLog).execute() }
        } finally {
            timings.record("sdkAttachMs", startNanos)
        }
    }

    // Must stay above the init block that follows, because that block reads it to wire up onClose.
    private val context = AdbExecutor(serial, commandFactory.shell, timings)

    init {
        // When the controller invokes onClose, the shared ADB executor's close is called.
        controller.onClose = context::close
    }

    // One instance is shared by appState, commandRunner, input and, when the SDK is selected, the
    // element and action services.
    private val searchSession = SearchSession(
        context = context,
        deviceSource = deviceSource,
        inAppSdkSelected = inAppSdkSelected,
        autoFallbackEnabled = autoFallbackEnabled,
        recorder = controller,
        sleepMs = commandFactory.sleepMs,
        onLog = onLog
    )

    // Present only with the in-app SDK selected and a device source. Consumers must handle null.
    private val diagnostics: SdkDiagnostics? =
        if (inAppSdkSelected) deviceSource?.run { SdkDiagnostics(context, deviceSource, onLog) } else null

    // Its fetch() is the only hierarchy source, reached through fetchHierarchy by the wait
    // service, findElement and the dialog check.
    private val appState = AppStateManager(
        context,
        controller,
        deviceSource,
        commandFactory.sleepMs,
        searchSession,
        inAppSdkSelected,
        diagnostics
    )

    // Gets idleTimeoutMs after PermissionRules.INSTANCE.coerceLimit, while ElementService below
    // gets the raw value. Its effectiveTimeoutMillis is what effectiveTimeoutMillis() reports.
    private val lifecycle = AppLifecycleService(
        appState,
        controller,
        commandFactory.pollSleepMs,
        timeoutMs,
        PermissionRules.INSTANCE.coerceLimit(inAppSdkSelected, idleTimeoutMs)
    )

    // Gets bound references to reconnectSdk and attachSdk, so launches and data clears can restart
    // or reattach the SDK through this session.
    private val installer = InstallService(
        context,
        commandFactory.sleepMs,
        controller,
        ::reconnectSdk,
        ::attachSdk,
        deviceSource,
        onLog
    )

    private val permissionManager = PermissionManager(context)

    private val commandRunner = CommandRunner(
        context,
        deviceSource,
        controller,
        searchSession,
        inAppSdkSelected
    )

    // focusWaiter is non-null only with the SDK selected and a source present. It then waits on
    // focus moves through the source's call function.
    private val waiter = WaitService(
        fetchHierarchy = ::fetchHierarchy,
        recorder = controller,
        sleepMs = commandFactory.sleepMs,
        focusWaiter = if (inAppSdkSelected) deviceSource?.let { source ->
            FocusMoveWaiter(source::call)::awaitFocusMove
        } else null
    )

    // Null without the SDK. Otherwise it polls the source's idle state, passing 250 ms on each
    // peek.
    private val watcher = if (inAppSdkSelected) deviceSource?.let { source ->
        ProcessWatcher({ source.peekIdle(250L) }, commandFactory.sleepMs)
    } else null

    // Must be built before actions, because BackDialogCloser there takes input::pressBack as a
    // bound reference.
    private val input = AppStateRecorder(
        context = context,
        input = commandRunner,
        deviceSource = deviceSource,
        events = controller,
        searchSession = searchSession,
        inAppSdkSelected = inAppSdkSelected,
        waiter = waiter,
        onLog = onLog,
        watcher = watcher
    )

    // Without the in-app SDK this is null, so the element and action services get no search
    // session and the element recorder is not created.
    private val sdkSearchSession = if (inAppSdkSelected) searchSession else null

    // dialogOpen is a callback rather than a value, so each check fetches a fresh hierarchy
    // through the reset task.
    private val sessionFlags = SessionFlags(
        onLog = onLog,
        pollSleepMs = commandFactory.pollSleepMs,
        describeSelector = { selector: Selector -> ViewFinder.describe(selector) },
        dialogOpen = ::isDialogOpen
    )

    // Receives the raw idleTimeoutMs. Its screenshot recorder is built only when sdkSearchSession
    // is non-null.
    private val elements = ElementService(
        context = context,
        appState = appState,
        lifecycle = lifecycle,
        deviceSource = deviceSource,
        pollSleepMs = commandFactory.pollSleepMs,
        timeoutMs = timeoutMs,
        idleTimeoutMs = idleTimeoutMs,
        searchSession = sdkSearchSession,
        metrics = timings,
        recorder = sdkSearchSession?.let { session -> ScreenshotRecorder(context, session, diagnostics) }
    )

    // BackDialogCloser closes dialogs through input's back press, and clock is the same time
    // source that was passed to the constructor.
    private val actions = GestureDispatcher(
        context,
        appState,
        lifecycle,
        input = commandRunner,
        deviceSource,
        controller,
        commandFactory.sleepMs,
        idleTimeoutMs = idleTimeoutMs,
        sdkSearchSession,
        waiter,
        flags = sessionFlags,
        BackDialogCloser(input::pressBack),
        clock
    )

    private val files = DeviceCapture(
        serial,
        context,
        commandFactory.fileCopier,
        deviceSource,
        controller,
        commandFactory.sleepMs,
        workDir,
        publicBaseUrl
    )

    private val location = LocationService(
        serial,
        context,
        commandFactory.shell
    )

    private val shell = ShellService(
        deviceSource,
        inAppSdkSelected,
        controller
    )

    // The last argument is a scan callback through the SDK. It is null without the SDK, so pushes
    // then rely on the shell path alone.
    private val pusher = DeviceFilePusher(
        serial,
        context,
        commandFactory.shell,
        commandFactory.pollSleepMs,
        if (inAppSdkSelected) deviceSource?.let { source ->
            { path: String -> scanFileViaSdk(source, path) }
        } else null
    )

    private val fileAccess = AppFileAccess(context)

    // FingerprintEmulator uses the constructor's sleep and clock, so injecting them controls its
    // waits and timestamps too.
    private val reporter = ReportService(
        context,
        files,
        location,
        FingerprintEmulator(context, sleep, clock)
    )

    init {
        // Runs after every service exists, so the source receives the fully wired Metrics.
        deviceSource?.setMetrics(timings)
    }

    // Reads and writes controller.token directly. launch also overwrites it with the package
    // value.
    override var token: String?
        get() = controller.token
        set(value) {
            controller.token = value
        }

    override fun launch(value: String) {
        launch(value, LaunchOptions.defaults())
    }

    override fun launch(value: String, options: LaunchOptions) {
        // The token is set and the stored serial cleared before the launch starts, so these steps
        // happen even if installer.launch fails.
        controller.token = value
        controller.clearSerial()
        val startNanos = timings.now()
        try {
            installer.launch(value, options)
        } finally {
            timings.record("appLaunchMs", startNanos)
        }
    }

    override fun stop(value: String) {
        val startNanos = timings.now()
        try {
            installer.forceStop(value)
        } finally {
            timings.record("appStopMs", startNanos)
        }
    }

    override fun clearState(value: String) {
        val startNanos = timings.now()
        try {
            installer.clearData(value)
        } finally {
            timings.record("clearStateMs", startNanos)
        }
    }

    // Calls clearStateKeeping and returns its result. It records under the same clearStateMs key
    // as clearState, so both feed one metric.
    override fun sendIntent(packageName: String, keepFiles: List<String>): String? {
        val startNanos = timings.now()
        try {
            return installer.clearStateKeeping(packageName, keepFiles)
        } finally {
            timings.record("clearStateMs", startNanos)
        }
    }

    override fun tap(target: TapTarget) {
        actions.perform(target)
    }

    override fun tapWithOffset(target: TapTarget, timeoutMillis: Long?, offset: TapOffset?) {
        actions.performWithOffset(target, timeoutMillis, offset)
    }

    override fun tapInternal(target: TapTarget, timeoutMillis: Long?, offset: TapOffset?) {
        // This path always sends a quick tap, unlike performWithOffset.
        actions.performInternal(target, timeoutMillis, offset, quick = true)
    }

    override fun performRepeated(target: TapTarget, times: Int, timeoutMillis: Long?, offset: TapOffset?, quick: Boolean) {
        actions.performRepeated(target, times, timeoutMillis, offset, quick)
    }

    override fun swipe(target: TapTarget, durationMillis: Long?) {
        actions.swipe(target, durationMillis)
    }

    override fun longPress(target: Selector) {
        actions.longPress(target)
    }

    override fun typeText(value: String) {
        input.typeText(value)
    }

    override fun typeTextOptions(value: String, clearFirst: Boolean, resetAfter: Boolean) {
        // Erases a fixed 100 characters, whatever the length of the field or of value.
        if (clearFirst) {
            input.eraseText(100)
        }
        input.typeText(value)
        // The reset runs only after typing returns without throwing.
        if (resetAfter) {
            input.reset()
        }
    }

    override fun eraseText(value: Int) {
        input.eraseText(value)
    }

    override fun pressKey(value: String) {
        input.pressKey(value)
    }

    override fun pressBack() {
        input.pressBack()
    }

    override fun setFlag(value: Boolean) {
        sessionFlags.setFlag(value)
    }

    override fun isFlagSet(): Boolean = sessionFlags.isFlagSet()

    override fun addListener(listener: ResetTaskListener?) {
        controller.resetTask.addListener(listener)
    }

    override fun assertVisible(selector: Selector) {
        elements.assertVisible(selector)
    }

    override fun assertNotVisible(selector: Selector) {
        elements.assertNotVisible(selector)
    }

    override fun hasFocusedElement(target: Selector): Boolean =
        elements.hasFocusedElement(target)

    override fun isVisible(selector: Selector): Boolean =
        elements.isVisible(selector)

    override fun longPressAt(target: Selector, durationMillis: Long?) {
        elements.longPressAt(target, durationMillis)
    }

    override fun pinchOrNothing(selector: Selector, durationMillis: Long?) {
        elements.pinchOrNothing(selector, durationMillis)
    }

    override fun waitForText(text: String, timeoutMillis: Long?) {
        elements.waitForText(text, timeoutMillis)
    }

    override fun elementText(selector: Selector): String =
        elements.elementText(selector)

    // The tap goes through the same GestureDispatcher path as tap(), and the keyboard is shown
    // only after the tap returns.
    override fun focusElement(selector: Selector) {
        tap(SelectorTarget(selector))
        input.showKeyboard()
    }

    override fun selectItem(selector: Selector, index: Int) {
        elements.selectItem(selector, index)
    }

    override fun countMatches(selector: Selector): Int =
        elements.countMatches(selector)

    override fun findAll(selector: Selector): List<ElementCandidate> =
        elements.findAll(selector)

    override fun assertExists(selector: Selector) {
        elements.assertExists(selector)
    }

    override fun setFontScale(fontScale: Double) {
        location.setFontScale(fontScale)
    }

    override fun compareScreenshot(path: String, percentage: Double): String {
        // Always throws. path and percentage are never read.
        throw E2eUnsupportedCommandException("compareScreenshot is not supported yet: no baseline comparison is performed. Use takeScreenshot and compare the artifacts outside the run.")
    }

    override fun cancelGesture() {
        actions.swipeUp()
    }

    override fun startGesture(target: Selector?, direction: ScrollDirection?) {
        actions.startGesture(target, direction)
    }

    override fun startGestureWithValue(target: Selector?, direction: ScrollDirection?, speed: String?, fraction: Double?) {
        actions.startGestureWithValue(target, direction, speed, fraction)
    }

    override fun startGestureAt(direction: ScrollDirection?) {
        actions.startGestureAt(direction)
    }

    override fun startTimedGesture(target: Selector?, direction: ScrollDirection?, durationMillis: Long?) {
        actions.startTimedGesture(target, direction, durationMillis)
    }

    override fun setOrientation(orientation: String) {
        location.setOrientation(orientation)
    }

    override fun reset() {
        input.reset()
    }

    // notifyIdle runs only if waitForIdle returns normally, while idleWaitMs is recorded either
    // way.
    override fun waitIdle(durationMillis: Long?) {
        val startNanos = timings.now()
        try {
            elements.waitForIdle(durationMillis)
        } finally {
            timings.record("idleWaitMs", startNanos)
        }
        controller.notifyIdle()
    }

    override fun setLocation(latitude: Double, longitude: Double) {
        location.setLocation(latitude, longitude)
    }

    override fun elementValue(selector: Selector): String =
        elements.elementValue(selector)

    override fun doubleTap(target: TapTarget) {
        actions.doubleTap(target)
    }

    override fun hideKeyboard() {
        input.hideKeyboard()
    }

    override fun startRecording(path: String?) {
        files.startRecording(path)
    }

    override fun stopRecording(): String? =
        files.stopRecording()

    // All three drag overloads end in scrollToElement. This one passes a null speed and no
    // duration.
    override fun dragSelectors(selector: Selector, origin: Selector?, direction: ScrollDirection?, maxScrolls: Int?, timeoutMillis: Long?) {
        actions.scrollToElement(selector, origin, direction, maxScrolls, timeoutMillis, null)
    }

    override fun dragSelectorsWithValue(selector: Selector, origin: Selector?, direction: ScrollDirection?, maxScrolls: Int?, timeoutMillis: Long?, speed: String?) {
        actions.scrollToElement(selector, origin, direction, maxScrolls, timeoutMillis, speed)
    }

    override fun dragSelectorsTimed(selector: Selector, origin: Selector?, direction: ScrollDirection?, maxScrolls: Int?, timeoutMillis: Long?, speed: String?, durationMillis: Long?) {
        actions.scrollToElement(selector, origin, direction, maxScrolls, timeoutMillis, speed, durationMillis)
    }

    override fun openUrl(url: String) {
        location.openUrl(url)
    }

    override fun addContact(contact: ContactData) {
        location.addContact(contact)
    }

    override fun pushMedia(path: String) {
        location.pushMedia(path)
    }

    // Timed under pushFileMs, and the time includes any SDK scan done by the pusher.
    override fun pushFile(artifact: FileEntry2) {
        val startNanos = timings.now()
        try {
            pusher.pushFile(artifact)
        } finally {
            timings.record("pushFileMs", startNanos)
        }
    }

    override fun pressKeyCode(code: Int) {
        input.pressKeyCode(code)
    }

    override fun longPressKeyCode(code: Int) {
        input.longPressKeyCode(code)
    }

    override fun assertTextVisible(text: String) {
        elements.assertTextVisible(text)
    }

    // Not timed, unlike waitIdle and pollIdle, but listeners are still told the device is idle.
    override fun waitMillis(millis: Long) {
        elements.waitMillis(millis)
        controller.notifyIdle()
    }

    // The installer's cache is cleared before the timer starts, so only the APK install itself
    // counts toward appInstallMs.
    override fun installApp(source: String) {
        installer.clearCache()
        val startNanos = timings.now()
        try {
            location.installApk(source)
        } finally {
            timings.record("appInstallMs", startNanos)
        }
    }

    override fun uninstall(packageName: String) {
        // The cache entry for this package is dropped before the uninstall, so it is gone even if
        // uninstalling fails.
        installer.clearCache(packageName)
        location.uninstallApp(packageName)
    }

    // Despite the clipboard name, each map entry is applied as a permission action for
    // packageName.
    override fun clipboardSet(packageName: String, permissions: Map<String, PermissionAction>) {
        permissionManager.applyPermissionActions(packageName, permissions)
    }

    override fun clipboardQuery(packageName: String, permission: String): PermissionAction? =
        permissionManager.queryPermissionState(packageName, permission)

    override fun pasteText(text: String) {
        input.pasteText(text)
    }

    override fun pressHome() {
        input.pressHome()
    }

    override fun deleteContact(name: String) {
        location.deleteContact(name)
    }

    override fun assertEnabled(selector: Selector) {
        elements.assertEnabled(selector)
    }

    override fun assertDisabled(selector: Selector) {
        elements.assertDisabled(selector)
    }

    override fun assertChecked(selector: Selector) {
        elements.assertChecked(selector)
    }

    override fun assertNotChecked(selector: Selector) {
        elements.assertNotChecked(selector)
    }

    override fun sendKeys(text: String) {
        input.sendKeys(text)
    }

    override fun setSystemProperties(properties: Map<String, String>) {
        shell.setSystemProperties(properties)
    }

    override fun runAppAction(action: String, params: Map<String, String>, timeoutMillis: Long): Map<String, String> =
        shell.runAppAction(action, params, timeoutMillis)

    // Same timing and idle notification pattern as waitIdle, but it polls with intervalMillis.
    override fun pollIdle(intervalMillis: Long?) {
        val startNanos = timings.now()
        try {
            elements.pollIdle(intervalMillis)
        } finally {
            timings.record("idleWaitMs", startNanos)
        }
        controller.notifyIdle()
    }

    override fun assertText(selector: Selector, text: String) {
        elements.assertText(selector, text)
    }

    override fun scrollForward() {
        actions.pinchIn()
    }

    override fun scrollBackward() {
        actions.pinchOut()
    }

    override fun collapseNotificationShade() {
        location.collapseNotificationShade()
    }

    override fun expandNotifications() {
        location.expandNotifications()
    }

    override fun dragTo(from: TapTarget, to: TapTarget, durationMillis: Long?, dragAndDrop: Boolean) {
        actions.drag(from, to, durationMillis, dragAndDrop)
    }

    // captureFailure records into the same screenshotMs key, so both kinds of capture share that
    // metric.
    override fun takeScreenshot(path: String?): String {
        val startNanos = timings.now()
        try {
            return files.takeScreenshot(path)
        } finally {
            timings.record("screenshotMs", startNanos)
        }
    }

    // Builds a new locator on every call, fetching the current hierarchy through appState and
    // normalizing it with NodeTree.normalize. Not timed.
    override fun findElement(selector: String): LocatorResult? =
        ElementLocator(::fetchHierarchy) { NodeTree.normalize(it) }.find(selector)

    // Waits for the selector to be visible first, when one is given.
    override fun takeScreenshot(path: String?, selector: Selector?): String {
        // With a null selector, the call is the same as the one-argument overload.
        if (selector != null) {
            // The wait happens before the timed capture, so its time is not counted in
            // screenshotMs.
            actions.awaitVisible(selector)
        }
        return takeScreenshot(path)
    }

    override fun execute(value: String, params: Map<String, String>) {
        reporter.execute(value, params)
    }

    override fun captureFailure(path: String): String? {
        val startNanos = timings.now()
        try {
            return files.captureFailure(path)
        } finally {
            timings.record("screenshotMs", startNanos)
        }
    }

    override fun dumpHierarchy(path: String): String? =
        files.dumpHierarchy(path)

    override fun shellCommand(value: String): String {
        // A blank or whitespace-only command such as "  " fails with IllegalArgumentException
        // before any ADB call.
        require(value.isNotBlank()) { "shell command must not be blank" }
        return context.run(value)
    }

    override val results2: DeviceFileAccess
        get() = fileAccess

    // Reads the device clock through the shared ADB executor.
    override fun ensurePackage(): DeviceClockTime? = readDeviceClock(context)

    override fun getTimings(): Metrics = timings

    // Reports the lifecycle service's value, while getTimeoutMillis returns the raw constructor
    // timeoutMs.
    override fun effectiveTimeoutMillis(): Long = lifecycle.effectiveTimeoutMillis

    override fun getTimeoutMillis(): Long = timeoutMs

    // Each call fetches a new tree, and nothing here caches it.
    private fun fetchHierarchy(): NodeTree = appState.fetch()

    // Passed to SessionFlags as its dialogOpen callback.
    private fun isDialogOpen(): Boolean {
        // The reset task's listeners tell from a hierarchy fetched on demand whether a dialog is open.
        return controller.resetTask.isDialogOpen(::fetchHierarchy)
    }

    companion object
}
