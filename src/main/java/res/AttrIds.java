/*
 * Aliases the theme attribute id used for the navigation icon.
 */
package res;

import de.hp.schoolmarks.R;

public abstract class AttrIds {
    public static final int navigation_icon = R.attr.homeAsUpIndicator;
}
