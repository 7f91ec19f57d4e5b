package com.weldero.adaptivemedia.common.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;

/**
 * Checked exception raised by the delivery service.
 */
public class DeliveryServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeliveryServiceException(String message) {
        super(message);
    }

    public DeliveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Logs the stack trace of the given exception at error level.
     */
    public static void logStackTrace(Log log, Exception e) {
        // Writing the trace into a string logs it, causes included, as one error entry instead of
        // printing it to standard error.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        log.error(sw.toString());
    }
}
