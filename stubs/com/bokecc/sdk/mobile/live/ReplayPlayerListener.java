// Stand-in for ReplayPlayerListener (replay player events): errors and play state changes of the replay player.
package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.stream.ali.CCBasePlayer;

public interface ReplayPlayerListener {
    void onError(CCBasePlayer.CCPlayerError error, DWLiveException e);

    void onPlayStateChange(CCBasePlayer.CCPlayerStatus status);
}
