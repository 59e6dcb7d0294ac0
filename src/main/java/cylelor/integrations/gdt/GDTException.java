/*
 * Unchecked exception for GDT parse and record errors. The wrapping constructor's message names
 * only the cause's class.
 */
package cylelor.integrations.gdt;

public class GDTException extends RuntimeException {
    public GDTException(String message) {
        super(message);
    }

    public GDTException(Exception e) {
        super("encountered exception of type " + e.getClass().getName(), e);
    }
}
