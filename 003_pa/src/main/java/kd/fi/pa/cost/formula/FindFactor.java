/*
 * A formula operand that sums one measure column over the model's summary table. The constructor
 * rejects a missing measure id, builds a fixed filter from the dimension-combination string and
 * loads the measure record, so a bad setup fails while the formula is parsed. calc adds org-set,
 * period and optional dimension-member filters taken from the query parameters. It returns the
 * summed value, or zero when nothing comes back.
 */
package kd.fi.pa.cost.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.cost.CvprofitBusinessHelper;
import kd.fi.pa.cost.data.CvprofitModel;
import kd.fi.pa.cost.data.CvprofitQueryParam;
import kd.fi.pa.utils.PAUtil;

/**
 * 检索因子
 */
public class FindFactor extends SingleSymbol implements Factor {

	private static final long serialVersionUID = 7803412557528062746L;

	private final CvprofitModel model;
	private final DynamicObject measure;
	private final QFilter qFilter;

	public FindFactor(int row, CvprofitModel model, String filter, Long measureId) {
		super(row);
		this.model = model;
		if (PAUtil.idIsNull(measureId)) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("第%s行，维度组合有值时，度量不能为空。", "FindFactor_0",
							"fi-pa-business", new Object[0]),
					row));
		}
		// getEntitynumber throws when the model table is absent, which also stops construction.
		this.qFilter = CvprofitBusinessHelper.getIndexModelSimpleQFilter(model.getEntitynumber(), filter);
		this.measure = BusinessDataServiceHelper.loadSingleFromCache(measureId,
				"pa_measure");
	}

	@Override
	public String toString() {
		// Rendered inside Formula.toString, for example sum(Income).
		return String.format("sum(%1$s)", this.measure.getString("name"));
	}

	@Override
	public BigDecimal calc(CvprofitQueryParam param) {
		List<QFilter> mergeQFilters = new ArrayList<>();
		mergeQFilters.add(qFilter);
		mergeQFilters.addAll(this.generatorParamQFilter(param));
		// The measure number is placed straight into the select list and aliased, so the row can
		// be read back by a fixed name.
		DataSet dataSet = ORM.create().queryDataSet("Pa_FindFactor_calc", this.model.getEntitynumber(),
				"sum(" + measure.getString("number") + ") as _sum", mergeQFilters.toArray(new QFilter[0]), null);
		// try-with-resources closes the data set on every path, including the early returns.
		try (DataSet e = dataSet) {
			if (e.hasNext()) {
				Row next = e.next();
				BigDecimal sum = next.getBigDecimal("_sum");
				// A sum over no matching rows can come back null; it is reported as zero, like the
				// empty result below.
				if (sum == null) {
					return BigDecimal.ZERO;
				}
				return sum;
			}
		}
		return BigDecimal.ZERO;
	}

	private List<? extends QFilter> generatorParamQFilter(CvprofitQueryParam param) {
		try {
			List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(new QFilter(this.model.getOrgNumber(), "in", param.getOrgsetId()));
			qFilters.add(new QFilter(this.model.getPeriodNumber(), "=", param.getPeriodId()));
			// A member filter is added only when the parameter's dimension id matches one of the
			// model's dimensions and a member tag is present.
			final DynamicObject dimension = this.model.getDimension(param.getDimensionId());
			if (dimension != null) {
				String tag = param.getDimensionmember_tag();
				if (StringUtils.isNotEmpty(tag)) {
					qFilters.add(CvprofitBusinessHelper.parseToQFilter(dimension, param.getDimensionmember_tag()));
				}
			}
			return qFilters;
		} catch (Exception ex) {
			throw new KDBizException(String.format(ResManager.loadKDString("查询条件解析发生错误：%s。", "FindFactor_3",
					"fi-pa-business", new Object[0]), ex.getMessage()));
		}

	}
}
