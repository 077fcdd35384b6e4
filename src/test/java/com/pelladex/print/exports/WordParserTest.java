/*
 * Feeds WordParser a four-row ISO-8859-1 spool text, each row led by a number field, and checks
 * the order of the texts in the RTF it writes and that the input file is closed afterwards.
 */
package com.pelladex.print.exports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordParserTest {
    @TempDir
    Path dir;

    @Test
    void rowsOfEachPage() throws Exception {
        Path txt = dir.resolve("spool.txt");
        Files.write(txt, List.of(
                "001 PRIMA RIGA",
                "   2TERZA RIGA",
                "003            BIS",
                "002 PAGINA DUE"), StandardCharsets.ISO_8859_1);
        Path rtf = dir.resolve("out.rtf");
        new WordParser().parse(txt.toFile(), rtf.toFile(), false, 4, 20);
        String doc = Files.readString(rtf, StandardCharsets.ISO_8859_1);
        // The expected order puts a single \page between the 003 row and the 002 row, and joins
        // 'TERZA RIGA' and 'BIS' into one string.
        int first = doc.indexOf("PRIMA RIGA"), third = doc.indexOf("TERZA RIGA BIS"),
                page = doc.indexOf("\\page"), second = doc.indexOf("PAGINA DUE");
        assertTrue(first > 0 && first < third && third < page && page < second, doc);
        assertEquals(page, doc.lastIndexOf("\\page"));
        assertFalse(held(txt), "the spooled text is still open");
    }

    /** Whether this process still holds the file open (Linux). */
    static boolean held(Path file) throws Exception {
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor has open; an
        // entry that closes or cannot be read during the listing counts as no match.
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toAbsolutePath());
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }
}
