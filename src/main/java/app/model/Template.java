package app.model;

/**
 * A named template: the XML text of a saved subject.
 */
public class Template {
    private final String name;
    private final String content;

    public Template(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
