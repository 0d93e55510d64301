/*
 * Describes each process designer event by its front-end code, a priority level, and the fully
 * qualified names of the action class that handles it and the parameter class it receives.
 * getEnumByCode resolves an incoming code to its constant or throws KDBizException, and the
 * getters then expose the class names. The names are plain strings, so the compiler does not catch
 * a renamed or moved class.
 */
package kd.fi.pa.enums;

import kd.bos.exception.KDBizException;

/**
 * @Description: 流程事件响应行为
 */
public enum TaskNodeActionEnum {
    /**
     * 初始化事件
     */
    INIT("init", 1, "kd.fi.pa.util.arrangement.event.InitEventAction", "kd.fi.pa.arrangement.param.backend.EventParam"),

    /**
     *  右键添加节点事件
     */
    ADD_NODE("addNode", 1, "kd.fi.pa.util.arrangement.event.AddNodeEventAction", "kd.fi.pa.arrangement.param.backend.NodeEventParam"),

    /**
     * 右键删除节点事件
     */
    DELETE_NODE("deleteNode", 1, "kd.fi.pa.util.arrangement.event.DeleteNodeEventAction", "kd.fi.pa.arrangement.param.backend.NodeEventParam"),

    /**
     * 添加联系事件
     */
    ADD_RELATION("addRelation", 2, "kd.fi.pa.util.arrangement.event.AddRelationEventAction", "kd.fi.pa.arrangement.param.backend.RelationEventParam"),

    /**
     * 删除联系事件
     */
    DELETE_RELATION("deleteRelation", 2, "kd.fi.pa.util.arrangement.event.DeleteRelationEventAction", "kd.fi.pa.arrangement.param.backend.RelationEventParam"),

    /**
     * 查看节点内容事件
     */
    VIEW_NODE("viewNode", 3, "kd.fi.pa.util.arrangement.event.ViewNodeEventAction", "kd.fi.pa.arrangement.param.backend.NodeEventParam"),

    /**
     * 查看多个节点内容事件
     */
    VIEW_NODES("viewNodes", 3, "kd.fi.pa.util.arrangement.event.ViewNodesEventAction", "kd.fi.pa.arrangement.param.backend.NodesEventParam"),

    /**
     * 聚焦节点焦点事件
     */
    FOCUS_NODE("focus", 3, "kd.fi.pa.util.arrangement.event.FocusEventAction", "kd.fi.pa.arrangement.param.backend.FocusEventParam"),

    /**
     * 节点信息引导事件
     */
    SHOW_MESSAGE("showMessage", 9, "kd.fi.pa.util.arrangement.event.ShowMessageEventAction", "kd.fi.pa.arrangement.param.backend.ShowMessageEventParam"),

    /**
     * 查看节点信息事件
     */
    SHOW_FORM("showForm", 9, "kd.fi.pa.util.arrangement.event.ShowFormEventAction", "kd.fi.pa.arrangement.param.backend.NodeEventParam"),

    /**
     * 保存节点事件
     */
    SAVE("save", 9, "kd.fi.pa.util.arrangement.event.SaveEventAction", "kd.fi.pa.arrangement.param.backend.SaveEventParam"),

    /**
     * 提交节点事件
     */
    SUBMIT("submit", 9, "kd.fi.pa.util.arrangement.event.SubmitEventAction", "kd.fi.pa.arrangement.param.backend.SaveEventParam"),

    /**
     * 重载流程设计器事件
     */
    RELOAD_INSTANCE("reloadInstance", 10, "kd.fi.pa.util.arrangement.event.ReloadEventAction", "kd.fi.pa.arrangement.param.backend.EventParam"),

    /**
     * 反审核事件
     */
    UNAUDIT("unaudit", 10, "", ""),

    /**
     * 反提交事件
     */
    UNSUBMIT("unsubmit", 10, "", "");

    /**
     * Matched exactly against incoming event codes. FOCUS_NODE uses "focus", not "focusNode".
     */
    private final String code;

    /**
     * The levels in use are 1 for INIT and for adding or deleting nodes, and 2 for adding or
     * deleting relations. Viewing and focus use 3. Message, form, save and submit use 9. Reload,
     * unaudit and unsubmit use 10. Nothing in this enum orders by the level.
     */
    private final int priorityLevel;

    /**
     * UNAUDIT and UNSUBMIT set both this and the parameter class name to empty strings.
     */
    private final String eventClassName;

    /**
     * Several actions share one parameter class. NodeEventParam serves ADD_NODE, DELETE_NODE,
     * VIEW_NODE and SHOW_FORM, and SaveEventParam serves SAVE and SUBMIT.
     */
    private final String paramClassName;

    TaskNodeActionEnum(String code, int priorityLevel, String eventClassName, String paramClassName) {
        this.code = code;
        this.priorityLevel = priorityLevel;
        this.eventClassName = eventClassName;
        this.paramClassName = paramClassName;
    }

    public String getCode() {
        return code;
    }

    public int getPriorityLevel() {
        return priorityLevel;
    }

    public String getEventClassName() {
        return eventClassName;
    }

    public String getParamClassName() {
        return paramClassName;
    }

    /**
     * Scans all fifteen constants and accepts only an exact match, so "Focus" or a null code
     * throws.
     */
    public static TaskNodeActionEnum getEnumByCode(String code) {
        for (TaskNodeActionEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit TaskNodeActionEnum by " + code);
    }
}
