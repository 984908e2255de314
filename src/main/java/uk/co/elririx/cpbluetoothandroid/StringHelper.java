/*
 * Strips a leading prefix from input, and returns input unchanged when input is shorter than the
 * prefix or lacks it.
 */
package uk.co.elririx.cpbluetoothandroid;

public class StringHelper {

    public static String removeStart(String removeString, String input){
        if (removeString.length() > input.length()) return input;

        return input.startsWith(removeString) ?
                input.substring(removeString.length(), input.length()) :
                input;
    }

}
