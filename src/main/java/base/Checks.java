package base;

public final class Checks {
    private Checks() {
    }

    /**
     * Returns the reference, or throws NullPointerException if it is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
