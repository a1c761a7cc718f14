package ge.devtool.app.androiddriver.internal

/**
 * A [SdkForeignIdentityException] for a host whose identity could not be verified.
 */
internal class SdkUnverifiedIdentityException(message: String) :
    SdkForeignIdentityException(message)
