package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belravo.trillian.android.crop.CropImage;

import java.io.File;
import java.io.FileOutputStream;

import androidx.appcompat.app.AlertDialog;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Job: register a new user from the Welcome screen's link, through the wizard (names, picture), then the new account signs in and the launch pad shows. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private SessionServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountJobsSupport.startServer();
    }

    @After
    public void tearDown() {
        AccountJobsSupport.stopServer(server);
    }

    /**
     * True once the server knows the name; a NullPointerException from the lookup is read as no
     * such account.
     */
    private boolean accountExists(String name) {
        try {
            return server.getPassword(name) != null;
        } catch (NullPointerException e) {
            return false;
        }
    }

    private InitialAppLoadingScreen start;
    private ActivityController<InitialAppLoadingScreen> startScreen;
    private ActivityController<RegisterScreenWizardMe> meScreen;
    private ActivityController<RegisterScreenWizardAccount> accountScreen;

    /** From the Welcome screen's link through the wizard's two steps (names, and a picture when given) to the accepted EULA. */
    private RegisterScreenWizardAccount register(String name, String password, File picture) throws Exception {
        startScreen = Robolectric.buildActivity(InitialAppLoadingScreen.class).setup();
        start = startScreen.get();
        AccountJobsSupport.waitForStart();
        AccountJobsSupport.tapLink(start.findViewById(ResourceIds2.welcomeRegisterText));
        meScreen = AccountJobsSupport.started(start, RegisterScreenWizardMe.class);
        // The start screen is paused and stopped as the wizard covers it, and it is restarted at
        // the end of the first test.
        startScreen.pause().stop();
        RegisterScreenWizardMe me = meScreen.get();

        SignInSupport.type(me.findViewById(ResourceIds2.regFirstNameField), "Carol");
        SignInSupport.type(me.findViewById(ResourceIds2.regLastNameField), "Newman");
        if (picture != null) {
            // The picture's menu, Choose photo; the gallery (outside the app) answers, the app's crop screen takes it
            SignInSupport.tap(me.findViewById(ResourceIds2.regAvatarContainer));
            Dialog menu = AccountJobsSupport.latestDialog();
            View choose = AccountJobsSupport.find(menu.getWindow().getDecorView(), me.getString(ResourceIds4.choosePhotoLabel));
            // The found view is the label inside a menu row; climbing to the ListView's direct
            // child gives the row view that performItemClick and getPositionForView expect.
            while (!(choose.getParent() instanceof ListView)) {
                choose = (View) choose.getParent();
            }
            ListView items = (ListView) choose.getParent();
            items.performItemClick(choose, items.getPositionForView(choose), 0);
            ShadowActivity shadow = Shadows.shadowOf(me);
            // The first activity started for a result is the gallery pick; answering it OK with
            // the file's URI makes the screen start the crop activity next.
            ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
            // The crop screen is built from the intent the wizard sent and confirmed with OK, and
            // its own result code and intent are handed back to the wizard.
            CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
            SignInSupport.tap(AccountJobsSupport.find(cropper.getWindow().getDecorView(), "OK"));
            shadow.receiveResult(crop.intent, Shadows.shadowOf(cropper).getResultCode(), Shadows.shadowOf(cropper).getResultIntent());
        }
        AccountJobsSupport.tapAction(me, ResourceIds4.nextLabel);
        accountScreen = AccountJobsSupport.started(me, RegisterScreenWizardAccount.class);
        meScreen.pause().stop();
        RegisterScreenWizardAccount account = accountScreen.get();

        SignInSupport.type(account.findViewById(R.id.username), name);
        SignInSupport.type(account.findViewById(R.id.password), password);
        SignInSupport.type(account.findViewById(R.id.email), "carol@mail.example");
        AccountJobsSupport.tapAction(account, ResourceIds4.menuNext);
        // Next on the account step brings up the EULA dialog; its positive button accepts it and
        // lets registration go on.
        Dialog eula = AccountJobsSupport.latestDialog();
        assertNotNull(eula);
        SignInSupport.tap(((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE));
        return account;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWizardCreatesTheAccountAndItSignsIn() throws Exception {
        // A 300 by 200 solid blue PNG written to the app's cache is the picture the gallery
        // returns; native graphics mode lets compress and decode work on real pixels.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RegisterScreenWizardAccount account = register("carol.newman", "s3cret-pass", file);

        assertTrue("account created", SignInSupport.waitFor(() -> accountExists("carol.newman")));
        assertEquals("s3cret-pass", server.getPassword("carol.newman"));
        // The avatar must reach the server as bytes that decode to an image, not merely be
        // present.
        assertTrue("the picture sent", server.getAvatar("carol.newman") != null
                && BitmapFactory.decodeByteArray(server.getAvatar("carol.newman"), 0, server.getAvatar("carol.newman").length) != null);
        assertTrue("signed in", SignInSupport.waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(server.isReady("carol.newman"));

        // Signed in, the wizard hands over to the start screen (cleared down to it), which shows the launch pad
        Intent home = AccountJobsSupport.started(account, InitialAppLoadingScreen.class).getIntent();
        // The start screen is launched with FLAG_ACTIVITY_CLEAR_TOP, so the wizard steps above it
        // are cleared.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The test carries out that clearing by hand: the wizard controllers are destroyed and the
        // start screen is restarted, which then shows the launch pad.
        accountScreen.pause().stop().destroy();
        meScreen.destroy();
        startScreen.restart().resume();
        assertTrue(SignInSupport.waitFor(() -> SignInSupport.content(start) instanceof LaunchPadScreen));
    }

    @Test
    public void aTakenNameIsRefusedAndAskedForAgain() throws Exception {
        // The name already belongs to an account with another password, so registering under it
        // must fail.
        server.addAccount("carol.newman", "her own password");
        RegisterScreenWizardAccount account = register("carol.newman", "s3cret-pass", null);

        assertTrue(SignInSupport.waitFor(() -> {
            Dialog d = AccountJobsSupport.latestDialog();
            TextView message = d.findViewById(android.R.id.message);
            return d.isShowing() && message != null && message.getText().toString()
                    .equals(account.getString(ResourceIds4.astraAccountError));
        }));
        // After the refusal the username field has focus, ready for a new name.
        assertTrue(account.findViewById(R.id.username).isFocused());
        // The existing account's password is untouched and no session was signed in.
        assertEquals("her own password", server.getPassword("carol.newman"));
        assertTrue(!TrillianAPI.GetInstance().IsAstraLoggedIn());
    }
}
