/*
 * Runs a multi-step avatar-picking flow whose state sits entirely in static fields, so one flow at
 * a time can be tracked. SetUpRequestFlow seeds the output size and any existing avatar bytes;
 * RequestForImage shows an options dialog (capture, browse, and optionally edit or delete). The
 * host activity must forward its results to onActivityResultCall, which sends a picked or captured
 * image into CropImage and, once cropping returns, PNG-encodes the bitmap and passes it to the
 * registered listener. ReleaseRequestFlow clears and recycles everything when the caller is done.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;

import com.belravo.trillian.android.crop.CropImage;

import java.util.Vector;

/**
 * Helper class for allowing a user to pick an image from device (camera or gallery).
 *
 */
public class PickImageHelper {

    /**
     * Called with PNG bytes and the cropped bitmap after a crop, and with null bytes and a null
     * bitmap when the user deletes the avatar or the crop returns no bitmap.
     */
    public interface EventListener {
        public void OnImageReceived(byte[] data, Bitmap bitmap);
    }

    /**
     * A single static listener; each SetEventListener call replaces the previous one, and nothing
     * is delivered while it is null.
     */
    private static EventListener eventListener_ = null;
    public static void SetEventListener(final EventListener _eventListener)
    {
        eventListener_ = _eventListener;
    }

    /**
     * Request codes generated once at class load; onActivityResultCall uses them to tell a pick or
     * capture result from a crop result.
     */
    private static int ACTION_GET_IMAGE   = ActivityBaseStuff.GenerateActivityIntentRequestCode();
    private static int ACTION_CROP_IMAGE   = ActivityBaseStuff.GenerateActivityIntentRequestCode();
    /**
     * Dialog IDs let ActivityQueue close or replace the loading and options dialogs by identity.
     */
    private static int dialogLoadingID_ = ActivityQueue.BuildUniqueDialogID();
    private static int dialogImageOptionsID_ = ActivityQueue.BuildUniqueDialogID();

    /**
     * Maps each options-dialog row to its string resource ID, because the edit and delete rows are
     * optional; e.g. with avatar data but no original image the rows are TakePhoto, BrowsePhoto,
     * DeletePhoto, so row 2 resolves to delete.
     */
    private static Vector<Integer> imageOptionsDialogList_ = new Vector<Integer>(5);

    // These are the variables used throughout the flow
    static int avatarSize_ = 128;
    /**
     * MediaStore row created for a camera capture; it is the fallback source when the capture
     * result carries no data URI, and it is deleted on any non-OK result.
     */
    private static Uri takenImageUri_ = null;
    private static byte[] resAvatarData_ = null;
    /**
     * The image currently sent to the cropper; after a crop that returns a bitmap it becomes
     * origImageUri_ so Edit can re-crop the same source.
     */
    private static Uri requestImageUri_ = null;
    private static Bitmap requestImageBmp_ = null;
    /**
     * Source of the last successful crop; when either field is set, the options dialog offers
     * Edit.
     */
    private static Uri origImageUri_ = null;
    private static Bitmap origImageBmp_ = null;

    /**
     * Starts a new flow: stores the target square size and the current avatar bytes, and recycles
     * any bitmaps left from a previous flow; any Throwable is swallowed.
     */
    public static void SetUpRequestFlow(final int newContentSize, byte[] avatarData) {
        try {
            avatarSize_ = newContentSize;
            resAvatarData_ = avatarData;
            // A null or zero-length array is stored as null, so the Delete row appears only when
            // real avatar bytes exist.
            resAvatarData_ = ((resAvatarData_ == null) || (resAvatarData_.length <= 0)) ? null : resAvatarData_;
            takenImageUri_ = null;
            origImageUri_ = null;
            if (origImageBmp_ != null) {
                origImageBmp_.recycle();
            }
            origImageBmp_ = null;
            requestImageUri_ = null;
            if (requestImageBmp_ != null) {
                requestImageBmp_.recycle();
            }
            requestImageBmp_ = null;
        } catch (final Throwable _ex) {
        }
    }

    /**
     * Builds the visible labels and imageOptionsDialogList_ in the same order so that a clicked
     * position maps to its action.
     */
    public static void RequestForImage(final Activity context)
    {
        imageOptionsDialogList_.clear();
        // Take photo
        final Vector<String> stringList = new Vector<String>(5);
        stringList.add(ResourcesStuff.GetInstance().GetString(R.string.TEXT__Button__TakePhoto));
        imageOptionsDialogList_.add(Integer.valueOf(R.string.TEXT__Button__TakePhoto));
        // Browse for photo
        stringList.add(ResourcesStuff.GetInstance().GetString(R.string.TEXT__Button__BrowsePhoto));
        imageOptionsDialogList_.add(Integer.valueOf(R.string.TEXT__Button__BrowsePhoto));
        // Add edit option?
        if ((origImageUri_ != null) || (origImageBmp_ != null)) {
            stringList.add(ResourcesStuff.GetInstance().GetString(R.string.TEXT__Button__EditPhoto));
            imageOptionsDialogList_.add(Integer.valueOf(R.string.TEXT__Button__EditPhoto));
        }
        // Add delete photo?
        if (resAvatarData_ != null) {
            stringList.add(ResourcesStuff.GetInstance().GetString(R.string.TEXT__Button__DeletePhoto));
            imageOptionsDialogList_.add(Integer.valueOf(R.string.TEXT__Button__DeletePhoto));
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, stringList.toArray(new String[0]));
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positions 0 and 1 are always capture and browse, since those rows are added
                // first every time.
                if (which == 0)
                {
                    {
                        // Permissions are chosen by API level (media-specific read permissions
                        // from 33 on, external-storage permissions before), always with CAMERA;
                        // the capture steps are handed to RequestAppPermissions as a Runnable.
                        String[] permissions = null;
                        if (Build.VERSION.SDK_INT >= 33) {
                            permissions = new String[] {android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.CAMERA};
                        } else {
                            permissions = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};
                        }
                        ActivityBaseStuff.RequestAppPermissions(context, permissions, PERMISSIONS_REQUEST_ID, new Runnable() {
                            @Override
                            public void run() {
                                // create Intent to take a picture and return control to the calling application
                                final ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "Camera photo");
                                values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                                // Display name is the current time as month-day-year
                                // hour(1-24):minute:second, passed through Utils.FixFileName.
                                values.put(MediaStore.Images.Media.DISPLAY_NAME, Utils.FixFileName(DateFormat.format("MM-dd-yy kk:mm:ss", System.currentTimeMillis()).toString()));
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                // Inserts an empty image row whose URI is given to the camera app
                                // as EXTRA_OUTPUT, so the photo is written there.
                                takenImageUri_ = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, takenImageUri_);
                                intent.putExtra("android.intent.extra.videoQuality", 1); // 0 = low quality, 1 = high quality

                                // Lets ensure pin timeout period will cover the current user activity.
                                PasscodeScreen.SetLongTimeoutForPinRequest();
                                // The passcode and local-history timeouts are lengthened before
                                // every launch of an outside activity in this class, so the time
                                // spent away from the app is covered.
                                TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();
                                context.startActivityForResult(intent, ACTION_GET_IMAGE);
                                ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
                            }
                        }, null);
                    }
                }
                else if (which == 1)
                {
                    // to take a photo from the library
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Lets ensure pin timeout period will cover the current user activity.
                    PasscodeScreen.SetLongTimeoutForPinRequest();
                    TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();
                    // Wraps the ACTION_GET_CONTENT intent for any image type in a chooser; its
                    // result also arrives under ACTION_GET_IMAGE.
                    context.startActivityForResult(Intent.createChooser(intent, ResourcesStuff.GetInstance().GetString(R.string.TEXT__Intent_Chooser__Select_Picture)), ACTION_GET_IMAGE);
                    ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
                }
                else if (imageOptionsDialogList_.elementAt(which).intValue() == R.string.TEXT__Button__EditPhoto)
                {
                    // To edit the photo
                    final Intent intent = new Intent(context, CropImage.class);
                    // Crop extras ask for a square avatarSize_ by avatarSize_ output with a 1:1
                    // aspect, scaled, with the bitmap returned in the result's "data" extra, which
                    // onActivityResultCall reads.
                    final int szx = avatarSize_;
                    final int szy = avatarSize_;
                    intent.putExtra("noFaceDetection", false);
                    intent.putExtra("outputX", szx);
                    intent.putExtra("outputY", szy);
                    intent.putExtra("aspectX", szx);
                    intent.putExtra("aspectY", szy);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", true);
                    // Prefers the stored source URI; only when it is null is the stored bitmap
                    // passed as the "data" extra.
                    if (origImageUri_ != null) {
                        intent.setDataAndType(origImageUri_, "image/*");
                    } else
                    {
                        intent.putExtra("data", origImageBmp_);
                    }
                    // Lets ensure pin timeout period will cover the current user activity.
                    PasscodeScreen.SetLongTimeoutForPinRequest();
                    TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();
                    context.startActivityForResult(intent, ACTION_CROP_IMAGE);
                    ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
                }
                else if (imageOptionsDialogList_.elementAt(which).intValue() == R.string.TEXT__Button__DeletePhoto)
                {
                    // For now just removing the avatar data in a simple manner.
                    resAvatarData_ = null;
                    // Delete clears the avatar bytes and the original image, then reports null
                    // bytes to the listener; the request fields are left as they are.
                    origImageUri_ = null;
                    if (origImageBmp_ != null) {
                        origImageBmp_.recycle();
                    }
                    origImageBmp_ = null;
                    // Listener failures are swallowed so the dialog is still dismissed below.
                    try {
                        if (eventListener_ != null) {
                            eventListener_.OnImageReceived(resAvatarData_, null);
                        }
                    } catch (final Throwable _ex2) {
                    }
                }
                // Reached for every choice, so the dialog closes whichever row was tapped.
                dialog.dismiss();
            }
        };
        // Closing the ID first ensures a repeated call replaces, rather than stacks, the options
        // dialog.
        ActivityQueue.GetInstance().CloseDialog(dialogImageOptionsID_);
        ActivityQueue.GetInstance().ShowDialog(dialogImageOptionsID_, new ActivityQueue.DialogBuilder() {
            public Dialog Create(int thisDialogID, Activity activity, ActivityQueue.ExtendedDialogBuilderData extData) {
                // The dialog is built from the adapter and click listener prepared above, with the
                // set-avatar title.
                return CustomDialog.Create(activity, ResourcesStuff.GetInstance().GetString(R.string.TEXT__SetStatusActivity__Dialog__SetAvatar_Title), adapter, listener, null, null, null, null, null, null);
            }
        }, null);
    }

    /**
     * Same reset as SetUpRequestFlow but also drops the avatar bytes; avatarSize_ keeps its last
     * value.
     */
    public static void ReleaseRequestFlow() {
        try {
            resAvatarData_ = null;
            takenImageUri_ = null;
            origImageUri_ = null;
            if (origImageBmp_ != null) {
                origImageBmp_.recycle();
            }
            origImageBmp_ = null;
            requestImageUri_ = null;
            if (requestImageBmp_ != null) {
                requestImageBmp_.recycle();
            }
            requestImageBmp_ = null;
        } catch (final Throwable _ex) {
        }
    }

    /**
     * Only RESULT_OK results are routed by request code; every other result code is treated as a
     * cancel.
     */
    public static void onActivityResultCall(final Activity activity, final int requestCode, final int resultCode, final Intent data)
    {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTION_GET_IMAGE) {
                try {
                    Uri selectedImage = null;
                    // A data URI (gallery or a camera app that returns one) wins; otherwise the
                    // inserted capture URI is used; with neither, nothing happens.
                    if ((data != null) && (data.getData() != null)) {
                        selectedImage = data.getData();
                    }
                    else if (takenImageUri_ != null) {
                        selectedImage = takenImageUri_;
                    }
                    else
                    {
                        return;
                    }

                    // requestImageBmp_ is reset so that a later successful crop records only this
                    // URI as the original source.
                    requestImageUri_ = selectedImage;
                    requestImageBmp_ = null;

                    // Have the crop image handle it.
                    final Intent intent = new Intent(activity, CropImage.class);
                    final int szx = avatarSize_;
                    final int szy = avatarSize_;
                    intent.putExtra("noFaceDetection", false);
                    intent.putExtra("outputX", szx);
                    intent.putExtra("outputY", szx);
                    intent.putExtra("aspectX", szx);
                    intent.putExtra("aspectY", szy);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", true);
                    intent.setDataAndType(selectedImage, "image/*");
                    // Lets ensure pin timeout period will cover the current user activity.
                    PasscodeScreen.SetLongTimeoutForPinRequest();
                    TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();
                    activity.startActivityForResult(intent, ACTION_CROP_IMAGE);
                    ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
                } catch (final Throwable _ex) {

                }
            } else if (requestCode == ACTION_CROP_IMAGE) {
                // resAvatarData_ is cleared first; if the result intent or its extras are null,
                // the exception is caught and the listener is not called, leaving no avatar bytes.
                try {
                    // The user just cropped the image, now lets convert for them.
                    resAvatarData_ = null;
                    Bitmap finalBmp = data.getExtras().getParcelable("data");
                    if (finalBmp != null) {
                        // Promotes the cropped source to the original so a later Edit re-crops it.
                        origImageUri_ = requestImageUri_;
                        origImageBmp_ = requestImageBmp_;
                        // Encoded as PNG; these are the bytes later offered for deletion and
                        // passed to the listener.
                        resAvatarData_ = Utils.EncodeBitmap(finalBmp, Utils.IMAGE_FORMAT_PNG);
                    }
                    if (eventListener_ != null) {
                        eventListener_.OnImageReceived(resAvatarData_, finalBmp);
                    }
                } catch (final Throwable _ex) {

                }
            }
        } else {
            // The user must have canceled the request.
            try {
                // Deletes the placeholder capture row; since takenImageUri_ is not cleared after a
                // successful capture, cancelling the following crop also removes that captured
                // photo's row.
                if (takenImageUri_ != null) {
                    activity.getContentResolver().delete(takenImageUri_, null, null);
                }
            } catch (final Throwable _ex) {

            }
            // Cleared even when the delete fails, so a later pick cannot fall back to a stale
            // capture URI.
            takenImageUri_ = null;
            requestImageUri_ = null;
        }
    }

    /**
     * Shows a cancelable, indeterminate progress dialog under dialogLoadingID_; cancelling runs
     * onCancelCallback, and failures in either step are swallowed.
     */
    private static final void ShowLoadingAlert(final Runnable onCancelCallback) {
        try {
            ActivityQueue.GetInstance().ShowDialog(dialogLoadingID_, new ActivityQueue.DialogBuilder() {
                public Dialog Create(int thisDialogID, Activity activity, ActivityQueue.ExtendedDialogBuilderData extData) {
                    ProgressDialog progDialog = new ProgressDialog(activity);
                    progDialog.setIndeterminate(true);
                    progDialog.setCancelable(true);
                    progDialog.setMessage(ResourcesStuff.GetInstance().GetString(R.string.TEXT__Dialog__Loading__Text));
                    progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            try {
                                if (onCancelCallback != null) {
                                    onCancelCallback.run();
                                }
                            } catch (Throwable _e) {
                            }
                        }
                    });
                    return progDialog;
                }
            }, null);
        } catch (Throwable _e) {
        }
    }

    /**
     * Closes the loading dialog by ID, swallowing any failure.
     */
    private static final void CloseLoadingAlert() {
        try {
            ActivityQueue.GetInstance().CloseDialog(dialogLoadingID_);
        } catch (Throwable _e) {
        }
    }

    /**
     * Initialised last in class order, but it is read only when the capture row is clicked, by
     * which point class initialisation has finished.
     */
    private static final int PERMISSIONS_REQUEST_ID = ActivityBaseStuff.GenerateNextRequestPermissionCodeID();
}
