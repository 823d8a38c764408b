/*
 * Models the game's actors in one class, where an integer category picks the behaviour: players
 * (1), enemies (2), pickups (4), breakable objects (8), props (16) and projectiles (32 when fired
 * by a player, 64 otherwise). An init method (setPlayerKind then initPlayer, or initEnemy, spawn,
 * initDrop, initBreakable, initProp or launch) fixes the category and fields. After that the game
 * calls tick once per frame and paint per draw, and both dispatch on category. takeHit applies
 * damage per category, and the GameMidlet statics supply tables, randomness, the sprite list and
 * the view bounds used by movement and range checks. Player progression is kept as experience,
 * rank and the unlock levels that rankUp derives from them.
 */
import javax.microedition.lcdui.Graphics;

public final class Creature
{
    /**
     * World x coordinate. Moves, hit-box offsets and the 1024 margin in isOutOfRange all use these
     * units, and scaleX converts them to screen pixels.
     */
    public int posX;
    /**
     * Height of the drawn body above posY. paint lifts the frame by it and updateHitBoxes adds it
     * to the vertical box offsets. launch sets it from its height argument.
     */
    private int bodyOffset;
    public int posY;
    /**
     * Passed to loadFrameSet when flag 16 is set and to loadSpriteSheet otherwise, so the flag
     * must match the kind of asset the id names.
     */
    private int spriteId;
    /**
     * Short table whose sequences hold frame numbers. frameSet picks the sequence and frameIndex
     * the position in it.
     */
    private int animId;
    /**
     * Passed to drawFrame and to the flipped hit-point lookups. setFacing writes 2 for left and 0
     * for right.
     */
    private int flipMode;
    private int frameSet;
    private int frameIndex;
    /**
     * Frame of sprite sheet 61 drawn under the body. -1 hides the shadow, as set on death and for
     * beams.
     */
    private int shadowFrame;
    public int category;
    /**
     * Bit set read through hasFlag. As the code uses the bits: 1 faces left, 2 means the current
     * frame has a hit rectangle, 4 plays the animation backwards, 8 marks a live creature that can
     * be targeted, 16 means spriteId is a frame set, 32 shows the stun marker, 64 skips the range
     * check and counts toward the wave, 128 is a boosted enemy, 256 is dormant, 512 revives once,
     * 1024 hides an enemy, 2048 ignores hits, 1073741824 enables lifeSpan, and MIN_VALUE animates
     * props and removes moving shots on contact.
     */
    private int flags;
    /**
     * Sprite size in world units from updateBoxSize, or the beam span set in launch. moveBy lets
     * enemies go half a box width past each view edge.
     */
    private int boxWidth;
    private int boxHeight;
    public int health;
    /**
     * Set to 0 whenever an attack state begins, a projectile launches or a projectile connects.
     */
    public int attackId;
    public int lastAttackId;
    /**
     * Eight offsets from posX and posY. Entries 0 to 3 are the frame's hit rectangle (x, height
     * above posY, width, height) and entries 4 to 7 a second part rectangle whose corner is the
     * launch point for shots. updateHitBoxes refills them on each frame change, launch fills 4 to
     * 7 for beams, and drawStunMarker centres on 0 to 2.
     */
    public final int[] hitBox = new int[8];
    /**
     * Start index into GameMidlet.baseDamage per kind; strengthLevel 0 to 2 is added to it.
     */
    private static int[] weaponOffsets = {
        0, 5
    };
    /**
     * Flat reduction of non-projectile hits on a player, by kind. takeHit raises it to 20 for kind
     * 0 from rank 6.
     */
    private static int[] armorBase = {
        10, 5
    };
    private static int[] maxHealthBase = {
        200, 150
    };
    private static int[] energyBase = {
        150, 200
    };
    /**
     * Energy cost of a special, indexed by [kind][attackIndex]. attackIndex stays within 0 to
     * tierLevel, and tierLevel is never above 4.
     */
    private static int[][] energyCosts = {
        {
            30, 40, 70, 80, 100
        }, {
            60, 70, 80, 90, 200
        }
    };
    /**
     * Part lists indexed by [kind][gearLevel]. rankUp sets gearLevel 0 to 4 for kind 0
     * and only 0 to 1 for kind 1, matching the row counts.
     */
    private static byte[][][] gearSheets = {
        {
            {
                2, 8, 9, 10, 11, 12, 18, 23, 29, 38, 
                43, 46
            }, {
                2, 8, 9, 10, 11, 12, 18, 23, 29, 38, 
                44, 46
            }, {
                4, 8, 9, 10, 11, 12, 18, 23, 29, 38, 
                44, 46
            }, {
                4, 8, 9, 10, 11, 12, 18, 23, 29, 38, 
                45, 46
            }, {
                4, 8, 9, 10, 11, 12, 18, 23, 29, 39, 
                45, 46
            }
        }, {
            {
                3, 5, 6, 7, 8, 11, 14, 20, 25, 31, 
                41
            }, {
                3, 5, 6, 7, 8, 11, 14, 20, 25, 31, 
                42
            }
        }
    };
    /**
     * Player kind, 0 or 1. It indexes every per-kind table here, so no other value fits.
     */
    public int kind;
    /**
     * Player state as update uses it: 0 free, 1 combo attack, 2 hurt, 3 timed action, 4 special
     * attack, 5 guard starting, 6 guard held, 15 dying, 16 waiting to respawn.
     */
    public int state;
    public int stateTimer;
    /**
     * stateTimer value at which a state 3 action fires its effect. See setAction.
     */
    private int stateOffset;
    /**
     * Effect fired by a state 3 action, or -1 for none. tick keeps a beam alive only while its
     * kind 1 owner is in state 3 with value 4.
     */
    private int actionKind;
    private int comboIndex;
    /**
     * Ticks left in which an attack command continues the combo. openComboWindow sets it and
     * update counts it down.
     */
    private int comboWindow;
    /**
     * Positive values make takeHit ignore hits. -1 or 0 means inactive, and respawning sets it to
     * 180.
     */
    private int invulnTimer;
    /**
     * The boost timers count down in update while positive, and -1 marks them off. shieldTimer
     * blocks hits, speedTimer doubles kind 0 weapon damage and rageTimer doubles kind 0 armour.
     */
    private int shieldTimer;
    private int speedTimer;
    private int rageTimer;
    /**
     * Paces the kind 1 aura energy gain. Energy is added only when this has reached 0, and then it
     * restarts at 12.
     */
    private int blinkTimer;
    public int energy;
    public int experience;
    /**
     * Number of rankUp steps applied. thresholdFor(rank) and thresholdFor(rank + 1) bracket the
     * experience total.
     */
    private int rank;
    /**
     * 0 to 2. It offsets the base damage index and picks from secondHitSets and shotTypes.
     */
    private int strengthLevel;
    /**
     * -1 until unlocked. For kind 1 it selects aura animation 117 + level and sheet 74 + level,
     * the aura range marking and the counter-hit strength.
     */
    private int auraLevel;
    /**
     * Highest unlocked special, or -1 for none. It bounds attackIndex.
     */
    private int tierLevel;
    /**
     * Selected special. Command 10 cycles it, and rankUp moves it to each newly unlocked tier.
     */
    private int attackIndex;
    /**
     * Row of gearSheets passed to drawFrame. -1 draws the body without a part list.
     */
    private int gearLevel;
    /**
     * Used by kind 0 only. Any value above -1 makes canGuard true.
     */
    private int guardLevel;
    /**
     * Input code read by update, with -1 for none. It is cleared only after update handles it in a
     * free state, so a command given mid-action waits there until the player is free.
     */
    public int command;
    /**
     * The enemy tables are indexed by typeId and hold 24 entries each, so typeId must stay in 0 to
     * 23.
     */
    private static int[] baseHealthTable = {
        400, 100, 120, 100, 70, 160, 300, 150, 200, 120, 
        120, 200, 100, 500, 200, 300, 150, 150, 200, 110, 
        150, 110, 100, 250
    };
    /**
     * Divided by 10 to reduce projectile hits (hitType 2) on an enemy.
     */
    private static int[] shotArmorTable = {
        100, 0, 200, 0, 0, 100, 100, 200, 0, 50, 
        50, 100, 50, 200, 200, 300, 100, 100, 200, 0, 
        100, 0, 0, 50
    };
    /**
     * Points paid to the killer, doubled for flag-128 enemies.
     */
    private static int[] rewardTable = {
        250, 80, 110, 100, 40, 110, 290, 160, 130, 120, 
        100, 120, 70, 350, 180, 400, 120, 130, 170, 80, 
        120, 100, 60, 180
    };
    private static int[] portraitTable = {
        3, 2, 2, 2, 2, 3, 4, 4, 5, 4, 
        5, 4, 5, 6, 6, 6, 6, 6, 6, 7, 
        8, 7, 7, 7
    };
    /**
     * Index into GameMidlet.baseDamage for phase 2 hits. The value 8 also shortens getRange to
     * 384.
     */
    private static int[] weaponTable = {
        1, 0, 5, 3, 8, 8, 1, 6, 4, 3, 
        0, 0, 8, 1, 4, 6, 0, 3, 5, 3, 
        7, 4, 8, 4
    };
    /**
     * Flat reduction of non-projectile hits on an enemy.
     */
    private static int[] armorTable = {
        10, 5, 5, 5, 0, 0, 20, 10, 5, 5, 
        5, 5, 5, 30, 15, 20, 5, 10, 5, 5, 
        0, 5, 5, 10
    };
    /**
     * Enemy behaviour state as tick reads it: 0 idle, 1 walk, 2 attacking, 3 hurt, 4 dying, 5
     * corpse held, 6 stunned, 7 wind-up, 8 reviving, 9, 12 and 10 a vanish-and-reappear sequence,
     * 11 strike with a timed effect, 13 knocked back.
     */
    private int phase;
    private int phaseTimer;
    /**
     * phaseTimer value at which a phase 11 strike fires its attackKind effect.
     */
    private int phaseOffset;
    /**
     * Ticks before another ranged strike may start. It is decremented each enemy tick and set to
     * 96 or 84 in decideAction.
     */
    private int strikeCooldown;
    /**
     * Effect of the current phase 11 strike. It is set to -1 after firing, so it fires only once.
     */
    private int attackKind;
    /**
     * Shadow override for the next enemy draw. A value n draws shadow frame n + 2 once, and -1
     * means none.
     */
    public int auraMark;
    /**
     * Per-tick step chosen in decideAction. moveBy applies it on every decideAction call until a
     * new choice replaces it.
     */
    private int velX;
    private int velY;
    private int typeId;
    /**
     * Amount a pickup gives, by variant. moveWithCollision decides whether it is health, energy or
     * experience.
     */
    private static int[] dropAmounts = {
        25, 50, 25, 50, 50, 100
    };
    /**
     * Per-variant y shift when drawing a pickup.
     */
    private static int[] dropDrawOffsets = {
        2, 2, 2, 2, 6, 9
    };
    private int variant;
    /**
     * Pickup lifetime, which starts at 120 ticks. tick removes the pickup when it reaches 0.
     */
    private int lifeTimer;
    /**
     * Set to 1 when a breakable is destroyed. From then on tick animates it until deathTimer runs
     * out.
     */
    private int dyingFlag;
    private int deathTimer;
    /**
     * Per-type y shift when drawing a prop.
     */
    private static int[] propDrawOffsets = {
        2, 4, 5, 5, 7, 10
    };
    private int propKind;
    /**
     * Damage by spawnKind, passed to attackFrom on each tick that a projectile attacks.
     */
    private static int[] projectileDamage = {
        40, 50, 45, 60, 50, 10
    };
    /**
     * Starting lifeSpan of a beam. paint uses it to turn the remaining lifeSpan into a 0 to 256
     * progress value.
     */
    private int beamDuration;
    /**
     * Projectile type. 5 is a beam tied to its owner, 2 is a stationary timed shot, and the others
     * move by launchSpeed.
     */
    private int spawnKind;
    /**
     * x step per tick for moving projectiles: 170 times the facing sign, or 0 when never set.
     */
    private int launchSpeed;
    public Creature owner;
    /**
     * Ticks left while flag 1073741824 is set. tick decrements it and removes the creature at 0.
     */
    private int lifeSpan;
    
    /**
     * Draws a looping marker from sheet 77, centred above the hit rectangle, while flag 32 is set.
     * time modulo the sequence length picks the frame, so players pass stateTimer and enemies pass
     * phaseTimer.
     */
    private void drawStunMarker(Graphics g, int time) {
        if (!hasFlag(32)) {
            return;
        }
        int anim = GameMidlet.loadShortTable(121);
        int frame = GameMidlet.getSequenceByte(anim, 0, time % GameMidlet.getSequenceValue(anim, 0));
        GameMidlet.drawSpriteAligned(
                GameMidlet.loadSpriteSheet(77), 
                g, 
                frame, 
                GameMidlet.scaleX(posX + hitBox[0] + (hitBox[2]/2)), 
                GameMidlet.scaleY(posY - hitBox[1]), 
                33
                );
    }

    /**
     * Shared draw for enemies, projectiles and breakables. It draws the optional shadow centred on
     * posX and posY (anchor 3 is HCENTER with VCENTER), then the body frame raised by bodyOffset
     * with anchor 33 (HCENTER with BOTTOM), mirrored by flipMode.
     */
    private void drawSprite(Graphics g, int mark) {
        int px = GameMidlet.scaleX(posX);
        int py = GameMidlet.scaleY(posY);
        if (shadowFrame > -1) {
            // A non-negative argument overrides the shadow frame for this draw. Mode 2 passes
            // auraMark and then resets it to -1.
            GameMidlet.drawSpriteAligned(GameMidlet.loadSpriteSheet(61), g, ((mark == -1) ? shadowFrame : mark + 2), px, py, 3);
        }
        GameMidlet.drawFrame(GameMidlet.loadFrameSet(spriteId), g, GameMidlet.getSequenceByte(GameMidlet.loadShortTable(animId), frameSet, frameIndex), px, py - GameMidlet.scaleY((bodyOffset)), 33, flipMode);
    }

    /**
     * Each category branch returns, so only one drawing style ever applies. The category tests run
     * in this order: pickups, props, players, projectiles, enemies, then anything else.
     */
    public final void paint(Graphics g) {
        if ((category & 4) != 0) { // category 4
            // lifeTimer starts at 120, so the pickup shows steadily down to 12 and then only on
            // odd values, blinking during its last 11 ticks.
            if (lifeTimer >= 12 || lifeTimer % 2 != 0) {
                int sheet = GameMidlet.loadSpriteSheet(73);
                GameMidlet.drawSprite(sheet, g, variant, GameMidlet.scaleX(posX) - GameMidlet.getSpriteWidth(sheet) / 2, GameMidlet.scaleY(posY) + dropDrawOffsets[variant] - GameMidlet.getSpriteHeight(sheet));
            }
            return;
        }
        if ((category & 16) != 0) { // category 16
            int frame = 0;
            // Only props with flag MIN_VALUE (initProp type 3) read their frame from the animation
            // sequence. All other props draw frame 0 of their sheet.
            if (hasFlag(Integer.MIN_VALUE)) {
                frame = GameMidlet.getSequenceByte(GameMidlet.loadShortTable(animId), frameSet, frameIndex);
            }
            GameMidlet.drawSpriteAligned(GameMidlet.loadSpriteSheet(spriteId), g, frame, GameMidlet.scaleX(posX), GameMidlet.scaleY(posY) + propDrawOffsets[propKind], 33);
            return;
        }
        if ((category & 1) != 0) { // category 1
            int px = GameMidlet.scaleX(posX);
            int py = GameMidlet.scaleY(posY);
            if (shadowFrame > -1) {
                GameMidlet.drawSpriteAligned(GameMidlet.loadSpriteSheet(61), g, shadowFrame, px, py, 3);
            }
            // The aura is not drawn once the player is dying or waiting to respawn, states 15 and
            // 16.
            if (auraLevel > -1 && state < 15) {
                int anim = GameMidlet.loadShortTable(117 + auraLevel);
                int frame = GameMidlet.getSequenceByte(anim, 0, GameMidlet.playTicks % GameMidlet.getSequenceValue(anim, 0));
                GameMidlet.drawSpriteAligned(GameMidlet.loadSpriteSheet(74 + auraLevel), g, frame, px, py, 3);
            }

            int frames = GameMidlet.loadFrameSet(spriteId);
            int bodyFrame = GameMidlet.getSequenceByte(GameMidlet.loadShortTable(animId), frameSet, frameIndex);
            // gearSheets[kind][gearLevel] is passed as an extra part list. rankUp keeps gearLevel
            // inside that row count.
            if (gearLevel > -1) {
                GameMidlet.drawFrame(frames, g, bodyFrame, px, py - GameMidlet.scaleY((bodyOffset)), 33, flipMode, gearSheets[kind][gearLevel]);
            } else { 
                GameMidlet.drawFrame(frames, g, bodyFrame, px, py - GameMidlet.scaleY((bodyOffset)), 33, flipMode);
            }
            // Players time their stun marker by stateTimer, which counts the 24-tick stun set in
            // takeHit.
            drawStunMarker(g, stateTimer);
            return;
        }
        if (category == 32 || category == 64) {
            // A beam has no sprite. It is drawn as 20 line streaks spread across its box, whose
            // top is bodyOffset plus boxHeight above posY.
            if (spawnKind == 5) {
                int x = GameMidlet.scaleX(posX);
                int y = GameMidlet.scaleY(posY - bodyOffset - boxHeight);
                int w = GameMidlet.scaleX(boxWidth);
                int h = GameMidlet.scaleY(boxHeight);
                // Progress runs from 0 to 256 as lifeSpan counts down from beamDuration, since both
                // start from the same stateTimer. Example: beamDuration 16 and lifeSpan 4 give 256
                // - 1024/16 = 192.
                int step = 256 - (lifeSpan << 8) / beamDuration;
                boolean facingLeft = isFacingLeft();
                
                // Each streak's reach starts at or beyond w and shrinks as step grows. A streak
                // therefore appears at the far end and travels back toward x, and the lag and pace
                // terms stagger the streaks.
                int streaks = 20;
                for (int i=streaks; --i >= 0; ) {
                    int pace = 3 + i % 3;
                    int lag = i / 5 * 15;
                    int row = i * 7 % h;
                    // Example: w 100, step 128 and i 19 give pace 4 and lag 45. (145 / 3) * 128 /
                    // 256 is 24, so reach is 145 - 96 = 49 and the streak length is (100 - 49) / 8
                    // = 6.
                    int reach = GameMidlet.clamp(w + lag - pace * ((w + lag) / 3 * step / 256), 0, w);
                    int streakLength = (w - reach) / 8;
                    int fromX = facingLeft ? x - reach : x + reach;
                    int toX = facingLeft ? x - reach - streakLength : x + reach + streakLength;
                    // Each streak slopes toward y in proportion to reach. A streak on row r sits r
                    // * reach / w below the top, so all rows draw in toward x as reach shrinks.
                    int fromY = y + reach * row / w - reach / 16;
                    int toY = y + (reach + streakLength) * row / w - reach / 16;
                    // Only streaks strictly inside the box are drawn. reach at w means not yet
                    // entered and reach at 0 means finished.
                    if (reach > 0 && reach < w) {
                        // The colour blends between the two fixed colours by i / streaks in 1/256
                        // steps, so each streak has its own shade.
                        g.setColor(GameMidlet.blendColor(10035950, 14522879, (i << 8) / streaks));
                        g.drawLine(fromX, fromY, toX, toY);
                    }
                }
            } else {
                drawSprite(g, -1);
            }
            return;
        }
        if ((category & 2) != 0) { // category 2
            // Flag 1024 hides the enemy during phase 12, with neither the sprite nor the stun
            // marker drawn.
            if (!hasFlag(1024)) {
                drawSprite(g, auraMark);
                auraMark = -1;
                drawStunMarker(g, phaseTimer);
            }
            return;
        }
        // Breakables and any category not matched above use the plain sprite draw.
        drawSprite(g, -1);
    }

    /**
     * Marks spriteId as a frame set (flag 16) so that box sizes and hit boxes come from frame
     * data, then measures the new box.
     */
    private void setSpriteId(int id) {
        spriteId = id;
        addFlag(16);
        updateBoxSize();
    }

    /**
     * Restarts at sequence 0, frame 0, and rebuilds the hit boxes. Call it after setSpriteId,
     * because the hit-box offsets subtract half of boxWidth.
     */
    private void setAnimId(int id) {
        animId = id;
        frameSet = 0;
        frameIndex = 0;
        updateHitBoxes();
    }

    /**
     * Does nothing when the set is already active. update calls it every tick with the idle or
     * walk set, and this check keeps those loops from restarting.
     */
    private void setFrameSet(int set) {
        if (frameSet != set) {
            frameSet = set;
            frameIndex = 0;
            updateHitBoxes();
        }
    }

    /**
     * Length of the current sequence. Frames advance once per tick, so callers use it as the
     * duration in ticks of one-shot states.
     */
    private int getFrameCount() {
        return GameMidlet.getSequenceValue(GameMidlet.loadShortTable(animId), frameSet);
    }

    /**
     * Converts the pixel extent to world units by shifting left 8 and dividing by 24, so 48 pixels
     * become 512. Flag 16 must already be set or cleared, since it decides which loader reads
     * spriteId.
     */
    private void updateBoxSize() {
        if (hasFlag(16)) {
            int frames = GameMidlet.loadFrameSet(spriteId);
            boxWidth = (GameMidlet.getExtentWidth(frames) << 8) / 24;
            boxHeight = (GameMidlet.getExtentHeight(frames) << 8) / 24;
        } else {
            int sheet = GameMidlet.loadSpriteSheet(spriteId);
            boxWidth = (GameMidlet.getSpriteWidth(sheet) << 8) / 24;
            boxHeight = (GameMidlet.getSpriteHeight(sheet) << 8) / 24;
        }
    }

    /**
     * Without flag 16 nothing is recomputed, so props keep whatever hitBox holds.
     */
    private void updateHitBoxes() {
        if (hasFlag(16)) {
            int frames = GameMidlet.loadFrameSet(spriteId);
            int frame = GameMidlet.getSequenceByte(GameMidlet.loadShortTable(animId), frameSet, frameIndex);

            // x offsets are centred on posX by subtracting half the box width. y offsets are
            // heights measured upward from posY, so a point at the frame's top gives about
            // bodyOffset + boxHeight.
            hitBox[0] = (GameMidlet.getFlippedHitX(frames, frame, flipMode) << 8) / 24 - (boxWidth / 2);
            hitBox[1] = (bodyOffset + boxHeight - (GameMidlet.getFlippedHitY(frames, frame, flipMode) << 8) / 24);
            hitBox[2] = (GameMidlet.getHitWidth(frames, frame) << 8) / 24;
            hitBox[3] = (GameMidlet.getHitHeight(frames, frame) << 8) / 24;
            hitBox[4] = (GameMidlet.getFlippedPartX(frames, frame, flipMode) << 8) / 24 - (boxWidth / 2);
            hitBox[5] = (bodyOffset + boxHeight - (GameMidlet.getFlippedPartY(frames, frame, flipMode) << 8) / 24);
            hitBox[6] = (GameMidlet.getPartWidth(frames, frame) << 8) / 24;
            hitBox[7] = (GameMidlet.getPartHeight(frames, frame) << 8) / 24;
            // Flag 2 records whether this frame has a non-empty hit rectangle, meaning a zero
            // width or height counts as none.
            setFlag(2, (hitBox[2] != 0) && (hitBox[3] != 0));
        }
    }

    /**
     * Flag 4 plays the sequence backwards, and wrap takes index 0 back to the last frame.
     * Otherwise the index moves forward modulo the length.
     */
    private void advanceFrame() {
        if (hasFlag(4)) {
            frameIndex = GameMidlet.wrap(frameIndex - 1, 0, GameMidlet.getSequenceValue(GameMidlet.loadShortTable(animId), frameSet));
        } else {
            frameIndex = (frameIndex + 1) % GameMidlet.getSequenceValue(GameMidlet.loadShortTable(animId), frameSet);
        }
        updateHitBoxes();
    }

    /**
     * Always steps forward and ignores flag 4. Props, projectiles and breakables use it, and
     * update uses it to put the two outer shots one frame ahead.
     */
    private void stepFrame() {
        frameIndex = (frameIndex + 1) % GameMidlet.getSequenceValue(GameMidlet.loadShortTable(animId), frameSet);
        updateHitBoxes();
    }

    /**
     * Flag 1 and flipMode are kept in step here. isFacingLeft reads the flag, and the drawing and
     * hit-point lookups read flipMode.
     */
    private void setFacing(boolean left) {
        setFlag(1, left);
        flipMode = (left) ? 2 : 0;
    }

    public final boolean isFacingLeft() {
        if ((flags & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Multiplier that turns forward distances into signed x offsets.
     */
    public final int getFacingSign() {
        return isFacingLeft() ? -1 : 1;
    }

    private void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    public final void addFlag(int flag) {
        flags = flags | flag;
    }

    /**
     * Sets or clears the bits in flag to match set. Other bits are untouched.
     */
    private void setFlag(int flag, boolean set) {
        if (set) {
            flags = flags | flag;
        } else {
            flags = flags & ~flag;
        }
    }

    private void clearFlag(int flag) {
        flags = flags & ~flag;
    }

    public final boolean isInRange() {
        if (isOutOfRange()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when flag 64 is clear and posX is more than 1024 left of the view.
     * Projectiles (categories 32 and 64) also count when more than 1024 right of it.
     */
    public final boolean isOutOfRange() {
        if (hasFlag(64)) {
            return false;
        }
        boolean r = posX < GameMidlet.getViewLeft() - 1024;
        if (category == 32 || category == 64) {
            return r || posX > GameMidlet.getViewRight() + 1024;
        }
        return r;
    }
    
    /**
     * Hit handling per category. damage is reduced before use and clamped at 0; hitType selects the
     * reaction.
     */
    public final void takeHit(Creature attacker, int hitType, int damage) {
        if (category == 1) {
            // Single-player with cheat 1 on, invulnerability or an active shield ignores the hit
            // entirely.
            if (GameMidlet.linkRole == 0 && GameMidlet.isCheatOn(1) || invulnTimer > 0 || hasShieldBoost()) {
                return;
            }
            // A hit ends any stun and cancels a pending action effect, so a state 3 action
            // interrupted here never fires.
            clearFlag(32);
            actionKind = -1;
            if (hitType == 2) {
                // A projectile hit (hitType 2) is reduced by a tenth of the energy cap. Other hits
                // are reduced by a flat amount per kind.
                damage -= (getEnergyCap() / 10);
            } else {
                int reduction = armorBase[kind];
                if (kind == 0) {
                    // Example: kind 0 at rank 6 or more with rage active reduces a 50 hit by
                    // 40, leaving 10.
                    if (rank >= 6) {
                        reduction = 20;
                    }
                    if (hasRageBoost()) {
                        reduction <<= 1;
                    }
                }
                damage -= reduction;
            }
            // Example: kind 1 takes a 30 melee hit as 30 - 5 = 25, and any hit smaller than its
            // reduction does 0.
            damage = GameMidlet.max(0, damage);
            health = GameMidlet.max(0, health - damage);
            // On death the player turns toward the attacker and drops its shadow. It also loses
            // flag 8, so enemies stop targeting it, plays frame set 4 and enters state 15.
            // enterWaitPhase runs once per death.
            if (health == 0) {
                setFacing(posX > attacker.posX);
                shadowFrame = -1;
                clearFlag(8);
                setFrameSet(4);
                state = 15;
                // The timer is kept at least 1 because update decrements before testing for 0.
                // Starting at 0 would skip past 0 and never end the state.
                stateTimer = GameMidlet.max(1, getFrameCount() - 1);
                GameMidlet.enterWaitPhase();
                return;
            }
            // hitType 1 stuns for 24 ticks through a state 3 action. actionKind 5 with stateOffset
            // 0 clears flag 32 on the tick stateTimer reaches 0.
            if (hitType == 1) {
                setFrameSet(6);
                state = 3;
                stateTimer = 24;
                actionKind = 5;
                stateOffset = 0;
                addFlag(32);
            } else {
                setFrameSet(3);
                state = 2;
                stateTimer = getFrameCount();
            }
            // Kind 1 hits back into the attacker's takeHit. With auraLevel 1 or higher, a
            // randomChance roll turns it into hit type 1. With auraLevel 2 it passes half of the
            // damage taken, after reduction.
            if (kind == 1) {
                int counterType = 0;
                int counterDamage = 0;
                if (auraLevel >= 1 && GameMidlet.chance(GameMidlet.battleRandom, 10)) {
                    counterType = 1;
                }
                if (auraLevel == 2) {
                    counterDamage = damage * 50 / 100;
                }
                // The counter runs even with damage 0. For an enemy attacker it still triggers
                // startStun, or startHurt when the enemy has flag 128 or the type is 0, because
                // takeHit interrupts the enemy whatever the damage.
                attacker.takeHit(this, counterType, counterDamage);
            }
            return;
        }
        // Enemies with flag 2048 ignore hits. Creatures spawned from breakables get it until their
        // opening strike clears it.
        if (category == 2 && !hasFlag(2048)) {
            clearFlag(32);
            // Any hit wakes a dormant enemy (flag 256) and turns it toward the attacker.
            clearFlag(256);
            setFacing(posX > attacker.posX);
            int reduction;
            if (hitType == 2) {
                reduction = shotArmorTable[typeId] / 10;
            } else {
                reduction = armorTable[typeId];
            }
            damage -= reduction;
            damage = GameMidlet.max(0, damage);
            health = GameMidlet.max(0, health - damage);
            if (health == 0) {
                // A flag-512 enemy (type 15) survives its first death. Phase 8 plays the death
                // frames, then turns it into type 2 with full health, and the reward below is
                // still paid.
                if (hasFlag(512)) {
                    clearFlag(4);
                    setFrameSet(4);
                    phaseTimer = getFrameCount();
                    phase = 8;
                    clearFlag(512);
                } else {
                    shadowFrame = -1;
                    clearFlag(4);
                    setFrameSet(4);
                    phaseTimer = GameMidlet.max(1, getFrameCount() - 1);
                    phase = 4;
                    clearFlag(8);
                    // Flag 64 is cleared before decrementWaveEnemies, so each enemy lowers the
                    // wave count only once.
                    if (hasFlag(64)) {
                        clearFlag(64);
                        GameMidlet.decrementWaveEnemies();
                    }
                    // An ordinary enemy leaves a random pickup on about half of its deaths. A
                    // flag-128 enemy never drops one and ends the level instead.
                    if (!hasFlag(128) && GameMidlet.randomBoolean(GameMidlet.battleRandom)) {
                        Creature e = new Creature();
                        e.initDrop(GameMidlet.randomRange(GameMidlet.battleRandom, 0, 6), posX, posY + 1);
                        GameMidlet.addSprite(e);
                    }
                    if (hasFlag(128)) {
                        GameMidlet.vibrateIfEnabled();
                        GameMidlet.killEnemiesAndEndLevel();
                    }
                }
                int reward = rewardTable[typeId];
                if (hasFlag(128)) {
                    // Shifting left 9 then right 8 doubles the value, so 250 becomes 500.
                    reward = reward << 9 >> 8;
                }
                // Points go to a player attacker directly, or to the owner of a player's
                // projectile. Other attackers earn nothing.
                if (attacker.category == 1) {
                    GameMidlet.awardPoints(attacker, reward);
                } else if (attacker.category == 32) {
                    if (attacker.owner != null) {
                        GameMidlet.awardPoints(attacker.owner, reward);
                    }
                }
                return;
            }
            // Flag-128 enemies cannot be stunned. A type 1 hit on them falls through to startHurt.
            if (hitType == 1) {
                if (!hasFlag(128)) {
                    startStun();
                    return;
                }
            }
            // hitType 3 knocks the enemy back. Its facing was just turned toward the attacker, so
            // phase 13 slides it 38 units per tick away from the attacker and then stuns it.
            if (hitType == 3) {
                clearFlag(4);
                setFrameSet(3);
                phase = 13;
                phaseTimer = getFrameCount();
                return;
            }
            startHurt();
            return;
        }
        if (category == 8) {
            // Every hit on a breakable loses 25, so a 25 hit does nothing and a 26 hit breaks one
            // with health 1.
            damage = GameMidlet.max(0, damage - 25);
            health = GameMidlet.max(health - damage, 0);
            if (health == 0) {
                dyingFlag = 1;
                setFrameSet(1);
                deathTimer = GameMidlet.max(1, getFrameCount() - 1);
                clearFlag(8);
                // On about half of breaks it leaves a random pickup. Otherwise it releases a type
                // 1 enemy.
                if (GameMidlet.randomBoolean(GameMidlet.battleRandom)) {
                    Creature e = new Creature();
                    e.initDrop(GameMidlet.randomRange(GameMidlet.battleRandom, 0, 6), posX, posY + 1);
                    GameMidlet.addSprite(e);
                    return;
                }
                Creature e = new Creature();
                // The spawned enemy is dormant and ignores hits (flag 2048). Its strike uses
                // effectDelay -1, so the attackKind 4 effect fires on the final tick and clears
                // that flag.
                e.spawn(1, posX, posY + 1);
                e.addFlag(2048);
                e.startStrike(0, 4, -1);
                GameMidlet.addSprite(e);
                return;
            }
        }
    }
    
    /**
     * Runs once per frame. Each category branch returns before the next test.
     */
    public final void tick() {
        if (category == 1) {
            update();
            return;
        }
        if (category == 2) {
            // Phase 5 returns before the animation advances, so the body holds its last frame for
            // 24 ticks and is then removed.
            if (phase == 5) {
                phaseTimer--;
                if (phaseTimer == 0) {
                    GameMidlet.removeSprite(this);
                }
                return;
            }
            if (strikeCooldown > 0) {
                strikeCooldown--;
            }
            // Hidden enemies (flag 1024) do not animate.
            if (!hasFlag(1024)) {
                advanceFrame();
            }
            // When the hurt animation ends, the enemy strikes back only if a target is within 64
            // in depth and inside its weapon range ahead. Ordinary enemies must also pass a chance
            // roll with 30, which flag-128 enemies skip.
            if (phase == 3) {
                phaseTimer--;
                if (phaseTimer == 0) {
                    Creature target = findNearestTarget();
                    if (target == null) {
                        startIdle();
                        return;
                    }
                    if (GameMidlet.distance(posY, target.posY) >= 64) {
                        startIdle();
                        return;
                    }
                    // The target's x must lie between posX and the point getRange ahead in the
                    // facing direction.
                    if (!GameMidlet.between(target.posX, posX, posX + (getFacingSign() * getRange()))) {
                        startIdle();
                        return;
                    }
                    if (!hasFlag(128) && !GameMidlet.chance(GameMidlet.battleRandom, 30)) {
                        startIdle();
                        return;
                    }
                    startWindUp();
                }
                return;
            }
            if (phase == 13) {
                moveBy(-38 * getFacingSign(), 0);
                phaseTimer--;
                if (phaseTimer == 0) {
                    startStun();
                    return;
                }
                return;
            }
            // Phase 2 attacks on every tick of its frames. Damage comes from weaponDamage via
            // weaponTable.
            if (phase == 2) {
                int hitDamage = GameMidlet.baseDamage[weaponTable[typeId]];
                if (hasFlag(128)) {
                    // Example: 358/256 scales a flag-128 enemy's damage of 100 to 139.
                    hitDamage = hitDamage * 358 >> 8;
                }
                boolean knockDown = false;
                // typeId 5 knocks down (hit type 1) when a chance roll with 10 passes.
                if (typeId == 5 && GameMidlet.chance(GameMidlet.battleRandom, 10)) {
                    knockDown = true;
                }
                GameMidlet.attackFrom(this, (knockDown ? 1 : 0), hitDamage);
                phaseTimer--;
                if (phaseTimer == 0) {
                    // attackFrom runs on every tick of the attack frames, and decideAction picks
                    // the next behaviour when they end.
                    decideAction();
                }
                return;
            }
            if (phase == 4) {
                phaseTimer--;
                if (phaseTimer == 0) {
                    // The dying enemy stops being the current targetEnemy. typeId 20 is removed at
                    // once, and other types stay as a body in phase 5.
                    if (GameMidlet.targetEnemy == this) {
                        GameMidlet.targetEnemy = null;
                    }
                    if (typeId == 20) {
                        GameMidlet.removeSprite(this);
                        return;
                    }
                    phase = 5;
                    phaseTimer = 24;
                }
                return;
            }
            if (phase == 0) {
                phaseTimer--;
                if (phaseTimer == 0) {
                    decideAction();
                }
                return;
            }
            // The 6-tick wind-up set by startWindUp leads into phase 2, which lasts the full
            // length of frame set 2.
            if (phase == 7) {
                phaseTimer--;
                if (phaseTimer == 0) {
                    clearFlag(4);
                    setFrameSet(2);
                    phase = 2;
                    phaseTimer = getFrameCount();
                    attackId = 0;
                }
                return;
            }
            if (phase == 6) {
                phaseTimer--;
                if (phaseTimer == 0) {
                    // Ending the stun clears flag 32, which also stops the marker.
                    clearFlag(32);
                    decideAction();
                }
                return;
            }
            if (phase == 8) {
                phaseTimer--;
                if (phaseTimer == 0) {
                    // Reviving turns type 15 into type 2 and reloads the sprite, animation and
                    // full health for the new type.
                    if (typeId == 15) {
                        typeId = 2;
                    }
                    setSpriteId(124 + typeId);
                    setAnimId(86 + typeId);
                    health = getBaseHealth();
                    decideAction();
                }
                return;
            }
            // Phase 9 plays frame set 1, then phase 12 hides the enemy (flag 1024) for 24 ticks.
            // Phase 10 then replays set 1 backwards at a new spot before decideAction resumes.
            if (phase == 9) {
                phaseTimer--;
                if (phaseTimer <= 0) {
                    phase = 12;
                    phaseTimer = 24;
                    addFlag(1024);
                }
                return;
            }
            if (phase == 10) {
                phaseTimer--;
                if (phaseTimer <= 0) {
                    decideAction();
                }
                return;
            }
            if (phase == 12) {
                phaseTimer--;
                if (phaseTimer <= 0) {
                    phase = 10;
                    setFrameSet(1);
                    // Steps back one frame from where the index stood, wrapping below 0 to the
                    // last frame, so the reversed playback starts at the end.
                    frameIndex = GameMidlet.wrap((frameIndex - 1), 0, GameMidlet.getSequenceValue(GameMidlet.loadShortTable(animId), frameSet));
                    updateHitBoxes();
                    phaseTimer = getFrameCount();
                    addFlag(4);
                    clearFlag(1024);
                    Creature target = findNearestTarget();
                    if (target != null) {
                        // The enemy reappears behind the target and faces it. Example: range 512
                        // and a target facing right put it 2 * 512 / 3 = 341 to the target's left.
                        posX = target.posX - (target.getFacingSign() << 1) * getRange() / 3;
                        posY = target.posY;
                        setFacing(posX > target.posX);
                    } else {
                        // Without a target it reappears at the view centre, keeping its depth.
                        posX = (GameMidlet.getViewLeft() + GameMidlet.getViewRight()) / 2;
                    }
                }
                return;
            }
            if (phase == 11) {
                phaseTimer--;
                // The effect fires once, on the tick phaseTimer reaches phaseOffset, and
                // attackKind becomes -1 afterward.
                if (phaseTimer == phaseOffset) {
                    if (attackKind == 0) {
                        Creature e = new Creature();
                        // attackKind 0 fires a shot from the part point, and attackKind 1 fires
                        // spawnKind 4 at height 0.
                        e.launch(this, 0, posX + hitBox[4], hitBox[5], posY + 1, isFacingLeft());
                        GameMidlet.addSprite(e);
                    } else if (attackKind == 1) {
                        Creature e = new Creature();
                        e.launch(this, 4, posX + hitBox[4], 0, posY + 1, isFacingLeft());
                        GameMidlet.addSprite(e);
                    } else if (attackKind == 2) {
                        GameMidlet.spawnSplashOnPlayers(this);
                    } else if (attackKind == 3) {
                        // attackKind 3 switches to phase 9 with a fresh phaseTimer, so the idle
                        // check below does not end it.
                        phase = 9;
                        setFrameSet(1);
                        phaseTimer = getFrameCount();
                        clearFlag(4);
                    } else if (attackKind == 4) {
                        clearFlag(2048);
                    }
                    attackKind = -1;
                }
                if (phaseTimer == 0) {
                    startIdle();
                }
                return;
            }
            // Walking (phase 1) and any unlisted phase run decideAction every tick.
            decideAction();
            return;
        }
        if (category == 8) {
            // A breakable animates only once broken and is removed when deathTimer runs out.
            if (dyingFlag == 1) {
                stepFrame();
                deathTimer--;
                if (deathTimer == 0) {
                    GameMidlet.removeSprite(this);
                }
            }
            return;
        }
        if (category == 2) {
            tickPassive();
            return;
        }
        if (category == 32 || category == 64) {
            // Beams stay where their owner fired them. Other projectiles move launchSpeed per tick
            // and animate.
            if (spawnKind != 5) {
                posX += launchSpeed;
                stepFrame();
            }
            // Untimed projectiles attack every tick with hit type 2. Timed ones (flag 1073741824)
            // attack only when lifeSpan is a multiple of 4.
            if (!hasFlag(1073741824) || lifeSpan % 4 == 0) {
                GameMidlet.attackFrom(this, 2, projectileDamage[spawnKind]);
            }
            // A beam is removed as soon as its owner leaves the kind 1 state 3 action 4 that made
            // it. Any timed projectile is removed when lifeSpan reaches 0. The decrement sits
            // inside the condition, so it runs only when the flag is set and the first test did
            // not already pass.
            if (
                    spawnKind == 5
                    && !((owner.kind == 1 && owner.state == 3 && owner.actionKind == 4))
                    || ((hasFlag(1073741824) && --lifeSpan == 0))) {
                GameMidlet.removeSprite(this);
            }
            return;
        }
        if (category == 16) {
            tickPassive();
            return;
        }
        if (category == 4) {
            // Pickups count down from 120 and vanish at 0 whether or not they were collected.
            if (--lifeTimer == 0) {
                GameMidlet.removeSprite(this);
            }
        }
    }
    
    /**
     * Replays all progression from scratch for the given experience. Stepping stops once experience is below
     * the next threshold.
     */
    public final void setExperience(int total) {
        rank = 0;
        strengthLevel = 0;
        // -1 marks each unlock as locked, and each rankUp below sets the ones whose rank has been
        // passed.
        auraLevel = -1;
        tierLevel = -1;
        gearLevel = -1;
        guardLevel = -1;
        attackIndex = -1;
        experience = total;
        // The loop ends because each rankUp raises rank, and the threshold rises with rank.
        while (experience >= getNextThreshold()) {
            rankUp();
        }
    }

    public final boolean isWaitingToRespawn() {
        if (state == 16 && stateTimer >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets a player for spawning or respawning. setPlayerKind must run first, because kind picks
     * the sprite, animation and both caps, and the caps also depend on the current rank.
     */
    public final void initPlayer(int x, int y) {
        flags = 0;
        comboIndex = 0;
        shadowFrame = 0;
        command = -1;
        // shadowFrame was just set to 0, so this is sprite 122 + kind.
        setSpriteId(shadowFrame + (122 + kind));
        setAnimId(80 + 4 + kind);
        invulnTimer = -1;
        health = getHealthCap();
        energy = getEnergyCap();
        setPosition(x, y);
        shieldTimer = -1;
        speedTimer = -1;
        rageTimer = -1;
        resetState();
        setFacing(false);
        // Flag 8 makes the player a candidate for findNearestTarget.
        addFlag(8);
    }

    /**
     * Call this before initPlayer. It zeroes experience but not rank, so setExperience is needed
     * to rebuild progression for a new total.
     */
    public final void setPlayerKind(int k) {
        category = 1;
        kind = k;
        experience = 0;
    }

    /**
     * Clock is frozen while waiting to respawn (state 16), which also makes addExperienceToNextRank and
     * jumpToTopRank do nothing to the experience then.
     */
    public final void addExperience(int amount) {
        if (state == 16) {
            return;
        }
        experience += amount;
    }
    
    public final void addExperienceToNextRank() {
        // Adds exactly the gap to the next threshold. update then applies the rank-up on a later
        // tick while playState is 1.
        addExperience(getNextThreshold() - experience);
    }
    
    /**
     * Jumps the experience to the rank 20 threshold and then applies every rank it passes.
     */
    public final void jumpToTopRank() {
        addExperience(thresholdFor(20) - experience);
        while (experience >= getNextThreshold()) {
            rankUp();
        }
    }
    
    /**
     * Each step refills health and energy to the new caps, because rank is raised first. The
     * checks are cumulative, so every unlock up to rank is reapplied.
     */
    private void rankUp() {
        rank++;

        health = getHealthCap();
        energy = getEnergyCap();
        // Remembered so that only a newly unlocked special becomes the selection. Later ranks
        // leave the player's choice alone.
        int lastTierLevel = tierLevel;
        // Kind 1 unlocks specials at ranks 1, 5, 9, 13 and 19, aura at 3, 11 and 17, and strength
        // with gear at 7 and 15.
        if (kind == 1) {
            if (rank >= 1) {
                tierLevel = 0;
            }
            if (rank >= 3) {
                auraLevel = 0;
            }
            if (rank >= 5) {
                tierLevel = 1;
            }
            if (rank >= 7) {
                strengthLevel = 1;
                gearLevel = 0;
            }
            if (rank >= 9) {
                tierLevel = 2;
            }
            if (rank >= 11) {
                auraLevel = 1;
            }
            if (rank >= 13) {
                tierLevel = 3;
            }
            if (rank >= 15) {
                strengthLevel = 2;
                gearLevel = 1;
            }
            if (rank >= 17) {
                auraLevel = 2;
            }
            if (rank >= 19) {
                tierLevel = 4;
            }
        } else {
            // Kind 0 unlocks specials at ranks 1, 5, 9, 15 and 19, guard at 3, 11 and 17, strength
            // at 7 and 13, and gear at 3, 7, 11, 13 and 17.
            if (rank >= 1) {
                tierLevel = 0;
            }
            if (rank >= 3) {
                guardLevel = 0;
                gearLevel = 0;
            }
            if (rank >= 5) {
                tierLevel = 1;
            }
            if (rank >= 7) {
                strengthLevel = 1;
                gearLevel = 1;
            }
            if (rank >= 9) {
                tierLevel = 2;
            }
            if (rank >= 11) {
                guardLevel = 1;
                gearLevel = 2;
            }
            if (rank >= 13) {
                strengthLevel = 2;
                gearLevel = 3;
            }
            if (rank >= 15) {
                tierLevel = 3;
            }
            if (rank >= 17) {
                guardLevel = 2;
                gearLevel = 4;
            }
            if (rank >= 19) {
                tierLevel = 4;
            }
        }
        if (lastTierLevel < tierLevel) {
            attackIndex = tierLevel;
        }
    }

    /**
     * Experience total at which the current rank began.
     */
    public final int getElapsedThreshold() {
        return thresholdFor(rank);
    }
    
    public final int getNextThreshold() {
        return thresholdFor(rank + 1);
    }

    /**
     * Threshold totals grow as 900 plus 450 per step for every step up to the given one, each term
     * rounded down. Examples: step 0 gives 0, step 1 gives 1350, step 2 gives 2250, step 3 gives
     * 3600. The loop in setExperience relies on this rising strictly with step.
     */
    private static int thresholdFor(int step) {
        int sum = 0;
        if (step > 0) {
            int f = 900;
            sum = f;
            int current = step;
            while (current >= 1) {
                sum += current * f / 2;
                current--;
            }
        }
        return sum;
    }

    /**
     * Same formula as getHealthCap but starting from energyBase. Example: kind 1 at rank 10
     * gives 200 + (12*200*5 >> 8) = 246.
     */
    public final int getEnergyCap() {
        int[] times = {
            6,
            12
        };
        int base = energyBase[kind];
        int growthSteps = rank / 2;
        if (rank >= 20) {
            growthSteps = rank - 10;
        }
        return base + (times[kind] * base * growthSteps >> 8);
    }

    /**
     * Health cap comes from maxHealthBase; the energy cap above comes from energyBase. Growth is
     * times[kind] * base * growthSteps / 256, with growthSteps rising every second step until step 20 and every
     * step after that. Example: kind 0 at rank 4 gives 200 + (6*200*2 >> 8) = 209.
     */
    public final int getHealthCap() {
        int[] times = {
            6,
            12
        };
        int base = maxHealthBase[kind];
        int growthSteps = rank / 2;
        if (rank >= 20) {
            growthSteps = rank - 10;
        }
        return base + (times[kind] * base * growthSteps >> 8);
    }

    /**
     * Per-tick player logic. It reads command only when free or when the command is 12. It then
     * counts down timers, gathers aura energy, advances the animation, applies one pending rank-up
     * and runs the current state.
     */
    public final void update() {
        final int command = this.command;
        // Command 12 resets the player from any state. Other commands are acted on only in state
        // 0.
        if (state == 0 || command == 12) {
            if (command == 8) {
                // Kind 1 makes a shot action instead of a melee combo when findSpriteInArea with
                // arguments 10, 640 and 64 returns null. The shot fires one tick in.
                if (kind == 1 && GameMidlet.findSpriteInArea(this, posX, posY, 10, 640, 64) == null) {
                    setAction(7, 0, 1);
                } else {
                    int[][] comboSets = {
                        {
                            2, 8, 9
                        }, {
                            2, 8
                        }
                    };
                    // A new attack within 12 ticks of openComboWindow continues the combo. Otherwise
                    // the combo restarts at the first hit.
                    comboIndex = comboWindow > 0 && comboIndex + 1 < comboSets[kind].length ? comboIndex + 1 : 0;
                    state = 1;
                    attackId = 0;
                    int attackSet = comboSets[kind][comboIndex];
                    // The second hit of kind 1 uses a frame set chosen by strengthLevel.
                    if (kind == 1 && comboIndex == 1) {
                        int[] secondHitSets = {
                            8, 14, 15
                        };
                        attackSet = secondHitSets[strengthLevel];
                    }
                    setFrameSet(attackSet);
                    stateTimer = getFrameCount();
                }
            } else if (command == 9) {
                // Specials need an unlocked tier and enough energy. The cost is paid before the
                // effect, and a failed check does nothing.
                int a2 = attackIndex;
                if (tierLevel > -1 && energy >= energyCosts[kind][a2]) {
                    energy -= energyCosts[kind][a2];
                    GameMidlet.vibrateIfEnabled();
                    // For kind 1, specials 0, 2 and 3 are timed actions, 1 is the state 4 attack
                    // and 4 a 120-tick shield. For kind 0, specials 0 and 1 are attack states, 2 a
                    // timed action, and 3 and 4 timed speed and rage boosts.
                    if (kind == 1) {
                        if (a2 == 0) {
                            setAction(12, 4, 4);
                        } else if (a2 == 1) {
                            state = 4;
                            attackId = 0;
                            setFrameSet(10);
                            stateTimer = getFrameCount();
                        } else if (a2 == 2) {
                            setAction(11, 1, 3);
                        } else if (a2 == 3) {
                            setAction(9, 2, 1);
                        } else if (a2 == 4) {
                            shieldTimer = 120;
                        }
                    } else if (a2 == 0) {
                        state = 4;
                        attackId = 0;
                        setFrameSet(10);
                        stateTimer = getFrameCount();
                    } else if (a2 == 1) {
                        state = 1;
                        attackId = 0;
                        setFrameSet(11);
                        stateTimer = getFrameCount();
                    } else if (a2 == 2) {
                        setAction(12, 3, 5);
                    } else if (a2 == 3) {
                        speedTimer = 180;
                    } else if (a2 == 4) {
                        rageTimer = 240;
                    }
                }
            } else if (command == 10) {
                if (tierLevel > -1) {
                    // Cycles through 0 to tierLevel. Example: tierLevel 2 steps 0, 1, 2, 0.
                    attackIndex = (attackIndex + 1) % (tierLevel + 1);
                }
            } else if (command == 11) {
                // The guard plays frame set 5 and then holds in state 6. update has no case for
                // state 6, so only command 12 or a hit ends it.
                if (!isGuarding()) {
                    state = 5;
                    setFrameSet(5);
                    stateTimer = getFrameCount();
                }
            } else if (command == 12) {
                resetState();
            } else {
                // Direction commands 0 to 7 step 64 in x and/or 32 in y and pick walk set 1, and
                // horizontal ones also set facing. No command picks idle set 0.
                int moveSet = 0;
                int mx = 0;
                int my = 0;
                if (command != -1) {
                    if (command == 0) {
                        my = 0;
                        mx = -64;
                        setFacing(true);
                    } else if (command == 1) {
                        my = 0;
                        mx = 64;
                        setFacing(false);
                    } else if (command == 2) {
                        my = -32;
                        mx = 0;
                    } else if (command == 3) {
                        my = 32;
                        mx = 0;
                    } else if (command == 4) {
                        my = -32;
                        mx = -64;
                        setFacing(true);
                    } else if (command == 5) {
                        my = -32;
                        mx = 64;
                        setFacing(false);
                    } else if (command == 6) {
                        my = 32;
                        mx = -64;
                        setFacing(true);
                    } else if (command == 7) {
                        my = 32;
                        mx = 64;
                        setFacing(false);
                    }
                    moveWithCollision(mx, my);
                    moveSet = 1;
                }
                setFrameSet(moveSet);
            }
            this.command = -1;
        }

        // Each timer stops at 0. The boost timers start at -1, and this guard leaves that off
        // value untouched.
        if (comboWindow > 0) {
            comboWindow--;
        }
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        if (speedTimer > 0) {
            speedTimer--;
        }
        if (rageTimer > 0) {
            rageTimer--;
        }
        if (shieldTimer > 0) {
            shieldTimer--;
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }

        // Kind 1 with an aura calls markSpritesInRange every tick. Only when blinkTimer is 0 does
        // it add 4 times the returned value as energy, which happens every 13 ticks.
        if (kind == 1 && state < 15 && auraLevel >= 0) {

            int add = GameMidlet.markSpritesInRange(posX, posY, 512, 128, auraLevel) << 2;
            if (blinkTimer == 0) {
                blinkTimer = 12;
                addEnergy(add);
            }
        }
        // A player waiting to respawn keeps its last frame.
        if (state != 16) {
            advanceFrame();
        }

        // At most one rank is gained per tick here. Passing several thresholds at once applies the
        // rest on the following ticks.
        if (GameMidlet.playState == 1 && experience >= getNextThreshold()) {
            rankUp();
            // Below step 20, even steps announce 20 and odd steps announce rank/2 + kind*10.
            // Example: kind 1 at step 7 announces 13.
            GameMidlet.showStepMessage(this, ((rank < 20) ? ((rank % 2 == 0) ? 20 : rank / 2 + kind * 10) : 20));
        }

        if (state == 1) {
            // The weapon attack runs on every tick of the attack frames, and GameMidlet.attackFrom
            // decides what connects.
            attackWithWeapon();
            stateTimer--;
            if (stateTimer == 0) {
                resetState();
            }
        } else if (state == 4) {
            if (kind == 0) {
                // Kind 0 moves forward 32 per tick during this special and resets attackId each
                // tick.
                moveWithCollision(64 * getFacingSign() / 2, 0);
                attackId = 0;
            }
            attackWithWeapon();
            stateTimer--;
            if (stateTimer == 0) {
                resetState();
            }
        } else if (state == 2) {
            stateTimer--;
            if (stateTimer == 0) {
                resetState();
            }
        } else if (state == 3) {
            if (--stateTimer == stateOffset) {
                if (actionKind == 0) {
                    // strengthLevel picks the shot's spawnKind: 0, 1 or 3.
                    int[] shotTypes = {
                        0, 1, 3
                    };
                    Creature e = new Creature();
                    e.launch(this, shotTypes[strengthLevel], posX + hitBox[4], hitBox[5], posY + 1, isFacingLeft());
                    GameMidlet.addSprite(e);
                } else if (actionKind == 1) {
                    // Three shots: one from the part point at posY + 1, and two more 256 units
                    // further back at posY - 64 and posY + 64, each one frame ahead.
                    int fx = posX + hitBox[4];
                    Creature e = new Creature();
                    e.launch(this, 4, fx, 0, posY + 1, isFacingLeft());
                    GameMidlet.addSprite(e);
                    fx -= (getFacingSign() << 8);
                    e = new Creature();
                    e.launch(this, 4, fx, 0, posY - 64, isFacingLeft());
                    e.stepFrame();
                    GameMidlet.addSprite(e);
                    e = new Creature();
                    e.launch(this, 4, fx, 0, posY + 64, isFacingLeft());
                    e.stepFrame();
                    GameMidlet.addSprite(e);
                } else if (actionKind == 2) {
                    GameMidlet.spawnSplashSprites(this);
                } else if (actionKind == 3) {
                    // Adds 12 ticks of screen shake to any already pending.
                    GameMidlet.shakeTimer += 12;
                    GameMidlet.hitAllEnemies(this);
                } else if (actionKind == 4) {
                    Creature e = new Creature();
                    // The beam's lifeSpan and beamDuration are both the ticks left in this action,
                    // so it would expire when the action ends even without the owner check in
                    // tick.
                    e.launch(this, 5, posX + hitBox[4], hitBox[5], posY + 1, isFacingLeft());
                    e.setLifeSpan(stateTimer);
                    e.beamDuration = stateTimer;
                    GameMidlet.addSprite(e);
                } else if (actionKind == 5) {
                    clearFlag(32);
                }
            }
            if (stateTimer == 0) {
                actionKind = -1;
                resetState();
            }
        } else if (state == 15) {
            // After the death frames the player waits 180 ticks in state 16.
            stateTimer--;
            if (stateTimer == 0) {
                state = 16;
                stateTimer = 180;
            }
        } else if (state == 16) {
            stateTimer--;
            // Respawning waits until findSprite reports nothing at the view centre. stateTimer
            // stays at or below 0 meanwhile, so the check repeats each tick.
            if (stateTimer <= 0) {
                int centerX = (GameMidlet.getViewLeft() + GameMidlet.getViewRight()) / 2;
                if (GameMidlet.findSprite(this, centerX, posY, 24) == null) {
                    initPlayer(centerX, posY);
                    health = getHealthCap();
                    energy = getEnergyCap();
                    // 180 ticks of invulnerability after a respawn.
                    invulnTimer = 180;
                    shieldTimer = -1;
                    speedTimer = -1;
                    rageTimer = -1;
                }
            }
        } else if (state == 5) {
            // When the guard-start frames end, the player holds the guard in state 6 with frame
            // set 13.
            stateTimer--;
            if (stateTimer <= 0) {
                state = 6;
                setFrameSet(13);
            }
        }
    }

    /**
     * Returns to the free state and idle frames. comboIndex is kept, so an attack within
     * comboWindow continues the combo.
     */
    private void resetState() {
        state = 0;
        setFrameSet(0);
    }
    
    /**
     * Each axis of the step is cancelled only when the blocker lies ahead on that axis, so moving
     * away from a blocker is never stopped. x is then clamped to the view and y to the spawn band.
     */
    private void moveWithCollision(int xa, int ya) {
        final Creature blocker = GameMidlet.findSprite(this, posX + xa, posY + ya, 24);
        if (xa != 0) {
            if (blocker != null && (xa > 0 ? blocker.posX > posX : blocker.posX < posX)) {
                xa = 0;
            }
        }
        if (ya != 0) {
            if (blocker != null && (ya > 0 ? blocker.posY > posY : blocker.posY < posY)) {
                ya = 0;
            }
        }
        posX = GameMidlet.clamp(posX + xa, GameMidlet.getViewLeft(), GameMidlet.getViewRight());
        posY = GameMidlet.clamp(posY + ya, GameMidlet.spawnTop, GameMidlet.spawnBottom);
        // The creature within 4 is collected by its variant. Variants 0 and 1 give health, 2 and 3
        // give energy, and higher ones give experience. dropAmounts gives the amount. Health and
        // energy ones are left in place when already full.
        Creature drop = GameMidlet.findSprite(this, posX, posY, 4);
        if (drop != null) {
            int add = dropAmounts[drop.variant];
            boolean remove = true;
            if (drop.variant <= 1) {
                if (health < getHealthCap()) {
                    addHealth(add);
                } else {
                    remove = false;
                }
            } else if (drop.variant <= 3) {
                if (energy < getEnergyCap()) {
                    addEnergy(add);
                } else {
                    remove = false;
                }
            } else {
                addExperience(add);
            }
            if (remove) {
                GameMidlet.removeSprite(drop);
            }
        }
    }

    /**
     * The result is capped at the current health cap, so pickups and lifesteal never overfill.
     */
    private void addHealth(int amount) {
        health = GameMidlet.min(health + amount, getHealthCap());
    }

    private void addEnergy(int amount) {
        energy = GameMidlet.min(energy + amount, getEnergyCap());
    }

    /**
     * Runs on every tick of states 1 and 4. Base damage is indexed by kind offset plus strengthLevel
     * (kind 0 uses 0 to 2, kind 1 uses 5 to 7).
     */
    private void attackWithWeapon() {
        int damage = GameMidlet.baseDamage[weaponOffsets[kind] + strengthLevel];
        int type = 0;
        if (state == 4) {
            // Kind 0's state 4 special doubles damage. Kind 1's uses hit type 3, which knocks
            // enemies back.
            if (kind == 0) {
                damage <<= 1;
            } else {
                type = 3;
            }
        } else if (comboIndex > 0) {
            // Each combo step adds half the base. Example: base 20 gives 20, then 30, then 40, and
            // the third hit also knocks down (type 1).
            damage += damage * comboIndex / 2;
            if (comboIndex == 2) {
                type = 1;
            }
        }
        // The speed boost doubles again, so kind 0 can reach four times base during state 4.
        if (kind == 0 && isSpeedBoosted()) {
            damage <<= 1;
        }
        // At strengthLevel 2 a landed hit restores 1 health for kind 1 or 1 energy for kind 0.
        if (GameMidlet.attackFrom(this, type, damage) && strengthLevel == 2) {
            if (kind == 1) {
                addHealth(1);
            } else {
                addEnergy(1);
            }
        }
    }

    /**
     * Opens 12 ticks in which the next attack command continues the combo.
     */
    public final void openComboWindow() {
        comboWindow = 12;
    }

    /**
     * stateTimer is decremented before it is compared with stateOffset, so the action's effect
     * fires effectDelay ticks after the start. Example: 10 frames and effectDelay 1 give offset 9, which fires on
     * the first tick. With effectDelay -1 the offset is 0, so the effect fires on the last tick.
     */
    private void setAction(int set, int action, int effectDelay) {
        state = 3;
        setFrameSet(set);

        actionKind = action;

        stateTimer = getFrameCount();
        stateOffset = stateTimer - effectDelay;
        if (effectDelay == -1) {
            stateOffset = 0;
        }
    }

    /**
     * Combines kind and attackIndex into one index: 0 to 4 for kind 0 and 5 to 9 for kind 1, or -1
     * before any special is unlocked.
     */
    public final int getSelectedSpecial() {
        if (tierLevel == -1) {
            return -1;
        }
        return attackIndex + 5 * kind;
    }

    public final boolean canGuard() {
        return kind == 0 && guardLevel > -1;
    }

    public final boolean isGuarding() {
        return state == 6 || state == 5;
    }

    /**
     * The guard holds only when the two face opposite ways. The test uses facing alone, not
     * relative position.
     */
    public final boolean isGuardingAgainst(Creature attacker) {
        if (!isGuarding()) {
            return false;
        }
        return isFacingLeft() != attacker.isFacingLeft();
    }

    private boolean isSpeedBoosted() {
        return speedTimer > 0;
    }

    /**
     * Same blink as pickups: steady until the last 12 ticks, then shown only on odd ticks.
     */
    public final boolean showSpeedEffect() {
        return isSpeedBoosted() && (speedTimer >= 12 || speedTimer % 2 != 0);
    }

    private boolean hasRageBoost() {
        return rageTimer > 0;
    }

    public final boolean showRageEffect() {
        return hasRageBoost() && (rageTimer >= 12 || rageTimer % 2 != 0);
    }

    private boolean hasShieldBoost() {
        return shieldTimer > 0;
    }

    public final boolean showShieldEffect() {
        return hasShieldBoost() && (shieldTimer >= 12 || shieldTimer % 2 != 0);
    }
    
    /**
     * Types 30 and up are types 0 to 23 with flag 128, which doubles health and reward and scales
     * damage by 358/256. Example: type 35 becomes typeId 5 with flag 128.
     */
    public final void initEnemy(int type, int x, int side, int depth, boolean dormant) {
        flags = 0;
        category = 2;
        if (type >= 30) {
            type -= 30;
            addFlag(128);
        }
        typeId = type;
        setSpriteId(type + 124);
        setAnimId(86 + type);
        shadowFrame = 0;
        // side shifts the start x by 768 units per unit, since (3*side)<<8. Example: side 2 adds 1536.
        // depth becomes posY.
        setPosition(x + (3 * side << 8), depth);
        health = getBaseHealth();
        setFacing(true);
        addFlag(8);
        // A dormant enemy (flag 256) idles until a target comes within 1024 in x, or until it is
        // hit.
        setFlag(256, dormant);
        if (type == 15) {
            addFlag(512);
        }
        auraMark = -1;
        // Chooses the first behaviour at once. With no target, or while dormant and far away, it
        // idles.
        decideAction();
    }

    public final int getBaseHealth() {
        int baseHealth = baseHealthTable[typeId];
        if (hasFlag(128)) {
            // Doubles the health, so type 0 with flag 128 gets 800.
            baseHealth = baseHealth << 9 >> 8;
        }
        return baseHealth;
    }

    public final int getPortrait() {
        return portraitTable[typeId];
    }

    /**
     * Dormant enemy at x with no side shift and y as its depth.
     */
    public final void spawn(int type, int x, int y) {
        initEnemy(type, x, 0, y, true);
    }

    private void startHurt() {
        setFrameSet(3);
        phase = 3;
        phaseTimer = getFrameCount();
    }

    /**
     * In single-player (linkRole 0) this returns hero 0 if it has flag 8. With two heroes, if only
     * one has flag 8 that one is returned. When the heroes stand on opposite sides, the one this
     * enemy faces wins. Otherwise the smaller x plus y distance wins, and a tie goes to hero 1.
     */
    private Creature findNearestTarget() {
        Creature playerOne = GameMidlet.sceneHeroes[0];
        boolean playerOneOut = !playerOne.hasFlag(8);
        if (GameMidlet.linkRole == 0) {
            if (playerOneOut) {
                return null;
            }
            return playerOne;
        }
        Creature playerTwo = GameMidlet.sceneHeroes[1];
        boolean playerTwoOut = !playerTwo.hasFlag(8);
        if (playerOneOut && playerTwoOut) {
            return null;
        }
        if (playerOneOut) {
            return playerTwo;
        }
        if (playerTwoOut) {
            return playerOne;
        }
        int dxOne = posX - playerOne.posX;
        int dyOne = posY - playerOne.posY;
        int dxTwo = posX - playerTwo.posX;
        int dyTwo = posY - playerTwo.posY;
        boolean onBothSides = (dxOne < 0 && dxTwo > 0) || (dxOne > 0 && dxTwo < 0);
        if (onBothSides) {
            if (isFacingLeft()) {
                if (dxOne > 0) {
                    return playerOne;
                }
            } else if (dxOne < 0) {
                return playerOne;
            }
            return playerTwo;
        }
        return (Math.abs(dxOne) + Math.abs(dyOne) < Math.abs(dxTwo) + Math.abs(dyTwo)) ? playerOne : playerTwo;
    }
    
    /**
     * Enemy movement. While the new x is strictly inside the view, findSprite is called with 25
     * rather than 1, and the same per-axis blocking as moveWithCollision applies. x may go half a
     * box width past either view edge.
     */
    private void moveBy(int xa, int ya) {
        int blockerMask = 1;
        if (posX + xa > GameMidlet.getViewLeft() && posX + xa < GameMidlet.getViewRight()) {
            blockerMask = 25;
        }
        final Creature blocker = GameMidlet.findSprite(this, posX + xa, posY + ya, blockerMask);
        if (xa != 0) {
            if (blocker != null && (xa > 0 ? blocker.posX > posX : blocker.posX < posX)) {
                xa = 0;
            }
        }
        if (ya != 0) {
            if (blocker != null && (ya > 0 ? blocker.posY > posY : blocker.posY < posY)) {
                ya = 0;
            }
        }
        posX = GameMidlet.clamp(posX + xa, GameMidlet.getViewLeft() - boxWidth / 2, GameMidlet.getViewRight() + boxWidth / 2);
        posY = GameMidlet.clamp(posY + ya, GameMidlet.spawnTop, GameMidlet.spawnBottom);
    }

    /**
     * Forward reach used for attack checks and for where the enemy reappears.
     */
    private int getRange() {
        if (weaponTable[typeId] == 8) {
            return 384;
        }
        return 512;
    }

    /**
     * Main enemy behaviour choice. It runs when idle or one-shot phases end and on every tick
     * while walking, and it both picks new moves and applies the current velocity.
     */
    private void decideAction() {
        Creature nearest = findNearestTarget();
        if (nearest == null) {
            startIdle();
            return;
        }
        if (hasFlag(256)) {
            if (GameMidlet.distance(posX, nearest.posX) >= 1024) {
                startIdle();
                return;
            }
            clearFlag(256);
        }
        int vertRange = 64;
        int groundShooter = 0;
        if (typeId == 7) {
            groundShooter = 1;
        }
        // typeId 20 never walks. It winds up when the target is level and in range, and otherwise
        // repeats strike 3, which runs the vanish-and-reappear sequence.
        if (typeId == 20) {
            if (GameMidlet.distance(posY, nearest.posY) >= vertRange) {
                startStrike(0, 3, -1);
                return;
            } else if (GameMidlet.between(nearest.posX, posX, posX + getFacingSign() * getRange())) {
                startWindUp();
                return;
            }
            startStrike(0, 3, -1);
            return;
        } else if (groundShooter == 0 && typeId != 2) {
            setFacing(posX > nearest.posX);
            if (GameMidlet.distance(posY, nearest.posY) < vertRange && GameMidlet.between(nearest.posX, posX, posX + getFacingSign() * getRange())) {
                startWindUp();
                return;
            } else if (typeId == 18) {
                if (posX < GameMidlet.getViewRight() && posX > GameMidlet.getViewLeft() && strikeCooldown == 0) {
                    strikeCooldown = 96;
                    startStrike(7, 2, 2);
                    return;
                }
            }
            // While walking, flag 4 plays the walk backwards when velX points away from the
            // facing.
            if (phase == 1) {
                setFlag(4, isFacingLeft() ? velX > 0 : velX < 0);
            }
            // phaseTimer counts down the current walk or idle. A new move is rolled only after it
            // passes 0.
            phaseTimer--;
            if (phaseTimer < 0) {
                int speed = 38;
                boolean justWalk = false;
                velX = 0;
                velY = 0;
                // A low roll, or any roll when farther than a third of the view width, walks
                // forward at full speed. Close by, rolls above 5 back off at half speed and the
                // rest keep x still.
                int roll = GameMidlet.randomRange(GameMidlet.battleRandom, 0, 7);
                if (roll >= 4 && GameMidlet.distance(posX, nearest.posX) <= GameMidlet.viewWidth / 3) {
                    if (roll > 5) {
                        velX = -getFacingSign() * (speed / 2);
                        justWalk = true;
                    }
                } else {
                    velX = getFacingSign() * speed;
                    justWalk = true;
                }
                int chance = GameMidlet.randomRange(GameMidlet.battleRandom, 0, 7);
                // Far from the target's depth (more than a quarter of the spawn band) the vertical
                // roll is forced toward it: 6 steps to larger y, 1 to smaller.
                if (GameMidlet.distance(posY, nearest.posY) > (GameMidlet.spawnBottom - GameMidlet.spawnTop) / 4) {
                    chance = posY < nearest.posY ? 6 : 1;
                }
                if (chance < 3) {
                    velY = -speed / 2;
                    justWalk = true;
                } else if (chance > 5) {
                    velY = speed / 2;
                    justWalk = true;
                }
                // Any movement starts a 12-tick walk, and no movement idles for 12 ticks.
                if (justWalk) {
                    startWalk();
                } else {
                    startIdle();
                }
            }
            // Applies the stored velocity on every call, so a walk continues between decisions.
            moveBy(velX, velY);
            return;
        }
        // typeIds 2 and 7 face the target. When level with it they wind up inside range, or, with
        // the cooldown clear and on screen, strike with attackKind 1 for typeId 7 and 0 for typeId
        // 2, firing 2 ticks in.
        setFacing(posX > nearest.posX);
        if (GameMidlet.distance(posY, nearest.posY) < vertRange) {
            if (GameMidlet.between(nearest.posX, posX, posX + getFacingSign() * getRange())) {
                startWindUp();
                return;
            } else if (strikeCooldown == 0) {
                if (posX < GameMidlet.getViewRight() && posX > GameMidlet.getViewLeft()) {
                    strikeCooldown = 84;
                    startStrike(7, (groundShooter != 0) ? 1 : 0, 2);
                    return;
                }
            }
        }
        phaseTimer--;
        if (phaseTimer < 0) {
            int speed = 38;
            boolean justWalk = false;
            velX = 0;
            velY = 0;
            // Otherwise they only walk back into the view horizontally and move toward the
            // target's depth.
            if (posX > GameMidlet.getViewRight()) {
                velX = -speed;
                justWalk = true;
            } else if (posX < GameMidlet.getViewLeft()) {
                velX = speed;
                justWalk = true;
            }
            if (posY > nearest.posY) {
                velY = -speed / 2;
                justWalk = true;
            } else if (posY < nearest.posY) {
                velY = speed / 2;
                justWalk = true;
            }
            if (justWalk) {
                startWalk();
            } else {
                startIdle();
            }
        }
        moveBy(velX, velY);
    }

    /**
     * 12-tick walk. decideAction runs each tick of it and rolls again when it ends.
     */
    private void startWalk() {
        setFrameSet(1);
        phase = 1;
        phaseTimer = 12;
    }

    /**
     * Same timing rule as setAction. The attackKind effect in phase 11 fires `effectDelay` ticks in, or
     * on the final tick when effectDelay is -1.
     */
    private void startStrike(int set, int action, int effectDelay) {
        phase = 11;

        setFrameSet(set);
        attackKind = action;
        phaseTimer = getFrameCount();
        if (effectDelay == -1) {
            phaseOffset = 0;
        } else {
            phaseOffset = phaseTimer - effectDelay;
        }
    }

    /**
     * Clears reversed playback and waits 12 ticks before the next decideAction.
     */
    private void startIdle() {
        clearFlag(4);
        setFrameSet(0);
        phase = 0;
        phaseTimer = 12;
    }

    /**
     * 72 ticks in frame set 6 with the stun marker (flag 32) shown.
     */
    private void startStun() {
        clearFlag(4);
        setFrameSet(6);

        phase = 6;
        phaseTimer = 72;

        addFlag(32);
    }

    /**
     * Short pause on the idle frames before phase 7 turns into the phase 2 attack.
     */
    private void startWindUp() {
        clearFlag(4);
        setFrameSet(0);
        phase = 7;
        phaseTimer = 6;
    }
    
    /**
     * Pickups have no sprite id or box. paint draws variant from sheet 73, and moveWithCollision
     * collects them when a player steps within reach.
     */
    public final void initDrop(int type, int x, int y) {
        category = 4;
        variant = type;
        lifeTimer = 120;
        setPosition(x, y);
        addFlag(8);
    }

    public final void initBreakable(int type, int x, int y) {
        category = 8;
        setSpriteId(type + 148);
        setAnimId(type + 110);
        setPosition(x, y);
        addFlag(8);
        shadowFrame = -1;
        // health 1 means any hit above the 25 reduction breaks it.
        health = 1;
    }
    
    /**
     * Props draw from sheet type + 78, and clearing flag 16 makes updateBoxSize measure that
     * sheet. Type 3 alone animates, through animation 120 and flag MIN_VALUE.
     */
    public final void initProp(int type, int x, int y) {
        flags = 0;
        category = 16;
        propKind = type;
        spriteId = type + 78;
        clearFlag(16);
        updateBoxSize();
        if (type == 3) {
            setAnimId(120);
            addFlag(Integer.MIN_VALUE);
        }
        addFlag(8);
        setPosition(x, y);
    }

    /**
     * Only animated props (flag MIN_VALUE) advance their frame.
     */
    private void tickPassive() {
        if (hasFlag(Integer.MIN_VALUE)) {
            stepFrame();
        }
    }
    
    /**
     * A projectile owned by a category-1 creature gets category 32 and can earn its owner points in takeHit.
     * A null or non-player source gets category 64.
     */
    public final void launch(Creature source, int type, int startX, int height, int startY, boolean facingLeft) {
        int type1 = 32;
        if (!(source == null || source.category != 1)) {
        } else {
            type1 = 64;
        }
        category = type1;
        spawnKind = type;
        owner = source;
        attackId = 0;
        if (spawnKind == 5) {
            setFacing(facingLeft);
            // The beam box runs from startX to the view edge it faces. When facing left,
            // hitBox[4] is negative so that the box extends leftwards.
            if (facingLeft) {
                boxWidth = startX - GameMidlet.getViewLeft();
                hitBox[4] = -boxWidth;
            } else {
                boxWidth = GameMidlet.getViewRight() - startX;
                hitBox[4] = 0;
            }
            boxHeight = height;
            shadowFrame = -1;
            hitBox[6] = boxWidth;
            hitBox[7] = boxHeight;
            hitBox[5] = boxHeight;
            // Zeroing height keeps bodyOffset at 0 for beams, since the box already carries the
            // height.
            height = 0;
        } else {
            setSpriteId(150 + type);
            setAnimId(112 + type);
            setFacing(facingLeft);
            // Moving kinds get a shadow and flag MIN_VALUE. Except for type 4, they are lowered by
            // half their box height around the launch height.
            if (spawnKind != 2) {
                launchSpeed = 170 * getFacingSign();
                shadowFrame = 1;
                addFlag(Integer.MIN_VALUE);
                if (type != 4) {
                    height -= (boxHeight / 2);
                }
            } else {
                // spawnKind 2 does not move and expires after 36 ticks. Only the moving kinds get
                // the MIN_VALUE flag that onHitTarget removes on contact.
                setLifeSpan(36);
            }
            // Starts the projectile two steps behind startX. Example: speed 170 starts it 340
            // back. launchSpeed is still 0 on a new Creature, so spawnKind 2 keeps startX.
            startX -= (2 * launchSpeed);
        }
        bodyOffset = height;
        setPosition(startX, startY);
        addFlag(8);
    }

    /**
     * Flag 1073741824 turns on the lifeSpan countdown and the every-fourth-tick attack pacing in
     * tick.
     */
    private void setLifeSpan(int ticks) {
        lifeSpan = ticks;
        addFlag(1073741824);
    }
    
    /**
     * Moving projectiles (flag MIN_VALUE) vanish on first contact. Others stay and reset attackId,
     * and a beam that hits an enemy heals its owner by 3.
     */
    public final void onHitTarget(Creature victim) {
        if (hasFlag(Integer.MIN_VALUE)) {
            GameMidlet.removeSprite(this);
            return;
        }
        attackId = 0;
        if (spawnKind == 5 && victim.category == 2) {
            owner.addHealth(3);
        }
    }
}
