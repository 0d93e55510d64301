/* Stand-in for the host class kd.bos.filter.CommonFilterColumn: a column of the list's common (quick) filter. */
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
