package ge.devtool.app.e2e.engine

/** A test step could not be carried out on the device. */
open class E2eExecutionException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
