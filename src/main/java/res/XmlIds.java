/*
 * Aliases the preferences XML resource id from the app's R class.
 */
package res;

import de.hp.schoolmarks.R;

public abstract class XmlIds {
    public static final int preferences = R.xml.preferences;
}
