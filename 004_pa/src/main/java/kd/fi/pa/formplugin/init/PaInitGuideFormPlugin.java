/*
 * Drives the PA initialization wizard page. After new data is created, and whenever the wizard
 * returns to step 0, rows 2 to 6 of the item entry and the card entry are filled with the display
 * names of five entities loaded from the entity-object cache. Clicking a name in either grid opens
 * a modal pa_selectsystem form with a tab key taken from ITEM_MAP. When that form returns a tab
 * key and an analysis system id, the close callback opens pa_anasystemconfig in a new main tab
 * with those values.
 */
package kd.fi.pa.formplugin.init;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * PA初始化向导
 */
public class PaInitGuideFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, WizardStepsListener {
    private static final String INIT_ITEMS_ENTRY = "inititemsentry";
    private static final String INIT_ITEM_NAME = "inititemname";
    private static final String INITITEMS_CARD = "inititems_card";
    private static final String ITEM_NUMBER_EXT = "itemnumberext";
    private static final String WIZARDAP = "wizardap";
    /**
     * Maps each entity number written into the item-number column to the tab key passed to the
     * selection form. Its key set is also the list of entities whose names are loaded, and a row
     * whose code is not a key opens nothing when clicked.
     */
    private static final Map<String, String> ITEM_MAP = new HashMap<>(16);
    /**
     * BEGIN_INDEX minus one gives the first zero-based row written, so with 3 the rows 2 through 6
     * receive the five names. ROW_SIZE 7 is the smallest item entry size in which index 6 exists.
     */
    private static final int BEGIN_INDEX = 3;
    private static final int ROW_SIZE = 7;
    public static final String INITITEMENTRY_CARD = "inititementry_card";

    static {
        ITEM_MAP.put("pa_dimension", "dim_setting");
        ITEM_MAP.put("pa_measure", "metric_setting");
        ITEM_MAP.put("pa_analysismodel", "module_setting");
        ITEM_MAP.put("pa_mappingrelationship", "mapping_setting");
        ITEM_MAP.put("pa_syncdataschema", "syncschema_setting");
    }

    /**
     * Both grids and the wizard must be registered here, otherwise hyperlink clicks and step
     * changes never reach hyperLinkClick and update.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(INIT_ITEMS_ENTRY);
        entryGrid.addHyperClickListener(this);
        EntryGrid cardEntryGrid = this.getControl(INITITEMENTRY_CARD);
        cardEntryGrid.addHyperClickListener(this);
        Wizard wizard = this.getControl(WIZARDAP);
        wizard.addWizardStepsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.checkSetEntryName();
    }


    /**
     * check&set entry name
     */
    private void checkSetEntryName() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryList = dataEntity.getDynamicObjectCollection(INIT_ITEMS_ENTRY);
        // With fewer than seven rows nothing is written, so such an entry keeps whatever names it
        // already has.
        if (entryList.size() >= ROW_SIZE) {
            // The entity numbers are used as primary keys of bos_entityobject. An entity missing
            // from the cache has no entry in nameMap, so null is written as its name.
            Map<Object, DynamicObject> itemEntityMap = BusinessDataServiceHelper.loadFromCache(ITEM_MAP.keySet()
                    .toArray(), "bos_entityobject");
            Map<Object, String> nameMap = itemEntityMap.values().stream().collect(Collectors.toMap(DynamicObject::getPkValue, t -> t.getString("name")));
            // idx starts at 2 and is incremented after each use, so the five calls write rows 2,
            // 3, 4, 5 and 6 in the fixed order pa_dimension, pa_measure, pa_analysismodel,
            // pa_mappingrelationship, pa_syncdataschema.
            int idx = BEGIN_INDEX - 1;
            this.setEntryName(entryList.get(idx++), "pa_dimension", nameMap.get("pa_dimension"));
            this.setEntryName(entryList.get(idx++), "pa_measure", nameMap.get("pa_measure"));
            this.setEntryName(entryList.get(idx++), "pa_analysismodel", nameMap.get("pa_analysismodel"));
            this.setEntryName(entryList.get(idx++), "pa_mappingrelationship", nameMap.get("pa_mappingrelationship"));
            this.setEntryName(entryList.get(idx), "pa_syncdataschema", nameMap.get("pa_syncdataschema"));
            // The card entry receives the same names at the same indices 2 to 6 but no item code,
            // so a click on a card row is resolved through the code stored at that row index in
            // the item entry.
            DynamicObjectCollection cardList = dataEntity.getDynamicObjectCollection(INITITEMENTRY_CARD);
            idx = BEGIN_INDEX - 1;
            cardList.get(idx++).set(INITITEMS_CARD, nameMap.get("pa_dimension"));
            cardList.get(idx++).set(INITITEMS_CARD, nameMap.get("pa_measure"));
            cardList.get(idx++).set(INITITEMS_CARD, nameMap.get("pa_analysismodel"));
            cardList.get(idx++).set(INITITEMS_CARD, nameMap.get("pa_mappingrelationship"));
            cardList.get(idx).set(INITITEMS_CARD, nameMap.get("pa_syncdataschema"));
        }
    }

    /**
     * set entry name
     *
     * @param object     entry row
     * @param itemNumExt item code
     * @param itemName   model item name
     */
    private void setEntryName(DynamicObject object, String itemNumExt, String itemName) {
        // The name is the clickable hyperlink text, and the code is what showInitShow later reads
        // to pick the tab key.
        object.set(INIT_ITEM_NAME, itemName);
        object.set(PaInitGuideFormPlugin.ITEM_NUMBER_EXT, itemNumExt);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only the two name columns react; other hyperlink fields in these grids are ignored.
        if (INIT_ITEM_NAME.equals(fieldName) || INITITEMS_CARD.equals(fieldName)) {
            this.showInitShow(evt.getRowIndex());
        }
    }

    /**
     * @param rowIndex row index
     */
    private void showInitShow(int rowIndex) {
        IDataModel model = this.getModel();
        // The code is read from the item entry at the clicked row index, whichever grid was
        // clicked. Rows with no code, or with a code outside ITEM_MAP, open nothing.
        String itemNumExt = (String) model.getValue(ITEM_NUMBER_EXT, rowIndex);
        if (null != itemNumExt && ITEM_MAP.containsKey(itemNumExt)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pa_selectsystem");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().put("tabKey", ITEM_MAP.get(itemNumExt));
            // The action id INIT_ITEM_NAME is what closedCallBack matches to recognise this form's
            // return.
            showParameter.setCloseCallBack(new CloseCallBack(this, INIT_ITEM_NAME));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * closedCallBack
     *
     * @param event closedCallBack Event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // When the selection form closes without returned data, nothing is opened.
        if (INIT_ITEM_NAME.equals(event.getActionId()) && null != event.getReturnData()) {
            // Index 0 is read as the tab key and index 1 as the analysis system primary key, the
            // order in which PaSelectSystemFormPlugin builds its return array.
            Object[] retDatas = (Object[]) event.getReturnData();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pa_anasystemconfig");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // tabKey is the value echoed back by the selection form, and anaSystemId is the system
            // the user picked there.
            showParameter.getCustomParams().put("fromCustom", "true");
            showParameter.getCustomParams().put("tabKey", retDatas[0]);
            showParameter.getCustomParams().put("anaSystemId", retDatas[1]);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void update(StepEvent e) {
        // Only a move to step 0 refreshes. The names are recomputed into the model, and both grids
        // are redrawn so the page shows the rewritten values.
        int stepIndex = e.getValue();
        if (stepIndex == 0) {
            this.checkSetEntryName();
            this.getView().updateView(INIT_ITEMS_ENTRY);
            this.getView().updateView(INITITEMENTRY_CARD);
        }
    }
}
