/*
 * Tests level select, the level intro, the tile and actor rules of play, and the hint box. The
 * setup starts the MIDlet once and resets the score. Most tests load a level with Phone.play, set
 * actors and tiles by hand with Phone.place and direct writes to Game.tiles, then hold keys and
 * step ticks. The final tiles, energy, score and counters are checked. Tiles, actors and counters
 * are static, so each test reloads its level before changing them.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Level select and intro, the rules of play, the hints. */
public class PlayTest
{
    @Before
    public void setUp() throws Exception
    {
        Phone.start();
        Game.resetScore();
    }

    @Test
    public void levelSelectStopsAtHighestLevelAndIntroLeadsIntoPlay()
    {
        // With maxLevel 1 only levels 0 and 1 can be chosen, so the cursor opens on item 1.
        Game.maxLevel = 1;
        Phone.go(2);
        Phone.choose(1);
        assertEquals(64, GameLogic.currentState);
        assertArrayEquals(new String[] {"Boulders", "Guards", "Duel"}, GameData.strings);
        assertEquals(1, GameLogic.selectedIndex);
        // Down from the last allowed item wraps to 0, and up from 0 wraps back to 1, so fire picks
        // "Guards".
        Phone.press(1);
        assertEquals(0, GameLogic.selectedIndex);
        Phone.press(0);
        Phone.press(4);

        assertEquals(65, GameLogic.currentState);
        assertEquals("Guards", GameData.strings[0].trim());
        // Down moves the intro text by one scrollStep; up brings it back, and renderText keeps
        // scrollX from going below 0.
        Phone.press(1);
        assertEquals(GameData.scrollStep, GameData.scrollX);
        Phone.press(0);
        assertEquals(0, GameData.scrollX);

        Phone.press(4);
        assertEquals(120, GameLogic.currentState);
        assertEquals(1, Game.level);
        assertEquals(-4, Game.actors[0].kind);
        assertEquals(2, Game.firstActiveIndex);
        assertEquals(10, Game.mapWidth);
        // maxLevel is static, so it is reset for the tests that follow.
        Game.maxLevel = 0;
    }

    @Test
    public void playerPushesBoulderThatFallsOnItemAndRolls()
    {
        Phone.play(0);
        // One tick of right is enough to push the boulder from column 2 to column 3.
        Phone.hold(3, 1);
        assertEquals(Game.BOULDER, Game.tiles[3][2]);
        assertEquals(Game.VOID, Game.tiles[2][2]);

        // Forty ticks let the boulder fall down column 3 onto the item, scoring 45, and roll off
        // to one side on row 8; the player stays in column 2.
        Phone.step(40);
        assertEquals(0, Game.itemsLeft);
        assertEquals(45, Game.score);
        assertEquals(Game.VOID, Game.tiles[3][4]);
        assertTrue(Game.tiles[2][8] == Game.BOULDER || Game.tiles[4][8] == Game.BOULDER);
        assertEquals(2, Game.actors[0].tileX);
    }

    @Test
    public void onlyKindSixPushesAndOnlyIntoVoid()
    {
        // On level 1 the player is kind -4, so holding right leaves the boulder and the player
        // where they were.
        Phone.play(1);
        Phone.hold(3, 8);
        assertEquals(Game.BOULDER, Game.tiles[3][3]);
        assertEquals(2 << 4, Game.actors[0].pixelX);

        Phone.play(0);
        // Putting tile 13 where the boulder would go blocks the push, so neither moves.
        Game.tiles[3][2] = 13;
        Phone.hold(3, 8);
        assertEquals(Game.BOULDER, Game.tiles[2][2]);
        assertEquals(1 << 4, Game.actors[0].pixelX);
    }

    @Test
    public void boulderCrushesTheActorBelowTheTileItFallsInto()
    {
        Phone.play(0);
        Enemy follower = Game.actors[1];
        // A 40-frame pause keeps the follower still on [3][5], and clearing [3][4] and [3][5]
        // opens a path for the boulder to fall over it.
        Phone.place(follower, 3, 5, 40);
        Game.tiles[3][5] = Game.VOID;
        Game.tiles[3][4] = Game.VOID;
        Phone.hold(3, 4);
        Phone.step(8);
        assertEquals(0, follower.energy);
        assertEquals(7, follower.pendingAction);
    }

    @Test
    public void fireDropsThePlayerIntoPools()
    {
        Phone.play(0);
        Enemy player = Game.actors[0];
        Phone.place(player, 8, 5, 0);
        Phone.step(1);
        assertEquals(1, player.pendingAction);
        // The tile at [8][5] gives 15 energy and 10 score and then turns to VOID; the one at
        // [5][7] takes 40 energy and 2 score, and [6][6] leaves the score alone.
        assertEquals(15, dropAt(player, 8, 5));
        assertEquals(10, Game.score);
        assertEquals(Game.VOID, Game.tiles[8][5]);

        // Thirty ticks let the action from the previous drop finish before the next one.
        Phone.step(30);
        assertEquals(-40, dropAt(player, 5, 7));
        assertEquals(8, Game.score);

        Phone.step(30);
        dropAt(player, 6, 6);
        assertEquals(8, Game.score);
    }

    /** Stands the player on a tile and presses fire; returns the change in its energy. */
    private static int dropAt(Enemy player, int x, int y)
    {
        Phone.place(player, x, y, 0);
        // The tick after placing lets the actor settle, so the energy read before fire counts only
        // the change made by the press.
        Phone.step(1);
        int energy = player.energy;
        Phone.hold(4, 1);
        return player.energy - energy;
    }

    @Test
    public void slimeSpreadsUpIntoPoolsAndHurts()
    {
        Phone.play(1);
        Game.tiles[7][0] = 2;
        // A pass that spreads left skips the next tile, so row 1 may need a few passes.
        for(int i = 0; i < 400 && Game.tiles[7][0] != 7; i++)
            Phone.step(1);
        assertEquals(7, Game.tiles[7][0]);

        // Walking right into the 7 tile set at [6][3] costs the player at least 29 energy.
        Enemy player = Game.actors[0];
        Phone.place(player, 5, 3, 0);
        Game.tiles[6][3] = 7;
        int energy = player.energy;
        Phone.hold(3, 4);
        Phone.step(2);
        assertTrue(player.energy <= energy - 29);
    }

    @Test
    public void fireCallsAndReleasesWalkersThatFollowIntoTheExit()
    {
        Phone.play(1);
        Enemy player = Game.actors[0];
        Enemy skeleton = Game.actors[2];
        Enemy follower = Game.actors[3];
        Phone.place(player, 9, 6, 0);
        Phone.place(follower, 7, 6, 40);
        // Each fire press switches the follower's moveDir, here 0, then -1, then 0 again.
        Phone.hold(4, 1);
        assertEquals(0, follower.moveDir);
        Phone.step(10);
        Phone.hold(4, 1);
        assertEquals(-1, follower.moveDir);

        Phone.step(10);
        // With the skeleton placed at the exit tile [9][8], the next 40 ticks count a kill and no
        // rescue.
        Phone.place(skeleton, 9, 8, 2);
        Phone.hold(4, 1);
        assertEquals(0, follower.moveDir);
        Phone.step(40);
        assertEquals(1, Game.kills);
        assertEquals(0, Game.rescues);

        // Putting the follower itself on [9][8] counts it as rescued and removes it, leaving the
        // player and one other actor.
        Phone.place(follower, 9, 8, 0);
        Phone.step(40);
        assertEquals(1, Game.rescues);
        assertEquals(1, Game.lastActorIndex);
    }

    @Test
    public void followersKeepTheirLeaderWhenActorsAreRemoved()
    {
        Phone.play(1);
        Enemy skeleton = Game.actors[2];
        Enemy dog = Game.actors[3] = new Enemy(-6, 9, 5);
        Phone.place(dog, 9, 5, 60);
        Phone.place(skeleton, 8, 5, 0);
        // The skeleton's moveDir 3 is the dog's slot; once slot 1 is removed it must follow the
        // dog to slot 2, and becomes -1 when the dog is removed too.
        skeleton.moveDir = 3;
        // The guard in slot 1 leaves, so the dog moves down to slot 2.
        Game.actors[1].queueAction(8, true);
        Phone.step(24);
        assertSame(dog, Game.actors[2]);
        assertEquals(2, skeleton.moveDir);

        dog.queueAction(8, true);
        Phone.step(24);
        assertEquals(1, Game.lastActorIndex);
        assertEquals(-1, skeleton.moveDir);
    }

    @Test
    public void blockedDogStopsItsFollowerInTheLastSlot()
    {
        Phone.play(1);
        // The dog walks out to the right, into the wall.
        Enemy dog = Game.actors[2] = new Enemy(-6, 9, 5);
        Enemy follower = Game.actors[3];
        Phone.place(follower, 8, 5, 0);
        // The follower in slot 3 follows the dog in slot 2; one tick with the dog blocked queues
        // action 8 for the follower.
        follower.moveDir = 2;
        dog.moveDir = -1;
        Phone.step(1);
        assertEquals(8, follower.pendingAction);
    }

    @Test
    public void attackerHitsWalkersInItsRow()
    {
        Phone.play(1);
        Enemy player = Game.actors[0];
        Phone.place(player, 3, 8, 0);
        // The loop waits up to 100 ticks for a walker in row 8 to hit the player, which also
        // leaves it in a running move.
        for(int i = 0; i < 100 && player.energy > 100; i++)
            Phone.step(1);
        assertTrue(player.energy < 100);
        assertTrue(player.framesLeft > 0);
    }

    @Test
    public void exitOpensOnlyWhenItemsRescuesAndKillsAreMet()
    {
        Phone.play(0);
        Enemy player = Game.actors[0];
        Phone.place(player, 9, 8, 0);
        // The follower walks freely and could reach the exit by itself.
        Phone.place(Game.actors[1], 1, 1, 40);
        // Each hold of 8 ticks would carry the player into the exit column 10 if it were open; it
        // stays at 9 until items, rescues and kills are all met.
        Phone.hold(3, 8);
        assertEquals(9 << 4, player.pixelX);

        Game.itemsLeft = 0;
        Phone.hold(3, 8);
        assertEquals(9 << 4, player.pixelX);

        Game.rescues = 1;
        Game.requiredKills = 1;
        Phone.hold(3, 8);
        assertEquals(9 << 4, player.pixelX);

        Game.kills = 1;
        Phone.hold(3, 4);
        assertEquals(10 << 4, player.pixelX);
        // Twenty-four ticks and a settle end the level in state 68.
        Phone.step(24);
        Phone.settle();
        assertEquals(68, GameLogic.currentState);
    }

    @Test
    public void hintShowsOnceAtItsEventAndFireClosesIt()
    {
        Phone.play(0);
        // Clearing bit 4 makes the push hint unseen, so the next push opens the hint box (122) at
        // the boulder.
        Game.hintFlags &= ~(1 << 4);
        Phone.hold(3, 1);
        assertEquals(122, GameLogic.currentState);
        assertEquals("You pushed a boulder.", GameData.strings[0].trim());
        assertEquals((3 << 4) - 8, GameData.spawnX);

        // Forty ticks grow the box past its full size at 32, then fire closes it and marks bit 4
        // seen, so showHint for event 4 returns false.
        Phone.step(40);
        Phone.hold(4, 1);
        Phone.step(20);
        assertEquals(120, GameLogic.currentState);
        assertTrue((Game.hintFlags & 1 << 4) != 0);
        assertFalse(GameLogic.showHint(4, 0, 0, false));
    }
}
