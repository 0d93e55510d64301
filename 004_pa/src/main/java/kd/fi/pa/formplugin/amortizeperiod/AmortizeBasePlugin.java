/*
 * Base form plugin that gives subclasses the parent page's view, model and page cache, each read
 * through this view's parent. It also wraps the parent's data entity in an AmortizeDataModel.
 */
package kd.fi.pa.formplugin.amortizeperiod;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.amortize.AmortizeDataModel;

public class AmortizeBasePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(AmortizeBasePlugin.class);
    private AmortizeDataModel amortizePeriodDataModel;

    /**
     * Returns the field when it is set. Otherwise each call builds a new AmortizeDataModel from
     * the parent's data entity. It returns null when there is no parent page or when construction
     * throws, in which case only a fixed message is logged.
     */
    protected AmortizeDataModel getAmortizePeriodDataModel() {
        if(amortizePeriodDataModel != null){
            return amortizePeriodDataModel;
        }
        IDataModel parentModel = this.getParentModel();
        try {
            if(parentModel == null){
                return null;
            }
            return new AmortizeDataModel(parentModel.getDataEntity(true));
        } catch (Exception e){
            logger.error("[FI-PA] Init amortizePeriodDataModel error!");
            return null;
        }
    }

    /**
     * 获取父页面模型
     */
    protected IDataModel getParentModel(){
        // Yields null when this page has no parent view, so callers of the model must handle null.
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            return parentView.getModel();
        }
        return null;
    }

    /**
     * 获取父页面缓存
     */
    protected IPageCache getParentCache(){
        // Like getParentModel, yields null when there is no parent view.
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            return parentView.getPageCache();
        }
        return null;
    }

    /**
     * 获取父页面视图
     */
    protected IFormView getParentView(){
        return this.getView().getParentView();
    }

}
