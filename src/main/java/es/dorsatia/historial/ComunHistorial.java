/*
 * Holds the session values shared by the call-history screen and provides static helpers for it.
 * almacenar_datos_temporales fills the static fields. HistorialAdapter then reads lapp, lusuario
 * and lmovil to work out the user's own number and the kind of app; until the method is called
 * they keep their initial values. buscar_contacto and buscar_foto_contacto look up the device
 * contacts by phone number and return null when no contact matches, or when READ_CONTACTS is not
 * granted on API 23 and later. guardar_historial appends each record's serializar() text to
 * historial.txt in the app's private files directory, and obtener_version reports the installed
 * version string.
 */
package es.dorsatia.historial;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import androidx.core.content.ContextCompat;

import es.dorsatia.android_ayuda.manda_printf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ComunHistorial {

    static boolean [] pidiendo_cambios = new boolean[4];

    private static String TAG = "[ComunSubmoduloHistorial] ";

    /**
     * File name, relative to getFilesDir(), that guardar_historial appends to.
     */
    static String fichhistorial = "historial.txt";


    /**
     * Session values set by almacenar_datos_temporales; the adapter reads lapp, lusuario and
     * lmovil on every row and every tap, so they should be set before the list is shown.
     */
    static int lbd;
    static String lversion;
    static String lapp="voip";
    static String lusuario="900000000";
    static String lpin="0000";
    static String lmovil="600000000";
    static int lcuenta;

    /**
     * Overwrites the session fields with the arguments. atabla becomes lapp, which decides the
     * user's own number in the adapter ("llamada" uses lmovil, any other value uses lusuario) and
     * whether the VoIP call icon is shown.
     */
    public static void almacenar_datos_temporales(String ausuario,String apin, String amovil,String atabla,int aforma,int aplataforma,int acuenta,String aversion) {

        lapp=atabla;
        lusuario=ausuario;
        lpin=apin;
        lmovil=amovil;
        lbd=aplataforma;
        lcuenta=acuenta;
        lversion=aversion;
    }

    //nos dan un número y buscamos la foto del contacto

    static Bitmap buscar_foto_contacto(String numero, Context contexto)
    {
        Bitmap bm=null;

        // On API 23 and later the permission is checked at run time; without it the method returns
        // null before touching the contacts provider, the same result as no match.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                manda_printf.manda_printf(TAG+"No tiene permiso para consultar los contactos");

                return null;
            }
        }

        //buscamos por contacto
        if (numero!=null)
        {
            if (numero.length()>0)
            {
                // PhoneLookup's filter URI matches the number against contacts' phone numbers;
                // Uri.encode keeps characters such as + or # from breaking the path.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(numero));

                Cursor cursor=null;

                ContentResolver cres = contexto.getContentResolver();
                cursor = cres.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);

                Uri contactUri = null;

                // Only the first match is used; its _ID is turned into a Contacts content URI,
                // which openContactPhotoInputStream needs.
                if (cursor != null && cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                }

                if (contactUri != null) {
                    InputStream input =
                            ContactsContract.Contacts.openContactPhotoInputStream(cres, contactUri);

                    // A contact without a photo gives a null stream, so control falls through to
                    // the final return with bm still null.
                    if (input != null) {
                        // decodeStream itself yields null for data it cannot decode, so callers
                        // must still check the returned bitmap.
                        bm = BitmapFactory.decodeStream(input);
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        cursor.close();
                        return bm;
                    }
                } else {
                    if (cursor!=null) cursor.close();
                    return null;
                }

            }

        }

        return bm;
    }

    /**
     * Returns {display name, phone label} for the first contact matching numero. It returns null
     * when permission is missing, when the number is null or empty, or when nothing matches, and
     * the adapter treats null as no contact.
     */
    static String[] buscar_contacto(String numero,Context contexto)
    {
        ContentResolver cr;
        CharSequence tipostring;

        String resultado[]={"",""};

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                manda_printf.manda_printf(TAG+"No tiene permiso para consultar los contactos");

                return null;
            }
        }
        if (numero==null) return null;
        if (numero.length()==0) return null;


        Uri tmpUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero));
        cr = contexto.getContentResolver();

        Cursor cursor = cr.query(tmpUri,new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.TYPE,
                ContactsContract.PhoneLookup.LABEL
        }, null, null, null);
        if (cursor!=null)
        {
            if (cursor.getCount()>=1)
            {
                cursor.moveToFirst();

                String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                resultado[0]=name;

                // obtenemos el tag
                if (cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.TYPE))==ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                {
                    tipostring = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LABEL));
                }
                else
                {
                    tipostring = ContactsContract.CommonDataKinds.Phone.getTypeLabel(contexto.getResources(),  cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.TYPE)), "");

                }

                if (tipostring==null)
                {
                    tipostring = "";
                    manda_printf.manda_printf(TAG+"El tipostring es NULL");
                }
                // Labels over 15 characters are cut to 12 plus "...", so a 20-character label
                // becomes 15 characters long, while a label of exactly 15 is kept whole.
                if (tipostring.length() > 15)  tipostring = tipostring.subSequence(0, 12) + "...";

                resultado[1]=tipostring.toString();
                cursor.close();
                return resultado;
            }
            else
            {
                cursor.close();
                return null;
            }
        }

        return null;
    }


    // esta funcion devuelve el numero de version de la app (versionName.versionCode)

    static String obtener_version(Context contexto) throws PackageManager.NameNotFoundException {
        // Joins versionName and versionCode with a dot, so versionName "2.1" and versionCode 7
        // give "2.1.7"; NameNotFoundException is passed on to the caller.
        return contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0).versionName+"."+contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0).versionCode;
    }

    //esta funcion serializa los elementos del historial y los añade al fichero en disco.

    static void guardar_historial(Context contexto,ArrayList<DatosHistorial> historial){

        manda_printf.manda_printf(TAG+"Guardamos el historial");

        try {
            //Debo añadirlo al historial

            String ruta=contexto.getFilesDir().getAbsolutePath()+ File.separator+ fichhistorial;

            // Append mode adds the given records after whatever is already on disk. Records are
            // written back to back with no separator, each one a complete <llamada> element.
            FileOutputStream fos = new FileOutputStream (ruta, true);

            //procesamos todos los elementos de la tabla actual
            for (int i=0;i<historial.size();i++){
                fos.write(historial.get(i).serializar().getBytes());
            }

            fos.close();

        } catch (IOException e) {
            // The failure is only printed and the caller gets no signal; records written before it
            // stay in the file.
            e.printStackTrace();
        }
    }
}
