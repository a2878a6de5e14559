/*
 * Stand-in for the DITA Open Toolkit 1.x class of the same name, which a DITA-OT installation
 * supplies. Only the members that the tasks call are here.
 */
package org.dita.dost.log;

/**
 * Writes the tasks' errors to the error stream.
 */
public class DITAOTJavaLogger {

    /**
     * Log an error message.
     * @param msg message
     */
    public void logError(String msg) {
        System.err.println(msg);
    }

    /**
     * Log an exception.
     * @param e exception
     */
    public void logException(Exception e) {
        e.printStackTrace();
    }
}
