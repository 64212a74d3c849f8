/*
 * Runnable that cancels the Astra login, then refreshes the network communicator so the change is
 * picked up.
 */
package com.belravo.trillian.android;

final class AstraLoginCancelTask implements Runnable
{

	AstraLoginCancelTask()
	{
	}

	public void run()
	{
		TrillianAPI.GetInstance().CancelAstraLogin();
		TrillianAPI.GetInstance().GetNetworkCommunicator().refresh();
	}
}
