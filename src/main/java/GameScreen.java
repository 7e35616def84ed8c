/*
 * Full-screen canvas that turns key events into the seven slots of GameLogic.keyHeld and holds the
 * soft-key Command labels with the indices GameLogic chooses. Presses and repeats set a slot and
 * releases clear it; the four directions come from game actions and the other keys from raw device
 * codes. The right command index also decides whether one group of raw keys acts as slot 5 or slot
 * 6.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas
{
    /** Soft-key Commands; leftCommand and rightCommand index them for the labels drawn by GameData. */
    static Command[] commands;

    static
    {
        // Index 4 is Back; GameLogic passes 4 as the right command on text and list screens, which
        // moves the first raw-key group to slot 6.
        commands = new Command[] {new Command("Select", Command.SCREEN, 1),
                       new Command("Action", Command.SCREEN, 1),
                       new Command("Continue", Command.SCREEN, 1),
                       new Command("Pause", Command.SCREEN, 3),
                       new Command("Back", Command.BACK, 3)};
    }

    int leftCommand = -1;
    int rightCommand = -1;

    GameScreen()
    {
        // Passing false keeps key events flowing to keyPressed and the other callbacks.
        super(false);
    }

    /**
     * Creates the canvas only once and shares it and its Graphics through GameData.
     */
    static final void initCanvas()
    {
        if(GameData.screen == null) GameData.screen = new GameScreen();
        GameData.screen.setFullScreenMode(true);
        GameData.graphics = GameData.screen.getGraphics();
    }

    protected final void keyPressed(int key)
    {
        dispatchKey(key, true);
    }

    protected final void keyRepeated(int key)
    {
        // A repeat sets the slot again, so a slot consumed by clearKeys comes back while the key
        // stays down.
        dispatchKey(key, true);
    }

    protected final void keyReleased(int key)
    {
        dispatchKey(key, false);
    }

    private final void dispatchKey(int key, boolean pressed)
    {
        int action = 0;

        try
        {
            // getGameAction can throw for codes that are not valid keys; action then stays 0 and
            // the raw-code lists decide.
            action = getGameAction(key);
        }
        catch(Exception e) {}

       switch(action)
       {
           case UP:
               GameLogic.setKeyState(0, pressed);
               return;

           case LEFT:
               GameLogic.setKeyState(2, pressed);
               return;

           case RIGHT:
               GameLogic.setKeyState(3, pressed);
               return;

           case DOWN:
               GameLogic.setKeyState(1, pressed);
               return;

           // Game actions other than the four directions, FIRE included, are handled by raw code
           // only, so a FIRE key with an unlisted code is ignored.
           default:
               // Device-specific soft keys and other raw key codes
               switch(key)
               {
                   case -57346:
                   case -203:
                   case -22:
                   case -7:
                   case -4:
                   case 22:
                   case 106:
                   case 57346:
                       // The same key becomes slot 6 when rightCommand is 4, and slot 5 otherwise.
                       GameLogic.setKeyState(rightCommand == 4 ? 6 : 5, pressed);
                       return;

                   case -57345:
                   case -202:
                   case -26:
                   case -23:
                   case -21:
                   case -20:
                   case -6:
                   case -5:
                   case -1:
                   case 10:
                   case 13:
                   case 20:
                   case 21:
                   case 23:
                   case 105:
                   case 57345:
                       GameLogic.setKeyState(4, pressed);
                       return;

                   // These codes fall through to slot 6.
                   case -204:
                   case -16:
                   case -11:
                   case -8:
                   case 27:
                   case 127:
                       break;

                   case 8:
                       // Code 8 is confirm only when the device reports it as FIRE, and slot 6
                       // otherwise.
                       if(action == FIRE)
                       {
                           GameLogic.setKeyState(4, pressed);
                           return;
                       }
                       break;

                   default:
                       // Unlisted keys are ignored.
                       return;
               }

               GameLogic.setKeyState(6, pressed);
               return;
        }
    }

    public static final void vibrate()
    {
        try
        {
            // Vibrates for 400 ms, and any failure is ignored.
            GameMidlet.display.vibrate(400);
        }
        catch(Exception e) {}
    }

    /**
     * A rightCommand of 4 (Back) changes the soft key mapping in dispatchKey.
     */
    public final void setCommands(int left, int right)
    {
        // Indices into commands; in this class only rightCommand is read, by dispatchKey.
        leftCommand = left;
        rightCommand = right;
    }
}
