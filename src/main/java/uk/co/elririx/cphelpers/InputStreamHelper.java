/*
 * Reads a whole stream as text, line by line, using the platform default charset and ending every
 * line with '\n'. As a result CRLF becomes LF and a final newline is always added; the caller
 * still owns and must close the stream.
 */
package uk.co.elririx.cphelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InputStreamHelper {
    public static String toString(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream is null");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder(inputStream.available());
        String line;
        while( (line = reader.readLine()) != null ) {
            builder.append(line);
            builder.append('\n');
        }
        return builder.toString();
    }
}
