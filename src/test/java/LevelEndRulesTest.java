/*
 * Calls GameState.evaluateLevelEnd directly on its static counters. Before each test it resets
 * them: level flags cleared, stage 0 and a level timer of 200000. Phase 1 turns kills, bolts,
 * chests and time into bonuses and totalScore. Running phase 2 after it adds the no-damage,
 * no-kills and perfect flags with their awards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Job 7's rules: the bonuses and flags of GameState.evaluateLevelEnd, as the summary runs it. */
public class LevelEndRulesTest {
    @Before
    public void freshStage() {
        Phone.start();
        Phone.game.resetLevelFlags();
        GameState.stageIndex = 0;
        // 200000 is above the 160000 par time used below, so tests that leave the timer alone get
        // no time bonus.
        GameState.levelTimer = 200000;
    }

    static void evaluate() {
        GameState.evaluateLevelEnd(1);
        GameState.evaluateLevelEnd(2);
    }

    @Test
    public void killBoltChestAndWholeSecondTimeBonuses() {
        GameState.kills = 7;
        GameState.coinCount = 230;
        GameState.chestCount = 2;
        GameState.levelTimer = 100500;
        // Traced: 7 kills × 100 = 700, 230 bolts × 1 = 230, 2 chests × 1000 = 2000. For time,
        // 160000 − 100500 = 59500, i.e. 59 whole seconds × 10 = 590. Together 3520.
        GameState.evaluateLevelEnd(1);
        assertEquals(700, GameState.killBonus);
        assertEquals(230, GameState.coinBonus);
        assertEquals(2000, GameState.chestBonus);
        assertEquals(590, GameState.timeBonus);
        assertEquals(3520, GameState.totalScore);
    }

    @Test
    public void noTimeBonusAtTheParTime() {
        GameState.kills = 1;
        GameState.levelTimer = 160000;
        GameState.evaluateLevelEnd(1);
        assertEquals(0, GameState.timeBonus);
        assertEquals(100, GameState.totalScore);
    }

    @Test
    public void noDamageWithEveryShotLandedAndNoKillsEachAward100000() {
        GameState.shotsFired = 5;
        GameState.attacksHit = 3;
        GameState.cratesBroken = 2;
        evaluate();
        assertTrue(GameState.noDamageFlag);
        assertTrue(GameState.noKillsFlag);
        assertFalse(GameState.perfectFlag);
        // The shots fired (5) equal attacks hit (3) plus crates broken (2), so the no-damage flag
        // holds. Two flags at 100000 each give 200000.
        assertEquals(200000, GameState.totalScore);
    }

    @Test
    public void aHitTakenOrAShotMissedLosesTheNoDamageFlag() {
        GameState.tookDamage = true;
        evaluate();
        assertFalse(GameState.noDamageFlag);
        freshStage();
        // One shot fired with nothing hit breaks that match.
        GameState.shotsFired = 1;
        evaluate();
        assertFalse(GameState.noDamageFlag);
    }

    @Test
    public void perfectNeedsEveryKillSpecialAndNoEnemyLeft() {
        GameState.kills = 4;
        GameState.specialKills = 4;
        evaluate();
        assertTrue(GameState.perfectFlag);
        // 100000 for no damage with no shots, 4 kills × 100, and 10000 for perfect.
        assertEquals(100000 + 400 + 10000, GameState.totalScore);
        freshStage();
        GameState.kills = 4;
        GameState.specialKills = 4;
        // Two units left in unitCounts[1] appear as enemyLeft 2 and cancel perfect.
        GameState.unitCounts[1] = 2;
        evaluate();
        assertEquals(2, GameState.enemyLeft);
        assertFalse(GameState.perfectFlag);
    }
}
