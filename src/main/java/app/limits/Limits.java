/*
 * Holds one constant, MAX_SIZE, equal to 50 × 1024 = 51200.
 */
package app.limits;

public final class Limits {

    public static final int MAX_SIZE = 50 * 1024;
}
