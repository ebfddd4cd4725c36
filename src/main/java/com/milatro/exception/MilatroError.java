/*
 * Immutable pair of a code and a text; toString prints both, e.g. MilatroError{code=-1,
 * message=x}.
 */
package com.milatro.exception;

/**
 * Error reported to a listener: a code (the server's r, or a negative local code) and a text.
 */
public class MilatroError {
    public final int code;
    public final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MilatroError{code=" + code + ", message=" + message + "}";
    }
}
