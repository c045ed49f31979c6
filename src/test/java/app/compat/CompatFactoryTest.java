/*
 * Runs under Robolectric at SDK level 35 and checks that CompatFactory.create returns a
 * NetHttpTransport there.
 */
package app.compat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.api.client.http.javanet.NetHttpTransport;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CompatFactoryTest {
    @Test
    public void createPicksNetTransportOnSdk35() {
        assertTrue(CompatFactory.create() instanceof NetHttpTransport);
    }
}
