/*
 * Translates US-layout characters, key names and shortcut text into pairs of HID modifier bits and
 * HID keyboard usage codes. keyFor handles single characters and supplies the Shift bit a printed
 * symbol needs. named resolves one token, either through keyFor or by word name, function key or
 * keypad digit. parseShortcut splits a Modifier+Key string, ORs the modifier words together and
 * asks named for the final key. Everything is static and stateless, and failures come back as null
 * or 0 rather than exceptions.
 */
package com.dradarix.touch;

import java.util.Locale;

public final class KeyMap {
    private KeyMap() { }

    /**
     * Each modifier has its own bit of the HID modifier byte, so parseShortcut can OR several
     * together; Ctrl+Shift gives 0x03.
     */
    public static final int MOD_LCTRL = 0x01;
    public static final int MOD_LSHIFT = 0x02;
    public static final int MOD_LALT = 0x04;
    public static final int MOD_LGUI = 0x08;

    public static final int K_ENTER = 0x28;
    public static final int K_ESC = 0x29;
    public static final int K_BACKSPACE = 0x2A;
    public static final int K_TAB = 0x2B;
    public static final int K_SPACE = 0x2C;
    public static final int K_CAPS = 0x39;
    /**
     * F1 to F12 are consecutive codes 0x3A to 0x45, which lets named compute F5 as 0x3A + 4 =
     * 0x3E.
     */
    public static final int K_F1 = 0x3A;
    public static final int K_F12 = 0x45;
    public static final int K_INSERT = 0x49;
    public static final int K_HOME = 0x4A;
    public static final int K_PAGEUP = 0x4B;
    public static final int K_DELETE = 0x4C;
    public static final int K_END = 0x4D;
    public static final int K_PAGEDOWN = 0x4E;
    public static final int K_RIGHT = 0x4F;
    public static final int K_LEFT = 0x50;
    public static final int K_DOWN = 0x51;
    public static final int K_UP = 0x52;

    /** Returns {modifier bits, HID usage code} for a US-layout character, or null if unmapped. */
    public static int[] keyFor(char c) {
        // Letters run consecutively from 0x04, so 'c' gives 0x04 + 2 = 0x06; uppercase reuses that
        // code and only adds Shift.
        if (c >= 'a' && c <= 'z') return new int[] { 0, 0x04 + (c - 'a') };
        if (c >= 'A' && c <= 'Z') return new int[] { MOD_LSHIFT, 0x04 + (c - 'A') };
        // HID places 1 to 9 at 0x1E to 0x26 and 0 after them at 0x27, hence the separate case; '5'
        // gives 0x1E + 4 = 0x22.
        if (c >= '1' && c <= '9') return new int[] { 0, 0x1E + (c - '1') };
        if (c == '0') return new int[] { 0, 0x27 };
        switch (c) {
            case '\n':
            case '\r':
                return new int[] { 0, K_ENTER };
            case '\t':
                return new int[] { 0, K_TAB };
            case ' ':
                return new int[] { 0, K_SPACE };
            // Shifted digit-row symbols reuse the digit codes with Shift set: '!' is Shift plus
            // 0x1E, ')' is Shift plus 0x27.
            case '!':
                return new int[] { MOD_LSHIFT, 0x1E };
            case '@':
                return new int[] { MOD_LSHIFT, 0x1F };
            case '#':
                return new int[] { MOD_LSHIFT, 0x20 };
            case '$':
                return new int[] { MOD_LSHIFT, 0x21 };
            case '%':
                return new int[] { MOD_LSHIFT, 0x22 };
            case '^':
                return new int[] { MOD_LSHIFT, 0x23 };
            case '&':
                return new int[] { MOD_LSHIFT, 0x24 };
            case '*':
                return new int[] { MOD_LSHIFT, 0x25 };
            case '(':
                return new int[] { MOD_LSHIFT, 0x26 };
            case ')':
                return new int[] { MOD_LSHIFT, 0x27 };
            case '-':
                return new int[] { 0, 0x2D };
            case '_':
                return new int[] { MOD_LSHIFT, 0x2D };
            // Each remaining key types two characters that share one usage code and differ only in
            // the modifier, e.g. '=' gives {0, 0x2E} and '+' gives {MOD_LSHIFT, 0x2E}.
            case '=':
            case '+':
                return new int[] { c == '+' ? MOD_LSHIFT : 0, 0x2E };
            case '[':
            case '{':
                return new int[] { c == '{' ? MOD_LSHIFT : 0, 0x2F };
            case ']':
            case '}':
                return new int[] { c == '}' ? MOD_LSHIFT : 0, 0x30 };
            case '\\':
            case '|':
                return new int[] { c == '|' ? MOD_LSHIFT : 0, 0x31 };
            case ';':
            case ':':
                return new int[] { c == ':' ? MOD_LSHIFT : 0, 0x33 };
            case '\'':
            case '"':
                return new int[] { c == '"' ? MOD_LSHIFT : 0, 0x34 };
            case '`':
            case '~':
                return new int[] { c == '~' ? MOD_LSHIFT : 0, 0x35 };
            case ',':
            case '<':
                return new int[] { c == '<' ? MOD_LSHIFT : 0, 0x36 };
            case '.':
            case '>':
                return new int[] { c == '>' ? MOD_LSHIFT : 0, 0x37 };
            case '/':
            case '?':
                return new int[] { c == '?' ? MOD_LSHIFT : 0, 0x38 };
            // Any other character, including non-ASCII text, yields null, which callers must check
            // before indexing.
            default:
                return null;
        }
    }

    /** Maps a key name or single character to its HID usage code; 0 if unknown. */
    private static int named(String token) {
        // Trimming lets ' F5 ' match; single characters keep only the usage code from keyFor and
        // drop its Shift bit, so 'A' and 'a' both give 0x04.
        token = token.trim();
        if (token.length() == 1) {
            int[] kb = keyFor(token.charAt(0));
            return kb == null ? 0 : kb[1];
        }
        // A fixed locale keeps case folding independent of the device language; several aliases
        // share one code.
        String upper = token.toUpperCase(Locale.US);
        if (upper.equals("SPACE")) return K_SPACE;
        if (upper.equals("ENTER") || upper.equals("RETURN")) return K_ENTER;
        if (upper.equals("ESC") || upper.equals("ESCAPE")) return K_ESC;
        if (upper.equals("TAB")) return K_TAB;
        if (upper.equals("BACKSPACE") || upper.equals("BS")) return K_BACKSPACE;
        if (upper.equals("DELETE") || upper.equals("DEL")) return K_DELETE;
        if (upper.equals("INSERT") || upper.equals("INS")) return K_INSERT;
        if (upper.equals("HOME")) return K_HOME;
        if (upper.equals("END")) return K_END;
        if (upper.equals("PAGEUP") || upper.equals("PGUP")) return K_PAGEUP;
        if (upper.equals("PAGEDOWN") || upper.equals("PGDN")) return K_PAGEDOWN;
        if (upper.equals("UP")) return K_UP;
        if (upper.equals("DOWN")) return K_DOWN;
        if (upper.equals("LEFT")) return K_LEFT;
        if (upper.equals("RIGHT")) return K_RIGHT;
        if (upper.equals("CAPS") || upper.equals("CAPSLOCK")) return K_CAPS;
        // A non-numeric tail, as in a bare 'F', throws and is swallowed, and numbers outside 1 to
        // 12 are skipped, so both fall through towards 0.
        if (upper.startsWith("F")) {
            try {
                int n = Integer.parseInt(upper.substring(1));
                if (n >= 1 && n <= 12) return K_F1 + (n - 1);
            } catch (Exception ignored) {
            }
        }
        if (upper.startsWith("NUM") || upper.startsWith("KP")) {
            try {
                // The prefix is 2 characters for KP and 3 for NUM, and the rest is trimmed so 'NUM
                // 7' works; 'KP7' gives 0x58 + 7 = 0x5F.
                int n = Integer.parseInt(upper.substring(upper.startsWith("KP") ? 2 : 3).trim());
                // keypad 1-9 are 0x59..0x61, keypad 0 is 0x62
                if (n >= 0 && n <= 9) return n == 0 ? 0x62 : (0x58 + n);
            } catch (Exception ignored) {
            }
        }
        // 0 means not found; no mapped key uses that code.
        return 0;
    }

    /** Parses text like "Ctrl+Shift+S" into {modifier bits, HID usage code}, or null if invalid. */
    public static int[] parseShortcut(String text) {
        if (text == null) return null;
        // a trailing '+' is the plus key itself, not a separator
        String[] parts = text.trim().split("\\+(?!$)");
        if (parts.length == 0) return null;
        int mod = 0;
        // Every part before the last must be a modifier word or the whole text is rejected;
        // 'Ctrl+Shift+S' sets 0x01 | 0x02 = 0x03 and leaves 'S' as the key. A modifier word as the
        // last part is the key itself, pressed alone: 'Shift' gives {MOD_LSHIFT, 0}.
        for (int i = 0; i < parts.length; i++) {
            String m = parts[i].trim().toUpperCase(Locale.US);
            if (m.equals("CTRL") || m.equals("CONTROL")) mod |= MOD_LCTRL;
            else if (m.equals("SHIFT")) mod |= MOD_LSHIFT;
            else if (m.equals("ALT")) mod |= MOD_LALT;
            else if (m.equals("WIN") || m.equals("GUI") || m.equals("CMD") || m.equals("META")) mod |= MOD_LGUI;
            else if (i == parts.length - 1) break;
            else return null;
            if (i == parts.length - 1) return new int[] { mod, 0 };
        }
        String key = parts[parts.length - 1];
        int code = named(key);
        if (code == 0) return null;
        // The character's own Shift bit is added only when the text is a single character that is
        // not a letter, so '?' gives {MOD_LSHIFT, 0x38} and 'W' gives {0, 0x1A}, while 'Ctrl++'
        // keeps only the listed modifier and gives {MOD_LCTRL, 0x2E}.
        if (parts.length == 1 && key.length() == 1 && !Character.isLetter(key.charAt(0))) {
            int[] kb = keyFor(key.charAt(0));
            if (kb != null) mod |= kb[0];
        }
        return new int[] { mod, code };
    }
}
