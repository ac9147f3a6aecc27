/*
 * Predicate over classes; isNotNeed simply negates accept.
 */
package com.zaltazo.db233.utils.api;

@FunctionalInterface
public interface ClassFilter {

    boolean accept(Class<?> clazz);

    default boolean isNotNeed(Class<?> clazz) {
        return !accept(clazz);
    }

}
