/**
 * Supplies fixed defaults: -1 as an invalid value and an empty string.
 */
public final class Defaults
{
    public static int getInvalidValue()
    {
        return -1;
    }

    public static String getEmptyText()
    {
        return "";
    }
}
