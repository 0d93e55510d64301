/*
 * Builds and sends message-center notices about a process instance for four outcomes: success,
 * pending, failure and failed automatic run. Each method loads a msg_template record by its own
 * fixed number and, if one is found, fills the title and content from its msgtemplate JSON by
 * replacing placeholders; otherwise it formats built-in localized text from ResManager. All four
 * then address the message to the instance's noticed users, tag it with the pa_processinstance
 * entity, pick the channel and return the Long given back by
 * MessageCenterServiceHelper.sendMessage. Only the success and failure notices carry a link to the
 * instance.
 */
package kd.fi.pa.arrange.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;

public class MessageSendHelper {

    private static final Log logger = LogFactory.getLog(MessageSendHelper.class);

    private MessageSendHelper() {
    }

    /**
     * Placeholders filled here are {process.name} in the title and {process.name} and
     * {period.name} in the content.
     */
    public static Long sendSuccessMessage(ProcessNode processNode, ProcessInstance instance) {
        // A null result, meaning no template with this number, sends control to the built-in text
        // in the else branch.
        DynamicObject messageTimple = BusinessDataServiceHelper.loadSingle("msg_template", new QFilter[]{new QFilter("number", "=", "pa_task_arrange_success")});
        MessageInfo messageInfo = new MessageInfo();
        String content = null;

        // The period is looked up by the instance's period id in bd_period through the cache; its
        // name is needed in both branches, so it is loaded before the branch.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(instance.getPeriod(), "bd_period");
        if (messageTimple != null) {
            // The msgtemplate field is parsed as a JSON object whose title and content entries are
            // used; String.replace substitutes every occurrence, so a title "{process.name} done"
            // for process "Month close" becomes "Month close done".
            Map<String, String> msgtemplateMap = SerializationUtils.fromJsonString(messageTimple.getString("msgtemplate"), Map.class);
            String title = msgtemplateMap.get("title");
            title = title.replace("{process.name}", instance.getProcessName());
            // The template path sets a LocaleString title with setMessageTitle, while the built-in
            // path below uses setTitle with a plain string.
            messageInfo.setMessageTitle(new LocaleString(title));
            content = msgtemplateMap.get("content");
            content = content.replace("{process.name}", instance.getProcessName()).replace("{period.name}", period.getString("name"));
        } else {
            // The format arguments are positional, so the content receives the period name first
            // and the process name second.
            messageInfo.setTitle(String.format(ResManager.loadKDString("【盈利能力分析-任务流执行结果通知】执行结果：成功，任务流：%1$s", "MessageSendHelper_0", "fi-pa-business", new Object[0]), instance.getProcessName()));
            content = String.format(ResManager.loadKDString("系统已执行完成%1$s的任务流：%2$s，您可点击消息超链接查看执行情况，或前往盈利能力分析-任务流-任务流监控列表查看。", "MessageSendHelper_1", "fi-pa-business", new Object[0]), period.getString("name"), instance.getProcessName());
        }

        // The link points at the pa_processinstance form for this instance, e.g. id 100 yields
        // "/index.html?formId=pa_processinstance&pkId=100" after the domain context URL.
        messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=pa_processinstance&pkId=" + instance.getId());
        messageInfo.setMessageContent(new LocaleString(content));
        // Recipients come only from the instance's noticed users.
        messageInfo.setUserIds(instance.getNoticedUserIds());
        messageInfo.setType("message");
        messageInfo.setEntityNumber("pa_processinstance");
        // The template's msgchannel decides the channel when it is set and non-empty; with no
        // template or an empty channel it falls back to mcenter.
        messageInfo.setNotifyType(messageTimple != null && StringUtils.isNotEmpty(messageTimple.getString("msgchannel")) ? messageTimple.getString("msgchannel") : "mcenter");
        messageInfo.setPubaccNumber("systempubacc");
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Besides the success placeholders, the template content also gets {node.name} from the given
     * node; unlike the success notice, no content URL is set.
     */
    public static Long sendPendingMessage(ProcessNode processNode, ProcessInstance instance) {
        DynamicObject messageTimple = BusinessDataServiceHelper.loadSingle("msg_template", new QFilter[]{new QFilter("number", "=", "pa_task_arrange_pending")});
        MessageInfo messageInfo = new MessageInfo();
        String content = null;

        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(instance.getPeriod(), "bd_period");
        if (messageTimple != null) {
            Map<String, String> msgtemplateMap = SerializationUtils.fromJsonString(messageTimple.getString("msgtemplate"), Map.class);
            String title = msgtemplateMap.get("title");
            title = title.replace("{process.name}", instance.getProcessName());
            messageInfo.setMessageTitle(new LocaleString(title));
            content = msgtemplateMap.get("content");
            content = content.replace("{process.name}", instance.getProcessName()).replace("{node.name}", processNode.getNodeName()).replace("{period.name}", period.getString("name"));
        } else {
            messageInfo.setTitle(String.format(ResManager.loadKDString("【盈利能力分析-任务流执行结果通知】执行结果：暂挂，任务流：%1$s", "MessageSendHelper_2", "fi-pa-business", new Object[0]), instance.getProcessName()));
            // The content arguments run process name, node name, then period name.
            content = String.format(ResManager.loadKDString("任务流：%1$s的节点：%2$s在%3$s执行异常，任务流已被暂挂，请前往盈利能力分析-任务流-任务流监控列表进行处理。", "MessageSendHelper_3", "fi-pa-business", new Object[0]), instance.getProcessName(), processNode.getNodeName(), period.getString("name"));
        }
        messageInfo.setMessageContent(new LocaleString(content));
        messageInfo.setUserIds(instance.getNoticedUserIds());
        messageInfo.setType("message");
        messageInfo.setEntityNumber("pa_processinstance");
        messageInfo.setNotifyType(messageTimple != null && StringUtils.isNotEmpty(messageTimple.getString("msgchannel")) ? messageTimple.getString("msgchannel") : "mcenter");
        messageInfo.setPubaccNumber("systempubacc");
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Fills the same placeholders as the pending notice but, like the success notice, adds a link
     * to the instance.
     */
    public static Long sendFailMessage(ProcessNode processNode, ProcessInstance instance) {
        DynamicObject messageTimple = BusinessDataServiceHelper.loadSingle("msg_template", new QFilter[]{new QFilter("number", "=", "pa_task_arrange_fail")});
        MessageInfo messageInfo = new MessageInfo();
        String content = null;

        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(instance.getPeriod(), "bd_period");
        if (messageTimple != null) {
            Map<String, String> msgtemplateMap = SerializationUtils.fromJsonString(messageTimple.getString("msgtemplate"), Map.class);
            String title = msgtemplateMap.get("title");
            title = title.replace("{process.name}", instance.getProcessName());
            messageInfo.setMessageTitle(new LocaleString(title));
            content = msgtemplateMap.get("content");
            // The three placeholders are distinct, so the order of the replace calls does not
            // change the result.
            content = content.replace("{process.name}", instance.getProcessName()).replace("{period.name}", period.getString("name")).replace("{node.name}", processNode.getNodeName());
        } else {
            messageInfo.setTitle(String.format(ResManager.loadKDString("【盈利能力分析-任务流执行结果通知】执行结果：失败，任务流：%1$s", "MessageSendHelper_4", "fi-pa-business", new Object[0]), instance.getProcessName()));
            content = String.format(ResManager.loadKDString("任务流：%1$s的节点：%2$s在%3$s执行失败，任务流已被终止，您可点击消息超链接查看执行情况，或前往盈利能力分析-任务流-任务流监控列表查看。", "MessageSendHelper_5", "fi-pa-business", new Object[0]), instance.getProcessName(), processNode.getNodeName(), period.getString("name"));
        }
        messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=pa_processinstance&pkId=" + instance.getId());
        messageInfo.setMessageContent(new LocaleString(content));
        messageInfo.setUserIds(instance.getNoticedUserIds());
        messageInfo.setType("message");
        messageInfo.setEntityNumber("pa_processinstance");
        messageInfo.setNotifyType(messageTimple != null && StringUtils.isNotEmpty(messageTimple.getString("msgchannel")) ? messageTimple.getString("msgchannel") : "mcenter");
        messageInfo.setPubaccNumber("systempubacc");
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Reports a failed automatic run; the node's log message supplies the failure reason,
     * {node.name} is not filled, and no content URL is set.
     */
    public static Long sendAutoFailMessage(ProcessNode processNode, ProcessInstance instance) {

        DynamicObject messageTimple = BusinessDataServiceHelper.loadSingle("msg_template", new QFilter[]{new QFilter("number", "=", "pa_task_arrange_autofail")});
        MessageInfo messageInfo = new MessageInfo();
        String content = null;

        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(instance.getPeriod(), "bd_period");
        if (messageTimple != null) {
            Map<String, String> msgtemplateMap = SerializationUtils.fromJsonString(messageTimple.getString("msgtemplate"), Map.class);
            String title = msgtemplateMap.get("title");
            title = title.replace("{process.name}", instance.getProcessName());
            messageInfo.setMessageTitle(new LocaleString(title));
            content = msgtemplateMap.get("content");
            // {exception.message} takes the node's log message as it is, so the reason shown is
            // whatever text the node recorded.
            content = content.replace("{process.name}", instance.getProcessName()).replace("{period.name}", period.getString("name")).replace("{exception.message}", processNode.getLogMessage());
        } else {
            messageInfo.setTitle(String.format(ResManager.loadKDString("【盈利能力分析-任务流自动执行失败】系统自动执行任务流失败，任务流：%1$s", "MessageSendHelper_6", "fi-pa-business", new Object[0]), instance.getProcessName()));
            // The content arguments run process name, period name, then the node's log message as
            // the reason.
            content = String.format(ResManager.loadKDString("系统自动执行任务流失败，任务流：%1$s，期间：%2$s，失败原因：%3$s，您可前往盈利能力分析-任务流-任务流设计列表调整具体的任务流配置。", "MessageSendHelper_7", "fi-pa-business", new Object[0]), instance.getProcessName(), period.getString("name"), processNode.getLogMessage());
        }

        messageInfo.setMessageContent(new LocaleString(content));
        messageInfo.setUserIds(instance.getNoticedUserIds());
        messageInfo.setType("message");
        messageInfo.setEntityNumber("pa_processinstance");
        messageInfo.setNotifyType(messageTimple != null && StringUtils.isNotEmpty(messageTimple.getString("msgchannel")) ? messageTimple.getString("msgchannel") : "mcenter");
        messageInfo.setPubaccNumber("systempubacc");
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
