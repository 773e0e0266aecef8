/*
 * Both constructors append the instructions' miVersion to the message, so every waterfall error
 * names the instructions it came from. The instructions argument is read at once, so it must not
 * be null.
 */
package com.melravo.sdk.mediation;

/**
 * The instructions were read but can't give a waterfall for a placement.
 */
class MediationException extends Exception {

    MediationException(MediationInstructions instructions, String message) {
        super(message + " (instructions version: " + instructions.getMiVersion() + ")");
    }

    MediationException(MediationInstructions instructions, Throwable cause) {
        super("Failed building a waterfall (instructions version: " + instructions.getMiVersion() + ")", cause);
    }
}
