/*
 * Takes a JSON snapshot given a millisecond value, and reports availability.
 */
package app.input;

import kotlinx.serialization.json.JsonElement;

public interface Prober {
    JsonElement snapshot(long millis);

    boolean isAvailable();
}
