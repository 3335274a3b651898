/*
 * Runs the per-object bytecode scripts that drive the game world, plus level loading and saving.
 * startGame loads script bank 0 and builds the shared tables. Each updateWorld call then runs
 * every live, non-culled object's script until it yields or ends, updates dropped effects,
 * bubble-sorts the draw order by depth and hands the filled layer to paint. Objects share the
 * static code array, the global vars, the objects/objectOrder/effects tables and the three
 * rotating ObjectLayers; entries in objectOrder are object indices when non-negative and the
 * bitwise complement of an effect index when negative. Each instance keeps its own program
 * counter, locals, position in pixels and 1/128-pixel fixed point, tile coordinates and cached
 * collision codes, which the script commands read and update.
 */
package unnamed;

import RapidM.CGame;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One scripted world object. updateWorld resumes its runScript once per frame, and the state the
 * script changes (position, sprite, tile codes, locals) persists between frames in the fields
 * below.
 */
public class ScriptObject extends GameBase {
    /**
     * Only the constructor here assigns this (false). updateWorld drops a marked object before
     * running it, and command 68 ignores an owner marked dead.
     */
    public boolean dead;

    /**
     * The script starts at startPos in the shared code array. otherIndex -1 means no "other"
     * object is selected, and returnPos -1 means no subroutine return is pending, so command 21
     * ends the script. tileW/tileH start at the map tile size, matching mode 0.
     */
    public ScriptObject(short startPos, short id) {
        this.codePos = startPos;
        this.result = 0;
        this.animOffset = 0;
        this.spriteId = 0;
        this.dead = false;
        this.otherIndex = -1;
        this.cullRange = 0;
        this.worldX = 0;
        this.worldY = 0;
        this.tileW = (short) tileWidth;
        this.tileH = (short) tileHeight;
        this.offsetX = 0;
        this.offsetY = 0;
        this.lastTileCode = 0;
        this.returnPos = -1;
        this.objectId = id;
    }

    /**
     * Image slots allocated by extended command 148, filled by 150 at imageSlot and drawn by 153.
     */
    public static Image[] images = null;
    /**
     * Slot used by extended commands 150 and 153, chosen by 154.
     */
    public static int imageSlot;

    /**
     * Low five bits of the opcode, replaced by the full extended command number after command 31.
     * It is static so the error output in setSprite and runScript can report it.
     */
    private static short currentCommand;
    /**
     * After masking, only bits 6-7 remain, which select the condition prefix tested in runScript.
     */
    private static short currentOpcode;
    private static boolean indirectArg;   // bit 5 of the opcode: arguments are variable indices
    /**
     * Bytecode of the loaded script bank, shared by every object; codePos indexes into it.
     * Extended commands 15, 16, 69 and 70 also use parts of it as data tables, and 16 writes into
     * it.
     */
    public static byte[] code;
    /**
     * Number of object slots in use at the front of objects; it starts at 1 because objects[0]
     * always exists after reset. spawnObject appends at this index.
     */
    public static int objectCount;
    /**
     * Slots become null when a script ends or an object is marked dead, and spawnObject reuses
     * them.
     */
    public static ScriptObject[] objects;
    /**
     * Run and draw order. The first objectCount + effectCount entries are live. A non-negative
     * entry is an object index, a negative entry is ~effectIndex. Its length of 130 covers 100
     * objects plus 30 effects.
     */
    public static short[] objectOrder;
    /**
     * Maximum number of bubble-sort passes at the end of the next updateWorld; it is reset to 0 at
     * the start of each frame. Extended command 79 adds to it and extended command 6 sets it to
     * 1000, which is raised to 9999 before sorting.
     */
    public static short sortPasses;
    /**
     * Sprite geometry source for setSprite and layer painting, replaced by extended command 2 only
     * when scriptName's hash changes.
     */
    private static LevelData level;
    /**
     * Static sprites left behind by extended command 139, at most 30, updated each frame alongside
     * objects.
     */
    public static Effect[] effects;
    public static int effectCount;
    /**
     * Set by extended command 4 and used by extended command 2 as the level image name, and as the
     * map file when mapName is absent or "*".
     */
    private static String levelName;
    /**
     * Background image name from extended command 3; "*" means no background.
     */
    private static String bgName;
    /**
     * Name passed to LevelData by extended command 2, set by extended command 8.
     */
    private static String scriptName;
    private static String mapName;
    private static String spriteDataName;
    /**
     * Hashes of what extended command 2 last loaded, so it reloads only what changed. Slot 0 is
     * the script bank index, 1 the level image name, 2 the background name, 3 scriptName and 4 the
     * map file. -1 marks a slot as nothing loaded.
     */
    private static int[] loadedHashes;
    /**
     * Scratch value: a name hash during extended command 2, then reused for the script bank index
     * read from the code.
     */
    public static int hash = 0;
    private static int hashB = 0;
    private static int hashC = 0;
    /**
     * mapName when it is set and not "*", otherwise levelName; its hash goes into loadedHashes[4].
     */
    private static String levelFile;
    private static String spriteName; // name of sprite sheet
    private static String tileName;
    /**
     * Gets the new LevelData whenever extended command 2 reloads it, and prints text for extended
     * command 138.
     */
    private static TextTable textManager;
    /**
     * Three layers rotated through three roles. Scripts draw into drawLayer, updateWorld swaps
     * drawLayer with activeLayer when a frame is finished, and paint swaps activeLayer with
     * bufferLayer and paints bufferLayer.
     */
    public static ObjectLayer[] layers;
    private static int activeLayer;
    public static int drawLayer;
    private static int bufferLayer;

    // 0..59 = globals, 60..119 = locals, 120..127 = globals 60..67, 128.. = locals of the "other" object
    public static int[] vars = new int[68];
    /**
     * 100 little-endian 16-bit slots read by extended command 40 and written by 41. saveGame and
     * loadGame store them as the first 200 bytes of the record.
     */
    public static byte[] saveData = new byte[200];
    public static Random random = new Random();

    /**
     * Set by camera jumps and tile edits during a frame, so updateWorld calls Dialogue.redraw at
     * most once, after all scripts have run.
     */
    private static boolean needsRedraw;
    /**
     * Number of argument bytes after each basic command 0-30, used to skip a command whose
     * condition prefix fails. For example, command 5 takes two 16-bit tile coordinates, so a
     * skipped command 5 advances codePos by 4.
     */
    public static final byte[] opLengths = {0, 1, 0, 1, 1, 4, 2, 4, 1, 1, 2, 2, 2, 0, 0, 3, 3, 3, 2, 5, 2, 0, 1, 1, 2, 2, 2, 2, 2, 2, 3};

    /**
     * First TextTable index saved and loaded. Extended command 54 sets it to its argument minus 2,
     * the same offset used by every text command.
     */
    private static int textBase = 0;
    /**
     * Number of 100-byte text blocks after saveData in the saved record.
     */
    private static int textCount = 0;
    /**
     * First header byte of the last loaded script bank file.
     */
    public static byte scriptVersion;
    public static byte scriptFlags;
    public static short globalCounter;

    /**
     * Starts a fresh object world: no effects, identity draw order, and a single object in slot 0
     * whose script starts at code offset 0. startGame and extended command 2 call it; any object
     * running when it is called is no longer in the new array.
     */
    public static void reset() {
        effectCount = 0;
        effects = new Effect[30];
        objectOrder = new short[130];

        // With the identity order, object i initially runs and draws at position i. Effect entries
        // are overwritten when effects are created.
        for (short i = 0; i < 130; i++)
            objectOrder[i] = i;

        objectCount = 1;
        objects = new ScriptObject[100];
        objects[0] = new ScriptObject((short)0, (short)0);
    }

    /**
     * Call order matters: the script bank must be loaded and the tables built before updateWorld,
     * because that call already runs objects[0]'s script from offset 0. GameState.ready is set
     * only after this first frame has run.
     */
    public static boolean startGame(String levelName) {
        // reset() below replaces this one-element array again.
        objects = new ScriptObject[1];
        objects[0] = new ScriptObject((short)0, (short)0);
        loadScriptBank(0, 0);
        viewX = 0;
        viewY = 0;
        reset();
        textManager = new TextTable();
        // Every slot starts at -1, so extended command 2 reloads bank 0 even though it is loaded
        // here, unless a name hash happens to equal -1.
        loadedHashes = new int[5];
        for (int i = 0; i < 5; i++)
            loadedHashes[i] = -1;
        // Each layer starts in its own role (active 0, draw 1, buffer 2), so the rotation in
        // updateWorld and paint always keeps three distinct buffers.
        layers = new ObjectLayer[3];
        for (int i = 0; i < 3; ++i)
            layers[i] = new ObjectLayer();
        activeLayer = 0;
        drawLayer = 1;
        bufferLayer = 2;

        // Runs the first frame so the level-loading script in objects[0] can start.
        updateWorld();
        GameState.ready = true;
        return true;
    }

    /**
     * Copies one script out of a bank resource into code. Indices 0-4 come from /allscripts1.bin;
     * 5 and above come from /allscripts2.bin with 5 subtracted. After the two header bytes there
     * is a 3-byte table entry per script. The script data holds a little-endian 16-bit length, one
     * skipped byte, then the code bytes. The only return in the method is true.
     */
    public static boolean loadScriptBank(int scriptIndex, int p2) {
        System.gc();
        System.gc();
        System.gc();

        int bankFileNum = 1;
        if (scriptIndex > 4) {
            bankFileNum++;
            scriptIndex -= 5;
        }

        // findResource and resources are inherited; the returned index selects the bank's byte
        // array.
        int bankIndex = findResource("/allscripts" + bankFileNum + ".bin");
        int pos = 0;

        scriptVersion = resources[bankIndex][pos++];
        scriptFlags = resources[bankIndex][pos++];
        int tableStart = pos + scriptIndex * 3;

        // 24-bit offset of the script, relative to the end of its table entry
        byte lowByte = resources[bankIndex][tableStart++];
        // Little-endian 24-bit value, with the high byte sign-extended. Trace for script 1: its
        // entry is bytes 5-7, so tableStart ends at 8, and codeStart becomes 8 + value - 3 - 3 =
        // value + 2. The value is therefore counted from the byte after the two header bytes.
        int scriptOffset = ((resources[bankIndex][tableStart++] & 0xff) << 8 | lowByte & 0xff | resources[bankIndex][tableStart++] << 16) - 3 - scriptIndex * 3;
        int codeStart = tableStart + scriptOffset;

        byte lenLow = resources[bankIndex][codeStart++];
        // Length is little-endian with the high byte sign-extended; for example bytes 0x10, 0x02
        // give 528.
        int codeLen = resources[bankIndex][codeStart++] << 8 | lenLow & 0xff;
        // This one byte between the length and the code is not read.
        codeStart++;
        code = new byte[codeLen];
        for (int i = 0; i < codeLen; i++)
            code[i] = resources[bankIndex][codeStart++];

        System.gc();
        System.gc();
        System.gc();
        return true;
    }

    /**
     * Advances the world one frame. It clears drawLayer, increments GameState.tick (which timers
     * and events are compared against), runs scripts in objectOrder order and updates effects. It
     * then sorts the order by depth, issues one pending redraw, and swaps drawLayer into
     * activeLayer for paint.
     */
    public static void updateWorld() {
        short idxA = 0;
        short idxB = 0;

        // Each frame is rebuilt from scratch: only objects whose scripts draw this frame appear in
        // the layer.
        layers[drawLayer].clear();

        sortPasses = 0;
        needsRedraw = false;
        GameState.tick++;

        // The bound is re-read every iteration. An object appended by spawnObject during this loop
        // therefore also runs in the same frame, while one placed in a reused slot runs only if
        // its order entry has not been passed yet.
        for (int i = 0; i < objectCount + effectCount; i++) {
            short id = objectOrder[i];
            if (id >= 0) {
                if (objects[id] != null) {
                    // The dead object is removed before it runs, which frees its slot for
                    // spawnObject. Its order entry stays and is skipped from then on because the
                    // slot is null.
                    if (objects[id].dead) {
                        objects[id] = null;
                    } else {
                        byte range = objects[id].cullRange;
                        // Objects with cullRange -1, not yet placed (worldX -1, set by spawnObject) or
                        // without a sprite are never culled.
                        if (range != -1 && objects[id].worldX != -1 && objects[id].spriteId != -1) {
                            // is this object out of the screen?
                            if (range != -2) {
                                // cullRange -2 keeps the box set by extended command 80; otherwise the
                                // box follows the sprite bounds.
                                objects[id].minX = objects[id].left;
                                // The culling box is copied from the sprite bounds each frame, so
                                // it follows the last sprite the object set or drew.
                                objects[id].maxX = objects[id].right;
                                objects[id].minY = objects[id].top;
                                objects[id].maxY = objects[id].bottom;
                            }

                            // With cullRange 0 there is no margin and the box is tested against
                            // the exact view rectangle.
                            int extY = 0;
                            int extX = 0;

                            if (objects[id].cullRange > 0) {
                                // A positive cullRange widens the view by that many tiles: 2 with
                                // 16-pixel tiles gives 32 pixels on each side.
                                extX = range * tileWidth;
                                extY = range * tileHeight;
                            }

                            // A culled object's script is not run at all this frame, so it neither
                            // moves nor draws. For example, with viewX 100 and no margin, an
                            // object whose maxX is 90 is paused until the view scrolls back.
                            if (objects[id].maxX < viewX - extX || objects[id].minX > viewX + viewWidth + extX ||
                                    objects[id].maxY < viewY - extY || objects[id].minY > viewY + viewHeight + extY)
                                continue;
                        }

                        // true means the script ended with command 0, command 21 without a pending
                        // return, extended command 5, or an exception. The slot is freed at once.
                        if (objects[id].runScript(id))
                            objects[id] = null;
                    }
                }
            } else {
                // Negative entries store ~effectIndex, so -1 is effect 0 and -3 is effect 2.
                int effIdx = ~id;
                if (effects[effIdx] != null)
                    effects[effIdx].update();
            }
        }

        // 9999 passes effectively remove the limit, so after a large request the sort runs until a
        // pass makes no swap.
        if (sortPasses > 99)
            sortPasses = 9999;

        boolean sorted = false;

        // bubble sort of the draw order by depth
        for (int limit = 0; limit < sortPasses && !sorted; limit++) {
            // A pass counts as sorted until it swaps something; an already ordered list stops
            // after one pass.
            sorted = true;
            // Index of the last live order entry.
            int end = objectCount + effectCount - 1;

            // Empty entries (nulled objects or effects) are skipped when looking for each pair of
            // live neighbours. i is advanced together with a and b, so the outer loop does not
            // revisit the skipped positions.
            for (int i = 0; i < end; i++) {
                int a = i;
                boolean retry;
                do {
                    retry = false;
                    if (a > end)
                        break;

                    // Entry a becomes the left member of the compared pair, or the pass ends if no
                    // live entry is left.
                    idxA = objectOrder[a];
                    if (idxA >= 0) {
                        if (objects[idxA] == null) {
                            retry = true;
                            a++;
                            i++;
                        }
                    } else {
                        if (effects[~idxA] == null) {
                            retry = true;
                            a++;
                            i++;
                        }
                    }
                } while (retry);

                if (a > end)
                    break;

                // b searches from a + 1 for the next live entry, so a and b can be several
                // positions apart when nulls lie between them.
                int b = a + 1;
                do {
                    retry = false;
                    if (b > end)
                        break;

                    idxB = objectOrder[b];
                    if (idxB >= 0) {
                        if (objects[idxB] == null) {
                            retry = true;
                            b++;
                            i++;
                        }
                    } else {
                        if (effects[~idxB] == null) {
                            retry = true;
                            b++;
                            i++;
                        }
                    }
                } while (retry);

                if (b > end)
                    break;

                // Depth key is extent + worldY. spawnObject and extended commands 6 and 139 set
                // extent to depth * 1000, so a depth-1 object at y 50 (key 1050) still draws after
                // a depth-0 object at y 900.
                int yA, yB;
                if (idxA >= 0) {
                    yA = objects[idxA].extent + objects[idxA].worldY;
                } else {
                    yA = effects[~idxA].extent + effects[~idxA].worldY;
                }

                if (idxB >= 0) {
                    yB = objects[idxB].extent + objects[idxB].worldY;
                } else {
                    yB = effects[~idxB].extent + effects[~idxB].worldY;
                }

                // Only a strictly larger key swaps, so equal keys keep their order. The swap
                // writes positions a and b directly, past any nulls between them.
                if (yA > yB) {
                    objectOrder[a] = idxB;
                    objectOrder[b] = idxA;
                    sorted = false;
                }
            }
        }

        // Dialogue.redraw runs once per frame at most, no matter how many commands requested it.
        if (needsRedraw)
            Dialogue.redraw();

        // The finished drawLayer becomes activeLayer, and the old activeLayer is cleared and drawn
        // into next frame.
        int t = activeLayer;
        activeLayer = drawLayer;
        drawLayer = t;
    }


    /**
     * Program counter into code, saved between frames; runScript resumes here.
     */
    private short codePos;
    /**
     * Single return address set by commands 15, 16, 17 and 20 and used by command 21. A second
     * call before the return overwrites it; -1 means no return is pending.
     */
    private short returnPos;
    /**
     * Loop start stored by command 13; command 14 jumps back to it.
     */
    private short labelPos;
    /**
     * Set by comparisons, arithmetic, probes and queries; condition prefixes 0x40, 0x80 and 0xc0
     * test it.
     */
    private int result;              // last comparison result
    /**
     * Offset of the current frame's first sprite from the animation's first sprite, in sprites (a
     * multiple of stepSize).
     */
    private short animOffset;        // animation frame offset
    /**
     * Calls left before drawAnimation advances to the next frame.
     */
    private byte repeatCount;
    /**
     * 1 when the last isOnScreen call succeeded; extended command 81 copies it into result.
     */
    private byte visible;
    /**
     * 0 means positions are world pixels on the tile map. Other values, set by extended command
     * 19, treat worldX/worldY plus offsetX/offsetY as screen coordinates.
     */
    private byte mode;                  // object render mode
    /**
     * Culling option for updateWorld: -1 is never culled, -2 uses the box from extended command
     * 80, and a positive value adds that many tiles of margin.
     */
    private byte cullRange;
    /**
     * First sprite of the running animation; a different first sprite restarts the animation.
     */
    private short lastSprite;
    private short jumpTarget;
    /**
     * -1 means no sprite. Placement commands set it to -1 so the next setSprite recomputes bounds,
     * and updateWorld does not cull such objects.
     */
    private short spriteId;
    public short worldX;
    public short worldY;
    /**
     * Depth part of the sort key, set when the object is spawned.
     */
    public short extent;

    /**
     * Bounds of the last sprite, image or rectangle in world pixels; moveBy shifts them with the
     * object.
     */
    public short left;
    public short right;
    public short top;
    public short bottom;

    private short screenX;
    private short screenY;
    public int preciseX;           // X in 1/128 pixels
    public int preciseY;           // Y in 1/128 pixels

    /**
     * Last worldY at which adjustPosition snapped on flat ground, so a repeated call at the same
     * height does nothing; -1 forces the next snap.
     */
    private short lastY;
    /**
     * Collision code used for standing checks: the tile's own code, or the tile below when the
     * object is on the tile's bottom pixel row.
     */
    private short tileType;
    /**
     * Collision code of the tile the object is in.
     */
    private short tileCode;
    /**
     * Pixel offset inside the current tile; moveBy keeps it in 0..tileW-1 by carrying into tileX.
     */
    private short tileOffsetX;
    private short tileOffsetY;
    /**
     * Tile coordinates in mode 0, kept in step with worldX/worldY by moveBy and the placement
     * commands.
     */
    private short tileX;
    private short tileY;
    /**
     * Per-object variables, reached as var indices 60-119 and, from another object, as 128 +
     * index.
     */
    private int[] locals = new int[60];
    /**
     * Object whose locals are reached through var indices 128 and up. spawnObject and commands 68,
     * 98 and extended 33 set it.
     */
    private short otherIndex;        // index of "other" object
    /**
     * Spawning object's objectId; command 68 tests overlap with it.
     */
    private short ownerId;           // index of "owner" object
    private short objectId;

    /**
     * Culling box for updateWorld, copied from the sprite bounds each frame unless cullRange is
     * -2.
     */
    private short minX;
    private short maxX;
    private short minY;
    private short maxY;

    private short tileW;             // tile width
    private short tileH;             // tile height
    /**
     * Screen offset that centres the grid in modes 1-6; 0 in mode 0.
     */
    private short offsetX;           // centring offset in the non-map modes
    private short offsetY;
    private short lastTileCode;


    /**
     * Reads one signed byte. With the indirect bit set in the current opcode, the byte is a var
     * index and the var's value is returned; for example, byte 65 returns locals[5].
     */
    private int readCodeByte() {
        byte val = code[codePos++];
        if (indirectArg)
            return getVar(val);

        return val;
    }

    /**
     * Reads a little-endian 16-bit value (high byte signed); bytes 0x34, 0x12 give 0x1234. With
     * indirect set, the value is used as a var index, and getVar keeps only its low 8 bits.
     */
    private int readCodeShort() {
        int v = code[codePos + 1] << 8 | code[codePos] & 0xFF;
        codePos += 2;
        if (indirectArg)
            return getVar(v);

        return v;
    }

    /**
     * Like readCodeShort but never indirect, because jump targets and table addresses are always
     * literal code offsets.
     */
    private int readRawShort() {
        int v = code[codePos + 1] << 8 | (code[codePos] & 0xFF);
        codePos += 2;
        return v;
    }

    /**
     * Reads characters until a zero byte and consumes the terminator. The first byte is appended
     * before any check, so at least one character is read.
     */
    private String readString() {
        StringBuffer sb = new StringBuffer();
        do {
            sb.append((char) code[codePos++]);
        } while (code[codePos] != 0);
        codePos++;
        return sb.toString();
    }

    /**
     * Maps a var index to storage: 0-59 are globals, 60-119 are this object's locals, 120-127 are
     * globals 60-67, and 128-255 are locals of the otherIndex object. The mask turns negative code
     * bytes into the upper range, so -126 becomes 130, the other's locals[2].
     */
    private int getVar(int index) {
        index &= 255; // just to keep in byte range

        if (index < 60)
            return vars[index];

        if (index < 120)
            return locals[index - 60];

        if (index < 128)
            return vars[(index - 120) + 60];

        try {
            // Invalid or -1 otherIndex, or an index past the other's locals, throws, and the catch
            // returns 0 so the script keeps running.
            return objects[otherIndex].locals[index - 128];
        } catch (Exception e) {
            System.out.println("getVar: invalid other " + index + " Code index=" + Integer.toHexString(codePos));
            return 0;
        }
    }

    /**
     * Uses the same index mapping as getVar. A write to an invalid other object is logged and
     * dropped.
     */
    private void setVar(int index, int v) {
        index &= 255;

        if (index < 60) {
            vars[index] = v;
            return;
        }

        if (index < 120) {
            locals[index - 60] = v;
            return;
        }

        if (index < 128) {
            vars[(index - 120) + 60] = v;
            return;
        }

        try {
            objects[otherIndex].locals[index - 128] = v;
        } catch (Exception e) {
            System.out.println("setVar: invalid other");
        }
    }

    /**
     * In mode 0 the tracked tile coordinates are used. Otherwise the screen-relative position plus
     * view and centring offset gives world pixels, which are divided by the map tile size.
     */
    private int currentTileIndex() {
        if (mode == 0)
            return tileX + tileY * mapWidth;
        return (viewX + worldX + offsetX) / tileWidth + (((viewY + worldY) + offsetY) / tileHeight) * mapWidth;
    }

    /**
     * Converts a script distance in 1/64-tile steps into 1/128-pixel units, as tiles * tileW * 2.
     * With tileW 16, 64 gives 2048, which is 16 pixels, one tile.
     */
    private int tilesToPixelsX(int tiles) {
        return tiles * tileW << 1;
    }

    private int tilesToPixelsY(int tiles) {
        return tiles * tileH << 1;
    }

    /**
     * Inverse of tilesToPixelsY: a 1/128-pixel value back into 1/64-tile steps. With tileH 16,
     * 2048 gives 1024 / 16 = 64.
     */
    private int pixelsToTileY(int pixels) {
        return (pixels >> 1) / tileH;
    }

    private int pixelsToTileX(int pixels) {
        return (pixels >> 1) / tileW;
    }

    /**
     * Returns the collision code at a world pixel. Indices at or past mapSize give 64, which
     * command 12 treats as not passable.
     */
    public int tileAtPixel(int pixelX, int pixelY) {
        int res = (pixelX / tileW) + (pixelY / tileH) * mapWidth;
        if (res >= mapSize)
            return 64;
        return collisionMap[res];
    }

    /**
     * Does nothing when the sprite is unchanged, so bounds are only recomputed on a change. For
     * this reason placement commands set spriteId to -1 first. Bounds come from the level's
     * per-sprite offset and size relative to worldX/worldY.
     */
    private void setSprite(short s) {
        if (spriteId == s)
            return;

        spriteId = s;

        if (s < 0) {
            System.err.println("Negative value at setSprite (value: " + s + ") in Command: " + currentCommand);
            System.err.println("at ObjectID: " + objectId + " (xTile: " + tileX + " ; yTile: " + tileY);
        }

        // update sprite bounds in world coordinates
        left = (short) (worldX + level.getOffsetX(spriteId));
        top = (short) (worldY + level.getOffsetY(spriteId));
        right = (short) (left + level.getWidth(spriteId));
        bottom = (short) (top + level.getHeight(spriteId));
    }

    /**
     * Returns false until a camera command has set viewReady. In mode 0 it tests the bounds
     * against the view rectangle and computes screen coordinates; other modes are always on screen
     * at worldX/Y plus the centring offset. It also leaves the visible flag for extended command
     * 81.
     */
    private boolean isOnScreen() {
        visible = 0;

        if (!viewReady)
            return false;

        if (mode == 0) {
            screenX = (short) (worldX - viewX);
            screenY = (short) (worldY - viewY);
            if (left > viewX + viewWidth)
                return false;
            if (right < viewX)
                return false;
            if (top > viewY + viewHeight)
                return false;
            if (bottom < viewY)
                return false;
        } else {
            screenX = (short) (worldX + offsetX);
            screenY = (short) (worldY + offsetY);
        }

        visible = 1;
        return true;
    }

    /**
     * Adds the current sprite to drawLayer at its screen position, if it is on screen, and marks
     * the layer changed.
     */
    private void drawSprite() {
        if (!isOnScreen())
            return;

        if (spriteId < 0) {
            System.err.println("Negative value " + spriteId + " at drawSprite");
            return;
        }

        layers[drawLayer].addSprite(spriteId, screenX, screenY);
        layerChanged = true;
    }

    /**
     * Bounds collapse to the single point worldX/worldY, so visibility depends only on the
     * position, not on the rectangle's size.
     */
    private void drawRect(int col, int x, int y, int width, int height) {
        left = right = worldX;
        top = bottom = worldY;

        if (!isOnScreen())
            return;

        layers[drawLayer].addRect(screenX, screenY, col, x, y, width, height);
        layerChanged = true;
    }

    /**
     * Centres the image on the current position. For example, a 40x20 image at worldX 100 moves
     * worldX to 80, with bounds from 80 to 120. The shift is written into worldX/worldY
     * themselves, not only into the bounds.
     */
    private void drawImage(int num) {
        int w = images[num].getWidth();
        int h = images[num].getHeight();

        worldX -= w >> 1;
        worldY -= h >> 1;

        left = worldX;
        top = worldY;
        right = (short) (left + w);
        bottom = (short) (top + h);

        if (!isOnScreen())
            return;

        layers[drawLayer].addImage(screenX, screenY, num);
        layerChanged = true;
    }

    /**
     * Paints the layer finished by the most recent updateWorld. Trace from startGame (active 0,
     * draw 1, buffer 2): updateWorld fills 1 and makes it active, then paint swaps so 1 becomes
     * the buffer, 2 becomes active, and layer 1 is painted while 0 takes the next frame.
     */
    public static void paint(Graphics g) {
        int t = bufferLayer;
        bufferLayer = activeLayer;
        activeLayer = t;

        layers[bufferLayer].paint(g, level);
    }

    /**
     * Moves by script distances in 1/64-tile steps (with tileW 16, 32 is 8 pixels). The integer
     * position is recomputed from the fixed-point value, the bounds are shifted by the pixel
     * change, and the tile offsets carry into tileX/tileY. moveBy(0, 0) resynchronises after
     * preciseX/preciseY are edited directly.
     */
    public void moveBy(int x, int y) {
        if (x != 0)
            preciseX += tilesToPixelsX(x);
        if (y != 0)
            preciseY += tilesToPixelsY(y);

        short px = worldX;
        worldX = (short)(preciseX >> 7);
        // dx is the old position minus the new one, so subtracting it moves the bounds with the
        // object.
        short dx = (short)(px - worldX);
        left -= dx;
        right -= dx;

        px = worldY;
        worldY = (short)(preciseY >> 7);
        short dy = (short)(px - worldY);
        top -= dy;
        bottom -= dy;

        // Carry example with tileW 16: tileOffsetX 15 moving 2 pixels right gives 17, which
        // becomes 1 with tileX + 1. The loops handle moves of several tiles.
        tileOffsetX -= dx;
        while (tileOffsetX < 0) {
            tileOffsetX += tileW;
            tileX--;
        }
        while (tileOffsetX >= tileW) {
            tileOffsetX -= tileW;
            tileX++;
        }

        tileOffsetY -= dy;
        while (tileOffsetY < 0) {
            tileOffsetY += tileH;
            tileY--;
        }
        while (tileOffsetY >= tileH) {
            tileOffsetY -= tileH;
            tileY++;
        }

        // Refreshes the cached collision codes for the new tile.
        updateTile();
    }

    /**
     * Only mode 0 tracks map tiles. In the other modes tileCode and tileType keep their old
     * values.
     */
    public void updateTile() {
        if (mode != 0)
            return;

        // Indices outside 1..mapSize-1 fall back to collisionMap[0].
        int index = tileX + tileY * mapWidth;
        if (index < mapSize && index > 0)
            tileCode = tileType = collisionMap[index];
        else
            tileCode = tileType = collisionMap[0];

        // On the bottom pixel row, tileType comes from the tile below so an object resting on a
        // tile boundary sees the floor under it.
        if (tileOffsetY >= tileH - 1) {
            index = tileX + (tileY + 1) * mapWidth;
            if (index < mapSize)
                tileType = collisionMap[index];
            else
                tileType = collisionMap[0];
        }
    }

    /**
     * With val > 0 it tests tileType == val. Otherwise it returns 1 when the cached codes block
     * the object: 0 for empty tiles and codes 6-63, 1 for codes of 64 or more. For codes 1-5, val
     * < 0 gives 0, and val 0 applies a slope test against tileOffsetY.
     */
    public int checkBlock(int val)
    {
        if (val > 0)
        {
            if (val == tileType)
                return 1;
            else
                return 0;
        }
        
        // Type 0 counts as empty unless tileCode is one of 1-4, in which case the slope test below
        // still runs.
        if (tileType == 0 && (tileCode == 0 || tileCode >= 5))
            return 0;
        
        if (tileType >= 64)
            return 1;
        
        if (tileType <= 5)
        {
            if (val < 0) {
                return 0;
            }
            else
            {
                // Surface height rises by one pixel per two pixels of x, with a quarter tile of
                // allowance. For example, tileH 16, tileCode 1 and tileOffsetX 8 give 4 + 8 - 4 =
                // 8, so the object is blocked once tileOffsetY reaches 8.
                int y = tileOffsetX >> 1;
                int allowance = tileH >> 2;
                
                switch (tileCode)
                {
                case 4:
                    if ((tileH >> 1) - y - allowance > tileOffsetY)
                    	return 0;
                    else
                        return 1;
                case 3:
                    if (tileH - y - allowance > tileOffsetY)
                    	return 0;
                    else
                        return 1;
                
                case 1:
                    y += tileH >> 1;
                    if (y - allowance > tileOffsetY)
                    	return 0;
                    else
                    	return 1;
                    
                case 2:
                    if (y - allowance > tileOffsetY)
                        return 0;
                    else
                        return 1;
                    
                // tileCode 5 (and 0 with a sloped tileType) is solid over the whole tile.
                default:
                    return 1;
                }
            }
        }
        else
        {
            return 0;
        }
    }

    /**
     * Reads record 1 of the named store, if the store exists (it is not created here). The record
     * holds 200 bytes of saveData, then textCount blocks of 100 bytes: up to 99 characters with
     * the length in the block's last byte. Read errors are only printed, and the method still
     * returns true if closing works.
     */
    public static boolean loadGame() {
        RecordStore recordStore;
        int recCount;

        try {
            recordStore = RecordStore.openRecordStore("Elocom", false);
            recCount = recordStore.getNumRecords();
        } catch (Exception e) {
            return false;
        }

        if (recCount != 0) {
            try {
                int i;

                if (TextTable.texts == null)
                    System.out.println("Font MUST be completely loaded before rms access.");

                // The buffer size uses the current textCount, so extended command 54 must select
                // the same text range as when the game was saved.
                byte[] buf = new byte[200 + textCount * 100];
                recordStore.getRecord(1, buf, 0);

                for (i = 0; i < 200; i++)
                    saveData[i] = buf[i];

                for (i = 0; i < textCount; i++) {
                    // Text block 2, for example, spans bytes 400-499, with its length in byte 499.
                    int len = buf[200 + i * 100 + 99];
                    StringBuffer sb = new StringBuffer();
                    sb.setLength(len);
                    for (int k = 0; k < len; k++)
                        sb.setCharAt(k, (char) (buf[200 + i * 100 + k] & 0xff));

                    TextTable.texts[textBase + i] = sb.toString();
                    // Widths are re-measured because only the characters are stored.
                    TextTable.textWidths[textBase + i] = TextTable.measure(TextTable.texts[textBase + i]);
                }
            } catch (Exception e) {
                System.out.println("Can't get record");
            }
        }

        try {
            if (recordStore != null)
                recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println("getting close exception:" + e);
            return false;
        }
    }

    /**
     * Deletes and recreates the store, then writes saveData followed by one 100-byte block per
     * text from textBase. Characters are stored as their low 8 bits and texts are cut to 99
     * characters. All errors are ignored and the result is always true.
     */
    public static boolean saveGame() {
        RecordStore recordStore = null;

        System.out.println("SaveRecord.");

        try {
            try {
                RecordStore.deleteRecordStore("Elocom");
            } catch (Exception ex) {
                // ignored
            }

            // After a successful delete the new store has no records, so addRecord creates record
            // 1.
            recordStore = RecordStore.openRecordStore("Elocom", true);
            int recCount = recordStore.getNumRecords();
            int i;

            if (TextTable.texts == null)
                System.out.println("Font MUST be completely loaded before rms access.");

            byte[] buf = new byte[200 + textCount * 100];

            for (i = 0; i < 200; i++) {
                buf[i] = saveData[i];
            }

            for (i = 0; i < textCount; i++) {
                int len = TextTable.texts[textBase + i].length();

                if (len > 99)
                    len = 99;

                for (int k = 0; k < len; k++) {
                    buf[200 + i * 100 + k] = (byte) TextTable.texts[textBase + i].charAt(k);
                }
                buf[200 + i * 100 + 99] = (byte) len;
            }

            if (recCount == 1)
                recordStore.setRecord(1, buf, 0, buf.length);
            else
                recordStore.addRecord(buf, 0, buf.length);

        } catch (Exception e) {
            // ignored
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    /**
     * Does nothing unless vibration is both supported and enabled. The vibrate call uses a fixed
     * argument of 1000.
     */
    public void vibrate(int onOff, int duration) {
        if (!CGame.vibrationSupported)
            return;
        if (!CGame.vibrationEnabled)
            return;
        CGame.display.vibrate(1000);
    }

    /**
     * Creates a new object running from scriptPos. The highest free slot below objectCount is
     * reused; otherwise the object is appended while fewer than 99 slots are in use. When the
     * table is full nothing is created and otherIndex stays -1. On success otherIndex points at
     * the new object, so the spawner can set its locals through var indices 128 and up.
     */
    public void spawnObject(int scriptPos, short extent) {
        otherIndex = -1;

        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] == null)
                otherIndex = (short) i;
        }

        if (otherIndex == -1) {
            if (objectCount >= 99)
                return;
            otherIndex = (short) objectCount;
            // Only appended objects get a new order entry; a reused slot keeps its old entry.
            objectOrder[objectCount + effectCount] = otherIndex;
            objectCount++;
        }

        objects[otherIndex] = new ScriptObject((short) scriptPos, otherIndex);
        // worldX -1 keeps updateWorld from culling the object until its script places it.
        objects[otherIndex].worldX = -1;
        objects[otherIndex].ownerId = objectId;
        objects[otherIndex].extent = extent;
    }

    /**
     * Snaps worldY onto a surface. On codes 1 to 4 the object goes to the surface row of the
     * current tile. In the default case it moves one pixel down, unless tileType is 5 or keepRow is
     * non-zero.
     */
    private void adjustPosition(int keepRow) {
        // Snaps onto a slope when either cached code is in 1-4 (tileCode only below 64). Otherwise
        // it snaps to the bottom row of the current tile band on flat ground.
        if (tileCode <= 4 && tileCode > 0 && tileType < 64 || tileType <= 4 && tileType > 0) {
            // Half the x offset gives the slope height, one pixel per two pixels of x, as in
            // checkBlock.
            int y = tileOffsetX >> 1;
            short actualY = worldY;

            switch (tileCode) {
            case 4:
                y = (tileH >> 1) - y;
                break;
            case 3:
                if (tileType == 2 || tileType >= 64)
                    if (tileOffsetY == tileH - 1) {
                        y = tileH;
                        break;
                    }
                y = tileH - y - 1;
                break;
            case 1:
                if (tileType == 4 || tileType >= 64)
                    if (tileOffsetY == tileH - 1) {
                        y = tileH;
                        break;
                    }
                y += tileH >> 1;
                break;
            case 2:
                break;
            default:
                y = tileOffsetY + 1;
                if (tileType == 5)
                    y = tileOffsetY;
                if (keepRow != 0)
                    y = tileOffsetY;
                break;
            }
            // Moves by the difference between the target row and the current row, then moveBy(0,
            // 0) updates worldY, the tile offset and the bounds. lastY is cleared so the next flat
            // snap is not skipped.
            preciseY += ((y - tileOffsetY) << 7);

            moveBy(0, 0);
            lastY = -1;
            return;
        }

        if (worldY == lastY)
            return;

        // Distance from the last row of the tile band closest to worldY. With tileH 16, worldY 40
        // gives (32 / 16) * 16 + 15 = 47 and y = -7; worldY 50 gives 47 and y = 3. Both end at
        // worldY 47.
        int y = worldY - ((worldY - (tileH >> 1)) / tileH * tileH + tileH - 1);
        preciseY -= (y << 7);
        moveBy(0, 0);
        lastY = worldY;
    }

    /**
     * Places the object from packed screen coordinates. Bits 0-1 of align pick the horizontal
     * anchor: 0 takes x as 0..255 from the left, 1 takes it from the centre, and 2 or 3 take it
     * from the right edge. Bits 2-3 do the same for y. In mode 0 the view position is added so the
     * result is in world pixels. The fixed-point and tile fields are rebuilt from the new
     * position.
     */
    private void setPosition(int x, int y, int align) {
        switch (align & 3) {
        case 0:
            // Signed byte arguments become 0..255 here, so -10 places x at 246.
            x = x & 255;
            break;
        case 1:
            x += (viewWidth >> 1);
            break;
        case 2:
        case 3:
            // Positive values are treated as negative bytes. With viewWidth 176, x = -56 lands at
            // 120, and x = 10 becomes -246 + 176 = -70.
            if (x > 0)
                x -= 256;
            x += viewWidth;
            break;
        default:
            break;
        }

        switch (align & 12) {
        case 0:
            y &= 255;
            break;
        case 4:
            y += (viewHeight >> 1);
            break;
        case 8:
        case 12:
            if (y > 0)
                y -= 256;
            y += viewHeight;
            break;
        default:
            break;
        }

        if (mode == 0) {
            x += viewX;
            y += viewY;
        }

        worldX = (short) (x - offsetX);
        worldY = (short) (y - offsetY);
        preciseX = (worldX << 7);
        preciseY = (worldY << 7);

        // Grid modes whose view is smaller than the grid can leave tileW or tileH at 0, so the
        // tile fields are left unchanged in that case.
        if (tileW > 0 && tileH > 0) {
            tileX = (short) (worldX / tileW);
            tileY = (short) (worldY / tileH);
            tileOffsetX = (short) (worldX % tileW);
            tileOffsetY = (short) (worldY % tileH);
        }
    }

    /**
     * Reads first sprite, frame count, sprites per frame, calls per frame and a visibility mask.
     * It draws the current frame's sprites whose mask bit is set. Example: first 10, 3 frames, 2
     * per frame, speed 4 draws sprites 10-11 for four calls, then 12-13, then 14-15, then wraps.
     * The bounds become the union of the drawn sprites; with mask 0 they become all zero.
     */
    public void drawAnimation() {
        short bestLeft = 0;
        short bestRight = 0;
        short bestTop = 0;
        short bestBottom = 0;

        short firstSprite = (short) readCodeByte();
        short numFrames = (short) readCodeByte();
        short stepSize = (short) readCodeByte();
        boolean found = false;
        int speed = readCodeByte();

        // The counter restarts when it has run out or the animation changed, and only a change of
        // animation resets the frame.
        if (firstSprite != lastSprite || repeatCount <= 0) {
            repeatCount = (byte) speed;
            if (firstSprite != lastSprite)
                animOffset = 0;
        }

        int visibleMask = readCodeByte();
        lastSprite = firstSprite;
        // The sprite is chosen before the frame advances, so the call that advances still draws
        // the old frame.
        short drawSprite = (short) (animOffset + firstSprite);

        repeatCount--;
        if (repeatCount == 0)
            // advance current animation frame
            animOffset += stepSize;

        // The frame wraps after numFrames * stepSize sprites, 6 in the example above.
        if (animOffset >= numFrames * stepSize)
            animOffset = 0;

        for (int i = 0; i < stepSize; i++) {
            if ((visibleMask & 0x1) == 1) {
                setSprite(drawSprite);
                drawSprite();

                if (!found) {
                    bestLeft = left;
                    bestRight = right;
                    bestTop = top;
                    bestBottom = bottom;
                    found = true;
                } else {
                    if (bestLeft > left)
                        bestLeft = left;
                    if (bestRight < right)
                        bestRight = right;
                    if (bestTop > top)
                        bestTop = top;
                    if (bestBottom < bottom)
                        bestBottom = bottom;
                }
            }

            drawSprite++;
            visibleMask >>>= 1;
        }
        left = bestLeft;
        right = bestRight;
        top = bestTop;
        bottom = bestBottom;
    }

    /**
     * Interprets bytecode from codePos until a command yields, which returns false so the object
     * resumes there next frame, or ends, which returns true. Each opcode byte holds the command in
     * bits 0-4, the indirect-argument flag in bit 5 and a condition prefix in bits 6-7. Any
     * exception stops the whole game and frees this object.
     */
    public boolean runScript(int objectIndex)
    {
        try
        {
            // Local copies of the tile size that placement commands use; extended command 19
            // updates them when it changes the mode.
            short runTileW = tileW;
            short runTileH = tileH;

            while (true) {
                // The byte is sign-extended into a short, but masking with 0xc0 still leaves just
                // the two prefix bits.
                currentOpcode = code[codePos++];
                currentCommand = (short) (currentOpcode & 0x1f);
                indirectArg = (currentOpcode & 0x20) != 0;
                currentOpcode &= 0xc0;

                if (currentOpcode != 0)
                {
                    if (currentOpcode == 0x80) // execute only if the last result is set
                    {
                        if (result == 0) {
                            codePos += opLengths[currentCommand];
                            continue;
                        }
                    }
                    else if (currentOpcode == 0xc0) // execute only if the last result is not set
                    {
                        if (result != 0) {
                            codePos += opLengths[currentCommand];
                            continue;
                        }
                    }
                    else if (currentOpcode == 0x40) // compare the last result with a value
                    {
                        // The compare operand follows the opcode and is consumed before any skip,
                        // so opLengths only needs to count the command's own arguments.
                        short value = (short) readRawShort();
                        int flag = value & 0x4000;

                        short operand;
                        // Bit 15 makes the low 14 bits a var index. Otherwise the value is a
                        // signed 14-bit literal: 0x0005 is 5 and 0x3FFF is -1.
                        if ((value & 0x8000) != 0)
                            operand = (short) getVar(value & 0x3fff);
                        else
                            operand = (short) ((short) (value << 2) >> 2); // signed 14-bit to 16-bit

                        // Bit 14 clear executes the command only when result equals the operand;
                        // bit 14 set executes it only when they differ.
                        if (flag == 0)
                        { // execute if result == operand
                            if (result != operand) {
                                codePos += opLengths[currentCommand];
                                continue;
                            }
                        }
                        else if (result == operand)
                        { // execute if result != operand
                            codePos += opLengths[currentCommand];
                            continue;
                        }
                    }
                }

                switch (currentCommand)
                {
                // Ends the script; updateWorld then frees the slot.
                case 0:
                    System.gc();
                    System.gc();
                    return true;
                // Sets and draws a sprite, then yields until the next frame.
                case 1:
                    setSprite((short) readCodeByte());
                    drawSprite();
                    return false;
                // Yields without drawing, so the object is not in this frame's layer.
                case 2:
                    return false;
                // Draws without yielding, so one frame can contain several sprites.
                case 3:
                    setSprite((short) readCodeByte());
                    drawSprite();
                    continue;
                case 4: {
                    // The var index byte is always literal, never indirect. The new value also
                    // goes into result for conditions.
                    byte varAddr = code[codePos++];
                    result = getVar(varAddr) + 1;
                    setVar(varAddr, result);
                    continue;
                }
                // Places the object at the centre of a tile. With 16-pixel tiles, tile (3, 2)
                // becomes world (56, 40). spriteId -1 forces the next setSprite to recompute
                // bounds.
                case 5:
                    spriteId = -1;
                    tileX = (short) readCodeShort();
                    tileY = (short) readCodeShort();
                    tileOffsetX = (short) (runTileW >> 1);
                    tileOffsetY = (short) (runTileH >> 1);
                    worldX = (short) (tileX * runTileW + tileOffsetX);
                    worldY = (short) (tileY * runTileH + tileOffsetY);
                    preciseX = worldX << 7;
                    preciseY = worldY << 7;
                    updateTile();
                    continue;
                case 6:
                    // Relative move in 1/64-tile steps; 64 moves one tile.
                    moveBy(readCodeByte(), readCodeByte());
                    continue;
                case 7: {
                    // Probe offsets in 1/64-tile steps become whole pixels; with tileW 16, 64
                    // gives 16.
                    short xOffset = (short) (tilesToPixelsX(readCodeByte()) >> 7);
                    short yOffset = (short) (tilesToPixelsY(readCodeByte()) >> 7);
                    int newSprite = readCodeByte();
                    int origin = readCodeByte();
                    // Origin 5 measures from the position, so it does not change the sprite.
                    if (newSprite != -1 && origin != 5) {
                        setSprite((short) newSprite);
                    }

                    short targetX, targetY;

                    switch (origin) {
                    case 0:  // sprite middle
                        targetX = (short) (((left + right) >> 1) + xOffset);
                        targetY = (short) (((top + bottom) >> 1) + yOffset);
                        break;
                    case 1:  // sprite.left
                        targetX = (short) (xOffset + left);
                        targetY = (short) (yOffset + bottom);
                        break;
                    case 2:  // sprite.right
                        targetX = (short) (xOffset + right);
                        targetY = (short) (yOffset + bottom);
                        break;
                    case 3: // sprite.top
                        targetX = (short) (((left + right) >> 1) + xOffset);
                        targetY = (short) (yOffset + top);
                        break;
                    case 4: // sprite.bottom
                        targetX = (short) (((left + right) >> 1) + xOffset);
                        targetY = (short) (yOffset + bottom);
                        break;
                    case 5: // world coords
                        targetX = (short) (xOffset + worldX);
                        targetY = (short) (yOffset + worldY);
                        break;
                    default:
                        targetX = worldX;
                        targetY = worldY;
                        break;
                    }
                    // In the non-map modes the screen position is turned into world pixels before
                    // the map lookup.
                    if (mode != 0) {
                        targetX += viewX + offsetX;
                        targetY += viewY + offsetY;
                    }

                    // result is the collision code at the probe point, or 64 when the point is
                    // outside the map.
                    int tileIndex = targetX / runTileW + targetY / runTileH * mapWidth;
                    if (tileIndex < mapSize && tileIndex >= 0) {
                        result = collisionMap[tileIndex];
                        continue;
                    }
                    result = 64;
                    continue;
                }
                case 10:
                    // Absolute jump to an offset in code.
                    jumpTarget = (short) readRawShort();
                    codePos = jumpTarget;
                    continue;
                // Steps sideways only if the tile at the leading edge, at mid height, is below
                // code 64. result is 0 when the object moved, otherwise the blocking code. With
                // tileW 16, distance -32 probes 8 pixels left of the left edge.
                case 12: {
                    setSprite((short) readCodeByte());
                    int distance = readCodeByte();
                    int pixels = tilesToPixelsX(distance) >> 7;
                    short probeX;
                    if (pixels < 0)
                        probeX = (short) (left + pixels);
                    else
                        probeX = (short) (right + pixels);

                    int tile = tileAtPixel(probeX, (top + bottom) / 2);

                    if (tile < 64)
                    {
                        moveBy(distance, 0);
                        result = 0;
                        continue;
                    }
                    result = tile;
                    continue;
                }
                case 13:
                    // One-level loop marker; a later command 13 replaces it.
                    labelPos = codePos;
                    continue;
                case 14:
                    codePos = labelPos;
                    continue;
                // A positive switch number jumps when the switch is 1, a negative one when it is
                // 0. The jump is a call, so command 21 returns after the arguments.
                case 15: {
                    int switchNumber = readCodeByte();
                    jumpTarget = (short) readRawShort();
                    int value = 1;
                    if (switchNumber < 0) {
                        value = 0;
                        switchNumber = -switchNumber;
                    }
                    if (GameState.switches[switchNumber] == value) {
                        returnPos = codePos;
                        codePos = jumpTarget;
                    }
                    continue;
                }
                // A positive timer number calls its target once when the timer is set and due,
                // then clears it. A negative number calls while the timer is unset or not yet due.
                // Timers are compared against GameState.tick.
                case 16: {
                    int timerNumber = readCodeByte();
                    jumpTarget = (short) readRawShort();
                    if (timerNumber < 0) {
                        if (GameState.timers[-timerNumber] == 0 || GameState.timers[-timerNumber] > GameState.tick)
                        {
                            returnPos = codePos;
                            codePos = jumpTarget;
                        }
                    } else if (GameState.timers[timerNumber] != 0 && GameState.timers[timerNumber] <= GameState.tick)
                    {
                        returnPos = codePos;
                        codePos = jumpTarget;
                        GameState.timers[timerNumber] = 0;
                    }
                    continue;
                }
                // Same rules as command 16, applied to GameState.events.
                case 17: {
                    int eventNumber = readCodeByte();
                    jumpTarget = (short) readRawShort();
                    if (eventNumber < 0) {
                        if (GameState.events[-eventNumber] == 0 || GameState.events[-eventNumber] > GameState.tick)
                        {
                            returnPos = codePos;
                            codePos = jumpTarget;
                        }
                    } else if (GameState.events[eventNumber] != 0 && GameState.events[eventNumber] <= GameState.tick)
                    {
                        returnPos = codePos;
                        codePos = jumpTarget;
                        GameState.events[eventNumber] = 0;
                    }
                    continue;
                }
                // Draws the animation frame and yields.
                case 19:
                    drawAnimation();
                    return false;
                case 20:
                    // Subroutine call: the offset after the argument becomes the return address.
                    jumpTarget = (short) readRawShort();
                    returnPos = codePos;
                    codePos = jumpTarget;
                    continue;
                case 21:
                    // With no pending call, a return ends the script just like command 0.
                    if (returnPos == -1) {
                        return true;
                    }
                    codePos = returnPos;
                    returnPos = -1;
                    continue;
                case 22:
                    // Loads result directly, for conditions on a literal or, with indirect set, on
                    // a var.
                    result = readCodeByte();
                    continue;
                case 23: {
                    // Decrements the var and leaves the new value in result.
                    byte varAddr = code[codePos++];
                    result = getVar(varAddr) - 1;
                    setVar(varAddr, result);
                    continue;
                }
                case 24:
                    // The target index is literal; the value may be literal or, with indirect set,
                    // another var, which makes this a copy.
                    setVar(code[codePos++], readCodeByte());
                    continue;
                case 25: {
                    byte varAddr = code[codePos++];
                    // Adds to the var and leaves the sum in result.
                    result = getVar(varAddr) + readCodeByte();
                    setVar(varAddr, result);
                    continue;
                }
                case 26: {
                    byte varAddr = code[codePos++];
                    // Subtracts from the var and leaves the difference in result.
                    result = getVar(varAddr) - readCodeByte();
                    setVar(varAddr, result);
                    continue;
                }
                case 27:
                    // result is 1 when var < value, else 0.
                    if (getVar(code[codePos++]) < readCodeByte())
                        result = 1;
                    else
                        result = 0;
                    continue;
                case 28:
                    // result is 1 when var > value, else 0.
                    if (getVar(code[codePos++]) > readCodeByte())
                        result = 1;
                    else
                        result = 0;
                    continue;
                case 29:
                    // result is 1 when var == value, else 0.
                    if (getVar(code[codePos++]) == readCodeByte())
                        result = 1;
                    else
                        result = 0;
                    continue;
                case 30:
                    // Stores a 16-bit literal, or a var's value when indirect is set.
                    setVar(code[codePos++], readCodeShort());
                    continue;
                case 31:
                    // extended command set
                    currentCommand = (short) (code[codePos++] & 0xff);
                    switch (currentCommand)
                    {
                    case 0: {
                        // The track byte is read even when sound is off, so the code stays
                        // aligned.
                        int track = readCodeByte();
                        if (!CGame.soundEnabled)
                            continue;

                        // The player is created the first time a track is played.
                        if (CGame.player == null)
                            CGame.player = new MediaPlayer(CGame.instance);

                        CGame.player.play(track);
                        continue;
                    }
                    case 1:
                        // Spawns at depth 0; otherIndex then points at the new object.
                        spawnObject(readCodeShort(), (short) 0);
                        continue;
                    case 2: {
                        // Loads a level. Objects are dropped first, then LevelData is reloaded if
                        // scriptName changed, and the sprite sheet is rebuilt if sprites are
                        // enabled. Level image, map and background are reloaded together if any
                        // name changed, then the script bank from the argument is loaded. Finally
                        // the object table is reset so the new script restarts in objects[0].
                        GameState.state = 2;
                        objectCount = 0;
                        objects = new ScriptObject[1];
                        objects[0] = new ScriptObject((short) 0, (short) 0);
                        objectOrder = null;
                        System.gc();
                        System.gc();

                        if (scriptName != null)
                        {
                            hash = scriptName.hashCode();

                            // LevelData is rebuilt only when scriptName's hash differs from the
                            // loaded one, and the text table gets the new instance.
                            if (hash != loadedHashes[3])
                            {
                                level = null;
                                System.gc();
                                level = new LevelData(scriptName);
                                textManager.setLevel(level);
                                loadedHashes[3] = hash;
                            }
                        }

                        if (spritesEnabled)
                        {
                            // Both the tile and sprite sheet names are read here, so extended
                            // commands 63 and 64 must have run before sprites are enabled.
                            hash = tileName.hashCode();
                            hashB = spriteName.hashCode();
                            spriteImage = null;

                            // With tiles enabled the tile image is loaded and decoded first and
                            // then merged with the sprite sheet.
                            if (tilesEnabled)
                            {
                                loadImageFile(tileName);
                                decodeImage();
                            }

                            loadImageFile(spriteName);
                            if (tilesEnabled)
                                mergeImages();

                            storeImage(2, hash, hashB);
                            loadData(spriteDataName, 1, 0);
                            // Number of tile-sized columns in the sprite sheet.
                            spriteColumns = spriteImage.getWidth() / tileWidth;
                        }

                        // A missing map name or "*" means the map file has the same name as the
                        // level image.
                        if (mapName != null && !mapName.equals("*"))
                        {
                            levelFile = mapName;
                        }
                        else
                        {
                            levelFile = levelName;
                        }

                        hash = levelName.hashCode();
                        hashB = bgName.hashCode();
                        hashC = levelFile.hashCode();

                        // A change in any one of the three names reloads all three.
                        if (hash != loadedHashes[1] || hashB != loadedHashes[2] || hashC != loadedHashes[4])
                        {
                            tileImage = null;
                            backgroundImage = null;
                            System.gc();

                            loadImageFile(levelName);
                            decodeImage();
                            storeImage(1, hash, 0);

                            // A failed map load is only logged, and the code below still runs.
                            if (loadData(levelFile, 0, 0))
                            {
                                initLevelData();
                            }
                            else
                            {
                                System.err.println("Failed loading and initializing level data.");
                            }

                            // Precomputed halves of the view size, also in 1/128 pixels, used for
                            // centring the camera in extended commands 65 and 82.
                            halfViewWidth = viewWidth >> 1;
                            halfViewHeight = viewHeight >> 1;
                            halfViewWidthPrecise = halfViewWidth << 7;
                            halfViewHeightPrecise = halfViewHeight << 7;
                            tileColumns = tileImage.getWidth() / tileWidth;

                            loadedHashes[1] = hash;
                            loadedHashes[4] = hashC;

                            // "*" means no background: zero columns and frames.
                            if (bgName.equals("*"))
                            {
                                backgroundColumns = 0;
                                backgroundFrames = 0;
                                loadedHashes[2] = hashB;
                            }
                            else
                            {
                                loadImageFile(bgName);
                                hashB = 0;
                                System.gc();
                                storeImage(0, hash, hashB);
                                backgroundColumns = backgroundImage.getWidth() / tileWidth;
                                // Frame count is columns times rows; for example a 64x32
                                // background with 16-pixel tiles gives 4 * 2 = 8.
                                backgroundFrames = backgroundColumns * backgroundImage.getHeight() / tileHeight;
                                loadedHashes[2] = bgName.hashCode();
                            }

                            // A tile image one pixel wide is replaced by null.
                            if (tileImage != null && tileImage.getWidth() == 1)
                                tileImage = null;
                        }

                        // The argument is a script bank index, compared with loadedHashes[0] so an
                        // unchanged bank is not read again.
                        hash = readCodeByte();

                        if (hash != loadedHashes[0])
                        {
                            // loadScriptBank has no false return in its shown body.
                            if (!loadScriptBank(hash, 0))
                            {
                                System.err.println("Loading scripts failed.");
                                continue;
                            }

                            loadedHashes[0] = hash;
                        }
                        // The dialogue box is created once and restarted on later loads.
                        if (Dialogue.box == null)
                            Dialogue.create();
                        else
                            Dialogue.restart();

                        // reset() replaces the objects array, so this object is no longer in it.
                        // objects[0] restarts at code offset 0, and cullRange -1 keeps it from ever
                        // being culled.
                        reset();
                        objects[0].cullRange = -1;

                        // Hides every mode-0 object until a camera command sets viewReady again;
                        // layerChanged is cleared because nothing has been drawn yet.
                        viewReady = false;
                        layerChanged = false;
                        return false;
                    }
                    case 3:
                        // Background name used by the next extended command 2; the dialogue is
                        // flagged to notice the level change.
                        bgName = readString();
                        Dialogue.levelChanged = true;
                        continue;
                    case 4:
                        // Level image name used by the next extended command 2.
                        levelName = readString();
                        Dialogue.levelChanged = true;
                        continue;
                    case 5:
                        // Stops the game loop and ends this script.
                        CGame.running = false;
                        return true;
                    case 6: {
                        // The depth argument becomes extent = depth * 1000, and the sort limit is
                        // lifted so the new object reaches its place in the next frame.
                        int depth = readCodeByte();
                        spawnObject(readCodeShort(), (short) (depth * 1000));
                        sortPasses = 1000;
                        continue;
                    }
                    case 7:
                        // Snaps to the surface with the default rules for flat tiles.
                        adjustPosition(0);
                        continue;
                    case 8:
                        // Name of the LevelData used by the next extended command 2.
                        scriptName = readString();
                        continue;
                    case 9:
                        // See checkBlock: a positive argument tests for that code, 0 is the full
                        // solidity test, and a negative value ignores slope codes 1-5.
                        result = checkBlock(readCodeByte());
                        continue;
                    case 11:
                        // Position in 1/64-tile steps; with tileW 16, worldX 40 (preciseX 5120)
                        // gives 160.
                        setVar(code[codePos++], pixelsToTileX(preciseX));
                        continue;
                    case 12:
                        setVar(code[codePos++], pixelsToTileY(preciseY));
                        continue;
                    case 13:
                        // Camera mode byte; extended command 82 only moves the camera in mode 1.
                        Dialogue.cameraMode = code[codePos++];
                        continue;
                    case 15: {
                        // Reads the byte at table + index in the code, where the table address is
                        // a literal offset and the index may come from a var.
                        byte varAddr = code[codePos++];
                        int table = readRawShort();
                        int index = readCodeByte();
                        setVar(varAddr, code[table + index]);
                        continue;
                    }
                    case 16: {
                        // Writes a var's low 8 bits into the code at table + index, so later reads
                        // of that table, or execution of that code, see the new byte.
                        byte varAddr = code[codePos++];
                        int table = readRawShort();
                        int index = readCodeByte();
                        code[table + index] = (byte) getVar(varAddr);
                        continue;
                    }
                    case 17:
                        // Keeps the current result in a var before later commands overwrite it.
                        setVar(code[codePos++], result);
                        continue;
                    case 18:
                        // cullRange is read by updateWorld: -1 is never culled, -2
                        // uses the fixed box from command 80, and n>0 widens the view by n tiles.
                        cullRange = code[codePos++];
                        continue;
                    case 19:
                        // Non-map modes turn off culling. Modes 1-3 fit an 8, 16 or 15 tile grid
                        // into the view and centre the remainder; with viewWidth 176, mode 3 gives
                        // tileW 11 and offsetX (176 - 165) / 2 = 5. Modes 4-6 keep the map tile
                        // size and only change the centring offsets.
                        mode = (byte) readCodeByte();
                        if (mode != 0)
                            cullRange = -1;
                        switch (mode) {
                        case 0:
                            tileW = (short) tileWidth;
                            tileH = (short) tileHeight;
                            offsetX = 0;
                            offsetY = 0;
                            break;
                        case 1:
                            tileW = (short) (viewWidth >> 3);
                            tileH = (short) (viewHeight >> 3);
                            offsetX = (short) (viewWidth - (tileW << 3) >> 1);
                            offsetY = (short) (viewHeight - (tileH << 3) >> 1);
                            break;
                        case 2:
                            tileW = (short) (viewWidth >> 4);
                            tileH = (short) (viewHeight >> 4);
                            offsetX = (short) (viewWidth - (tileW << 4) >> 1);
                            offsetY = (short) (viewHeight - (tileH << 4) >> 1);
                            break;
                        case 3:
                            tileW = (short) (viewWidth / 15);
                            tileH = (short) (viewHeight / 15);
                            offsetX = (short) (viewWidth - tileW * 15 >> 1);
                            offsetY = (short) (viewHeight - tileH * 15 >> 1);
                            break;
                        case 4:
                            tileW = (short) tileWidth;
                            tileH = (short) tileHeight;
                            offsetX = (short) (viewWidth - tileWidth >> 1);
                            offsetY = (short) (-tileHeight >> 1);
                            break;
                        case 5:
                            tileW = (short) tileWidth;
                            tileH = (short) tileHeight;
                            offsetX = (short) (viewWidth - tileWidth >> 1);
                            offsetY = (short) (viewHeight - tileHeight >> 1);
                            break;
                        case 6:
                            tileW = (short) tileWidth;
                            tileH = (short) tileHeight;
                            offsetX = (short) (viewWidth - tileWidth >> 1);
                            offsetY = (short) (viewHeight - (tileHeight >> 1));
                            break;
                        default:
                            break;
                        }
                        // Later placement commands in this same run use the new grid size.
                        runTileW = tileW;
                        runTileH = tileH;
                        continue;
                    case 20: {
                        // Draws a rectangle at the current position. Afterwards the fixed-point
                        // position is reset from worldX/worldY, which drops any sub-pixel
                        // fraction.
                        int style = readCodeByte() - 2;
                        drawRect(readCodeByte(), readCodeByte(), style, -9999, -9999);
                        preciseX = worldX << 7;
                        preciseY = worldY << 7;
                        continue;
                    }
                    case 21: {
                        int style = readCodeByte() - 2;
                        int width = readCodeByte();
                        drawRect(readCodeByte(), readCodeByte(), style, width, -9999);
                        preciseX = worldX << 7;
                        preciseY = worldY << 7;
                        continue;
                    }
                    case 22: {
                        int style = readCodeByte();
                        int width = readCodeByte();
                        int height = readCodeByte();
                        drawRect(readCodeByte(), readCodeByte(), style, width, height);
                        preciseX = worldX << 7;
                        preciseY = worldY << 7;
                        continue;
                    }
                    case 23:
                        // Clearing the sign bit keeps the result in 0..n-1 for a positive n. A
                        // zero bound throws, and the handler at the end of runScript then stops
                        // the game.
                        setVar(code[codePos++], (random.nextInt() & 0x7FFFFFFF) % readCodeByte());
                        continue;
                    case 25:
                        // Writes the tile column to a var and also leaves it in result.
                        setVar(code[codePos++], result = tileX);
                        continue;
                    case 26:
                        // Writes the tile row to a var and also leaves it in result.
                        setVar(code[codePos++], result = tileY);
                        continue;
                    case 31:
                        // Passes the next 60 argument bytes, in order, to GameState.storeValue.
                        for (int i = 0; i < 60; i++)
                            GameState.storeValue(i, readCodeByte());
                        continue;
                    case 32:
                        // Copies otherIndex into a var so it can be restored later with extended
                        // command 33.
                        setVar(code[codePos++], otherIndex);
                        continue;
                    case 33:
                        // Selects any object index as the target of var indices 128 and up.
                        otherIndex = (short) getVar(code[codePos++]);
                        continue;
                    case 34:
                        System.out.println(readString());
                        continue;
                    case 35:
                        // Resets GameState's timers.
                        GameState.clearTimers();
                        continue;
                    case 36:
                        // First character code of the font, subtracted in the character width
                        // lookups of extended command 57.
                        TextTable.firstChar = readCodeShort();
                        continue;
                    case 37: {
                        System.out.println("ObjID: " + objectId + "   Break " + readCodeByte());
                        continue;
                    }
                    case 38:
                        // Writes saveData and the selected texts to the record store.
                        saveGame();
                        continue;
                    case 39:
                        // Reads the record store back into saveData and the selected texts.
                        loadGame();
                        continue;
                    case 40: { // get Save
                        // Reads slot n at bytes 2n and 2n + 1, little-endian with a signed high
                        // byte; a stored 300 is bytes 44 and 1.
                        byte varAddr = code[codePos++];
                        int p = readCodeByte() * 2;
                        setVar(varAddr, (saveData[p] & 0xff) + (saveData[p + 1] << 8)); // read 2 bytes
                        continue;
                    }
                    case 41: { // setSave
                        // Keeps only the low 16 bits of the var.
                        int value = getVar(code[codePos++]);
                        int p = readCodeByte() * 2;
                        saveData[p++] = (byte) value; // write 2 bytes
                        saveData[p] = (byte) (value >> 8);
                        continue;
                    }
                    case 42: {
                        byte varAddr = code[codePos++];
                        // Multiplies the var in place; result is unchanged.
                        setVar(varAddr, getVar(varAddr) * readCodeByte());
                        continue;
                    }
                    case 43: {
                        byte varAddr = code[codePos++];
                        int divisor = readCodeByte();
                        // A zero divisor leaves the var unchanged instead of throwing.
                        if (divisor == 0)
                            continue;
                        setVar(varAddr, getVar(varAddr) / divisor);
                        continue;
                    }
                    case 45:
                        // 0 stops any playing track and turns sound off; any other value turns it
                        // on.
                        if (readCodeByte() == 0) {
                            if (CGame.player != null)
                                CGame.player.stop();

                            CGame.soundEnabled = false;
                            continue;
                        }
                        CGame.soundEnabled = true;
                        continue;
                    case 46:
                        // 0 turns vibration off; any other value turns it on.
                        if (readCodeByte() == 0) {
                            CGame.vibrationEnabled = false;
                            continue;
                        }
                        CGame.vibrationEnabled = true;
                        continue;
                    case 47:
                        // Both arguments are read so the code stays aligned, then vibrate is
                        // called.
                        vibrate(readCodeByte(), readCodeShort());
                        continue;
                    case 48:
                        result = 0;
                        // result is 1 when the device supports vibration, else 0.
                        if (CGame.vibrationSupported)
                            result = 1;
                        continue;
                    case 50: {
                        byte varAddr = code[codePos++];
                        byte varAddr2 = code[codePos++];
                        // Tile rows in view with one row of margin on each side. With viewY 40,
                        // height 208 and tileHeight 16, the range is 1 to 17.
                        setVar(varAddr, viewY / tileHeight - 1);
                        setVar(varAddr2, (viewY + viewHeight) / tileHeight + 1);
                        continue;
                    }
                    case 51: {
                        byte varAddr = code[codePos++];
                        byte varAddr2 = code[codePos++];
                        // Tile columns in view with one column of margin on each side.
                        setVar(varAddr, viewX / tileWidth - 1);
                        setVar(varAddr2, (viewX + viewWidth) / tileWidth + 1);
                        continue;
                    }
                    case 53:
                        // Stores the argument in the inherited scriptSetting field.
                        scriptSetting = readCodeByte();
                        continue;
                    case 54:
                        // Text ids in scripts are 2 higher than TextTable indices, matching the
                        // other text commands.
                        textBase = readCodeByte() - 2;
                        textCount = readCodeByte();
                        continue;
                    case 56: {
                        byte varAddr = code[codePos++];
                        // Reads character varIndex of a text, or 0 when out of range. The last
                        // character is excluded because it is the '|' end marker written by
                        // extended commands 57 and 86.
                        int textId = readCodeByte() - 2;
                        int varIndex = readCodeByte();
                        if (TextTable.texts[textId].length() - 1 > varIndex && varIndex >= 0) {
                            setVar(varAddr, TextTable.texts[textId].charAt(varIndex));
                            continue;
                        }
                        setVar(varAddr, 0);
                        continue;
                    }
                    case 57: {
                        // Writes a character into a text and keeps its pixel width in step. A
                        // position past the end pads with spaces and appends the '|' marker; for
                        // example "ab|" with 'x' at 4 becomes "ab  x|". Inside the text the
                        // character is replaced, or deleted when newChar is 0. A 0 past the end
                        // changes nothing.
                        int newChar = readCodeByte();
                        int textId = readCodeByte() - 2;
                        int varIndex = readCodeByte();
                        if (varIndex < 0)
                            continue;

                        StringBuffer textBuf = new StringBuffer(TextTable.texts[textId]);
                        int length = textBuf.length() - 1;
                        if (length == -1)
                            length = 0;
                        if (length <= varIndex) {
                            if (newChar == 0)
                                continue;

                            textBuf.setLength(varIndex + 2);
                            while (length < varIndex) {
                                textBuf.setCharAt(length++, ' ');
                                TextTable.textWidths[textId] += TextTable.charWidths[TextTable.charIndex[' '] - TextTable.firstChar];
                            }
                            textBuf.setCharAt(varIndex, (char) newChar);
                            TextTable.textWidths[textId] += TextTable.charWidths[TextTable.charIndex[newChar] - TextTable.firstChar];
                            textBuf.setCharAt(varIndex + 1, '|');
                        } else {
                            // Inside the text, the width is adjusted only when the text uses the
                            // current font, because the width table belongs to that font.
                            if (TextTable.textFonts[textId] == TextTable.currentFont) {
                                byte newWidth;
                                if (newChar != 0)
                                    newWidth = TextTable.charWidths[TextTable.charIndex[newChar] - TextTable.firstChar];
                                else
                                    newWidth = 0;
                                TextTable.textWidths[textId] += newWidth - TextTable.charWidths[TextTable.charIndex[TextTable.texts[textId].charAt(varIndex)] - TextTable.firstChar];
                            }
                            if (newChar != 0)
                                textBuf.setCharAt(varIndex, (char) newChar);
                            else
                                textBuf.delete(varIndex, varIndex + 1);
                        }
                        TextTable.texts[textId] = textBuf.toString();
                        continue;
                    }
                    case 58:
                        // Recentres the object horizontally in its current tile column; the row is
                        // unchanged.
                        spriteId = -1;
                        tileOffsetX = (short) (runTileW >> 1);
                        worldX = (short) (tileX * runTileW + tileOffsetX);
                        preciseX = (worldX << 7);
                        updateTile();
                        continue;
                    case 63:
                        tileName = readString();
                        // "*" disables the tile set for the next level load.
                        if (tileName.equals("*")) {
                            tilesEnabled = false;
                            continue;
                        }
                        tilesEnabled = true;
                        continue;
                    case 64:
                        spriteName = readString();

                        // no tileset and spriteset
                        if (spriteName.equals("*"))
                        {
                            // "*" disables sprites, so the next level load builds no sprite sheet.
                            spriteImage = null;
                            spritesEnabled = false;
                            continue;
                        }
                        Dialogue.levelChanged = true;
                        spritesEnabled = true;
                        continue;
                    case 65: {
                        // Jumps the camera to a tile, clamped to the map. With 16-pixel tiles and
                        // viewWidth 176, tile column 10 gives viewX (20480 - 11264) >> 7 = 72 if
                        // the clamp does not change it. The camera stops moving and a redraw is
                        // requested.
                        int tx = readCodeByte();
                        int ty = readCodeByte();
                        cameraTargetX = tx * tileWidth << 7;
                        cameraTargetY = ty * tileHeight << 7;
                        clampCamera();
                        cameraX = cameraTargetX;
                        cameraY = cameraTargetY;
                        cameraDeltaX = 0;
                        cameraDeltaY = 0;
                        viewX = cameraX - halfViewWidthPrecise >> 7;
                        viewY = cameraY - halfViewHeightPrecise >> 7;
                        viewReady = true;
                        needsRedraw = true;
                        continue;
                    }
                    case 68: {
                        // Tests this object's bounds against its owner's. On overlap, result is 1
                        // and otherIndex becomes the owner; otherwise result is 0 and otherIndex
                        // -1.
                        int newSprite = readCodeByte();
                        if (newSprite != -1) {
                            setSprite((short) newSprite);
                        }
                        result = 0;
                        this.otherIndex = -1;

                        if (objects[ownerId] != null && !objects[ownerId].dead && objects[ownerId].left <= right && objects[ownerId].right >= left && objects[ownerId].top <= bottom && objects[ownerId].bottom >= top) {
                            result = 1;
                            this.otherIndex = ownerId;
                        }
                        continue;
                    }
                    case 69: { // read a 16-bit word from a table in the code
                        byte varAddr = code[codePos++];
                        int table = readRawShort();
                        // The index byte is always read as a var index here, even without the
                        // indirect bit.
                        indirectArg = true;
                        // Reads a little-endian 16-bit entry, with the high byte signed, from a
                        // table in the code; entry n starts at table + 2n.
                        int offset = readCodeByte() * 2;
                        int p = code[table + offset];
                        if (p < 0)
                            p += 256;
                        setVar(varAddr, p + code[table + offset + 1] * 256);
                        continue;
                    }
                    case 70: { // read a 32-bit int from a table in the code
                        byte varAddr = code[codePos++];
                        int table = readRawShort();
                        indirectArg = true;
                        // Reads a little-endian 32-bit entry; entry n starts at table + 4n.
                        int offset = readCodeByte() * 4;
                        int p = code[table + offset];
                        if (p < 0)
                            p += 256;
                        int value = code[table + offset + 1];
                        if (value < 0)
                            value += 256;
                        p = p + (value << 8);
                        value = code[table + offset + 2];
                        if (value < 0)
                            value += 256;
                        setVar(varAddr, p + (value << 16) + (code[table + offset + 3] << 24));
                        continue;
                    }
                    case 71: { // isAnimRunning
                        // Reads the same first four arguments as drawAnimation (the speed byte is
                        // ignored) and predicts the frame after the next call. 0 means another
                        // animation is running or the frame is about to wrap. Otherwise it is the
                        // current frame index while repeats remain, or the next one. With step 2,
                        // 3 frames, offset 4 and repeatCount 1, 4 + 2 >= 6 gives 0.
                        int id = readCodeByte();
                        int numFrames = readCodeByte();
                        int stepSize = readCodeByte();
                        readCodeByte();
                        if (id != lastSprite) {
                            result = 0;
                            continue;
                        }
                        if (repeatCount > 1) {
                            result = animOffset / stepSize;
                            continue;
                        }
                        if (animOffset + stepSize >= numFrames * stepSize) {
                            result = 0;
                            continue;
                        }
                        result = animOffset / stepSize + 1;
                        continue;
                    }
                    case 72: {
                        byte varAddr = code[codePos++];
                        // ANDs the var with a value and leaves the result in result.
                        result = getVar(varAddr) & readCodeByte();
                        setVar(varAddr, result);
                        continue;
                    }
                    case 73: {
                        byte varAddr = code[codePos++];
                        // ORs the var with a value and leaves the result in result.
                        result = getVar(varAddr) | readCodeByte();
                        setVar(varAddr, result);
                        continue;
                    }
                    case 74: {
                        byte varAddr = code[codePos++];
                        // Shifts the var left in place.
                        setVar(varAddr, getVar(varAddr) << readCodeByte());
                        continue;
                    }
                    case 75: {
                        byte varAddr = code[codePos++];
                        // Unsigned right shift of the var in place.
                        setVar(varAddr, getVar(varAddr) >>> readCodeByte());
                        continue;
                    }
                    case 76:
                        // Changes which object command 68 tests against.
                        ownerId = (short) getVar(code[codePos++]);
                        continue;
                    case 77: {
                        byte varAddr = code[codePos++];
                        // Clears the given bits in the var and leaves the result in result.
                        result = getVar(varAddr) & ~readCodeByte();
                        setVar(varAddr, result);
                        continue;
                    }
                    case 78:
                        // Map file name for the next level load; "*" falls back to the level name.
                        mapName = readString();
                        continue;
                    case 79:
                        // Raises the sort limit for this frame by 0-255 passes.
                        sortPasses += readCodeByte() & 255;
                        continue;
                    case 80:
                        // Fixed culling box in tile units, used while cullRange is -2.
                        minX = (short) (readCodeByte() * tileWidth);
                        maxX = (short) (readCodeByte() * tileWidth);
                        minY = (short) (readCodeByte() * tileHeight);
                        maxY = (short) (readCodeByte() * tileHeight);
                        continue;
                    case 81:
                        // 1 if this object's last draw call was on screen.
                        result = visible;
                        continue;
                    case 82:
                        // let the camera follow this object
                        cameraTargetX = worldX << 7;
                        // Targets a point 32 pixels above the object. In camera mode 1 both
                        // branches move the camera to the target. The view position is recomputed,
                        // with a redraw, only when the jump exceeds the scroll range or the level
                        // just changed.
                        cameraTargetY = worldY - 32 << 7;
                        clampCamera();

                        if (Dialogue.cameraMode == 1) {
                            if (Math.abs(cameraX - cameraTargetX) <= scrollRangeX << 7 && Math.abs(cameraY - cameraTargetY) <= scrollRangeY << 7 && !Dialogue.levelChanged) {
                                cameraX = cameraTargetX;
                                cameraY = cameraTargetY;
                            } else {
                                cameraX = cameraTargetX;
                                cameraY = cameraTargetY;
                                viewX = cameraX - halfViewWidthPrecise >> 7;
                                viewY = cameraY - halfViewHeightPrecise >> 7;
                                needsRedraw = true;
                            }
                        }
                        // Any follow call makes objects visible, even outside camera mode 1.
                        viewReady = true;
                        continue;
                    case 83: {
                        byte varAddr = code[codePos++];
                        // Replaces the var with its absolute value.
                        setVar(varAddr, Math.abs(getVar(varAddr)));
                        continue;
                    }
                    case 85: {
                        int value = readCodeByte();
                        // Writes the graphic tile under the object, as a byte or a short depending
                        // on the map format, and requests a redraw. Positions outside the map are
                        // ignored.
                        int tileIndex = currentTileIndex();
                        if (tileIndex < mapSize && tileIndex >= 0) {
                            if (byteTileMap) {
                                tileBytes[tileIndex] = (byte) value;
                            } else {
                                tileShorts[tileIndex] = (short) value;
                            }
                            needsRedraw = true;
                        }
                        continue;
                    }
                    case 86: { // clText
                        int textId = readCodeByte() - 2;
                        // An empty text is just the '|' end marker, with zero width.
                        TextTable.texts[textId] = "|";
                        TextTable.textWidths[textId] = 0;
                        continue;
                    }
                    case 87: { // copyText
                        int textId = readCodeByte() - 2;
                        int sourceId = readCodeByte() - 2;
                        // The target text receives the same string and width as the source.
                        TextTable.texts[textId] = TextTable.texts[sourceId];
                        TextTable.textWidths[textId] = TextTable.textWidths[sourceId];
                        continue;
                    }
                    case 88: {
                        byte varAddr = code[codePos++];
                        int textId = readCodeByte() - 2;
                        // Converts a text's pixel width into 1/64-tile steps; 48 pixels with tileW
                        // 16 gives 192.
                        setVar(varAddr, pixelsToTileX(TextTable.textWidths[textId] << 7));
                        continue;
                    }
                    case 89:
                        // Places the object from two 1/64-tile values; with tileW 16, 320 gives
                        // worldX 80. Tile coordinates and offsets follow from the grid size.
                        spriteId = -1;
                        preciseX = tilesToPixelsX(readCodeShort());
                        preciseY = tilesToPixelsY(readCodeShort());
                        worldX = (short) (preciseX >> 7);
                        worldY = (short) (preciseY >> 7);

                        tileX = (short) (worldX / runTileW);
                        tileY = (short) (worldY / runTileH);
                        tileOffsetX = (short) (worldX - tileX * runTileW);
                        tileOffsetY = (short) (worldY - tileY * runTileH);
                        updateTile();
                        continue;
                    case 90:
                        spriteDataName = readString();
                        continue;
                    case 91:
                        // Copies GameState.lastValue into both result and a var.
                        result = GameState.lastValue;
                        setVar(code[codePos++], result);
                        continue;
                    case 93: {
                        byte varAddr = code[codePos++];
                        byte varAddr2 = code[codePos++];
                        // Map size in tiles, written to two vars.
                        setVar(varAddr, mapWidth);
                        setVar(varAddr2, mapHeight);
                        continue;
                    }
                    case 94: {
                        // Sets the collision code at a tile coordinate; coordinates outside the
                        // map are ignored.
                        int targetX = readCodeByte();
                        int targetY = readCodeByte();
                        int value = readCodeByte();
                        int tileIndex = targetX + targetY * mapWidth;
                        if (tileIndex < mapSize && tileIndex >= 0)
                            collisionMap[tileIndex] = (byte) value;
                        continue;
                    }
                    case 95:
                        try
                        {
                            // The var index byte is consumed before the other object is read, so
                            // the code stays aligned even when the read fails.
                            setVar(code[codePos++], pixelsToTileX(objects[otherIndex].preciseX));
                        }
                        catch (Exception e)
                        {
                            System.err.println("getotherxprecise: Invalid other!");
                        }
                        continue;
                    case 96:
                        try
                        {
                            setVar(code[codePos++], pixelsToTileY(objects[otherIndex].preciseY));
                        }
                        catch (Exception e)
                        {
                            System.err.println("getotheryprecise: Invalid other!");
                        }
                        continue;
                    case 97:
                        // Index of this object in objects, as passed by updateWorld.
                        setVar(code[codePos++], objectIndex);
                        continue;
                    case 98: { // nearest target object (locals[0] == 7) in a horizontal line of sight
                        // Looks for an object with locals[0] == 7 whose vertical span contains the
                        // probe point. An object covering the point wins at once. Otherwise the
                        // nearest one within spread pixels in direction dir wins, as long as no
                        // tile of code 64 or more lies between the columns. otherIndex gets the
                        // winner or -1.
                        result = -1;
                        int xOffset = tilesToPixelsX(readCodeByte()) >> 7;
                        int yOffset = tilesToPixelsY(readCodeByte()) >> 7;
                        int dir = readCodeByte();
                        int spread = tilesToPixelsX(readCodeByte()) >> 7;
                        int ox = xOffset + worldX;
                        int oy = yOffset + worldY;

                        // A zero spread is raised to 1 pixel.
                        if (spread == 0)
                            spread = 1;

                        // The starting distance lies beyond any coordinate in the search
                        // direction.
                        int nearestX = 32768 * dir;
                        for (int i = 0; i < 100; i++) {
                            if (objects[i] != null && objects[i].locals[0] == 7 && objects[i].bottom > oy && objects[i].top <= oy) {
                                if (objects[i].left <= ox && objects[i].right >= ox) {
                                    result = i;
                                    otherIndex = (short) i;
                                    nearestX = ox;
                                    break;
                                }

                                if (dir > 0) {
                                    if (ox <= objects[i].worldX && nearestX > objects[i].worldX && objects[i].worldX - ox < spread) {
                                        nearestX = objects[i].worldX;
                                        result = i;
                                    }
                                } else if (ox >= objects[i].worldX && nearestX < objects[i].worldX && objects[i].worldX - ox > -spread) {
                                    nearestX = objects[i].worldX;
                                    result = i;
                                }
                            }
                        }
                        if (result > -1) {
                            int sx = ox / runTileW;
                            int y = oy / runTileH;
                            int x2 = nearestX / runTileW;
                            if (x2 < 0 || x2 >= mapWidth) {
                                result = -1;
                                continue;
                            }
                            // Walks tile columns from the probe towards the target on the probe's
                            // row; a target in the same column needs no walk.
                            for (int x = sx; x != x2; x += dir) {
                                if (collisionMap[x + y * mapWidth] >= 64) {
                                    result = -1;
                                    break;
                                }
                            }
                        }
                        otherIndex = (short) result;
                        continue;
                    }
                    case 99: { // line of sight to a target, possibly blocked by another object
                        // Traces a line of sight from the row above this object to the target,
                        // stepping one column at a time. result is targetId if clear, otherId if
                        // the line passes through the other object's tile, and -1 if a tile of
                        // code 64 or more blocks it. Lines steeper than 45 degrees always give -1.
                        int targetId = readCodeByte();
                        int otherId = readCodeByte();
                        int sx = objects[targetId].tileX - tileX;
                        int sy = objects[targetId].tileY - (tileY - 1);
                        short ox = objects[otherId].tileX;
                        int oy = objects[otherId].tileY;

                        // A locals[0] of 0 moves the target's (or the other's) row up by one.
                        if (objects[targetId].locals[0] == 0)
                            sy--;

                        if (objects[otherId].locals[0] == 0)
                            oy--;

                        result = targetId;
                        // A target in the same tile is visible immediately.
                        if (sx == 0 && sy == 0)
                            continue;

                        if (Math.abs(sx) >= Math.abs(sy)) {
                            int cy = tileY - 1;
                            int stepX = sx < 0 ? -1 : 1;
                            // Row slope in 1/128 tiles per column; sx 4 and sy 2 give 64, so the
                            // row changes every second column.
                            int stepY = 128 * sy / Math.abs(sx);
                            int acc = 0;
                            for (int cx = tileX; cx != objects[targetId].tileX; cx += stepX) {
                                int i = cx + cy * mapWidth;
                                if (collisionMap[i] >= 64) {
                                    result = -1;
                                    break;
                                }
                                if (cx == ox && cy == oy) {
                                    result = otherId;
                                    break;
                                }
                                acc += stepY;
                                if (acc >= 128) {
                                    cy++;
                                    acc -= 128;
                                } else if (acc <= -128) {
                                    cy--;
                                    acc += 128;
                                }
                                i = cx + cy * mapWidth;
                                if (collisionMap[i] >= 64) {
                                    result = -1;
                                    break;
                                }
                                if (cx == ox && cy == oy) {
                                    result = otherId;
                                    break;
                                }
                            }
                            continue;
                        }
                        result = -1;
                        continue;
                    }
                    case 100:
                        // Snaps with an explicit keepRow argument; non-zero keeps the row on flat
                        // tiles.
                        adjustPosition(readCodeByte());
                        continue;
                    case 104:
                        // Arguments are x, y and the anchor bits.
                        setPosition(readCodeByte(), readCodeByte(), readCodeByte() & 255);
                        continue;
                    case 105: {
                        byte varAddr = code[codePos++];
                        int divisor = readCodeByte();
                        // A zero divisor leaves the var unchanged.
                        if (divisor == 0)
                            continue;
                        setVar(varAddr, getVar(varAddr) % divisor);
                        continue;
                    }
                    case 135:
                        // Animates without yielding, so other commands can follow in the same
                        // frame.
                        drawAnimation();
                        continue;
                    case 138: { // printText
                        // Prints a text from the code through the text table.
                        textManager.print(readString());
                        continue;
                    }
                    case 139: { // dropSprite
                        // Leaves a copy of a sprite at the current bounds as an effect. The first
                        // free effect slot is used, or a new slot is appended up to 30; when all
                        // 30 are in use nothing is dropped and the depth byte is not read. The
                        // last argument is the depth, stored as depth * 1000.
                        int newSprite = readCodeByte();
                        int slot = -1;
                        setSprite((short) newSprite);
                        for (int i = 0; i < effectCount; i++) {
                            if (effects[i] == null) {
                                slot = i;
                                break;
                            }
                        }
                        if (slot == -1) {
                            if (effectCount >= 30)
                                continue;

                            slot = effectCount;
                            ++effectCount;
                        }

                        effects[slot] = new Effect(left, right, top, bottom, worldX, worldY, spriteId, (short) (readCodeByte() * 1000));
                        // Effect entries sit after the object entries and are stored as ~slot,
                        // which updateWorld decodes.
                        objectOrder[objectCount + slot] = (short) ~slot;
                        continue;
                    }
                    case 145:
                        // Copies the owner's objectId into a var.
                        setVar(code[codePos++], ownerId);
                        continue;
                    case 148: { // imageLoadData
                        // Replaces all image slots with count empty ones.
                        int count = readCodeByte();
                        images = null;
                        System.gc();
                        images = new Image[count];
                        continue;
                    }
                    case 149: // imageDelete
                        // Drops all loaded images.
                        images = null;
                        System.gc();
                        continue;
                    case 150: {
                        // A slot that already holds an image is not loaded again.
                        String path = "/" + readString();
                        if (images[imageSlot] == null)
                            images[imageSlot] = loadImage(path);
                        continue;
                    }
                    case 153:
                        // Draws the selected image centred on the object, which moves the object's
                        // position.
                        drawImage(imageSlot);
                        continue;
                    case 154:
                        // Selects the image slot used by extended commands 150 and 153.
                        imageSlot = readCodeByte();
                        continue;
                    default:
                        // An unknown extended command is only logged, and execution continues with
                        // the next byte.
                        System.out.println("Debug-Info: Command \"0x1f" + Integer.toHexString(currentCommand) + "\"\n");
                        continue;
                    }
                default:
                    // Basic commands with no case (such as 8, 9, 11 and 18) are logged and
                    // execution continues without consuming any argument bytes.
                    System.out.println("Debug-Info: Command \"" + Integer.toHexString(currentCommand) + "\"\n");
                    continue;
                }
            }
        } catch (Exception e) {
            // Any failure, such as an index outside the code, a table or the map, stops the game
            // loop. Returning true also frees this object's slot.
            e.printStackTrace();
            System.err.println("Crashed at " + Integer.toHexString(codePos));
            System.err.println("ObjID: " + objectId + "  - Last Command executed: " + Integer.toHexString(currentCommand));
            CGame.running = false;
            return true;
        }
    }
}
