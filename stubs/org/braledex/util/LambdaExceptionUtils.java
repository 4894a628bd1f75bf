/*
 * Stand-in for the access-management server's API (not the server itself): 
 * lets lambdas that throw checked exceptions serve as functions and consumers; the exception is
 * rethrown unchanged.
 */
package org.braledex.util;

import java.util.function.Consumer;
import java.util.function.Function;

public final class LambdaExceptionUtils {

    private LambdaExceptionUtils() {
    }

    @FunctionalInterface
    public interface ConsumerWithExceptions<T, E extends Exception> {
        void accept(T value) throws E;
    }

    @FunctionalInterface
    public interface FunctionWithExceptions<T, R, E extends Exception> {
        R apply(T value) throws E;
    }

    public static <T, E extends Exception> Consumer<T> rethrowConsumer(ConsumerWithExceptions<T, E> consumer)
            throws E {
        return value -> {
            try {
                consumer.accept(value);
            } catch (Exception e) {
                throwAsUnchecked(e);
            }
        };
    }

    public static <T, R, E extends Exception> Function<T, R> rethrowFunction(FunctionWithExceptions<T, R, E> function)
            throws E {
        return value -> {
            try {
                return function.apply(value);
            } catch (Exception e) {
                throwAsUnchecked(e);
                return null;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwAsUnchecked(Exception exception) throws E {
        throw (E) exception;
    }
}
