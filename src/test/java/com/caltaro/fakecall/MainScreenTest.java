/*
 * Exercises the caller half of MainActivity: typed name and phone, contact picking, photos from
 * camera, gallery or contacts, the info dialog, and keeping all this across restarts. HostProvider
 * stands in for the host's contacts and media store, serving contact 7 with its numbers and
 * display photo, and image 42's file path. Each screen MainActivity starts, from the permission
 * screen to ChoosePhotoDialog, the camera and CropImage, is answered through the activity shadow
 * in the order it was started. Graphics run natively, so drawnPhoto reads the pixels the photo
 * button really draws and assertPhotoShown compares them with the written JPEG colours.
 */
package com.caltaro.fakecall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.caltaro.fakecall.dialog.choosephoto.ChoosePhotoDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** The caller's name, phone, contact and photo on the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	/** The host's contacts (contact 7 with the numbers in phones and the photo in photo) and media store (image 42 is image). */
	public static class HostProvider extends ContentProvider {
		/**
		 * Static because Robolectric instantiates the provider. setUp puts two numbers here before
		 * each test, and a test may empty it to model a contact with no phone.
		 */
		static String[] phones = {};
		/**
		 * photo is what openFile returns for contact 7's display photo, and image is the path the
		 * media query returns for image 42. image is set only by the gallery test.
		 */
		static File photo, image;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A media store lookup of the data column: it returns a row only when the first
			// selection argument is "42", and an empty cursor otherwise, which the no-path case
			// needs.
			if (uri.getAuthority().equals("media")) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				if (args[0].equals("42"))
					c.addRow(new Object[] { image.getPath() });
				return c;
			}
			if (uri.equals(Phone.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER });
				// Numbers come back only for a selection on contact id 7, in array order, so with
				// the setUp values the first is 555 0101.
				for (String p : phones)
					if (selection.equals(Phone.CONTACT_ID + "=7"))
						c.addRow(new Object[] { p });
				return c;
			}
			// Every other query, such as the lookup of the picked contact, gives contact 7 with
			// its name and a has-phone flag of "1" or "0" that follows phones.
			MatrixCursor c = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
			c.addRow(new Object[] { 7, "Ann Lee", phones.length > 0 ? "1" : "0" });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Only contact 7's display photo exists; any other photo uri throws, as a missing file
			// would.
			if (!uri.equals(Uri.withAppendedPath(CONTACT, Contacts.Photo.DISPLAY_PHOTO)))
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Contact 7's uri, which the picker returns and from which the display photo uri is built.
	 */
	static final Uri CONTACT = ContentUris.withAppendedId(Contacts.CONTENT_URI, 7);

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws IOException {
		// The same provider class serves contacts and the media store; query tells them apart by
		// authority and uri.
		Robolectric.setupContentProvider(HostProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(HostProvider.class, "media");
		HostProvider.phones = new String[] { "555 0101", "555 0199" };
		// Recreated before every test, so each test gets a fresh blue JPEG.
		HostProvider.photo = jpeg(Color.BLUE);
		// As on a device, the public DCIM folder lies in the external storage directory (the
		// FileProvider's external-path root); Robolectric keeps the two apart by default.
		ShadowEnvironment.setExternalStorageDirectory(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
	}

	/** The main screen, started as the splash (GDPRCheckActivity) starts it. */
	private MainActivity start() {
		// An explicit intent, as the splash sends, instead of the controller's default.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		// Runs the work MainActivity posts during start-up before the test looks at its views.
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File jpeg(int colour) throws IOException {
		// A unique name in the cache dir, so several photos can exist in one test.
		File f = File.createTempFile("photo", ".jpg", app.getCacheDir());
		try (OutputStream out = new FileOutputStream(f)) {
			writeJpeg(out, colour);
		}
		return f;
	}

	private static void writeJpeg(OutputStream out, int colour) {
		// A 60 by 40 bitmap of one colour, written at quality 100, so the decoded colour stays
		// within the small tolerance assertPhotoShown allows.
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** The user answers, on the framework's permission screen, the request MainActivity made last. */
	private PermissionsRequest answer(MainActivity main, boolean grant) {
		PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
		// A permission request shows up as a started activity with this action. Reading it takes
		// it off the queue, so the next started activity the test reads is whatever comes after.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		// Zeros equal PERMISSION_GRANTED, so a granted answer needs no fill.
		int[] results = new int[ask.requestedPermissions.length];
		if (grant) {
			// The shadow application is changed as well, so later permission checks by the app see
			// the same answer.
			shadowOf(app).grantPermissions(ask.requestedPermissions);
		} else {
			shadowOf(app).denyPermissions(ask.requestedPermissions);
			Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		}
		// Passes back the request code MainActivity used, as the system would.
		main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
		return ask;
	}

	/** Picks a contact in the picker MainActivity has just started. */
	private static void pickContact(MainActivity main) {
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.intent.getData());
		// The picker returns contact 7's uri, which HostProvider answers.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(CONTACT));
	}

	/** Opens ChoosePhotoDialog from the photo button, clicks one of its choices and hands its result back. */
	private static void choosePhoto(MainActivity main, int choice) {
		main.findViewById(R.id.callerPhotoButton).performClick();
		IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		// Built from the requesting intent, so its result matches main's request.
		ChoosePhotoDialog dialog = Robolectric.buildActivity(ChoosePhotoDialog.class, open.intent).setup().get();
		dialog.findViewById(choice).performClick();
		// Every choice closes the dialog at once with its result.
		assertTrue(dialog.isFinishing());
		shadowOf(main).receiveResult(open.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/** Runs the crop screen MainActivity has just started and hands its result back; gives the crop intent. */
	private static Intent crop(MainActivity main) {
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		// The crop screen is only created, and the result it has set by then is what main
		// receives.
		CropImage screen = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
		shadowOf(main).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return crop.intent;
	}

	/** The photo button as drawn: the pixel at its centre and the one at its top-left corner. */
	private static int[] drawnPhoto(MainActivity main) {
		View v = main.findViewById(R.id.callerPhotoButton);
		// createBitmap needs a non-zero width and height, so the view must already be laid out.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The centre lies inside the mask's oval, and the top-left corner lies outside it.
		return new int[] { b.getPixel(v.getWidth() / 2, v.getHeight() / 2), b.getPixel(0, 0) };
	}

	/** The photo of the given colour shows in the button, cut to the mask's oval (the corner stays clear). */
	private static void assertPhotoShown(MainActivity main, int colour) {
		int[] px = drawnPhoto(main);
		// The shifts pick red, green and blue in turn. For Color.BLUE, 0xFF0000FF, that expects 0,
		// 0 and 255, each within 12 to allow for JPEG error.
		for (int shift : new int[] { 16, 8, 0 })
			assertEquals("centre " + Integer.toHexString(px[0]), (colour >> shift) & 0xff, (px[0] >> shift) & 0xff, 12);
		// A fully transparent corner shows that the mask cut the photo away there.
		assertEquals(0, Color.alpha(px[1]));
	}

	@Test
	public void typedNameAndPhoneBecomeTheCaller() {
		MainActivity main = start();
		EditText name = main.findViewById(R.id.callerNameEditField), phone = main.findViewById(R.id.phoneEditField);
		// Each field gets focus before its text changes, as with typing.
		name.requestFocus();
		name.setText("Bob Smith");
		phone.requestFocus();
		phone.setText("555 0123");
		main.findViewById(R.id.callStartButton).performClick();

		// The start button starts a service rather than an activity, carrying the caller name and
		// phone as extras.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("Bob Smith", service.getStringExtra("fakecall.caller.name"));
		assertEquals("555 0123", service.getStringExtra("fakecall.caller.phone"));
	}

	@Test
	public void startWithEmptyNameOrPhoneShowsWhatIsMissingAndStartsNothing() {
		MainActivity main = start();
		EditText name = main.findViewById(R.id.callerNameEditField), phone = main.findViewById(R.id.phoneEditField);
		name.requestFocus();
		name.setText("");
		main.findViewById(R.id.callStartButton).performClick();
		// An empty name is refused with the name message.
		assertEquals(main.getString(R.string.toast_moredataneeded_name), ShadowToast.getTextOfLatestToast());

		name.requestFocus();
		name.setText("Bob");
		phone.requestFocus();
		phone.setText("");
		main.findViewById(R.id.callStartButton).performClick();
		// With a name present, an empty phone gets its own message.
		assertEquals(main.getString(R.string.toast_moredataneeded_phone), ShadowToast.getTextOfLatestToast());

		// Neither refused press started the service, and the screen stays open.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(main.isFinishing());
	}

	@Test
	public void contactsButtonAsksThenFillsNameFirstPhoneAndPhoto() {
		MainActivity main = start();
		main.findViewById(R.id.contactsButton).performClick();
		// Contacts are asked for only after the button is pressed, and with READ_CONTACTS alone.
		PermissionsRequest ask = answer(main, true);
		assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, ask.requestedPermissions);
		pickContact(main);

		assertEquals("Ann Lee", text(main, R.id.callerNameEditField));
		// Of the two numbers, the first one the provider returns is used.
		assertEquals("555 0101", text(main, R.id.phoneEditField));
		// The contact's display photo, blue from setUp, fills the photo button.
		assertPhotoShown(main, Color.BLUE);
	}

	@Test
	public void contactWithoutNumberClearsThePhone() {
		HostProvider.phones = new String[0];
		// Granted in advance, so the button goes straight to the picker without a request.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		MainActivity main = start();
		main.findViewById(R.id.contactsButton).performClick();
		pickContact(main);

		assertEquals("Ann Lee", text(main, R.id.callerNameEditField));
		// Has-phone is "0" here, so the phone field ends up empty, replacing whatever it held.
		assertEquals("", text(main, R.id.phoneEditField));
	}

	@Test
	public void deniedContactsPermissionExplainsAndAgainAsksOnceMore() {
		MainActivity main = start();
		main.findViewById(R.id.contactsButton).performClick();
		PermissionsRequest ask = answer(main, false);

		// A denial brings up an explanation instead of the picker.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.permission_msg_readcontacts2), shadowOf(dialog).getMessage().toString());
		// answer already took the permission screen off the queue, so null here means no picker
		// was started.
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		// The dialog's positive button makes a new request for the same permission.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
		assertNotSame(ask, again);
		assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, again.requestedPermissions);
	}

	@Test
	public void cameraPhotoIsCroppedAndShownThroughTheMask() throws IOException {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A camera app is registered for ACTION_IMAGE_CAPTURE, so MainActivity finds one to start.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		MainActivity main = start();
		choosePhoto(main, R.id.dialogChpButtonCamera);

		IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The app names the file the camera must write. Writing through the content resolver is
		// what a camera app would do with this uri.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
			writeJpeg(out, Color.RED);
		}
		// The camera returns no data intent; the photo exists only in the output file.
		shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
		crop(main);

		assertPhotoShown(main, Color.RED);
	}

	@Test
	public void galleryPhotoIsCroppedIntoANewDcimFile() throws IOException {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HostProvider.image = jpeg(Color.GREEN);
		MainActivity main = start();
		choosePhoto(main, R.id.dialogChpButtonGallery);

		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The gallery pick comes through a chooser whose inner intent asks for any image type.
		Intent getContent = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
		assertEquals("image/*", getContent.getType());
		// The document id is image:42, escaped. It leads to the media query with "42" and so to
		// the green file's path.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
		Intent crop = crop(main);

		// The crop screen reads from the file path the media store gave.
		assertEquals(HostProvider.image.getPath(), crop.getStringExtra("image-path"));
		File saved = new File(crop.getStringExtra("image-path-save"));
		// The cropped copy goes into a new file in the public DCIM folder, and the file must not
		// be empty.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), saved.getParentFile());
		assertTrue(saved.length() > 0);
		assertPhotoShown(main, Color.GREEN);
	}

	@Test
	public void galleryPickWithoutAPathShowsTheFileError() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = start();
		choosePhoto(main, R.id.dialogChpButtonGallery);

		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// Id 99 has no row in the media store, so no path is found.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A99")));

		assertEquals(main.getString(R.string.toast_fileerror_image), ShadowToast.getTextOfLatestToast());
		// No crop screen starts when the path is missing.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void resolverPathFallsBackToTheUriPathWhenNoProviderAnswers() {
		Uri gone = Uri.parse("content://com.example.gone/images/1");
		// No provider answers this authority, so the uri's own path is returned.
		assertEquals("/images/1", UriPathResolver.getResolverFilePath(RuntimeEnvironment.getApplication(), gone));
	}

	@Test
	public void contactsPhotoKeepsTheNameAndNoneRestoresTheDefault() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		MainActivity main = start();
		// The button as drawn before any photo, kept to compare with the result of None.
		int[] defaultPicture = drawnPhoto(main);
		choosePhoto(main, R.id.dialogChpButtonContacts);
		pickContact(main);
		assertPhotoShown(main, Color.BLUE);
		// Taking a contact's photo leaves the name field at its default text.
		assertEquals("Caller name", text(main, R.id.callerNameEditField));

		choosePhoto(main, R.id.dialogChpButtonNone);
		// None brings back exactly the pixels of the default picture.
		assertArrayEquals(defaultPicture, drawnPhoto(main));
	}

	@Test
	public void infoDialogOpensOnFirstRunOnceAndFromTheIcon() {
		MainActivity main = start();
		// On first start the info dialog is already showing.
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(main.getString(R.string.dialog_info_title), shadowOf(info).getTitle().toString());
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(info.isShowing());

		// A full teardown, so whatever marks the first run is stored before the next start.
		controller.pause().stop().destroy();
		// Cleared so that any dialog found later must be a new one.
		ShadowAlertDialog.reset();
		main = start();
		// No info dialog appears on the second start.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The info icon opens the dialog again at any time.
		main.findViewById(R.id.iv_info).performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		assertEquals(main.getString(R.string.dialog_info_title), shadowOf(again).getTitle().toString());
	}

	@Test
	public void callerSettingsSurviveARestart() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		MainActivity main = start();
		main.findViewById(R.id.contactsButton).performClick();
		pickContact(main);

		// Destroyed and started again, so only the stored settings can bring the caller back.
		controller.pause().stop().destroy();
		main = start();
		assertEquals("Ann Lee", text(main, R.id.callerNameEditField));
		assertEquals("555 0101", text(main, R.id.phoneEditField));
		// The contact's photo shows again after the restart.
		assertPhotoShown(main, Color.BLUE);
	}
}
