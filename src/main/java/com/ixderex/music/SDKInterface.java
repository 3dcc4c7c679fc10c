/*
 * Callbacks the engine holds after init, which rejects a null implementation.
 */
package com.ixderex.music;

import android.support.annotation.Keep;

@Keep
public interface SDKInterface {

    void onOrdinaryInvalid();

    void onAccountTokenInvalid();
}
