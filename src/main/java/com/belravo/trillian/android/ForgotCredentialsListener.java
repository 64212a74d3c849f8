package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * The forgot-credentials choice: position 0 asks for the username and email and has the password
 * mailed (ShortLoginScreen.sendEmailCredentials), position 1 asks for the email and has the
 * username mailed (ShortLoginScreen.sendUsernameCheck).
 */
final class ForgotCredentialsListener implements DialogInterface.OnClickListener
{
	private final ShortLoginScreen fragment;

	/*package private*/ ForgotCredentialsListener(ShortLoginScreen fragment)
	{
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialogInterface, int which)
	{
		final ShortLoginScreen fragment = this.fragment;
		if (which == 0) {
			ActivityQueue.getInstance().requestDialog(ShortLoginScreen.credentialsDialogId, new ActivityQueue.DialogFactory() {
				public Dialog createDialog(int requestCode, Activity activity, ActivityQueue.DismissListenerHolder holder) {
					DialogUtils.InputDialogBuilder builder = DialogUtils.createInputDialog(activity, null, ThemeResources2.getInstance().getString2(ResourceIds4.submit), activity.getResources().getText(ResourceIds4.cancel), new DialogUtils.Validator() {
						public boolean validate(DialogInterface dialogInterface) {
							Dialog inputDialog = (Dialog)dialogInterface;
							// Field 0 is the account name, field 1 the email (the addField order below).
							String email = DialogUtils.getInputTextAt(inputDialog, 1);
							String accountName = DialogUtils.getInputTextAt(inputDialog, 0);
							// The email needs an '@' and a '.' somewhere.
							if (email != null && email.indexOf('@') >= 0 && email.indexOf('.') >= 0) {
								if (accountName != null && accountName.length() > 0) {
									fragment.sendEmailCredentials(email, accountName);
									return true;
								}
								ActivityQueue.showDialog(ResourceIds4.username_required_error);
								return false;
							}
							ActivityQueue.showDialog(ResourceIds4.invalid_email_error);
							return false;
						}
					}, null);
					Dialog dialog = builder.addField(ThemeResources2.getInstance().getString2(ResourceIds4.username_field_label), "").addField(ThemeResources2.getInstance().getString2(ResourceIds4.email_field_label), "").show();
					builder.getFieldAt(0).setInputType(524385);
					builder.getFieldAt(1).setInputType(33);
					return dialog;
				}
			}, null);
		} else if (which == 1) {
			ActivityQueue.getInstance().requestDialog(ShortLoginScreen.usernameDialogId, new ActivityQueue.DialogFactory() {
				public Dialog createDialog(int requestCode, Activity activity, ActivityQueue.DismissListenerHolder holder) {
					DialogUtils.InputDialogBuilder builder = DialogUtils.createInputDialog(activity, null, ThemeResources2.getInstance().getString2(ResourceIds4.submit), activity.getResources().getText(ResourceIds4.cancel), new DialogUtils.Validator() {
						public boolean validate(DialogInterface dialogInterface) {
							String email = DialogUtils.getInputTextAt((Dialog)dialogInterface, 0);
							if (email != null && email.indexOf('@') >= 0 && email.indexOf('.') >= 0) {
								fragment.sendUsernameCheck(email);
								return true;
							}
							ActivityQueue.showDialog(ResourceIds4.invalid_email_error);
							return false;
						}
					}, null);
					Dialog dialog = builder.addField(ThemeResources2.getInstance().getString2(ResourceIds4.email_field_label), "").show();
					builder.getFieldAt(0).setInputType(33);
					return dialog;
				}
			}, null);
		}
	}
}
