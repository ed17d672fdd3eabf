package rh;

/**
 * Stands in for the dependency-injection library's precondition check on a provided value.
 */
public final class b_2 {
    private b_2() {
    }

    public static <T> T c(T value) {
        if (value == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return value;
    }
}
