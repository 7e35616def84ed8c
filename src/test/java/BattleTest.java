/*
 * Tests the level 2 duel between the player and its partner. The setup loads the level through
 * Phone, sets both actors two tiles apart on row 8, and steps three ticks so each has queued an
 * action before any key is pressed. Each test then presses fire into the battle (state 96) and
 * uses fight to step it until play (state 120) returns. It then checks score, energy, meters and
 * the actions queued for the loser.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The battle between the kind -6 player and its kind -6 partner. */
public class BattleTest
{
    private Enemy player;
    private Enemy partner;

    @Before
    public void meet() throws Exception
    {
        Phone.start();
        Phone.play(2);
        Game.resetScore();
        player = Game.actors[0];
        partner = Game.actors[Game.partnerIndex];
        Phone.place(player, 5, 8, 0);
        Phone.place(partner, 7, 8, 0);
        // Three ticks are enough for both actors to queue their meeting actions, 6 for the player
        // and 5 for the partner, as asserted below.
        Phone.step(3);
        assertEquals(6, player.pendingAction);
        assertEquals(5, partner.pendingAction);
    }

    /** Steps the battle back to play, holding fire or not. */
    private void fight(boolean fire)
    {
        // The 400-tick cap stops a battle that never ends from hanging the run; the assert after
        // the loop then fails instead.
        for(int i = 0; i < 400 && GameLogic.currentState != 120; i++)
        {
            // Fire is set again on every tick because keys are cleared after each
            // GameLogic.update, so one set would last a single tick.
            GameLogic.setKeyState(4, fire);
            Phone.step(1);
        }
        GameLogic.setKeyState(4, false);
        assertEquals(120, GameLogic.currentState);
    }

    @Test
    public void fireOpensIntroThenBattleThatHeldFireWins()
    {
        Phone.press(4);
        assertEquals(95, GameLogic.currentState);
        Phone.press(4);
        assertEquals(96, GameLogic.currentState);
        // In battle tileY holds the meter that renderBattle draws out of 127.
        assertEquals(88, partner.tileY);

        fight(true);
        assertTrue(Game.score > 0);
        // The blow takes 30 and the slide that follows one step.
        assertEquals(176 - 31, partner.energy);
        assertEquals(8, partner.pendingAction);
        assertEquals(8, player.tileY);

        // Thirty ticks let the partner's queued action 8 run, after which it is gone and only the
        // player's slot 0 is left.
        Phone.step(30);
        assertEquals(-1, Game.partnerIndex);
        assertEquals(0, Game.lastActorIndex);
    }

    @Test
    public void playerWhoDoesNotAttackLosesAndIsKnockedBack()
    {
        // With the bit for event 19 set, one fire press goes straight to 96, skipping the 95
        // screen the first test passes through.
        Game.hintFlags |= 0x80000;
        int energy = player.energy;
        Phone.press(4);
        assertEquals(96, GameLogic.currentState);

        fight(false);
        assertEquals(0, Game.score);
        assertEquals(energy - 31, player.energy);
        assertEquals(176, partner.energy);
        assertEquals(3, player.pendingAction);
        // A running move with a negative stepX means the player is pushed back to the left.
        assertTrue(player.framesLeft > 0 && player.stepX < 0);
    }
}
