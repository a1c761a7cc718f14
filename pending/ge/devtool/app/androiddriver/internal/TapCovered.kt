package ge.devtool.app.androiddriver.internal

import app.input.ExpectOutcome

/**
 * The tap was refused because another window over the click point would have
 * taken the touch.
 */
internal class TapCovered(val window: ExpectOutcome) :
    RuntimeException("a window showing '${window.title}' would have taken the touch")
