/*
 * Holds one public static int value, which any code can reassign.
 */
package app.ids;

public abstract class StringIds {
    public static int textRes = 2131886296;
}
