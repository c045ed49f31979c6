/*
 * Holds an Android AccountManager; null is rejected by checkNotNull, and the Context constructor
 * looks up that context's manager.
 */
package accounts;

import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.util.Preconditions;

public final class AccountStore
{
	private final AccountManager accountManager;

	public AccountStore(AccountManager accountManager)
	{
		this.accountManager = Preconditions.checkNotNull(accountManager);
	}

	public AccountStore(Context context) {
		this(AccountManager.get(context));
	}
}
