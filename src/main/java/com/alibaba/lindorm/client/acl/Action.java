package com.alibaba.lindorm.client.acl;

/**
 * A permission that can be granted to or revoked from a user. On the wire a set of actions is a
 * string of their one-letter codes, for example "RW" for READ and WRITE.
 */
public enum Action {
    READ('R'),
    WRITE('W'),
    EXEC('X'),
    CREATE('C'),
    ADMIN('A');

    private final char code;

    Action(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    public static Action fromCode(char code) {
        for (Action action : values()) {
            if (action.code == Character.toUpperCase(code)) {
                return action;
            }
        }
        throw new IllegalArgumentException("Unknown action code: " + code);
    }

    /**
     * Codes follow the declaration order of the enum, each at most once; null entries are skipped
     * and a null or empty array gives an empty string.
     */
    public static String getStringFromActions(Action[] actions) {
        StringBuilder sb = new StringBuilder();
        if (actions == null) {
            return sb.toString();
        }
        for (Action action : values()) {
            for (Action a : actions) {
                if (a == action) {
                    sb.append(action.code);
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reverse of {@link #getStringFromActions(Action[])}.
     */
    public static Action[] getActionsFromString(String actions) {
        if (actions == null || actions.isEmpty()) {
            return new Action[0];
        }
        Action[] ret = new Action[actions.length()];
        for (int i = 0; i < actions.length(); i++) {
            ret[i] = fromCode(actions.charAt(i));
        }
        return ret;
    }
}
