/*
 * Holds a save root directory and a UUID reference, both set by the constructor and left publicly
 * mutable.
 */
package uk.co.elririx.smartforms.objects;

import java.io.File;
import java.util.UUID;

public class Operator {

    public File saveRootPath;
    public UUID Reference;

    public Operator(File path, UUID reference)
    {
        saveRootPath = path;
        Reference=reference;
    }
}
