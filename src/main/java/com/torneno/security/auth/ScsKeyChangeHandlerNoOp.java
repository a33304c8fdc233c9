package com.torneno.security.auth;

/**
 * A no-op SCS Key Change Handler.
 */
public class ScsKeyChangeHandlerNoOp implements ScsKeyChangeHandler {

    /**
     * Both arguments are ignored, so the key array is left unchanged.
     */
    @Override
    public void handle(final String userName, final char[] newScsKey) {
        // no-op
    }
}
