package kd.fi.pa.model.anamodel;

/**
 * A displayable field of a model dimension: for base-data dimensions "dimension.field", otherwise
 * the dimension itself, with its display name and owning dimension.
 */
public class DimensionField {

    private final String fieldNumber;

    private final String fieldName;

    private final Dimension dimension;

    /**
     * All fields are final, and nothing checks that fieldNumber belongs to the given dimension.
     */
    public DimensionField(String fieldNumber, String fieldName, Dimension dimension) {
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.dimension = dimension;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Dimension getDimension() {
        return dimension;
    }
}
