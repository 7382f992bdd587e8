/*
 * Immutable outcome of a third-party payment attempt: a success flag and a message, both fixed by
 * the constructor and read through getters.
 */
package com.dortaren.ezypos_prod.models.gkash;

/**
 * Whether a third-party payment went through, with the message to show.
 */
public class MdlThirdPartyPaymentResponse {

    private boolean success;
    /**
     * Returned exactly as passed to the constructor, null included; no default is filled in here.
     */
    private String message;

    public MdlThirdPartyPaymentResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MdlThirdPartyPaymentResponse{" +
                "success=" + success +
                ", message='" + message + '\'' +
                '}';
    }
}
