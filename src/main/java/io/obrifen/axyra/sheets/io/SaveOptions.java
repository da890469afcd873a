package io.obrifen.axyra.sheets.io;

/** Options for saving a workbook. */
public final class SaveOptions {

    /**
     * By default formulas are kept and comments and hyperlinks are written. Unlike the render
     * options, this object is mutable, so a shared instance sees every later change.
     */
    private FormulaPolicy formulaPolicy = FormulaPolicy.KEEP;
    private boolean skipComments = false;
    private boolean skipHyperlinks = false;

    public static SaveOptions create() {
        return new SaveOptions();
    }

    public SaveOptions formulaPolicy(FormulaPolicy policy) {
        // A null policy is stored as given; nothing here substitutes KEEP.
        this.formulaPolicy = policy;
        return this;
    }

    public SaveOptions skipComments(boolean skip) {
        this.skipComments = skip;
        return this;
    }

    public SaveOptions skipHyperlinks(boolean skip) {
        this.skipHyperlinks = skip;
        return this;
    }

    /** The {@link FormulaPolicy} controlling how formulas are emitted. */
    public FormulaPolicy formulaPolicy() {
        return formulaPolicy;
    }

    /** Whether comments/notes are skipped when writing. */
    public boolean skipComments() {
        return skipComments;
    }

    /** Whether hyperlinks are skipped when writing. */
    public boolean skipHyperlinks() {
        return skipHyperlinks;
    }
}
