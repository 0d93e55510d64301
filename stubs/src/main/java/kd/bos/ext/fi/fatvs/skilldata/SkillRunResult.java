/* Stand-in for the host class kd.bos.ext.fi.fatvs.skilldata.SkillRunResult: the indicator rows a skill run
 * pulled (name, value, valueType, number) and their total count, read back by the skill runner's caller; the
 * skill number, fail count and date it is given are not kept (no caller reads them). */
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SkillRunResult {

    private List<Map<String, String>> data;
    private Integer totalCount;

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }

    public void setSkillNum(String skillNum) {
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public void setFailCount(int failCount) {
    }

    public void setDate(Date date) {
    }
}
