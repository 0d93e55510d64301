/* Stand-in for the host class kd.bos.workflow.engine.msg.info.MessageInfo: a message for the message center (only its title and receivers are kept: no caller reads the rest). */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo implements Serializable {

    private String title;
    private LocaleString messageTitle;
    private List<Long> userIds;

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

    public void setMessageContent(LocaleString messageContent) {
    }

    public void setContentUrl(String contentUrl) {
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setType(String type) {
    }

    public void setEntityNumber(String entityNumber) {
    }

    public void setNotifyType(String notifyType) {
    }

    public void setPubaccNumber(String pubaccNumber) {
    }
}
