package com.alibaba.lindorm.client.core.utils.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A parser of text, built from the factories of {@link LLParser} and the combinators here. A
 * parser tries to read its part of the input from a given index and backtracks freely: a failed
 * alternative or repetition costs nothing but time. Parsers hold no state and can be shared.
 */
public abstract class Parser {

    /**
     * Parses the input from the given index.
     */
    public abstract ParseResult<Object> parse(String input, int index);

    /**
     * Parses the whole input: the parse fails unless it reads up to the end.
     *
     * @return on success the value; on failure the index and what was expected there
     */
    @SuppressWarnings("unchecked")
    public <T> ParseResult<T> parse(String input) {
        ParseResult<Object> result = parse(input, 0);
        if (result.isSuccess()) {
            ParseResult<Object> end = result.index < input.length()
                    ? ParseResult.failure(result.index, "EOF")
                    : ParseResult.<Object> success(result.index, null);
            result = ParseResult.merge(end.isSuccess() ? result : end, result);
        }
        return (ParseResult<T>) (ParseResult<?>) result;
    }

    /**
     * @return a parser that gives the mapper's result on the value of this one
     */
    public <F, T> Parser map(final Mapper<F, T> mapper) {
        final Parser self = this;
        return new LLParser(new Function() {
            @Override
            @SuppressWarnings("unchecked")
            public ParseResult apply(String input, int index) {
                ParseResult<Object> result = self.parse(input, index);
                if (!result.isSuccess()) {
                    return result;
                }
                return ParseResult.merge(ParseResult.success(result.index, (Object) mapper.map((F) result.value)),
                    result);
            }
        });
    }

    /**
     * @return a parser that tries this one and, if it fails, the other one at the same index
     */
    public Parser or(Parser other) {
        return LLParser.alternative(this, other);
    }

    /**
     * @return a parser that reads this one, then the next one, and gives the value of the next
     */
    public Parser then(Parser next) {
        return LLParser.sequence(this, next).map(new Mapper<List<Object>, Object>() {
            @Override
            public Object map(List<Object> values) {
                return values.get(1);
            }
        });
    }

    /**
     * @return a parser that reads this one, then the next one, and gives the value of this one
     */
    public Parser skip(Parser next) {
        return LLParser.sequence(this, next).map(new Mapper<List<Object>, Object>() {
            @Override
            public Object map(List<Object> values) {
                return values.get(0);
            }
        });
    }

    /**
     * @return a parser that reads this one as often as it can, at least min times, and gives the
     *         list of values
     */
    public Parser atLeast(int min) {
        return times(min, Integer.MAX_VALUE);
    }

    /**
     * @return a parser that reads this one as often as it can, at most max times, and gives the
     *         list of values (possibly empty)
     */
    public Parser atMost(int max) {
        return times(0, max);
    }

    private Parser times(final int min, final int max) {
        final Parser self = this;
        return new LLParser(new Function() {
            @Override
            public ParseResult apply(String input, int index) {
                List<Object> values = new ArrayList<Object>();
                ParseResult<Object> last = null;
                int i = index;
                while (values.size() < max) {
                    ParseResult<Object> result = self.parse(input, i);
                    last = ParseResult.merge(result, last);
                    if (!result.isSuccess()) {
                        if (values.size() < min) {
                            return last;
                        }
                        break;
                    }
                    values.add(result.value);
                    if (result.index == i && values.size() >= min) {
                        // Matched nothing: repeating would give the same forever.
                        break;
                    }
                    i = result.index;
                }
                return ParseResult.merge(ParseResult.<Object> success(i, values), last);
            }
        });
    }
}
