package ge.devtool.app.androiddriver

/**
 * The in-app SDK did not answer its handshake within the timeout.
 */
public class DevtoolAndroidHandshakeTimeoutException(message: String) : DevtoolAndroidDriverException(message)
