/*
 * Contract for copying a local file to a device path, keyed by serial.
 */
package app.input;

import java.io.File;

public interface FileDelivery {

    void deliver(String serial, String devicePath, File localFile);
}
