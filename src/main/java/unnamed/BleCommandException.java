/*
 * Checked exception that carries only a message string to its caller.
 */
package unnamed;

public class BleCommandException extends Exception {
    public BleCommandException(String message) {
        super(message);
    }
}
