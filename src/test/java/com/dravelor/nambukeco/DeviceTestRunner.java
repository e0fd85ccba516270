package com.dravelor.nambukeco;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the device, with one Apache HTTP: a device's framework holds a whole, consistent
 * org.apache.http, while android-all holds only a few older classes of it (among them an
 * SSLSocketFactory that httpclient can't use for https). Those are left to the class path, where
 * httpclient comes first.
 */
public class DeviceTestRunner extends RobolectricTestRunner {

    public DeviceTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's own configuration and only adds the exclusion, so
        // org.apache.http is loaded by the ordinary class loader instead of being taken from
        // android-all.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
