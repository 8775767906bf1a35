/*
 * Static logging facade that adds the "hd_live:" prefix to each message or tag and forwards it to
 * the level-specific log calls in Tools. Each public method first asks PatchProxy.proxy, passing
 * the shared changeQuickRedirect field and its own integer, whether the call is supported, and
 * returns without logging if so. The Class overloads turn a class into its simple name and hand
 * off to the String overloads. The four-argument variants build a bracketed id and module header,
 * and uploadLogFile hands a composed file name to CCLiveLogManager and logs the outcome through i.
 */
package com.bokecc.sdk.mobile.live.common.log;

import com.bokecc.common.log.CCLiveLogManager;
import com.bokecc.common.log.CCLogRequestCallback;
import com.bokecc.common.utils.Tools;
import com.bokecc.robust.ChangeQuickRedirect;
import com.bokecc.robust.PatchProxy;

/**
 * All members are static, and the private constructor rules out instances.
 */
public class ELog {
    /**
     * Never assigned in this class; every PatchProxy.proxy check in the outer methods reads it,
     * while the anonymous callback declares its own field of the same name, which shadows this one
     * inside it.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Throwing here, rather than leaving the body empty, also stops creation through reflection
     * that gets past the private access.
     */
    private ELog() {
        throw  new UnsupportedOperationException();
    }

    /**
     * The String overloads prepend it to the message, but logi, loge and logd prepend it to the
     * tag instead.
     */
    private static final String ELOG_TAG = "hd_live:";
    public static final String TAG_USER_CALL = "tag_user_call";
    public static final String TAG_LIVE_PUSHER = "tag_live_pusher";
    public static final String TAG_DOC = "tag_doc";
    public static final String TAG_LIVE_START = "tag_live_start";
    public static final String TAG_LOGIN = "tag_login";
    public static final String TAG_LIFECYCLE = "tag_lifecycle";
    public static final String TAG_NEW_LOG = "tag_new_log";

    public static void i(Class<?> cls, String log) {
        if (PatchProxy.proxy(new Object[]{cls, log}, null, changeQuickRedirect, true, 249, new Class[]{Class.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        // A null class is dropped silently; otherwise its simple name becomes the tag, so
        // ELog.class logs under "ELog" and an anonymous class logs under an empty tag.
        if (cls == null) return;
        i(cls.getSimpleName(), log);
    }

    public static void e(Class<?> cls, String log) {
        if (PatchProxy.proxy(new Object[]{cls, log}, null, changeQuickRedirect, true, 243, new Class[]{Class.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        if (cls == null) return;
        e(cls.getSimpleName(), log);
    }

    public static void d(Class<?> cls, String log) {
        if (PatchProxy.proxy(new Object[]{cls, log}, null, changeQuickRedirect, true, 247, new Class[]{Class.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        if (cls == null) return;
        d(cls.getSimpleName(), log);
    }

    public static void w(Class<?> cls, String log) {
        if (PatchProxy.proxy(new Object[]{cls, log}, null, changeQuickRedirect, true, 245, new Class[]{Class.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        if (cls == null) return;
        w(cls.getSimpleName(), log);
    }

    public static void v(Class<?> cls, String log) {
        if (PatchProxy.proxy(new Object[]{cls, log}, null, changeQuickRedirect, true, 254, new Class[]{Class.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        // This logs at info level through i, the same route that v(String, String) takes.
        if (cls == null) return;
        i(cls.getSimpleName(), log);
    }

    public static void i(String tag, String log) {
        if (PatchProxy.proxy(new Object[]{tag, log}, null, changeQuickRedirect, true, 250, new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        Tools.logi(tag, ELOG_TAG + log);
    }
    public static void e(String tag, String log) {
        if (PatchProxy.proxy(new Object[]{tag, log}, null, changeQuickRedirect, true, 244, new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        Tools.loge(tag, ELOG_TAG + log);
    }
    public static void d(String tag, String log) {
        if (PatchProxy.proxy(new Object[]{tag, log}, null, changeQuickRedirect, true, 248, new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        Tools.logd(tag,ELOG_TAG + log);
    }

    public static void w(String tag, String log) {
        if (PatchProxy.proxy(new Object[]{tag, log}, null, changeQuickRedirect, true, 246, new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        Tools.logw(tag,ELOG_TAG + log);
    }

    public static void v(String tag, String log) {
        if (PatchProxy.proxy(new Object[]{tag, log}, null, changeQuickRedirect, true, 255, new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        // This goes through i(String, String), which adds the prefix once: v("T", "x") logs
        // "hd_live:x" at info level.
        i(tag, log);
    }

    /**
     * Builds a header of ids and module in front of the message, so ids {"a","b"}, module "M" and
     * log "x" give "[a:b:][M]x".
     */
    public static void logi(String tag, String module, String[] ids, String log) {
        if (PatchProxy.proxy(new Object[]{tag, module, ids, log}, null, changeQuickRedirect, true, 251, new Class[]{String.class, String.class, String[].class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        // Each id is followed by a colon, so two ids leave a trailing colon before the bracket
        // closes; null or empty ids give "[]".
        StringBuilder sb = new StringBuilder("[");
        if (ids != null) {
            for (String id : ids) {
                sb.append(id).append(":");
            }
        }
        sb.append("][").append(module).append("]").append(log);
        // Unlike loge and logd, this tag leaves out the module, so tag "T" logs under "hd_live:T".
        Tools.logi(ELOG_TAG + tag, sb.toString());
    }

    public static void loge(String tag, String module, String[] ids, String log) {
        if (PatchProxy.proxy(new Object[]{tag, module, ids, log}, null, changeQuickRedirect, true, 253, new Class[]{String.class, String.class, String[].class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        StringBuilder sb = new StringBuilder("[");
        if (ids != null) {
            for (String id : ids) {
                sb.append(id).append(":");
            }
        }
        sb.append("][").append(module).append("]").append(log);
        // The tag carries the module as well, so tag "T" with module "M" logs under "hd_live:T:M",
        // with the same bracketed message as logi.
        Tools.loge(ELOG_TAG + tag + ":" + module, sb.toString());
    }

    public static void logd(String tag, String module, String[] ids, String log) {
        if (PatchProxy.proxy(new Object[]{tag, module, ids, log}, null, changeQuickRedirect, true, 252, new Class[]{String.class, String.class, String[].class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        StringBuilder sb = new StringBuilder("[");
        if (ids != null) {
            for (String id : ids) {
                sb.append(id).append(":");
            }
        }
        sb.append("][").append(module).append("]").append(log);
        // Same tag form as loge, at debug level.
        Tools.logd(ELOG_TAG + tag + ":" + module, sb.toString());
    }

    /**
     * Returns as soon as the report is handed off; the result arrives later through the callback,
     * which only logs it.
     */
    public static void uploadLogFile(String cusId, String pageName, String tag) {
        if (PatchProxy.proxy(new Object[]{cusId, pageName, tag}, null, changeQuickRedirect, true, 256, new Class[]{String.class, String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        // With cusId "c", pageName "p" and tag "t" this is "c_p_t_2001"; a null part appears as
        // the text "null".
        final String fileName = cusId + "_" + pageName + "_" + tag + "_2001";
        CCLiveLogManager.getInstance().reportLogInfo(fileName, new CCLogRequestCallback<String>() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void onSuccess(String result) {
                if (PatchProxy.proxy(new Object[]{result}, this, changeQuickRedirect, false, 257, new Class[]{String.class}, Void.TYPE).isSupported) {
                    return;
                }
                // The result string itself is not logged, only the file name, under tag "Elog" and
                // with the prefix that i adds.
                i("Elog", "upload log success: fileName-->" + fileName);
            }

            @Override
            public void onFailure(int error, String msg) {
                if (PatchProxy.proxy(new Object[]{error, msg}, this, changeQuickRedirect, false, 258, new Class[]{Integer.TYPE, String.class}, Void.TYPE).isSupported) {
                    return;
                }
                // A failure is only logged at info level with the file name and message; nothing
                // here retries the upload.
                i("Elog", "upload log failed：fileName-->" + fileName + ",错误信息-->" + msg);
            }
        });
    }

}
