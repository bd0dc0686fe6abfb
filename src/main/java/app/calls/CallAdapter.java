/*
 * Builds each row of the call history list from a CallRecord. It treats the call as incoming or
 * outgoing by comparing the called party with the user's own number from AccountSettings, looks up
 * a phone contact's name, label and photo, and shows a date header above a row whose date differs
 * from the row before it. A tap on the row's call button works out a number to dial from the
 * record at that position and passes it to the listener. The shared AccountSettings fields are
 * read on every getView and every dial, so they must be filled before the list is shown.
 */
package app.calls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.log.NativeLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Rows of the call history, with a date header above the first row of each day. Rows must arrive
 * ordered by date, and context must be an Activity because getView inflates through it.
 */
class CallAdapter extends BaseAdapter {

    /**
     * Must be set before a call button is tapped, since dial calls onPhoneClicked on it directly.
     */
    CallListener listener;
    private static final String logPrefix = "\n[CallAdapter] ";
    /**
     * Kept by reference from the constructor. Positions given to getView and to the click handler
     * index this list, so a change to it has to reach the adapter before rows are drawn again.
     */
    private final ArrayList<CallRecord> records;
    private final Context context;
    /**
     * Read once from the "modo_oscuro" preference when the adapter is built, and used only to pick
     * the placeholder image when a contact has no photo.
     */
    private final boolean darkMode;

    CallAdapter(Context context, ArrayList<CallRecord> records) {
        this.records = records;
        this.context = context;
        darkMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modo_oscuro", false);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    /**
     * Every row reports id 0, so rows are told apart only by position.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the views and values of its earlier record, so every view below is
        // set again on each call, including the header's visibility.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.historial, parent, false);
        }
        TextView nameView = convertView.findViewById(R.id.nombre);
        ImageView photoView = convertView.findViewById(R.id.foto);
        TextView infoView = convertView.findViewById(R.id.mas_informacion);
        ImageView typeView = convertView.findViewById(R.id.tipo_llamada);
        ImageView callView = convertView.findViewById(R.id.hist_llamar);
        LinearLayout header = convertView.findViewById(R.id.section);
        CallRecord record = records.get(position);

        // Only the voip app swaps the call button image; for other app types the layout's own
        // image stays.
        if (AccountSettings.appType.equalsIgnoreCase("voip")) {
            callView.setImageResource(R.drawable.llamar_histo_voip);
        }
        // The user's own number: the mobile for the llamada app, otherwise the account user.
        String own = AccountSettings.appType.equalsIgnoreCase("llamada") ? AccountSettings.callerNumber : AccountSettings.user;

        // Records are taken to be sorted by date, so comparing with the previous row is enough to
        // find the first row of each day. Dates are compared as strings, ignoring case.
        if (position == 0 || !records.get(position - 1).date.equalsIgnoreCase(record.date)) {
            setSection(header, record.date);
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }

        // When the called party is the user or is empty, the call was incoming and the caller is
        // shown instead.
        String number = record.called == null ? "" : record.called;
        String name;
        boolean incoming;
        // Three cases count as incoming: the called party equals own as it stands, equals it once
        // "@VoIP" is removed, or is empty. For example, with own "500.12", a called "500.12@VoIP"
        // is incoming, and the caller's number is shown.
        if (number.equalsIgnoreCase(own) || number.replaceAll("@VoIP", "").equalsIgnoreCase(own) || number.length() == 0) {
            number = record.caller == null ? "" : record.caller.replaceAll("@VoIP", "");
            name = record.callerName.trim();
            incoming = true;
        } else {
            // "500.12" is account.extension: within the user's own account it shows as "*12".
            String ownAccount = AccountSettings.user.contains(".") ? AccountSettings.user.substring(0, AccountSettings.user.indexOf(".")) : "";
            // The account is the part before the first dot, without "@VoIP"; a number with no dot
            // gives "" and keeps all its digits. For user "500.12", called "500.7@VoIP" gives
            // account "500" and shows as "*7", while "501.7" stays "501.7".
            String account = number.contains(".") ? number.substring(0, number.indexOf(".")).replaceAll("@VoIP", "") : "";
            number = number.replaceAll("@VoIP", "");
            if (number.contains(".") && account.equalsIgnoreCase(ownAccount)) {
                number = "*" + number.substring(number.indexOf(".") + 1);
            }
            name = record.calledName.trim();
            incoming = false;
        }

        // The contact lookup uses the number before the leading 34 is cut, and the photo lookup
        // below uses it after. A null result, given without READ_CONTACTS or without a match,
        // leaves the label and the contact name empty.
        String[] contact = AccountSettings.findContactName(number, context);
        String label = contact != null ? contact[1] : "";
        String contactName = contact != null ? contact[0] : "";

        // A leading 34 is cut only from numbers longer than two characters, so "34600111222" shows
        // as "600111222" and "34" alone stays.
        if (number.length() > 2 && number.startsWith("34")) {
            number = number.substring(2);
        }

        Bitmap photo = AccountSettings.findContactPhoto(number, context);
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(darkMode ? R.drawable.sin_imagen : R.drawable.sin_imagen_light);
        }

        // The contact name, else the stored name, else the number.
        nameView.setText(contactName.length() > 0 ? contactName : name.length() > 0 ? name : number);

        // An incoming call that lasted 0:0:0 was missed.
        if (incoming) {
            // duration must hold three colon-separated integers. "0:00:00" parses to three zeros
            // and shows the missed icon, while "0:00:05" shows the incoming one. Fewer than three
            // parts or a non-numeric part throws here.
            String[] parts = record.duration.split(":");
            boolean missed = Integer.parseInt(parts[0]) == 0 && Integer.parseInt(parts[1]) == 0 && Integer.parseInt(parts[2]) == 0;
            typeView.setImageResource(missed ? R.drawable.perdida : R.drawable.entrante);
        } else {
            typeView.setImageResource(R.drawable.saliente);
        }

        // For example three grouped calls, label "Mobile" and time "10:15" give " (3) Mobile 10:15".
        String info = record.times.size() > 1 ? " (" + record.times.size() + ")" : "";
        if (label.length() > 0) info += " " + label;
        infoView.setText(info + " " + record.time);

        // The handler is set again on every getView, so a recycled row dials the record at its
        // current position rather than the one it was first built for.
        convertView.findViewById(R.id.fondollamar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dial(records.get(position));
            }
        });
        return convertView;
    }

    /**
     * The number the row's call button dials: the caller of a missed or incoming call, else the
     * called party; extensions of the user's own account as "*ext", without a leading 34. Numbers
     * shorter than 9 characters are not dialled.
     */
    private void dial(CallRecord record) {
        // Starts from the called party. For a "llamada_perdida" record in the voip or llamada app,
        // the caller is dialled instead.
        String number = record.called;
        NativeLog.log(logPrefix + "LLAMANTE: " + record.caller + "  LLAMADO: " + record.called + " tipo=" + record.type + "  la app es " + AccountSettings.appType);
        if (record.type.equalsIgnoreCase("llamada_perdida")
                && (AccountSettings.appType.equalsIgnoreCase("voip") || AccountSettings.appType.equalsIgnoreCase("llamada"))) {
            number = record.caller;
        }
        // Anything under 9 characters, null included, ends the tap without dialling; the length is
        // checked before "@VoIP" is stripped or an extension is shortened.
        if (number == null || number.length() < 9) {
            return;
        }
        String ownAccount = AccountSettings.user.contains(".") ? AccountSettings.user.substring(0, AccountSettings.user.indexOf(".")) : "";
        String account = number.contains(".") ? number.substring(0, number.indexOf(".")).replaceAll("@VoIP", "") : "";
        String bare = number.replaceAll("@VoIP", "");
        // && binds tighter than ||, so the user name is matched only in the voip app and the
        // mobile only in the llamada app. A match means the call was incoming, and the caller is
        // resolved instead; a null caller ends the tap.
        if (bare.equalsIgnoreCase(AccountSettings.user) && AccountSettings.appType.equalsIgnoreCase("voip")
                || bare.equalsIgnoreCase(AccountSettings.callerNumber) && AccountSettings.appType.equalsIgnoreCase("llamada")) {
            // Incoming: by the caller's account, another account's "501.12" is dialled as "50112".
            if (record.caller == null) {
                return;
            }
            number = record.caller.replaceAll("@VoIP", "");
            if (number.contains(".")) {
                account = number.substring(0, number.indexOf("."));
                // With user "500.12", caller "500.7@VoIP" is dialled as "*7"; a caller with no dot
                // is dialled as it stands.
                number = account.equalsIgnoreCase(ownAccount) ? "*" + number.substring(number.indexOf(".") + 1) : number.replace(".", "");
            }
        } else {
            // Outgoing: another account's "501.12" is dialled as "501".
            number = bare;
            if (number.contains(".")) {
                // account was taken from the called party with "@VoIP" removed, so it lines up
                // with bare. With user "500.12", called "500.7" gives "*7".
                number = account.equalsIgnoreCase(ownAccount) ? "*" + number.substring(number.indexOf(".") + 1) : number.substring(0, number.indexOf("."));
            }
        }
        // Every number starting with 34 loses those two digits here, so "34600111222" is dialled
        // as "600111222"; a "*" extension never starts with 34.
        if (number.startsWith("34")) {
            number = number.substring(2);
        }
        NativeLog.log(logPrefix + "Va a llamar a " + number);
        listener.onPhoneClicked(number);
    }

    /**
     * Gives dd/MM/yyyy with the day and month zero-padded and ASCII digits from the ROOT locale.
     * Calendar months count from 0, so month index 2 with day 5 gives "05/03/" followed by the
     * full year.
     */
    private static String day(Calendar calendar) {
        return String.format(Locale.ROOT, "%02d/%02d/%d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
    }

    /** The header shows "today", "yesterday" or the date (dd/MM/yyyy). */
    private void setSection(LinearLayout section, String date) {
        TextView title = new TextView(context);
        section.setBackgroundColor(ContextCompat.getColor(context, R.color.principal));
        title.setTextColor(Color.WHITE);
        Calendar calendar = Calendar.getInstance();
        // The record's date must be in this same dd/MM/yyyy form to be shown as today or
        // yesterday; any other form is shown as it stands.
        if (day(calendar).equalsIgnoreCase(date)) {
            title.setText(context.getString(R.string.hoy));
        } else {
            // add rolls the month and year as needed, so on the first of a month "yesterday" is
            // the last day of the month before.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            title.setText(day(calendar).equalsIgnoreCase(date) ? context.getString(R.string.ayer) : date);
        }
        title.setPadding(5, 0, 0, 0);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // A recycled header still holds the title of an earlier row, so it is emptied before the
        // new title is added.
        section.removeAllViews();
        section.addView(title);
    }
}
