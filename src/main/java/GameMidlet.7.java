/*
 * Holds the whole game's state in static fields and provides the helpers that act on it. Sprites
 * live in a growable slot array (objects) beside a small player array (localPeers), and the
 * helpers search, hit, spawn and depth-sort them. loadResource builds a level one numbered step
 * per call. Step 0 reads the map header that steps 1 and 4 depend on, and step 7 needs actorPanels
 * from createSprites. resetLevel frees what those steps loaded. Camera, sound selection, input
 * decoding and particle placement share the same fields, so their call order matters.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private static int frameCounter;
	private static final int[] frameSizes;

	private static final int[] lineHeights;
	private static int itemCount;

	public static int mode;
	private static int mode2;

	private static int lastKeyState;
	private static int counter;
	private static int pendingFlag;

	public static int maxScroll;
	private static int blinkIndex;
	private static Random random;
	private static final int[] constants;
	private static int frameTick;
	private static byte[] bufferA;

	private static int[] bandColors;

	private static byte[] bandTable;

	private static byte[][] bandSeq;
	private static int leftKeyCount;

	private static int playerSlot;
	private static boolean autoPlay;

	/**
	 * Player array; step 7 of loadResource points it at actorPanels, and sortSprites needs at
	 * least one entry in it.
	 */
	public static Creature[] localPeers;
	/**
	 * Slot array with null holes; addSprite fills the first hole or doubles the array, and step 7
	 * resets it to 10 empty slots.
	 */
	private static Creature[] objects;
	/**
	 * Reusable draw buffer that only grows; entries at or past panelCount are left over from
	 * earlier frames.
	 */
	private static Creature[] sortedSprites;
	private static int panelCount;
	private static String[] menuItems;
	/**
	 * Ring of 256 event codes; colorIndex is the next write slot, and eventWait is its distance
	 * from colorCount as computed by wrapIndex.
	 */
	private static int[] eventQueue;
	private static int colorCount;
	private static int colorIndex;
	private static int elapsedTime;
	private static int eventWait;
	public static Creature activePanel;
	private static int lastPanelIndex;
	private static boolean focusFlag;
	private static boolean activeFlag;

	private static int camY;

	private static int camX;
	private static int cameraTargetX;
	private static int cameraTargetY;
	/**
	 * Horizontal view origin in scaled units, computed by updateCamera and used by initTableEntry;
	 * sampleRate is its vertical counterpart.
	 */
	private static int musicChannel;
	private static int sampleRate;
	public static int mapOffsetX;
	public static int highScore;
	private static int mapWidth;
	private static int mapHeight;
	private static int playerHealth;
	private static int playerMana;
	private static int playerSpeed;
	private static byte[] sceneData;
	private static int levelIndex;
	private static int frameOffset;
	private static byte[] dataA;
	/**
	 * One byte per map cell, read by step 0; decodeTiles consumes it and sets it to null.
	 */
	private static byte[] mapTiles;
	private static byte[] dataB;
	private static byte[][] dataBlocks;
	private static int backdropId;
	private static int backdropLength;
	private static byte[] backdropRows;
	/**
	 * Indexed by the action kind passed to interactSprite; the value is the largest vertical gap
	 * at which collideSprites still tests boxes.
	 */
	private static int[] collisionTable;
	private static int panelCursor;
	private static Creature focusSprite;
	private static int focusTimer;
	private static int focusOffset;
	/**
	 * particleX, particleY and particleKinds are parallel arrays indexed by entry number and
	 * filled by initTableEntry.
	 */
	private static final short[] particleX;
	private static final short[] particleY;
	private static final byte[] particleKinds;
	private static int effectsOn2;
	private static int[] colorTable2;

	public static Random gameRandom;
	private static Creature[] actorPanels;
	private static int activeSide;

	private static boolean gameOver;
	public static int actorScore;

	private static String[] actorNames;

	private static int actorLevel;
	private static int actorLives;

	public static int actorRank;
	private static int actorSpeed;
	private static int actorHealth;
	private static int actorEnergy;
	private static int actorAngle;
	private static int actorDistance;
	private static int actorDelay;

	private static int actorRepeat;
	private static int actorFrame;
	private static int actorSequence;

	private static byte[] actorData;

	private static int actorCount;

	private static int actorSlot;
	private static int actorBonus;
	private static int actorCooldown;

	private static byte[] actionTable;

	private static boolean ready;

	// Builds the draw list: players first, then visible objects, sorted by y.
	private static void sortSprites() {
		// Room for every player and every object slot; the buffer is reallocated only when too
		// small.
		int l = objects.length + localPeers.length;
		if (sortedSprites == null || sortedSprites.length < l) {
			sortedSprites = new Creature[l];
		}

		Creature arr1[] = objects;
		Creature arr2[] = sortedSprites;

		// Only indices 0 and 1 are copied, while panelCount counts every player, so localPeers is
		// expected to hold one or two entries.
		arr2[0] = localPeers[0];
		if (localPeers.length > 1) {
			arr2[1] = localPeers[1];
		}
		panelCount = localPeers.length;

		// Objects are scanned from the end, and only non-null ones whose isOutOfView returns true
		// are appended.
		int k = arr1.length;
		while (--k >= 0) {
			Creature selfObj;
			if ((selfObj = arr1[k]) != null && selfObj.isOutOfView()) {
				arr2[panelCount++] = selfObj;
			}
		}

		// Selection sort from the top down: the smallest posY among 0..i is swapped into i,
		// leaving the list in decreasing posY. Example: posY 5, 9, 2 becomes 9, 5, 2.
		for (int i = panelCount; --i >= 1;) {
			int l1 = i;
			for (int j1 = i; --j1 >= 0;) {
				if (arr2[j1].posY < arr2[l1].posY) {
					l1 = j1;
				}
			}

			Creature selfObj1 = arr2[l1];
			arr2[l1] = arr2[i];
			arr2[i] = selfObj1;
		}

	}

	public static void addSprite(Creature selfObj) {
		int l = 0;
		for (; l < objects.length; l++) {
			if (objects[l] == null) {
				break;
			}
		}

		// No hole was found, so the array doubles; with 10 full slots the new array has 20 and the
		// sprite goes into slot 10.
		if (l >= objects.length) {
			Creature arr1[] = objects;
			Creature arr3[] = new Creature[2 * objects.length];
			System.arraycopy(arr1, 0, arr3, 0, Math.min(arr1.length, arr3.length));
			objects = arr3;
		}
		objects[l] = selfObj;
	}

	public static void removeSprite(Creature selfObj) {
		// The flag-64 count drops before the search, even when the object is not in the array.
		if (selfObj.hasFlag(64)) {
			decrementPending();
		}
		// Only the first match from the end is cleared, and the hole it leaves is reused by
		// addSprite.
		for (int k = objects.length; --k >= 0;) {
			if (objects[k] != null && objects[k] == selfObj) {
				objects[k] = null;
				break;
			}
		}

	}

	public static Creature findSprite(Creature selfObj, int i, int j, int k) {
		// Uses a default search box of 192 horizontally and 51 vertically.
		return findSpriteInArea(selfObj, i, j, k, 192, 51);
	}

	public static Creature findSpriteInArea(Creature selfObj, int i, int j, int k, int l, int i1) {
		// Players are tested only when bit 1 of mask k is set, objects when their mode shares a
		// bit with k. Every candidate must have flag 8, must differ from selfObj and must lie
		// strictly inside the box. Players win in index order, then objects from the end; null
		// means no match.
		for (int j1 = 0; j1 < localPeers.length; j1++) {
			if ((k & 1) != 0 && localPeers[j1] != selfObj && localPeers[j1].hasFlag(8)
					&& Math.abs(i - localPeers[j1].posX) < l
					&& Math.abs(j - localPeers[j1].posY) < i1) {
				return localPeers[j1];
			}
		}

		int k1 = objects.length;
		do {
			if (--k1 < 0) {
				break;
			}
			Creature selfObj1;
			if ((selfObj1 = objects[k1]) != null
					&& (selfObj1.mode & k) != 0
					&& selfObj1 != selfObj
					&& selfObj1.hasFlag(8)
					&& Math.abs(i - selfObj1.posX) < l
					&& Math.abs(j - selfObj1.posY) < i1) {
				return selfObj1;
			}
		} while (true);
		return null;
	}

	/**
	 * Uses a fixed 512 by 128 box and stamps targetIndex on each matching mode-2 object. The count
	 * of stamped objects is returned.
	 */
	public static int markSpritesInRange(int i, int j, int k, int l, int i1) {
		int j1 = 0;
		int k1 = objects.length;
		do {
			if (--k1 < 0) {
				break;
			}
			Creature selfObj;
			if ((selfObj = objects[k1]) != null
					&& (selfObj.mode & 2) != 0
					&& selfObj.hasFlag(8)
					&& Math.abs(i - selfObj.posX) < 512
					&& Math.abs(j - selfObj.posY) < 128) {
				selfObj.targetIndex = i1;
				j1++;
			}
		} while (true);
		return j1;
	}

	/**
	 * Every mode-2 object with flag 8 gets think(selfObj, 1, 1), at any distance.
	 */
	public static void hitNearbySprites(Creature selfObj) {
		int i = objects.length;
		do {
			if (--i < 0) {
				break;
			}
			Creature selfObj1;
			if ((selfObj1 = objects[i]) != null
					&& (selfObj1.mode & 2) != 0
					&& selfObj1.hasFlag(8)) {
				selfObj1.think(selfObj, 1, 1);
			}
		} while (true);
	}

	public static void spawnSplashSprites(Creature selfObj) {
		int i = objects.length;
		do {
			if (--i < 0) {
				break;
			}
			Creature selfObj1;
			if ((selfObj1 = objects[i]) != null
					&& (selfObj1.mode & 2) != 0
					&& selfObj1.hasFlag(8)) {
				// Each matching object is hit and gets a new Creature launched one unit below it,
				// offset by its facing sign.
				selfObj1.think(selfObj, 0, 1);
				Creature selfObj2;
				(selfObj2 = new Creature()).launch(selfObj, 2, selfObj1.posX
						+ selfObj1.getFacingSign(), 0, selfObj1.posY + 1,
						selfObj.isFacingLeft());
				// objects is read again on each pass, so an array enlarged by addSprite is the one
				// scanned next.
				addSprite(selfObj2);
			}
		} while (true);
	}

	public static void spawnSplashOnPlayers(Creature selfObj) {
		int i = localPeers.length;
		do {
			if (--i < 0) {
				break;
			}
			Creature selfObj1;
			if ((selfObj1 = localPeers[i]) != null && selfObj1.hasFlag(8)) {
				selfObj1.think(selfObj, 0, 1);
				Creature selfObj2;
				(selfObj2 = new Creature())
						.launch(selfObj, 2,
								selfObj1.posX + selfObj1.getFacingSign(), 0,
								selfObj1.posY + 1, selfObj.isFacingLeft());
				addSprite(selfObj2);
			}
		} while (true);
	}

	// Appends to the 256-entry circular event queue.
	private static void pushEvent(int i) {
		eventQueue[colorIndex] = i;
		// The write slot wraps modulo 256, so slot 255 is followed by slot 0.
		colorIndex = (colorIndex + 1) % 256;
		elapsedTime = 0;
		eventWait = wrapIndex(colorIndex - colorCount, 0, 256);
		frameCounter = 1;
	}

	private static void setTextLines(String s) {
		if (s == null) {
			menuItems = null;
			return;
		} else {
			// The text is wrapped to width 192 in the font from loadFont(155), then split on
			// newlines; null clears menuItems.
			menuItems = splitString(wrapLines(s, loadFont(155), 192), '\n');
			return;
		}
	}

	private static void queueInitEvents() {
		pushEvent(0x8000a);
		pushEvent(0x8000b);
		pushEvent(0x200bb);
		blinkIndex = 0;
		pushEvent(0x90000);
	}

	private static void resetLevel() {
		// Clears the selection first, so a looping selection sound stops before any resources are
		// released.
		setSelectedSprite(-1);
		releaseSound(188 + itemCount);
		// dataA is set only by decodeTiles, so its presence shows the level tiles and their images
		// were loaded.
		if (dataA != null) {
			dataA = null;
			mapTiles = null;
			dataB = null;
			dataBlocks = null;
			// frameOffset is at least 23, so these indices are at least 3 and 28.
			lineHeights[frameOffset - 20 + 0] = 0;
			releaseImage(lineHeights[frameOffset - 20 + 25]);
			releaseImage(4 + backdropId);
		}
		activePanel = null;
		releaseImage(12);
		releaseImage(13);
		releaseImage(14);
		releaseImage(15);
		releaseImage(16);
		releaseImage(17);
		releaseImage(18);
		bufferA = null;
		bandColors = null;
		bandTable = null;
		bandSeq = null;
		// Frees five-entry ranges: short tables 112–116, frame sets 150–154, sheets 73–77, 62–66
		// and 66–70.
		for (int i = 0; i < 5; i++) {
			unloadShortTable(i + 112);
			unloadFrameSet(i + 150);
			unloadSpriteSheet(i + 73);
			unloadSpriteSheet(i + 62);
			unloadSpriteSheet(i + 66);
		}

		unloadShortTable(117);
		unloadShortTable(118);
		unloadShortTable(119);
		unloadShortTable(121);
		unloadSpriteSheet(29);
		if (sceneData != null) {
			boolean flag = false;
			// Each scene byte chooses what to free. Values below 60 fold by 30, so 35 and 5 both
			// free table 91 and frame set 129. Values 60–69 free sheet 73, and 70–79 free sheet 78
			// onward, with 73 also freeing table 120. Values 80–89 free table 110 onward and frame
			// set 148 onward, then set flag; values 90 and up are ignored.
			for (int j = 0; j < sceneData.length; j++) {
				int k;
				if ((k = sceneData[j]) < 60) {
					unloadShortTable((k >= 30 ? k - 30 : k) + 86);
					unloadFrameSet((k >= 30 ? k - 30 : k) + 124);
					continue;
				}
				if (k < 70) {
					unloadSpriteSheet(73);
					continue;
				}
				if (k < 80) {
					unloadSpriteSheet((k -= 70) + 78);
					if (k == 3) {
						unloadShortTable(120);
					}
					continue;
				}
				if (k < 90) {
					unloadShortTable((k -= 80) + 110);
					unloadFrameSet(k + 148);
					flag = true;
				}
			}

			// Table 87 and frame set 125 are shared by all 80–89 entries, so they are freed once,
			// after the loop.
			if (flag) {
				unloadShortTable(87);
				unloadFrameSet(125);
			}
		}
	}

	// Image 16 is a strip of 9 equally wide cells.
	private static void drawHudItem(Graphics g, int i, int j, int k) {
		int image;
		// With an image 180 wide each cell is 20 wide, so cell 2 is taken from x 40 and drawn at x
		// j, y 69.
		int l = getImageWidth(image = ensureImageLoaded(16)) / 9;
		drawImageRegion(image, g, i * l, 0, l, getImageHeight(image), j, 69, 3);
	}

	private static void handlePause(boolean flag) {
		// On pause every sound stops and the active state comes from leftKeyCount. On resume it is
		// reapplied only when mode2 is 1, using playerSlot.
		if (flag) {
			stopAllSounds();
			applyFocusState(false, leftKeyCount == 1);
		} else if (mode2 == 1) {
			applyFocusState(false, playerSlot == 1);
		}
	}

	private static void applyFocusState(boolean flag, boolean flag1) {
		focusFlag = false;
		// activeFlag alone decides whether updateSelection starts or stops the selection's looping
		// sound.
		activeFlag = flag1;
		updateSelection();
	}

	public static void updateSelection() {
		// Does nothing while no selection is set (-1). A loop count of -1 is passed when starting
		// the sound.
		if (lastPanelIndex != -1 && activeFlag) {
			playSound(loadSound(lastPanelIndex), -1);
		} else if (lastPanelIndex != -1) {
			stopSound(loadSound(lastPanelIndex));
		}
	}

	public static void tickTimer() {
		if (autoPlay) {
			vibrate(100);
		}
	}

	private static void setSelectedSprite(int index) {
		// Stops the old sound only when the selection really changes. Setting the same index again
		// never restarts it.
		if (lastPanelIndex != -1 && index != lastPanelIndex) {
			stopSound(loadSound(lastPanelIndex));
		}
		if (lastPanelIndex != index) {
			lastPanelIndex = index;
			if (index != -1 && activeFlag) {
				playSound(loadSound(lastPanelIndex), -1);
			}
		}
	}

	public static int blendColor(int i, int j, int k) {
		// Alpha is kept from i, and red, green and blue are each passed through interpolate with
		// k.
		return i & 0xff000000
				| interpolate(i >> 16 & 0xff, j >> 16 & 0xff, k) << 16
				| interpolate(i >> 8 & 0xff, j >> 8 & 0xff, k) << 8
				| interpolate(i & 0xff, j & 0xff, k);
	}

	private static void updateCamera(int i, int j) {
		camX = i;
		camY = j;

		// Scale is 24 per 256 units, so camX 2560 gives 240, and minus half the 240-wide view
		// gives 120. clampInt bounds this by the scaled actorHealth and actorHealth + maxScroll.
		musicChannel = clampInt(scaleX(camX) - 120, scaleX(actorHealth),
				scaleX(actorHealth + maxScroll) - 240);

		// mapHeight is in cells of 24 after decodeTiles, so 20 rows give an upper bound of 260.
		sampleRate = clampInt(scaleY(camY) - 220, 0, mapHeight * 24 - 220);

	}

	private static void centerCamera(boolean flag) {
		int i = (actorPanels[activeSide]).posX;
		// Adds half of the gap between the two header values; with 100 and 300 the target sits 100
		// below the player.
		int j = (actorPanels[activeSide]).posY
				+ (mapOffsetX - highScore) / 2;
		cameraTargetX = i;
		cameraTargetY = j;
		if (flag) {
			updateCamera(i, j);
		}
	}

	private static void loadResource(int i) {
		// Each call runs one step. Any exception is caught here, so a failed step returns quietly
		// with fields partly set.
		try {
			switch (i) {
				case 6 : // '\006'
					loadSound(188 + itemCount);
					break;

				case 5 : // '\005'
					ensureImageLoaded(4 + backdropId);
					cachePixels(ensureImageLoaded(4 + backdropId), 1095911234);
					break;

				case 2 : // '\002'
					DataInputStream datainputstream;
					// Layout: u16 length, that many scene bytes, u16 actorCount, one skipped byte,
					// u16 length, then actor bytes.
					sceneData = new byte[(datainputstream = new DataInputStream(
							openResource(168 + levelIndex)))
							.readUnsignedShort()];
					datainputstream.readFully(sceneData);
					actorCount = datainputstream.readUnsignedShort();
					datainputstream.readUnsignedByte();
					actorData = new byte[datainputstream
							.readUnsignedShort()];
					datainputstream.readFully(actorData);
					datainputstream.close();
					break;

				case 3 : // '\003'
					DataInputStream datainputstream1;
					// A single unsigned byte gives the row count, so at most 255 rows.
					backdropRows = new byte[backdropLength = (datainputstream1 = new DataInputStream(
							openResource(182 + backdropId)))
							.readUnsignedByte()];
					datainputstream1.readFully(backdropRows);
					datainputstream1.close();
					break;

				case 1 : // '\001'
					DataInputStream datainputstream3;
					// Step 0 must run first, since decodeTiles reads mapWidth, mapHeight and
					// mapTiles, and playerHealth chooses the resource.
					decodeTiles(datainputstream3 = new DataInputStream(
							openResource(180 + playerHealth)));
					datainputstream3.close();
					break;

				case 4 : // '\004'
					DataInputStream datainputstream2;
					loadTileGroups(datainputstream2 = new DataInputStream(
							openResource(185 + playerHealth)));
					datainputstream2.close();
					break;

				case 0 : // '\0'
					DataInputStream datainputstream4;
					// Header: width, height, set number, signed backdropId, two u16 values,
					// itemCount, effectsOn2, then width × height tile bytes.
					mapWidth = (datainputstream4 = new DataInputStream(
							openResource(156 + levelIndex)))
							.readUnsignedByte();
					mapHeight = datainputstream4.readUnsignedByte();
					playerHealth = datainputstream4
							.readUnsignedByte();
					backdropId = datainputstream4.readByte();
					highScore = datainputstream4.readUnsignedShort();
					mapOffsetX = datainputstream4.readUnsignedShort();
					itemCount = datainputstream4.readUnsignedByte();
					effectsOn2 = datainputstream4.readUnsignedByte();
					mapTiles = new byte[mapWidth * mapHeight];
					datainputstream4.readFully(mapTiles);
					datainputstream4.close();
					break;

				case 7 : // '\007'
					// A fixed seed makes every level start replay the same gameRandom sequence.
					gameRandom.setSeed(0L);
					if (mode == 0) {
						(actorPanels[activeSide]).init(512,
								(highScore + mapOffsetX) / 2);
					} else {
						(actorPanels[0]).init(512, highScore);
						(actorPanels[1]).init(512, mapOffsetX);
					}
					gameOver = false;
					actorScore = 1;
					actorNames = null;
					actorLevel = 0;
					actorLives = 0;
					actorRank = 0;
					actorHealth = 0;
					setViewSize(10, 10);
					resetTimers();
					actorRepeat = 0;
					actorFrame = 0;
					actorSequence = 0;
					actorSlot = 0;
					actorBonus = 0;
					actorCooldown = -1;
					actionTable[1] = -1;
					ready = true;
					// All earlier sprites are dropped, and sortedSprites is cleared so the next
					// sort reallocates it.
					objects = new Creature[10];
					sortedSprites = null;
					panelCount = 0;
					localPeers = actorPanels;
					focusTimer = 0;
					focusSprite = actorPanels[activeSide];
					focusOffset = 0;
					break;
			}
		} catch (Exception exception) {
		}
	}

	// Expands the tile index map into per-cell data; afterwards the map size is in cells.
	private static void decodeTiles(DataInputStream datainputstream) throws IOException {
		// Header: tile count, tile width, tile height, then a byte that becomes frameOffset after
		// adding 23.
		int i = datainputstream.readUnsignedByte();
		playerMana = datainputstream.readUnsignedByte();
		playerSpeed = datainputstream.readUnsignedByte();
		frameOffset = 23 + datainputstream.readUnsignedByte();
		byte abyte0[];
		datainputstream.readFully(abyte0 = new byte[i * playerMana * playerSpeed]);
		int j = mapWidth * mapHeight;
		dataA = new byte[j * (playerMana * playerSpeed)];
		for (int k = 0; k < j; k++) {
			int l;
			// Tile number 0 leaves the cell as zeros. Tile n reads the source bytes ending at n ×
			// w × h, because i1 is decremented before use.
			if ((l = mapTiles[k] & 0xff) > 0) {
				int i1 = l * (playerMana * playerSpeed);
				int j1;
				// Start of the cell in the expanded map. With mapWidth 10 and 2×2 tiles, cell 13
				// (row 1, column 3) starts at 4 × 10 + 6 = 46, and its rows are 20 apart.
				int k1 = (j1 = k / mapWidth * (playerMana * playerSpeed))
						* mapWidth + k % mapWidth
						* playerMana;
				// Copying backward from both ends keeps the tile's row-major order.
				for (int l1 = playerSpeed; --l1 >= 0;) {
					for (int i2 = playerMana; --i2 >= 0;) {
						dataA[k1 + i2 + l1 * mapWidth * playerMana] = abyte0[--i1];
					}

				}

			}
		}

		// The size is now in pixels and mapTiles is gone, so a second decode needs step 0 again.
		mapWidth *= playerMana;
		mapHeight *= playerSpeed;
		mapTiles = null;
	}

	private static void loadTileGroups(DataInputStream datainputstream) throws IOException {
		int i = datainputstream.readUnsignedByte();
		// Three bytes per group; the first of each triple is the length of that group's block.
		datainputstream.readFully(dataB = new byte[i * 3]);
		dataBlocks = new byte[i][];
		for (int j = 0; j < i; j++) {
			datainputstream
					.readFully(dataBlocks[j] = new byte[dataB[j * 3]]);
		}

	}

	public static int scaleX(int i) {
		// Multiplies by 24 and shifts right by 8, so 512 becomes 48.
		return i * 24 >> 8;
	}

	public static int scaleY(int i) {
		return i * 24 >> 8;
	}

	// Returns 0 for no hit, 1 for a hit, 2 for a hit on the alternate box.
	private static int collideSprites(Creature selfObj,
			Creature selfObj1, int i, boolean flag) {
		if (selfObj == selfObj1) {
			return 0;
		}
		int x0 = selfObj.posX;
		int y0 = selfObj.posY;
		int x1 = selfObj1.posX;
		int y1 = selfObj1.posY;
		// A vertical gap above i means no hit, without reading the boxes.
		if (Math.abs(y0 - y1) > i) {
			return 0;
		}

		if (!selfObj1.hasFlag(2)) {
			return 0;
		}

		int ai[] = selfObj.hitBox;
		int ai1[] = selfObj1.hitBox;
		// hitBox holds two four-value boxes. The attacker always uses values 4–7; the target uses
		// 0–3, or 4–7 when flag is set. Only x is offset by position.
		int k = flag ? 4 : 0;
		// An attacker box with zero width or height never hits.
		if (ai[6] != 0 && ai[7] != 0) {
			int l = x0 + ai[4];
			int i1 = ai[5];
			int j1 = ai[6];
			int k1 = ai[7];
			int l1 = x1 + ai1[k++];
			int i2 = ai1[k++];
			int j2 = ai1[k++];
			int k2 = ai1[k++];
			return inRange(l, l + j1, l1, l1 + j2)
					&& inRange(i1, i1 + k1, i2, i2 + k2) ? ((flag ? 2 : 1)) : 0;
		} else {
			return 0;
		}
	}

	public static boolean interactSprite(Creature selfObj,
			int i, int j) {
		// idleTimer works as an attack id, assigned once from panelCursor. Each touched target
		// stores it in extraCounter, so one attack touches a target only once.
		int k = selfObj.idleTimer;
		int l = collisionTable[i];
		if (k == 0) {
			selfObj.idleTimer = k = ++panelCursor;
		}
		boolean flag = false;
		int k1;
		// Modes 1 and 32 test objects, modes 2 and 64 test players; any other mode returns false.
		boolean flag1 = (k1 = selfObj.mode) == 1;
		boolean flag2 = k1 == 64;
		if (flag1 || k1 == 32) {
			Creature arr1[] = objects;
			Creature selfObj2 = null;
			int i1 = arr1.length;
			do {
				if (--i1 < 0) {
					break;
				}
				Creature selfObj1;
				if ((selfObj1 = arr1[i1]) != null
						&& selfObj1.hasFlag(8)
						&& selfObj1.extraCounter != k) {
					int l1;
					if ((l1 = collideSprites(selfObj, selfObj1, l, false)) != 0) {
						// A result of 2 marks the target as touched but neither calls think nor
						// sets the return value.
						if (l1 == 1) {
							if (selfObj1.mode == 2) {
								selfObj2 = selfObj1;
							}
							selfObj1.think(selfObj, i, j);
							flag = true;
						}
						selfObj1.extraCounter = k;
						if (!flag1) {
							selfObj.onHitBy(selfObj1);
						}
					}
				}
			} while (true);
			if (flag && flag1) {
				selfObj.markCooldown();
			}
			// The last mode-2 object found, which is the lowest index, becomes activePanel when
			// the attacker is the active player. For mode 32 the attacker's owner is checked
			// instead.
			if (selfObj2 != null) {
				if (!flag1) {
					selfObj = selfObj.owner;
				}
				if (selfObj == (actorPanels[activeSide])) {
					activePanel = selfObj2;
				}
			}
		} else if (k1 == 2 || flag2) {
			Creature arr2[] = localPeers;
			int j1 = arr2.length;
			do {
				if (--j1 < 0) {
					break;
				}
				Creature selfObj3 = arr2[j1];
				// The facing test chooses whether the player is tested with its alternate box.
				boolean flag3 = selfObj3.isOpposingFacing(selfObj);
				if (selfObj3 != null
						&& selfObj3.hasFlag(8)
						&& selfObj3.extraCounter != k) {
					int i2;
					if ((i2 = collideSprites(selfObj, selfObj3, l, flag3)) != 0) {
						if (i2 == 1) {
							selfObj3.think(selfObj, i, j);
							flag = true;
						}
						selfObj3.extraCounter = k;
						if (flag2) {
							selfObj.onHitBy(selfObj3);
						}
					}
				}
			} while (true);
		}
		return flag;
	}

	private static int selectActionState() {
		int i = -1;
		// Bit 0x100 runs a hold sequence. The first press starts counting, and each call while it
		// is held adds one. After more than four such calls, with charge and no stun, the result
		// is 11; release gives 12 if stunned, else 8.
		if (focusOffset == 0) {
			if ((focusTimer & 0x100) != 0) {
				focusOffset++;
			}
		} else if ((GameScreen.keyState & 0x100) != 0) {
			focusOffset++;
			if (focusSprite.hasCharge()
					&& focusOffset > 4
					&& !focusSprite.isStunned()) {
				i = 11;
			}
		} else {
			i = focusSprite.isStunned() ? 12 : 8;
			focusOffset = 0;
		}
		if (i == -1) {
			// Timer bits give 9 or 10, then key bits in fixed priority order give 0–7. focusTimer
			// is cleared, so each bit counts once.
			if ((focusTimer & 0x200) != 0) {
				i = 9;
			} else if ((focusTimer & 0x400) != 0) {
				i = 10;
			}
		}
		if (i == -1) {
			if ((GameScreen.keyState & 8) != 0) {
				i = 1;
			} else if ((GameScreen.keyState & 4) != 0) {
				i = 0;
			} else if ((GameScreen.keyState & 1) != 0) {
				i = 2;
			} else if ((GameScreen.keyState & 2) != 0) {
				i = 3;
			} else if ((GameScreen.keyState & 0x10) != 0) {
				i = 4;
			} else if ((GameScreen.keyState & 0x20) != 0) {
				i = 5;
			} else if ((GameScreen.keyState & 0x40) != 0) {
				i = 6;
			} else if ((GameScreen.keyState & 0x80) != 0) {
				i = 7;
			}
		}
		focusTimer = 0;
		return i;
	}

	private static void initTableEntry(int i, byte byte0) {
		// Blocks of 23 entries alternate between a left and right half 144 wide, and every 46
		// entries move down one band of 134. Entry 30 goes to the right half of the top band.
		particleX[i] = (short) (musicChannel
				- 24
				+ 144 * (i / 23 % 2)
				+ randomRange(random, 0, 144));
		particleY[i] = (short) (sampleRate
				- 24
				+ 134 * (i / 46) + randomRange(random, 0, 134));
		particleKinds[i] = byte0;
	}

	private static void createSprites() {
		// Only mode 2 makes index 1 the active side.
		activeSide = mode == 2 ? 1 : 0;
		if (mode == 0) {
			(actorPanels = new Creature[1])[activeSide] = new Creature();
			(actorPanels[activeSide]).setPlayerKind(pendingFlag);
			(actorPanels[activeSide]).syncClock(colorTable2[counter]);
		} else {
			actorPanels = new Creature[2];
			actorPanels[0] = new Creature();
			actorPanels[1] = new Creature();
			// In mode 2 the kinds are swapped, so the active side still gets pendingFlag. 1 -
			// pendingFlag gives the other kind when pendingFlag is 0 or 1.
			if (mode == 1) {
				(actorPanels[0]).setPlayerKind(pendingFlag);
				(actorPanels[1])
						.setPlayerKind(1 - pendingFlag);
			} else {
				(actorPanels[0])
						.setPlayerKind(1 - pendingFlag);
				(actorPanels[1]).setPlayerKind(pendingFlag);
			}
			(actorPanels[0]).syncClock(colorTable2[counter]);
			(actorPanels[1]).syncClock(colorTable2[counter]);
		}
	}

	public static void applySpriteValue(Creature selfObj, int i) {
		// Every player gets i, and the matching player also gets i / 10, so 50 gives 50 and 55.
		for (int j = actorPanels.length; --j >= 0;) {
			actorPanels[j].addClock(i);
			if (actorPanels[j] == selfObj) {
				actorPanels[j].addClock(i / 10);
			}
		}

	}

	public static int getCounter() {
		// Together with getDisplayCounter, returns the bounds updateCamera clamps the horizontal
		// origin to.
		return actorHealth;
	}

	public static int getDisplayCounter() {
		return actorHealth + maxScroll;
	}

	private static void resetStatusText() {
		actorScore = 0;
		queueScreen(29, 204, 2);
	}

	public static void decrementPending() {
		// Called by removeSprite for each flag-64 object.
		actorRepeat--;
	}

	private static void setViewSize(int i, int j) {
		actorDistance = i;
		actorDelay = j;
	}

	private static void resetTimers() {
		actorSpeed = 0;
		actorEnergy = 6;
		actorAngle = 36;
	}

	private static void setModeTwo() {
		actorSpeed = 2;
		actorFrame = 12;
	}
}
