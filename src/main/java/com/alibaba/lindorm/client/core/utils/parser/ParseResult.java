package com.alibaba.lindorm.client.core.utils.parser;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The outcome of a parse.
 * <p>
 * Every result also remembers the furthest position where some alternative failed and what was
 * expected there, even when the parse as a whole succeeded by taking another way. A failure is
 * reported at that furthest position, which is usually where the input is really wrong.
 *
 * @param <T> the type of the value
 */
public final class ParseResult<T> {

    public final Status status;

    /**
     * The parsed value; null on failure.
     */
    public final T      value;

    /**
     * On success the position after the parsed text; on failure the position where the input
     * could not be parsed.
     */
    public final int    index;

    /**
     * On failure a description of what was expected at {@link #index}, for example "'('" or
     * "/\d+/"; several choices are joined with " or ". Null on success.
     */
    public final String expected;

    /**
     * The furthest failure seen so far, -1 if none.
     */
    final int           furthest;

    final Set<String>   expectations;

    private ParseResult(Status status, T value, int index, int furthest, Set<String> expectations) {
        this.status = status;
        this.value = value;
        this.furthest = furthest;
        this.expectations = expectations;
        if (status == Status.SUCCESS) {
            this.index = index;
            this.expected = null;
        } else {
            this.index = furthest;
            this.expected = join(expectations);
        }
    }

    static <T> ParseResult<T> success(int index, T value) {
        return new ParseResult<T>(Status.SUCCESS, value, index, -1, Collections.<String> emptySet());
    }

    static <T> ParseResult<T> failure(int index, String expected) {
        return new ParseResult<T>(Status.FAILURE, null, -1, index, Collections.singleton(expected));
    }

    boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    /**
     * Keeps the outcome of result and carries over the furthest failure of result and last;
     * at the same position the expectations of both are kept.
     */
    static <T> ParseResult<T> merge(ParseResult<T> result, ParseResult<?> last) {
        if (last == null || result.furthest > last.furthest) {
            return result;
        }
        Set<String> expectations;
        if (result.furthest == last.furthest) {
            expectations = new LinkedHashSet<String>(result.expectations);
            expectations.addAll(last.expectations);
        } else {
            expectations = last.expectations;
        }
        return new ParseResult<T>(result.status, result.value, result.index, last.furthest, expectations);
    }

    private static String join(Set<String> expectations) {
        StringBuilder sb = new StringBuilder();
        for (String e : expectations) {
            if (sb.length() > 0) {
                sb.append(" or ");
            }
            sb.append(e);
        }
        return sb.toString();
    }
}
