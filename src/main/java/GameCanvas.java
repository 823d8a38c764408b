/*
 * Runs a game loop on its own thread that calls GameMidlet.updateFrame under the canvas lock, then repaints at
 * no more than one frame every 83 ms. It also turns key presses and releases into bits in the
 * shared keyState mask. The loop exists only after startGame. stopGame ends it by clearing
 * gameThread, which run checks at the loop head, after a pause wait and after each update.
 * hideNotify pauses the loop and clears keyState, and showNotify resumes it. Both stopGame and
 * resumeGame wake a waiting loop through notify on this canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Bit set of held keys, with each bit taken from getKeyMask. A press sets its bit, a release
     * clears it, and a pause sets the whole mask to 0.
     */
    public static int keyState;
    private static volatile Thread gameThread;
    private static volatile boolean paused;

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    public final synchronized void startGame() {
        (gameThread = new Thread(this)).start();
    }

    public final synchronized void stopGame() {
        gameThread = null;
        this.notify();
    }

    public static synchronized void pauseGame() {
        paused = true;
        GameMidlet.pauseOnHide();
        keyState = 0;
        GameMidlet.stopAllSounds();
    }

    public final synchronized void resumeGame() {
        paused = false;
        this.notify();
        GameMidlet.refreshMusic();
    }

    public final synchronized void paint(Graphics g) {
        // Drawing is always clipped to the 240 by 320 screen at the origin.
        g.setClip(0, 0, 240, 320);
        GameMidlet.paint(g);
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        // A thread keeps looping only while it is still gameThread, so stopGame or a later
        // startGame retires it.
        while (thread == gameThread) {
            synchronized (this) {
                while (paused && thread == gameThread) {
                    try {
                        this.wait();
                    } catch (Exception ex) {
                    }
                }
            }
            // The wait loop also exits when the thread is retired while paused, so control returns
            // to the outer check instead of updating.
            if (paused) {
                continue;
            }
            final long frameStart = System.currentTimeMillis();
            synchronized (this) {
                GameMidlet.updateFrame();
            }
            // stopGame may run during the update, and then this frame is not drawn.
            if (thread != gameThread) {
                break;
            }
            this.repaint();
            this.serviceRepaints();
            // Cap the loop at one frame per 83 ms
            final long elapsed = System.currentTimeMillis() - frameStart;
            // For example, a frame that took 30 ms waits 53 ms, while one that took 83 ms or more
            // only yields. A notify can cut the wait short.
            if (elapsed >= 83L) {
                Thread.yield();
            } else {
                try {
                    synchronized (this) {
                        this.wait(83L - elapsed);
                    }
                } catch (Exception e) {}
            }
        }
    }

    // Maps the number keys 2, 4, 5, 6 and 8 to UP, LEFT, FIRE, RIGHT and DOWN
    public final int getGameAction(final int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: {
                return UP;
            }
            case KEY_NUM8: {
                return DOWN;
            }
            case KEY_NUM4: {
                return LEFT;
            }
            case KEY_NUM6: {
                return RIGHT;
            }
            case KEY_NUM5: {
                return FIRE;
            }
            default: {
                return GameMidlet.minisoyoGameAction(keyCode);
            }
        }
    }
    
    // Returns the bit that a key sets in keyState, or 0 if the key has none
    public static final int getKeyMask(final int keyCode) {
        final int gameAction = GameMidlet.canvas.getGameAction(keyCode);
        // Codes that getGameAction maps, including any GameMidlet.minisoyoGameAction mapping, are resolved
        // first. The raw-code checks below only reach keys without one of these actions.
        if (gameAction == UP) {
            return 1;
        }
        if (gameAction == DOWN) {
            return 2;
        }
        if (gameAction == RIGHT) {
            return 8;
        }
        if (gameAction == LEFT) {
            return 4;
        }
        if (gameAction == FIRE) {
            return 256;
        }
        if (keyCode == KEY_STAR) {
            return 512;
        }
        if (keyCode == KEY_POUND) {
            return 1024;
        }
        if (keyCode == KEY_NUM1) {
            return 16;
        }
        if (keyCode == KEY_NUM3) {
            return 32;
        }
        if (keyCode == KEY_NUM7) {
            return 64;
        }
        if (keyCode == KEY_NUM9) {
            return 128;
        }
        return 0;
    }
    
    // Turns the negative soft key codes into positive ones
    private static final int normalizeKey(int keyCode) {
        if (keyCode == -22) {
            keyCode = 22;
        } else if (keyCode == -21) {
            keyCode = 21;
        }
        return keyCode;
    }

    public final synchronized void keyPressed(final int keyCode) {
        final int key = normalizeKey(GameMidlet.minisoyoKeyConvert(keyCode));
        // Soft keys 21 and 22 go to GameMidlet.handleSoftKey as 0 and 1 and never change keyState.
        if (key == 21) {
            GameMidlet.handleSoftKey(0);
            return;
        }
        if (key == 22) {
            GameMidlet.handleSoftKey(1);
            return;
        }
        // For example, key 5 (code 53) maps to FIRE and sets bit 256.
        keyState |= getKeyMask(key);
        GameMidlet.keyPressed(key);
    }

    public final void keyReleased(final int keyCode) {
        // Unmapped keys give a mask of 0, so releasing them leaves keyState unchanged.
        keyState &= ~getKeyMask(GameMidlet.minisoyoKeyConvert(keyCode));
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }
}
