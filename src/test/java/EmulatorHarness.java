import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs a MIDlet in MicroEmulator's headless mode inside the test JVM, with the
 * system class loader, so the test sees the same classes and statics as the MIDlet.
 * One MIDlet at a time: call stop() (e.g. in @After) before the next start().
 */
public final class EmulatorHarness {
    private EmulatorHarness() {
    }

    /**
     * Starts midletClass with the given JAD attributes (read by getAppProperty) on the phone of
     * run.sh and returns once startApp has run: Headless.main calls startApp on the calling
     * thread and then returns.
     */
    public static void start(Class<? extends MIDlet> midletClass, Map<String, String> jad) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // --propertiesjad must be an existing file path: 2.0.4 ignores a URL there.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "bbt/device.xml",
                midletClass.getName(), "--propertiesjad", jadFile(midletClass, jad)});
    }

    /**
     * Stops the running MIDlet and starts midletClass again on the record stores it left, as a
     * device keeps RMS across a restart of the program. Does what Headless.main does, with the
     * old store in place of "--rms memory".
     */
    public static void restart(Class<? extends MIDlet> midletClass, Map<String, String> jad) throws Exception {
        RecordStoreManager store = MIDletBridge.getRecordStoreManager();
        stop();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        emulator.setRecordStoreManager(store);
        emulator.initParams(new ArrayList<String>(Arrays.asList("--appclassloader", "system", midletClass.getName(),
                "--propertiesjad", jadFile(midletClass, jad))),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    private static String jadFile(Class<? extends MIDlet> midletClass, Map<String, String> jad) throws Exception {
        File file = File.createTempFile("harness", ".jad");
        file.deleteOnExit();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            w.write("MIDlet-1: Test, , " + midletClass.getName() + "\n");
            w.write("MIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n");
            for (Map.Entry<String, String> e : jad.entrySet()) {
                w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        }
        return file.getPath();
    }

    /** The running MIDlet, or null. */
    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Sends a key press and release through the emulator's event queue, as the device would. */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    /**
     * Clicks the phone's soft key ("SOFT1" left, "SOFT2" right) through its input method, as the
     * window does: a full-screen canvas gets its key code, a screen its command.
     */
    public static void softKey(String name) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
            if (((J2SEButton) b).getName().equals(name)) {
                input.buttonPressed((J2SEButton) b, '\0');
                input.buttonReleased((J2SEButton) b, '\0');
            }
        }
    }

    /** Polls condition every 20 ms until it is true, or fails after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Destroys the running MIDlet (destroyApp(true)) without exiting the JVM. */
    public static void stop() throws Exception {
        MIDlet m = midlet();
        if (m == null) {
            return;
        }
        MIDletAccess access = MIDletBridge.getMIDletAccess(m);
        access.destroyApp(true);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(m));
        MIDletBridge.setCurrentMIDlet(null);
    }
}
