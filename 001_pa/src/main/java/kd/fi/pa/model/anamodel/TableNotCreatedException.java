/*
 * Signals that an analysis model has no data table yet, with a message loaded through ResManager
 * under key TableNotCreatedException_0 of the fi-pa-common resources.
 */
package kd.fi.pa.model.anamodel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * TableNotCreatedException
 */
public class TableNotCreatedException extends KDBizException {

    private static final long serialVersionUID = -2287648983341218901L;

    public TableNotCreatedException() {
        super(ResManager.loadKDString("分析模型未创建数据表。",
                "TableNotCreatedException_0", "fi-pa-common"));
    }

}
