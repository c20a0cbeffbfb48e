package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Something that compiles into a result, such as a WHERE clause into key ranges.
 *
 * @param <T> the result of compiling
 */
public interface Compilable<T> {

    T compile() throws LindormException;
}
