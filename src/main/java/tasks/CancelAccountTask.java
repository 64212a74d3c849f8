package tasks;

import com.belravo.trillian.android.AstraAccountsStorage;
import com.belravo.trillian.android.TrillianAPI;

/**
 * Cancels an account's sign-in off the UI thread (PasscodeActivity's "forgot passcode"): while the
 * account is still the one signing in, the sign-in is cancelled and the connection refreshed, as
 * AstraLoginCancelTask does; then the account's stored parts named by whatToSave (the
 * AstraAccountsStorage.saveAccounts bits) are written without the dropped session.
 */
public final class CancelAccountTask implements Runnable
{
	private final String accountName;
	private final int whatToSave;

	public CancelAccountTask(String accountName, int whatToSave)
	{
		this.accountName = accountName;
		this.whatToSave = whatToSave;
	}

	public void run()
	{
		if (accountName.equals(TrillianAPI.GetInstance().GetAstraAccountName()))
		{
			TrillianAPI.GetInstance().CancelAstraLogin();
			TrillianAPI.GetInstance().GetNetworkCommunicator().refresh();
		}
		AstraAccountsStorage.getInstance().saveAccount(whatToSave);
	}
}
