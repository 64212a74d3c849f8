/*
 * Runnable that logs off Astra when logged in and otherwise cancels a pending login, then
 * refreshes the network communicator in either case.
 */
package com.belravo.trillian.android;

final class AstraLoginToggleTask implements Runnable
{

	AstraLoginToggleTask()
	{
	}

	public void run()
	{
		if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
			TrillianAPI.GetInstance().AstraLogoff();
		} else {
			TrillianAPI.GetInstance().CancelAstraLogin();
		}

		TrillianAPI.GetInstance().GetNetworkCommunicator().refresh();
	}
}
