/*
 * Holds one public static int value, which any code can reassign.
 */
package app.ids;

public abstract class ViewIds {
    public static int colorRes = 2131165264;
}
