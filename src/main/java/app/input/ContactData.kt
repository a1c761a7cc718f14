package app.input

/** A contact to add on the device: a display name with an optional phone number and email. */
data class ContactData(
    val name: String,
    val phone: String? = null,
    val email: String? = null,
)
