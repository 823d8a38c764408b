/*
 * Models the game's entities in one class: players, enemies, pickups, breakables, props and
 * projectiles, told apart by the category field. The engine calls tick once per frame and render
 * once per draw, and both dispatch on category to a kind-specific update or draw routine. Every
 * kind shares one flag word, one animation cursor (animSet, animation, frame) and the eight-slot
 * bounds array of body and attack boxes, which updateBounds rebuilds from the current sprite
 * frame. Players run a state machine driven by pendingCommand and stateTimer. Enemies run a second
 * machine on enemyState and enemyTimer, with decideMove choosing the next behaviour. Damage enters
 * through onHit, and kill rewards flow back through collectReward.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
  /**
   * Slots 0-3 hold the body box (x offset from x, top measured up from y, width, height) and slots
   * 4-7 hold the attack box in the same form. Both are in world units. updateBounds refills them
   * for sprite-set actors, and launchFrom writes them directly for beams.
   */
  public final int[] bounds = new int[8];
  /**
   * Start index into GameEngine.attackPower for each player type; dealAttack adds attackTier, so
   * type 0 reads entries 0-2 and type 1 reads entries 5-7.
   */
  public static final int[] powerOffsetByType = new int[] {0, 5};
  /**
   * Per player type (0 or 1): base armour for getArmor, then base hp and base energy that
   * computeMaxHp and computeMaxEnergy grow with level.
   */
  public static final int[] armorByType = new int[] {10, 5};
  public static final int[] baseHpByType = new int[] {200, 150};
  public static final int[] baseEnergyByType = new int[] {150, 200};
  /**
   * Energy cost per [type][skill]; canAfford checks it and useSkill deducts it before acting, e.g.
   * type 1 skill 4 costs 200.
   */
  public static final int[][] actionCosts = new int[][] {{30, 40, 70, 80, 100}, {60, 70, 80, 90, 200}};
  /**
   * Recolour tables indexed [type][paletteIndex] and passed to drawSpriteRecolored; type 0 has
   * five rows for the paletteIndex values 0-4 that levelUp assigns to it, and type 1 has two rows.
   */
  public static final byte[][][] paletteSheets = new byte[][][] {{{2, 8, 9, 10, 11, 12, 18, 23, 29, 38, 43, 46}, {2, 8, 9, 10, 11, 12, 18, 23, 29, 38, 44, 46}, {4, 8, 9, 10, 11, 12, 18, 23, 29, 38, 44, 46}, {4, 8, 9, 10, 11, 12, 18, 23, 29, 38, 45, 46}, {4, 8, 9, 10, 11, 12, 18, 23, 29, 39, 45, 46}}, {{3, 5, 6, 7, 8, 11, 14, 20, 25, 31, 41}, {3, 5, 6, 7, 8, 11, 14, 20, 25, 31, 42}}};
  /**
   * Per-enemy tables indexed by kind 0-23; getMaxHp doubles this hp for flag-128 enemies, e.g.
   * kind 13 goes from 500 to 1000.
   */
  public static final int[] hpByKind = new int[] {400, 100, 120, 100, 70, 160, 300, 150, 200, 120, 120, 200, 100, 500, 200, 300, 150, 150, 200, 110, 150, 110, 100, 250};
  /**
   * Only used against hitType 2 (projectiles), and divided by 10 first, so kind 15 subtracts 30
   * from each shot.
   */
  public static final int[] shotArmorByKind = new int[] {100, 0, 200, 0, 0, 100, 100, 200, 0, 50, 50, 100, 50, 200, 200, 300, 100, 100, 200, 0, 100, 0, 0, 50};
  /**
   * Score granted to the killer through collectReward, doubled for flag-128 enemies.
   */
  public static final int[] rewardByKind = new int[] {250, 80, 110, 100, 40, 110, 290, 160, 130, 120, 100, 120, 70, 350, 180, 400, 120, 130, 170, 80, 120, 100, 60, 180};
  public static final int[] portraitByKind = new int[] {3, 2, 2, 2, 2, 3, 4, 4, 5, 4, 5, 4, 5, 6, 6, 6, 6, 6, 6, 7, 8, 7, 7, 7};
  /**
   * Index into GameEngine.attackPower for enemy strikes; the value 8 also shortens reach to 384 in
   * getReachValue.
   */
  public static final int[] weaponByKind = new int[] {1, 0, 5, 3, 8, 8, 1, 6, 4, 3, 0, 0, 8, 1, 4, 6, 0, 3, 5, 3, 7, 4, 8, 4};
  /**
   * Flat reduction applied to every non-projectile hit on an enemy.
   */
  public static final int[] armorByKind = new int[] {10, 5, 5, 5, 0, 0, 20, 10, 5, 5, 5, 5, 5, 30, 15, 20, 5, 10, 5, 5, 0, 5, 5, 10};
  /**
   * Indexed by itemKind 0-5; checkPickup treats kinds 0-1 as hp, kinds 2-3 as energy and the rest
   * as experience.
   */
  public static final int[] pointsByKind = new int[] {25, 50, 25, 50, 50, 100};
  /**
   * Vertical pixel offsets added when drawing item icons (drawItem) and props (drawProp), indexed
   * by itemKind and propKind.
   */
  public static final int[] itemDrawOffsets = new int[] {2, 2, 2, 2, 3, 6};
  public static final int[] propDrawOffsets = new int[] {2, 4, 5, 5, 7, 10};
  /**
   * Damage per projectileKind, always dealt with hitType 2.
   */
  public static final int[] projectileDamage = new int[] {40, 50, 45, 60, 50, 10};
  /**
   * x is horizontal position, y is depth on the ground plane (clamped to GameEngine.minY..maxY
   * when walking), and altitude is height above that point, subtracted when drawing.
   */
  public int x;
  public int altitude;
  public int y;
  /**
   * Holds either a sprite-set id or an image id; flag 16 records which, and updateSize and
   * updateBounds branch on it.
   */
  public int spriteId;
  public int animSet;
  /**
   * 2 when flipped and 0 otherwise; setFlipped keeps it in step with flag 1.
   */
  public int flipMode;
  public int animation;
  public int frame;
  /**
   * -1 hides the shadow; any other value is the frame drawn from image 58.
   */
  public int shadowFrame;
  // Category: 1 player, 2 enemy, 4 item, 8 breakable, 16 prop, 32/64 projectile.
  public int category;
  /**
   * Bit field read through hasFlag. Bits in use: 1 flipped, 2 non-empty body box, 4 play animation
   * backwards, 8 present, 16 sprite set, 32 stun effect, 64 kept in range, 128 doubled enemy, 256
   * dormant, 512 revives once, 1024 hidden, 2048 emerging, 2^30 has lifetime, sign bit animated
   * prop or single-hit shot.
   */
  public int flags;
  public int width;
  public int height;
  public int hp;
  /**
   * Reset to 0 whenever a new strike, shot or hit window starts.
   */
  public int attackId;
  public int tag;
  public int type;
  /**
   * Player state codes: 0 free, 1 attack, 2 hurt, 3 timed action, 4 dash skill, 5 guard start, 6
   * guard hold, 15 dying, 16 waiting to respawn.
   */
  public int state;
  public int stateTimer;
  /**
   * triggerTime is the stateTimer value at which applyTriggered runs triggerAction (codes 0-5, -1
   * for none) during state 3.
   */
  public int triggerTime;
  public int triggerAction;
  /**
   * comboStep counts hits in the current chain; comboTimer is the window set by openComboWindow in
   * which startAttack may advance that chain.
   */
  public int comboStep;
  public int comboTimer;
  /**
   * These timers count down only while positive, in tickTimers, so -1 means off and 0 means
   * expired.
   */
  public int invulnerableTimer;
  public int shieldTimer;
  public int boostTimer;
  public int armorBoostTimer;
  public int regenTimer;
  public int energy;
  public int experience;
  /**
   * level, attackTier, auraLevel, maxSkill, paletteIndex and guardLevel are all derived from level
   * by levelUp; a value of -1 means the feature is still locked.
   */
  public int level;
  public int attackTier;
  public int auraLevel;
  public int maxSkill;
  public int selectedSkill;
  public int paletteIndex;
  public int guardLevel;
  /**
   * Input code consumed by performAction: 0-7 movement, 8 attack, 9 skill, 10 cycle skill, 11
   * guard, 12 cancel, -1 none.
   */
  public int pendingCommand;
  /**
   * Enemy state codes: 0 idle, 1 run, 2 strike, 3 hurt, 4 dying, 5 fading, 6 stunned, 7 windup, 8
   * reviving, 9 vanishing, 10 jump-in, 11 timed action, 12 hidden, 13 knockback.
   */
  public int enemyState;
  public int enemyTimer;
  public int enemyTriggerTime;
  /**
   * Frames before kinds 2, 7 and 18 may use their ranged or special action again.
   */
  public int specialCooldown;
  /**
   * Action code run by runPendingAction when enemyTimer reaches enemyTriggerTime; -1 once done.
   */
  public int pendingAction;
  /**
   * Shadow frame used for the next drawEnemy call only; drawEnemy resets it to -1 after drawing.
   */
  public int shadowOverride;
  /**
   * Per-frame step chosen by decideMove and reapplied through walk on each later call until the
   * next decision.
   */
  public int velocityX;
  public int velocityY;
  public int kind;
  public int itemKind;
  public int itemLifetime;
  /**
   * 1 once a breakable has exploded; breakTimer then counts the frames until removal.
   */
  public int breakState;
  public int breakTimer;
  public int propKind;
  /**
   * Lifetime the beam started with, kept as the denominator of its draw progress.
   */
  public int beamDuration;
  public int projectileKind;
  public int projectileSpeed;
  /**
   * Actor that fired the shot; it receives forwarded rewards and, for beams, healing and the
   * laser-active check.
   */
  public Actor owner;
  public int lifetime;

  /**
   * Passing -1 makes drawSprite use the actor's own shadowFrame.
   */
  private void drawBody(Graphics graphics) {
    this.drawSprite(graphics, -1);
  }

  /**
   * Draws only while flag 32 is set. The frame is chosen by tick modulo the length of animation
   * set 118, and the effect is centred over the body box at its top edge.
   */
  private void drawEffect(Graphics graphics, int tick) {
    if(this.hasFlag(32)) {
      int effectSet;
      int effectFrame = GameEngine.frameId(effectSet = GameEngine.animationSet(118), 0, tick % GameEngine.animationLength(effectSet, 0));
      GameEngine.drawFrame(GameEngine.image(74), graphics, effectFrame, GameEngine.screenX(this.x + this.bounds[0] + this.bounds[2] / 2), GameEngine.screenY(this.y - this.bounds[1]), 33);
    }

  }

  /**
   * shadow -1 selects shadowFrame; any other value selects frame 2 + shadow. The sprite is
   * anchored at the ground point and lifted by altitude, while the shadow stays on the ground.
   */
  private void drawSprite(Graphics graphics, int shadow) {
    int screenX = GameEngine.screenX(this.x);
    int screenY = GameEngine.screenY(this.y);
    if(this.shadowFrame > -1) {
      int shadowImage;
      Graphics target;
      int shadowIndex;
      if(shadow == -1) {
        shadowImage = GameEngine.image(58);
        target = graphics;
        shadowIndex = this.shadowFrame;
      } else {
        shadowImage = GameEngine.image(58);
        target = graphics;
        shadowIndex = 2 + shadow;
      }

      GameEngine.drawFrame(shadowImage, target, shadowIndex, screenX, screenY, 3);
    }

    GameEngine.drawSprite(GameEngine.spriteSet(this.spriteId), graphics, GameEngine.frameId(GameEngine.animationSet(this.animSet), this.animation, this.frame), screenX, screenY - GameEngine.screenY(this.altitude), 33, this.flipMode);
  }

  /**
   * Test order matters. Item, prop and player bits are checked first, then exact categories 32 and
   * 64 go to drawFlying, the remaining enemy bit goes to drawEnemy, and everything else
   * (breakables) draws as a plain body.
   */
  public final void render(Graphics graphics) {
    if((this.category & 4) != 0) {
      this.drawItem(graphics);
    } else if((this.category & 16) != 0) {
      this.drawProp(graphics);
    } else if((this.category & 1) != 0) {
      this.drawCharacter(graphics);
    } else if(this.category != 32 && this.category != 64) {
      if((this.category & 2) != 0) {
        this.drawEnemy(graphics);
      } else {
        this.drawBody(graphics);
      }
    } else {
      this.drawFlying(graphics);
    }
  }

  /**
   * Flag 16 tells updateSize and updateBounds to read sprite-set metrics; setSpriteImage below
   * clears it so image metrics are used instead.
   */
  private void setSpriteSet(int id) {
    this.spriteId = id;
    this.addFlag(16);
    this.updateSize();
  }

  private void setSpriteImage(int id) {
    this.spriteId = id;
    this.clearFlag(16);
    this.updateSize();
  }

  /**
   * Resets the cursor to animation 0, frame 0, and refreshes the boxes for the new frame.
   */
  private void setAnimSet(int set) {
    this.animSet = set;
    this.animation = 0;
    this.frame = 0;
    this.updateBounds();
  }

  /**
   * Does nothing when the animation is already playing, so calling it every frame does not restart
   * the cycle.
   */
  private void setAnimation(int anim) {
    if(this.animation != anim) {
      this.animation = anim;
      this.frame = 0;
      this.updateBounds();
    }
  }

  private int frameCount() {
    return GameEngine.animationLength(GameEngine.animationSet(this.animSet), this.animation);
  }

  /**
   * Converts pixel sizes to world units at 256 per 24 sprite pixels or 256 per 16 image pixels,
   * e.g. a 48-pixel sprite and a 32-pixel image both become 512 wide.
   */
  private void updateSize() {
    int handle;
    if(this.hasFlag(16)) {
      handle = GameEngine.spriteSet(this.spriteId);
      this.width = GameEngine.spriteWidth(handle) * 256 / 24;
      this.height = GameEngine.spriteHeight(handle) * 256 / 24;
    } else {
      handle = GameEngine.image(this.spriteId);
      this.width = GameEngine.imageWidth(handle) * 256 / 16;
      this.height = GameEngine.imageHeight(handle) * 256 / 16;
    }

  }

  /**
   * Image-based actors keep whatever boxes they had. Offsets become relative to the centre, e.g. a
   * bodyX of 30 in a 48-pixel sprite gives 30*256/24 - 256 = 64. Flag 2 records whether the body
   * box has area.
   */
  private void updateBounds() {
    if(this.hasFlag(16)) {
      int set = GameEngine.spriteSet(this.spriteId);
      int frameIndex = GameEngine.frameId(GameEngine.animationSet(this.animSet), this.animation, this.frame);
      this.bounds[0] = GameEngine.bodyX(set, frameIndex, this.flipMode) * 256 / 24 - this.width / 2;
      this.bounds[1] = this.altitude + this.height - GameEngine.bodyY(set, frameIndex, this.flipMode) * 256 / 24;
      this.bounds[2] = GameEngine.bodyWidth(set, frameIndex) * 256 / 24;
      this.bounds[3] = GameEngine.bodyHeight(set, frameIndex) * 256 / 24;
      this.bounds[4] = GameEngine.attackX(set, frameIndex, this.flipMode) * 256 / 24 - this.width / 2;
      this.bounds[5] = this.altitude + this.height - GameEngine.attackY(set, frameIndex, this.flipMode) * 256 / 24;
      this.bounds[6] = GameEngine.attackWidth(set, frameIndex) * 256 / 24;
      this.bounds[7] = GameEngine.attackHeight(set, frameIndex) * 256 / 24;
      this.setFlag(2, this.bounds[2] != 0 && this.bounds[3] != 0);
    }

  }

  /**
   * Flag 4 steps backwards. GameEngine.wrap handles the decrement because Java's % would turn
   * frame 0 - 1 into -1.
   */
  private void advanceSubFrame() {
    int next;
    if(this.hasFlag(4)) {
      next = GameEngine.wrap(this.frame - 1, 0, GameEngine.animationLength(GameEngine.animationSet(this.animSet), this.animation));
    } else {
      next = (this.frame + 1) % GameEngine.animationLength(GameEngine.animationSet(this.animSet), this.animation);
    }

    this.frame = next;
    this.updateBounds();
  }

  /**
   * Always steps forward regardless of flag 4; used for projectiles, props, explosions and to
   * offset spawned shots.
   */
  private void nextSubFrame() {
    this.frame = (this.frame + 1) % GameEngine.animationLength(GameEngine.animationSet(this.animSet), this.animation);
    this.updateBounds();
  }

  private void prevSubFrame() {
    this.frame = GameEngine.wrap(this.frame - 1, 0, GameEngine.animationLength(GameEngine.animationSet(this.animSet), this.animation));
    this.updateBounds();
  }

  /**
   * Sets both representations of facing: flag 1 for logic and flipMode for the sprite drawer.
   */
  private void setFlipped(boolean flipped) {
    this.setFlag(1, flipped);
    this.flipMode = flipped?2:0;
  }

  public final boolean isFlipped() {
    boolean flipped;
    if((this.flags & 1) != 0) {
      flipped = true;
    } else {
      flipped = false;
    }

    return flipped;
  }

  /**
   * -1 when facing left (flipped), 1 when facing right; used to sign movement and reach.
   */
  public final int facingSign() {
    return this.isFlipped()?-1:1;
  }

  private void setPosition(int px, int py) {
    this.x = px;
    this.y = py;
  }

  public final boolean hasFlag(int mask) {
    boolean set;
    if((this.flags & mask) != 0) {
      set = true;
    } else {
      set = false;
    }

    return set;
  }

  public final void addFlag(int mask) {
    this.flags |= mask;
  }

  private void setFlag(int mask, boolean on) {
    if(on) {
      this.flags |= mask;
    } else {
      this.flags &= ~mask;
    }

  }

  private void clearFlag(int mask) {
    this.flags &= ~mask;
  }

  public final boolean isInRange() {
    boolean onScreen;
    if(!this.isOutOfRange()) {
      onScreen = true;
    } else {
      onScreen = false;
    }

    return onScreen;
  }

  /**
   * Flag 64 keeps an actor in range unconditionally. Other non-projectiles only drop out more than
   * 1024 left of the view, while projectiles drop out beyond 1024 on either side.
   */
  public final boolean isOutOfRange() {
    if(this.hasFlag(64)) {
      return false;
    } else {
      boolean outLeft = this.x < GameEngine.viewLeft() - 1024;
      if(this.category != 32 && this.category != 64) {
        return outLeft;
      } else {
        return !outLeft && this.x <= GameEngine.viewRight() + 1024?false:true;
      }
    }
  }

  /**
   * Dispatches on the exact category, so projectiles, items and props ignore hits.
   */
  public final void onHit(Actor attacker, int hitType, int damage) {
    if(this.category == 1) {
      this.applyPlayerDamage(attacker, hitType, damage);
    } else if(this.category == 2) {
      this.applyDamage(attacker, hitType, damage);
    } else if(this.category == 8) {
      this.applyBreakableDamage(damage);
    }

  }

  /**
   * A player credits itself; a player-owned projectile (32) passes the reward to its owner; other
   * categories drop it.
   */
  private void collectReward(int amount) {
    if(this.category == 1) {
      GameEngine.addScore(this, amount);
    } else if(this.category == 32) {
      this.forwardReward(amount);
    }

  }

  /**
   * Runs one frame of the actor's behaviour, chosen by exact category; category 8 runs the
   * breakable's explosion countdown.
   */
  public final void tick() {
    if(this.category == 1) {
      this.updatePlayer();
    } else if(this.category == 2) {
      this.updateEnemyState();
    } else if(this.category == 8) {
      this.updateExplosion();
    } else if(this.category == 2) {
      this.updateProp();
    } else if(this.category != 32 && this.category != 64) {
      if(this.category == 16) {
        this.updateProp();
      } else if(this.category == 4) {
        this.updateLife();
      }
    } else {
      this.updateFlying();
    }

  }

  /**
   * Rebuilds progression from scratch: it resets to the level-0 values and replays levelUp until
   * the next threshold exceeds amount. For example, 2250 passes level 1 (1350) and level 2 (2250)
   * and stops below level 3 (3600).
   */
  public final void setExperience(int amount) {
    this.level = 0;
    this.attackTier = 0;
    this.auraLevel = -1;
    this.maxSkill = -1;
    this.paletteIndex = -1;
    this.guardLevel = -1;
    this.selectedSkill = -1;
    this.experience = amount;

    while(amount >= this.nextThreshold()) {
      this.levelUp();
    }

  }

  /**
   * Respawns at the view centre on the player's depth only if that spot is free. Otherwise state
   * 16 stays with stateTimer at or below 0, and updatePlayer retries each frame.
   */
  private void trySpawn() {
    int centerX = (GameEngine.viewLeft() + GameEngine.viewRight()) / 2;
    if(GameEngine.findActorAt(this, centerX, this.y, 24) == null) {
      // resetPlayer sets invulnerableTimer to -1, so the 180-frame grace period must be assigned
      // after it.
      this.resetPlayer(centerX, this.y);
      this.hp = this.computeMaxHp();
      this.energy = this.computeMaxEnergy();
      this.invulnerableTimer = 180;
      this.shieldTimer = -1;
      this.boostTimer = -1;
      this.armorBoostTimer = -1;
    }

  }

  /**
   * Clears every flag, so flag 8 is re-added at the end to mark the player present again. Sprite
   * set and animation set follow the player type.
   */
  public final void resetPlayer(int px, int py) {
    this.flags = 0;
    this.comboStep = 0;
    this.shadowFrame = 0;
    this.pendingCommand = -1;
    this.setSpriteSet(119 + this.type);
    this.setAnimSet(81 + this.type);
    this.invulnerableTimer = -1;
    this.hp = this.computeMaxHp();
    this.energy = this.computeMaxEnergy();
    this.setPosition(px, py);
    this.shieldTimer = -1;
    this.boostTimer = -1;
    this.armorBoostTimer = -1;
    this.resetState();
    this.setFlipped(false);
    this.addFlag(8);
  }

  /**
   * Sets identity only; level and stats come from a later setExperience or resetPlayer.
   */
  public final void initPlayerType(int characterType) {
    this.category = 1;
    this.type = characterType;
    this.experience = 0;
  }

  /**
   * The aura is shown only while auraLevel is unlocked and the player is not dying or respawning
   * (state < 15). The body is recoloured once paletteIndex is set.
   */
  private void drawCharacter(Graphics graphics) {
    int screenX = GameEngine.screenX(this.x);
    int screenY = GameEngine.screenY(this.y);
    if(this.shadowFrame > -1) {
      GameEngine.drawFrame(GameEngine.image(58), graphics, this.shadowFrame, screenX, screenY, 3);
    }

    if(this.auraLevel > -1 && this.state < 15) {
      int auraSet;
      GameEngine.drawFrame(GameEngine.image(71 + this.auraLevel), graphics, GameEngine.frameId(auraSet = GameEngine.animationSet(114 + this.auraLevel), 0, GameEngine.frameCounter % GameEngine.animationLength(auraSet, 0)), screenX, screenY, 3);
    }

    int set = GameEngine.spriteSet(this.spriteId);
    int frameIndex = GameEngine.frameId(GameEngine.animationSet(this.animSet), this.animation, this.frame);
    if(this.paletteIndex > -1) {
      GameEngine.drawSpriteRecolored(set, graphics, frameIndex, screenX, screenY - GameEngine.screenY(this.altitude), 33, this.flipMode, paletteSheets[this.type][this.paletteIndex]);
    } else {
      GameEngine.drawSprite(set, graphics, frameIndex, screenX, screenY - GameEngine.screenY(this.altitude), 33, this.flipMode);
    }

    this.drawEffect(graphics, this.stateTimer);
  }

  /**
   * Experience earned while waiting to respawn (state 16) is discarded.
   */
  public final void addExperience(int amount) {
    if(this.state != 16) {
      this.experience += amount;
    }

  }

  /**
   * Tops experience up to exactly the next threshold; the level itself rises later in updatePlayer
   * when levelUpMode is 1.
   */
  public final void fillToNextLevel() {
    this.addExperience(this.nextThreshold() - this.experience);
  }

  /**
   * Jumps experience to the level-20 total (95400) and applies every level at once, without the
   * per-level messages of levelUpAndNotify.
   */
  public final void fastForward() {
    this.addExperience(cumulativeThreshold(20) - this.experience);

    while(this.experience >= this.nextThreshold()) {
      this.levelUp();
    }

  }

  /**
   * Each unlock test is cumulative on level, so any call reapplies every reward reached so far. It
   * refills hp and energy, and selectedSkill moves to a newly unlocked skill only when maxSkill
   * actually rose.
   */
  private void levelUp() {
    ++this.level;
    this.hp = this.computeMaxHp();
    this.energy = this.computeMaxEnergy();
    int previousSkill = this.maxSkill;
    if(this.type == 1) {
      if(this.level >= 1) {
        this.maxSkill = 0;
      }

      if(this.level >= 3) {
        this.auraLevel = 0;
      }

      if(this.level >= 5) {
        this.maxSkill = 1;
      }

      if(this.level >= 7) {
        this.paletteIndex = 0;
        this.attackTier = 1;
      }

      if(this.level >= 9) {
        this.maxSkill = 2;
      }

      if(this.level >= 11) {
        this.auraLevel = 1;
      }

      if(this.level >= 13) {
        this.maxSkill = 3;
      }

      if(this.level >= 15) {
        this.paletteIndex = 1;
        this.attackTier = 2;
      }

      if(this.level >= 17) {
        this.auraLevel = 2;
      }

      if(this.level >= 19) {
        this.maxSkill = 4;
      }
    } else {
      if(this.level >= 1) {
        this.maxSkill = 0;
      }

      if(this.level >= 3) {
        this.guardLevel = 0;
        this.paletteIndex = 0;
      }

      if(this.level >= 5) {
        this.maxSkill = 1;
      }

      if(this.level >= 7) {
        this.attackTier = 1;
        this.paletteIndex = 1;
      }

      if(this.level >= 9) {
        this.maxSkill = 2;
      }

      if(this.level >= 11) {
        this.guardLevel = 1;
        this.paletteIndex = 2;
      }

      if(this.level >= 13) {
        this.attackTier = 2;
        this.paletteIndex = 3;
      }

      if(this.level >= 15) {
        this.maxSkill = 3;
      }

      if(this.level >= 17) {
        this.guardLevel = 2;
        this.paletteIndex = 4;
      }

      if(this.level >= 19) {
        this.maxSkill = 4;
      }
    }

    if(previousSkill < this.maxSkill) {
      this.selectedSkill = this.maxSkill;
    }

  }

  /**
   * Odd levels below 20 pick message level/2 + type*10, e.g. type 1 reaching level 7 shows 3 + 10
   * = 13; every other level shows message 20.
   */
  private void levelUpAndNotify() {
    this.levelUp();
    int message = 20;
    if(this.level < 20 && this.level % 2 != 0) {
      message = this.level / 2 + this.type * 10;
    }

    GameEngine.showLevelMessage(message);
  }

  public final int currentThreshold() {
    return cumulativeThreshold(this.level);
  }

  public final int nextThreshold() {
    return cumulativeThreshold(this.level + 1);
  }

  /**
   * Total experience for targetLevel is 900 plus 450 times the sum 1..targetLevel. Level 1 needs
   * 1350, level 3 needs 3600, level 20 needs 95400, and level 0 needs 0.
   */
  private static int cumulativeThreshold(int targetLevel) {
    int total = 0;
    if(targetLevel > 0) {
      total = 900;

      for(int step = targetLevel; step >= 1; --step) {
        total += step * 900 / 2;
      }
    }

    return total;
  }

  /**
   * Adds growth/256 of the base per step, with one step per two levels up to level 19 and level -
   * 10 from 20. For example, type 1 at level 10 gives 200 + (12*200*5 >> 8) = 246.
   */
  public final int computeMaxEnergy() {
    int[] growth = new int[] {6, 12};
    int base = baseEnergyByType[this.type];
    int steps = this.level / 2;
    if(this.level >= 20) {
      steps = this.level - 10;
    }

    return base + (growth[this.type] * base * steps >> 8);
  }

  /**
   * Same curve as energy; e.g. type 0 at level 4 gives 200 + (6*200*2 >> 8) = 209.
   */
  public final int computeMaxHp() {
    int[] growth = new int[] {6, 12};
    int base = baseHpByType[this.type];
    int steps = this.level / 2;
    if(this.level >= 20) {
      steps = this.level - 10;
    }

    return base + (growth[this.type] * base * steps >> 8);
  }

  /**
   * Stops each timer at 0, leaving -1 untouched so it still reads as off.
   */
  private void tickTimers() {
    if(this.comboTimer > 0) {
      --this.comboTimer;
    }

    if(this.invulnerableTimer > 0) {
      --this.invulnerableTimer;
    }

    if(this.boostTimer > 0) {
      --this.boostTimer;
    }

    if(this.armorBoostTimer > 0) {
      --this.armorBoostTimer;
    }

    if(this.shieldTimer > 0) {
      --this.shieldTimer;
    }

    if(this.regenTimer > 0) {
      --this.regenTimer;
    }

  }

  /**
   * Per-frame order: apply the queued command, tick timers, regenerate aura energy, advance the
   * animation (frozen while waiting to respawn), check for level-up, then run the current state.
   */
  public final void updatePlayer() {
    this.performAction(this.pendingCommand);
    this.tickTimers();
    if(this.type == 1 && this.state < 15 && this.auraLevel >= 0) {
      int amount = GameEngine.auraStrength(this.x, this.y, 512, 128, this.auraLevel) << 2;
      // regenTimer throttles aura regeneration to once every 12 frames, restoring four times
      // GameEngine.auraStrength.
      if(this.regenTimer == 0) {
        this.regenTimer = 12;
        this.restoreEnergy(amount);
      }
    }

    if(this.state != 16) {
      this.advanceSubFrame();
    }

    if(GameEngine.levelUpMode == 1 && this.experience >= this.nextThreshold()) {
      this.levelUpAndNotify();
    }

    if(this.state == 1) {
      this.dealAttack();
      --this.stateTimer;
      if(this.stateTimer == 0) {
        this.resetState();
      }
    } else if(this.state == 4) {
      if(this.type == 0) {
        // Type 0's dash skill slides 32 per frame in the facing direction and resets attackId
        // every frame while it lasts.
        this.moveBy(64 * this.facingSign() / 2, 0);
        this.attackId = 0;
      }

      this.dealAttack();
      --this.stateTimer;
      if(this.stateTimer == 0) {
        this.resetState();
      }
    } else if(this.state == 2) {
      --this.stateTimer;
      if(this.stateTimer == 0) {
        this.resetState();
      }
    } else if(this.state == 3) {
      // The trigger check runs before the end check, so an action with triggerTime 0 fires on the
      // same frame the state ends.
      --this.stateTimer;
      if(this.stateTimer == this.triggerTime) {
        this.applyTriggered();
      }

      if(this.stateTimer == 0) {
        this.triggerAction = -1;
        this.resetState();
      }
    } else if(this.state == 15) {
      --this.stateTimer;
      if(this.stateTimer == 0) {
        this.startRespawnWait();
      }
    } else if(this.state == 16) {
      --this.stateTimer;
      if(this.stateTimer <= 0) {
        this.trySpawn();
      }
    } else if(this.state == 5) {
      --this.stateTimer;
      if(this.stateTimer <= 0) {
        this.holdGuard();
      }
    }

  }

  /**
   * Waits 180 frames before trySpawn starts trying to place the player.
   */
  private void startRespawnWait() {
    this.state = 16;
    this.stateTimer = 180;
  }

  private void resetState() {
    this.state = 0;
    this.setAnimation(0);
  }

  /**
   * A blocker only cancels the axis on which it lies ahead of the move. For example, with dx 64
   * and a blocker further right, x stays but y may still change. Position is then clamped to the
   * view and the depth band, and pickups are checked.
   */
  private void moveBy(int dx, int dy) {
    Actor blocker = GameEngine.findActorAt(this, this.x + dx, this.y + dy, 24);
    if(dx != 0 && blocker != null && (dx > 0?blocker.x > this.x:blocker.x < this.x)) {
      dx = 0;
    }

    if(dy != 0 && blocker != null && (dy > 0?blocker.y > this.y:blocker.y < this.y)) {
      dy = 0;
    }

    this.x = GameEngine.clamp(this.x + dx, GameEngine.viewLeft(), GameEngine.viewRight());
    this.y = GameEngine.clamp(this.y + dy, GameEngine.minY, GameEngine.maxY);
    this.checkPickup();
  }

  /**
   * Health and energy items stay on the ground when that stat is already full; experience items
   * are always taken.
   */
  private void checkPickup() {
    Actor item = GameEngine.findActorAt(this, this.x, this.y, 4);
    if(item != null) {
      int value = item.getPoints();
      int taken;
      if(item.itemKind <= 1) {
        taken = this.hp < this.computeMaxHp()?1:0;
        if(taken != 0) {
          this.restoreHp(value);
        }
      } else if(item.itemKind <= 3) {
        taken = this.energy < this.computeMaxEnergy()?1:0;
        if(taken != 0) {
          this.restoreEnergy(value);
        }
      } else {
        this.addExperience(value);
        taken = 1;
      }

      if(taken != 0) {
        GameEngine.remove(item);
      }
    }

  }

  private void restoreHp(int amount) {
    this.hp = GameEngine.min(this.hp + amount, this.computeMaxHp());
  }

  private void restoreEnergy(int amount) {
    this.energy = GameEngine.min(this.energy + amount, this.computeMaxEnergy());
  }

  private void spendEnergy(int amount) {
    this.energy -= amount;
  }

  /**
   * Cycles within the unlocked skills, e.g. with maxSkill 2 the selection goes 0, 1, 2, 0.
   */
  private final void cycleSkill() {
    if(this.maxSkill > -1) {
      this.selectedSkill = (this.selectedSkill + 1) % (this.maxSkill + 1);
    }

  }

  /**
   * Commands act only in the free state, except 12, which cancels whatever state is running. A
   * command arriving while busy is not cleared, so it stays queued until the state returns to 0.
   */
  private final void performAction(int command) {
    if(this.state == 0 || command == 12) {
      int anim;
      if(command == 8) {
        this.startAttack();
      } else if(command == 9) {
        this.useSkill(this.selectedSkill);
      } else if(command == 10) {
        this.cycleSkill();
      } else if(command == 11) {
        this.startGuard();
      } else if(command == 12) {
        this.resetState();
      } else {
        // No command plays the idle animation; any movement command plays the walk animation, even
        // when blocked.
        if(command == -1) {
          anim = 0;
        } else {
          int dx = 0;
          int dy = 0;
          if(command == 0) {
            this.setFlipped(true);
            dx = -64;
          } else if(command == 1) {
            this.setFlipped(false);
            dx = 64;
          } else if(command == 2) {
            dy = -32;
          } else if(command == 3) {
            dy = 32;
          } else if(command == 4) {
            this.setFlipped(true);
            dx = -64;
            dy = -32;
          } else if(command == 5) {
            this.setFlipped(false);
            dx = 64;
            dy = -32;
          } else if(command == 6) {
            this.setFlipped(true);
            dx = -64;
            dy = 32;
          } else if(command == 7) {
            this.setFlipped(false);
            dx = 64;
            dy = 32;
          }

          this.moveBy(dx, dy);
          anim = 1;
        }

        this.setAnimation(anim);
      }

      this.pendingCommand = -1;
    }

  }

  private boolean canAfford(int skill) {
    return this.energy >= actionCosts[this.type][skill];
  }

  /**
   * Base power comes from attackPower[offset + attackTier]. Type 0's dash doubles it, while type
   * 1's dash knocks back (hitType 3). Combo steps add half per step and the third stuns, e.g. 40
   * at step 2 becomes 80, or 160 when boosted.
   */
  private void dealAttack() {
    int power = GameEngine.attackPower[powerOffsetByType[this.type] + this.attackTier];
    int hitType = 0;
    if(this.state == 4) {
      if(this.type == 0) {
        power <<= 1;
      } else {
        hitType = 3;
      }
    } else if(this.comboStep > 0) {
      power += power * this.comboStep / 2;
      if(this.comboStep == 2) {
        hitType = 1;
      }
    }

    if(this.type == 0 && this.isBoosted()) {
      power <<= 1;
    }

    // At attackTier 2, a connecting hit returns 1 hp to type 1 or 1 energy to type 0.
    if(GameEngine.performAttack(this, hitType, power) && this.attackTier == 2) {
      if(this.type == 1) {
        this.restoreHp(1);
      } else {
        this.restoreEnergy(1);
      }
    }

  }

  /**
   * Type 1 with nobody within 640 by 64 fires a shot instead (triggered action 0, one frame in).
   * Otherwise the combo advances only while comboTimer is open and steps remain: three for type 0,
   * two for type 1.
   */
  private void startAttack() {
    if(this.type == 1 && GameEngine.findActorInRange(this, this.x, this.y, 10, 640, 64) == null) {
      this.beginAction(7, 0, 1);
    } else {
      int[][] combos = new int[][] {{2, 8, 9}, {2, 8}};
      int step;
      if(this.comboTimer > 0 && this.comboStep + 1 < combos[this.type].length) {
        step = this.comboStep + 1;
      } else {
        step = 0;
      }

      this.comboStep = step;
      this.state = 1;
      this.attackId = 0;
      int anim = combos[this.type][this.comboStep];
      if(this.type == 1 && this.comboStep == 1) {
        int[] tierAnims = new int[] {8, 14, 15};
        anim = tierAnims[this.attackTier];
      }

      this.setAnimation(anim);
      // The attack state lasts exactly one pass of its animation.
      this.stateTimer = this.frameCount();
    }
  }

  /**
   * Type 0 armour rises from 10 to 20 at level 6 and doubles to 40 under the armour boost; type 1
   * stays at 5.
   */
  private int getArmor() {
    int defense = armorByType[this.type];
    if(this.type == 0) {
      if(this.level >= 6) {
        defense = 20;
      }

      if(this.isArmorBoosted()) {
        defense <<= 1;
      }
    }

    return defense;
  }

  /**
   * Hits are ignored in single-player mode with option 1 set, during invulnerability, or under a
   * shield. Projectiles (hitType 2) are reduced by a tenth of max energy instead of armour, e.g.
   * type 1 at level 0 takes 40 - 20 = 20.
   */
  private void applyPlayerDamage(Actor attacker, int hitType, int damage) {
    if(GameEngine.playerMode == 0 && GameEngine.hasOption(1) || this.invulnerableTimer > 0 || this.isShielded()) {
      return;
    }

    this.clearFlag(32);
    this.triggerAction = -1;

    int floor;
    int raw;
    int reduction;
    if(hitType == 2) {
      floor = 0;
      raw = damage;
      reduction = this.computeMaxEnergy() / 10;
    } else {
      floor = 0;
      raw = damage;
      reduction = this.getArmor();
    }

    int taken = GameEngine.max(floor, raw - reduction);
    this.hp = GameEngine.max(0, this.hp - taken);
    if(this.hp == 0) {
      // The player turns to face the attacker before the death animation starts.
      this.setFlipped(this.x > attacker.x);
      this.startPlayerDeath();
    } else {
      // hitType 1 knocks the player down for 24 frames; triggered action 5 clears the stun effect
      // on the last frame.
      if(hitType == 1) {
        this.setAnimation(6);
        this.state = 3;
        this.stateTimer = 24;
        this.triggerAction = 5;
        this.triggerTime = 0;
        this.addFlag(32);
      } else {
        this.setAnimation(3);
        this.state = 2;
        this.stateTimer = this.frameCount();
      }

      // Type 1 always answers the attacker through onHit. The answer carries half the damage taken
      // once auraLevel is 2, and becomes a stun when auraLevel is at least 1 and GameEngine.chance
      // passes. Even 0 damage makes an enemy react with its hurt state.
      if(this.type == 1) {
        int counterType = 0;
        int counterDamage = 0;
        if(this.auraLevel >= 1 && GameEngine.chance(GameEngine.random, 10)) {
          counterType = 1;
        }

        if(this.auraLevel == 2) {
          counterDamage = 50 * taken / 100;
        }

        attacker.onHit(this, counterType, counterDamage);
      }
    }

  }

  /**
   * A timer of frameCount - 1 (at least 1) ends the state before advanceSubFrame wraps back to
   * frame 0. Clearing flag 8 removes the player from findNearestTarget.
   */
  private void startPlayerDeath() {
    this.shadowFrame = -1;
    this.clearFlag(8);
    this.setAnimation(4);
    this.state = 15;
    this.stateTimer = GameEngine.max(1, this.frameCount() - 1);
    GameEngine.onPlayerDefeated();
  }

  public final void openComboWindow() {
    this.comboTimer = 12;
  }

  /**
   * Shot kind follows attackTier (0, 1, 3) and starts from the attack box at its altitude.
   */
  private void spawnProjectile() {
    int[] kinds = new int[] {0, 1, 3};
    Actor projectile = new Actor();
    projectile.launchFrom(this, kinds[this.attackTier], this.x + this.bounds[4], this.bounds[5], this.y + 1, this.isFlipped());
    GameEngine.add(projectile);
  }

  /**
   * Fires three ground-level kind-4 shots: one at the attack point, and two 256 behind it and 64
   * up or down in depth. The outer two are advanced one frame so their animations run out of step.
   */
  private void spawnTriple() {
    int startX = this.x + this.bounds[4];
    Actor center = new Actor();
    center.launchFrom(this, 4, startX, 0, this.y + 1, this.isFlipped());
    GameEngine.add(center);
    int backX = startX - this.facingSign() * 256;
    Actor upper = new Actor();
    upper.launchFrom(this, 4, backX, 0, this.y - 64, this.isFlipped());
    upper.nextSubFrame();
    GameEngine.add(upper);
    Actor lower = new Actor();
    lower.launchFrom(this, 4, backX, 0, this.y + 64, this.isFlipped());
    lower.nextSubFrame();
    GameEngine.add(lower);
  }

  /**
   * The beam's lifetime matches the remaining action time; updateFlying also removes it as soon as
   * the owner stops firing.
   */
  private void spawnLaser() {
    Actor beam = new Actor();
    beam.launchFrom(this, 5, this.x + this.bounds[4], this.bounds[5], this.y + 1, this.isFlipped());
    beam.setLifetime(this.stateTimer);
    beam.beamDuration = this.stateTimer;
    GameEngine.add(beam);
  }

  private boolean isFiringLaser() {
    return this.type == 1 && this.state == 3 && this.triggerAction == 4;
  }

  /**
   * The trigger fires delay frames after the start, e.g. frameCount 10 and delay 4 fire at
   * stateTimer 6. A delay of -1 defers it to the final frame.
   */
  private void beginAction(int anim, int action, int delay) {
    this.state = 3;
    this.setAnimation(anim);
    this.triggerAction = action;
    this.stateTimer = this.frameCount();
    this.triggerTime = this.stateTimer - delay;
    if(delay == -1) {
      this.triggerTime = 0;
    }

  }

  /**
   * Action codes: 0 single shot, 1 triple shot, 2 engine skill, 3 quake with 12 extra shake
   * frames, 4 laser, 5 end of knockdown effect.
   */
  private void applyTriggered() {
    if(this.triggerAction == 0) {
      this.spawnProjectile();
    } else if(this.triggerAction == 1) {
      this.spawnTriple();
    } else if(this.triggerAction == 2) {
      GameEngine.castSkill(this);
    } else if(this.triggerAction == 3) {
      GameEngine.shakeTimer += 12;
      GameEngine.castQuake(this);
    } else if(this.triggerAction == 4) {
      this.spawnLaser();
    } else if(this.triggerAction == 5) {
      this.clearFlag(32);
    }

  }

  /**
   * Energy is spent before acting. Type 1 skills are laser, dash, triple shot, engine skill and
   * shield; type 0 skills are dash, heavy strike, quake, power boost and armour boost.
   */
  private void useSkill(int skill) {
    if(this.maxSkill > -1 && this.canAfford(skill)) {
      this.spendEnergy(actionCosts[this.type][skill]);
      GameEngine.flashScreen();
      if(this.type == 1) {
        if(skill == 0) {
          this.beginAction(12, 4, 4);
        } else if(skill == 1) {
          this.state = 4;
          this.attackId = 0;
          this.setAnimation(10);
          this.stateTimer = this.frameCount();
        } else if(skill == 2) {
          this.beginAction(11, 1, 3);
        } else if(skill == 3) {
          this.beginAction(9, 2, 1);
        } else if(skill == 4) {
          this.activateShield();
        }
      } else if(skill == 0) {
        this.state = 4;
        this.attackId = 0;
        this.setAnimation(10);
        this.stateTimer = this.frameCount();
      } else if(skill == 1) {
        this.state = 1;
        this.attackId = 0;
        this.setAnimation(11);
        this.stateTimer = this.frameCount();
      } else if(skill == 2) {
        this.beginAction(12, 3, 5);
      } else if(skill == 3) {
        this.activateBoost();
      } else if(skill == 4) {
        this.activateArmorBoost();
      }
    }

  }

  /**
   * Numbers skills across both types, e.g. type 1 skill 2 is 7; -1 before any skill is unlocked.
   */
  public final int getSkillId() {
    return this.maxSkill == -1?-1:this.selectedSkill + 5 * this.type;
  }

  public final boolean canGuard() {
    return this.type == 0 && this.guardLevel > -1;
  }

  /**
   * Guard start plays once, then updatePlayer switches to holdGuard when its timer runs out.
   */
  private void startGuard() {
    if(!this.isGuarding()) {
      this.state = 5;
      this.setAnimation(5);
      this.stateTimer = this.frameCount();
    }

  }

  private void holdGuard() {
    this.state = 6;
    this.setAnimation(13);
  }

  public final boolean isGuarding() {
    return this.state == 6 || this.state == 5;
  }

  /**
   * True only while guarding and facing the opposite way from other, i.e. the two face each other.
   */
  public final boolean isGuardingAgainst(Actor other) {
    return this.isGuarding()?this.facingSign() != other.facingSign():false;
  }

  private boolean isBoosted() {
    return this.boostTimer > 0;
  }

  /**
   * These visibility checks blink during the last 12 frames, showing only odd timer values.
   */
  public final boolean isBoostVisible() {
    return this.isBoosted() && (this.boostTimer >= 12 || this.boostTimer % 2 != 0);
  }

  private void activateBoost() {
    this.boostTimer = 180;
  }

  private boolean isArmorBoosted() {
    return this.armorBoostTimer > 0;
  }

  public final boolean isArmorBoostVisible() {
    return this.isArmorBoosted() && (this.armorBoostTimer >= 12 || this.armorBoostTimer % 2 != 0);
  }

  private void activateArmorBoost() {
    this.armorBoostTimer = 240;
  }

  private boolean isShielded() {
    return this.shieldTimer > 0;
  }

  public final boolean isShieldVisible() {
    return this.isShielded() && (this.shieldTimer >= 12 || this.shieldTimer % 2 != 0);
  }

  private void activateShield() {
    this.shieldTimer = 120;
  }

  /**
   * Kinds 30 and above are the flag-128 form of kind - 30, e.g. 43 becomes kind 13 with 1000 hp. x
   * is offset by screenOffset*768. Kind 15 can revive once (flag 512). The enemy starts facing
   * left and picks its first behaviour immediately.
   */
  public final void initEnemy(int enemyKind, int baseX, int screenOffset, int py, boolean dormant) {
    this.flags = 0;
    this.category = 2;
    if(enemyKind >= 30) {
      enemyKind -= 30;
      this.addFlag(128);
    }

    this.kind = enemyKind;
    this.setSpriteSet(121 + enemyKind);
    this.setAnimSet(83 + enemyKind);
    this.shadowFrame = 0;
    this.setPosition(baseX + screenOffset * 3 * 256, py);
    this.hp = this.getMaxHp();
    this.setFlipped(true);
    this.addFlag(8);
    this.setFlag(256, dormant);
    if(enemyKind == 15) {
      this.addFlag(512);
    }

    this.shadowOverride = -1;
    this.decideMove();
  }

  /**
   * Flag 2048 makes applyDamage ignore hits until pending action 4 clears it on the animation's
   * last frame.
   */
  private void startEmerging() {
    this.addFlag(2048);
    this.startTimedAction(0, 4, -1);
  }

  public final int getMaxHp() {
    int maxHp = hpByKind[this.kind];
    if(this.hasFlag(128)) {
      // 512/256 doubles the value, e.g. 200 becomes 400.
      maxHp = maxHp * 512 >> 8;
    }

    return maxHp;
  }

  public final int getPortrait() {
    return portraitByKind[this.kind];
  }

  public final void spawnEnemy(int enemyKind, int px, int py) {
    this.initEnemy(enemyKind, px, 0, py, true);
  }

  /**
   * Called when the hurt state ends. A target in reach and on the same row gets a counter-attack:
   * always from flag-128 enemies, otherwise only when GameEngine.chance passes.
   */
  private void seekAndAttack() {
    Actor target = this.findNearestTarget();
    if(target != null && GameEngine.distance(this.y, target.y) < 64 && GameEngine.isBetween(target.x, this.x, this.x + this.facingSign() * this.getReachValue())) {
      if(!this.hasFlag(128) && !GameEngine.chance(GameEngine.random, 30)) {
        this.startIdle();
      } else {
        this.startWindup();
      }
    } else {
      this.startIdle();
    }

  }

  /**
   * A fading enemy (state 5) only counts down to removal. Otherwise the special cooldown ticks,
   * the animation advances unless hidden (flag 1024), and the current state's timer drives the
   * next transition.
   */
  private void updateEnemyState() {
    if(this.enemyState == 5) {
      --this.enemyTimer;
      if(this.enemyTimer == 0) {
        GameEngine.remove(this);
      }

    } else {
      if(this.specialCooldown > 0) {
        --this.specialCooldown;
      }

      if(!this.hasFlag(1024)) {
        this.advanceSubFrame();
      }

      if(this.enemyState == 3) {
        --this.enemyTimer;
        if(this.enemyTimer == 0) {
          this.seekAndAttack();
        }
      } else if(this.enemyState == 13) {
        // Knockback slides 38 per frame opposite the facing direction, and applyDamage has just
        // turned the enemy toward its attacker.
        this.walk(-38 * this.facingSign(), 0);
        --this.enemyTimer;
        if(this.enemyTimer == 0) {
          this.startStun();
        }
      } else if(this.enemyState == 2) {
        this.dealEnemyAttack();
        --this.enemyTimer;
        if(this.enemyTimer == 0) {
          this.decideMove();
        }
      } else if(this.enemyState == 4) {
        --this.enemyTimer;
        if(this.enemyTimer == 0) {
          this.endEnemyDeath();
        }
      } else if(this.enemyState == 0) {
        --this.enemyTimer;
        if(this.enemyTimer == 0) {
          this.decideMove();
        }
      } else if(this.enemyState == 7) {
        --this.enemyTimer;
        if(this.enemyTimer == 0) {
          this.startStrike();
        }
      } else if(this.enemyState == 6) {
        --this.enemyTimer;
        if(this.enemyTimer == 0) {
          this.clearFlag(32);
          this.decideMove();
        }
      } else if(this.enemyState == 8) {
        --this.enemyTimer;
        if(this.enemyTimer == 0) {
          this.respawn();
        }
      } else if(this.enemyState == 9) {
        --this.enemyTimer;
        if(this.enemyTimer <= 0) {
          this.startHiding();
        }
      } else if(this.enemyState == 10) {
        --this.enemyTimer;
        if(this.enemyTimer <= 0) {
          this.decideMove();
        }
      } else if(this.enemyState == 12) {
        --this.enemyTimer;
        if(this.enemyTimer <= 0) {
          this.startJump();
        }
      } else if(this.enemyState == 11) {
        --this.enemyTimer;
        if(this.enemyTimer == this.enemyTriggerTime) {
          this.runPendingAction();
        }

        if(this.enemyTimer == 0) {
          this.startIdle();
        }
      } else {
        this.decideMove();
      }

    }
  }

  /**
   * Flag-128 enemies hit at 358/256 of base, e.g. 50 becomes 69. Kind 5 turns a hit into a stun
   * whenever GameEngine.chance passes.
   */
  private void dealEnemyAttack() {
    int power = GameEngine.attackPower[weaponByKind[this.kind]];
    if(this.hasFlag(128)) {
      power = power * 358 >> 8;
    }

    int hitType;
    if(this.kind == 5 && GameEngine.chance(GameEngine.random, 10)) {
      hitType = 1;
    } else {
      hitType = 0;
    }

    GameEngine.performAttack(this, hitType, power);
  }

  private int getReward() {
    int score = rewardByKind[this.kind];
    if(this.hasFlag(128)) {
      score = score * 512 >> 8;
    }

    return score;
  }

  /**
   * Emerging enemies ignore hits. Any hit wakes a dormant enemy, ends a stun effect and turns the
   * enemy toward the attacker. The reaction follows hitType even when the damage after reduction
   * is 0.
   */
  private void applyDamage(Actor attacker, int hitType, int damage) {
    if(!this.hasFlag(2048)) {
      this.clearFlag(32);
      this.clearFlag(256);
      this.setFlipped(this.x > attacker.x);

      int floor;
      int raw;
      int reduction;
      if(hitType == 2) {
        floor = 0;
        raw = damage;
        // For example, projectile 40 against kind 15 gives 40 - 300/10 = 10.
        reduction = shotArmorByKind[this.kind] / 10;
      } else {
        floor = 0;
        raw = damage;
        reduction = armorByKind[this.kind];
      }

      int taken = GameEngine.max(floor, raw - reduction);
      this.hp = GameEngine.max(0, this.hp - taken);
      if(this.hp == 0) {
        this.startEnemyDeath();
        // The killer receives the reward, which a player-owned projectile forwards to its owner.
        attacker.collectReward(this.getReward());
      } else if(hitType == 1) {
        // Flag-128 enemies cannot be stunned and only flinch.
        if(this.hasFlag(128)) {
          this.startHurt();
        } else {
          this.startStun();
        }
      } else if(hitType == 3) {
        this.startKnockback();
      } else {
        this.startHurt();
      }

    }
  }

  private void startHurt() {
    this.setAnimation(3);
    this.enemyState = 3;
    this.enemyTimer = this.frameCount();
  }

  /**
   * After its revival animation, kind 15 continues as kind 2, with that kind's sprites and full
   * hp.
   */
  private void respawn() {
    if(this.kind == 15) {
      this.kind = 2;
    }

    this.setSpriteSet(121 + this.kind);
    this.setAnimSet(83 + this.kind);
    this.hp = this.getMaxHp();
    this.decideMove();
  }

  /**
   * The first death of a flag-512 enemy plays the death animation and then revives (state 8); the
   * flag is cleared, so the next death is final. A final death hides the shadow, clears presence,
   * reports required enemies, may drop an item (normal enemies only), and reports flag-128
   * defeats.
   */
  private void startEnemyDeath() {
    if(this.hasFlag(512)) {
      this.clearFlag(4);
      this.setAnimation(4);
      this.enemyTimer = this.frameCount();
      this.enemyState = 8;
      this.clearFlag(512);
    } else {
      this.shadowFrame = -1;
      this.clearFlag(4);
      this.setAnimation(4);
      this.enemyTimer = GameEngine.max(1, this.frameCount() - 1);
      this.enemyState = 4;
      this.clearFlag(8);
      if(this.hasFlag(64)) {
        this.clearFlag(64);
        GameEngine.onRequiredEnemyDefeated();
      }

      if(!this.hasFlag(128) && GameEngine.rollDrop(GameEngine.random)) {
        Actor drop = new Actor();
        drop.initItem(GameEngine.randomInt(GameEngine.random, 0, 6), this.x, this.y + 1);
        GameEngine.add(drop);
      }

      if(this.hasFlag(128)) {
        GameEngine.flashScreen();
        GameEngine.onBossDefeated();
      }
    }

  }

  /**
   * Clears the engine's focus pointer so it never refers to a dying actor. Kind 20 leaves at once,
   * and others linger 24 frames in state 5.
   */
  private void endEnemyDeath() {
    if(GameEngine.focusedEnemy == this) {
      GameEngine.focusedEnemy = null;
    }

    if(this.kind == 20) {
      GameEngine.remove(this);
    } else {
      this.enemyState = 5;
      this.enemyTimer = 24;
    }

  }

  /**
   * Players without flag 8 are skipped. When two players stand on opposite sides, the one in front
   * of the enemy wins; otherwise the nearer by |dx| + |dy| wins, with ties going to the second
   * player.
   */
  private Actor findNearestTarget() {
    Actor first = GameEngine.players[0];
    boolean firstGone = !first.hasFlag(8);
    if(GameEngine.playerMode == 0) {
      return !firstGone?first:null;
    } else {
      Actor second = GameEngine.players[1];
      boolean secondGone = !second.hasFlag(8);
      if(firstGone && secondGone) {
        return null;
      } else if(firstGone) {
        return second;
      } else if(secondGone) {
        return first;
      } else {
        int dx1 = this.x - first.x;
        int dy1 = this.y - first.y;
        int dx2 = this.x - second.x;
        int dy2 = this.y - second.y;
        if(dx1 < 0 && dx2 > 0 || dx1 > 0 && dx2 < 0) {
          return (this.isFlipped()?dx1 > 0:dx1 < 0)?first:second;
        } else {
          return Math.abs(dx1) + Math.abs(dy1) < Math.abs(dx2) + Math.abs(dy2)?first:second;
        }
      }
    }
  }

  /**
   * Passes mask 25 to findActorAt when the destination lies strictly inside the view and 1
   * otherwise. The same ahead-only blocking as moveBy applies, but x may go half the width beyond
   * the view so enemies can walk in from off-screen.
   */
  private void walk(int dx, int dy) {
    int mask;
    if(this.x + dx > GameEngine.viewLeft() && this.x + dx < GameEngine.viewRight()) {
      mask = 25;
    } else {
      mask = 1;
    }

    Actor blocker = GameEngine.findActorAt(this, this.x + dx, this.y + dy, mask);
    if(dx != 0 && blocker != null && (dx > 0?blocker.x > this.x:blocker.x < this.x)) {
      dx = 0;
    }

    if(dy != 0 && blocker != null && (dy > 0?blocker.y > this.y:blocker.y < this.y)) {
      dy = 0;
    }

    this.x = GameEngine.clamp(this.x + dx, GameEngine.viewLeft() - this.width / 2, GameEngine.viewRight() + this.width / 2);
    this.y = GameEngine.clamp(this.y + dy, GameEngine.minY, GameEngine.maxY);
  }

  /**
   * Plays the run animation forward; once it ends, the enemy hides.
   */
  private void startVanish() {
    this.enemyState = 9;
    this.setAnimation(1);
    this.enemyTimer = this.frameCount();
    this.clearFlag(4);
  }

  /**
   * Reappears behind the target by two thirds of its reach, e.g. 2*512/3 = 341, and faces it. The
   * run animation plays backwards from its last frame (flag 4 plus prevSubFrame). Without a
   * target, only x moves, to the view centre.
   */
  private void startJump() {
    this.enemyState = 10;
    this.setAnimation(1);
    this.prevSubFrame();
    this.enemyTimer = this.frameCount();
    this.addFlag(4);
    this.clearFlag(1024);
    Actor target = this.findNearestTarget();
    if(target != null) {
      this.x = target.x - (target.facingSign() << 1) * this.getReachValue() / 3;
      this.y = target.y;
      this.setFlipped(this.x > target.x);
    } else {
      this.x = (GameEngine.viewLeft() + GameEngine.viewRight()) / 2;
    }

  }

  /**
   * Hidden for 24 frames: drawEnemy skips it and its animation is frozen.
   */
  private void startHiding() {
    this.enemyState = 12;
    this.enemyTimer = 24;
    this.addFlag(1024);
  }

  private int getReachValue() {
    return weaponByKind[this.kind] == 8?384:512;
  }

  /**
   * The main enemy decision. A dormant enemy stays idle until a target comes within 1024
   * horizontally. Kind 20 strikes or vanishes. Kinds 2 and 7 keep range and shoot. The rest close
   * in and strike, with kind 18 also casting a special.
   */
  private void decideMove() {
    Actor target = this.findNearestTarget();
    if(target == null) {
      this.startIdle();
    } else {
      if(this.hasFlag(256)) {
        if(GameEngine.distance(this.x, target.x) >= 1024) {
          this.startIdle();
          return;
        }

        this.clearFlag(256);
      }

      boolean groundShooter = this.kind == 7;
      if(this.kind == 20) {
        if(GameEngine.distance(this.y, target.y) < 64 && GameEngine.isBetween(target.x, this.x, this.x + this.facingSign() * this.getReachValue())) {
          this.startWindup();
        } else {
          this.startTimedAction(0, 3, -1);
        }

      } else if(groundShooter || this.kind == 2) {
        this.setFlipped(this.x > target.x);
        if(GameEngine.distance(this.y, target.y) < 64) {
          if(GameEngine.isBetween(target.x, this.x, this.x + this.facingSign() * this.getReachValue())) {
            this.startWindup();
            return;
          }

          // Ranged kinds shoot only while on screen and off cooldown: kind 7 fires a ground shot,
          // kind 2 a shockwave, each 2 frames into animation 7, with an 84-frame cooldown.
          if(this.x < GameEngine.viewRight() && this.x > GameEngine.viewLeft() && this.specialCooldown == 0) {
            this.specialCooldown = 84;
            this.startTimedAction(7, groundShooter?1:0, 2);
            return;
          }
        }

        // enemyTimer is counted down here on each call. startRun and startIdle both set it to 12,
        // so a new heading is chosen on the 13th call.
        if(--this.enemyTimer < 0) {
          boolean moving = false;
          this.velocityY = 0;
          this.velocityX = 0;
          // Ranged kinds walk back onto the screen horizontally and line up with the target in
          // depth.
          if(this.x > GameEngine.viewRight()) {
            this.velocityX = -38;
            moving = true;
          } else if(this.x < GameEngine.viewLeft()) {
            this.velocityX = 38;
            moving = true;
          }

          if(this.y > target.y) {
            this.velocityY = -19;
            moving = true;
          } else if(this.y < target.y) {
            this.velocityY = 19;
            moving = true;
          }

          if(moving) {
            this.startRun();
          } else {
            this.startIdle();
          }
        }

        this.walk(this.velocityX, this.velocityY);
      } else {
        this.setFlipped(this.x > target.x);
        if(GameEngine.distance(this.y, target.y) < 64 && GameEngine.isBetween(target.x, this.x, this.x + this.facingSign() * this.getReachValue())) {
          this.startWindup();
          return;
        }

        if(this.kind == 18 && this.x < GameEngine.viewRight() && this.x > GameEngine.viewLeft() && this.specialCooldown == 0) {
          this.specialCooldown = 96;
          this.startTimedAction(7, 2, 2);
          return;
        }

        if(this.enemyState == 1) {
          // While running, the animation plays backwards when the enemy moves against its facing
          // direction, i.e. when retreating.
          this.setFlag(4, this.isFlipped()?this.velocityX > 0:this.velocityX < 0);
        }

        if(--this.enemyTimer < 0) {
          boolean moving = false;
          this.velocityY = 0;
          this.velocityX = 0;
          int roll = GameEngine.randomInt(GameEngine.random, 0, 7);
          // A near target (within a third of the view width) makes rolls 6 and up retreat at 19
          // and rolls 4-5 stand still horizontally; other rolls, or a far target, advance at 38.
          if(roll >= 4 && GameEngine.distance(this.x, target.x) <= GameEngine.viewWidth / 3) {
            if(roll > 5) {
              this.velocityX = -this.facingSign() * 38 / 2;
              moving = true;
            }
          } else {
            this.velocityX = this.facingSign() * 38;
            moving = true;
          }

          int verticalRoll = GameEngine.randomInt(GameEngine.random, 0, 7);
          // Beyond a quarter of the depth band the vertical roll is forced toward the target;
          // otherwise rolls below 3 move up and rolls above 5 move down.
          if(GameEngine.distance(this.y, target.y) > (GameEngine.maxY - GameEngine.minY) / 4) {
            verticalRoll = this.y < target.y?6:1;
          }

          if(verticalRoll < 3) {
            this.velocityY = -19;
            moving = true;
          } else if(verticalRoll > 5) {
            this.velocityY = 19;
            moving = true;
          }

          if(moving) {
            this.startRun();
          } else {
            this.startIdle();
          }
        }

        this.walk(this.velocityX, this.velocityY);
      }
    }
  }

  private void startRun() {
    this.setAnimation(1);
    this.enemyState = 1;
    this.enemyTimer = 12;
  }

  /**
   * Same timing rule as beginAction: pendingAction runs delay frames after the start, or on the
   * last frame when delay is -1.
   */
  private void startTimedAction(int anim, int action, int delay) {
    this.enemyState = 11;
    this.setAnimation(anim);
    this.pendingAction = action;
    this.enemyTimer = this.frameCount();
    if(delay == -1) {
      this.enemyTriggerTime = 0;
    } else {
      this.enemyTriggerTime = this.enemyTimer - delay;
    }

  }

  private void runPendingAction() {
    if(this.pendingAction == 0) {
      this.spawnShockwave();
    } else if(this.pendingAction == 1) {
      this.spawnGroundShot();
    } else if(this.pendingAction == 2) {
      GameEngine.castEnemySkill(this);
    } else if(this.pendingAction == 3) {
      this.startVanish();
    } else if(this.pendingAction == 4) {
      this.clearFlag(2048);
    }

    this.pendingAction = -1;
  }

  private void spawnShockwave() {
    Actor shot = new Actor();
    shot.launchFrom(this, 0, this.x + this.bounds[4], this.bounds[5], this.y + 1, this.isFlipped());
    GameEngine.add(shot);
  }

  private void spawnGroundShot() {
    Actor shot = new Actor();
    shot.launchFrom(this, 4, this.x + this.bounds[4], 0, this.y + 1, this.isFlipped());
    GameEngine.add(shot);
  }

  private void startIdle() {
    this.clearFlag(4);
    this.setAnimation(0);
    this.enemyState = 0;
    this.enemyTimer = 12;
  }

  /**
   * Stunned for 72 frames with the effect shown; state 6 clears flag 32 when the stun ends.
   */
  private void startStun() {
    this.clearFlag(4);
    this.setAnimation(6);
    this.enemyState = 6;
    this.enemyTimer = 72;
    this.addFlag(32);
  }

  /**
   * A 6-frame pause in the idle pose before startStrike, giving the target a window to react.
   */
  private void startWindup() {
    this.clearFlag(4);
    this.setAnimation(0);
    this.enemyState = 7;
    this.enemyTimer = 6;
  }

  private void startStrike() {
    this.clearFlag(4);
    this.setAnimation(2);
    this.enemyState = 2;
    this.enemyTimer = this.frameCount();
    this.attackId = 0;
  }

  private void startKnockback() {
    this.clearFlag(4);
    this.setAnimation(3);
    this.enemyState = 13;
    this.enemyTimer = this.frameCount();
  }

  /**
   * Hidden enemies are not drawn. A pending shadowOverride applies to this draw only.
   */
  private void drawEnemy(Graphics graphics) {
    if(!this.hasFlag(1024)) {
      this.drawSprite(graphics, this.shadowOverride);
      this.shadowOverride = -1;
      this.drawEffect(graphics, this.enemyTimer);
    }

  }

  /**
   * Items vanish after 120 frames unless picked up.
   */
  public final void initItem(int kindIndex, int px, int py) {
    this.category = 4;
    this.itemKind = kindIndex;
    this.itemLifetime = 120;
    this.setPosition(px, py);
    this.addFlag(8);
  }

  private int getPoints() {
    return pointsByKind[this.itemKind];
  }

  private void updateLife() {
    --this.itemLifetime;
    if(this.itemLifetime == 0) {
      GameEngine.remove(this);
    }

  }

  /**
   * The last 12 frames blink, showing only odd lifetimes. The icon frame is itemKind,
   * bottom-centred on the ground point plus its offset.
   */
  private void drawItem(Graphics graphics) {
    if(this.itemLifetime >= 12 || this.itemLifetime % 2 != 0) {
      int icons;
      GameEngine.drawFrameAt(icons = GameEngine.image(70), graphics, this.itemKind, GameEngine.screenX(this.x) - GameEngine.imageWidth(icons) / 2, GameEngine.screenY(this.y) + itemDrawOffsets[this.itemKind] - GameEngine.imageHeight(icons));
    }
  }

  /**
   * One hp, but applyBreakableDamage ignores the first 25 points of each hit.
   */
  public final void initBreakable(int variant, int px, int py) {
    this.category = 8;
    this.setSpriteImage(145 + variant);
    this.setAnimSet(107 + variant);
    this.setPosition(px, py);
    this.addFlag(8);
    this.shadowFrame = -1;
    this.hp = 1;
  }

  private void updateExplosion() {
    if(this.breakState == 1) {
      this.nextSubFrame();
      --this.breakTimer;
      if(this.breakTimer == 0) {
        GameEngine.remove(this);
      }

    }
  }

  /**
   * For example, a hit of 30 leaves 5 and breaks it, while hits of 25 or less do nothing.
   */
  private void applyBreakableDamage(int damage) {
    int taken = GameEngine.max(0, damage - 25);
    this.hp = GameEngine.max(this.hp - taken, 0);
    if(this.hp == 0) {
      this.explodeNow();
    }

  }

  /**
   * The break animation runs for frameCount - 1 frames before removal. The breakable then either
   * drops a random item or releases a kind-1 enemy that starts in its emerging state.
   */
  private void explodeNow() {
    this.breakState = 1;
    this.setAnimation(1);
    this.breakTimer = GameEngine.max(1, this.frameCount() - 1);
    this.clearFlag(8);
    if(GameEngine.rollDrop(GameEngine.random)) {
      Actor drop = new Actor();
      drop.initItem(GameEngine.randomInt(GameEngine.random, 0, 6), this.x, this.y + 1);
      GameEngine.add(drop);
    } else {
      Actor enemy = new Actor();
      enemy.spawnEnemy(1, this.x, this.y + 1);
      enemy.startEmerging();
      GameEngine.add(enemy);
    }

  }

  /**
   * Only prop kind 3 animates: it gets animation set 117 and the sign-bit flag that updateProp and
   * drawProp check. Other props draw frame 0 of image 75 + propKind.
   */
  public final void initProp(int propKind, int px, int py) {
    this.flags = 0;
    this.category = 16;
    this.propKind = propKind;
    this.setSpriteImage(75 + propKind);
    if(propKind == 3) {
      this.setAnimSet(117);
      this.addFlag(Integer.MIN_VALUE);
    }

    this.addFlag(8);
    this.setPosition(px, py);
  }

  private void drawProp(Graphics graphics) {
    int frameIndex = 0;
    if(this.hasFlag(Integer.MIN_VALUE)) {
      frameIndex = GameEngine.frameId(GameEngine.animationSet(this.animSet), this.animation, this.frame);
    }

    GameEngine.drawFrame(GameEngine.image(this.spriteId), graphics, frameIndex, GameEngine.screenX(this.x), GameEngine.screenY(this.y) + propDrawOffsets[this.propKind], 33);
  }

  private void updateProp() {
    if(this.hasFlag(Integer.MIN_VALUE)) {
      this.nextSubFrame();
    }

  }

  /**
   * Shots from a player become category 32, and all others (including a null source) become 64.
   * Kind 5 is a beam with no sprite, spanning from px to the view edge. Kind 2 stands still for 36
   * frames. Other kinds fly at 170 per frame and are removed on their first strike.
   */
  public final void launchFrom(Actor source, int shotKind, int px, int shotAltitude, int py, boolean flipped) {
    int shotCategory;
    if(source != null && source.category == 1) {
      shotCategory = 32;
    } else {
      shotCategory = 64;
    }

    this.category = shotCategory;
    this.projectileKind = shotKind;
    this.owner = source;
    this.attackId = 0;
    if(shotKind == 5) {
      this.setFlipped(flipped);
      int[] box;
      int slot;
      int value;
      if(flipped) {
        // When flipped, the box starts width units left of px so it reaches the left view edge;
        // otherwise it runs right to the right edge.
        this.width = px - GameEngine.viewLeft();
        box = this.bounds;
        slot = 4;
        value = -this.width;
      } else {
        this.width = GameEngine.viewRight() - px;
        box = this.bounds;
        slot = 4;
        value = 0;
      }

      box[slot] = value;
      // For a beam, the altitude argument becomes its height and the beam itself sits on the
      // ground.
      this.height = shotAltitude;
      shotAltitude = 0;
      this.shadowFrame = -1;
      this.bounds[6] = this.width;
      this.bounds[7] = this.height;
      this.bounds[5] = this.height;
    } else {
      this.setSpriteSet(147 + shotKind);
      this.setAnimSet(109 + shotKind);
      this.setFlipped(flipped);
      if(shotKind != 2) {
        this.projectileSpeed = this.facingSign() * 170;
        this.shadowFrame = 1;
        this.addFlag(Integer.MIN_VALUE);
        if(shotKind != 4) {
          // Non-ground shots are lowered by half their height so they are centred on the given
          // altitude; kind 4 stays on the ground.
          shotAltitude -= this.height / 2;
        }
      } else {
        this.setLifetime(36);
      }

      // Starts two steps behind the spawn point, e.g. 340 back when facing right; kind 2 has speed
      // 0 and stays put.
      px -= 2 * this.projectileSpeed;
    }

    this.altitude = shotAltitude;
    this.setPosition(px, py);
    this.addFlag(8);
  }

  /**
   * Flag 2^30 makes updateFlying count lifetime down and limits hits to every fourth frame.
   */
  private void setLifetime(int frames) {
    this.lifetime = frames;
    this.addFlag(1073741824);
  }

  private void forwardReward(int amount) {
    if(this.owner != null) {
      GameEngine.addScore(this.owner, amount);
    }

  }

  /**
   * Moves and animates every kind except the beam, attacks with hitType 2, then removes the shot
   * when a beam's owner stops firing or a timed shot's lifetime reaches 0.
   */
  private void updateFlying() {
    if(this.projectileKind != 5) {
      this.x += this.projectileSpeed;
      this.nextSubFrame();
    }

    // Projectiles with a lifetime only hit every fourth frame.
    if(!this.hasFlag(1073741824) || this.lifetime % 4 == 0) {
      GameEngine.performAttack(this, 2, projectileDamage[this.projectileKind]);
    }

    // The lifetime decrement sits inside the condition and runs only for timed shots that were not
    // already removed by the beam test.
    if(this.projectileKind == 5 && !this.owner.isFiringLaser() || this.hasFlag(1073741824) && --this.lifetime == 0) {
      GameEngine.remove(this);
    }

  }

  /**
   * Single-hit shots (sign-bit flag) are removed on contact. Other shots reset attackId instead,
   * and a beam touching an enemy heals its owner 3 hp.
   */
  public final void onStrike(Actor struck) {
    if(this.hasFlag(Integer.MIN_VALUE)) {
      GameEngine.remove(this);
      return;
    }

    this.attackId = 0;
    if(this.projectileKind == 5 && struck.category == 2) {
      this.owner.restoreHp(3);
    }

  }

  private void drawFlying(Graphics graphics) {
    if(this.projectileKind == 5) {
      // Progress runs from 0 to 256 as the beam's lifetime drains, e.g. 5 of 20 frames left gives
      // 256 - 64 = 192.
      drawSpeedLines(graphics, GameEngine.screenX(this.x), GameEngine.screenY(this.y - this.altitude - this.height), GameEngine.screenX(this.width), GameEngine.screenY(this.height), 256 - this.lifetime * 256 / this.beamDuration, this.isFlipped());
    } else {
      this.drawBody(graphics);
    }

  }

  // Draws the streaks of a beam projectile.
  private static void drawSpeedLines(Graphics graphics, int originX, int originY, int length, int spread, int progress, boolean flipped) {
    int line = 20;

    while(--line >= 0) {
      int speed = 3 + line % 3;
      int offset = line / 5 * 15;
      int row = line * 7 % spread;
      // The streak's distance shrinks from length + offset as progress rises, clamped to
      // 0..length; it is drawn only while strictly between those ends.
      int reach = GameEngine.clamp(length + offset - speed * ((length + offset) / 3 * progress / 256), 0, length);
      int tail = (length - reach) / 8;
      int startX = flipped?originX - reach:originX + reach;
      int endX = flipped?originX - reach - tail:originX + reach + tail;
      int startY = originY + reach * row / length - reach / 16;
      int endY = originY + (reach + tail) * row / length - reach / 16;
      if(reach > 0 && reach < length) {
        // The colour moves between the two packed RGB values in proportion to the streak index.
        graphics.setColor(GameEngine.blendColor(10035950, 14522879, line * 256 / 20));
        graphics.drawLine(startX, startY, endX, endY);
      }
    }
  }
}
