/*
 * Robolectric test of TypefaceCompatUtil's two mapping paths: a raw resource must map to bytes
 * that contain the template's placeholder, and a file Uri must map to exactly the bytes written to
 * that file.
 */
package app.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.hp.schoolmarks.R;

@RunWith(RobolectricTestRunner.class)
public class TypefaceCompatUtilTest {
    /**
     * Copies from the buffer's position up to its limit and advances the position to the limit, so
     * each buffer can be read this way only once.
     */
    private static byte[] bytesOf(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void mapsRawResourceAndFileUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        ByteBuffer resource = TypefaceCompatUtil.mapResourceBuffer(
                context, context.getResources(), R.raw.html_template);
        // Checks for a marker in the text rather than exact bytes, so the template's other content
        // may change.
        assertTrue(new String(bytesOf(resource), StandardCharsets.UTF_8).contains("{CONTENT}"));

        byte[] data = {1, 2, 3, 4, 5};
        // The file goes in the app's cache directory so that the file Uri points to a real,
        // readable file.
        File file = new File(context.getCacheDir(), "font.bin");
        Files.write(file.toPath(), data);
        ByteBuffer mapped = TypefaceCompatUtil.mapUriBuffer(context, null, Uri.fromFile(file));
        assertArrayEquals(data, bytesOf(mapped));
    }
}
