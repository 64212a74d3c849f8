package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belravo.trillian.android.AstraAccountsStorage.AstraAccount;

/**
 * Edits a stored account from LoginScreen: its saved password and whether it signs in as
 * invisible (the values NewUserScreen stores for a known account). The name stays as it is.
 */
public class EditUserScreen extends ActivityBase
{
	private static AstraAccount account_;

	private EditText passwordEdit_;
	private CheckBox signAsInvisibleCheckbox_;

	public static final void Display(AstraAccount aa, boolean isMainActivity)
	{
		account_=aa;
		ActivityQueue.ShowActivity(EditUserScreen.class, isMainActivity, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final AstraAccount aa=account_;
		if (aa==null)
		{
			finish();
			return;
		}
		setContentView(R.layout.edit_user_screen);

		((TextView)findViewById(R.id.EditUserScreen_Label_Username)).setText(aa.GetName());
		passwordEdit_=(EditText)findViewById(R.id.EditUserScreen_Edit_Password);
		signAsInvisibleCheckbox_=(CheckBox)findViewById(R.id.EditUserScreen_Check_AsInvisible);
		passwordEdit_.setText(aa.GetPassword());
		signAsInvisibleCheckbox_.setChecked(aa.GetSignAsInvisible());

		Button save=(Button)findViewById(R.id.EditUserScreen_Button_Save);
		save.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// As in NewUserScreen, an empty password is not taken.
				String pwd=passwordEdit_.getText().toString();
				if (pwd.length()>0)
				{
					aa.setPassword(pwd);
					aa.SetSignAsInvisible(signAsInvisibleCheckbox_.isChecked());
					AstraAccountsStorage.getInstance().scheduleSave();
					AstraAccountsStorage.notifyAccountUpdated(aa);
					finish();
				}
			}
		});
	}
}
