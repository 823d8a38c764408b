import java.io.IOException;
import java.util.Vector;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * The Bluetooth link. One instance is either the packet reader of an open L2CAP channel
 * (Callback(conn)) or a background task of the link screens (Callback(code)):
 * 1 host (308), 3 search for a host (309), 4 connect to it (310), 5 wait for a player again
 * (307), 6 drop a lost peer. A task reports once through GameMidlet (onConnected,
 * showConnecting, or an error code); code 8 means cancelled and goes back to screen 301.
 */
public class Callback implements Runnable, DiscoveryListener {
    /**
     * The service UUID that initBluetooth publishes the game under.
     */
    private static final String GAME_UUID = "177c33e0635411dbbd130800200c9a66";
    /**
     * Added to the URL of the service found: the same MTU as initBluetooth's notifier.
     */
    private static final String MTU_PARAMS = ";ReceiveMTU=128;TransmitMTU=128";
    // Packets are 6 bytes; the buffer holds a whole MTU.
    private static final int MTU = 128;
    // Longest wait for the stack to end an inquiry or a service search.
    private static final long INQUIRY_LIMIT = 60000;
    private static final long SEARCH_LIMIT = 30000;

    /**
     * True while the link is up. Set by the reader's constructor, cleared when the link fails.
     */
    public static volatile boolean connected;
    /**
     * The exception text that ended the link, or null.
     */
    public static String failureText;
    /**
     * The open link. GameMidlet sends on it and closes it.
     */
    public static L2CAPConnection channel;

    // Connection URL of the game service the last search found, for the connect task.
    private static String serviceUrl;
    // Guards task and each task's cancelled flag and transId.
    private static final Object taskLock = new Object();
    // The task that the page's cancel stops (code 3 or 4), or null.
    private static Callback task;
    // Held by a search for its whole run, so a new search waits for a cancelled one to end.
    private static final Object searchLock = new Object();

    // Task code; 0 for a link reader.
    private int code;
    // The reader's own channel.
    private L2CAPConnection conn;
    // Set by cancelSearch or cancelConnecting, which report code 8 themselves: the task
    // then reports nothing more.
    private boolean cancelled;

    // Search state (code 3). The listener methods run on the stack's threads.
    private DiscoveryAgent agent;
    private int transId;
    private boolean searchDone;
    private int searchStatus;
    private Vector devices;
    private String foundUrl;

    /**
     * The reader of a new link. The link counts as up as soon as this returns, before the
     * thread runs.
     */
    public Callback(L2CAPConnection conn) {
        this.conn = conn;
        synchronized (GameMidlet.receivedDataLock) {
            // A packet left over from an earlier link is dropped.
            GameMidlet.receivedData = null;
        }
        failureText = null;
        channel = conn;
        connected = true;
    }

    /**
     * A background task. Built on the game thread, as the cancels run, so a cancel pressed
     * before the thread starts is not lost.
     */
    public Callback(int code) {
        this.code = code;
        if (code == 3 || code == 4) {
            synchronized (taskLock) {
                task = this;
            }
        }
    }

    public void run() {
        switch (code) {
            case 0:
                readPackets();
                break;
            case 1:
                host();
                break;
            case 3:
                synchronized (searchLock) {
                    search();
                }
                break;
            case 4:
                connect();
                break;
            case 5:
                waitAgain();
                break;
            case 6:
                dropLink();
                break;
            default:
                break;
        }
    }

    /**
     * Cancel of the search page (309, code 3): stops the inquiry or the service search and goes
     * back to screen 301.
     */
    public static void cancelSearch() {
        Callback t;
        DiscoveryAgent a;
        int id;
        synchronized (taskLock) {
            t = task;
            if (t == null || t.code != 3) {
                return;
            }
            t.cancelled = true;
            task = null;
            a = t.agent;
            id = t.transId;
        }
        // A step that has not started yet is stopped by the task itself when it sees the flag.
        if (a != null) {
            try {
                a.cancelInquiry(t);
                if (id > 0) {
                    a.cancelServiceSearch(id);
                }
            } catch (Exception e) {
            }
        }
        synchronized (t) {
            t.notifyAll();
        }
        GameMidlet.showFailure(8);
    }

    /**
     * Cancel of the connect page (310, code 4): goes back to screen 301 at once. Connector.open
     * cannot be broken off, so the task closes the link when open returns.
     */
    public static void cancelConnecting() {
        synchronized (taskLock) {
            Callback t = task;
            if (t == null || t.code != 4) {
                return;
            }
            t.cancelled = true;
            task = null;
        }
        GameMidlet.showFailure(8);
    }

    // Code 0: hands each packet to receiveWithTimeout through receivedData, newest first.
    private void readPackets() {
        byte[] buf = new byte[MTU];
        try {
            while (true) {
                int n = conn.receive(buf);
                // A newer link has replaced this one.
                if (channel != conn) {
                    return;
                }
                byte[] pkt = new byte[n];
                System.arraycopy(buf, 0, pkt, 0, n);
                synchronized (GameMidlet.receivedDataLock) {
                    GameMidlet.receivedData = pkt;
                }
                synchronized (GameMidlet.receiveSignal) {
                    GameMidlet.receiveSignal.notifyAll();
                }
            }
        } catch (Exception e) {
            // IOException when the link is closed or lost. Only the current link's reader
            // reports, so an old reader cannot mark a new link as down.
            if (channel == conn) {
                failureText = e.toString();
                connected = false;
                synchronized (GameMidlet.receiveSignal) {
                    GameMidlet.receiveSignal.notifyAll();
                }
            }
        }
    }

    // Code 1: makes the device discoverable, opens the service and waits for a player. The
    // page's cancel closes the notifier (releaseBluetooth); acceptAndOpen then throws
    // InterruptedIOException (JSR-82), which reports as cancelled (8).
    private void host() {
        int r = GameMidlet.initBluetooth();
        if (r == 0) {
            GameMidlet.onConnected();
        } else {
            String e = GameMidlet.errorText;
            GameMidlet.showErrorCode(e != null && e.startsWith("java.io.InterruptedIOException") ? 8 : r);
        }
    }

    // Code 5: waits for a player again on the service that is still open.
    private void waitAgain() {
        int r = GameMidlet.acceptConnection();
        if (r == 0) {
            GameMidlet.onConnected();
        } else {
            GameMidlet.showDisconnect(r);
        }
    }

    // Code 3: reports showConnecting, or showFailure with 1, 3, 4 or 5.
    private void search() {
        int r = findService();
        synchronized (taskLock) {
            if (cancelled) {
                return;
            }
            task = null;
            if (r == 0) {
                serviceUrl = foundUrl;
                GameMidlet.errorText = null;
                GameMidlet.showConnecting();
            } else {
                GameMidlet.showFailure(r);
            }
        }
    }

    // Inquiry, then a search for the game service on each device found until one has it.
    // 0 found (foundUrl set), 1 Bluetooth off, 3 the stack failed, 4 no device, 5 no game,
    // 8 cancelled.
    private int findService() {
        DiscoveryAgent a;
        try {
            a = LocalDevice.getLocalDevice().getDiscoveryAgent();
        } catch (BluetoothStateException e) {
            GameMidlet.errorText = e.toString();
            return 1;
        }
        devices = new Vector();
        foundUrl = null;
        searchDone = false;
        synchronized (taskLock) {
            if (cancelled) {
                return 8;
            }
            agent = a;
        }
        try {
            if (!a.startInquiry(DiscoveryAgent.GIAC, this)) {
                GameMidlet.errorText = "startInquiry failed";
                return 3;
            }
        } catch (BluetoothStateException e) {
            GameMidlet.errorText = e.toString();
            return 1;
        }
        if (isCancelled()) {
            a.cancelInquiry(this);
            return 8;
        }
        if (!waitSearch(INQUIRY_LIMIT)) {
            // Use what was found so far.
            a.cancelInquiry(this);
        }
        if (isCancelled()) {
            return 8;
        }
        if (searchDone && searchStatus == DiscoveryListener.INQUIRY_ERROR && devices.size() == 0) {
            GameMidlet.errorText = "device inquiry failed";
            return 3;
        }
        if (devices.size() == 0) {
            GameMidlet.errorText = null;
            return 4;
        }
        UUID[] uuids = {new UUID(GAME_UUID, false)};
        for (int i = 0; i < devices.size() && foundUrl == null; i++) {
            RemoteDevice device = (RemoteDevice)devices.elementAt(i);
            synchronized (this) {
                searchDone = false;
            }
            int id;
            try {
                id = a.searchServices(null, uuids, device, this);
            } catch (BluetoothStateException e) {
                // Skip a device the stack cannot search now.
                continue;
            }
            boolean stop;
            synchronized (taskLock) {
                transId = id;
                stop = cancelled;
            }
            if (stop) {
                a.cancelServiceSearch(id);
                return 8;
            }
            if (!waitSearch(SEARCH_LIMIT)) {
                a.cancelServiceSearch(id);
            }
            synchronized (taskLock) {
                transId = 0;
            }
            if (isCancelled()) {
                return 8;
            }
        }
        if (foundUrl == null) {
            GameMidlet.errorText = null;
            return 5;
        }
        return 0;
    }

    // Waits for inquiryCompleted or serviceSearchCompleted; false after the time limit.
    private synchronized boolean waitSearch(long limit) {
        long end = System.currentTimeMillis() + limit;
        while (!searchDone && !isCancelled()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    private boolean isCancelled() {
        synchronized (taskLock) {
            return cancelled;
        }
    }

    // Code 4: opens the link to the service found, starts its reader as acceptConnection does,
    // then onConnected; on failure showFailure(2 or 3).
    private void connect() {
        L2CAPConnection c = null;
        int r;
        try {
            if (serviceUrl == null) {
                throw new IOException("no service found");
            }
            c = (L2CAPConnection)Connector.open(serviceUrl + MTU_PARAMS);
            r = 0;
        } catch (SecurityException e) {
            GameMidlet.errorText = e.toString();
            r = 2;
        } catch (Exception e) {
            GameMidlet.errorText = new StringBuffer().append("Connector.open: ").append(e.toString()).toString();
            r = 3;
        }
        synchronized (taskLock) {
            if (cancelled) {
                // cancelConnecting has gone back to 301: close what was opened.
                if (c != null) {
                    try {
                        c.close();
                    } catch (IOException e) {
                    }
                }
                return;
            }
            task = null;
            if (r == 0) {
                GameMidlet.callback = new Callback(c);
                new Thread(GameMidlet.callback).start();
                GameMidlet.errorText = null;
                GameMidlet.onConnected();
            } else {
                GameMidlet.showFailure(r);
            }
        }
    }

    // Code 6: the peer is lost. Closes the link off the game thread and shows page 304 with
    // errorText (already set by the failed exchange).
    private void dropLink() {
        L2CAPConnection c = channel;
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }
        connected = false;
        GameMidlet.showDisconnect(3);
    }

    // DiscoveryListener: called by the stack during a search.

    public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        synchronized (this) {
            if (!devices.contains(device)) {
                devices.addElement(device);
            }
        }
    }

    public void inquiryCompleted(int discType) {
        synchronized (this) {
            searchStatus = discType;
            searchDone = true;
            notifyAll();
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url != null) {
                synchronized (this) {
                    if (foundUrl == null) {
                        foundUrl = url;
                    }
                }
            }
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        synchronized (this) {
            searchStatus = respCode;
            searchDone = true;
            notifyAll();
        }
    }
}
