package ge.devtool.app.androiddriver

/** Base class for driver errors with a message and an optional cause. */
public open class DevtoolAndroidDriverException(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
