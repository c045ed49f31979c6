package app.compat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.compat.modern.ModernCompatImpl;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CompatFactoryTest {
    @Test
    public void createPicksModernImplOnSdk35() {
        assertTrue(CompatFactory.create() instanceof ModernCompatImpl);
    }
}
