/*
 * Collects a username, a password and two options for signing in with an account, and offers a
 * button that opens RegisterScreen. On login the account is stored, or updated if one with that
 * name exists, and a save is scheduled. Sign-in then starts with the values typed into the form.
 */
package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belravo.trillian.android.AstraAccountsStorage.AstraAccount;

public class NewUserScreen extends ActivityBase
{
    private EditText usernameEdit_;
    private EditText passwordEdit_;
    private CheckBox saveAccountCheckbox_;
    private CheckBox signAsInvisibleCheckbox_;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.new_user_screen);
        
        Button login=(Button)findViewById(R.id.NewUserScreen_Button_Login);
        Button registerNewAccount=(Button)findViewById(R.id.NewUserScreen_Button_Register_New_Account);
        registerNewAccount.setOnClickListener(new OnClickListener(){
        	public void onClick(View v)
        	{
        		ActivityQueue.ShowActivity(RegisterScreen.class);
        	}
        });
        
        usernameEdit_=(EditText)findViewById(R.id.NewUserScreen_Edit_Username);
        passwordEdit_=(EditText)findViewById(R.id.NewUserScreen_Edit_Password);
        
        saveAccountCheckbox_=(CheckBox)findViewById(R.id.NewUserScreen_Check_SaveAccount);
        signAsInvisibleCheckbox_=(CheckBox)findViewById(R.id.NewUserScreen_Check_AsInvisible);
        
        login.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The name is trimmed but the password is kept as typed; if either is empty, the
				// tap does nothing.
				String name=usernameEdit_.getText().toString().trim();
				String pwd=passwordEdit_.getText().toString();
				if ((name.length()>0)&&(pwd.length()>0))
				{
					// Looking up by name first avoids adding a second entry for an account that is
					// already stored.
					AstraAccount aa=AstraAccountsStorage.getInstance().findAccount(name);
					if (aa==null)
					{
						AstraAccountsStorage.getInstance().addAccount(name,name,pwd,null,signAsInvisibleCheckbox_.isChecked(),saveAccountCheckbox_.isChecked(),false);
					}
					else
					{
						aa.setServerName(pwd);
						aa.SetSignAsInvisible(signAsInvisibleCheckbox_.isChecked());
					}
					// Runs after both branches, so an updated account is saved as well as a new
					// one.
					AstraAccountsStorage.getInstance().scheduleSave();
					
					TrillianApplication.GetTrillianAppInstance().AstraLogin(
							name,
							pwd,
							signAsInvisibleCheckbox_.isChecked(),
							false,
							null);
				}
			}
		});
	}
}
