/*
 * Turns a single value into the requested class. A value that already fits is passed through
 * unchanged; otherwise its trimmed text is parsed, or an IllegalArgumentException is thrown.
 */
package uk.co.elririx.smartforms.objects;

import java.util.Date;

/**
 * Changes an answer from a form payload into the type of the field that holds it.
 */
public class Convert {

    public static Object changeType(Object value, Class type) {
        if (value == null || type.isInstance(value))
            return value;
        if (type == String.class)
            return value.toString();
        if (type == Date.class)
            throw new IllegalArgumentException(String.format("Cannot convert %s to a date", value));
        String text = value.toString().trim();
        // Whole numbers parse as double and are then cast, so "3.7" gives 3, "-2.9" gives -2 and
        // "1e3" gives 1000; text that is not a number throws NumberFormatException.
        if (type == int.class || type == Integer.class)
            return (int) Double.parseDouble(text);
        if (type == long.class || type == Long.class)
            return (long) Double.parseDouble(text);
        if (type == double.class || type == Double.class)
            return Double.parseDouble(text);
        if (type == float.class || type == Float.class)
            return Float.parseFloat(text);
        // Anything but "true", in any case, gives false with no error.
        if (type == boolean.class || type == Boolean.class)
            return Boolean.parseBoolean(text);
        throw new IllegalArgumentException(String.format("Cannot convert %s to %s", value, type.getSimpleName()));
    }
}
