/*
 * Shows an exception on a form view and always logs it. A KDBizException appears as an error
 * notification when its error code is "ErrorNotification", otherwise as a tip. Any other exception
 * appears as an error notification.
 */
package kd.fi.pa.common;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ViewHelper  {
    private static final Log logger = LogFactory.getLog(ViewHelper.class);
    public ViewHelper()
    {
    }
    public static void showTip(IFormView view, Exception ex) {
        if(ex instanceof KDBizException) {
            ErrorCode errorCode = ((KDBizException)ex).getErrorCode();
            if(errorCode != null && "ErrorNotification".equals(errorCode.getCode())) {
                view.showErrorNotification(ex.getMessage());
            } else {
                view.showTipNotification(ex.getMessage());
            }
        } else {
            String message = ex.getMessage();
            // An empty message falls back to the cause's message, or to the exception's toString
            // when there is no cause.
            if(StringUtils.isEmpty(message)) {
                message = ex.getCause() != null?ex.getCause().getMessage():ex.toString();
            }
            view.showErrorNotification(message);
        }

       logger.error("pa.exception", ex);
    }
}
