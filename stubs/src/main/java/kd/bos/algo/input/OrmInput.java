/* Stand-in for the host class kd.bos.algo.input.OrmInput: rows of an entity query (select fields and
 * filters) run through QueryServiceHelper.queryDataSet. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {
    private static final long serialVersionUID = 1L;

    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private transient RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            try (DataSet dataSet = read()) {
                rowMeta = dataSet.getRowMeta();
            }
        }
        return rowMeta;
    }

    @Override
    public DataSet read() {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }
}
