package io.obrifen.axyra.sheets;

/** A1-style reference parsing: {@code "A1"}, {@code "$B$2"}, {@code "A1:C3"}. */
final class A1 {
    private A1() {}

    /** Parse an A1 range into {@code {row1, col1, row2, col2}} (0-based, order normalized). */
    static int[] parseRange(String a1) {
        if (a1 == null) {
            throw new IllegalArgumentException("null A1 reference");
        }
        // Surrounding whitespace is trimmed only here; parseCell does not trim, so " A1" passed to
        // it directly is rejected.
        String ref = a1.trim();
        int colon = ref.indexOf(':');
        if (colon < 0) {
            int[] cell = parseCell(ref);
            return new int[] {cell[0], cell[1], cell[0], cell[1]};
        }
        int[] start = parseCell(ref.substring(0, colon));
        int[] end = parseCell(ref.substring(colon + 1));
        // Each axis is normalized on its own, so "C3:A1" and "A3:C1" both give {0, 0, 2, 2}.
        int r1 = Math.min(start[0], end[0]);
        int c1 = Math.min(start[1], end[1]);
        int r2 = Math.max(start[0], end[0]);
        int c2 = Math.max(start[1], end[1]);
        return new int[] {r1, c1, r2, c2};
    }

    /** Convert a 0-based column index to its letters: 0 → "A", 25 → "Z", 26 → "AA". */
    static String columnName(int col) {
        if (col < 0) {
            throw new IllegalArgumentException("negative column: " + col);
        }
        StringBuilder sb = new StringBuilder();
        int c = col;
        do {
            // Letters form a base-26 numeral with no zero digit. For 27: 27 % 26 = 1 gives 'B',
            // then c = 27 / 26 - 1 = 0 gives 'A', so the result is "AB".
            sb.insert(0, (char) ('A' + c % 26));
            // The -1 accounts for there being no zero digit; the loop stops once c drops below 0.
            c = c / 26 - 1;
        } while (c >= 0);
        return sb.toString();
    }

    /** Parse a single cell ref → {@code {row, col}} (0-based). Letters then digits. */
    static int[] parseCell(String ref) {
        int col = 0;
        int i = 0;
        int n = ref.length();
        if (i < n && ref.charAt(i) == '$') {
            i++; // optional absolute marker before the column letters
        }
        while (i < n) {
            char up = Character.toUpperCase(ref.charAt(i));
            if (up < 'A' || up > 'Z') {
                break;
            }
            // Each letter counts 1 to 26, so "AB" gives 1 * 26 + 2 = 28, and 27 after the -1
            // below.
            col = col * 26 + (up - 'A' + 1);
            i++;
        }
        // Every letter adds at least 1, so 0 here means no letters were read.
        if (col == 0) {
            throw new IllegalArgumentException("bad cell reference: '" + ref + "'");
        }
        if (i < n && ref.charAt(i) == '$') {
            i++; // optional absolute marker before the row digits
        }
        long row = 0;
        boolean anyDigit = false;
        while (i < n) {
            char ch = ref.charAt(i);
            if (ch < '0' || ch > '9') {
                throw new IllegalArgumentException("bad cell reference: '" + ref + "'");
            }
            row = row * 10 + (ch - '0');
            anyDigit = true;
            i++;
        }
        // This rejects an empty row part ("A") and row 0 ("A0"), since A1 rows start at 1.
        if (!anyDigit || row == 0) {
            throw new IllegalArgumentException("bad cell reference: '" + ref + "'");
        }
        // Converts 1-based A1 numbers to 0-based indices.
        return new int[] {(int) (row - 1), col - 1};
    }
}
