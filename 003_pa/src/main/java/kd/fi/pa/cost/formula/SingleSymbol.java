package kd.fi.pa.cost.formula;

/**
 * A token read from one formula row, which it remembers for error messages.
 */
public abstract class SingleSymbol implements Symbol {

    private static final long serialVersionUID = 1L;

    private final int row;

    /**
     * The row is fixed at creation so errors can point at the formula row.
     */
    protected SingleSymbol(int row) {
        this.row = row;
    }

    @Override
    public int getRow() {
        return row;
    }
}
