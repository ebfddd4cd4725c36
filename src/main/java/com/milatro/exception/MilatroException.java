/*
 * Unchecked, so callers need not declare or catch it.
 */
package com.milatro.exception;

/**
 * Thrown by the public calls when they are used without a client.
 */
public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}
