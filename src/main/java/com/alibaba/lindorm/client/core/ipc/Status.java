/*
 * Gives each response state an int code (0, 1, -1); isValidState checks a code that was read by
 * scanning values().
 */
package com.alibaba.lindorm.client.core.ipc;

/**
 * The state a response carries after its length.
 */
public enum Status {
    SUCCESS(0),
    ERROR(1),
    FATAL(-1);

    private final int state;

    Status(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public static boolean isValidState(int state) {
        for (Status status : values()) {
            if (status.state == state) {
                return true;
            }
        }
        return false;
    }
}
