package io.obrifen.axyra.sheets.content;

/**
 * The period a "date occurring" conditional-format rule tests. {@link #token()} is the period's
 * wire value.
 */
public enum TimePeriod {

    TODAY("today"),
    YESTERDAY("yesterday"),
    TOMORROW("tomorrow"),
    LAST_7_DAYS("last7Days"),
    THIS_WEEK("thisWeek"),
    LAST_WEEK("lastWeek"),
    NEXT_WEEK("nextWeek"),
    THIS_MONTH("thisMonth"),
    LAST_MONTH("lastMonth"),
    NEXT_MONTH("nextMonth");

    private final String token;

    TimePeriod(String token) {
        this.token = token;
    }

    /** The wire token for this period (e.g. {@code "last7Days"}). */
    public String token() {
        return token;
    }

    /** Resolves a wire token back to its period; unknown and null tokens give {@code null}. */
    public static TimePeriod from(String token) {
        for (TimePeriod p : values()) {
            if (p.token.equals(token)) {
                return p;
            }
        }
        return null;
    }
}
