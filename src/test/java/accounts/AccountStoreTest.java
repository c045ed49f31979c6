/*
 * Robolectric tests check that AccountStore's constructor throws NullPointerException for a null
 * AccountManager and accepts both a manager and a context.
 */
package accounts;

import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    @Test(expected = NullPointerException.class)
    public void rejectsNullManager() {
        new AccountStore((AccountManager) null);
    }

    @Test
    public void acceptsManagerOfContext() {
        Context context = RuntimeEnvironment.getApplication();
        new AccountStore(AccountManager.get(context));
        // Both constructor forms pass as long as they do not throw; nothing else is asserted.
        new AccountStore(context);
    }
}
