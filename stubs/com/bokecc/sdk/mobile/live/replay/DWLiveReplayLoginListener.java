// Stand-in for DWLiveReplayLoginListener (online replay login answer).
package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.Marquee;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;

public interface DWLiveReplayLoginListener {
    void onLogin(TemplateInfo info, Marquee marquee);

    void onLoginFailed(int code, String msg);

    void onException(DWLiveException e);
}
