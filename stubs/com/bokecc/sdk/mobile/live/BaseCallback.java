// Stand-in for BaseCallback (answer to an SDK request): success with a value or an error message.
package com.bokecc.sdk.mobile.live;

public interface BaseCallback<T> {
    void onError(String error);

    void onSuccess(T value);
}
