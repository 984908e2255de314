/*
 * Produces random strings of a fixed length from a 36-symbol table of digits and lowercase letters
 * built once in the static block; each call refills one buffer held by the instance.
 */
package uk.co.elririx.cphelpers.objects;

import java.util.Random;

public class RandomString {
    private static final char[] symbols;
    private final Random random = new Random();
    private final char[] buf;

    static {
        StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch)
            tmp.append(ch);
        for (char ch = 'a'; ch <= 'z'; ++ch)
            tmp.append(ch);
        symbols = tmp.toString().toCharArray();
    }

    public RandomString(int length) {
        if (length < 1)
            throw new IllegalArgumentException("length < 1: " + length);
        buf = new char[length];
    }

    public String nextString() {
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        // Upper-casing here means results only contain 0-9 and A-Z.
        return new String(buf).toUpperCase();
    }
}
