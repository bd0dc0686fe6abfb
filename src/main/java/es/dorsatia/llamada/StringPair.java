/*
 * Holds two strings as a plain mutable pair.
 */
package es.dorsatia.llamada;

class StringPair {
    String first;
    String second;

    StringPair(String f, String s) {
        first = f;
        second = s;
    }
}
