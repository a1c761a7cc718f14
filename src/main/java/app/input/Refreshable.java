/*
 * Single-method callback for anything that can be told to refresh.
 */
package app.input;

public interface Refreshable {
    void refresh();
}
