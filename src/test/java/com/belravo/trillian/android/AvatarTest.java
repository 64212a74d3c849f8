package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belravo.trillian.android.crop.CropImage;
import com.belravo.trillian.stubs.SessionServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The user's own picture: picked from the gallery, cropped square, sent to the server for its contacts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest
{
	private SessionServer server;

	@After
	public void tearDown()
	{
		TrillianAPI.GetInstance().CancelAstraLogin();
		server.close();
	}

	@Test
	public void aPickedPictureIsCroppedAndBecomesTheAvatar() throws Exception
	{
		server = MediaTestSupport.startServer();
		server.addAccount("alice@trillian.im", "alice's secret");
		MediaTestSupport.signIn("alice@trillian.im", "alice's secret");
		assertTrue(SignInSupport.waitFor(() -> ConnectionManager.getInstance().getIdentity("alice@trillian.im") != null));
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		Files.write(photo.toPath(), MediaTestSupport.png(300, 200, Color.MAGENTA));

		// the account's profile screen offers the picker; its choice goes to the own-avatar listener
		Activity screen = Robolectric.buildActivity(TrillianScreen.class).setup().get();
		ImagePickerHelper.setImage(128, null);
		ImagePickerHelper.setListener(new OwnAvatarListener(new SettingsTrillianFragment()));
		ImagePickerHelper.showPickerDialog(screen);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		Shadows.shadowOf(((androidx.appcompat.app.AlertDialog) dialog).getListView()).performItemClick(1);   // choose from the gallery
		ShadowActivity shadow = Shadows.shadowOf(screen);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertNotNull(pick);

		// the gallery answers with the picture; the crop screen comes up with it
		ImagePickerHelper.onActivityResult(screen, pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = cropScreen.findViewById(android.R.id.content);
		FrameLayout root = (FrameLayout) content.getChildAt(0);
		((Button) ((LinearLayout) root.getChildAt(root.getChildCount() - 1)).getChildAt(1)).performClick();
		ShadowActivity cropShadow = Shadows.shadowOf(cropScreen);
		assertEquals(Activity.RESULT_OK, cropShadow.getResultCode());

		// the cropped square goes to the server as the user's picture
		ImagePickerHelper.onActivityResult(screen, crop.requestCode, Activity.RESULT_OK, cropShadow.getResultIntent());
		assertTrue("avatar sent", SignInSupport.waitFor(() -> server.avatarOf("alice@trillian.im") != null));
		byte[] sent = server.avatarOf("alice@trillian.im");
		Bitmap avatar = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		assertEquals(128, avatar.getWidth());
		assertEquals(128, avatar.getHeight());
	}
}
