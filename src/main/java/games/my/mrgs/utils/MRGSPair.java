/*
 * Two values of any types in final public fields; either may be null.
 */
package games.my.mrgs.utils;

public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
