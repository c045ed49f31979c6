/*
 * Holds four public static int values; none is final, so any code can reassign them.
 */
package app.ids;

public abstract class ItemIds {
    public static int firstId = 2131099687;
    public static int secondId = 2131099688;
    public static int thirdId = 2131099689;
    public static int fourthId = 2131099690;
}
