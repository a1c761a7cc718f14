/*
 * Declares the device command surface of a test session as one flat interface, so DeviceCommands
 * can discover commands by reflection from these members and their parameter types. Overloads that
 * share a name, such as launch and takeScreenshot, form one command, and the form is picked by
 * argument count. The token property becomes a single command covering both its read and its
 * write.
 */
package app.input

/**
 * The device commands a test step can issue, one member per command. [DeviceSession] is the
 * implementation; the start exposes every member as a command under its own name.
 */
internal interface DeviceApi {
    /**
     * On the command line, "token" alone reads the value and "token <value>" sets it, because the
     * two accessors differ in parameter count.
     */
    var token: String?
    fun launch(value: String)
    /**
     * This form is chosen over launch(value) when a second word is given: the options as
     * field=value pairs.
     */
    fun launch(value: String, options: LaunchOptions)
    fun stop(value: String)
    fun clearState(value: String)
    /**
     * Because keepFiles is the last parameter and a list, it takes every word after packageName.
     */
    fun sendIntent(packageName: String, keepFiles: List<String>): String?
    fun tap(target: TapTarget)
    fun tapWithOffset(target: TapTarget, timeoutMillis: Long?, offset: TapOffset?)
    fun tapInternal(target: TapTarget, timeoutMillis: Long?, offset: TapOffset?)
    /**
     * The primitive parameters times and quick each need a word. timeoutMillis and offset can be
     * left off or given as -.
     */
    fun performRepeated(target: TapTarget, times: Int, timeoutMillis: Long?, offset: TapOffset?, quick: Boolean)
    fun swipe(target: TapTarget, durationMillis: Long?)
    fun longPress(target: Selector)
    fun typeText(value: String)
    fun typeTextOptions(value: String, clearFirst: Boolean, resetAfter: Boolean)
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
    fun pinchOrNothing(selector: Selector, durationMillis: Long?)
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
    fun startGestureWithValue(target: Selector?, direction: ScrollDirection?, speed: String?, fraction: Double?)
    fun startGestureAt(direction: ScrollDirection?)
    fun startTimedGesture(target: Selector?, direction: ScrollDirection?, durationMillis: Long?)
    fun setOrientation(orientation: String)
    fun reset()
    fun waitIdle(durationMillis: Long?)
    fun setLocation(latitude: Double, longitude: Double)
    fun elementValue(selector: Selector): String
    fun doubleTap(target: TapTarget)
    fun hideKeyboard()
    fun startRecording(path: String?)
    fun stopRecording(): String?
    fun dragSelectors(selector: Selector, origin: Selector?, direction: ScrollDirection?, maxScrolls: Int?, timeoutMillis: Long?)
    fun dragSelectorsWithValue(selector: Selector, origin: Selector?, direction: ScrollDirection?, maxScrolls: Int?, timeoutMillis: Long?, speed: String?)
    fun dragSelectorsTimed(selector: Selector, origin: Selector?, direction: ScrollDirection?, maxScrolls: Int?, timeoutMillis: Long?, speed: String?, durationMillis: Long?)
    fun openUrl(url: String)
    fun addContact(contact: ContactData)
    fun pushMedia(path: String)
    fun pushFile(artifact: FileEntry2)
    fun pressKeyCode(code: Int)
    fun longPressKeyCode(code: Int)
    fun assertTextVisible(text: String)
    fun waitMillis(millis: Long)
    fun installApp(source: String)
    fun uninstall(packageName: String)
    /**
     * permissions is read as name=ACTION pairs, and each action is converted to a PermissionAction
     * by enum name, ignoring case.
     */
    fun clipboardSet(packageName: String, permissions: Map<String, PermissionAction>)
    fun clipboardQuery(packageName: String, permission: String): PermissionAction?
    fun pasteText(text: String)
    fun pressHome()
    fun deleteContact(name: String)
    fun assertEnabled(selector: Selector)
    fun assertDisabled(selector: Selector)
    fun assertChecked(selector: Selector)
    fun assertNotChecked(selector: Selector)
    fun sendKeys(text: String)
    fun setSystemProperties(properties: Map<String, String>)
    /**
     * The returned map prints as one key=value line per entry.
     */
    fun runAppAction(action: String, params: Map<String, String>, timeoutMillis: Long): Map<String, String>
    fun pollIdle(intervalMillis: Long?)
    fun assertText(selector: Selector, text: String)
    fun scrollForward()
    fun scrollBackward()
    fun collapseNotificationShade()
    fun expandNotifications()
    fun dragTo(from: TapTarget, to: TapTarget, durationMillis: Long?, dragAndDrop: Boolean)
    fun takeScreenshot(path: String?): String
    fun findElement(selector: String): LocatorResult?
    fun takeScreenshot(path: String?, selector: Selector?): String
    fun execute(value: String, params: Map<String, String>)
    fun captureFailure(path: String): String?
    fun dumpHierarchy(path: String): String?
    fun shellCommand(value: String): String
    /**
     * This is the one member that returns an object. "results2 read …" calls getResults2 and then
     * runs read on the result with the remaining words.
     */
    val results2: DeviceFileAccess
    fun ensurePackage(): DeviceClockTime?
    fun getTimings(): Metrics
    fun effectiveTimeoutMillis(): Long
    fun getTimeoutMillis(): Long
}
