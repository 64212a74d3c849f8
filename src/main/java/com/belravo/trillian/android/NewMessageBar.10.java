package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener
{	
	public static interface EventListener
	{
		public boolean OnImageAdd();
		public void OnMessageBeforeSending();
		public void OnNewMessageEditOnFocusChange( boolean hasFocus );
		public void OnAudioVideoMessageBeforeSending(String filePath);
	}

	/**
	 * Each request code comes from the shared generator, so results for these two requests can be
	 * told apart from other activities' results.
	 */
	private static final int ACTIVITY_REQUEST_TAKE_IMAGE 	= ActivityBaseStuff.GenerateActivityIntentRequestCode();
	private static final int ACTIVITY_REQUEST_BROWSE_IMAGE 	= ActivityBaseStuff.GenerateActivityIntentRequestCode();
	/**
	 * Static, so the camera target survives this bar being rebuilt while the camera activity runs;
	 * it is cleared once a result is handled.
	 */
	private static Uri takenImageUri_ = null;
	private static long lastImageIDInMediaStore_ = 0;

	private static final class SendingFileInfo
	{
		int id;
		String httpLink;
		String fileDisplayName;
		String path;
		boolean shouldSendHttpLinkIfHave = false;
		String mimeType;
		Bitmap bmp;
		Uri uriToDeleteOnCancel;
		boolean isVideoThumbnailSetToRealVideoFrame = false;
		ExoPlayer  video_exoPlayer;

		/**
		 * Stop and release are tried separately, so release still runs if stop throws. Nulling the
		 * field makes a second call do nothing.
		 */
		void Release() {
			try {
				if (video_exoPlayer != null)
					video_exoPlayer.stop();
			}
			catch (Throwable ex) { }
			try {
				if (video_exoPlayer != null)
					video_exoPlayer.release();
			}
			catch (Throwable ex) { }
			video_exoPlayer = null;
		}
	}
	/**
	 * Shared by every bar. The key is the lowercased medium plus contact name, and access is
	 * synchronized on the map itself.
	 */
	private static final Hashtable<String,Vector<SendingFileInfo>> sendingFileInfoContactToList_ = new Hashtable<String,Vector<SendingFileInfo>>();
	
	Activity activity_;
	
	private ViewGroup sendingImageListContainer_;
	private View sendingImageList_;
	
	MessageWindows.MessageWindow wnd_;
	
	/**
	 * A null element is ignored. View changes are posted to the UI thread because callers may be
	 * on any thread.
	 */
	private final void AddSendingImageElementUI( final SendingFileInfo si )
	{
		if ( si == null )
		{
			return;
		}
		try {
			// If the visible message window shows a different conversation, its list is refreshed
			// too.
			MessageWindowActivity wndActivity = MessageWindowsActivity.GetCurrentMessageWindowActivity();
			if ( wndActivity != null && wndActivity.GetMessageWindow() != wnd_ )
				wndActivity.GetNewMessageBar().UpdateImageListContainerUI();
		}
		catch ( Throwable ex ) { }
		
		if ( activity_ == null )
		{
			return;
		}
		
		activity_.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					try {
						// Tags are compared by identity, so adding the same element twice leaves
						// one view.
						for ( int i = 0; i < sendingImageListContainer_.getChildCount(); ++i )
						{
							if ( sendingImageListContainer_.getChildAt( i ).getTag() == si )
								return;
						}
						
						sendingImageList_.setVisibility( View.VISIBLE );
		        	
						final View elm = activity_.getLayoutInflater().inflate( R.layout.message_window_sending_image_element, sendingImageListContainer_, false );
		        	
						elm.setTag( si );
		        	
						final ImageView image_TMP = ( ImageView ) elm.findViewById( R.id.MessageWindowScreen_SendingImageElement_Image );
						image_TMP.setImageBitmap( si.bmp );

						// Non-image files get a light background and a name label. The label falls
						// back to the file name taken from the path.
						if ( si.mimeType != null && !si.mimeType.startsWith("image/") )
						{
							image_TMP.setBackgroundDrawable( ResourcesStuff.GetInstance().GetDrawable( R.drawable.message_window_sending_image_element_background_light ) );
							
							final TextView textFileName_TMP = ( TextView ) elm.findViewById( R.id.MessageWindowScreen_SendingImageElement_FileName );
							if ( si.fileDisplayName != null )
								textFileName_TMP.setText( si.fileDisplayName );
							else
								textFileName_TMP.setText( Utils.GetFileName(si.path) );
							textFileName_TMP.setVisibility( View.VISIBLE );
						}
						
						if ( si.mimeType != null && si.mimeType.startsWith("video/"))
						{
							// Releasing first means a rebuilt element never leaves an earlier
							// player running. Any failure leaves the static thumbnail in place.
							if (!si.isVideoThumbnailSetToRealVideoFrame) {

								final TextureView video_exoPlayer_uiComponentDisplayVideoControl = (TextureView) elm.findViewById(R.id.MessageWindowScreen_SendingImageElement_VideoTexture);
								try {
									si.Release();
									MediaItem mediaItem = MediaItem.fromUri(Uri.parse(si.path));
									si.video_exoPlayer = new ExoPlayer.Builder(TrillianApplication.GetTrillianAppInstance()).build();
									si.video_exoPlayer.setMediaItem(mediaItem);
									si.video_exoPlayer.setVideoTextureView(video_exoPlayer_uiComponentDisplayVideoControl);
								} catch (Throwable ex1) {
								}
							}
						}
						
                    	final ImageButton closeButton_TMP = ( ImageButton )elm.findViewById(R.id.MessageWindowScreen_SendingImageElement_Button_Close);
                    	
                    	closeButton_TMP.setOnClickListener( new OnClickListener()
                    	{
                    		@Override
                    		public void onClick( View v )
                    		{
                    			try {
                        			// The pending content is deleted before the view goes away.
                        			// Failures are ignored so the element is still removed.
                        			if ( si.uriToDeleteOnCancel != null )
                        				TrillianApplication.GetTrillianAppInstance().getContentResolver().delete(si.uriToDeleteOnCancel, null, null);
								} catch ( Throwable ex ) { }
                    				
                    			try {
                        			sendingImageListContainer_.removeView(elm);
                        			
                        			// The list is hidden once its last element is removed.
                        			sendingImageList_.setVisibility( sendingImageListContainer_.getChildCount() <= 0 ? View.GONE : View.VISIBLE );
                        			si.Release();

                					// Locale.US keeps the key the same whatever the device locale
                					// is. "___default___" is used when there is no window.
                					String sendingFileInfoHashKey = ( "___default___" );

                					if (wnd_ != null)
                						sendingFileInfoHashKey = ( wnd_.GetRemoteContact().GetMedium() + wnd_.GetRemoteContact().GetName() ).toLowerCase( Locale.US );

               						synchronized (sendingFileInfoContactToList_) {

           								Vector<SendingFileInfo> list = sendingFileInfoContactToList_.get( sendingFileInfoHashKey );
           								if ( list != null )
           								{
           									// jCount is read once, so the loop must stop right
           									// after the removal or it would index past the
           									// shortened list.
           									for ( int j = 0, jCount = list.size(); j < jCount; ++j  )
           									{
           										SendingFileInfo el = list.elementAt( j );
           										if ( el.id == si.id )
           										{
           											el.Release();
           											list.remove( j );
           											break;
           										}
           									}
           								}
								}
							} catch ( Throwable ex ) { }
						}
					});
                    	
						image_TMP.setOnClickListener( new OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								try
								{
									// Images open in the in-app viewer; other types go through
									// Utils.OpenViewImageUI.
									if ( si.mimeType != null && si.mimeType.startsWith("image/") )
									{
										ImageRenderingScreen.Display( si.path );
									}
									else
									{
										Utils.OpenViewImageUI( activity_, si.path );
									}
								}
								catch ( Throwable ex ) { }
							}
						});
						
						sendingImageListContainer_.addView( elm );
					}
					catch ( Throwable ex ) { }
				}
			}
		);
	}
	
	/**
	 * Only RESULT_OK for the take and browse requests is handled here. Any other result of the
	 * camera request deletes the reserved image.
	 */
	public void OnActivityOnActivityResult( int requestCode, int resultCode, Intent data )
	{
		if (resultCode == Activity.RESULT_OK)
		{
			if ( requestCode == ACTIVITY_REQUEST_TAKE_IMAGE || requestCode == ACTIVITY_REQUEST_BROWSE_IMAGE )
			{
				try {
					SharedPreferences prefs_ = TrillianApplication.GetTrillianAppInstance().getSharedPreferences("log_extension", 0);
					SharedPreferences.Editor editor_ = prefs_.edit();
					editor_.putBoolean("requestedImageFromSystem", false);
					editor_.commit();				
				} catch ( Throwable ex1 ) { }

				TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermissionOnForegroundCall();
				TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermission_v2_OnForegroundCall();

				Vector<String> paths = new Vector<String>( 3 );
				Vector<Uri> uris = new Vector<Uri>( 3 );
				
				String pathPickedResultOrOurTaken = null;

				// ClipData needs API 16. When it holds items it takes precedence over getData.
				boolean isMultipleFilesResult = Build.VERSION.SDK_INT >= 16 && data != null && data.getClipData() != null && ( data.getClipData().getItemCount() > 0 );
				LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult isMultipleFilesResult = " + isMultipleFilesResult );
				{
					if ( data != null && data.getData() != null && !isMultipleFilesResult )
					{
						LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 1 data.getData() != null, data = " + data + "data.getData() = " + data.getData() );

						pathPickedResultOrOurTaken = getRealPathFromURI( data.getData() );				
						LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 1 path2 = " + pathPickedResultOrOurTaken );					

						// Providers without a DATA column give no path, so the raw URI string is
						// used instead.
						if ( pathPickedResultOrOurTaken == null )
						{
							pathPickedResultOrOurTaken = data.getDataString();
							LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 1 path2 == null, " + " data.getDataString() = " + data.getDataString() );					
						}
						if (pathPickedResultOrOurTaken != null)
							paths.add(pathPickedResultOrOurTaken);
						uris.add(data.getData());
					}
					else if ( isMultipleFilesResult )
					{
						LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 2 isMultipleFilesResult = " + isMultipleFilesResult );

						for (int i = 0; i < data.getClipData().getItemCount(); i++)
						{
							try {
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 2 i = " + i );
								Uri pathUri = data.getClipData().getItemAt(i).getUri();
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 2 itemUri = " + pathUri );
								String s = getRealPathFromURI(pathUri);
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 2 getRealPathFromURI(itemUri) = " + s );
								if (s == null)
								{
									s = pathUri.toString();
									LogFile.GetInstance().Write("MessageWindowScreen.OnActivityOnActivityResult 2 itemUri.toString() = " + s);
								}
								LogFile.GetInstance().Write("MessageWindowScreen.OnActivityOnActivityResult 2 pathUri = " + s);

								if (s != null) {
									paths.add(s);
								}
								uris.add(pathUri);
							} catch (Throwable tx) {
							}
						}
					}
					else
					{
						LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3 takenImageUri_ = " + takenImageUri_ );
						
						// Without a reserved camera URI there is nothing to attach, so the method
						// returns.
						if ( takenImageUri_ != null )
						{
							// -1 marks an unknown media ID, and the newer-image search below
							// depends on it.
							long takenImageUriID = -1;
							long takenImageUriSize = 0;
							
							Cursor cursor = null;
							try
							{					
								cursor = TrillianApplication.GetTrillianAppInstance().getContentResolver().query
								(
									takenImageUri_,
									new String[] { "_id", MediaStore.Images.Media.DATA , MediaStore.Images.Media.SIZE},
									null,
									null,
									null
								);
								// A null cursor throws here; the outer catch logs it.
								if ( !cursor.moveToFirst() )
								{
									LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.1.2 cursor.moveToFirst() == false" );								
								}								
								else
								{
									try
									{ 
										takenImageUriID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
									}
									catch ( Throwable ex ) { }
									try
									{ 
										takenImageUriSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)); 
									}
									catch ( Throwable ex ) { }

									LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.1.1 takenImageUriID = " + takenImageUriID + " takenImageUriSize = " + takenImageUriSize );								
									
									// A size of 0 means the camera may not have written into the
									// reserved entry, so the size is read again through the media
									// URI.
									if (takenImageUriSize <= 0) {
										try {
											Uri uri = getUriForMediaImage(takenImageUriID, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											String path = uri.toString();
											takenImageUriSize = Utils.GetFileSize(path);
											LogFile.GetInstance().Write("MessageWindowScreen.OnActivityOnActivityResult 3.1.1.1 path = " + path + " takenImageUriSize = " + takenImageUriSize);

										}
										catch ( Throwable ex ) { }
									}

								}
							}
							catch ( Throwable ex ) { LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.1 Exception = " + ex.toString() ); }
							finally
							{
								if (cursor != null)
									try { cursor.close(); } catch ( Throwable ex ) { }
							}
							
							// The reserved entry is still empty, so the newest image whose ID is
							// above it is taken instead. The ID DESC order puts that image first.
							if ( takenImageUriSize <= 0  &&  takenImageUriID != -1 )
							{
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 takenImageUriSize <= 0  &&  takenImageUriID != -1");								
								
								try
								{
									cursor = TrillianApplication.GetTrillianAppInstance().getContentResolver().query
									(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										new String[] { "_id", MediaStore.Images.Media.DATA },
										"_id>?",
										new String[] {Long.toString(takenImageUriID)},
										MediaStore.Images.Media._ID + " DESC"
									);
									if ( !cursor.moveToFirst() )
									{
										LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 imageCursor.moveToFirst() == false" );								
									}
									else
									{
										LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 imageCursor.moveToFirst() == true" );								
										
										long id = cursor.getLong(cursor.getColumnIndex("_id"));
										Uri imageUriTMP = getUriForMediaImage(id, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										pathPickedResultOrOurTaken = imageUriTMP.toString();

										LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 pathOfCameraAppImage = " + pathPickedResultOrOurTaken );
										if (pathPickedResultOrOurTaken != null) {
											paths.add(pathPickedResultOrOurTaken);
											uris.add(imageUriTMP);
										}
									}
								}
								catch ( Throwable ex ) { LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 Exception = " + ex.toString() ); }
								finally
								{
									if (cursor != null)
										try { cursor.close(); } catch ( Throwable ex ) { }
								}
								
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 pathes.isEmpty() = " + paths.isEmpty() );								
								// Last resort: the DATA path of the reserved entry, if it has one.
								if ( paths.isEmpty() )
								{
									pathPickedResultOrOurTaken = getRealPathFromURI( takenImageUri_ );
									Uri imageUriTMP = getUriForMediaImage(takenImageUriID, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

									LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1.1 path2 = " + pathPickedResultOrOurTaken );
									if (pathPickedResultOrOurTaken != null) {
										paths.add(pathPickedResultOrOurTaken);
										uris.add(imageUriTMP);
									}
								}
							}
							else
							{
								// When the ID is -1, this builds a URI ending in "/-1".
								Uri uri = getUriForMediaImage(takenImageUriID, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								String path = uri.toString();
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.2 path2 == " + path );
								if (path != null) {
									paths.add(path);
									uris.add(getUriForMediaImage(takenImageUriID, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
								}
							}
						}
						else
						{
							return;
						}
					}
					
					// Each path pairs with the URI at the same index; the URI is null when there
					// are fewer URIs than paths.
					for (int i = 0; i < paths.size(); i++)
					{
						pathPickedResultOrOurTaken = paths.elementAt(i);
						LogFile.GetInstance().Write("MessageWindowScreen.OnActivityOnActivityResult 3.3.1 Before AddSendingOfFileElementRequest: pathPickedResultOrOurTaken = " + pathPickedResultOrOurTaken + " uri = " + (i < uris.size() ? uris.elementAt(i) : null));
						try
						{
							AddSendingOfFileElementRequest(this, wnd_, i < uris.size() ? uris.elementAt(i) : null, pathPickedResultOrOurTaken, null, true, false, null, requestCode == ACTIVITY_REQUEST_TAKE_IMAGE );
						}
						catch ( Throwable ex )
						{
							LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.3.1 Exception: " + ex.toString() );
						}

						// Save image to the Trillian public folder
						try
						{
							// Only camera photos are copied to the public folder, only when the
							// option is non-zero, and before the reserved entry is deleted.
							if ( requestCode == ACTIVITY_REQUEST_TAKE_IMAGE  &&  AstraAccountProfile.GetInstance().GetOptionInt( "Account.SaveOutgoingImages" ) != 0 )
							{
								AstraAccountProfile.GetInstance().SaveMediaFileToTrillianPublicFolder( pathPickedResultOrOurTaken, null );
							}
						}
						catch ( Throwable ex ) { }
						
						// Delete the image
						try {											
							if ( takenImageUri_ != null )
								TrillianApplication.GetTrillianAppInstance().getContentResolver().delete(takenImageUri_, null, null);
						} catch ( Throwable ex ) { }

						// Cleared after the first path, so later iterations do not try the delete
						// again.
						takenImageUri_ = null;
					}

					// When the current account's "trillian.history.local" policy is 0, images
					// added since the recorded baseline are removed.
					if ( requestCode == ACTIVITY_REQUEST_TAKE_IMAGE )
					{
						if (AstraAccountsStorage.GetInstance().GetCurrentAccount() != null
								&& AstraAccountsStorage.GetInstance().GetCurrentAccount().HasDomainPolicyItem("trillian.history.local")
								&& AstraAccountsStorage.GetInstance().GetCurrentAccount().GetDomainPolicyItemInt("trillian.history.local") == 0
								) {
							RemoveMediaStoreDuplicateImageForTakenPhoto();
						}
					}
				}
			}
		}
		else
		{
			if ( requestCode == ACTIVITY_REQUEST_TAKE_IMAGE )
			{
				try {											
					if ( takenImageUri_ != null )
						TrillianApplication.GetTrillianAppInstance().getContentResolver().delete(takenImageUri_, null, null);
				} catch ( Throwable ex ) { }
				takenImageUri_ = null;

			}
		}
	}
	/**
	 * With image ID 42, the base URI gets "/42" appended.
	 */
	public static Uri getUriForMediaImage(long imageId, Uri baseUri) {
		return baseUri.buildUpon().appendPath(String.valueOf(imageId)).build();
	}

	/**
	 * Returns null on any failure, including a null cursor, no matching row, or a missing DATA
	 * column.
	 */
	public static String getRealPathFromURI(Uri contentUri)
	{
		Cursor cursor = null;
		try { 
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = TrillianApplication.GetTrillianAppInstance().getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		catch ( Throwable ex ) { }
		finally
		{
			if (cursor != null)
			{
				try { cursor.close(); } catch (Throwable ex) { }
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 for an empty store. Query failures are not caught here and pass to the caller.
	 */
	private long GetLastImageIdInMediaStore( Activity activity )
	{
		// Get the last added image from the media store
		Cursor lastImageInMediaStoreCursor = null;
		
		try
		{
			lastImageInMediaStoreCursor = activity.getContentResolver().query
			(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" },
				null,
				null,
				MediaStore.Images.Media._ID + " DESC"
			);
			
			if ( !lastImageInMediaStoreCursor.moveToFirst() )
			{
				return -1;
			}
			
	        long id = lastImageInMediaStoreCursor.getLong(lastImageInMediaStoreCursor.getColumnIndex("_id"));
	        
	        return id;
		}
    	finally
    	{
    		if ( lastImageInMediaStoreCursor != null )
    		{
    			try { lastImageInMediaStoreCursor.close(); } catch ( Throwable ex ) { }
    		}
    	}
	}
	
	private void RemoveMediaStoreDuplicateImageForTakenPhoto()
	{
		// 0 means no baseline was recorded, so nothing is deleted.
		if ( lastImageIDInMediaStore_ == 0 )
		{
			return;			
		}
		
		// This deletes every image with an ID above the baseline, not only the taken photo.
		TrillianApplication.GetTrillianAppInstance().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id>?", new String[] {Long.toString(lastImageIDInMediaStore_)});
        
		// Resetting the baseline stops a second call from deleting again.
		lastImageIDInMediaStore_ = 0;
	}
}
