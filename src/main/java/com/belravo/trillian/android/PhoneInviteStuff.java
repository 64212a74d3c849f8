/*
 * Sends a batch of phone numbers to a web invite endpoint and shows a modal progress dialog while
 * the request runs; a helper turns phone numbers into a plus-prefixed international form.
 * InvitePhoneAction takes one pooled connection on first use, keeps it in sendConn_ for all later
 * calls, posts the request, then shows the dialog. The dialog builder stores its id in
 * dialogSendingDataID_, which the response handler uses to close it. The dialog's Cancel button
 * cancels the current request on that same shared connection.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

public class PhoneInviteStuff
{
  private static final int DIALOG_SENDING_ID = ActivityQueue.BuildUniqueDialogID();
  private static int dialogSendingDataID_;
  private static ConnectionThread sendConn_;
  
  /**
   * Strips spaces, dashes and parentheses, applies a rule for ru or us, then adds the country code
   * and a plus if missing. Example with "ru" and code "+7": "8 (912) 345-67-89" becomes
   * "89123456789", loses the leading 8, and ends as "+79123456789".
   */
  public static String NormalizePhoneNumber(String counryCode, String countryName, String phoneNumber)
  {
    if ((phoneNumber == null) || (phoneNumber.length() <= 0)) {
      return phoneNumber;
    }
    if (counryCode == null) {
      counryCode = PhoneCountryCodeList.GetDeviceSIMCountryCode();
    }
    // With no code from the caller or the SIM lookup, the prefix is empty and only a plus is
    // added.
    if (counryCode == null) {
      counryCode = "";
    }
    if (countryName == null) {
      countryName = PhoneCountryCodeList.GetDeviceCountryName();
    }
    String str = phoneNumber.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
    if (Utils.strEqualIgnoreCase(countryName, "ru"))
    {
      if (str.startsWith("8")) {
        str = str.substring(1);
      }
    }
    else if (Utils.strEqualIgnoreCase(countryName, "us")) {
      // "1-555-123-4567" becomes "+15551234567", so the country code step below is skipped.
      if (str.startsWith("1")) {
        str = "+" + str;
      }
    }
    if (!str.startsWith("+")) {
      str = counryCode + str;
    }
    // Covers a country code given without a plus: code "7" turns "912..." into "7912..." and then
    // "+7912...".
    if (!str.startsWith("+")) {
      str = "+" + str;
    }
    return str.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
  }
  
  /**
   * Any throwable from closing is swallowed so the response handler still reaches its alert.
   */
  private static final void CloseSendingDataDialog()
  {
    try
    {
      ActivityQueue.GetInstance().CloseDialog(dialogSendingDataID_);
      return;
    }
    catch (Throwable localThrowable) {}
  }
  
  private static void Init()
  {
    if (sendConn_ == null) {
      sendConn_ = ConnectionThreadPool.GetInstance().GetConnection();
    }
  }
  
  /**
   * Only each entry's phone is sent; nicknames are not. Every number gets a trailing comma, so
   * "+1555" and "+7912" give "+1555,+7912,", and the list is URL-encoded as one form value; an
   * empty vector sends an empty value.
   */
  public static void InvitePhoneAction(Vector<PhoneEntry> phones, final Runnable runOnSuccess)
  {
    Init();
    // Init must run first so sendConn_ is non-null here.
    sendConn_.Resume();
    StringBuilder localStringBuilder = new StringBuilder().append("au=").append(Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetAstraAccountName())).append("&ap=").append(Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetAstraAccountPassword())).append("&v=" + Utils.ConvertToURLEncoding(ResourcesStuff.GetInstance().GetApplicationVersionName())).append("&p=" + Utils.ConvertToURLEncoding("Android")).append("&c=Trillian").append("&pn=");
    StringBuilder localStringBuilder2 = new StringBuilder();
    int i = phones.size();
    int j = 0;
    while (true)
    {
      if (j >= i)
      {
        sendConn_.SendRequest(localStringBuilder.append(Utils.ConvertToURLEncoding(localStringBuilder2.toString())).toString(), new ConnectionThreadDefaultHandler()
        {
          private int triesCount_ = 0;
          
          @Override
          public boolean OnResponseData(ConnectionThread sender, int resultCode, Object data, String resultStr, Vector<String> headers, InputStream in)
          {
            try
            {
              PhoneInviteStuff.CloseSendingDataDialog();
              // A non-200 status or a body without "success" in any letter case shows an alert and
              // skips runOnSuccess.
              if (resultCode != 200)
              {
                ActivityQueue.ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__Server_error));
                return true;
              }
              if ((resultStr == null) || (!resultStr.toLowerCase(Locale.US).contains("success")))
              {
                ActivityQueue.ShowAlertDialog(R.string.TEXT__PhoneInviteStuff__Alert__Internal_error);
                return true;
              }
            }
            catch (Throwable localThrowable2)
            {
              ActivityQueue.ShowAlertDialog(R.string.TEXT__PhoneInviteStuff__Alert__Internal_error);
              LogFile.GetInstance().Write("PhoneInviteStuff.InvitePhone.OnResponseData Exception: Error during processing of response. What(): " + localThrowable2.toString());
              return true;
            }
            try
            {
              // Runs only after both checks pass; a throwable from the callback is ignored.
              Runnable localRunnable = runOnSuccess;
              if (localRunnable != null) {
                runOnSuccess.run();
              }
            }
            catch (Throwable localThrowable1) {}
            return true;
          }
          
          @Override
          public boolean OnResponseException(ConnectionThread sender, Object data, Object exception)
          {
            LogFile.GetInstance().Write("PhoneInviteStuff.InvitePhoneAction.OnResponseException(): exception = " + exception.toString());
            // The count lives in this handler, which is new for each call. The first four
            // exceptions return false and leave the dialog open; the fifth closes it, shows the
            // server-error alert and returns true.
            int tries = 1 + this.triesCount_;
            this.triesCount_ = tries;
            if (tries < 5) {
              return false;
            }
            PhoneInviteStuff.CloseSendingDataDialog();
            ActivityQueue.ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__Server_error));
            return true;
          }
        }, "https://www.trillian.im/api/user/0.1/index.php/invite", "POST");
        ShowSendingDataDialog();
        return;
      }
      PhoneEntry localPhoneEntry = phones.elementAt(j);
      localStringBuilder2.append(localPhoneEntry.phone);
      localStringBuilder2.append(",");
      j += 1;
    }
  }
  
  private static final void ShowSendingDataDialog()
  {
    ActivityQueue.GetInstance().ShowDialog(DIALOG_SENDING_ID, new ActivityQueue.DialogBuilder()
    {
      @Override
      public Dialog Create(int dialogId, Activity activity, ActivityQueue.ExtendedDialogBuilderData builderData)
      {
        // Saves the id the queue assigned so CloseSendingDataDialog can close this dialog.
        PhoneInviteStuff.dialogSendingDataID_ = dialogId;
        ProgressDialog localProgressDialog = new ProgressDialog(activity);
        localProgressDialog.setIndeterminate(true);
        // The back key cannot dismiss it; the negative button (-2), labelled Cancel, does, and
        // also stops the request.
        localProgressDialog.setCancelable(false);
        localProgressDialog.setMessage(TrillianApplication.GetTrillianAppInstance().getResources().getText(R.string.TEXT__PhoneInviteStuff__Dialog__Sending));
        localProgressDialog.setButton(-2, TrillianApplication.GetTrillianAppInstance().getResources().getText(R.string.TEXT__Button__Cancel), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            dialogInterface.cancel();
            try
            {
              // Failures while cancelling are ignored.
              PhoneInviteStuff.sendConn_.CancelCurrentSendingRequest(PhoneInviteStuff.sendConn_.GetSendingRequestData());
              return;
            }
            catch (Throwable localThrowable) {}
          }
        });
        return localProgressDialog;
      }
    }, null);
  }
  
  public static class PhoneEntry
  {
    String nickname;
    String phone;
    
    public PhoneEntry(String phone, String nickname)
    {
      this.phone = phone;
      this.nickname = nickname;
    }
  }
}
