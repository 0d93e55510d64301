/*
 * Stand-in host: the assistant's skill runner. Builds the skill class named, gives it a run context with the
 * skill instance number ("skillNum") and the time window ("startTime", "endTime" as Date; by default the
 * current day) from params and a fresh result, calls pullData and returns what it gives back.
 */
package kd.bos.host;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;

public final class SkillRunner {

    private SkillRunner() {
    }

    public static SkillRunResult run(String skillClassName, Map<String, Object> params) {
        ISkillRunnable skill;
        try {
            skill = (ISkillRunnable) Class.forName(skillClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No skill " + skillClassName, e);
        }
        LocalDate today = LocalDate.now();
        Date start = params.get("startTime") != null ? (Date) params.get("startTime")
                : Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date end = params.get("endTime") != null ? (Date) params.get("endTime")
                : Date.from(today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return skill.pullData(new SkillRunContext((String) params.get("skillNum"), start, end, new SkillRunResult()));
    }
}
