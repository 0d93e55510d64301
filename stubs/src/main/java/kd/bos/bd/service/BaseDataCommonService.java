/*
 * Stand-in for the host class kd.bos.bd.service.BaseDataCommonService: org questions of basedata control. The
 * stand-in has no org control views (see BaseDataServiceHelper), so every org is its own control unit.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class BaseDataCommonService {

    /** The control unit of each org (an org outside any unit is replaced by its superior unit), each once. */
    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entityNumber, List<Long> orgIds) {
        return new ArrayList<>(new LinkedHashSet<>(orgIds));
    }
}
