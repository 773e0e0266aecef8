/*
 * Covers Hashing's write-then-read file round trip and the fixed text form of its hash.
 */
package com.melravo.sdk.common;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class HashingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheWholeFileWhateverTheBufferSize() throws Exception {
        String path = new File(folder.getRoot(), "body").getPath();
        Hashing.writeToFile(path, "[{\"en\":\"AI\"},{\"en\":\"LC\"}]");

        // A 4-byte buffer is several times smaller than the body, forcing many reads. A reader
        // that kept only one buffer's worth would return a truncated string.
        assertEquals("[{\"en\":\"AI\"},{\"en\":\"LC\"}]", Hashing.readFile(path, new byte[4]));
    }

    @Test
    public void hashIsBase64OfSha256() throws Exception {
        // Pins the encoded digest of one fixed input; a change of algorithm or encoding would
        // change this string.
        assertEquals("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", Hashing.hash(""));
    }
}
