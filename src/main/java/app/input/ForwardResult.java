/*
 * Five outcomes of a forward operation, as plain constants with no data.
 */
package app.input;

public enum ForwardResult {
    RECREATED,
    ALREADY_SET,
    NO_FORWARD,
    FAILED,
    BUSY
}
