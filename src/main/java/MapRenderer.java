/*
 * Keeps the current stage's tile grid and camera, draws each frame's map, objects, actors, hero
 * and overlays, and decides how the hero may walk or jump across tiles. loadMap unpacks a map file
 * into the static tiles grid of packed cell ints. Each frame, updateCamera derives the hero's
 * groundLevel, moves the camera, sets tileStartX/Y and offsetX/Y, advances object states in
 * canvas.mapData and runs the trigger checks. render then uses those values to scroll the
 * double-buffered map and layer everything else row by row. Most state is static and shared with
 * GameCanvas and its engine, hero and mapData; enterStage must run before drawing because only it
 * loads the images, and enterMap reloads the grid for each new map.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
    /**
     * World pixel the camera heads for during a scripted scroll. setScrollTarget clamps it, and
     * updateCamera steps toward it 8 px per frame while engine.paused is set.
     */
    public static int targetX = 0;

    public static int targetY = 0;

    /**
     * Frames the scripted scroll waits at its target before updateCamera clears engine.paused
     * again.
     */
    public static byte scrollHoldFrames = 0;

    /**
     * When set, render skips the map, ice path, objects and actors, but still draws the boss and
     * the hero on their rows.
     */
    public static boolean frozen = false;

    /**
     * Current stage, 1 to 3. The per-stage range tables in this class are indexed by stage - 1,
     * while mapData.cells and mapData.actors are indexed by stage itself.
     */
    public static int stage = 0;

    /**
     * Row-major grid, tiles[row][column], filled by loadMap. Beyond the tile and flip fields
     * decoded in drawMapCell, bits 18-21 hold the height nibble and bits 22-25 the flag read by
     * getPlayerTileFlag.
     */
    public static int[][] tiles;

    /**
     * Map number within the stage, counted from 1. enterMap sets it, and visitedMaps and the route
     * tables use it as map - 1.
     */
    public static int mapIndex = 0;

    /**
     * Index into mapData.actors[stage] of the actor being pushed. 100 means none, and nudgeSprite,
     * toggleSelection and resolveMove's sliding all test against that value.
     */
    public static int selectedIndex = 100;

    /**
     * Pixel offset, 0 to 15, of the view inside its top-left tile. Everything placed on the map is
     * shifted left and up by it.
     */
    public static short offsetX = 0, offsetY = 0;

    /**
     * While nonzero, drawScrolledMap repaints the whole 12x14 window and decrements it. Callers
     * set 2, so the full repaint repeats on two successive frames.
     */
    public static int redrawFrames = 0;

    /**
     * Inclusive base-tile ranges, per stage, that end chooseMove's search for a landing tile.
     */
    private static final int[][] blockRanges = { { 53, 59 }, { 41, 47 }, {61, 67}};

    /**
     * stage * 20 + map of the grid now held in tiles, so loadMap can skip rereading the same map.
     */
    int loadedKey;

    /**
     * fadeAmount is the progress of the entry fade drawn at the end of render, 0 when no fade
     * runs; fadeStyle picks one of its five patterns.
     */
    public static int fadeAmount = 0, fadeStyle = 0;

    /**
     * Counter for the timed trigger in updateTriggers. 0 is idle; any start value climbs by one
     * per frame until 8, where hero.setMode(1) is called.
     */
    public int triggerState;

    /**
     * DirectGraphics over offGraphics, used for the flipped and translucent draws into
     * scratchTile.
     */
    DirectGraphics directBuffer;


    /**
     * 16x16 image where a flipped cell's layers are combined before being copied into a map
     * buffer.
     */
    private static Image scratchTile;

    /**
     * Width factor of snow streaks: each streak reaches 2 * starScale px to the right.
     */
    int starScale ;

    /**
     * render paints the hero only while this is true.
     */
    public static boolean drawPlayer = true;

    /**
     * Inclusive base-tile range per stage that isWalkable accepts as floor.
     */
    private static final int[][] floorRanges = { { 1, 12 }, { 1, 16 }, { 1, 7 } };

    /**
     * Graphics of buffers[0] and buffers[1], in the same order.
     */
    static Graphics[] backGraphics ;

    /**
     * Graphics of scratchTile, used for the unflipped layer when the other layer of a cell is
     * flipped.
     */
    Graphics offGraphics;

    /**
     * Two 192x224 back buffers holding the visible map tiles. drawScrolledMap leaves them
     * identical after every change.
     */
    public static Image[] buffers  ;

    /**
     * Sheet of four 4x4 spark frames in a 2x2 grid, used by drawEntity type 16.
     */
    private static Image sparkImage;

    /**
     * Object sheet per stage, indexed stage - 1, used by drawEntity and drawActor.
     */
    public static Image[] sprites ;

    /**
     * Shadow drawn under the falling objects of stage 1 type 2 and stage 3 type 4.
     */
    private static Image shadowImage ;

    /**
     * Image for type 17 cells, loaded once by loadAssets.
     */
    public static Image effectImage ;

    /**
     * Tile sheet per stage, ten 16 px tiles per row, indexed stage - 1.
     */
    public static Image[] tileImages ;

    /**
     * World pixel shown at screen point (88, 104), the middle of the 176x208 view. updateCamera
     * moves it and derives tileStartX/Y and offsetX/Y from it.
     */
    public int cameraX = 0, cameraY = 0;

    /**
     * Set by enterMap for the length of its call. render and updateCamera return early while it is
     * set.
     */
    public static boolean transitioning ;

    /**
     * Inclusive overlay-tile ranges per stage that isHazard reports.
     */
    private static final int[][] hazardRanges = {{84,86},{76,76},{92,92}};

    /**
     * Set by loadAssets for the length of its loading work.
     */
    private boolean loading ;

    /**
     * Overlay tile ids per stage that make a cell unwalkable, whatever its base tile.
     */
    private static final int[][] skipTiles = { { 87, 88, 89 }, {48,49,50,51,52,53,54,55,56,57,58,68,69,70,71,72,73,74,75}, {71,72,73,74,75,76,77,78,79,80,81,82,83,84,85, 93,94,95} };

    /**
     * When set, the next unpaused updateCamera jumps the camera straight to the hero and clears
     * the flag.
     */
    public boolean recenter;

    /**
     * Camera speed in px per frame, -4 to 4 per axis, changed by one per frame while following the
     * hero.
     */
    public int cameraVelX = 0, cameraVelY = 0;

    /**
     * Owner canvas, the route to hero, engine, mapData, tick and repainting.
     */
    private GameCanvas canvas;

    /**
     * Frame of the action icon. 1 and 2 select a frame; 0 places the sheet at x 40, just right of
     * the 20..40 clip, so nothing shows.
     */
    public int actionFrame;

    /**
     * Object types per stage that block movement in isObstructed while their state is nonzero.
     */
    private static final int[][] blockingIds = { { 1, 5, 6, 7, 10, 11, 12 }, { 1, 2, 3, 4, 6, 9, 10, 11, 12 }, { 3, 6, 11, 12 } };

    /**
     * Tile origin the back buffers currently hold. drawScrolledMap compares it with tileStartX/Y
     * to find which edge needs repainting.
     */
    private static int lastTileX = 0, lastTileY = 0;

    /**
     * Hero position minus camera position, in px, recomputed by updateCamera on each frame it runs
     * past the transition check.
     */
    public int scrollX = 0, scrollY = 0;

    private static Image objectImage;

    /**
     * Source of the snow streaks and flashes.
     */
    Random random;

    /**
     * Frame counter for the message drawn from string 67. render blinks the text and clears the
     * counter once it reaches 20.
     */
    public static int messageTimer = 0;

    /**
     * Enables drawRoutes on the main screen.
     */
    public static boolean hintOn;

    /**
     * Enables drawSnow, which render calls only on stage 1, map 8.
     */
    public static boolean snowing;

    /**
     * Map tile shown at the top-left of the 12x14 window, equal to (cameraX + 8) / 16 - 6 and
     * (cameraY + 8) / 16 - 7.
     */
    public static short tileStartX, tileStartY;

    /**
     * Inclusive range of base tile values per stage that isLedgeTile accepts.
     */
    private static final int[][] ledgeRanges = { {13,52}, {17, 40, }, {8,60} };

    // Scratch tile for flipped cells and the two scrolling map buffers.
    static {
        scratchTile = Image.createImage(16, 16);
        // 12 by 14 tiles is one column and one row more than the 176x208 view, so a partly
        // scrolled edge tile is always covered.
        buffers = new Image[]{Image.createImage(192, 224), Image.createImage(192, 224)};
        backGraphics = new Graphics[]{buffers[0].getGraphics(), buffers[1].getGraphics()};
    }

    /**
     * offGraphics draws into the shared static scratchTile and directBuffer wraps it, so all flipped
     * cell drawing lands in that one 16x16 image.
     */
    public MapRenderer(GameCanvas canvas) {

		this.loading = false;
        this.offGraphics = scratchTile.getGraphics();

        this.directBuffer = DirectUtils.getDirectGraphics(this.offGraphics);

        this.actionFrame = 0;

        // 0 never equals stage * 20 + map for a stage of 1 or more, so the first loadMap always
        // reads the file.
        this.loadedKey = 0;

        this.starScale = 1;

        this.random = new Random();

        this.canvas = canvas;
    }

    /**
     * Moves the selected actor by one pixel. Directions 0 and 1 change its y offset (field 4) by
     * -1 and +1, and 2 and 3 its x offset (field 3). Actor records are {map, column, row, x
     * offset, y offset, kind}. Nothing happens while selectedIndex is 100.
     */
    public final void nudgeSprite(int direction) {

        if (selectedIndex != 100) {
            switch (direction) {
                case 0:
                    this.canvas.mapData.actors[stage][selectedIndex][4]--;
                    break;

                case 1:
                    this.canvas.mapData.actors[stage][selectedIndex][4]++;
                    break;

                case 2:
                    this.canvas.mapData.actors[stage][selectedIndex][3]--;
                    break;

                case 3:
                    this.canvas.mapData.actors[stage][selectedIndex][3]++;
                    break;
            }

            // Offsets past 16 or below 0 are folded into the tile fields. Example: a y offset of
            // 16 nudged down becomes 17, then 1, with the row one higher; exactly 16 is left as it
            // is.
            if (this.canvas.mapData.actors[stage][selectedIndex][4] > 16) {
                this.canvas.mapData.actors[stage][selectedIndex][4] -= 16;
                this.canvas.mapData.actors[stage][selectedIndex][2]++;
            }

            if (this.canvas.mapData.actors[stage][selectedIndex][4] < 0) {
                this.canvas.mapData.actors[stage][selectedIndex][4] += 16;
                this.canvas.mapData.actors[stage][selectedIndex][2]--;
            }

            if (this.canvas.mapData.actors[stage][selectedIndex][3] > 16) {
                this.canvas.mapData.actors[stage][selectedIndex][3] -= 16;
                this.canvas.mapData.actors[stage][selectedIndex][1]++;
            }

            if (this.canvas.mapData.actors[stage][selectedIndex][3] < 0) {
                this.canvas.mapData.actors[stage][selectedIndex][3] += 16;
                this.canvas.mapData.actors[stage][selectedIndex][1]--;
            }

        }

    }

    /**
     * Pixel-level test. Anything outside the map, or within 4 px of its bottom edge, counts as
     * blocked. A walkable tile still blocks when its nibble differs from the hero's groundLevel,
     * when its overlay is in skipTiles, or when an object or actor covers it.
     */
    private boolean isBlocked(int x, int y) {

        if (x >= 0 && x < tiles[0].length * 16 && y >= 0 && y + 4 <= tiles.length * 16) {
            if (isWalkable(tiles[y / 16][x / 16])) {
               // A walkable tile at a different height nibble from the hero's groundLevel still
               // blocks ordinary walking.
               if (getTileNibble(x / 16,y / 16) != this.canvas.hero.groundLevel) {
                   return true;
               } else {
                    for (int idx = 0; idx < skipTiles[stage-1].length; idx++) {
                        if ((tiles[y / 16][x / 16] >> 9 & 127) == skipTiles[stage-1][idx]) {
                            return true;
                        }
                    }
                    if (isObstructed(x,y)) {
                        return true;
                    }
                    return false;
                }
            }

            return true;
        }

        return true;
    }

    /**
     * Keeps the map window at tileStartX/Y in two buffers and copies it to the screen shifted by
     * offsetX/Y. A full repaint runs while redrawFrames is nonzero. Otherwise, when the window
     * moved by a tile, the buffer for this tick is rebuilt from the other one shifted 16 px, only
     * the newly exposed column or row is drawn, and the result is copied back so both buffers
     * match.
     */
    private void drawScrolledMap(Graphics graphics) {

        // frameA is the buffer written on this frame and frameB the other; they swap roles every
        // tick.
        int frameA = this.canvas.tick % 2;

        int frameB = (this.canvas.tick + 1) % 2;

        // Each incremental path draws a single new column or row, so it assumes tileStartX and
        // tileStartY change by at most one tile between frames. A larger jump needs redrawFrames
        // set.
        if (redrawFrames != 0) {
            redrawFrames--;

            // Recording the origin here stops the incremental path from redrawing an edge on the
            // next frame.
            lastTileX = tileStartX;

            lastTileY = tileStartY;

            backGraphics[frameA].setColor(0);
            backGraphics[frameA].setClip(0, 0, 192, 224);
            backGraphics[frameA].fillRect(0, 0, 192, 224);

            // Cells outside the map are skipped and stay black from the fill.
            for (int row = tileStartY; row < tileStartY + 14; row++) {
                for (int col = tileStartX; col < tileStartX + 12; col++) {
                    if (col >= 0 && row >= 0 && col < tiles[0].length && row < tiles.length) {
                        drawMapCell(col - tileStartX, row - tileStartY, col, row, tiles[row][col], backGraphics[frameA],
                                stage);
                    }

                }
            }

            backGraphics[frameB].setClip(0, 0, 192, 224);
            backGraphics[frameB].drawImage(buffers[frameA], 0, 0, 20);
        } else {

            // Window moved one tile left: the old content shifts right by 16 px, and column 0 is
            // drawn fresh. The clip starting at x 16 leaves that column black for the new tiles.
            if (lastTileX > tileStartX) {

                backGraphics[frameA].setColor(0);
                backGraphics[frameA].setClip(0, 0, 192, 224);
                backGraphics[frameA].fillRect(0, 0, 192, 224);
                backGraphics[frameA].setClip(16, 0, 192, 224);
                backGraphics[frameA].drawImage(buffers[frameB], 16, 0, 20);

                // Rows still use lastTileY because the vertical move is handled afterwards,
                // against the buffer just built.
                for (int row = lastTileY; row < lastTileY + 14; row++) {
                    if (tileStartX >= 0 && row >= 0 && tileStartX < tiles[0].length && row < tiles.length)
                        drawMapCell(0, row - lastTileY, tileStartX, row, tiles[row][tileStartX], backGraphics[frameA],
                                stage);
                }

                backGraphics[frameB].setClip(0, 0, 192, 224);
                backGraphics[frameB].drawImage(buffers[frameA], 0, 0, 20);
                // Updated before the vertical pass, which draws its new row across the lastTileX
                // columns.
                lastTileX = tileStartX;

            } else if (lastTileX < tileStartX) {
                // Window moved one tile right: the content shifts left by 16 px inside a clip of x
                // 0 to 176, and column 11 is drawn fresh.
                backGraphics[frameA].setColor(0);
                backGraphics[frameA].setClip(0, 0, 192, 224);
                backGraphics[frameA].fillRect(0, 0, 192, 224);
                backGraphics[frameA].setClip(0, 0, 176, 224);
                backGraphics[frameA].drawImage(buffers[frameB], -16, 0, 20);

                for (int row = lastTileY; row < lastTileY + 14; row++) {
                    if (tileStartX + 11 >= 0 && row >= 0 && tileStartX + 11 < tiles[0].length
                            && row < tiles.length)
                        drawMapCell(11, row - lastTileY, 11 + tileStartX, row,
                                tiles[row][tileStartX + 11], backGraphics[frameA], stage);
                }

                backGraphics[frameB].setClip(0, 0, 192, 224);
                backGraphics[frameB].drawImage(buffers[frameA], 0, 0, 20);
                lastTileX = tileStartX;
            }

            // Window moved one tile up: the content shifts down by 16 px, and row 0 is drawn
            // fresh.
            if (lastTileY > tileStartY) {

                backGraphics[frameA].setColor(0);
                backGraphics[frameA].setClip(0, 0, 192, 224);
                backGraphics[frameA].fillRect(0, 0, 192, 224);
                backGraphics[frameA].setClip(0, 16, 192, 224);
                backGraphics[frameA].drawImage(buffers[frameB], 0, 16, 20);

                for (int col = lastTileX; col < lastTileX + 12; col++) {
                    if (col >= 0 && tileStartY >= 0 && col < tiles[0].length && tileStartY < tiles.length)
                        drawMapCell(col - lastTileX, 0, col, tileStartY, tiles[tileStartY][col],
                                backGraphics[frameA], stage);
                }

                backGraphics[frameB].setClip(0, 0, 192, 224);
                backGraphics[frameB].drawImage(buffers[frameA], 0, 0, 20);

                lastTileY = tileStartY;

            } else if (lastTileY < tileStartY) {
                // Window moved one tile down: the content shifts up by 16 px. The clip spans y -16
                // to 208, leaving row 13 (y 208 to 224) black for the new row.
                backGraphics[frameA].setColor(0);
                backGraphics[frameA].setClip(0, 0, 192, 224);
                backGraphics[frameA].fillRect(0, 0, 192, 224);
                backGraphics[frameA].setClip(0, -16, 192, 224);
                backGraphics[frameA].drawImage(buffers[frameB], 0, -16, 20);

                for (int col = lastTileX; col < lastTileX + 12; col++) {
                    if (col >= 0 && tileStartY + 13 >= 0 && col < tiles[0].length && tileStartY + 13 < tiles.length)
                        drawMapCell(col - lastTileX, 13, col, 13 + tileStartY, tiles[tileStartY + 13][col], backGraphics[frameA], stage);
                }

                backGraphics[frameB].setClip(0, 0, 192, 224);
                backGraphics[frameB].drawImage(buffers[frameA], 0, 0, 20);
                lastTileY = tileStartY;
            }

        }

        // buffers[0] is enough because both buffers hold the same image after any change. Drawing
        // at -offsetX, -offsetY lines the tile grid up with the camera.
        if (buffers[0] != null)
            graphics.drawImage(buffers[0], -offsetX, -offsetY, 20);

    }

    /**
     * Draws in green the segments of each route already entered (visitedMaps), offset by (112, 148),
     * plus a blinking red 3 px cross on the current map's point. MapData is indexed by stage - 1
     * and sceneId - 1.
     */
    private void drawRoutes(Graphics graphics) {
 graphics.setColor(0xff00);

        graphics.setClip(0, 0, 176, 208);

        // One entry per map. A map's segments appear only after enterMap has marked it visited,
        // because visitedMaps uses the same map - 1 index.
        for (int line = 0; line < MapData.routeLines[stage-1].length; line++) {
            if (this.canvas.mapData.visitedMaps[stage-1][line]) {
                for (int seg = 0; seg < MapData.routeLines[stage-1][line].length; seg++) {
                    // Each segment is {x1, y1, x2, y2}, drawn relative to (112, 148).
                    graphics.drawLine(112 + MapData.routeLines[stage-1][line][seg][0],148 + MapData.routeLines[stage-1][line][seg][1],112 + MapData.routeLines[stage-1][line][seg][2],148 + MapData.routeLines[stage-1][line][seg][3]);
                }
            }
        }

        // The cross shows on ticks where tick / 5 is even, five ticks on and five off. Its centre
        // is (113, 149) plus the point, one pixel right of and below the route origin.
        if (this.canvas.tick / 5 % 2 == 0) {
            graphics.setColor(0xff0000);
            graphics.drawLine(112 + MapData.routePoints[stage - 1][this.canvas.engine.sceneId-1][0], 149 + MapData.routePoints[stage - 1][this.canvas.engine.sceneId-1][1], 114 + MapData.routePoints[stage - 1][this.canvas.engine.sceneId-1][0], 149 + MapData.routePoints[stage - 1][this.canvas.engine.sceneId-1][1]);
            graphics.drawLine(113 + MapData.routePoints[stage - 1][this.canvas.engine.sceneId-1][0], 148 + MapData.routePoints[stage - 1][this.canvas.engine.sceneId-1][1], 113 + MapData.routePoints[stage - 1][this.canvas.engine.sceneId-1][0], 150 + MapData.routePoints[stage - 1][this.canvas.engine.sceneId-1][1]);

        }

    }

    /**
     * Draws an actor as a 16x48 block whose bottom 16 px sit at (x, y); the clip starts 32 px
     * above y. Stages 1 and 3 use one fixed frame. Stage 2 picks by kind: kind 1 a 16x48 frame,
     * kind 2 a 16x32 frame starting at y - 14, and any other kind draws nothing. The bounds reject
     * positions fully off the 176 px wide view, with the vertical limit allowing for the part
     * drawn above y.
     */
    private void drawActor(int x, int y, int kind, Graphics graphics) {
       switch (stage) {
            case 1:
                if (x > -16 && x < 176 && y > -16 && y < 240) {
                    graphics.setClip(x, y - 32, 16, 48);
                    graphics.drawImage(sprites[stage-1], x - 64, y - 64, 20);
                }
                break;
        case 3:
                if (x > -16 && x < 176 && y > -16 && y < 240) {
                    graphics.setClip(x, y - 32, 16, 48);
                    graphics.drawImage(sprites[stage-1], x - 32, y - 32, 20);
                }
                break;
                case 2:
                    switch (kind) {
                        case 1:
                            if (x > -16 && x < 176 && y > -16 && y < 240) {
                                graphics.setClip(x, y - 32, 16, 48);
                                graphics.drawImage(sprites[stage-1], x - 48, y - 64, 20);
                            }
                            break;
                        case 2:
                            if (x > -16 && x < 176 && y > -16 && y < 224) {
                                graphics.setClip(x, y - 14, 16, 32);
                                graphics.drawImage(sprites[stage-1], x - 48, y - 14, 20);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
        }

    }

    /**
     * Blinks 5 ticks on, 5 off. Frames are 20 px apart: actionFrame 1 shows the first frame, 2 the
     * second.
     */
    private void drawActionIcon(Graphics graphics) {
       if (canvas.tick / 5 % 2 == 0) {
           graphics.setClip(20,170,20,22);
           graphics.drawImage(GameCanvas.actionImage, 20 - ((actionFrame - 1) * 20), 170, 20);
       }
    }

    /**
     * Draws one mapData.cells object at screen (x, y), the top-left of its tile, picking a frame
     * from state and canvas.tick. Each frame is drawn by clipping to the object's screen box and
     * placing the stage sheet so the wanted 16 px frame lands inside it; for example, x - 64 shows
     * the sheet's fifth column. Types 1 to 10 mean different things per stage.
     */
    public final void drawEntity(int x, int y, int layer, int type, int state, int index, Graphics graphics) {

        switch (stage) {
            default:
                break;

       case 1:
               switch (type) {
             case 1:
                // Drawn only in state 1. The 32x80 box reaches 64 px above the tile, hence the
                // looser y bound of 276.
                if (x > -32 && x < 176 && y > -16 && y < 276 && state == 1) {
                    graphics.setClip(x, y - 64, 32, 80);
                    graphics.drawImage(sprites[stage-1], x, y - 64, 20);
                }
                break;
             case 2:
                // These states follow updateCamera's counter. In states 2-9 the object hangs 96 px
                // above and flickers every other tick. In states 10-17 it drops 8 px per state,
                // from y - 88 in state 10 to y - 32 in state 17. From 18 on it flickers on its own
                // tile.
                if (state > 1 && state < 10) {
                    graphics.setClip(x - 16, y - 8, 32, 16);
                    graphics.drawImage(shadowImage, x - 16, y - 8, 20);
                    if (canvas.tick % 2 == 0) {
                        graphics.setClip(x - 16, y - 96, 32, 32);
                        graphics.drawImage(sprites[stage-1], x - 48, y - 96, 20);
                    }
                } else if (state >= 10 && state < 18) {
                    graphics.setClip(x - 16, y - 8, 32, 16);
                    graphics.drawImage(shadowImage, x - 16, y - 8, 20);
                    graphics.setClip(x - 16, y - 96 + (state - 9) * 8, 32, 32);
                    graphics.drawImage(sprites[stage-1], x - 48, y - 96 + (state - 9) * 8, 20);
                } else if (state >= 18 && canvas.tick % 2 == 0) {
                    graphics.setClip(x - 16, y - 16, 32, 32);
                    graphics.drawImage(sprites[stage-1], x - 48, y - 16, 20);
                }
                break;
             case 3:
                if (x > -16 && x < 176 && y > -16 && y < 208) {
                    graphics.setClip(x, y, 16, 16);
                    // State 2 shows sheet row 0, and states 0 and 1 show row 1. Any other state
                    // draws nothing.
                    if (state == 2)
                        graphics.drawImage(sprites[stage-1], x - 64, y, 20);
                    else if (state == 1 || state == 0)
                        graphics.drawImage(sprites[stage-1], x - 64, y - 16, 20);
                }
                break;
             // FLIP_HORIZONTAL mirrors the same frame instead of using another one.
             case 4:
                if (x > -16 && x < 176 && y > -16 && y < 208) {
                    graphics.setClip(x, y - 16, 16, 16);
                    // State 1 shows the frame unchanged; every other state shows it mirrored.
                    if (state == 1)
                        graphics.drawImage(sprites[stage-1], x - 32, y - 48, 20);
                    else
                        DirectUtils.getDirectGraphics(graphics).drawImage(sprites[stage - 1], x - 32, y - 48, 20, DirectGraphics.FLIP_HORIZONTAL);
                }
                break;
             case 5:
                if (x > -16 && x < 176 && y > -16 && y < 208) {
                    graphics.setClip(x, y, 16, 16);
                    // Cycles sheet rows 2, 3 and 4 every 3 ticks, since tick / 3 % 3 adds 0, 16 or
                    // 32 to the 32 px lift.
                    graphics.drawImage(sprites[stage-1], x - 48, y - 32 - canvas.tick / 3 % 3 * 16, 20);
                }
                break;
             case 6:
                if (x > -16 && x < 176 && y > -16 && y < 240) {
                    graphics.setClip(x, y - 32, 16, 48);
                    // State 1 shows sheet column 4; state 2 draws the sheet mirrored at x; other
                    // states draw nothing.
                    if (state == 1)
                        graphics.drawImage(sprites[stage-1], x - 64, y - 64, 20);
                    else if (state == 2)
                        DirectUtils.getDirectGraphics(graphics).drawImage(sprites[stage - 1], x, y - 64, 20, DirectGraphics.FLIP_HORIZONTAL);
                }
                break;
             case 7:
                if (x > -16 && x < 176 && y > -16 && y < 224) {
                    graphics.setClip(x, y - 16, 16, 32);
                    graphics.drawImage(sprites[stage-1], x - 32, y - 64, 20);
                }
                break;
             case 8:
                if (x > -16 && x < 176 && y > -16 && y < 208) {
                    graphics.setClip(x, y, 16, 16);
                    // State 0 shows sheet column 1, and any other state column 0.
                    if (state == 0)
                        graphics.drawImage(sprites[stage-1], x - 16, y - 80, 20);
                    else
                        graphics.drawImage(sprites[stage-1], x, y - 80, 20);
                }
                break;
             case 9:
                if (x > -16 && x < 176 && y > -16 && y < 208) {
                    graphics.setClip(x, y, 16, 16);
                    // State 0 shows sheet column 2, and any other state column 3.
                    if (state == 0)
                        graphics.drawImage(sprites[stage-1], x - 32, y - 80, 20);
                    else
                        graphics.drawImage(sprites[stage-1], x - 48, y - 80, 20);
                }
                break;
             case 10:
                // A 32x48 object built from four clipped pieces: two 16x16 squares on top and two
                // 32x16 strips below, each taken from its own area of the sheet.
                if (x > -32 && x < 176 && y > -16 && y < 240 && state == 1) {
                    graphics.setClip(x, y - 32, 16, 16);
                    graphics.drawImage(sprites[stage-1], x - 64, y - 112, 20);
                    graphics.setClip(x + 16, y - 32, 16, 16);
                    graphics.drawImage(sprites[stage-1], x + 16, y - 128, 20);
                    graphics.setClip(x, y - 16, 32, 16);
                    graphics.drawImage(sprites[stage-1], x - 16, y - 112, 20);
                    graphics.setClip(x, y, 32, 16);
                    graphics.drawImage(sprites[stage-1], x - 48, y - 96, 20);
                }
                break;
            }
            break;

       case 2:
               switch (type) {
             case 6:
                if (x > -16 && x < 176 && y > -16 && y < 256) {
                    graphics.setClip(x, y - 32, 16, 48);
                    graphics.drawImage(sprites[stage-1], x - 48, y - 64, 20);
                }
                break;
            case 8:
                if (x > -16 && x < 176 && y > -16 && y < 208) {
                    graphics.setClip(x, y, 16, 16);
                    // State 0 shows sheet column 1, and any other state column 0.
                    if (state == 0) {
                        graphics.drawImage(sprites[stage-1], x - 16, y - 64, 20);
                    } else {
                        graphics.drawImage(sprites[stage-1], x, y - 64, 20);
                    }
                }
                break;
            case 9:
                if (x > -16 && x < 176 && y > -16 && y < 208) {
                    graphics.setClip(x, y, 16, 16);
                    // Two frames alternate every two ticks, whatever the state.
                    if (canvas.tick % 4 < 2) {
                        graphics.drawImage(sprites[stage-1], x, y - 80, 20);
                    } else
                        graphics.drawImage(sprites[stage-1], x - 16, y - 80,20);
                }
                break;
            case 10:
                if (x > -16 && x < 176 && y > -16 && y < 208) {
                    graphics.setClip(x, y, 16, 16);
                    if (canvas.tick % 4 < 2) {
                        graphics.drawImage(sprites[stage-1], x - 32, y - 80, 20);
                    } else
                        graphics.drawImage(sprites[stage-1], x - 48, y - 80, 20);
                }
                break;
             case 3:
                 // States 0 and 2 draw nothing. Otherwise the 32 px wide shape is a left half plus
                 // the same half mirrored on the right.
                 if (state != 0 && state != 2) {
                     graphics.setClip(x + 16, y - 32, 16, 64);

                     DirectUtils.getDirectGraphics(graphics).drawImage(sprites[stage - 1], x, y - 48, 20, DirectGraphics.FLIP_HORIZONTAL);

                     graphics.setClip(x, y - 32, 16, 64);


                     graphics.drawImage(sprites[stage - 1], x - 32, y - 48, 20);

                     // Repeats the 16 px segment upward to the top of the view, (y - 48) / 16 + 2
                     // pieces. Example: y 80 gives 4 pieces, at y 32, 16, 0 and -16.
                     if (y >= 24) {

                         for (int idx = 0; idx < (y - 48) / 16 + 2; idx++) {
                             graphics.setClip(x, y - 48 - idx * 16, 16, 16);
                             graphics.drawImage(sprites[stage-1], x - 32, y - 48 - idx * 16, 20);
                             graphics.setClip(x + 16, y - 48 - idx * 16, 16, 16);
                             DirectUtils.getDirectGraphics(graphics).drawImage(sprites[stage - 1], x, y - 48 - idx * 16, 20, DirectGraphics.FLIP_HORIZONTAL);
                         }

                     }

                 }
                 break;
                 case 4:
                     if (x > -16 && x < 176 && y > -16 && y < 230) {
                         graphics.setClip(x,y - 8,16,32);
                         graphics.drawImage(sprites[stage-1],x - 48,y - 8, 20);
                     }
                     break;
                     case 5:
                         if (x > -16 && x < 176 && y > -16 && y < 208) {
                             graphics.setClip(x,y,16,16);

                             // State 0 shows sheet column 0 and state 1 column 1; other states
                             // draw nothing.
                             if (state == 0)
                                 graphics.drawImage(sprites[stage-1],x,y - 32, 20);
                             else if (state == 1)
                                 graphics.drawImage(sprites[stage-1],x - 16,y - 32, 20);
                         }
                         break;
                case 7:
                    if (x > -16 && x < 176 && y > -16 && y < 208) {
                        graphics.setClip(x,y,16,16);
                        if (state == 2)
                            graphics.drawImage(sprites[stage-1],x,y - 48, 20);
                        else if (state == 1 || state == 0)
                            graphics.drawImage(sprites[stage-1],x - 16,y - 48, 20);
                    }
                    break;
                case 1:
                    if (x > -16 && x < 176 && y > -16 && y < 224) {
                        graphics.setClip(x,y - 16,16,32);
                        graphics.drawImage(sprites[stage-1],x,y - 16, 20);
                    }
                    break;
                case 2:
                    if (x > -16 && x < 176 && y > -16 && y < 224) {
                        graphics.setClip(x,y - 16,16,32);
                        graphics.drawImage(sprites[stage-1],x - 16,y - 16, 20);
                    }
                    break;
            }
            break;
         case 3:
                switch (type) {
                    case 1:
                        // Drawn only in state 1, as a 32x16 piece.
                        if (x > -32 && x < 176 && y > -16 && y < 208 && state == 1) {
                            graphics.setClip(x,y,32,16);
                            graphics.drawImage(sprites[stage-1],x - 48,y - 64, 20);
                        }
                        break;
                    case 3:
                        if (x > -16 && x < 176 && y > -16 && y < 208) {
                            graphics.setClip(x,y,16,16);
                           if (canvas.tick % 4 < 2)
                            graphics.drawImage(sprites[stage-1],x,y, 20);
                           else
                            graphics.drawImage(sprites[stage-1],x - 16,y, 20);
                        }
                        break;
                    case 2:
                        if (x > -16 && x < 176 && y > -16 && y < 208) {
                            graphics.setClip(x,y,16,16);
                            if (state == 0)
                                graphics.drawImage(sprites[stage-1],x - 64,y - 16, 20);
                            else
                                graphics.drawImage(sprites[stage-1],x - 64,y, 20);
                        }
                        break;
                    case 5:
                        if (x > -16 && x < 176 && y > -16 && y < 208) {
                            graphics.setClip(x,y,16,16);
                            if (state == 0)
                                graphics.drawImage(sprites[stage-1],x - 32,y - 48, 20);
                            else if (state == 1)
                                graphics.drawImage(sprites[stage-1],x - 32,y - 64, 20);
                        }
                        break;
                    case 8:
                        // No visibility test here; the clip alone limits the 32x32 draw.
                        graphics.setClip(x,y - 32,32,32);
                        graphics.drawImage(sprites[stage-1],x - 48,y - 64, 20);
                        break;
                    case 7:
                        if (x > -16 && x < 176 && y > -16 && y < 208) {
                            graphics.setClip(x,y,16,16);
                            if (state == 2)
                                graphics.drawImage(sprites[stage-1],x - 48,y, 20);
                            else if (state == 1 || state == 0)
                                graphics.drawImage(sprites[stage-1],x - 48,y - 16, 20);
                        }
                        break;
                    case 4:
                        // Same state cycle as stage 1 type 2, plus a chain of 16 px segments from
                        // the top of the view down to the object. Example: y 160 in states 2-9
                        // draws (160 - 96) / 16 + 1 = 5 segments, at y -16 to 48, above the object
                        // at y 64.
                        if (state > 1 && state < 10) {
                            graphics.setClip(x - 16, y - 8, 32, 16);
                            graphics.drawImage(shadowImage, x - 16, y - 8, 20);
                            if (canvas.tick % 2 == 0) {
                                for (int idx = 0; idx < (y - 96) / 16 + 1; idx++) {
                                    graphics.setClip(x - 16, idx * 16 - 16, 32, 16);
                                    graphics.drawImage(sprites[stage-1], x - 16, idx * 16 - 32, 20);
                                }

                                graphics.setClip(x - 16, y - 96, 32, 32);
                                graphics.drawImage(sprites[stage-1], x - 16, y - 144, 20);

                            }
                        } else if (state >= 10 && state < 18) {

                            // The chain lengthens with the drop: (y - 96 + (state - 9) * 8) / 16 +
                            // 1 segments.
                            for (int idx = 0; idx < (y - 96 + (state - 9) * 8) / 16 + 1; idx++) {
                                graphics.setClip(x - 16, idx * 16 - 16, 32, 16);
                                graphics.drawImage(sprites[stage-1], x - 16, idx * 16 - 32, 20);
                            }

                            graphics.setClip(x - 16, y - 8, 32, 16);
                            graphics.drawImage(shadowImage, x - 16, y - 8, 20);

                            graphics.setClip(x - 16, y - 96 + (state - 9) * 8, 32, 32);
                            graphics.drawImage(sprites[stage-1], x - 16, y - 144 + (state - 9) * 8, 20);
                        } else if (state >= 18 && canvas.tick % 2 == 0) {
                            // Once landed, y / 16 segments reach down toward the tile.
                            for (int idx = 0; idx < y / 16; idx++) {
                                graphics.setClip(x - 16, idx * 16 - 16, 32, 16);
                                graphics.drawImage(sprites[stage-1], x - 16, idx * 16 - 32, 20);
                            }
                            graphics.setClip(x - 16, y - 16, 32, 32);
                            graphics.drawImage(sprites[stage-1], x - 16, y - 64, 20);
                        }
                        break;
                    case 6:
                        if (x > -16 && x < 176 && y > -16 && y < 240) {
                            graphics.setClip(x,y - 32,16,48);
                            graphics.drawImage(sprites[stage-1],x - 32,y - 32, 20);
                        }
                        break;
                }
         break;
        }

      // Types 11 to 17 use the shared objectImage, sparkImage and effectImage, and are handled
      // here for every stage.
      switch (type) {

          case 11:
              if (x > -16 && x < 176 && y > -16 && y < 224) {
                  graphics.setClip(x,y - 16,16,32);
                  graphics.drawImage(objectImage,x - 16,y - 32,20);
              }
              break;
              case 12:
                  if (x > -16 && x < 176 && y > -16 && y < 240) {
                      graphics.setClip(x,y - 32,16,48);
                      graphics.drawImage(objectImage,x,y - 32,20);
                  }
                  break;
                  case 13:
                      if (x > -16 && x < 176 && y > -16 && y < 208) {
                          // State 0 and states over 5 show the sheet's fifth column. States 1 to 5
                          // step through columns 0 to 4 (x - 16 * state + 16), with a box 32 px
                          // tall for states 1 and 2 and 48 px tall for states 3 to 5.
                          if (state == 0) {
                              graphics.setClip(x, y, 16, 16);
                              graphics.drawImage(objectImage, x - 16 * 4, y - 16 * 4, 20);
                          } else if (state >= 1 && state <= 5) {
                              if (state - 1 <= 1) {
                                  graphics.setClip(x, y - 16, 16, 32);

                              } else
                                  graphics.setClip(x, y - 32, 16, 48);

                              graphics.drawImage(objectImage, x - 16 * state + 16, y - 16 * 4, 20);
                          } else if (state > 5) {
                              graphics.setClip(x,y,16,16);
                              graphics.drawImage(objectImage,x - 16 * 4, y - 16 * 4,20);
                          }
                      }
                  break;
                  case 14:
                      if (x > -16 && x < 176 && y > -16 && y < 208) {
                          // State 0 shows only the base. States 1 and 2 add a piece 8 px above it.
                          // From state 3 on, two pieces rise 16 px per state; example: state 3
                          // puts the clips at y - 24 and y - 40.
                          if (state == 0) {
                              graphics.setClip(x, y, 16, 16);
                              graphics.drawImage(objectImage, x - 16 * 4, y - 16, 20);
                          }

                          if (state == 1 || state == 2) {
                              graphics.setClip(x, y, 16, 16);
                              graphics.drawImage(objectImage, x - 16 * 4, y - 16, 20);
                              graphics.setClip(x, y - 8, 16, 16);
                              graphics.drawImage(objectImage, x - 32, y - 24, 20);
                          }
                          if (state >= 3) {
                              graphics.setClip(x, y, 16, 16);
                              graphics.drawImage(objectImage, x - 16 * 4, y - 16, 20);
                              graphics.setClip(x, y + 24 - state * 16, 16, 16);
                              graphics.drawImage(objectImage, x - 32 - 16, y + 8 - state * 16, 20);
                              graphics.setClip(x, y + 8 - state * 16, 16, 16);
                              graphics.drawImage(objectImage, x - 32, y - 8 - state * 16, 20);
                          }

                      }
              break;
              case 15:
              if (x > -16 && x < 176 && y > -16 && y < 208) {
                  // Ping-pong frames 0,1,2,3,3,2,1,0 at 5 ticks each. x + cameraX is the map x
                  // plus 88, and y + cameraY the map y plus 104, so each object keeps a fixed
                  // phase of 0 to 24 ticks while the camera moves. Example: tick 12 with phase 0
                  // gives frame 2, drawing the sheet at x - 48.
                  int frame = canvas.tick + Math.abs((x + cameraX) * (y + cameraY)) % 25;
                  frame %= 40;
                  frame/=5;

                  graphics.setClip(x,y,16,16);

                  graphics.drawImage(objectImage,x - (frame < 4 ? frame * 16 : (7 - frame) * 16) - 16,y,20);
              }
              break;
              case 16:
              // Drawn in state 1 only. The spark count is y / 10, so no sparks are drawn when y is
              // below 10, and the % y below never divides by zero.
              if (state == 1) {
                  graphics.setClip(x, y, 16, 16);
                  graphics.drawImage(objectImage, x - 62, y - 16, 20);


                  for (int idx = 0; idx < y / 10; idx++) {
                      int randX = GameResources.nextRandom() % 12;
                      int randY = GameResources.nextRandom() % y;

                      // sparkFrame picks a 4x4 cell of the 2x2 spark sheet: column sparkFrame / 2
                      // and row sparkFrame % 2.
                      int sparkFrame = GameResources.nextRandom() % 4;

                      graphics.setClip(x + randX, y - randY, 4, 4);
                      graphics.drawImage(sparkImage, x + randX - (sparkFrame / 2) * 4, y - randY - (sparkFrame % 2) * 4, 20);
                  }
              }
                  break;
              case 17:
              if (state == 1) {
                  // Type 17 shows effectImage on its tile in state 1, the same state in which
                  // isObstructed treats it as blocking.
                  graphics.setClip(x,y,16,16);
                  graphics.drawImage(effectImage,x,y,20);
              }
              break;
      }

    }

    /**
     * Draws one packed cell into the 16x16 square at (screenX, screenY). tileX and tileY are map
     * coordinates, used only to find the tinted areas. imageIndex is the stage and is made 0-based
     * below. Cells without flips draw straight into graphics; a cell with any flip is assembled in
     * scratchTile.
     */
    public final void drawMapCell(int screenX, int screenY, int tileX, int tileY, int cell, Graphics graphics, int imageIndex) {

        imageIndex--;

        // Cell bits: 0-6 base tile, 7-8 base flip, 9-15 overlay tile, 16-17 overlay flip.
        byte baseTile = (byte) (cell & 127), baseFlip = (byte) (cell >> 7 & 3), overlayTile = (byte) (cell >> 9 & 127),
                overlayFlip = (byte) (cell >> 16 & 3);

        if (baseFlip == 0 && overlayFlip == 0) {
            graphics.setClip(screenX * 16, screenY * 16, 16, 16);

            if (baseTile != 0) {
                baseTile--;
                // Tile numbers are 1-based, with 0 meaning empty. After the decrement, the tile
                // sits at column n % 10 and row n / 10 of the sheet, and shifting the sheet by
                // those amounts puts it under the clip. Example: tile 23 becomes 22, column 2 and
                // row 2, so the sheet goes to ((screenX - 2) * 16, (screenY - 2) * 16).
                graphics.drawImage(tileImages[imageIndex], (screenX - baseTile % 10) * 16, (screenY - baseTile / 10) * 16, 20);
            }

            // Fixed map areas get a half-transparent 0x800099CC fill between the base and the
            // overlay, so the overlay stays on top of the tint.
            if ((stage == 2 && mapIndex == 8 && tileX >= 3 && tileY >= 6 && tileX <= 9 && tileY <= 14)
                || (stage == 2 && mapIndex == 9 && tileX >= 11 && tileY >= 5 && tileX <= 14 && tileY <= 6)
                    ||
                    (stage == 3 && mapIndex == 7 && tileX >= 5 && tileY >= 6 && tileX <= 14 && tileY <= 9)) {
                DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[]{screenX * 16, screenX * 16 + 16, screenX * 16 + 16, screenX * 16}, 0, new int[]{screenY * 16, screenY * 16, screenY * 16 + 16, screenY * 16 + 16}, 0, 4, 0x800099CC);
            }

            if (overlayTile != 0) {
                overlayTile--;
                graphics.drawImage(tileImages[imageIndex], (screenX - overlayTile % 10) * 16, (screenY - overlayTile / 10) * 16, 20);
            }
        } else {
            // Flipped path: both layers are drawn into scratchTile at its origin through offGraphics
            // and directBuffer, then scratchTile is copied into the cell.
            graphics.setClip(screenX * 16, screenY * 16, 16, 16);

            if (baseTile != 0) {
                baseTile--;
                switch (baseFlip) {
                    case 1:
                        // Mirroring the whole ten-tile sheet moves column c to column 9 - c, hence
                        // the -(9 - c) * 16 offset. This relies on the sheet being exactly 160 px
                        // wide.
                        directBuffer.drawImage(tileImages[imageIndex], -(9 - baseTile % 10) * 16, -(baseTile / 10) * 16, 20, DirectGraphics.FLIP_HORIZONTAL);
                        break;
                    case 0: {
                        if (overlayFlip == 0) {
                            graphics.drawImage(tileImages[imageIndex], (screenX - baseTile % 10) * 16, (screenY - baseTile / 10) * 16, 20);
                        } else
                            offGraphics.drawImage(tileImages[imageIndex],  -(baseTile % 10) * 16, -(baseTile / 10) * 16, 20);
                        break;
                    }
                    case 2:
                        // Row r lands at rows - 1 - r, with rows taken as the sheet height / 16.
                        directBuffer.drawImage(tileImages[imageIndex], -(baseTile % 10) * 16, -((tileImages[stage-1].getHeight() / 16 - 1) - baseTile / 10) * 16, 20, DirectGraphics.FLIP_VERTICAL);
                        break;
                    case 3:
                        // ROTATE_180 mirrors both axes, so the mirrored column and mirrored row are
                        // both used.
                        directBuffer.drawImage(tileImages[imageIndex], -(9 - baseTile % 10) * 16, -(tileImages[stage-1].getHeight() / 16 - 1 - baseTile / 10) * 16, 20, DirectGraphics.ROTATE_180);
                        break;
                }

            }

            if (baseFlip != 0 || overlayFlip != 0) {
                if ((stage == 2 && mapIndex == 8 && tileX >= 3 && tileY >= 6 && tileX <= 9 && tileY <= 14)
                        || (stage == 2 && mapIndex == 9 && tileX >= 11 && tileY >= 5 && tileX <= 14 && tileY <= 6)
                        ||
                        (stage == 3 && mapIndex == 7 && tileX >= 5 && tileY >= 6 && tileX <= 14 && tileY <= 9)) {
                    // Resets the scratch clip to the whole tile before the tinted fill.
                    offGraphics.setClip(0,0, 16, 16);
                    directBuffer.fillPolygon(new int[]{0, 16, 16, 0}, 0, new int[]{0, 0, 16, 16}, 0, 4, 0x800099CC);
                }
            }

            if (overlayTile != 0) {
                overlayTile--;
                switch (overlayFlip) {
                    case 1:
                        directBuffer.drawImage(tileImages[imageIndex], -(9 - overlayTile % 10) * 16, -(overlayTile / 10) * 16, 20, DirectGraphics.FLIP_HORIZONTAL);
                        break;
                    case 0:
                        offGraphics.drawImage(tileImages[imageIndex], -(overlayTile % 10) * 16, -(overlayTile / 10) * 16, 20);
                        break;
                    case 2:
                        directBuffer.drawImage(tileImages[imageIndex], -(overlayTile % 10) * 16, -((tileImages[imageIndex].getHeight() / 16 - 1) - overlayTile / 10) * 16, 20, DirectGraphics.FLIP_VERTICAL);
                        break;
                    case 3:
                        directBuffer.drawImage(tileImages[imageIndex], -(9 - overlayTile % 10) * 16, -(tileImages[imageIndex].getHeight() / 16 - 1 - overlayTile / 10) * 16, 20, DirectGraphics.ROTATE_180);
                        break;

                }

            }

            if (baseFlip == 0 && overlayFlip == 0) {
                return;
            }
            // scratchTile now holds both layers and is copied into the cell square.
            graphics.setClip(screenX * 16, screenY * 16, 16, 16);

            graphics.drawImage(scratchTile, screenX * 16, screenY * 16, 20);
        }

    }

    /**
     * Roughly one frame in 30 flashes the whole screen white. Then 30 grey streaks are drawn, each
     * from one random int n: x = |n % width|, y = |n % height|, ending 2 * starScale px to the
     * right and 5 px lower.
     */
    private void drawSnow(Graphics graphics) {

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // random.nextInt() % 30 is 0 for one value in 30, negative results included, which sets
        // the flash rate.
        if (random.nextInt() % 30 == 0) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        graphics.setColor(0xcccccc);

        for (int i = 0; i < 30; i++) {

            int nextInt = random.nextInt();

            graphics.drawLine(Math.abs(nextInt % GameCanvas.screenWidth), Math.abs(nextInt % GameCanvas.screenHeight),
                    Math.abs(nextInt % GameCanvas.screenWidth) + 2 * starScale,
                    Math.abs(nextInt % GameCanvas.screenHeight) + 5);

        }

    }

    public final byte getPlayerTileFlag() {
        // tiles is indexed row first, so the hero's y picks the row and its x the column.
        return (byte) (tiles[this.canvas.hero.getY() / 16][this.canvas.hero.getX() / 16] >> 22 & 15);
    }

    /**
     * Bits 18-21 of the cell, which movement compares with the hero's groundLevel. Arguments are
     * column first, then row.
     */
    public final short getTileNibble(int x, int y) {
        return (short) (tiles[y][x] >> 18 & 15);
    }

    /**
     * Picks a jump from the hero's tile in the facing direction. Returns {across, rise}, where rise
     * is the target tile's nibble minus the hero's groundLevel; {0, 0} means no move. groundLevel must
     * already be refreshed this frame, as updateCamera does.
     */
    public final int[] chooseMove() {
        int gap;

        int tile;

        int bestMove = 0;

        int across = 0, rise = 0;

        Vector candidates = new Vector();

        // Facings are 0 up, 1 down, 2 left and 3 right, matching the dx and dy used in
        // toggleSelection.
        switch (this.canvas.hero.facing) {
    case 0: // up
        bestMove = 0;
        // Scans up to four rows above. The scan ends at objects at the hero's x on that row or the
        // row below it, at the map top, and at block-range tiles, while unwalkable tiles are
        // passed over. A walkable tile becomes the choice unless it is lower than groundLevel, or
        // level with it at gap 4. Gap 3 ends the scan.
        for (gap = 1; gap <= 4; gap++) {
            if (isObstructed(this.canvas.hero.getX(), (this.canvas.hero.getY() / 16) * 16 - 16 * gap) || isObstructed(this.canvas.hero.getX(), (this.canvas.hero.getY() / 16) * 16 + 16 - 16 * gap))
                break;
            if (this.canvas.hero.getY() / 16 - gap >= 0) {
                if (!isInBlockRange(tiles[this.canvas.hero.getY() / 16 - gap][this.canvas.hero.getX() / 16])) {
                    if (isWalkable(tiles[this.canvas.hero.getY() / 16 - gap][this.canvas.hero.getX() / 16])) {
                        tile = getTileNibble(this.canvas.hero.getX() / 16, this.canvas.hero.getY() / 16 - gap);
                        if (gap == 4 && tile == this.canvas.hero.groundLevel)
                            break;
                        if (tile < this.canvas.hero.groundLevel)
                            break;
                        bestMove = gap;
                        if (gap == 3)
                            break;
                    }
                    continue;
                }
                break;
            }
            break;
        }
        switch (bestMove) {
            case 0:
                return new int[] { 0, 0 };
            case 1:
                return new int[] { 1, 0 };
            case 2:
                // Rows climbed count toward the jump: rise is the gain in level, and across takes
                // the remaining rows. Example: groundLevel 2 and nibble 3 two rows up give rise 1
                // and across 1.
                rise = getTileNibble(this.canvas.hero.getX() / 16, this.canvas.hero.getY() / 16 - 2) - this.canvas.hero.groundLevel;
                across = 2 - rise;
                return new int[] { across, rise };
            case 3:
                rise = getTileNibble(this.canvas.hero.getX() / 16, this.canvas.hero.getY() / 16 - 3) - this.canvas.hero.groundLevel;
                across = 3 - rise;
                return new int[] { across, rise };
            case 4:
                // Only a higher tile reaches this case, because level and lower tiles at gap 4
                // already ended the scan.
                if ((tile = getTileNibble(this.canvas.hero.getX() / 16, this.canvas.hero.getY() / 16 - 4)) == this.canvas.hero.groundLevel || tile == this.canvas.hero.groundLevel + 1)
                    return new int[] { 3, 0 };
                if (tile == this.canvas.hero.groundLevel + 2)
                    return new int[] { 2, 2 };
                if (tile == this.canvas.hero.groundLevel + 3)
                    return new int[] { 1, 3 };
                return new int[] { 0, 0 };
        }
        break;
    case 1: // down
        // Scans up to four rows below within the map. rise is zero or negative here, and across =
        // gap + rise, so a drop uses up rows of distance. Example: groundLevel 3 and nibble 1
        // three rows down give rise -2 and across 1, which is kept since across <= 3.
        for (gap = 1; gap < 5; gap++) {
            if (this.canvas.hero.getY() / 16 + gap < tiles.length) {
                if (isObstructed(this.canvas.hero.getX(), this.canvas.hero.getY() / 16 * 16 + 16 * gap) || isObstructed(this.canvas.hero.getX(), this.canvas.hero.getY() / 16 * 16 - 16 + 16 * gap))
                    break;
                if (!isInBlockRange(tiles[this.canvas.hero.getY() / 16 + gap][this.canvas.hero.getX() / 16])) {
                    if (isWalkable(tiles[this.canvas.hero.getY() / 16 + gap][this.canvas.hero.getX() / 16])) {
                        rise = getTileNibble(this.canvas.hero.getX() / 16, this.canvas.hero.getY() / 16 + gap) - this.canvas.hero.groundLevel;
                        across = gap + rise;
                        if (rise <= 0 && rise >= -4 && across <= 3)
                            candidates.addElement(new int[] { across, rise });
                    }
                    continue;
                }
                break;
            }
            break;
        }
        // With no candidate, at least four rows below, and ledge tiles on the next two rows, the
        // result is the fixed {2, -4}.
        switch (candidates.size()) {
            case 0:
                if (this.canvas.hero.getY() / 16 + 4 > tiles.length)
                    return new int[] { 0, 0 };
                if (isLedgeTile(tiles[this.canvas.hero.getY() / 16 + 1][this.canvas.hero.getX() / 16]) && isLedgeTile(tiles[this.canvas.hero.getY() / 16 + 2][this.canvas.hero.getX() / 16]))
                    return new int[] { 2, -4 };
                return new int[] { 0, 0 };
        }
        // Walks the candidates from the farthest one back. The first with rise 0 wins; without
        // one, the loop ends holding the nearest candidate.
        for (tile = 1; tile <= candidates.size(); tile++) {
            int[] move;
            across = (move = (int[])candidates.elementAt(candidates.size() - tile))[0];
            rise = move[1];
            if (rise == 0)
                break;
        }
        break;
    case 2:
    case 3: {
        // direction is 1 for facing 2 and -1 for facing 3, so the columns ahead are x / 16 - gap *
        // direction.
        int direction = -1;
        if (this.canvas.hero.facing == 2)
            direction = 1;
        // Checks up to three columns ahead for objects on the hero's row or on the row holding y +
        // 8, and for block-range tiles. The > 0 bound keeps column 0 out of the scan.
        for (gap = 1; gap < 4 && this.canvas.hero.getX() / 16 - gap * direction > 0 && this.canvas.hero.getX() / 16 - gap * direction < tiles[0].length; gap++) {
            if (isObstructed(this.canvas.hero.getX() - 16 * gap * direction, this.canvas.hero.getY() / 16 * 16)
                    || isObstructed(this.canvas.hero.getX() - 16 * gap * direction, (this.canvas.hero.getY() + 8) / 16 * 16)
                    || isInBlockRange(tiles[this.canvas.hero.getY() / 16][this.canvas.hero.getX() / 16 - gap * direction])) {
                // Stop at the nearest walkable tile before the obstacle.
                for (gap--; gap >= 1; gap--) {
                    if (isWalkable(tiles[this.canvas.hero.getY() / 16][this.canvas.hero.getX() / 16 - gap * direction]))
                        return new int[] { gap, 0 };
                }
                return new int[] { 0, 0 };
            }
        }
        // Looks at rows -3..3 and one to three columns ahead for a walkable tile free of objects
        // and actors. The tile's nibble must be higher by exactly as many rows as it lies upward
        // (nibble == groundLevel - row). Each hit is stored as {columns, nibble difference}.
        for (int row = -3; row <= 3; row++) {
            if (this.canvas.hero.getY() / 16 + row >= 0 && this.canvas.hero.getY() / 16 + row < tiles.length) {
                // col runs -1 to -3 for direction 1 and 1 to 3 for direction -1, so only columns
                // ahead are tried. Example: facing 2 with col -2 and row -1 stores {2, 1}, two
                // columns across and one row up.
                for (int col = -1 * direction; (direction == 1) ? (col >= -3) : (col <= 3); col -= direction) {
                    if (this.canvas.hero.getX() / 16 + col >= 0 && this.canvas.hero.getX() / 16 + col < tiles[0].length
                            && isWalkable(tiles[this.canvas.hero.getY() / 16 + row][(this.canvas.hero.getX() + direction * 2) / 16 + col])
                            && getTileNibble(this.canvas.hero.getX() / 16 + col, this.canvas.hero.getY() / 16 + row) == this.canvas.hero.groundLevel - row
                            && !isObstructed(this.canvas.hero.getX() + col * 16, this.canvas.hero.getY() + row * 16))
                        candidates.addElement(new int[] { -col * direction, -row });
                }
            }
        }
        switch (candidates.size()) {
            case 0:
                // No landing was found. With more than two columns of room on both sides and a
                // lower tile right ahead that is outside the block range, the fixed drop {2, -4}
                // is used.
                if (this.canvas.hero.getX() / 16 - 2 > 0 && this.canvas.hero.getX() / 16 + 2 < tiles[0].length
                        && !isInBlockRange(tiles[this.canvas.hero.getY() / 16][this.canvas.hero.getX() / 16 - direction])
                        && getTileNibble(this.canvas.hero.getX() / 16 - direction, this.canvas.hero.getY() / 16) < this.canvas.hero.groundLevel) {
                    across = 2;
                    rise = -4;
                    break;
                }
                across = 0;
                rise = 0;
                break;
            case 1: {
                int[] move = (int[]) candidates.elementAt(0);
                across = move[0];
                rise = move[1];
                // A move longer than 4 tiles in total is refused.
                if (across + rise > 4) {
                    across = 0;
                    rise = 0;
                }
                break;
            }
            default: {
                int[][] moves = new int[candidates.size()][2];
                int[] costs = new int[candidates.size()];
                for (int idx = 0; idx < candidates.size(); idx++) {
                    moves[idx] = (int[]) candidates.elementAt(idx);
                    // Cost is how far |across| + |rise| lies from 3. Example: {1, 2} and {3, 0}
                    // both cost 0, and the tie goes to the smaller across, {1, 2}.
                    costs[idx] = Math.abs(Math.abs(moves[idx][0]) + Math.abs(moves[idx][1]) - 3);
                }
                // Prefer a total move of three tiles, then the shorter step.
                int[] best = moves[0];
                int bestCost = costs[0];
                for (int idx = 1; idx < candidates.size(); idx++) {
                    if (costs[idx] < bestCost) {
                        bestCost = costs[idx];
                        best = moves[idx];
                    }
                    if (costs[idx] == bestCost && moves[idx][0] < best[0]) {
                        bestCost = costs[idx];
                        best = moves[idx];
                    }
                }
                across = best[0];
                rise = best[1];
                if (across + rise > 4) {
                    across = 0;
                    rise = 0;
                }
                break;
            }
        }
        break;
    }
}
        return new int[] { across, rise };
    }

    public final int getStage() {
        return stage;
    }

    public final int getMapIndex() {
        return mapIndex;
    }

    /**
     * Releases a selected actor. Otherwise looks 7 px ahead of the hero for an actor on this map
     * whose tile, after its pixel offset is removed, contains that point. On a hit the hero enters
     * state 14, is centred on the actor across its facing, and the actor becomes selectedIndex.
     * Example: hero x 100 facing right probes x 107, and an actor in column 6 with x offset 4
     * matches, since (107 - 4) / 16 = 6.
     */
    public final void toggleSelection() {

        byte dx = 0, dy = 0;

        if (selectedIndex != 100) {
            selectedIndex = 100;
            return;
        }

        switch (this.canvas.hero.facing) {
            case 0:
                dy = -1;
                break;
            case 1:
                dy = 1;
                break;
            case 2:
                dx = -1;
                break;
            case 3:
                dx = 1;
                break;
        }

        for (int idx = 0; idx < this.canvas.mapData.actors[stage].length; idx++) {

            if (this.canvas.mapData.actors[stage][idx][0] == mapIndex && (this.canvas.hero.getX() + dx * 7 - this.canvas.mapData.actors[stage][idx][3]) / 16 == this.canvas.mapData.actors[stage][idx][1] && (this.canvas.hero.getY() + dy * 7 - this.canvas.mapData.actors[stage][idx][4]) / 16 == this.canvas.mapData.actors[stage][idx][2]) {

                if ((this.canvas.hero.getX() + dx * 7 - this.canvas.mapData.actors[stage][idx][3]) / 16 == this.canvas.mapData.actors[stage][idx][1] && (this.canvas.hero.getY() + dy * 7 - this.canvas.mapData.actors[stage][idx][4]) / 16 == this.canvas.mapData.actors[stage][idx][2]) {

                    this.canvas.hero.state = 14;
                    switch (this.canvas.hero.facing) {
                        case 0:
                        case 1:
                            // Facing up or down, the hero's x is aligned with the actor's centre:
                            // column * 16 + offset + 8.
                            this.canvas.hero.setPosition(this.canvas.mapData.actors[stage][idx][1] * 16 + this.canvas.mapData.actors[stage][idx][3] + 8,
                                    this.canvas.hero.getY());
                            break;
                        case 2:
                        case 3:
                            this.canvas.hero.setPosition(this.canvas.hero.getX(),
                                    this.canvas.mapData.actors[stage][idx][2] * 16 + this.canvas.mapData.actors[stage][idx][4] + 8);
                            break;
                    }
                    // Only the first matching actor is kept as the selection.
                    if (selectedIndex == 100)
                        selectedIndex = idx;
                }
            }

        }
    }

    /**
     * Tests a one-step move in direction dir (0 up, 1 down, 2 left, 3 right) against a box around
     * the hero. Returns 1 when free, 2 when blocked and 4 when the leading edge is on a hazard.
     * The box reaches 6 px along the facing axis and 4 px across it.
     */
    public final byte resolveMove(byte dir) {
        boolean sideways = this.canvas.hero.facing == 2 || this.canvas.hero.facing == 3;

        int topY = 0, bottomY = 0;

        int heroX = this.canvas.hero.getX();
        int heroY = this.canvas.hero.getY();

        topY = this.canvas.hero.getY() - 6 + (sideways ? 2 : 0);
        bottomY = this.canvas.hero.getY() + 6 - (sideways ? 2 : 0);
        int leftX = this.canvas.hero.getX() - 6 + (sideways ? 0 : 2);
        int rightX = this.canvas.hero.getX() + 6 - (sideways ? 0 : 2);

        // In state 12 the box becomes the selected actor's tile, from 1 px before to 16 px past
        // its origin. This needs a valid selectedIndex, since it reads that actor's record.
        if (this.canvas.hero.state == 12) {
            topY = this.canvas.mapData.actors[stage][selectedIndex][2] * 16 + this.canvas.mapData.actors[stage][selectedIndex][4] - 1 + (sideways ? 2 : 0);
            bottomY = this.canvas.mapData.actors[stage][selectedIndex][2] * 16 + this.canvas.mapData.actors[stage][selectedIndex][4] + 16 - (sideways ? 2 : 0);

            leftX = this.canvas.mapData.actors[stage][selectedIndex][1] * 16 + this.canvas.mapData.actors[stage][selectedIndex][3] - 1 + (sideways ? 0 : 2);
            rightX = this.canvas.mapData.actors[stage][selectedIndex][1] * 16 + this.canvas.mapData.actors[stage][selectedIndex][3] + 16 - (sideways ? 0 : 2);
        }

        // In state 13 the box is stretched 12 px behind the hero, opposite its facing.
        if (this.canvas.hero.state == 13) {
            switch (this.canvas.hero.facing) {
                case 0:
                    bottomY = this.canvas.hero.getY() + 12;
                    break;

                case 1:
                    topY = this.canvas.hero.getY() - 12;
                    break;

                case 2:
                    rightX = this.canvas.hero.getX() + 12;
                    break;

                case 3:
                    leftX = this.canvas.hero.getX() - 12;
                    break;
            }
        }

        switch (dir) {
            case 0:
                // The hazard test uses the hero's column on the leading row and runs before the
                // wall tests; sideways moves have no hazard test.
                if (isHazard(tiles[topY / 16][heroX / 16])) {
                    return 4;
                }

                // When only a corner is blocked but the middle of the leading edge is free, the
                // hero slides 1 px away from that corner so it can round it. No slide happens
                // while an actor is selected.
                if (isBlocked(leftX, topY)) {
                    if (!isBlocked(heroX, topY))
                        if (selectedIndex == 100)
                            this.canvas.hero.setPosition(this.canvas.hero.getX() + 1, this.canvas.hero.getY());
                    return 2;
                }
                if (isBlocked(rightX, topY)) {
                    if (!isBlocked(heroX, topY))
                        if (selectedIndex == 100)
                            this.canvas.hero.setPosition(this.canvas.hero.getX() - 1, this.canvas.hero.getY());
                    return 2;
                }
                break;
            case 1:
                if (isHazard(tiles[bottomY / 16][heroX / 16])) {
                    return 4;
                }

                if (isBlocked(leftX, bottomY)) {
                    if (!isBlocked(heroX, bottomY))
                        if (selectedIndex == 100)
                            this.canvas.hero.setPosition(this.canvas.hero.getX() + 1, this.canvas.hero.getY());
                    return 2;
                }

                if (isBlocked(rightX, bottomY)) {
                    if (!isBlocked(heroX, bottomY))
                        if (selectedIndex == 100)
                            this.canvas.hero.setPosition(this.canvas.hero.getX() - 1, this.canvas.hero.getY());
                    return 2;
                }
                break;
            case 2:
                // Sideways moves test the top and bottom corners of the leading edge and slide
                // vertically toward the middle.
                if (isBlocked(leftX, topY)) {
                    if (!isBlocked(leftX, heroY))
                        if (selectedIndex == 100)
                            this.canvas.hero.setPosition(this.canvas.hero.getX(), this.canvas.hero.getY() + 1);
                    return 2;
                }
                if (isBlocked(leftX, bottomY)) {
                    if (!isBlocked(leftX, heroY))
                        if (selectedIndex == 100)
                            this.canvas.hero.setPosition(this.canvas.hero.getX(), this.canvas.hero.getY() - 1);
                    return 2;
                }
                break;
            case 3:
                if (isBlocked(rightX, topY)) {
                    if (!isBlocked(rightX, heroY))
                        if (selectedIndex == 100)
                            this.canvas.hero.setPosition(this.canvas.hero.getX(), this.canvas.hero.getY() + 1);
                    return 2;
                }
                if (isBlocked(rightX, bottomY)) {
                    if (!isBlocked(rightX, heroY))
                        if (selectedIndex == 100)
                            this.canvas.hero.setPosition(this.canvas.hero.getX(), this.canvas.hero.getY() - 1);
                    return 2;
                }
                break;
        }
        return 1;
    }

    /**
     * True when (x, y) falls in the tile of a blocking object on this map (type 17 in state 1, or
     * a blockingIds type with a nonzero state). Also true when it falls in the tile an actor on
     * this map covers, measured after the actor's pixel offset is removed.
     */
    private boolean isObstructed(int x, int y) {
        // Cell records are {column, row, type, state}.
        for (int idx = 0; idx < this.canvas.mapData.cells[stage][mapIndex].length; idx++) {

            if (this.canvas.mapData.cells[stage][mapIndex][idx][0] == x / 16 && this.canvas.mapData.cells[stage][mapIndex][idx][1] == y / 16) {
                for (int jdx = 0; jdx < blockingIds[stage - 1].length; jdx++) {
                    if (this.canvas.mapData.cells[stage][mapIndex][idx][2] == 17 && this.canvas.mapData.cells[stage][mapIndex][idx][3] == 1) {
                        return true;
                    }
                    if (this.canvas.mapData.cells[stage][mapIndex][idx][2] == blockingIds[stage - 1][jdx] && this.canvas.mapData.cells[stage][mapIndex][idx][3] != 0) {
                        return true;
                    }

                }
            }

        }

        for (int idx = 0; idx < this.canvas.mapData.actors[stage].length; idx++) {

            if (this.canvas.mapData.actors[stage][idx][0] == mapIndex && (x - this.canvas.mapData.actors[stage][idx][3]) / 16 == this.canvas.mapData.actors[stage][idx][1]
                    && (y - this.canvas.mapData.actors[stage][idx][4]) / 16 == this.canvas.mapData.actors[stage][idx][2]) {
                return true;
            }

        }

        return false;
    }

    private boolean isInBlockRange(int tile) {
        if ((tile & 127) >= blockRanges[stage - 1][0] && (tile & 127) <= blockRanges[stage - 1][1])
            return true;
        return false;
    }

    /**
     * Checks run in order: overlays in skipTiles are rejected. On stage 2, base tiles 13 and 14
     * are always rejected, and 15 while the hero is in state 12 or 13. What remains is walkable
     * only inside the stage's floorRanges.
     */
    public final boolean isWalkable(int tile) {

        for (int tmp = 0; tmp < skipTiles[stage - 1].length; tmp++) {
            if ((tile >> 9 & 127) == skipTiles[stage - 1][tmp]) {
                return false;
            }
        }

        if (stage == 2) {
            if ((tile & 127) == 13 || (tile & 127) == 14) {
                return false;
            }
            if ((this.canvas.hero.state == 13 || this.canvas.hero.state == 12) && (tile & 127) == 15) {
                return false;
            }
        }

        if ((tile & 127) >= floorRanges[stage - 1][0] && (tile & 127) <= floorRanges[stage - 1][1])
            return true;
        return false;
    }

    /**
     * An overlay in the stage's hazard range is a hazard, but never while the hero is in state 12 or
     * 13.
     */
    public final boolean isHazard(int tile) {

        if (this.canvas.hero.state != 13 && this.canvas.hero.state != 12) {
            if ((tile >> 9 & 127) >= hazardRanges[stage - 1][0] && (tile >> 9 & 127) <= hazardRanges[stage - 1][1])
                return true;
            return false;
        }
        return false;
    }

    public final boolean isMoveBlocked(byte dir) {
        // Only the blocked result 2 counts, so a hazard result of 4 does not report as blocked.
        if (resolveMove(dir) == 2)
            return true;
        return false;
    }

    public final boolean isLedgeTile(int tile) {
        if ((tile & 127) >= ledgeRanges[stage-1][0] && (tile & 127) <= ledgeRanges[stage-1][1])
            return true;
        return false;
    }

    /**
     * Reads m-<map>.dat from M-<stage>.pkg into tiles. Byte 0 is the column count and byte 1 the
     * row count, followed by four bytes per cell, most significant first, row by row.
     */
    public final void loadMap(int newMap) {

        // The same stage and map is not read again, except stage 2 map 10, which always reloads.
        // The key stays unique only while map numbers are below 20; example: stage 2 map 3 gives
        // 43.
        if (this.loadedKey == stage * 20 + newMap && (stage != 2 || mapIndex != 10))
            return;
        this.loadedKey = stage * 20 + newMap;
        mapIndex = newMap;

        byte[] data = GameResources.loadPackageEntry("/M-" + getStage() + ".pkg", "m-" + newMap + ".dat");

        // Both sizes come from signed bytes, so only sizes up to 127 read as positive.
        int rows = data[1], columns = data[0];

        // Drops the old grid's reference before the new one is allocated.
        tiles = null;

        tiles = new int[rows][columns];

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                // Each signed byte b is taken as 0 to 255: b itself if non-negative, else |-256 -
                // b| = 256 + b, so -1 becomes 255.
                tiles[row][col] = (((data[(row * columns + col) * 4 + 2]) >= 0 ? data[(row * columns + col) * 4 + 2] : Math.abs(-256 - data[(row * columns + col) * 4 + 2])) << 24)
                        + (((data[(row * columns + col) * 4 + 3]) >= 0 ? data[(row * columns + col) * 4 + 3] : Math.abs(-256 - data[(row * columns + col) * 4 + 3])) << 16)
                        + (((data[(row * columns + col) * 4 + 4]) >= 0 ? data[(row * columns + col) * 4 + 4] : Math.abs(-256 - data[(row * columns + col) * 4 + 4])) * 256)
                        + ((data[(row * columns + col) * 4 + 5]) >= 0 ? (data[(row * columns + col) * 4 + 5]) : Math.abs(-256 - data[(row * columns + col) * 4 + 5]));
            }
        }

        System.gc();

    }

    /**
     * Loads every image that is still null, raising canvas.loadPercent from 60 to 100 and forcing
     * a repaint at each step, so progress shows while this blocks. All three stages' tile and
     * object sheets load together on the first call. It then reloads the map mapIndex already
     * names and clears engine.triggered.
     */
    private void loadAssets() {

        // Makes the next two frames repaint the whole window with the new images.
        redrawFrames = 2;

        // While loading is set, render returns at once, so the forced repaints draw progress only
        // and no map.
        loading = true;
        if (effectImage == null) {
            effectImage = GameResources.loadImage("S.png", "P");
        }

        if (shadowImage == null)
            shadowImage = GameResources.loadImage("SS.png", "P");

        this.canvas.loadPercent = 60;
        this.canvas.repaint();
        this.canvas.serviceRepaints();

        if (sparkImage == null) {
            sparkImage = GameResources.loadImage("L.png", "P");
        }

        if (objectImage == null)
            objectImage = GameResources.loadImage("O.png", "O");


        this.canvas.loadPercent = 70;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        if (tileImages == null) {
            tileImages = new Image[3];
            sprites = new Image[3];
            tileImages[0] = GameResources.loadImage("T-1.png", "O");
            sprites[0] = GameResources.loadImage("O-1.png", "O");

            this.canvas.loadPercent = 80;
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            tileImages[1] = GameResources.loadImage("T-2.png", "O");
            sprites[1] = GameResources.loadImage("O-2.png", "O");

            this.canvas.loadPercent = 90;

            this.canvas.repaint();
            this.canvas.serviceRepaints();

            tileImages[2] = GameResources.loadImage("T-3.png", "O");
            sprites[2] = GameResources.loadImage("O-3.png", "O");
        }
        loadMap(mapIndex);

        loading = false;
        this.canvas.engine.triggered = false;
        this.canvas.loadPercent = 100;

        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }


    /**
     * Paints one frame in layers. Ending and scripted screens come first, and the scripted ones
     * end the frame. Then come the scrolled map, ice-path marks, flat objects, and a row-by-row
     * pass for other objects, actors, boss and hero. Last are snow, slot bars, routes, the action
     * icon, map title, message and fade. It reads the camera fields set by updateCamera and draws
     * nothing while loading or transitioning.
     */
    public final void render(Graphics graphics) {

        if (loading)
            return;

        int idx;

        if (this.canvas.engine.endingShown) {

            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 176, 208);

         // pickupCount 7 shows engine.screenBuffer behind string 59; any other count shows string
         // 60 alone. The frame then carries on.
         if (this.canvas.engine.pickupCount == 7) {
             graphics.drawImage(this.canvas.engine.screenBuffer,0,0,20);
             graphics.drawString(GameResources.getString(59), 88, 178, 17);
         } else
             graphics.drawString(GameResources.getString(60), 88, 178, 17);
        }

        // While engine.showing is set, every branch ends the frame here.
        if (this.canvas.engine.showing) {

            switch (stage) {
                case 1:
                    if (this.canvas.engine.hideHud) {
                        graphics.setColor(0xffffff);
                        graphics.drawString(GameResources.getString(61), 88, 60, 17);
                        graphics.drawString(GameResources.getString(62), 88, 100, 17);
                        return;
                    } else if (this.canvas.engine.screenBuffer != null) {
                        graphics.drawImage(this.canvas.engine.screenBuffer, 0, 0, 20);
                        graphics.setColor(0xffffff);
                         graphics.drawString(GameResources.getString(17), 88, 15, 17);

                         int secs;

                         // secs is elapsed ticks / 40, and a negative difference is taken as a
                         // wrap of 10000 ticks. Example: tick 100 and startTick 9900 give (100 -
                         // 9900 + 10000) / 40 = 5, which shows string 36. Values 2 to 14 map to
                         // strings 33 to 45.
                         if (this.canvas.tick - this.canvas.engine.startTick >= 0)
                        secs = (this.canvas.tick - this.canvas.engine.startTick) / 40;
                         else
                        secs = (this.canvas.tick - this.canvas.engine.startTick + 10000) / 40;

                         if (secs < 15 && secs >= 2) {
                             graphics.drawString(GameResources.getString(31 + secs), 88, 178, 17);
                         }

                        this.canvas.hero.paint(graphics);

                    }
                        break;
                case 2:
                    if (this.canvas.engine.hideHud) {
                        graphics.setColor(0xffffff);
                        graphics.drawString(GameResources.getString(63), 88, 60, 17);
                        graphics.drawString(GameResources.getString(64), 88, 100, 17);
                        return;
                    }
                break;
                case 3:
                    if (this.canvas.engine.hideHud) {
                        graphics.setColor(0xffffff);
                        graphics.drawString(GameResources.getString(65), 88, 60, 17);
                        graphics.drawString(GameResources.getString(66), 88, 100, 17);
                    }
                    break;
            }

            return;
        }

        if (transitioning)
            return;

        if (!frozen) {

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            drawScrolledMap(graphics);

            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

            graphics.setColor(0);

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            if (this.canvas.engine.icePathStep > 0) {

                // Shows the five path steps before icePathStep, capped at MapData.icePath.length.
                // Steps more than three old are half transparent. Example: icePathStep 7 draws steps
                // 2..6, with 2 and 3 faded.
                for (idx = (this.canvas.engine.icePathStep - 5 < 0) ? 0 : this.canvas.engine.icePathStep - 5; idx < ((this.canvas.engine.icePathStep >= MapData.icePath.length) ? MapData.icePath.length : this.canvas.engine.icePathStep); idx++) {

                    if (this.canvas.engine.icePathStep - idx > 3) {

                        directGraphics.fillPolygon(new int[]{3 + (MapData.icePath[idx][0] - tileStartX) * 16 - offsetX, 7 + (MapData.icePath[idx][0] - tileStartX) * 16 - offsetX, 7 + (MapData.icePath[idx][0] - tileStartX) * 16 - offsetX, 3 + (MapData.icePath[idx][0] - tileStartX) * 16 - offsetX}, 0, new int[]{3 + (MapData.icePath[idx][1] - tileStartY) * 16 - offsetY, 3 + (MapData.icePath[idx][1] - tileStartY) * 16 - offsetY, 7 + (MapData.icePath[idx][1] - tileStartY) * 16 - offsetY, 7 + (MapData.icePath[idx][1] - tileStartY) * 16 - offsetY}, 0, 4, 0x80000000);

                         directGraphics.fillPolygon(new int[] { 11 + (MapData.icePath[idx][0] - tileStartX) * 16 - offsetX,15 + (MapData.icePath[idx][0] - tileStartX) * 16 - offsetX,15 + (MapData.icePath[idx][0] - tileStartX) * 16 - offsetX,11 + (MapData.icePath[idx][0] - tileStartX) * 16 - offsetX }, 0, new int[] { 11 + (MapData.icePath[idx][1] - tileStartY) * 16 - offsetY,11 + (MapData.icePath[idx][1] - tileStartY) * 16 - offsetY,15 + (MapData.icePath[idx][1] - tileStartY) * 16 - offsetY,15 + (MapData.icePath[idx][1] - tileStartY) * 16 - offsetY }, 0, 4, 0x80000000);

                    } else {
                        // Recent steps are drawn in solid black, set above, as two 4x4 marks at
                        // (3, 3) and (11, 11) inside the tile.
                        graphics.fillRect(3 + (MapData.icePath[idx][0] - tileStartX) * 16 - offsetX, 3 + (MapData.icePath[idx][1] - tileStartY) * 16 - offsetY, 4, 4);
                        graphics.fillRect(11 + (MapData.icePath[idx][0] - tileStartX) * 16 - offsetX,  11 + (MapData.icePath[idx][1] - tileStartY) * 16 - offsetY, 4, 4);
                    }
                }

            }

            // First pass: the flat object types (stage 1 types 3 and 8, stage 2 types 7 and 8,
            // stage 3 types 2 and 7) within 7 columns and 8 rows of the camera tile are drawn
            // before any row, so everything else covers them.
            for (idx = 0; idx < this.canvas.mapData.cells[stage][mapIndex].length; idx++) {
                if (Math.abs(this.canvas.mapData.cells[stage][mapIndex][idx][0] - (cameraX / 16)) <= 7 && Math.abs(this.canvas.mapData.cells[stage][mapIndex][idx][1] - (cameraY - 4) / 16) <= 8) {
                    if ((stage == 1 && (this.canvas.mapData.cells[stage][mapIndex][idx][2] == 3 || this.canvas.mapData.cells[stage][mapIndex][idx][2] == 8)) ||
                    (stage == 2 && (this.canvas.mapData.cells[stage][mapIndex][idx][2] == 7 || this.canvas.mapData.cells[stage][mapIndex][idx][2] == 8)) ||
                    (stage == 3 && (this.canvas.mapData.cells[stage][mapIndex][idx][2] == 2 || this.canvas.mapData.cells[stage][mapIndex][idx][2] == 7)))
                    drawEntity((this.canvas.mapData.cells[stage][mapIndex][idx][0] - (tileStartX)) * 16 - offsetX,
                            (this.canvas.mapData.cells[stage][mapIndex][idx][1] - tileStartY) * 16 - offsetY, 0,
                            this.canvas.mapData.cells[stage][mapIndex][idx][2],
                            this.canvas.mapData.cells[stage][mapIndex][idx][3], idx, graphics);
                }

            }

        }

        // The row pass covers the 15 rows from tileStartY. On each row it draws the other nearby
        // objects, then actors not below the hero, the boss, the hero, and then actors below the
        // hero, so lower things overlap higher ones.
        for (int y = tileStartY; y <= tileStartY + 14; y++) {

            if (!frozen) {

                for (idx = 0; idx < this.canvas.mapData.cells[stage][mapIndex].length; idx++) {
                    if (Math.abs(this.canvas.mapData.cells[stage][mapIndex][idx][0] - (cameraX / 16)) <= 7 && Math.abs(this.canvas.mapData.cells[stage][mapIndex][idx][1] - (cameraY - 4) / 16) <= 8) {
                        if (!(((stage == 1 && (this.canvas.mapData.cells[stage][mapIndex][idx][2] == 3 || this.canvas.mapData.cells[stage][mapIndex][idx][2] == 8)) ||
                                (stage == 2 && (this.canvas.mapData.cells[stage][mapIndex][idx][2] == 7 || this.canvas.mapData.cells[stage][mapIndex][idx][2] == 8)) ||
                                (stage == 3 && (this.canvas.mapData.cells[stage][mapIndex][idx][2] == 2 || this.canvas.mapData.cells[stage][mapIndex][idx][2] == 7)))))
                            if (this.canvas.mapData.cells[stage][mapIndex][idx][1] == y) {

                                drawEntity((this.canvas.mapData.cells[stage][mapIndex][idx][0] - (tileStartX)) * 16 - offsetX,
                                        (this.canvas.mapData.cells[stage][mapIndex][idx][1] - tileStartY) * 16 - offsetY, 0,
                                        this.canvas.mapData.cells[stage][mapIndex][idx][2],
                                         this.canvas.mapData.cells[stage][mapIndex][idx][3], idx, graphics);

                            }
                    }

                }

                for (idx= 0; idx < this.canvas.mapData.actors[stage].length;idx++) {
                    if (this.canvas.mapData.actors[stage][idx][0] == mapIndex)
                   if (this.canvas.mapData.actors[stage][idx][2] + (this.canvas.mapData.actors[stage][idx][4] + 4) / 16 == y) {
                       // Actors are split by the hero's y: those at or above it are drawn before
                       // the hero, the rest after.
                       if (this.canvas.mapData.actors[stage][idx][2] * 16 + this.canvas.mapData.actors[stage][idx][4] <= this.canvas.hero.getY())
                   drawActor((this.canvas.mapData.actors[stage][idx][1] - tileStartX) * 16  + this.canvas.mapData.actors[stage][idx][3] - offsetX, (this.canvas.mapData.actors[stage][idx][2] - tileStartY) * 16 + this.canvas.mapData.actors[stage][idx][4] - offsetY, this.canvas.mapData.actors[stage][idx][5], graphics);
                   }
                }

            }

            // The boss and hero are drawn even while frozen.
            if (this.canvas.engine.bossY / 16 == y)
                this.canvas.engine.drawBoss(graphics);

            if (this.canvas.hero.getY() / 16 == y && drawPlayer) {
                this.canvas.hero.paint(graphics);
            }

            if (!frozen) {

                for (idx= 0; idx < this.canvas.mapData.actors[stage].length;idx++) {
                    if (this.canvas.mapData.actors[stage][idx][0] == mapIndex)
                        if (this.canvas.mapData.actors[stage][idx][2] + (this.canvas.mapData.actors[stage][idx][4] + 4) / 16 == y) {
                            if (this.canvas.mapData.actors[stage][idx][2] * 16 + this.canvas.mapData.actors[stage][idx][4] > this.canvas.hero.getY())
                                drawActor((this.canvas.mapData.actors[stage][idx][1] - tileStartX) * 16  + this.canvas.mapData.actors[stage][idx][3] - offsetX, (this.canvas.mapData.actors[stage][idx][2] - tileStartY) * 16 + this.canvas.mapData.actors[stage][idx][4] - offsetY, this.canvas.mapData.actors[stage][idx][5], graphics);
                        }
                }

            }

        }

        if (snowing  && stage == 1 && mapIndex == 8 && !frozen)
        drawSnow(graphics);


        if (mapIndex == 2 && stage == 1) {

            // The 32x16 clip follows the camera, so the bars stay fixed on the map. Each slot in
            // state 1 adds a two-line bar 4 px below the previous one, in the order slots 2, 1, 0,
            // 3.
            graphics.setClip(208 - cameraX + 80,256 - cameraY + 216,32, 16);

           if(this.canvas.engine.slotStates[2] == 1) {
            graphics.setColor(0xce9e00);

            graphics.drawLine(208 - cameraX + 84,256 - cameraY + 216,208 - cameraX + 108,256 - cameraY + 216);

            graphics.setColor(0xcece00);

            graphics.drawLine(208 - cameraX + 84,256 - cameraY + 217,208 - cameraX + 108,256 - cameraY + 217);


            }

            if(this.canvas.engine.slotStates[1] == 1) {

                graphics.setColor(0x70f0);

                graphics.drawLine(208 - cameraX + 84,256 - cameraY + 216 + 4,208 - cameraX + 108,256 - cameraY + 216 + 4);

                graphics.setColor(0x3070);

                graphics.drawLine(208 - cameraX + 84,256 - cameraY + 217 + 4,208 - cameraX + 108,256 - cameraY + 217 + 4);


            }

            if(this.canvas.engine.slotStates[0] == 1) {

                graphics.setColor(0xe00000);

                graphics.drawLine(208 - cameraX + 84,256 - cameraY + 216 + 8,208 - cameraX + 108,256 - cameraY + 216 + 8);

                graphics.setColor(0x900000);

                graphics.drawLine(208 - cameraX + 84,256 - cameraY + 217 + 8,208 - cameraX + 108,256 - cameraY + 217 + 8);


            }

            if(this.canvas.engine.slotStates[3] == 1) {

                graphics.setColor(0xb060);

                graphics.drawLine(208 - cameraX + 84,256 - cameraY + 216 + 12,208 - cameraX + 108,256 - cameraY + 216 + 12);

                graphics.setColor(0x9040);

                graphics.drawLine(208 - cameraX + 84,256 - cameraY + 217 + 12,208 - cameraX + 108,256 - cameraY + 217 + 12);


            }

        }

        // Routes show only on the main screen, outside cutscenes and the ending.
        if (hintOn && this.canvas.state == GameCanvas.MAIN_SCREEN && !this.canvas.engine.cutsceneActive && !this.canvas.engine.endingShown)
            drawRoutes(graphics);

        drawActionIcon(graphics);

        // The title of map mapIndex (string mapIndex + 46) shows while the counter climbs and is
        // cleared once it passes 20. Starting from 1, it stays up for 21 frames.
        if (this.canvas.engine.mapTitleTimer > 0) {
            graphics.setColor(0xffffff);
            graphics.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
            graphics.drawString(GameResources.getString(mapIndex + 46), 88,100,17);
            if (this.canvas.engine.mapTitleTimer > 20) {
                this.canvas.engine.mapTitleTimer = 0;
            } else
                this.canvas.engine.mapTitleTimer++;
        }

        if (messageTimer > 0) {

            // Blinks on alternate pairs of ticks and stops once the counter reaches 20.
            if (this.canvas.tick / 2 % 2 == 0) {
            graphics.setColor(0xffffff);
            graphics.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
            graphics.drawString(GameResources.getString(67), 88,100,17);
            }

            if (messageTimer == 20)
                messageTimer = 0;
            else
                messageTimer++;
        }

        // fadeAmount rises by 2 per frame from 2 to 16, shrinking black cover of size 16 -
        // fadeAmount across 11x13 tiles in one of five patterns. Example: fadeAmount 4 in style 0
        // leaves 12x12 squares inset 2 px, showing a 4 px grid. The counter holds while
        // canvas.screen is MENU_SCREEN.
        if (fadeAmount != 0) {

            graphics.setColor(0);

            graphics.setClip(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            switch (fadeStyle) {

                case 0:
                    for (int row = 0; row < 13; row++) {
                        for (int col = 0; col < 11; col++) {
                            graphics.fillRect(col * 16 + (fadeAmount / 2),row * 16 + (fadeAmount / 2), 16 - fadeAmount, 16 - fadeAmount);
                        }
                    }
                    break;

                case 1:
                    for (int col = 0; col < 11; col++) {
                        // Bars shrink from the left with width 16 - fadeAmount + (11 - col). At
                        // fadeAmount 2, column 0 is 25 px wide and overlaps the next column, while
                        // column 10 is 15 px.
                        graphics.fillRect(col * 16, 0, 16 - fadeAmount + (11 - col), 208);
                    }
                break;
                case 2:
                    for (int col = 0; col < 11; col++) {
                        graphics.fillRect(col * 16 + (fadeAmount / 2), 0, 16 - fadeAmount, 208);
                    }
                    break;
                case 3:
                for (int row = 0; row < 13; row++) {
                    // Rows use the same stagger as style 1, wider toward the top.
                    graphics.fillRect(0, row * 16, 176, 16 - fadeAmount + (11 - row));
                }
                break;
                case 4:
                    for (int row = 0; row < 13; row++) {
                        graphics.fillRect(0, row * 16 + (fadeAmount / 2), 176, 16 - fadeAmount);
                    }
                    break;
            }

            // The frame at 16 still draws, with sizes of 0 or less in styles 0, 2 and 4, and only
            // then is the counter cleared.
            if (fadeAmount >= 16) {
                fadeAmount = 0;
                return;
            }

            if (this.canvas.screen != GameCanvas.MENU_SCREEN)
            fadeAmount+=2;
            return;
        }

    }

    /**
     * Runs the timed trigger. While triggerState counts, engine.eventActive is set and the hero is
     * held in state 0, and at 8 hero.setMode(1) is called. A start of 4 takes four frames and a
     * start of 1 takes seven. When idle, it calls setMode(1) at once if hero.timeLeft has run out,
     * and starts a count when the hero's tile holds an armed object.
     */
    private void updateTriggers() {

        int idx;

        if (triggerState > 0) {
            this.canvas.engine.eventActive = true;
            this.canvas.hero.state = 0;
            triggerState++;
            if (triggerState == 8) {
                this.canvas.hero.setMode(1);
                triggerState = 0;
            }
        } else {
            if (this.canvas.hero.timeLeft <= 0) {
                this.canvas.hero.setMode(1);
                triggerState = 0;
            }
            for (idx = 0; idx < this.canvas.mapData.cells[stage][mapIndex].length; idx++) {
                if (this.canvas.hero.getX() / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][0] && this.canvas.hero.getY() / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][1]) {
                    // Type 13 in states 1 to 5 and type 15 start at 4; type 15 also needs the hero
                    // not flashing, not jumping and in state 0 to 2. Type 14 with a nonzero state
                    // starts at 1, the longer count.
                    switch (this.canvas.mapData.cells[stage][mapIndex][idx][2]) {
                        case 13:
                        if (this.canvas.mapData.cells[stage][mapIndex][idx][3] >= 1 && this.canvas.mapData.cells[stage][mapIndex][idx][3] <= 5) {
                            triggerState = 4;
                        }
                        break;
                        case 14:
                            if (this.canvas.mapData.cells[stage][mapIndex][idx][3] != 0)
                            triggerState = 1;
                        break;
                        case 15:
                            if (this.canvas.hero.flashTimer <= 0 && this.canvas.hero.jumpHeight == 0) {
                                if (this.canvas.hero.state == 0 || this.canvas.hero.state == 1 || this.canvas.hero.state == 2)
                                triggerState = 4;
                            }
                        break;
                    }
                }

                // The per-stage flat types (stage 1 type 3, stages 2 and 3 type 7) start the count
                // when their state is nonzero and the hero is not jumping.
                if ((this.canvas.hero.getX() / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][0] || this.canvas.hero.getX() / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][0]) && this.canvas.hero.getY() / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][1]) {
                    if ((stage == 1 && this.canvas.mapData.cells[1][mapIndex][idx][2] == 3) || (stage == 2 && this.canvas.mapData.cells[2][mapIndex][idx][2] == 7) || (stage == 3 && this.canvas.mapData.cells[3][mapIndex][idx][2] == 7)) {
                        if (this.canvas.mapData.cells[stage][mapIndex][idx][3] != 0) {
                            if (this.canvas.hero.jumpHeight == 0) {
                                triggerState = 4;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a scripted scroll with the target clamped 88 px from the side edges and 108 px from
     * top and bottom. holdFrames is the number of frames held after arrival.
     */
    public final void setScrollTarget(int x, int y, int holdFrames) {

        scrollHoldFrames = (byte) holdFrames;

        // Pausing the engine switches updateCamera from following the hero to the scripted scroll.
        this.canvas.engine.paused = true;

        if (x < 88)
            targetX = 88;
        else if (x > tiles[0].length * 16 - 88)
            targetX = tiles[0].length * 16 - 88;
        else
            targetX = x;

        if (y < 108)
            targetY = 108;
        else if (y > tiles.length * 16 - 108)
            targetY = tiles.length * 16 - 108;
        else
            targetY = y;

    }

    /**
     * Starts stage newStage with timeLeft 7200 and the cutscene flag set, then blocks in
     * loadAssets, which loads the map mapIndex already holds.
     */
    public final void enterStage(int newStage) {

        this.canvas.hero.timeLeft = 7200;

        this.canvas.engine.cutsceneActive = true;

        stage = newStage;

        redrawFrames = 2;

        loadAssets();

    }

    /**
     * Switches to map newMap of the current stage. It marks the map visited for drawRoutes, gives
     * the hero at least 100 timeLeft, resets the ice path, hero motion and selection, loads the
     * grid and starts a fade. transitioning is set only for the length of this call.
     */
    public final void enterMap(int newMap) {

        // Maps are numbered from 1, so visitedMaps uses newMap - 1.
        this.canvas.mapData.visitedMaps[stage-1][newMap-1] = true;

        if (this.canvas.hero.timeLeft < 100)
        this.canvas.hero.timeLeft = 100;

        transitioning = true;

        mapIndex = newMap;
        this.canvas.engine.sceneId = newMap;

        this.canvas.level.recenter = true;

        this.canvas.engine.icePathStep = 0;

        this.canvas.hero.state = 0;
        this.canvas.hero.stepIndex = 0;

        this.canvas.hero.jumpHeight = 0;
        selectedIndex = 100;

        loadMap(mapIndex);

        // The new grid needs a full repaint of both back buffers.
        redrawFrames = 2;

        transitioning = false;

        fadeAmount = 2;
        fadeStyle = GameResources.nextRandom() % 5;

        // Only stage 2 shows the map title on entry.
        if (stage == 2)
        this.canvas.engine.mapTitleTimer = 1;

    }

    /**
     * Per-frame update. Aligns an idle hero to even pixels, refreshes groundLevel and runs
     * hero.update. Then it moves the camera either after the hero or toward a scripted target, and
     * recomputes the window fields render uses. Last, it advances object states in mapData.cells
     * and runs updateTriggers.
     */
    public final void updateCamera() {

        if (this.canvas.hero.state == 0 && !this.canvas.engine.cutsceneActive && !this.canvas.engine.endingShown) {
            // An idle hero on an odd pixel moves 1 px toward the nearer tile edge: x 37 (37 % 16 =
            // 5) becomes 36, and x 43 becomes 44.
            if (this.canvas.hero.getX() % 2 == 1) {
                if ((this.canvas.hero.getX() % 16) < 8) {
                    this.canvas.hero.setPosition(this.canvas.hero.getX() - 1, this.canvas.hero.getY());
                } else
                    this.canvas.hero.setPosition(this.canvas.hero.getX() + 1, this.canvas.hero.getY());
            }

            if (this.canvas.hero.getY() % 2 == 1) {
                if ((this.canvas.hero.getY() % 16) < 8) {
                    this.canvas.hero.setPosition(this.canvas.hero.getX(), this.canvas.hero.getY() - 1);
                } else
                    this.canvas.hero.setPosition(this.canvas.hero.getX(), this.canvas.hero.getY() + 1);
            }

        }

        if (transitioning)
            return;

        // Refreshed before hero.update, so movement checks made this frame see the height of the
        // hero's current tile.
        this.canvas.hero.groundLevel = getTileNibble(this.canvas.hero.getX() / 16, this.canvas.hero.getY() / 16);

        this.canvas.hero.update();

        if (!this.canvas.engine.paused) {

            if (recenter) {
                cameraX = this.canvas.hero.getX();
                cameraY = this.canvas.hero.getY();
                recenter = false;
            }

            // Near the left edge the camera is pinned at 88 so the view stays inside the map; the
            // right edge pins at width - 88. Otherwise the camera speeds up by 1 px per frame, to
            // at most 4, while 4 px or more off, and snaps to the hero when closer. Example: a
            // still hero 20 px away is reached by moves of 1, 2, 3, 4, 4 and 4 px, then a snap of
            // 2.
            if (this.canvas.hero.getX() < 88 && cameraX - 88 < 8) {
                cameraX = 88;
            } else if (this.canvas.hero.getX() > tiles[0].length * 16 - 88 && -cameraX + tiles[0].length * 16 - 88 < 8) {
                cameraX = tiles[0].length * 16 - 88;
            } else if (this.canvas.hero.getX() - cameraX >= 4) {
                if (cameraVelX < 4)
                    cameraVelX++;
                cameraX += cameraVelX;
            } else if (this.canvas.hero.getX() - cameraX <= -4) {
                if (cameraVelX > -4)
                    cameraVelX--;
                cameraX += cameraVelX;
            } else {
                cameraVelX = 0;
                cameraX = this.canvas.hero.getX();
            }

            // The vertical axis follows the same rules, pinned at 104 from the top and bottom,
            // half the 208 px view.
            if (this.canvas.hero.getY() < 88 + 16 && cameraY - 88 - 16 < 8) {
                cameraY = 88 + 16;
            } else if (this.canvas.hero.getY() > tiles.length * 16 - 88 - 16 && -cameraY + tiles.length * 16 - 88 - 16 < 8) {
                cameraY = tiles.length * 16 - 88 - 16;
            } else if (this.canvas.hero.getY() - cameraY >= 4) {
                if (cameraVelY < 4)
                    cameraVelY++;
                cameraY += cameraVelY;
            } else if (this.canvas.hero.getY() - cameraY <= -4) {
                if (cameraVelY > -4)
                    cameraVelY--;
                cameraY += cameraVelY;
            } else {
                cameraVelY = 0;
                cameraY = this.canvas.hero.getY();
            }

            scrollX = this.canvas.hero.getX() - cameraX;
            scrollY = this.canvas.hero.getY() - cameraY;

            // tileStartX * 16 + offsetX = cameraX - 88, so the camera pixel lands on screen x 88,
            // and the vertical pair puts it on y 104. Example: cameraX 100 gives tileStartX 0 and
            // offsetX 12.
            tileStartX = (short) (((cameraX + 8) / 16) - 6);
            tileStartY = (short) (((cameraY + 8) / 16) - 7);

            offsetX = (short) ((cameraX + 8) % 16);
            offsetY = (short) ((cameraY + 8) % 16);
        } else {

            // The scripted scroll moves 8 px per axis per frame and stops once within 8 px, so it
            // can end up to 7 px short of the target.
            if (targetX - cameraX >= 8) {
                cameraX+= 8;
            }

            if (targetX - cameraX <= -8) {
                cameraX-= 8;
            }

            if (targetY - cameraY >= 8) {
                cameraY += 8;
            }

            if (targetY - cameraY <= -8) {
                cameraY-= 8;
            }

            scrollX = this.canvas.hero.getX() - cameraX;
            scrollY = this.canvas.hero.getY() - cameraY;

            tileStartX = (short) (((cameraX + 8) / 16) - 6);
            tileStartY = (short) (((cameraY + 8) / 16) - 7);

            offsetX = (short) ((cameraX + 8) % 16);
            offsetY = (short) ((cameraY + 8) % 16);

            // After arrival, scrollHoldFrames counts down frames before control returns; triggered
            // stays set when canvas.state is DIALOG_SCREEN.
            if (Math.abs(targetX - cameraX) < 8 && Math.abs(targetY - cameraY) < 8) {
                if (scrollHoldFrames <= 0) {
                    this.canvas.engine.paused = false;
                    if (this.canvas.state != GameCanvas.DIALOG_SCREEN)
                    this.canvas.engine.triggered = false;
                    scrollHoldFrames = 0;
                } else
                    scrollHoldFrames--;
            }

        }

        for (int idx= 0; idx < this.canvas.mapData.cells[stage][mapIndex].length; idx++) {
            // Falling objects (stage 1 type 2, stage 3 type 4): a hero within 16 px of the tile
            // origin turns state 1 into 2. From 2 the state climbs by one per frame and wraps from
            // 22 to 1. A hero inside that area while the state is 15 to 21 gets hero.setMode(1).
            if ((stage == 1 && this.canvas.mapData.cells[stage][mapIndex][idx][2] == 2) || (stage == 3 && this.canvas.mapData.cells[stage][mapIndex][idx][2] == 4)) {

                if (this.canvas.hero.getX() > (this.canvas.mapData.cells[stage][mapIndex][idx][0]) * 16 - 16 && this.canvas.hero.getX() < (this.canvas.mapData.cells[stage][mapIndex][idx][0]) * 16 + 16 && this.canvas.hero.getY() > (this.canvas.mapData.cells[stage][mapIndex][idx][1]) * 16 - 16 && this.canvas.hero.getY() < (this.canvas.mapData.cells[stage][mapIndex][idx][1]) * 16 + 16) {
                    if (this.canvas.mapData.cells[stage][mapIndex][idx][3] == 1)
                        this.canvas.mapData.cells[stage][mapIndex][idx][3] = 2;

                    if (this.canvas.mapData.cells[stage][mapIndex][idx][3] > 14) {
                        this.canvas.hero.setMode(1);
                    }

                }

                if (this.canvas.mapData.cells[stage][mapIndex][idx][3] > 1) {
                    this.canvas.mapData.cells[stage][mapIndex][idx][3]++;
                    if (this.canvas.mapData.cells[stage][mapIndex][idx][3] == 22)
                        this.canvas.mapData.cells[stage][mapIndex][idx][3] = 1;
                }

            }

            // Switch-like objects are set to 1 on every frame and drop to 0 while an actor of this
            // map has its centre, tile * 16 + offset + 8, on the object's tile.
            if (((stage == 1 || stage == 2) && this.canvas.mapData.cells[stage][mapIndex][idx][2] == 8) || (stage == 3 && this.canvas.mapData.cells[stage][mapIndex][idx][2] == 2)) {
                this.canvas.mapData.cells[stage][mapIndex][idx][3] = 1;
                for (int jdx = 0; jdx < this.canvas.mapData.actors[stage].length; jdx++) {
                    if (this.canvas.mapData.actors[stage][jdx][0] == mapIndex) {
                        if ((this.canvas.mapData.actors[stage][jdx][1] * 16 + this.canvas.mapData.actors[stage][jdx][3] + 8) / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][0])
                        if ((this.canvas.mapData.actors[stage][jdx][2] * 16 + this.canvas.mapData.actors[stage][jdx][4] + 8) / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][1])
                        this.canvas.mapData.cells[stage][mapIndex][idx][3] = 0;
                    }

                }

            }

            switch (stage) {
                case 1:
                    switch (this.canvas.mapData.cells[stage][mapIndex][idx][2]) {
                        case 3:
                    if (this.canvas.tick % 5 == 0) {
                        if (this.canvas.mapData.cells[stage][mapIndex][idx][3] != 0) {
                            // Every 5 ticks the state swaps between 1 and 2 through |s - 2| + 1.
                            // The nonzero guard keeps state 0 fixed, since the formula would turn
                            // 0 into 3.
                            this.canvas.mapData.cells[stage][mapIndex][idx][3] = (byte) (Math.abs(this.canvas.mapData.cells[stage][mapIndex][idx][3] - 2) + 1);
                        }
                    }
                break;
                    }
                    break;
                case 2:
                    switch (this.canvas.mapData.cells[stage][mapIndex][idx][2]) {
                        case 4:
                            if (this.canvas.tick % 5 == 0) {
                                // No guard here: state 0 becomes 3, then 2, and then alternates
                                // with 1.
                                this.canvas.mapData.cells[stage][mapIndex][idx][3] = (byte) (Math.abs(this.canvas.mapData.cells[stage][mapIndex][idx][3] - 2) + 1);
                            }
                            break;
                        case 7:
                            if (this.canvas.tick % 5 == 0) {
                                if (this.canvas.mapData.cells[stage][mapIndex][idx][3] !=  0)
                                this.canvas.mapData.cells[stage][mapIndex][idx][3] = (byte) (Math.abs(this.canvas.mapData.cells[stage][mapIndex][idx][3] - 2) + 1);
                            }
                            break;
                    }
                    break;
                case 3:
                switch (this.canvas.mapData.cells[stage][mapIndex][idx][2]) {
                    case 7:
                        if (this.canvas.tick % 5 == 0) {
                                this.canvas.mapData.cells[stage][mapIndex][idx][3] = (byte) (Math.abs(this.canvas.mapData.cells[stage][mapIndex][idx][3] - 2) + 1);
                        }
                        break;
                }
                break;
            }

            switch (this.canvas.mapData.cells[stage][mapIndex][idx][2]) {
                case 13:
                    // Type 13 stays at 0. Otherwise it counts from 1 and wraps at 20 back to 1, so
                    // drawEntity animates it through states 1 to 5 and shows the fifth column for
                    // 6 to 19.
                    if (this.canvas.mapData.cells[stage][mapIndex][idx][3] == 0 || this.canvas.mapData.cells[stage][mapIndex][idx][3] < 1)
                        continue;
                    this.canvas.mapData.cells[stage][mapIndex][idx][3]++;
                    if (this.canvas.mapData.cells[stage][mapIndex][idx][3] >= 20)
                        this.canvas.mapData.cells[stage][mapIndex][idx][3] = 1;
                break;

                case 14:
                    // Every 3 ticks, a state of 2 or more climbs and wraps past 5 back to 1. The
                    // hero standing on the tile in state 1 sets it to 2, which starts the cycle.
                    if (this.canvas.tick % 3 == 0 && this.canvas.mapData.cells[stage][mapIndex][idx][3] >= 2) {
                        this.canvas.mapData.cells[stage][mapIndex][idx][3]++;
                        if (this.canvas.mapData.cells[stage][mapIndex][idx][3] > 5)
                            this.canvas.mapData.cells[stage][mapIndex][idx][3] = 1;
                    }

                    if(this.canvas.hero.getX() / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][0] &&
                            this.canvas.hero.getY() / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][1]) {
                        if (this.canvas.mapData.cells[stage][mapIndex][idx][3] == 1) {
                           this.canvas.mapData.cells[stage][mapIndex][idx][3] = 2;
                        }
                    }

                break;

                case 16:
                    // Same actor test as the switch-like types: the state is 1 unless an actor's
                    // centre is on the tile, and drawEntity draws type 16 only in state 1.
                    this.canvas.mapData.cells[stage][mapIndex][idx][3] = 1;

                    for (int jdx = 0; jdx < this.canvas.mapData.actors[stage].length; jdx++) {
                        if (this.canvas.mapData.actors[stage][jdx][0] == mapIndex) {
                            if ((this.canvas.mapData.actors[stage][jdx][1] * 16 + this.canvas.mapData.actors[stage][jdx][3] + 8) / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][0])
                                if ((this.canvas.mapData.actors[stage][jdx][2] * 16 + this.canvas.mapData.actors[stage][jdx][4] + 8) / 16 == this.canvas.mapData.cells[stage][mapIndex][idx][1])
                                    this.canvas.mapData.cells[stage][mapIndex][idx][3] = 0;
                        }

                    }

                break;
            }

        }

        // Triggers run last, so they see the object states just updated.
        updateTriggers();
    }

}
