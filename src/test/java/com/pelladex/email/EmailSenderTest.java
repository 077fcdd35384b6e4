/*
 * Runs EmailSender against the in-memory GreenMail SMTP server and inspects what that server
 * received. The first test writes a text file, a PNG and an HTML page that refers to the PNG by a
 * relative path, sends them, then walks the MIME tree with collect to find the zipped attachment,
 * the related multipart and the image's Content-ID, and reads the log file the sender wrote. The
 * second test sends once with authentication and a receipt request and once without, and checks
 * what is left in the system properties.
 */
package com.pelladex.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class EmailSenderTest {
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP);

    @TempDir
    Path dir;

    @Test
    void deliversZippedAttachmentAndHtmlWithImages() throws Exception {
        Path data = Files.writeString(dir.resolve("stampa.txt"), "riga 1\r\nriga 2\r\n");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("logo.png").toFile());
        Path html = Files.writeString(dir.resolve("mail.html"), "<html><body><img src=\"./logo.png\"><p>Ciao</p></body></html>");
        Path log = dir.resolve("mail.log");

        // The two recipients are joined by a colon, and each gets its own delivery, which is why
        // two messages are expected below.
        new EmailSender("vela@pelladex.test", "anna@x.test:bruno@y.test", "Stampa", "testo", data.toString(), true,
                "127.0.0.1:" + ServerSetupTest.SMTP.getPort(), "NONE", null, null, false, log.toString(),
                html.toString()).sendMail();

        MimeMessage[] got = smtp.getReceivedMessages();
        // GreenMail stores one received message per recipient, so a single send to two addresses
        // yields a length of 2.
        assertEquals(2, got.length);
        assertEquals("Stampa", got[0].getSubject());
        List<Part> parts = new ArrayList<Part>();
        collect(got[0], parts);
        String htmlText = null, cid = null;
        boolean zipped = false, related = false;
        for (Part p : parts) {
            // The |= keeps related true once any part anywhere in the tree is multipart/related.
            related |= p.isMimeType("multipart/related");
            if (p.isMimeType("text/html"))
                htmlText = (String) p.getContent();
            // If several parts carried a Content-ID the last one would win; in this message it is
            // expected to be the embedded image.
            if (p.getHeader("Content-ID") != null)
                cid = p.getHeader("Content-ID")[0];
            if ("stampa.txt.zip".equals(p.getFileName())) {
                ZipInputStream zip = new ZipInputStream(p.getInputStream());
                assertEquals("stampa.txt", zip.getNextEntry().getName());
                assertEquals("riga 1\r\nriga 2\r\n", new String(zip.readAllBytes()));
                zipped = true;
            }
        }
        assertTrue(zipped && related);
        // The Content-ID header comes wrapped in angle brackets, for example "<abc>"; substring
        // strips them, so the img tag must now read cid:abc instead of ./logo.png.
        assertTrue(htmlText.contains("<img src=\"cid:" + cid.substring(1, cid.length() - 1) + "\">"), htmlText);
        String logText = Files.readString(log);
        // The log line is checked at both ends: it starts with the recipients and subject as
        // passed, and ends with the delivery status and a CRLF.
        assertTrue(logText.startsWith("Destinatario:anna@x.test:bruno@y.test;Soggetto:Stampa;"), logText);
        assertTrue(logText.endsWith("Stato:Messaggio inviato correttamente\r\n"), logText);
    }

    @Test
    void eachSendUsesOnlyItsOwnSettings() throws Exception {
        // Registers a mailbox with login vela and password segreta, so the AUTH send can
        // authenticate against the server.
        smtp.setUser("vela@pelladex.test", "vela", "segreta");
        String server = "127.0.0.1:" + ServerSetupTest.SMTP.getPort();
        new EmailSender("vela@pelladex.test", "anna@x.test", "Con AUTH", "testo", null, false, server, "AUTH", "vela",
                "segreta", true, null, null).sendMail();
        new EmailSender("vela@pelladex.test", "anna@x.test", "Senza AUTH", "testo", null, false, server, "NONE", null,
                null, false, null, null).sendMail();

        MimeMessage[] got = smtp.getReceivedMessages();
        assertEquals(2, got.length);
        // The second message is the unauthenticated one, so a plain send still works after an
        // authenticated one.
        assertEquals("Senza AUTH", got[1].getSubject());
        // the next send starts from the system properties, so the receipt asked for once is not left there
        assertNull(System.getProperty("mail.smtp.dsn.notify"));
        assertNull(System.getProperty("mail.smtp.dsn.ret"));
    }

    /**
     * Preorder walk: the part itself is added first, then each body part of any multipart is
     * visited, so parts nested inside multipart/mixed or multipart/related are reached at any
     * depth.
     */
    private static void collect(Part part, List<Part> parts) throws Exception {
        parts.add(part);
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart bp = mp.getBodyPart(i);
                collect(bp, parts);
            }
        }
    }
}
