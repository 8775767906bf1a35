// Stand-in for CCLogRequestCallback (log upload result): told once whether the upload succeeded.
package com.bokecc.common.log;

public interface CCLogRequestCallback<T> {
    void onSuccess(T result);

    void onFailure(int error, String msg);
}
