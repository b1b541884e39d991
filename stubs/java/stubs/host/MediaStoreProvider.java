/*
 * MediaStoreProvider (stand-in, not app code): the system's media provider (authority "media")
 * as Android gave it to an app targeting SDK 8, which may insert a file's path (_data).
 * Robolectric's own fake refuses _data. Rows live in memory, one table per URI path
 * (e.g. external/video/media); an item URI is the table's URI plus the row's _id.
 * HostPart registers it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {

	/** table path -> (_id -> row) */
	private final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<String, Map<Long, ContentValues>>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = nextId++;
		ContentValues row = new ContentValues(values);
		row.put(BaseColumns._ID, id);
		// Any path becomes a table here, while the system provider rejects a URI it does not know.
		table(uri).put(id, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A selection or sort order throws here, where the system provider filters and sorts the
		// rows.
		unsupported(selection, sortOrder);
		List<ContentValues> rows = rows(uri);
		if (projection == null) {
			Set<String> columns = new LinkedHashSet<String>();
			columns.add(BaseColumns._ID);
			for (ContentValues row : rows)
				columns.addAll(row.keySet());
			projection = columns.toArray(new String[columns.size()]);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		unsupported(selection, null);
		List<ContentValues> rows = rows(uri);
		for (ContentValues row : rows) {
			row.putAll(values);
		}
		return rows.size();
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		unsupported(selection, null);
		List<ContentValues> rows = rows(uri);
		for (ContentValues row : rows)
			table(uri).remove(row.getAsLong(BaseColumns._ID));
		return rows.size();
	}

	@Override
	public synchronized String getType(Uri uri) {
		List<ContentValues> rows = rows(uri);
		if (isItem(uri) && rows.size() == 1)
			return rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		return null;
	}

	private static boolean isItem(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+");
	}

	/** The table of a table URI or of an item URI. */
	private Map<Long, ContentValues> table(Uri uri) {
		String path = uri.getPath();
		if (isItem(uri))
			path = path.substring(0, path.lastIndexOf('/'));
		Map<Long, ContentValues> table = tables.get(path);
		if (table == null) {
			table = new LinkedHashMap<Long, ContentValues>();
			tables.put(path, table);
		}
		return table;
	}

	/** The row of an item URI (none if it was deleted) or all the rows of a table URI. */
	private List<ContentValues> rows(Uri uri) {
		Map<Long, ContentValues> table = table(uri);
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (isItem(uri)) {
			ContentValues row = table.get(ContentUris.parseId(uri));
			if (row != null)
				rows.add(row);
		} else {
			rows.addAll(table.values());
		}
		return rows;
	}

	/** The app never filters or sorts; this stand-in doesn't either. */
	private static void unsupported(String selection, String sortOrder) {
		if (selection != null || sortOrder != null)
			throw new UnsupportedOperationException("selection and sort order are not supported by this stand-in");
	}
}
