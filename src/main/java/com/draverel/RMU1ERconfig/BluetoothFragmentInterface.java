/*
 * Callbacks a Bluetooth screen implements so service broadcasts, binding and UI refreshes can
 * reach it.
 */
package com.draverel.RMU1ERconfig;

import android.content.Context;
import android.content.Intent;

interface BluetoothFragmentInterface {
    String getTAG();
    void mMbpUpdateReceiver(Context context, Intent intent);
    void mGattUpdateReceiver(Context context, Intent intent);
    void updateUI();
    void onBtServiceConnected(BTService service);
}
