package com.alibaba.lindorm.client.core.utils;

import java.util.Iterator;
import java.util.Random;

/**
 * String helpers.
 */
public final class StringUtils {

    private static final char[] RANDOM_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Joins the string forms of the parts, putting the separator between them.
     */
    public static String join(String separator, Iterable<?> parts) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = parts.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * The exception as "class: message", then one "\tat frame" line per stack frame of the
     * exception itself (its causes are left out). This is the form
     * LDRemoteException.unwrapRemoteException reads back.
     */
    public static String stringifyException(Throwable t) {
        return stringifyException(t, Integer.MAX_VALUE);
    }

    /**
     * Like {@link #stringifyException(Throwable)}, but stops before the text grows over
     * maxLength characters. Frames are left out whole; the first line is cut if it alone is
     * longer.
     */
    public static String stringifyException(Throwable t, int maxLength) {
        String head = String.valueOf(t);
        if (head.length() >= maxLength) {
            return head.substring(0, Math.max(maxLength, 0));
        }
        StringBuilder sb = new StringBuilder(head);
        if (t != null) {
            for (StackTraceElement frame : t.getStackTrace()) {
                String line = "\n\tat " + frame;
                if ((long) sb.length() + line.length() > maxLength) {
                    break;
                }
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /**
     * @return a random string of letters and digits, 1 to maxLength characters long (empty if
     *         maxLength is not positive)
     */
    public static String random(Random random, int maxLength) {
        if (maxLength <= 0) {
            return "";
        }
        int length = random.nextInt(maxLength) + 1;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = RANDOM_CHARS[random.nextInt(RANDOM_CHARS.length)];
        }
        return new String(chars);
    }
}
