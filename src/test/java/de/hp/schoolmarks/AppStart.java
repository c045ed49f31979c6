package de.hp.schoolmarks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens ActivityMain from the launcher with the stored data taken from
 * the file named by -Ddata (none: a fresh install) and writes a picture of its screen to -Dscreen.
 * Cloud backups go to the local Drive replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainTest.prefs().edit().putString("drive_root_url", new drive.LocalDriveServer().start()).commit();
        String data = System.getProperty("data", "");
        ActivityMain activity = MainTest.start(data.isEmpty() ? null : new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
