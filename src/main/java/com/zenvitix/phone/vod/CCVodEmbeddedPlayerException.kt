/*
 * Pairs a channel error code with its message, so onMethodCall can return both to Dart.
 */
package com.zenvitix.phone.vod

class CCVodEmbeddedPlayerException(
    val code: String,
    override val message: String,
) : IllegalArgumentException(message)
