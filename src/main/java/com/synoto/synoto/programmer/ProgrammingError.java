/*
 * Checked throwable carrying the message of a failed programming or measurement step.
 */
package com.synoto.synoto.programmer;

public class ProgrammingError extends Throwable {
    public ProgrammingError(String s) {
        super(s);
    }
}
