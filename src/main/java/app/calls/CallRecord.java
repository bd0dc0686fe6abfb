package app.calls;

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
     * The record as a <llamada> element, in the tags and order of the history file. times and
     * durations are not written.
     */
    public String serialize() {
        return "<llamada><fecha>" + date + "</fecha><hora>" + time + "</hora>" + "<duracion>" + duration + "</duracion><tipo>" + type + "</tipo><llamante>" + caller + "</llamante><nombre_llamante>" + callerName + "</nombre_llamante><llamado>" + called + "</llamado><nombre_llamado>" + calledName + "</nombre_llamado><pais>" + country + "</pais><consumo>" + consumption + "</consumo><saldo>" + balance + "</saldo><colgo>" + hangup + "</colgo><referencia>" + reference + "</referencia><nombre_acceso>" + accessName + "</nombre_acceso><extension>" + extension + "</extension><nombre_extension>" + extensionName + "</nombre_extension><acceso>" + access + "</acceso></llamada>";
    }
}
