/* Stand-in for the host class kd.bos.servicehelper.workflow.MessageCenterServiceHelper: sent messages are kept in process, with an id, for a caller to read. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.host.Ids;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    /** Records the message and returns its id. */
    public static Long sendMessage(MessageInfo message) {
        long id = Ids.next();
        SENT.add(message);
        LOG.info("message " + id + " to " + message.getUserIds() + ": " + message.getTitle());
        return id;
    }

    /** The messages sent so far, oldest first. */
    public static List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
