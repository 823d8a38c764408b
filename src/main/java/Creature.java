import javax.microedition.lcdui.Graphics;

public final class Creature
{
    public int posX;
    private int bodyOffset;
    public int posY;
    private int spriteId;
    private int animId;
    private int flipMode;
    private int frameSet;
    private int frameIndex;
    private int shadowFrame;
    public int category;
    private int flags;
    private int boxWidth;
    private int boxHeight;
    public int health;
    public int attackId;
    public int lastAttackId;
    public final int[] hitBox = new int[8];
    /**
     * Start index into GameMidlet.baseDamage per kind; strengthLevel 0 to 2 is added to it.
     */
    private static int[] weaponOffsets = {
        0, 5
    };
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
     * Indexed by [kind][attackIndex], with attackIndex in 0 to 4.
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
    public int kind;
    public int state;
    public int stateTimer;
    private int stateOffset;
    private int actionKind;
    private int comboIndex;
    private int comboWindow;
    private int invulnTimer;
    private int shieldTimer;
    private int speedTimer;
    private int rageTimer;
    private int blinkTimer;
    public int energy;
    public int experience;
    private int rank;
    private int strengthLevel;
    private int auraLevel;
    private int tierLevel;
    private int attackIndex;
    private int gearLevel;
    private int guardLevel;
    public int command;
    private static int[] baseHealthTable = {
        400, 100, 120, 100, 70, 160, 300, 150, 200, 120, 
        120, 200, 100, 500, 200, 300, 150, 150, 200, 110, 
        150, 110, 100, 250
    };
    private static int[] shotArmorTable = {
        100, 0, 200, 0, 0, 100, 100, 200, 0, 50, 
        50, 100, 50, 200, 200, 300, 100, 100, 200, 0, 
        100, 0, 0, 50
    };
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
    private static int[] weaponTable = {
        1, 0, 5, 3, 8, 8, 1, 6, 4, 3, 
        0, 0, 8, 1, 4, 6, 0, 3, 5, 3, 
        7, 4, 8, 4
    };
    private static int[] armorTable = {
        10, 5, 5, 5, 0, 0, 20, 10, 5, 5, 
        5, 5, 5, 30, 15, 20, 5, 10, 5, 5, 
        0, 5, 5, 10
    };
    private int phase;
    private int phaseTimer;
    private int phaseOffset;
    private int strikeCooldown;
    private int attackKind;
    public int auraMark;
    private int velX;
    private int velY;
    private int typeId;
    private static int[] dropAmounts = {
        25, 50, 25, 50, 50, 100
    };
    private static int[] dropDrawOffsets = {
        2, 2, 2, 2, 6, 9
    };
    private int variant;
    private int lifeTimer;
    private int dyingFlag;
    private int deathTimer;
    private static int[] propDrawOffsets = {
        2, 4, 5, 5, 7, 10
    };
    private int propKind;
    private static int[] projectileDamage = {
        40, 50, 45, 60, 50, 10
    };
    private int beamDuration;
    private int spawnKind;
    private int launchSpeed;
    public Creature owner;
    private int lifeSpan;
    
    private void drawStunMarker(Graphics g, int time) {
        if (!hasFlag(32)) {
            return;
        }
        int anim = GameMidlet.loadShortTable(121);
        int frame = GameMidlet.getSequenceByte(anim, 0, time % GameMidlet.getSequenceValue(anim, 0));
        // Anchor 33 matches Graphics.HCENTER | Graphics.BOTTOM. The marker sits centred above the
        // top of the body box.
        GameMidlet.drawSpriteAligned(
                GameMidlet.loadSpriteSheet(77), 
                g, 
                frame, 
                GameMidlet.scaleX(posX + hitBox[0] + (hitBox[2]/2)), 
                GameMidlet.scaleY(posY - hitBox[1]), 
                33
                );
    }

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

    public final void paint(Graphics g) {
        final Creature c = this;
        if ((c.category & 4) != 0) { // category 4
            // During the last 12 ticks, draws only on odd counts so the effect blinks before
            // removal.
            if (lifeTimer >= 12 || lifeTimer % 2 != 0) {
                int sheet = GameMidlet.loadSpriteSheet(73);
                GameMidlet.drawSprite(sheet, g, variant, GameMidlet.scaleX(posX) - GameMidlet.getSpriteWidth(sheet) / 2, GameMidlet.scaleY(posY) + dropDrawOffsets[variant] - GameMidlet.getSpriteHeight(sheet));
            }
            return;
        }
        if ((category & 16) != 0) { // category 16
            int frame = 0;
            if (c.hasFlag(Integer.MIN_VALUE)) {
                frame = GameMidlet.getSequenceByte(GameMidlet.loadShortTable(c.animId), frameSet, frameIndex);
            }
            GameMidlet.drawSpriteAligned(GameMidlet.loadSpriteSheet(c.spriteId), g, frame, GameMidlet.scaleX(c.posX), GameMidlet.scaleY(c.posY) + propDrawOffsets[c.propKind], 33);
            return;
        }
        if ((c.category & 1) != 0) { // category 1
            int px = GameMidlet.scaleX(posX);
            int py = GameMidlet.scaleY(posY);
            if (shadowFrame > -1) {
                GameMidlet.drawSpriteAligned(GameMidlet.loadSpriteSheet(61), g, c.shadowFrame, px, py, 3);
            }
            if (auraLevel > -1 && c.state < 15) {
                int anim = GameMidlet.loadShortTable(117 + auraLevel);
                int frame = GameMidlet.getSequenceByte(anim, 0, GameMidlet.playTicks % GameMidlet.getSequenceValue(anim, 0));
                GameMidlet.drawSpriteAligned(GameMidlet.loadSpriteSheet(74 + auraLevel), g, frame, px, py, 3);
            }

            int frames = GameMidlet.loadFrameSet(spriteId);
            int bodyFrame = GameMidlet.getSequenceByte(GameMidlet.loadShortTable(animId), frameSet, frameIndex);
            if (c.gearLevel > -1) {
                byte[] pose = gearSheets[kind][c.gearLevel];
                GameMidlet.drawFrame(frames, g, bodyFrame, px, py - GameMidlet.scaleY((bodyOffset)), 33, flipMode, pose);
            } else { 
                GameMidlet.drawFrame(frames, g, bodyFrame, px, py - GameMidlet.scaleY((bodyOffset)), 33, flipMode);
            }
            c.drawStunMarker(g, stateTimer);
            return;
        }
        if (category == 32 || category == 64) {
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
                
                int streaks = 20;
                for (int i=streaks; --i >= 0; ) {
                    int pace = 3 + i % 3;
                    int lag = i / 5 * 15;
                    int row = i * 7 % h;
                    int reach = GameMidlet.clamp(w + lag - pace * ((w + lag) / 3 * step / 256), 0, w);
                    int streakLength = (w - reach) / 8;
                    int fromX = facingLeft ? x - reach : x + reach;
                    int toX = facingLeft ? x - reach - streakLength : x + reach + streakLength;
                    int fromY = y + reach * row / w - reach / 16;
                    int toY = y + (reach + streakLength) * row / w - reach / 16;
                    // A streak is drawn only while its reach is strictly inside the beam width.
                    if (reach > 0 && reach < w) {
                        g.setColor(GameMidlet.blendColor(10035950, 14522879, (i << 8) / streaks));
                        g.drawLine(fromX, fromY, toX, toY);
                    }
                }
            } else {
                drawSprite(g, -1);
            }
            return;
        }
        if ((c.category & 2) != 0) { // category 2
            if (!hasFlag(1024)) {
                c.drawSprite(g, c.auraMark);
                c.auraMark = -1;
                c.drawStunMarker(g, c.phaseTimer);
            }
            return;
        }
        c.drawSprite(g, -1);
    }

    private void setSpriteId(int id) {
        spriteId = id;
        addFlag(16);
        updateBoxSize();
    }

    private void setAnimId(int id) {
        animId = id;
        frameSet = 0;
        frameIndex = 0;
        updateHitBoxes();
    }

    /**
     * frameIndex restarts only when the set actually changes, so repeated calls keep the animation
     * running.
     */
    private void setFrameSet(int set) {
        if (frameSet != set) {
            frameSet = set;
            frameIndex = 0;
            updateHitBoxes();
        }
    }

    private int getFrameCount() {
        return GameMidlet.getSequenceValue(GameMidlet.loadShortTable(animId), frameSet);
    }

    private void updateBoxSize() {
        if (hasFlag(16)) {
            int frames = GameMidlet.loadFrameSet(spriteId);
            // 24 pixels map to 256 units. Example: a 48-pixel sheet gives a box width of 512.
            boxWidth = (GameMidlet.getExtentWidth(frames) << 8) / 24;
            boxHeight = (GameMidlet.getExtentHeight(frames) << 8) / 24;
        } else {
            int sheet = GameMidlet.loadSpriteSheet(spriteId);
            boxWidth = (GameMidlet.getSpriteWidth(sheet) << 8) / 24;
            boxHeight = (GameMidlet.getSpriteHeight(sheet) << 8) / 24;
        }
    }

    /**
     * hitBox layout: [0..3] is the body box and [4..7] the attack box. Each holds x offset from
     * centre, top height above posY, width and height. Frame pixels become position units at 256
     * per 24 pixels.
     */
    private void updateHitBoxes() {
        if (hasFlag(16)) {
            int frames = GameMidlet.loadFrameSet(spriteId);
            int frame = GameMidlet.getSequenceByte(GameMidlet.loadShortTable(animId), frameSet, frameIndex);

            hitBox[0] = (GameMidlet.getFlippedHitX(frames, frame, flipMode) << 8) / 24 - (boxWidth / 2);
            hitBox[1] = (bodyOffset + boxHeight - (GameMidlet.getFlippedHitY(frames, frame, flipMode) << 8) / 24);
            hitBox[2] = (GameMidlet.getHitWidth(frames, frame) << 8) / 24;
            hitBox[3] = (GameMidlet.getHitHeight(frames, frame) << 8) / 24;
            hitBox[4] = (GameMidlet.getFlippedPartX(frames, frame, flipMode) << 8) / 24 - (boxWidth / 2);
            hitBox[5] = (bodyOffset + boxHeight - (GameMidlet.getFlippedPartY(frames, frame, flipMode) << 8) / 24);
            hitBox[6] = (GameMidlet.getPartWidth(frames, frame) << 8) / 24;
            hitBox[7] = (GameMidlet.getPartHeight(frames, frame) << 8) / 24;
            // Flag 2 marks that the current frame has a body box with non-zero size.
            setFlag(2, (hitBox[2] != 0) && (hitBox[3] != 0));
        }
    }

    /**
     * Flag 4 plays the animation backwards, wrapping from the first frame to the last.
     */
    private void advanceFrame() {
        Creature c = this;
        if (hasFlag(4)) {
            c.frameIndex = GameMidlet.wrap(c.frameIndex - 1, 0, GameMidlet.getSequenceValue(GameMidlet.loadShortTable(c.animId), c.frameSet));
        } else {
            c.frameIndex = (c.frameIndex + 1) % GameMidlet.getSequenceValue(GameMidlet.loadShortTable(c.animId), c.frameSet);
        }
        updateHitBoxes();
    }

    private void stepFrame() {
        final Creature c = this;
        c.frameIndex = (c.frameIndex + 1) % GameMidlet.getSequenceValue(GameMidlet.loadShortTable(c.animId), c.frameSet);
        updateHitBoxes();
    }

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
        Creature c = this;
        if (category == 1) {
            // Single-player with cheat 1 on, invulnerability or an active shield ignores the hit
            // entirely.
            if (GameMidlet.linkRole == 0 && GameMidlet.isCheatOn(1) || c.invulnTimer > 0 || c.hasShieldBoost()) {
                return;
            }
            c.clearFlag(32);
            c.actionKind = -1;
            if (hitType == 2) {
                // A projectile hit (hitType 2) is reduced by a tenth of the energy cap. Other hits
                // are reduced by a flat amount per kind.
                damage -= (c.getEnergyCap() / 10);
            } else {
                int reduction = armorBase[c.kind];
                if (c.kind == 0) {
                    // Example: kind 0 at rank 6 or more with rage active reduces a 50 hit by
                    // 40, leaving 10.
                    if (c.rank >= 6) {
                        reduction = 20;
                    }
                    if (c.hasRageBoost()) {
                        reduction <<= 1;
                    }
                }
                damage -= reduction;
            }
            damage = GameMidlet.max(0, damage);
            c.health = GameMidlet.max(0, c.health - damage);
            if (c.health == 0) {
                c.setFacing(c.posX > attacker.posX);
                c.shadowFrame = -1;
                c.clearFlag(8);
                c.setFrameSet(4);
                c.state = 15;
                // At least 1, so the decrement in update reaches 0 and moves the player to state
                // 16.
                c.stateTimer = GameMidlet.max(1, c.getFrameCount() - 1);
                GameMidlet.enterWaitPhase();
                return;
            }
            if (hitType == 1) {
                c.setFrameSet(6);
                c.state = 3;
                c.stateTimer = 24;
                c.actionKind = 5;
                c.stateOffset = 0;
                c.addFlag(32);
            } else {
                c.setFrameSet(3);
                c.state = 2;
                c.stateTimer = c.getFrameCount();
            }
            // Kind 1 hits back into the attacker's takeHit. With auraLevel 1 or higher, a
            // randomChance roll turns it into hit type 1. With auraLevel 2 it passes half of the
            // damage taken, after reduction.
            if (c.kind == 1) {
                int counterType = 0;
                int counterDamage = 0;
                if (c.auraLevel >= 1 && GameMidlet.chance(GameMidlet.battleRandom, 10)) {
                    counterType = 1;
                }
                if (c.auraLevel == 2) {
                    counterDamage = damage * 50 / 100;
                }
                attacker.takeHit(c, counterType, counterDamage);
            }
            return;
        }
        // Flag 2048 makes an enemy ignore hits. The tile spawn keeps it until its phase 11 strike
        // clears it.
        if (category == 2 && !hasFlag(2048)) {
            c.clearFlag(32);
            c.clearFlag(256);
            c.setFacing(c.posX > attacker.posX);
            int reduction;
            if (hitType == 2) {
                reduction = shotArmorTable[c.typeId] / 10;
            } else {
                reduction = armorTable[c.typeId];
            }
            damage -= reduction;
            damage = GameMidlet.max(0, damage);
            c.health = GameMidlet.max(0, c.health - damage);
            if (c.health == 0) {
                // Flag 512 allows one revival: phase 8 reloads sprite, animation and health after
                // the death frames. Type 15 comes back as type 2.
                if (c.hasFlag(512)) {
                    c.clearFlag(4);
                    c.setFrameSet(4);
                    c.phaseTimer = c.getFrameCount();
                    c.phase = 8;
                    c.clearFlag(512);
                } else {
                    c.shadowFrame = -1;
                    c.clearFlag(4);
                    c.setFrameSet(4);
                    c.phaseTimer = GameMidlet.max(1, c.getFrameCount() - 1);
                    c.phase = 4;
                    c.clearFlag(8);
                    if (c.hasFlag(64)) {
                        c.clearFlag(64);
                        GameMidlet.decrementWaveEnemies();
                    }
                    if (!c.hasFlag(128) && GameMidlet.randomBoolean(GameMidlet.battleRandom)) {
                        Creature e = new Creature();
                        e.initDrop(GameMidlet.randomRange(GameMidlet.battleRandom, 0, 6), c.posX, c.posY + 1);
                        GameMidlet.addSprite(e);
                    }
                    if (c.hasFlag(128)) {
                        GameMidlet.vibrateIfEnabled();
                        GameMidlet.killEnemiesAndEndLevel();
                    }
                }
                int reward = rewardTable[c.typeId];
                if (c.hasFlag(128)) {
                    // Doubles the reward for flag-128 enemies. Example: 250 becomes 500.
                    reward = reward << 9 >> 8;
                }
                // Points go to a player or, for a player's projectile, to its owner. Mode 64
                // projectiles award nothing.
                if (attacker.category == 1) {
                    GameMidlet.awardPoints(attacker, reward);
                } else if (attacker.category == 32) {
                    if (attacker.owner != null) {
                        GameMidlet.awardPoints(attacker.owner, reward);
                    }
                }
                return;
            }
            // Flag-128 enemies skip the recovery phase and fall through to the normal hit
            // reaction.
            if (hitType == 1) {
                if (!c.hasFlag(128)) {
                    c.startStun();
                    return;
                }
            }
            // Action 3 starts phase 13, which slides the enemy backwards 38 units per tick for the
            // frame count.
            if (hitType == 3) {
                c.clearFlag(4);
                c.setFrameSet(3);
                c.phase = 13;
                c.phaseTimer = c.getFrameCount();
                return;
            }
            c.startHurt();
            return;
        }
        // A tile absorbs 25 of each hit and has 1 health. Example: a 30 hit leaves 5 and destroys
        // it.
        if (category == 8) {
            damage = GameMidlet.max(0, damage - 25);
            c.health = GameMidlet.max(c.health - damage, 0);
            if (c.health == 0) {
                c.dyingFlag = 1;
                c.setFrameSet(1);
                c.deathTimer = GameMidlet.max(1, c.getFrameCount() - 1);
                c.clearFlag(8);
                if (GameMidlet.randomBoolean(GameMidlet.battleRandom)) {
                    Creature e = new Creature();
                    e.initDrop(GameMidlet.randomRange(GameMidlet.battleRandom, 0, 6), c.posX, c.posY + 1);
                    GameMidlet.addSprite(e);
                    return;
                }
                // Otherwise the tile releases a type 1 enemy that stays hit-immune (flag 2048)
                // until its spawn strike ends.
                Creature e = new Creature();
                e.spawn(1, c.posX, c.posY + 1);
                e.addFlag(2048);
                e.startStrike(0, 4, -1);
                GameMidlet.addSprite(e);
                return;
            }
        }
    }
    
    public final void tick() {
        if (category == 1) {
            update();
            return;
        }
        if (category == 2) {
            final Creature c = this;
            if (c.phase == 5) {
                c.phaseTimer--;
                if (c.phaseTimer == 0) {
                    GameMidlet.removeSprite(c);
                }
                return;
            }
            if (c.strikeCooldown > 0) {
                c.strikeCooldown--;
            }
            if (!c.hasFlag(1024)) {
                c.advanceFrame();
            }
            // After the hit reaction, the enemy counters only if a target is within 64 vertically
            // and inside its forward range. Enemies without flag 128 also need a randomChance roll
            // of 30.
            if (c.phase == 3) {
                c.phaseTimer--;
                if (c.phaseTimer == 0) {
                    final Creature a = c;
                    Creature target;
                    if ((target = a.findNearestTarget()) == null) {
                        a.startIdle();
                        return;
                    }
                    if (GameMidlet.distance(a.posY, target.posY) >= 64) {
                        a.startIdle();
                        return;
                    }
                    if (!GameMidlet.between(target.posX, a.posX, a.posX + (a.getFacingSign() * a.getRange()))) {
                        a.startIdle();
                        return;
                    }
                    if (!a.hasFlag(128) && !GameMidlet.chance(GameMidlet.battleRandom, 30)) {
                        a.startIdle();
                        return;
                    }
                    a.startWindUp();
                }
                return;
            }
            if (c.phase == 13) {
                c.moveBy(-38 * c.getFacingSign(), 0);
                c.phaseTimer--;
                if (c.phaseTimer == 0) {
                    c.startStun();
                    return;
                }
                return;
            }
            // Phase 2 attacks on every tick of its frames. Damage comes from weaponDamage via
            // weaponTable.
            if (c.phase == 2) {
                final Creature a = c;
                int hitDamage = GameMidlet.baseDamage[weaponTable[a.typeId]];
                if (a.hasFlag(128)) {
                    // Flag-128 enemies deal about 1.4 times damage. Example: 100 becomes 139.
                    hitDamage = hitDamage * 358 >> 8;
                }
                boolean knockDown = false;
                // Type 5 sometimes passes attack type 1 instead of 0.
                if (a.typeId == 5 && GameMidlet.chance(GameMidlet.battleRandom, 10)) {
                    knockDown = true;
                }
                GameMidlet.attackFrom(a, (knockDown ? 1 : 0), hitDamage);
                c.phaseTimer--;
                if (c.phaseTimer == 0) {
                    c.decideAction();
                }
                return;
            }
            // After the death frames, a type 20 enemy is removed at once. Others linger 24 ticks
            // in phase 5. focusEnemy is cleared so it never refers to a dead enemy.
            if (c.phase == 4) {
                c.phaseTimer--;
                if (c.phaseTimer == 0) {
                    final Creature a = c;
                    if (GameMidlet.targetEnemy == a) {
                        GameMidlet.targetEnemy = null;
                    }
                    if (a.typeId == 20) {
                        GameMidlet.removeSprite(a);
                        return;
                    }
                    a.phase = 5;
                    a.phaseTimer = 24;
                }
                return;
            }
            if (c.phase == 0) {
                c.phaseTimer--;
                if (c.phaseTimer == 0) {
                    c.decideAction();
                }
                return;
            }
            if (c.phase == 7) {
                c.phaseTimer--;
                if (c.phaseTimer == 0) {
                    final Creature a = c;
                    a.clearFlag(4);
                    a.setFrameSet(2);
                    a.phase = 2;
                    a.phaseTimer = a.getFrameCount();
                    a.attackId = 0;
                }
                return;
            }
            if (c.phase == 6) {
                c.phaseTimer--;
                if (c.phaseTimer == 0) {
                    c.clearFlag(32);
                    c.decideAction();
                }
                return;
            }
            if (c.phase == 8) {
                c.phaseTimer--;
                if (c.phaseTimer == 0) {
                    final Creature a = c;
                    if (c.typeId == 15) {
                        a.typeId = 2;
                    }
                    a.setSpriteId(124 + a.typeId);
                    a.setAnimId(86 + a.typeId);
                    a.health = a.getBaseHealth();
                    a.decideAction();
                }
                return;
            }
            if (c.phase == 9) {
                c.phaseTimer--;
                if (c.phaseTimer <= 0) {
                    final Creature a = c;
                    a.phase = 12;
                    a.phaseTimer = 24;
                    a.addFlag(1024);
                }
                return;
            }
            if (c.phase == 10) {
                c.phaseTimer--;
                if (c.phaseTimer <= 0) {
                    c.decideAction();
                }
                return;
            }
            // Phase 12 keeps the enemy hidden (flag 1024) for 24 ticks. It then reappears playing
            // set 1 backwards.
            if (c.phase == 12) {
                c.phaseTimer--;
                if (c.phaseTimer <= 0) {
                    final Creature a = c;
                    a.phase = 10;
                    a.setFrameSet(1);
                    a.frameIndex = GameMidlet.wrap((a.frameIndex - 1), 0, GameMidlet.getSequenceValue(GameMidlet.loadShortTable(a.animId), a.frameSet));
                    a.updateHitBoxes();
                    a.phaseTimer = a.getFrameCount();
                    a.addFlag(4);
                    a.clearFlag(1024);
                    Creature target;
                    if ((target = a.findNearestTarget()) != null) {
                        // Places it two thirds of its range behind the target, relative to the
                        // target's facing. Example: range 512 with the target facing right puts it
                        // 341 to the left.
                        a.posX = target.posX - (target.getFacingSign() << 1) * a.getRange() / 3;
                        a.posY = target.posY;
                        a.setFacing(a.posX > target.posX);
                    } else {
                        a.posX = (GameMidlet.getViewLeft() + GameMidlet.getViewRight()) / 2;
                    }
                }
                return;
            }
            if (c.phase == 11) {
                c.phaseTimer--;
                // phaseOffset 0 makes the attackKind effect coincide with the final tick, so it
                // runs before startIdle.
                if (c.phaseTimer == c.phaseOffset) {
                    final Creature a = c;
                    if (a.attackKind == 0) {
                        Creature e;
                        (e = new Creature()).launch(a, 0, a.posX + a.hitBox[4], a.hitBox[5], a.posY + 1, a.isFacingLeft());
                        GameMidlet.addSprite(e);
                    } else if (a.attackKind == 1) {
                        Creature e;
                        (e = new Creature()).launch(a, 4, a.posX + a.hitBox[4], 0, a.posY + 1, a.isFacingLeft());
                        GameMidlet.addSprite(e);
                    } else if (a.attackKind == 2) {
                        GameMidlet.spawnSplashOnPlayers(a);
                    } else if (a.attackKind == 3) {
                        a.phase = 9;
                        a.setFrameSet(1);
                        a.phaseTimer = a.getFrameCount();
                        a.clearFlag(4);
                    } else if (a.attackKind == 4) {
                        a.clearFlag(2048);
                    }
                    a.attackKind = -1;
                }
                if (c.phaseTimer == 0) {
                    c.startIdle();
                }
                return;
            }
            // Phase 1 (walking) and any other phase re-run decideAction every tick.
            c.decideAction();
            return;
        }
        if (category == 8) {
            final Creature a = this;
            if (a.dyingFlag == 1) {
                a.stepFrame();
                a.deathTimer--;
                if (a.deathTimer == 0) {
                    GameMidlet.removeSprite(a);
                }
            }
            return;
        }
        if (category == 2) {
            tickPassive();
            return;
        }
        if (category == 32 || category == 64) {
            Creature a = this;
            if (a.spawnKind != 5) {
                a.posX += a.launchSpeed;
                a.stepFrame();
            }
            // Creatures with a lifeSpan deal damage only when lifeSpan is a multiple of 4. Others
            // deal damage every tick.
            boolean check = !a.hasFlag(1073741824) || a.lifeSpan % 4 == 0;
            if (check) {
                GameMidlet.attackFrom(a, 2, projectileDamage[a.spawnKind]);
            }
            // Operator precedence matters here. A beam (spawnKind 5) is dropped as soon as its
            // owner stops being kind 1 in state 3 with actionKind 4. The lifeSpan decrement runs
            // only when flag 1073741824 is set, because of short-circuiting, so it happens at most
            // once per tick.
            if (
                    a.spawnKind == 5
                    && !((a.owner.kind == 1 && a.owner.state == 3 && a.owner.actionKind == 4))
                    || ((a.hasFlag(1073741824) && --a.lifeSpan == 0))) {
                GameMidlet.removeSprite(a);
            }
            return;
        }
        if (category == 16) {
            tickPassive();
            return;
        }
        if (category == 4) {
            final Creature a = this;
            if (--a.lifeTimer == 0) {
                GameMidlet.removeSprite(a);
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
        auraLevel = -1;
        tierLevel = -1;
        gearLevel = -1;
        guardLevel = -1;
        attackIndex = -1;
        experience = total;
        while (experience >= getNextThreshold()) {
            rankUp();
        }
    }

    /**
     * True during the respawn wait, until its timer passes below zero.
     */
    public final boolean isWaitingToRespawn() {
        if (state == 16 && stateTimer >= 0) {
            return true;
        }
        return false;
    }

    public final void initPlayer(int x, int y) {
        flags = 0;
        comboIndex = 0;
        shadowFrame = 0;
        command = -1;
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
        int n = 8;
        addFlag(n);
    }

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
        int lastTierLevel = tierLevel;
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
        // A newly reached tier becomes the selected special. Lower tiers stay selectable via
        // command 10.
        if (lastTierLevel < tierLevel) {
            attackIndex = tierLevel;
        }
    }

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

    public final void update() {
        final int command = this.command;
        Creature c = this;
        // Commands are read only in state 0. Command 12 is accepted in any state and returns to
        // state 0. It is the only way out of state 6.
        if (c.state == 0 || command == 12) {
            if (command == 8) {
                // Kind 1 with no creature in the 640 by 64 area ahead fires a projectile instead
                // of swinging.
                if (c.kind == 1 && GameMidlet.findSpriteInArea(c, c.posX, c.posY, 10, 640, 64) == null) {
                    c.setAction(7, 0, 1);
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
                    int i = c.comboWindow > 0 && c.comboIndex + 1 < comboSets[c.kind].length ? c.comboIndex + 1 : 0;
                    c.comboIndex = i;
                    c.state = 1;
                    c.attackId = 0;
                    int attackSet = comboSets[c.kind][c.comboIndex];
                    // The second hit of kind 1 uses a frame set chosen by strengthLevel.
                    if (c.kind == 1 && c.comboIndex == 1) {
                        int[] secondHitSets = {
                            8, 14, 15
                        };
                        attackSet = secondHitSets[c.strengthLevel];
                    }
                    c.setFrameSet(attackSet);
                    c.stateTimer = c.getFrameCount();
                }
            } else if (command == 9) {
                int a2 = c.attackIndex;
                // Needs a reached tier and enough energy. energyCosts has one entry per
                // attackIndex 0 to 4.
                if (c.tierLevel > -1 && c.energy >= energyCosts[c.kind][a2]) {
                    int en = energyCosts[c.kind][a2];
                    c.energy -= en;
                    GameMidlet.vibrateIfEnabled();
                    if (c.kind == 1) {
                        if (a2 == 0) {
                            c.setAction(12, 4, 4);
                        } else if (a2 == 1) {
                            c.state = 4;
                            c.attackId = 0;
                            c.setFrameSet(10);
                            c.stateTimer = c.getFrameCount();
                        } else if (a2 == 2) {
                            c.setAction(11, 1, 3);
                        } else if (a2 == 3) {
                            c.setAction(9, 2, 1);
                        } else if (a2 == 4) {
                            c.shieldTimer = 120;
                        }
                    } else if (a2 == 0) {
                        c.state = 4;
                        c.attackId = 0;
                        c.setFrameSet(10);
                        c.stateTimer = c.getFrameCount();
                    } else if (a2 == 1) {
                        c.state = 1;
                        c.attackId = 0;
                        c.setFrameSet(11);
                        c.stateTimer = c.getFrameCount();
                    } else if (a2 == 2) {
                        c.setAction(12, 3, 5);
                    } else if (a2 == 3) {
                        c.speedTimer = 180;
                    } else if (a2 == 4) {
                        c.rageTimer = 240;
                    }
                }
            } else if (command == 10) {
                if (c.tierLevel > -1) {
                    // Cycles within the unlocked tiers. Example: tierLevel 2 goes 0, 1, 2, 0.
                    c.attackIndex = (c.attackIndex + 1) % (c.tierLevel + 1);
                }
            } else if (command == 11) {
                if (!c.isGuarding()) {
                    c.state = 5;
                    c.setFrameSet(5);
                    c.stateTimer = c.getFrameCount();
                }
            } else if (command == 12) {
                c.resetState();
            } else {
                int moveSet = 0;
                int mx = 0;
                int my = 0;
                if (command != -1) {
                    if (command == 0) {
                        my = 0;
                        mx = -64;
                        c.setFacing(true);
                    } else if (command == 1) {
                        my = 0;
                        mx = 64;
                        c.setFacing(false);
                    } else if (command == 2) {
                        my = -32;
                        mx = 0;
                    } else if (command == 3) {
                        my = 32;
                        mx = 0;
                    } else if (command == 4) {
                        my = -32;
                        mx = -64;
                        c.setFacing(true);
                    } else if (command == 5) {
                        my = -32;
                        mx = 64;
                        c.setFacing(false);
                    } else if (command == 6) {
                        my = 32;
                        mx = -64;
                        c.setFacing(true);
                    } else if (command == 7) {
                        my = 32;
                        mx = 64;
                        c.setFacing(false);
                    }
                    c.moveWithCollision(mx, my);
                    moveSet = 1;
                }
                c.setFrameSet(moveSet);
            }
            this.command = -1;
        }

        if (c.comboWindow > 0) {
            c.comboWindow--;
        }
        if (c.invulnTimer > 0) {
            c.invulnTimer--;
        }
        if (c.speedTimer > 0) {
            c.speedTimer--;
        }
        if (c.rageTimer > 0) {
            c.rageTimer--;
        }
        if (c.shieldTimer > 0) {
            c.shieldTimer--;
        }
        if (c.blinkTimer > 0) {
            c.blinkTimer--;
        }

        // Every 12 ticks kind 1 gains four times the area bonus in energy. It starts on the first
        // tick, because blinkTimer begins at 0.
        if (kind == 1 && c.state < 15 && c.auraLevel >= 0) {

            int add = GameMidlet.markSpritesInRange(c.posX, c.posY, 512, 128, c.auraLevel) << 2;
            if (c.blinkTimer == 0) {
                c.blinkTimer = 12;
                c.addEnergy(add);
            }
        }
        if (c.state != 16) {
            c.advanceFrame();
        }

        if (GameMidlet.playState == 1 && c.experience >= c.getNextThreshold()) {
            c.rankUp();
            // Below step 20, even steps announce 20 and odd steps announce rank/2 + kind*10.
            // Example: kind 1 at step 7 announces 13.
            GameMidlet.showStepMessage(c, ((c.rank < 20) ? ((c.rank % 2 == 0) ? 20 : c.rank / 2 + c.kind * 10) : 20));
        }

        if (c.state == 1) {
            c.attackWithWeapon();
            c.stateTimer--;
            if (c.stateTimer == 0) {
                c.resetState();
            }
        } else if (c.state == 4) {
            if (kind == 0) {
                c.moveWithCollision(64 * c.getFacingSign() / 2, 0);
                attackId = 0;
            }
            c.attackWithWeapon();
            c.stateTimer--;
            if (c.stateTimer == 0) {
                c.resetState();
            }
        } else if (c.state == 2) {
            c.stateTimer--;
            if (c.stateTimer == 0) {
                c.resetState();
            }
        } else if (c.state == 3) {
            if (--c.stateTimer == c.stateOffset) {
                if (c.actionKind == 0) {
                    int[] shotTypes = {
                        0, 1, 3
                    };
                    final Creature a = c;
                    Creature e;
                    (e = new Creature()).launch(a, shotTypes[a.strengthLevel], a.posX + a.hitBox[4], a.hitBox[5], a.posY + 1, a.isFacingLeft());
                    GameMidlet.addSprite(e);
                } else if (c.actionKind == 1) {
                    final Creature a = c;
                    int fx = a.posX + a.hitBox[4];
                    Creature e;
                    (e = new Creature()).launch(a, 4, fx, 0, a.posY + 1, a.isFacingLeft());
                    GameMidlet.addSprite(e);
                    // The two extra ground projectiles start 256 further back and 64 above and
                    // below, one frame ahead in their animation.
                    fx -= (a.getFacingSign() << 8);
                    (e = new Creature()).launch(a, 4, fx, 0, a.posY - 64, a.isFacingLeft());
                    e.stepFrame();
                    GameMidlet.addSprite(e);
                    (e = new Creature()).launch(a, 4, fx, 0, a.posY + 64, a.isFacingLeft());
                    e.stepFrame();
                    GameMidlet.addSprite(e);
                } else if (c.actionKind == 2) {
                    GameMidlet.spawnSplashSprites(c);
                } else if (c.actionKind == 3) {
                    GameMidlet.shakeTimer += 12;
                    GameMidlet.hitAllEnemies(c);
                } else if (c.actionKind == 4) {
                    final Creature a = c;
                    Creature e;
                    (e = new Creature()).launch(a, 5, a.posX + a.hitBox[4], a.hitBox[5], a.posY + 1, a.isFacingLeft());
                    // The beam lives for the rest of the action and uses the same count as its
                    // progress scale.
                    e.setLifeSpan(a.stateTimer);
                    e.beamDuration = a.stateTimer;
                    GameMidlet.addSprite(e);
                } else if (c.actionKind == 5) {
                    final Creature a = c;
                    a.clearFlag(32);
                }
            }
            if (c.stateTimer == 0) {
                final Creature a = c;
                a.actionKind = -1;
                a.resetState();
            }
        } else if (c.state == 15) {
            c.stateTimer--;
            if (c.stateTimer == 0) {
                final Creature a = c;
                a.state = 16;
                a.stateTimer = 180;
            }
        } else if (c.state == 16) {
            c.stateTimer--;
            if (c.stateTimer <= 0) {
                final Creature a = c;
                int centerX = (GameMidlet.getViewLeft() + GameMidlet.getViewRight()) / 2;
                // Respawns at the view centre only when that spot is clear within 24. Otherwise it
                // retries every tick, with stateTimer running below 0.
                if (GameMidlet.findSprite(a, centerX, a.posY, 24) == null) {
                    a.initPlayer(centerX, a.posY);
                    a.health = a.getHealthCap();
                    a.energy = a.getEnergyCap();
                    a.invulnTimer = 180;
                    a.shieldTimer = -1;
                    a.speedTimer = -1;
                    a.rageTimer = -1;
                }
            }
        } else if (c.state == 5) {
            c.stateTimer--;
            if (c.stateTimer <= 0) {
                final Creature a = c;
                a.state = 6;
                a.setFrameSet(13);
            }
        }
    }

    private void resetState() {
        state = 0;
        setFrameSet(0);
    }
    
    /**
     * A blocker stops only the axis it lies ahead on. The position is then clamped to the view and
     * the Y range.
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
        Creature drop;
        // The creature within 4 is collected by its variant. Variants 0 and 1 give health, 2 and 3
        // give energy, and higher ones give experience. dropAmounts gives the amount. Health and
        // energy ones are left in place when already full.
        if ((drop = GameMidlet.findSprite(this, posX, posY, 4)) != null) {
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

    private void addHealth(int amount) {
        int cap = getHealthCap();
        health = GameMidlet.min(health + amount, cap);
    }

    private void addEnergy(int amount) {
        int cap = getEnergyCap();
        energy = GameMidlet.min(energy + amount, cap);
    }

    /**
     * Runs on every tick of states 1 and 4. Base damage is indexed by kind offset plus strengthLevel
     * (kind 0 uses 0 to 2, kind 1 uses 5 to 7).
     */
    private void attackWithWeapon() {
        int damage = GameMidlet.baseDamage[weaponOffsets[kind] + strengthLevel];
        int type = 0;
        final Creature a = this;
        if (a.state == 4) {
            if (kind == 0) {
                damage <<= 1;
            } else {
                type = 3;
            }
        } else if (a.comboIndex > 0) {
            // Each combo step adds half the base, and the third hit also switches to type 1.
            // Example: base 30 gives 45, then 60.
            damage += damage * a.comboIndex / 2;
            if (a.comboIndex == 2) {
                type = 1;
            }
        }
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

    public final void openComboWindow() {
        comboWindow = 12;
    }

    /**
     * stateTimer is decremented before it is compared with stateOffset, so the action's effect
     * fires effectDelay ticks after the start. Example: 10 frames and effectDelay 1 give offset 9, which fires on
     * the first tick. With effectDelay -1 the offset is 0, so the effect fires on the last tick.
     */
    private void setAction(int set, int action, int effectDelay) {
        final Creature a = this;
        a.state = 3;
        a.setFrameSet(set);

        a.actionKind = action;

        a.stateTimer = a.getFrameCount();
        a.stateOffset = a.stateTimer - effectDelay;
        if (effectDelay == -1) {
            a.stateOffset = 0;
        }
    }

    /**
     * Returns 0 to 4 for kind 0 and 5 to 9 for kind 1, or -1 before any tier is reached.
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

    public final boolean isGuardingAgainst(Creature attacker) {
        if (!isGuarding()) {
            return false;
        }
        return isFacingLeft() != attacker.isFacingLeft();
    }

    private boolean isSpeedBoosted() {
        return speedTimer > 0;
    }

    public final boolean showSpeedEffect() {
        // Same blink rule: true on odd counts in the final 12 ticks.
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
    
    public final void initEnemy(int type, int x, int side, int depth, boolean dormant) {
        flags = 0;
        category = 2;
        // Types 30 and above are the same types with flag 128, which doubles health and reward and
        // raises damage.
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
        // Flag 256 keeps a freshly placed enemy idle until a target is within 1024 horizontally.
        setFlag(256, dormant);
        if (type == 15) {
            addFlag(512);
        }
        auraMark = -1;
        decideAction();
    }

    public final int getBaseHealth() {
        int baseHealth = baseHealthTable[typeId];
        if (hasFlag(128)) {
            baseHealth = baseHealth << 9 >> 8;
        }
        return baseHealth;
    }

    public final int getPortrait() {
        return portraitTable[typeId];
    }

    public final void spawn(int type, int x, int y) {
        initEnemy(type, x, 0, y, true);
    }

    private void startHurt() {
        final Creature a = this;
        a.setFrameSet(3);
        a.phase = 3;
        a.phaseTimer = a.getFrameCount();
    }

    /**
     * With two players on opposite sides, the one in front is chosen. Otherwise the nearer one by
     * x plus y distance is chosen, with ties going to players[1]. Players without flag 8 are
     * skipped.
     */
    private Creature findNearestTarget() {
        Creature playerOne;
        boolean playerOneOut = !(playerOne = GameMidlet.sceneHeroes[0]).hasFlag(8);
        if (GameMidlet.linkRole == 0) {
            if (playerOneOut) {
                return null;
            }
            return playerOne;
        }
        Creature playerTwo;
        boolean playerTwoOut = !(playerTwo = GameMidlet.sceneHeroes[1]).hasFlag(8);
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
    
    private void moveBy(int xa, int ya) {
        int blockerMask = 1;
        // Off-screen destinations use a blocker radius of 1, so enemies entering the view are
        // barely obstructed.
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
        // Enemies may stand up to half their box width beyond either view edge.
        posX = GameMidlet.clamp(posX + xa, GameMidlet.getViewLeft() - boxWidth / 2, GameMidlet.getViewRight() + boxWidth / 2);
        posY = GameMidlet.clamp(posY + ya, GameMidlet.spawnTop, GameMidlet.spawnBottom);
    }

    private int getRange() {
        if (weaponTable[typeId] == 8) {
            return 384;
        }
        return 512;
    }

    private void decideAction() {
        Creature nearest;
        if ((nearest = findNearestTarget()) == null) {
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
        int maxDist = 0;
        if (typeId == 7) {
            groundShooter = 1;
        }
        // Type 20 strikes with attackKind 3 (hide and reappear) unless a target is lined up in
        // front. A lined-up target triggers the attack.
        if (typeId == 20) {
            if (GameMidlet.distance(posY, nearest.posY) >= vertRange) {
                groundShooter = 0;
                maxDist = 3;
                int action = -1;
                startStrike(groundShooter, maxDist, action);
                return;
            } else if (GameMidlet.between(nearest.posX, posX, posX + getFacingSign() * getRange())) {
                startWindUp();
                return;
            }
            groundShooter = 0;
            maxDist = 3;
            int action = -1;
            startStrike(groundShooter, maxDist, action);
            return;
        } else if (groundShooter == 0 && typeId != 2) {
            boolean target = posX > nearest.posX;
            setFacing(target);
            if (GameMidlet.distance(posY, nearest.posY) < 64 && GameMidlet.between(nearest.posX, posX, posX + getFacingSign() * getRange())) {
                startWindUp();
                return;
            } else if (typeId == 18) {
                if (posX < GameMidlet.getViewRight() && posX > GameMidlet.getViewLeft() && strikeCooldown == 0) {
                    strikeCooldown = 96;
                    startStrike(7, 2, 2);
                    return;
                }
            }
            // While walking, the animation plays backwards whenever it moves away from the
            // direction it faces.
            if (phase == 1) {
                boolean u = isFacingLeft() ? velX > 0 : velX < 0;
                setFlag(4, u);
            }
            phaseTimer--;
            if (phaseTimer < 0) {
                int speed = 38;
                boolean justWalk = false;
                velX = 0;
                velY = 0;
                int roll = GameMidlet.randomRange(GameMidlet.battleRandom, 0, 7);
                // Close to the target, low rolls advance and high rolls may back off at half
                // speed; far away it always advances.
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
                // A vertical gap over a quarter of the Y range overrides the roll and moves toward
                // the target's row.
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
                if (justWalk) {
                    startWalk();
                } else {
                    startIdle();
                }
            }
            moveBy(velX, velY);
            return;
        }
        // Types 2 and 7 keep range. They line up vertically, return into view, and fire at most
        // every 84 ticks: type 7 fires the ground projectile, type 2 the normal one.
        boolean target = posX > nearest.posX;
        setFacing(target);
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

    private void startWalk() {
        final Creature a = this;
        a.setFrameSet(1);
        a.phase = 1;
        a.phaseTimer = 12;
    }

    /**
     * Same timing rule as setAction. The attackKind effect in phase 11 fires `effectDelay` ticks in, or
     * on the final tick when effectDelay is -1.
     */
    private void startStrike(int set, int action, int effectDelay) {
        final Creature a = this;

        a.phase = 11;

        a.setFrameSet(set);
        a.attackKind = action;
        a.phaseTimer = a.getFrameCount();
        if (effectDelay == -1) {
            a.phaseOffset = 0;
        } else {
            a.phaseOffset = a.phaseTimer - effectDelay;
        }
    }

    private void startIdle() {
        final Creature a = this;
        a.clearFlag(4);
        a.setFrameSet(0);
        a.phase = 0;
        a.phaseTimer = 12;
    }

    private void startStun() {
        clearFlag(4);
        setFrameSet(6);

        phase = 6;
        phaseTimer = 72;

        addFlag(32);
    }

    private void startWindUp() {
        final Creature a = this;
        a.clearFlag(4);
        a.setFrameSet(0);
        a.phase = 7;
        a.phaseTimer = 6;
    }
    
    /**
     * Lasts 120 ticks. Its variant picks the image frame, the draw offset and what
     * moveWithCollision grants.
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
        health = 1;
    }
    
    /**
     * Pickups use a single image (flag 16 cleared) unless type 3, which is animated through flag
     * MIN_VALUE.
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
            int d = height;
            // The beam box runs from startX to the view edge it faces. When facing left,
            // hitBox[4] is negative so that the box extends leftwards.
            if (facingLeft) {
                boxWidth = startX - GameMidlet.getViewLeft();
                hitBox[4] = -boxWidth;
            } else {
                boxWidth = GameMidlet.getViewRight() - startX;
                hitBox[4] = 0;
            }
            boxHeight = d;
            d = 0;
            shadowFrame = -1;
            hitBox[6] = boxWidth;
            hitBox[7] = boxHeight;
            hitBox[5] = boxHeight;
            // The beam itself has bodyOffset 0; its height is carried in boxHeight and hitBox[5].
            height = d;
        } else {
            setSpriteId(150 + type);
            setAnimId(112 + type);
            setFacing(facingLeft);
            if (spawnKind != 2) {
                launchSpeed = 170 * getFacingSign();
                int d = height;
                shadowFrame = 1;
                addFlag(Integer.MIN_VALUE);
                // Lifts the projectile by half its box height so it is centred on the launch
                // height. Type 4 is launched at height 0 and is not lifted.
                if (type != 4) {
                    d -= (boxHeight / 2);
                }
                height = d;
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

    private void setLifeSpan(int ticks) {
        lifeSpan = ticks;
        addFlag(1073741824);
    }
    
    /**
     * Moving projectiles disappear on their first contact. A beam striking an enemy heals its
     * owner by 3.
     */
    public final void onHitTarget(Creature victim) {
        if (hasFlag(Integer.MIN_VALUE)) {
            GameMidlet.removeSprite(this);
            return;
        }
        final Creature a = this;
        a.attackId = 0;
        if (spawnKind == 5 && victim.category == 2) {
            a.owner.addHealth(3);
        }
    }
}
