/*
 * Turns font data from a raw resource, an input stream or a content URI into read-only
 * memory-mapped ByteBuffers. A resource is first copied into a uniquely named file in the app
 * cache directory. That file is then mapped and deleted afterwards, whatever the outcome. A URI is
 * mapped straight from the file descriptor the content resolver opens. Failures come back as null
 * or false rather than as exceptions, and closeQuietly closes streams while swallowing their
 * IOException.
 */
package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public abstract class TypefaceCompatUtil {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException unused) {
            }
        }
    }

    /**
     * Returns null if no temp file can be made, the copy fails or the mapping fails. The finally
     * block deletes the temp file in every case, including after a successful map.
     */
    public static ByteBuffer mapResourceBuffer(Context context, Resources resources, int resourceId) {
        File tempFile = createTempFile(context);
        if (tempFile == null) {
            return null;
        }
        try {
            if (copyResourceToFile(tempFile, resources, resourceId)) {
                return mapFileBuffer(tempFile);
            }
            return null;
        } finally {
            tempFile.delete();
        }
    }

    /**
     * The resource stream is closed even if the copy throws. An unknown id makes openRawResource
     * throw Resources.NotFoundException rather than return false.
     */
    public static boolean copyResourceToFile(File file, Resources resources, int resourceId) {
        InputStream inputStream = null;
        try {
            inputStream = resources.openRawResource(resourceId);
            return copyStreamToFile(file, inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static boolean copyStreamToFile(File file, InputStream inputStream) {
        // Disk writes are allowed temporarily; the previous policy is restored afterwards.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            // Passing false truncates an existing file instead of appending to it.
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks and writes only the count read, so the last partial chunk is
            // not padded. read returns -1 at end of stream.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(outputStream);
            // The old policy is restored only after close, so the close is also covered by the
            // relaxed disk-write policy.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    private static ByteBuffer mapFileBuffer(File file) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            FileChannel channel = fileInputStream.getChannel();
            long size = channel.size();
            // Maps the whole file, from offset 0 to its size at this moment.
            ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Tries the names .font<pid>-<tid>-0 up to -99 in the cache directory. For example, pid 1234
     * and tid 5678 give ".font1234-5678-0" first. createNewFile returns false for a name that
     * exists, so the next index is tried. Returns null if there is no cache directory or all 100
     * attempts fail.
     */
    public static File createTempFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int attempt = 0; attempt < 100; attempt++) {
            File file = new File(cacheDir, prefix + attempt);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException unused) {
            }
        }
        return null;
    }

    /**
     * Opens the URI read-only, and the cancellation signal can abort the open. A null descriptor
     * or any IOException gives null. Try-with-resources closes the stream and the descriptor on
     * every return.
     */
    public static ByteBuffer mapUriBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (descriptor == null) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor())) {
                FileChannel channel = fileInputStream.getChannel();
                long size = channel.size();
                ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
                return buffer;
            }
        } catch (IOException e) {
            return null;
        }
    }
}
