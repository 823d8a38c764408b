/*
 * Test helper: boots a MIDlet headless inside MicroEmulator in the test JVM, the way
 * `org.microemu.app.Headless --rms memory --resizableDevice 240 320 <MIDlet>` does, and lets a test
 * press keys on the current Canvas, read and set static fields of the running MIDlet's classes,
 * grab the last painted screen and wait for a condition. One emulator per JVM (Surefire forks a
 * JVM per test class).
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

public final class Emulator {
    /** Key codes MicroEmulator's default and resizable devices send to Canvas.keyPressed. */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int SELECT = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int STAR = '*';
    public static final int POUND = '#';

    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static Common common;
    private static ClassLoader midletLoader;

    private Emulator() {
    }

    /** The code of digit key n, '0' + n as on the phone. */
    public static int digit(int n) {
        return '0' + n;
    }

    /**
     * Boots the emulator with a 240x320 device and an in-memory record store, then starts the
     * MIDlet class (or only sets up the device when midletClass is null).
     */
    public static synchronized void start(String midletClass) {
        if (common != null) {
            throw new IllegalStateException("one emulator per JVM");
        }
        System.setProperty("java.awt.headless", "true");
        common = new Common(new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        if (midletClass == null) {
            common.initParams(params, device, J2SEDevice.class);
            return;
        }
        params.add(midletClass);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start; see the log above");
        }
        midletLoader = midlet.getClass().getClassLoader();
    }

    /**
     * Starts the MIDlet of start(midletClass) anew, as a phone does on the next launch: the
     * running one (if any) is destroyed and a new MIDletClassLoader gives the new one fresh static
     * fields. The in-memory record store is kept.
     */
    public static synchronized void restart() {
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet.getClass().getClassLoader() == midletLoader) {
            throw new IllegalStateException("the MIDlet did not start again; see the log above");
        }
        midletLoader = midlet.getClass().getClassLoader();
    }

    /**
     * The running MIDlet, an instance of the class MicroEmulator's MIDletClassLoader loaded. After
     * notifyDestroyed it is MicroEmulator's launcher.
     */
    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** What the MIDlet's Display shows now. */
    public static Displayable current() {
        return display().getCurrent();
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Presses the key, holds it for holdMillis and releases it. */
    public static void tap(int keyCode, long holdMillis) {
        press(keyCode);
        sleep(holdMillis);
        release(keyCode);
    }

    /**
     * The class of that name as the running MIDlet sees it. MicroEmulator loads and rewrites the
     * MIDlet's classes in its own class loader, so the same name in the test's class loader is
     * another class with other statics. The loader is kept, so this still works after exit.
     */
    public static Class<?> midletClass(String name) {
        try {
            return Class.forName(name, true, midletLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static Field field(String className, String name) {
        try {
            Field field = midletClass(className).getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(className + "." + name, e);
        }
    }

    /** A static field of the running class, boxed (int comes back as Integer, arrays as is). */
    public static Object get(String className, String name) {
        try {
            return field(className, name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(String className, String name) {
        return ((Number) get(className, name)).intValue();
    }

    public static void set(String className, String name, Object value) {
        try {
            field(className, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A static field of the running class, then along path one step at a time an array index
     * (digits) or an instance field: path("GameMidlet", "sceneHeroes", "0", "posX").
     */
    public static Object path(String className, String name, String... path) {
        Object value = get(className, name);
        for (String step : path) {
            try {
                if (Character.isDigit(step.charAt(0))) {
                    value = Array.get(value, Integer.parseInt(step));
                } else {
                    Field field = value.getClass().getDeclaredField(step);
                    field.setAccessible(true);
                    value = field.get(value);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(step, e);
            }
        }
        return value;
    }

    /**
     * A second game for a test that needs two (one emulator per JVM): `java -cp <test class path>
     * Emulator <MIDlet class>` boots it, then follows one command a line from stdin and answers
     * each with a line "=" + result: "press CODE", "release CODE", or "CLASS FIELD STEP..." (path).
     * It exits at the end of stdin.
     */
    public static void main(String[] args) throws IOException {
        start(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ");
            Object result = "";
            try {
                if (words[0].equals("press")) {
                    press(Integer.parseInt(words[1]));
                } else if (words[0].equals("release")) {
                    release(Integer.parseInt(words[1]));
                } else {
                    result = path(words[0], words[1], Arrays.copyOfRange(words, 2, words.length));
                }
            } catch (RuntimeException e) {
                result = e;
            }
            System.out.println("=" + result);
        }
        System.exit(0);
    }

    /** A copy of the last frame painted on the 240x320 screen, or null before the first. */
    public static BufferedImage screen() {
        MutableImage image = screen.getDisplayImage();
        if (image == null) {
            return null;
        }
        java.awt.Image frame = ((J2SEMutableImage) image).getImage();
        BufferedImage copy = new BufferedImage(frame.getWidth(null), frame.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(frame, 0, 0, null);
        return copy;
    }

    /** Polls condition every 20 ms until it holds; fails with what after timeoutMillis. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
