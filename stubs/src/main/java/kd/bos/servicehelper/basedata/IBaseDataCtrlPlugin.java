/* Stand-in for the host interface kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin: an entity's plug-in that narrows the orgs its basedata may be used in. */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {

    /** A further condition on the orgs, or null. */
    QFilter getExtendOrgQFilter();
}
