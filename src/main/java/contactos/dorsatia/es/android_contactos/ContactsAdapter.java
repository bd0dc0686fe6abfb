/*
 * Feeds a contact list view from an in-memory list of Contact objects, drawing a letter header
 * above the first row of each initial and a photo or default icon in each row. It keeps two lists:
 * the full list, set by the constructor or addItems, and the shown list, which the group and text
 * filters replace and restoreAll resets to the full one. What each row shows depends on static
 * state in ContactsHelper (viewMode, account, callType, imagesDir) and on a dark-mode flag read
 * once from default preferences. The context must be an Activity for getView, and a
 * ContactsBaseActivity for the group filter and restoreAll.
 */
package contactos.dorsatia.es.android_contactos;

import common.ColorIds;
import common.DrawableRes;
import common.IdRes;
import common.LayoutIds;
import common.StringRes;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.log.NativeLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

class ContactsAdapter extends BaseAdapter  implements SectionIndexer {
    /**
     * Rows currently shown; getCount, getItem, getView and getPositionForSection read only this
     * list.
     */
    private ArrayList<Contact> stringArray;
    /**
     * Unfiltered list that both filters search. The constructor and addItems set both fields to
     * the same list object, so the two are one list until a filter publishes a result.
     */
    private ArrayList<Contact> vListFull;
    private Context context;
    /**
     * Read once at construction, so a later change to the preference does not reach an existing
     * adapter.
     */
    private boolean darkMode;


    ContactsAdapter(Context c, ArrayList<Contact> stringArray) {
        this.stringArray = stringArray;
        vListFull = stringArray;
        context = c;
        darkMode = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("modo_oscuro", false);
    }

    // Metodo que devuelve la posicion que marca cada seccion
    @Override
    public int getPositionForSection(int section) {
        // Section value 35 jumps to the top whatever the rows hold. Any other section returns the
        // first row whose name folds to that letter, e.g. section 77 ('M') finds the first name
        // starting with M or m, since sectionLetter uppercases. It returns -1 when no row matches.
        if (section == 35) {
            return 0;
        }
        for (int position = 0; position < stringArray.size(); position++) {
            String item = stringArray.get(position).name;
            if (item != null && item.length() > 0
                    && sectionLetter(item) == section) {
                return position;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * True when any phone value contains the constraint as a plain substring, with no normalising
     * of spaces or prefixes; an empty constraint matches every contact that has at least one
     * phone.
     */
    private boolean matchesPhone(Contact item, CharSequence constraint) {
        for (int h = 0; h < item.phones.size(); h++) {
            if (item.phones.get(h).value.contains(constraint.toString()))
                return true;
        }
        return false;
    }

    /**
     * Queries the PHOTO column at ContactsContract.Data with the given id appended and decodes the
     * first row's blob into a Bitmap. A negative id, no row or a null column gives null, and the
     * finally block closes the cursor on every path.
     */
    private static Bitmap loadPhoto(Context context, long contactId, BitmapFactory.Options bfOptions) {
        if (contactId < 0)
            return null;
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contactId);

        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
        try {
            if(cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                byte[] data = cursor.getBlob(0);
                return BitmapFactory.decodeByteArray(data, 0, data.length, bfOptions);
            }
            else {
                return null;
            }
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Uppercases with the default locale and takes the first char. The listed character codes fold
     * to the vowel returned for them, so those names share the plain vowel's section. Any other
     * first char, digits and symbols included, comes back as is, and an empty string gives a
     * space.
     */
    private char sectionLetter(String item) {
        char letra = ' ';
        if (item.length() > 0) {
            letra = item.toUpperCase(Locale.getDefault()).charAt(0);

            if (letra == 193 || letra == 192 || letra == 194 ||
                    letra == 195 || letra == 196)
                return 'A';
            if (letra == 201 || letra == 200 || letra == 202 || letra == 203)
                return 'E';
            if (letra == 205 || letra == 204 || letra == 206)
                return 'I';
            if (letra == 211 || letra == 210 || letra == 212 ||
                    letra == 213 || letra == 214)
                return 'O';
            if (letra == 218 || letra == 217 || letra == 220 || letra == 219)
                return 'U';
        }
        return letra;
    }

    /**
     * Rebuilds the header on each call. removeAllViews drops the TextView from an earlier bind, so
     * a recycled row never shows two letters. The text is the folded first letter of item, so a
     * full name and a single letter both give one character.
     */
    private void setSectionHeader(LinearLayout vsectionHeader, String item) {
        TextView header = new TextView(context);
        vsectionHeader.setBackgroundColor(ContextCompat.getColor(context, ColorIds.sectionHeaderBackground));
        header.setTextColor(Color.WHITE);
        String letra = "" + sectionLetter(item);
        header.setText(letra);
        header.setPadding(5 , 0 , 0 , 0 );
        header.setGravity(Gravity.CENTER_VERTICAL);
        vsectionHeader.removeAllViews();
        vsectionHeader.addView(header);
    }

     /**
      * Child views cached as the row's tag, so findViewById runs only when a row is first
      * inflated.
      */
     private class ViewHolder{
        TextView text;
        ImageView pic;
        LinearLayout sectionHeader;
    }

    /**
     * Replaces both lists and drops any filter result, but does not call notifyDataSetChanged; the
     * caller has to do that before the view redraws.
     */
    void addItems(ArrayList<Contact> list)
    {
        NativeLog.printLog("\n[ContactoAdapter] cambiar datos en contactos adapter");
        stringArray = list;
        vListFull = list;
    }

    @Override
    public int getCount() {
        return stringArray.size();
    }

    @Override
    public Contact getItem(int position) {
        return stringArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View v = view;
        // A null view means there is no row to recycle. A recycled view already carries its
        // ViewHolder as its tag.
        if (v == null) {
            Activity activity = (Activity) context;
            v = activity.getLayoutInflater().inflate(LayoutIds.contactListItem,  viewGroup, false);
            // set up the ViewHolder
            holder = new ViewHolder();
            holder.text = v.findViewById(IdRes.contactName);
            holder.pic = v.findViewById(IdRes.contactPhoto);
            holder.sectionHeader = v.findViewById(IdRes.sectionHeader);
            // store the holder with the view.
            v.setTag(holder);
        } else{
            holder = (ViewHolder)v.getTag();
        }
        long id = 0;
        // For a position past the end of the shown list, the method only logs, and the row keeps
        // whatever it showed from its last bind.
        if (stringArray.size() > position) {
            Contact contact = stringArray.get(position);
            String nombreContacto = "";
            // && binds tighter than ||, so this is mode 1, or mode 3 with an account above 0.
            // Those rows show name plus surnames and a photo from imagesDir. Other rows show the
            // name only and pass the contact photoId as the row id to loadPhoto.
            if (ContactsHelper.viewMode == 1
                    || (ContactsHelper.viewMode == 3) && ContactsHelper.account > 0) {
                nombreContacto = contact.name + " " + contact.surnames;
                // When both name parts are empty, the label is the first email, or else the noName
                // string. emailCount, not emails.size(), decides which.
                if (contact.name.length() == 0 && contact.surnames.length() == 0) {
                    if (contact.emailCount > 0) {
                        nombreContacto = contact.emails.get(0).value;
                    }
                    else
                    {
                        nombreContacto = context.getString(StringRes.noName);
                    }
                }
            } else {
                // Only a non-null empty name is swapped for noName.
                nombreContacto = contact.name;
                if (nombreContacto != null && nombreContacto.length() == 0) {
                    nombreContacto = context.getString(StringRes.noName);
                }
                // Only this branch sets id to the contact's photoId. In the other branch id stays
                // 0 and is not used, because the photo comes from a file.
                id = contact.photoId;
            }
            char firstChar = ' ';
            // The blank letter depends on the contact's own fields, not on the label, so a row
            // labelled with an email still gets a blank letter.
            if (contact.name.length() == 0 && contact.surnames.length() == 0) {
                firstChar = ' ';
            } else {
                firstChar = sectionLetter(nombreContacto);
            }
            String header = "";
            // The first row always shows a header. Each later row shows one only when its letter
            // differs from the previous row's, e.g. rows Ana, Alba, Bea give headers A, none, B.
            if (position == 0) {
                if (contact.name.length() == 0 && contact.surnames.length() == 0) {
                    header = "";

                } else {
                    header = nombreContacto;

                }
                setSectionHeader(holder.sectionHeader, header);
                holder.sectionHeader.setVisibility(View.VISIBLE);
            }
            else{
                // The previous row's letter comes from its name field alone.
                if (firstChar == sectionLetter(stringArray.get(position - 1).name)) {
                    holder.sectionHeader.setVisibility(View.GONE);
                }
                else{
                    header = "" + firstChar;
                    setSectionHeader(holder.sectionHeader, header);
                    holder.sectionHeader.setVisibility(View.VISIBLE);
                }
            }
            holder.text.setText(nombreContacto);
            if (holder.pic != null) {
                if (ContactsHelper.viewMode == 1
                        || (ContactsHelper.viewMode == 3) && ContactsHelper.account > 0) {
                    // In these modes photos are PNG files named by contactId in the imagesDir
                    // folder under the app files dir. When the file is missing, the default icon
                    // is used.
                    String photoPath = context.getFilesDir() + File.separator
                            + ContactsHelper.imagesDir + File.separator
                            + contact.contactId + ".png";
                    File f = new File(photoPath);
                    if (f.exists()) {
                        holder.pic.setImageURI(Uri.fromFile(f));
                        holder.pic.setVisibility(View.VISIBLE);
                    } else {
                        // The dark icon is used only when dark mode is on and callType equals
                        // "voip" or "llamada", ignoring case. Any other case gets the light
                        // default.
                        if ((ContactsHelper.callType.equalsIgnoreCase("voip")
                                || ContactsHelper.callType.equalsIgnoreCase("llamada"))
                                && darkMode) {
                            holder.pic.setImageResource(DrawableRes.defaultContactDark);
                        } else {
                            holder.pic.setImageResource(DrawableRes.defaultContact);
                        }
                    }
                }
                else {
                    // The query and decode run on each bind, on the thread that calls getView.
                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                    Bitmap bitmap = loadPhoto(context, id, bfOptions);
                    if (bitmap != null) {
                        holder.pic.setVisibility(View.VISIBLE);
                        holder.pic.setImageBitmap(bitmap);
                        return v;
                    }
                    else {
                        if ((ContactsHelper.callType.equalsIgnoreCase("voip")
                                || ContactsHelper.callType.equalsIgnoreCase("llamada"))
                                && darkMode) {
                            holder.pic.setImageResource(DrawableRes.defaultContactDark);
                        } else {
                            holder.pic.setImageResource(DrawableRes.defaultContact);
                        }
                    }
                }
            }
        }
        else{
            NativeLog.printLog("\n[ContactoAdapter] POSICION ERRONEA position:" + position + "  stringArray.size() " + stringArray.size());
        }
        return v;
    }

    /**
     * Keeps contacts that have a group whose name equals the constraint, ignoring case. It always
     * searches the full list, so successive filters do not narrow each other. A contact is added
     * once for each matching group entry it holds.
     */
    Filter createGroupFilter()
    {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                int k;
                ArrayList<Contact> vFiltrado = new ArrayList();
                for (k=0; k<vListFull.size(); k++) {
                    Contact item = vListFull.get(k);
                    for (int h = 0; h < item.groups.size(); h++) {
                        if (item.groups.get(h).name.equalsIgnoreCase(constraint.toString())) {
                            vFiltrado.add(item);
                        }
                    }
                }
                FilterResults filteredResults = new FilterResults();
                filteredResults.values = vFiltrado;
                return filteredResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result asks the activity to show the no-contacts-in-group message, and
                // a non-empty one hides it through showInfoMessage(false, ""). The cast means the
                // context must be a ContactsBaseActivity.
                stringArray = (ArrayList<Contact>) results.values;
                notifyDataSetChanged();
                boolean showMessage = false;
                String message = "";
                if (stringArray.size() == 0){
                    showMessage = true;
                    message = context.getResources().getString(StringRes.noContactsInGroup);
                }
                    ((ContactsBaseActivity)context).showInfoMessage(showMessage, message);
            }
        };
    }

    /**
     * The contact's name and the constraint are lowercased. Phone numbers are matched as given.
     */
    Filter createGeneralFilter()
    {
        return  new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                int k;
                ArrayList<Contact> vFiltrado = new ArrayList();
                // The name test runs on "name surnames" joined by a space, e.g. constraint "a lo"
                // matches "Ana" "Lopez" because "ana lopez" contains it across the join.
                for (k=0; k<vListFull.size(); k++) {
                    Contact item = vListFull.get(k);
                    String nombreCompleto = item.name + " " + item.surnames;
                    if (nombreCompleto.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            matchesPhone(item,constraint)) {
                        vFiltrado.add(item);
                    }
                }
                FilterResults filteredResults = new FilterResults();
                filteredResults.values = vFiltrado;
                return filteredResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Unlike the group filter, this leaves the info message as it was.
                stringArray = (ArrayList<Contact>) results.values;
                notifyDataSetChanged();
            };
        };
    }

    /**
     * Shows the full list again and hides any info message. The context must be a
     * ContactsBaseActivity.
     */
    void restoreAll()
    {
        stringArray = vListFull;
        ((ContactsBaseActivity)context).showInfoMessage( false, "");
        notifyDataSetChanged();
    }
}
