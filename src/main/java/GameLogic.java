/*
 * Runs the game's screen-level state machine. Each frame, update reads the key slots filled by
 * GameScreen, handles the current numbered state and requests transitions. changeState plays each
 * transition out as an eight-frame fade out, a switch, and an eight-frame fade in. Leaving a state
 * clears its text and soft keys, usually drops its image and settles its results; entering one
 * loads strings from resources into GameData.strings, picks an image and sets soft keys. Negative
 * targets are resolved into real states at switch time from game progress and hint flags. Menus
 * share one cursor with animated highlight levels, while the battle and the hint overlay reuse
 * stateTimer and frameCount as their own counters once no transition is active.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameLogic
{
    /**
     * Target state for each main-menu row, indexed by selectedIndex in actSequence; row 1 leads to
     * 64, where Game.level is chosen, and the last row leads to 127, which ends the MIDlet.
     */
    private static final byte[] mainMenuTargets = {34, 64, 32, 16, 127};
    /**
     * Pause-menu rows; negative entries are resolved in changeState, so row 1 (-6) clears
     * hintFlags before returning to 120 and row 0 (-4) becomes 66, while row 4 resumes 120
     * directly.
     */
    private static final byte[] pauseMenuTargets = {-4, -6, 98, -8, 120};
    /**
     * Row 0 (-5) runs Game.loadLevel and plays again in 120; row 1 returns to the main menu, and
     * Back forces it too.
     */
    private static final byte[] gameOverTargets = {-5, 2};
    /**
     * The first four rows all open 17, which then picks its text and title from selectedIndex; row
     * 4 opens 18 and the last row returns to 2, which Back also forces.
     */
    private static final byte[] infoTargets = {17, 17, 17, 17, 18, 2};

    /**
     * Changed by changeState at each switch, and also set directly by showHint (122) and by the
     * end of the hint overlay (120).
     */
    public static int currentState = 0;
    /**
     * Target of a pending transition; it may be negative until changeState resolves it, and it
     * returns to 0 when the fade-in ends.
     */
    public static int nextState = 0;
    /**
     * Fade progress during a transition, counting up to 8 and then back down to 0. States 68 and
     * 122 reuse it as a counter, which works because it rests at 0 once stateChanging is cleared.
     */
    public static int stateTimer = 0;
    /**
     * Set by requestState or forceState and cleared when the fade-in ends; while it is set, update
     * runs changeState instead of the normal state handling.
     */
    public static boolean stateChanging = false;
    public static int stepIndex = 0;

    /**
     * Counts frames since the last switch, including the fade-in frames, so the delays in
     * actAfterDelay and the limits in 68 and 122 are measured from the switch itself.
     */
    static int frameCount = 0;
    /**
     * Key slots written by GameScreen.dispatchKey: 0 up, 1 down, 2 left, 3 right, 4 confirm, and 5
     * and 6 as mapped there.
     */
    static boolean[] keyHeld = new boolean[7];

    /**
     * Counts alternating presses in state 98; an even count waits for left and an odd count waits
     * for right.
     */
    private static int comboCount = 0;
    private static int partnerAttackFrames = 14;
    private static int textCount = 0;

    /**
     * Cursor row for the current list, kept in 0..maxIndex by moveCursor. It survives leaving a
     * menu, so entering 17 or 33 and leaving 64 read the row that was chosen.
     */
    static int selectedIndex = 0;
    /**
     * Last row the cursor may reach; it can be below the end of the list, as in level selection,
     * where Game.maxLevel caps it.
     */
    static int maxIndex = 0;
    /**
     * Holds the main-menu row while other states use selectedIndex; it is restored on entering 2
     * again.
     */
    private static int savedIndex = 0;
    /**
     * Per-row highlight level between 0 and 256, animated by updateSelectionLevels.
     */
    static int[] selectionLevels = null;

    /**
     * Prepares cursor data for the list already in GameData.strings, so that list must be loaded
     * first. maxIndex is index clamped to the last entry; for example, index 5 with three strings
     * gives 2. The level array is reallocated only when the row count changes, and otherwise
     * zeroed so no old highlight carries over.
     */
    private static void initSelection(int index)
    {
        textCount = (byte)GameData.strings.length;
        maxIndex = index >= textCount ? textCount - 1 : index;

        if(selectionLevels == null || selectionLevels.length != textCount)
        {
            selectionLevels = new int[textCount];
        }
        else
        {
            for(int i = 0; i < selectionLevels.length; i++)
                selectionLevels[i] = 0;
        }
    }

    /**
     * Per-frame step; it returns false when state 127 ends the MIDlet or when the hint overlay
     * closes back to 120, and true otherwise.
     */
    public static final boolean update()
    {
        frameCount++;

        if(stateChanging)
        {
            changeState();
            GameData.redrawNeeded = true;
            // Clears slots 0 to 4 every fade frame, so a press made during the fade is not acted
            // on by the new state; slots 5 and 6 are kept.
            clearKeys(true);

            // This switch tests the state as it is after changeState, so on the switch frame the
            // new state's rows already animate and the battle begins its slide during the fade-in.
            switch(currentState)
            {
                case 2:
                case 16:
                case 32:
                case 64:
                case 66:
                case 97:
                    updateSelectionLevels();
                    return true;

                case 96:
                    updateBattle();
                    return true;

                // State 127 is reached only through a switch; changeState returns early for it,
                // and this branch then ends the MIDlet on that same frame.
                case 127:
                    GameMidlet.instance.notifyDestroyed();
                    GameMidlet.instance = null;
                    return false;
            }

            return true;
        }

        // States that only show text set nextTarget; keys 4, 5 or 6 then go there, and up and down
        // scroll the text.
        int nextTarget = 0;

        switch(currentState)
        {
            case 1:
                // Splash: keys 4, 5 or 6, or 75 frames since the switch, move on to the main menu;
                // state 3 below waits 50 frames before opening the splash.
                actAfterDelay(2, 75);
                break;

            case 2:
                actSequence(mainMenuTargets);
                break;

            case 3:
                actAfterDelay(1, 50);
                break;

            case 16:
                actSequence(infoTargets);
                break;

            case 17:
            case 18:
                nextTarget = 16;
                break;

            case 32:
                // Confirm opens 33 for the chosen row, and Back forces the main menu without a
                // fade-out.
                actAndRepeat(33, 2);
                break;

            case 33:
                nextTarget = 32;
                break;

            case 34:
                nextTarget = 2;
                break;

            case 64:
                // In level selection, confirm opens the intro in 65 for the selected row, and 5 or
                // 6 return to the main menu; actAndRepeat never forces a state here.
                if(!keyHeld[5] && !keyHeld[6])
                {
                    actAndRepeat(65, 65);
                }
                else
                {
                    requestState(2);
                }
                break;

            case 65:
                // Level intro: confirm resolves through -5, which loads the level and starts play
                // in 120, while 5 or 6 go back to level selection.
                if(keyHeld[4])
                {
                    requestState(-5);
                }
                else if(keyHeld[5] || keyHeld[6])
                {
                    requestState(64);
                }

                scrollText();
                break;

            case 66:
                actSequence(gameOverTargets);
                break;

            case 67:
                // Holds for 300 frames or until a key, then shows the game-over list; leaving 67
                // keeps its image.
                actAfterDelay(66, 300);
                break;

            case 68:
                // Tally after a level. Once frameCount reaches 14, counted from the switch, each
                // rescue and then each kill becomes a run of stateTimer frames worth 2 points
                // each, so a rescue gives 30 x 2 = 60 and a kill 35 x 2 = 70.
                if(frameCount >= 14)
                {
                    // The rescue or kill is removed while its run still has two frames left, so
                    // when the counter reaches 0 the next check already sees the reduced count.
                    if(stateTimer == 2)
                    {
                        if(Game.rescues > 0) Game.rescues--;
                        else if(Game.kills > 0) Game.kills--;
                    }

                    if(stateTimer > 0)
                    {
                        Game.addScore(2);
                        stateTimer--;
                        GameData.redrawNeeded = true;
                    }
                    else
                    {
                        if(Game.rescues > 0)
                        {
                            stateTimer = 30;
                        }
                        else if(Game.kills > 0)
                        {
                            stateTimer = 35;
                        }
                        else if(Game.actors[0].energy > 0)
                        {
                            Game.addScore(1);
                            GameData.redrawNeeded = true;
                            Game.actors[0].energy -= 3;
                            if(Game.actors[0].energy < 0) Game.actors[0].energy = 0;
                        }
                        else if(frameCount > 300)
                        {
                            requestState(-1);
                        }

                        if(keyHeld[4] || keyHeld[5])
                        {
                            requestState(-1);
                        }
                    }
                }
                break;

            case 69:
                // Shown after the last level; it returns to the main menu after 1000 frames or on
                // keys 4, 5 or 6.
                actAfterDelay(2, 1000);
                break;

            case 95:
                nextTarget = 96;
                break;

            case 96:
                updateBattle();
                break;

            case 97:
                // Pause menu: rows map through pauseMenuTargets, and Back resumes play in 120
                // through actSequence.
                actSequence(pauseMenuTargets);
                break;

            case 98:
                // Up, down, confirm or 5 reset the count; 4 and 5 also leave for 97 through
                // nextTarget below.
                if(keyHeld[0] || keyHeld[1] || keyHeld[4] || keyHeld[5])
                {
                    comboCount = 0;
                }
                else
                {
                    // Alternating left/right presses count towards unlocking every level
                    if((comboCount & 1) == 0)
                    {
                        if(keyHeld[2]) comboCount++;
                    }
                    else if(keyHeld[3])
                    {
                        comboCount++;
                    }

                    // Both slots are cleared each frame, so one press, or one repeat event from
                    // GameScreen, counts once instead of on every frame it is held.
                    keyHeld[2] = keyHeld[3] = false;

                    // A count above 16 needs at least 17 counted presses, starting with left.
                    if(comboCount > 16)
                    {
                        Game.maxLevel = Game.levelCount;
                        GameData.strings[0] = "Cheat!";
                        GameData.redrawNeeded = true;
                    }
                }

                nextTarget = 97;
                break;

            case 99:
                nextTarget = 97;
                break;

            // 100 chains to 99, which returns to the pause menu.
            case 100:
                nextTarget = 99;
                break;

            // Hint overlay, with stateTimer as its slide amount. It opens by 2 per frame from 0 to
            // 32 over 16 frames and then holds at 32. It closes by 3 per frame from 31 through 28,
            // 25 and so on down to -2, and play then resumes in 120 with no fade.
            case 122:
                scrollText();

                if(stateTimer < 32)
                {
                    GameData.redrawNeeded = true;
                    // The direction follows frameCount rather than how the close began. Setting 31
                    // before frame 33 just reopens the overlay to 33, so closing can start only
                    // once frameCount reaches 33.
                    stateTimer = (frameCount < 33 ? stateTimer + 2 : stateTimer - 3);
                    // Clears slots 0 to 4 on every slide frame, so no press made while the overlay
                    // moves is kept.
                    clearKeys(true);

                    if(stateTimer < 0)
                    {
                        currentState = 120;
                        frameCount = 0;
                        GameData.screen.setCommands(1, 3);
                        return false;
                    }
                }
                else
                {
                    if(keyHeld[4] || keyHeld[5] || frameCount > 250)
                    {
                        stateTimer = 31;
                    }
                    else
                    {
                        // Holding slot 0 to 3 or 6 pins frameCount at 34. That allows an immediate
                        // close on confirm, and while the key stays held it postpones the
                        // 250-frame timeout; up and down also scroll the text above.
                        for(int i = 0; i < keyHeld.length; i++)
                            if(keyHeld[i])
                            {
                                frameCount = 34;
                                break;
                            }

                        // Both returns skip the clearKeysPending check below, so that check is
                        // never handled while in 122.
                        return true;
                    }
                }
                return true;
        }

        if(nextTarget != 0)
        {
            if(keyHeld[4] || keyHeld[5] || keyHeld[6])
            {
                requestState(nextTarget);
            }

            scrollText();
        }

        // Handled at the end of the frame, after the state has seen the keys, and clears all seven
        // slots.
        if(GameData.clearKeysPending)
        {
            clearKeys(false);
        }

        return true;
    }

    /**
     * Battle between actors 0 and partnerIndex. Here tileY is each side's meter and tileX its
     * horizontal offset. For each of its framesLeft, an attacker's stepY is taken from the
     * opponent's tileY and its stepX is added to its own tileX.
     */
    private static final void updateBattle()
    {
        // Actor 0 attacks when confirm is pressed; the other side acts from its own framesLeft.
        Enemy first = Game.actors[0];
        Enemy second = Game.actors[Game.partnerIndex];
        GameData.redrawNeeded = true;

        // Animation advances on 3 frames out of 4, and only for actors with animating set.
        if((frameCount & 3) != 0)
        {
            if(first.animating)
            {
                first.frameIndex++;
                if(first.frameIndex >= GameData.frames[first.frame].length) first.frameIndex = 0;
            }

            if(second.animating)
            {
                second.frameIndex++;
                if(second.frameIndex >= GameData.frames[second.frame].length) second.frameIndex = 0;
            }
        }

        // A side moves only while its framesLeft is positive. With stepY 1 during an attack, the
        // opponent's meter drops one point per frame, so the 8-frame attack on confirm takes 8
        // points.
        if(first.framesLeft > 0)
        {
            second.tileY -= first.stepY;
            first.tileX += first.stepX;
            first.framesLeft--;
        }
        if(second.framesLeft > 0)
        {
            first.tileY -= second.stepY;
            second.tileX += second.stepX;
            second.framesLeft--;
        }

        // Fighting continues while neither side is down (-4). When the partner is down, play goes
        // on for 30 more frames as framesLeft drops from 120 to 90. After that, confirm or the end
        // of framesLeft leads to 120.
        if(first.moveDir != -4 && (second.moveDir != -4 || first.framesLeft >= 90))
        {
            // Once a meter is below 1 while actor 0 is idle (-2) or attacking (-6), both sides are
            // knocked back for 16 frames with stepY 0, so neither meter changes again. The side
            // whose meter is empty moves by -8 and the other by 6, and if both are empty the
            // partner is treated as down.
            if((first.moveDir == -2 || first.moveDir == -6) && (second.tileY < 1 || first.tileY < 1))
            {
                if(second.tileY < 1)
                {
                    first.stepX = 6;
                    first.setFrame(2);

                    second.stepX = -8;
                    second.setFrame(2);
                }
                else
                {
                    second.stepX = 6;
                    second.setFrame(1);

                    first.stepX = -8;
                    first.setFrame(1);
                }

                second.framesLeft = 16;
                first.framesLeft = 16;

                second.stepY = 0;
                first.stepY = 0;

                second.moveDir = -1;
                first.moveDir = -1;
            }
            else if(first.framesLeft < 1)
            {
                // After the knock-back both sides get 120 frames and the loser is marked -4, which
                // the outer condition reads on later frames. This branch runs before the partner's
                // check below, so resetting second.framesLeft here stops the partner from starting
                // an attack on the same frame.
                if(first.moveDir == -1)
                {
                    second.stepX = 0;
                    first.stepX = 0;

                    second.framesLeft = 120;
                    first.framesLeft = 120;

                    if(second.tileY < 1)
                    {
                        second.moveDir = -4;
                        first.setFrame(7);
                    }
                    else
                    {
                        first.moveDir = -4;
                        second.setFrame(7);
                    }
                }
                else
                {
                    // -3 is the entry slide set when 96 is entered; both framesLeft start at 32,
                    // so both sides turn idle together and their animation stops.
                    if(first.moveDir == -3)
                    {
                        second.moveDir = -2;
                        first.moveDir = -2;

                        second.stepX = 0;
                        first.stepX = 0;

                        second.animating = false;
                        first.animating = false;

                        second.pendingAction = -1;
                        first.pendingAction = -1;
                    }
                    else if(first.moveDir == -6)
                    {
                        first.moveDir = -2;
                        first.setFrame(2);
                        first.animating = false;
                        first.stepY = 0;
                    }

                    // A press made during an attack stays in slot 4 and starts the next attack on
                    // the frame the current one ends; clearKeys then consumes it, so one press
                    // gives one attack.
                    if(keyHeld[4])
                    {
                        first.stepY = 1;
                        first.moveDir = -6;
                        first.setFrame(7);
                        first.framesLeft = 8;
                        clearKeys(true);
                    }
                }
            }

            // The partner alternates between a random idle pause and an attack. Its own 32 entry
            // frames end on the same frame as actor 0's, so it attacks as soon as the slide is
            // over.
            if(second.framesLeft < 1)
            {
                if(second.moveDir == -6)
                {
                    second.moveDir = -2;
                    second.setFrame(1);
                    second.animating = false;
                    second.stepY = 0;
                    // The idle pause is cast to a byte, so any value that casts to zero or below
                    // starts the next attack on the following frame. Each partner attack lasts
                    // partnerAttackFrames and takes that many points, 14 as initialised.
                    second.framesLeft = (byte)(Game.nextRandomByte() >> 1);
                }
                else
                {
                    second.stepY = 1;
                    second.moveDir = -6;
                    second.setFrame(7);
                    second.framesLeft = partnerAttackFrames;
                }
            }
        }
        else if(keyHeld[4] || first.framesLeft < 1)
        {
            requestState(120);
        }
    }

    /**
     * Moves to action on keys 4, 5 or 6, or once frameCount passes delay; the fade-in frames count
     * toward delay.
     */
    private static final void actAfterDelay(int action, int delay)
    {
        if(keyHeld[4] || keyHeld[5] || keyHeld[6] || frameCount > delay)
        {
            requestState(action);
        }
    }

    /**
     * Up lowers scrollX and down raises it by scrollStep on every frame the key is held.
     */
    private static final void scrollText()
    {
        if(keyHeld[0])
        {
            GameData.scrollX -= GameData.scrollStep;
            GameData.redrawNeeded = true;
        }
        if(keyHeld[1])
        {
            GameData.scrollX += GameData.scrollStep;
            GameData.redrawNeeded = true;
        }
    }

    /**
     * Cursor handling for lists whose rows all lead to one state: confirm requests action, and
     * Back in slot 6 forces repeat with no fade-out, except in 64.
     */
    private static final void actAndRepeat(int action, int repeat)
    {
        if(moveCursor())
        {
            requestState(action);
        }

        if(keyHeld[6] && currentState != 64)
        {
            forceState(repeat);
        }
    }

    /**
     * Confirm requests the state listed for the current row, and a row past the end of the list
     * does nothing. Back forces the last entry, or 120 from the pause menu, and is ignored on the
     * main menu.
     */
    private static final void actSequence(byte sequence[])
    {
        if(moveCursor() && selectedIndex < sequence.length)
        {
            requestState(sequence[selectedIndex]);
        }

        if(keyHeld[6] && currentState != 2)
        {
            forceState(currentState == 97 ? 120 : sequence[sequence.length - 1]);
        }
    }

    /**
     * Up and down move the cursor and wrap; with maxIndex 4, down from 4 gives 0 and up from 0
     * gives 4. Highlights advance on the same frame, and the result is whether confirm is held.
     */
    private static final boolean moveCursor()
    {
        if(keyHeld[0]) selectedIndex--;
        if(keyHeld[1]) selectedIndex++;

        if(selectedIndex > maxIndex) selectedIndex = 0;
        else if(selectedIndex < 0) selectedIndex = maxIndex;

        updateSelectionLevels();

        return keyHeld[4];
    }

    /**
     * The selected row rises by 32 per frame and the others fall by 16, so a row reaches full
     * level in 8 frames and fades out in 16. A row reselected at 240 briefly reads 272 until the
     * next frame clamps it to 256, and redrawNeeded is set only on a step change.
     */
    private static final void updateSelectionLevels()
    {
        for(int i = 0; i < selectionLevels.length; i++)
        {
            if(selectedIndex == i)
            {
                if(selectionLevels[i] < 256)
                {
                    selectionLevels[i] += 32;
                    GameData.redrawNeeded = true;
                }
                else
                {
                    selectionLevels[i] = 256;
                }
            }
            else if(selectionLevels[i] > 0)
            {
                selectionLevels[i] -= 16;
                GameData.redrawNeeded = true;
            }
            else
            {
                selectionLevels[i] = 0;
            }
        }
    }

    static final void setKeyState(int key, boolean pressed)
    {
        keyHeld[key] = pressed;
    }

    /**
     * Clears from slot length - 3, or length - 1, down to 0; with seven slots, true clears 0 to 4
     * and leaves 5 and 6, while false clears all seven.
     */
    static final void clearKeys(boolean keepExtra)
    {
        for(int i = keyHeld.length - (keepExtra ? 3 : 1); i > -1; i--)
            keyHeld[i] = false;
    }

    static final void requestTitle()
    {
        // State 3 waits 50 frames or a key before the splash in 1.
        forceState(3);
    }

    /**
     * A request made while another change runs is dropped, so the first target wins; a request for
     * the current state is dropped too.
     */
    public static final void requestState(int state)
    {
        if(stateChanging) return;
        if(state == currentState) return;

        nextState = state;
        stateTimer = 0;
        stateChanging = true;
    }

    /**
     * Starts at 7, so the next changeState reaches 8 and switches at once, skipping the fade-out;
     * only the fade-in follows. It overrides a change already in progress, and forcing the current
     * state never switches but only counts the timer back to 0.
     */
    public static final void forceState(int state)
    {
        nextState = state;
        stateTimer = 7;
        stateChanging = true;
    }

    /**
     * Called once per frame while stateChanging. Moving toward a different state the timer counts
     * up; at 8 the old state is finalised, the target resolved and entered. From then on
     * currentState equals nextState, so the timer counts the fade-in down and the change ends at
     * 0.
     */
    static final void changeState()
    {
        if(currentState == nextState)
        {
            stateTimer--;
        }
        else
        {
            stateTimer++;
        }

        if(stateTimer > 7)
        {
            Game.cooldownUntil = 0;

            GameData.strings = null;
            GameData.screen.setCommands(-1, -1);

            // The images of 120 and 67 are kept across the switch.
            if(currentState != 120 && currentState != 67)
                GameData.image = null;

            switch(currentState)
            {
                case 2:
                    savedIndex = selectedIndex;
                    selectedIndex = 0;
                    break;

                case 18:
                    Game.addScore(-Game.score);
                    break;

                case 64:
                    // The chosen row becomes Game.level, which -1 and state 65 read.
                    Game.level = selectedIndex;
                    break;

                case 68:
                    Game.updateBest();
                    break;

                case 96:
                    Enemy first = Game.actors[0];
                    Enemy second = Game.actors[Game.partnerIndex];

                    // These must be read before the tile fields are overwritten below;
                    // partnerDown and the winner's score depend on the meters still held in tileY.
                    boolean leftWins = first.pixelX < second.pixelX;
                    boolean partnerDown = second.tileY < 1;
                    int meter = first.tileY;

                    // The tile fields return to grid coordinates, the pixel position divided by 16
                    // with the pixel snapped to match; for example, pixelX 70 gives tileX 4 and
                    // pixelX 64.
                    first.tileX = (byte)(first.pixelX >> 4);
                    first.pixelX = first.tileX << 4;
                    first.tileY = (byte)(first.pixelY >> 4);
                    first.pixelY = first.tileY << 4;

                    first.framesLeft = first.stepY = first.stepX = 0;

                    second.tileX = (byte)(second.pixelX >> 4);
                    second.pixelX = second.tileX << 4;
                    second.tileY = (byte)(second.pixelY >> 4);
                    second.pixelY = second.tileY << 4;

                    second.framesLeft = second.stepY = second.stepX = 0;
                    second.moveDir = -2;

                    // When the partner's meter ran out, the player's remaining meter is added to
                    // the score, so a meter of 40 adds 40. Otherwise actor 0 is slid away, and if
                    // its energy drops below 1 the partner's current frame becomes the screen
                    // image.
                    if(partnerDown)
                    {
                        first.setFrame(leftWins ? 2 : 1);
                        first.animating = false;

                        second.takeDamage(-30);
                        Game.slideActor(Game.partnerIndex, !leftWins);

                        if(Game.playerIsLeft)
                        {
                            second.moveDir = -1;
                        }
                        else
                        {
                            second.queueAction(8, true);
                        }

                        first.queueAction(5, true);

                        Game.addScore(meter);
                    }
                    else
                    {
                        Game.slideActor(0, leftWins);

                        first.takeDamage(-30);
                        if(first.energy < 1) GameData.image = GameData.icons[GameData.frames[second.frame][second.frameIndex]];

                        first.queueAction(3, true);

                        second.queueAction(5, true);
                        second.setFrame(leftWins ? 1 : 2);
                        second.animating = false;
                    }
                    break;
            }

            // Negative targets are resolved here, after the old state is finalised, from game
            // state at the switch; -1 therefore sees the level already advanced when 68 was
            // entered.
            if(nextState < 0)
            {
                switch(nextState)
                {
                    case -2:
                        // Picks 67 when updateBest returns true and 66 otherwise, and drops the
                        // tile data.
                        nextState = (Game.updateBest() ? 67 : 66);
                        Game.tiles = null;
                        break;

                    // Bit 20 of hintFlags records that this path was taken once: the first visit
                    // shows 100, later ones go straight to 99. Case -7 does the same with bit 19
                    // for 95 and 96. showHint uses 1 << event on the same field, so
                    // event numbers must stay below 19 to keep these separate.
                    case -8:
                    {
                        int bit = 0x00100000;
                        nextState = (Game.hintFlags & bit) == 0 ? 100 : 99;
                        Game.hintFlags |= bit;
                        break;
                    }

                    case -6:
                        Game.hintFlags = 0;
                        nextState = 120;
                        break;

                    case -4:
                        nextState = 66;
                        break;

                    case -5:
                        Game.loadLevel();
                        nextState = 120;
                        break;

                    case -7:
                    {
                        int bit = 0x00080000;
                        nextState = (Game.hintFlags & bit) == 0 ? 95 : 96;
                        Game.hintFlags |= bit;
                        break;
                    }

                    case -1:
                        nextState = Game.level >= Game.levelCount ? 69 : 65;
                        break;
                }
            }

            currentState = nextState;

            // 127 skips the reset and all loading; update ends the MIDlet on this same frame.
            if(nextState == 127) return;
            frameCount = 0;
            stepIndex = -1;

            // Any failure while loading is swallowed, so the state is entered with whatever text
            // and image were set before it; the layout refresh and frame timestamp still run.
            try
            {
                int menuIndex = -1;
                int textIndex = -1;
                int titleIndex = -1;
                int iconIndex = -1;

                switch(currentState)
                {
                    case 1:
                        GameData.image = Image.createImage("/splash.png");
                        break;

                    case 2:
                        textIndex = 0;
                        // Restores the row saved on leaving the main menu.
                        selectedIndex = savedIndex;
                        break;

                    case 16:
                        textIndex = 2;
                        break;

                    case 17:
                        // Rows 0 to 3 of the info list pick texts 4 to 7 and titles 13 to 16.
                        menuIndex = 4 + selectedIndex;
                        titleIndex = 13 + selectedIndex;
                        break;

                    case 18:
                        Game.score = Game.bestScore;
                        Game.addScore(0);

                        GameData.screen.setCommands(-1, 4);
                        break;

                    case 32:
                        textIndex = 3;
                        break;

                    case 33:
                        // Rows of the 32 list pick texts from 8 onward; rows 0 and 1 take a title
                        // image and rows 2 and 3 an icon offset from Enemy.dogFrameBase.
                        menuIndex = 8 + selectedIndex;

                        switch(selectedIndex)
                        {
                            case 0:
                                titleIndex = 11;
                                break;

                            case 1:
                                titleIndex = 1;
                                break;

                            case 2:
                                iconIndex = Enemy.dogFrameBase + 7;
                                break;

                            case 3:
                                iconIndex = Enemy.dogFrameBase + 6;
                                break;
                        }
                        break;

                    case 34:
                        menuIndex = 17;
                        iconIndex = Enemy.dogFrameBase + 6;
                        break;

                    case 64:
                        loadStrings("/g", 0);
                        // The list holds every entry of the resource, but the cursor is capped at
                        // Game.maxLevel and starts there; maxLevel 3 allows rows 0 to 3 with row 3
                        // selected.
                        initSelection(Game.maxLevel);
                        selectedIndex = maxIndex;

                        GameData.screen.setCommands(0, 4);
                        break;

                    case 65:
                        // Level intros start at entry 1 of the same resource, so level 0 uses
                        // entry 1.
                        loadWrappedText("/g", 1 + Game.level, GameData.textWidth);
                        GameData.scrollX = 0;

                        switch(Game.level)
                        {
                            case 1:
                                titleIndex = 10;
                                break;

                            case 2:
                                iconIndex = 0;
                                break;

                            case 3:
                                iconIndex = Enemy.attackerFrameBase;

                            case 4:
                                GameData.image = GameData.sprites[2];
                                break;

                            case 5:
                                titleIndex = 2;
                                break;

                            default:
                                titleIndex = 1;
                                break;
                        }

                        GameData.screen.setCommands(2, -1);
                        break;

                    case 66:
                        textIndex = 12;
                        selectedIndex = 0;
                        Game.resetScore();
                        Game.actors = null;
                        break;

                    case 68:
                        // Game.level is advanced on entering the tally, before -1 compares it with
                        // levelCount.
                        Game.level++;
                        Game.updateBest();

                    // Case 68 falls through to share the soft keys of 122.
                    case 122:
                        GameData.screen.setCommands(2, -1);
                        break;

                    case 95:
                        loadWrappedText("/t", 15, GameData.textWidth);
                        GameData.scrollX = 0;
                        GameData.image = GameData.sprites[6];

                        GameData.screen.setCommands(-1, 4);
                        break;

                    case 96:
                        Enemy actor;
                        // For a positive partnerIndex, this visits the partner and then actor 0,
                        // stepping down by partnerIndex.
                        for(int i = Game.partnerIndex; i > -1; i -= Game.partnerIndex)
                        {
                            actor = Game.actors[i];

                            // Applies at once any movement still pending in framesLeft, then snaps
                            // to the 16-pixel grid; pixelX 40 with stepX 2 and 3 frames left gives
                            // 46, snapped to 32.
                            actor.pixelX += actor.stepX * actor.framesLeft;
                            actor.pixelY += actor.stepY * actor.framesLeft;

                            actor.pixelX = (actor.pixelX >> 4) << 4;
                            actor.pixelY = (actor.pixelY >> 4) << 4;

                            // The battle meter is energy capped at 254 and halved so it fits a
                            // byte; energy 300 gives 127 and energy 51 gives 25.
                            actor.tileY = (byte)((actor.energy > 254 ? 254 : actor.energy) >> 1);
                            // The slide-in starts tileX at -128 and moves it 4 per frame for 32
                            // frames, ending at 0.
                            actor.tileX = -128;

                            actor.stepY = 0;
                            actor.stepX = 4;
                            actor.framesLeft = 32;
                            actor.moveDir = -3;

                            actor.setFrame(i == 0 ? 2 : 1);
                            actor.pendingAction = 5;
                        }
                        break;

                    case 97:
                        textIndex = 1;
                        selectedIndex = 2;
                        break;

                    case 98:
                        // The combo starts over each time 98 is entered.
                        comboCount = 0;

                        loadStrings("t", 13);
                        GameData.screen.setCommands(-1, 4);
                        break;

                    case 99:
                        GameData.scrollX = 0;
                        loadStrings("t", 14);

                        GameData.screen.setCommands(-1, 4);
                        break;

                    case 100:
                        loadWrappedText("/t", 16, GameData.textWidth);
                        GameData.scrollX = 0;
                        GameData.image = GameData.titleImages[33];

                        GameData.screen.setCommands(-1, 4);
                        break;

                    case 120:
                        GameData.screen.setCommands(1, 3);
                        break;
                }

                // List states load their rows and show command 4 on the right soft key, except on
                // the main menu (textIndex 0) and on game over.
                if(textIndex > -1)
                {
                    loadStrings("t", textIndex);
                    initSelection(GameData.strings.length - 1);
                    GameData.screen.setCommands(0, textIndex > 0 && currentState != 66 ? 4 : -1);
                }
                else if(menuIndex > -1)
                {
                    loadWrappedText("/t", menuIndex, GameData.textWidth);
                    GameData.scrollX = 0;

                    // The first info page puts the MIDlet-Version application property in its
                    // second-to-last line.
                    if(currentState == 17 && selectedIndex == 0)
                    {
                        String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
                        if(GameData.strings != null && version != null)
                            GameData.strings[GameData.strings.length - 2] = version;
                    }

                    GameData.screen.setCommands(-1, 4);
                }

                // A title image takes priority over an icon.
                if(titleIndex > -1) GameData.image = GameData.titleImages[titleIndex];
                else if(iconIndex > -1) GameData.image = GameData.icons[iconIndex];
            }
            catch(Throwable e) {}

            GameData.refreshLayout();
            GameMidlet.lastFrameTime = System.currentTimeMillis();
        }
        else if(stateTimer <= 0)
        {
            nextState = 0;
            stateChanging = false;
        }
    }

    /**
     * Shows the hint text for event once per bit of hintFlags, and only from state 120. State
     * 122 is set directly instead of through requestState, so there is no fade. Returns false when
     * not in 120, when the bit is already set, or when the text fails to load.
     */
    static final boolean showHint(int event, int x, int y, boolean inTiles)
    {
        int bit = 1 << event;

        if(currentState == 120 && (Game.hintFlags & bit) == 0)
        {
            try
            {
                // Wraps to the screen width, less offsetX when that is not negative, and less a
                // margin on each side.
                loadWrappedText("/e", event, (GameData.offsetX < 0 ? GameData.width : GameData.width - GameData.offsetX) - (2 * GameData.margin));
                currentState = 122;
                GameData.screen.setCommands(2, -1);

                // Starts the overlay slide from 0, as handled by state 122 in update.
                frameCount = stateTimer = 0;
                GameData.scrollX = 0;

                // The bit is set only after the text has loaded, so a failed load leaves the hint
                // to be tried again.
                Game.hintFlags |= bit;

                GameData.spawnX = x;
                GameData.spawnY = y;

                if(inTiles)
                {
                    // Converts tile coordinates to pixels at 16 per tile, so tile 3 becomes 48.
                    GameData.spawnX <<= 4;
                    GameData.spawnY <<= 4;
                }

                return true;
            }
            catch(Exception e) {}
        }

        return false;
    }

    /**
     * Reads entry index from a resource that begins with a table of 16-bit offsets; each entry is
     * a count byte followed by that many UTF strings, and empty strings become null. On a failure
     * GameData.strings stays null, or keeps the strings read so far, with nulls after them.
     */
    private static void loadStrings(String name, int index)
    {
        GameData.strings = null;
        DataInputStream stream = null;

        try
        {
            stream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(name));

            // Read the entry's offset from the table at the start of the resource, then jump to it
            if(index > 0)
            {
                stream.skip(index << 1);
            }

            // The offset is counted from just after the table slot that holds it; for index 3 the
            // slot is bytes 6 and 7, and the skip starts at byte 8.
            stream.skip(stream.readShort());

            int read;
            // A count of 0 gives an empty array, and end of stream leaves strings null.
            if((read = stream.read()) > -1)
            {
                GameData.strings = new String[read];
                for(int i = 0; i < GameData.strings.length; i++)
                {
                    GameData.strings[i] = stream.readUTF();
                    if(GameData.strings[i].length() < 1) GameData.strings[i] = null;
                }
            }
        }
        catch(Exception e) {}

        try
        {
            stream.close();
        }
        catch(Exception e) {}
    }

    // Splits the first loaded string at '|' and wraps it to the given pixel width
    private static void loadWrappedText(String name, int index, int width)
    {
        // Callers need a try block, because a failed load or an empty first string leaves a null
        // where strings[0] is read here.
        loadStrings(name, index);

        Vector lines = new Vector();
        char[] chars = GameData.strings[0].toCharArray();

        int start = 0;
        int lastGap = 0;
        // active is 0 between a '|' and the next character other than a space or '|', so the
        // leading spaces of a line are skipped.
        int active = 1;

        for(int i = 0; i <= chars.length; i++)
        {
            char c;
            if(i < chars.length)
            {
                c = chars[i];
            }
            else
            {
                // A space past the end gives the last word its width check.
                c = ' ';
            }

            if(c == '|')
            {
                // Two '|' in a row add a null line, so "a||b" gives "a", null, "b".
                if(active > 0)
                {
                    lines.addElement(new String(chars, start, i - start));
                }
                else
                {
                    lines.addElement(null);
                }

                start = i;
                lastGap = i;
                active = 0;
            }
            else if(c == ' ')
            {
                if(active > 0)
                {
                    // The width test runs at each space on the text from start to here, and a line
                    // that is too wide ends at the previous space. For "one two three" where only
                    // "one two" fits, lastGap is 7 at the final sentinel, so "one two" is added
                    // and start moves to 8.
                    if(GameData.font.charsWidth(chars, start, i - start) > width)
                    {
                        // lastGap equal to start means this line has no space yet, so the overlong
                        // word goes on a line of its own.
                        if(lastGap == start)
                        {
                            lines.addElement(new String(chars, lastGap, i - lastGap));
                            start = i;
                            active = 0;
                        }
                        else
                        {
                            lines.addElement(new String(chars, start, lastGap - start));
                            start = lastGap + 1;
                        }
                    }

                    lastGap = i;
                }
            }
            else if(active == 0)
            {
                start = i;
                lastGap = i;
                active = 1;
            }
        }

        // Whatever follows the last break becomes the final line, "three" in the example above.
        if(start < chars.length)
        {
            lines.addElement(new String(chars, start, chars.length - start));
        }

        GameData.strings = new String[lines.size()];
        for(int i = 0; i < GameData.strings.length; i++)
            GameData.strings[i] = (String)lines.elementAt(i);
    }
}
