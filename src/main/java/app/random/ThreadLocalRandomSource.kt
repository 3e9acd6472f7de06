/*
 * Supplies the calling thread's ThreadLocalRandom instance as the Random behind a RandomSource.
 */
package app.random

import app.platform.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource: RandomSource() {
    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
