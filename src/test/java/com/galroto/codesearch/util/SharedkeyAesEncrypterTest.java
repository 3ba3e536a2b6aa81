/*
 * Round-trips a secret through SharedkeyAesEncrypter, then runs the class's main and checks the
 * lines it prints.
 */
package com.galroto.codesearch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SharedkeyAesEncrypterTest {

    @Test
    public void decryptsWhatItEncryptsAndRefusesAMangledText() {
        SharedkeyAesEncrypter crypt = new SharedkeyAesEncrypter();
        String encrypted = crypt.encrypt("s3cret");
        // The encrypted text starts with a braced algorithm tag, which isEncrypted recognizes.
        assertTrue(encrypted.startsWith("{PBEWITHSHA1AND128BITAES-CBC-BC}"));
        assertEquals("s3cret", crypt.decrypt(encrypted));
        assertTrue(crypt.isEncrypted(encrypted));

        // System.out is swapped for a buffer and restored in finally, so output goes back to
        // normal even if main fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SharedkeyAesEncrypter.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("Decrypted: [Hello, world!] - isEncrypted: false"));
        // (?s) lets .* cross lines, and \R requires the Mangled line to end the output with a line
        // break. The mangled text must not count as encrypted.
        assertTrue(text, text.matches("(?s).*Mangled: \\[[^\\n]*\\] - isEncrypted: false\\R"));
    }
}
