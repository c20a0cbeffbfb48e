package com.alibaba.lindorm.client.core.utils.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link Parser} that runs a {@link Function}, and the factories of the basic parsers.
 * Recursive grammars build the recursive part inside a Function, which runs only at parse time.
 */
public class LLParser extends Parser {

    /**
     * One or more whitespace characters.
     */
    public static final Parser WHITESPACES          = regex("\\s+");

    /**
     * Any number of whitespace characters, possibly none.
     */
    public static final Parser OPTIONAL_WHITESPACES = regex("\\s*");

    private final Function     function;

    public LLParser(Function function) {
        this.function = function;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ParseResult<Object> parse(String input, int index) {
        return function.apply(input, index);
    }

    /**
     * @return a parser of exactly the given text, giving that text
     */
    public static Parser string(final String text) {
        final String expected = "'" + text + "'";
        return new LLParser(new Function() {
            @Override
            public ParseResult apply(String input, int index) {
                if (input.startsWith(text, index)) {
                    return ParseResult.success(index + text.length(), text);
                }
                return ParseResult.failure(index, expected);
            }
        });
    }

    /**
     * @return a parser of the longest text from the index on that the regular expression
     *         matches, giving the matched text
     */
    public static Parser regex(String regex) {
        final Pattern pattern = Pattern.compile(regex);
        final String expected = "/" + regex + "/";
        return new LLParser(new Function() {
            @Override
            public ParseResult apply(String input, int index) {
                if (index <= input.length()) {
                    Matcher matcher = pattern.matcher(input);
                    matcher.region(index, input.length());
                    matcher.useTransparentBounds(true);
                    if (matcher.lookingAt()) {
                        return ParseResult.success(matcher.end(), matcher.group());
                    }
                }
                return ParseResult.failure(index, expected);
            }
        });
    }

    /**
     * @return a parser that reads the parsers one after the other, giving the list of their
     *         values
     */
    public static Parser sequence(Parser... parsers) {
        final List<Parser> all = new ArrayList<Parser>(Arrays.asList(parsers));
        return new LLParser(new Function() {
            @Override
            public ParseResult apply(String input, int index) {
                List<Object> values = new ArrayList<Object>(all.size());
                ParseResult<Object> last = null;
                int i = index;
                for (Parser parser : all) {
                    last = ParseResult.merge(parser.parse(input, i), last);
                    if (!last.isSuccess()) {
                        return last;
                    }
                    values.add(last.value);
                    i = last.index;
                }
                return ParseResult.merge(ParseResult.<Object> success(i, values), last);
            }
        });
    }

    /**
     * @return a parser that tries the parsers in order at the same index and gives the value of
     *         the first that succeeds
     */
    public static Parser alternative(Parser... parsers) {
        final List<Parser> all = new ArrayList<Parser>(Arrays.asList(parsers));
        return new LLParser(new Function() {
            @Override
            public ParseResult apply(String input, int index) {
                ParseResult<Object> last = null;
                for (Parser parser : all) {
                    last = ParseResult.merge(parser.parse(input, index), last);
                    if (last.isSuccess()) {
                        return last;
                    }
                }
                return last == null ? ParseResult.failure(index, "nothing") : last;
            }
        });
    }

    /**
     * @return a parser that runs the given one
     */
    public static Parser lazy(final Parser parser) {
        return new LLParser(new Function() {
            @Override
            public ParseResult apply(String input, int index) {
                return parser.parse(input, index);
            }
        });
    }
}
