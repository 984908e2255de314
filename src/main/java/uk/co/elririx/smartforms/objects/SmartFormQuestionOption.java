/*
 * A serializable answer choice pairing a Name string with an integer Id.
 */
package uk.co.elririx.smartforms.objects;

import java.io.Serializable;

public class SmartFormQuestionOption implements Serializable {
    public String Name;
    public int Id;
}
