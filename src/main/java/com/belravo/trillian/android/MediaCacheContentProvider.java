package com.belravo.trillian.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands files of the media cache to other apps (share, view, ringtone pickers) as content:// URIs
 * of the authority the manifest registers. A URI opens only while the cache has granted it (the
 * ten-minute window of AstraAccountProfile.GetImageCacheFullPathForFileNameWorldReadable), in the
 * mode asked for (the message bar's recorder writes its voice clip through it).
 */
public class MediaCacheContentProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.belravo.trillian.android.mediacache";

	private static final String URI_PREFIX = "content://" + AUTHORITY + "/";

	/** The content URI of a file name inside the media cache folder, e.g. "a.jpg". */
	public static String BuildUriForMediaFile(String fileName)
	{
		return URI_PREFIX + Uri.encode(fileName, "/");
	}

	public static String getContentUri(String filePath)
	{
		return BuildUriForMediaFile(filePath);
	}

	public static boolean isCacheUri(String uri)
	{
		return uri != null && uri.startsWith(URI_PREFIX);
	}

	/** The cache file name a URI of this provider stands for, or null for any other URI. */
	public static String getCachePath(String uri)
	{
		if (!isCacheUri(uri))
			return null;
		return Uri.decode(uri.substring(URI_PREFIX.length()));
	}

	private static File fileFor(Uri uri) throws FileNotFoundException
	{
		String name = getCachePath(uri.toString());
		if (name == null || name.length() == 0 || name.contains(".."))
			throw new FileNotFoundException(uri.toString());
		// granted through either cache's name for it (MediaFileCache.toCacheUri, as the share screen does)
		if (!AstraAccountProfile.GetInstance().CheckPermissionForWorldReadablePath(uri.toString()) && !MediaFileCache.getInstance().isRecentlyCached(uri.toString()))
			throw new FileNotFoundException("Not shared: " + uri);
		File file = new File(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(name));
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());
		return file;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode == null ? "r" : mode));
	}

	@Override
	public String getType(Uri uri)
	{
		String name = getCachePath(uri.toString());
		if (name == null)
			return null;
		String ext = MimeTypeMap.getFileExtensionFromUrl(name);
		String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		File file;
		try
		{
			file = fileFor(uri);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		String[] columns = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			if (OpenableColumns.DISPLAY_NAME.equals(columns[i]))
				row[i] = file.getName();
			else if (OpenableColumns.SIZE.equals(columns[i]))
				row[i] = file.length();
		}
		MatrixCursor cursor = new MatrixCursor(columns, 1);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Read only");
	}
}
