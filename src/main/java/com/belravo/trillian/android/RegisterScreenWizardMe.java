/*
 * Collects an optional first name, last name and avatar photo for registration, keeps them in
 * static fields that later wizard steps read through the static getters, and then opens the
 * account screen. The avatar is picked through a context menu that launches the camera or a
 * gallery chooser. onActivityResult then sends the chosen image to CropImage for a square crop,
 * and a second result under the crop request code is encoded into photoBytes and shown. The single
 * action-bar item reads Skip or Next depending on whether a name or photo exists, and is rebuilt
 * through invalidateOptionsMenu whenever those change. LayoutRoot hides the form while the window
 * is much shorter than its tallest measured height.
 */
package com.belravo.trillian.android;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.belravo.trillian.android.crop.CropImage;

public class RegisterScreenWizardMe extends BaseActivity {
	/**
	 * Static, so the values outlive this activity and can be read by the account step; they are
	 * cleared in onDestroy only when the activity is finishing.
	 */
	public static byte [] getPhotoBytes() {
		return photoBytes;
	}
	
	public static String getFirstName() {
		return firstName;
	}
	
	public static String getLastName() {
		return lastName;
	}
	
	/**
	 * Copies both name fields, possibly empty, into the static fields, flags the account screen to
	 * launch home, registers the forward animation and shows that screen.
	 */
	private void saveAndContinue() {
		firstName = firstNameField.getText().toString();
		lastName = lastNameField.getText().toString();
		
		RegisterScreenWizardAccount.setLaunchHome(true);

		ActivityBaseStuff.registerTransition(RegisterScreenWizardAccount.class, new ActivityBaseStuff.ActivityTransition(AnimationResIds.wizardForwardEnter, AnimationResIds.wizardForwardExit));
		ActivityQueue.showActivity(RegisterScreenWizardAccount.class);
	}
	
	/**
	 * Forces onPrepareOptionsMenu to run again so the Skip/Next label follows the fields and
	 * photo.
	 */
	private void updateNextButton() {
		invalidateOptionsMenu();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (resultCode == RESULT_OK) {
    		if (requestCode == pickImageRequestCode) {
    			try {
    				Uri uri = null;

    				// A gallery pick returns its URI in the intent; a camera capture writes to
    				// cameraUri and may return no data, so that URI is the fallback.
    				if (data != null && data.getData() != null) {
        				uri = data.getData();
    				} else if (cameraUri != null) {
        				uri = cameraUri;
    				} else {
    					// No URI returned, so ignore
    					return;
    				}
    				
    				pendingUri = uri;
    				pendingBitmap = null;
    				
    				Intent intent = new Intent(this, CropImage.class);
    				
					// The same value is used for output and aspect extras, giving a square crop of
					// cropOutputSize pixels.
					int size = cropOutputSize;

					intent.putExtra("noFaceDetection", false);
			        intent.putExtra("outputX", size);
			        intent.putExtra("outputY", size);
			        intent.putExtra("aspectX", size);
			        intent.putExtra("aspectY", size);
			        intent.putExtra("scale", true);
			        intent.putExtra("return-data", true);
			        
					intent.setDataAndType(uri, "image/*");
					
					PasscodeScreen.resetTimeout();
					TrillianApplication.getInstance().notifyExternalActivity();
					
					startActivityForResult(intent, cropImageRequestCode);
					ActivityBaseStuff.setTransitionInProgress(true);
				} catch (Throwable t) {
				}
    		} else if (requestCode == cropImageRequestCode) {
    			try {
    				// Cleared first, so a crop that yields no bitmap or throws leaves no photo
    				// behind.
    				photoBytes = null;
    				Bitmap bitmap = (Bitmap) data.getExtras().getParcelable("data");

    				// Cropped result
    				if (bitmap != null) {
    					// Remembers the source so the Crop menu item can re-crop it later;
    					// cameraUri is cleared so a later cancel does not delete the saved
    					// capture.
    					croppedUri = pendingUri;
    					croppedBitmap = pendingBitmap;
    					cameraUri = null;

                		// The encoded bytes are what getPhotoBytes hands to later steps; the view
                		// just shows the bitmap.
                		photoBytes = StringUtils.bitmapToBytes(bitmap, StringUtils.avatarEncoding);
                		avatarView.setImageBitmap(bitmap);
    				}

    				updateNextButton();
    			} catch (Throwable t) {
    			}
    		}
    	} else {
    		// Clean up any place holders or pending values
    		try {
    			// A cancelled capture leaves an empty MediaStore row made before the camera
    			// launched, so it is deleted here.
    			if (cameraUri != null) {
    				getContentResolver().delete(cameraUri, null, null);
    			}
    		} catch (Throwable t) {
    		}

    		cameraUri = null;
    		pendingUri = null;
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ResourceIds3.registerMeLayout);
		
		StringUtils.setupActivityWindow(this);
		
		ActivityBaseStuff.setupToolbar(this);

		getSupportActionBar().setIcon(android.R.color.transparent);
		getSupportActionBar().setTitle(ResourceIds4.registerMeTitle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        cropOutputSize = getResources().getDimensionPixelOffset(DimenIds.avatarCropSize);
		avatarSize = getResources().getDimensionPixelOffset(DimenIds.avatarSize);
		// Read before the parity step, which adds (max - size) % 2 to avatarSize: 101 and 120 give
		// 102, while 121 and 120 give Java's remainder of -1 and 120, so both end up even or both
		// odd.
		avatarSizeMax = getResources().getDimensionPixelOffset(DimenIds.avatarSizeMax);
		
		// Match the parity of avatarSizeMax
		avatarSize += (avatarSizeMax - avatarSize) % 2;
		
		avatarView = (ImageView) findViewById(ResourceIds2.regAvatar);
		avatarContainer = (View) findViewById(ResourceIds2.regAvatarContainer);
		firstNameField = (EditText) findViewById(ResourceIds2.regFirstNameField);
		lastNameField = (EditText) findViewById(ResourceIds2.regLastNameField);
		
		formContainer = (View) findViewById(ResourceIds2.regFormContainer);

		ViewGroup.LayoutParams params = avatarView.getLayoutParams();

		// The avatar view is forced square at avatarSize.
		params.height = params.width = avatarSize;
		
		avatarView.setLayoutParams(params);
		
		// Handlers
		avatarContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A plain tap is turned into a long click so the context menu built below opens on
				// a single tap.
				avatarContainer.performLongClick();
			}
		});
		
		avatarContainer.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				try {
					menu.setHeaderTitle(ThemeResources2.getInstance().getString2(ResourceIds4.avatarMenuTitle));
					
	                // Item ids are offsets from baseMenuId: 1 take photo, 2 choose photo, 4 crop,
	                // 5 remove.
	                MenuItem item = menu.add(baseMenuId, baseMenuId + 1, 0, ResourceIds4.takePhotoLabel);
	                
	                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                	public boolean onMenuItemClick(MenuItem item) {
	                		final String[] permissions;

	                		// API 33 and up ask for the media-type read permissions plus camera;
	                		// older versions ask for storage read/write plus camera.
	                		if (Build.VERSION.SDK_INT >= 33) {
	                			permissions = new String[]{
	                				Manifest.permission.READ_MEDIA_AUDIO,
	                				Manifest.permission.READ_MEDIA_VIDEO,
	                				Manifest.permission.READ_MEDIA_IMAGES,
	                				Manifest.permission.CAMERA
	                			};
	                		} else {
	                			permissions = new String[]{
	                				Manifest.permission.WRITE_EXTERNAL_STORAGE,
	                				Manifest.permission.READ_EXTERNAL_STORAGE,
	                				Manifest.permission.CAMERA
	                			};
	                		}

	                		// The camera launch is handed over as a Runnable together with the
	                		// permission list and request code.
	                		ActivityBaseStuff.checkOrRequestPermissions(RegisterScreenWizardMe.this,
	                			permissions,
	                			permissionRequestCode,
	                			new Runnable() {
		                			@Override
		                			public void run() {
		    							returningFromPicker = false;

		    			                ContentValues values = new ContentValues();
		    			                
		    			                values.put(MediaStore.Images.Media.TITLE, "Camera photo");
		    			                values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
		    			                values.put(MediaStore.Images.Media.DISPLAY_NAME, StringUtils.sanitizeFileName(DateFormat.format("MM-dd-yy kk:mm:ss", System.currentTimeMillis()).toString()));
		    			                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		    			                // Inserting a row first gives the camera a content URI to
		    			                // write the full image to; onActivityResult falls back to
		    			                // it when no data comes back.
		    			                cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		    			                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		    			                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		    			                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		    			                PasscodeScreen.resetTimeout();
		    			                TrillianApplication.getInstance().notifyExternalActivity();

		    							startActivityForResult(intent, pickImageRequestCode);
		    							ActivityBaseStuff.setTransitionInProgress(true);
		                			}
		                		},
		                		null
		                	);
	                        
	                        return true;
	                	}
	                });
	                
	                item = menu.add(baseMenuId, baseMenuId + 2, 0, ResourceIds4.choosePhotoLabel);
	                
	                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                	public boolean onMenuItemClick(MenuItem item) {
	                		returningFromPicker = false;

							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);

			                PasscodeScreen.resetTimeout();
							TrillianApplication.getInstance().notifyExternalActivity();

							// Results from both the chooser and the camera arrive under
							// pickImageRequestCode, so onActivityResult treats them the same.
							startActivityForResult(Intent.createChooser(intent, ThemeResources2.getInstance().getString2(ResourceIds4.choosePhotoChooserTitle)), pickImageRequestCode);
							ActivityBaseStuff.setTransitionInProgress(true);

	                        return true;
	                	}
	                });

	                // Re-crop is offered only when an earlier crop left a source URI or bitmap.
	                if (croppedUri != null || croppedBitmap != null) {
		                item = menu.add(baseMenuId, baseMenuId + 4, 0, ResourceIds4.cropPhotoLabel);
		                
		                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		                	public boolean onMenuItemClick(MenuItem item) {
		                		returningFromPicker = false;
		                		
								int size = cropOutputSize;

								Intent intent = new Intent(RegisterScreenWizardMe.this, CropImage.class);
								
								intent.putExtra("noFaceDetection", false);
						        intent.putExtra("outputX", size);
						        intent.putExtra("outputY", size);
						        intent.putExtra("aspectX", size);
						        intent.putExtra("aspectY", size);
						        intent.putExtra("scale", true);
						        intent.putExtra("return-data", true);

						        // A remembered URI is reopened for cropping; otherwise the kept
						        // bitmap is passed in the "data" extra.
						        if (croppedUri != null) {
									intent.setDataAndType(croppedUri, "image/*");
						        } else {
						        	// Use the bitmap that we have remembered locally
						        	intent.putExtra("data", croppedBitmap);
						        }
						        
								PasscodeScreen.resetTimeout();
								TrillianApplication.getInstance().notifyExternalActivity();
								
								startActivityForResult(intent, cropImageRequestCode);
								ActivityBaseStuff.setTransitionInProgress(true);
		                		
		                        return true;
		                	}
		                });
	                }
	                
	                // Remove is offered only when a cropped photo is stored.
	                if (photoBytes != null) {
		                item = menu.add(baseMenuId, baseMenuId + 5, 0, ResourceIds4.removePhotoLabel);
		                
		                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		                	public boolean onMenuItemClick(MenuItem item) {
		                		returningFromPicker = false;
				    		
				    			photoBytes = null;
				    			croppedUri = null;

				    			if (croppedBitmap != null) {
				    				// The bitmap is recycled before its reference is dropped; the
				    				// avatar falls back to the default image.
				    				croppedBitmap.recycle();
				    			}
				    			
				    			croppedBitmap = null;
				    			
								avatarView.setImageResource(ResourceIds.defaultAvatar);
								
								updateNextButton();

		                        return true;
		                	}
		                });
	                }
				} catch (Throwable t) {}
			}
		});

		// Done on the keyboard saves and continues; it is attached only to the last name field.
		TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveAndContinue();
				}

				return false;
			}
		};

		// Shared by both name fields so typing in either can switch the label between Skip and
		// Next.
		TextWatcher nameWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {
				updateNextButton();
			}
		};
		
		firstNameField.addTextChangedListener(nameWatcher);
		lastNameField.addTextChangedListener(nameWatcher);
		
		lastNameField.setOnEditorActionListener(editorListener);
	}
	
	@Override
	protected void onResume() {
		// When the queue's current class is the account screen, the return animation for this
		// screen is registered before super.onResume runs.
		if (ActivityQueue.getInstance().getCurrentClass() != null && ActivityQueue.getInstance().getCurrentClass().equals(RegisterScreenWizardAccount.class)) {
			ActivityBaseStuff.registerTransition(RegisterScreenWizardMe.class, new ActivityBaseStuff.ActivityTransition(AnimationResIds.wizardReturnEnter, AnimationResIds.wizardReturnExit));
		}
		
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Static state is wiped only when the activity is leaving for good, so a recreation such
		// as rotation keeps names and photo.
		if (isFinishing()) {
			// Cleanup everything we don't need anymore
			try {
				photoBytes = null;
				firstName = null;
				lastName = null;
				cameraUri = null;
				croppedUri = null;
				
				if (croppedBitmap != null) {
					croppedBitmap.recycle();
				}
				
				croppedBitmap = null;
				pendingUri = null;
				
				if (pendingBitmap != null) {
					pendingBitmap.recycle();
				}
				
				pendingBitmap = null;
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Id 0 is the single action item added in onPrepareOptionsMenu.
		case 0:
			saveAndContinue();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Defaults to Skip; any non-empty name field or stored photo switches it to Next.
		int name = ResourceIds4.skipLabel;
		
		if ((firstNameField.getText() != null && firstNameField.getText().length() > 0) ||
			(lastNameField.getText() != null && lastNameField.getText().length() > 0) ||
			(photoBytes != null && photoBytes.length > 0))
		{
			name = ResourceIds4.nextLabel;
		}
		
		// Added with id 0 and item id 0, which onOptionsItemSelected maps to saveAndContinue.
		MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, getResources().getText(name)), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return true;
	}
	
	/**
	 * Root layout that hides the form container when the measured height drops to 70% or less of
	 * the tallest height seen so far, and shows it again when the height grows back.
	 */
	public static final class LayoutRoot extends LinearLayout {
        protected LayoutRoot() {
            super(null);
        }

        public LayoutRoot(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            final int availableHeight = this.getMeasuredHeight();
            
            // For example, with a tallest height of 1000 px, 800 px keeps the form shown while 650
            // px hides it; the context must be a RegisterScreenWizardMe for the casts to work.
            if (maxHeight < 0 || (double) availableHeight > (double) maxHeight * 0.7) {
            	// Large enough to show all elements?
            	if (((RegisterScreenWizardMe) getContext()).formContainer.getVisibility() != View.VISIBLE) {
	            	// Showing is posted rather than done inside onMeasure, so visibility changes
	            	// outside the measure pass.
	            	ActivityQueue.getInstance().post(new Runnable() {
	            		public void run() {
	                		((RegisterScreenWizardMe) getContext()).formContainer.setVisibility(View.VISIBLE);
	            		}
	            	});
            	}
            } else {
        		if (((RegisterScreenWizardMe) getContext()).formContainer.getVisibility() != View.GONE) {
	            	// Hide the form fields for now
                	((RegisterScreenWizardMe) getContext()).formContainer.setVisibility(View.GONE);
		            // The form is hidden at once and the root measured again so this pass already
		            // reflects the hidden form; the posted runnable repeats the hide and asks for
		            // a fresh layout.
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	
	            	ActivityQueue.getInstance().post(new Runnable() {
	            		public void run() {
	                		((RegisterScreenWizardMe) getContext()).formContainer.setVisibility(View.GONE);
	                		requestLayout();
	            		}
	            	});
        		}
            }
            
            // Records the tallest height so far; it starts at 0, so the first measured height
            // becomes the reference.
            maxHeight = Math.max(availableHeight, maxHeight);
        }

        private int maxHeight;
    }
	
	int avatarSize;
	int avatarSizeMax;
	int cropOutputSize;
	
	/**
	 * Static so a captured or cropped image survives activity recreation while the camera or
	 * cropper is open.
	 */
	private static Uri cameraUri;
	private static Uri pendingUri;
	private Bitmap pendingBitmap;
	private static Uri croppedUri;
	private static Bitmap croppedBitmap;
	ImageView avatarView;
	View avatarContainer;
	EditText firstNameField;
	EditText lastNameField;
	
	View formContainer;
	
	private boolean returningFromPicker;

	/**
	 * Request codes come from shared counters, so they differ from codes used by other screens.
	 */
	private static int pickImageRequestCode = ActivityBaseStuff.nextRequestCode();
	private static int cropImageRequestCode = ActivityBaseStuff.nextRequestCode();
	private static int dialogRequestCode = ActivityQueue.nextRequestCode();
	private static final int permissionRequestCode = ActivityBaseStuff.nextPermissionRequestCode();
	private static byte [] photoBytes;
	private static String firstName;
	private static String lastName;
	private final int baseMenuId = 0;
}
