/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.zaltazo.db233.exception;

public class RailPlatformException extends RuntimeException {

    public RailPlatformException(String message) {
        super(message);
    }
}
