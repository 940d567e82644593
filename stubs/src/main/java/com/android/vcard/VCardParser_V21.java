// Stand-in for the vCard library (com.android.vcard, served by no registry): a parser for vCard 2.1
// (and the like-shaped 3.0). It unfolds lines that go on after a space or tab, reads groups, bare
// and named parameters, QUOTED-PRINTABLE values with soft line breaks, BASE64 values up to the next
// blank line, and decodes each value in its CHARSET (UTF-8 when none is given).
package com.android.vcard;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VCardParser_V21 extends VCardParser {
    private BufferedReader reader;
    private String peeked;

    @Override
    public void parse(InputStream is) throws IOException {
        // One char per byte, so that each value can be decoded in its own charset afterwards.
        reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1));
        peeked = reader.readLine();
        for (VCardInterpreter interpreter : interpreters)
            interpreter.onVCardStarted();
        String line;
        while ((line = nextUnfoldedLine()) != null) {
            if (line.trim().isEmpty())
                continue;
            parseLine(line);
        }
        for (VCardInterpreter interpreter : interpreters)
            interpreter.onVCardEnded();
    }

    private String nextUnfoldedLine() throws IOException {
        String line = peeked;
        if (line == null)
            return null;
        peeked = reader.readLine();
        while (peeked != null && (peeked.startsWith(" ") || peeked.startsWith("\t"))) {
            line += peeked;
            peeked = reader.readLine();
        }
        return line;
    }

    private void parseLine(String line) throws IOException {
        int colon = line.indexOf(':');
        if (colon < 0)
            throw new IOException("not a vCard line: " + line);
        String[] header = line.substring(0, colon).split(";");
        String value = line.substring(colon + 1);
        String name = header[0].substring(header[0].lastIndexOf('.') + 1).trim().toUpperCase(Locale.US);

        if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
            for (VCardInterpreter interpreter : interpreters)
                interpreter.onEntryStarted();
            return;
        }
        if (name.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
            for (VCardInterpreter interpreter : interpreters)
                interpreter.onEntryEnded();
            return;
        }

        VCardProperty property = new VCardProperty();
        property.setName(name);
        for (int i = 1; i < header.length; i++) {
            String param = header[i].trim();
            int eq = param.indexOf('=');
            if (eq >= 0) {
                String type = param.substring(0, eq).trim().toUpperCase(Locale.US);
                for (String v : param.substring(eq + 1).split(","))
                    property.addParameter(type, v.trim());
            } else if (param.equalsIgnoreCase("QUOTED-PRINTABLE") || param.equalsIgnoreCase("BASE64")
                    || param.equalsIgnoreCase("8BIT") || param.equalsIgnoreCase("7BIT")) {
                property.addParameter("ENCODING", param);
            } else if (!param.isEmpty()) {
                property.addParameter("TYPE", param);
            }
        }

        String encoding = property.getParameters("ENCODING").isEmpty() ? "" : property.getParameters("ENCODING").get(0).toUpperCase(Locale.US);
        byte[] bytes;
        if (encoding.equals("QUOTED-PRINTABLE")) {
            // A value ending in '=' goes on in the next line (a soft line break).
            while (value.endsWith("=") && peeked != null) {
                value = value.substring(0, value.length() - 1) + peeked;
                peeked = reader.readLine();
            }
            bytes = decodeQuotedPrintable(value);
        } else {
            if (encoding.equals("BASE64") || encoding.equals("B")) {
                while (peeked != null && !peeked.trim().isEmpty()) {
                    value += peeked.trim();
                    peeked = reader.readLine();
                }
            }
            bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        }
        List<String> charsets = property.getParameters("CHARSET");
        String text = new String(bytes, charsets.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charsets.get(0)));
        property.setValues(splitValues(text));

        for (VCardInterpreter interpreter : interpreters)
            interpreter.onPropertyCreated(property);
    }

    private static byte[] decodeQuotedPrintable(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** Splits at semicolons that no backslash escapes; "\;" and "\\" stand for ';' and '\'. */
    private static List<String> splitValues(String text) {
        List<String> values = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == ';' || text.charAt(i + 1) == '\\')) {
                current.append(text.charAt(++i));
            } else if (c == ';') {
                values.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        values.add(current.toString());
        return values;
    }
}
