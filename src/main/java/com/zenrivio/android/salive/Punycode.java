/*
 * Converts http and https URLs between Unicode and ASCII-compatible form. The host is split into
 * dot-separated labels, and each label goes through the Punycode routines, with an xn-- prefix
 * marking encoded labels. The part after the host is percent-encoded or percent-decoded as UTF-8.
 * decode and encode drive decodeString and encodeString; encodeString uses adapt for its bias,
 * while decodeString repeats that arithmetic inline. Any exception inside decode or encode is
 * swallowed and the input string is returned unchanged.
 */
package com.zenrivio.android.salive;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Punycode {
    /**
     * Captures the scheme with its slashes, the host (everything up to the first slash) and the
     * remainder; once the pattern matches, the remainder group may be empty but is never null.
     */
    private static final Pattern urlPattern;

    private static final String HEX = "0123456789ABCDEF";
    /**
     * Punycode radix: letters a to z carry digit values 0 to 25, and 0 to 9 carry 26 to 35.
     */
    private static final int BASE = 36;
    private static final String ENCODING = "UTF-8";
    private static final String PREFIX = "xn--";

    static {
        urlPattern = Pattern.compile("(https?://)([^/]+)(.*)$", Pattern.CASE_INSENSITIVE);
    }

    public static String decode(String str) {
        try {
            StringBuilder decodedString = new StringBuilder();

            Matcher m = urlPattern.matcher(str);
            // If find fails, the group calls below throw, the catch swallows it, and the original
            // string is returned.
            m.find();

            decodedString.append(m.group(1));
            String host = m.group(2);
            String []labels = host.split("\\.");
            for(int y=0;y<labels.length;y++) {
                String decodedLabel = null;
                // The prefix check ignores case, and only labels strictly longer than xn-- are
                // decoded, so a bare xn-- label is copied as is; a null from decodeString also
                // falls back to the raw label.
                if(labels[y].length() > PREFIX.length() &&
                        labels[y].substring(0, PREFIX.length()).equalsIgnoreCase(PREFIX))
                    decodedLabel = decodeString(labels[y].substring(PREFIX.length()));
                if(decodedLabel != null)
                    decodedString.append(decodedLabel);
                else
                    decodedString.append(labels[y]);
                if(y+1 != labels.length)
                    decodedString.append('.');
            }

            String pathCGI = m.group(3);
            if(pathCGI != null) {
                // Each input char yields at most one byte, so the input length bounds the buffer,
                // and j counts the bytes actually written.
                byte[] bytes = new byte[pathCGI.length()];
                int i = 0, j = 0;
                while (i < pathCGI.length()) {
                    char c = pathCGI.charAt(i);
                    if (c == '+') {
                        bytes[j++] = ' ';
                    } else if (c == '%') {
                        // Reads the two chars after '%': "%C3%A9" gives bytes 0xC3 and 0xA9, which
                        // decode as UTF-8 to é. A truncated or non-hex escape makes substring or
                        // parseInt throw, which returns the whole input unchanged.
                        bytes[j++] = (byte) Integer.parseInt(pathCGI.substring(i + 1, i + 3), 16);
                            i += 2;
                    } else {
                        bytes[j++] = (byte) c;
                    }
                    i++;
                }
                String tmpString = new String(bytes, 0, j, ENCODING);
                decodedString.append(tmpString);
            }
            str = decodedString.toString();
        }
        catch(Exception e) {
        }
        return str;
    }

    public static String encode(String s) {
        try {
            StringBuilder encodedString = new StringBuilder();

            Matcher m = urlPattern.matcher(s);
            m.find();

            encodedString.append(m.group(1));
            String host = m.group(2);
            String []parts = host.split("\\.");
            for(int x=0;x<parts.length; x++) {
                // encodeString returns its input when the label is all ASCII, so the prefix is
                // added only when encoding changed the label; a null result keeps the raw label.
                String encodedPart = encodeString(parts[x]);
                if(encodedPart != null) {
                    if(!encodedPart.equals(parts[x])) {
                        encodedString.append(PREFIX);
                    }
                    encodedString.append(encodedPart);
                }
                else
                    encodedString.append(parts[x]);
                if(x+1 != parts.length)
                    encodedString.append('.');
            }

            String pathCGI = m.group(3);
            if(pathCGI != null) {
                // A literal '+' is not in this set, so it is escaped as %2B and decode's
                // '+'-to-space rule cannot alter it.
                String safes = "/?=&.-_#";
                // Works on UTF-8 bytes, which are signed; a negative byte is neither a letter or
                // digit nor found in safes, so it is always escaped.
                byte [] bytes = pathCGI.getBytes(ENCODING);
                for (int i = 0, len = bytes.length; i < len; i++) {
                    byte c = bytes[i];
                    if (Character.isLetterOrDigit(c) || safes.indexOf(c) >= 0)
                        encodedString.append((char) c);
                    else if (c == ' ')
                        encodedString.append('+');
                    else {
                        encodedString.append('%');
                        // The mask removes sign extension: byte 0xC3 is -61, shifting right by 4
                        // gives -4, and & 0x0f yields 0xC, so the output is %C3.
                        encodedString.append(HEX.charAt((c >> 4) & 0x0f));
                        encodedString.append(HEX.charAt(c & 0x0f));
                    }
                }
            }
            s = encodedString.toString();
        }
        catch(Exception e) {
        }
        return s;
    }

    /**
     * Decodes one Punycode label given without xn--. Chars before the last hyphen are copied as
     * the basic part. Each variable-length integer after the hyphen then adds to a running delta,
     * which picks both the next code point and where it is inserted. Returns null for a non-ASCII
     * basic char, an invalid digit, a truncated integer or overflow.
     */
    public static String decodeString(String ps) {
        StringBuilder result = new StringBuilder();

        int n = 0x80;
        int w = 0;
        int i = 0, x = ps.lastIndexOf('-'), p = x > 0 ? x + 1 : 0, k = BASE, t, digit, oldi;
        int bias = 72, q = 0;
        boolean complete;

        if(x > 0) {
            for(int y=0; y < x; y++) {
                if (ps.charAt(y) >= 0x80)
                    return null;
                result.append(ps.charAt(y));
            }
        }
        // For "bcher-kva": k gives digit 10, so i=10; v gives 21 at weight 35, so i=745; a gives
        // 0, which is below threshold 26 and ends the integer. With 6 positions, n becomes
        // 128+745/6=252 (ü), inserted at 745%6=1, giving "bücher".
        for (; p < ps.length(); ) {
            oldi = i;
            complete = false;
            for (w = 1, k = BASE; p != ps.length(); k += BASE) {
                digit = ps.charAt(p++);
                if (Character.isLetter(digit))
                    digit -= Character.isUpperCase(digit) ? 'A' : 'a';
                else if (Character.isDigit(digit))
                    digit -= ('0') - 26;
                else
                    return null;
                i += digit * w;
                // The threshold is the current k minus bias, clamped to 1..26; a digit below it
                // ends the integer.
                t = k <= bias ? 1 : k >= bias+26 ? 26 : k-bias;
                if (digit < t) {
                    complete = true;
                    break;
                }
                w *= BASE-t;
            }
            // input ended in the middle of a variable-length integer
            if (!complete)
                return null;
            x = result.length()+1;
            // Bias adaptation: divides by 700 when oldi is 0, else by 2, adds delta/x, then
            // divides by 35 until the value is at most 455, adding 36 per division.
            bias = oldi == 0 ? (i - oldi)/700 : (i - oldi)/2;
            bias += bias/x;
            q = 0;
            while (bias > ((BASE-1) * 26)/2) {
                bias /= (BASE-1);
                q += BASE;
            }
            bias = q + ((BASE-1)+1)*bias/(bias+38);
            // Stops before n += i/x could pass Integer.MAX_VALUE.
            if((i/x) > (Integer.MAX_VALUE - n))
                return null;
            n += i/x;
            // i becomes the insert position; incrementing it afterwards makes the next delta count
            // from just past the inserted char.
            i %= x;
            result.insert(i++, (char)n);
        }
        return result.toString();
    }

    /**
     * Encodes one label into Punycode without the xn-- prefix, working on UTF-16 char values.
     * ASCII chars are copied first, then the remaining chars are emitted in ascending order as
     * variable-length deltas. Returns s unchanged when every char is below 0x80, and null on
     * overflow.
     */
    public static String encodeString(String s) {

        char c;
        int n, delta, m, q, k, t, digit, h, b, j;
        int bias = 72;
        StringBuilder result = new StringBuilder();

        for(int x1=0;x1<s.length();x1++) {
            c = s.charAt(x1);
            if (c < 0x80)
                result.append(c);
        }

        // h counts chars handled so far and b the basic chars; the hyphen is written only when b
        // is non-zero.
        h = b = result.length();

        if(b != s.length()) {
            if(b > 0)
                result.append('-');
            n = 0x80;
            delta = 0;
            while (h < s.length()) {
                // Finds the smallest char not yet handled, that is, the smallest one at least n.
                for (m = Integer.MAX_VALUE, j = 0; j < s.length(); j++) {
                    c = s.charAt(j);
                    if (c >= n && c < m)
                        m = c;
                }
                // Rejects a step whose increase (m-n)*(h+1) would overflow delta.
                if (m-n > (Integer.MAX_VALUE-delta)/(h+1))
                    return null;
                delta += (m-n) * (h+1);
                n = m;
                for (j = 0; j < s.length(); j++) {
                    c = s.charAt(j);
                    if (c < n)
                        if(++delta == 0)
                            return null;
                    if (c == n) {
                        q = delta;
                        k = BASE;
                        while (true) {
                            t = k <= bias ? 1 : k >= bias+26 ? 26 : k-bias;
                            if (q < t)
                                break;
                            // Each digit is t plus (q-t) mod (36-t); the final digit, q below t,
                            // ends the integer, matching decodeString's rule.
                            digit = t + (q-t) % (BASE-t);
                            if(digit < 26)
                                result.append((char)(digit+'a'));
                            else
                                result.append((char)((digit-26)+'0'));
                            q = (q-t)/(BASE-t);
                            k += BASE;
                        }

                        if(q < 26)
                            result.append((char)(q+'a'));
                        else
                            result.append((char)((q-26)+'0'));

                        // The first adaptation, while h still equals b, divides by 700; later ones
                        // divide by 2.
                        bias = adapt(delta, h+1, h == b);
                        delta = 0;
                        ++h;
                    }
                }

                // Moves past m so the next round looks for a strictly larger char.
                ++delta; ++n;
            }

            return result.toString();
        }
        return s;
    }

    /**
     * Scales delta by 700 or 2, adds delta/numpoints, and divides by 35 while it exceeds 455,
     * counting 36 per step. It returns that count plus 36*delta/(delta+38).
     */
    private static int adapt(int delta, int numpoints, boolean firsttime) {
        int bias;
        delta = firsttime ? delta / 700 : delta /2;
        delta += delta / numpoints;
        int q = 0;
        while (delta > ((BASE - 1) * 26) / 2) {
          delta /= BASE - 1;
          q += BASE;
        }
        bias = q + ((BASE - 1 + 1) * delta) / (delta + 38);
        return bias;
    }
}
