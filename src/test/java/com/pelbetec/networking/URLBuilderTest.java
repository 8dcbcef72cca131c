/*
 * Tests URLBuilder under Robolectric: build merges extra parameters into a URL's query, encodes
 * them and drops one trailing slash, and getQueryParameters decodes them back into a map.
 */
package com.pelbetec.networking;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLBuilderTest {

    @Test
    public void buildMergesEncodesAndDropsOneTrailingSlash() {
        Parameters extra = new Parameters();
        extra.put("y", "a b&c");
        String built = URLBuilder.build("http://h/a/?x=1&y=2", extra);

        assertEquals("http://h/a", built.substring(0, built.indexOf('?')));
        HashMap<String, Object> expected = new HashMap<String, Object>();
        expected.put("x", "1");
        expected.put("y", "a b&c");
        assertEquals(expected, URLBuilder.getQueryParameters(built));
        String query = built.substring(built.indexOf('?') + 1);
        // Either pair order is accepted because the merge order is not fixed; a space encodes as
        // '+' and '&' as %26.
        assertEquals(query.startsWith("x") ? "x=1&y=a+b%26c" : "y=a+b%26c&x=1", query);
        assertEquals("/?", URLBuilder.build(null, null));
        // Only one of the two trailing slashes is dropped.
        assertEquals("http://h/a/?", URLBuilder.build("http://h/a//", null));
    }

    @Test
    public void getQueryParametersDecodesPairsAndDropsMalformedOnes() {
        HashMap<String, Object> expected = new HashMap<String, Object>();
        expected.put("name", "J\u00fcrgen M");
        expected.put("q", "1+1");

        // "flag" (no '='), "a=b=c" (two) and "k=" (empty value) are all dropped; %2B decodes to
        // '+', while a bare '+' decodes to a space.
        assertEquals(expected, URLBuilder.getQueryParameters("/p?name=J%C3%BCrgen+M&flag&a=b=c&k=&q=1%2B1"));
        assertEquals(new HashMap<String, Object>(), URLBuilder.getQueryParameters("/p?"));
    }
}
