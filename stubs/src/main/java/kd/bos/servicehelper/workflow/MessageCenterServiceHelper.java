/* Stand-in for the host class kd.bos.servicehelper.workflow.MessageCenterServiceHelper: a sent message gets an id and is logged. */
package kd.bos.servicehelper.workflow;

import kd.bos.host.Ids;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);

    /** Logs the message and returns its id. */
    public static Long sendMessage(MessageInfo message) {
        long id = Ids.next();
        LOG.info("message " + id + " to " + message.getUserIds() + ": " + message.getTitle());
        return id;
    }
}
