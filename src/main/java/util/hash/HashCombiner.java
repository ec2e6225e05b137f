/*
 * Computes (hashCode + shift) * seed; e.g. 5, 2, 3 gives 21.
 */
package util.hash;

public abstract class HashCombiner {

    public static int combineHash(String str, int shift, int seed)
    {
        return (str.hashCode() + shift) * seed;
    }

}
