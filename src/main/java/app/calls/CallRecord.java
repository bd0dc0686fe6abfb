package app.calls;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * One call of the history, as a <llamada> record of the server's reply and of the history file.
 */
public class CallRecord {

    public String date, time, duration, type, caller, callerName, called, calledName, access, country,
            consumption, balance, hangup, reference, extension, extensionName, accessName;

    /**
     * Times and durations of the calls grouped into this record, filled by
     * CallHistoryActivity.addGroupedCalls.
     */
    public ArrayList<String> times = new ArrayList<>();
    public ArrayList<String> durations = new ArrayList<>();

    /**
     * The record as a <llamada> element, in the tags and order of the history file, its values
     * escaped for XML. times and durations are not written.
     */
    public String serialize() {
        return "<llamada><fecha>" + xml(date) + "</fecha><hora>" + xml(time) + "</hora>" + "<duracion>" + xml(duration) + "</duracion><tipo>" + xml(type) + "</tipo><llamante>" + xml(caller) + "</llamante><nombre_llamante>" + xml(callerName) + "</nombre_llamante><llamado>" + xml(called) + "</llamado><nombre_llamado>" + xml(calledName) + "</nombre_llamado><pais>" + xml(country) + "</pais><consumo>" + xml(consumption) + "</consumo><saldo>" + xml(balance) + "</saldo><colgo>" + xml(hangup) + "</colgo><referencia>" + xml(reference) + "</referencia><nombre_acceso>" + xml(accessName) + "</nombre_acceso><extension>" + xml(extension) + "</extension><nombre_extension>" + xml(extensionName) + "</nombre_extension><acceso>" + xml(access) + "</acceso></llamada>";
    }

    private static String xml(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
