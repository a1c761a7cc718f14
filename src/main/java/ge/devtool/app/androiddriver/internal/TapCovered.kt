package ge.devtool.app.androiddriver.internal

import app.input.Interception

/**
 * The tap was refused because another window over the click point would have
 * taken the touch.
 */
internal class TapCovered(val window: Interception) :
    RuntimeException("a window showing '${window.interceptedBy}' would have taken the touch")
