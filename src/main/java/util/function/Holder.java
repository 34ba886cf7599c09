/*
 * Declares a function type whose produce method takes no arguments and returns R.
 */
package util.function;

public interface Holder<R> extends kotlin.Function<R> {
    R produce();
}
