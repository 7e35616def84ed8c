import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen data and drawing: the canvas, the loaded pictures and texts, the layout sizes taken from
 * the screen, and the picture of every state.
 */
final class GameData
{
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    static GameScreen screen = null;
    static Graphics graphics = null;
    static Font font = null;
    static String[] strings = null;

    static boolean redrawNeeded = false;
    /** Keys are cleared after each GameLogic.update, so a press is read once; held keys come back through keyRepeated. */
    static boolean clearKeysPending = true;
    static boolean blink = false;

    /** Animation tables: frames[frame][frameIndex] is an index into icons. */
    static byte[][] frames = null;

    static Image image = null;
    static Image backImage = null;
    static Image[] tileImages = null;
    static Image[] icons = null;
    static Image[] titleImages = null;
    static Image[] sprites = null;

    static int scrollX = 0;
    static int scrollStep = 0;
    static int textWidth = 0;
    /** Left edge of the text column and the hint box. */
    static int offsetX = 0;
    static int width = 0;
    static int margin = 0;
    static int spawnX = 0;
    static int spawnY = 0;
    static int exitX = -1;
    static int exitY = -1;

    /** Loading progress from 0 to 127; -128 until loading has started. */
    static int progress = -128;

    /** Five score digits, least significant first; -1 is a blank leading digit. */
    static byte[] scoreDigits = new byte[5];

    /**
     * Loading runs on the game thread, so the splash with its bar is drawn and flushed at once.
     */
    static final void setProgress(int value)
    {
        progress = value;
        render();
        screen.flushGraphics();
    }

    /**
     * The titles share the tile pack.
     */
    static final void loadTables()
    {
        titleImages = tileImages;
    }

    static final void refreshLayout()
    {
        width = screen.getWidth();
        // A sixteenth of the width: a 176-pixel screen gives an 11-pixel margin and, with offsetX
        // 0, a text width of 176 - 22 = 154.
        margin = width >> 4;
        offsetX = 0;
        textWidth = width - offsetX - 2 * margin;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // One scroll press moves the text by half a line.
        scrollStep = font.getHeight() >> 1;
    }

    /**
     * Draws the current state onto graphics; the caller flushes.
     */
    static final void render()
    {
        Graphics g = graphics;
        int height = screen.getHeight();
        int line = font.getHeight();
        int state = GameLogic.currentState;

        g.setFont(font);
        // The clip is reset first, so the clear always covers the whole screen.
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if(backImage != null) g.drawImage(backImage, 0, 0, TOP_LEFT);

        switch(state)
        {
            case 1:
                if(image != null) g.drawImage(image, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xFFFFFF);
                g.drawRect(margin, height - 3 * margin, textWidth, margin);
                // Skipped while progress is -128 or 0; 127 fills the whole bar, and 64 on a
                // 154-pixel bar fills 154 * 64 / 127 = 77.
                if(progress > 0) g.fillRect(margin, height - 3 * margin, textWidth * progress / 127, margin);
                break;

            case 3:
                break;

            case 120:
            case 122:
                renderMap(g, height, line);
                break;

            case 96:
                renderBattle(g, height);
                break;

            case 2:
            case 16:
            case 32:
            case 64:
            case 66:
            case 97:
                renderList(g, height, line);
                break;

            default:
                renderText(g, line);
                break;
        }

        // The score is centred in states 18, 67, 68 and 69, and drawn at the top right in every
        // state from 120 up.
        if(state == 18 || state == 67 || state == 68 || state == 69 || state >= 120)
        {
            StringBuffer digits = new StringBuffer();
            // Most significant digit first, blanks skipped: {5, 0, 3, -1, -1} draws "305".
            for(int i = scoreDigits.length - 1; i > -1; i--)
                if(scoreDigits[i] > -1) digits.append(scoreDigits[i]);

            g.setColor(0xFFFFFF);
            if(state >= 120) g.drawString(digits.toString(), width - margin, 0, Graphics.TOP | Graphics.RIGHT);
            else g.drawString(digits.toString(), width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(0xFFFFFF);
        // A command index of -1 leaves that corner without a label.
        if(screen.leftCommand > -1)
            g.drawString(GameScreen.commands[screen.leftCommand].getLabel(), 0, height, Graphics.BOTTOM | Graphics.LEFT);
        if(screen.rightCommand > -1)
            g.drawString(GameScreen.commands[screen.rightCommand].getLabel(), width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Items centred on the screen under the image, if any; the selected one is highlighted by its
     * level from GameLogic.selectionLevels, and items past the cursor limit are greyed.
     */
    private static void renderList(Graphics g, int height, int line)
    {
        if(image != null) g.drawImage(image, width >> 1, margin, Graphics.TOP | Graphics.HCENTER);
        if(strings == null) return;

        // The block is centred vertically: five 12-pixel lines on a 208-pixel screen start at (208
        // - 60) / 2 = 74.
        int y = (height - strings.length * line) >> 1;
        for(int i = 0; i < strings.length; i++, y += line)
        {
            // A missing level table, or one shorter than the list, counts as level 0 and draws no
            // highlight.
            int level = GameLogic.selectionLevels != null && i < GameLogic.selectionLevels.length ? GameLogic.selectionLevels[i] : 0;
            if(level > 0)
            {
                // The level sets only the blue channel, capped at 255.
                g.setColor(0, 0, level > 255 ? 255 : level);
                g.fillRect(margin, y, textWidth, line);
            }

            if(strings[i] == null) continue;
            // Items past maxIndex are still listed, but grey.
            g.setColor(i > GameLogic.maxIndex ? 0x808080 : 0xFFFFFF);
            g.drawString(strings[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The image, then the strings line by line, moved up by scrollX; scrollX stops where the last
     * line stands in the place of the first.
     */
    private static void renderText(Graphics g, int line)
    {
        int top = image == null ? margin : image.getHeight() + 2 * margin;
        int lines = strings == null ? 0 : strings.length;

        // The upper bound goes first, so with no lines it turns negative and the next check brings
        // scrollX back to 0.
        if(scrollX > (lines - 1) * line) scrollX = (lines - 1) * line;
        if(scrollX < 0) scrollX = 0;

        if(image != null) g.drawImage(image, width >> 1, margin - scrollX, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xFFFFFF);
        for(int i = 0; i < lines; i++)
            if(strings[i] != null) g.drawString(strings[i], offsetX + margin, top - scrollX + i * line, TOP_LEFT);
    }

    /**
     * The map from tileImages by tile value and the actors over it, in a view that follows the
     * player and stays on the map; 122 adds the hint box near spawnX and spawnY.
     */
    private static void renderMap(Graphics g, int height, int line)
    {
        Enemy player = Game.actors[0];
        // + binds before <<, so the map is (mapWidth + 1) * 16 pixels wide, as mapWidth is the
        // last column index; 10 gives 176.
        int viewX = view(player.pixelX, Game.mapWidth + 1 << 4, width);
        int viewY = view(player.pixelY, Game.mapHeight + 1 << 4, height);

        // Inclusive bounds, as mapWidth and mapHeight are last indices.
        for(int x = 0; x <= Game.mapWidth; x++)
            for(int y = 0; y <= Game.mapHeight; y++)
            {
                int tile = Game.tiles[x][y];
                // Negative values and values past the pack draw nothing.
                if(tile > -1 && tile < tileImages.length && tileImages[tile] != null)
                    g.drawImage(tileImages[tile], (x << 4) - viewX, (y << 4) - viewY, TOP_LEFT);
            }

        for(int i = 0; i <= Game.lastActorIndex; i++)
            renderActor(g, Game.actors[i], Game.actors[i].pixelX - viewX, Game.actors[i].pixelY - viewY);

        if(GameLogic.currentState != 122 || strings == null) return;

        // The box grows with stateTimer up to 32 and sits below the event, or above it where the
        // screen ends.
        int boxWidth = width - offsetX - margin;
        // Example: three 12-pixel lines and an 11-pixel margin at stateTimer 16 give (36 + 11) *
        // 16 / 32 = 23.
        int boxHeight = (strings.length * line + margin) * (GameLogic.stateTimer > 32 ? 32 : GameLogic.stateTimer) / 32;
        int boxX = offsetX + (margin >> 1);
        int boxY = spawnY - viewY + Game.TILE_SIZE;
        // The bottom line's height stays clear for the soft key labels drawn there.
        if(boxY + boxHeight > height - line) boxY = spawnY - viewY - boxHeight;
        if(boxY < 0) boxY = 0;

        g.setColor(0x000080);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);
        // The clip holds the text inside the box while it grows; the full clip comes back for the
        // score and labels drawn later.
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        for(int i = 0; i < strings.length; i++)
            if(strings[i] != null) g.drawString(strings[i], offsetX + margin, boxY + (margin >> 1) + i * line, TOP_LEFT);
        g.setClip(0, 0, width, height);
    }

    /**
     * A map no larger than the screen is centred; a larger one keeps pos near the middle.
     */
    private static int view(int pos, int size, int screenSize)
    {
        // A smaller map gives a negative start that shifts it inward: a 160-pixel map on a
        // 176-pixel screen gives -8.
        if(size <= screenSize) return (size - screenSize) >> 1;

        // The +8 centres on the middle of a 16-pixel actor: pos 200 on a 176-pixel screen starts
        // the view at 200 + 8 - 88 = 120, then it is clamped to 0 to size - screenSize.
        int start = pos + 8 - (screenSize >> 1);
        return start < 0 ? 0 : start > size - screenSize ? size - screenSize : start;
    }

    /**
     * Both fighters at their offsets (tileX), facing each other, with their meters (tileY) above.
     */
    private static void renderBattle(Graphics g, int height)
    {
        Enemy first = Game.actors[0];
        Enemy second = Game.actors[Game.partnerIndex];
        // Each meter spans at most half the screen less two margins, filled by tileY out of 127; a
        // negative value draws nothing. On 176 pixels with an 11-pixel margin, a tileY of 88 fills
        // 66 * 88 / 127 = 45.
        int meter = (width >> 1) - 2 * margin;

        // A growing tileX moves each fighter toward the other, from 24 left and 8 right of centre.
        renderActor(g, first, (width >> 1) - 24 + first.tileX, height >> 1);
        renderActor(g, second, (width >> 1) + 8 - second.tileX, height >> 1);

        g.setColor(first.colour);
        g.fillRect(margin, margin, meter * Math.max(first.tileY, 0) / 127, margin);
        g.setColor(second.colour);
        int secondMeter = meter * Math.max(second.tileY, 0) / 127;
        // The second meter is anchored at the right margin and grows leftward.
        g.fillRect(width - margin - secondMeter, margin, secondMeter, margin);
    }

    /**
     * The actor's colour shows where its icon is blank.
     */
    private static void renderActor(Graphics g, Enemy a, int x, int y)
    {
        g.setColor(a.colour);
        // A 12-pixel square inset by 2 inside the 16-pixel cell.
        g.fillRect(x + 2, y + 2, 12, 12);

        // An empty icon slot leaves only the coloured square.
        Image icon = icons[frames[a.frame][a.frameIndex]];
        if(icon != null) g.drawImage(icon, x, y, TOP_LEFT);
    }
}
