/*
 * Holds an indentation depth together with a Bounds value, compared by value.
 */
package app.input

data class DumpsysViewFrame(val indent: Int, val bounds: Bounds)
