/*
 * Checks that FileMagic.isImageFile judges a file by its leading bytes and not by its name: each
 * case writes a few bytes into a fresh temporary file and asserts the answer.
 */
package com.xyz.iconv;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

public class FileMagicTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Each call needs its own name, because TemporaryFolder.newFile throws when the file already
     * exists.
     */
    boolean isImage(String name, int... bytes) throws Exception {
        File file = temp.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        for (int b : bytes) out.write(b);
        out.close();
        return FileMagic.isImageFile(file);
    }

    @Test
    public void knowsTheDecodableFormatsByTheirFirstBytes() throws Exception {
        assertEquals(true, isImage("a", 0xFF, 0xD8, 0xFF, 0xE0));
        assertEquals(true, isImage("b", 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A));
        assertEquals(true, isImage("c", 'G', 'I', 'F', '8', '9', 'a'));
        assertEquals(true, isImage("d", 'B', 'M', 0, 0));
        assertEquals(true, isImage("e", 'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'E', 'B', 'P'));
        assertEquals(true, isImage("f", 0, 0, 0, 24, 'f', 't', 'y', 'p', 'h', 'e', 'i', 'c'));
        // The extension does not count. Plain text, a RIFF header naming WAVE, a signature cut
        // short and a file that does not exist all give false, and the missing file does so
        // without throwing.
        assertEquals(false, isImage("g.jpg", 'h', 'e', 'l', 'l', 'o'));
        assertEquals(false, isImage("h.webp", 'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E'));
        assertEquals(false, isImage("i.png", 0x89, 'P', 'N'));
        assertEquals(false, FileMagic.isImageFile(new File(temp.getRoot(), "missing.png")));
    }
}
