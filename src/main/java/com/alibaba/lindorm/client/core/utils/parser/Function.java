package com.alibaba.lindorm.client.core.utils.parser;

/**
 * The body of an {@link LLParser}: parses the input from the given index.
 */
public interface Function {

    /**
     * @param input the whole input
     * @param index where to start
     * @return the outcome; see {@link ParseResult}
     */
    ParseResult apply(String input, int index);
}
