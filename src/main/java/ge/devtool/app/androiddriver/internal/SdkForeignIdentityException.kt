package ge.devtool.app.androiddriver.internal

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException

/**
 * The host that answered could not be accepted as the in-app SDK.
 */
internal open class SdkForeignIdentityException(message: String) : DevtoolAndroidDriverException(message)
