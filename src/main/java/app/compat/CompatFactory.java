/*
 * Picks an HTTP transport for the Google API client: the java.net-based one on Android SDK level 9
 * and above, and the Apache one on older levels.
 */
package app.compat;

import com.google.api.client.extensions.android.AndroidUtils;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

public abstract class CompatFactory {
    public static HttpTransport create() {
        if (AndroidUtils.isMinimumSdkLevel(9)) {
            return new NetHttpTransport();
        }
        return new ApacheHttpTransport();
    }
}
