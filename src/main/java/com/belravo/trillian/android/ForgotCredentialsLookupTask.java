/*
 * Background step of the forgot-credentials flow: it checks the trimmed username's domain for a
 * service record, waits, then posts a ForgotCredentialsDialogTask to the UI thread. The fields
 * hold the enabled states ForgotLinkSpan saved, for the dialog task to restore.
 */
package com.belravo.trillian.android;

/*package private*/
final class ForgotCredentialsLookupTask implements Runnable
{
	final ForgotLinkSpan forgotLink;
	final boolean signInWasEnabled;
	final boolean usernameWasEnabled;

	/*package private*/ ForgotCredentialsLookupTask(ForgotLinkSpan link, boolean signInWasEnabled, boolean usernameWasEnabled)
	{
		this.forgotLink = link;
		this.signInWasEnabled = signInWasEnabled;
		this.usernameWasEnabled = usernameWasEnabled;
	}

	public void run()
	{
		ShortLoginScreen fragment = this.forgotLink.fragment;

		String username = fragment.getTrimmedUsername();
		String domain = StringUtils.extractDomain(username);
		// A domain with an IMPP media service record belongs to a domain user
		boolean hasDomain = (domain != null);
		// With no domain in the username the lookup is skipped and hasDomain stays false.
		if (hasDomain) {
			String serviceName = "_impp-media._tcp.".concat(domain);
			Object services = StringUtils.lookupServiceRecord(serviceName);
			hasDomain = (services != null);
		}

		// Blocks this worker thread for 3000 ms before the result is posted.
		StringUtils.pause(3000L);

		ActivityNavigator.ActivityTracker.runOnUiThread(new ForgotCredentialsDialogTask(this, hasDomain));
	}
}
