import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test inside a newly started game: MicroEmulator (headless, memory record store, the
 * 240x320 device) starts the Main MIDlet, and the test class is loaded again through the same
 * MIDlet class loader, so it sees the game's classes as the game does.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The instance made here is unused: each test runs on one made inside the game. */
    @Override
    protected Object createTest() {
        return new Object();
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The game is started again for every test, so each test begins at the game's
                // first screen.
                Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                        "--appclasspath", System.getProperty("testClasses", "target/test-classes"), "Main"});
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                ClassLoader loader = midlet.getClass().getClassLoader();
                // Loaded through the game's loader so the test's static fields and calls reach the
                // running game's classes, not a second copy.
                Class<?> testClass = loader.loadClass(method.getDeclaringClass().getName());
                try {
                    // Test methods must be public and take no arguments, and the class needs a
                    // no-argument constructor.
                    testClass.getMethod(method.getName()).invoke(testClass.getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    // Unwrapped so JUnit reports the test's own failure.
                    throw e.getCause();
                } finally {
                    // In finally, so the game stops even when the test fails.
                    loader.loadClass("GameTest").getMethod("stopGame").invoke(null);
                }
            }
        };
    }
}
