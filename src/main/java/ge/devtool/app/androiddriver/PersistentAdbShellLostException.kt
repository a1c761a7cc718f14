package ge.devtool.app.androiddriver

/**
 * The persistent `adb shell` was lost.
 */
public class PersistentAdbShellLostException(message: String) : RuntimeException(message)
