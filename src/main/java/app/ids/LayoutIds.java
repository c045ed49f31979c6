package app.ids;

/**
 * Holds one public static int value; it is not final, so any code can reassign it.
 */
public abstract class LayoutIds {
    public static int layoutRes = 2130968694;
}
