/*
 * Four recording states as plain constants with no attached data.
 */
package app.input;

public enum RecordingState {
    OFF,
    RECORDING,
    PAUSED,
    STOPPED;
}
