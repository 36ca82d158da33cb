/*
 * Static argument checks that throw IllegalArgumentException; the private constructor stops
 * instantiation.
 */
package cn.com.seltevo.portal;

/**
 * Argument checks.
 */
public final class Asserts {

    private Asserts() {
    }

    public static void notNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("argument must not be null.");
        }
    }
}
