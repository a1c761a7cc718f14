package ge.devtool.app.e2e.engine

/** The step is not supported on this device or driver. */
class E2eUnsupportedCommandException(message: String) : E2eExecutionException(message)
