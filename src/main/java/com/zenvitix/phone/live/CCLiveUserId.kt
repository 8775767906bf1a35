/*
 * Holds the account user id as a compile-time string constant.
 */
package com.zenvitix.phone.live

object CCLiveUserId {
    const val ACCOUNT_USER_ID: String = "YOUR_CC_ACCOUNT_USER_ID"
}
