/*
 * Writes three 200×100 one-bit TIFF pages, merges them with IMGParser's private static pasteTiff
 * and reads the result back: it must hold three images, each 200 pixels wide and compressed as
 * CCITT T.6 (Group 4), and the page files must be gone afterwards.
 */
package com.pelladex.print.exports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class IMGParserTest {
    @TempDir
    Path dir;

    @Test
    void pagesMergedIntoOneGroup4Tiff() throws Exception {
        File[] pages = new File[3];
        for (int i = 0; i < pages.length; i++) {
            BufferedImage page = new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = page.createGraphics();
            g.fillRect(0, 0, 200, 100);
            g.dispose();
            pages[i] = dir.resolve("page" + i + ".tif").toFile();
            ImageIO.write(page, "tiff", pages[i]);
        }
        File dest = dir.resolve("merged.tif").toFile();
        // pasteTiff is private, so it is reached by reflection; invoke takes null as its target
        // because the method is static.
        Method paste = IMGParser.class.getDeclaredMethod("pasteTiff", File[].class, File.class);
        paste.setAccessible(true);
        paste.invoke(null, pages, dest);

        try (ImageInputStream in = ImageIO.createImageInputStream(dest)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // Passing true lets the reader scan the whole stream, since a TIFF file gives no page
            // count up front.
            assertEquals(3, reader.getNumImages(true));
            for (int i = 0; i < 3; i++) {
                IIOMetadata meta = reader.getImageMetadata(i);
                // The standard metadata tree, common to all plug-ins, names the compression in
                // Compression/CompressionTypeName.
                Element root = (Element) meta.getAsTree("javax_imageio_1.0");
                Element name = (Element) root.getElementsByTagName("CompressionTypeName").item(0);
                assertEquals("CCITT T.6", name.getAttribute("value"));
                assertEquals(200, reader.getWidth(i));
            }
        }
        for (File page : pages)
            assertFalse(page.exists());
    }
}
