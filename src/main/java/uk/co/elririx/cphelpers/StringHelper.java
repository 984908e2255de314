package uk.co.elririx.cphelpers;

import java.util.List;

public class StringHelper {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Joins the strings with the separator between each pair, e.g. ["a", "b"] and " > " give "a > b".
     */
    public static String concatStringsWSep(List<String> strings, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            // Only a non-empty builder gets a separator, so a leading empty string adds none: ["",
            // "b"] gives "b".
            if (sb.length() > 0) sb.append(separator);
            sb.append(s);
        }
        return sb.toString();
    }
}
