package com.bradavo.apps;

/**
 * Implemented by classes that can be asked to terminate.
 */
interface Terminator {

    /**
     * Requests termination with the given code and message.
     */
    void terminate(int code, String msg);

}
