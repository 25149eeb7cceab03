/*
 * Runs the whole game screen: boot-time asset loading behind splash images, the menu and
 * name-entry screens, and the in-level simulation and drawing. update() is a state machine on
 * screenState. States 99–104 load resources one step per frame, 105 hands input to the menu, and
 * the other states run 100 ms logic ticks that move items, platforms, the hero, shots, enemies and
 * the boss; render() then paints the layers in a fixed order. Maps are 28 columns by 18 rows of
 * 22×14 pixel tiles (616×252 pixels), and most positions are fixed point with 8 fractional bits.
 * Almost all state lives in fields shared by these methods and read by Enemy, Actor and the
 * MIDlet, so loadNextAsset must allocate every pool before startLevel or startStage, and
 * loadLevelData must run before loadRoom.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener so that both the name-entry form and the commands on this screen
 * arrive in commandAction.
 */
public final class GameState extends ResourceLoader implements CommandListener {
    /**
     * Starts false and is set by asset step 1 only if more than 500 ms have passed since loading
     * began; drawLoadBar draws nothing until then.
     */
    public static boolean showLoadBar = false;
    /**
     * Screen size in pixels, copied in onSizeChanged; the culling tests in every draw method
     * compare world positions plus scroll against these.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * One small-font line above the bottom edge; the menu uses it as the lowest y for list rows
     * and soft keys.
     */
    public static int bottomY;
    public static int centerX;
    /**
     * Set when state 104 finishes the boot sequence; enterMenu uses it to choose between showing
     * the menu and restarting the loader at state 99.
     */
    public static boolean gameStarted;
    public static Image splashImage;
    /**
     * Milliseconds since the previous frame, copied from the superclass at the start of every
     * update; all timers here add or subtract it.
     */
    public static int frameDelta;
    /**
     * Accumulates frame time; game logic and key handling run once each time it passes 100 ms.
     */
    public static int tickTimer;
    /**
     * Action code produced by readKeyBits from the held keys, 0 when no key is down;
     * dispatchPendingAction routes it to the menu or to handleInput.
     */
    public static int pendingAction;
    /**
     * Up to two action codes for keys released this frame, filled by readKeyActions in order; 0
     * means empty.
     */
    public static int keyAction1;
    public static int keyAction2;
    /**
     * Milliseconds a splash image stays up; it restarts at 2000 for each splash, and a key press
     * sets it to 0.
     */
    public static int loadDelay;
    /**
     * Index of the next loadNextAsset step; cases run from 0 to 15 and the value rises past 16
     * before loading counts as done.
     */
    public static int loadStep;
    /**
     * System face, plain style, small size; used for the HUD, messages, soft keys and unselected
     * menu rows.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = smallFont.getHeight();
    public static boolean godMode = false;
    public static boolean cheatEnabled = false;
    /**
     * While positive, menu ticks skip reading keys and subtract 100 per tick instead, so input is
     * ignored for that many milliseconds.
     */
    public static int pauseTimer = 0;
    public RatchetMIDlet midlet;
    /**
     * Set on every menu tick. In gameplay states it forces the next update to run a tick at once
     * and makes render skip the game layers until that tick clears it.
     */
    public static boolean redrawFlag = false;
    /**
     * Drives update() and render(): 99–104 are loading steps, 105 is the menu, and any other value
     * is a gameplay screen where 0 means live play with timers running.
     */
    public static int screenState;
    /**
     * Requests a HUD repaint; render draws the top bar only when this is set and clears it
     * afterwards.
     */
    public static boolean needRedraw;
    /**
     * Camera offset in pixels, added to world coordinates to get screen coordinates; updateCamera
     * keeps both values at or below 0.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * While true, updateCamera centres on cameraTargetX instead of leading the hero; set by a wall
     * turn in handleInput.
     */
    public static boolean cameraLocked = false;
    /**
     * When true the camera drops its extra 28 px downward bias; set while the grapple exit timer
     * is running.
     */
    public static boolean showTarget = false;
    public static boolean hasInteraction = false;
    public static int interactIndex;
    public static int cameraTargetX = 0;
    /**
     * Height of the HUD strip; asset step 12 raises it to the font height if the font is taller.
     */
    public static int topBarHeight = 20;
    /**
     * Initialised once at class load while topBarHeight is still 20, so later growth of
     * topBarHeight does not change this value.
     */
    public static final int bottomBarHeight = topBarHeight;
    /**
     * Set to 8 by asset step 10 and used as the height of dropped items and of the grapple hook
     * drawing.
     */
    public int itemHeight;
    public Random random;
    /**
     * Index of the loaded room; startLevel, startStage and restartLevel pass it to loadRoom and
     * use it as the unitCounts slot.
     */
    public static int currentRoom = -1;
    /**
     * Level number being played; 12 selects the boss code paths in update, render, meleeAttack and
     * restartLevel.
     */
    public static int levelId = 1;
    /**
     * 114 is the normal menu list; 115 opens the name dialog, and 116, 117 and 118 select the
     * fixed screens drawn by drawMenu.
     */
    public static int menuState = 114;
    /**
     * Respawn tile and the camera scroll used with it; set from the start marker in loadRoom and
     * moved by checkpoint tiles in checkTiles.
     */
    public int startCol;
    public int startRow;
    public int startX;
    public int startY;
    public int startRoom = 0;
    /**
     * Fixed pool of maxUnits enemies; a type of -1 marks a free slot.
     */
    public Enemy[] units;
    /**
     * Fixed pools of ten shots each; a state of -1 marks a free slot, and spawn methods take the
     * highest free index.
     */
    public Actor[] playerShots;
    public Actor[] enemyShots;
    public static Image hudImage;
    public static ImageSprite[] spriteSheet;
    public static ImageSprite[] tileImages;
    public static Image portraitImage;
    public static ImageSprite[][] enemySprites;
    public static ImageSprite[] coinSprites;
    public static ImageSprite[] shotSprites;
    public static ImageSprite[] armSprites;
    public static int itemWidth;
    public static int heroHeight;
    public static int score;
    /**
     * Refund per weapon slot written by computeRefund and shown in the shop screen for owned
     * weapons.
     */
    public static int[] ammoRefund;
    /**
     * Size of the units pool; every unit loop runs from maxUnits - 1 down to 0.
     */
    public static int maxUnits = 5;
    /**
     * Up to four rails. Endpoints are tile centres in pixels, lineSlope is the y difference
     * shifted left 8, and lineIntercept is the y at x 0 in 1/256 px; lineX1 of -1 marks an unused
     * rail.
     */
    public int[] lineX1;
    public int[] lineY1;
    public int[] lineX2;
    public int[] lineY2;
    public int[] lineDx;
    public int[] lineSlope;
    public int[] lineIntercept;
    /**
     * Up to twenty breakable 16×16 crates in world pixels; a kind of -1 means the slot is empty or
     * broken.
     */
    public short[] obstacleX;
    public short[] obstacleY;
    public byte[] obstacleKind;
    /**
     * Boss parts 0–3 are arms and 4 is the core. armState picks a sprite (0 normal, 1 hit, 2
     * destroyed, 3 core hit), and armTimer counts down the hit flash.
     */
    public byte[] armState;
    public byte[] armTimer;
    public int[] armHealth;
    /**
     * bossDirection is one of eight aim directions (0 right, 2 up, 4 left, 6 down, odd values
     * diagonal); bossTick counts ticks between shots and bossPhase counts shots in the cycle.
     */
    public int bossDirection = 0;
    public int bossTick = 0;
    public int bossPhase = 0;
    /**
     * One-shot: while set, the next boss shot that ends spawns no unit; Actor.destroy clears it.
     */
    public static boolean skipEffect;
    /**
     * Tile coordinates of the boss hit boxes; arm i uses entry i and the core uses entry 2 with a
     * double-size box.
     */
    public static final byte[] armOffsetX = {14, 14, 13, 13};
    public static final byte[] armOffsetY = {8, 9, 8, 9};
    /**
     * Tile of the bonus pickup in this room, or -1 when the room has none or it has been
     * collected.
     */
    public int targetCol;
    public int targetRow;
    /**
     * Number of collected bonus pickups needed to unlock weapon slot 7 in collectBonus.
     */
    public static int bonusesNeeded = 9;
    /**
     * Half of this (30) is the number of bits countCollectedBonuses examines in each of
     * bonusBitsA and bonusBitsB.
     */
    public static int bonusSlots = 60;
    /**
     * One bit per level and room: levels 1–5 in bonusBitsA and 6–10 in bonusBitsB, six rooms
     * each. A set bit means the pickup is still there; resetPlayer sets all bits with -1.
     */
    public static int bonusBitsA;
    public static int bonusBitsB;
    /**
     * Pool of twelve dropped items. Positions are fixed point, coinVx is the homing speed in
     * collectItems, and coinKind is -1 for a free slot, 0 or 1 for bolts, 2 for health and 3 for
     * ammo.
     */
    public int[] coinX;
    public int[] coinY;
    public short[] coinVx;
    public short[] coinSpeed;
    public byte[] coinKind;
    /**
     * Up to four moving platforms. Position is base plus offset, platformDir is -1 when unused,
     * and 0–3 select right, down, left and up motion in updatePlatforms.
     */
    public short[] platformX;
    public short[] platformY;
    public short[] platformDx;
    public short[] platformDy;
    public byte[] platformDir;
    /**
     * Milliseconds of live play since the stage began, advanced only while no message is showing.
     */
    public static int timeElapsed;
    /**
     * pendingMove is the move or action requested for this tick and queuedMove keeps a direction
     * while its key is held; processKeyReleases clears each when its key comes up.
     */
    public int pendingMove;
    public int queuedMove = 0;
    /**
     * Low six bits count ticks since the last shot and bit 0x80 means fire is held, so 129 means a
     * shot was just fired and the key is down.
     */
    public int attackTimer = 0;
    /**
     * Message string id for each ability pickup 0–15; checkTiles indexes this with the tile code
     * minus 77, and advanceMessage treats the id range as level-ending messages.
     */
    public static final short[] messageIds = {75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * tutorialIndex selects a row of tutorialSteps (-1 for a plain message), and tutorialStep
     * points at the string id of the page being shown.
     */
    public int tutorialIndex;
    public int tutorialStep;
    /**
     * While true, gameplay timers and movement stop and the fire action pages the message instead.
     */
    public boolean messageActive = false;
    public String messageText;
    /**
     * Character index where the current page starts; drawMessage returns the next page start into
     * messageNext, or -1 when the text ends.
     */
    public int messageCursor = -1;
    public int messageNext = -1;
    public int messageId;
    /**
     * Pages left in the current message sequence; advanceMessage decrements it before deciding
     * whether more pages follow.
     */
    public int messagePages = 0;
    /**
     * Ability pickup bits: ids 0–19 in abilityBitsA and 20–39 in abilityBitsB. A set bit means the
     * pickup can still be collected, and resetPlayer sets all of them with -1.
     */
    public static int abilityBitsA;
    public static int abilityBitsB;
    /**
     * Bit n set means level n is listed in the level menu; resetPlayer starts with bits 0 and 11,
     * and advanceMessage adds the current level when it ends.
     */
    public static int levelMask;
    /**
     * Bit levelId-1 set means that level's opening message has not been shown yet; checkTutorial
     * clears it when it shows.
     */
    public static int openingBits;
    /**
     * fallenOff marks that the hero dropped off the bottom row; fallIsFatal, set by every
     * loadRoom, makes that drop kill the hero.
     */
    public boolean fallenOff = false;
    public boolean fallIsFatal = false;
    /**
     * Per-stage statistics, cleared by resetLevelFlags and turned into bonuses by
     * evaluateLevelEnd.
     */
    public static int deaths;
    public static int enemyLeft;
    public static int kills;
    public static int killBonus;
    public static int coinCount;
    public static int chestCount;
    public static int coinBonus;
    public static int chestBonus;
    public static int specialKills;
    public static int timeBonus;
    public static int levelTimer;
    public static final int[] stageTimes = {160000, 120000, 160000, 130000, 160000, 130000, 100000, 140000, 220000,
            180000, 180000, 110000, 140000, 140000, 300000, 150000, 30000};
    public static int stageIndex;
    public static int totalScore;
    /**
     * Score of the whole game: each level summary adds the level's totalScore, and a new game
     * zeroes it.
     */
    public static int gameScore;
    public static int lastTicks;
    public static int killsSinceStart;
    public static int shotsFired;
    public static int attacksHit;
    public static int cratesBroken;
    public static boolean noDamageFlag;
    public static boolean noKillsFlag;
    public static boolean perfectFlag;
    public static boolean tookDamage;
    /**
     * Live enemy count saved for each room by recordUnitCount and added to enemyLeft at level end.
     */
    public static int[] unitCounts;
    public static boolean[] unitDone;
    /**
     * Splash image resource for each loading screen, indexed by screenState - 100.
     */
    public static final int[] splashImageIds = {12, 4, 5};
    public static long lastLoadTime;
    /**
     * Marquee clock for menu text that is wider than the screen; it restarts every 4000 ms and
     * flips scrollReverse each time.
     */
    private int scrollTimer = 0;
    private boolean scrollReverse;
    /**
     * Number of menu rows that fit, recomputed each drawMenu call with a floor of 2; scrollPos
     * counts extra wrapped lines in the last row drawn.
     */
    public static int maxVisibleLines;
    public static int scrollPos = 0;
    /**
     * Frame counter for the blinking scroll arrows; it cycles from 0 to 25.
     */
    public static int blinkTick = 0;
    /**
     * One row per tutorial, made of pairs of portrait index and string id; a portrait of -1 shows
     * no face, and empty rows have no pages.
     */
    public final short[][] tutorialSteps = {{0, 112, 1, 113, 0, 114}, {1, 115, 0, 116, 1, 117}, {0, 118, 1, 119},
            {1, 125}, {0, 126}, {1, 127}, new short[0], {0, 128}, new short[0], {1, 129, -1, 84},
            {1, 130, 0, 131, 1, 132}, {2, 120, 1, 121, 2, 122, 0, 123, 2, 124, -1, 77}};
    /**
     * When true, stepping on an interaction tile calls checkTutorial once for this stage.
     */
    public boolean tutorialPending;
    /**
     * Raw tile codes read by loadLevelData, indexed [layer][column][row]; only layer 0 is used.
     */
    public static byte[][][] levelGrid;
    /**
     * Per column, bit r is set when background tile row r is solid (codes 4–13); built by
     * buildTileFlags and read by the ground and landing tests.
     */
    public static int[] rowBlockMask;
    /**
     * Background tile index for each cell, derived from the raw codes by loadRoom and drawn by
     * drawMap; codes 0–4 are passable.
     */
    public byte[][] tileGrid;
    public static int levelLayers;
    /**
     * Enemy kind for each unit tile code: unitTypesA for codes 102–113 and unitTypesB for 114–127.
     */
    public static final byte[] unitTypesA;
    public static final byte[] unitTypesB;
    /**
     * Direction given to the platform spawned from tile codes 43–46.
     */
    public static final byte[] platformDirs;
    public static final int[] levelResourceIds;
    /**
     * heroXFixed is the horizontal centre in 1/256 px. heroRow and subRowOffset give the vertical
     * position as a row plus a 0–3584 offset, so heroY() is row * 14 plus offset >> 8.
     */
    public int animSet;
    public int heroRow;
    public int heroXFixed;
    /**
     * velocityY is positive while rising, because the update subtracts it from subRowOffset;
     * velocityX is added to heroXFixed each tick.
     */
    public int velocityY;
    public int velocityX;
    public int moveCol;
    public int nextRow;
    public int subRowOffset;
    /**
     * Health from 0 to 20; reaching 0 starts the death state 10.
     */
    public int energy;
    /**
     * Index into the current animation's frame list and the tick count within that frame;
     * setPlayerState resets both.
     */
    public int frameStep;
    public int frameCounter;
    /**
     * Animation and behaviour state, used as the row in frameMap; stateLock 0 loops the animation,
     * 1 plays it once and 2 marks it finished.
     */
    public int playerState;
    public int stateLock;
    public int hitTimer;
    public boolean facingRight;
    /**
     * While non-zero, gravity and landing are skipped and the hero sprite is mirrored.
     */
    public int climbing;
    public static ImageSprite[] weaponSprites;
    public static ImageSprite[] heroSprites;
    /**
     * Weapon position relative to each hero frame; 44 in either table means no weapon is drawn on
     * that frame.
     */
    public static final byte[] frameXOffsets;
    public static final byte[] frameYOffsets;
    /**
     * Capacity indexed by slot * 3 + weapon level, so each slot has three capacities; slot 1 at
     * level 2 reads index 5, which holds 200.
     */
    public static final short[] maxAmmo;
    public static final short[] startAmmo;
    public static final short[] ammoPickup;
    /**
     * Ticks between automatic repeat shots for each slot, compared in updateAutoFire.
     */
    public static final byte[] cooldownTable;
    public static final short[] costTable;
    /**
     * Melee damage per weapon level, taken from weaponLevel[0] or weaponLevel[1] depending on the
     * attack state.
     */
    public static final byte[] hitDamage;
    /**
     * Ceiling on downward speed in 1/256 px per tick; 1792 is 7 px per tick. runSpeed is the
     * current horizontal speed.
     */
    public static int maxDropY;
    public static int runSpeed;
    /**
     * Melee hit box per aimFrame: x offset from the hero centre when facing right, y offset from
     * heroY, width and height.
     */
    public static final int[] meleeOffsetX;
    public static final int[] meleeOffsetY;
    public static final int[] meleeWidth;
    public static final int[] meleeHeight;
    /**
     * Jump stage: -1 on the ground, 0 airborne after one jump or a fall, 1 after the second jump,
     * 2 slow descent at a fixed 3 px per tick.
     */
    public int jumpState;
    /**
     * Ticks during which platforms and rails are ignored, so dropping through a platform does not
     * land on it again at once.
     */
    public int recoilTimer;
    /**
     * -2 for normal movement, -1 while a grapple can be fired, and 0–5 for the grapple phases
     * handled in updateGrapple.
     */
    public int moveMode;
    public int exitTimer;
    /**
     * Grapple target and moving hook point in 1/256 px, with the per-tick step toward the target.
     */
    public int targetX;
    public int targetY;
    public int curX;
    public int curY;
    public int dxStep;
    public int dyStep;
    /**
     * aimTimer counts up to 15 then resets to -1; aimFrame selects the melee box and the final
     * endAnimation frame.
     */
    public int aimTimer;
    public int aimFrame;
    /**
     * Ticks during which enemy shots are not checked; odd values hide the hero sprite for a blink.
     */
    public int invulnerableTimer;
    public int grappleTile;
    public boolean onPlatform;
    /**
     * Horizontal pixels per tick carried over from the platform the hero stands on: 1, -1 or 0.
     */
    public int platformDrift;
    public static byte[][][] frameMap;
    public static byte[][] frameCounts;
    public static byte[][] frameDelay;
    public static int weaponSlot;
    /**
     * Per slot 0–7: current ammo, kill count toward the next level, and weapon level 0–2.
     */
    public static short[] weaponAmmo;
    public static short[] weaponKills;
    /**
     * Bit n set means weapon slot n can be selected; bit 0 also enables the crouch and melee
     * actions, and bit 7 is the slot granted by collecting bonuses.
     */
    public static int unlockBits;
    public static byte[] weaponLevel;
    /**
     * Per-tick movement along the caught rail in 1/256 px, and the rail's end y in pixels, where
     * the ride stops.
     */
    public int dragDx;
    public int dragDy;
    public int dragLimit;
    /**
     * commandAction forwards OK and BACK only while these are 0 or more.
     */
    public static int dialogX;
    public static int dialogY;
    public static Form dialogForm;
    public static Command okCommand;
    public static Command cancelCommand;
    public static TextField nameField;
    public static String playerName;
    /**
     * Time the name form was shown, or 0 while it is being built; handleCommand ignores input
     * until a second has passed.
     */
    public static long dialogStart;
    // multipliers used to derive the displayed key code from the player name
    public int[] keyHashSeeds = {0, 0};
    /**
     * Eight symbols of 0–3 for each of the two key codes, drawn as arrows by drawKeyCode.
     */
    public int[][] keyHashTable = new int[2][8];

    static {
        unitTypesA = new byte[]{15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23};
        unitTypesB = new byte[]{3, 4, 5, 0, 1, 2, 6, 7, 7, 9, 10, 10, 12, 13};
        platformDirs = new byte[]{0, 2, 1, 3};
        // Resource passed to loadLevelData for each levelId; ids 0 and 11 map to -1.
        levelResourceIds = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, 10};
        frameXOffsets = new byte[]{-1, 0, -1, 0, -1, 44, 44, 44, 44, -2, 0, 0, 44, 44, 44};
        frameYOffsets = new byte[]{9, 8, 8, 6, 7, 44, 44, 44, 44, 9, 8, 8, 44, 44, 44};
        maxAmmo = new short[]{0, 0, 0, 100, 150, 200, 35, 45, 60, 25, 30, 40, 40, 55, 70, 200, 250, 300, 1, 1, 1, 70,
                90, 110};
        startAmmo = new short[]{0, 50, 20, 15, 20, 100, 1, 30};
        // Ammo added to a slot for each unit passed to addAmmo.
        ammoPickup = new short[]{0, 15, 7, 5, 8, 30, 1, 10};
        cooldownTable = new byte[]{0, 4, 16, 20, 16, 5, 4, 5};
        // Price for each weapon slot shown in the shop row when the weapon is not yet owned.
        costTable = new short[]{0, 0, 250, 400, 700, 950, 1650, 0};
        hitDamage = new byte[]{3, 8, 8};
        meleeOffsetX = new int[]{4, -7};
        meleeOffsetY = new int[]{3, 10};
        meleeWidth = new int[]{5, 8};
        meleeHeight = new int[]{16, 13};
        dialogX = 0;
        dialogY = 0;
        playerName = "";
    }

    /**
     * Zeroes the per-stage statistics and bonus flags before a stage starts, and clears the saved
     * unit counts of every room.
     */
    public final void resetLevelFlags() {
        killBonus = 10000;
        enemyLeft = 0;
        deaths = 0;
        kills = 0;
        specialKills = 0;
        coinCount = 0;
        chestCount = 0;
        timeBonus = 0;
        levelTimer = 0;
        totalScore = 0;
        shotsFired = 0;
        tutorialPending = true;
        attacksHit = 0;
        cratesBroken = 0;
        tutorialPending = true;
        noDamageFlag = false;
        noKillsFlag = false;
        tookDamage = false;
        perfectFlag = false;
        clearUnitCounts();
    }

    /**
     * Counts units whose type is neither -1 (free slot) nor 4, scanning the whole pool.
     */
    public final int countLiveUnits() {
        int count = 0;
        for (int i = units.length - 1; i >= 0; i--) {
            if (units[i].type != 4 && units[i].type != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Saves the live enemy count under the room index; room must be below 12, the size of
     * unitCounts.
     */
    public final void recordUnitCount(int room) {
        unitCounts[room] = countLiveUnits();
    }

    /**
     * Marks every room as not done and zeroes its saved count.
     */
    public final void clearUnitCounts() {
        for (int i = unitCounts.length - 1; i >= 0; i--) {
            unitDone[i] = false;
            unitCounts[i] = 0;
        }
    }

    /**
     * Phase 0 does nothing. Phase 1 sets the no-damage, no-kill and perfect flags and adds the
     * kill, bolt, chest and time bonuses to totalScore. Phase 2 adds the fixed awards for those
     * flags.
     */
    public static final void evaluateLevelEnd(int phase) {
        switch (phase) {
            case 0:
                return;
            case 1:
                // No damage requires never having been hit and shotsFired equal to successful hits
                // plus crates broken, so every shot counted in shotsFired must have landed.
                if (!tookDamage && shotsFired == attacksHit + cratesBroken) {
                    noDamageFlag = true;
                }
                if (kills == 0) {
                    noKillsFlag = true;
                }
                // Enemies still alive in any visited room count as left behind, and a perfect run
                // needs none left.
                for (int i = unitCounts.length - 1; i >= 0; i--) {
                    if (unitCounts[i] > 0) {
                        enemyLeft += unitCounts[i];
                    }
                }
                if (specialKills == kills && kills > 0 && enemyLeft == 0) {
                    perfectFlag = true;
                }
                // With 7 kills, 230 bolts and 2 chests this adds 700 + 230 + 2000 to totalScore.
                killBonus = kills * 100;
                totalScore += killBonus;
                coinBonus = coinCount * 1;
                chestBonus = chestCount * 1000;
                totalScore += coinBonus;
                totalScore += chestBonus;
                // Only whole seconds count: finishing in 100000 ms against a 160000 ms par leaves
                // 60 s and adds 600 points.
                if (levelTimer < stageTimes[stageIndex]) {
                    timeBonus = (stageTimes[stageIndex] - levelTimer) / 1000 * 10;
                }
                totalScore += timeBonus;
                return;
            case 2:
                if (noKillsFlag) {
                    totalScore += 100000;
                }
                if (noDamageFlag) {
                    totalScore += 100000;
                }
                if (perfectFlag) {
                    totalScore += 10000;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Share of the game done, in percent: levels finished (the levelMask bits past the two set at
     * the start) and bonus items collected, out of eleven levels and bonusSlots items.
     */
    public static final int completionPercent() {
        return (countCompletedLevels() - 2 + countCollectedBonuses()) * 100 / (11 + bonusSlots);
    }

    /**
     * Counts set bits 0–15 of levelMask; the level menu shows this many entries.
     */
    public static final int countCompletedLevels() {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if ((levelMask & 1 << i) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Caps frame time at 200 ms and runs garbage collection before loading starts.
     */
    public GameState(RatchetMIDlet midlet) {
        super(midlet);
        this.midlet = midlet;
        super.maxFrameTime = 200;
        System.gc();
    }

    /**
     * In gameplay states 0, 16, 17 and 24 the action goes to handleInput. In the menu state it
     * goes to the MIDlet, and all other states ignore it.
     */
    public final void dispatchPendingAction() {
        int action = pendingAction;
        if (screenState != 0 && screenState != 16 && screenState != 17 && screenState != 24) {
            if (screenState == 105) {
                midlet.handleKey(action);
                // The MIDlet's handling of the key may switch menuState to 115, which opens the
                // name entry form at once.
                if (menuState == 115) {
                    // ask for the player name
                    dialogStart = 0L;
                    dialogForm = new Form("");
                    okCommand = new Command(ResourceLoader.getString(140), Command.OK, 1);
                    cancelCommand = new Command(ResourceLoader.getString(8), Command.CANCEL, 1);
                    dialogForm.addCommand(okCommand);
                    dialogForm.addCommand(cancelCommand);
                    dialogForm.setCommandListener(this);
                    // Field pre-filled with the last accepted name, limited to 15 characters, with
                    // no input constraint.
                    nameField = new TextField(ResourceLoader.getString(139), playerName, 15, TextField.ANY);
                    dialogForm.append(nameField);
                    midlet.showScreen(dialogForm);
                    dialogStart = System.currentTimeMillis();
                }
            }
            return;
        }
        handleInput(action);
    }

    /**
     * Moves each active platform one pixel per tick. A platform reverses by adding or subtracting
     * 2 to its direction at the ends of its range: 0–44 px horizontally (two tiles) and 0–28 px
     * vertically (two rows).
     */
    public final void updatePlatforms() {
        for (int i = 3; i >= 0; i--) {
            if (platformDir[i] != -1) {
                switch (platformDir[i]) {
                    case 0:
                        platformDx[i]++;
                        // The offset is stepped back before the direction flips, so it stays
                        // inside the range; for example, 45 returns to 44 and direction 0 becomes
                        // 2.
                        if (platformDx[i] > 44) {
                            platformDx[i]--;
                            platformDir[i] += 2;
                        }
                        break;
                    case 1:
                        platformDy[i]++;
                        if (platformDy[i] > 28) {
                            platformDy[i]--;
                            platformDir[i] += 2;
                        }
                        break;
                    case 2:
                        platformDx[i]--;
                        if (platformDx[i] < 0) {
                            platformDx[i]++;
                            platformDir[i] -= 2;
                        }
                        break;
                    case 3:
                        platformDy[i]--;
                        if (platformDy[i] < 0) {
                            platformDy[i]++;
                            platformDir[i] -= 2;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Forces a full repaint on return to the screen and restarts sound 0 when the menu is showing
     * one of the first eight menu screens.
     */
    public final void showNotify() {
        super.showNotify();
        requestFullRepaint();
        if (screenState == 105 && RatchetMIDlet.screenId <= 7) {
            midlet.playSound(0, new Integer(0));
        }
    }

    public final void hideNotify() {
        super.hideNotify();
        pauseGame();
    }

    /**
     * Called when the screen is hidden. It opens the pause menu, drops any jump and move requests
     * and clears key state, so no key stays stuck down on return.
     */
    public final void pauseGame() {
        if (menuState == 114) {
            midlet.stopAllSounds();
        }
        midlet.showPauseMenu();
        velocityY = 0;
        jumpState = -1;
        pendingMove = 0;
        queuedMove = 0;
        clearKeyState();
    }

    /**
     * Recomputes the cached layout values whenever the display size changes, and passes the new
     * size to the superclass viewport.
     */
    public final void onSizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        bottomY = height - fontHeight;
        centerX = width / 2;
        setViewport(width, height);
    }

    /**
     * After the first full load this shows the menu from its first entry; otherwise it restarts
     * loading at state 99.
     */
    public final void enterMenu() {
        if (gameStarted) {
            screenState = 105;
            RatchetMIDlet.selection = 0;
            requestFullRepaint();
            return;
        }
        screenState = 99;
    }

    public static final void drawBackdrop(Graphics g) {
        ResourceLoader.applyClip(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Advances one frame. Loading states do one step each, the menu runs input every 100 ms, and
     * gameplay runs one logic tick per 100 ms in a fixed order, so later steps see the positions
     * produced by earlier ones.
     */
    public final void update() {
        frameDelta = super.frameTime;
        switch (screenState) {
            case 99:
                // State 99 opens the first resource pack, shows the first splash and starts the 2
                // s timer before loading begins in state 100.
                ResourceLoader.loadResourcePack("/RP1");
                loadDelay = 2000;
                screenState++;
                lastLoadTime = System.currentTimeMillis();
                loadSplashImage();
                loadStep = 0;
                return;
            case 100:
            case 101:
            case 102:
                // While assets remain, each frame loads one of them; after step 16 the case breaks
                // out to the default branch.
                advanceLoading();
                if (loadStep <= 16) {
                    loadNextAsset();
                    return;
                }
                break;
            case 103:
                requestFullRepaint();
                System.gc();
                screenState++;
                return;
            case 104:
                gameStarted = true;
                screenState++;
                resetFrameTiming();
                midlet.startGame();
                midlet.playSound(0, new Integer(0));
                splashImage = null;
                ResourceLoader.loadResourcePack(null);
                ResourceLoader.loadResourcePack("/RP4");
                ResourceLoader.loadStrings(0);
                ResourceLoader.loadResourcePack("/RP3");
                return;
            case 105:
                // marquee timer for text wider than the screen
                scrollTimer += frameDelta;
                if (scrollTimer > 4000) {
                    scrollTimer = 0;
                    scrollReverse = !scrollReverse;
                }
                // Menu input runs at most once per 100 ms tick; the leftover is kept, so timing
                // does not drift.
                tickTimer += frameDelta;
                if (tickTimer > 100) {
                    tickTimer -= 100;
                    latchKeys();
                    if (pauseTimer <= 0) {
                        readKeyBits();
                        if (pendingAction != 0) {
                            dispatchPendingAction();
                        }
                    } else {
                        pauseTimer -= 100;
                    }
                    processKeyReleases();
                }
                redrawFlag = true;
                return;
            default:
                tickTimer += frameDelta;
                // A tick runs once more than 100 ms has built up, or on every frame when godMode
                // is on or a redraw was forced.
                if (tickTimer <= 100 && !godMode && !redrawFlag) {
                    break;
                }
                redrawFlag = false;
                // Any backlog is drained down to under 100 ms, so a long frame runs one tick, not
                // several.
                while (tickTimer >= 100) {
                    tickTimer -= 100;
                }
                latchKeys();
                readKeyBits();
                if (pendingAction != 0) {
                    dispatchPendingAction();
                }
                updateAutoFire();
                // States 1 and 3 keep the stage clock at zero until live play starts.
                if (screenState == 3 || screenState == 1) {
                    levelTimer = 0;
                }
                // Everything in this block stops while a message is shown. Items and platforms
                // move first, so the hero lands on their new positions this tick.
                if (screenState == 0 && !messageActive) {
                    levelTimer += frameDelta;
                    timeElapsed += frameDelta;
                    updateItems();
                    updatePlatforms();
                    updatePlayer();
                    updateAnimation();
                    // Enemy shots are checked only once the spawn or hit invulnerability has
                    // counted down.
                    if (invulnerableTimer <= 0) {
                        checkPlayerHit();
                    } else {
                        invulnerableTimer--;
                    }
                    updateCamera();
                    checkBonusPickup();
                    // Shots update before the units, so collideUnit tests the positions they
                    // reached this tick.
                    for (int i = 9; i >= 0; i--) {
                        playerShots[i].update(false);
                        if (playerShots[i].state != -1) {
                            checkCrateHits(i);
                        }
                    }
                    for (int i = 9; i >= 0; i--) {
                        enemyShots[i].update(true);
                        if (enemyShots[i].state != -1) {
                            checkEnemyShotCrates(i);
                        }
                    }
                    for (int i = maxUnits - 1; i >= 0; i--) {
                        if (units[i].type != -1) {
                            // On the boss level, units of types 1 and 4 expire after 140 ticks, 14
                            // s at the 100 ms tick, and free their slot.
                            if (levelId == 12 && (units[i].type == 1 || units[i].type == 4)) {
                                if (units[i].lifeTimer > 140) {
                                    units[i].type = -1;
                                    continue;
                                }
                                units[i].lifeTimer++;
                            }
                            // Dying units (state 5) and a dead hero skip collision checks.
                            if (units[i].state != 5 && playerState != 10) {
                                collideUnit(i);
                            }
                            units[i].think();
                            units[i].animate();
                        }
                    }
                    // Boss aiming, firing and arm damage run only on level 12, after all other
                    // actors have moved.
                    if (levelId == 12) {
                        updateBoss();
                    }
                }
                processKeyReleases();
                break;
        }
    }

    /**
     * Maps the held-key bit mask to one action code. Each later test overwrites earlier ones, so
     * when several keys are held the last matching mask in this list wins, and 0x58000000 returns
     * at once.
     */
    public final void readKeyBits() {
        int bits;
        if ((bits = super.pressedKeys) != 0) {
            if ((bits & 0x24200100) != 0) {
                pendingAction = 8;
            }
            if ((bits & 0x400020) != 0) {
                pendingAction = 5;
            }
            if ((bits & 0x100004) != 0) {
                pendingAction = 2;
            }
            if ((bits & 0x40002) != 0) {
                pendingAction = 1;
            }
            if ((bits & 0x1000040) != 0) {
                pendingAction = 6;
            }
            if ((bits & 0x20000) != 0) {
                pendingAction = 49;
            }
            if ((bits & 0x80000) != 0) {
                pendingAction = 51;
            }
            if ((bits & 0x800000) != 0) {
                pendingAction = 55;
            }
            if ((bits & 0x2000000) != 0) {
                pendingAction = 57;
            }
            if ((bits & 0x10000) != 0) {
                pendingAction = 48;
            }
            if ((bits & 0x2000) != 0) {
                pendingAction = 42;
            }
            if ((bits & 8) != 0) {
                pendingAction = 35;
            }
            if ((bits & 0x80000000) != 0) {
                pendingAction = 31;
            }
            if ((bits & 0x58000000) != 0) {
                pendingAction = 30;
                return;
            }
        } else {
            // No key held clears the action, so dispatch is skipped on the next tick.
            pendingAction = 0;
        }
    }

    /**
     * Converts released-key bits to at most two action codes. The masks for 5 and 2 also include
     * the bits reported as 51 and 49 when pressed, so releasing a diagonal jump key clears the
     * left or right move it set.
     */
    public final void readKeyActions() {
        keyAction1 = 0;
        keyAction2 = 0;
        int bits;
        if ((bits = super.releasedKeys) != 0) {
            if ((bits & 0x24200100) != 0) {
                addKeyAction(8);
            }
            if ((bits & 0x480020) != 0) {
                addKeyAction(5);
            }
            if ((bits & 0x120004) != 0) {
                addKeyAction(2);
            }
            if ((bits & 0x40002) != 0) {
                addKeyAction(1);
            }
            if ((bits & 0x1000040) != 0) {
                addKeyAction(6);
            }
            if ((bits & 0x800000) != 0) {
                addKeyAction(55);
            }
            if ((bits & 0x2000000) != 0) {
                addKeyAction(57);
            }
            if ((bits & 0x10000) != 0) {
                addKeyAction(48);
            }
            if ((bits & 0x2000) != 0) {
                addKeyAction(42);
            }
            if ((bits & 8) != 0) {
                addKeyAction(35);
            }
            if ((bits & 0x80000000) != 0) {
                addKeyAction(31);
            }
            if ((bits & 0x40000000) != 0) {
                addKeyAction(30);
            }
        }
    }

    /**
     * Fills the first empty slot; a third release in the same frame overwrites the second.
     */
    public final void addKeyAction(int action) {
        if (keyAction1 == 0) {
            keyAction1 = action;
            return;
        }
        keyAction2 = action;
    }

    /**
     * Drops the previous splash and collects garbage before loading the next one, so two splash
     * images are not held at once.
     */
    public final void loadSplashImage() {
        splashImage = null;
        System.gc();
        splashImage = ResourceLoader.loadImage(splashImageIds[screenState - 100]);
    }

    /**
     * A key press cuts the splash delay to zero, but the screen still advances only after every
     * asset has loaded (loadStep past 16).
     */
    public final void advanceLoading() {
        requestFullRepaint();
        loadDelay -= frameDelta;
        latchKeys();
        if (hasPressedKeys()) {
            loadDelay = 0;
        }
        if (loadDelay <= 0 && loadStep > 16) {
            loadDelay = 2000;
            screenState++;
            // Past the last splash (state 103) no image is loaded, and state 103 in update just
            // repaints and collects garbage.
            if (screenState < 103) {
                loadSplashImage();
            }
        }
    }

    /**
     * Draws the loading screen, the menu, or the game layers in back-to-front order: map, rails,
     * crates, items, platforms, actors, boss, HUD, grapple indicator, then the message box over
     * everything.
     */
    public final void render(Graphics g) {
        ResourceLoader.applyClip(g);
        switch (screenState) {
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                // A full repaint redraws the whole splash, while other frames update only the
                // loading bar.
                if (super.fullRepaint) {
                    drawLoadingScreen(g);
                    return;
                }
                drawLoadBar(g);
                return;
            case 105:
                drawMenu(g);
                return;
            default:
                if (!redrawFlag) {
                    // After a fall off the map, invulnerability is held at 1 each frame, so enemy
                    // shots are ignored until the level restarts.
                    if (fallenOff) {
                        invulnerableTimer = 1;
                    }
                    drawMap(g);
                    // World layers are clipped between the top HUD bar and a bottom strip of the
                    // same initial height.
                    g.setClip(0, topBarHeight, screenWidth, screenHeight - bottomBarHeight);
                    drawRails(g);
                    drawCrates(g);
                    drawItems(g);
                    drawPlatforms(g);
                    drawActors(g);
                    if (levelId == 12) {
                        drawBoss(g);
                    }
                    if (needRedraw) {
                        drawHud(g);
                        needRedraw = false;
                    }
                    // While a grapple can be fired, a small icon from the HUD strip is shown
                    // centred under the top bar.
                    if (moveMode == -1) {
                        g.setClip(centerX - 5, topBarHeight, 11, 12);
                        g.drawImage(hudImage, centerX - 5, topBarHeight - 84, 0);
                    }
                    if (messageActive) {
                        drawMessageBox(g);
                        // messageNext holds the next page start, or -1, for the next time fire is
                        // pressed in handleInput.
                        messageNext = drawMessage(g, messageCursor);
                        needRedraw = true;
                    }
                }
                return;
        }
    }

    /**
     * Fills the screen white for the second splash and black for the others, centres the splash
     * with top-left anchoring, and adds the load bar while assets remain.
     */
    public static final void drawLoadingScreen(Graphics g) {
        Image image;
        if ((image = splashImage) != null) {
            if (screenState == 101) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(image, screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, 20);
            if (loadStep <= 16) {
                drawLoadBar(g);
            }
        }
    }

    /**
     * The fill width grows with loadStep out of 16 across an 87 px frame; loadStep 8 gives 87*8>>4
     * = 43, minus 1 is 42 px.
     */
    public static final void drawLoadBar(Graphics g) {
        if (showLoadBar) {
            g.setColor(13369344);
            g.fillRect(21, screenHeight - 4 + 1, (87 * loadStep >> 4) - 1, 2);
            g.setColor(16777215);
            g.drawRect(20, screenHeight - 4, 87, 3);
        }
    }

    /**
     * Draws the name and key-code screens when menuState is not 114. Otherwise it draws a
     * scrolling list for the MIDlet's current screen, with the header, an optional shop block,
     * soft keys, centred rows and blinking scroll arrows.
     */
    public final void drawMenu(Graphics g) {
        if (menuState != 114) {
            drawBackdrop(g);
            if (menuState == 116) {
                drawHeaderLine(g, ResourceLoader.getString(133), false, 5);
                RatchetMIDlet.drawLines(g, RatchetMIDlet.messageLines, false);
                drawSoftkeys(g, -1, 8);
                return;
            }
            if (menuState == 117) {
                int headerBottom = drawHeaderLine(g, ResourceLoader.getString(133), false, 5);
                int nameBottom = drawCenteredLine(g, new StringBuffer().append(ResourceLoader.getString(141))
                        .append(" ").append(playerName).toString(), headerBottom, false);
                g.setColor(-2295792);
                // The second key code is drawn first, and its bottom y becomes the top for the
                // first code's block.
                drawKeyCode(g, 0, drawKeyCode(g, 1, nameBottom));
                drawSoftkeys(g, 140, 8);
                return;
            }
            if (menuState == 118) {
                drawHeaderLine(g, ResourceLoader.getString(135), false, 5);
                drawSoftkeys(g, 140, -1);
            }
            return;
        }
        int screen = RatchetMIDlet.screenId;
        int selected = RatchetMIDlet.lastSelection;
        int firstVisible = RatchetMIDlet.rowOffset;
        int showStats = 0;
        int[][] entries;
        int entryCount = (entries = (int[][]) RatchetMIDlet.menuTables.elementAt(screen)).length;
        // Screen 8 lists only as many rows as there are completed levels.
        if (screen == 8) {
            entryCount = countCompletedLevels();
        }
        drawBackdrop(g);
        int y;
        // On the shop screen an already owned weapon (its unlockBits bit set) gets a different
        // header and shows its refund instead of its price.
        if (screen == 18 && (unlockBits & 1 << selected + 1) != 0) {
            y = drawHeaderLine(g, ResourceLoader.getString(48), true, 5);
            showStats = 1;
        } else {
            y = drawHeaderLine(g, ResourceLoader.getString(RatchetMIDlet.screenHeaders[screen]), true, 5);
        }
        if (screen == 0) {
            y += 5;
        }
        // Screen 17 has one row fewer until weapon slot 7 is unlocked.
        if (screen == 17 && (unlockBits & 0x80) == 0) {
            entryCount--;
        }
        if (screen == 18) {
            y += 2;
            int nameBottom = drawCenteredLine(g, ResourceLoader.getString(49 + selected), y, false);
            int scoreBottom = drawFormattedLine(g, 56, score, nameBottom, false);
            y = drawFormattedLine(g, 57, showStats != 0 ? ammoRefund[selected + 1] : costTable[selected + 1],
                    scoreBottom, false);
        }
        // Rows are fontHeight + 2 apart, with 14 px left for soft keys; bottomY 190 and y 40 with
        // a 12 px font give (190-40-14)/14 = 9 rows.
        maxVisibleLines = (bottomY - y - 14) / (fontHeight + 2);
        if (maxVisibleLines < 2) {
            maxVisibleLines = 2;
        }
        drawSoftkeys(g, RatchetMIDlet.leftSoftkeys[screen], RatchetMIDlet.rightSoftkeys[screen]);
        int top = y;
        int offset;
        // The visible rows are centred vertically between the header bottom and bottomY.
        int lineY = (offset = bottomY - top - (fontHeight + 2)
                * (entryCount > maxVisibleLines ? maxVisibleLines : entryCount) >> 1) + top;
        if (entryCount == 0) {
            return;
        }
        int row = firstVisible;
        scrollPos = 0;
        int listTop = lineY;
        int drawn = 0;
        for (; drawn < maxVisibleLines && row < entries.length; row++) {
            int type = entries[row][0];
            int textId = entries[row][2];
            int before = lineY;
            int counts = 1;
            // Row type 0, or type 10 once bit 0x80 is set, is a plain text row whose string id is
            // the low byte of the entry; type 10 draws nothing while the bit is clear.
            if (type != 0 && (type != 10 || (unlockBits & 0x80) == 0)) {
                if (type >= 1 && type <= 3) {
                    type--;
                    lineY = drawSaveSlotLine(g, type, lineY, RatchetMIDlet.selection == drawn + firstVisible);
                } else if (type == 4) {
                    // Type 4 rows draw a fixed text page chosen by the first entry's string id,
                    // not by this row's.
                    switch (entries[0][2]) {
                        case 96:
                            RatchetMIDlet.drawLines(g, RatchetMIDlet.pageLines, false);
                            break;
                        case 97:
                            RatchetMIDlet.drawLines(g, RatchetMIDlet.infoLines, true);
                            break;
                        case 98:
                            RatchetMIDlet.drawLines(g, RatchetMIDlet.messageLines, true);
                            break;
                        case 99:
                            RatchetMIDlet.drawLines(g, RatchetMIDlet.menuLines, true);
                            break;
                        default:
                            break;
                    }
                } else if (type == 5) {
                    // The sound toggle row shows string textId when sound is on and textId + 1
                    // when off.
                    lineY = drawCenteredLine(g,
                            ResourceLoader.getString(textId + (midlet.isSoundOn() ? 0 : 1)), lineY,
                            RatchetMIDlet.selection == drawn + firstVisible);
                } else if (type == 6 && (levelMask & 1 << row) != 0) {
                    lineY = drawCenteredLine(g, ResourceLoader.getString(textId), lineY,
                            RatchetMIDlet.selection == drawn + firstVisible);
                } else if (type == 8) {
                    RatchetMIDlet.drawLines(g, RatchetMIDlet.menuLines, true);
                } else if (type != 9) {
                    // Unknown row types draw nothing and do not use up a visible row.
                    counts = 0;
                }
            } else {
                lineY = drawCenteredLine(g, ResourceLoader.getString(textId & 0xff), lineY,
                        RatchetMIDlet.selection == drawn + firstVisible);
            }
            int wrappedLines;
            // A row that wrapped onto extra lines reduces the room left, so the down arrow test
            // uses scrollPos.
            if ((wrappedLines = (lineY - before) / fontHeight) > 1) {
                scrollPos = wrappedLines - 1;
            }
            if (counts != 0) {
                lineY += 2;
                drawn++;
            }
        }
        int listBottom = lineY;
        // blinking scroll arrows
        if (++blinkTick > 6 && maxVisibleLines > 0) {
            ResourceLoader.applyClip(g);
            ImageSprite arrow = RatchetMIDlet.arrowSprites[0];
            int arrowTop = listTop - arrow.height - 1;
            int arrowRight = screenWidth - 1 - arrow.width;
            if (firstVisible > 0) {
                arrow.draw(g, 1, arrowTop, 0);
                arrow.draw(g, arrowRight, arrowTop, 0);
            }
            // The down arrow shows only when rows remain below the visible window.
            if (firstVisible + (maxVisibleLines - scrollPos) < entryCount) {
                int arrowBottom = listBottom + arrow.height - 1;
                arrow.draw(g, 1, arrowBottom, 1);
                arrow.draw(g, arrowRight, arrowBottom, 1);
            }
            if (blinkTick > 24) {
                blinkTick = 0;
            }
        }
    }

    /**
     * Leads the hero by placing him 22 px from the edge behind him, or centres on the locked
     * target. It moves 10 px per tick horizontally and halves the vertical gap each tick, then
     * clamps the view inside the 616×252 map.
     */
    public final void updateCamera() {
        int height = screenHeight;
        int heroXPos = heroX();
        int heroYPos = heroY();
        int targetScrollX;
        if (!cameraLocked) {
            if (facingRight) {
                targetScrollX = -(heroXPos - 22);
            } else {
                targetScrollX = -(heroXPos + 22 - screenWidth);
            }
        } else {
            targetScrollX = -(cameraTargetX - centerX);
            // The lock releases once the hero is more than 11 px from the target column or stands
            // on the ground.
            if (heroXPos > cameraTargetX + 11 || heroXPos < cameraTargetX - 11 || heroY() == computeLandingY(false)) {
                cameraLocked = false;
            }
        }
        int targetScrollY;
        if (showTarget) {
            targetScrollY = -(heroYPos + 22 - height);
        } else {
            // Normally the hero sits 28 px higher on screen, showing more floor below; showTarget
            // removes that bias.
            targetScrollY = -(heroYPos + 22 + 28 - height);
        }
        int deltaY = targetScrollY - scrollY;
        scrollY += deltaY >> 1;
        if (scrollX > targetScrollX) {
            scrollX -= 10;
            if (scrollX < targetScrollX) {
                scrollX = targetScrollX;
            }
        } else if (scrollX < targetScrollX) {
            scrollX += 10;
            if (scrollX > targetScrollX) {
                scrollX = targetScrollX;
            }
        }
        if (scrollX > 0) {
            scrollX = 0;
        }
        // With a 176 px screen, scrollX is clamped to -440, so the right map edge meets the right
        // screen edge.
        if (scrollX < -(616 - screenWidth)) {
            scrollX = -(616 - screenWidth);
        }
        if (scrollY > 0) {
            scrollY = 0;
        }
        if (scrollY < -(252 - height)) {
            scrollY = -(252 - height);
        }
    }

    /**
     * Loads one asset group per call and increments loadStep, so loading spreads across frames.
     * Later steps depend on earlier ones: the player and units need their tables, and step 15's
     * arrays must exist before any room loads.
     */
    public final void loadNextAsset() {
        System.gc();
        switch (loadStep) {
            case 0:
                // heroHeight comes from frame 5 of the hero sprites and is used for foot and rail
                // positions.
                heroSprites = ResourceLoader.loadSprites(5);
                heroHeight = heroSprites[5].height;
                break;
            case 1:
                // The load bar appears only when loading takes longer than half a second from the
                // start.
                if (System.currentTimeMillis() - lastLoadTime > 500L) {
                    showLoadBar = true;
                }
                break;
            case 2:
                tileImages = ResourceLoader.loadSprites(3);
                break;
            case 3:
                enemySprites = new ImageSprite[5][];
                enemySprites[0] = ResourceLoader.loadSprites(8);
                break;
            case 4:
                enemySprites[1] = ResourceLoader.loadSprites(9);
                break;
            case 5:
                enemySprites[2] = ResourceLoader.loadSprites(10);
                break;
            case 6:
                enemySprites[4] = ResourceLoader.loadSprites(7);
                break;
            case 7:
                enemySprites[3] = ResourceLoader.loadSprites(11);
                break;
            case 8:
                portraitImage = ResourceLoader.loadImage(19);
                break;
            case 9:
                weaponSprites = ResourceLoader.loadSprites(6);
                armSprites = ResourceLoader.loadSprites(1);
                Actor.animFrames = ResourceLoader.loadSprites(2);
                break;
            case 10:
                coinSprites = ResourceLoader.loadSprites(0);
                shotSprites = ResourceLoader.loadSprites(4);
                itemWidth = 8;
                itemHeight = 8;
                break;
            case 11:
                random = new Random();
                hudImage = ResourceLoader.loadImage(14);
                break;
            case 12:
                ResourceLoader.loadResourcePack("/RP2");
                spriteSheet = ResourceLoader.loadSprites(1);
                // Lines of menu text that fit below a header drawn in the default font at y 5.
                RatchetMIDlet.visibleLines = (bottomY - (5 + RatchetMIDlet.defaultFont.getHeight() + 4)) / fontHeight;
                if (fontHeight > topBarHeight) {
                    topBarHeight = fontHeight;
                }
                break;
            case 13:
                // Map buffers for one layer of 28 columns by 18 rows, plus one row mask per
                // column.
                levelGrid = new byte[1][28][18];
                rowBlockMask = new int[28];
                tileGrid = new byte[28][18];
                break;
            case 14:
                initPlayer();
                units = new Enemy[maxUnits];
                for (int i = maxUnits - 1; i >= 0; i--) {
                    units[i] = new Enemy(this);
                }
                // Loading shared data once through unit 0 serves the whole pool.
                units[0].loadAll();
                playerShots = new Actor[10];
                for (int i = 9; i >= 0; i--) {
                    playerShots[i] = new Actor(this);
                }
                enemyShots = new Actor[10];
                for (int i = 9; i >= 0; i--) {
                    enemyShots[i] = new Actor(this);
                }
                break;
            case 15: {
                armState = new byte[4];
                armTimer = new byte[4];
                armHealth = new int[5];
                lineX1 = new int[4];
                lineY1 = new int[4];
                lineX2 = new int[4];
                lineY2 = new int[4];
                lineDx = new int[4];
                lineSlope = new int[4];
                lineIntercept = new int[4];
                obstacleX = new short[20];
                obstacleY = new short[20];
                obstacleKind = new byte[20];
                coinX = new int[12];
                coinY = new int[12];
                coinKind = new byte[12];
                coinVx = new short[12];
                coinSpeed = new short[12];
                platformX = new short[4];
                platformY = new short[4];
                platformDx = new short[4];
                platformDy = new short[4];
                platformDir = new byte[4];
                unitCounts = new int[12];
                unitDone = new boolean[12];
                ammoRefund = new int[8];
                midlet.registerSound(new Integer(0), ResourceLoader.getResourceBytes(9),
                        "application/vnd.nokia.ringing-tone", 0, 0);
                midlet.registerSound(new Integer(1), ResourceLoader.getResourceBytes(8),
                        "application/vnd.nokia.ringing-tone", 1, 0);
                midlet.registerSound(new Integer(2), ResourceLoader.getResourceBytes(7),
                        "application/vnd.nokia.ringing-tone", 1, 0);
                midlet.registerSound(new Integer(3), ResourceLoader.getResourceBytes(12),
                        "application/vnd.nokia.ringing-tone", 1, 0);
                midlet.registerSound(new Integer(4), ResourceLoader.getResourceBytes(10),
                        "application/vnd.nokia.ringing-tone", 1, 0);
                midlet.registerSound(new Integer(5), ResourceLoader.getResourceBytes(6),
                        "application/vnd.nokia.ringing-tone", 1, 0);
                midlet.registerSound(new Integer(6), ResourceLoader.getResourceBytes(11),
                        "application/vnd.nokia.ringing-tone", 1, 0);
                break;
            }
            default:
                break;
        }
        loadStep++;
    }

    /**
     * Starts a level from a fresh game. resetPlayer clears all progress, then the map is loaded,
     * room 0 is built with its start marker, and the hero is placed at the marker with full
     * energy. With startCol 3, heroXFixed is (66 + 11) << 8 = 19712.
     */
    public final void startLevel(int level) {
        moveMode = -2;
        fallenOff = false;
        messageActive = false;
        resetPlayer();
        levelId = level;
        loadLevelData(level);
        currentRoom = 0;
        loadRoom(currentRoom, true);
        heroXFixed = startCol * 22 + 11 << 8;
        heroRow = nextRow = startRow;
        frameStep = 1;
        frameCounter = 0;
        playerState = 0;
        stateLock = 0;
        subRowOffset = 0;
        animSet = 0;
        energy = 20;
        timeElapsed = 0;
        recordUnitCount(currentRoom);
        invulnerableTimer = 10;
        facingRight = true;
        score = 0;
        setPlayerState(0);
        stateLock = 0;
        scrollX = startX;
        scrollY = startY;
        needRedraw = true;
        // Gameplay begins in screen state 19, not live play (state 0).
        screenState = 19;
        requestFullRepaint();
    }

    /**
     * Resets progression for a new game: level statistics, all bonus and ability bits set
     * (uncollected), levels 0 and 11 listed, weapon slots 0 and 1 owned with slot 1 selected,
     * starting ammo per slot, and all sounds stopped.
     */
    public final void resetPlayer() {
        resetLevelFlags();
        bonusBitsA = -1;
        bonusBitsB = -1;
        abilityBitsA = -1;
        openingBits = -1;
        abilityBitsB = -1;
        levelMask = 2049;
        gameScore = 0;
        unlockBits = 3;
        weaponSlot = 1;
        for (int i = 7; i >= 0; i--) {
            weaponKills[i] = 0;
            weaponLevel[i] = 0;
            weaponAmmo[i] = startAmmo[i];
        }
        midlet.soundStarted = false;
        midlet.stopAllSounds();
    }

    /**
     * Starts a level while keeping weapons and progression. Unlike startLevel it goes straight to
     * live play (state 0), sets up the boss on level 12, and resets statistics after placing the
     * hero.
     */
    public final void startStage(int level, int unusedParam) {
        moveMode = -2;
        fallenOff = false;
        messageActive = false;
        screenState = 0;
        levelId = level;
        loadLevelData(level);
        facingRight = true;
        currentRoom = 0;
        invulnerableTimer = 10;
        recordUnitCount(currentRoom);
        loadRoom(currentRoom, true);
        if (levelId == 12) {
            initBoss();
        }
        heroXFixed = startCol * 22 + 11 << 8;
        heroRow = nextRow = startRow;
        frameStep = 1;
        frameCounter = 0;
        playerState = 0;
        stateLock = 0;
        subRowOffset = 0;
        animSet = 0;
        energy = 20;
        needRedraw = true;
        scrollX = startX;
        scrollY = startY;
        resetLevelFlags();
        queuedMove = 0;
        pendingMove = 0;
    }

    /**
     * Clears the bit for an ability id so it cannot be collected again; ids outside 0–39 are
     * ignored.
     */
    public final void clearAbility(int id) {
        if (id >= 0 && id <= 19) {
            abilityBitsA &= ~(1 << id);
            return;
        }
        if (id >= 20 && id <= 39) {
            // Id 23 clears bit 3 of abilityBitsB.
            abilityBitsB &= ~(1 << id - 20);
        }
    }

    /**
     * True while the ability id's bit is still set, meaning it is still waiting to be collected;
     * ids outside 0–39 give false.
     */
    public final boolean hasAbility(int id) {
        if (id >= 0 && id <= 19) {
            if ((abilityBitsA & 1 << id) != 0) {
                return true;
            }
            return false;
        }
        if (id >= 20 && id <= 39) {
            if ((abilityBitsB & 1 << id - 20) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True while the bonus pickup for this level and room is still uncollected. Level 7, room 2
     * reads bit (7-6)*6+2 = 8 of bonusBitsB; levels outside 1–10 give false.
     */
    public final boolean hasBonus(int level, int room) {
        int bit;
        int bits;
        if (level > 0 && level <= 5) {
            bit = (level - 1) * 6 + room;
            bits = bonusBitsA;
        } else {
            if (level < 6 || level > 10) {
                return false;
            }
            bit = (level - 6) * 6 + room;
            bits = bonusBitsB;
        }
        if ((bits & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Counts cleared bits among the low 30 of each mask, which is the number of bonus pickups
     * collected.
     */
    public static final int countCollectedBonuses() {
        int count = 0;
        for (int i = (bonusSlots >> 1) - 1; i >= 0; i--) {
            if ((bonusBitsA & 1 << i) == 0) {
                count++;
            }
            if ((bonusBitsB & 1 << i) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears the pickup bit, then either announces the slot 7 weapon the first time at least
     * bonusesNeeded pickups are collected, or shows message 74 with the running total.
     */
    public final void collectBonus(int level, int room) {
        if (level > 0 && level <= 5) {
            bonusBitsA &= ~(1 << (level - 1) * 6 + room);
        } else if (level >= 6 && level <= 10) {
            bonusBitsB &= ~(1 << (level - 6) * 6 + room);
        }
        if (countCollectedBonuses() >= bonusesNeeded && (unlockBits & 0x80) == 0) {
            showMessage(72, -1);
            unlockBits |= 0x80;
            return;
        }
        showMessage(74, -1);
    }

    /**
     * Respawns at the last checkpoint: reloads the checkpoint room without moving the start
     * marker, restores energy and camera, and on the boss level restores all arms to 25 and the
     * core to 75.
     */
    public final void restartLevel() {
        midlet.playSound(0, new Integer(6));
        moveMode = -2;
        currentRoom = startRoom;
        recordUnitCount(currentRoom);
        loadRoom(startRoom, false);
        invulnerableTimer = 10;
        heroXFixed = startCol * 22 + 11 << 8;
        heroRow = startRow;
        scrollX = startX;
        scrollY = startY;
        subRowOffset = 0;
        energy = 20;
        velocityY = 0;
        velocityX = 0;
        setPlayerState(0);
        stateLock = 0;
        needRedraw = true;
        if (levelId == 12) {
            armTimer[3] = 0;
            armTimer[2] = 0;
            armTimer[1] = 0;
            armTimer[0] = 0;
            armState[3] = 0;
            armState[2] = 0;
            armState[1] = 0;
            armState[0] = 0;
            armHealth[3] = 25;
            armHealth[2] = 25;
            armHealth[1] = 25;
            armHealth[0] = 25;
            armHealth[4] = 75;
        }
    }

    /**
     * Aims the hook at a grapple tile's centre, 2 px above it, and starts it at the hero's hand.
     * It covers the distance in 6 equal steps, and the grapple starts only when the target is
     * above the hand.
     */
    public final void startGrapple(int col, int row, int targetKind) {
        targetX = col * 22 + 11 << 8;
        // Row 3 gives a target y of 42 + 7 - 2 = 47 px, stored as 47 << 8.
        targetY = row * 14 + 7 - 2 << 8;
        int handOffset = 2;
        if (!facingRight) {
            handOffset = -2;
        }
        curX = (heroXFixed >> 8) + handOffset << 8;
        curY = heroRow * 14 + (subRowOffset >> 8) + 3 << 8;
        dxStep = (targetX - curX) / 6;
        dyStep = (targetY - curY) / 6;
        if (targetY < curY) {
            grappleTile = targetKind;
            moveMode = 0;
            setPlayerState(5);
            stateLock = 2;
        }
    }

    /**
     * Returns the top of the solid row directly below pixel y in column x/22, or 252 (the map
     * bottom) when that row is open. Only the next row is checked, not deeper ones.
     */
    public final int groundLimitY(int x, int y, int unusedParam) {
        int limit = 252;
        int row = y / 14;
        if ((rowBlockMask[x / 22] & 1 << row + 1) > 0) {
            limit = (row + 1) * 14;
        }
        return limit;
    }

    /**
     * Finds the highest platform top below the hero whose 22 px width overlaps the hero's 8 px
     * span. It returns that top minus one row (the y the hero stands at) and records the drift of
     * a horizontal mover. During recoil platforms are ignored.
     */
    public final int platformLimitY() {
        int limit = 252;
        if (recoilTimer != 0) {
            return 252;
        }
        for (int i = 3; i >= 0; i--) {
            int top;
            if (platformDir[i] != -1 && platformX[i] + platformDx[i] <= (heroXFixed >> 8) + 4
                    && platformX[i] + platformDx[i] + 22 >= (heroXFixed >> 8) - 4
                    && (top = platformY[i] + platformDy[i]) < limit && top > heroY()) {
                limit = top;
                platformDrift = 0;
                if (platformDir[i] == 0) {
                    platformDrift = 1;
                } else if (platformDir[i] == 2) {
                    platformDrift = -1;
                }
            }
        }
        return limit - 14;
    }

    /**
     * Returns the standing y on the highest crate at or below the hero that overlaps his 8 px
     * span, or 252 - 14 when there is none.
     */
    public final int crateLimitY() {
        short best = 252;
        int top = heroY();
        int x = heroXFixed >> 8;
        for (int i = 19; i >= 0; i--) {
            if (obstacleKind[i] != -1 && obstacleY[i] >= top && obstacleX[i] <= x + 4 && obstacleX[i] + 16 >= x - 4
                    && obstacleY[i] < best) {
                best = obstacleY[i];
            }
        }
        return best - 14;
    }

    /**
     * True when any crate's 16×16 box overlaps the hero's 8×13 box. The distance pre-check skips
     * crates more than one tile away.
     */
    public final boolean touchingCrate() {
        int x = heroXFixed >> 8;
        int y = heroY();
        for (int i = 19; i >= 0; i--) {
            if (obstacleKind[i] >= 0 && Math.abs(obstacleX[i] - x) <= 22 && Math.abs(obstacleY[i] - y) <= 14
                    && overlaps(obstacleX[i], obstacleY[i], 16, 16, x - 4, y, 8, 13)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the unit's hit box overlaps the hero's 12×20 body box. Free, type 4 and dying
     * units never block, and units more than one tile (22 px) across or three rows away are
     * skipped.
     */
    public final boolean unitBlocksHero(int index) {
        int x = heroX();
        int y = heroY() - 6;
        int type;
        if ((type = units[index].type) != -1 && type != 4) {
            if (Math.abs(units[index].posX - heroXFixed) <= 5632 && Math.abs(units[index].rowIndex - heroRow) <= 3
                    && units[index].state != 5) {
                int ux = units[index].getX();
                int uy = units[index].getY();
                if (overlaps(ux - Enemy.boxOffsetX[type], uy + Enemy.boxOffsetY[type], Enemy.boxWidth[type],
                        Enemy.boxHeight[type], x - 6, y + 3, 12, 20)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * True when a crate's centre is within 22 px on the side the hero faces and its top is at the
     * hero's exact y.
     */
    public final boolean crateAhead() {
        int x = heroXFixed >> 8;
        int y = heroY();
        for (int i = 19; i >= 0; i--) {
            int center;
            if (obstacleKind[i] >= 0 && ((center = obstacleX[i] + 8) <= x || facingRight)
                    && (center >= x || !facingRight) && Math.abs(center - x) <= 22 && obstacleY[i] == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a live, non-dying unit of a blocking type stands on the hero's row within one tile
     * on the facing side.
     */
    public final boolean unitAheadSameRow() {
        for (int i = maxUnits - 1; i >= 0; i--) {
            int type;
            if ((type = units[i].type) != -1 && type != 4 && (units[i].posX <= heroXFixed || facingRight)
                    && (units[i].posX >= heroXFixed || !facingRight) && Math.abs(units[i].posX - heroXFixed) <= 5632
                    && units[i].state != 5 && heroRow == units[i].rowIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same body test as unitBlocksHero, applied to the whole pool; it returns the highest matching
     * slot or -1.
     */
    public final int findBlockingUnit() {
        int x = heroX();
        int y = heroY() - 6;
        for (int i = maxUnits - 1; i >= 0; i--) {
            int type;
            if ((type = units[i].type) != -1 && type != 4 && Math.abs(units[i].posX - heroXFixed) <= 5632
                    && Math.abs(units[i].rowIndex - heroRow) <= 3 && units[i].state != 5) {
                int ux = units[i].getX();
                int uy = units[i].getY();
                if (overlaps(ux - Enemy.boxOffsetX[type], uy + Enemy.boxOffsetY[type], Enemy.boxWidth[type],
                        Enemy.boxHeight[type], x - 6, y + 3, 12, 20)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Applies one gameplay action. While a message shows, only fire pages it. Codes 27, 28, 30 and
     * 31 open the pause menu; otherwise moves, jumps, drops, melee, firing, weapon cycling
     * and cheats are handled here or left in pendingMove for updatePlayer.
     */
    public final void handleInput(int code) {
        if (messageActive) {
            if (code == 8) {
                // fire shows the next page when one exists; when drawMessage reported the end
                // (-1), the message sequence advances instead.
                if (messageCursor >= 0) {
                    messageCursor = messageNext;
                }
                if (messageCursor < 0) {
                    advanceMessage();
                    messageNext = 0;
                }
            }
            return;
        }
        if (code != 31 && code != 30 && code != 27 && code != 28) {
            // A dead hero drops all movement and the fire-held bit, so nothing resumes after
            // respawn.
            if (playerState == 10) {
                queuedMove = 0;
                pendingMove = 0;
                attackTimer &= ~0x80;
                return;
            }
            if (code == 1) {
                if (playerState == 11) {
                    return;
                }
                int turned = 0;
                // In grapple-ready mode the up action throws the hook instead of jumping.
                if (moveMode == -1) {
                    fireGrapple();
                } else if (jumpState >= 0) {
                    // In the air against a wall on the side the hero faces, he turns and kicks off
                    // at 1250, with the camera locked on the wall column so it does not swing.
                    if (canClimbLeft() && !facingRight) {
                        if (!cameraLocked) {
                            cameraLocked = true;
                            cameraTargetX = heroX() - 4 + 11;
                        }
                        turned = -1;
                        velocityX = 1250;
                        jumpState = 0;
                        facingRight = true;
                        setPlayerState(4);
                        pendingMove = 0;
                        queuedMove = 0;
                    } else if (canClimbRight() && facingRight) {
                        if (!cameraLocked) {
                            cameraLocked = true;
                            cameraTargetX = heroX() + 4 - 11;
                        }
                        turned = 1;
                        velocityX = -1250;
                        jumpState = 0;
                        facingRight = false;
                        setPlayerState(4);
                        pendingMove = 0;
                        queuedMove = 0;
                    }
                }
                // The jump is left for updatePlayer if the hero has not used his second jump, or
                // if he just turned off a wall.
                if (jumpState < 1 || turned != 0) {
                    pendingMove = code;
                }
                return;
            }
            if (code == 6) {
                if (playerState == 5) {
                    return;
                }
                // During the slow descent the down action cancels it into a normal fall, or into
                // the crouch state 14 when bit 0 of unlockBits is set.
                if (jumpState == 2) {
                    setPlayerState(3);
                    velocityX = 0;
                    velocityY = 0;
                    jumpState = 1;
                    if ((unlockBits & 1) > 0) {
                        queuedMove = 0;
                        setPlayerState(14);
                        stateLock = 1;
                        aimFrame = 1;
                        return;
                    }
                } else {
                    if ((unlockBits & 1) > 0 && jumpState != -1 && playerState != 11 && playerState != 14) {
                        queuedMove = 0;
                        setPlayerState(14);
                        stateLock = 1;
                        aimFrame = 1;
                        return;
                    }
                    // On an interaction tile the down action triggers the MIDlet interaction
                    // instead of crouching or dropping.
                    if (hasInteraction) {
                        RatchetMIDlet.handleInteraction(interactIndex);
                        return;
                    }
                    // On a platform the down action drops through it, and recoilTimer stops the
                    // same platform catching the hero for 10 ticks.
                    if (onPlatform) {
                        onPlatform = false;
                        heroRow++;
                        startFalling();
                        recoilTimer = 10;
                        if ((unlockBits & 1) > 0 && playerState != 14) {
                            queuedMove = 0;
                            setPlayerState(14);
                            stateLock = 1;
                            aimFrame = 1;
                            return;
                        }
                    } else if (canDropDown() && velocityY == 0 && playerState != 14 && playerState != 11) {
                        startFalling();
                        heroRow++;
                        subRowOffset = 12;
                        if ((unlockBits & 1) > 0) {
                            queuedMove = 0;
                            setPlayerState(14);
                            stateLock = 1;
                            aimFrame = 1;
                            return;
                        }
                    }
                }
            } else if (code == 2) {
                pendingMove = code;
                queuedMove = code;
                // With the camera locked after a wall turn, a move back toward the wall is refused
                // until the hero clears the 11 px zone.
                if (cameraLocked && heroX() < cameraTargetX + 11 && velocityX > 0) {
                    pendingMove = 0;
                    queuedMove = 0;
                    return;
                }
            } else if (code == 5) {
                pendingMove = code;
                queuedMove = code;
                if (cameraLocked && heroX() > cameraTargetX - 11 && velocityX < 0) {
                    pendingMove = 0;
                    queuedMove = 0;
                    return;
                }
            } else {
                if (code == 8) {
                    // With bit 0 of unlockBits set, fire becomes a melee strike when an enemy or
                    // crate is close ahead or the selected weapon is empty.
                    if ((unlockBits & 1) > 0 && playerState != 11 && playerState != 14 && playerState != 8
                            && (unitAheadSameRow() || crateAhead() || weaponAmmo[weaponSlot] <= 0)) {
                        queuedMove = 0;
                        aimFrame = 0;
                        meleeAttack();
                        return;
                    }
                    // A new shot needs an idle auto-fire timer; setting it to 129 marks fire as
                    // held and starts the cooldown count.
                    if (weaponAmmo[weaponSlot] > 0 && attackTimer == 0) {
                        attackTimer = 129;
                        if (tryFireWeapon()) {
                            shotsFired++;
                        }
                    }
                    return;
                }
                if (code == 42) {
                    queuedMove = 0;
                    if ((unlockBits & 1) > 0) {
                        aimFrame = 0;
                        meleeAttack();
                        return;
                    }
                } else if (code == 57) {
                    // The cheat actions below work only when cheatEnabled is true; otherwise the
                    // code falls through to the end of handleInput.
                    if (cheatEnabled) {
                        godMode = !godMode;
                        energy = 20;
                        addAmmo(1);
                        score += 100;
                        needRedraw = true;
                        return;
                    }
                } else if (code == 48) {
                    if (cheatEnabled) {
                        unlockBits = -1;
                        levelMask = 4095;
                        return;
                    }
                } else if (code == 55) {
                    if (cheatEnabled) {
                        // Outside the boss level this shows the current level's ability message
                        // and marks it collected; on the boss level it zeroes the core's health.
                        if (levelId != 12) {
                            showMessage(messageIds[levelId - 1], levelId == 3 ? 11 : levelId == 10 ? 9 : -1);
                            clearAbility(levelId - 1);
                            return;
                        }
                        armHealth[4] = 0;
                        return;
                    }
                } else if (code == 35) {
                    RatchetMIDlet.selection = 0;
                    // Cycles to the next owned slot from 1 to 7, wrapping to 1 and skipping slots
                    // whose unlockBits bit is clear; slot 0 is never left this way.
                    if (weaponSlot != 0) {
                        if (++weaponSlot > 7) {
                            weaponSlot = 1;
                        }
                        while ((unlockBits & 1 << weaponSlot) == 0) {
                            if (++weaponSlot > 7) {
                                weaponSlot = 1;
                            }
                        }
                        needRedraw = true;
                        return;
                    }
                } else {
                    // Diagonal jump: rises at 2560 from the ground or 1920 as a second jump, and
                    // requests a move to the left (code 2); code 51 does the same toward the right
                    // (code 5).
                    if (code == 49) {
                        if (!cameraLocked && playerState != 11 && moveMode < 0) {
                            if (playerState != 12) {
                                setPlayerState(0);
                            }
                            if (jumpState < 0) {
                                velocityY = 2560;
                                jumpState++;
                            } else if (jumpState < 1) {
                                velocityY = 1920;
                                jumpState++;
                                stateLock = 1;
                                setPlayerState(13);
                            }
                            pendingMove = 2;
                            return;
                        }
                        return;
                    }
                    if (code == 51) {
                        if (!cameraLocked && playerState != 11 && moveMode < 0) {
                            if (playerState != 12) {
                                setPlayerState(0);
                            }
                            if (jumpState < 0) {
                                velocityY = 2560;
                                jumpState++;
                            } else if (jumpState < 1) {
                                velocityY = 1920;
                                jumpState++;
                                stateLock = 1;
                                setPlayerState(13);
                            }
                            pendingMove = 5;
                            return;
                        }
                        return;
                    }
                    // Any other code is left in pendingMove for updatePlayer.
                    pendingMove = code;
                }
            }
            return;
        }
        // The leave codes reset the menu selection and open the pause menu.
        RatchetMIDlet.selection = 0;
        midlet.showPauseMenu();
    }

    /**
     * Runs after each tick. Releasing fire clears the held bit and ends the shooting animation
     * (melee state 8 keeps playing), and releasing a direction clears the matching move requests.
     */
    public final void processKeyReleases() {
        readKeyActions();
        if (keyAction1 != 0) {
            if (keyAction1 == 8 || keyAction2 == 8) {
                attackTimer &= ~0x80;
                if (playerState != 8) {
                    endAnimation();
                }
            }
            if (keyAction1 == pendingMove || keyAction2 == pendingMove) {
                pendingMove = 0;
            }
            if (keyAction1 == queuedMove || keyAction2 == queuedMove) {
                queuedMove = 0;
            }
        }
    }

    /**
     * Removes an enemy shot that hits any on-screen crate. Impact effects (kind 30) and kinds
     * 15–17 pass through, and the crates are not damaged.
     */
    public final void checkEnemyShotCrates(int index) {
        int kind;
        if ((kind = enemyShots[index].state) != -1 && kind != 30 && (kind < 15 || kind > 17)) {
            int left = (enemyShots[index].posX >> 8) - enemyShots[index].halfWidth;
            int top = (enemyShots[index].posY >> 8) - enemyShots[index].halfHeight;
            int width = enemyShots[index].halfWidth << 1;
            int height = enemyShots[index].halfHeight << 1;
            for (int i = 19; i >= 0; i--) {
                if (obstacleKind[i] != -1 && obstacleX[i] + scrollX <= screenWidth && obstacleX[i] + 16 + scrollX >= 0
                        && obstacleY[i] + scrollY <= screenHeight && obstacleY[i] + 16 + scrollY >= 0
                        && overlaps(obstacleX[i], obstacleY[i], 16, 16, left, top, width, height)) {
                    enemyShots[index].destroy(true);
                }
            }
            return;
        }
    }

    // index -1 checks the melee swing, otherwise the given player shot
    public final void checkCrateHits(int index) {
        if (index == -1) {
            for (int i = 19; i >= 0; i--) {
                // The melee test uses the same hit box table as meleeAttack, mirrored when facing
                // left; aimFrame 0 facing right covers x+4 to x+9 and heroY+3 to heroY+19.
                if (obstacleKind[i] != -1 && Math.abs(obstacleX[i] - (heroXFixed >> 8)) <= 33
                        && Math.abs(obstacleY[i] - heroY()) <= 28
                        && overlaps(obstacleX[i], obstacleY[i], 16, 16,
                                (heroXFixed >> 8) + (facingRight ? meleeOffsetX[aimFrame]
                                        : -meleeOffsetX[aimFrame] - meleeWidth[aimFrame]),
                                heroY() + meleeOffsetY[aimFrame], meleeWidth[aimFrame], meleeHeight[aimFrame])) {
                    midlet.playSound(0, new Integer(5));
                    // cratesBroken takes part in the no-damage accuracy test in evaluateLevelEnd.
                    cratesBroken++;
                    // Crate kind 0 drops two random bolts; kinds 1 and 2 drop one health or ammo
                    // item.
                    if (obstacleKind[i] == 0) {
                        spawnItem(obstacleX[i] + 8, obstacleY[i], 0);
                        spawnItem(obstacleX[i] + 8, obstacleY[i], 0);
                    } else {
                        spawnItem(obstacleX[i] + 8, obstacleY[i], obstacleKind[i]);
                    }
                    // Impact effect kind 30 is outside the ammo ranges in spawnPlayerShot, so it
                    // costs no ammo.
                    spawnPlayerShot(obstacleX[i] + 8 << 8, obstacleY[i] + 5 << 8, 30);
                    obstacleKind[i] = -1;
                }
            }
            return;
        }
        int kind;
        // Impact effects and kinds 15–17 do not break crates.
        if ((kind = playerShots[index].state) != -1 && kind != 30 && (kind < 15 || kind > 17)) {
            int left = (playerShots[index].posX >> 8) - playerShots[index].halfWidth;
            int top = (playerShots[index].posY >> 8) - playerShots[index].halfHeight;
            int width = playerShots[index].halfWidth << 1;
            int height = playerShots[index].halfHeight << 1;
            for (int i = 19; i >= 0; i--) {
                if (obstacleKind[i] != -1 && obstacleX[i] + scrollX <= screenWidth && obstacleX[i] + 16 + scrollX >= 0
                        && obstacleY[i] + scrollY <= screenHeight && obstacleY[i] + 16 + scrollY >= 0
                        && overlaps(obstacleX[i], obstacleY[i], 16, 16, left, top, width, height)) {
                    midlet.playSound(0, new Integer(5));
                    if (obstacleKind[i] == 0) {
                        spawnItem(obstacleX[i] + 8, obstacleY[i], 0);
                        spawnItem(obstacleX[i] + 8, obstacleY[i], 0);
                    } else {
                        spawnItem(obstacleX[i] + 8, obstacleY[i], obstacleKind[i]);
                    }
                    cratesBroken++;
                    spawnPlayerShot(obstacleX[i] + 8 << 8, obstacleY[i] + 5 << 8, 30);
                    obstacleKind[i] = -1;
                    // The shot is spent, but the loop continues, so a shot that overlaps two
                    // crates breaks both in the same tick.
                    playerShots[index].destroy(false);
                }
            }
            return;
        }
    }

    /**
     * Drops every item 1 px per tick and rests it on the solid row below, using the item's centre
     * column for the ground test.
     */
    public final void updateItems() {
        int height = itemHeight;
        int half = itemWidth >> 1;
        for (int i = 11; i >= 0; i--) {
            if (coinKind[i] != -1) {
                coinY[i] += 256;
                int ground = groundLimitY((coinX[i] >> 8) + half, coinY[i] >> 8, 14 - height);
                if ((coinY[i] >> 8) + height >= ground) {
                    coinY[i] = ground - height << 8;
                }
            }
        }
    }

    /**
     * Collects the room's bonus pickup when the hero's body box overlaps the 8×8 area at its tile,
     * then clears its bit and counts it as a chest.
     */
    public final void checkBonusPickup() {
        if (targetCol == -1) {
            return;
        }
        int height = itemHeight;
        int x = targetCol * 22;
        int y = targetRow * 14;
        if (overlaps(heroX() - 6, heroY() - 6 + 3, 12, 20, x, y, height, 8)) {
            targetRow = -1;
            targetCol = -1;
            collectBonus(levelId, currentRoom);
            chestCount++;
        }
    }

    /**
     * Repaints the top bar: ammo for slots other than 0 and 6 on the left, score on the right,
     * weapon and bolt icons cut from the HUD image, and a health bar scaled to the screen width.
     */
    public final void drawHud(Graphics g) {
        g.setFont(smallFont);
        ResourceLoader.applyClip(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, topBarHeight);
        int textY = topBarHeight - fontHeight >> 1;
        int iconY = topBarHeight - 12 >> 1;
        int health;
        if ((health = energy) < 0) {
            health = 0;
        }
        g.setColor(-1);
        if (weaponSlot != 6 && weaponSlot != 0) {
            g.drawString(String.valueOf(weaponAmmo[weaponSlot]), 13, textY, 20);
        }
        g.drawString(String.valueOf(score), screenWidth - 13, textY, 24);
        g.setClip(1, iconY, 11, 12);
        // The HUD image holds 12 px icons stacked vertically, so slot n shows the strip at (n - 1)
        // * 12.
        g.drawImage(hudImage, 1, iconY - (weaponSlot - 1) * 12, 20);
        g.setClip(screenWidth - 13, iconY, 11, 12);
        g.drawImage(hudImage, screenWidth - 13, iconY - 96, 20);
        ResourceLoader.applyClip(g);
        // Widths scale with the screen in 128ths: on a 176 px screen the frame is 57 px, and full
        // energy (20) fills (40*176 >> 7) - 2 = 53 px.
        int barWidth = 42 * screenWidth >> 7;
        int barX = 36 * screenWidth >> 7;
        g.setColor(2381412);
        g.drawRect(barX, iconY, barWidth - 1, 11);
        g.setColor(1371884);
        g.fillRect(barX + 2, iconY + 2, (health * 2 * screenWidth >> 7) - 2, 8);
        g.setColor(2394780);
        g.drawRect(barX + 1, iconY + 1, (health * 2 * screenWidth >> 7) - 1, 9);
    }

    /**
     * Draws each rail as three one-pixel lines, light above and dark below, 6 px above its stored
     * y. Rails with both ends off any side are skipped.
     */
    public final void drawRails(Graphics g) {
        int originX = scrollX;
        int originY = scrollY - 6;
        for (int i = 3; i >= 0; i--) {
            if (lineX1[i] != -1) {
                int x1 = lineX1[i] + originX;
                int y1 = lineY1[i] + originY;
                int x2 = lineX2[i] + originX;
                int y2 = lineY2[i] + originY;
                if ((x1 <= screenWidth || x2 <= screenWidth) && (x1 >= 0 || x2 >= 0)
                        && (y1 <= screenHeight || y2 <= screenHeight) && (y1 >= 0 || y2 >= 0)) {
                    g.setColor(12303291);
                    g.drawLine(x1, y1 - 1, x2, y2 - 1);
                    g.setColor(8947848);
                    g.drawLine(x1, y1, x2, y2);
                    g.setColor(5592405);
                    g.drawLine(x1, y1 + 1, x2, y2 + 1);
                }
            }
        }
    }

    /**
     * Draws platforms at base plus current offset, 2 px lower, skipping those fully outside the
     * view or above the HUD bar.
     */
    public final void drawPlatforms(Graphics g) {
        g.setClip(0, topBarHeight, screenWidth, screenHeight - bottomBarHeight);
        int originX = scrollX;
        int originY = scrollY;
        for (int i = 3; i >= 0; i--) {
            if (platformDir[i] >= 0) {
                int x = platformX[i] + platformDx[i] + originX;
                int y = platformY[i] + platformDy[i] + originY;
                y += 2;
                if (x <= screenWidth && x + 22 >= 0 && y <= screenHeight && y + 8 >= topBarHeight) {
                    spriteSheet[3].draw(g, x, y, 0);
                }
            }
        }
    }

    /**
     * Crate kinds 0–2 use sprite sheet entries 4–6.
     */
    public final void drawCrates(Graphics g) {
        int originX = scrollX;
        int originY = scrollY;
        for (int i = 0; i < 20; i++) {
            if (obstacleKind[i] >= 0) {
                int x = obstacleX[i] + originX;
                int y = obstacleY[i] + originY;
                if (x <= screenWidth && x + 16 >= 0 && y <= screenHeight && y + 16 >= 0) {
                    spriteSheet[4 + obstacleKind[i]].draw(g, x, y, 0);
                }
            }
        }
    }

    public final void drawItems(Graphics g) {
        int height = itemHeight;
        int originX = scrollX;
        int originY = scrollY;
        for (int i = 11; i >= 0; i--) {
            if (coinKind[i] >= 0) {
                int x = (coinX[i] >> 8) + originX;
                int y = (coinY[i] >> 8) + originY;
                if (x <= screenWidth && x + 16 >= 0 && y <= screenHeight && y + height >= 0) {
                    coinSprites[coinKind[i]].draw(g, x, y, 0);
                }
            }
        }
    }

    /**
     * Draws units first, then the hero, then enemy shots, with player shots last on top.
     */
    public final void drawActors(Graphics g) {
        g.setClip(0, topBarHeight, screenWidth, screenHeight - bottomBarHeight);
        for (int i = maxUnits - 1; i >= 0; i--) {
            if (units[i].type != -1) {
                units[i].paint(g, i);
            }
        }
        drawHero(g);
        for (int i = 9; i >= 0; i--) {
            if (enemyShots[i].state >= 0) {
                enemyShots[i].render(g, true);
            }
        }
        for (int i = 9; i >= 0; i--) {
            if (playerShots[i].state >= 0) {
                playerShots[i].render(g, false);
            }
        }
    }

    /**
     * Fires one boss shot from the boss centre (308, 126 in pixels) along bossDirection.
     * Directions 0, 1 and 7 move right and 3–5 left; 1–3 move up and 5–7 down. Nothing is fired
     * when all ten enemy shot slots are busy.
     */
    public final void spawnBossShot() {
        int i = 9;
        while (i >= 0) {
            if (enemyShots[i].state != -1) {
                i--;
                continue;
            }
            enemyShots[i].posX = 78848;
            enemyShots[i].posY = 32256;
            enemyShots[i].state = 31;
            enemyShots[i].counter = 0;
            enemyShots[i].sourceKind = 25;
            enemyShots[i].halfWidth = Actor.widths[31];
            enemyShots[i].halfHeight = Actor.heights[31];
            if (bossDirection != 0 && bossDirection != 1 && bossDirection != 7) {
                if (bossDirection != 2 && bossDirection != 6) {
                    enemyShots[i].velX = -(Actor.speeds[31] << 8);
                } else {
                    enemyShots[i].velX = 0;
                }
            } else {
                enemyShots[i].velX = Actor.speeds[31] << 8;
            }
            if (bossDirection != 2 && bossDirection != 1 && bossDirection != 3) {
                if (bossDirection != 0 && bossDirection != 4) {
                    enemyShots[i].velY = Actor.speeds[31] << 8;
                    return;
                }
                enemyShots[i].velY = 0;
                return;
            }
            enemyShots[i].velY = -(Actor.speeds[31] << 8);
            return;
        }
    }

    /**
     * Spawns a type-1 unit at the tile under the fixed-point position, or at the first passable
     * neighbour in the order up, down, right, left; it gives up when none is passable.
     */
    public final void spawnUnitAt(int x, int y) {
        int col = (x >> 8) / 22;
        int row = (y >> 8) / 14;
        if (!isWalkable(col, row)) {
            if (isWalkable(col, row - 1)) {
                row--;
            } else if (isWalkable(col, row + 1)) {
                row++;
            } else if (isWalkable(col + 1, row)) {
                col++;
            } else {
                if (!isWalkable(col - 1, row)) {
                    return;
                }
                col--;
            }
        }
        spawnUnit(col, row, 1, -1);
    }

    /**
     * Runs the boss each tick: aims at the hero, fires on a timer, updates arm flash and
     * destruction states, and checks shots against arms and the core. The core can be hit only
     * once all four arms are at zero health.
     */
    public final void updateBoss() {
        // While the core is at zero health the win message is shown on every tick and nothing else
        // runs.
        if (armHealth[4] <= 0) {
            RatchetMIDlet.markGameWon();
            RatchetMIDlet.selection = 0;
            showMessage(112 + (levelId - 1), 10);
            return;
        }
        int x = heroX();
        // Compares the hero's centre with the boss centre; offsets within 14 px on an axis count
        // as level with it.
        int y = heroY() - 6 + 11;
        int dx = x - 308;
        int dy = y - 126;
        // aim at the hero while not spinning
        if (bossPhase <= 2) {
            if (dx > 14) {
                if (dy > 14) {
                    bossDirection = 7;
                } else if (dy < -14) {
                    bossDirection = 1;
                } else {
                    bossDirection = 0;
                }
            } else if (dx < -14) {
                if (dy > 14) {
                    bossDirection = 5;
                } else if (dy < -14) {
                    bossDirection = 3;
                } else {
                    bossDirection = 4;
                }
            } else {
                bossDirection = 2;
                if (dy > 0) {
                    bossDirection = 6;
                }
            }
        }
        // A shot every 31 ticks. In phases 3 to 12 the direction rotates one step per shot and
        // bossTick restarts at 7, so those shots come every 24 ticks.
        if (++bossTick > 30) {
            bossTick = 0;
            if (++bossPhase > 12) {
                bossPhase = 0;
            }
            if (bossPhase > 2) {
                bossTick = 7;
                if (++bossDirection > 7) {
                    bossDirection = 0;
                }
            }
            spawnBossShot();
        }
        for (int i = 0; i < 4; i++) {
            // A damaged but living arm returns to its normal sprite when its flash timer runs out;
            // a dead arm shows its destroyed sprite once the timer has passed.
            if (armState[i] != 0 && armHealth[i] > 0) {
                if (--armTimer[i] < 0) {
                    armState[i] = 0;
                }
            } else if (armState[i] != 2 && armHealth[i] <= 0 && --armTimer[i] < 0) {
                armState[i] = 2;
            }
            updateArm(i);
        }
        if (armHealth[0] + armHealth[1] + armHealth[2] + armHealth[3] == 0) {
            updateArm(4);
        }
    }

    public final void initBoss() {
        bossDirection = 4;
        armTimer[3] = 0;
        armTimer[2] = 0;
        armTimer[1] = 0;
        armTimer[0] = 0;
        armState[3] = 0;
        armState[2] = 0;
        armState[1] = 0;
        armState[0] = 0;
        armHealth[3] = 25;
        armHealth[2] = 25;
        armHealth[1] = 25;
        armHealth[0] = 25;
        armHealth[4] = 75;
        bossPhase = 0;
    }

    /**
     * Checks active player shots against one arm or the core when it is on screen. The first
     * overlapping shot deals its kind's damage, starts a 5-tick flash, and is removed. A part at
     * zero health is pinned at zero and skipped.
     */
    public final void updateArm(int index) {
        int width = 22;
        int height = 14;
        if (armHealth[index] <= 0) {
            armHealth[index] = 0;
            return;
        }
        int x;
        int y;
        if (index == 4) {
            width = 44;
            height = 28;
            // The core uses arm 2's anchor with a 44×28 box; arm 0 at tile (14, 8) covers pixels
            // 308–330 by 112–126.
            x = armOffsetX[2] * 22;
            y = armOffsetY[2] * 14;
        } else {
            x = armOffsetX[index] * 22;
            y = armOffsetY[index] * 14;
        }
        if (x + width + scrollX >= 0 && x + scrollX <= screenWidth && y + height + scrollY >= 0
                && y + scrollY <= screenHeight) {
            for (int i = 9; i >= 0; i--) {
                int kind;
                if ((kind = playerShots[i].state) >= 0 && kind != 30 && kind != 15 && kind != 16 && kind != 17) {
                    int halfWidth = playerShots[i].halfWidth;
                    int halfHeight = playerShots[i].halfHeight;
                    if (overlaps(x, y, width, height, (playerShots[i].posX >> 8) - halfWidth,
                            (playerShots[i].posY >> 8) - halfHeight, halfWidth << 1, halfHeight << 1)) {
                        armHealth[index] -= Actor.damage[kind];
                        if (index == 4) {
                            armTimer[3] = 5;
                            armTimer[2] = 5;
                            armTimer[1] = 5;
                            armTimer[0] = 5;
                            armState[3] = 3;
                            armState[2] = 3;
                            armState[1] = 3;
                            armState[0] = 3;
                        } else {
                            armTimer[index] = 5;
                            armState[index] = 1;
                        }
                        playerShots[i].destroy(false);
                        return;
                    }
                }
            }
            return;
        }
    }

    /**
     * Applies one melee box to all four arms, and to the core once every arm's health reaches
     * zero.
     */
    public final void applyHitAll(int x, int y, int width, int height) {
        for (int i = 0; i < 4; i++) {
            applyHit(i, x, y, width, height);
        }
        if (armHealth[0] + armHealth[1] + armHealth[2] + armHealth[3] == 0) {
            applyHit(4, x, y, width, height);
        }
    }

    /**
     * Melee against one boss part. Within 33 px by 14 px and overlapping, it deals hitDamage for
     * weapon level 1 in state 11 or level 0 otherwise, then flashes the part.
     */
    public final void applyHit(int index, int x, int y, int width, int height) {
        int armWidth = 22;
        int armHeight = 14;
        if (armHealth[index] <= 0) {
            armHealth[index] = 0;
            return;
        }
        int armX;
        int armY;
        if (index == 4) {
            armWidth = 44;
            armHeight = 28;
            armX = armOffsetX[2] * 22;
            armY = armOffsetY[2] * 14;
        } else {
            armX = armOffsetX[index] * 22;
            armY = armOffsetY[index] * 14;
        }
        if (Math.abs(armX - x) <= 33 && Math.abs(armY - y) <= 14) {
            if (overlaps(armX, armY, armWidth, armHeight, x, y, width, height)) {
                if (playerState == 11) {
                    armHealth[index] -= hitDamage[weaponLevel[1]];
                } else {
                    armHealth[index] -= hitDamage[weaponLevel[0]];
                }
                if (index == 4) {
                    armTimer[3] = 5;
                    armTimer[2] = 5;
                    armTimer[1] = 5;
                    armTimer[0] = 5;
                    armState[3] = 3;
                    armState[2] = 3;
                    armState[1] = 3;
                    armState[0] = 3;
                    return;
                }
                armTimer[index] = 5;
                armState[index] = 1;
            }
            return;
        }
    }

    /**
     * Draws the boss body turned toward bossDirection using three base sprites and flip
     * transforms, then overlays the four arm sprites with the transforms 0–3 of their index.
     * Nothing is drawn once the core is dead.
     */
    public final void drawBoss(Graphics g) {
        if (armHealth[4] <= 0) {
            return;
        }
        int sprite = 0;
        int transform = 0;
        int x = 308 + scrollX;
        int y = 126 + scrollY;
        if (bossDirection != 0) {
            if (bossDirection == 1) {
                sprite = 1;
            } else if (bossDirection == 2) {
                sprite = 2;
            } else if (bossDirection == 3) {
                sprite = 1;
                transform = 2;
            } else if (bossDirection == 4) {
                transform = 2;
            } else if (bossDirection == 5) {
                sprite = 1;
                transform = 3;
            } else if (bossDirection == 6) {
                sprite = 2;
                transform = 1;
            } else {
                transform = 1;
                sprite = 1;
            }
        }
        armSprites[sprite].draw(g, x, y, transform);
        for (int i = 0; i < 4; i++) {
            int cutoff = 0;
            int armX = 308 + scrollX;
            int armY;
            if ((armY = 126 + scrollY) < topBarHeight) {
                cutoff = topBarHeight - armY;
                armY = topBarHeight;
            }
            // An arm more than 13 px under the HUD bar is not drawn.
            if (cutoff < 14 && cutoff >= 0) {
                int armSprite = 3 + armState[i];
                int armTransform = 0;
                if (i == 1) {
                    armTransform = 1;
                } else if (i == 2) {
                    armTransform = 2;
                } else if (i == 3) {
                    armTransform = 3;
                }
                armSprites[armSprite].draw(g, armX, armY - cutoff, armTransform);
            }
        }
    }

    /**
     * Inclusive on both ends: value 10 is in range for min 0 and length 10.
     */
    public final boolean inRange(int value, int min, int length) {
        if (value >= min && value <= min + length) {
            return true;
        }
        return false;
    }

    /**
     * Boxes overlap unless they are apart on either axis; edges that only touch count as
     * overlapping, so boxes at x 0 and 10, each 10 wide, collide.
     */
    public final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (!inRange(x2, x1, w1) && !inRange(x1, x2, w2) || !inRange(y2, y1, h1) && !inRange(y1, y2, h2)) {
            return false;
        }
        return true;
    }

    /**
     * Sets one end of a rail at a tile centre and, once both ends are set, precomputes slope and
     * intercept. A rail from (11, 7) to (55, 35) gets slope 7168, dx 44 and intercept 0, so at x
     * 33 the rail y is 7168*33/44 = 5376, which is 21 px.
     */
    public final void setLine(int col, int row, boolean start, int index) {
        int x = col * 22 + 11;
        int y = row * 14 + 7;
        if (start) {
            lineX1[index] = x;
            lineY1[index] = y;
        } else {
            lineX2[index] = x;
            lineY2[index] = y;
        }
        if (lineX1[index] != -1 && lineX2[index] != -1) {
            lineSlope[index] = lineY2[index] - lineY1[index] << 8;
            lineDx[index] = lineX2[index] - lineX1[index];
            lineIntercept[index] = (lineY1[index] << 8) - lineSlope[index] * lineX1[index] / lineDx[index];
        }
    }

    /**
     * Offset 0 puts the crate at the tile's left edge, 1 at 16 px right, and 2 centred at 8 px; in
     * column 3 these give x 66, 82 and 74.
     */
    public final void setCrate(int col, int row, int kind, int offset, int index) {
        obstacleKind[index] = (byte) kind;
        if (offset == 2) {
            obstacleX[index] = (short) (col * 22 + 8);
        } else {
            obstacleX[index] = (short) (col * 22 + offset * 16);
        }
        obstacleY[index] = (short) (row * 14);
    }

    /**
     * Places an item centred on x in the highest free slot. Kind 0 picks bolt sprite 0 or 1 at
     * random, kind 1 becomes health (2), and anything else becomes ammo (3). The item is dropped
     * when all twelve slots are full.
     */
    public final void spawnItem(int x, int y, int kind) {
        int left = x - (itemWidth >> 1);
        int i = 11;
        while (i >= 0) {
            if (coinKind[i] != -1) {
                i--;
                continue;
            }
            if (kind == 0) {
                coinKind[i] = (byte) (Math.abs(random.nextInt()) % 2);
            } else if (kind == 1) {
                coinKind[i] = 2;
            } else {
                coinKind[i] = 3;
            }
            coinX[i] = left << 8;
            coinY[i] = y << 8;
            coinVx[i] = 0;
            coinSpeed[i] = 768;
            return;
        }
    }

    /**
     * Starts a platform on its marker tile. Left and up movers get their base two tiles or rows
     * back with a full offset, so every platform travels its range away from the marker and back.
     */
    public final void spawnPlatform(int col, int row, int direction) {
        int i = 3;
        while (i >= 0) {
            if (platformDir[i] != -1) {
                i--;
                continue;
            }
            platformDir[i] = (byte) direction;
            if (direction != 0 && direction != 1) {
                if (direction == 2) {
                    platformX[i] = (short) ((col - 2) * 22);
                    platformY[i] = (short) (row * 14);
                    platformDx[i] = 44;
                    platformDy[i] = 0;
                    return;
                }
                platformX[i] = (short) (col * 22);
                platformY[i] = (short) ((row - 2) * 14);
                platformDx[i] = 0;
                platformDy[i] = 28;
                return;
            }
            platformX[i] = (short) (col * 22);
            platformY[i] = (short) (row * 14);
            platformDx[i] = 0;
            platformDy[i] = 0;
            return;
        }
    }

    /**
     * Fills the highest free shot slot. Shots of kinds 0–14 and 18–20 use one round of the
     * selected weapon. Beam kinds 9–11 and 15–17 get a 110×14 box moved 55 px forward, and the
     * previous positions start equal to the spawn point.
     */
    public final void spawnPlayerShot(int x, int y, int kind) {
        int i = 9;
        while (i >= 0) {
            if (playerShots[i].state != -1) {
                i--;
                continue;
            }
            if (kind >= 0 && kind <= 14 || kind >= 18 && kind <= 20) {
                weaponAmmo[weaponSlot]--;
                needRedraw = true;
            }
            if (kind >= 9 && kind <= 11 || kind >= 15 && kind <= 17) {
                playerShots[i].halfWidth = 55;
                playerShots[i].halfHeight = 7;
                x += (facingRight ? 1 : -1) * 55 << 8;
            } else {
                playerShots[i].halfWidth = Actor.widths[kind];
                playerShots[i].halfHeight = Actor.heights[kind];
            }
            playerShots[i].posX = x;
            playerShots[i].prevX = x;
            playerShots[i].prevX2 = x;
            playerShots[i].posY = y;
            playerShots[i].prevY = y;
            playerShots[i].prevY2 = y;
            playerShots[i].state = kind;
            // Speed comes from the kind's table entry, shifted into fixed point and signed by
            // facing.
            playerShots[i].velX = (facingRight ? 1 : -1) * Actor.speeds[kind] << 8;
            playerShots[i].velY = 0;
            playerShots[i].counter = 0;
            if (kind >= 3 && kind <= 5) {
                playerShots[i].velY = 512;
                return;
            }
            break;
        }
    }

    /**
     * Fills the highest free enemy shot slot. Directions 0 and 1 shift the start 10 px to the
     * facing side (except kind 32). The vertical flag and direction choose the axis and sign, and
     * sources 17, 20 and 23 fire vertically the other way.
     */
    public final void spawnEnemyShot(int x, int y, int kind, boolean facing, boolean vertical, int direction,
            int source) {
        int i = 9;
        while (i >= 0) {
            if (enemyShots[i].state != -1) {
                i--;
                continue;
            }
            if ((direction == 0 || direction == 1) && kind != 32) {
                x += (facing ? 10 : -10) << 8;
            }
            enemyShots[i].posX = x;
            enemyShots[i].posY = y;
            enemyShots[i].state = kind;
            enemyShots[i].counter = 0;
            enemyShots[i].sourceKind = source;
            enemyShots[i].halfWidth = Actor.widths[kind];
            enemyShots[i].halfHeight = Actor.heights[kind];
            if (direction != 0 && direction != 1) {
                if (vertical) {
                    enemyShots[i].velX = (direction == 3 ? -1 : 1) * Actor.speeds[kind] << 8;
                    enemyShots[i].velY = 0;
                } else {
                    enemyShots[i].velX = 0;
                    enemyShots[i].velY = (facing ? -1 : 1) * Actor.speeds[kind] << 8;
                }
            } else if (vertical) {
                enemyShots[i].velX = 0;
                if (source != 17 && source != 20 && source != 23) {
                    enemyShots[i].velY = (direction == 0 ? -1 : 1) * Actor.speeds[kind] << 8;
                } else {
                    enemyShots[i].velY = (direction == 0 ? 1 : -1) * Actor.speeds[kind] << 8;
                }
            } else {
                enemyShots[i].velX = (facing ? 1 : -1) * Actor.speeds[kind] << 8;
                enemyShots[i].velY = 0;
            }
            if (kind == 32) {
                enemyShots[i].prevX = x;
                enemyShots[i].prevY = y;
                enemyShots[i].prevX2 = x;
                // Kind 32 starts its second trail point 56 px above the spawn point (14336 is 56
                // << 8).
                enemyShots[i].prevY2 = y - 14336;
                return;
            }
            break;
        }
    }

    /**
     * Fills the given slot, or the highest free one when index is -1, and returns silently when
     * the pool is full. Enemy kind ranges map to behaviour types 0–3, and health and facing are
     * reset.
     */
    public final void spawnUnit(int col, int row, int kind, int index) {
        if (index == -1) {
            for (index = maxUnits - 1; index >= 0 && units[index].type != -1; index--) {
            }
            if (index == -1) {
                return;
            }
        }
        if (kind >= 0 && kind <= 2) {
            units[index].type = 1;
        } else if (kind >= 3 && kind <= 5) {
            units[index].type = 0;
        } else if (kind >= 6 && kind <= 13) {
            units[index].type = 2;
        } else {
            units[index].type = 3;
        }
        units[index].posX = col * 22 + 11 << 8;
        units[index].rowIndex = row;
        units[index].speed = 0;
        units[index].velocity = 0;
        units[index].offsetY = 0;
        units[index].health = Enemy.hitPoints[kind];
        units[index].variant = 0;
        units[index].facingRight = true;
        // On the boss level, units spawned right of the hero face him.
        if (levelId == 12 && heroXFixed < units[index].posX) {
            units[index].facingRight = false;
        }
        units[index].hitByMelee = false;
        units[index].armed = false;
        units[index].lifeTimer = 0;
        units[index].knockback = 0;
        units[index].stuckTimer = 0;
        units[index].lifeTimer = 0;
        units[index].homeX = units[index].posX;
        if (units[index].type == 1) {
            units[index].homeX = 0;
        }
        // Checks run right, left, then above, so a solid tile above overrides the side variants
        // and moves the turret down 12 px (3072 is 12 << 8).
        if (units[index].type == 3) {
            // wall turrets face away from the neighbouring wall
            units[index].facingRight = false;
            int right;
            if ((right = getTile(col + 1, row)) >= 4 && right <= 13) {
                units[index].variant = 3;
            }
            int left;
            if ((left = getTile(col - 1, row)) >= 4 && left <= 13) {
                units[index].variant = 2;
            }
            int above;
            if ((above = getTile(col, row - 1)) >= 4 && above <= 13) {
                units[index].offsetY = 3072;
                units[index].variant = 1;
            }
        }
        units[index].kind = kind;
        units[index].setState(0);
        units[index].phase = 1;
        units[index].blinkPhase = 1;
    }

    /**
     * Tests every active player shot against one on-screen unit. The first overlapping shot
     * applies damage, spawns a hit effect and is removed, then the unit dies, converts, or enters
     * its hurt state.
     */
    public final void collideUnit(int index) {
        if (units[index].type != -1 && units[index].state != 5) {
            int ux = units[index].getX();
            int uy = units[index].getY();
            int type = units[index].type;
            byte offsetX = Enemy.boxOffsetX[type];
            byte offsetY = Enemy.boxOffsetY[type];
            byte width = Enemy.boxWidth[type];
            byte height = Enemy.boxHeight[type];
            if (ux - offsetX + width + scrollX >= 0 && ux - offsetX + scrollX <= screenWidth
                    && uy + offsetY + height + scrollY >= 0 && uy + offsetY + scrollY <= screenHeight) {
                for (int i = 9; i >= 0; i--) {
                    int kind;
                    if ((kind = playerShots[i].state) >= 0 && kind != 30
                            && (playerShots[i].isAlive() || kind >= 9 && kind <= 11 || kind >= 15 && kind <= 17
                                    || kind == 2 || kind >= 21 && kind <= 29)
                            && overlaps(ux - offsetX, uy + offsetY, width, height,
                                    (playerShots[i].posX >> 8) - playerShots[i].halfWidth,
                                    (playerShots[i].posY >> 8) - playerShots[i].halfHeight,
                                    playerShots[i].halfWidth << 1, playerShots[i].halfHeight << 1)) {
                        int weapon = playerShots[i].getKind();
                        // Units of types 3 and 4 take no damage from weapon 6.
                        if (type != 4 && type != 3 || weapon != 6) {
                            if (kind >= 9 && kind <= 11) {
                                // beam damage falls off with distance from the hero
                                int distance;
                                // Within one tile a beam deals full damage; at 44 px or more kinds
                                // 9 and 10 deal a quarter, and other distances deal half, so
                                // damage 8 becomes 8, 2 or 4.
                                if ((distance = Math.abs(heroX() - ux)) < 22) {
                                    units[index].health -= Actor.damage[kind];
                                } else if (distance >= 44 && kind <= 10) {
                                    units[index].health -= Actor.damage[kind] >> 2;
                                } else {
                                    units[index].health -= Actor.damage[kind] >> 1;
                                }
                            } else {
                                units[index].health -= Actor.damage[kind];
                            }
                            playerShots[i].destroy(false);
                            spawnPlayerShot(ux << 8, (uy << 8) + 2816, 30);
                            attacksHit++;
                            if (units[index].health <= 0 && units[index].state != 5) {
                                // A kill with weapon 6 drops bolts and turns the enemy into a
                                // type-4 unit of kind 24 instead of starting its death.
                                if (weapon == 6 && type != 4) {
                                    specialKills++;
                                    kills++;
                                    killsSinceStart++;
                                    for (int j = 0; j < Enemy.dropCounts[units[index].kind]; j++) {
                                        spawnItem(units[index].posX >> 8, units[index].getY(), 0);
                                    }
                                    units[index].type = 4;
                                    units[index].kind = 24;
                                    units[index].health = Enemy.hitPoints[24];
                                    // Each weapon levels up after 20 kills, up to level 2; the
                                    // counter resets and a message announces the upgrade.
                                    if (weaponLevel[6] < 2) {
                                        weaponKills[6]++;
                                    }
                                    if (weaponKills[6] >= 20) {
                                        weaponLevel[6]++;
                                        weaponKills[6] = 0;
                                        showMessage(73, -1);
                                        return;
                                    }
                                } else {
                                    kills++;
                                    killsSinceStart++;
                                    units[index].setState(5);
                                    units[index].phase = 1;
                                    if (type != 4) {
                                        for (int j = 0; j < Enemy.dropCounts[units[index].kind]; j++) {
                                            spawnItem(units[index].posX >> 8, units[index].getY(), 0);
                                        }
                                        if (weaponLevel[weapon] < 2) {
                                            weaponKills[weapon]++;
                                        }
                                        if (weaponKills[weapon] >= 20) {
                                            weaponLevel[weapon]++;
                                            weaponKills[weapon] = 0;
                                            showMessage(73, -1);
                                            return;
                                        }
                                    }
                                }
                            } else if (units[index].state != 2) {
                                units[index].setState(4);
                                units[index].stuckTimer = 0;
                            }
                            return;
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Checks live enemy shots against the hero's 12×20 body box. Damaging kinds take contact
     * damage by the shooter's kind (unless godMode), knock the hero into the hit state and end a
     * slow descent. Every touching shot is removed.
     */
    public final void checkPlayerHit() {
        int x = heroX();
        int y = heroY() - 6;
        for (int i = 9; i >= 0; i--) {
            if (playerState == 10) {
                return;
            }
            int kind;
            if ((kind = enemyShots[i].state) != -1 && kind != 30 && enemyShots[i].isAlive()
                    && overlaps(x - 6, y + 3, 12, 20, (enemyShots[i].posX >> 8) - enemyShots[i].halfWidth,
                            (enemyShots[i].posY >> 8) - enemyShots[i].halfHeight, enemyShots[i].halfWidth << 1,
                            enemyShots[i].halfHeight << 1)) {
                int source = enemyShots[i].sourceKind;
                // Kinds 3, 6 and 18 are removed on contact without hurting the hero.
                if (kind != 3 && kind != 6 && kind != 18) {
                    if (!godMode) {
                        energy -= Enemy.contactDamage[source];
                        tookDamage = true;
                    }
                    needRedraw = true;
                    setPlayerState(9);
                    hitTimer = 0;
                    if (jumpState == 2) {
                        jumpState = 1;
                    }
                    spawnPlayerShot(x << 8, (y << 8) + 2816, 30);
                }
                // A kind 32 hit grants 10 ticks of invulnerability.
                if (kind == 32) {
                    invulnerableTimer = 10;
                }
                enemyShots[i].destroy(true);
            }
        }
    }

    public final int minInt(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    /**
     * Clears a white box three lines plus 6 px tall at the bottom of the screen for the message
     * text.
     */
    public final void drawMessageBox(Graphics g) {
        g.setFont(smallFont);
        int boxHeight = fontHeight * 3 + 6;
        int top = screenHeight - boxHeight;
        ResourceLoader.applyClip(g);
        g.setColor(16777215);
        g.fillRect(0, top, screenWidth, boxHeight);
    }

    // draws one line of text starting at the given index, returns where the next line starts
    public final int drawWrappedText(Graphics g, int start, String text, int x, int y, int anchor, int maxWidth) {
        int pos = start;
        Font font = g.getFont();
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int lineWidth = 0;
        int wordWidth;
        int wordStart;
        while (true) {
            wordWidth = 0;
            wordStart = pos;
            char ch;
            for (ch = '\0'; ch != ' ' && ch != '\u00a6' && pos < text.length()
                    && lineWidth + wordWidth <= maxWidth; ch = text.charAt(pos++), wordWidth += font.charWidth(ch)) {
            }
            if (lineWidth + wordWidth > maxWidth || pos >= text.length() || ch == '\u00a6') {
                break;
            }
            lineWidth += wordWidth;
            if (pos >= text.length()) {
                return pos;
            }
        }
        if (text.charAt(start) == ' ' || text.charAt(start) == '\u00a6') {
            start++;
        }
        if (lineWidth + wordWidth > maxWidth) {
            if (wordStart > start) {
                pos = wordStart;
            } else {
                pos--;
            }
        }
        // A horizontal-centre anchor draws the line centred on the screen and ignores x.
        if ((anchor & 1) > 0) {
            if (pos - start > 0) {
                g.drawChars(chars, start, pos - start, centerX, y, anchor);
            }
            return pos;
        }
        if (pos - start > 0) {
            g.drawChars(chars, start, pos - start, x, y, anchor);
        }
        return pos;
    }

    /**
     * Draws one page of up to three lines from start. Tutorial pages put a 24×24 portrait on the
     * left and indent the text to x 26. It returns where the next page starts, or -1 once the text
     * is used up.
     */
    public final int drawMessage(Graphics g, int start) {
        int anchor = 17;
        int x = 3;
        g.setColor(0);
        ResourceLoader.applyClip(g);
        g.setFont(smallFont);
        int lineHeight = fontHeight;
        int y = screenHeight - (lineHeight * 3 + 3);
        if (tutorialIndex >= 0 && tutorialSteps[tutorialIndex][tutorialStep - 1] >= 0) {
            x = 26;
            anchor = 20;
            int portraitY = screenHeight - (lineHeight * 3 + 6) + (lineHeight * 3 + 6 - 24 >> 1);
            g.setClip(0, portraitY, 24, 24);
            // Portraits are stacked 24 px apart in one image, so portrait index 2 shows the strip
            // starting 48 px down.
            g.drawImage(portraitImage, 0, portraitY - 24 * tutorialSteps[tutorialIndex][tutorialStep - 1], 20);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        int length = messageText.length();
        int line2;
        if ((line2 = drawWrappedText(g, start, messageText, x, y, anchor, screenWidth - x)) >= length) {
            return -1;
        }
        int line3;
        if ((line3 = drawWrappedText(g, line2, messageText, x, y + lineHeight, anchor, screenWidth - x))
                >= length) {
            return -1;
        }
        int next;
        if ((next = drawWrappedText(g, line3, messageText, x, y + lineHeight * 2, anchor, screenWidth - x))
                >= length) {
            return -1;
        }
        return next;
    }

    /**
     * Shows the current level's opening message once, when the level has such a string and its
     * openingBits bit is still set. The bit is cleared even on levels 7, 9, 10 and 12, where
     * nothing is shown.
     */
    public final void checkTutorial() {
        tutorialPending = false;
        if (levelId > 10) {
            return;
        }
        if (ResourceLoader.getString(112 + (levelId - 1)) != null
                && !ResourceLoader.getString(112 + (levelId - 1)).equals("")) {
            if ((openingBits & 1 << levelId - 1) > 0) {
                openingBits &= ~(1 << levelId - 1);
                if (levelId != 7 && levelId != 9 && levelId != 10 && levelId != 12) {
                    showMessage(112 + (levelId - 1), levelId - 1);
                }
            }
            return;
        }
    }

    /**
     * Opens a message and pauses gameplay. A tutorial index loads that row's first page and counts
     * its pages, and message 74 gets the collected-bonus total appended.
     */
    public final void showMessage(int id, int tutorial) {
        midlet.playSound(0, new Integer(2));
        messageCursor = 0;
        tutorialIndex = tutorial;
        messageId = id;
        if (id == 74) {
            messageText = new StringBuffer().append(ResourceLoader.getString(id)).append(" ")
                    .append(countCollectedBonuses()).toString();
        } else if (tutorialIndex >= 0) {
            messagePages = tutorialSteps[tutorialIndex].length >> 1;
            tutorialStep = 1;
            messageText = ResourceLoader.getString(tutorialSteps[tutorialIndex][tutorialStep]);
        } else {
            messageText = ResourceLoader.getString(id);
        }
        if (messageText == "") {
            messageCursor = -1;
        }
        messageActive = true;
    }

    /**
     * Called when a page runs out. Tutorials step to their next string id; plain messages show the
     * next id while messagePages stays positive. Level-ending messages mark the level in levelMask
     * and show the completion screen, and the boss tutorial opens the status menu.
     */
    public final void advanceMessage() {
        messageActive = false;
        if (tutorialIndex >= 0) {
            if (--messagePages > 0) {
                messageCursor = 0;
                messageActive = true;
                tutorialStep += 2;
                messageText = ResourceLoader.getString(tutorialSteps[tutorialIndex][tutorialStep]);
                return;
            }
            // Only levels 3 and 10 attach a tutorial to their ability message, so their completion
            // is handled here.
            if ((levelId == 3 || levelId == 10) && messageId >= messageIds[0] && messageId <= messageIds[15] + 1) {
                levelMask |= 1 << levelId;
                midlet.buildLevelSummary();
                return;
            }
            if (levelId == 12) {
                midlet.buildStatusMenu();
                return;
            }
        } else {
            if (--messagePages > 0) {
                showMessage(messageId + 1, tutorialIndex);
                return;
            }
            if (messageId >= messageIds[0] && messageId <= messageIds[15] + 1) {
                levelMask |= 1 << levelId;
                midlet.buildLevelSummary();
            }
        }
    }

    // repeats the shot while the fire key is held
    public final void updateAutoFire() {
        // Only in live play: once the tick count reaches the slot's cooldown, it fires again if
        // fire is still held, or clears the timer. Slot 1 has cooldown 4, so holding fire gives a
        // shot every 4 ticks.
        if (screenState == 0) {
            int frames = attackTimer & 0x3f;
            if (frames > 0) {
                attackTimer++;
                if (frames >= cooldownTable[weaponSlot]) {
                    if ((attackTimer & 0x80) != 0) {
                        attackTimer = 129;
                        if (tryFireWeapon()) {
                            shotsFired++;
                            return;
                        }
                    } else {
                        attackTimer = 0;
                    }
                }
            }
        }
    }

    public final void drawSoftkeys(Graphics g, int leftId, int rightId) {
        if (leftId != -1) {
            drawSoftkey(g, leftId, true);
        }
        if (rightId != -1) {
            drawSoftkey(g, rightId, false);
        }
    }

    /**
     * Draws a soft-key label at the bottom-left or bottom-right corner, cut to half the screen
     * width plus 5 px. A cut label ends in '.', and the room for that dot is reserved from the
     * start.
     */
    public final void drawSoftkey(Graphics g, int id, boolean left) {
        g.setFont(smallFont);
        int height = g.getFont().getHeight();
        height -= 2;
        g.setColor(2312358);
        String label = ResourceLoader.getString(id);
        int maxWidth = (screenWidth >> 1) + 5;
        char[] chars = new char[label.length()];
        label.getChars(0, chars.length, chars, 0);
        int dotWidth;
        int width = dotWidth = smallFont.charWidth('.');
        int count;
        for (count = 0; count < chars.length; count++) {
            int charWidth = smallFont.charWidth(chars[count]);
            if (width + charWidth > maxWidth) {
                break;
            }
            width += charWidth;
        }
        if (count < chars.length) {
            chars[count++] = '.';
        } else {
            // When the whole label fits, no dot is added, so the reserved dot width is removed to
            // keep a right-side label against the edge.
            width -= dotWidth;
        }
        g.drawChars(chars, 0, count, left ? 2 : screenWidth - width - 1, screenHeight - height - 2, 20);
    }

    /**
     * Draws one menu line in bold on a highlight bar when selected, centred when it fits, and
     * returns the y below it.
     */
    public final int drawCenteredLine(Graphics g, String text, int y, boolean highlighted) {
        Font font = highlighted ? RatchetMIDlet.boldFont : smallFont;
        g.setFont(font);
        if (highlighted) {
            g.setColor(-16764792);
            g.fillRect(0, y - 2, screenWidth, fontHeight + 2);
            g.setColor(-1);
        } else {
            g.setColor(-13862657);
        }
        int textWidth = font.stringWidth(text);
        int x;
        if (textWidth <= screenWidth) {
            x = screenWidth - textWidth >> 1;
        } else {
            // scroll text that does not fit back and forth
            int progress = Math.max(0, Math.min(2000, scrollTimer - 1000));
            x = (screenWidth - textWidth) * (scrollReverse ? 2000 - progress : progress) / 2000;
        }
        g.drawString(text, x, y, 20);
        return y + g.getFont().getHeight();
    }

    public final int drawFlowLine(Graphics g, String text, int y, boolean highlighted) {
        g.setFont(highlighted ? RatchetMIDlet.boldFont : smallFont);
        if (highlighted) {
            g.setColor(-16764792);
            g.fillRect(0, y - 2, screenWidth, fontHeight + 2);
            g.setColor(-1);
        } else {
            g.setColor(-8355712);
        }
        g.drawString(text, centerX, y, 17);
        return y + g.getFont().getHeight();
    }

    /**
     * An empty slot shows its number with a fixed label in grey; a used slot shows number and
     * formatted play time through a message pattern.
     */
    public final int drawSaveSlotLine(Graphics g, int slot, int y, boolean highlighted) {
        int bottom;
        if (midlet.saveFlags[slot] == 0) {
            bottom = drawFlowLine(g, new StringBuffer().append(String.valueOf(slot + 1))
                    .append(ResourceLoader.getString(31)).toString(), y, highlighted);
        } else {
            Object[] args = {new Integer(slot + 1), new String(formatTime(midlet.slotTimes[slot]))};
            bottom = drawCenteredLine(g, RatchetMIDlet.formatMessage(ResourceLoader.getString(32), args), y,
                    highlighted);
        }
        return bottom;
    }

    public final int drawFormattedLine(Graphics g, int id, int value, int y, boolean highlighted) {
        Object[] args = {new Integer(value)};
        return drawCenteredLine(g, RatchetMIDlet.formatMessage(ResourceLoader.getString(id), args), y, highlighted);
    }

    /**
     * Headers under 20 characters are drawn as one centred line; longer ones are word-wrapped
     * across the screen width.
     */
    public final int drawHeaderLine(Graphics g, String text, boolean large, int y) {
        g.setFont(large ? RatchetMIDlet.defaultFont : RatchetMIDlet.boldFont);
        g.setColor(-2295792);
        if (text.length() < 20) {
            g.drawString(text, centerX, y, 17);
            return y + g.getFont().getHeight();
        }
        return drawTextBlock(g, text, centerX, y, 17);
    }

    /**
     * Formats milliseconds as h:mm:ss, so 3725000 becomes "1:02:05"; hours are not padded.
     */
    public static final String formatTime(int millis) {
        int totalSeconds;
        int totalMinutes;
        int hours = (totalMinutes = (totalSeconds = millis / 1000) / 60) / 60;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;
        return new StringBuffer().append(String.valueOf(hours)).append(minutes < 10 ? ":0" : ":")
                .append(String.valueOf(minutes)).append(seconds < 10 ? ":0" : ":").append(String.valueOf(seconds))
                .toString();
    }

    public static final String formatString(int id, int value) {
        Object[] args = {new Integer(value)};
        return RatchetMIDlet.formatMessage(ResourceLoader.getString(id), args);
    }

    /**
     * Ignores the x argument and wraps across the full screen width from the left edge.
     */
    public final int drawTextBlock(Graphics g, String text, int unusedX, int y, int anchor) {
        return drawWordWrap(g, text, 0, y, anchor, screenWidth);
    }

    // ammo left over is converted to bolts per weapon
    public final int computeRefund() {
        int total = 0;
        for (int i = 0; i < 8; i++) {
            int missing = maxAmmo[i * 3 + weaponLevel[i]] - weaponAmmo[i];
            switch (i) {
                case 0:
                    ammoRefund[i] = 0;
                    break;
                case 1:
                    // Slot 1 at level 0 has capacity 100, so 60 rounds left gives a refund of 20.
                    total += missing >> 1;
                    ammoRefund[i] = missing >> 1;
                    break;
                case 2:
                    if ((unlockBits & 1 << i) > 0) {
                        total += missing >> 1;
                        ammoRefund[i] = missing >> 1;
                    }
                    break;
                case 3:
                    if ((unlockBits & 1 << i) > 0) {
                        total += missing * 1;
                        ammoRefund[i] = missing * 1;
                    }
                    break;
                case 4:
                    if ((unlockBits & 1 << i) > 0) {
                        total += missing * 1;
                        ammoRefund[i] = missing * 1;
                    }
                    break;
                case 5:
                    if ((unlockBits & 1 << i) > 0) {
                        total += missing * 1;
                        ammoRefund[i] = missing * 1;
                    }
                    break;
                case 6:
                    ammoRefund[i] = 0;
                    break;
                case 7:
                    if ((unlockBits & 1 << i) > 0) {
                        total += missing * 1;
                        ammoRefund[i] = missing * 1;
                    }
                    break;
                default:
                    break;
            }
        }
        return total;
    }

    /**
     * Breaks text at spaces into lines no wider than maxWidth and returns the y below the last
     * line. A single word too long for a line is drawn on its own line unbroken. A centred anchor
     * draws each line at the middle of x and maxWidth.
     */
    public final int drawWordWrap(Graphics g, String text, int x, int y, int anchor, int maxWidth) {
        Font font;
        int lineHeight = (font = g.getFont()).getHeight();
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int lineWidth = x;
        int lineStart = 0;
        int pos = 0;
        do {
            int wordWidth = 0;
            int wordStart = pos;
            for (; pos < chars.length; pos++) {
                char ch;
                if ((ch = chars[pos]) == ' ') {
                    wordWidth += font.charWidth(ch);
                    pos++;
                    break;
                }
                wordWidth += font.charWidth(ch);
            }
            if (lineWidth + wordWidth <= maxWidth && pos != chars.length) {
                lineWidth += wordWidth;
            } else {
                if (lineWidth + wordWidth > maxWidth && wordStart != lineStart) {
                    pos = wordStart;
                }
                if ((anchor & 1) > 0) {
                    g.drawChars(chars, lineStart, pos - lineStart, maxWidth + x >> 1, y, anchor);
                } else {
                    g.drawChars(chars, lineStart, pos - lineStart, x, y, anchor);
                }
                y += lineHeight;
                lineWidth = x;
                lineStart = pos;
            }
        } while (pos < chars.length);
        return y;
    }

    /**
     * Returns the raw tile code, or -1 for cells outside the 28×18 map.
     */
    public final int getTile(int col, int row) {
        if (col >= 0 && col < 28 && row >= 0 && row < 18) {
            return levelGrid[0][col][row];
        }
        return -1;
    }

    /**
     * Reads 504 bytes, column by column, subtracting 32 from each. Storing as byte wraps values
     * above 127, so a raw 163 becomes code -125. On a read error the method returns and leaves the
     * rest of the grid as it was.
     */
    public final void loadLevelData(int level) {
        levelLayers = 1;
        stageIndex = level - 1;
        try {
            InputStream stream = ResourceLoader.openResourceStream(levelResourceIds[level]);
            for (int layer = 0; layer < levelLayers; layer++) {
                for (int col = 0; col < 28; col++) {
                    for (int row = 0; row < 18; row++) {
                        int value = stream.read() - 32;
                        levelGrid[layer][col][row] = (byte) value;
                    }
                }
            }
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Rebuilds the room from the raw map. It empties every pool, then walks each column from the
     * bottom up, turning marker codes into crates, rails, platforms, units, pickups and the start
     * point while choosing a background for every cell. Finally it rebuilds the solid-row masks.
     */
    public final void loadRoom(int room, boolean setStart) {
        int crateIndex = 0;
        int unitIndex = 0;
        int copyDown = 0;
        int copyDownSolid = 0;
        int fillBelow = 0;
        currentRoom = room;
        for (int i = 3; i >= 0; i--) {
            platformDir[i] = -1;
        }
        for (int i = 19; i >= 0; i--) {
            obstacleKind[i] = -1;
        }
        for (int i = maxUnits - 1; i >= 0; i--) {
            units[i].type = -1;
        }
        targetCol = -1;
        targetRow = -1;
        for (int i = 3; i >= 0; i--) {
            lineX1[i] = -1;
            lineX2[i] = -1;
        }
        for (int i = 11; i >= 0; i--) {
            coinKind[i] = -1;
        }
        for (int i = 9; i >= 0; i--) {
            enemyShots[i].state = -1;
        }
        for (int i = 9; i >= 0; i--) {
            playerShots[i].state = -1;
        }
        fallIsFatal = true;
        // walk each column bottom-up; object tiles take the background of the tile below them
        for (int col = 27; col >= 0; col--) {
            for (int row = 17; row >= 0; row--) {
                int tile = getTile(col, row);
                // The flags were set one cell lower, so a marker cell takes the background code
                // found in the cell just above it; copyDownSolid turns an even code below 12 into
                // its odd variant.
                if (copyDown != 0) {
                    tileGrid[col][row + 1] = (byte) tile;
                } else if (copyDownSolid != 0) {
                    if (tile % 2 == 0 && tile < 12) {
                        tileGrid[col][row + 1] = (byte) (tile + 1);
                    } else {
                        tileGrid[col][row + 1] = (byte) tile;
                    }
                }
                // Below a crate whose lower neighbour is solid, the background is taken from the
                // first non-crate cell above the crate stack.
                if (fillBelow != 0) {
                    int base = tile;
                    if (tileGrid[col][row + 2] >= 4) {
                        int up = 1;
                        while (base >= 47 && base <= 55) {
                            base = getTile(col, row - up);
                            up++;
                        }
                        if (base % 2 == 0 && base < 12) {
                            tileGrid[col][row + 1] = (byte) (base + 1);
                        } else {
                            tileGrid[col][row + 1] = (byte) base;
                        }
                    } else if (base >= 47 && base <= 55) {
                        int up = 1;
                        while (base >= 47 && base <= 55) {
                            base = getTile(col, row - up);
                            up++;
                        }
                        tileGrid[col][row + 1] = (byte) base;
                    }
                }
                copyDown = 0;
                copyDownSolid = 0;
                fillBelow = 0;
                if (tile >= 47 && tile <= 55) {
                    copyDown = 1;
                    fillBelow = 1;
                    switch (tile) {
                        // Codes 47–49 are single crates at the left, 50–52 are pairs side by side,
                        // and 53–55 are single centred crates; the second member of each pair uses
                        // the next index.
                        case 47:
                            setCrate(col, row, 0, 0, crateIndex);
                            break;
                        case 48:
                            setCrate(col, row, 2, 0, crateIndex);
                            break;
                        case 49:
                            setCrate(col, row, 1, 0, crateIndex);
                            break;
                        case 50:
                            setCrate(col, row, 0, 0, crateIndex++);
                            setCrate(col, row, 0, 1, crateIndex);
                            break;
                        case 51:
                            setCrate(col, row, 0, 0, crateIndex++);
                            setCrate(col, row, 2, 1, crateIndex);
                            break;
                        case 52:
                            setCrate(col, row, 0, 0, crateIndex++);
                            setCrate(col, row, 1, 1, crateIndex);
                            break;
                        case 53:
                            setCrate(col, row, 0, 2, crateIndex);
                            break;
                        case 54:
                            setCrate(col, row, 2, 2, crateIndex);
                            break;
                        case 55:
                            setCrate(col, row, 1, 2, crateIndex);
                            break;
                        default:
                            break;
                    }
                    crateIndex++;
                } else if (tile != -97 && tile != -96 && tile != -95) {
                    if (tile == 35) {
                        if (hasBonus(levelId, currentRoom)) {
                            targetCol = col;
                            targetRow = row;
                        }
                        copyDown = 1;
                    } else if (tile >= -118 && tile <= -99) {
                        copyDownSolid = 1;
                    } else if (tile == -93) {
                        copyDownSolid = 1;
                    } else if (tile == -94) {
                        copyDownSolid = 1;
                    } else if (tile == -92) {
                        copyDownSolid = 1;
                    } else if (tile == 99) {
                        copyDownSolid = 1;
                    } else if (tile == 100) {
                        tileGrid[col][row] = tileGrid[col + 1][row];
                    } else if (tile == 56) {
                        tileGrid[col][row] = 9;
                    } else if (tile == 57) {
                        tileGrid[col][row] = 7;
                    } else if (tile == 58) {
                        tileGrid[col][row] = 5;
                    } else if (tile == 59) {
                        tileGrid[col][row] = 6;
                    } else if (tile == 60) {
                        tileGrid[col][row] = 7;
                    } else if (tile == 61) {
                        tileGrid[col][row] = 7;
                    } else if (tile == -125) {
                        if (setStart) {
                            startRoom = room;
                            startCol = col;
                            startRow = row - 1;
                            if (col < 1) {
                                startX = 0;
                            } else {
                                startX = -22 * (col - 1);
                            }
                            if (row < 6) {
                                startY = 0;
                            } else {
                                startY = -14 * (row - 5);
                            }
                        }
                        tileGrid[col][row] = 7;
                    } else if (tile == -122) {
                        tileGrid[col][row] = 7;
                    } else if (tile == -127) {
                        tileGrid[col][row] = 0;
                    } else if (tile == -126) {
                        tileGrid[col][row] = 1;
                    } else if (tile >= 62 && tile <= 69) {
                        copyDown = 1;
                        int rail = tile - 62;
                        setLine(col, row, rail % 2 == 0, rail >> 1);
                    } else if (tile != 97 && tile != 98) {
                        if (tile == -124) {
                            copyDownSolid = 1;
                        } else if (tile >= 43 && tile <= 46) {
                            copyDown = 1;
                            if (getTile(col, row + 1) >= 4) {
                                copyDownSolid = 1;
                                copyDown = 0;
                            }
                            spawnPlatform(col, row, platformDirs[tile - 43]);
                        } else if (tile >= 114 && tile <= 127) {
                            copyDownSolid = 1;
                            spawnUnit(col, row, unitTypesB[tile - 114], unitIndex++);
                        } else if (tile == -128) {
                            copyDownSolid = 1;
                            spawnUnit(col, row, 13, unitIndex++);
                        } else if (tile >= 102 && tile <= 113) {
                            if ((tile - 102) % 2 == 0) {
                                copyDown = 1;
                            } else {
                                tileGrid[col][row] = tileGrid[col + 1][row];
                            }
                            spawnUnit(col, row, unitTypesA[tile - 102], unitIndex++);
                        } else if (tile >= 70 && tile <= 76 || tile == -119) {
                            tileGrid[col][row] = 1;
                        } else if (tile >= 36 && tile <= 42) {
                            copyDownSolid = 1;
                        } else if (tile >= 77 && tile <= 96) {
                            copyDownSolid = 1;
                        } else if (tile == 101) {
                            copyDown = 1;
                        } else if (tile > 13) {
                            copyDown = 1;
                        } else {
                            tileGrid[col][row] = (byte) tile;
                        }
                    } else {
                        copyDown = 1;
                    }
                } else {
                    tileGrid[col][row] = 1;
                }
            }
        }
        buildTileFlags();
    }

    /**
     * Sets bit r of a column's mask when background row r holds a solid code 4–13.
     */
    public final void buildTileFlags() {
        for (int col = 27; col >= 0; col--) {
            rowBlockMask[col] = 0;
            for (int row = 0; row < 18; row++) {
                byte tile;
                if ((tile = tileGrid[col][row]) >= 4 && tile <= 13) {
                    rowBlockMask[col] |= 1 << row;
                }
            }
        }
    }

    /**
     * Draws only the tile columns and rows that overlap the view, then the sprites for marker
     * codes: start and interaction marks, the bonus pickup, ability pickups and grapple points.
     * With scrollX -100, drawing starts at column 4 at x -12.
     */
    public final void drawMap(Graphics g) {
        int originX = scrollX;
        int originY = scrollY;
        int firstCol = -originX / 22;
        int firstRow = -originY / 14;
        int col0 = firstCol;
        int row0 = firstRow;
        int startDrawX = firstCol * 22 + originX;
        int startDrawY = firstRow * 14 + originY;
        int drawX = startDrawX;
        int drawY = startDrawY;
        int endCol = col0 + ((screenWidth + 22) / 22 + 1);
        int endRow = row0 + ((screenHeight + 14) / 14 + 1);
        if (endCol > 28) {
            endCol = 28;
        }
        if (endRow > 18) {
            endRow = 18;
        }
        g.setClip(0, topBarHeight, screenWidth, screenHeight - bottomBarHeight);
        for (int col = firstCol; col < endCol; col++) {
            for (int row = firstRow; row < endRow; row++) {
                byte base;
                if ((base = tileGrid[col][row]) <= 13) {
                    tileImages[base].draw(g, drawX, drawY, 0);
                }
                int tile;
                if ((tile = getTile(col, row)) >= -127 && tile <= -125 || tile == -122) {
                    if (tile == -122) {
                        tile = -125;
                    }
                    spriteSheet[tile + 127].draw(g, drawX, drawY, 0);
                } else if (tile != 97 && tile != 98) {
                    if (tile == 35 && hasBonus(levelId, currentRoom)) {
                        coinSprites[4].draw(g, drawX + 11, drawY, 0);
                    } else if (tile >= 77 && tile <= 96) {
                        spriteSheet[7].draw(g, drawX, drawY, 0);
                    }
                } else {
                    int hookY;
                    // Grapple points are vertically centred in the tile and skipped when they
                    // would sit entirely under the HUD bar.
                    if ((hookY = drawY + (14 - itemHeight >> 1)) + 8 > topBarHeight) {
                        spriteSheet[8].draw(g, drawX, hookY, 0);
                    }
                }
                drawY += 14;
            }
            drawY = startDrawY;
            drawX += 22;
        }
    }

    /**
     * Background codes 0–4 are passable; cells outside the map are not.
     */
    public final boolean isWalkable(int col, int row) {
        if (col >= 0 && col < 28 && row >= 0 && row < 18) {
            byte tile;
            if ((tile = tileGrid[col][row]) >= 0 && tile <= 4) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int currentColumn() {
        return (heroXFixed >> 8) / 22;
    }

    /**
     * Restarting the frame counters means every state change starts its animation from the first
     * frame.
     */
    public final void setPlayerState(int state) {
        this.playerState = state;
        frameCounter = 0;
        frameStep = frameCounter;
    }

    /**
     * Moves at most one row per call: an offset of -512 becomes 3072 one row up, and the hero is
     * held at row 0 when he would go above the map.
     */
    public final void adjustVertical() {
        if (subRowOffset < 0) {
            subRowOffset += 3584;
            heroRow--;
            if (heroRow < 0) {
                heroRow = 0;
                subRowOffset = 0;
                return;
            }
        } else if (subRowOffset > 3584) {
            subRowOffset -= 3584;
            heroRow++;
        }
    }

    /**
     * Resets movement and weapon storage and loads the hero's animation tables from resource 16.
     */
    public final void initPlayer() {
        runSpeed = 1280;
        jumpState = -1;
        moveMode = -2;
        aimTimer = -1;
        aimFrame = 0;
        onPlatform = false;
        recoilTimer = 0;
        platformDrift = 0;
        weaponAmmo = new short[8];
        weaponKills = new short[8];
        weaponLevel = new byte[8];
        velocityY = 0;
        velocityX = 0;
        climbing = 0;
        facingRight = true;
        energy = 20;
        maxDropY = 1792;
        frameMap = new byte[1][15][4];
        frameCounts = new byte[1][15];
        frameDelay = new byte[1][15];
        loadFrameData(16);
    }

    /**
     * Reads 15 animation records, each a frame count, a delay in ticks, and that many frame
     * indices; at most four frames fit per record.
     */
    public static final void loadFrameData(int id) {
        byte[] buffer = new byte[4];
        try {
            InputStream stream = ResourceLoader.openResourceStream(id);
            for (int i = 0; i < 15; i++) {
                byte count = (byte) stream.read();
                byte delay = (byte) stream.read();
                frameCounts[0][i] = count;
                frameDelay[0][i] = delay;
                try {
                    for (int k = 0; k < count; k++) {
                        buffer[k] = (byte) stream.read();
                    }
                } catch (IOException e) {
                }
                System.arraycopy(buffer, 0, frameMap[0][i], 0, count);
            }
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public final int heroX() {
        return heroXFixed >> 8;
    }

    public final int heroY() {
        return heroRow * 14 + (subRowOffset >> 8);
    }

    /**
     * The column under the hero's right edge (centre + 4 px). The hero is moved back by whole
     * tiles while that column lies outside the map.
     */
    public final int rightTileCol() {
        int col;
        while ((col = ((heroXFixed >> 8) + 4) / 22) < 0 || col >= 28) {
            if (col < 0) {
                heroXFixed += 5632;
                continue;
            }
            heroXFixed -= 5632;
        }
        return col;
    }

    /**
     * Same as rightTileCol for the left edge (centre - 4 px).
     */
    public final int leftTileCol() {
        int col;
        while ((col = ((heroXFixed >> 8) - 4) / 22) < 0 || col >= 28) {
            if (col < 0) {
                heroXFixed += 5632;
                continue;
            }
            heroXFixed -= 5632;
        }
        return col;
    }

    /**
     * Returns the y the hero would stand at: the nearest solid row under either edge, then the
     * higher of that and any crate, or a platform if higher still. The platform case sets
     * onPlatform. With no floor found the value is 238, the last row.
     */
    public final int computeLandingY(boolean wide) {
        int ground = 238;
        int margin = 1;
        if (wide) {
            margin = 5;
        }
        // Once the hero is more than margin pixels into his row, the row two below is tested;
        // heroRow 5 with row 7 solid gives ground 84.
        if (subRowOffset > margin << 8) {
            if ((rowBlockMask[rightTileCol()] & 1 << heroRow + 2) > 0
                    || (rowBlockMask[leftTileCol()] & 1 << heroRow + 2) > 0) {
                ground = (heroRow + 1) * 14;
            }
        } else if ((rowBlockMask[rightTileCol()] & 1 << heroRow + 1) > 0
                || (rowBlockMask[leftTileCol()] & 1 << heroRow + 1) > 0) {
            ground = heroRow * 14;
        }
        int floor = minInt(ground, crateLimitY());
        int platform = platformLimitY();
        onPlatform = false;
        if (platform < floor) {
            onPlatform = true;
            return platform;
        }
        return floor;
    }

    /**
     * Only drop-through floor (code 4) under the hero allows dropping; within 5 px of either
     * column edge the neighbouring column's floor must be code 4 as well.
     */
    public final boolean canDropDown() {
        int x = heroXFixed >> 8;
        int col = x / 22;
        int offset;
        if ((offset = x % 22) < 5) {
            if (tileGrid[col - 1][heroRow + 1] != 4) {
                return false;
            }
        } else if (offset > 17 && tileGrid[col + 1][heroRow + 1] != 4) {
            return false;
        }
        if (tileGrid[col][heroRow + 1] == 4) {
            return true;
        }
        return false;
    }

    /**
     * True when the cell below-left is not passable and the hero's left edge is within 4 px of a
     * column boundary.
     */
    public final boolean canClimbLeft() {
        if (!isWalkable(currentColumn() - 1, heroRow + 1) && ((heroXFixed >> 8) - 4) % 22 < 4) {
            return true;
        }
        return false;
    }

    public final boolean canClimbRight() {
        if (!isWalkable(currentColumn() + 1, heroRow + 1) && ((heroXFixed >> 8) + 4) % 22 > 18) {
            return true;
        }
        return false;
    }

    /**
     * Rides a caught rail one step per tick. Jump (pendingMove 1) leaves with a hop in the facing
     * direction; the ride ends in the fall state when the hero's feet pass the rail's end y.
     */
    public final void updateZipLine() {
        if (pendingMove == 1) {
            setPlayerState(2);
            pendingMove = facingRight ? 5 : 2;
            velocityY = 2560;
            velocityX = 0;
            jumpState = 0;
            if (pendingMove == 1) {
                pendingMove = 0;
            }
            if (queuedMove == 1) {
                queuedMove = 0;
            }
            return;
        }
        heroXFixed += dragDx;
        subRowOffset += dragDy;
        adjustVertical();
        if (heroY() + heroHeight > dragLimit) {
            setPlayerState(3);
            velocityX = 0;
            pendingMove = 0;
            queuedMove = 0;
        }
    }

    /**
     * Runs the grapple phases: 0 hook flies while the hero falls, 1 hero is pulled to a pull
     * point, 2 hops up first from the ground, 3 chooses approach or swing, 4 approaches the hook,
     * 5 swings under it. Each phase ends by setting the next moveMode.
     */
    public final void updateGrapple() {
        if (moveMode == 0) {
            // hook flying towards the target
            int landing = computeLandingY(true);
            velocityY -= 128;
            subRowOffset -= velocityY;
            adjustVertical();
            if (heroY() >= landing) {
                heroRow = landing / 14;
                subRowOffset = landing % 14 << 8;
            }
            curX += dxStep;
            curY += dyStep;
            // The hook arrives when it passes above the target or comes within 5 px (1280) on both
            // axes.
            if (curY < targetY || Math.abs(curX - targetX) < 1280 && Math.abs(curY - targetY) < 1280) {
                // Tile code 97 pulls the hero straight up to the point; code 98 swings him from
                // it.
                if (grappleTile == 97) {
                    moveMode = 1;
                } else {
                    moveMode = 3;
                    if (jumpState == -1) {
                        velocityY = 420;
                        moveMode = 2;
                    }
                }
                int handOffset = 4;
                if (!facingRight) {
                    handOffset = -4;
                }
                int handX = (heroXFixed >> 8) + handOffset << 8;
                int handY = heroRow * 14 + (subRowOffset >> 8) + 1 << 8;
                // Later phases step from the hand toward the target in 10 parts instead of 6.
                dxStep = (targetX - handX) / 10;
                dyStep = (targetY - handY) / 10;
            }
            return;
        }
        if (moveMode == 1) {
            // pulled up to the target
            frameStep = 1;
            heroXFixed += dxStep;
            subRowOffset += dyStep;
            adjustVertical();
            velocityY = 0;
            if (heroY() << 8 < targetY
                    || Math.abs((heroX() << 8) - targetX) < 1280 && Math.abs((heroY() << 8) - targetY) < 1280) {
                setPlayerState(3);
                moveMode = -2;
                exitTimer = 0;
                showTarget = false;
                pendingMove = 0;
                queuedMove = 0;
                return;
            }
        } else if (moveMode == 2) {
            frameStep = 1;
            velocityY -= 128;
            subRowOffset -= velocityY;
            adjustVertical();
            if (velocityY < 0) {
                moveMode = 3;
                return;
            }
        } else {
            if (moveMode == 3) {
                int dy = (targetY >> 8) - heroY();
                int dx = (targetX >> 8) - heroX();
                moveMode = 5;
                velocityX = 0;
                velocityY = 0;
                // 1530 px² is about 39 px. Farther away, the hero closes 1/16 of the offset per
                // tick (dx << 4 in 1/256 px) before swinging.
                if (dx * dx + dy * dy > 1530) {
                    velocityX = dx << 4;
                    velocityY = dy << 4;
                    moveMode = 4;
                }
                return;
            }
            if (moveMode == 4) {
                int dy = (targetY >> 8) - heroY();
                int dx = (targetX >> 8) - heroX();
                if (dx * dx + dy * dy > 1530) {
                    heroXFixed += velocityX;
                    subRowOffset += velocityY;
                    adjustVertical();
                } else {
                    moveMode = 5;
                    velocityY = 0;
                    velocityX = 0;
                }
                return;
            }
            if (moveMode == 5) {
                // swinging under the hook point
                frameStep = 1;
                int stepX = 0;
                int stepY = 0;
                int dy = heroY() - (targetY >> 8) + 1;
                int dx;
                int slope;
                // The slope between hand and hook picks one of seven fixed step vectors. A
                // vertical line gets the sentinel 2000, which falls outside the table and moves
                // the hero straight across.
                if ((dx = facingRight ? (targetX >> 8) - (heroX() + 9) : heroX() - 9 - (targetX >> 8)) == 0) {
                    slope = 2000;
                } else {
                    slope = (dy << 8) / dx;
                }
                if (slope >= -1945 && slope <= 1945) {
                    if (slope > 616) {
                        stepX = 2781;
                        stepY = 447;
                    } else if (slope > 333) {
                        stepX = 2494;
                        stepY = 864;
                    } else if (slope > -10) {
                        stepX = 2036;
                        stepY = 1222;
                    } else if (slope > -334) {
                        stepX = 2036;
                        stepY = -1222;
                    } else if (slope > -617) {
                        stepX = 2494;
                        stepY = -864;
                    } else if (slope > -1946) {
                        stepX = 2781;
                        stepY = -447;
                    }
                } else {
                    stepX = 2880;
                    stepY = 0;
                }
                if (facingRight) {
                    heroXFixed += stepX;
                } else {
                    heroXFixed -= stepX;
                }
                subRowOffset += stepY;
                velocityY = 447;
                adjustVertical();
                // The swing releases once the hero is just past level with the hook (slope between
                // -150 and 0), dropping him into the fall state with 15 ticks of grapple-ready
                // mode.
                if (slope < 0 && slope > -150) {
                    setPlayerState(2);
                    stateLock = 0;
                    moveMode = -1;
                    exitTimer = 15;
                    pendingMove = 0;
                    queuedMove = 0;
                }
            }
        }
    }

    public final void startFalling() {
        setPlayerState(2);
        jumpState = 0;
        climbing = 0;
    }

    /**
     * One hero tick in a fixed order: death and respawn, grapple and rail modes, hit and melee
     * states, horizontal input, jump, horizontal motion with collision, gravity and landing,
     * bouncing off enemies, item pickup, rail catching, then tile effects.
     */
    public final void updatePlayer() {
        if (velocityY <= -maxDropY) {
            velocityY = -maxDropY;
        }
        // A finished death animation (stateLock 2) respawns the hero at the checkpoint.
        if (playerState == 10 && stateLock == 2) {
            restartLevel();
            if (fallenOff) {
                fallenOff = false;
            }
            deaths++;
            return;
        }
        if (playerState == 10) {
            pendingMove = 0;
            queuedMove = 0;
            attackTimer &= ~0x80;
            return;
        }
        if (energy <= 0 && playerState != 10) {
            midlet.playSound(0, new Integer(1));
            energy = 0;
            stateLock = 1;
            setPlayerState(10);
            return;
        }
        if (moveMode >= 0) {
            updateGrapple();
            return;
        }
        if (playerState == 6) {
            updateZipLine();
            checkTiles();
            return;
        }
        // State 11 stops movement and repeats the melee hit every tick for as long as it lasts.
        if (playerState == 11) {
            pendingMove = 0;
            queuedMove = 0;
            velocityX = 0;
            aimFrame = 1;
            meleeAttack();
        } else if (playerState == 9) {
            // Hit stun lasts 7 ticks; afterwards the hero stands on the ground or falls in the
            // air.
            if (++hitTimer > 6) {
                if (jumpState == -1) {
                    setPlayerState(0);
                } else {
                    velocityX = 0;
                    velocityY = 0;
                    setPlayerState(3);
                    jumpState = 0;
                }
            } else {
                pendingMove = 0;
            }
        }
        // Moving right when a right move is pending or queued, or when meleeing in state 8 while
        // facing right, so a melee keeps its drift; the mirror test handles left.
        if (pendingMove != 5 && queuedMove != 5 && (playerState != 8 || !facingRight)) {
            if (pendingMove != 2 && queuedMove != 2 && (playerState != 8 || facingRight)) {
                if (pendingMove == 0) {
                    // With no move key, slow descent drifts at 2 px per tick, a normal fall loses
                    // 98 per tick until stopped, and on the ground the hero stops at once.
                    if (jumpState == 2) {
                        velocityX = facingRight ? 512 : -512;
                    } else if (jumpState >= 0) {
                        if (velocityX > 0) {
                            velocityX -= 98;
                        } else if (velocityX < 0) {
                            velocityX += 98;
                        }
                        if (velocityX <= 98 && velocityX >= -98) {
                            velocityX = 0;
                        }
                    } else {
                        velocityX = 0;
                    }
                    if (playerState == 1) {
                        setPlayerState(0);
                    }
                }
            } else {
                if (playerState == 4) {
                    pendingMove = 0;
                }
                // Speed is 2 px per tick in slow descent, 1 px in melee, 5 px otherwise; starting
                // a run on the ground switches to the run animation.
                if (facingRight || playerState != 1) {
                    if (jumpState == 2) {
                        runSpeed = 512;
                    } else if (playerState == 8) {
                        runSpeed = 256;
                    } else if (jumpState > -1) {
                        runSpeed = 1280;
                    } else {
                        setPlayerState(1);
                        runSpeed = 1280;
                        stateLock = 0;
                    }
                    velocityX = -runSpeed;
                    facingRight = false;
                }
            }
        } else {
            if (playerState == 4) {
                pendingMove = 0;
            }
            if (!facingRight || playerState != 1) {
                if (jumpState == 2) {
                    runSpeed = 512;
                } else if (playerState == 8) {
                    runSpeed = 256;
                } else if (jumpState > -1) {
                    runSpeed = 1280;
                } else {
                    setPlayerState(1);
                    runSpeed = 1280;
                    stateLock = 0;
                }
                velocityX = runSpeed;
                facingRight = true;
            }
        }
        // A requested jump rises at 2560 from the ground. A second jump rises at 1920 with its own
        // animation, or at 2560 after a wall turn, where the camera is locked.
        if (pendingMove == 1) {
            if (jumpState == -1) {
                velocityY = 2560;
                jumpState++;
            } else if (jumpState == 0) {
                if (cameraLocked) {
                    velocityY = 2560;
                } else {
                    velocityY = 1920;
                    if (playerState != 8 && playerState != 11) {
                        stateLock = 1;
                        setPlayerState(13);
                    }
                }
                jumpState++;
            }
            pendingMove = 0;
            if (queuedMove == 1) {
                queuedMove = 0;
            }
        }
        // During the wall turn (state 4 in the air) the rest of the tick, gravity included, is
        // skipped; after three frames the hero goes to the fall animation.
        if (playerState == 4 && jumpState >= 0) {
            if (frameCounter > 2) {
                setPlayerState(2);
            }
            stateLock = 0;
            return;
        }
        if (velocityX != 0) {
            moveCol = facingRight ? rightTileCol() : leftTileCol();
            // The feet count as in the next row once the sub-row offset reaches the current run
            // speed.
            if (subRowOffset < runSpeed) {
                nextRow = heroRow;
            } else {
                nextRow = heroRow + 1;
            }
            if (moveCol >= 0 && moveCol <= 27 && isWalkable(moveCol, nextRow)
                    && (heroRow < 17 || heroRow == 17 && subRowOffset == 0)) {
                heroXFixed += velocityX;
                moveCol = facingRight ? rightTileCol() : leftTileCol();
                // After the step, an enemy pushes the hero back 1.5 times the step, and a crate or
                // solid cell undoes it.
                if (findBlockingUnit() != -1) {
                    heroXFixed -= velocityX * 3 >> 1;
                } else if (touchingCrate()) {
                    heroXFixed -= velocityX;
                } else if (!isWalkable(moveCol, nextRow)) {
                    heroXFixed -= velocityX;
                }
            } else {
                velocityX = 0;
                if (facingRight) {
                    if (rightTileCol() == moveCol) {
                        // Against a wall the hero is snapped 5 px short of the blocking column's
                        // edge.
                        heroXFixed = moveCol * 22 - 4 - 1 << 8;
                    }
                } else if (leftTileCol() == moveCol) {
                    heroXFixed = moveCol * 22 + 22 + 4 + 1 << 8;
                }
            }
        }
        if (aimTimer >= 0 && playerState != 11) {
            updateAimTimer();
        }
        int landing;
        // Being more than 7 px above the landing point means the hero has left the platform.
        if ((landing = computeLandingY(false)) - heroY() > 7) {
            onPlatform = false;
        }
        // Standing on a platform the hero is held on its top and carried by its drift.
        if (onPlatform && jumpState == -1) {
            // ride the platform
            heroRow = landing / 14;
            subRowOffset = landing % 14 << 8;
            heroXFixed += platformDrift << 8;
            velocityY = 0;
        } else {
            if ((jumpState >= 0 || heroY() < landing) && climbing == 0) {
                // Gravity removes 384 per tick; slow descent holds a fixed fall of 3 px per tick
                // instead.
                if (jumpState == 2) {
                    velocityY = -768;
                } else {
                    velocityY -= 384;
                }
                subRowOffset -= velocityY;
                // Rising into a solid cell at either edge cancels the rise and all upward speed.
                if (velocityY > 0 && (!isWalkable(rightTileCol(), heroRow) || !isWalkable(leftTileCol(), heroRow))) {
                    subRowOffset += velocityY;
                    velocityY = 0;
                }
                if (subRowOffset < 0) {
                    subRowOffset += 3584;
                    heroRow--;
                    if (heroRow < 0) {
                        heroRow = 0;
                        subRowOffset = 0;
                    }
                } else if (subRowOffset > 3584) {
                    subRowOffset -= 3584;
                    heroRow++;
                }
                if (jumpState == -1) {
                    jumpState = 0;
                }
                if (playerState != 11 && playerState != 14) {
                    if (jumpState == 0 && playerState != 8) {
                        setPlayerState(2);
                    }
                    if (pendingMove != 2 && facingRight) {
                        if (pendingMove == 5 || facingRight) {
                            facingRight = true;
                        }
                    } else {
                        facingRight = false;
                    }
                    // Falling after a double jump in state 12 starts slow descent; otherwise a
                    // fast fall switches to the falling animation.
                    if (velocityY <= 0 && jumpState == 1 && !cameraLocked && playerState == 12) {
                        jumpState = 2;
                    } else if (velocityY <= -1024 && jumpState != 2) {
                        setPlayerState(3);
                    }
                }
            }
            if (climbing == 0) {
                // Falling onto an enemy knocks it away and pushes the hero about 2 px (510)
                // sideways off it when there is floor on that side; without floor he is treated as
                // grounded.
                if (playerState != 11 && velocityY < 0 && playerState != 10) {
                    // landing on an enemy bounces the hero off to the side
                    for (int i = 0; i < maxUnits; i++) {
                        Enemy unit;
                        if ((unit = units[i]).state != 2 && unitBlocksHero(i) && unit.getY() > heroY()) {
                            setPlayerState(3);
                            int col = (heroXFixed >> 8) / 22;
                            if (heroX() > unit.getX()) {
                                unit.knockback = -10;
                                if (isWalkable(col + 1, heroRow + 1) && isWalkable(col, heroRow + 1)) {
                                    velocityY = 0;
                                    velocityX = 0;
                                    jumpState = 0;
                                    if (isWalkable(col + 1, heroRow)) {
                                        heroXFixed += 510;
                                    } else {
                                        heroXFixed -= 510;
                                    }
                                } else {
                                    jumpState = -1;
                                }
                            } else {
                                unit.knockback = 10;
                                if (isWalkable(col - 1, heroRow + 1) && isWalkable(col, heroRow + 1)) {
                                    velocityY = 0;
                                    velocityX = 0;
                                    jumpState = 0;
                                    if (isWalkable(col - 1, heroRow)) {
                                        heroXFixed -= 510;
                                    } else {
                                        heroXFixed += 510;
                                    }
                                } else {
                                    jumpState = -1;
                                }
                            }
                        }
                    }
                }
                // On reaching the landing point while falling, the hero snaps to it, jumps reset,
                // and air states play the landing animation.
                if (heroY() >= landing && velocityY < 0) {
                    heroRow = landing / 14;
                    subRowOffset = landing % 14 << 8;
                    velocityY = 0;
                    jumpState = -1;
                    if (playerState == 3 || playerState == 2 || playerState >= 11 && playerState <= 14) {
                        if (jumpState == 2) {
                            jumpState = 1;
                        }
                        setPlayerState(4);
                        stateLock = 1;
                    }
                }
            }
        }
        if (playerState == 10) {
            return;
        }
        collectItems();
        if (recoilTimer == 0) {
            int x = heroXFixed >> 8;
            // A falling hero catches a rail when his x is strictly between its ends and his middle
            // is closer to the rail than this tick's fall, so fast falls still catch.
            if (jumpState >= 0 && velocityY < 0) {
                // catch a rail while falling
                for (int i = 3; i >= 0; i--) {
                    boolean ascending;
                    int railY;
                    int distance;
                    if (lineX1[i] != -1
                            && ((ascending = lineX2[i] - lineX1[i] > 0) && x > lineX1[i] && x < lineX2[i]
                                    || !ascending && x < lineX1[i] && x > lineX2[i])
                            && Math.abs(distance = (railY = lineSlope[i] * x / lineDx[i] + lineIntercept[i])
                                    - (heroY() + (heroHeight >> 1) << 8)) < -velocityY) {
                        int top = railY - (heroHeight << 8);
                        heroRow = (top >> 8) / 14;
                        subRowOffset = (top >> 8) % 14 << 8;
                        jumpState = -1;
                        setPlayerState(6);
                        velocityY = 0;
                        velocityX = 0;
                        facingRight = ascending;
                        // The ride speed is 7.5 px per tick along x: a 44 px rail gives 11264/1920
                        // = 5 steps of 2252 in x and 1433 in y.
                        int steps = (Math.abs(lineX2[i] - lineX1[i]) << 8) / 1920;
                        dragDx = (lineDx[i] << 8) / steps;
                        dragDy = lineSlope[i] / steps;
                        dragLimit = lineY2[i];
                        break;
                    }
                }
            }
        } else {
            recoilTimer--;
        }
        checkTiles();
    }

    /**
     * Reacts to the tile at the hero's feet. Grapple tiles enable grapple mode, code 8 bounces the
     * hero up and costs 1 energy, interaction marks allow interaction, and nearby checkpoints and
     * ability pickups are handled. A fatal room kills the hero below row 17.
     */
    public final void checkTiles() {
        int col = currentColumn();
        int row = (heroY() + heroHeight) / 14;
        if (exitTimer > 0) {
            needRedraw = true;
            showTarget = true;
            if (--exitTimer <= 0) {
                moveMode = -2;
                exitTimer = 0;
                showTarget = false;
            }
        }
        int tile = getTile(col, row);
        hasInteraction = false;
        if (tile >= 56 && tile <= 61) {
            // One grapple-ready tile on level 10, cell (17, 12), is excluded.
            if (levelId != 10 || col != 17 || row != 12 || tile != 58) {
                moveMode = -1;
                exitTimer = 10;
            }
        } else if (tile == 8) {
            velocityY = 2560;
            jumpState = 0;
            stateLock = 1;
            setPlayerState(2);
            spawnPlayerShot(heroXFixed, heroY() << 8, 30);
            if (!godMode) {
                energy--;
            }
            needRedraw = true;
        } else if (tile != -125 && tile != -122) {
            // Checks the feet row and the rows just above and below, bottom first, for an ability
            // pickup or a checkpoint.
            row--;
            int r = row + 2;
            while (r >= row) {
                int nearby;
                if ((nearby = getTile(col, r)) != 99 && nearby != 100) {
                    // An uncollected ability shows its message, with the tutorial on levels 3 and
                    // 10, and is marked collected so it triggers only once.
                    if (nearby >= 77 && nearby <= 96 && hasAbility(nearby - 77)) {
                        messagePages = 1;
                        showMessage(messageIds[nearby - 77], levelId == 3 ? 11 : levelId == 10 ? 9 : -1);
                        clearAbility(nearby - 77);
                        return;
                    }
                    r--;
                    continue;
                }
                // checkpoint
                startRoom = currentRoom;
                startCol = col;
                startRow = row;
                if (col < 1) {
                    startX = 0;
                } else {
                    startX = -22 * (col - 1);
                }
                // Checkpoints reuse the start-marker camera rules: column 0 or rows 0–5 give a
                // zero offset.
                if (row < 6) {
                    startY = 0;
                    break;
                }
                startY = -14 * (row - 5);
                break;
            }
        } else {
            hasInteraction = true;
            interactIndex = -1;
            if (tutorialPending) {
                checkTutorial();
            }
        }
        if (heroRow >= 17 && fallIsFatal) {
            fallenOff = true;
            setPlayerState(10);
            stateLock = 1;
            return;
        }
    }

    /**
     * Advances the frame after the state's delay. Looping animations wrap; play-once animations
     * stop on their last frame and call endAnimation, which may move on to another state.
     * stateLock 2 freezes the animation.
     */
    public final void updateAnimation() {
        if (stateLock == 2) {
            return;
        }
        if (playerState == 14) {
            velocityY = 0;
        }
        frameCounter++;
        if (frameCounter > frameDelay[animSet][playerState]) {
            frameCounter = 0;
            frameStep++;
            if (frameStep >= frameCounts[animSet][playerState]) {
                if (stateLock == 0) {
                    frameStep = 0;
                    return;
                }
                frameStep--;
                stateLock = 2;
                endAnimation();
            }
        }
    }

    /**
     * Draws the grapple rope and hook, then the hero frame and the weapon sprite at that frame's
     * offset. The hero is skipped on odd invulnerable ticks to blink.
     */
    public final void drawHero(Graphics g) {
        int x = (heroXFixed >> 8) - 11 + scrollX;
        int y = heroRow * 14 + (subRowOffset >> 8) + scrollY - 6;
        if (playerState == 6) {
            y += 7;
        }
        if (moveMode >= 0) {
            // grapple rope
            int height = itemHeight;
            int handOffset = 13;
            if (!facingRight) {
                handOffset = 9;
            }
            int ropeX = x + handOffset - 4 << 8;
            int ropeY = y + 3 - (height >> 1) << 8;
            int endX = curX + (scrollX << 8);
            int endY = curY + (scrollY << 8);
            if (moveMode == 0) {
                ropeY += 2304;
            }
            int tipX;
            if (facingRight) {
                tipX = endX - 512;
            } else {
                tipX = endX - 1024;
            }
            // Ten rope links are spaced evenly between the hand and the hook tip.
            int stepX = (tipX - ropeX) / 9;
            int stepY = (endY - ropeY) / 9;
            for (int k = 0; k < 10; k++) {
                coinSprites[6].draw(g, ropeX >> 8, ropeY >> 8, 0);
                ropeX += stepX;
                ropeY += stepY;
            }
            int hookX = ropeX - stepX >> 8;
            int hookY = (ropeY - stepY >> 8) - (height >> 1);
            coinSprites[facingRight ? 5 : 8].draw(g, hookX, hookY, 0);
        }
        if ((invulnerableTimer & 1) == 0) {
            byte frame = frameMap[animSet][playerState][frameStep];
            int flip = 0;
            if (!facingRight || climbing != 0) {
                flip = 2;
            }
            heroSprites[frame].draw(g, x + 12, y, flip);
            if (weaponSlot == 0) {
                return;
            }
            byte weaponX = frameXOffsets[frameMap[animSet][playerState][frameStep]];
            int weaponY = frameYOffsets[frameMap[animSet][playerState][frameStep]];
            if (playerState == 6) {
                weaponY += 7;
            }
            if (weaponX != 44 && weaponY != 44) {
                int sprite = weaponSlot - 1;
                int weaponFlip = 0;
                int baseX = (heroXFixed >> 8) + scrollX;
                int drawX;
                if (facingRight) {
                    drawX = baseX + weaponX;
                } else {
                    weaponFlip = 2;
                    drawX = baseX - weaponX;
                }
                int drawY = heroRow * 14 + (subRowOffset >> 8) + scrollY - 6 + weaponY;
                weaponSprites[sprite].draw(g, drawX, drawY, weaponFlip);
            }
        }
    }

    // looks for a grapple point ahead of and above the hero
    public final void fireGrapple() {
        int searching = 1;
        if (facingRight) {
            int firstCol = rightTileCol();
            if ((heroXFixed >> 8) % 22 > 11) {
                firstCol++;
            }
            for (int col = firstCol; col < firstCol + 3 && searching != 0; col++) {
                for (int row = this.heroRow; row >= this.heroRow - 3 && searching != 0; row--) {
                    int tile;
                    if (col >= 0 && row >= 0 && ((tile = getTile(col, row)) == 97 || tile == 98)) {
                        startGrapple(col, row, tile);
                        searching = 0;
                    }
                }
            }
            return;
        }
        int firstCol = leftTileCol();
        if ((heroXFixed >> 8) % 22 < 11) {
            firstCol--;
        }
        for (int col = firstCol; col > firstCol - 3 && searching != 0; col--) {
            for (int row = this.heroRow; row >= this.heroRow - 3 && searching != 0; row--) {
                int tile;
                if (col >= 0 && row >= 0 && ((tile = getTile(col, row)) == 97 || tile == 98)) {
                    startGrapple(col, row, tile);
                    searching = 0;
                }
            }
        }
    }

    /**
     * Fires the selected weapon if it has ammo. The shot kind is 3 × (slot - 1) plus the weapon
     * level, and each slot has its own muzzle offset. Returns false only when out of ammo.
     */
    public final boolean tryFireWeapon() {
        byte level = weaponLevel[weaponSlot];
        if (weaponAmmo[weaponSlot] <= 0) {
            return false;
        }
        if (playerState != 6 && playerState != 7 && playerState != 12 && playerState != 13) {
            setPlayerState(7);
            stateLock = 0;
        }
        int muzzle = facingRight ? 256 : -245;
        int front = facingRight ? 256 : -256;
        int y = (heroY() << 8) + 1024;
        switch (weaponSlot) {
            case 1:
                spawnPlayerShot(heroXFixed + muzzle, y, 0 + level);
                break;
            case 2: {
                int reach = facingRight ? 1536 : -1536;
                spawnPlayerShot(heroXFixed + (muzzle + reach), y, 3 + level);
                break;
            }
            case 3:
                y += 256;
                spawnPlayerShot(heroXFixed + muzzle, y, 6 + level);
                break;
            case 4: {
                int reach = front + (facingRight ? 2560 : -2560);
                spawnPlayerShot(heroXFixed + reach, y, 9 + level);
                // At level 2, slot 4 fires a second beam when ammo remains after the first.
                if (weaponAmmo[weaponSlot] > 0 && level == 2) {
                    spawnPlayerShot(heroXFixed + reach, y, 9 + level);
                }
                break;
            }
            case 5: {
                y -= 256;
                int reach = facingRight ? 2560 : -2816;
                // Slot 5 shots alternate 4 px up or down with the parity of the remaining ammo.
                spawnPlayerShot(heroXFixed + (front + reach), y + weaponAmmo[weaponSlot] % 2 * 1024, 12 + level);
                break;
            }
            case 6: {
                int reach = facingRight ? 256 : -512;
                spawnPlayerShot(heroXFixed + (front + reach), y, 15 + level);
                break;
            }
            case 7: {
                int reach = facingRight ? 1536 : -1536;
                spawnPlayerShot(heroXFixed + (muzzle + reach), y, 18 + level);
                break;
            }
            default:
                break;
        }
        midlet.playSound(0, new Integer(3));
        return true;
    }

    /**
     * Strikes every unit whose box overlaps the melee box, then crates and, on level 12, the boss.
     * States 4 to 10 and 12 to 14 cannot strike.
     */
    public final void meleeAttack() {
        if (playerState >= 4 && playerState != 11) {
            return;
        }
        checkCrateHits(-1);
        if (playerState != 11) {
            stateLock = 1;
            setPlayerState(8);
        }
        for (int i = maxUnits - 1; i >= 0; i--) {
            int type;
            if ((type = units[i].type) != -1 && units[i].state != 5) {
                int left = units[i].getX() - Enemy.boxOffsetX[type];
                int top = units[i].getY() + Enemy.boxOffsetY[type];
                byte width = Enemy.boxWidth[type];
                byte height = Enemy.boxHeight[type];
                if (Math.abs(left - heroX()) <= 33 && Math.abs(top - heroY()) <= 14
                        && overlaps(left, top, width, height,
                                (heroXFixed >> 8) + (facingRight ? meleeOffsetX[aimFrame]
                                        : -meleeOffsetX[aimFrame] - meleeWidth[aimFrame]),
                                heroY() + meleeOffsetY[aimFrame], meleeWidth[aimFrame], meleeHeight[aimFrame])
                        && (!units[i].hitByMelee || playerState != 11)) {
                    if (playerState == 11) {
                        units[i].hitByMelee = true;
                    }
                    if (playerState == 11) {
                        units[i].health -= hitDamage[weaponLevel[1]];
                    } else {
                        units[i].health -= hitDamage[weaponLevel[0]];
                    }
                    if (units[i].state != 2) {
                        if (units[i].posX > heroXFixed) {
                            units[i].knockback = 10;
                        } else {
                            units[i].knockback = -10;
                        }
                    }
                    if (units[i].health <= 0) {
                        units[i].setState(5);
                        units[i].phase = 1;
                        if (type != 4) {
                            kills++;
                            killsSinceStart++;
                            if (levelId != 0) {
                                for (int j = 0; j < Enemy.dropCounts[units[i].kind]; j++) {
                                    spawnItem(units[i].getX(), units[i].getY(), 0);
                                }
                            }
                        }
                    } else if (units[i].state != 2) {
                        units[i].setState(4);
                        units[i].stuckTimer = 0;
                    }
                }
            }
        }
        if (levelId == 12) {
            applyHitAll((heroXFixed >> 8) + (facingRight ? meleeOffsetX[aimFrame]
                    : -meleeOffsetX[aimFrame] - meleeWidth[aimFrame]), heroY() + meleeOffsetY[aimFrame],
                    meleeWidth[aimFrame], meleeHeight[aimFrame]);
        }
        if (jumpState == -1) {
            pendingMove = 0;
        }
    }

    /**
     * Finishing a shot, melee, hit, idle or landing animation returns to idle. The double-jump
     * rise changes to its fall animation, and crouch (14) changes to state 11.
     */
    public final void endAnimation() {
        aimFrame = 0;
        if (playerState != 7 && playerState != 8 && playerState != 9 && playerState != 0 && playerState != 4) {
            if (playerState == 13) {
                stateLock = 0;
                setPlayerState(12);
                return;
            }
            if (playerState == 14) {
                stateLock = 0;
                setPlayerState(11);
            }
            return;
        }
        stateLock = 0;
        setPlayerState(0);
    }

    /**
     * Aiming lasts 16 ticks before aimFrame falls back to 0.
     */
    public final void updateAimTimer() {
        if (++aimTimer > 15) {
            aimTimer = -1;
            aimFrame = 0;
        }
    }

    // items near the hero are drawn towards him and picked up
    public final void collectItems() {
        int pickupY = heroY() + 3 + 20;
        for (int i = 11; i >= 0; i--) {
            byte kind = coinKind[i];
            int x = coinX[i];
            short speed = coinVx[i];
            // Health items are left alone while energy is full.
            if (kind != -1 && (energy != 20 || kind != 2)
                    && (speed != 0 || Math.abs(x - heroXFixed) <= 14080
                            && Math.abs((coinY[i] >> 8) - pickupY) <= heroHeight)) {
                short newSpeed;
                if (x > heroXFixed) {
                    newSpeed = (short) (speed - 128);
                } else {
                    newSpeed = (short) (speed + 128);
                }
                int newX;
                if ((newX = x + newSpeed) >= 154880) {
                    newX = 154880;
                }
                int distance;
                if ((distance = Math.abs(newX - heroXFixed)) <= 1408) {
                    needRedraw = true;
                    if (kind <= 1) {
                        // Each bolt adds 10 to both score and coinCount; score is capped at
                        // 999999.
                        score += 10;
                        coinCount += 10;
                        if (score > 999999) {
                            score = 999999;
                        }
                    } else if (kind == 2) {
                        energy += 4;
                        if (energy > 20) {
                            energy = 20;
                        }
                    } else {
                        addAmmo(1);
                    }
                    coinKind[i] = -1;
                    return;
                }
                int dy = coinY[i] - (heroY() + 7 << 8);
                if (distance != 0) {
                    coinY[i] += dy * newSpeed * (newSpeed >= 0 ? -1 : 1) / distance;
                }
                coinX[i] = newX;
                coinVx[i] = newSpeed;
            }
        }
    }

    // refills the unlocked weapon with the least ammo
    public final void addAmmo(int amount) {
        int slot = 1;
        short lowest = 9999;
        for (int w = 1; w < 8; w++) {
            if (w != 6 && (unlockBits & 1 << w) > 0 && weaponAmmo[w] < lowest
                    && weaponAmmo[w] != maxAmmo[w * 3 + weaponLevel[w]]) {
                lowest = weaponAmmo[w];
                slot = w;
            }
        }
        weaponAmmo[slot] += amount * ammoPickup[slot];
        if (weaponAmmo[slot] > maxAmmo[slot * 3 + weaponLevel[slot]]) {
            weaponAmmo[slot] = maxAmmo[slot * 3 + weaponLevel[slot]];
        }
    }

    /**
     * Commands from the name form go to handleCommand. Screen commands are turned into the leave
     * actions 31 (OK) and 30 (BACK) and dispatched as if a key were pressed.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (displayable == dialogForm) {
            handleCommand(command);
            return;
        }
        if (command.getCommandType() == Command.OK && dialogX >= 0) {
            pendingAction = 31;
            dispatchPendingAction();
            return;
        }
        if (command.getCommandType() == Command.BACK && dialogY >= 0) {
            pendingAction = 30;
            dispatchPendingAction();
        }
    }

    /**
     * Ignores commands until the form has been shown for a full second. OK accepts a trimmed name
     * of 4–15 characters, stores it, builds both key codes and shows the key screen; any other
     * command returns to the menu. The form is then released.
     */
    public final void handleCommand(Command command) {
        if (dialogStart == 0L) {
            return;
        }
        if (System.currentTimeMillis() - dialogStart < 1000L) {
            return;
        }
        if (command.getCommandType() == Command.OK) {
            String name;
            int length;
            if ((length = (name = nameField.getString().trim()).length()) < 4) {
                showAlert(ResourceLoader.getString(136), ResourceLoader.getString(137), 1500);
                return;
            }
            if (length >= 16) {
                showAlert(ResourceLoader.getString(136), ResourceLoader.getString(138), 1500);
                return;
            }
            playerName = name;
            menuState = 117;
            computeKeyHash(name, 0);
            computeKeyHash(name, 1);
        } else {
            menuState = 114;
        }
        midlet.showScreen(this);
        dialogForm.removeCommand(okCommand);
        dialogForm.removeCommand(cancelCommand);
        dialogForm = null;
        nameField = null;
        System.gc();
        midlet.playSound(0, new Integer(0));
    }

    /**
     * Shows a timed error alert over the current screen.
     */
    public final void showAlert(String title, String text, int timeout) {
        Alert alert;
        (alert = new Alert(title, text, null, AlertType.ERROR)).setTimeout(timeout);
        midlet.showScreen(alert);
    }

    /**
     * Sums the upper-case characters weighted by position ("ABCD" gives 65 + 132 + 201 + 272 =
     * 670), multiplies by the seed, and turns the eight 4-bit nibbles of the product into symbols
     * 0–3.
     */
    public final void computeKeyHash(String name, int index) {
        String upper = name.toUpperCase();
        int sum = 0;
        int length = upper.length();
        for (int i = 0; i < length; i++) {
            sum += upper.charAt(i) * (i + 1);
        }
        int hash = sum * keyHashSeeds[index];
        for (int i = 0; i < 8; i++) {
            int shift = i * 4;
            keyHashTable[index][i] = quantizeHash((hash & 15 << shift) >> shift);
        }
    }

    /**
     * Splits a nibble into four bands: 0–3 give 0, 4–7 give 1, 8–11 give 2, and 12–15 give 3, so 9
     * gives 2.
     */
    public final int quantizeHash(int value) {
        if (value >= 0 && value <= 3) {
            return 0;
        }
        if (value >= 4 && value <= 7) {
            return 1;
        }
        if (value >= 8 && value <= 11) {
            return 2;
        }
        return 3;
    }

    // draws the eight arrow symbols of a key code
    public final int drawKeyCode(Graphics g, int index, int y) {
        // Draws the label, then eight arrows 14 px apart centred in 110 px. Symbols 0–1 use one
        // sprite and 2–3 the next; values 1 and 3 are flipped, with an offset that keeps them in
        // place. Returns the y below the row.
        int top = drawTextBlock(g, ResourceLoader.getString(index == 0 ? 142 : 143), -1, y, 17);
        ResourceLoader.applyClip(g);
        int x = screenWidth - 110 >> 1;
        int i = 0;
        while (i < 8) {
            ImageSprite arrow = RatchetMIDlet.arrowSprites[1 + keyHashTable[index][i] / 2];
            int transform = 0;
            short dx = 0;
            short dy = 0;
            switch (keyHashTable[index][i]) {
                case 1:
                    transform = 1;
                    dy = arrow.height;
                    break;
                case 3:
                    transform = 2;
                    dx = arrow.width;
                    break;
                default:
                    break;
            }
            arrow.draw(g, x + dx, top + dy, transform);
            i++;
            x += 14;
        }
        ResourceLoader.applyClip(g);
        return top + 14;
    }
}
