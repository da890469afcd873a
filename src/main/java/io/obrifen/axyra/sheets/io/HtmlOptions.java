package io.obrifen.axyra.sheets.io;

/**
 * Options for HTML export.
 */
public final class HtmlOptions {

	private boolean singleFile = false;

	public static HtmlOptions create() {
		return new HtmlOptions();
	}

	/**
	 * Whether to write a single HTML file (default {@code false}).
	 */
	public HtmlOptions singleFile(boolean singleFile) {
		// Setters change this instance and return it so calls can be chained.
		this.singleFile = singleFile;
		return this;
	}

	public boolean singleFile() {
		return singleFile;
	}
}
