package com.zenvitix.phone.vod

/**
 * Holds callbacks registered elsewhere so events can be dispatched without a direct dependency.
 */
object CCVodPlayerAppEventDispatcher {
    /**
     * 向 Flutter 分发事件的回调；未注册时为 null。
     */
    var dispatchToFlutter: ((method: String, arg: Any?) -> Unit)? = null

    /**
     * 完成画中画恢复的回调；未注册时为 null。
     */
    var completePictureInPictureRestore: (() -> Unit)? = null
}
