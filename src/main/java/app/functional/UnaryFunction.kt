/*
 * One-argument function type, usable with lambdas and called with ().
 */
package app.functional

fun interface UnaryFunction<P1, R> : Function<R> {
    operator fun invoke(value: P1): R
}
