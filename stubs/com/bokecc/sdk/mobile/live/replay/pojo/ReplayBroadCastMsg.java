// Stand-in for ReplayBroadCastMsg (replay SDK data): the project only receives it in callbacks it leaves empty or only logs.
package com.bokecc.sdk.mobile.live.replay.pojo;

public class ReplayBroadCastMsg {
}
