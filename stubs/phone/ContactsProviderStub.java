package phone;

// Stand-in for the phone's contacts provider, which Robolectric lacks: answers queries of
// ContactsContract.Data.CONTENT_URI from an in-memory SQLite table whose rows come from a CSV file.

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Read-only: insert, update and delete change nothing. */
public final class ContactsProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Registers the provider under ContactsContract.AUTHORITY with the rows of the CSV file: a header
     * of column names, then one data row a line. Empty fields are NULL; a value "file:NAME" (no
     * slash) becomes the URI of NAME in the CSV's folder.
     */
    public static void load(File csv) throws IOException {
        ContactsProviderStub provider = org.robolectric.Robolectric.setupContentProvider(
                ContactsProviderStub.class, ContactsContract.AUTHORITY);
        List<List<String>> rows = parse(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        List<String> columns = rows.get(0);
        provider.db.execSQL("CREATE TABLE data (" + String.join(", ", columns) + ")");
        for (List<String> row : rows.subList(1, rows.size())) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < columns.size() && i < row.size(); i++) {
                String value = row.get(i);
                if (value.startsWith("file:") && !value.startsWith("file:/")) {
                    value = Uri.fromFile(new File(csv.getAbsoluteFile().getParentFile(), value.substring(5))).toString();
                }
                values.put(columns.get(i), value.isEmpty() ? null : value);
            }
            provider.db.insert("data", null, values);
        }
    }

    /** CSV with quoted fields ("" for a quote) that may hold commas and line breaks. */
    static List<List<String>> parse(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' && quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                field.append(text.charAt(i++));
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ',' || c == '\n')) {
                row.add(field.toString());
                field.setLength(0);
                if (c == '\n') {
                    rows.add(row);
                    row = new ArrayList<>();
                }
            } else if (c != '\r' || quoted) {
                field.append(c);
            }
        }
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any other URI gives null here, unlike the real contacts provider, which also serves
        // contacts, raw contacts and more.
        if (!ContactsContract.Data.CONTENT_URI.equals(uri)) {
            return null;
        }
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned, unlike the real provider, which adds the row and
        // returns its URI.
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
