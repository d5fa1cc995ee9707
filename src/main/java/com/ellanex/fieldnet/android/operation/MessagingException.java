/*
 * Checked exception with the four standard constructors; Connection wraps IO, JSON, URI and
 * signing failures in it so callers catch one type.
 */
package com.ellanex.fieldnet.android.operation;

public class MessagingException extends Exception {

    public MessagingException() {
    }

    public MessagingException(String detailMessage) {
        super(detailMessage);
    }

    public MessagingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MessagingException(Throwable throwable) {
        super(throwable);
    }
}
