/*
 * Checked exception that carries only a message string to its caller.
 */
package unnamed;

public class BleProtocolException extends Exception {
    public BleProtocolException(String message) {
        super(message);
    }
}
