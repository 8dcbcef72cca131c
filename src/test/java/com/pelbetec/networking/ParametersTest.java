/*
 * Tests how Parameters stores values. File and FileItem arrays expand into indexed keys, while
 * single files and items keep their own key. put rejects a null or missing file, or an array
 * holding one, with IOException. A rejected put leaves no entries behind, not even for the valid
 * elements of the same array.
 */
package com.pelbetec.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    @Test
    public void arraysAreStoredUnderIndexedKeys() throws IOException {
        File first = File.createTempFile("first", ".txt");
        File second = File.createTempFile("second", ".txt");
        FileItem item = new FileItem("a.txt", new byte[]{1});
        Parameters parameters = new Parameters();

        parameters.put("files", new File[]{first, second});
        // A null element is kept, stored under items[1] with a null value.
        parameters.put("items", new FileItem[]{item, null});
        parameters.put("one", first);
        parameters.put("raw", (Object) new BytesItem(new byte[]{2}));

        HashMap<String, Object> expected = new HashMap<String, Object>();
        expected.put("files[0]", first);
        expected.put("files[1]", second);
        expected.put("items[0]", item);
        expected.put("items[1]", null);
        expected.put("one", first);
        // The stored object itself is used as the expected value, so the test doesn't depend on
        // BytesItem equality.
        expected.put("raw", parameters.get("raw"));
        assertEquals(expected, parameters);
    }

    @Test
    public void badFilesAreRefusedAndLeaveTheMapUnchanged() throws IOException {
        File good = File.createTempFile("good", ".txt");
        File missing = new File(good.getParentFile(), "missing-" + System.nanoTime());
        Parameters parameters = new Parameters();

        assertRefused(parameters, "one", (File) null);
        assertRefused(parameters, "one", missing);
        assertRefused(parameters, "many", (File[]) null);
        // The good file precedes the bad element, and the final size of 0 shows it wasn't stored
        // either.
        assertRefused(parameters, "many", new File[]{good, null});
        assertRefused(parameters, "many", new File[]{good, missing});
        assertEquals(0, parameters.size());
    }

    /**
     * Passes only when put throws IOException; an accepted value fails the test.
     */
    private static void assertRefused(Parameters parameters, String key, File file) {
        try {
            parameters.put(key, file);
            fail("accepted " + file);
        } catch (IOException expected) {
        }
    }

    private static void assertRefused(Parameters parameters, String key, File[] files) {
        try {
            parameters.put(key, files);
            fail("accepted files");
        } catch (IOException expected) {
        }
    }
}
