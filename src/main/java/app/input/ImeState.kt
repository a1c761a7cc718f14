package app.input

/** The soft keyboard as the in-app SDK reports it (`imeState`). */
data class ImeState(val visible: Boolean, val height: Int?, val packageName: String?)
