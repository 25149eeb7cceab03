/*
 * Plays a level, and in the last test level 2, through Phone's key presses, timed holds and
 * condition waits, then checks the static GameState counters and the fields of the running game.
 * Each test calls play() first, and g is only set by it. Tests skip walking by writing heroRow and
 * heroXFixed, the latter as a pixel x shifted left by 8 (275 << 8 = 70400). A fresh game is
 * expected to start with unlockBits 3 and levelMask 2049.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Job 6: playing a level; then the rules play rests on (respawn, crates, weapons, ammo). */
public class PlayTest {
    GameState g;

    void play() {
        Phone.freshGame();
        g = Phone.game;
    }

    @Test
    public void walksShootsACrateOpenTakesItsBoltsAndJumps() {
        play();
        Phone.hold(Phone.RIGHT, 900);
        // the shot breaks the bolt crate at column 6; its two bolts home in on the hero
        Phone.press(Phone.FIRE);
        // One press is expected to spend exactly one round of slot 1.
        assertEquals(49, GameState.weaponAmmo[1]);
        Phone.waitFor(() -> GameState.score == 20, 3000);
        assertEquals(1, GameState.cratesBroken);
        Drawn hud = new Drawn();
        g.drawHud(hud);
        // The HUD draws exactly two texts, ammo first, then score.
        assertEquals(Arrays.asList("49", "20"), hud.texts);
        // jumpState -1 marks the hero standing at row 13; after two UP presses it is 1 and the
        // hero is above that row.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(1, g.jumpState);
        assertTrue(g.heroRow < 13);
        Phone.waitFor(() -> g.jumpState == -1, 3000);
        assertEquals(13, g.heroRow);
    }

    @Test
    public void respawnsAtTheCheckpointAfterAFallAndAfterLosingAllEnergy() {
        play();
        g.heroXFixed = 275 << 8; // column 12, just left of the checkpoint (column 13, x 297)
        Phone.hold(Phone.RIGHT, 300);
        assertEquals(13, g.startCol);
        g.heroRow = 17; // below the map: a fall
        Phone.waitFor(() -> GameState.deaths == 1 && g.playerState == 0, 3000);
        assertEquals(297, g.heroX());
        // Losing all energy is a second death; the respawn refills energy to 20 and puts the hero
        // back at x 297, row 13, the checkpoint column recorded in startCol.
        g.energy = 0;
        Phone.waitFor(() -> g.energy == 20, 3000);
        assertEquals(2, GameState.deaths);
        assertEquals(297, g.heroX());
        assertEquals(13, g.heroRow);
    }

    @Test
    public void grapplesOntoTheLedgeBreaksTheAmmoCrateAndDropsThrough() {
        play();
        g.heroXFixed = 338 << 8; // on the grapple floor, column 15
        // moveMode -1 is expected on the grapple floor; after UP it becomes -2 once the hero is at
        // row 11.
        Phone.waitFor(() -> g.moveMode == -1, 1000);
        Phone.press(Phone.UP);
        Phone.waitFor(() -> g.moveMode == -2 && g.heroRow == 11 && g.jumpState == -1, 3000);
        Phone.press(Phone.FIRE); // 49 rounds, then the ammo crate's pickup adds 15
        Phone.waitFor(() -> GameState.weaponAmmo[1] == 64, 3000);
        assertEquals(-1, g.obstacleKind[0]);
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> g.heroRow == 13 && g.jumpState == -1, 3000);
    }

    @Test
    public void shotsKillAWalkerWhichDropsABolt() {
        play();
        g.heroXFixed = 429 << 8; // column 19, left of the walker (6 hit points)
        // keyPressed without keyReleased keeps FIRE held through the wait, so shots repeat until
        // the walker dies.
        g.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> GameState.kills == 1, 5000);
        g.keyReleased(Phone.FIRE);
        // Six hits for six hit points, so each hit takes one point.
        assertEquals(6, GameState.attacksHit);
        Phone.waitFor(() -> g.units[0].type == -1, 2000);
        assertTrue(g.coinKind[11] == 0 || g.coinKind[11] == 1);
    }

    @Test
    public void aWalkerMovesOnceATick() {
        play();
        g.heroXFixed = 429 << 8; // the walker at column 22 comes on
        Phone.sleep(500);
        ResourceLoader.setState((byte) 0); // the loop idles, and this test runs one tick itself
        Phone.sleep(300);
        Enemy walker = g.units[0];
        int x = walker.posX;
        g.frameTime = 101;
        // With the loop idle this single update is the only tick, so posX must change by exactly
        // speed.
        g.update();
        ResourceLoader.setState((byte) 1);
        assertTrue(walker.speed != 0);
        assertEquals(walker.speed, walker.posX - x);
    }

    @Test
    public void hashCyclesThroughOwnedWeaponsOnly() {
        play();
        // 0x28 sets bits 3 and 5; with bits 0 and 1 already set and slot 1 current, key code 35
        // ('#') steps 1, 3, 5 and wraps to 1, never to 0.
        GameState.unlockBits |= 0x28; // slots 3 and 5 owned too
        int[] slots = new int[3];
        for (int i = 0; i < 3; i++) {
            Phone.press(35);
            slots[i] = GameState.weaponSlot;
        }
        assertEquals("[3, 5, 1]", Arrays.toString(slots));
    }

    @Test
    public void heldFireRepeatsOneRoundAShotAndMeleesWhenEmpty() {
        play();
        GameState.weaponAmmo[1] = 3;
        // Three rounds give three shots; the rest of the hold fires nothing.
        Phone.hold(Phone.FIRE, 1200); // slot 1 repeats every 4 ticks
        assertEquals(0, GameState.weaponAmmo[1]);
        assertEquals(3, GameState.shotsFired);
        g.keyPressed(Phone.FIRE);
        // With no ammo a held FIRE gives playerState 8 and spends no round or shot.
        Phone.waitFor(() -> g.playerState == 8, 1000);
        g.keyReleased(Phone.FIRE);
        assertEquals(0, GameState.weaponAmmo[1]);
        assertEquals(3, GameState.shotsFired);
    }

    @Test
    public void cheatKeysDoNothingWithoutCheatMode() {
        play();
        for (int k : new int[] {57, 48, 55}) {
            Phone.press(k);
        }
        assertFalse(GameState.godMode);
        assertEquals(3, GameState.unlockBits);
        assertEquals(2049, GameState.levelMask);
        assertFalse(g.messageActive);
    }

    @Test
    public void levelTwoRidesTheRailAndThePlatformAndItsTurretShootsTheHero() {
        play();
        // Bit 1 of levelMask opens level 2, which the next menu keys start.
        GameState.levelMask |= 2;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.dismissMessages();
        assertEquals(2, GameState.levelId);
        g.heroXFixed = 121 << 8; // under the rail from (3, 11) down to (8, 12)
        Phone.press(Phone.UP);
        Phone.waitFor(() -> g.playerState == 6, 2000);
        Phone.waitFor(() -> g.playerState != 6, 3000);
        assertTrue(g.heroX() > 187); // carried past the rail's lower end
        // + binds tighter than <<, so the whole sum (platform x, its offset, 11) is shifted.
        g.heroXFixed = g.platformX[3] + g.platformDx[3] + 11 << 8; // above the platform from (10, 12)
        g.heroRow = 9;
        Phone.waitFor(() -> g.onPlatform && g.jumpState == -1, 2000);
        int x = g.heroX(), offset = x - g.platformX[3] - g.platformDx[3];
        // Once the hero has moved at least 5 pixels with the platform, its distance from the
        // platform may drift by at most 2.
        Phone.waitFor(() -> Math.abs(g.heroX() - x) >= 5, 2000);
        assertTrue(Math.abs(g.heroX() - g.platformX[3] - g.platformDx[3] - offset) <= 2);
        assertEquals(154, g.heroY());
        int energy = g.energy;
        g.heroXFixed = 400 << 8; // in range of the turret at (21, 13)
        g.heroRow = 13;
        // The wait ends when tookDamage turns true; energy must then be below its earlier value.
        Phone.waitFor(() -> GameState.tookDamage, 3000);
        assertTrue(g.energy < energy);
    }
}
