package com.dravoria.dravoria;

import com.dravoria.stubs.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test runs on a new host, and its service's thread ends with the test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected AndroidHost host;

    @Before
    public void setUpHost() {
        host = new AndroidHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }
}
