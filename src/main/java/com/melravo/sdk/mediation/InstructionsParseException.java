/*
 * Carries the raw instructions text of a failed parse, plus whether its cause was a JSON syntax
 * error. A caller can then use isBadFile() to tell a broken body from a well-formed file of the
 * wrong shape, and still report what was received.
 */
package com.melravo.sdk.mediation;

/**
 * The instructions could not be read into the model. A JSON syntax error means a broken body; any
 * other failure means the server sent a file of the wrong shape (a bad file).
 */
class InstructionsParseException extends Exception {
    private final String rawInstructions;
    private final boolean jsonSyntaxError;

    InstructionsParseException(String message, String rawInstructions, Throwable cause, boolean jsonSyntaxError) {
        super(message, cause);
        this.rawInstructions = rawInstructions;
        this.jsonSyntaxError = jsonSyntaxError;
    }

    /**
     * Returned exactly as passed to the constructor; nothing checks it for null.
     */
    String getRawInstructions() {
        return rawInstructions;
    }

    boolean isBadFile() {
        return !jsonSyntaxError;
    }
}
