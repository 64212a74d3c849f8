package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import com.belravo.trillian.android.crop.CropImage;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Job: the account profile (TrillianScreen, from the launch pad's menu): names, display name, email address,
 * password, the own picture (picked from the gallery, cropped, sent), the paid status as the server's answer gives it,
 * and the delete-account page.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {

    private static final String NAME = "gina@trillian.im";
    private static final String PASSWORD = "gina's password";

    private SessionServer server;
    private ActivityController<TrillianScreen> controller;
    private TrillianScreen.AccountSettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        server = AccountJobsSupport.startServer();
        // The account must exist on the server before signIn, which submits these credentials
        // through the sign-in form.
        server.addAccount(NAME, PASSWORD);
        InitialAppLoadingScreen start = AccountJobsSupport.signIn(NAME, PASSWORD);
        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuTrillian);
        controller = AccountJobsSupport.started(start, TrillianScreen.class);
        AccountJobsSupport.idle();
        // The screen's first fragment is taken as its settings fragment; the cast fails if another
        // fragment comes first.
        settings = (TrillianScreen.AccountSettingsFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
    }

    @After
    public void tearDown() {
        AccountJobsSupport.stopServer(server);
    }

    /** Taps the row with this title (scrolled into view) and fills its form's fields, then OK. */
    private AlertDialog openForm(int title, String... fields) {
        AccountJobsSupport.tapRow(settings.getListView(), settings.getString(title));
        AlertDialog form = (AlertDialog) AccountJobsSupport.latestDialog();
        ViewGroup inputs = form.findViewById(ResourceIds2.inputContainer);
        // Values go into the form's input container in child order, so callers list fields as the
        // form lays them out, e.g. current, new and repeated password.
        for (int i = 0; i < fields.length; i++) {
            SignInSupport.type((EditText) inputs.getChildAt(i), fields[i]);
        }
        SignInSupport.tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        return form;
    }

    private static boolean shows(int messageId) {
        Dialog d = AccountJobsSupport.latestDialog();
        // With no dialog yet, or one without a message view, shows returns false rather than
        // throwing, so the waits that call it keep polling.
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message != null && d.isShowing() && message.getText().toString()
                .equals(ThemeResources2.getInstance().getString2(messageId));
    }

    private static AstraAccountsStorage.AstraAccount account() {
        return AstraAccountsStorage.getInstance().findAccount(NAME);
    }

    @Test
    public void namesAndEmailAreChangedAndAnUnpaidAccountIsOfferedTheUpgrade() throws Exception {
        // The pro status row shows the upgrade text, which marks this account as an unpaid one.
        assertEquals(settings.getString(ResourceIds4.proStatusUpgrade),
                settings.findPreference("trillian_screen.trillianProStatus").getTitle().toString());

        // The names first: typed at the top, they stay while the user scrolls down to the other rows
        SignInSupport.type(settings.firstNameEdit, "Gina");
        SignInSupport.type(settings.lastNameEdit, "Lollo");
        openForm(ResourceIds4.emailTitle, "gina@mail.example");
        // The email summary is waited for rather than read at once, as it changes only after the
        // form's request is handled.
        assertTrue(SignInSupport.waitFor(() -> "gina@mail.example".equals(
                settings.findPreference("trillian_screen.emailEdit").getSummary())));
        assertEquals("gina@mail.example", account().getEmail());
        AccountJobsSupport.tapRow(settings.getListView(), settings.getString(ResourceIds4.displayNameTitle));
        AlertDialog displayName = (AlertDialog) AccountJobsSupport.latestDialog();
        SignInSupport.type(displayName.findViewById(android.R.id.edit), "Gigi");
        SignInSupport.tap(displayName.getButton(DialogInterface.BUTTON_POSITIVE));

        // Back at the top, the names are still there
        settings.getListView().scrollToPosition(0);
        // After the scroll the top rows are laid out again; isShown tells when the first-name
        // field is back on screen.
        assertTrue(SignInSupport.waitFor(() -> settings.firstNameEdit.isShown(), 5000, 100));
        assertEquals("Gina Lollo", settings.firstNameEdit.getText() + " " + settings.lastNameEdit.getText());
        // The profile's names are checked only after the screen is destroyed. The waits below
        // expect them to arrive then, together with the display name, with the session still
        // ready.
        controller.pause().stop().destroy();
        assertTrue(SignInSupport.waitFor(() -> "Lollo".equals(account().profile.lastName)));
        assertEquals("Gina", account().profile.firstName);
        assertTrue(SignInSupport.waitFor(() -> "Gigi".equals(ConnectionManager.getInstance().getCurrentIdentityDisplayName())));
        assertTrue(TrillianAPI.GetInstance().IsSessionReady());
    }

    @Test
    public void closingTheScreenKeepsTheServersBirthday() throws Exception {
        // the birthday was given on another device; the screen, shown again, has the server's membership
        server.signInElsewhere(NAME);
        // The server pushes a birthday update as from another device signed in as the same user.
        server.sendAs(NAME, "c=membershipDobUpdate&year=1990&month=5&day=17");
        // The screen is stopped and shown again before the check; the wait then expects birth year
        // 1990 in the stored profile.
        controller.pause().stop().restart().resume();
        assertTrue(SignInSupport.waitFor(() -> account().profile.birthYear == 1990));

        controller.pause().stop().destroy();
        // This wait is meant to run out. Its condition is a membership answer lacking the birthday
        // fields, which must never hold during the wait, so waitFor returns false.
        assertFalse("the birthday stays", SignInSupport.waitFor(
                () -> !server.sendAs(NAME, "c=membershipGet").contains("&year0=1990&month0=5&day0=17"), 3000, 0));
    }

    @Test
    public void thePasswordIsChangedOnlyWithTheCurrentOne() throws Exception {
        openForm(ResourceIds4.passwordTitle, "not my password", "Better password 9", "Better password 9");
        assertTrue(SignInSupport.waitFor(() -> shows(ResourceIds4.wrongPasswordMessage)));
        // A wrong current password leaves the server's password as it was.
        assertEquals(PASSWORD, server.getPassword(NAME));

        openForm(ResourceIds4.passwordTitle, PASSWORD, "Better password 9", "Better password 9");
        assertTrue(SignInSupport.waitFor(() -> shows(ResourceIds4.passwordChangedMessage)));
        assertEquals("Better password 9", server.getPassword(NAME));
        // The new password must be both on the server and in the app's own copy of the account
        // password.
        assertEquals("Better password 9", TrillianAPI.GetInstance().GetAstraAccountPassword());
    }

    @Test
    public void deleteAccountOpensTheServicesPage() throws Exception {
        // The entry sits at the list's end: the user scrolls down to it
        View row = AccountJobsSupport.row(settings.getListView(), settings.getString(R.string.accounts_delete_account_button));
        // The button inside the row takes the tap, not the row itself.
        SignInSupport.tap(row.findViewById(ResourceIds2.deleteAccountButton));

        // The page opens through the application's started activities, as an ACTION_VIEW intent
        // for the services' web page.
        Intent page = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.messenger.example/account/delete/", page.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePictureIsPickedCroppedAndSent() throws Exception {
        // A blue 300x200 PNG in the cache dir is the picture the gallery hands back; being wider
        // than high, its crop to a square shows in the sent size.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        Files.write(file.toPath(), MediaTestSupport.png(300, 200, Color.BLUE));
        TrillianScreen screen = controller.get();
        SignInSupport.tap(settings.avatarContainer);
        AccountJobsSupport.pick(screen.getString(ResourceIds4.chooseFromGallery));

        // The gallery (outside the app) answers with the picture; the app's own crop screen takes it.
        ShadowActivity shadow = Shadows.shadowOf(screen);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The started intent carries the GET_CONTENT request in its EXTRA_INTENT extra, so the
        // action is read from there.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The file's Uri comes back as the picked data, after which the profile screen starts the
        // crop screen for a result.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The crop screen is built from the intent the profile screen started, so it gets the same
        // picture and options.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        AccountJobsSupport.idle();
        SignInSupport.tap(ContactsTestSupport.withText(cropper.getWindow().getDecorView(), cropper.getString(android.R.string.ok)));
        // The crop screen's own result code and intent are handed back to the profile screen, as
        // the system would on its finish.
        shadow.receiveResult(crop.intent, Shadows.shadowOf(cropper).getResultCode(), Shadows.shadowOf(cropper).getResultIntent());

        // The server gets the picture cropped square at the size the screen asks; the screen shows it
        assertTrue("sent", SignInSupport.waitFor(() -> server.getAvatar(NAME) != null));
        Bitmap sent = BitmapFactory.decodeByteArray(server.getAvatar(NAME), 0, server.getAvatar(NAME).length);
        // The expected size is the avatar picker dimension in pixels, the same for width and
        // height.
        int size = screen.getResources().getDimensionPixelOffset(DimenIds.avatarPickerSize);
        assertEquals(size + "x" + size, sent.getWidth() + "x" + sent.getHeight());
        // The whole picture is blue, so the centre of the sent square is blue whichever part the
        // crop kept.
        assertTrue(blue(sent.getPixel(size / 2, size / 2)));
        // The image view is drawn into a bitmap of its own size so the shown picture can be tested
        // pixel by pixel.
        Bitmap shown = Bitmap.createBitmap(settings.avatarImage.getWidth(), settings.avatarImage.getHeight(), Bitmap.Config.ARGB_8888);
        settings.avatarImage.draw(new android.graphics.Canvas(shown));
        assertTrue(blue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
    }

    /** Blue, as far as the encoding keeps it. */
    private static boolean blue(int pixel) {
        // The margins let scaling or encoding shift each channel a little. Pure blue 0xFF0000FF
        // passes, while a pixel with red 20 fails.
        return Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16;
    }
}
