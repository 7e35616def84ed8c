import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's Headless host, then holds its game thread by
 * showing another screen, so that tests step the game the way that thread does.
 */
final class Phone
{
    static boolean reachedMenu = false;

    static void start() throws Exception
    {
        // The MIDlet boots once per test run, and again only after it has been destroyed.
        if(GameMidlet.instance == null)
        {
            // A restarted MIDlet comes with fresh statics on a phone; its state machine starts at 0.
            GameLogic.currentState = 0;
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                    Phone.class.getResource("/program.jad").getPath(), "GameMidlet"});
            // Up to 300 waits of 50 ms for the main menu with no state change under way.
            for(int i = 0; i < 300 && (GameLogic.currentState != 2 || GameLogic.stateChanging); i++)
                Thread.sleep(50);
            reachedMenu = GameLogic.currentState == 2;
        }

        // With another screen current, GameMidlet.run only sleeps, so the tests alone step the
        // game.
        GameMidlet.display.setCurrent(new Form("held"));
        while(GameMidlet.display.getCurrent() == GameData.screen)
            Thread.sleep(20);
        // Time for a tick already under way to finish.
        Thread.sleep(300);
    }

    /** One 40 ms tick each, as GameMidlet.run steps it, with a render. */
    static void step(int frames)
    {
        // Stops early if a step destroys the MIDlet.
        for(int i = 0; i < frames && GameMidlet.instance != null; i++)
        {
            // In play only the actors step, as in GameMidlet.run.
            if(GameLogic.currentState == 120) Game.stepActors();
            else GameLogic.update();
            GameData.render();
        }
    }

    /** Steps until a state change has settled. */
    static void settle()
    {
        // At most 40 steps.
        for(int i = 0; i < 40 && GameLogic.stateChanging; i++)
            step(1);
    }

    /** Presses and releases a key slot (0 up, 1 down, 2 left, 3 right, 4 fire, 5 and 6 soft keys). */
    static void press(int slot)
    {
        GameLogic.setKeyState(slot, true);
        step(1);
        // Released before settling, so the press counts on one step only.
        GameLogic.setKeyState(slot, false);
        settle();
    }

    /** Moves the cursor down to an item and selects it. */
    static void choose(int index)
    {
        while(GameLogic.selectedIndex != index)
            press(1);
        press(4);
    }

    /** Loads a level as fire on its intro does, with the hints of events 0 to 17 marked seen. */
    static void play(int level)
    {
        Game.level = level;
        // From the intro, whatever screen the last test left: leaving 64 would set the level.
        GameLogic.currentState = 65;
        go(-5);
        Game.hintFlags = 0x3FFFF;
    }

    /** Puts an actor on a tile, standing still for some frames. */
    static void place(Enemy a, int x, int y, int pause)
    {
        a.stepX = a.stepY = 0;
        a.framesLeft = pause;
        a.tileX = x;
        a.tileY = y;
        // Tiles are 16 pixels: tile 5 is pixel 80.
        a.pixelX = x << 4;
        a.pixelY = y << 4;
    }

    /** Holds a key slot for some frames. */
    static void hold(int slot, int frames)
    {
        GameLogic.setKeyState(slot, true);
        step(frames);
        GameLogic.setKeyState(slot, false);
    }

    /** Goes straight to a state, as the program's forceState does. */
    static void go(int state)
    {
        // Keys are cleared first, so none carries into the new state.
        GameLogic.clearKeys(false);
        GameLogic.forceState(state);
        settle();
    }
}
