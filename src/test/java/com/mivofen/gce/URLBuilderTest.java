/*
 * Checks URLBuilder query building. Values are form-encoded (a space becomes +, & becomes %26), a
 * null optional value adds nothing, numbers are written as text, and a null value marked required
 * throws IllegalArgumentException.
 */
package com.mivofen.gce;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLBuilderTest {
    @Test
    public void appendsFormEncodedParamsAndSkipsOptionalNulls() throws Exception {
        URLBuilder builder = new URLBuilder("http://example.com/path");
        builder.appendQueryParam("a", "x y&z");
        builder.appendQueryParam("skipped", null);
        builder.appendQueryParam("n", 5);
        assertEquals("http://example.com/path?a=x+y%26z&n=5", builder.build().toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void requiredNullThrows() throws Exception {
        new URLBuilder("http://example.com/path").appendQueryParam("a", null, true);
    }
}
