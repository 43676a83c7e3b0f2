/*
 * Checks ALiPayResult on two inputs: an answer whose memo and result hold ';', '=' and braces, and
 * an empty answer, which leaves all three values null.
 */
package com.altebex.zjzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altebex.zjzg.util.ALiPayResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ALiPayResultTest {

    @Test
    public void readsEachFieldAlsoWhereValuesHoldSeparatorsAndBraces() {
        ALiPayResult result = new ALiPayResult(
                "resultStatus={9000};memo={a;b=c};result={{\"code\":\"10000\",\"msg\":\"x;y={z}\"}}");

        assertEquals("9000", result.getResultStatus());
        assertEquals("a;b=c", result.getMemo());
        // Only the outermost brace pair of result is removed, so the inner JSON keeps its own
        // braces.
        assertEquals("{\"code\":\"10000\",\"msg\":\"x;y={z}\"}", result.getResult());
    }

    @Test
    public void emptyAnswerLeavesFieldsUnset() {
        ALiPayResult result = new ALiPayResult("");

        assertNull(result.getResultStatus());
        assertNull(result.getMemo());
        assertNull(result.getResult());
    }
}
