/*
 * Subclasses decide which java.util.Random instance callers receive from getRandom.
 */
package app.platform

import java.util.Random

/**
 * Where a caller gets its random number generator from.
 */
abstract class RandomSource {
    abstract fun getRandom(): Random
}
