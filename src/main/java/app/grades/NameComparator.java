/*
 * Orders maps by their "name" entries using the default locale's Collator instead of raw character
 * order.
 */
package app.grades;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

class NameComparator implements Comparator {

    private final Collator collator = Collator.getInstance();

    public int compareNames(HashMap n1, HashMap n2) {
        return collator.compare(n1.get("name"), n2.get("name"));
    }

    // compare method of comparator
    @Override
    public int compare(Object o1, Object o2) {
        // Any argument that is not a HashMap makes this cast throw ClassCastException.
        HashMap n1 = (HashMap) o1;
        HashMap n2 = (HashMap) o2;
        return compareNames(n1, n2);
    }
}
