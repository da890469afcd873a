package io.obrifen.axyra.sheets.template;

/**
 * Shifts *relative* row references in an A1-style formula by a row offset,
 * leaving absolute rows ({@code $5}), columns, string literals, external refs
 * ({@code [Book]Sheet!A5}, {@code Sheet2!A5}), function calls and identifiers
 * untouched. Used to keep a cloned template row's formulas aggregating the
 * right records.
 *
 * <p>Scope is local (same-sheet) A1 refs only. Not a full Excel-formula parser.
 */
final class FormulaRowShift {

    private FormulaRowShift() {}

    /**
     * Returns the input itself for null, empty or a zero offset. Example: shiftRows("SUM(A2:A$5)",
     * 3) gives "SUM(A5:A$5)", and "$A1" becomes "$A4" because only a '$' right before the digits
     * fixes the row.
     */
    static String shiftRows(String formula, int rowOffset) {
        if (formula == null || formula.isEmpty() || rowOffset == 0) return formula;
        int n = formula.length();
        StringBuilder out = new StringBuilder(n + 8);
        int i = 0;
        boolean qualified = false; // previous significant token was a sheet-qualification '!'

        while (i < n) {
            char ch = formula.charAt(i);

            // Quoted text is copied verbatim, so cell-like text inside a string literal or a
            // quoted sheet name is never shifted.
            if (ch == '"' || ch == '\'') {           // string literal / quoted sheet name
                int j = closeQuote(formula, i, ch);
                out.append(formula, i, j);
                i = j;
                if (ch == '"') qualified = false;
                continue;
            }
            // A bracketed workbook name is copied whole, so cell-like text inside it is never
            // shifted.
            if (ch == '[') {                          // [Book] external workbook ref
                int j = closeBracket(formula, i);
                out.append(formula, i, j);
                i = j;
                qualified = false;
                continue;
            }
            if (ch == '!') {                          // sheet qualifier — next ref is external
                out.append(ch);
                i++;
                qualified = true;
                continue;
            }
            // Each run starting with '$' or a letter is consumed whole, so letters inside a longer
            // name are never taken as the start of a reference.
            if (ch == '$' || isAsciiLetter(ch)) {    // candidate A1 reference or identifier
                i = consumeRefOrIdent(formula, i, out, qualified, rowOffset);
                qualified = false;
                continue;
            }

            out.append(ch);
            i++;
            qualified = false;
        }
        return out.toString();
    }

    /**
     * At position {@code start}, consume either a (possibly $-absolute) A1 cell
     * reference — shifting its row unless qualified/absolute — or a plain
     * identifier/function name, emitting it verbatim. Returns the next index.
     */
    private static int consumeRefOrIdent(String s, int start, StringBuilder out,
                                         boolean qualified, int rowOffset) {
        int n = s.length();
        int i = start;

        while (true) {
            // Optional leading column $, letters.
            int j = i;
            if (s.charAt(j) == '$') j++;
            int colStart = j;
            while (j < n && isAsciiLetter(s.charAt(j))) j++;
            int colLen = j - colStart;

            boolean rowAbs = false;
            int rowStart = j;
            if (j < n && s.charAt(j) == '$') { rowAbs = true; rowStart = j + 1; }

            int k = rowStart;
            while (k < n && isDigit(s.charAt(k))) k++;
            int rowLen = k - rowStart;

            // A cell reference = 1..3 letters, optional $, 1..7 digits, and the
            // number must not be glued to further identifier chars (rules out
            // names like "A1B" or a fn "SUM2").
            char next = (k < n) ? s.charAt(k) : '\0';
            // At most 7 digits keeps Long.parseLong far from overflow, and the sum with rowOffset
            // is done in long. A following '(' marks a function name such as LOG10, and a
            // following '!' marks a sheet name.
            boolean isRef = colLen >= 1 && colLen <= 3
                    && rowLen >= 1 && rowLen <= 7
                    && !isIdentChar(next) && next != '(' && next != '!';

            if (!isRef) {
                // Identifier / function: just letters.
                if (s.charAt(i) == '$') { out.append('$'); return i + 1; }
                int e = i;
                while (e < n && isIdentChar(s.charAt(e))) e++;
                out.append(s, i, e);
                return e;
            }

            // Emit the column part verbatim.
            if (qualified || rowAbs) {
                // A qualified or row-absolute reference is copied whole, column and row.
                out.append(s, i, k);                       // keep as-is (absolute / external)
            } else {
                // A column '$' is copied as written, so "$A1" keeps its '$' and still moves its
                // row.
                out.append(s, i, rowStart);               // up to and including the optional '$'
                long row = Long.parseLong(s, rowStart, k, 10);
                out.append(row + rowOffset);
            }
            i = k;

            // A ":" range: the right side is consumed here too, with the same qualification.
            if (i >= n || s.charAt(i) != ':' || i + 1 >= n
                    || (s.charAt(i + 1) != '$' && !isAsciiLetter(s.charAt(i + 1)))) {
                return i;
            }
            out.append(':');
            i++;
        }
    }

    /** Index just past the closing quote of a {@code '}/{@code "}-delimited segment, honoring doubled escapes. */
    private static int closeQuote(String s, int open, char quote) {
        int n = s.length();
        for (int j = open + 1; j < n; j++) {
            if (s.charAt(j) == quote) {
                // "'It''s'" is read as a single segment.
                if (j + 1 < n && s.charAt(j + 1) == quote) { j++; continue; } // doubled = literal quote
                return j + 1;
            }
        }
        // An unterminated quote runs to the end, so the rest of the formula is copied unchanged.
        return n;
    }

    /** Index just past the matching {@code ]} (handles nesting). */
    private static int closeBracket(String s, int open) {
        int n = s.length(), depth = 0;
        // The scan starts on the opening '[' itself, so depth is 1 after the first step. An
        // unbalanced bracket copies the rest unchanged.
        for (int j = open; j < n; j++) {
            char c = s.charAt(j);
            if (c == '[') depth++;
            else if (c == ']' && --depth == 0) return j + 1;
        }
        return n;
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isIdentChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }
}
