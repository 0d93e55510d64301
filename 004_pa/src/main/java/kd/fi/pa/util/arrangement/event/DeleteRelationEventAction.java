/*
 * Removes the relation row whose relationid equals the event's relation id. checkParam requires a
 * non-blank relation id. execute looks up the first matching row in the relation entry, deletes it
 * by position, and refreshes that entry on the view.
 */
package kd.fi.pa.util.arrangement.event;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.pa.arrangement.param.backend.RelationEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * 删除relation事件操作
 *
 */
public class DeleteRelationEventAction extends EventAction<RelationEventParam> {
    /**
     * 删除relation事件操作
     */
    public DeleteRelationEventAction() {
        super(TaskNodeActionEnum.DELETE_RELATION);
    }

    /**
     * 参数校验方法
     *
     * @param param 事件参数
     * @return {@link ActionEventResult}
     */
    @Override
    ActionEventResult checkParam(RelationEventParam param) {
        String relationId = param.getRelationId();
        if (StringUtils.isBlank(relationId)) {
            return ActionEventResult.fail("[DeleteRelationEventAction#checkParam] : relationId is not allow empty...");
        }
        return super.checkParam(param);
    }

    /**
     * 执行方法
     *
     * @param view  视图
     * @param param 事件参数
     * @return {@link ActionEventResult}
     */
    @Override
    ActionEventResult execute(IFormView view, RelationEventParam param) {
        IDataModel model = view.getModel();
        DynamicObjectCollection relationEntryEntity = model.getEntryEntity("relationentryentity");
        // A missing or empty relation entry returns a failure. A non-empty entry with no matching
        // id still returns success and deletes nothing.
        if (CollectionUtils.isEmpty(relationEntryEntity)) {
            return ActionEventResult.fail("relationId is not exist...");
        }
        model.beginInit();
        // If relation ids repeat, only the first matching row is removed.
        relationEntryEntity.stream().filter(entry -> param.getRelationId().equals(entry.getString("relationid")))
                .findFirst().ifPresent(entry -> {
                    // The 1-based seq becomes the 0-based row index, so seq 1 deletes row 0.
                    model.deleteEntryRow("relationentryentity", entry.getInt("seq") - 1);
                });
        model.endInit();
        view.updateView("relationentryentity");
        return ActionEventResult.success(null);

    }
}
