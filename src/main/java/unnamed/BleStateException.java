/*
 * Checked exception that carries only a message string to its caller.
 */
package unnamed;

public class BleStateException extends Exception {
    public BleStateException(String message) {
        super(message);
    }
}
