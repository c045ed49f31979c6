package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.model.Template;

/**
 * Keeps templates on the device in the "templates" preferences, content under the template name.
 * A template saved under an existing name replaces it.
 */
public class TemplateStore {
    private final SharedPreferences preferences;

    public TemplateStore(Context context) {
        this.preferences = context.getSharedPreferences("templates", Context.MODE_PRIVATE);
    }

    /**
     * Sorted by name.
     */
    public List getTemplates() {
        List templates = new ArrayList();
        for (Map.Entry entry : new TreeMap<String, Object>(preferences.getAll()).entrySet()) {
            templates.add(new Template((String) entry.getKey(), (String) entry.getValue()));
        }
        return templates;
    }

    public void addTemplate(Template template) {
        preferences.edit().putString(template.getName(), template.getContent()).apply();
    }

    public void deleteTemplate(Template template) {
        preferences.edit().remove(template.getName()).apply();
    }
}
