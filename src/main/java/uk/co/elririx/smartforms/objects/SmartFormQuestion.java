/*
 * One serializable form question with its type, optional validation string, retention days and
 * options; helpers derive validation presence, a display name and a UUID.
 */
package uk.co.elririx.smartforms.objects;

import java.io.Serializable;
import java.util.UUID;

public class SmartFormQuestion implements Serializable {

    public String Name;
    public String Description;
    public String Reference;
    public int Type;
    public String Validation; // null or empty string if no validation required.
    public boolean Scannable = true;
    public int DaysRetention;
    public SmartFormQuestionOption[] Options;

    public int InputType = 1;


    public Boolean hasValidation()
    {
        return (Validation != null && !Validation.isEmpty());
    }

    public String getDisplayName()
    {
        // Appends an asterisk when DaysRetention is positive, e.g. Name "Age" with 30 days gives
        // "Age*", with 0 days just "Age".
        return Name + (DaysRetention>0 ? "*" : "");
    }

    public UUID getUUID()
    {
        // Throws if Reference is null or not in UUID text form.
        return UUID.fromString(Reference);
    }
}
