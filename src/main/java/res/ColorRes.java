/*
 * Constant aliases for two colour resource ids from the app's R class.
 */
package res;

import de.hp.schoolmarks.R;

public abstract class ColorRes {
    public static final int status_bar = R.color.status_bar;
    public static final int system_bar = R.color.system_bar;
}
