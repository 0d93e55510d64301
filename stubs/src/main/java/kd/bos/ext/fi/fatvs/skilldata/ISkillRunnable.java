/* Stand-in for the host interface kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable: a skill that pulls its indicator data for a run. */
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {

    SkillRunResult pullData(SkillRunContext runContext);
}
