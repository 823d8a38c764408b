/*
 * Runs the game's screens and gameplay from a table of slots, where each slot's kind in slotKinds
 * picks its behaviour: kind 1 is live gameplay, 2 a page with an optional child slot and two link
 * commands, 3 a paged and scrollable text view, 4 a scrolling list, and 5 a two-entry carousel.
 * handleKey, handlePress and updateState all switch on that kind, and pages pass input to their
 * child before using their own links, which reach handleCommand with the slot's menu id. Text,
 * list and carousel state sit in single static fields, so each kind keeps one active instance at a
 * time. Gameplay steps a byte-coded level script that spawns objects as the camera moves and
 * releases enemies in waves. Localized strings come from packed resources, and settings are kept
 * in a RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {
    /**
     * Stays null until loadStrings succeeds; level-end messages read entries 125 to 136.
     */
    private static String[] strings = null;

    /**
     * When zero, the focus sprite takes its command from selectActionState each step; when above
     * zero, both players take commands from localInput and remoteInput.
     */
    public static int mode;

    /**
     * Counts completed levels; reaching 12 ends the run and clears resumeLevel.
     */
    private static int levelIndex;

    public static int viewWidth;

    private static int bestLevel;

    private static int resumeLevel;

    /**
     * Gameplay steps run only while this is zero.
     */
    private static int updateDelay;

    private static int blinkIndex;

    private static Random random;

    public static int countdown;

    private static final int[] constants;

    private static final int[] slotKinds;

    private static int[] menuIds;

    /**
     * Each slot has two link commands, indexed by the press value passed to dispatchSelect; -1
     * means no link.
     */
    private static int[][] slotLinks;

    /**
     * Child slot that gets input and updates before its parent page; -1 means none.
     */
    private static int[] slotChild;

    private static String messageText;

    private static int messageIcon;

    /**
     * 2 reserves a text header, 3 an icon header (see measureHeight); 1 is what isTextMode tests.
     */
    private static int messageState;

    private static boolean pageShown;

    private static boolean pageAnimated;

    private static int listMaxVisible;

    private static String[] listItems;

    private static int[] listCommands;

    private static int listIndex;

    private static int listFirst;

    /**
     * Animated list position in 1/256-row units; it chases listIndex << 8.
     */
    private static int listScroll;

    private static String[] hintTexts;

    private static String[] helpTexts;

    private static int pageIndex;

    /**
     * Text scroll target and current position, in 1/256-line units; a target step of 256 moves one
     * line.
     */
    private static int scrollTarget;

    private static int scrollPos;

    private static boolean scrollable;

    private static int pageAlign;

    private static int baseColor;

    private static int[] bandColors;

    private static byte[] bandTable;

    /**
     * One colour sequence per band; bandTable holds three bytes per band, where the first is the
     * sequence length and the third is the ticks per colour.
     */
    private static byte[][] bandSeq;

    private static int bandCount;

    private static int bandTick;

    private static int textFont;

    private static int textWidth;

    private static int textViewHeight;

    private static String[] textLines;

    private static int textOffset;

    private static int textAlign;

    private static int textHeight;

    private static int carouselEntering;

    private static int carouselLeaving;

    private static int carouselDuration;

    private static int carouselIndex;

    private static int carouselFrame;

    /**
     * 0 when idle, otherwise equal to carouselLeaving or carouselEntering while carouselTimer runs
     * down.
     */
    private static int carouselState;

    private static int carouselTimer;

    private static int carouselDir;

    private static int language;

    private static boolean soundEnabled;

    private static final String[] resourcePaths;

    public static Creature[] players;

    private static Creature[] objects;

    private static int floatY;

    private static int floatX;

    private static int worldX;

    private static int worldY;

    public static int spawnBottom;

    public static int spawnTop;

    private static int mapWidth;

    private static Creature focusSprite;

    private static int lastPauseKey;

    /**
     * Speed table for the 92 falling particles; particleStep picks each particle's current entry.
     */
    private static final byte[] particleSpeeds;

    private static final short[] particleX;

    private static final short[] particleY;

    private static final byte[] particleStep;

    private static int particleMode;

    /**
     * Milliseconds until the next flash, reduced by 83 per gameplay update.
     */
    private static int flashDelay;

    private static int flashFrames;

    private static int localSide;

    private static boolean paused;

    public static int playState;

    public static int tickCount;

    private static int levelPhase;

    private static int cameraX;

    private static int cameraEase;

    private static int phaseDelay;

    private static int waveLimit;

    private static int waveBatch;

    private static int waveEnemies;

    private static int phaseTimer;

    private static int scriptPos;

    /**
     * Level script: events made of a 16-bit big-endian trigger position, an opcode and operands,
     * followed by wave records read in phase 1.
     */
    private static byte[] script;

    private static int scriptEvents;

    private static int waveEvents;

    private static int remoteInput;

    private static int localInput;

    private static int frameCounter;

    /**
     * The gameplay step runs only when this equals frameCounter; in mode 0 it is forced equal
     * every update.
     */
    private static int syncedFrame;

    private static byte[] pendingInput;

    private static byte[] lastInput;

    public static String statusText;

    /**
     * Handles a key event for a slot after GameCanvas.getAction maps the key code to an action
     * value. Action 256 selects; 4 and 8 step pages or the carousel; 1 and 2 move the list
     * selection.
     */
    private static void handleKey(int index, int value) {
      switch (slotKinds[index]) {
        case 1:
          lastPauseKey = GameCanvas.getAction(value);
          return;

        case 2:
          if (!isBusy()) {
            int n = GameCanvas.getAction(value);

            // A select goes to the page's own links when there is no child, or when the child is a
            // text, list or carousel slot. A gameplay or page child instead gets the raw key
            // below.
            if (n == 256) {
              if (slotChild[index] == -1) {
                dispatchSelect(index, 0);
                return;
              } else {
                int child = slotChild[index];
                if (slotKinds[child] >= 3) {
                  dispatchSelect(index, 0);
                  return;
                }
              }
            }

            if (slotChild[index] != -1) {
              handleKey(slotChild[index], value);
            }
          }
          return;

        case 3:
          int action = GameCanvas.getAction(value);
          // Paging needs more than one hint text and wraps over the helpTexts count.
          if(hintTexts != null && hintTexts.length > 1){
            if(action == 4){
              int newIndex = wrapIndex(pageIndex - 1, 0, helpTexts.length);
              showMenuItem(newIndex);
            } else if(action == 8) {
              int newIndex = wrapIndex(pageIndex + 1, 0, helpTexts.length);
              showMenuItem(newIndex);
            }
          }
          return;

        case 4:
          int n2;
          if ((n2 = GameCanvas.getAction(value)) == 256) {
            // Select is ignored until the scroll animation has reached listIndex, so a fast press
            // can't fire an item that isn't yet shown.
            if (listScrollDelta() == 0) {
              handleListSelect(index, 0);
              return;
            }
          } else {
            if (n2 == 1) {
              // listIndex is not bounded here; handleListSelect wraps it when firing.
              --listIndex;
            } else if (n2 == 2) {
              ++listIndex;
            }
          }
          return;

        case 5:
          // Input is ignored mid-transition. A direction starts the leaving phase; updateState
          // counts carouselTimer down and then calls phaseAdvance.
          if (carouselState == 0) {
            if ((n2 = GameCanvas.getAction(value)) == 4 || n2 == 8) {
              carouselDir = (n2 == 4) ? -1 : 1;
              carouselState = carouselLeaving;
              carouselTimer = carouselDuration;
            }
          }
          break;
      }
    }

    /**
     * Handles a button press with value as the button index; returns true when the press is
     * consumed, so dispatchSelect skips the parent's links.
     */
    private static boolean handlePress(int index, int value) {
      switch (slotKinds[index]) {
        case 1:
          statusText = "Paused";
          // Pressing during gameplay sets the status text and calls trySave(false).
          trySave(false);
          return true;

        case 2:
          return dispatchSelect(index, value);

        case 3:
          if (value == 0 && hintTexts != null && hintTexts.length > 1) {
            int newIndex = wrapIndex(pageIndex + 1, 0, helpTexts.length);
            showMenuItem(newIndex);
            return true;
          }
          break;

        case 4:
          return handleListSelect(index, value);

        case 5:
          if (carouselState == 0 && value == 0) {
            // Command 14 goes to handleCommand with this carousel's menu id.
            dispatchSlot(index, 14);
            return true;
          }
          break;
      }
      return false;
    }

    /**
     * Per-frame update for a slot. Gameplay work is split in two: the synced step, which runs
     * script, objects and input and is gated by pause, updateDelay and frame sync; and visual work
     * (camera, particles, bands), which runs whenever playState is 1.
     */
    private static void updateState(int index) {
      switch (slotKinds[index]) {
        case 1:
          if (!paused && updateDelay == 0) {
            if (mode == 0) {
              focusSprite.command = selectActionState();
              syncedFrame = frameCounter;
            }

            if (syncedFrame == frameCounter) {
              if (mode > 0) {
                players[localSide].command = localInput;
                players[1 - localSide].command = remoteInput;
              }

              if (playState == 1) {
                // Labelled so that clearing the level can break straight out to the tickCount
                // increment.
                levelScript: {
                // Phase 4 finishes the level: after the twelfth level the run ends, resume is
                // cleared and the save is written; otherwise bestLevel keeps the highest reached
                // level and the next one starts.
                if(levelPhase == 4){
                    playState = 0;
                    levelIndex++;

                    if(levelIndex == 12){
                      resumeLevel = -1;
                      writeSaveData();
                      queueScreen(29, 227, 2);
                    } else {
                      bestLevel = maxInt(levelIndex, bestLevel);
                      startNextLevel();
                    }
                }
                else if(levelPhase == 2){
                  // Phase 2 runs objects at half speed (only on even timer values) until the timer
                  // runs out, then shows the message for the current level and moves to phase 4.
                  if(--phaseTimer == 0){
                    String levelMessages[] = {
                            strings[125],
                            strings[126],
                            strings[127],
                            strings[128],
                            strings[129],
                            strings[130],
                            strings[131],
                            strings[132],
                            strings[133],
                            strings[134],
                            strings[135],
                            strings[136],
                    };

                    levelPhase = 4;
                    showText(levelMessages[levelIndex]);
                  } else if(phaseTimer % 2 == 0) updateObjects();
                } else if(levelPhase == 3){
                    // Phase 3 also runs at half speed and ends by resetting the status text.
                    if(--phaseTimer == 0) resetStatusText();
                    else if(phaseTimer % 2 == 0) updateObjects();
                }
                else {
                  updateObjects();
                  if (playState == 1) {
                    // Level scripting
                    if (levelPhase == 0) {
                      // With script events used up and no object carrying flag 2 left, setModeTwo
                      // runs and the rest of this step is skipped.
                      boolean hasEnemy = false;
                      if(scriptEvents == 0){
                        int n3 = objects.length;
                        while (--n3 >= 0) {
                          if (objects[n3] != null && (objects[n3].flags & 2) != 0) {
                            hasEnemy = true;
                            break;
                          }
                        }

                        if(!hasEnemy) {
                          setModeTwo();
                          break levelScript;
                        }
                      }

                      int n5;
                      // The camera follows the average x of the players whose state is not 16; if
                      // both are in state 16, it uses both. For example, players at 1000 and 3000,
                      // both active, give 2000.
                      if (players.length > 1) {
                        int n4 = 0;
                        int n6 = 0;
                        if (players[0].state != 16) {
                          n4 += players[0].posX;
                          n6++;
                        }
                        if (players[1].state != 16) {
                          n4 += players[1].posX;
                          n6++;
                        }
                        n5 = ((n6 == 0) ? ((players[0].posX + players[1].posX) / 2) : (n4 / n6));
                      } else {
                        n5 = players[0].posX;
                      }

                      int n4;
                      // The camera only moves forward and eases in: cameraEase drops toward 1 each
                      // frame and the step is distance / cameraEase. For example, cameraX 0,
                      // target 1200 and ease 4 give ease 3, a step of 400 and cameraX 400. The
                      // result is clamped to the map width scaled by 256, minus the view width.
                      if ((n4 = n5 - viewWidth / 2) > cameraX) {
                        if (cameraEase > 1) {
                          --cameraEase;
                        }
                        int n7;
                        if (n4 > cameraX + (n7 = (n4 - cameraX) / cameraEase)) {
                          n4 = cameraX + n7;
                        }
                        cameraX = clampInt(n4, 0, (mapWidth << 8) - viewWidth);
                      }
                      if (phaseDelay > 0) {
                        --phaseDelay;
                      }

                      int n7;
                      // Events normally trigger at the camera's left edge. Once the camera reaches
                      // the map end, the right edge is used, so events placed within the last
                      // screen still fire.
                      if (cameraX + viewWidth == (mapWidth << 8)) {
                        n7 = cameraX + viewWidth;
                      } else {
                        n7 = cameraX;
                      }

                      int op;
                      int n9;
                      // Events fire in order while the trigger position has reached their 16-bit
                      // position times 128; for example, bytes 0x00 0x10 give 2048. Each fired
                      // event consumes its two position bytes before the opcode.
                      while (scriptEvents > 0 && n7 >= (n9 = ((script[scriptPos + 1] & 255) | ((script[scriptPos] & 255) << 8)) << 7)) {
                        --scriptEvents;
                        scriptPos += 2;
                        // Opcode 99 spawns. Its operands are a type byte, an x byte shifted left 8
                        // and added to the event position, and a y byte doubled and passed to
                        // interpolate between spawnTop and spawnBottom.
                        if ((op = (script[scriptPos++] & 255)) == 99) {
                          final int n10 = script[scriptPos++] & 255;
                          final int n11 = n9 + ((script[scriptPos++] & 255) << 8);
                          final int n4p = interpolate(spawnTop, spawnBottom, (script[scriptPos++] & 255) << 1);
                          final int n5p = n10;
                          final int n6p = n11;
                          final int n7p = n4p;

                          // The type range picks the constructor, and the init call gets the type
                          // less its range base: below 60 spawn, 60 to 69 initEffect, 70 to 79
                          // initPickup, 80 to 89 initTile. Types 90 and up consume their bytes but
                          // add nothing.
                          if(n5p < 60){
                            final Creature creature;
                            (creature = new Creature()).spawn(n5p, n6p, n7p);
                            addSprite(creature);
                          } else if (n5p < 70) {
                            final Creature currentWave;
                            (currentWave = new Creature()).initEffect(n5p - 60, n6p, n7p);
                            addSprite(currentWave);
                          } else if (n5p < 80) {
                            final Creature powerUp;
                            (powerUp = new Creature()).initPickup(n5p - 70, n6p, n7p);
                            addSprite(powerUp);
                          } else if (n5p < 90) {
                            final Creature bgTiles;
                            (bgTiles = new Creature()).initTile(n5p - 80, n6p, n7p);
                            addSprite(bgTiles);
                          }

                        } else if (op == 100) {
                          showStoredText(script[scriptPos++] & 255);
                        } else {
                          // Opcode 101 starts a wave: the next byte counts the wave records that
                          // follow, and the phase changes before any further position events are
                          // read.
                          if (op == 101) {
                            waveEvents = (script[scriptPos++] & 255);
                            levelPhase = 1;
                            phaseDelay = 0;
                            break;
                          }
                          // Any other opcode consumes only its header and opcode byte.
                          continue;
                        }
                      }
                    } else if(levelPhase == 1){
                      // Phase 1 releases wave records only while live wave enemies are below
                      // waveLimit, and then only until waveEnemies reaches waveBatch or the
                      // records run out.
                      if (waveEnemies < waveLimit) {
                        while (waveEnemies < waveBatch && waveEvents > 0) {
                          --waveEvents;
                          int op;
                          if ((op = (script[scriptPos++] & 255)) == 102) {
                            setViewSize(script[scriptPos++] & 255, script[scriptPos++] & 255);
                          } else {
                            if (op == 104) {
                              showStoredText(script[scriptPos++] & 255);
                            } else if (op == 103) {
                              final int n12 = script[scriptPos++] & 255;
                              final int n13 = (script[scriptPos++] & 255) << 1;
                              scriptPos++;
                              final int n9 = interpolate(spawnTop, spawnBottom, (script[scriptPos++] & 255) << 1);
                              int dir = 0;
                              if (n13 == 0) {
                                dir = -1;
                              } else if (n13 == 256) {
                                dir = 1;
                              }
                              final Creature actionEnemy;
                              (actionEnemy = new Creature()).configure(n12, cameraX + interpolate(0, viewWidth, n13), dir, n9, false);
                              actionEnemy.addFlag(64);
                              waveEnemies++;
                              addSprite(actionEnemy);
                            }
                          }
                        }
                      }
                      // Once no wave enemies remain, resetTimers runs.
                      if (waveEnemies == 0) {
                        resetTimers();
                      }
                    }
                  }
                }
                }
                // Counts synced gameplay steps that began with playState 1.
                ++tickCount;
              }

              // Addition binds tighter than &, so the counter wraps within 0 to 255; it must match
              // syncedFrame for the next step to run.
              frameCounter = frameCounter + 1 & 255;
              System.arraycopy(pendingInput, 0, lastInput, 0, 6);
            }
          }

          // Runs every update, even while paused.
          if (countdown > 0) {
            --countdown;
          }

          if (playState == 1) {
            centerCamera(false);
            // The float camera moves a sixth of the remaining distance each frame; for example,
            // floatX 0 and worldX 600 give 100.
            updateCamera(floatX + (worldX - floatX) / 6, floatY + (worldY - floatY) / 6);

            if (particleMode == 1) {
              // Each particle moves left by half its speed and down by its full speed. When its
              // step index drops below zero, it is re-seeded with a random speed index.
              for (int i = 92; --i >= 0;) {
                particleX[i] -= particleSpeeds[particleStep[i]] / 2;
                particleY[i] += particleSpeeds[particleStep[i]];
                if (--particleStep[i] < 0) {
                  initTableEntry(i, (byte)randomRange(random, 0, particleSpeeds.length));
                }
              }
              if (flashFrames > 0) {
                --flashFrames;
              }
              // Each update takes 83 ms off the delay. When it goes negative, a 6-frame flash
              // starts, the delay is reset to randomRange(10, 16) thousand and tickTimer runs.
              if ((flashDelay -= 83) < 0) {
                flashFrames = 6;
                flashDelay = randomRange(random, 10, 16) * 1000;
                tickTimer();
              }
            }

            if (bandSeq != null) {
              ++bandTick;
              int n3 = bandCount * 3;
              int index2 = bandCount;
              while (--index2 >= 0) {
                n3 -= 3;
                // Each band's colour is seq[bandTick / ticksPerColour % length]. For example,
                // length 4, 3 ticks per colour and bandTick 10 give index 10 / 3 % 4 = 3.
                bandColors[index2] = bandSeq[index2][bandTick / bandTable[n3 + 2] % bandTable[n3]];
              }
            }
          }
          return;

        case 2:
          final int n = index;
          if (pageAnimated) {
            final int index3 = 7;
            final int frames = getImageWidth(ensureImageLoaded(index3));
            // The blink frame cycles modulo the width that getImageWidth reports for image 7.
            blinkIndex = (blinkIndex + 1) % frames;
          }
          if (slotChild[n] != -1) {
            updateState(slotChild[n]);
          }
          return;

        case 3:
          // Held input only changes the target once the previous scroll has finished. Action 1
          // moves it back one line, action 2 forward one line, within 0 and (total lines minus
          // visible lines) times 256; for example, 10 lines with 6 visible allow up to 1024.
          if (scrollable && scrollPos == scrollTarget) {
            final int n2 = textVisibleLimit() - textMaxLimit();
            int clamped;
            if (GameCanvas.heldAction == 1) {
              clamped = clampInt(scrollTarget - 256, 0, n2);
            } else {
              clamped = scrollTarget;
              if (GameCanvas.heldAction == 2) {
                clamped = clampInt(scrollTarget + 256, 0, n2);
              }
            }

            scrollTarget = clamped;
          }
          // Moves 64 per frame toward the target, so one line takes four frames.
          if (scrollPos < scrollTarget) {
            scrollPos = minInt(scrollPos + 64, scrollTarget);
          } else if (scrollPos > scrollTarget) {
            scrollPos = maxInt(scrollPos - 64, scrollTarget);
          }
          return;

        case 4:
          if (listScrollDelta() != 0) {
            if (listScrollDelta() == 1) {
              // The list moves 42 per frame toward the selection and snaps to it once the step
              // lands within that window. listFirst then moves down so the selection stays above
              // the last visible row.
              if (withinRange(listScroll += 42, listIndex << 8, (listIndex << 8) + 42)) {
                listScroll = listIndex << 8;
              }
              if (listVisibleCount() == 1) {
                listFirst = listScroll >> 8;
              } else {
                // The shift binds after the subtraction: with 5 visible rows and listFirst 0, any
                // scroll above 3 << 8 = 768 moves listFirst.
                while (listScroll > listFirst + listVisibleCount() - 2 << 8) {
                  ++listFirst;
                }
              }
            } else if (listScrollDelta() == -1) {
              if (withinRange(listScroll -= 42, (listIndex << 8) - 42, listIndex << 8)) {
                listScroll = listIndex << 8;
              }
              if (listVisibleCount() == 1) {
                listFirst = listScroll >> 8;
                return;
              }
              // Moving up keeps the selection at least one row below listFirst.
              while (listScroll >> 8 < listFirst + 1) {
                --listFirst;
              }
            }
          }
          return;

        case 5:
          // The frame count is the first short of table 84 plus the carousel index.
          carouselFrame = (carouselFrame + 1) % getTableShort(loadShortTable(84 + carouselIndex), 0);

          // When the leaving phase times out, phaseAdvance switches entries and starts entering;
          // when entering times out, the carousel is idle again.
          if (carouselTimer > 0 && --carouselTimer == 0) {
            if (carouselState == carouselLeaving) {
              phaseAdvance();
            } else if (carouselState == carouselEntering) {
              carouselState = 0;
            }
          }

          break;
      }
    }

    private static void dispatchSlot(final int slot, final int i) {
      handleCommand(menuIds[slot], i);
    }

    /**
     * Allocates a page; a non-null text sets messageState 2, so measureHeight reserves a
     * one-and-a-half-line header.
     */
    private static int openPage(final int menuId, final String text, final int n) {
      final int slot = allocState(menuId);
      if (text != null) {
        messageText = text;
        messageState = 2;
      }
      return slot;
    }

    /**
     * Gets a kind-2 slot and resets its links, child and header, and turns on page display and
     * animation.
     */
    private static int allocState(final int n) {
        final int allocSlot = allocSlot(2);
        slotLinks[allocSlot][1] = -1;
        slotLinks[allocSlot][0] = -1;

        slotChild[allocSlot] = -1;

        messageText = null;
        messageState = 0;

        pageShown = true;
        pageAnimated = true;
        menuIds[allocSlot] = n;

        return allocSlot;
    }

    private static boolean isTextMode() {
      return messageState == 1;
    }

    /**
     * Header height above page text: 1.5 font heights for a text header (for example 18 for a
     * 12-pixel font); for an icon header, image 17's height (icons 10 and up) or image 16's
     * height, plus half a font height; otherwise 0.
     */
    private static int measureHeight() {
        if (messageState == 2) {
            return 3 * getFontHeight(loadFont(155)) / 2;
        }
        if (messageState == 3) {
            final boolean b = messageIcon >= 10;
            int n2 = getImageHeight(ensureImageLoaded(16));
            if (b) {
                n2 = getImageHeight(ensureImageLoaded(17));
            }
            return n2 + getFontHeight(loadFont(155)) / 2;
        }

        return 0;
    }

    /**
     * While not busy, the child sees the press first; if it does not consume it, the page's link
     * for that button, if set, is dispatched. i indexes a two-entry array, so it must be 0 or 1.
     * Always returns true.
     */
    private static boolean dispatchSelect(final int slot, final int i) {
        if (!isBusy()) {
          if (slotChild[slot] != -1 && handlePress(slotChild[slot], i)) {
            return true;
          }
          if (slotLinks[slot][i] != -1) {
            dispatchSlot(slot, slotLinks[slot][i]);
          }
        }
        return true;
    }

    private static void setSlot(int slot, int i, int value) {
      slotLinks[slot][i] = value;
    }

    /**
     * Frees the previous child slot before linking the new one; n2 may be -1 to clear.
     */
    private static void setChild(int n, final int n2) {
        if (slotChild[n] != -1) {
            freeSlot(slotChild[n]);
            slotChild[n] = -1;
        }
        slotChild[n] = n2;
    }

    /**
     * Resets the shared list state and claims a kind-4 slot. setList must follow before the list
     * is updated, since listVisibleCount reads listItems.length.
     */
    private static int allocList(final int n) {
        listItems = null;
        listCommands = null;
        listIndex = 0;
        listScroll = 0;
        listFirst = 0;
        final int allocSlot = allocSlot(4);
        final int n2 = n;
        final int n3 = allocSlot;
        menuIds[n3] = n2;
        return allocSlot;
    }

    private static int listVisibleCount() {
        return minInt(listMaxVisible, listItems.length);
    }

    private static void setList(String[] listItems, int[] listCommands) {
      GameMidlet.listItems = listItems;
      GameMidlet.listCommands = listCommands;
    }

    /**
     * Clamps the index and jumps the scroll with no animation, moving listFirst down only as far
     * as needed to keep the row in view.
     */
    private static void selectListItem(int index) {
        listScroll = (listIndex = clampInt(index, 0, listCommands.length - 1)) << 8;
        while (listScroll > listFirst + listVisibleCount() - 2 << 8) {
          ++listFirst;
        }
    }

    private static int listIndexClamped() {
        return wrapIndex(listIndex, 0, listCommands.length);
    }

    private static boolean handleListSelect(int index, int value) {
      if (value == 0) {
        dispatchSlot(index, listCommands[wrapIndex(listIndex, 0, listCommands.length)]);
        return true;
      }
      return false;
    }

    /**
     * Returns 1 while the scroll position is behind the selection, -1 while it is ahead, and 0
     * once it has settled.
     */
    private static int listScrollDelta() {
        int n3;
        if ((n3 = listScroll - (listIndex << 8)) < 0) {
          return 1;
        } else if (n3 > 0) {
          return -1;
        } else {
          return 0;
        }
    }

    private static int allocTextPage(final String s) {
        return allocMenu(null, new String[] { s }, 4);
    }

    /**
     * Claims a kind-3 slot, stores the shared page arrays and alignment, and lays out page 0.
     */
    private static int allocMenu(final String[] hintTexts, final String[] helpTexts, final int pageAlign) {
        final int allocSlot = allocSlot(3);
        GameMidlet.hintTexts = hintTexts;
        GameMidlet.helpTexts = helpTexts;
        GameMidlet.pageAlign = pageAlign;
        baseColor = 7824981;
        final int n = 0;
        showMenuItem(n);
        return allocSlot;
    }

    /**
     * Used as the text layout width: 192 normally, 180 when the text must scroll.
     */
    private static int menuHeight(final boolean b) {
      return b ? 180 : 192;
    }

    private static void showMenuItem(int n) {
        pageIndex = n;
        scrollPos = 0;
        scrollTarget = 0;
        final int loadFont = loadFont(155);
        final int measureHeight = measureHeight();

        // The soft-key line is reserved only when there is more than one page.
        int skLength = (hintTexts != null && helpTexts.length > 1) ? 1 : 0;

        final int softKeyHeight = skLength != 0 ? getFontHeight(loadFont) : 0;
        // The available height is getRightMargin() minus 32, the soft-key line and the header. The
        // text is laid out at full width first; if it overflows, it is laid out again at the
        // narrower width.
        final int n2 = getRightMargin() - 32 - softKeyHeight - measureHeight;
        final String s;
        layoutText(s = helpTexts[n], menuHeight(false), n2, pageAlign);
        scrollable = (textMaxLimit() < textVisibleLimit());
        if (scrollable) {
            layoutText(s, menuHeight(true), n2, pageAlign);
        }
    }

    /**
     * Wraps the text to the width and splits it into lines. Only non-null lines count toward
     * textHeight, and the visible height is capped at maxHeight.
     */
    private static void layoutText(final String s, final int width, final int maxHeight, final int align) {
        textWidth = width;
        textFont = loadFont(155);
        textLines = splitString(wrapLines(s, textFont, textWidth), '\n');
        int total = 0;
        for (int i = 0; i < textLines.length; ++i) {
            if (textLines[i] != null) {
                total += getFontHeight(textFont);
            }
        }
        textHeight = total;
        textViewHeight = minInt(maxHeight, total);
        textOffset = 0;
        textAlign = align;
    }

    private static void drawText(final Graphics graphics, final int n, final int n2, final boolean b) {
        if (b) {
            graphics.setClip(24, n2, textWidth, textViewHeight);
        }
        // textOffset is in 1/256-line units and shifts every line up by that fraction of the font
        // height.
        int n3 = n2 - textOffset * getFontHeight(textFont) / 256;
        for (int i = 0; i < textLines.length; ++i) {
            final String s;
            if ((s = textLines[i]) != null) {
                // Alignment 4 draws with anchor TOP|LEFT at x 24; anything else uses TOP|HCENTER
                // centred in the text width.
                if (textAlign == 4) {
                    drawString(textFont, graphics, s, 24, n3, 20);
                }
                else {
                    drawString(textFont, graphics, s, 24 + textWidth / 2, n3, 17);
                }
                n3 += getFontHeight(textFont);
            }
        }
        if (b) {
            // Clip is restored to the full 240 by 320 screen.
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Total line count times 256, on the same scale as the scroll fields.
     */
    private static int textVisibleLimit() {
        return (textHeight << 8) / getFontHeight(textFont);
    }

    private static int textMaxLimit() {
        return (textViewHeight << 8) / getFontHeight(textFont);
    }

    private static void phaseAdvance() {
      // The index wraps over two carousel entries.
      carouselIndex = wrapIndex(carouselIndex + carouselDir, 0, 2);
      carouselDir = 0;
      carouselState = carouselEntering;
      carouselTimer = carouselDuration;
    }

    private static void loadStrings(int value) {
        language = (value);
        // Language n reads resource n + 191. The format is an unsigned byte count followed by that
        // many UTF strings. Errors are swallowed; a failure after the count leaves the remaining
        // entries null.
        int n = value + 191;

        try {
          DataInputStream dis = new DataInputStream(openResource(n));

          int i = dis.readUnsignedByte();
          strings = new String[i];
          for(value = 0; value < strings.length; ++value){
            strings[value] = dis.readUTF();
          }

          dis.close();
          System.gc();
        } catch (Exception ex){
        }
    }

    /**
     * Defaults to language 0 with sound on. Record 1 holds an int language and a boolean sound
     * flag. When the store does not exist, opening it throws, and the inner catch absorbs the
     * failed close.
     */
    private static void loadSettings() {
      language = 0;
      soundEnabled = true;
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore("SettingsStore", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        language = dis.readInt();
        soundEnabled = dis.readBoolean();
      } catch (Exception ex){
        try {
          store.closeRecordStore();
        } catch (Exception ex2){
        }
      }
    }

    /**
     * Writes the same layout as loadSettings reads, replacing record 1 if any record exists and
     * adding it otherwise.
     */
    private static void saveSettings() {
      RecordStore store = null;
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bos);
        data.writeInt(language);
        data.writeBoolean(soundEnabled);
        data.close();

        byte[] byteData = bos.toByteArray();
        store = RecordStore.openRecordStore("SettingsStore", true);
        if(store.getNumRecords() >= 1){
          store.setRecord(1, byteData, 0, byteData.length);
        } else{
          store.addRecord(byteData, 0, byteData.length);
        }

        store.closeRecordStore();
      } catch (Exception ex){
        try {
          store.closeRecordStore();
        } catch (Exception ex2){
        }
      }
    }

    private static byte[] readAll(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] array = new byte[256];
        int read;
        // Reads in 256-byte chunks until read returns 0 or -1.
        while ((read = inputStream.read(array, 0, 256)) > 0) {
            byteArrayOutputStream.write(array, 0, read);
        }
        return byteArrayOutputStream.toByteArray();
    }

    private static byte[] loadResource(final String s) {
        try {
            // A path containing a colon (char 58) names a packed file and entry index. The file
            // starts with 4-byte entries, each an unsigned short offset and length. For index 2,
            // the stream skips 8, reads the entry, is at byte 12, then skips offset minus 12 to
            // reach the data.
            if (s.indexOf(58) != -1) {
                final String substring = s.substring(0, s.indexOf(58));
                final int int1 = Integer.parseInt(s.substring(s.indexOf(58) + 1));
                final DataInputStream dataInputStream;
                (dataInputStream = new DataInputStream(resourcePaths.getClass().getResourceAsStream(substring))).skip(int1 << 2);
                final int unsignedShort = dataInputStream.readUnsignedShort();
                final int unsignedShort2 = dataInputStream.readUnsignedShort();
                dataInputStream.skip(unsignedShort - (int1 << 2) - 4);
                final byte[] array = new byte[unsignedShort2];
                dataInputStream.readFully(array);
                dataInputStream.close();
                return array;
            }
            final InputStream resourceAsStream;
            final byte[] all = readAll(resourceAsStream = resourcePaths.getClass().getResourceAsStream(s));
            resourceAsStream.close();
            return all;
        }
        catch (Exception ex) {
            // Any failure, including a missing resource, returns null.
            return null;
        }
    }

    private static InputStream openResource(final int n) {
        final String s;
        // Packed entries are read fully into memory; plain paths are streamed directly.
        if ((s = resourcePaths[n]).indexOf(58) != -1) {
            return new ByteArrayInputStream(loadResource(s));
        }
        return resourcePaths.getClass().getResourceAsStream(s);
    }

    /**
     * Sorts sprites first, then updates the players, then ticks objects from the end of the array,
     * removing each one that reports finished right after its tick.
     */
    private static void updateObjects() {
      sortSprites();
      for (int n2 = 0; n2 < players.length; ++n2) {
        players[n2].update();
      }
      int n2 = objects.length;
      while (--n2 >= 0) {
        final Creature creature;
        if ((creature = objects[n2]) != null) {
          creature.tick();
          if (creature.isFinished()) {
            removeSprite(creature);
          }
        }
      }
    }
  }
