package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A compiled SQL LIKE pattern: '%' matches any run of characters (also none), '_' exactly one
 * character, and the escape character makes the next character literal. The whole value must
 * match; matching is case sensitive.
 * <p>
 * Strings are matched by character. Byte values are taken as UTF-8: '_' consumes one UTF-8
 * encoded character (a byte that starts no valid sequence counts as one character), literals are
 * compared byte by byte. A pattern compiled as inverted matches values stored in descending
 * order, whose bytes are all inverted.
 */
public class LikePattern {

    private static final char ANY_ONE  = '_';
    private static final char ANY_MANY = '%';

    /** Token kinds of the byte program; a literal token holds a byte value 0..255. */
    private static final int  ONE      = -1;
    private static final int  MANY     = -2;

    private final String      pattern;
    private final boolean     inverted;
    /** One token per literal byte or wildcard; consecutive '%' collapse into one. */
    private final int[]       tokens;
    private final Pattern     regex;

    private LikePattern(String pattern, int[] tokens, Pattern regex, boolean inverted) {
        this.pattern = pattern;
        this.tokens = tokens;
        this.regex = regex;
        this.inverted = inverted;
    }

    public static boolean isWildcard(char c) {
        return c == ANY_ONE || c == ANY_MANY;
    }

    /**
     * Checks a pattern and its escape character: the escape must not be a wildcard, and each
     * escape must be followed by a wildcard or by the escape character itself.
     *
     * @throws LindormException if the pattern or escape is invalid
     */
    public static void check(String pattern, Character escape) throws LindormException {
        if (pattern == null) {
            throw new LindormException("LIKE pattern must not be null");
        }
        if (escape == null) {
            return;
        }
        if (isWildcard(escape)) {
            throw new LindormException("Wildcard '" + escape + "' cannot be the escape character");
        }
        int len = pattern.length();
        for (int i = 0; i < len; i++) {
            if (pattern.charAt(i) == escape) {
                i++;
                if (i >= len) {
                    throw new LindormException("LIKE pattern must not end with escape character: "
                                               + pattern);
                }
                char next = pattern.charAt(i);
                if (!isWildcard(next) && next != escape) {
                    throw new LindormException("Invalid escape sequence '" + escape + next
                                               + "' in LIKE pattern: " + pattern);
                }
            }
        }
    }

    public static LikePattern compile(String pattern, Character escape) throws LindormException {
        return compile(pattern, escape, false);
    }

    /**
     * @param inverted whether byte values are matched in the inverted (descending) form
     * @throws LindormException if the pattern is null or ends with the escape character
     */
    public static LikePattern compile(String pattern, Character escape, boolean inverted)
                                                                                          throws LindormException {
        if (pattern == null) {
            throw new LindormException("LIKE pattern must not be null");
        }
        List<Integer> tokens = new ArrayList<Integer>();
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        int len = pattern.length();
        for (int i = 0; i < len; i++) {
            char c = pattern.charAt(i);
            if (escape != null && escape.equals(c)) {
                i++;
                if (i >= len) {
                    throw new LindormException("LIKE pattern must not end with escape character: "
                                               + pattern);
                }
                literal.append(pattern.charAt(i));
            } else if (isWildcard(c)) {
                flushLiteral(literal, tokens, regex);
                if (c == ANY_ONE) {
                    tokens.add(ONE);
                    regex.append('.');
                } else if (tokens.isEmpty() || tokens.get(tokens.size() - 1) != MANY) {
                    tokens.add(MANY);
                    regex.append(".*");
                }
            } else {
                literal.append(c);
            }
        }
        flushLiteral(literal, tokens, regex);

        int[] program = new int[tokens.size()];
        for (int i = 0; i < program.length; i++) {
            program[i] = tokens.get(i);
        }
        return new LikePattern(pattern, program, Pattern.compile(regex.toString(), Pattern.DOTALL),
            inverted);
    }

    private static void flushLiteral(StringBuilder literal, List<Integer> tokens, StringBuilder regex) {
        if (literal.length() == 0) {
            return;
        }
        String text = literal.toString();
        for (byte b : Bytes.toBytes(text)) {
            tokens.add(b & 0xff);
        }
        regex.append(Pattern.quote(text));
        literal.setLength(0);
    }

    public String getPattern() {
        return pattern;
    }

    public LikeMatcher matcher(String input) {
        return new StringLikeMatcher(input);
    }

    public LikeMatcher matcher(byte[] input) {
        return matcher(input, 0, input.length);
    }

    /**
     * A matcher of the byte range; it is a {@link BytesLikeMatcher}.
     */
    public LikeMatcher matcher(byte[] input, int offset, int length) {
        return new BytesLikeMatcher(input, offset, length);
    }

    @Override
    public String toString() {
        return pattern;
    }

    /**
     * Matches one input against the pattern.
     */
    public abstract static class LikeMatcher {
        /**
         * @return whether the whole input matches the pattern
         */
        public abstract boolean matches();
    }

    private class StringLikeMatcher extends LikeMatcher {
        private final String input;

        StringLikeMatcher(String input) {
            this.input = input;
        }

        @Override
        public boolean matches() {
            return regex.matcher(input).matches();
        }
    }

    public class BytesLikeMatcher extends LikeMatcher {
        private final byte[] buf;
        private final int    offset;
        private final int    length;

        BytesLikeMatcher(byte[] buf, int offset, int length) {
            this.buf = buf;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public boolean matches() {
            return match(buf, offset, offset + length, inverted);
        }

        /**
         * Matches the value held in the range in ENCODED_VARBINARY form (inverted when the pattern
         * is): the value is decoded first.
         */
        public boolean matchesEncodedVarbinary() {
            byte[] decoded = DataTypeUtils.decodeEVarbinary(buf, offset, length,
                inverted ? SortOrder.DESC : SortOrder.ASC);
            return match(decoded, 0, decoded.length, false);
        }
    }

    /**
     * Wildcard matching with one backtrack point: on a mismatch the last '%' takes one more
     * character and the tokens after it are tried again. The tokens between two '%' match in one
     * way only from a given position, so the earliest match of each is the one to keep.
     */
    private boolean match(byte[] buf, int start, int end, boolean invert) {
        int t = 0;
        int s = start;
        int starToken = -1;
        int starPos = -1;
        while (s < end) {
            if (t < tokens.length && tokens[t] >= 0 && tokens[t] == byteAt(buf, s, invert)) {
                t++;
                s++;
            } else if (t < tokens.length && tokens[t] == ONE) {
                s += charLength(buf, s, end, invert);
                t++;
            } else if (t < tokens.length && tokens[t] == MANY) {
                starToken = t++;
                starPos = s;
            } else if (starToken >= 0) {
                starPos += charLength(buf, starPos, end, invert);
                s = starPos;
                t = starToken + 1;
            } else {
                return false;
            }
        }
        while (t < tokens.length && tokens[t] == MANY) {
            t++;
        }
        return t == tokens.length;
    }

    private static int byteAt(byte[] buf, int pos, boolean invert) {
        int b = buf[pos] & 0xff;
        return invert ? (~b) & 0xff : b;
    }

    /**
     * Length of the UTF-8 character at pos; 1 for a byte that starts no complete sequence.
     */
    private static int charLength(byte[] buf, int pos, int end, boolean invert) {
        int b = byteAt(buf, pos, invert);
        int len;
        if (b < 0x80) {
            return 1;
        } else if (b >= 0xc2 && b <= 0xdf) {
            len = 2;
        } else if (b >= 0xe0 && b <= 0xef) {
            len = 3;
        } else if (b >= 0xf0 && b <= 0xf4) {
            len = 4;
        } else {
            return 1;
        }
        if (pos + len > end) {
            return 1;
        }
        for (int i = 1; i < len; i++) {
            if ((byteAt(buf, pos + i, invert) & 0xc0) != 0x80) {
                return 1;
            }
        }
        return len;
    }
}
