/* Stand-in for the host class kd.bos.ext.fi.fatvs.skilldata.SkillRunContext: what a skill run reads (skill
 * instance number, the time window to pull data for) and the result object it fills. */
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

public class SkillRunContext {

    private final String skillNum;
    private final Date startTime;
    private final Date endTime;
    private final SkillRunResult skillResult;

    public SkillRunContext(String skillNum, Date startTime, Date endTime, SkillRunResult skillResult) {
        this.skillNum = skillNum;
        this.startTime = startTime;
        this.endTime = endTime;
        this.skillResult = skillResult;
    }

    public String getSkillNum() {
        return skillNum;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public SkillRunResult getSkillResult() {
        return skillResult;
    }
}
