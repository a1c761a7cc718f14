package ge.devtool.app.androiddriver

/**
 * A command on the persistent `adb shell` ran past its timeout.
 */
public class PersistentAdbShellTimeoutException(message: String) : RuntimeException(message)
