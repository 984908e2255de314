package uk.co.elririx.smartforms.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Date;

public class ConvertTest {

    @Test
    public void answersChangeToTheTypeOfTheFieldThatHoldsThem() {
        assertEquals(120, Convert.changeType("120", int.class));
        assertEquals(30, Convert.changeType(30.0, Integer.class));
        assertEquals(120.5, Convert.changeType("120.5", double.class));
        assertEquals(2.5f, Convert.changeType(" 2.5 ", float.class));
        assertEquals(7L, Convert.changeType(7, long.class));
        assertEquals(true, Convert.changeType("true", boolean.class));
        assertEquals("7", Convert.changeType(7, String.class));
        Date day = new Date(0);
        assertSame(day, Convert.changeType(day, Date.class));
        assertNull(Convert.changeType(null, int.class));

        assertThrows(NumberFormatException.class, () -> Convert.changeType("lots", int.class));
        assertThrows(IllegalArgumentException.class, () -> Convert.changeType("2026-12-01", Date.class));
    }
}
