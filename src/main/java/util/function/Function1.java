/*
 * Declares a one-argument function type whose single method h maps P1 to R.
 */
package util.function;

public interface Function1<P1, R> extends kotlin.Function<R> {

    R h(P1 p1);
}
