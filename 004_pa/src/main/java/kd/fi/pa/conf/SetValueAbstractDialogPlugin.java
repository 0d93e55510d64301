/*
 * Base for dialogs that edit one TagTextFiledData. It reads that data on demand from the JSON
 * passed under P_DATA and routes clicks on btnok to btnOk, which each subclass implements.
 */
package kd.fi.pa.conf;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.dto.TagTextFiledData;

public abstract class SetValueAbstractDialogPlugin extends AbstractFormPlugin {
	
	protected static final String  P_DATA  = "TagTextFiledData_json" ;
	/**
	 * Parsed on the first call to getTagTextFiledData and reused after that.
	 */
	private TagTextFiledData data  ; 
		

	protected TagTextFiledData  getTagTextFiledData() {
		try {
			if(data==null) {
				Object value = this.getView().getFormShowParameter().getCustomParam(P_DATA);
				data= SerializationUtils.fromJsonString((String)value, TagTextFiledData.class);
			}
			return data;
		}catch(Exception ex) {
			// Any parse failure, including a missing parameter, surfaces as a business exception
			// carrying the original message.
			throw new KDBizException("set erro params: "+ex.getMessage()) ;
		}
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}
	
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		try {
			Control control=(Control)evt.getSource();
			if("btnok".equals(control.getKey())) {
				btnOk();
			} 
		}catch(Exception ex) {
			ViewHelper.showTip(this.getView(), ex);
		}
	} 
	
	
	abstract protected void btnOk() ;
	
}
