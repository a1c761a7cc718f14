/*
 * Three session request modes as plain constants with no data.
 */
package app.input;

public enum SessionRequest {
    NONE,
    EMPTY,
    READ;
}
