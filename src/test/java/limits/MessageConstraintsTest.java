/*
 * Checks that the builder keeps the given line-length and header-count limits, and that DEFAULT
 * reports -1 for both, which the test name reads as unlimited.
 */
package limits;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageConstraintsTest {
    @Test
    public void builderSetsLimitsAndDefaultIsUnlimited() {
        MessageConstraints constraints = MessageConstraints.builder()
                .setMaxLineLength(80)
                .setMaxHeaderCount(10)
                .build();
        assertEquals(80, constraints.getMaxLineLength());
        assertEquals(10, constraints.getMaxHeaderCount());

        assertEquals(-1, MessageConstraints.DEFAULT.getMaxLineLength());
        assertEquals(-1, MessageConstraints.DEFAULT.getMaxHeaderCount());
    }
}
