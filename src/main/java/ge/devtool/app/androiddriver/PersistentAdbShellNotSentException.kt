package ge.devtool.app.androiddriver

/**
 * A command could not be sent to the persistent `adb shell`.
 */
public class PersistentAdbShellNotSentException(message: String) : RuntimeException(message)
