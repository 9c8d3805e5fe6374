package com.draverel.RMU1ERconfig;

import org.junit.After;
import org.junit.Before;

/** A fresh status and a phone that grants the app's permissions; the app's link and the device end with the test. */
public abstract class DeviceTestBase {
    Rmu1erDevice device;

    @Before
    public void fresh() {
        MBP_STRUCTS.rmu1Status = new Rmu1Status();
        Mbp.updatingFw = false;
        Phone.grantPermissions();
    }

    @After
    public void off() {
        Phone.shutDown();
        if (device != null) device.powerOff();
    }
}
