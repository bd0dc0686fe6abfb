package es.dorsatia.llamada;

/**
 * One caller-id mask of the account: the phone shown, its type and its label.
 */
class MaskEntry {
    String phone;
    String type;
    String label;
}
