package com.belravo.trillian.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import com.belravo.trillian.android.crop.CropImage;

import java.util.Vector;

/*
 * Handles image picking: builds the intents for the camera, the gallery and CropImage,
 * and hands the cropped result to a listener.
 */
public abstract class ImagePickerHelper {
	
	/**
	 * Request codes and dialog ids come from shared counters when the class loads, so they never
	 * collide with codes handed out elsewhere in the app.
	 */
	static int dialogId;
	private static int pickRequestCode;
	private static int cropRequestCode;
	private static final int permissionRequestCode;
	private static int alternateDialogId;
	private static Uri sourceUri; // used in the cropping activity. when the activity is started, we need the source before a result is returned.
	static Uri croppedUri; // the uri of the destination cropped image
	static Bitmap croppedBitmap; // the bitmap of the destination cropped image
	private static Bitmap sourceBitmap; // the bitmap of the source image
	static byte[] imageBytes; // the last encoded bytes of the destination image
	private static Uri cameraUri; // the last camera image uri
	/**
	 * Holds the option ids in the same order as the dialog rows, so a clicked row index maps
	 * straight to its id.
	 */
	static Vector optionIds;  // vector of the option ids shown in the dialog
	static int cropSize;
	private static ImageSelectionListener listener;

	
	static {
		alternateDialogId = ActivityQueue.nextRequestCode();
		dialogId = ActivityQueue.nextRequestCode();
		pickRequestCode = ActivityBaseStuff.nextRequestCode();
		cropRequestCode = ActivityBaseStuff.nextRequestCode();
		permissionRequestCode = ActivityBaseStuff.nextPermissionRequestCode();
		sourceUri = null;
		croppedUri = null;
		croppedBitmap = null;
		sourceBitmap = null;
		imageBytes = null;
		cameraUri = null;		
		optionIds = new Vector(5);
		cropSize = 128;
	}
	
	/*
	 * Nullifies the image information.
	 */
	public static void clearImages(){
		// Bitmaps are recycled before being dropped; any error during the reset is ignored.
		try{
			// destination of a cropped image
			imageBytes = null;
			cameraUri = null;
			croppedUri = null;
			if(croppedBitmap != null)
				croppedBitmap.recycle();
			croppedBitmap = null;

			// source of a cropped image
			sourceUri = null;
			if(sourceBitmap!=null)
				sourceBitmap.recycle();
			sourceBitmap = null;
		}
		catch(Throwable t){
			
		}
	}

	/*
	 * Shows the dialog with the photo options.
	 */
	public static void showPickerDialog(final Activity activity) {
		/*
		 * Take a photo, Choose from gallery, Edit photo, Remove current photo
		 */
		optionIds.clear();
		Vector list = new Vector(5);
		
		list.add(ThemeResources2.getInstance().getString2(ResourceIds4.takePhoto));
		optionIds.addElement(new Integer(ResourceIds4.takePhoto));

		list.add(ThemeResources2.getInstance().getString2(ResourceIds4.chooseFromGallery));
		optionIds.addElement(new Integer(ResourceIds4.chooseFromGallery));

		if( (croppedUri!=null) || (croppedBitmap!=null) ){
			list.add(ThemeResources2.getInstance().getString2(ResourceIds4.editPhoto));
			optionIds.addElement(new Integer(ResourceIds4.editPhoto));
		}
		
		// add a remove option
		if(imageBytes!=null){
			list.add(ThemeResources2.getInstance().getString2(ResourceIds4.removePhoto));
			optionIds.addElement(new Integer(ResourceIds4.removePhoto));
		}
		
		ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.select_dialog_item, list.toArray());
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rows 0 and 1 are always take photo and gallery because they are added first;
				// edit and remove shift position, so they are resolved through optionIds.
				if(which == 0){
					String[] permissions;
					// From API 33 on, the granular media permissions are requested instead of the
					// external storage ones.
					if(Build.VERSION.SDK_INT>=33){
						permissions = new String[]{ Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA };							
					}
					else{
						permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
					}
					ActivityBaseStuff.checkOrRequestPermissions(activity, permissions, permissionRequestCode, new Runnable(){

						@Override
						public void run() {
							// User clicked on the Take a photo option
							// the media store content values are needed for built-in camera app
							final ContentValues values = new ContentValues();
							values.put(android.provider.MediaStore.Images.ImageColumns.TITLE, "Camera photo");
							values.put(android.provider.MediaStore.Images.ImageColumns.DESCRIPTION, "Image capture by camera");
							// The timestamp format contains colons and a space, so it is sanitized
							// before being used as a display name.
							values.put(android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME, StringUtils.sanitizeFileName(android.text.format.DateFormat.format("MM-dd-yy kk:mm:ss", System.currentTimeMillis()).toString()));
							values.put(android.provider.MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
							// save the camera picture in this Uri
							cameraUri = activity.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							// The intent for running a camera app
							final Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
							// add the media store uri so the camera app knows where to save it
							intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
							// the quality of the saved image
							final String EXTRA_VIDEO_QUALITY = "android.intent.extra.videoQuality";
							intent.putExtra(EXTRA_VIDEO_QUALITY, 1);
							// allow the passcode timeout to be reset
							PasscodeScreen.resetTimeout();
							// The passcode timer is reset and the switch prepared before leaving;
							// the transition flag is set after the start so the pause that follows
							// does not trigger a timeout.
							TrillianApplication.getInstance().prepareActivitySwitch();
							// and pop up the intent
							activity.startActivityForResult(intent, pickRequestCode);
							// A transition is in progress so timeouts don't happen when the activity is paused.
							ActivityBaseStuff.setTransitionInProgress(true);
						}
						
					}, null);
				}
				else if(which == 1){
					// The intent for picking up a photo if the device already has one
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// allow the passcode timeout to be reset
					PasscodeScreen.resetTimeout();
					TrillianApplication.getInstance().prepareActivitySwitch();
					// and pop up the intent
					activity.startActivityForResult(Intent.createChooser(intent, ThemeResources2.getInstance().getString2(ResourceIds4.choosePhotoTitle)), pickRequestCode);
					// A transition is in progress so timeouts don't happen when the activity is paused.
					ActivityBaseStuff.setTransitionInProgress(true);
				}
				else if(((Integer)optionIds.elementAt(which)).intValue() == ResourceIds4.editPhoto){
					// crop the current image again
					Intent intent = new Intent(activity, CropImage.class);
					// All four values equal cropSize, so the crop is square; with the default 128
					// the output is 128x128 and the aspect is 128:128, which is 1:1.
					int aspect = cropSize;
					intent.putExtra("noFaceDetection", false);
					intent.putExtra("outputX", aspect);
					intent.putExtra("outputY", aspect);
					intent.putExtra("aspectX", aspect);
					intent.putExtra("aspectY", aspect);
					intent.putExtra("scale", true);
					intent.putExtra("return-data", true);
					// the intent takes the image - as an uri
					if(croppedUri!=null){
						intent.setDataAndType(croppedUri, "image/*");
					}
					else{
						intent.putExtra("data", croppedBitmap);
					}
					// allow the passcode timeout to be reset
					PasscodeScreen.resetTimeout();
					TrillianApplication.getInstance().prepareActivitySwitch();
					activity.startActivityForResult(intent, cropRequestCode);
					// A transition is in progress so timeouts don't happen when the activity is paused.
					ActivityBaseStuff.setTransitionInProgress(true);
				}					
				else if(((Integer)optionIds.elementAt(which)).intValue() == ResourceIds4.removePhoto){
					// empty out everything
					imageBytes = null;
					croppedUri = null;
					if(croppedBitmap!=null)
						croppedBitmap.recycle();
					croppedBitmap = null;
					try{
						if(listener!=null)
							listener.onImageSelected(imageBytes, null);
					}
					catch(Throwable tt){}
				}
				// Runs for every row, so the dialog closes even while a permission request is
				// still pending.
				dialog.dismiss();
			}
		};
	
		/*
		 * Dialog factory to create the dialog.
		 */
		final ArrayAdapter finalAdapter = adapter;
		final DialogInterface.OnClickListener finalOnClick = onClick;
		// Any dialog already registered under this id is removed first, so a new one is built with
		// the current options.
		ActivityQueue.getInstance().removeDialog2(dialogId);
		ActivityQueue.getInstance().requestDialog(dialogId, new ActivityQueue.DialogFactory(){
			@Override
			public Dialog createDialog(int id, final Activity activity, ActivityQueue.DismissListenerHolder ctx) {
				return DialogUtils.createListDialog(activity, ThemeResources2.getInstance().getString2(ResourceIds4.photoDialogTitle), finalAdapter, finalOnClick, null, null, null, null, null, null);
			}
		}, null);
	}
	

	/*
	 * Sets the listener that receives the selected image.
	 */
	public static void setListener(ImageSelectionListener l) {
		listener = l;
	}
	
	/**
	 * Sets the crop size and the current image, and drops every uri and bitmap from earlier picks.
	 * A null or empty array leaves imageBytes null, which hides the remove option.
	 */
	public static void setImage(int cSize, byte[] bytes){
		try{
			cropSize = cSize;
			// destination of a cropped image
			imageBytes = bytes;
			if( (imageBytes != null) && (imageBytes.length > 0) ){
				imageBytes = bytes;
			}
			else{
				imageBytes = null;
			}
			cameraUri = null;			
			croppedUri = null;
			if(croppedBitmap != null)
				croppedBitmap.recycle();
			croppedBitmap = null;

			// source of a cropped image
			sourceUri = null;
			if(sourceBitmap!=null)
				sourceBitmap.recycle();
			sourceBitmap = null;			
		}
		catch(Throwable t){
			
		}
	}

	/*
	 * A picked or captured image is passed on to CropImage; a cropped image is encoded
	 * and handed to the listener. When canceled, the inserted camera entry is deleted.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data) {
		// Any result other than RESULT_OK deletes the pending camera entry, including a canceled
		// crop after a capture, unless the current cropped image still refers to it.
		if (responseCode == Activity.RESULT_OK) {
			// the picked or captured image goes on to the cropping tool
			if (requestCode == pickRequestCode) {
				try{
					// Get the URI that points to the selected or captured photo
					Uri photoUri = ((data != null) && (data.getData() !=null)) ? data.getData() : cameraUri;
					if(photoUri==null)
						return;
					Intent intent = new Intent(activity, CropImage.class);
					int aspect = cropSize;
					intent.putExtra("noFaceDetection", false);
					intent.putExtra("outputX", aspect);
					intent.putExtra("outputY", aspect);
					intent.putExtra("aspectX", aspect);
					intent.putExtra("aspectY", aspect);
					intent.putExtra("scale", true);
					intent.putExtra("return-data", true);
					// the intent takes the image - as an uri
					intent.setDataAndType(photoUri, "image/*");
					// set the source
					sourceUri = photoUri;
					sourceBitmap = null;
					
					// allow the passcode timeout to be reset
					PasscodeScreen.resetTimeout();
					TrillianApplication.getInstance().prepareActivitySwitch();
					activity.startActivityForResult(intent, cropRequestCode);
					// A transition is in progress so timeouts don't happen when the activity is paused.
					ActivityBaseStuff.setTransitionInProgress(true);
				}
				catch(Throwable t){
				}
			}
			else if (requestCode == cropRequestCode) {
				// If data or its extras are null, the exception is caught and the listener is not
				// called. If no bitmap comes back, the listener gets null bytes and a null bitmap.
				try{
					// start over
					imageBytes = null;
					// Get the returned data
					Bundle extras = data.getExtras();
					// Get the cropped image
					final Bitmap photo = extras.getParcelable("data");
					// if we crop'd a real photo
					if(photo!=null){
						// the source becomes the cropped image
						croppedUri = sourceUri;
						// sourceBitmap is null after a pick, so a later edit uses croppedUri.
						croppedBitmap = sourceBitmap;
						// encode the cropped image
						imageBytes = StringUtils.encodeBitmap(photo, StringUtils.defaultImageFormat);
					}
					try{
						if(listener!=null)
							listener.onImageSelected(imageBytes, photo);
					}
					catch(Throwable tt){}
				}
				catch(Throwable t){
				}		
			}
		}
		else{
			// delete to prevent orphan entries
			try{
				if(cameraUri!=null && !cameraUri.equals(croppedUri))
					activity.getContentResolver().delete(cameraUri, null, null);
			}
			catch(Throwable t){}
			cameraUri = null;			
			sourceUri = null;
		}
	}

	/*
	 * Receives the encoded image and its bitmap, or nulls when the image was removed.
	 */
	public interface ImageSelectionListener {

		/**
		 * Both arguments are null when the image was removed.
		 */
		void onImageSelected(byte[] imageBytes, Bitmap bitmap);
		
	}
	
}
