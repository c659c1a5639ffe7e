/*
 * Reads up to the first 12 bytes of a file and compares them with fixed signatures at given
 * offsets. isImageFile gives false when the file cannot be opened or read, or when too few bytes
 * were read to hold any signature.
 */
package com.xyz.iconv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells image files by their first bytes, not by their names: JPEG, PNG, GIF, BMP, WEBP and HEIF,
 * the formats the platform decodes.
 */
public class FileMagic {
    public static boolean isImageFile(File file) {
        byte[] head = new byte[12];
        int n = 0;
        try {
            InputStream in = new FileInputStream(file);
            try {
                int r;
                // read may return fewer bytes than asked, so it loops until 12 bytes are in or the
                // file ends; a shorter file leaves n below 12.
                while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
                    n += r;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        return startsWith(head, n, 0, 0xFF, 0xD8, 0xFF)
                || startsWith(head, n, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)
                || startsWith(head, n, 0, 'G', 'I', 'F', '8')
                || startsWith(head, n, 0, 'B', 'M')
                || (startsWith(head, n, 0, 'R', 'I', 'F', 'F') && startsWith(head, n, 8, 'W', 'E', 'B', 'P'))
                || (startsWith(head, n, 4, 'f', 't', 'y', 'p') && (startsWith(head, n, 8, 'h', 'e', 'i')
                        || startsWith(head, n, 8, 'h', 'e', 'v') || startsWith(head, n, 8, 'm', 'i', 'f', '1')));
    }

    private static boolean startsWith(byte[] data, int length, int offset, int... magic) {
        // A signature that would run past the bytes read fails instead of comparing the zeros left
        // in the buffer: a 3-byte file can match a 3-byte signature at offset 0, but nothing that
        // needs offset 8.
        if (length < offset + magic.length) return false;
        for (int i = 0; i < magic.length; i++) {
            // & 0xFF turns the signed byte into 0 to 255 so it compares with the int values.
            if ((data[offset + i] & 0xFF) != magic[i]) return false;
        }
        return true;
    }
}
