/*
 * Guesses the character encoding of raw bytes and decodes bytes as UTF-8 text. getEncoding asks
 * the universal charset detector first. Only if the detector finds nothing does it try strict
 * decoding with UTF-8 and possibly the platform charset. decodeString always uses UTF-8, whatever
 * getEncoding reports.
 */
package com.galroto.codesearch.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;
import java.util.List;

import org.mozilla.universalchardet.UniversalDetector;

public abstract class ContentUtil {
    public static final String UTF8 = "UTF-8";

    /**
     * Lists UTF-8 first, adding the platform default only when that default is neither ISO-8859-1
     * nor UTF-8. ISO-8859-1 maps every byte to a character, so a strict decode with it could never
     * fail.
     */
    private final static List<String> ENCODINGS = 
        (!"ISO-8859-1".equals(Charset.defaultCharset().name()) && !UTF8.equals(Charset.defaultCharset().name()))
            ? Arrays.asList(UTF8, Charset.defaultCharset().name())
            : Arrays.asList(UTF8);
    
    public static String getEncoding(byte[] content) {

        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(content, 0, content.length);
        detector.dataEnd();
        // Null when the detector could not decide; a non-null result skips the fallback below.
        String encoding = detector.getDetectedCharset();
        detector.reset();

        if (encoding == null) {
            // Retry strict decoding while dropping up to 5 trailing bytes (possibly a cut multi-byte sequence)
            for (int i = 0; i < Math.min(6, content.length); ++i) {
                for (String enc : ENCODINGS) {
                    try {
                        Charset cs = Charset.forName(enc);
                        CharsetDecoder csd = cs.newDecoder();
                        // A fresh decoder reports malformed input by throwing instead of
                        // substituting characters. For 10 bytes, the attempts cover lengths 10
                        // down to 5, with every listed charset tried at each length.
                        csd.decode(ByteBuffer.wrap(content, 0, content.length - i));
                        encoding = enc;
                        break;
                    } catch (Exception e) {
                        // Failed, but not a problem...
                    }

                }
                if (encoding != null) {
                    break;
                }
            }
        }

        // Null when neither the detector nor any trimmed decode succeeded, which includes empty
        // input, where the loop never runs.
        return encoding;
    }

    public static String decodeString(byte[] content) {
        String value = new String(content, Charset.forName(UTF8));
        // Drops a leading byte order mark, which decodes to U+FEFF.
        if (value.startsWith("\uFEFF")) {
            return value.substring(1);
        }
        return value;
    }
}
