/*
 * Builds a fresh cursor of name and phone data rows for three fixed contacts, filtered only by
 * mimetype.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's contacts provider (content://com.android.contacts), which Robolectric
 * lacks: a few contacts as name and phone rows of its data table. Answers queries of the data
 * table by mimetype with the asked columns, ordered by contact_id.
 */
public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	static final String NAME = "vnd.android.cursor.item/name";
	static final String PHONE = "vnd.android.cursor.item/phone_v2";
	static final String[] COLUMNS = { "_id", "mimetype", "data1", "data2", "data3", "contact_id", "data5" };
	/** contact id, family name, given name, mobile number */
	public static final String[][] CONTACTS = { { "1", "张", "三", "13912345678" }, { "2", "李", "四", "13851234567" },
			{ "3", "王", "五", "13012345678" } };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.getPath().startsWith("/data"))
			return null;
		List<String> mimetypes = new ArrayList<String>();
		if (selectionArgs != null)
			mimetypes.addAll(Arrays.asList(selectionArgs));
		// In this stub only quoted strings in the selection are read, as mimetypes, and sortOrder
		// is ignored, unlike the platform provider, which applies both as SQL.
		if (selection != null) {
			Matcher m = Pattern.compile("'([^']*)'").matcher(selection);
			while (m.find())
				mimetypes.add(m.group(1));
		}
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		int id = 0;
		for (String[] c : CONTACTS) {
			String[][] rows = { { NAME, c[1] + c[2], c[2], c[1] }, { PHONE, c[3], "2", null } };
			for (String[] r : rows) {
				id++;
				if (!mimetypes.isEmpty() && !mimetypes.contains(r[0]))
					continue;
				List<String> all = Arrays.asList(COLUMNS);
				String[] values = { String.valueOf(id), r[0], r[1], r[2], r[3], c[0], null };
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					int k = all.indexOf(columns[i]);
					row[i] = k < 0 ? null : values[k];
				}
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
