/*
 * Aliases the raw HTML template resource under a camel-case name.
 */
package res;

import de.hp.schoolmarks.R;

public abstract class RawIds {
    public static final int htmlTemplate = R.raw.html_template;
}
