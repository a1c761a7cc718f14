package app.input

/**
 * The device commands a test step can issue, one member per command. [DeviceSession] is the
 * implementation; the start exposes every member as a command under its own name.
 */
internal interface DeviceApi {
    var token: String?
    fun launch(value: String)
    fun launch(value: String, options: LaunchOptions)
    fun stop(value: String)
    fun clearState(value: String)
    fun sendIntent(packageName: String, strings: List<String>): String?
    fun tap(target: TapTarget)
    fun tapWithOffset(target: TapTarget, durationMillis: Long?, offset: TapOffset?)
    fun tapInternal(target: TapTarget, durationMillis: Long?, offset: TapOffset?)
    fun performRepeated(target: TapTarget, times: Int, delayMillis: Long?, offset: TapOffset?, waitSelector: Boolean)
    fun swipe(target: TapTarget, value: Long?)
    fun longPress(target: Selector)
    fun typeText(value: String)
    fun typeTextOptions(value: String, clearFirst: Boolean, callSuper: Boolean)
    fun eraseText(value: Int)
    fun pressKey(value: String)
    fun pressBack()
    fun setFlag(value: Boolean)
    fun isFlagSet(): Boolean
    fun addListener(listener: ResetTaskListener?)
    fun assertVisible(selector: Selector)
    fun assertNotVisible(selector: Selector)
    fun hasFocusedElement(target: Selector): Boolean
    fun isVisible(selector: Selector): Boolean
    fun longPressAt(target: Selector, durationMillis: Long?)
    fun pinchOrNothing(value: Selector, durationMillis: Long?)
    fun waitForText(text: String, timeoutMillis: Long?)
    fun elementText(selector: Selector): String
    fun focusElement(selector: Selector)
    fun selectItem(selector: Selector, index: Int)
    fun countMatches(selector: Selector): Int
    fun findAll(selector: Selector): List<ElementCandidate>
    fun assertExists(selector: Selector)
    fun setFontScale(fontScale: Double)
    fun compareScreenshot(path: String, percentage: Double): String
    fun cancelGesture()
    fun startGesture(target: Selector?, direction: ScrollDirection?)
    fun startGestureWithValue(target: Selector?, direction: ScrollDirection?, clearFirst: String?, callSuper: Double?)
    fun startGestureAt(value: ScrollDirection?)
    fun startTimedGesture(source: Selector?, target: ScrollDirection?, value: Long?)
    fun setOrientation(orientation: String)
    fun reset()
    fun waitIdle(durationMillis: Long?)
    fun setLocation(latitude: Double, longitude: Double)
    fun elementValue(selector: Selector): String
    fun doubleTap(target: TapTarget)
    fun hideKeyboard()
    fun startRecording(path: String?)
    fun stopRecording(): String?
    fun dragSelectors(from: Selector, internal: Selector?, value: ScrollDirection?, times: Int?, delayMillis: Long?)
    fun dragSelectorsWithValue(from: Selector, internal: Selector?, value: ScrollDirection?, times: Int?, delayMillis: Long?, requireSingleMatch: String?)
    fun dragSelectorsTimed(from: Selector, internal: Selector?, value: ScrollDirection?, times: Int?, delayMillis: Long?, callSuper: String?, durationMillis: Long?)
    fun openUrl(url: String)
    fun addContact(contact: ContactData)
    fun pushMedia(path: String)
    fun pushFile(art: FileEntry2)
    fun pressKeyCode(code: Int)
    fun longPressKeyCode(code: Int)
    fun assertTextVisible(text: String)
    fun waitMillis(millis: Long)
    fun installApp(source: String)
    fun uninstall(packageName: String)
    fun clipboardSet(value: String, strings: Map<String, PermissionAction>)
    fun clipboardQuery(key: String, callSuper: String): PermissionAction?
    fun pasteText(text: String)
    fun pressHome()
    fun deleteContact(packageName: String)
    fun assertEnabled(selector: Selector)
    fun assertDisabled(selector: Selector)
    fun assertChecked(selector: Selector)
    fun assertNotChecked(selector: Selector)
    fun sendKeys(text: String)
    fun setSystemProperties(properties: Map<String, String>)
    fun runAppAction(callSuper: String, requireSingleMatch: Map<String, String>, value: Long): Map<String, String>
    fun pollIdle(intervalMillis: Long?)
    fun assertText(selector: Selector, text: String)
    fun scrollForward()
    fun scrollBackward()
    fun collapseNotificationShade()
    fun expandNotifications()
    fun dragTo(from: TapTarget, to: TapTarget, durationMillis: Long?, waitSelector: Boolean)
    fun takeScreenshot(path: String?): String
    fun findElement(selector: String): LocatorResult?
    fun takeScreenshot(path: String?, selector: Selector?): String
    fun execute(value: String, params: Map<String, String>)
    fun captureFailure(path: String): String?
    fun dumpHierarchy(path: String): String?
    fun shellCommand(value: String): String
    val results2: DeviceFileAccess
    fun ensurePackage(): DeviceClockTime?
    fun getTimings(): Metrics
    fun effectiveTimeoutMillis(): Long
    fun getTimeoutMillis(): Long
}
