/*
 * Stand-in for the phone's media provider (MediaStore, authority media), which Robolectric does
 * not have. It is not that provider: it answers only what starting the camera asks of it. For an
 * app targeting an SDK below 30, Android hands the camera a file:// output as the content URI
 * MediaStore.scanFile gives that file; this gives each scanned file such a URI and opens the file
 * when the camera writes to the URI.
 * A test registers it with Robolectric.setupContentProvider(StandInMediaProvider.class,
 * MediaStore.AUTHORITY).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class StandInMediaProvider extends ContentProvider {

	private final List<File> files = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			throw new UnsupportedOperationException("only scan_file is answered, not " + method);
		}
		File file = new File(arg);
		if (!files.contains(file)) {
			files.add(file);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.indexOf(file) + 1));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("the camera only writes to the file it is given");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the camera only writes to the file it is given");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the camera only writes to the file it is given");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the camera only writes to the file it is given");
	}
}
