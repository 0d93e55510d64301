/*
 * Static helpers that each set one status column to a given value for the rows whose fid is in the
 * list: the execute or off status of t_pa_amortizeperiod, or the status of t_pa_amortizeexeclog.
 * Each one runs a parameterized update on the fias route and returns the result of DB.execute.
 */
package kd.fi.pa.helper;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 摊销帮助类
 */
public class AmortizeHelper {
    private AmortizeHelper(){

    }

    public static boolean updateExecStatus(String status, List<Long> pIds){
        SqlBuilder sqlBuilder=new SqlBuilder();
        // The status is bound as a parameter, and the IDs expand into an IN clause on fid.
        sqlBuilder.append("update t_pa_amortizeperiod set fexecutestatus=? where ",status).appendIn(" fid ",pIds.toArray());
        return DB.execute(DBRoute.of("fias"),sqlBuilder);
    }

    public static boolean updateUndoStatus(String status, List<Long> pIds){
        SqlBuilder sqlBuilder=new SqlBuilder();
        sqlBuilder.append("update t_pa_amortizeperiod set foffstatus=? where ",status).appendIn(" fid ",pIds.toArray());
        return DB.execute(DBRoute.of("fias"),sqlBuilder);
    }

    public static boolean updateLogStatus(String status, List<Long> pIds){
        SqlBuilder sqlBuilder=new SqlBuilder();
        sqlBuilder.append("update t_pa_amortizeexeclog set fstatus=? where ",status).appendIn(" fid ",pIds.toArray());
        return DB.execute(DBRoute.of("fias"),sqlBuilder);
    }

}
