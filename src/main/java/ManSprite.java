/*
 * Drives the player character: a numeric state machine moves a pixel position through walking,
 * jumping, climbing, ledge holds, drops, pushing and an end sequence, and the same object draws
 * the sprite, its shadow, a wandering floater and the HUD. loadAssets must run first: it loads the
 * images, calls loadPackage to read rectangle, frame and animation tables, and builds frameTable
 * indexed by state and facing. Each update() call runs updateMovement, which reads keys and asks
 * canvas.level about moves, walkable tiles and hazards, then advanceFrame picks the frame id, and
 * only after that are tileY, tileX and offsetY refreshed. paint and paintHud read that shared
 * state, and paintHud also runs the countdown and drains the flash bar.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player sprite that owns its pixel position, animation state machine, frame tables, HUD and the
 * floater drawn beside it. Tiles are 16 pixels, so tileY and tileX are always posY and posX
 * divided by 16, as recomputed in update().
 */
final class ManSprite {
    /**
     * Set by update() on every tick while alert holds; paintHud clears it once flashTimer has run
     * down to 0 on a main-screen paint.
     */
    boolean flashing;

    /**
     * Current animation state, the first index into frameTable (27 rows). Most transitions assign
     * it directly; setState also sets facing and reacts to state 16.
     */
    byte state;
    /**
     * Frame number handed to drawSprite, which masks it with 0xff and looks it up in spriteFrames.
     */
    byte frameId;

    /**
     * Frame list currently playing, taken from frameTable[state][facing]. It is compared by
     * reference, so a state change whose cell shares the same array keeps the cursor where it was.
     */
    byte[] frames;

    /**
     * HUD strip shown through 8-pixel-wide clips; the cell shown is chosen by drawing the image
     * further left.
     */
    private static Image floodImage = null;

    /**
     * HUD background drawn at (2, 8) at the start of paintHud.
     */
    private static Image troughImage = null;

    /**
     * Frame lists by [state][facing], 27 by 4, filled by loadAssets. Several cells share one
     * array, and facing 3 usually reuses facing 2's list; paint mirrors only facing 2, so the
     * shared list is drawn both ways.
     */
    byte[][][] frameTable;
    /**
     * Animation frame lists as read by loadPackage. loadAssets copies references and single
     * entries out of them into frameTable and then sets this field to null, so it only holds data
     * between those two steps.
     */
    byte[][] rawFrames;

    /**
     * World position in pixels; dividing by 16 gives the tile row and column. getY and getX return
     * it truncated to short.
     */
    public int posY = 0;
    public int posX = 0;
    boolean reloaded;

    /**
     * Height in pixels above the ground line, set from jumpOffsets during states 3 and 4. paint
     * subtracts it from the drawn y and paintFloater from its target, so it lifts the picture
     * without moving posY until commitStep folds it in.
     */
    public int jumpHeight = 0;

    /**
     * Position captured at jump start. State 3 derives pathWidth from its part inside the tile,
     * and applyAnimState cases 2 to 7 snap the landing relative to it.
     */
    int startY;
    int startX;

    /**
     * Ticks counted by update(), wrapping to 0 at 10000; that bound is a multiple of 4, so the
     * every-2nd and every-4th tick frame rates in advanceFrame keep their rhythm across the wrap.
     * It also times state 0's game-over wait and the state 22 and 23 end sequence.
     */
    int frameCounter;
    /**
     * Vertical shift from a groundLevel change, recomputed in update(); any nonzero value hides
     * the shadow in paint.
     */
    int offsetY;

    /**
     * Pixels added to posY per tick in the falling states 5 and 6; 8 from the constructor.
     */
    int moveSpeed;

    /**
     * Sideways drift per tick in state 6, reassigned there on every tick: 0 for facing 1 and 2 for
     * facings 2 and 3.
     */
    int pushDistance;
    /**
     * Level of the ground under the sprite, written outside this class. It is compared with
     * targetLevel for grab drops and with anchorLevel for offsetY.
     */
    public int groundLevel = 0;

    /**
     * Added to the sprite's screen position in paint and subtracted from the floater's target in
     * paintFloater.
     */
    int baseX = 0;
    int baseY = 0;

    /**
     * Step counter of the running animation. A transition made inside a state case that still
     * reaches that case's stepIndex++ sets it to -1, so the new state starts from step 0 on the
     * next tick.
     */
    int stepIndex = 0;

    /**
     * Supplies keys, screen state, engine flags and level queries; set once in the constructor.
     */
    private GameCanvas canvas;

    /**
     * True until setMode clears it. While true, paintHud counts timeLeft down and paint draws the
     * floater.
     */
    public boolean animating;

    /**
     * Tile cell under the sprite, refreshed in update() after movement, so during updateMovement
     * it still describes the previous tick's position.
     */
    int tileY;
    int tileX;

    /**
     * Set when a downward move returns 4 and cleared when state 11 or 21 is left. While set, state
     * 10 stops after step 9 and enters state 21 instead of running its full 14 steps.
     */
    boolean sinking;

    /**
     * While set, walk states 1 and 2 become 18 and 19, idle becomes 20, the jump key only resets
     * anchorLevel and dropDepth, and update() keeps the flash bar full. setMode and setState with
     * state 16 clear it.
     */
    boolean alert;

    /**
     * Sheet from which drawSprite cuts every piece of the man, mirrored or not.
     */
    static Image manImage;

    /**
     * Drawn under the sprite in ground states through a 10 by 5 clip.
     */
    static Image shadowImage;

    /**
     * Column index into frameTable: 0 up, 1 down, 2 left, 3 right, by the keys that set it.
     */
    byte facing;

    /**
     * Extra downward draw shift added in paint, set by applyAnimState for push poses and for
     * map-11 ledge catches, and cleared when a hold or a push ends.
     */
    int spriteShiftY;
    /**
     * Floater velocity in pixels per paint on each axis; paintFloater flips it at random and
     * forces it back toward its target when the floater leaves its box.
     */
    private int bounceX;
    private int bounceY;
    /**
     * Horizontal draw shift added in paint; applyAnimState sets it to 4, -4 or 0 when a push turns
     * into a pull or back.
     */
    int offsetX;

    /**
     * Floater picture, shown through a 16 by 16 clip.
     */
    static Image spriteImage;

    /**
     * Four shorts per rectangle: source x, source y, width and height inside manImage.
     */
    short[] spriteRects;
    /**
     * One byte array per drawable frame, in groups of four bytes per piece. drawSprite reads byte
     * 0 as the rectangle index and bytes 2 and 3 as signed x and y offsets.
     */
    byte[][] spriteFrames;

    /**
     * Walk speed in pixels per tick, 2 or 4, toggled by key 16. It also picks walk state 1 or 2
     * and where paintHud draws the action strip.
     */
    int stride = 2;

    /**
     * Pixels per step of the state-3 jump: 4 at jump start, 5 on steps 4 to 9 when pathSteps[0] is
     * 3, and 0 once the landing step has been passed.
     */
    int stepSize = 4;

    /**
     * Value of getLedgeDrop, 0, 2 or 3, taken when state 8 is left downward.
     */
    int ledgeDrop;
    /**
     * Screen position used instead of the world position while states 17, 22 and 23 draw.
     */
    int introX;
    int introY;
    /**
     * Floater position without scroll (scroll is added when drawing), moved on every paint by
     * bounceX and bounceY.
     */
    private int bubbleX;
    private int bubbleY;
    /**
     * Floater speed: 2 in states 1, 2 and 3, otherwise 1.
     */
    private int bubbleSpeed;
    /**
     * How far the floater's target trails behind the man: 20 in state 1, 40 in states 2 and 3,
     * otherwise 0.
     */
    private int bobRange;

    /**
     * Index into frames of the entry to show next; advanceFrame wraps it to 0 when it has run past
     * the list.
     */
    byte frameCursor;

    // Distance climbed on each step of a climb animation.
    int[] stepOffsets;

    // Height above ground on each step of a jump.
    int[] jumpOffsets;

    /**
     * Fetched from DirectUtils for every mirrored piece and used for FLIP_HORIZONTAL drawing.
     */
    DirectGraphics directGraphics;

    /**
     * Length of the HUD flash bar times 10. update() refills it to 480 on each tick while alert is
     * set, and paintHud lowers it by one per main-screen paint.
     */
    int flashTimer;

    /**
     * Result of canvas.level.chooseMove at jump start. As used here, index 0 is the horizontal
     * distance in tiles and index 1 the change in level: 1 lands one tile up, negative values end
     * in a state-6 slide, and -4 calls setMode(0).
     */
    int[] pathSteps;

    /**
     * Sum of both pathSteps entries; a value of 4 makes facings 0, 2 and 3 stop at the landing
     * step and catch the ledge in state 8.
     */
    int pathLength;
    /**
     * Tile value found by findNearbyTarget on a grab, or -1.
     */
    int targetLevel;
    /**
     * Ground level captured while idle, while landing or at jump start; offsetY is its difference
     * from groundLevel.
     */
    int anchorLevel;

    /**
     * 0 after a jump start and (groundLevel - targetLevel) * 2 after a grab; it selects how state
     * 5 ends.
     */
    int dropDepth;

    /**
     * Facing restored when the game-over wait in state 0 ends.
     */
    byte savedFacing;

    /**
     * Distance in pixels the current jump covers, recomputed on every state-3 tick; the landing
     * step is pathWidth / 4 + 1.
     */
    int pathWidth;

    public ManSprite(GameCanvas canvas)
    {
        // Only sets defaults; loadAssets must run before update or paint, which read frameTable,
        // the step tables and the images. timeLeft starts at 2 * 60 * 60 = 7200 HUD paints.
        pushDistance = 2;
        moveSpeed = 8;
        bounceX = 1;
        bounceY = 1;
        // The floater starts at (88, 104) and moves one pixel per paint on each axis.
        bubbleX = 88;
        bubbleY = 104;
        bubbleSpeed = 1;
        animating = true;
        timeLeft = 2 * 60 * 60;
        this.canvas = canvas;
    }

    /**
     * Snaps posY, posX or a draw offset to a grid point for the given step id. tileX * 16 + 8 is a
     * tile's centre column. The path-based cases read pathSteps[1], and cases 2 and 3 read the
     * pathWidth computed earlier in the same tick. Example for case 5: startY 100 and pathSteps[1]
     * 2 give 100 - 32 + 38 = 106. Ids not listed change nothing.
     */
    public final void applyAnimState(int step)
    {
        switch (step)
        {
            case 0:
                // Cases 0 and 1 centre posX in the tile column of the previous tick, just before
                // the hazard climb or the sinking drop starts.
                posX = tileX * 16 + 8;
                break;
            case 1:
                posX = tileX * 16 + 8;
                break;
            case 2:
                // (8 * 4) + 6 - 4 is 34. Example: startY 100 and pathSteps[1] 1 give posY 118; on
                // map 11 the sprite is also drawn 8 pixels lower.
                posY = (startY - (pathSteps[1] * 16)) + (8 * 4) + 6 - 4;
                if (MapRenderer.mapIndex == 11)
                    spriteShiftY = 8;

                // Lands pathWidth minus 8 pixels past the start in the direction of increasing
                // posX; case 3 mirrors this toward decreasing posX.
                posX = startX + pathWidth - 8;
                jumpHeight = 0;
                break;
            case 3:
                posY = (startY - (pathSteps[1] * 16)) + (8 * 4) + 6 - 4;
                if (MapRenderer.mapIndex == 11)
                    spriteShiftY = 8;
                posX = startX - pathWidth + 8;
                jumpHeight = 0;
                break;
            case 4:
                // Uses the vertical pathWidth. Example: startY 100, pathWidth 31 and pathSteps[1]
                // 2 give 100 - 31 - 16 + 32 + 6 - 16 = 75.
                posY = startY - pathWidth - (pathSteps[1] - 1) * 16 + (8 * 4) + 6 - 16;
                jumpHeight = 0;
                break;
            case 5:
                posY = (startY - (pathSteps[1] * 16)) + (8 * 4) + 6;
                // Snaps 4 pixels short of the right edge of the start tile. Example: startX 37
                // gives (2 + 1) * 16 - 4 = 44, where case 6 gives 2 * 16 + 4 = 36.
                posX = (startX / 16 + 1) * 16 - 4;
                jumpHeight = 0;
                break;
            case 6:
                posY = (startY - (pathSteps[1] * 16)) + (8 * 4) + 6;
                posX = (startX / 16) * 16 + 4;
                jumpHeight = 0;
                break;
            case 7:
                // Unlike case 6, startY is first rounded down to its tile edge.
                posY = ((startY / 16) * 16 - (pathSteps[1] * 16)) + (8 * 4) + 6 - 2;
                jumpHeight = 0;
                break;
            case 8:
                // Cases 8 and 9 put posX 4 pixels inside the right or left tile edge and add 2 to
                // posY, for a (1, 2) jump that catches the ledge instead.
                posX = tileX * 16 + 12;
                posY += 2;
                break;
            case 9:
                posX = tileX * 16 + 4;
                posY += 2;
                break;
            case 10:
                // Case 10 puts posY 2 pixels into the tile row and case 13 puts it 10 pixels in.
                posY = tileY * 16 + 2;
                break;
            case 11:
                posX = tileX * 16 + 4;
                break;
            case 12:
                posX = tileX * 16 + 12;
                break;
            case 13:
                posY = tileY * 16 + 10;
                break;
            case 14:
                posX = tileX * 16 + 14;
                posY = tileY * 16 + 14;
                break;
            case 15:
                // Cases 15, 16, 19 and 20 set the vertical push-pose shift and cases 17, 18, 25
                // and 26 the horizontal one; they run when a push turns into a pull or back.
                spriteShiftY = 4;
                break;
            case 16:
                spriteShiftY = 0;
                break;
            case 17:
                offsetX = 4;
                break;
            case 18:
                offsetX = -4;
                break;
            case 19:
                spriteShiftY = 4;
                break;
            case 20:
                spriteShiftY = 0;
                break;
            case 25:
                offsetX = 0;
                break;
            case 26:
                offsetX = 0;
                break;
            default:
        }
    }

    /**
     * Compares the tile value ahead (the offset depends on facing) with the first walkable tile
     * among the three rows from tileY. Returns the difference only when it is 2 or 3, and
     * otherwise 0. Facing 1 has no case and compares against 0.
     */
    private int getLedgeDrop()
    {
        short moveResult = 0;
        short top = -1;

        int resultVal = 0;
        switch (facing)
        {
            case 0:
                // Facing 0 reads row (posY - 60) / 16, so posY 100 reads row 2. Facings 2 and 3
                // read 8 pixels to the side at row (posY - 34) / 16.
                moveResult = canvas.level.getTileNibble((posX / 16), ((posY - 15 * 4) / 16));
                break;
            case 2:
                moveResult = canvas.level.getTileNibble(((posX - 8) / 16), ((posY - 34) / 16));
                break;
            case 3:
                moveResult = canvas.level.getTileNibble(((posX + 8) / 16), ((posY - 34) / 16));
                break;
            default:
        }

        // Scans rows tileY, tileY + 1 and tileY + 2 in the current column and keeps the first
        // walkable tile's value.
        for (int i = 0; i < 3; i++)
        {
            if (canvas.level.isWalkable(MapRenderer.tiles[tileY + i][tileX]))
            {
                top = canvas.level.getTileNibble(tileX, tileY + i);
                break;
            }
        }
        // Example: ahead 5 and found 2 give 3, which is returned; ahead 5 and found 4 give 1, so 0
        // is returned.
        resultVal = moveResult - top;

        // top still -1 means none of the three rows was walkable.
        if (top != -1 && (resultVal == 2 || resultVal == 3))
        {
            return resultVal;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Per-tick state machine. Direction keys 11, 13, 10 and 12 set facing 0 (posY decreasing), 1
     * (posY increasing), 2 (posX decreasing) and 3 (posX increasing). Input is read only in the
     * states listed below; other states run their animation to the end.
     */
    private void updateMovement()
    {
        // Only idle and landing let the anchor follow the current ground level; see the offsetY
        // calculation in update().
        if ((state == 0) || (state == 7))
        {
            anchorLevel = groundLevel;
        }

        // Any of these blocks input. Only the ending case also forces the state back to idle.
        if (canvas.engine.endingShown || canvas.engine.paused || GameCanvas.paused || canvas.state == GameCanvas.GAME_OVER_SCREEN || canvas.engine.eventActive || MapRenderer.fadeAmount != 0)
        {
            // In the ending, states 3 and 12 to 16 keep running; any other state is forced to
            // idle.
            if (canvas.engine.endingShown)
            {
                if ((state != 3) &&
                     (state != 16) &&
                     (state != 12) &&
                     (state != 13) &&
                     (state != 15) &&
                     (state != 14))
                {
                    state = 0;
                }
            }
        }
        else
        {
            // States 0, 1, 2, 18, 19 and 20 read direction, jump, grab and stride keys. The
            // direction keys form one else-if chain, so at most one direction is taken per tick.
            if ((state == 0) || (state == 1) || (state == 2) ||
                (state == 20) ||
                (state == 18) ||
                (state == 19))
            {
                if (canvas.consumeKey((byte) 11))
                {
                    // The walk state is chosen by stride and then replaced by its alert form when
                    // alert is set; setState also sets facing.
                    if (stride == 2)
                    {
                        setState((byte) 1, (byte) 0);
                        if (alert)
                            setState((byte) 18, (byte) 0);
                    }
                    else
                    {
                        setState((byte) 2, (byte) 0);
                        if (alert)
                            setState((byte) 19, (byte) 0);
                    }

                    // resolveMove is asked twice for the same direction: result 1 moves by stride
                    // and result 4 starts a special move. The second call comes after posY may
                    // already have changed.
                    if (canvas.level.resolveMove((byte) 0) == 1)
                    {
                        posY -= stride;
                    }
                    // Result 4 on an upward move snaps to the tile's centre column and enters state
                    // 21 with facing 0.
                    if (canvas.level.resolveMove((byte) 0) == 4)
                    {
                        posY -= 2;
                        applyAnimState(0);

                        setState((byte) 21, (byte) 0);

                        stepIndex = 0;
                    }
                }
                else if (canvas.consumeKey((byte) 13))
                {
                    if (stride == 2)
                    {
                        setState((byte) 1, (byte) 1);
                        if (alert)
                            setState((byte) 18, (byte) 1);
                    }
                    else
                    {
                        setState((byte) 2, (byte) 1);
                        if (alert)
                            setState((byte) 19, (byte) 1);
                    }
                    if (canvas.level.resolveMove((byte) 1) == 1)
                    {
                        posY += stride;
                    }

                    // Result 4 on a downward move starts the state-10 drop with sinking set,
                    // which makes state 10 end early into state 21.
                    if (canvas.level.resolveMove((byte) 1) == 4)
                    {
                        posY += 2;
                        applyAnimState(1);

                        setState((byte) 10, (byte) 1);

                        stepIndex = 0;

                        sinking = true;
                    }
                }
                else if (canvas.consumeKey((byte) 10))
                {
                    if (stride == 2)
                    {
                        setState((byte) 1, (byte) 2);
                        if (alert)
                            setState((byte) 18, (byte) 2);
                    }
                    else
                    {
                        setState((byte) 2, (byte) 2);
                        if (alert)
                            setState((byte) 19, (byte) 2);
                    }

                    if (canvas.level.resolveMove((byte) 2) == 1)
                    {
                        posX -= stride;
                    }

                    // Sideways, result 4 only moves 2 pixels further and starts no new state.
                    if (canvas.level.resolveMove((byte) 2) == 4)
                    {
                        posX -= 2;
                    }
                }
                else if (canvas.consumeKey((byte) 12))
                {
                    if (stride == 2)
                    {
                        setState((byte) 1, (byte) 3);
                        if (alert)
                            setState((byte) 18, (byte) 3);
                    }
                    else
                    {
                        setState((byte) 2, (byte) 3);
                        if (alert)
                            setState((byte) 19, (byte) 3);
                    }
                    if (canvas.level.resolveMove((byte) 3) == 1)
                    {
                        posX += stride;
                    }

                    if (canvas.level.resolveMove((byte) 3) == 4)
                    {
                        posX += 2;
                    }
                }
                else
                {
                    // With no direction key, a walk state falls back to idle (20 when alert) only
                    // once canvas.engine.keyHeld is false.
                    if (((state == 1) ||
                            (state == 2) ||
                            (state == 18) ||
                            (state == 19)) && !canvas.engine.keyHeld)
                    {
                        state = 0;
                        if (alert)
                            state = 20;
                    }
                }

                // The jump key is tested apart from the direction chain, so a step and a jump can
                // start on the same tick; the grab and stride keys are only read when no jump
                // starts.
                if (canvas.consumeJumpKey())
                {
                    anchorLevel = groundLevel;
                    dropDepth = 0;
                    if (!alert)
                    {
                        boolean skip = false;
                        stepSize = 4;
                        // startY and startX anchor the whole jump: state 3 measures pathWidth from
                        // them and applyAnimState snaps landings against them.
                        startY = posY;
                        startX = posX;
                        state = 3;
                        stepIndex = 0;
                        pathSteps = canvas.level.chooseMove();
                        pathLength = pathSteps[0] + pathSteps[1];

                        // No horizontal distance, or a (1, 3) path, jumps in place: state 4
                        // changes jumpHeight only.
                        if ((pathSteps[0] == 0) || ((pathSteps[0] == 1) && (pathSteps[1] == 3)))
                        {
                            state = 4;
                            stepIndex = 0;

                            skip = true;
                        }

                        // A (1, 2) path either jumps in place or catches the ledge, by the
                        // position inside the tile. Example for facing 0: posY % 16 of 10 gives
                        // state 4, 6 gives state 8 with posY at tileY * 16 + 2. Facing 1 has no
                        // case and keeps the state-3 jump.
                        if ((pathSteps[0] == 1) && (pathSteps[1] == 2) && !skip)
                        {
                            switch (facing)
                            {
                                case 0:
                                    if (posY % 16 > 8)
                                    {
                                        state = 4;

                                        stepIndex = 0;
                                    }
                                    else
                                    {
                                        state = 8;

                                        applyAnimState(10);
                                    }

                                    stepIndex = 0;
                                    break;

                                case 2:
                                    if (posX % 16 > 8)
                                    {
                                        state = 4;
                                    }
                                    else
                                    {
                                        state = 8;
                                        applyAnimState(9);
                                    }
                                    break;
                                case 3:
                                    if (posX % 16 < 8)
                                    {
                                        state = 4;
                                    }
                                    else
                                    {
                                        state = 8;

                                        applyAnimState(8);
                                    }
                                    break;
                            }
                        }
                    }
                }
                else if (canvas.consumeGrabKey())
                {
                    // A grab from idle calls toggleSelection first, then looks for lower ground in
                    // the facing direction.
                    if (state == 0)
                    {
                        canvas.level.toggleSelection();
                    }

                    if (state == 0)
                    {
                        targetLevel = findNearbyTarget(tileY, tileX);

                        // Computed before the -1 check, so a miss still leaves (groundLevel + 1) *
                        // 2 in dropDepth. The value is always even.
                        dropDepth = (groundLevel - targetLevel) * 2;

                        if (targetLevel != -1)
                        {
                            // A target two or more levels lower turns the sprite around and starts
                            // the state-10 drop. Facing 0 has no case and stays idle.
                            if ((groundLevel - targetLevel) >= 2)
                            {
                                switch (facing)
                                {
                                    case 1:
                                        facing = 0;
                                        state = 10;
                                        applyAnimState(13);
                                        stepIndex = 0;
                                        break;

                                    // Example: facing 2 turns to 3, posX becomes tileX * 16 + 4,
                                    // and state 10 then subtracts 8 at step 6, ending 4 pixels
                                    // left of the tile's left edge.
                                    case 2:
                                        facing = 3;
                                        state = 10;
                                        applyAnimState(11);
                                        stepIndex = 0;
                                        break;

                                    case 3:
                                        facing = 2;
                                        state = 10;
                                        applyAnimState(12);
                                        stepIndex = 0;
                                        break;

                                    default:
                                }
                            }
                        }
                    }
                }
                else if (canvas.consumeKey((byte) 16))
                {
                    // Key 16 toggles stride between 2 and 4 and clears all keys; paintHud shows
                    // the choice.
                    if (stride == 2)
                    {
                        stride = 4;
                    }
                    else
                    {
                        stride = 2;
                    }

                    canvas.clearKeys();
                }
            }
        }
        // Runs even when input is blocked, so an alerted idle sprite shows state 20 from this
        // point on.
        if ((alert) && (state == 0))
            state = 20;

        // State 8 holds a ledge: key 11 climbs with state 9 and key 13 lets go into the state-5
        // fall. Both clear the draw offsets the catch may have set.
        if (state == 8)
        {
            if (canvas.consumeKey((byte) 11))
            {
                state = 9;
                offsetX = 0;
                spriteShiftY = 0;
            }
            else if (canvas.consumeKey((byte) 13))
            {
                state = 5;
                offsetX = 0;
                spriteShiftY = 0;
                stepIndex = 0;
                // getLedgeDrop returns 0, 2 or 3, which sets how state 5 ends when dropDepth
                // is 0.
                ledgeDrop = getLedgeDrop();
            }
        }

        if (state == 11 || state == 21)
        {
            // States 11 and 21 move 2 pixels a tick on keys 11 and 13; with neither key the pose
            // rests in state 21.
            if (canvas.consumeKey((byte) 11))
            {
                // The state and facing are set before the hazard test, so the pose turns up even
                // when the move continues.
                setState((byte) 11, (byte) 0);

                // Looks two rows above the previous tick's tile; a non-hazard there ends the
                // hold with the state-24 climb.
                if (!canvas.level.isHazard(MapRenderer.tiles[tileY - 2][tileX]))
                {
                    state = 24;

                    sinking = false;

                    stepIndex = 0;

                    canvas.clearKeys();
                }

                posY -= 2;
            }
            else if (canvas.consumeKey((byte) 13))
            {
                setState((byte) 11, (byte) 1);

                posY += 2;

                // Checked after the 2-pixel move but against the previous tick's tileY.
                if (!canvas.level.isHazard(MapRenderer.tiles[tileY][tileX]))
                {
                    setState((byte) 0, (byte) 0);

                    sinking = false;
                    posY += 8 - 4;
                }
            }
            else
            {
                state = 21;
            }
        }

        // Push and pull. A key along the facing selects state 12 and a key against it state 13.
        // When the key agrees with the current state (12 or 14 along, 13 or 15 against), posX or
        // posY moves one pixel unless isMoveBlocked, and nudgeSprite gets the key's direction;
        // otherwise only the state and draw offset change. Keys across the facing do nothing.
        if (((state == 13) ||
            (state == 12) || (state == 14) || (state == 15)))
        {
            // DIALOG_SCREEN also holds these states still. 12 maps to 14 and 13 to 15, the
            // single-frame versions.
            if ((canvas.state == GameCanvas.DIALOG_SCREEN) || (canvas.engine.endingShown || canvas.engine.paused || GameCanvas.paused || canvas.state == GameCanvas.GAME_OVER_SCREEN || canvas.engine.eventActive))
            {
                if (state == 12)
                    state = 14;
                else if (state == 13)
                    state = 15;
            }
            else
            {
                canvas.keysTapped = 0;
                if (canvas.consumeKey((byte) 11))
                {
                    if ((state == 12) || (state == 14))
                    {
                        switch (facing)
                        {
                            case 0:
                                state = 12;

                                if (!canvas.level.isMoveBlocked((byte) 0))
                                {
                                    posY--;
                                    canvas.level.nudgeSprite(0);
                                }
                                break;

                            case 1:
                                state = 13;

                                applyAnimState(19);
                                break;

                            default:
                        }
                    }
                    else if ((state == 13) || (state == 15))
                    {
                        switch (facing)
                        {
                            case 0:
                                applyAnimState(15);
                                state = 12;
                                break;

                            case 1:
                                state = 13;

                                if (!canvas.level.isMoveBlocked((byte) 0))
                                {
                                    posY--;
                                    canvas.level.nudgeSprite(0);
                                }
                                break;

                            default:
                        }
                    }
                }
                else if (canvas.consumeKey((byte) 13))
                {
                    if ((state == 12) || (state == 14))
                    {
                        switch (facing)
                        {
                            case 1:
                                state = 12;

                                if (!canvas.level.isMoveBlocked((byte) 1))
                                {
                                    posY++;
                                    canvas.level.nudgeSprite(1);
                                }
                                break;

                            case 0:
                                state = 13;

                                applyAnimState(20);
                                break;

                            default:
                        }
                    }
                    else if ((state == 13) || (state == 15))
                    {
                        switch (facing)
                        {
                            case 1:
                                state = 12;

                                applyAnimState(16);
                                break;

                            case 0:
                                state = 13;

                                if (!canvas.level.isMoveBlocked((byte) 1))
                                {
                                    posY++;

                                    canvas.level.nudgeSprite(1);
                                }
                                break;

                            default:
                        }
                    }
                }
                else if (canvas.consumeKey((byte) 10))
                {
                    if ((state == 12) || (state == 14))
                    {
                        switch (facing)
                        {
                            case 2:
                                state = 12;

                                if (!canvas.level.isMoveBlocked((byte) 2))
                                {
                                    posX--;

                                    canvas.level.nudgeSprite(2);
                                }
                                break;

                            case 3:
                                state = 13;

                                applyAnimState(25);
                                break;

                            default:
                        }
                    }
                    else if ((state == 13) || (state == 15))
                    {
                        switch (facing)
                        {
                            case 3:
                                state = 13;

                                if (!canvas.level.isMoveBlocked((byte) 2))
                                {
                                    posX--;
                                    canvas.level.nudgeSprite(2);
                                }
                                break;

                            case 2:
                                state = 12;

                                applyAnimState(17);
                                break;

                            default:
                        }
                    }
                }
                else if (canvas.consumeKey((byte) 12))
                {
                    if ((state == 12) || (state == 14))
                    {
                        switch (facing)
                        {
                            case 3:
                                state = 12;

                                if (!canvas.level.isMoveBlocked((byte) 3))
                                {
                                    posX++;

                                    canvas.level.nudgeSprite(3);
                                }
                                break;

                            case 2:
                                state = 13;

                                applyAnimState(26);
                                break;

                            default:
                        }
                    }
                    else if ((state == 13) || (state == 15))
                    {
                        switch (facing)
                        {
                            case 2:
                                state = 13;

                                if (!canvas.level.isMoveBlocked((byte) 3))
                                {
                                    posX++;

                                    canvas.level.nudgeSprite(3);
                                }
                                break;

                            case 3:
                                state = 12;

                                applyAnimState(18);
                                break;

                            default:
                        }
                    }
                }
                else if (canvas.consumeGrabKey())
                {
                    canvas.level.toggleSelection();

                    offsetX = 0;

                    spriteShiftY = 0;
                    state = 0;
                }
                else
                {
                    if (state == 12)
                        state = 14;
                    else if (state == 13)
                        state = 15;
                }
            }
        }
        // The list is chosen after the input transitions and before the state switch below, so
        // advanceFrame already draws the new input state this tick, while transitions made in the
        // switch take their list on the next tick.
        if (frameTable[state][facing] != frames)
        {
            setFrameData(frameTable[state][facing]);
        }

        switch (state)
        {
            case 0:
                // While canvas.state is GAME_OVER_SCREEN the sprite waits 30 ticks, then returns to
                // MAIN_SCREEN and faces savedFacing. The early return skips the rest of the tick.
                if (canvas.state == GameCanvas.GAME_OVER_SCREEN)
                {
                    if (frameCounter >= 30)
                    {
                        canvas.state = GameCanvas.MAIN_SCREEN;
                        setState((byte) 0, savedFacing);
                    }
                    return;
                }
                break;

            case 23:
                // Each tick adds frameCounter, so the fall speeds up. When setMode(0) runs inside
                // this method, update() then raises the zeroed counter to 1, and introY goes 7, 9,
                // 12 and so on, reaching 6 + 91 = 97 on the 13th tick, past 94.
                introY += frameCounter;

                if (introY >= 94)
                {
                    state = 17;
                }
                break;

            case 22:
                // From the fifth tick of state 22, introX drops by 1 and introY rises by 2 per
                // tick; from introX 88 the 30th move reaches 58 and switches the canvas to
                // GAME_OVER_SCREEN.
                if (canvas.state != GameCanvas.GAME_OVER_SCREEN)
                {
                    if (frameCounter >= 5)
                    {
                        introX--;
                        introY += 2;
                    }

                    if (introX <= 59 - 1)
                    {
                        canvas.setState(GameCanvas.GAME_OVER_SCREEN);
                        canvas.idleTimer = 0;
                    }
                }

                return;
            case 17:
                // At step 20 introY jumps 10, and after step 26 the sequence goes on to state 22
                // facing 1 with frameCounter zeroed, which state 22 then uses as its delay.
                if (stepIndex == 20)
                {
                    introY += 10;
                }

                if (stepIndex++ >= 26)
                {
                    setState((byte) 22, (byte) 1);

                    frameCounter = 0;
                }
                break;
            case 26:
                // State 26 is the still end pose; nothing moves.
                return;

            case 9:
                switch (facing)
                {
                    case 0:
                    case 1:
                        // State 9 reads stepOffsets[0..13] and ends after index 13. The entries
                        // sum to 40, and the extra 4 on step 7 makes 44 pixels of posY in total.
                        posY -= (stepOffsets[stepIndex]);

                        if (stepIndex == 7)
                        {
                            posY -= 4;
                        }
                        break;

                    case 2:
                        posY -= (stepOffsets[stepIndex]);

                        if (stepIndex == 7)
                        {
                            posX -= 8;
                        }
                        break;

                    case 3:
                        posY -= (stepOffsets[stepIndex]);
                        if (stepIndex == 7)
                        {
                            posX += 8;
                        }
                        break;

                    default:
                        break;
                }

                // Ends after step 13 in idle; a sideways climb adds back 4 pixels of posY, or 8 on
                // map 11.
                if (stepIndex++ >= 13)
                {
                    state = 0;
                    if ((facing == 2) || (facing == 3))
                    {
                        if (MapRenderer.mapIndex == 11)
                            posY += 8;
                        else
                            posY += 4;
                    }

                    stepIndex = 0;
                    return;
                }
                break;

            case 10:
                // State 10 plays the climb in reverse, reading stepOffsets from index 13 down, so
                // the large offsets come last; the extra 4 pixels and the sideways 8 fall on step
                // 6, which reads index 7.
                switch (facing)
                {
                    case 0:
                    case 1:
                        posY += (stepOffsets[13 - stepIndex]);

                        if (stepIndex == 6)
                        {
                            posY += 4;
                        }
                        break;

                    case 2:
                        posY += (stepOffsets[13 - stepIndex]);

                        if (stepIndex == 6)
                        {
                            posX += 8;
                        }
                        break;

                    case 3:
                        posY += (stepOffsets[13 - stepIndex]);

                        if (stepIndex == 6)
                        {
                            posX -= 8;
                        }
                        break;

                    default:
                        break;
                }

                // Sinking stops after step 9: indexes 13 down to 4 add 35, plus 4 on step 6, and 8
                // is then taken back, a net 31 pixels before state 21. The full drop adds 44 and
                // takes back 4 (2 for facing 0) before the state-8 hold.
                if (sinking)
                {
                    if (stepIndex++ >= 9)
                    {
                        setState((byte) 21, (byte) 1);

                        posY -= 8;

                        stepIndex = 0;
                    }

                    return;
                }
                else
                {
                    if (stepIndex++ >= 13)
                    {
                        state = 8;

                        if (facing != 0)
                            posY -= 4;
                        else
                            posY -= 2;
                        stepIndex = 0;
                    }

                    return;
                }

            case 24:
                // State 24 finishes a climb from stepOffsets[4]: indexes 4 to 13 give 35 pixels
                // plus 4 at index 7, 39 in all. It starts on the same tick the hold sets it, after
                // that tick's 2-pixel move.
                posY -= stepOffsets[stepIndex + 4];

                if (stepIndex + 4 == 7)
                {
                    posY -= 4;
                }

                if (stepIndex++ >= 9)
                {
                    state = 0;

                    if ((facing == 2) || (facing == 3))
                        posY += 4;

                    stepIndex = 0;

                    return;
                }
                break;

            case 4:
                // The jumpOffsets lookups below need stepIndex of 0 or more, so a negative value
                // is raised to 0.
                if (stepIndex < 0)
                    stepIndex = 0;

                switch (facing)
                {
                    case 0:
                        jumpHeight = (jumpOffsets[stepIndex]);

                        // A 3-step path that starts in the upper half of a tile stops at step 8 and
                        // holds in state 8. Facing 3 mirrors the test with "> 8".
                        if (((pathSteps[1] == 3) && ((posY % 16) < 8) && (stepIndex == 8)))
                        {
                            state = 8;

                            stepIndex = -1;

                            applyAnimState(7);
                        }
                        break;
                    case 1:
                        jumpHeight = (jumpOffsets[stepIndex]);
                        break;
                    case 2:
                        jumpHeight = (jumpOffsets[stepIndex]);

                        if ((pathSteps[1] == 3) && ((posX % 16) < 8) && (stepIndex == 8))
                        {
                            state = 8;

                            applyAnimState(6);

                            stepIndex = -1;
                        }
                        break;
                    case 3:
                        jumpHeight = (jumpOffsets[stepIndex]);

                        if ((pathSteps[1] == 3) && ((posX % 16) > 8) && (stepIndex == 8))
                        {
                            state = 8;

                            applyAnimState(5);

                            stepIndex = -1;
                        }
                        break;

                    default:
                }

                // The jump in place runs steps 0 to 14, following jumpOffsets up to 20 pixels at
                // step 6 and back to 0, then idles with the same facing.
                if (stepIndex++ >= 7 * 2)
                {
                    setState((byte) 0, facing);
                    stepIndex = 0;
                    return;
                }
                break;

            case 3:
                if (stepIndex < 0)
                    stepIndex = 0;

                switch (facing)
                {
                    case 0:
                        // Distance to travel, from tile counts and the sub-tile start. Facings 0
                        // and 2 subtract a tile that facings 1 and 3 do not. Example for facing 1:
                        // pathSteps[0] 2 and startY % 16 = 6 give 32 - 6 + 5 = 31.
                        pathWidth = ((pathSteps[0] * 16
                                      - 16) + (startY % 16) + 5);

                        jumpHeight = (jumpOffsets[stepIndex]);

                        // Moves only on steps 2 to 11. With stepSize 4 that is at most 40 pixels;
                        // when pathSteps[0] is 3, steps 4 to 9 use 5, for 46.
                        if ((stepIndex >= 2)
                               && (stepIndex <= 11))
                        {
                            if (pathSteps[0] == 3)
                            {
                                if ((stepIndex >= 4)
                                       && (stepIndex <= 9))
                                    stepSize = 5;
                                else
                                    stepSize = 4;
                            }

                            posY -= stepSize;
                        }

                        // With pathLength 4 the jump stops at the landing step and catches the
                        // ledge through applyAnimState(4); this test comes before the one-up
                        // landing.
                        if ((pathLength == 4))
                        {
                            if (stepIndex == (pathWidth / 4) + 1)
                            {
                                state = 8;

                                stepIndex = -1;

                                applyAnimState(4);
                            }
                        }
                        else if (pathSteps[1] == 1)
                        {
                            // A path one unit up ends on step 9. commitStep moves the current jump
                            // height, jumpOffsets[9] = 16, into posY.
                            if (stepIndex == 7 + 2)
                            {
                                state = 7;

                                stepIndex = -1;

                                commitStep();
                            }
                        }
                        else if ((pathSteps[1] == 0) && (stepIndex == (pathWidth / 4) + 1))
                        {
                            stepSize = 0;
                        }
                        break;
                    case 1:
                        // Facing 1 has no pathLength ledge stop: it lands one tile up at step 9,
                        // slides from step 11 for negative pathSteps[1], and otherwise stops
                        // moving after the landing step.
                        pathWidth = pathSteps[0] * (16) - (startY % 16) + 5;

                        jumpHeight = (jumpOffsets[stepIndex]);

                        if ((stepIndex >= 2)
                               && (stepIndex <= 11))
                        {
                            if (pathSteps[0] == 3)
                            {
                                if ((stepIndex >= 4)
                                       && (stepIndex <= 9))
                                    stepSize = 5;
                                else
                                    stepSize = 4;
                            }

                            posY += stepSize;
                        }

                        if (pathSteps[1] == 1)
                        {
                            if (stepIndex == 7 + 2)
                            {
                                state = 7;

                                stepIndex = -1;

                                commitStep();
                            }
                        }
                        else
                        {
                            // Example: pathSteps[1] of -2 starts the state-6 slide after step 11,
                            // while -4 ends play through setMode(0) instead.
                            if ((pathSteps[1] < 0) && (stepIndex == 11))
                            {
                                if (pathSteps[1] == -4)
                                    setMode(0);
                                else
                                {
                                    state = 6;

                                    stepIndex = -1;
                                }
                            }

                            if (stepIndex == (pathWidth / 4) + 1)
                            {
                                stepSize = 0;
                            }
                        }
                        break;
                    case 2:
                        // Example: startX % 16 of 6 and pathSteps[0] 2 give 32 - 16 + 6 + 5 = 27,
                        // so the landing step is 27 / 4 + 1 = 7 and the sprite moves on steps 2 to
                        // 7, 24 pixels.
                        pathWidth = pathSteps[0] * 16 - 16 + (startX % 16) + 5;
                        jumpHeight = (jumpOffsets[stepIndex]);

                        if ((stepIndex >= 2)
                               && (stepIndex <= 11))
                        {
                            if (pathSteps[0] == 3)
                            {
                                if ((stepIndex >= 4)
                                       && (stepIndex <= 9))
                                    stepSize = 5;
                                else
                                    stepSize = 4;
                            }

                            posX -= stepSize;
                        }

                        if ((pathLength == 4))
                        {
                            // (pathWidth / 4) - 1 + 2 is the same landing step the other facings
                            // use.
                            if (stepIndex == (pathWidth / 4) - 1 + 2)
                            {
                                state = 8;

                                stepIndex = -1;

                                applyAnimState(3);
                            }
                        }
                        else if (pathSteps[1] == 1)
                        {
                            if (stepIndex == 7 + 2)
                            {
                                state = 7;

                                stepIndex = -1;

                                commitStep();
                            }
                        }
                        else
                        {
                            if (stepIndex == (pathWidth / 4) + 1)
                            {
                                stepSize = 0;
                            }

                            if ((pathSteps[1] < 0))
                            {
                                if (stepIndex == 11)
                                {
                                    if (pathSteps[1] == -4)
                                        setMode(0);
                                    else
                                    {
                                        state = 6;

                                        stepIndex = -1;
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        jumpHeight = (jumpOffsets[stepIndex]);
                        // Example: startX % 16 of 6 and pathSteps[0] 2 give 31, so the landing
                        // step is 8 and the sprite moves on steps 2 to 8, 28 pixels; stepSize
                        // stays 0 afterwards because only a pathSteps[0] of 3 reassigns it during
                        // the jump.
                        pathWidth = ((pathSteps[0] * 16) - (startX % 16) + 5);

                        if ((stepIndex >= 2)
                               && (stepIndex <= 11))
                        {
                            if (pathSteps[0] == 3)
                            {
                                if ((stepIndex >= 4)
                                       && (stepIndex <= 9))
                                    stepSize = 5;
                                else
                                    stepSize = 4;
                            }

                            posX += stepSize;
                        }

                        if ((pathLength == 4))
                        {
                            if (stepIndex == (pathWidth / 4) + 1)
                            {
                                state = 8;

                                stepIndex = -1;

                                applyAnimState(2);
                            }
                        }
                        else if (pathSteps[1] == 1)
                        {
                            if (stepIndex == 7 + 2)
                            {
                                state = 7;

                                stepIndex = -1;

                                commitStep();
                            }
                        }
                        else
                        {
                            if (stepIndex == (pathWidth / 4) + 1)
                            {
                                stepSize = 0;
                            }

                            if ((pathSteps[1] < 0))
                            {
                                if (stepIndex == 11)
                                {
                                    if (pathSteps[1] == -4)
                                        setMode(0);
                                    else
                                    {
                                        state = 6;

                                        stepIndex = -1;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Runs even after a branch above switched state; a -1 left there becomes 0 here
                // and the new state starts on the next tick.
                if (stepIndex++ >= 6 * 2 + 2)
                {
                    setState((byte) 0, facing);
                    stepIndex = 0;

                    return;
                }
                break;

            case 5:
                // Facing 1 has no case, so posY does not advance here for facing 1.
                switch (facing)
                {
                    case 0:
                        posY += moveSpeed;
                        break;
                    case 2:
                        posY += moveSpeed;
                        break;
                    case 3:
                        posY += moveSpeed;
                        break;

                    default:
                }

                // dropDepth 0 uses ledgeDrop from getLedgeDrop: 2 stops on step 0, 3 stops on
                // step 1, and 0 ends in setMode(0) on the first tick.
                if (dropDepth == 0)
                {
                    if (ledgeDrop > 0)
                    {
                        if (stepIndex == ledgeDrop - 2)
                        {
                            state = 7;

                            stepIndex = -1;

                            if (ledgeDrop == 2)
                            {
                                if (facing != 0)
                                    posY -= 8 + 2;
                                else
                                    posY -= 4;
                            }
                            else
                            {
                                if (facing != 0)
                                {
                                    posY -= 6;
                                }
                            }
                        }
                    }
                    else if (ledgeDrop == 0)
                    {
                        setMode(0);
                    }
                }
                else
                {
                    // dropDepth values below 5 stop on the first walkable tile, or at once when
                    // dropDepth is 4. Values 5..7 stop on step dropDepth - 5. Larger values end in
                    // setMode(0) after three steps.
                    if (dropDepth < 5)
                    {
                        if ((dropDepth == 4) ||
                               (canvas.level.isWalkable(MapRenderer.tiles[tileY][tileX])))
                        {
                            state = 7;

                            // Example: dropDepth 4 off map 11 with facing 2 adds 8 and then takes
                            // 10 on the first tick, a net 2 up before the landing pause.
                            if (facing != 0)
                            {
                                if (MapRenderer.mapIndex == 11)
                                    posY -= 8 + 4 + 2;
                                else
                                    posY -= 8 + 2;
                            }
                            else
                            {
                                posY -= 8;
                            }
                            stepIndex = -1;
                        }
                    }
                    else if (dropDepth < 8)
                    {
                        if (stepIndex == dropDepth - 5)
                        {
                            state = 7;

                            stepIndex = -1;

                            posY -= 6;
                        }
                        // In this range each tick whose tile is not walkable adds another 8, so
                        // the fall runs at 16 pixels a tick.
                        if ((!canvas.level.isWalkable(MapRenderer.tiles[tileY][tileX])))
                        {
                            posY += 8;
                        }
                    }
                    else if (stepIndex >= 3)
                    {
                        setMode(0);
                    }
                }
                // Every branch reaches this increment, so the -1 set above starts state 7 at step
                // 0.
                stepIndex++;
                break;

            case 6:
                switch (facing)
                {
                    case 1:
                        // Facing 1 advances along posY only. Facings 2 and 3 also drift 2 pixels a
                        // tick along posX.
                        pushDistance = 0;

                        posY += pushDistance;

                        posY += moveSpeed;
                        break;
                    case 2:
                        pushDistance = 2;
                        posX -= pushDistance;
                        posY += moveSpeed;
                        break;
                    case 3:
                        pushDistance = 2;
                        posX += pushDistance;
                        posY += moveSpeed;
                        break;

                    default:
                }

                // Slide length is twice the negative drop in pathSteps[1]. Example: pathSteps[1] =
                // -2 ends after stepIndex 3, which is 4 ticks at moveSpeed 8, or 32 pixels of
                // posY.
                if (stepIndex == -pathSteps[1] * 2 - 1)
                {
                    state = 7;

                    stepIndex = -1;
                }
                stepIndex++;
                return;

            case 7:
                // Landing pause of steps 0 to 3, four ticks, then idle with the same facing.
                if (stepIndex++ > (2))
                {
                    setState((byte) 0, facing);
                    stepIndex = 0;

                    return;
                }
                break;

            case 16:
                // Steps 0 to 5, then idle; setState with state 16 already played music 3 and
                // cleared alert on entry.
                if (stepIndex++ >= 4 + 1)
                {
                    state = 0;

                    stepIndex = 0;

                    return;
                }
                break;

            case 25:
                // Counts up to 14 and then holds in state 26.
                if (stepIndex++ >= 14)
                {
                    state = 26;
                    stepIndex = 0;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws frame number frame & 0xff as pieces cut from manImage, each placed at (x, y) plus its
     * signed offsets. Mirroring reflects every piece about x: a piece at offset -4 and 12 wide
     * spans x - 4 to x + 8 normally and x - 8 to x + 4 mirrored. Pieces wholly off the screen are
     * skipped, and a piece crossing the top or bottom edge gets a clip trimmed to the screen.
     */
    public final void drawSprite(Graphics graphics, int x, int y, boolean mirror, int frame)
    {
        byte[] fd = spriteFrames[frame & 0xff];

        int fx;
        int fy;
        int w;
        int h;

        int sx = 0;
        int sy = 0;

        for (int i = 0; i < fd.length; i += 4)
        {
            // A rectangle index times 4 is the position of its first short in spriteRects.
            int sIdx = (fd[i] & 0xff) << 2;

            fx = spriteRects[sIdx];

            fy = spriteRects[sIdx + 1];

            w = spriteRects[sIdx + 2];
            h = spriteRects[sIdx + 3];

            sx = x;
            sy = y;

            if (mirror)
            {
                sx -= (fd[2 + i] + w);
            } else
            {
                sx += fd[2 + i];
            }
            sy += fd[3 + i];

            if (((sy > GameCanvas.screenHeight) || ((sy + h) < 0) ||
                    (sx > GameCanvas.screenWidth) ||
                    ((sx + w) < 0))) continue;

            if ((sy + h) > GameCanvas.screenHeight)
            {
                graphics.setClip(sx, sy, w, GameCanvas.screenHeight - sy);
            } else if (sy < 0)
            {
                graphics.setClip(sx, 0, w, h + sy);
            } else
            {
                graphics.setClip(sx, sy, w, h);
            }

            // In the horizontally flipped sheet a piece's left edge sits at imageWidth - fx - w,
            // so the sheet is drawn that far left of sx; unflipped it is drawn fx left of sx.
            // Either way only the clip shows.
            if (mirror)
            {
                directGraphics = DirectUtils.getDirectGraphics(graphics);

                int of = manImage.getWidth() - fx - w;

                directGraphics.drawImage(manImage, sx - of, sy - fy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            } else
            {
                graphics.drawImage(manImage, sx - fx, (sy) - fy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Countdown in HUD paints. The flood columns at x 65 and 52 stop drawing below 4800 and 2400,
     * and the one at x 39 once it reaches 0.
     */
    int timeLeft = 2 * 60 * 60;

    /**
     * Draws the HUD. It also runs the countdown, which loses one unit per paint while canvas.state
     * is MAIN_SCREEN, screen is 0, animating is set and the ending is not shown.
     */
    public final void paintHud(Graphics graphics)
    {
        // A clip is set before each image so only the intended cell of each strip shows.
        graphics.setClip(2, 8, 105, 26);
        graphics.drawImage(troughImage, 2, 8, Graphics.TOP | Graphics.LEFT);

        if ((canvas.state == GameCanvas.MAIN_SCREEN) && (canvas.screen == 0))
        {
            if (animating && !canvas.engine.endingShown)
                timeLeft--;
        }

        // Each flood column shows one 8-pixel cell: tick / 2 % 3 steps through cells 0 to 2 every
        // two ticks, and below the column's threshold (1200, 3000, 5000) cells 3 to 5 are used.
        // The +2 and +4 on tick stagger the columns. Example: tick 5 gives 2, so the image is
        // drawn 16 pixels left.
        if (timeLeft > 0)
        {
            graphics.setClip(39, 2, 8, 20);

            if (timeLeft >= 20 * 60)
                graphics.drawImage(floodImage, 39 - canvas.tick / 2 % 3 * 8, 2, Graphics.TOP | Graphics.LEFT);
            else
                graphics.drawImage(floodImage, 39 - (canvas.tick / 2 % 3 + 3) * 8, 2, Graphics.TOP | Graphics.LEFT);
        }

        if (timeLeft >= 40 * 60)
        {
            graphics.setClip(52, 2, 8, 20);

            if (timeLeft >= 50 * 60)
                graphics.drawImage(floodImage, 52 - (canvas.tick + 2) / 2 % 3 * 8, 2, Graphics.TOP | Graphics.LEFT);
            else
                graphics.drawImage(floodImage, 52 - ((canvas.tick + 2) / 2 % 3 + 3) * 8, 2, Graphics.TOP | Graphics.LEFT);
        }

        if (timeLeft >= 80 * 60)
        {
            graphics.setClip(65, 2, 8, 20);

            if (timeLeft >= 5000)
                graphics.drawImage(floodImage, 65 - (canvas.tick + 4) / 2 % 3 * 8, 2, Graphics.TOP | Graphics.LEFT);
            else
                graphics.drawImage(floodImage, 65 - ((canvas.tick + 4) / 2 % 3 + 3) * 8, 2, Graphics.TOP | Graphics.LEFT);
        }

        int stripOffset = 0;

        // The action strip is anchored by its right edge at x 45 for stride 2 or x 24 for stride
        // 4, and the clip from x 7 to 21 shows the matching part.
        if (stride == 2)
        {
            stripOffset = 38;
        }
        else if (stride == 4)
        {
            stripOffset = 17;
        }

        graphics.setClip(7, 11, (8 * 2) - 1, 22);

        graphics.drawImage(GameCanvas.actionImage, 2 + stripOffset + 5, 11, Graphics.TOP | Graphics.RIGHT);

        if (flashing)
        {
            if ((canvas.state == GameCanvas.MAIN_SCREEN) && (canvas.screen == 0))
            {
                // The bar only drains on main-screen paints and update() refills it while alert is
                // set, so it shrinks only after alert clears; at 480 it is 48 pixels long.
                if (flashTimer <= 0)
                {
                    flashTimer = 0;
                    flashing = false;
                }
                else
                    flashTimer--;
            }

            if (flashTimer > 0)
            {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0x20B8);
                graphics.drawLine(34, 24, 34 + flashTimer / 10, 24);
                graphics.setColor(0x50C8);
                graphics.drawLine(34, 25, 34 + flashTimer / 10, 25);
                graphics.setColor(0xe0f8);
                graphics.drawLine(34, 26, 34 + flashTimer / 10, 26);
            }
        }

        // The pickup count is drawn as a multiplication sign and the number, beside the icon at
        // (142, 13).
        graphics.setClip(0, 0, 176, 208);

        graphics.drawImage(MapRenderer.effectImage, 14 + 128, 13, Graphics.TOP | Graphics.LEFT);

        GameCanvas.drawOutlinedText(graphics,
                                   "" + '\u00D7' +
                                   String.valueOf(canvas.engine.pickupCount),
                                   152,
                                   13 + 5,
                                   Graphics.TOP | Graphics.LEFT, 0x333333,
                                   0xffffff);
    }

    /**
     * Returns the tile value of the first walkable tile in the scan for the current facing, or -1.
     * Facing 1 scans up to five tiles downward; facings 2 and 3 scan five rows down the column to
     * the left or right. Facing 0 always returns -1.
     */
    private int findNearbyTarget(int row, int column)
    {
        int y2;

        switch (facing)
        {
            case 1:
                // Checks rows row + 1 to row + 5 straight below, stopping at the map's last row.
                for (int i = 1; i < 6; i++)
                {
                    if (row + i >= MapRenderer.tiles.length)
                    {
                        break;
                    }

                    if (canvas.level.isWalkable(MapRenderer.tiles[row + i][column]))
                    {
                        return canvas.level.getTileNibble(column, row + i);
                    }
                }
                break;

            case 2:
                for (y2 = 0; y2 < 5; y2++)
                {
                    // Needs at least two columns to the left, although only the column directly
                    // left is read.
                    if (column - 2 < 0 || row + y2 >= MapRenderer.tiles.length)
                    {
                        break;
                    }

                    if (canvas.level.isWalkable(MapRenderer.tiles[row + y2][column - 1]))
                    {
                        return canvas.level.getTileNibble(column - 1, row + y2);
                    }
                }
                break;
            case 3:
                for (y2 = 0; y2 < 5; y2++)
                {
                    if ((column + 2 > (MapRenderer.tiles[0].length)) || (row + y2 >= MapRenderer.tiles.length))
                    {
                        break;
                    }

                    // Tests the tile directly right of the start, not the scanned row, so the scan
                    // either runs through all five rows or stops at once.
                    if (canvas.level.isWalkable(MapRenderer.tiles[row][column + 1]) || canvas.level.isLedgeTile(MapRenderer.tiles[row][column + 1]))
                    {
                        if (canvas.level.isWalkable(MapRenderer.tiles[row + y2][column + 1]))
                        {
                            return canvas.level.getTileNibble(column + 1, row + y2);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                break;

            default:
        }

        return -1;
    }

    public final short getY()
    {
        // A cast to short keeps 16 bits, so positions above 32767 wrap.
        return ((short) posY);
    }

    public final short getX()
    {
        return ((short) posX);
    }

    public final void loadAssets()
    {
        // Must run before any update or paint. It loads the images, reports progress at 10, 20, 30
        // and 40 percent with repaint and serviceRepaints so the loading screen can redraw, reads
        // man.dat through loadPackage, fills the two step tables and builds frameTable from
        // rawFrames, which it then drops.
        jumpHeight = offsetY = 0;
        stride = 2;

        frameTable = new byte[27][4][];

        floodImage = GameResources.loadImage("flood.png",
                "P");

        canvas.loadPercent = 10;
        canvas.repaint();
        canvas.serviceRepaints();
        troughImage = GameResources.loadImage("trough.png",
                                              "P");

        manImage = GameResources.loadImage("man.png",
                "tmp");

        shadowImage = GameResources.loadImage("shadow.png", "P");

        canvas.loadPercent = 20;

        canvas.repaint();
        canvas.serviceRepaints();

        spriteImage = GameResources.loadImage("sprite.png", "P");

        loadPackage("man.dat");

        jumpOffsets = new int[15];

        // Rises to 20 at step 6 and falls back symmetrically. Entry 9 is 16, so the one-up landing
        // at step 9 moves posY exactly one tile through commitStep.
        jumpOffsets[0] = 0;
        jumpOffsets[1] = 0;
        jumpOffsets[2] = 12;
        jumpOffsets[3] = 16;
        jumpOffsets[4] = 18;
        jumpOffsets[5] = 19;

        jumpOffsets[6] = 20;

        jumpOffsets[7] = 19;
        jumpOffsets[8] = 18;
        jumpOffsets[9] = 16;
        jumpOffsets[10] = 12;

        jumpOffsets[11] = 0;
        jumpOffsets[12] = 0;
        jumpOffsets[13] = 0;
        jumpOffsets[14] = 0;

        canvas.loadPercent = 30;

        canvas.repaint();
        canvas.serviceRepaints();

        stepOffsets = new int[14];

        // Entries sum to 40; states 9, 10 and 24 read them forward, backward and from index 4.
        stepOffsets[0] = 0;
        stepOffsets[1] = 2;
        stepOffsets[2] = 2;
        stepOffsets[3] = 1;

        stepOffsets[4] = 10;

        stepOffsets[5] = 6;
        stepOffsets[6] = 4;
        stepOffsets[7] = 15;

        stepOffsets[8] = 0;
        stepOffsets[9] = 0;
        stepOffsets[10] = 0;
        stepOffsets[11] = 0;
        stepOffsets[12] = 0;
        stepOffsets[13] = 0;

        // Rows are states and columns facings; facing 3 takes facing 2's list, which paint mirrors
        // for facing 2 only.
        frameTable[0][0] = rawFrames[2];
        frameTable[0][1] = rawFrames[1];
        frameTable[0][2] = rawFrames[0];
        frameTable[0][3] = frameTable[0][2];

        frameTable[1][0] = rawFrames[5];
        frameTable[1][1] = rawFrames[4];
        frameTable[1][2] = rawFrames[3];
        frameTable[1][3] = frameTable[1][2];

        frameTable[2][0] = rawFrames[8];
        frameTable[2][1] = rawFrames[7];
        frameTable[2][2] = rawFrames[6];
        frameTable[2][3] = frameTable[2][2];

        frameTable[3][0] = rawFrames[13];
        frameTable[3][1] = rawFrames[12];
        frameTable[3][2] = rawFrames[11];
        frameTable[3][3] = frameTable[3][2];

        frameTable[4][0] = rawFrames[10];
        frameTable[4][1] = rawFrames[12];
        frameTable[4][2] = rawFrames[9];
        frameTable[4][3] = frameTable[4][2];

        // One-entry lists hold a single pose taken from another animation: state 5 uses entry 2 of
        // state 4's lists, state 6 entry 3 of the state-3 jump lists, and state 7 entries 12 to 14
        // of those jump lists.
        frameTable[5][0] = new byte []{rawFrames[10][2]};
        frameTable[5][1] = new byte[]{rawFrames[10][2]};
        frameTable[5][2] = new byte[]{rawFrames[9][2]};
        frameTable[5][3] = new byte[]{rawFrames[9][2]};

        frameTable[6][0] = new byte []{rawFrames[13][3]};
        frameTable[6][1] = new byte[]{rawFrames[12][3]};
        frameTable[6][2] = new byte[]{rawFrames[11][3]};
        frameTable[6][3] = new byte[]{rawFrames[11][3]};

        frameTable[7][0] = new byte []{rawFrames[13][12], rawFrames[13][13], rawFrames[13][14]};
        frameTable[7][1] = new byte []{rawFrames[12][12], rawFrames[12][13], rawFrames[12][14]};
        frameTable[7][2] = new byte []{rawFrames[11][12], rawFrames[11][13], rawFrames[11][14]};
        frameTable[7][3] = new byte []{rawFrames[11][12], rawFrames[11][13], rawFrames[11][14]};

        frameTable[8][0] = rawFrames[15];
        frameTable[8][1] = rawFrames[15];
        frameTable[8][2] = rawFrames[14];
        frameTable[8][3] = frameTable[8][2];

        frameTable[9][0] = rawFrames[17];
        frameTable[9][1] = frameTable[9][0];
        frameTable[9][2] = rawFrames[16];
        frameTable[9][3] = frameTable[9][2];

        // State 24's list is entries 4 to 13 of the climb list, matching the stepOffsets[stepIndex
        // + 4] that state plays; the source list must hold at least 14 entries or System.arraycopy
        // throws.
        byte[] tmp = new byte[10];
        System.arraycopy(frameTable[9][0], 4, tmp, 0, tmp.length);

        frameTable[24][0] = tmp;

        frameTable[10][0] = rawFrames[37];
        frameTable[10][1] = rawFrames[37];
        frameTable[10][2] = rawFrames[36];
        frameTable[10][3] = frameTable[10][2];

        // States 11 and 21 get lists only for facings 0 and 1, the facings they are entered with.
        frameTable[11][0] = rawFrames[26];
        frameTable[11][1] = rawFrames[26];

        frameTable[12][0] = rawFrames[20];
        frameTable[12][1] = rawFrames[19];
        frameTable[12][2] = rawFrames[18];
        frameTable[12][3] = frameTable[12][2];

        frameTable[13][0] = rawFrames[23];
        frameTable[13][1] = rawFrames[22];
        frameTable[13][2] = rawFrames[21];
        frameTable[13][3] = frameTable[13][2];

        // States 14 and 15 freeze the push and pull lists on entries 1 and 0.
        frameTable[14][0] = new byte []{rawFrames[20][1]};
        frameTable[14][1] = new byte[]{rawFrames[19][1]};
        frameTable[14][2] = new byte[]{rawFrames[18][1]};
        frameTable[14][3] = new byte[]{rawFrames[18][1]};

        frameTable[15][0] = new byte []{rawFrames[23][0]};
        frameTable[15][1] = new byte[]{rawFrames[22][0]};
        frameTable[15][2] = new byte[]{rawFrames[21][0]};
        frameTable[15][3] = new byte[]{rawFrames[21][0]};

        frameTable[16][0] = rawFrames[25];
        frameTable[16][1] = rawFrames[25];
        frameTable[16][2] = rawFrames[25];
        frameTable[16][3] = frameTable[16][2];

        frameTable[17][0] = rawFrames[24];
        frameTable[17][1] = rawFrames[24];
        frameTable[17][2] = rawFrames[24];
        frameTable[17][3] = frameTable[17][2];

        frameTable[25][0] = rawFrames[24];
        frameTable[25][1] = rawFrames[24];
        frameTable[25][2] = rawFrames[24];
        frameTable[25][3] = rawFrames[24];

        // End sequence: state 17 plays list 24, states 22 and 26 hold its entry 13, and state 23
        // has only a facing-1 list, the facing setMode(0) sets.
        frameTable[22][1] = new byte[]{rawFrames[24][13]};

        frameTable[26][0] = frameTable[22][1];
        frameTable[26][1] = frameTable[22][1];
        frameTable[26][2] = frameTable[22][1];
        frameTable[26][3] = frameTable[22][1];

        frameTable[23][1] = new byte[]{rawFrames[12][3]};

        frameTable[20][0] = rawFrames[29];
        frameTable[20][1] = rawFrames[28];
        frameTable[20][2] = rawFrames[27];
        frameTable[20][3] = frameTable[20][2];

        frameTable[18][0] = rawFrames[32];
        frameTable[18][1] = rawFrames[31];
        frameTable[18][2] = rawFrames[30];
        frameTable[18][3] = frameTable[18][2];

        frameTable[19][0] = rawFrames[35];
        frameTable[19][1] = rawFrames[34];
        frameTable[19][2] = rawFrames[33];
        frameTable[19][3] = frameTable[19][2];

        frameTable[21][0] = new byte []{rawFrames[26][1]};

        frameTable[21][1] = new byte []{rawFrames[26][1]};

        // rawFrames is released once every list the table needs has been taken out of it.
        rawFrames = null;

        canvas.loadPercent = 40;

        canvas.repaint();
        canvas.serviceRepaints();
    }

    // Reads the sprite rectangles, the sprite frames and the raw animation frames from the package.
    public final void loadPackage(String name)
    {
        try
        {
            // Layout, big-endian as DataInputStream reads it: an unsigned short rectangle count
            // and four shorts each; an unsigned short frame count, each frame a piece count byte
            // and four bytes per piece; an unsigned short animation count, each a length byte and
            // that many frame ids. Any exception is caught and the arrays stay as built so far.
            byte[] data = GameResources.loadPackageEntry("/tmp.pkg", name);

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            int len = 0;

            spriteRects = new short[(len = dis.readUnsignedShort()) * 4];

            for (int i = 0; i < len; i++)
            {
                spriteRects[(i * 4)] = dis.readShort();

                spriteRects[(i * 4) + 1] = dis.readShort();
                spriteRects[(i * 4) + 2] = dis.readShort();
                spriteRects[(i * 4) + 3] = dis.readShort();
            }

            spriteFrames = new byte[len = dis.readUnsignedShort()][];

            for (int i = 0; i < len; i++)
            {
                spriteFrames[i] = new byte[(dis.readByte() & 255) * 4];
                dis.read(spriteFrames[i], 0, spriteFrames[i].length);
            }

            rawFrames = new byte[len = dis.readUnsignedShort()][];

            for (int i = 0; i < len; i++)
            {
                rawFrames[i] = new byte[dis.readByte() & 255];

                dis.read(rawFrames[i], 0, rawFrames[i].length);
            }

            dis.close();
            bais.close();
        }
        catch (Exception ex)
        {
        }
    }

    private void advanceFrame()
    {
        // frameId takes the entry at the cursor before the cursor moves, so a new list shows its
        // first entry. States 0, 1, 11, 12, 13, 18 and 20 advance every 4th tick, states 2, 16, 17
        // and 19 every 2nd, all others every tick; a 4-entry list in state 1 shows each entry for
        // 4 ticks.
        if (frames == null)
            return;

        if ((frameCursor >= frames.length) || (frameCursor < 0))
            frameCursor = 0;
        frameId = frames[frameCursor];

        if ((state == 1) || (state == 18) ||
                (state == 0) || (state == 20) ||
                (state == 11) ||
                (state == 12) ||
                (state == 13))
        {
            if (frameCounter % 4 == 0)
            {
                frameCursor++;
            }
        }
        else if ((state == 2) || (state == 19) || (state == 17) || (state == 16))
        {
            if (frameCounter % 2 == 0)
            {
                frameCursor++;
            }
        }
        else
        {
            frameCursor++;
        }
    }

    /**
     * The shadow is drawn only in ground states and without a vertical offset. Intro states 22,
     * 17, 23 and the state-7 wait draw at the intro position, unmirrored. Otherwise the sprite
     * sits at screen centre shifted by scroll and base. jumpHeight raises it, and spriteShiftY
     * is added to the vertical coordinate.
     */
    public final void paint(Graphics graphics)
    {
        // The shadow sits at x 88 and y 104 plus base and scroll, centred in a 10 by 5 clip.
        if ((state != 11) &&
                (state != 9) &&
                (state != 10) &&
                (state != 11) && (state != 26) && (state != 8) && (offsetY == 0))
        {
            graphics.setClip(baseX + 88 + canvas.level.scrollX - (10 / 2),
                    baseY + 102 + canvas.level.scrollY + offsetY,
                    10, 5);

            graphics.drawImage(shadowImage, baseX + 88 + canvas.level.scrollX,
                               baseY + 72 + 32 + canvas.level.scrollY + offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // The end sequence and the game-over idle draw at introX and introY without scroll or
        // mirroring and skip the floater.
        if ((state == 22) || (state == 17) || (state == 23) || ((state == 0) && (canvas.state == GameCanvas.GAME_OVER_SCREEN)))
        {
            drawSprite(graphics, introX, introY, false, frameId);
        }
        else
        {
            // Facing 2 is drawn mirrored about the same x.
            if (facing == 2)
            {
                drawSprite(graphics,
                           baseX + (GameCanvas.screenWidth / 2) + canvas.level.scrollX + offsetX,
                           baseY - jumpHeight + (GameCanvas.screenHeight / 2) + canvas.level.scrollY + spriteShiftY,
                           true, frameId);
            }
            else
            {
                drawSprite(graphics, baseX + (GameCanvas.screenWidth / 2) + canvas.level.scrollX + offsetX,
                           baseY - jumpHeight + (GameCanvas.screenHeight / 2) + canvas.level.scrollY + spriteShiftY, false,
                           frameId);
            }

            if (animating)
            {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                paintFloater(graphics);
            }
        }
    }

    /**
     * Moves the current jumpHeight into posY and zeroes it, so the jump height stops being
     * drawn.
     */
    public final void commitStep()
    {
        posY -= jumpHeight;
        jumpHeight = 0;
    }

    public final void setMode(int mode)
    {
        // Starts the end sequence: mode 1 enters state 17 at (88, 94), mode 0 the state-23 fall
        // from (88, 6) facing 1 with frameCounter zeroed; other modes change no state. Every mode
        // stops the countdown and floater, clears alert, sets GameCanvas.gameOverActive and calls
        // GameCanvas.playMusic(5).
        animating = false;
        switch (mode)
        {
            case 1:
                state = 17;
                introX = 88;
                introY = 94;
                stepIndex = -1;
                break;
            case 0:
                state = 23;
                frameCounter = 0;
                introX = 88;
                introY = 6;
                facing = 1;
                stepIndex = -1;
                break;
            default:
        }
        GameCanvas.gameOverActive = true;

        animating = false;
        alert = false;
        GameCanvas.playMusic(5);
    }

    private void setFrameData(byte[] frmData)
    {
        // Restarts the cursor only for a different array; frameId is set to the list's first entry
        // on every call, so the list must not be empty.
        if (frames != frmData)
        {
            frameCursor = 0;
            frames = frmData;
        }
        frameId = frames[0];
    }

    public final void setPosition(int x, int y)
    {
        this.posX = x;
        this.posY = y;
    }

    public final void setState(byte state, byte dir)
    {
        // Sets only facing and state; callers reset stepIndex themselves and updateMovement picks
        // the frame list up. Entering state 16 plays music 3 and clears alert.
        if (state == 16)
        {
            GameCanvas.playMusic(3);
            alert = false;
        }
        this.facing = dir;
        this.state = state;
    }

    // Draws the small creature that wanders around the man.
    public final void paintFloater(Graphics graphics)
    {
        int x, y;

        // The floater moves in paint, so its speed is per paint. It first moves by its velocity,
        // then computes a target from 88 and 72 minus baseX, baseY and jumpHeight, shifted
        // bobRange pixels behind the facing, and steers only when it is more than 10 pixels right,
        // 16 left or 16 above or below that target; the new velocity takes effect on the next
        // paint.
        bubbleX += bounceX;
        bubbleY += bounceY;

        x = -baseX + 88;

        y = -baseY + (72 - jumpHeight);

        if (state == 1)
        {
            bobRange = 20;
        }
        else if ((state == 2) || (state == 3))
        {
            bobRange = 40;
        }
        else
        {
            bobRange = 0;
        }

        switch (facing)
        {
            case 0:
                y += bobRange;
                break;

            case 1:
                y -= bobRange;
                break;

            case 2:
                x += bobRange;
                break;

            case 3:
                x -= bobRange;
                break;
        }

        // When nextRandom() % 20 is 0 for an axis, that axis's velocity flips, giving a random
        // wobble.
        int ri = GameResources.nextRandom() % 20;

        int rj = GameResources.nextRandom() % 20;

        if (ri == 0)
        {
            bounceX = -bounceX;
        }

        if (rj == 0)
        {
            bounceY = -bounceY;
        }

        if ((state != 1) &&
                (state != 2) && (state != 3))
        {
            bubbleSpeed = 1;
        }
        else
        {
            bubbleSpeed = 2;
        }

        if (bubbleX > x + 10)
        {
            bounceX = -bubbleSpeed;
        }
        else if (bubbleX < x - 16)
        {
            bounceX = bubbleSpeed;
        }

        if (bubbleY > y + 16)
        {
            bounceY = -bubbleSpeed;
        }
        else if (bubbleY < y - 16)
        {
            bounceY = bubbleSpeed;
        }

        graphics.setClip(bubbleX + canvas.level.scrollX,
                bubbleY + canvas.level.scrollY, 16, 16);

        graphics.drawImage(ManSprite.spriteImage, bubbleX + canvas.level.scrollX -
                ((GameResources.nextRandom() % 2) * 16), bubbleY + canvas.level.scrollY, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, 176, 208);
    }

    public final void update()
    {
        // Movement runs before tileY and tileX are refreshed, so every tile lookup inside
        // updateMovement uses the previous tick's position.
        updateMovement();

        // advanceFrame runs after movement, so it reads the list chosen in updateMovement this
        // tick.
        advanceFrame();

        tileY = posY / 16;

        tileX = posX / 16;

        // anchorLevel is held while a move animation runs (it only follows groundLevel in states 0
        // and 7 or on a jump start), so a change of groundLevel meanwhile shows here as a vertical
        // shift of 16 pixels per tile.
        offsetY = (anchorLevel - groundLevel) * 16;

        frameCounter++;

        if (frameCounter >= 10000)
        {
            frameCounter = 0;
        }

        // While alert holds, the HUD bar is kept at full length.
        if (alert)
        {
            flashing = true;

            flashTimer = 32 * 15;
        }
    }
}
