/*
 * Runs the game world as shared static state: loadAssets restores saved options from a record
 * store and loads images and animation tables, loadLevel reads one level from the "/l" resource
 * into the actors array and the tiles grid, and stepActors advances the world by one frame. Each
 * step marks living actors on the grid as negative tiles, lets boulders fall or roll, lets the
 * chasing group attack or pace, restores the grid, then handles player keys, moves the other
 * actors, checks the player, spreads tile 7 and finally applies movement and timed actions. The
 * rule helpers (canMove, isOpen, tryFall, findTarget, slideActor) read and change the same tiles
 * and actors fields, so loadLevel must have run before stepActors. Best score, highest level and
 * hint flags are kept in a 10-byte record written by saveProgress and read back by loadAssets.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Gameplay data, rules and persistence
 * (store load/save, map data, scores, generators).
 */
public final class Game {

    

    /**
     * The code also multiplies and divides by this size with shifts by 4 (for example pixelX >> 4
     * and tileX << 4), so those shifts would have to change along with it.
     */
    public static final byte TILE_SIZE = 16;  //Size of each tile in pixels

    

    /**
     * LEFT is also used as a plain -1: as the upward step in DIRECTIONS and headToGoal, and as a
     * moveDir value, which for the chasing group means walking left.
     */
    private static final byte LEFT          = -1;   
    private static final byte RIGHT         = 1;   


    /**
     * Tile codes are ordered: codes below BOULDER count as passable in isOpen and the knock-back
     * checks, 10 to 32 block in canMove, and EXIT_GATE and above pass isOpen again. VOID is what a
     * tile becomes when a boulder or hazard leaves it.
     */
    public static final byte VOID = 5;
    public static final byte BOULDER = 9;    
    public static final byte EXIT_GATE = 33;
    
    
    /**
     * Indexed by a random 0 to 3 when tile 7 spreads sideways: left, down (y + 1), right, up.
     */
    private static final byte[][] DIRECTIONS = {{LEFT, 0}, {0, 1}, {RIGHT, 0}, {0, LEFT}};
    
    // Per hazard class: score, value for takeDamage, queued action, hint event
    private static final byte[][] TILE_EFFECTS = {
        {10, 15, 1, 0},
        {-2, -40, 3, 7},
        {15, 10, 1, 1} 
    };
    
    
    /**
     * Change score through addScore so the digits in GameData.scoreDigits stay in step with it.
     */
    public static int score = 0;  
    public static int level = 0;
    
    /**
     * Indexed [x][y], with both indices running from 0 up to mapWidth and mapHeight inclusive.
     * During stepActors a negative value -(i+1) marks actor i standing on that tile.
     */
    public static byte[][] tiles = null;   
    /**
     * After loadLevel this holds the largest x index, one less than the grid width; mapHeight
     * likewise holds the largest y index.
     */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    
    /**
     * Index 0 is the player. stepActors runs the chasing branch for indices 1 to firstActiveIndex
     * - 1 and the general branch from firstActiveIndex to lastActorIndex; removeActor closes gaps
     * so the used slots stay packed at the front.
     */
    public static Enemy[] actors = null;  
    /**
     * Index of the last used slot: actors.length - 1 right after loadLevel, one less after each
     * removeActor.
     */
    public static int lastActorIndex = 0;   
    public static int firstActiveIndex = 0;
    
    /**
     * -1 when there is no partner. In isOpen and canMove, partnerIndex - actorId picks the other
     * one of the pair: actor 0 gets the partner, and the partner gets actor 0.
     */
    static int partnerIndex = -1;         
    
    /**
     * Row the tile 7 spread looks at; loadLevel sets it to 0 and the first effect step moves it to
     * 1.
     */
    private static int scanRow = 0;  
    /**
     * Lowered when a falling boulder lands on tile 6; the exit refuses the player while it is
     * above 0.
     */
    public static int itemsLeft = 0;
    /**
     * requiredKills and requiredRescues come from the level data and are compared with kills and
     * rescues, which removeActor raises, before the exit opens.
     */
    public static int requiredKills = 0;
    private static int deaths = 0;
    public static int kills = 0;
    public static int requiredRescues = 0;
    private static int escapes = 0;
    public static int rescues = 0;
    
    /**
     * Read from the level data. It gates the kind -6 branch in stepActors, picks hint 16 or 15
     * near the partner, and decides through activateGroup whether the player may call only kind -5
     * actors.
     */
    static boolean playerIsLeft = false;
    /**
     * Read as a signed byte per level. In updateActor and the kind -5 branch, actors whose kind is
     * greater than this skip headToGoal; with the default -6, kind -5 actors skip it.
     */
    private static int threshold = -6;
    /**
     * Frame number before which the player's action key is ignored; set 6 frames ahead after each
     * use.
     */
    static int cooldownUntil = 0;

    
    /**
     * Saved as byte 0 of the record; only bit 0 of that byte counts on load.
     */
    private static boolean musicOn = false;
    /**
     * Saved as bytes 2 to 5 of the record and raised by updateBest.
     */
    public static int bestScore = 0;
    /**
     * Saved as bytes 6 to 9 of the record; activateGroup sets bit 0x400.
     */
    public static int hintFlags = 0;
    /**
     * pendingTime value at which a queued action ends; see the last loop of stepActors.
     */
    private static final int EFFECT_FINISH_TURN = 24;
    /**
     * Gets level's initial value of 0, because level is declared and set above.
     */
    public static int maxLevel = level; 
    public static int levelCount = 0;
 
    /**
     * Seeded from the clock, so the random sequence differs between runs.
     */
    private static long randomSeed = System.currentTimeMillis();
       
    
    /**
     * Restores saved options, then loads image sets, tables, an optional background and the
     * animation frames, reporting rising progress values to GameData. The finally block runs even
     * if a load throws, so the frame counter, state timer, step index and score are reset in every
     * case.
     */
    public static final void loadAssets() {
       
        // Taken before loading so the finally block can charge the time spent to the frame
        // counter.
        long startTime = System.currentTimeMillis();
               
        try {           
            // Resume saved options
            byte[] data;
            // A missing record, or one shorter than the 10 bytes saveProgress writes, is replaced
            // by a fresh record holding the current default values.
            if ((data = loadRecord(1)) == null || data.length < 10) {
                saveProgress();
            } else {
                musicOn = (data[0] & 1) == 1;
                // Stored as one signed byte, so a value above 127 comes back negative.
                maxLevel = data[1];
                // readInt rebuilds the big-endian ints that writeInt stored at offsets 2 and 6.
                bestScore = readInt(2, data);
                hintFlags = readInt(6, data);
            }
            
            GameData.setProgress(6);   
            
            // Load image sets
            GameData.sprites = GameMidlet.loadImages("/g.i", 40);
            GameData.icons = GameMidlet.loadImages("/a.i", 80);
            GameData.tileImages = GameMidlet.loadImages("/i.i", 112);
            GameData.loadTables();
            
            // Try loading background image "back.jpg"
            try { GameData.backImage = Image.createImage("/back.jpg"); }
            catch (Exception e) {}   
            GameData.setProgress(117);
            
            // Load animation frame tables
            InputStream input = null;
            try {
                // The "/d" resource starts with a count byte, then each table as a length byte
                // followed by that many bytes. Any exception, such as a null stream when the
                // resource is absent, ends the loop and leaves later entries of GameData.frames
                // null.
                GameData.frames = new byte[(input = 
                    GameMidlet.instance.getClass().getResourceAsStream("/d")).read()][];
                
                for (int i=0; i<GameData.frames.length; i++) {
                    GameData.frames[i] = new byte[input.read()];
                    input.read(GameData.frames[i]);
                }
            } catch (Exception e) {}
            
            try {
                // Closing sits in its own try so a null stream does not stop the final setProgress
                // call.
                input.close();
            } catch (Exception e) {}            
            GameData.setProgress(127);
        }
        finally {
            // Each 40 ms of loading counts as one frame; for example a 1000 ms load adds 25 to
            // frameCount.
            long loadTime = System.currentTimeMillis() - startTime;
            
            // Account for the frames spent loading
            GameLogic.frameCount += (int)(loadTime / 40L);
            GameLogic.stateTimer++;
            GameLogic.stepIndex = -1;          
            // Adding -score sets score to 0 and refreshes the score digits in the same call.
            addScore(-score);
        }
    }
    
    
    /* Level and scores */
    public static final void stepActors() {

        // The phases run in a fixed order: actor markers go onto the grid, boulders and the
        // chasing group act while the markers are there, the markers are removed, and only then do
        // the player, the other actors and tryFall read the grid, so those later phases see real
        // tile codes.
        GameLogic.frameCount++;
        boolean isAlive;
                
        // Update tile positions of living actors and apply tile hazards
        for (int i=0; i<=lastActorIndex; i++) {
            
            Enemy a = actors[i];
            // Energy is read before any damage in this step, so an actor killed by a hazard below
            // still places its marker this step.
            isAlive = a.energy > 0;
            
            if (isAlive) {
                
                // Adding half a tile rounds to the nearest tile: pixelX 23 gives (23 + 8) >> 4 =
                // 1, while pixelX 24 gives 2.
                a.tileX = (byte)(a.pixelX + TILE_SIZE/2 >> 4);
                a.tileY = (byte)(a.pixelY + TILE_SIZE/2 >> 4);

                // Positions outside the grid are clamped to its edge and the step on that axis is
                // cleared, so the grid index below stays in range.
                if (a.tileX < 0) {
                    a.tileX = 0;
                    a.pixelX = 0; a.stepX = 0;
                }
                else if (a.tileX > mapWidth) {
                    a.tileX = (byte)mapWidth;
                    a.pixelX = mapWidth << 4;
                    a.stepX = 0;
                }                            
                if (a.tileY < 0) {
                    a.tileY = 0;
                    a.pixelY = 0; a.stepY = 0;
                }
                else if (a.tileY > mapHeight )  {
                    a.tileY = (byte)mapHeight;
                    a.pixelY = mapHeight << 4;
                    a.stepY = 0;
                }
                // Saved so the restore loop can put the tile back. If another actor already stands
                // here, this is that actor's marker, which chains the two actors together.
                a.coveredTile = tiles[a.tileX][a.tileY]; 

                // A walker standing on the player's tile
                if (a.coveredTile == -1 && a.isWalker) {                     
                    GameLogic.showHint(10, a.pixelX, a.pixelY, false);
                } else if (a.framesLeft == 0 && (a.coveredTile == 6 || a.coveredTile == 7)) {                                                   
                    a.takeDamage(a.coveredTile == 6 ? -30 : -29);                    
                    // Action 3 comes with a knock-back whose direction is left or right with equal
                    // odds, since nextRandomByte() < 8 holds 8 times in 16.
                    a.queueAction(3, true);                    
                    // When the player dies here, the death image is the sprite indexed by the tile
                    // code, 6 or 7.
                    if (i == 0 && a.energy < 1) GameData.image = GameData.sprites[a.coveredTile];
                    
                    // Knock the actor back
                    slideActor(i, nextRandomByte() < 8);
                }
            }
            
            if (isAlive) {
                // Put the marker -(i+1) on the tile, so actor 0 gives -1 and actor 3 gives -4. A
                // negative tile means an actor, and the tile saved in coveredTile is written back later
                // in this step.
                tiles[a.tileX][a.tileY] = (byte)(-i - 1);
            }
            else {
                // A negative coveredTile keeps a dead actor out of the tile restore below.
                a.coveredTile = Byte.MIN_VALUE+1;
            }      
        }  
        
        // Let boulders fall and roll
        for (int y=mapHeight-1; y>-1; y--) {
            
            // Rows run from the second lowest upward, so tiles[x][y+1] always exists and a boulder
            // moved down into an already scanned row is not moved again this step.
            for (int x=mapWidth; x>-1; x--) {
                
                byte tileBelow;
                
                // A tileClass below 4 means the boulder falls (0) or may roll (1 to 3); class 4
                // leaves it resting.
                if (tiles[x][y] == BOULDER && (tileBelow = tileClass(tiles[x][y+1])) < 4) {
                    
                    int targetX = x, targetY = y;
                    
                    // Falling
                    if (tileBelow == 0) {
                        
                        // A falling boulder first aims two rows down. It keeps that target only
                        // when the tile found there, after any actors are cleared, is below 4;
                        // otherwise, or when y + 2 is past the bottom row, it moves one row.
                        if ((targetY += 2) <= mapHeight) {
                            
                            byte a;
                            
                            // Fall on top of the actor, transfer fall
                            for (a = tiles[x][targetY]; a < 0;) {
                                
                                // Each pass handles one actor marker on the landing tile, calls
                                // startFall on that actor and replaces the marker with what it
                                // covered, so a stack of actors is struck one by one until a real
                                // tile shows.
                                int actorId = -a-1;                        
                                tiles[x][targetY] = a = (byte)(actors[actorId].coveredTile);                        
                                actors[actorId].startFall();
                                GameData.image = GameData.sprites[BOULDER];
                                
                                // Boulder fell on the player
                                if (actorId == 0) {
                                    GameLogic.showHint(
                                         8, actors[0].pixelX, 
                                             actors[0].pixelY - TILE_SIZE/2, false);
                                }
                            }
                            
                            if (a < 4) {
                                // The low tile found at the landing spot is copied one row lower
                                // when that row exists and also holds a tile below 4.
                                if (targetY < mapHeight && tiles[x][targetY+1] < 4) {
                                    tiles[x][targetY+1] = a;
                                }
                            }
                            else --targetY;
                        }
                        else --targetY;
                        
                        // Landing on tile 6 scores 45 and counts off one item; any other landing
                        // shows hint 5.
                        if (tiles[targetX][targetY] == 6) {
                            
                            GameScreen.vibrate();
                            addScore(45);
                            itemsLeft--;
                            GameLogic.showHint(3, targetX, targetY, true);
                        }
                        else GameLogic.showHint(5, targetX, targetY, true);
                    }
                    else {
                        
                        // Move left
                        if ((tileBelow & 1) != 0 && x > 0 && tileClass(tiles[x-1][y]) == 0
                                && tileClass(tiles[x-1][y+1]) == 0) --targetX;
                        
                        // Move right
                        if (targetX == x && (tileBelow & 2) != 0 && x < mapWidth 
                                && tileClass(tiles[x+1][y]) == 0 && tileClass(tiles[x+1][y+1]) == 0) ++targetX;
                        
                        // Rolling keeps the row: class bit 1 allows left and bit 2 right, so class
                        // 3 may go either way with left tried first, and both the side tile and
                        // the one under it must be class 0. The hint is drawn 6 pixels back toward
                        // the old column.
                        if (targetX != x) {
                            GameLogic.showHint(6,
                                    (targetX << 4) + (targetX < x ? 6 : -6), (targetY << 4) + 6, false);
                        }
                    }
                    
                    // An unchanged target leaves the boulder where it is; a roll keeps the row and
                    // a fall keeps the column.
                    if (x != targetX || y != targetY) {
                        
                        tiles[x][y] = VOID;
                        
                        // A boulder moving onto tile 7 is not written there, so it disappears
                        // while tile 7 stays.
                        if (tiles[targetX][targetY] != 7) tiles[targetX][targetY] = BOULDER;
                    }
                }
            }
        }      
        
        // Move chasing actors
        for (int i=1; i<firstActiveIndex; i++) {
            
            // Only actors that are not in the middle of a move act.
            if (actors[i].framesLeft == 0) {
                
                Enemy a = actors[i];
                int attackIndex = -1;
                
                // moveDir -3 means walking right and LEFT walking left. The side checked is the
                // one the actor is not walking away from, and the scan reaches 3 tiles when
                // already facing that side, 2 otherwise. Actor markers are negative, so a
                // neighbour holding an actor counts as open here.
                if (a.moveDir != -3 && a.tileX > 0 && tiles[a.tileX-1][a.tileY] < BOULDER) {
                    attackIndex = findTarget(a.tileX, a.tileY, 
                            a.moveDir == LEFT ? 3 : 2, false);
                }
                else if (a.moveDir != LEFT && a.tileX < mapWidth && tiles[a.tileX+1][a.tileY] < BOULDER) {
                    attackIndex = findTarget(a.tileX, a.tileY, 
                            a.moveDir == -3 ? 3 : 2, true);
                }
                
                if (attackIndex > -1) {
                    
                    Enemy target = actors[attackIndex];
                    // The attacker turns toward the target (frame 3 when the target is to its
                    // left, 4 otherwise) and is held for 22 frames with no horizontal step.
                    a.setFrame(target.pixelX < a.pixelX ? 3 : 4);
                    a.framesLeft = 22;
                    a.stepX = 0;                    
                    a.queueAction(4, true);                    
                    target.takeDamage(-90); 
                    
                    // Throw the target back
                    if (target.energy > 0) {
                        
                        target.queueAction(3, true);
                        // A surviving target is thrown away from the attacker: slideLeft is true
                        // when the attacker stands to the right of it.
                        slideActor(attackIndex, a.tileX > target.tileX);
                        if (attackIndex == 0) {                        
                            GameLogic.showHint(12, 
                                    a.pixelX, a.pixelY, false);
                        }
                    }
                    else if (attackIndex == 0) GameData.image = GameData.icons[GameData.frames[a.frameBase][0]];
                }
                else {
                    // Without a target the actor paces: a blocked walk sets moveDir to -2, and
                    // from any other value it tries left before right. startMove runs even when
                    // moveX stays 0.
                    int moveX = 0;
                    switch (a.moveDir) {
                        
                        case -3:
                            if (isOpen(i, a.tileY, a.tileX + 1)) moveX = RIGHT;
                            else a.moveDir = -2;
                            break;
                            
                        case LEFT:
                            if (isOpen(i, a.tileY, a.tileX - 1)) moveX = LEFT;
                            else a.moveDir = -2;
                            break;
                            
                        default:
                            if (isOpen(i, a.tileY, a.tileX - 1)) { moveX = LEFT; a.moveDir = LEFT; }
                            else if (isOpen(i, a.tileY, a.tileX + 1)) { moveX = RIGHT; a.moveDir = -3; }
                    }
                    
                    a.startMove(moveX, 0, 0);
                }
            }
        }
        
        // Restore the tiles covered by actor markers
        for (int i=lastActorIndex; i>-1; i--) {
            // This loop runs from the last actor down so that stacked markers unwind. An actor
            // whose coveredTile is a marker is skipped, and the first actor on that tile writes back the
            // real tile. A tile that is no longer negative was replaced in the meantime, for
            // example by a boulder, and is left as it is.
            if (actors[i].coveredTile > -1) {
                if (tiles[actors[i].tileX][actors[i].tileY] < 0) { 
                    tiles[actors[i].tileX][actors[i].tileY] = (byte)actors[i].coveredTile;
                }
            }
        }
      
        // Player-only input, only when it is time for the next step
        PLAYER_INPUT: if (actors[0].framesLeft == 0 && actors[0].energy > 0) {
            
            Enemy player = actors[0];
            
            // Key 4 triggers an action chosen by pendingAction, and actions 7 and above block it.
            // A break out of the switch still falls through to the movement keys, while break
            // PLAYER_INPUT skips them.
            if (GameLogic.keyHeld[4] && player.pendingAction < 7) {
                switch (player.pendingAction) {
                        
                    case 1:
                        // Action 1 is what the hazard check below queues on tiles up to 4; key 4
                        // then applies the hazard at once and ends input for this step.
                        if (tryFall(0)) {
                            GameLogic.clearKeys(true);
                            break PLAYER_INPUT;
                        }
                        break;
                        
                    case 5:
                    case 6:
                        // Actions 5 and 6 are queued near the partner; with one of them pending,
                        // key 4 forces state -7 and movement is still read.
                        GameLogic.forceState(-7);
                        break;
                    default:
                            
                        // Example: used at frame 100, cooldownUntil becomes 106, so frames 100 to
                        // 105 skip the action but still allow movement, and frame 106 runs it
                        // again.
                        if (GameLogic.frameCount < cooldownUntil) {

                            // Cooldown still running
                            if (cooldownUntil <= GameLogic.frameCount + 6) break;
                            else cooldownUntil = 0; // Cooldown set too far ahead, reset it
                        }
                            
                        // Release actors following the player, or else call nearby ones
                        // The argument is !playerIsLeft: when the player is not on the left, only
                        // kind -5 actors are called.
                        if (!releaseFollowers()) activateGroup((byte)0, !playerIsLeft, (byte)2);

                        // Clearing keys and leaving the block here keeps one press from both
                        // acting and moving.
                        GameLogic.clearKeys(true);
                        cooldownUntil = GameLogic.frameCount + 6;
                        break PLAYER_INPUT;
                }
            }

            // The player's tile comes from truncating pixels, not from the rounding used for
            // markers, so it can differ from tileX while a move is under way.
            int dirX = 0, dirY = 0,
                    x = player.pixelX >> 4, y = player.pixelY >> 4;
            
            // Keys are tried in the order up, down, left, right, and a held key whose move fails
            // passes to the next. canMove can already change the grid, for example by pushing a
            // boulder, before the move starts.
            if (GameLogic.keyHeld[0] && canMove(0, x, y, x, y-1)) dirY = -1;
            else if (GameLogic.keyHeld[1] && canMove(0, x, y, x, y+1)) dirY = 1;
            else if (GameLogic.keyHeld[2] && canMove(0, x, y, x-1, y)) dirX = -1;
            else if (GameLogic.keyHeld[3] && canMove(0, x, y, x+1, y)) dirX = 1;

            if (dirX != 0 || dirY != 0) player.startMove(dirX, dirY, 2);
        }
                
        // Move every other actor
        for (int i=firstActiveIndex; i<=lastActorIndex; i++) {
            
            Enemy a;
            // Actors here act only between moves and while their action is below 7. A moveDir of 0
            // or more is the index of the actor being followed.
            if ((a = actors[i]).framesLeft == 0 && a.pendingAction < 7) {
                if (a.moveDir > -1) {
                  
                    // Follow the actor given by moveDir
                    if (!headToGoal(a )) {
                        
                        Enemy target = actors[a.moveDir];
                        int distance = distance(a, target);
                        
                        // An actor with energy below 64 first tries the hazard under it; following
                        // goes on only if energy is at least 64 or tryFall found nothing.
                        if (a.energy >= 64 || !tryFall(i)) {
                            
                            // Distances are Manhattan pixels, so 56 is three and a half tiles.
                            if (distance > 56) {
                                // Too far away, stop following
                                a.pendingTime = 1;
                                a.moveDir = -1;
                            }
                            else {

                                // The axis with the larger gap is preferred, with ties going
                                // horizontal, and nextRandomByte() < 3 flips the choice 3 times in
                                // 16. On an axis where both positions are equal, the direction
                                // taken is -1.
                                int dX = a.pixelX < target.pixelX ? 1 : -1,
                                    dY = a.pixelY < target.pixelY ? 1 : -1;

                                // Prefer the axis with the larger distance
                                boolean horizontal = (dX < 0 ? a.pixelX - target.pixelX 
                                               : target.pixelX - a.pixelX) >= (dY < 0 ? a.pixelY -
                                                       target.pixelY : target.pixelY - a.pixelY);

                                // Swap the axis occasionally 
                                if (nextRandomByte() < 3) horizontal = !horizontal;                           

                                // Queue movement to the target
                                if (distance < TILE_SIZE+1) {
                                    // Too close
                                    a.startMove(0, 0, 2);
                                    // The wait is nextRandomByte() >> 2, so 0 to 3 frames.
                                    a.framesLeft = (byte)(nextRandomByte() >> 2);
                                }
                                else if (canMove(i, a.tileX, a.tileY, 
                                        (byte)(a.tileX + (horizontal ? dX : 0)),
                                            (byte)(a.tileY + (horizontal ? 0 : dY)))) {
                                    
                                    // Primary axis is open
                                    if (horizontal) a.startMove(dX, 0, 1);
                                    else a.startMove(0, dY, 1);
                                }                     
                                else if (canMove(i, a.tileX, a.tileY,
                                        (byte)(a.tileX + (horizontal ? 0 : dX)),
                                            (byte)(a.tileY + (horizontal ? dY : 0)))) {                                    
                                    // Secondary axis is open
                                    if (horizontal) a.startMove(0, dY, 1);
                                    else a.startMove(dX, 0, 1);
                                }
                                else a.startMove(0, 0, 2); // Everything is blocked                        
                            }
                        }
                    }
                }
                else switch (a.kind) {
                    
                    // Kind -6 actors act only when playerIsLeft and no action is pending. moveDir
                    // cycles: -1 walks against the active direction, -2 waits, -3 walks with it,
                    // and -4 calls one nearby kind -5 actor and returns to -1.
                    case -6: {

                        byte id = (byte)i;
                        Enemy dog = actors[id];
                        int moveX = 0;
                        
                        if (playerIsLeft && dog.pendingAction == -1) {
                            
                            // One 0 to 15 value drives this step's choices.
                            byte r = nextRandomByte();
                            
                            switch (dog.moveDir) {
                                
                                case -4:
                                    activateGroup(id, true, (byte)1);
                                    dog.moveDir = -1;
                                    break;
                                    
                                case -3:
                                    
                                    // With energy below 128, a hazard under the actor takes
                                    // priority and leads to the group call on a later step.
                                    if (dog.pendingAction == -1 && dog.energy < 128 && tryFall(id)) {
                                        
                                        dog.moveDir = -4;
                                        break;
                                    }
                                    
                                    moveX = dog.active ? RIGHT : LEFT;
                                    
                                    // r > 6 keeps walking 9 times in 16; otherwise, or when
                                    // blocked, the next step calls the group.
                                    if (r > 6 && isOpen(id, dog.tileY, dog.tileX + moveX)) {                                        
                                        dog.startMove(moveX, 0, 1);
                                        break;
                                    }
                                    
                                    dog.moveDir = -4;

                                    moveX = 0;
                                    break;
                                    
                                case -2:
                                    
                                    // r < 1 starts a walk only 1 time in 16; otherwise the actor
                                    // stands still for r frames.
                                    if (r < 1) {
                                        moveX = dog.active ? RIGHT : LEFT;
                                        if (isOpen(id, dog.tileY, dog.tileX + moveX)) {                                            
                                            dog.moveDir = -3;
                                            dog.startMove(moveX, 0, 1);
                                            break;
                                        }
                                        moveX = 0;
                                        break;
                                    }

                                    dog.stepX = 0;
                                    dog.framesLeft = r;
                                    break;
                                    
                                case -1:
                                    moveX = dog.active ? LEFT : RIGHT;
                                    if (isOpen(id, dog.tileY, dog.tileX + moveX)) {                                        
                                        dog.startMove(moveX, 0, 1);
                                        break;
                                    }
                                    
                                    moveX = 0;
                                    if (dog.pendingAction == 6 || 
                                            dog.pendingAction == 5) {
                                        releaseFollowers();
                                        break;
                                    }

                                    // Stop the first actor following this one
                                    for (int target=firstActiveIndex; target<=lastActorIndex; target++) {
                                        // When blocked, the first actor following this one is
                                        // stopped, its wait doubled and action 8 queued, which
                                        // later removes it; this actor then gets takeDamage(10).
                                        if (actors[target].moveDir == id) {
                                            
                                            actors[target].startMove(0, 0, 1);
                                            actors[target].framesLeft <<= 1;
                                            actors[target].queueAction(8, true);                                            
                                            dog.takeDamage(10);
                                            break;
                                        }
                                    }
                                    
                                    // Below 64 energy this actor stops and queues action 8 as
                                    // well; otherwise it goes back to waiting.
                                    if (dog.energy < 64) {
                                        
                                        dog.startMove(0, 0, 1);
                                        dog.framesLeft <<= 1;
                                        dog.queueAction(8, true);
                                        break;
                                    }
                                    
                                    dog.moveDir = -2;
                                    break;
                            }
                        }
                        
                        if (moveX == 0) {                            
                            // Whenever no walk started this step, including steps where the branch
                            // did nothing, the actor faces the player: frame 1 if the player is to
                            // its left, 2 otherwise.
                            dog.setFrame(dog.tileX > actors[0].tileX ? 1 : 2);
                            dog.animating = false;
                        }
                        break;
                    }
                     
                    case -5: { 
                        
                        // Weak kind -5 actors (energy below 64) use updateActor; the others, when
                        // no exit is taken, walk on ground and drop when unsupported.
                        Enemy skeleton = actors[i];
                        
                        if (skeleton.energy < 64) updateActor(i);                        
                        else if (skeleton.kind > threshold || !headToGoal(skeleton)) {
                            
                            // Ground is the bottom row, or a tile of BOULDER or above directly
                            // below.
                            boolean onGround = skeleton.tileY >= mapHeight || tiles[skeleton.tileX][skeleton.tileY+1] >= BOULDER;
                            // moveDir -1 means falling: the actor steps down each step until it
                            // lands, then idles at -2 with frame 0. Leaving ground at any other
                            // moveDir first switches it to -1.
                            if (skeleton.moveDir == -1) {
                                
                                // Change direction after stop
                                if (onGround) {
                                    
                                    skeleton.moveDir = -2;
                                    skeleton.setFrame(0);
                                }
                                else skeleton.startMove(0, 1, 2);
                            }
                            else if (onGround) {
                                
                                // Standing on solid ground
                                byte r = nextRandomByte(), moveX = r < 3 ? LEFT : RIGHT;  
                                
                                // Move left/right
                                if (r < 6 && isOpen(i, skeleton.tileY, skeleton.tileX + moveX)) skeleton.startMove(moveX, 0, 0);
                                else if (nextRandomByte() < 6 && tryFall(i));                            
                                
                                // Wait for a random time
                                else {                                   
                                    // On ground r picks LEFT for 0 to 2 and RIGHT otherwise, but a
                                    // walk needs r below 6, so each side comes up 3 times in 16.
                                    // Failing that, tryFall is tried 6 times in 16, and otherwise
                                    // the actor waits here r + 10 frames, 10 to 25.
                                    skeleton.startMove(0, 0, 0);
                                    skeleton.framesLeft = (byte)(r + 10);
                                }
                            }
                            else skeleton.moveDir = -1;
                        }
                        break;                        
                    }
                        
                    default:
                        // All other kinds use the random walk in updateActor.
                        updateActor(i);
                }
            }
        }
        
        // Partner and hazard checks for the player
        PLAYER_CHECKS: if (actors[0].pendingAction < 7) {

            Enemy player = actors[0];
            
            // Player and partner react to their pixel distance in three bands: under 17 both queue
            // action 6, under 33 the pushing one (the player when playerIsLeft, else the partner)
            // queues action 5, and farther away any action 6 is cleared.
            if (partnerIndex > 0) {
                
                int distance = distance(actors[0], actors[partnerIndex]);
                
                if (distance < TILE_SIZE + 1) {
                    
                    // Too close
                    actors[0].queueAction(6, false);
                    actors[partnerIndex].queueAction(6, false);
                    break PLAYER_CHECKS;
                } else if (distance < TILE_SIZE*2+1) { 
                    
                    // Close enough
                    GameLogic.showHint( (playerIsLeft ?
                        16 : 15),
                            actors[partnerIndex].pixelX, actors[partnerIndex].pixelY, false);
                    
                    Enemy pushing = playerIsLeft ? actors[0] : actors[partnerIndex];
                    if (pushing.pendingAction != 5) pushing.queueAction(5, true);
                    
                    // When the partner pushes, the player is also held with action 6.
                    if (!playerIsLeft) actors[0].queueAction(6, false);
                    break PLAYER_CHECKS;
                }
                else {
                    
                    // Proximity ends
                    if (actors[0].pendingAction == 6) actors[0].pendingAction = -1;
                    if (actors[partnerIndex].pendingAction == 6) actors[partnerIndex].pendingAction = -1;
                }
            }

            // Hazard under the player
            int playerTileX = (byte)(player.pixelX >> 4),
                    playerTileY = (byte)(player.pixelY >> 4);
            
            // This reads real tiles, since markers were restored earlier. Tiles up to 4 queue
            // action 1, which key 4 then turns into tryFall; elsewhere a pending action whose
            // timer is not running is cleared.
            if (tiles[playerTileX][playerTileY] <= 4) {
                player.queueAction(1, false);
                GameLogic.showHint(11, playerTileX, playerTileY, true);
            }
            else if (player.pendingTime < 1) player.pendingAction = -1;
        }
        
        // Every fourth frame: blink and spread tile 7 on one row
        boolean effectStep = (GameLogic.frameCount & 3) == 0;
        // frameCount & 3 is 0 on every fourth frame, for example frames 4, 8 and 12.
        if (effectStep) 
        {
            GameData.blink = !GameData.blink; 
            
            // Next row to scan, wrapping to row 1
            if (++ scanRow > mapHeight) scanRow = 1;
            
            // scanRow wraps to 1, not 0, so the row above (scanRow - 1) always exists.
            for (int x = mapWidth; x > -1; x--) {
                
                // Tile 7 spreads upward, or else to a random neighbour
                if (tiles[x][scanRow] == 7) {

                    // Upward spread only needs the tile above to be below 4.
                    if (tiles[x][scanRow-1] < 4) {
                        tiles[x][scanRow-1] = 7;
                    }
                    else {
                       
                        // z = nextRandomByte() >> 1 ranges 0 to 7, so a spread in one of the four
                        // DIRECTIONS is tried only half the time.
                        byte z = (byte)(nextRandomByte() >> 1);
                        
                        if (z < 4) {
                            
                            byte curX = (byte) (x + DIRECTIONS[z][0]), 
                                     curY = (byte) (scanRow +  DIRECTIONS[z][1]);
                                                        
                            // Only curY > mapHeight needs checking, because scanRow is at least
                            // 1. A boulder is taken over 3 times in 16.
                            if (curX >= 0 && curX <= mapWidth && curY <= mapHeight 
                                    && ((z = tiles[curX][curY]) < BOULDER || (z == BOULDER && nextRandomByte() > 12))) {
                                
                                tiles[curX][curY] = 7;                                
                                // With the loop's own decrement x falls by 3, so the new tile 7 at
                                // x - 1 is not scanned again in this pass, and neither is x - 2.
                                if (curX < x) x -= 2;
                            }                            
                        }
                    }
                }
            }
        }
     
        // Apply all actor movement and timed actions
        for (byte i=0; i<=lastActorIndex; i++) {
            
            Enemy actor = actors[i];
            
            // Advance the walking animation
            if (effectStep && actor.animating) { 
                // Animation frames advance on effect steps only and wrap at the length of the
                // actor's frame table.
                if (++actor.frameIndex >= GameData.frames[actor.frame].length) actor.frameIndex = 0;
            }
            
            // Temporary state queue
            if (actor.pendingAction > -1 && actor.pendingTime > 0) {
                
                // pendingTime counts frames since the action was queued. At 20 an ordinary action
                // becomes 0, and at EFFECT_FINISH_TURN (24) it finishes.
                ++ actor.pendingTime;
                
                // Actions 7 and above keep their code at pendingTime 20 so the switch below can
                // still act on them at 24.
                if (actor.pendingTime == 20 && actor.pendingAction < 7) {
                    actor.pendingAction = 0;
                }
                else if (actor.pendingTime == EFFECT_FINISH_TURN) {
                    switch (actor.pendingAction) {
                        
                        case 7:
                            // Player lost, other actors are removed
                            if (i == 0) GameLogic.requestState(-2);
                            else {
                                // removeActor shifts later actors down one slot, so i-- makes the
                                // loop visit this index again for the actor that moved into it.
                                removeActor(i, false);
                                i--;
                            }
                            break;
                            
                        case 8:
                            // Action 8 removes the actor, counted as a success when its stored
                            // tileX and tileY point at the exit.
                            removeActor(i, tiles[actor.tileX][actor.tileY] == EXIT_GATE);
                            i--;
                            break;
                            
                        case 9:
                            // Action 9 is the player's finish at the exit, queued by canMove.
                            GameLogic.requestState(68);
                            break;
                            
                        default:
                            
                            // Restart idle state after action complete
                            actor.pendingAction = -1;
                            // A follower resumes with action 2 once its action ends.
                            if (actor.moveDir > -1) actor.queueAction(2, false);
                    }
                }
            }
            
            // Apply move
            if (actor.framesLeft > 0) {

                // A move lasts framesLeft steps of stepX and stepY pixels each.
                actor.pixelX += actor.stepX;
                actor.pixelY += actor.stepY;
                actor.framesLeft--;

                if (actor.framesLeft == 0) {

                    actor.animating = false;

                    // Go to idle
                    if (actor.stepX == 0 && actor.stepY == 0) actor.setFrame(0);
                }
            }
        }

        // A pending state change is applied only after all actors have moved, and keys are cleared
        // with it.
        if (GameLogic.stateChanging) {
            GameLogic.changeState();
            GameLogic.clearKeys(true);
        }
        // Key 5 requests state 97 at the end of every step it is held.
        if (GameLogic.keyHeld[5]) {
            GameLogic.requestState(97);
        }
    }

        
    /* Mechanics and rules*/
    // How a boulder reacts to the tile below: 0 falls, 1 rolls left, 2 rolls right, 3 either way, 4 rests
    private static final byte tileClass(byte tile) {
        
        // Examples: 13 and above give 4, 12 gives 2, 11 gives 1, 4 to 8 give 0, and everything
        // else, including 0 to 3, 9, 10 and negative actor markers, gives 3, so a boulder resting
        // on a boulder may roll either way.
        return (tile >= 13) ? (byte)4 : (tile >= 12) ? (byte)2 
                : tile >= 11 ? (byte)1 : (tile < 9 && tile >= 4) ? (byte)0 : (byte)3;
    }
    
    
    /**
     * Up to maxSize free actors within two tiles (33 pixels Manhattan) start following startIndex.
     * Kinds below -5 never join, and with skeletonsOnly only kind -5 does. Bit 0x400 of hintFlags
     * is set even when nobody joins.
     */
    private static final void activateGroup(byte startIndex, boolean skeletonsOnly, byte maxSize) {
        
        boolean groupSuccess = false;
        // The caller queues action 2 whether or not anyone joins.
        actors[startIndex].queueAction(2, true);
        
        // Nearby free actors start following startIndex
        for (int index = firstActiveIndex; index <= lastActorIndex && maxSize > 0; index++) {
            
            Enemy a;
                                        
            // The scan starts at firstActiveIndex, so the chasing group never joins, and moveDir
            // below 0 passes over actors that already follow someone.
            if ((a = actors[index]).kind >= -5 && (!skeletonsOnly || a.kind <= -5)
                    && a.moveDir < 0 && distance(actors[startIndex], a) < TILE_SIZE * 2 + 1) {
                
                a.moveDir = startIndex;
                a.queueAction(2, false);
                maxSize--;
                groupSuccess = true;
            }
        }
        
        // The hint is drawn at the player even when startIndex is another actor.
        GameLogic.showHint(groupSuccess ? 17 :
            10, actors[0].pixelX, actors[0].pixelY, false);
        hintFlags |= 0x400;
    }
      
    
    /**
     * Frees every actor whose moveDir is 0, the followers of the player, with moveDir -1 and
     * pendingTime 1, and reports whether any were freed so the caller can call a group instead.
     */
    private static final boolean releaseFollowers() {
        
        boolean released = false;
        
        for (int i = firstActiveIndex; i <= lastActorIndex; i++) {
            
            // Release actors following the player
            if (actors[i].moveDir == 0) {
                actors[i].moveDir = -1;
                actors[i].pendingTime = 1;
                released = true;
            }
        }
        
        return released;
    }
    
    
    /**
     * Returns the index of a walker on the start tile, the tile above it, or up to depth tiles
     * sideways, else -1. The scan stops at the map edge and at tiles below 4 or at BOULDER and
     * above. The start tile may hold the calling actor's own marker; resolveOwner passes over
     * non-walkers, so a walker on the same tile is still found.
     */
    private static final int findTarget(int x, int y, int depth, boolean direction) {
        
        int targetFound;
        boolean checkAbove = false;
        
        // Actor on the start tile
        if ((targetFound = resolveOwner(tiles[x][y])) > -1) return targetFound;        
        if (y > 0) {
            
            byte above = tiles[x][y-1];
            if (above < 0) {
                if ((targetFound = resolveOwner(above)) > -1) return targetFound;
                checkAbove = true;
            }
            else checkAbove = above < BOULDER;
        }
        
        // Scan in facing direction
        while (depth-- > 0) {
            
            x += direction ? 1 : -1;
            
            if (x < 0 || x > mapWidth) return -1;
            
            byte tile = tiles[x][y];
            if (tile < 0) return resolveOwner(tile);
            if (tile < 4 || tile >= BOULDER) return -1;
            
            // Also look one row up while it stays open
            if (checkAbove && depth > 1) {
                
                // depth was already decremented, so with depth 3 only the first sideways tile has
                // its upper neighbour checked, and with depth 2 none is.
                byte above = tiles[x][y-1];
                if (above < 0) {
                    if ((targetFound = resolveOwner(above)) >= 0) return targetFound;
                    checkAbove = false;
                }
                else if (above < 4 || above >= BOULDER) checkAbove = false;
            }
        }
        
        return -1;
    }
    
    
    /**
     * Follows a marker to its actor, then that actor's coveredTile, until a walker gives its index
     * or a real tile ends the chain with -1. Example: tile -3 names actor 2; if it is not a walker
     * and covers -1, actor 0 is checked next.
     */
    private static final int resolveOwner(int tile) {
        
        byte owner;
        
        // Follow the chain of actor markers to the first walker
        while (tile < 0) {  
            owner = (byte)(-tile - 1);
            if (actors[owner].isWalker) {
                return owner;
            }
            
            tile = actors[owner].coveredTile;
        }

        return -1;
    }
    
    
    
    /**
     * Checks left, right, below and above, in that order, for an EXIT_GATE tile. On the first one
     * found it starts a move there and queues action 8, which later removes the actor as a success
     * if it then stands on the exit; returns false when no exit is adjacent.
     */
    private static final boolean headToGoal(Enemy a) {
            
        // Step onto an adjacent exit tile
        int moveX = 0, moveY = 0;
        
        if (a.tileX > 0 && tiles[a.tileX-1][a.tileY] == EXIT_GATE) moveX = LEFT;
        else if (a.tileX < mapWidth && tiles[a.tileX+1][a.tileY] == EXIT_GATE) moveX = RIGHT;
        else if (a.tileY < mapHeight && tiles[a.tileX][a.tileY+1] == EXIT_GATE) moveY = 1;
        else if (a.tileY > 0 && tiles[a.tileX][a.tileY-1] == EXIT_GATE) moveY = LEFT;

        if (moveX != 0 || moveY != 0) {

                a.startMove(moveX, moveY, 2);
                a.queueAction(8, true);
                return true;
        }
        
        return false;        
    }
    
    
    /**
     * A tile is open when it lies on the map horizontally, is below BOULDER or at EXIT_GATE and
     * above, is not where the other of the player and partner pair stands for a kind -6 mover, and
     * is supported: bottom row, or a tile of BOULDER or above underneath. tileY is not
     * range-checked, so callers pass the actor's own row.
     */
    private static final boolean isOpen(int actorId, int tileY, int tileX) {
        
        return tileX < 0 || tileX > mapWidth ? false : 
                ((tiles[tileX][tileY] < BOULDER || tiles[tileX][tileY] >= EXIT_GATE)
                    && (partnerIndex < 1 || actors[actorId].kind != -6 
                        || actors[partnerIndex - actorId].tileX != tileX 
                        || actors[partnerIndex - actorId].tileY != tileY)) ? 
                    (tileY == mapHeight || tiles[tileX][tileY+1] >= BOULDER) 
                        : false;
    }


    /**
     * This can change the game: for the player it may push a boulder, queue the finish action or
     * call showHint. Tiles 10 to 32 always block. The partner rule is the same one used in
     * isOpen.
     */
    private static final boolean canMove(int actorId, int curX, int curY, int destX, int destY) {
        
        // Targets off the map are refused before any lookup.
        if (destX < 0 || destX > mapWidth || destY < 0 || destY > mapHeight) return false;
        byte targetTile;

        // Tiles 10 to 32 block every actor. Only the player reaches the tile 6 and 7, exit and
        // boulder cases below, because other actors return at the actorId > 0 test.
        if ((targetTile = tiles[destX][destY]) > BOULDER && targetTile < EXIT_GATE) return false;
        else if (partnerIndex > 0 && actors[actorId].kind == -6
                    && actors[partnerIndex-actorId].tileX == destX && actors[partnerIndex-actorId].tileY == destY) return false;
        
        // Other actors may enter anything but a boulder
        else if (actorId > 0) return targetTile != BOULDER;
        
        // Tiles 6 and 7 are handled by the player only
        else if (targetTile == 6 || targetTile == 7) {

            // If the hint shows, the player stays put this step.
            return !GameLogic.showHint(
                    targetTile == 6 ? 2 : 13, destX, destY, true);
        } 
        else if (targetTile == EXIT_GATE) {
            // Restricted passage through the exit
            if (itemsLeft > 0 || rescues < requiredRescues ||  kills < requiredKills) { 
                // Example: itemsLeft 0 and rescues 2 of 2 but kills 1 of 3 still blocks, with hint
                // 14.
                GameLogic.showHint(14, destX, destY, true);
                return false;
            }
                
            // Level complete, apply finish animation until exit
            else {
                // Action 9 ends the level in the last loop of stepActors.
                actors[0].queueAction(9, true);
                return true;
            }
        }
        else if (targetTile >= BOULDER) {
            
            // Only sideways pushes are allowed, and destX from 1 to mapWidth - 1 keeps the tile
            // behind on the map. Tiles above EXIT_GATE also land in this branch.
            if (curY != destY || destX < 1 || destX >= mapWidth) return false;

            // Only kind -6 can push boulders
            else if (actors[actorId].kind != -6) {
                
                // A player of another kind gets hint 9, drawn 8 pixels toward the boulder.
                if (actorId == 0) {
                    GameLogic.showHint(9, actors[0].pixelX + (destX < curX ? -8 : 8), actors[0].pixelY, false);
                }
                
                return false;
            }
            else {

                // Continue direction
                int offsetX = destX < curX ? destX - 1 : destX + 1;
                
                // offsetX is the tile beyond the boulder, for example destX - 1 when pushing left.
                // The boulder moves there only if no other actor stands on it; the loop starts at
                // 1 because the player is the one pushing.
                if (tiles[offsetX][destY] == VOID) {
                                        
                    // The tile behind must be free of actors
                    for (int i=1; i<=lastActorIndex; i++) {
                        if (actors[i].tileX == offsetX && actors[i].tileY == destY) return false;
                    }
                    
                    // Push the boulder into the empty tile
                    tiles[offsetX][destY] = targetTile;
                    tiles[destX][destY] = VOID;                     
                    GameLogic.showHint(4, (offsetX << 4) + (destX < curX ? 8 : -8), destY << 4, false);
                    
                } else if (tiles[offsetX][destY] == 7) {

                    // Pushed onto tile 7, the boulder is removed and tile 7 stays.
                    tiles[destX][destY] = VOID;
                } else {
                    return false;
                }
            }
        }
        
        // Reaching here the move is allowed; for a push the grid was already changed above.
        return true;
    }
    
    
    /**
     * Applies the hazard tile (codes 0 to 4) under an actor and reports whether it did. The actor
     * gets its row's action, frame 6, a stop and the row's damage, and the player also gets the
     * score and hint. The grid then changes: tile 4 becomes VOID, other codes shift tiles within
     * the column.
     */
    private static final boolean tryFall(int actorId) {
        
        Enemy a;
        // The tile comes from truncated pixels, as in the player's input check.
        byte currTileX = (byte)((a = actors[actorId]).pixelX >> 4),
                currTileY = (byte)(a.pixelY >> 4);        
                
        // Only tiles up to 4 are hazards
        int tileCode, fallTile, tileAdjustment;
        
        // Tiles above 4 are no hazard. Every caller runs after the markers are restored, so the
        // code read here is a real tile.
        if ((fallTile = tiles[currTileX][currTileY]) > 4) return false;
        // Tiles 2 and 3 spare some non-player actors
        else if (actorId > 0 && (fallTile == 2 || fallTile == 3)) {
            // Tiles 2 and 3 leave kinds -5 and below, and actors with energy under 32, untouched.
            if (a.kind <= -5 || a.energy < 32) return false;
        }
        // Row of TILE_EFFECTS: tiles 0 and 1 use row 0, tiles 2 and 3 row 1, tile 4 row 2. Example
        // tile 3: score -2, takeDamage(-40), action 3, hint 7.
        tileAdjustment = fallTile >> 1;
        a.queueAction(TILE_EFFECTS[tileAdjustment][2], true);
        a.setFrame(6);
        a.stepY = 0;
        a.stepX = 0;
        // framesLeft becomes actorId + 20: 20 for the player, 25 for actor 5.
        a.framesLeft = (byte)(actorId + 20);
        
        a.takeDamage(TILE_EFFECTS[tileAdjustment][1]);
        
        if (actorId == 0) {
            
            addScore(TILE_EFFECTS[tileAdjustment][0]);
            GameLogic.showHint(TILE_EFFECTS[tileAdjustment][3], currTileX, currTileY, true);
            
            // A player killed here gets sprite 2 as the death image.
            if (a.energy < 1) GameData.image = GameData.sprites[2];
        }
        
        if (fallTile == 4) tiles[currTileX][currTileY] = VOID;

        else {
            
            // tileAdjustment is reused: 1 for tiles 1 and 2, 0 for tiles 0 and 3. For 0 and 3 the
            // loop climbs while the tile is 0 or 3 and stops on the first other tile or at row 0.
            // Example: rows 3, 2 and 1 holding 0, 3 and 8 stop at row 1 with fallTile 8.
            if ((tileAdjustment = fallTile != 1 && fallTile != 2 ? 0 : 1) == 0) {
                // Move up through the column of tiles 0 and 3
                for (; currTileY > 0 && (fallTile == 0 || fallTile == 3); 
                        fallTile = tiles[currTileX][--currTileY]);
            }
            
            // The stopping tile becomes VOID and its old code, kept in fallTile, moves one row
            // down if that row holds 0 or 3; in the example 8 replaces the 3 on row 2.
            // tiles[0].length is mapHeight + 1, so emerge stays on the grid.
            tiles[currTileX][currTileY] = VOID;
            
            byte emerge;
            if ((emerge = (byte)(currTileY + 1)) < tiles[0].length
                && ((tileCode = tiles[currTileX][emerge]) == 0 || tileCode == 3)) {                
                tiles[currTileX][emerge] = (byte)fallTile;
            }                      
            
            // Let a boulder above drop by one tile
            if (tileAdjustment == 0 && emerge > 1) { 
                // emerge - 1 is the tile just made VOID, and a boulder directly above it drops
                // into it.
                if ((tileCode = tiles[currTileX][emerge - 2]) == BOULDER) {
                    
                    tiles[currTileX][emerge - 2] = VOID;
                    tiles[currTileX][emerge - 1] = BOULDER;
                }
            }
        }
        
        return true;
    }
    
    
    // Knock an actor back from its tile
    static final void slideActor(int actorId, boolean slideLeft) {
        
        Enemy a;
        // Only walkers slide; others keep their position.
        if ((a = actors[actorId]).isWalker) {
            
            // Correct the position
            a.pixelX = a.tileX * TILE_SIZE;
            a.pixelY = a.tileY * TILE_SIZE;
            // The actor is snapped to its tile and its current move cancelled before the slide
            // starts.
            a.framesLeft = 0;
            
            // Find direction
            int dX = slideLeft ? -1 : 1, dY = 0,
                x1 = a.tileX + dX, y1 = a.tileY;
                        
            // Try vertically if blocked
            if (x1 < 0 || x1 > mapWidth || tiles[x1][y1] >= BOULDER) {
                 
                // Something in the way
                x1 -= dX; dX = 0;

                // When the side tile is off the map or BOULDER and above, the slide turns
                // vertical, up before down; if both are blocked dX and dY stay 0 and nothing
                // happens.
                if (y1 > 0 && tiles[x1][y1-1] < BOULDER) dY = -1;
                else if (y1 < mapHeight && tiles[x1][y1+1] <  BOULDER) dY = 1;
                y1 += dY;
            }
            
            if (dX != 0 || dY != 0) {
                
                // Slide up to four tiles across open space
                byte jumpDistance = 1;

                // jumpDistance counts the first tile and each further open tile strictly inside
                // the map, up to 4. Example: two more open tiles after the first give 3, and
                // framesLeft after startMove is tripled, so the slide lasts three times as long.
                while ((x1 += dX) > 0 && x1 < mapWidth && (y1 += dY) > 0 && y1 < mapHeight
                        && tiles[x1][y1] < BOULDER && jumpDistance < 4) {
                    
                    jumpDistance++;
                }
                
                a.startMove(dX, dY, 3);
                a.framesLeft *= jumpDistance;                
            }
        }
    }
    
    
    private static final int distance(Enemy a, Enemy b) {
        
        // Manhattan distance in pixels: actors at (0,0) and (16,16) are 32 apart.
        return ((a.pixelX < b.pixelX ? b.pixelX - a.pixelX : a.pixelX - b.pixelX) 
                    + (a.pixelY < b.pixelY ? b.pixelY - a.pixelY : a.pixelY - b.pixelY));
    }
    
    
    // Don't forget: array index changes
    private static final void removeActor(int actorId, boolean success) {
        
        // Tally the removed actor, then close the gap in the array. Kind -5 counts as a kill or a
        // death and higher kinds as a rescue or an escape; lower kinds are not counted. Every
        // later actor moves down one slot, so partnerIndex, firstActiveIndex, lastActorIndex and
        // the followers' moveDir are shifted to match. Tile markers hold actor indices too. This is
        // only called from the last loop of stepActors, after the markers were cleared.
        if (actors[actorId].kind >= -5) {            
            if (actors[actorId].kind > -5) {
                if (success) rescues++;
                else escapes++;
            } else {
                if (success) ++kills;
                else ++deaths;
            }           
        }
                
        // Adjust array indexes
        if (partnerIndex == actorId) partnerIndex = -1;
        else if (partnerIndex > actorId) partnerIndex--;
        
        if (actorId < firstActiveIndex) firstActiveIndex--;

        // Followers of the removed actor stop following, and followers of a later actor follow it
        // to its new slot
        for (int i=0; i<=lastActorIndex; i++) {
            if (actors[i].moveDir == actorId) actors[i].moveDir = -1;
            else if (actors[i].moveDir > actorId) actors[i].moveDir--;
        }

        // Move all elements down
        for (int i=actorId+1; i<=lastActorIndex; i++) actors[i-1] = actors[i];
        
        // Remove last chunk
        actors[lastActorIndex--] = null;
    }
    
    
    /**
     * Random walk for actors without a follow target. Kinds above threshold skip headToGoal, and
     * actors under 64 energy try tryFall first. moveDir -2 means idle and -3 walking.
     */
    private static final void updateActor(int actorId) {
        
        Enemy a = actors[actorId];
        
        // Some kinds head for an adjacent exit first
        if (a.kind > threshold || !headToGoal(a)) {
        
            if (a.energy < 64 && tryFall(actorId)); // No move
            else {

                // Random move, if not attacking or falling
                byte r = nextRandomByte(), 
                           moveX = 0, moveY = 0;
                
                // Idle: 12 times in 16 the actor stays, calling startMove with r >> 2 (0 to 2).
                // Otherwise a fresh r above 9 becomes 1; even r moves on x, odd on y, negated
                // above 4. So 0, 2 and 4 go right, 6 and 8 left, 5, 7 and 9 up, and 1, 3 and 10 to
                // 15 down.
                if (a.moveDir == -2) {

                    if (r < 12) {
                        a.startMove(0, 0, (byte)(r >> 2));  
                        return;
                    }
                    
                    if ((r = nextRandomByte()) > 9) r = 1;
                    if ((r & 1) == 0) moveX = 1; else moveY = 1;
                    
                    // Base on the random value
                    if (r > 4) {
                        moveX = (byte)-moveX;
                        moveY = (byte)-moveY;
                    }
                    
                    if (canMove(actorId, a.tileX, a.tileY, a.tileX + moveX, a.tileY + moveY)) {

                        a.moveDir = -3;
                        a.startMove(moveX, moveY, 0);
                        return;
                    }

                    // Blocked: the actor stands for 3 frames without animation and stays idle.
                    a.startMove(0, 0, 3);
                    a.framesLeft = 3;
                    a.animating = false;
                    return;
                }
                else if ((a.stepX == 0 && a.stepY == 0) || r < 2) {
                    
                    // An actor that had no step, or 2 times in 16, goes idle.
                    a.moveDir = -2;
                    return;
                }
                
                // Direction of the current step
                byte stepX = a.stepX < 0 ? (byte)-1 : (a.stepX > 0 ? (byte)1 : 0),
                        stepY = a.stepY < 0 ? (byte)-1 : (a.stepY > 0 ? (byte)1 : 0);
                
                // Reverse direction     
                if (r == 2) {
                    // r 2 reverses; r 3 to 5 turns to the negative side of the other axis and 6 to
                    // 8 to the positive side; 9 to 15 keep the direction.
                    stepX = (byte)-stepX;
                    stepY = (byte)-stepY;
                }
                // Turn to the other axis
                else if (r < 9) {

                    if (stepX == 0) {
                        stepX = r < 6 ? LEFT : RIGHT;
                        stepY = 0;
                    }
                    else {
                        stepX = 0;
                        stepY = r < 6 ? LEFT : RIGHT;
                    }
                }
                
                // Check legality of the move
                if (canMove(actorId, a.tileX, a.tileY, a.tileX + stepX, a.tileY + stepY)) a.startMove(stepX, stepY, 0);
                else {
                    // A blocked walk tries the hazard below and goes idle.
                    tryFall(actorId);
                    a.moveDir = -2;
                }
            }
        }
    }
    
    
    /* Scores, saving and load */
    public static final void addScore(int value) {
        
        // Digits are stored lowest first. Once the rest reaches 0, higher positions get -1, but
        // position 0 always gets a digit. Example: 305 in 4 positions gives 5, 0, 3, -1.
        int left;        
        score = left = score + value;
        
        for (int i=0; i<GameData.scoreDigits.length; i++) {
            
            // Number format: 00...#, avoid leading zeros
            if (left < 1 && i > 0) GameData.scoreDigits[i] = -1;
            else {
                GameData.scoreDigits[i] = (byte)(left % 10);
                left /= 10;          
            }
        }
    }
    
    
    /**
     * Saves when either record is beaten, and returns true when score equals bestScore, which
     * includes a tie with an older record.
     */
    static final boolean updateBest() {
        
        boolean saveData = false;
        
        // Mark a new record 
        if (bestScore < score) { bestScore = score; saveData = true; }
        // maxLevel is the highest level reached and is saved along with the score.
        if (level > maxLevel) { maxLevel = level; saveData = true; }
        if (saveData) saveProgress();
        
        return bestScore == score;
    }
    
    
    private static boolean saveProgress() {
        
        // Layout: byte 0 is the music flag, byte 1 is maxLevel as one signed byte, bytes 2 to 5
        // hold bestScore and 6 to 9 hintFlags, both big-endian. loadAssets expects at least
        // these 10 bytes.
        byte[] record = new byte[10];
        record[0] = musicOn ? (byte)1 : (byte)0;
        record[1] = (byte)maxLevel;
        
        writeInt(2, bestScore, record);
        writeInt(6, hintFlags, record);
        
        // Returns false when the record store could not be written.
        return saveRecord(1, record); 
    }
    
    
    public static final void resetScore() {
        addScore(-score);
    }  
    
    
    /* Levels and actors data */
    public static final void loadLevel() {
        
        DataInputStream input = null;        
        try {
            // The "/l" resource starts with the level count, then one 2-byte offset per level,
            // counted from the end of that entry. Example level 2: skip 4 bytes, read the short,
            // then skip that many bytes.
            levelCount = (input = new DataInputStream(
                    GameMidlet.instance.getClass().getResourceAsStream("/l"))).readByte();                        
          
            if (level > levelCount) level = 0;
            
            // Skip to the offset of the current level
            input.skip(level << 1);                    
            input.skip(input.readShort());
            
            // Reset counters
            scanRow = 0;
            // Counters and the exit position are reset before the level body is read, so a failed
            // read leaves them cleared.
            partnerIndex = -1;
            firstActiveIndex = 1;
            deaths = 0;
            kills = 0;
            escapes = 0;
            rescues = 0;            
            GameData.exitY = -1;
            GameData.exitX = -1;
            
            // Settings
            playerIsLeft = (input.read() != 0);
            // Signed, so threshold can be negative like the default -6; the three counts after it
            // are read as unsigned bytes.
            threshold = input.readByte();
            requiredKills = input.read();
            requiredRescues = input.read();
            itemsLeft = input.read();

            lastActorIndex = input.readByte();
            
            // Stored value is the actor count
            lastActorIndex--;
            
            // Load actors
            actors = new Enemy[lastActorIndex+1];            
            for (int i=0; i<actors.length; i++) {
                
                // Each actor takes three signed bytes, passed to the Enemy constructor in file
                // order.
                actors[i] = new Enemy(input.readByte(), 
                                   input.readByte(),
                                   input.readByte());
             
                // firstActiveIndex ends one past the last non-walker after index 0, and stays 1 if
                // there is none. partnerIndex ends on the last walker of kind -6 when the player
                // is kind -6.
                if (i > 0) {
                    
                    // Non-walkers come first
                    if (!actors[i].isWalker) 
                        firstActiveIndex = (byte)(i + 1);
                    
                    // Partner of the same kind as the player
                    else if (actors[i].kind == -6 
                                && actors[0].kind == -6) 
                        partnerIndex = (byte)i;
                }
            }
         
            // Load map
            tiles = new byte[mapWidth = input.read()][mapHeight = input.read()];
                       
            // The stored sizes are counts; after decrementing, mapWidth and mapHeight are the
            // largest indices.
            --mapWidth;
            --mapHeight;
            // Tile bytes run column by column from the last column, each from the bottom row up,
            // so the exit kept is the first one met in that order.
            for (int x=mapWidth; x>-1; x--) {
                for (int y=mapHeight; y>-1; y--) {
                    tiles[x][y] = input.readByte();
                    
                    // Remember the first exit in pixel coordinates
                    if (tiles[x][y] == EXIT_GATE && GameData.exitX < 0) {
                        GameData.exitX = x << 4;
                        GameData.exitY = y << 4; 
                    }
                }
            }

        } catch (Exception e) {}        
        
        // input stays null if opening failed; the catch covers that case.
        try { input.close(); } catch (Exception e) {}
    }  
    
    
    /* Persistance and random */
    // Load a single dynamic byte array from persistance storage
    private static final byte[] loadRecord(int recordIndex) { 
        
        RecordStore store = null;
        try {    
            // Reads record 1 of store "G" without creating the store; a missing store or record
            // raises a RecordStoreException subclass and gives null.
            return (store = RecordStore.openRecordStore("G", false)).getRecord(1);
        } catch (RecordStoreException ex) {
            return null;
        } finally {
            if (store != null) {
                try { store.closeRecordStore(); } catch (RecordStoreException ex) {}
            }
        }
    } 
    
    
    // Save the data packed in a single dynamic byte array to persistance storage
    private static final boolean saveRecord(int recordIndex, byte[] data) { 
        
        RecordStore store = null;
        try {
            // getNextRecordID above 1 means a record was added before, so record 1 is overwritten;
            // in a fresh store addRecord creates it as record 1.
            if ((store = RecordStore.openRecordStore("G", true)).getNextRecordID() > 1) store.setRecord(1, data, 0, data.length);
            else store.addRecord(data, 0, data.length);
            
        } catch (RecordStoreException ex) {
            // Any store error gives false, and the store is still closed in finally.
            return false;
        } finally {            
            if (store != null) {
                try { store.closeRecordStore(); } catch (RecordStoreException ex) {}
            }
        }
        
        return true;
    }
  
    
    /**
     * Return a next random 4-bit value from 0 to 15 (linear congruential generator).   
     */
    static final byte nextRandomByte() {

        // A 48-bit linear congruential step with the multiplier and increment of java.util.Random;
        // >>> 44 keeps the top 4 of the 48 bits. Tests such as nextRandomByte() < 3 therefore hold
        // 3 times in 16.
        return (byte)((randomSeed = randomSeed * 25214903917L + 11L 
            & 0xFFFFFFFFFFFFL) >>> 44);
    }
    
    
    /* Java ME binary emulation */
    private static void writeInt(int offset, int value, byte[] array) {
        
        // Store the value as four big-endian bytes
        array[offset + 3] = (byte)value;
        // value is shifted in place, so the top byte needs only one more shift of 8. Example:
        // 0x01020304 is stored as 1, 2, 3, 4 from offset on.
        array[offset + 2] = (byte)(value >>= 8);
        array[offset + 1] = (byte)(value >>= 8);
        array[offset] = (byte)(value >> 8);
    }
    
    
    /**
     * Masking each byte with 0xFF stops sign extension: bytes 0, 0, 1, 0xFF read back as 511.
     */
    private static int readInt(int offset, byte[] array) {
        
        // Read a big-endian int
        return (array[offset++] & 0xFF) << 24 | (array[offset++] & 0xFF) << 16 | (array[offset++] & 0xFF)
                << 8 | (array[offset] & 0xFF);
    }
}
