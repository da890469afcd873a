package io.obrifen.axyra.sheets.content;

/**
 * One in-cell {@link SparklineGroup} mini-chart: the data feeding it and the cell it occupies.
 *
 * @param dataRange the source data range (e.g. {@code "B2:B13"}), possibly empty when unresolvable
 * @param location  the anchor cell the sparkline renders into (e.g. {@code "E2"})
 */
public record Sparkline(String dataRange, String location) {}
