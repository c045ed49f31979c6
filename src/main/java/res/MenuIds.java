/*
 * Aliases the mark list menu resource id from the app's R class.
 */
package res;

import de.hp.schoolmarks.R;

public abstract class MenuIds {
    public static final int mark_list = R.menu.mark_list;
}
