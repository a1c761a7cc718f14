package ge.devtool.app.e2e.engine

/** No element matched within the wait; [elapsedMs] is how long it was looked for. An assertion failure. */
class E2eElementNotFoundError(message: String, val elapsedMs: Long) : AssertionError(message)
