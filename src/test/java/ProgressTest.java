/*
 * Tests the pause menu, the level-end tally, losing, and the best score and level kept in the
 * saved record. The setup starts the MIDlet once and clears score, best score and highest level,
 * since each is static. The tests play a level through Phone, press soft keys and menu items, and
 * check the states reached and the saved values.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The pause menu, the level end, losing, and progress kept. */
public class ProgressTest
{
    @Before
    public void setUp() throws Exception
    {
        Phone.start();
        Game.resetScore();
        Game.bestScore = 0;
        Game.maxLevel = 0;
    }

    @Test
    public void pauseMenuItemsResumeResetHintsAndQuit()
    {
        Phone.play(0);
        // Soft key 5 opens the five-item pause menu (97) and soft key 6 resumes play.
        Phone.press(5);
        assertEquals(97, GameLogic.currentState);
        assertEquals(5, GameData.strings.length);
        Phone.press(6);
        assertEquals(120, GameLogic.currentState);

        Phone.press(5);
        // Item 1 clears every hint flag and goes back to play.
        Phone.choose(1);
        assertEquals(120, GameLogic.currentState);
        assertEquals(0, Game.hintFlags);

        Phone.press(5);
        // Item 3 opens 100 the first time; after two fire presses back to 97, choosing it again
        // opens 99.
        Phone.choose(3);
        assertEquals(100, GameLogic.currentState);
        Phone.press(4);
        assertEquals(99, GameLogic.currentState);
        Phone.press(4);
        assertEquals(97, GameLogic.currentState);
        Phone.choose(3);
        assertEquals(99, GameLogic.currentState);
        Phone.press(6);

        // Item 0 quits to state 66 and drops the actors.
        Phone.choose(0);
        assertEquals(66, GameLogic.currentState);
        assertNull(Game.actors);
    }

    @Test
    public void codeNeedsSeventeenAlternatingPressesAndAWrongKeyStartsOver()
    {
        Phone.play(0);
        Phone.press(5);
        Phone.choose(2);
        assertEquals(98, GameLogic.currentState);
        // The up press breaks the run, so the next 16 alternating presses come one short; the
        // 17th, left, unlocks every level.
        for(int i = 0; i < 16; i++)
            Phone.press(2 + (i & 1));
        Phone.press(0);
        for(int i = 0; i < 16; i++)
            Phone.press(2 + (i & 1));
        assertEquals(0, Game.maxLevel);

        Phone.press(2);
        assertEquals(Game.levelCount, Game.maxLevel);
        assertEquals("Cheat!", GameData.strings[0]);

        Phone.press(6);
        // The path back into level select shows all three levels as allowed, so maxIndex is 2.
        Phone.choose(0);
        Phone.choose(1);
        Phone.choose(1);
        assertEquals(64, GameLogic.currentState);
        assertEquals(2, GameLogic.maxIndex);
    }

    @Test
    public void exitTallyTurnsRescuesKillsAndEnergyIntoScoreThenNextIntro()
    {
        Phone.play(0);
        Game.addScore(45);
        Game.itemsLeft = 0;
        Game.rescues = 1;
        Game.kills = 1;
        Enemy player = Game.actors[0];
        Phone.place(player, 9, 8, 0);
        // The tally below adds 60, 70 and 10 to the 45 already scored, giving 185, and stores it
        // as the new best.
        player.energy = 31;
        Phone.hold(3, 4);
        Phone.step(24);
        Phone.settle();
        assertEquals(68, GameLogic.currentState);
        // The level is raised as the exit is reached, before the tally runs.
        assertEquals(1, Game.level);

        Phone.step(400);
        Phone.settle();
        assertEquals(45 + 60 + 70 + 10, Game.score);
        assertEquals(65, GameLogic.currentState);
        assertEquals(1, Game.maxLevel);
        assertEquals(Game.score, Game.bestScore);

        Game.level = 2;
        Phone.play(2);
        // With the partner's energy at 0 the exit of level 2 can be used; after its tally, fire
        // shows 69 and then returns to the main menu.
        Game.actors[Game.partnerIndex].energy = 0;
        Phone.place(Game.actors[0], 9, 8, 0);
        Phone.hold(3, 4);
        Phone.step(24);
        Phone.settle();
        Phone.step(14);
        Phone.press(4);
        assertEquals(69, GameLogic.currentState);
        Phone.press(4);
        assertEquals(2, GameLogic.currentState);
    }

    @Test
    public void fallingEndsTheGameWithNewBestOrGameOverMenu()
    {
        Phone.play(0);
        Game.addScore(10);
        lose();
        // A score of 10 beats the best of 0, so losing shows 67 first and stores 10, then falls
        // through to 66 after 310 ticks.
        assertEquals(67, GameLogic.currentState);
        assertEquals(10, Game.bestScore);
        Phone.step(310);
        Phone.settle();
        assertEquals(66, GameLogic.currentState);
        Phone.choose(0);
        assertEquals(120, GameLogic.currentState);
        assertEquals(0, Game.level);

        // With a score of 0 there is no new best, so losing goes straight to the 66 menu, whose
        // item 1 leads to the main menu.
        lose();
        assertEquals(66, GameLogic.currentState);
        Phone.choose(1);
        assertEquals(2, GameLogic.currentState);
    }

    /** The player's last point of energy goes on a step; the fall ends the game. */
    private void lose()
    {
        Game.actors[0].energy = 1;
        // One point of energy is taken by walking up, so four ticks of up are enough to start the
        // fall.
        Phone.hold(0, 4);
        Phone.step(30);
        Phone.settle();
    }

    @Test
    public void savedRecordIsReadBackOnStart()
    {
        Game.score = 1234;
        Game.level = 2;
        Game.hintFlags = 0x80405;
        // updateBest returns true for a new best and saves it; clearing the fields and calling
        // loadAssets shows that score, level and hint flags are read back.
        assertTrue(Game.updateBest());

        Game.bestScore = 0;
        Game.maxLevel = 0;
        Game.hintFlags = 0;
        Game.loadAssets();
        assertEquals(1234, Game.bestScore);
        assertEquals(2, Game.maxLevel);
        assertEquals(0x80405, Game.hintFlags);
    }
}
