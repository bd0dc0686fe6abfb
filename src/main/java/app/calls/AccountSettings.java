package app.calls;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import app.log.NativeLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * The account the history screen works for, filled by the app's history tab before the screen is
 * created, and the phone contact lookups of the list and the detail dialog.
 */
public class AccountSettings {

    private static final String LOG_PREFIX = "\n[AccountSettings] ";

    /** One history request per account at a time, indexed by accountIndex (1 to 3). */
    public static boolean[] requestInProgress = new boolean[4];

    public static String user = "";
    public static String password = "";
    /** The user's own phone, sent as llamante and taken as "me" by the "llamada" app. */
    public static String callerNumber = "";
    /** "voip" or "llamada". */
    public static String appType = "";
    /** 12 selects the "s" host. */
    public static int serverType = 12;
    public static int accountIndex = 1;
    /** versionName.versionCode */
    public static String version = "";

    /**
     * Photo of the first phone contact with this number, or null without READ_CONTACTS, without a
     * match or without a photo.
     */
    public static Bitmap findContactPhoto(String number, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            NativeLog.printLog(LOG_PREFIX + "No tiene permiso para consultar los contactos");
            return null;
        }
        if (number == null || number.length() == 0) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        ContentResolver resolver = context.getContentResolver();
        Bitmap photo = null;
        Cursor cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
                if (input != null) {
                    photo = BitmapFactory.decodeStream(input);
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
        return photo;
    }

    /**
     * {display name, phone type label of at most 15 characters} of the first phone contact with
     * this number, or null without READ_CONTACTS or without a match.
     */
    public static String[] findContactName(String number, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            NativeLog.printLog(LOG_PREFIX + "No tiene permiso para consultar los contactos");
            return null;
        }
        if (number == null || number.length() == 0) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL}, null, null, null);
        if (cursor == null) return null;
        String[] result = null;
        if (cursor.moveToFirst()) {
            int type = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.TYPE));
            CharSequence label = type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM ? cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LABEL))
                    : ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "");
            if (label == null) label = "";
            if (label.length() > 15) label = label.subSequence(0, 12) + "...";
            result = new String[]{cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)), label.toString()};
        }
        cursor.close();
        return result;
    }
}
