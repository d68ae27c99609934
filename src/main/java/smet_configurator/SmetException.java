/*
 * Checked exception that TcpLayer.init throws, after its error dialog, wrapping the failure.
 */
package smet_configurator;

public class SmetException extends Exception {

    public SmetException(String message, Throwable cause) {
        super(message, cause);
    }
}
