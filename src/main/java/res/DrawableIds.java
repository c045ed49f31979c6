/*
 * Constant aliases for the two item icon drawable resource ids.
 */
package res;

import de.hp.schoolmarks.R;

public abstract class DrawableIds {
    public static final int item_icon = R.drawable.item_icon;
    public static final int item_icon_alternate = R.drawable.item_icon_alternate;
}
