/*
 * Turns exceptions caught in form plugins into either a thrown KDBizException or a notification on
 * the form, logging them first unless told not to; the shorter overloads always log.
 */
package kd.fi.pa.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc: 插件统一的异常信息抛出帮助类。
 *
 */
public final class PluginExceptionHelper {

    private static final Log logger = LogFactory.getLog(PluginExceptionHelper.class);

    public static void throwKDBizException(Exception e) {
        throwKDBizException(e, true);
    }

    public static void throwKDBizException(Exception e, boolean logError) {
        // A null exception is ignored; a KDBizException is rethrown as is, while any other is
        // wrapped, with the original as cause, in a localized unknown-exception message that
        // embeds its message.
        if (null == e) {
            return;
        }
        if (logError) {
            logger.error(e.getMessage(), e);
        }
        if (e instanceof KDBizException) {
            throw (KDBizException)e;
        }
        String errorMessage = String.format(
                ResManager.loadKDString("出现未知异常：%s", "PluginExceptionHelper_0", "fi-pa-formplugin"),
                e.getMessage());
        throw new KDBizException(e, new ErrorCode("", errorMessage));
    }

    public static void showExceptionTip(Exception e, IFormView view) {
        showExceptionTip(e, view, true);
    }

    public static void showExceptionTip(Exception e, IFormView view, boolean logError) {
        // Business exceptions appear as a tip and all others as an error notification with the
        // localized unknown-exception text; a null exception or view does nothing.
        if (null == e || null == view) {
            return;
        }
        if (logError) {
            logger.error(e.getMessage(), e);
        }
        if (e instanceof KDBizException) {
            view.showTipNotification(e.getMessage());
        } else {
            String errorMessage = String.format(
                    ResManager.loadKDString("出现未知异常：%s", "PluginExceptionHelper_0", "fi-pa-formplugin"),
                    e.getMessage());
            view.showErrorNotification(errorMessage);
        }
    }
}
