import javax.microedition.midlet.MIDlet;

/*
 * Ends the application for the exit confirmation: the MIDlet tells the platform that it has been
 * destroyed, so the application closes.
 */
public final class WRAPPER {
    public static void exitApp(MIDlet midlet) {
        midlet.notifyDestroyed();
    }
}
