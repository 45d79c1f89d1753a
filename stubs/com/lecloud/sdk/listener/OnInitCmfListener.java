// Stand-in for the LeCloud player SDK's init callback (com.lecloud.sdk.listener.OnInitCmfListener).
package com.lecloud.sdk.listener;

public interface OnInitCmfListener {
    void onCmfCoreInitSuccess();

    void onCmfCoreInitFail();

    void onCmfDisconnected();

    void onCdeStartSuccess();

    void onCdeStartFail();
}
