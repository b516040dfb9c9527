/**
 * isEnabled always returns false, so callers take the disabled path.
 */
public final class Flags {

    public static boolean isEnabled() {
        return false;
    }

}
