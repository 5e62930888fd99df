package com.lanvino.common.javashims;

/** A function of one argument whose result may be null. */
public interface JavaFunction1<T, R> {
    R apply(T t);
}
