package com.bradavo.apps;

/**
 * <p> The interface to be provided by all classes that supports handling the
 * exceptions that are not handled explicitly by the class or its subclass.
 * Typical example would be a system that comprises of objects of this class
 * within it and which aims to display exceptions or errors in a GUI
 * environment, or log them.
 *
*/
interface ExceptionHandler {
    /**
     * Receives an exception its owner did not handle. AppBase prints it and then terminates.
     */
    public void handleException(Exception exp);
}
