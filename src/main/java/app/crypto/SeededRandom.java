/*
 * Gives repeatable bounded ints for a seed, plus one random seed per class load.
 */
package app.crypto;

import java.util.Random;

public final class SeededRandom {

    public static final int nextSeededInt(long seed, int boundary)
    {
        return new Random(seed).nextInt(boundary);
    }

    public static final long seed = new Random().nextLong();

}
