/*
 * Cancels opening the list when OrgHelper.checkPermission denies the show parameter for
 * "pa_businessrule", and shows the cancel message OrgHelper builds for that form.
 */
package kd.fi.pa.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.pa.helper.OrgHelper;

public class PABusinessRulePermitListPlugin extends AbstractListPlugin {
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		Object source = e.getSource();
		if(source instanceof FormShowParameter) {
			FormShowParameter showParameter = (FormShowParameter)source;
			boolean permit = OrgHelper.checkPermission(showParameter, "pa_businessrule");
			if(!permit){
				e.setCancel(true);
				e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "pa_businessrule"));
			}
		}
	}
}
