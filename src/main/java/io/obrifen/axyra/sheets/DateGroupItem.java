package io.obrifen.axyra.sheets;

/**
 * One entry in a date-group whitelist — a date component vector plus the grouping level
 * (year, month, day, etc.) it sits at. Build value-bearing items via the
 * {@code year / month / day / hour / minute / second} static factories.
 *
 * @param grouping the wire token of the grouping level this item addresses
 *                 ({@code "year" | "month" | "day" | "hour" | "minute" | "second"}).
 * @param year     full year.
 * @param month    1–12 (null at year level).
 * @param day      1–31 (null at year / month levels).
 * @param hour     0–23 (null at or above day level).
 * @param minute   0–59 (null at or above hour level).
 * @param second   0–59 (null above minute level).
 */
public record DateGroupItem(String grouping, int year, Integer month,
                            Integer day, Integer hour, Integer minute, Integer second) {
  /**
   * Each factory fills components down to its own level and leaves deeper ones null, and the
   * grouping token names that level.
   */
  public static DateGroupItem year(int year) {
    return new DateGroupItem("year", year, null, null, null, null, null);
  }
  public static DateGroupItem month(int year, int month) {
    return new DateGroupItem("month", year, month, null, null, null, null);
  }
  public static DateGroupItem day(int year, int month, int day) {
    return new DateGroupItem("day", year, month, day, null, null, null);
  }
  public static DateGroupItem hour(int year, int month, int day, int hour) {
    return new DateGroupItem("hour", year, month, day, hour, null, null);
  }
  public static DateGroupItem minute(int year, int month, int day, int hour, int minute) {
    return new DateGroupItem("minute", year, month, day, hour, minute, null);
  }
  /**
   * No factory checks ranges; for example, month(2024, 13) is built exactly as given.
   */
  public static DateGroupItem second(int year, int month, int day, int hour, int minute, int second) {
    return new DateGroupItem("second", year, month, day, hour, minute, second);
  }
}
