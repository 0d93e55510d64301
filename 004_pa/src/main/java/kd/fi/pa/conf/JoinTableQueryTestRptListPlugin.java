/*
 * Supplies data for a trial result report. query deserializes the JoinTableDTO from the custom
 * params, builds a join table service from it and returns at most the first 1000 rows. getColumns
 * asks the same service for its columns, so it only does so after query has stored the service in
 * the field.
 */
package kd.fi.pa.conf;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class JoinTableQueryTestRptListPlugin extends AbstractReportListDataPlugin {
	
	private JoinTableServiceImpl joinTableService;
	
	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		try{
			//获取业务模型数据
			JoinTableDTO joinTableDTO = SerializationUtils.fromJsonString((String) queryParam.getCustomParam().get("JoinTableDTO"), JoinTableDTO.class);
			joinTableService = new JoinTableServiceImpl(joinTableDTO);
			// factortype is "0" when a period dimension id is set and "1" otherwise.
			String factortype = (joinTableDTO.getPeriodDimensionId() != null) ? "0" : "1";
			return joinTableService.queryDataSet("_value",factortype,null).limit(0, 1000);
		} catch (Exception ex){
			String message = ex.getMessage();
			// A trailing full-width full stop is stripped before the message is wrapped in a
			// KDBizException with code "pa.excepiton".
			if(message != null && message.endsWith("。")){
				message = message.substring(0, message.length() -1);
			}
			throw new KDBizException(ex ,new ErrorCode("pa.excepiton", message));
		}
	}
	
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// Until query has created the service, the default columns are used.
		if(joinTableService == null){
			return super.getColumns(columns);
		}
		return joinTableService.buildColumns();
	}
	
}
