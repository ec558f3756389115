import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The tomb seen in first person: a 32x32 map walked one cell at a time. Directions are 1 left
 * (x - 1), 2 right (x + 1), 4 up (y - 1) and 8 down (y + 1).
 *
 * A map is read from /mapN.txt: 32 rows of 32 cells ('#' wall, '.' floor, 'D' door, 'S' sealed
 * door, a digit an item lying on the floor), then a line "T x y directions textId" for each
 * trigger and "E x y map x y direction" for each exit.
 */
public final class MapScene {

    /**
     * These numbers are written into the save bytes and read back into tiles, so they must not
     * change.
     */
    private static final byte FLOOR = 0;
    private static final byte WALL = 1;
    private static final byte DOOR = 2;
    private static final byte OPEN_DOOR = 3;
    private static final byte SEALED_DOOR = 4;

    /** Frames a turn or a step is shown for. */
    private static final int MOVE_FRAMES = 2;

    /**
     * The door cells (x, y pairs) whose bytes the saves keep for each map, in the order they are
     * written.
     */
    private static final int[][] savedDoors = {
        {4, 0, 17, 28, 17, 13, 31, 26},
        {0, 16},
        {31, 22, 2, 4, 19, 10, 31, 1}
    };

    /** Half width and half height of the corridor frame at each depth, nearest first. */
    private static final int[] halfWidths = {120, 70, 40, 22, 12};
    /**
     * Five entries because drawing reaches depth d + 1 with d up to 3.
     */
    private static final int[] halfHeights = {99, 58, 33, 18, 10};
    private static final int[] wallColors = {0x9C845C, 0x7A6748, 0x5A4C36, 0x3C3324, 0x241F16};
    private static final int DOOR_COLOR = 0x6B3A1E;

    /** Centre of the view, which spans y 60 to 258. */
    private static final int VIEW_X = 120;
    private static final int VIEW_Y = 159;

    public static boolean active;
    public static boolean spiritNearby;

    public int mapType;
    public int direction;
    public int posX;
    public int posY;
    public int moveState;
    public byte[][] tiles = new byte[32][32];
    public Vector mapEntries = new Vector();
    public Vector triggers = new Vector();
    public boolean spiritsLinked;

    private Vector exits = new Vector();
    private Vector spiritItems;
    private TombGameScreen owner;
    private int loadStep;

    public MapScene(int mapType, int direction, int posX, int posY, Vector spiritItems, TombGameScreen owner) {
        this.mapType = mapType;
        this.direction = direction;
        this.posX = posX;
        this.posY = posY;
        this.spiritItems = spiritItems;
        this.owner = owner;
        // The seal stays broken once every spirit has taken three hits.
        spiritsLinked = TombGameScreen.spiritPhotoHits[0] >= 3 && TombGameScreen.spiritPhotoHits[1] >= 3
                && TombGameScreen.spiritPhotoHits[2] >= 3;
        try {
            // The map number picks the file: map 2 reads /map2.txt.
            readMap(new StringBuffer("/map").append(mapType).append(".txt").toString());
        } catch (IOException e) {
            GameScreen2.getInstance().reportError(e, getClass().getName());
        }
    }

    private void readMap(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        StringBuffer text = new StringBuffer();
        int c;
        // Each byte becomes one char, so map files must be single-byte text.
        while ((c = in.read()) != -1) {
            text.append((char) c);
        }
        in.close();
        String data = text.toString();
        int start = 0;
        // Every line counts as a row, blank ones too: the first 32 lines are the grid, and later
        // lines that start with neither T nor E are skipped.
        for (int row = 0; start < data.length(); row++) {
            int end = data.indexOf('\n', start);
            if (end < 0) {
                end = data.length();
            }
            String line = data.substring(start, end);
            start = end + 1;
            if (row < 32) {
                for (int x = 0; x < 32; x++) {
                    // Only the first 32 chars are read, so a trailing '\r' is ignored, but a
                    // shorter row throws.
                    readCell(x, row, line.charAt(x));
                }
            } else if (line.startsWith("T")) {
                int[] v = readInts(line);
                triggers.addElement(new Trigger(v[0], v[1], v[2], v[3]));
            } else if (line.startsWith("E")) {
                exits.addElement(readInts(line));
            }
        }
    }

    private void readCell(int x, int y, char cell) {
        switch (cell) {
            case '#':
                tiles[y][x] = WALL;
                break;
            case 'D':
                tiles[y][x] = DOOR;
                break;
            case 'S':
                tiles[y][x] = SEALED_DOOR;
                break;
            // FLOOR is 0, the array default, so floor needs no write.
            case '.':
                break;
            default:
                // Any other character is an item numbered cell - '0' ('2' gives 2), and the tile
                // under it stays floor.
                mapEntries.addElement(new MessageIds(cell - '0', x, y));
                break;
        }
    }

    /** The numbers of a trigger or exit line, in order. */
    private static int[] readInts(String line) {
        int[] values = new int[6];
        int count = 0;
        int value = 0;
        boolean inNumber = false;
        // The extra pass with a space past the end flushes a number that ends the line. "E 31 1 2
        // 4 30 8" gives {31, 1, 2, 4, 30, 8}, and a trigger fills four and leaves the rest 0.
        // Letters and minus signs are skipped, and a seventh number overflows the array.
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
                inNumber = true;
            } else if (inNumber) {
                values[count++] = value;
                value = 0;
                inNumber = false;
            }
        }
        return values;
    }

    /** One step for each trigger text, and a last one that restores a loaded game's doors. */
    public final int getResourceCount() {
        return triggers.size() + 1;
    }

    public final boolean loadNextAsset() {
        if (loadStep < triggers.size()) {
            try {
                ((Trigger) triggers.elementAt(loadStep)).loadText();
            } catch (IOException e) {
                GameScreen2.getInstance().reportError(e, getClass().getName());
                // loadStep is not advanced, so the next call runs the same step again.
                return false;
            }
        } else if (GameScreen.saveLoaded) {
            // The door restore runs on the last step; clearing saveLoaded limits it to the first
            // map built after a load.
            int[] cells = savedDoors[mapType];
            // Pair i/2 takes save byte i/2: on map 0, (4, 0) gets byte 0 and (31, 26) gets byte 3.
            for (int i = 0; i < cells.length; i += 2) {
                tiles[cells[i + 1]][cells[i]] = GameScreen.saveBytes[i >> 1];
            }
            GameScreen.saveLoaded = false;
        }
        loadStep++;
        return true;
    }

    private static int stepX(int dir) {
        return dir == 1 ? -1 : (dir == 2 ? 1 : 0);
    }

    private static int stepY(int dir) {
        return dir == 4 ? -1 : (dir == 8 ? 1 : 0);
    }

    /** The direction a quarter turn to the left of dir. */
    private static int leftOf(int dir) {
        // Any value other than 4, 1 or 8 gives 4, so facing right (2) turns to up.
        return dir == 4 ? 1 : (dir == 1 ? 8 : (dir == 8 ? 2 : 4));
    }

    public final int getFacing() {
        return direction;
    }

    /** Turns right. */
    public final void stepForward() {
        // Three left turns make one right turn: up (4) becomes 1, then 8, then 2.
        direction = leftOf(leftOf(leftOf(direction)));
        moveState = MOVE_FRAMES;
    }

    /** Turns left. */
    public final void stepBackward() {
        direction = leftOf(direction);
        moveState = MOVE_FRAMES;
    }

    /** Walks one cell ahead; false when something stops it. */
    public final boolean isStepDone() {
        return walk(direction);
    }

    /** Walks one cell back, still facing the same way; false when something stops it. */
    public final boolean canEnter() {
        // Two left turns give the opposite direction, and direction itself is not changed.
        return walk(leftOf(leftOf(direction)));
    }

    public final void resetState() {
        moveState = 0;
    }

    private boolean walk(int dir) {
        int x = posX + stepX(dir);
        int y = posY + stepY(dir);
        if (!isOpen(x, y)) {
            return false;
        }
        posX = x;
        posY = y;
        moveState = MOVE_FRAMES;
        // Only the first exit on the new cell is taken, and the step still counts as made.
        for (int i = 0; i < exits.size(); i++) {
            int[] exit = (int[]) exits.elementAt(i);
            if (exit[0] == x && exit[1] == y) {
                owner.setMap(exit[2], exit[3], exit[4], exit[5]);
                break;
            }
        }
        return true;
    }

    /**
     * Whether the cell can be walked onto. Walking into a closed door uses up a spirit item to open
     * it; the sealed door opens only once the spirits are linked.
     */
    private boolean isOpen(int x, int y) {
        // A cell holding an item blocks the step.
        if (entryAt(x, y) != null) {
            return false;
        }
        switch (tileAt(x, y)) {
            case FLOOR:
            case OPEN_DOOR:
                return true;
            case DOOR:
                if (spiritItems.size() > 0) {
                    // The door opens but the step still fails, and the next step goes through.
                    // With no spirit item nothing happens and no message is shown.
                    spiritItems.removeElementAt(0);
                    tiles[y][x] = OPEN_DOOR;
                    say("\u4f7f\u7528\u4e86\u5c01\u5370\u788e\u7247\uff0c\u95e8\u5f00\u4e86\uff01");  // 使用了封印碎片，门开了！
                }
                return false;
            case SEALED_DOOR:
                if (spiritsLinked) {
                    // As with a door, the player stays put and walks through on the next step.
                    tiles[y][x] = OPEN_DOOR;
                } else {
                    say("\u95e8\u4e0a\u6709\u5947\u602a\u7684\u5c01\u5370\uff0c\u65e0\u6cd5\u7528\u94a5\u5319\u6253\u5f00\u3002");  // 门上有奇怪的封印，无法用钥匙打开。
                }
                return false;
            default:
                return false;
        }
    }

    private void say(String text) {
        owner.pendingMessage = text;
        owner.messageTimer.restart();
    }

    private byte tileAt(int x, int y) {
        // Off-map cells read as walls, so lookups at the edges never index outside tiles.
        if (x < 0 || y < 0 || x > 31 || y > 31) {
            return WALL;
        }
        return tiles[y][x];
    }

    private MessageIds entryAt(int x, int y) {
        for (int i = 0; i < mapEntries.size(); i++) {
            MessageIds entry = (MessageIds) mapEntries.elementAt(i);
            if (entry.x == x && entry.y == y) {
                return entry;
            }
        }
        return null;
    }

    /** The corridor ahead, from the player's cell to the first wall or closed door. */
    public final void drawBackground(Graphics g) {
        // Each draw counts down one frame of the turn or step.
        if (moveState > 0) {
            moveState--;
        }
        int left = leftOf(direction);
        for (int d = 0; d < 4; d++) {
            int x = posX + stepX(direction) * d;
            int y = posY + stepY(direction) * d;
            // The left neighbour lies one step toward the left side and the right one lies the
            // other way; side -1 draws on the left.
            drawSide(g, d, -1, tileAt(x + stepX(left), y + stepY(left)));
            drawSide(g, d, 1, tileAt(x - stepX(left), y - stepY(left)));
            byte ahead = tileAt(x + stepX(direction), y + stepY(direction));
            // A blocked cell beyond depth d is drawn as a face the size of frame d + 1 and ends
            // the corridor. Every blocked tile other than a wall gets the door colour.
            if (ahead != FLOOR && ahead != OPEN_DOOR) {
                g.setColor(ahead == WALL ? wallColors[d + 1] : DOOR_COLOR);
                g.fillRect(VIEW_X - halfWidths[d + 1], VIEW_Y - halfHeights[d + 1], halfWidths[d + 1] * 2, halfHeights[d + 1] * 2);
                return;
            }
        }
    }

    /**
     * One side (-1 left, 1 right) of the cell at depth d: a wall slanting away, or the far wall of
     * a side passage.
     */
    private void drawSide(Graphics g, int d, int side, byte tile) {
        int nearX = VIEW_X + side * halfWidths[d];
        int farX = VIEW_X + side * halfWidths[d + 1];
        // An open side shows the far wall of the side passage: for d 0 on the left, x 0 to 50 and
        // y 101 to 217.
        if (tile == FLOOR || tile == OPEN_DOOR) {
            g.setColor(wallColors[d + 1]);
            g.fillRect(Math.min(nearX, farX), VIEW_Y - halfHeights[d + 1], Math.abs(farX - nearX), halfHeights[d + 1] * 2);
            return;
        }
        g.setColor(tile == WALL ? wallColors[d] : DOOR_COLOR);
        // Two triangles make the trapezoid from the near edge (±halfHeights[d]) to the far edge
        // (±halfHeights[d + 1]), in the nearer shade.
        g.fillTriangle(nearX, VIEW_Y - halfHeights[d], farX, VIEW_Y - halfHeights[d + 1], farX, VIEW_Y + halfHeights[d + 1]);
        g.fillTriangle(nearX, VIEW_Y - halfHeights[d], farX, VIEW_Y + halfHeights[d + 1], nearX, VIEW_Y + halfHeights[d]);
    }

    /** What stands in the corridor ahead: the nearest item, or the seal on the sealed door. */
    public final void drawOverlay(Graphics g) {
        // Starts at the cell ahead, since a cell with an item cannot be walked onto.
        for (int d = 1; d < 4; d++) {
            int x = posX + stepX(direction) * d;
            int y = posY + stepY(direction) * d;
            byte tile = tileAt(x, y);
            if (tile == SEALED_DOOR && !spiritsLinked) {
                GameScreen2.drawRegion(g, GameResources.overlayImages[26], 0, 0, 32, 32, 0, VIEW_X, VIEW_Y, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            // The view stops at the first blocked cell, so items behind a door are not shown.
            if (tile != FLOOR && tile != OPEN_DOOR) {
                return;
            }
            MessageIds entry = entryAt(x, y);
            // The item stands on the near floor edge of its cell, at y VIEW_Y + halfHeights[d].
            if (entry != null) {
                // Items 0 to 3 have a box each; the spirit items share the last one.
                g.drawImage(GameResources.overlayImages[21 + Math.min(entry.index, 3)], VIEW_X, VIEW_Y + halfHeights[d], Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
        }
    }

    /** The view while the map turns by itself. */
    public final void drawCharacter(Graphics g) {
        // drawBackground counts moveState down, so this view does too.
        drawBackground(g);
        drawOverlay(g);
    }

    /** The GPS map, cell pixels a cell, with the player's cell and a mark on the side it faces. */
    public final void drawScene(Graphics g, int cell) {
        // The 32-cell map is centred on the view: with cell 4 it spans x 56 to 184.
        int left = VIEW_X - 16 * cell;
        int top = VIEW_Y - 16 * cell;
        g.setColor(0);
        g.fillRect(left, top, 32 * cell, 32 * cell);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // Items and open doors draw as plain floor.
                if (tiles[y][x] != WALL) {
                    g.setColor(tiles[y][x] == DOOR || tiles[y][x] == SEALED_DOOR ? DOOR_COLOR : 0x808080);
                    g.fillRect(left + x * cell, top + y * cell, cell, cell);
                }
            }
        }
        g.setColor(0xFF0000);
        g.fillRect(left + posX * cell, top + posY * cell, cell, cell);
        g.setColor(0xFFFF00);
        // A 2x2 mark half a cell from the cell's centre toward the facing side: with cell 6,
        // facing right, it sits 5 px into the cell.
        g.fillRect(left + posX * cell + (cell >> 1) - 1 + stepX(direction) * (cell >> 1), top + posY * cell + (cell >> 1) - 1 + stepY(direction) * (cell >> 1), 2, 2);
    }
}
