/* Stand-in for the host class kd.bos.workflow.engine.msg.info.MessageInfo: a message for the message center. */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo implements Serializable {

    private String title;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private String contentUrl;
    private List<Long> userIds;
    private String type;
    private String entityNumber;
    private String notifyType;
    private String pubaccNumber;

    /** The title: the multi-language one when set, else the plain one. */
    public String getTitle() {
        return messageTitle != null ? messageTitle.getLocaleValue() : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }
}
