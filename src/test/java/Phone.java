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
        if(GameMidlet.instance == null)
        {
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                    Phone.class.getResource("/program.jad").getPath(), "GameMidlet"});
            for(int i = 0; i < 200 && (GameLogic.currentState != 2 || GameLogic.stateChanging); i++)
                Thread.sleep(50);
            reachedMenu = GameLogic.currentState == 2;
        }

        GameMidlet.display.setCurrent(new Form("held"));
        while(GameMidlet.display.getCurrent() == GameData.screen)
            Thread.sleep(20);
        Thread.sleep(300);
    }

    /** One 40 ms tick each, as GameMidlet.run steps it, with a render. */
    static void step(int frames)
    {
        for(int i = 0; i < frames && GameMidlet.instance != null; i++)
        {
            if(GameLogic.currentState == 120) Game.stepActors();
            else GameLogic.update();
            GameData.render();
        }
    }

    /** Steps until a state change has settled. */
    static void settle()
    {
        for(int i = 0; i < 40 && GameLogic.stateChanging; i++)
            step(1);
    }

    /** Presses and releases a key slot (0 up, 1 down, 2 left, 3 right, 4 fire, 5 and 6 soft keys). */
    static void press(int slot)
    {
        GameLogic.setKeyState(slot, true);
        step(1);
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

    /** Goes straight to a state, as the program's forceState does. */
    static void go(int state)
    {
        GameLogic.clearKeys(false);
        GameLogic.forceState(state);
        settle();
    }
}
