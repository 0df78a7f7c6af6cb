package com.calldorado.core.sdk.framework;

/**
 * A framework step that could not be carried out.
 */
final class TUException extends Exception {
    TUException(String message) {
        super(message);
    }
}
