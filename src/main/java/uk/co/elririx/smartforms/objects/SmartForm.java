/*
 * A serializable form definition holding its questions plus flags that default to not cancellable
 * and validated.
 */
package uk.co.elririx.smartforms.objects;

import java.io.Serializable;
import java.util.UUID;

public class SmartForm implements Serializable {

    public String Name;
    public String Description;
    public String Reference;
    public SmartFormQuestion[] Questions;
    public boolean Cancellable = false;
    public boolean EnableValidation = true;


    public SmartFormQuestion getSmartFormQuestion(UUID reference)
    {
        // Linear search returning the first question whose Reference parses to the given UUID, or
        // null if none; a null Questions array or an unparsable Reference throws.
        for (SmartFormQuestion question: Questions) {
            if(question.getUUID().equals(reference))
            {
                return question;
            }

        }
        return null;
    }

}
