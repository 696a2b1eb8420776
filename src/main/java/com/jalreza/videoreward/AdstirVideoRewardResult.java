package com.jalreza.videoreward;

/**
 * How a video ad ended, handed on with onFinished; the status stays null when the network does not
 * tell.
 */
public class AdstirVideoRewardResult {
    public enum Status {
        SHOWN,
        SKIPPED
    }

    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
