/*
 * Immutable pair of a title and items, both stored as untyped Objects.
 */
package app.grades;

public class TitledItems {
    public final Object title, items;

    public TitledItems(Object title, Object items) {
        this.title = title;
        this.items = items;
    }
}
