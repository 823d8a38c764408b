import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	private static GameMidlet instance;
	public static GameCanvas canvas;
	private static int frameCounter;
	private static int[] colorTable = new int[252];
	private static Image[] images = new Image[84];
	private static short[][] frames = new short[84][];
	private static String[] strings = null;
	public static int mode;
	private static int mode2;
	private static int cooldown2;
	private static final int[] constants;
	private static String pendingText;
	private static int messageIcon;
	private static int frameTick;
	private static boolean active;
	private static boolean effectsOn;
	private static int baseColor;
	public static Creature[] localPeers;
	private static Creature[] objects;
	private static Creature[] actorPanels;
	private static int activeSide;
	public static int actorScore;
	private static String[] actorNames;
	private static int actorLevel;
	private static int actorLives;
	private static int actorSpeed;
	private static int actorFrame;
	private static int actorState;
	private static int actorTarget;
	private static int actorBonus;
	private static int actorCooldown;
	private static byte[] actionTable;
	private static byte[] defaultPacket;
	private static boolean ready;
	public static int connectionCount;
	public static String errorText;
	public static Object lockA;
	public static Object lockB;
	public static Callback callback;
	public static boolean hostMode;
	public static volatile byte[] receivedData;
	private static L2CAPConnectionNotifier notifier;
	private static int notifyCount;

	public static void broadcastToPeers() {
		actorSpeed = 2;
		actorFrame = 36;
		Creature creature = new Creature();
		int length = objects.length;
		while (--length >= 0) {
			Creature other;
			if ((other = objects[length]) != null && (other.mode & 2) != 0 && other.hasFlag(8)) {
				other.think(creature, 0, 10000);
			}
		}
	}

	public static void enterWaitPhase() {
		if (mode == 0) {
			actorSpeed = 3;
			actorFrame = 60;
		}
	}

	public static void showPeerMessage(Creature creature, int index) {
		String[] texts = {strings[104], strings[105], strings[106], strings[107], strings[108], strings[109], strings[110], strings[111], strings[112], strings[113],
				strings[114], strings[115], strings[116], strings[117], strings[118], strings[119], strings[120], strings[121], strings[122], strings[123], strings[124]};
		if (mode == 0) {
			showText(texts[index]);
			return;
		}
		if (creature == actorPanels[activeSide]) {
			showText(texts[index]);
			return;
		}
		onPageDone(201);
	}

	private static void showStoredText(int i) {
		showText(new String[]{strings[137], strings[138], strings[139], strings[140], strings[141], strings[142], strings[143], strings[144], strings[145], strings[146],
				strings[147], strings[148], strings[149], strings[150], strings[151], strings[152], strings[153], strings[154], strings[155], strings[156], strings[157],
				strings[158], strings[159], strings[160], strings[161], strings[162], strings[163], strings[164], strings[165], strings[166], strings[167], strings[168],
				strings[169], strings[170], strings[171], strings[172], strings[173], strings[174], strings[175], strings[176], strings[177], strings[178], strings[179],
				strings[180], strings[181], strings[182], strings[183], strings[184], strings[185], strings[186], strings[187], strings[188], strings[189], strings[190],
				strings[191], strings[192], strings[193], strings[194], strings[195], strings[196], strings[197], strings[198], strings[199]}[i]);
	}

	private static void showText(String source) {
		cooldown2 = 12;
		String separator = "\n\n";
		String text = source;
		// pages are separated by blank lines
		String[] parts = splitString(replaceAll(text, separator, "\u0000"), '\u0000');
		int limit = 201;
		String[] parts1 = parts;
		actorLives = 201;
		actorLevel = 0;
		actorNames = parts1;
		showCurrentLine();
	}

	private static void showCurrentLine() {
		actorScore = 2;
		layoutMessage(actorNames[actorLevel], actorLevel < actorNames.length - 1 ? 200 : actorLives, 1);
	}

	private static void layoutMessage(String s, int i, int i1) {
		int state = allocState(28);
		boolean flag = false;
		active = false;
		int icon = 0;
		effectsOn = false;
		int iconIndex = -1;
		int color = 7824981;
		// a prefix selects the speaker's portrait and text colour
		if (s.startsWith("PL:")) {
			s = s.substring(3);
			iconIndex = localPeers[0] != null ? localPeers[0].kind : 1;
			color = 15654331;
		} else if (s.startsWith("EN:")) {
			iconIndex = s.charAt(3) - 48;
			s = s.substring(5);
			color = 15601954;
		} else if (s.startsWith("PW:")) {
			iconIndex = 10 + s.charAt(3) - 48;
			s = s.substring(5);
		}
		if (iconIndex != -1) {
			int iconCopy = iconIndex;
			messageIcon = iconIndex;
			frameTick = 3;
		}
		int lineCount = allocMenu((String[])null, new String[]{expandTokens(s)}, 1);
		int colorCopy = color;
		baseColor = color;
		setChild(state, lineCount);
		setSlot(state, 0, i);
		setPending(1, state);
	}

	private static void onPageDone(int i) {
		if (i == 200) {
			actorLevel++;
			showCurrentLine();
			return;
		}
		if (i == 201) {
			if (mode == 0) {
				actorScore = 1;
				return;
			}
			actorScore = 3;
			layoutMessage(strings[18], -1, 1);
		}
	}

	// Exchanges one 6-byte packet with the peer: mode 1 sends first, otherwise receives first.
	private static int sendReceivePacket() {
		if (mode == 1) {
			byte[] packet = new byte[6];
			block1: {
				if (actorCooldown != actorBonus && (actionTable[1] & 0xff) != actorBonus) {
					byte[] target1;
					int offset;
					int target;
					if (actorScore == 1) {
						actorTarget = selectActionState();
						packet[0] = 5;
						packet[1] = (byte)actorBonus;
						target1 = packet;
						offset = 2;
						target = actorTarget;
					} else {
						byte[] dst;
						int idx;
						byte code;
						if (actorScore == 2) {
							dst = packet;
							idx = 0;
							code = 6;
						} else {
							if (actorScore != 3) break block1;
							dst = packet;
							idx = 0;
							code = 7;
						}
						dst[idx] = code;
						target1 = packet;
						offset = 1;
						target = actorBonus;
					}
					target1[offset] = (byte)target;
				} else {
					System.arraycopy(defaultPacket, 0, packet, 0, 6);
				}
			}
			System.arraycopy(packet, 0, actionTable, 0, 6);
			int status;
			if ((status = sendPacket(packet)) != 0) {
				return status;
			}
			byte[] reply;
			int status1;
			if ((status1 = receiveWithTimeout(reply = new byte[6], 3000L)) != 0) {
				if (status1 != 7 || !ready) {
					return status1;
				}
			} else {
				actorCooldown = reply[1] & 0xff;
				ready = false;
				if (actorCooldown == actorBonus) {
					if (reply[0] == 5) {
						actorState = reply[2];
					} else if (reply[0] != 6 && reply[0] == 7 && actorScore == 3) {
						setPending(1, -1);
						actorScore = 1;
					}
				}
			}
			return 0;
		}
		int score = actorScore;
		byte[] packet;
		int status;
		if ((status = receiveWithTimeout(packet = new byte[6], 3000L)) != 0) {
			if (status != 7 || !ready) {
				return status;
			}
		} else {
			actorCooldown = packet[1] & 0xff;
			ready = false;
			if (actorCooldown == actorBonus) {
				if (packet[0] == 5) {
					actorState = packet[2];
				} else if (packet[0] != 6 && packet[0] == 7 && actorScore == 3) {
					setPending(1, -1);
					actorScore = 1;
				}
			}
			byte[] out = new byte[6];
			block2: {
				if (actorCooldown == actorBonus && (actionTable[1] & 0xff) != actorBonus) {
					byte[] dst;
					int offset;
					int target;
					if (score == 1) {
						actorTarget = selectActionState();
						out[0] = 5;
						out[1] = (byte)actorBonus;
						dst = out;
						offset = 2;
						target = actorTarget;
					} else {
						byte[] dst2;
						int idx;
						byte code;
						if (score == 2) {
							dst2 = out;
							idx = 0;
							code = 6;
						} else {
							if (score != 3) break block2;
							dst2 = out;
							idx = 0;
							code = 7;
						}
						dst2[idx] = code;
						dst = out;
						offset = 1;
						target = actorBonus;
					}
					dst[offset] = (byte)target;
				} else {
					System.arraycopy(actionTable, 0, out, 0, 6);
				}
			}
			System.arraycopy(out, 0, actionTable, 0, 6);
			int status1;
			if ((status1 = sendPacket(out)) != 0) {
				return status1;
			}
		}
		return 0;
	}

	private static int receiveWithTimeout(byte[] buffer, long timeout) {
		if (Callback.connected) {
			while (receivedData == null) {
				synchronized (lockB) {
					try {
						lockB.wait(timeout);
					} catch (InterruptedException e) {
					}
				}
				if (!Callback.connected) {
					errorText = Callback.failureText;
					return 3;
				}
				if (receivedData == null) {
					errorText = null;
					return 7;
				}
			}
			synchronized (lockA) {
				System.arraycopy(receivedData, 0, buffer, 0, minInt(receivedData.length, buffer.length));
				receivedData = null;
			}
			return 0;
		}
		errorText = Callback.failureText;
		return 3;
	}

	private static int sendPacket(byte[] bs) {
		try {
			Callback.channel.send(bs);
			return 0;
		} catch (IOException e) {
			errorText = e.toString();
			return 3;
		}
	}

	private static String errorMessage(int i) {
		int index;
		switch (i) {
		case 0:
			index = 0;
			break;
		case 1:
			index = 1;
			break;
		case 2:
			index = 2;
			break;
		case 3:
			index = 5;
			break;
		case 4:
			index = 3;
			break;
		case 5:
			index = 4;
			break;
		case 8:
			index = 6;
			break;
		default:
			index = 7;
		}
		int textIndex = index;
		String text = strings[textIndex];
		if (errorText != null) {
			text = formatMessage(text, errorText);
		}
		return text;
	}

	private static void closeConnection() {
		try {
			releaseBluetooth();
			((Connection)Callback.channel).close();
		} catch (Exception e) {
		}
		connectionCount = 0;
	}

	private static void disconnectAndShow() {
		closeConnection();
		if (mode2 == 0) {
			queueScreen(29, 301, 1);
			return;
		}
		queueScreen(29, 219, 1);
	}

	private static int readInt2(byte[] bs, int index) {
		return 0 + ((bs[2] & 0xff) << 24) + ((bs[3] & 0xff) << 16) + ((bs[4] & 0xff) << 8) + (bs[5] & 0xff);
	}

	private static void writeInt2(int value, byte[] bs, int offset) {
		bs[2] = (byte)(value >> 24);
		bs[3] = (byte)(value >> 16 & 0xff);
		bs[4] = (byte)(value >> 8 & 0xff);
		bs[5] = (byte)(value & 0xff);
	}

	public static void startHosting() {
		connectionCount = 5;
		if (hostMode) {
			showMenu(1);
			return;
		}
		showMenu(2);
	}

	public static void showErrorCode(int i) {
		if (i == 8) {
			queueScreen(29, 301, 1);
			return;
		}
		pendingText = errorMessage(i);
		queueScreen(29, 304, 1);
	}

	public static void showConnecting() {
		queueScreen(29, 310, 1);
	}

	public static void showFailure(int i) {
		if (i == 8) {
			queueScreen(29, 301, 1);
			return;
		}
		pendingText = errorMessage(i);
		queueScreen(29, 304, 1);
	}

	public static void showWaiting() {
		queueScreen(29, 307, 1);
	}

	public static void showDisconnect(int i) {
		if (i == 8) {
			queueScreen(29, 301, 1);
			return;
		}
		pendingText = errorMessage(i);
		queueScreen(29, 304, 1);
	}

	public static int initBluetooth() {
		final String NAME = ";name=";
		final String ID = "SOF";
		final String PORT = "btl2cap://localhost:177c33e0635411dbbd130800200c9a66";
		final String PARAMS = ";ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false";
		final String SERVICE_NAME = PORT + PARAMS + NAME + ID;

		LocalDevice localDevice;
		try {
			notifyCount = (localDevice = LocalDevice.getLocalDevice()).getDiscoverable();
			if (!localDevice.setDiscoverable(10390323) && localDevice.getDiscoverable() != 10390323 &&
					localDevice.getDiscoverable() != 0) {
				errorText = new StringBuffer()
						.append("javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x")
						.append(Integer.toString(localDevice.getDiscoverable(), 16)).toString();
				return 3;
			}
		} catch (BluetoothStateException e) {
			errorText = e.toString();
			return 1;
		}
		try {
			notifier = (L2CAPConnectionNotifier)Connector.open(SERVICE_NAME);
		} catch (SecurityException e) {
			errorText = e.toString();
			return 2;
		} catch (IOException e) {
			errorText = new StringBuffer().append("Connector.open: ").append(e.toString()).toString();
			return 3;
		}
		localDevice.getRecord(notifier).setAttributeValue(8, new DataElement(8, 255L));
		return acceptConnection();
	}

	public static int acceptConnection() {
		try {
			L2CAPConnection connection = notifier.acceptAndOpen();
			callback = new Callback(connection);
			new Thread(callback).start();
			errorText = null;
			return 0;
		} catch (BluetoothStateException e) {
			errorText = new StringBuffer().append("acceptAndOpen: ").append(e.toString()).toString();
			return 2;
		} catch (IOException e) {
			errorText = e.toString();
			return 3;
		}
	}

	private static void releaseBluetooth() {
		try {
			if (notifier != null) {
				((Connection)notifier).close();
			}
			LocalDevice.getLocalDevice().setDiscoverable(notifyCount);
		} catch (Exception e) {
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
