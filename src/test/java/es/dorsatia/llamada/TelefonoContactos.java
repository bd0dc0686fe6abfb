/*
 * Serves a fixed contacts table from PEOPLE where the app expects the phone's contacts provider,
 * answering three query paths and vCard file requests. query chooses columns and rows by the URI
 * path: /contacts lists people, /data/phones gives one contact's numbers by id, and /data searches
 * by name or number. Any other path returns null. openAssetFile writes a one-contact vCard to a
 * temporary file and returns it. insert, update, delete and getType do nothing and return null or
 * 0.
 */
package es.dorsatia.llamada;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's own contacts (ContactsContract, authority com.android.contacts), which Robolectric
 * does not provide: three people, two of them with a phone number. Tests register it with
 * Robolectric.setupContentProvider(TelefonoContactos.class, "com.android.contacts").
 */
public class TelefonoContactos extends ContentProvider {
    /** id, name, number (empty: none), lookup key */
    static final String[][] PEOPLE = {
            {"1", "Lucia Martin", "600111000", "lk1"},
            {"2", "Mario Vidal", "910000111", "lk2"},
            {"3", "Nadie Sin Telefono", "", "lk3"}};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        MatrixCursor cursor;
        if (path.equals("/contacts")) {
            cursor = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number", "photo_id", "lookup"});
            for (String[] p : PEOPLE) {
                // Any non-null selection limits the list to people with a number, which is two of
                // the three rows. has_phone_number is 0 when the number is empty and 1 otherwise.
                if (selection == null || !p[2].isEmpty()) cursor.addRow(new Object[]{p[0], p[1], p[2].isEmpty() ? 0 : 1, 0, p[3]});
            }
        } else if (path.equals("/data/phones")) {
            cursor = new MatrixCursor(new String[]{"contact_id", "data1", "data2", "data3"});
            for (String[] p : PEOPLE) {
                // args[0] must hold the contact id. A matching row reports a fixed phone type and
                // a null custom label; a person without a number gives no row.
                if (p[0].equals(args[0]) && !p[2].isEmpty()) cursor.addRow(new Object[]{p[0], p[2], 2, null});
            }
        } else if (path.equals("/data")) {
            cursor = new MatrixCursor(new String[]{"display_name", "contact_id", "data1", "photo_id", "_id"});
            // The LIKE argument loses its % signs and is lower-cased, so "%600%" becomes "600". A
            // person matches by a substring of the lower-cased name or of the number, and people
            // without a number never match.
            String text = args[0].replace("%", "").toLowerCase();
            for (String[] p : PEOPLE) {
                if (!p[2].isEmpty() && (p[1].toLowerCase().contains(text) || p[2].contains(text))) {
                    // The contact id doubles as the row's _id.
                    cursor.addRow(new Object[]{p[1], p[0], p[2], 0, p[0]});
                }
            }
        } else {
            return null;
        }
        return cursor;
    }

    /**
     * The vCard of one contact (Contacts.CONTENT_VCARD_URI + lookup key), a whole file whose
     * length is not declared, as the platform asks of such providers.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        for (String[] p : PEOPLE) {
            // The lookup key is the URI's last path segment. An unknown key, or a failure writing
            // the temporary file, gives null.
            if (p[3].equals(uri.getLastPathSegment())) {
                try {
                    File card = File.createTempFile("vcard", ".vcf");
                    try (FileOutputStream out = new FileOutputStream(card)) {
                        out.write(("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:" + p[1] + "\r\nTEL;CELL:" + p[2] + "\r\nEND:VCARD\r\n").getBytes());
                    }
                    // Offset 0 with UNKNOWN_LENGTH makes the descriptor cover the whole file.
                    return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                            AssetFileDescriptor.UNKNOWN_LENGTH);
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
