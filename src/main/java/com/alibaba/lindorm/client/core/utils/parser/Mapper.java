package com.alibaba.lindorm.client.core.utils.parser;

/**
 * Turns the value a parser produced into another value; see {@link Parser#map(Mapper)}.
 *
 * @param <F> the type of the parsed value
 * @param <T> the type of the result
 */
public interface Mapper<F, T> {

    T map(F value);
}
