/*
 * Unchecked exception with a message, optionally wrapping a lower-level exception as its cause.
 */
package com.zaltazo.db233.exception;

public class Db233Exception extends RuntimeException {

    public Db233Exception(String message) {
        super(message);
    }

    public Db233Exception(Exception e, String message) {
        super(message, e);
    }
}
