/*
 * Opens the trial result report as a modal form and passes the JoinTableDTO along as JSON. openBy
 * stores that JSON under "JoinTableDTO" in the custom params of a ReportQueryParam on the show
 * parameter. Before each query, beforeQuery copies those custom params into the live query
 * parameter, which is where the report's data plugin reads "JoinTableDTO".
 */
package kd.fi.pa.conf;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class JoinTableQueryTestRptPlugin extends AbstractReportFormPlugin {

	private static final String FORMID = "pa_jointabletryresult";
	
	public static void openBy(AbstractFormPlugin plugin, JoinTableDTO dto){
		ReportShowParameter fsp = new ReportShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		ReportQueryParam param = new ReportQueryParam();
		param.getCustomParam().put("JoinTableDTO", SerializationUtils.toJsonString(dto));
		fsp.setQueryParam(param);
		fsp.setFormId(FORMID);
		plugin.getView().showForm(fsp);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		ReportShowParameter rsp = (ReportShowParameter)getView().getFormShowParameter();
		ReportQueryParam reportQueryParam = rsp.getReportQueryParam();
		// When the show parameter has no report query param, nothing is copied.
		if(reportQueryParam != null){
			queryParam.getCustomParam().putAll(reportQueryParam.getCustomParam());
		}
	}
	
}
