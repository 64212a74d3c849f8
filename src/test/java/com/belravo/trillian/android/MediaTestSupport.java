package com.belravo.trillian.android;

import static com.belravo.trillian.android.SignInSupport.waitFor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.belravo.trillian.stubs.SessionServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

/** Shared set-up of the media tests: the stand-in, the app pointed at it, the phone's media store, waiting, a small picture. */
final class MediaTestSupport
{
	private MediaTestSupport()
	{
	}

	/** The app is told to use the stand-in (its server override) and has accepted its certificate before. */
	static SessionServer startServer() throws Exception
	{
		SessionServer server = new SessionServer();
		SignInSupport.pointAppAt(server, true);
		return server;
	}

	/** The media server as a session names it for the account (what sign-in puts in the list). */
	static Utils.DNSSRVRecord useMediaServer(SessionServer server)
	{
		Utils.DNSSRVRecord record = new Utils.DNSSRVRecord(server.getAddress());
		record.isOurMediaServer = true;
		record.directAccess = true;
		TrillianAPI.GetInstance().GetMediaServerList().clear();
		TrillianAPI.GetInstance().GetMediaServerList().add(record);
		return record;
	}

	static byte[] png(int width, int height, int color)
	{
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static byte[] png()
	{
		return png(64, 48, Color.BLUE);
	}

	/** Signs the account in from the short login screen's form and waits for the ready session. */
	static void signIn(String name, String password) throws Exception
	{
		SignInSupport.submit(Robolectric.buildActivity(ShortLoginScreen.class).setup().get(), name, password);
		if (!waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()))
			throw new AssertionError("session not ready");
	}

	/**
	 * The phone's media store as the platform's media provider serves it (authority "media"): rows made by insert
	 * (the camera's reserved row, a file put on the phone) with _id, _data, _size and mime_type, found by their URI or
	 * by table ("_id>?" and newest first as asked); a row's type; its file read and written through its URI.
	 * Register it with ShadowContentResolver.registerProviderInternal("media", store).
	 */
	static final class PhoneMediaStore extends ContentProvider
	{
		private final List<ContentValues> rows = new ArrayList<>();
		private long lastId;

		/** A file on the phone's storage, listed under the table (e.g. MediaStore.Files.getContentUri("external")). */
		Uri add(Uri table, File file, String type)
		{
			ContentValues v = new ContentValues();
			v.put("_data", file.getPath());
			v.put("mime_type", type);
			return insert(table, v);
		}

		private static Uri uriOf(ContentValues row)
		{
			return ContentUris.withAppendedId(Uri.parse(row.getAsString("table")), row.getAsLong("_id"));
		}

		@Override
		public synchronized Uri insert(Uri table, ContentValues values)
		{
			ContentValues row = new ContentValues(values);
			row.put("_id", ++lastId);
			row.put("table", table.toString());
			if (!row.containsKey("_data"))
				row.put("_data", new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM"), "IMG_" + lastId + ".jpg").getPath());
			rows.add(row);
			File file = new File(row.getAsString("_data"));
			ShadowContentResolver resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
			resolver.registerInputStreamSupplier(uriOf(row), () -> {
				try
				{
					return new FileInputStream(file);
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			});
			resolver.registerOutputStreamSupplier(uriOf(row), () -> {
				try
				{
					return new FileOutputStream(file);
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			});
			return uriOf(row);
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int r = rows.size() - 1; r >= 0; r--)
			{
				ContentValues row = rows.get(r);
				boolean inTable = uri.toString().equals(row.getAsString("table")) && (selection == null || row.getAsLong("_id") > Long.parseLong(args[0]));
				if (!inTable && !uri.equals(uriOf(row)))
					continue;
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = projection[i].equals("_size") ? new File(row.getAsString("_data")).length() : row.get(projection[i]);
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public synchronized String getType(Uri uri)
		{
			for (ContentValues row : rows)
				if (uri.equals(uriOf(row)))
					return row.getAsString("mime_type");
			return null;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public synchronized int delete(Uri uri, String selection, String[] args)
		{
			return rows.removeIf(row -> uri.equals(uriOf(row))) ? 1 : 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/** Lets the main looper run for a while. */
	static void settle(long millis) throws Exception
	{
		waitFor(() -> false, millis, 0);
	}
}
