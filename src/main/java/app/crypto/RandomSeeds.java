/*
 * Static accessor for the seed that SeededRandom chooses once.
 */
package app.crypto;

public abstract class RandomSeeds {

    public static long getSeed()
    {
        return SeededRandom.seed;
    }
}
