/*
 * Holds eleven public int constants, each named after its own value: 21322 through 21331 in
 * sequence, then 21337 after a gap.
 */
package app.codes;

public class ErrorCodes {
    public static final int CODE_21322 = 21322;
    public static final int CODE_21323 = 21323;
    public static final int CODE_21324 = 21324;
    public static final int CODE_21325 = 21325;
    public static final int CODE_21326 = 21326;
    public static final int CODE_21327 = 21327;
    public static final int CODE_21328 = 21328;
    public static final int CODE_21329 = 21329;
    public static final int CODE_21330 = 21330;
    public static final int CODE_21331 = 21331;
    public static final int CODE_21337 = 21337;
}
