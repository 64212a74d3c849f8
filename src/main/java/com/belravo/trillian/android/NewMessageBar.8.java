package com.belravo.trillian.android;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener
{
	public interface EventListener
	{
		void OnMessageBeforeSending();
		boolean OnImageAdd();
		void OnAudioVideoMessageBeforeSending(String path);
		void OnNewMessageEditOnFocusChange(boolean hasFocus);
	}

	MessageWindows.MessageWindow wnd_;
	private static final int ACTIVITY_REQUEST_TAKE_IMAGE = ActivityBaseStuff.GenerateActivityIntentRequestCode();
	private static Uri takenImageUri_;
	private static final int ACTIVITY_REQUEST_BROWSE_IMAGE = ActivityBaseStuff.GenerateActivityIntentRequestCode();
	private static long lastImageIDInMediaStore_;
	Activity activity_;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AND_CAMERA = ActivityBaseStuff.GenerateNextRequestPermissionCodeID();
	private ImageButton buttonUrgent_;
	private MessageContainer imageContainer_ = new MessageContainer(false);
	
	/**
	 * Used to tell a real video frame apart from a generic file icon.
	 */
	private static class FilePreviewThumbnailInfo
	{
		Bitmap bmp;
		boolean isVideoThumbnailSetToRealVideoFrame = false;//true when bmp is a real video frame
	}
	
	/**
	 * Runs off the UI thread: builds a thumbnail and the media size, then sends or queues the
	 * object. A failure while building the thumbnail cancels the message. A failure while
	 * re-encoding the full image is ignored, and the send goes on with a null file array.
	 */
	public static void SendMediaObjectToOctopus(
			final String path,
			final String name,
			final String type,
			final MessageWindows.MessageWindow wnd,
			final int msgID,
			final boolean useUIAlerts,
			final int urgent)
	{
		// Extension is the text after the last '.', taken from name, or from path when name is
		// null. Without a dot lastIndexOf gives -1, so the whole string is used. Both null leaves
		// it null.
		String fileExt = null;
		try
		{
			if(name != null)
				fileExt = name.substring(name.lastIndexOf('.') + 1);
			else if(path != null)
				fileExt = path.substring(path.lastIndexOf('.') + 1);
		}
		catch(Throwable ex)//StringIndexOutOfBoundsException
		{
		}
		
		final String fileExtFinal = fileExt;
		
		JobThreads.Run
		(
			new Runnable()
			{
				public void run()
				{
					Rect imageSize = new Rect();
					String imageTruncatedOriginalPathOrNullIfAny = null;
					byte[] thumbarr = null;
					
					try
					{
						if(type != null && type.startsWith("image"))//octopus thumbnail :)
						{
							try
							{
								thumbarr = Utils.CreateResizedEncodedImage
								(
									path,
									TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(),
									TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(),
									true,
									TrillianAPI.GetInstance().GetPrefereableFileThumbnailFileSizeToUpload(),
									TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload(),
									Utils.IMAGE_FORMAT_JPEG
								);
							}
							catch(Throwable ex)
							{
							}
							
							if(type.startsWith("image/jpg"))
								thumbarr = thumbarr;
							else if(type.startsWith("image/jpeg"))
								thumbarr = thumbarr;
							else if(type.startsWith("image/png"))
								thumbarr = thumbarr;
							else if(type.startsWith("image/gif"))
								thumbarr = thumbarr;
							else
								thumbarr = thumbarr;
							
							//if thumb is greater than the max thumbnail size send null
							if(thumbarr != null && thumbarr.length > (int)TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload())
								thumbarr = null;
						}
						else if(type != null && type.startsWith("video/"))
						{
							//Octopus thumbnail
							Bitmap bitmap = null;
							
							try
							{
								//always build the bitmap
								bitmap = Utils.GetVideoFrame(path, 0, TrillianAPI.GetInstance().GetMaxFileThumbnailVideoWidthHeight());
							}
							catch(Throwable ex)
							{
							}
							
							// The frame size is used as the video size, so the metadata lookup
							// below can be skipped.
							if(bitmap != null)
							{
								imageSize.right = bitmap.getWidth();
								imageSize.bottom = bitmap.getHeight();
							}
							
							if(bitmap != null)
							{
								// The video frame is written to a unique temp file under the
								// Trillian dir. That path is sent as the truncated original.
								imageTruncatedOriginalPathOrNullIfAny = AstraAccountProfile.GetTrillianDir() + "ImageTmp_" + System.currentTimeMillis() + ".jpg";
								
								try
								{
									thumbarr = Utils.CompressBitmapToBinaryEncodedFile
									(
										bitmap,
										imageTruncatedOriginalPathOrNullIfAny,
										Utils.IMAGE_FORMAT_JPEG,
										Bitmap.CompressFormat.JPEG,
										null,
										TrillianAPI.GetInstance().GetPrefereableFileThumbnailFileSizeToUpload(),
										TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload()
									);
								}
								catch(Throwable ex)
								{
								}
								
								// Recycled only after compression, since the encoder still reads
								// the pixels until then.
								bitmap.recycle();
							}
							
							//if thumb is greater than the max thumbnail size send null
							if(thumbarr != null && thumbarr.length > (int)TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload())
								thumbarr = null;
						}
						else if(type != null)
						{
							//client thumbnail
							try
							{
								Bitmap thumb = GetFileThumbnail(path);
								
								if(thumb != null)
								{
									thumbarr = Utils.EncodeBitmap(thumb, Utils.IMAGE_FORMAT_JPEG);
									
									//if thumb is greater than the max thumbnail size send null
									if(thumbarr != null && thumbarr.length > (int)TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload())
										thumbarr = null;
								}
							}
							catch(Throwable ex)
							{
							}
						}
					}
					catch(Throwable ex)
					{
						//delete message from view
						wnd.CancelMessageSending(msgID);
						
						if(useUIAlerts)
						{
							//popup with error
							ActivityQueue.GetInstance().PostToUIThread
							(
								new Runnable()
								{
									public void run()
									{
										Toast.makeText
										(
											TrillianApplication.GetTrillianAppInstance(),
											R.string.TEXT__MessageWindowScreen__Alert__Error_during_file_processing,
											Toast.LENGTH_SHORT
										)
										.show();
									}
								}
							);
						}
						
						//write to log
						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject " + "Exception: " + ". Path: " + path + " What(): " + ex.toString());
						return;
					}
					
					byte[] filearr = null;
					
					try
					{
						if(type != null && type.startsWith("image"))
						{
							// The original size is read first. For jpg/jpeg it is replaced below
							// by the size of the re-encoded bytes, because those bytes are what
							// gets sent.
							Utils.GetImageSize(path, imageSize);
							
							if(type.contains("jpg") || type.contains("jpeg"))
							{
								try
								{
									filearr = Utils.CreateResizedEncodedImageWithDefaultScale(path, wnd.GetRemoteContact());
								}
								catch(Throwable ex)
								{
								}
								
								if(filearr != null)
									Utils.GetImageSize(filearr, imageSize);
							}
						}
						else if(type != null && type.startsWith("video"))
						{
							// Metadata is read only when no frame could be decoded, or the frame
							// had no area.
							if(imageSize.right <= 0 || imageSize.bottom <= 0)
							{
								MediaMetadataRetriever retriever = new MediaMetadataRetriever();
								ParcelFileDescriptor descriptor = TrillianApplication.GetTrillianAppInstance().getContentResolver().openFileDescriptor(Uri.parse(path), "r");
								
								retriever.setDataSource(descriptor.getFileDescriptor());

								try
								{
									imageSize.right = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
									imageSize.bottom = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
									
									//in case of vertical (portrait) orientation width and height should be swapped
									int videoRotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
									
									// Rotated streams report their stored size. Swapping gives the
									// shown size, e.g. 1920x1080 at 90 degrees becomes 1080x1920.
									if(videoRotation == 90 || videoRotation == 270)
									{
										int temp = imageSize.right;
										imageSize.right = imageSize.bottom;
										imageSize.bottom = temp;
									}
								}
								catch(Throwable ex)
								{
									// Any missing or non-numeric key resets the size to 0x0, so a
									// half-read width is never sent.
									imageSize = new Rect();
								}
								
								try
								{
									retriever.release();
								}
								catch(Throwable ex)
								{
								}
								
								if(descriptor != null)
								{
									try
									{
										descriptor.close();
									}
									catch(Throwable ex)
									{
									}
								}
							}
						}
					}
					catch(Throwable ex)
					{
					}
					
					final byte[] finalfilearr = filearr;
					
					// Below protocol 4, images take the old path, which carries only the
					// re-encoded bytes: no thumbnail, name or size. While the window has a
					// fictional ID, sends are queued on the window rather than passed to the API.
					if(!(TrillianAPI.GetInstance().GetServerProtocolVersion() >= 4) && type != null && type.startsWith("image"))
					{	
						//old image sending
						if(wnd.HasFictionalWindowID())
							wnd.AddPendingSendImageDirectViaOctopus(msgID, finalfilearr, urgent);
						else
							TrillianAPI.GetInstance().SendImageDirectViaOctopus(wnd.GetWindowID(), msgID, finalfilearr, urgent);
					}
					else
					{
						//new media object sending
						if(wnd.HasFictionalWindowID())
							wnd.AddPendingSendMediaObjectViaOctopus(msgID, name, fileExtFinal, type, finalfilearr, path, thumbarr, imageSize.right, imageSize.bottom, urgent, wnd.GetYourMessageOwner());
						else
							TrillianAPI.GetInstance().SendMediaObjectViaOctopus(wnd.GetWindowID(), msgID, name, fileExtFinal, type, finalfilearr, path, thumbarr, imageSize.right, imageSize.bottom, urgent, wnd.GetYourMessageOwner());
					}
				}
			}
		);
	}
	
	private void SendMediaObject(final String path, final String name, final String type, final int urgent)
	{
		//simulate urgent button pressing in order to switch back
		//to non urgent send state after sending current message
		if(urgent != 0)
		{
			// Posted to the UI thread; the state is checked again there, so the toggle only fires
			// if the bar is still urgent. The send itself keeps the urgent value passed in.
			ActivityQueue.GetInstance().PostToUIThread
			(
				new Runnable()
				{
					public void run()
					{
						if(IsUrgentState() != 0)
							buttonUrgent_.callOnClick();
					}
				}
			);
		}
		
		SendMediaObject(path, name, type, wnd_, imageContainer_, urgent);
	}

	private static void SendMediaObject(final String path, String name, final String type, final MessageWindows.MessageWindow wnd, final MessageContainer imageContainer, final int urgent)
	{
		// A null path sends nothing and adds no message.
		if(path == null)
			return;

		if(Utils.IsNullOrEmpty(name))
		{
			// Non-images keep their original file name. Images get a random hex name with ".jpg",
			// whatever their type.
			if(type == null || !type.startsWith("image/"))
			{
				//try to retrieve original file name if any
				name = Utils.GetFileName(path);
			}
			else
			{
				name = Utils.ConvertToHex(Utils.GetRandomBytes(20)) + ".jpg";
			}
		}

		LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject start, path = " + path);

		final String nameFinal = name;

		JobThreads.RunLooper
		(
			"JobThreads.ModalDialog_Stuff_Thread",
			new Runnable()
			{
				public void run()
				{
					try
					{
						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject begin (from JobThreads)");

						// Cleared before use so no element left by an earlier failed send goes
						// into this message. It is cleared again after the send.
						imageContainer.RemoveAllElements();
						imageContainer.InsertMediaServerObject(path, nameFinal, null, null, false);
						MessageContainer.MessageData msgData = imageContainer.GetMessage(false);

						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject before messages_.AddMessage() call");

						long timestampUTC = TrillianAPI.GetInstance().GetLastServerUTC();

						long timestamp = 0;
						long sortTimestampUTC = 0;
						long xSeq = TrillianAPI.GetInstance().GetNextInOrderXSequence();

						// The message is added to the view before the upload so a msgID exists. If
						// thumbnail processing fails, that ID is used to cancel it. Server
						// timestamp comes from the last server UTC; the local timestamps stay 0.
						int msgID = wnd.GetMessagesViewStuff().AddMessageBatch(
								msgData.data, msgData.length,
								8,
								null,
								null,
								null,
								timestampUTC,
								timestamp, xSeq, sortTimestampUTC, urgent, false);
						
						MessageEntry osme = wnd.GetMessagesViewStuff().GetMessageEntryByMsgID(msgID);
						
						// Shows local send time in the UI until a server time is known.
						if(osme != null)
							osme.SetTimestampForUI(System.currentTimeMillis());
						
						// Must follow AddMessageBatch, or the batch is left open.
						wnd.GetMessagesViewStuff().FinishAddMessageBatch();

						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject after messages_.AddMessage() call");

						// Only queues a job and returns, so OnWindowSend runs before the upload
						// finishes.
						SendMediaObjectToOctopus(path, nameFinal, type, wnd, msgID, true, urgent);

						imageContainer.RemoveAllElements();

						MessageWindows.GetInstance().OnWindowSend(wnd);

						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject end");
					}
					catch(Throwable ex)
					{
						//popup with error
						ActivityQueue.GetInstance().PostToUIThread
						(
							new Runnable()
							{
								public void run()
								{
									Toast.makeText
									(
										TrillianApplication.GetTrillianAppInstance(),
										R.string.TEXT__MessageWindowScreen__Alert__Error_during_file_processing,
										Toast.LENGTH_SHORT
									)
									.show();
								}
							}
						);

						//write to log
						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject " + "Exception: " + ". Path: " + path + " What(): " + ex.toString());
					}
				}
			}
		);
	}

	private void MenuActionSendCameraPhoto()
	{
		if(!CheckMediaPermissions())
			return;

		Activity context = activity_;
		MessageWindowActivity attached_activity = MessageWindowsActivity.GetCurrentMessageWindowActivity();

		if(context == null && attached_activity == null)
			return;

		// FixFileName is applied because the time part contains ':' characters.
		String title = Utils.FixFileName(DateFormat.format("MM-dd-yy kk:mm:ss", System.currentTimeMillis()).toString());

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
		values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());

		// Read before the insert, so it reflects the store before this capture's row exists.
		lastImageIDInMediaStore_ = GetLastImageIdInMediaStore(context);
		// The empty MediaStore row gives the camera a target URI through EXTRA_OUTPUT. It is
		// static, so it is shared by every bar and holds at most one pending capture.
		takenImageUri_ = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		//start image capture intent
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra
		(
			MediaStore.EXTRA_OUTPUT,
			takenImageUri_
		);

		intent.putExtra
		(
			MediaStore.EXTRA_VIDEO_QUALITY,
			1
		);

		// Longer timeouts are set before leaving for the camera app, so they are in place while it
		// is open.
		PasscodeScreen.SetLongTimeoutForPinRequest();
		//set a bit longer concealment for a local history passcode permission
		TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();

		// The current message window activity is preferred; activity_ is only the fallback.
		if(attached_activity != null)
			attached_activity.startActivityForResult(intent, ACTIVITY_REQUEST_TAKE_IMAGE);
		else
			context.startActivityForResult(intent, ACTIVITY_REQUEST_TAKE_IMAGE);
		
		//returning from the system picker counts as backward navigation
		ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
	}

	private void MenuActionBrowseForImage()
	{
		if(!CheckMediaPermissions())
			return;

		Activity context = activity_;
		MessageWindowActivity attached_activity = MessageWindowsActivity.GetCurrentMessageWindowActivity();

		if(context == null && attached_activity == null)
			return;

		try
		{
			SharedPreferences prefs = TrillianApplication.GetTrillianAppInstance().getSharedPreferences("log_extension", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("requestedImageFromSystem", true);
			editor.commit();
		}
		catch(Throwable ex)
		{
		}

		// Cleared so a stale camera URI is not left set while a browse result is pending.
		takenImageUri_ = null;

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// EXTRA_ALLOW_MULTIPLE exists only from API 18.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		PasscodeScreen.SetLongTimeoutForPinRequest();
		//set a bit longer concealment for a local history passcode permission
		TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();

		if(attached_activity != null)
		{
			attached_activity.startActivityForResult
			(
				Intent.createChooser(intent, ResourcesStuff.GetInstance().GetString(R.string.TEXT__Intent_Chooser__Select_Picture)),
				ACTIVITY_REQUEST_BROWSE_IMAGE
			);
		}
		else
		{
			context.startActivityForResult
			(
				Intent.createChooser(intent, ResourcesStuff.GetInstance().GetString(R.string.TEXT__Intent_Chooser__Select_Picture)),
				ACTIVITY_REQUEST_BROWSE_IMAGE
			);
		}
		
		//returning from the system picker counts as backward navigation
		ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
	}

	/**
	 * Uses the same request code as image browsing, so both pickers report back through one result
	 * path.
	 */
	private void MenuActionSendFile()
	{
		if(!CheckMediaPermissions())
			return;

		Activity context = activity_;
		MessageWindowActivity attached_activity = MessageWindowsActivity.GetCurrentMessageWindowActivity();

		if(context == null && attached_activity == null)
			return;

		try
		{
			SharedPreferences prefs = TrillianApplication.GetTrillianAppInstance().getSharedPreferences("log_extension", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("requestedImageFromSystem", true);
			editor.commit();
		}
		catch(Throwable ex)
		{
		}

		takenImageUri_ = null;

		Intent intent = new Intent();
		//attach any file
		intent.setType("*/*");
		
		intent.setAction(Intent.ACTION_GET_CONTENT);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		PasscodeScreen.SetLongTimeoutForPinRequest();
		//set a bit longer concealment for a local history passcode permission
		TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();

		if(attached_activity != null)
		{
			attached_activity.startActivityForResult
			(
				Intent.createChooser(intent, ResourcesStuff.GetInstance().GetString(R.string.TEXT__Intent_Chooser__Select_Picture)),
				ACTIVITY_REQUEST_BROWSE_IMAGE
			);
		}
		else
		{
			context.startActivityForResult
			(
				Intent.createChooser(intent, ResourcesStuff.GetInstance().GetString(R.string.TEXT__Intent_Chooser__Select_Picture)),
				ACTIVITY_REQUEST_BROWSE_IMAGE
			);
		}
		
		//returning from the system picker counts as backward navigation
		ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
	}

	private boolean CheckMediaPermissions()
	{
		Activity context = activity_;
		MessageWindowActivity attached_activity = MessageWindowsActivity.GetCurrentMessageWindowActivity();

		if(context == null && attached_activity == null)
			return false;

		String[] permissions;
		// From Android 13 the storage permissions are replaced by per-media read permissions, so a
		// different set is requested.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			permissions = new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA };
		}
		else
		{
			permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
		}

		// When permissions are not all granted yet, the action is abandoned. The Runnable shows a
		// snackbar with a shortcut to the app settings.
		if(!ActivityBaseStuff.RequestAppPermissions(activity_, permissions, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AND_CAMERA, null, new Runnable()
		{
			public void run()
			{
				Snackbar snackbar = Snackbar
					.make(NewMessageBar.this, R.string.TEXT__MessageWindowScreen__Permission__Denied__SendAttachment, Snackbar.LENGTH_LONG)
					.setAction(ResourcesStuff.GetInstance().GetString(R.string.TEXT__Button__Settings), new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						try
						{
							Utils.StartInstalledAppDetailsActivity(TrillianApplication.GetTrillianAppInstance());
						}
						catch(Throwable ex)
						{
						}
					}
				})
					;

				//allow long permission texts to be shown in full
				TextView textView = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
				// Snackbars default to fewer lines, which cuts off long permission texts.
				textView.setMaxLines(10);

				snackbar.show();
			}
		}))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Returns a small preview bitmap for the sending element, or null on any exception. Images and
	 * video frames are cropped square at the large size, scaled to the small size and given 4dp
	 * rounded corners. Other files, and videos with no decodable frame, get an icon.
	 */
	private static FilePreviewThumbnailInfo GetFilePreviewThumbnail(String filePath)
	{
		try
		{
			FilePreviewThumbnailInfo result = new FilePreviewThumbnailInfo();
			ResourcesStuff db = ResourcesStuff.GetInstance();
			int largeSize = db.GetDimensionPixelOffset(com.belravo.trillian.android.R.dimen.MessageWindowScreen_SendingImageElement_Image_Size_Large);
			int smallSize = db.GetDimensionPixelOffset(com.belravo.trillian.android.R.dimen.MessageWindowScreen_SendingImageElement_Image_Size);
			String type = Utils.GetMimeType(filePath);
			Bitmap bmp;

			if(type == null || type.length() <= 0)
				type = "*/*";

			if(type.startsWith("image/"))
			{
				byte[] displayImage = Utils.FileContentRead(filePath);
				//load bitmap - large
				bmp = Utils.CreateResizedBitmap(displayImage, largeSize, largeSize, false, filePath);
				bmp = ImageCache.getSqaureCenteredBitmap(bmp, true, largeSize, largeSize);
				bmp = ImageCache.getExactlyScaledBitmap(bmp, true, smallSize, smallSize);
				bmp = ImageCache.getRoundedCornerBitmap(bmp, 0, 0, (int)db.ConvertDipToPixel(4));

				result.bmp = bmp;

				return result;
			}
			else if(type.startsWith("video/"))
			{
				bmp = null;

				try
				{
					//always build the bitmap
					bmp = Utils.GetVideoFrame(filePath, 0, TrillianAPI.GetInstance().GetMaxFileThumbnailVideoWidthHeight());
				}
				catch(Throwable ex)
				{
				}

				if(bmp != null)
				{
					bmp = ImageCache.getSqaureCenteredBitmap(bmp, true, largeSize, largeSize);
					bmp = ImageCache.getExactlyScaledBitmap(bmp, true, smallSize, smallSize);
					bmp = ImageCache.getRoundedCornerBitmap(bmp, 0, 0, (int)db.ConvertDipToPixel(4));

					result.bmp = bmp;
					result.isVideoThumbnailSetToRealVideoFrame = true;
					return result;
				}
			}

			//try get the drawable from the system application
			Drawable drawable = Utils.GetSystemAppIconForFile(filePath);

			// The default icon is used both for unknown types and when no app icon is found.
			if(Utils.strEqualIgnoreCase(type, "*/*") || drawable == null)
			{
				//use default file icon
				drawable = ThemeUI.FixDrawableTintToTheme(ResourcesStuff.GetInstance().GetDrawable(R.drawable.ic_insert_drive_file_white_48dp), ThemeUI.GetTintColorStateListForMainColor(ResourcesStuff.GetInstance().GetThemeAccentColor()));
			}

			bmp = Utils.CreateBitmapOptimal(smallSize, smallSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);

			if(drawable != null)
			{
				//draw the icon over the middle half of the bitmap
				int d1 = (int)(smallSize * 0.25);
				int d2 = (int)(smallSize * 0.75);
				drawable.setBounds(d1, d1, d2, d2);
				drawable.draw(canvas);
			}

			result.bmp = bmp;
			return result;
		}
		catch(Throwable ex)
		{
		}

		return null;
	}
}
