package fm.gigbeat.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, but NativeKeys is loaded once by the JVM's own class loader: a JNI library
 * binds to one class loader, and Robolectric makes a sandbox loader per configuration.
 */
public class GigbeatTestRunner extends RobolectricTestRunner {

    public GigbeatTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // NativeKeys is kept out of the sandbox loaders, so every configuration shares one class
        // and the library it loaded. A second loader loading the same native library fails.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("fm.gigbeat.android.jni.NativeKeys")
                .build();
    }
}
