package de.hp.schoolmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
    @Test
    public void linkFillsFieldsAndUpCloses() {
        // NO_WRAP keeps the code free of line breaks so it can sit in the URI, and Δ (U+0394)
        // takes two UTF-8 bytes inside it.
        String code = Base64.encodeToString("school\u0394anna\u0394s3cret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("SchoolMarksLogin://" + code));
        // Checks that a manifest intent filter maps the custom scheme to the login screen.
        assertEquals(ActivityWebLogin.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);

        ActivityWebLogin activity = Robolectric.buildActivity(ActivityWebLogin.class, link).setup().get();
        assertEquals("school", ((TextView) activity.findViewById(res.IdRes.login_part_first)).getText().toString());
        assertEquals("anna", ((TextView) activity.findViewById(res.IdRes.login_part_second)).getText().toString());
        assertEquals("s3cret", ((TextView) activity.findViewById(res.IdRes.login_part_third)).getText().toString());

        // Only 25 characters of the code are kept, and then the first field stays empty instead of
        // showing part of the data.
        ActivityWebLogin cut = Robolectric.buildActivity(ActivityWebLogin.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("SchoolMarksLogin://" + code.substring(0, 25)))).setup().get();
        assertEquals("", ((TextView) cut.findViewById(res.IdRes.login_part_first)).getText().toString());

        // The action bar shows Up, and clicking home finishes the activity.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
