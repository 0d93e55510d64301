/* Stand-in for the host class kd.bos.entity.property.AdminDivisionProp: an administrative division (country/province/city...), kept as text. */
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {

    public AdminDivisionProp() {
        propertyType = String.class;
    }
}
