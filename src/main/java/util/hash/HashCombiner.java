package util.hash;

public abstract class HashCombiner {

    public static int CombineHash(String str, int shift, int seed)
    {
        // Integer overflow wraps silently; a zero seed makes every result zero.
        int hash = (str.hashCode() + shift) * seed;
        return hash;
    }

}
