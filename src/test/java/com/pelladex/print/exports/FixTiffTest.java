/*
 * Runs FixTiff.fixFile twice on a 1000-byte big-endian TIFF image, first ending in zero bytes and
 * then with a nonzero last byte, and checks the rewritten first-directory offset, the file length
 * and that other bytes survive.
 */
package com.pelladex.print.exports;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixTiffTest {
    @TempDir
    Path dir;

    @Test
    void offsetRewrittenAndEndPadded() throws Exception {
        // ends with zeros: offset = 1000 - 4 - 2 - 14 * 12 = 826 = 0x33A
        byte[] tiff = new byte[1000];
        // 'MM' marks big-endian byte order, byte 3 holds the magic 42 and bytes 4 to 7 an offset
        // of 8; byte 500 is a marker that must come through unchanged.
        tiff[0] = 'M'; tiff[1] = 'M'; tiff[3] = 42; tiff[7] = 8; tiff[500] = 7;
        File f = dir.resolve("a.tif").toFile();
        Files.write(f.toPath(), tiff);
        new FixTiff().fixFile(f);
        byte[] fixed = Files.readAllBytes(f.toPath());
        assertEquals(1000, fixed.length);
        assertArrayEquals(new byte[] {0, 0, 3, 0x3A}, Arrays.copyOfRange(fixed, 4, 8));
        assertEquals(7, fixed[500]);

        // no closing zeros: four are added, offset = 1004 - 174 = 830 = 0x33E
        tiff[999] = 1;
        Files.write(f.toPath(), tiff);
        new FixTiff().fixFile(f);
        fixed = Files.readAllBytes(f.toPath());
        assertEquals(1004, fixed.length);
        assertEquals(1, fixed[999]);
        assertArrayEquals(new byte[] {0, 0, 3, 0x3E}, Arrays.copyOfRange(fixed, 4, 8));
    }
}
