/*
 * Marks a three-argument function type; it declares no methods of its own.
 */
package util.function;

public interface Function3<P1, P2, P3, R> extends kotlin.Function<R> {

}
