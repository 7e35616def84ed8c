/*
 * Tests the start-up, the main menu (state 2) and its screens by pressing key slots through Phone.
 * The setup starts the MIDlet at most once and forces state 2, so every test begins on the main
 * menu with the game thread held. The last two tests let the real thread run on its own, and close
 * and restart the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The start, the main menu and its text screens. */
public class MenuTest
{
    @Before
    public void setUp() throws Exception
    {
        Phone.start();
        Phone.go(2);
    }

    @Test
    public void startLoadsAssetsAndReachesMainMenu()
    {
        assertTrue(Phone.reachedMenu);
        // Loading ends with the bar full at 127.
        assertEquals(127, GameData.progress);
        assertEquals(30, GameData.frames.length);
        for(int i = 0; i < 34; i++)
            assertNotNull(GameData.tileImages[i]);
        assertNotNull(GameData.icons[22]);
        assertNotNull(GameData.sprites[6]);
        assertEquals(5, GameData.strings.length);
    }

    @Test
    public void cursorWrapsAndBackReturnsFromEveryScreen()
    {
        // The cursor may be left anywhere by an earlier test, so down is pressed until it reaches
        // 0.
        while(GameLogic.selectedIndex != 0)
            Phone.press(1);
        // Up from the first of the five items wraps to item 4, and down from item 4 wraps back to
        // 0.
        Phone.press(0);
        assertEquals(4, GameLogic.selectedIndex);
        Phone.press(1);
        assertEquals(0, GameLogic.selectedIndex);

        Phone.choose(0);
        assertEquals(34, GameLogic.currentState);
        assertTrue(GameData.strings.length > 1);
        // Soft key 6 goes back one screen.
        Phone.press(6);
        assertEquals(2, GameLogic.currentState);

        Phone.choose(2);
        assertEquals(32, GameLogic.currentState);
        assertEquals(4, GameData.strings.length);
        // Item 3 of the 32 list opens 33; backing out goes through 32 before reaching 2.
        Phone.choose(3);
        assertEquals(33, GameLogic.currentState);
        assertEquals("The exit", GameData.strings[0].trim());
        Phone.press(6);
        assertEquals(32, GameLogic.currentState);
        Phone.press(6);
        assertEquals(2, GameLogic.currentState);
    }

    @Test
    public void infoShowsVersionAndBestScore()
    {
        Phone.choose(3);
        assertEquals(16, GameLogic.currentState);
        Phone.choose(0);
        assertEquals(17, GameLogic.currentState);
        assertEquals("1.0.0", GameData.strings[GameData.strings.length - 2]);
        Phone.press(6);
        assertEquals(16, GameLogic.currentState);

        // 305 is split least significant first, with -1 for the two unused leading digits: {5, 0,
        // 3, -1, -1}.
        Game.bestScore = 305;
        Phone.choose(4);
        assertEquals(18, GameLogic.currentState);
        assertArrayEquals(new byte[] {5, 0, 3, -1, -1}, GameData.scoreDigits);
        Phone.press(6);
        assertEquals(16, GameLogic.currentState);
        assertEquals(0, Game.score);
        // The best score is static, so it is put back to keep it from reaching the next test.
        Game.bestScore = 0;

        Phone.choose(5);
        assertEquals(2, GameLogic.currentState);
    }

    @Test
    public void menuRunsOneUpdateEachTick() throws Exception
    {
        // The game thread runs the menu on its own clock until the next test holds it again.
        GameMidlet.display.setCurrent(GameData.screen);
        while(GameMidlet.display.getCurrent() != GameData.screen)
            Thread.sleep(20);
        // The pause lets the thread get going before frames are counted.
        Thread.sleep(200);
        int frames = GameLogic.frameCount;
        Thread.sleep(1000);
        frames = GameLogic.frameCount - frames;
        // 25 ticks of 40 ms in a second
        assertTrue(frames > 15 && frames < 38);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        // Item 4 of the main menu closes the MIDlet; start then finds no instance and boots it
        // again.
        Phone.choose(4);
        assertNull(GameMidlet.instance);
        Phone.start();
        assertTrue(Phone.reachedMenu);
    }
}
