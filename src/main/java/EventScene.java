/*
 * Runs the game's scripted events, dialogs and save snapshots. update() gates everything: while no
 * dialog holds triggered, it calls checkInteraction for doors and runSceneLogic, which branches on
 * stage and sceneId and tests the hero's tile against fixed rectangles to flip map cells, teleport
 * flags and tiles or call startEvent. startEvent puts the canvas in DIALOG_SCREEN, paint draws the
 * current line through drawDialog and drawText, and advanceEvent or endEvent return to MAIN_SCREEN
 * and clear triggered. Timed sequences share one step counter and count ticks from startTick with
 * markTime and isTimeAt. saveState and loadState move state through an 1100-byte layout kept in
 * savedState and, for mode 1, a stored record, while drawBoss renders the stage 3 boss from
 * bossPhase.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventScene {
	/**
	 * Raised by the detour sequences while another map is shown and lowered when they put the hero
	 * back; loadState also clears it.
	 */
	public boolean paused = false;
	/**
	 * A 176 by 112 strip, 11 by 7 tiles of 16 px, rendered once by the intro and the ending from
	 * MapData.stripLayers, then copied into screenBuffer at y 48 on each pass that needs it.
	 */
	public Image sceneImage;
	/**
	 * True from runStep's step 1 to its step 4, while the hero is parked on map 2; the scene
	 * branches include it in their trigger test so runStep keeps being called after the hero has
	 * left the trigger tile.
	 */
	private boolean inEvent;
	/**
	 * Hero pixel position remembered before a sequence moves him (runStep and the stage 3 boss
	 * intro), written back when that sequence ends.
	 */
	private int savedX;
	private int savedY;
	/**
	 * Tick value that isTimeAt counts from; markTime copies game.tick into it, and the intro skip
	 * sets it backwards.
	 */
	public int startTick;
	/**
	 * Latest snapshot from saveState, 1100 bytes; loadState mode 2 restores from it and mode 1
	 * replaces it with the stored record. Static, so it outlives any one EventScene.
	 */
	private static byte[] savedState = new byte[1100];
	/**
	 * Graphics of screenBuffer; the intro and the ending paint into it, and it is recreated
	 * whenever screenBuffer is rebuilt.
	 */
	Graphics offGraphics;
	public Image screenBuffer;
	/**
	 * General busy latch: set by cutscenes, runStep and the boss fight, used as a one-shot guard
	 * by the stage 1 scene 7 switch, and as the stop latch on the stage 1 scene 8 ice field. Saved
	 * at offset 11.
	 */
	public boolean eventActive;
	/**
	 * One byte per event number, 0 until that one-time event has fired and 1 after; 80 entries,
	 * copied into snapshot offsets 20 to 99.
	 */
	public static byte[] eventFlags = new byte[80];
	/**
	 * Set in boss step 5 when the four wave cells are all 0, and consumed later in the same pass,
	 * where it lowers wave by one.
	 */
	private boolean wavePending;
	public int bossX;
	public int bossY;
	/**
	 * Waves left in the boss fight: 3 from step 4 and after loadState, counted down through
	 * wavePending; 0 moves the fight to step 6, and while above 0 it picks spawnPoints[wave - 1].
	 */
	private byte wave;
	/**
	 * Pixel points where the boss waits at tick 330 of each boss timeline, indexed by wave - 1, so
	 * the first wave (wave 3) uses the last entry.
	 */
	private static short[][] spawnPoints = new short[][]{{16, 224}, {272, 224}, {136, 384}};
	/**
	 * Dialog box size in pixels; drawDialog centres the box horizontally with its bottom 3 px
	 * above the screen bottom, and drawText clips to the bottom 60 rows.
	 */
	private static short boxHeight = 60;
	private static short boxWidth = 170;
	public boolean hideHud;
	/**
	 * Current line of the open dialog, from 0; it selects both the string (base + lineIndex) and
	 * the portrait side (script slot lineIndex + 1).
	 */
	private short lineIndex;
	/**
	 * Row of GameResources.scripts for the open dialog, set by startEvent.
	 */
	private short eventIndex;
	private Image portraitImage;
	/**
	 * Static boss sprite strip loaded by loadImages; drawBoss cuts its halves out with clip
	 * rectangles.
	 */
	private static Image bossImage = null;
	/**
	 * Selects what drawBoss draws: 0 nothing, 7 a flicker, 4 a horizontal beam, 8 a vertical beam,
	 * and 5, 6 and 8 add sparks. The stage 3 boss fight writes it and loadState clears it.
	 */
	static byte bossPhase = 0;
	/**
	 * Stage 3 switch order, one byte per switch 1 to 9 at index number - 1: 1 still up, 0 pressed
	 * in sequence. Stored at snapshot offsets 100 to 108 on stage 3.
	 */
	public static byte[] switchStates = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
	/**
	 * Four indicator bytes for the stage 1 runStep sequences; runStep blinks slotStates[index] and
	 * leaves it 0. While any is nonzero, stage 1 scene 2 pushes the hero back from tile row 23.
	 * Saved at offsets 100 to 103 on stage 1.
	 */
	public byte[] slotStates;
	/**
	 * While true, update skips both checkInteraction and runSceneLogic; startEvent sets it, and it
	 * is cleared when the dialog ends or in runStep step 3. Several camera pans also set it
	 * directly.
	 */
	public boolean triggered;
	/**
	 * The one step counter shared by every sequence in runSceneLogic and runStep; a finished
	 * sequence puts it back to 0, and loadState clears it.
	 */
	public byte step;
	/**
	 * Marks that the scripted intro or arrival sequence of the current scene runs in place of the
	 * normal triggers; saved at offset 9.
	 */
	public boolean cutsceneActive;
	/**
	 * Chooses the inner branch of runSceneLogic for the current stage; this class sets it in the
	 * stage hand-offs, the stage 2 scene 8 detour and runStep.
	 */
	public int sceneId;
	/**
	 * Number of collectibles taken; the first opens event 7 and later ones event 8. At 7 the
	 * ending opens event 37 instead of 36 and drawBoss scatters yellow dots. Saved at offset 13.
	 */
	public byte pickupCount;
	private GameCanvas game;
	public boolean endingShown;
	private static short lineSpacing = 17;
	private static short charsPerLine = 13;
	/**
	 * Raised while the intro or arrival screens are up and lowered when play resumes; saved at
	 * offset 18.
	 */
	public boolean showing;
	public int tick;
	/**
	 * Stage 1 scene 8 counter: 0 idle, otherwise advanced every 20 ticks by runSceneLogic.
	 */
	public int icePathStep;
	/**
	 * True while the stage 1 scene 5 floor puzzle is solved (all four cells 0); the camera pan
	 * runs only on the false-to-true change and the revert only on true-to-false. Saved at offset
	 * 104.
	 */
	public boolean toggled;
	public boolean keyHeld;
	public int mapTitleTimer;

	/**
	 * Sets every flag to its idle value, builds a 176 by 208 off-screen buffer with its Graphics,
	 * keeps game for all later calls, and loads both images.
	 */
	public EventScene(GameCanvas game) {
		portraitImage = null;
		step = 0;
		cutsceneActive = false;
		triggered = false;
		eventActive = false;
		hideHud = false;
		endingShown = false;
		startTick = 0;
		sceneId = 0;
		tick = 0;
		icePathStep = 0;
		savedX = 0;
		savedY = 0;
		slotStates = new byte[]{1, 1, 1, 1};
		pickupCount = 0;
		screenBuffer = Image.createImage(176, 208);
		sceneImage = null;
		showing = false;
		toggled = false;
		inEvent = false;
		offGraphics = screenBuffer.getGraphics();
		wave = 0;
		bossX = 100;
		bossY = 100;
		wavePending = false;
		lineIndex = 0;
		eventIndex = 0;
		this.game = game;
		loadImages();
	}

	/**
	 * Opens dialog `index` from its first line. DIALOG_SCREEN is what paint and update treat as
	 * dialog mode. triggered stays set until the dialog ends, so scene logic pauses meanwhile.
	 */
	public final void startEvent(int index) {
		game.clearHeldKeys();
		triggered = true;
		eventIndex = (short) index;
		lineIndex = 0;
		game.state = GameCanvas.DIALOG_SCREEN;
	}

	/**
	 * Every timed sequence calls this at the start of a wait; each isTimeAt threshold after it
	 * counts from this tick until the next call.
	 */
	public final void markTime() {
		startTick = game.tick;
	}

	/**
	 * bossX and bossY are world pixels. Subtracting the map scroll gives the screen position,
	 * and the sprite is drawn 27 px above it. The boss is drawn as two halves cut from bossImage,
	 * with the right half mirrored. Phase 0 draws nothing.
	 */
	public final void drawBoss(Graphics g) {
        // Phase 0 returns before the shadow too, so a hidden boss leaves no shadow.
        if (bossPhase == 0) return;

        // The mirrored right halves go through dg, which is obtained from g; everything else draws
        // on g.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Worked: with bossX 136, tileStartX 2 and offsetX 4, px is 136 - 32 - 4 = 100.
        int px = bossX - MapRenderer.tileStartX * 16 - MapRenderer.offsetX;
        int py = bossY - MapRenderer.tileStartY * 16 - MapRenderer.offsetY - 27;

        // Draw Shadow
        g.setClip(px + 11, py + 41, 10, 5);
        g.drawImage(ManSprite.shadowImage, px + 11, py + 41, 20);

        switch (bossPhase) {
            // Phases 1 and 7 show a still pose. Phase 7 skips the sprite on ticks where tick / 2
            // is odd, a two-tick on, two-tick off flicker; the shadow still draws.
            case 1:
            case 7:
                // phase 7 flickers
                if (bossPhase == 7 && (game.tick / 2 % 2) == 1) break;
                
                // Each half is a 15-px-wide clip; the left half shows the image from px + 1, and
                // the mirrored draw is offset so a slice of the flipped strip lands in the
                // right-hand clip.
                g.setClip(px, py, 15, 43);
                g.drawImage(bossImage, px + 1, py, 20);
                g.setClip(px + 16, py, 15, 43);
                dg.drawImage(bossImage, px - 40, py, 20, DirectGraphics.FLIP_HORIZONTAL);
                break;

            // Phases 2, 4 and 5 animate by shifting the source 16 px on odd ticks. Worked: on an
            // even tick the left half draws the image at px - 15, on an odd tick at px - 31; the
            // mirrored half moves the opposite way.
            case 2:
            case 4:
            case 5:
                if (bossPhase == 4) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight); // Full screen beam
                	if((game.tick % 2) == 1) {
                		 g.setColor(0x666666);
                	} else {
                		 g.setColor(0xCCCCCC);
                	}
                    // the beam runs to the side of the screen where the hero stands
                    boolean heroOnLeft = game.hero.getX() <= bossX;
                    // Six lines on rows py + 17 to py + 22 form the beam: the outer pair flickers
                    // between two greys each tick, the next pair is blue and the inner pair white.
                    // They run from screen x 0 or 176 to the sprite's near edge, px or px + 30.
                    g.drawLine(heroOnLeft ? 0:176, py+22, px+(heroOnLeft ? 0:30), py+22);
                    g.drawLine(heroOnLeft ? 0:176, py+17, px+(heroOnLeft ? 0:30), py+17);
                    g.setColor(0x33CCFF);
                    g.drawLine(heroOnLeft ? 0:176, py+21, px+(heroOnLeft ? 0:30), py+21);
                    g.drawLine(heroOnLeft ? 0:176, py+18, px+(heroOnLeft ? 0:30), py+18);

                    g.setColor(0xFFFFFF);
                    g.drawLine(heroOnLeft ? 0:176, py+20, px+(heroOnLeft ? 0:30), py+20);
                    g.drawLine(heroOnLeft ? 0:176, py+19, px+(heroOnLeft ? 0:30), py+19);
                }
                g.setClip(px, py, 15, 43);
                g.drawImage(bossImage, px - 15 - (game.tick % 2) * 16, py, 20);
                g.setClip(px + 16, py, 16, 43);
                dg.drawImage(bossImage, px - 24 + (game.tick % 2) * 16, py, 20, DirectGraphics.FLIP_HORIZONTAL);

                if (bossPhase == 5) {
                    g.setClip(px, py, 32, 43);
                    g.setColor(0xFFFFFF);
                    // Phase 5 adds five white streaks 6 px tall; one random value sets both column
                    // and row, through r % 32 and r % 42, inside the 32 by 43 clip.
                    for(int i=0; i<5; i++) {
                        int r = GameResources.nextRandom();
                        g.drawLine(px + r % 32, py + r % 42, px + r % 32, py + r % 42 + 6);
                    }
                }
                break;

            case 3:
            // Phases 3, 6 and 8 use a wider 22-px clip per half that jitters 1 px right on odd
            // ticks.
            case 6:
            case 8:
                g.setClip(px - 6 + game.tick % 2, py, 22, 43);
                g.drawImage(bossImage, px - 53 + game.tick % 2, py, 20);
                g.setClip(px + 16 + game.tick % 2, py, 22, 43);
                dg.drawImage(bossImage, px + 16 + game.tick % 2, py, 20, DirectGraphics.FLIP_HORIZONTAL);

                // Phases 6 and 8 add five blue lines whose four endpoints come from separate
                // random values, all kept inside the sprite's 32 by 43 clip.
                if (bossPhase == 6 || bossPhase == 8) {
                    g.setClip(px, py, 32, 43);
                    g.setColor(0x33CCFF);
                    for (int i = 0; i < 5; i++) {
                        g.drawLine(px + GameResources.nextRandom() % 32, py + GameResources.nextRandom() % 42, 
                                   px + GameResources.nextRandom() % 32, py + GameResources.nextRandom() % 42);
                    }
                }
                
                if (bossPhase == 8) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                	if((game.tick % 2) == 1) {
                		 g.setColor(0x666666);
                	} else {
                		 g.setColor(0xCCCCCC);
                	}
                    // The phase 8 beam runs straight down for 32 px below the middle of the
                    // sprite, at columns 14 to 19, with the same edge, blue and white layering. With
                    // all seven pickups, yellow dots scatter in the 31 px below it.
                    g.drawLine(px+14, py+32, px+14, py + 64);
                    g.drawLine(px+19, py+32, px+19, py + 64);
                    g.setColor(0x33CCFF);
                    g.drawLine(px+15, py+32, px+15, py + 64);
                    g.drawLine(px+18, py+32, px+18, py + 64);

                    g.setColor(0xFFFFFF);
                    g.drawLine(px+16, py+32, px+16, py + 64);
                    g.drawLine(px+17, py+32, px+17, py + 64);
                    if(pickupCount == 7) {
                    	 g.setColor(0xFFFF00);
                    	 for(int i=0; i<20; i++) {
                         	int r = GameResources.nextRandom();
                         	// A drawLine with equal endpoints plots one pixel; r % 32 and r % 31
                         	// keep each dot within 32 columns and 31 rows below the beam end.
                         	g.drawLine(px+r%32, py+64 + r%31, px+r%32, py+64 + r%31);
                         }
                     }
                }
                break;
        }

    }

	/**
	 * A script row holds the first string index in slot 0, then one portrait side per line, where
	 * 99 means no portrait. The line shown is the string at base + lineIndex.
	 */
	private void drawDialog(Graphics g) {
		// Worked: on a 176 by 208 screen the frame sits at x (176 - 170) / 2 = 3 and y 208 - 60 -
		// 3 = 145.
		game.drawFrame(g, (GameCanvas.screenWidth - boxWidth) / 2, (GameCanvas.screenHeight - boxHeight) - 3, boxWidth, boxHeight);
		// A side of 99 skips the portrait for this line only; the text and the arrow still draw.
		if (GameResources.scripts[eventIndex][lineIndex + 1] != 99) {
			short side = GameResources.scripts[eventIndex][lineIndex + 1];
			// Side 0 puts the portrait at x 5 and any other side at x 130. The image is shifted
			// left by side * 40, so one 40-pixel column of portraitImage shows. Worked: side 1 draws
			// at 90 and shows image columns 40 to 79.
			g.setClip(5 + (side == 0 ? 0 : 125), (GameCanvas.screenHeight - boxHeight) - 46, 40, 43);
			 g.drawImage(portraitImage, 5-side*40 + (side == 0 ? 0 : 125), GameCanvas.screenHeight - boxHeight - 46, 20);
		}
			// The string index is the row's base plus lineIndex; worked: base 120 on the third
			// line (lineIndex 2) shows string 122.
			drawText(GameResources.getString(GameResources.scripts[eventIndex][0] + lineIndex), g);
		
		// The continue arrow bobs down 0, 1 or 2 px, changing every two ticks through tick / 2 %
		// 3; it is two V shapes between x 161 and 167, each a lighter left and darker right
		// stroke.
		g.setClip(158, 188 + game.tick / 2 % 3, 13, 12);
		g.setColor(0xFFAE40);
		g.drawLine(161, 191 + game.tick / 2 % 3, 164, 194 + game.tick / 2 % 3);
		g.drawLine(161, 196 + game.tick / 2 % 3, 164, 199 + game.tick / 2 % 3);
		g.setColor(0xF48E20);
		g.drawLine(167, 191 + game.tick / 2 % 3, 164, 194 + game.tick / 2 % 3);
		g.drawLine(167, 196 + game.tick / 2 % 3, 164, 199 + game.tick / 2 % 3);
		// The clip goes back to the full 176 by 208 area so drawing after the dialog is not cut to
		// the arrow box.
		g.setClip(0, 0, 176, 208);
		
	}

	/**
	 * Wraps at a fixed character count with no word breaks, and draws everything twice: a dark
	 * pass one pixel right and down, then the white text on top.
	 */
	private void drawText(String text, Graphics g) {
		g.setClip(0, GameCanvas.screenHeight - boxHeight, GameCanvas.screenWidth, boxHeight);
		// text shadow
		g.setColor(0x0F0F0F);

		for (int t = 0; t < 3; t++) {
			// The line is the last one when the remaining text is shorter than a full line.
			// Worked: 30 characters print 0 to 12, 13 to 25, then 26 to 29. Exactly 26 characters
			// print two full lines and an empty third; past 39 characters the rest is not drawn.
			if (text.length() < (t + 1) * charsPerLine) {
				g.drawString(text.substring(t * charsPerLine, text.length()), 11, (GameCanvas.screenHeight - boxHeight) + t * lineSpacing + 5 + 1, 20);
				break;
			}
			g.drawString(text.substring(t * charsPerLine, (t + 1) * charsPerLine), 11, (GameCanvas.screenHeight - boxHeight) + t * lineSpacing + 5 + 1, 20);
		}
		// draw the text
		g.setColor(0xFFFFFF);
		for (int t = 0; t < 3; t++) {
			if (text.length() < (t + 1) * charsPerLine) {
				g.drawString(text.substring(t * charsPerLine, text.length()), 10, (GameCanvas.screenHeight - boxHeight) + t * lineSpacing + 5, 20);
				break;
			}
			g.drawString(text.substring(t * charsPerLine, (t + 1) * charsPerLine), 10, (GameCanvas.screenHeight - boxHeight) + t * lineSpacing + 5, 20);
		}
	}
	
	/**
	 * update calls this only while no dialog holds triggered, triggerState is 0, the hero state is
	 * not 17 or 23 and timeLeft is positive. It switches on stage, then sceneId; each branch tests
	 * the hero's tile and taps against fixed tile rectangles, one pass per update. One-time
	 * triggers test and set their eventFlags entry together, so each fires once per save.
	 */
	private void runSceneLogic() {
		switch(game.level.getStage()) {
			case 1:
				switch(sceneId) {
					case 1:
						if(cutsceneActive) {
							// The buffer may have been released; it is rebuilt with a fresh
							// offGraphics before the intro draws into it.
							if(screenBuffer == null) {
								screenBuffer = Image.createImage(176, 208);
								offGraphics = screenBuffer.getGraphics();
							}
							// Steps 0 to 5 wipe the buffer black and set a small font before the
							// strip is redrawn; from step 6 on, earlier drawing stays and is
							// painted over.
							if(step < 6) {
								offGraphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
								offGraphics.setColor(0x000000);
								offGraphics.fillRect(0, 0, 176, 208);
							}
							
							// skipping jumps to the end of the intro
							if (game.consumeKey((byte) 15) && step < 10) {
								step = 10;
								// With startTick = tick - 669, step 10 runs in this same pass and
								// isTimeAt(670) in step 11 is true on the next tick, so the later
								// beats at 690, 720 and 740 keep their spacing.
								startTick = game.tick-669;
								MapRenderer.hintOn = false;
								game.clearKeys();
							}
							switch(step) {
								case 0:
									 eventActive = true; 
									 showing = true;
									 hideHud=true;
									 step++;
									 // The strip is built once: black fill, then layer 0 and layer
									 // 1 (times 512) of MapData.stripLayers for each of the 11 by
									 // 7 cells, plus one entity at (128, 64).
									 sceneImage = Image.createImage(176, 112);
									 Graphics gc = sceneImage.getGraphics();
									 gc.setClip(0, 0, 11*16, 7*16); 
									 gc.setColor(0x000000);
									 gc.fillRect(0, 0, 11*16, 7*16);
	 								 for(int y=0;y<7;y++) {
	 									 for(int x=0;x<11;x++) {
	 										game.level.drawMapCell(x, y,0, 0, MapData.stripLayers[0][y][x], gc, 1);
	 							            game.level.drawMapCell(x, y,0, 0, MapData.stripLayers[1][y][x]*512, gc, 1);
	 							         }
	 								 }
	 								 game.level.drawEntity(128, 64, 0, 1, 1, 1, gc);
	 								 // Drawn at y 48, the 112-px strip leaves 48-px black bands
	 								 // above and below on the 208-px buffer.
	 								 offGraphics.drawImage(sceneImage, 0, 48, 20);
									// The hero starts off the map at x -10; the camera at (20,
									// 400) frames his walk-in in step 4.
									game.hero.setPosition(-10, 400);
									game.level.cameraX = 20;
									game.level.cameraY = 400;
									markTime();
									break;
								case 1:
									if(isTimeAt(50)) { 
										hideHud = false;
										step++;
									}
									break;
								case 2:
									// This is the last markTime of the intro, so every later
									// threshold from 20 to 740 is on this one timeline.
									markTime();
									step++;
									break;
								case 3:
									offGraphics.drawImage(sceneImage, 0, 48, 20);
									if(isTimeAt(20)) step++;
									break;
								case 4:
									offGraphics.drawImage(sceneImage, 0, 48, 20);
									// Each pass in step 4 moves the hero 2 px right in state 1
									// until tick 70, then sets state 0.
									game.hero.setState((byte)1,(byte) 3);
									game.hero.setPosition(game.hero.getX() + 2, 400);
									if(isTimeAt(70)) {
										game.hero.setState((byte)0,(byte) 1);
										step++;
									}
									break;
								case 5:
									offGraphics.drawImage(sceneImage, 0, 48, 20);
									// At 480 the strip is covered white as a flash; at 482 the
									// hero switches to state 25 and the intro jumps to step 6.
									if(isTimeAt(480)) {
										offGraphics.setColor(0xFFFFFF);
										offGraphics.fillRect(0, 48, 176, 112);
									} 
									if(isTimeAt(482)) {
										game.hero.setState((byte)25,(byte) 1);
										step=6;
									} 
									break;
								case 6:
									offGraphics.drawImage(sceneImage, 0, 48, 20);
									if(isTimeAt(500)) {
										step++;
									}
									break;
								case 7:
									offGraphics.drawImage(sceneImage, 0, 48, 20);
									// A black quad with alpha 0x60 darkens the strip on each pass
									// until 540, when the strip is covered solid black.
									DirectUtils.getDirectGraphics(offGraphics).fillPolygon(new int[]{ 0, 176, 176, 0 }, 0, new int[]{ 48, 48 , 160, 160}, 0,4, 0x60000000);
									if(isTimeAt(540)) {
										step++;
										offGraphics.drawImage(sceneImage, 0, 48, 20);
										offGraphics.setColor(0x000000);
										offGraphics.fillRect(0, 48, 176, 112);
									}
									break;
								case 8:
									// Step 8 walks the hero back 1 px per pass until tick 570.
									game.hero.setPosition(game.hero.getX() - 1, 400);
									if(isTimeAt(570)) step++;
									break;
								case 9:
									if(isTimeAt(620)) step++;
									break;
								// Step 10 is also where the skip lands: it fixes hero and camera
								// at (50, 400) and lifts MapRenderer.frozen so play can show.
								case 10:
									game.hero.setPosition(50, 400);
									game.level.cameraX = 50;
									game.level.cameraY = 400;
									showing = false;
									MapRenderer.frozen = false;
									step++;
									break;
								case 11:
									if(isTimeAt(670)) {
										step++;
										game.hero.state = 0;
									}
									break;
								case 12:
									if(isTimeAt(690)) {
										step++;
										game.hero.facing = 2;
									}
									break;
								case 13:
									if(isTimeAt(720)) {
										step++;
										game.hero.facing = 3;
									}
									break;
								case 14:
									if(isTimeAt(740)) {
										step++;
									}
									break;
								case 15:
									// Step 15 ends the intro: an in-memory save, then dialog 1
									// opens and flag 1 is set; step returns to 0 for the next
									// sequence.
									eventActive = false;
									cutsceneActive = false;
									saveState(2);
									startEvent(1);
									eventFlags[1] = 1;
									step = 0;
									break;
							}
							// Leaving here keeps the normal stage 1 scene 1 triggers from running
							// during the intro.
							break;
						}
						// Manhattan distance from the start spot (50, 400). Worked: hero at (100,
						// 420) gives 50 + 20 = 70 > 60, so event 2 opens once.
						if((Math.abs(game.hero.getX() - 50) + Math.abs(game.hero.getY() - 400)) > 60) {
							if(eventFlags[2] == 0) {
								game.hero.animating = true;
								startEvent(2);
								eventFlags[2] = 1;
							}
						}
						if(isPlayerInArea(9, 24, 2, 4) && eventFlags[39] == 0) {
							startEvent(39);
							eventFlags[39] = 1;
						}
						if(isPlayerInArea(19, 26, 2, 2) && eventFlags[41] == 0) {
							startEvent(41);
							eventFlags[41] = 1;
						}
						// A two-pass pan: step 0 opens event 40 and pans to (192, 272); once that
						// dialog closes and scene logic runs again, step 1 pans to (368, 256),
						// sets triggered again and returns step to 0.
						if(isPlayerInArea(16, 17, 1, 2)) {
							switch(step) {
								case 0:
									if(eventFlags[40] == 0) {
										startEvent(40);
										eventFlags[40] = 1;
										game.level.setScrollTarget(192, 272, 40);
										step++;
									}
									break;
								case 1:
									triggered = true;
									game.level.setScrollTarget(368, 256, 40);
									step = 0;
									break;
							}
						}
						if(isPlayerInArea(18, 13, 1, 8) && eventFlags[58] == 0) {
							startEvent(58);
							eventFlags[58] = 1;
						}
						if(isPlayerInArea(17, 6, 1, 1) && eventFlags[42] == 0) {
							startEvent(42);
							eventFlags[42] = 1;
							// The break ends this scene's checks for the pass once event 42 has
							// opened.
							break;
						}
						// A lever, acting only from hero state 0: the four cells [1][1][2..5][3]
						// move together, toggled from the value of cell 2, and event 54 opens
						// after each pull.
						if(isPlayerInTile(17, 5) && game.consumeActionTap()) {
							if(game.hero.state == 0) {
								game.hero.setState((byte)16, (byte)0);
								if(game.mapData.cells[1][1][2][3] == 1) {
									game.mapData.cells[1][1][2][3] = 0;
									game.mapData.cells[1][1][3][3] = 0;
									game.mapData.cells[1][1][4][3] = 0;
									game.mapData.cells[1][1][5][3] = 0;
								} else {
									game.mapData.cells[1][1][2][3] = 1;
									game.mapData.cells[1][1][3][3] = 1;
									game.mapData.cells[1][1][4][3] = 1;
									game.mapData.cells[1][1][5][3] = 1;
								}
								startEvent(54);
								game.clearKeys();
							}
						}
						// Cell 6 follows cells 8 and 13: it drops to 0 when both are 0 and returns
						// to 1 when either is nonzero. Event 53 and its pan happen only the first
						// time.
						if(game.mapData.cells[1][1][8][3] == 0 && game.mapData.cells[1][1][13][3] == 0 && game.mapData.cells[1][1][6][3] != 0) {
							game.mapData.cells[1][1][6][3] = 0;
							if(eventFlags[53] == 0) {
								game.level.setScrollTarget(88, 208, 40);
								startEvent(53);
								eventFlags[53] = 1;
							}
						}
						if((game.mapData.cells[1][1][8][3] != 0 || game.mapData.cells[1][1][13][3] != 0) && game.mapData.cells[1][1][6][3] == 0) {
							game.mapData.cells[1][1][6][3] = 1;
						}
						updateAlertArea(5, 13, 3, 3);
						if(isPlayerInArea(26, 16, 2, 2) && eventFlags[48] == 0) {
							startEvent(48);
							eventFlags[48] = 1;
						}
						if(isPlayerInTile(26, 16) && game.consumeActionTap()) {
							startEvent(57);
						}
						break;
					case 2:
						if(isPlayerInTile(15, 3) && game.consumeActionTap()) {
							startEvent(43);
						}
						if(isPlayerInTile(22, 9) && game.consumeActionTap()) {
							startEvent(44);
						}
						if(isPlayerInTile(19, 19) && game.consumeActionTap()) {
							startEvent(46);
						}
						if(isPlayerInTile(4, 16) && game.consumeActionTap()) {
							startEvent(45);
						}
						if(isPlayerInTile(11, 22) && game.consumeActionTap()) {
							startEvent(52);
						}
						if(isPlayerInArea(6, 3, 1, 2) && eventFlags[4] == 0) {
							startEvent(4);
							game.level.setScrollTarget(216, 320, 40);
							eventFlags[4] = 1;
						}
						if(isPlayerInArea(4, 3, 1, 2) && eventFlags[60] == 0) {
							startEvent(60);
							eventFlags[60] = 1;
						}
						// While any of the four slots is nonzero, standing in tile (13, 23) pushes
						// the hero 4 px up each pass, which keeps him out of the rows below until
						// all are 0.
						if(isPlayerInArea(13, 23, 1, 1) && (slotStates[0] != 0 || slotStates[1] != 0 || slotStates[2] != 0 || slotStates[3] != 0)) {
							game.hero.setPosition(game.hero.getX(), game.hero.getY() - 4);
						}
						// Step 0 opens event 13 on the first visit; step 1, on a later pass, moves
						// to stage 2 with the cutscene flags set, so stage 2 scene 1 starts its
						// sequence at step 0.
						if(isPlayerInArea(13, 24, 1, 3)) {
							switch(step) {
								case 0:
									if(eventFlags[13] == 0){
										startEvent(13);
										eventFlags[13] = 1;
									}
									step++;
									break;
								case 1:
									triggered = true;
									cutsceneActive = true;
									showing = true;
									hideHud = true;
									eventActive = true;
									MapRenderer.frozen = true;
									game.hero.animating = false;
									MapRenderer.mapIndex = 1;
									
									game.level.enterStage(2);
									sceneId = 1;
									game.hero.setPosition(88, 272);
									game.level.cameraX = 88;
									game.level.cameraY = 272;
									step = 0;
									break;
							}
						}
						if(isPlayerInTile(5, 8) && eventFlags[59] == 0) {
							startEvent(59);
							eventFlags[59] = 1;
						}
						if(isPlayerInTile(6, 7) && eventFlags[61] == 0) {
							startEvent(61);
							eventFlags[61] = 1;
						}
						// Tile (5, 8) with a tap writes the snapshot record; tile (6, 7) plays
						// track 1 and sets timeLeft back to 7200. The same two tiles also open
						// events 59 and 61 once.
						if(isPlayerInTile(5, 8) && game.consumeActionTap()) {
							saveState(1);
						}
						if(isPlayerInTile(6, 7) && game.consumeActionTap()) {
							GameCanvas.playMusic(1);
							game.hero.timeLeft = 7200;
						}
						break;
					case 3:
						// Facing either trigger tile, or being mid-sequence (inEvent), drives
						// runStep for event 10 with slot 0.
						if(isPlayerInTile(21, 12) || isPlayerInTile(22, 12) || inEvent) {
							runStep(10, 3, 0, game.hero.getX(), game.hero.getY(), 272, 192);
						}
						break;
					case 4:
						if(isPlayerInArea(4, 24, 5, 2) && eventFlags[9] == 0) {
							startEvent(9);
							eventFlags[9] = 1;
						}
						updateAlertArea(4, 20, 4, 3);
						// Pickup pattern, repeated on several maps: cell value 1 means the item is
						// still there; taking it clears the cell, opens event 7 for the first
						// pickup or 8 otherwise, and counts it.
						if(isPlayerInTile(33, 12) && game.consumeActionTap() && game.mapData.cells[1][4][0][3] == 1) {
							game.mapData.cells[1][4][0][3] = 0;
							if(pickupCount == 0) {
								startEvent(7);
							} else {
								startEvent(8);
							}
							pickupCount++;
						}
						break;
					case 5:
						if(!inEvent) {
							// When all four cells [1][5][0..3][3] are 0, tile [12][32] is swapped
							// and, on the first such pass only, the camera pans to (480, 208).
							// When any returns to nonzero, the tile is put back and every grid
							// cell at 2 is reset to 1.
							if(game.mapData.cells[1][5][0][3] == 0 && game.mapData.cells[1][5][1][3] == 0 && game.mapData.cells[1][5][2][3] == 0 && game.mapData.cells[1][5][3][3] == 0) {
								MapRenderer.tiles[12][32] = 0x240003;
								if(toggled == false) {
									game.level.setScrollTarget(480, 208, 40);
									triggered = true;
									MapRenderer.redrawFrames = 2;
								}
								toggled = true;
							} else {
								if(toggled) {
									toggled = false;
									MapRenderer.tiles[12][32] = 0x24003b;
									for(int x=0;x<12;x++) {
										for(int y=0;y<8;y++) {
											if(game.mapData.grid[y][x] == 2) {
												game.mapData.grid[y][x] = 1;
											}
										}
									}
									MapRenderer.redrawFrames = 2;
								}
							}
							// While solved and the hero is inside the 12 by 8 tile block starting
							// at pixel (480, 80), each grid neighbour at 1 gets its tile changed.
							// Grid coordinates are the hero's tile minus (30, 5). Worked: hero at
							// (520, 120) is tile (32, 7), grid (2, 2); the right neighbour
							// grid[2][3] maps to tiles[7][33].
							if(toggled && (game.hero.getX() > 480 && game.hero.getX() < 480 + 12*16) && (game.hero.getY() > 80 && game.hero.getY() < 80 + 8*16)) {
								int x = (game.hero.getX() / 16) - 30;
								int y = (game.hero.getY() / 16) - 5;
								// The bound tests keep each neighbour inside the 12-column, 8-row
								// grid.
								if(x < 11) {
									if(game.mapData.grid[y][x + 1] == 1 && MapRenderer.tiles[y + 5][x + 31] != 0x240003) {
										MapRenderer.redrawFrames = 2;
										MapRenderer.tiles[y + 5][x + 31] = 0x240003;
									}
								}
								
								if(x > 0) {
									if(game.mapData.grid[y][x - 1] == 1 && MapRenderer.tiles[y + 5][x + 29] != 0x240003) {
										MapRenderer.redrawFrames = 2;
										MapRenderer.tiles[y + 5][x + 29] = 0x240003;
									}
								}
								
								if(y < 7) {
									if(game.mapData.grid[y + 1][x] == 1 && MapRenderer.tiles[y + 6][x + 30] != 0x240003) {
										MapRenderer.redrawFrames = 2;
										MapRenderer.tiles[y + 6][x + 30] = 0x240003;
									}
								}
								
								if(y > 0) {
									if(game.mapData.grid[y - 1][x] == 1 && MapRenderer.tiles[y + 4][x + 30] != 0x240003) {
										MapRenderer.redrawFrames = 2;
										MapRenderer.tiles[y + 4][x + 30] = 0x240003;
									}
								}
							}
						}
						if(isPlayerInTile(30, 3) || isPlayerInTile(31, 3) || inEvent) {
							runStep(11, 5, 2, game.hero.getX(), game.hero.getY(), 480, 104);
						}
						break;
					case 6:
						if(!inEvent) {
							// Conveyor rows: standing on a belt's two-tile column while its cell
							// is 1 pushes the hero 4 px right, and the selected actor
							// (selectedIndex not 100) moves 4 in its column 3. The second test
							// adds the same push one tile further right, only while an actor is
							// selected.
							if((isPlayerInArea(13, 15, 1, 2) && game.mapData.cells[1][6][1][3] == 1) || (isPlayerInArea(8, 15, 1, 2) && game.mapData.cells[1][6][2][3] == 1) || (isPlayerInArea(3, 15, 1, 2) && game.mapData.cells[1][6][0][3] == 1)) {
								game.hero.setPosition(game.hero.getX() + 4, game.hero.getY());
								if(MapRenderer.selectedIndex != 100) game.mapData.actors[1][MapRenderer.selectedIndex][3] += 4;
							}
							if(((isPlayerInArea(14, 15, 1, 1) && game.mapData.cells[1][6][1][3] == 1) || (isPlayerInArea(9, 15, 1, 1) && game.mapData.cells[1][6][2][3] == 1) || (isPlayerInArea(4, 15, 1, 1) && game.mapData.cells[1][6][0][3] == 1)) && MapRenderer.selectedIndex != 100) {
								game.hero.setPosition(game.hero.getX() + 4, game.hero.getY());
								game.mapData.actors[1][MapRenderer.selectedIndex][3] += 4;
							}
							// While moving (state 1 or 2) and resolveMove(3) does not return 2,
							// the belts add 2 more pixels.
							if(game.hero.state == 2 || game.hero.state == 1) {
								if(game.level.resolveMove((byte) 3) != 2) {
									
									if(isPlayerInArea(14, 15, 3, 2) && game.mapData.cells[1][6][1][3] == 1) {
										game.hero.setPosition(game.hero.getX() + 2, game.hero.getY());
									}
									if(isPlayerInArea(8, 15, 3, 2) && game.mapData.cells[1][6][2][3] == 1) {
										game.hero.setPosition(game.hero.getX() + 2, game.hero.getY());
									}
									if(isPlayerInArea(4, 15, 3, 2) && game.mapData.cells[1][6][0][3] == 1) {
										game.hero.setPosition(game.hero.getX() + 2, game.hero.getY());
									}
								}
							}
							if(isPlayerInArea(16, 15, 1, 2) && eventFlags[51] == 0) {
								startEvent(51);
								eventFlags[51] = 1;
							}
							if(isPlayerInTile(0, 21) && game.consumeActionTap()) {
								game.hero.setState((byte)16, (byte)0);
								// Math.abs(v - 1) flips a 0/1 cell: 1 gives 0 and 0 gives 1. This
								// lever flips cell 81 and cells 3 to 7 each on its own.
								game.mapData.cells[1][6][81][3] = (byte) Math.abs(game.mapData.cells[1][6][81][3] - 1);
								for(int d=3;d<=7;d++) {
									game.mapData.cells[1][6][d][3] = (byte) Math.abs(game.mapData.cells[1][6][d][3] - 1);
								}
								
								startEvent(54);
								game.clearKeys();
							}
							if(isPlayerInTile(21, 19) && game.consumeActionTap()) {
								game.hero.setState((byte)16, (byte)0);
								if(game.mapData.cells[1][6][82][3] == 1) {
									game.mapData.cells[1][6][82][3] = 0;
									for(int d=19;d<=33;d++) {
										game.mapData.cells[1][6][d][3] = 0;
									}
								} else {
									game.mapData.cells[1][6][82][3] = 1;
									for(int d=19;d<=33;d++) {
										game.mapData.cells[1][6][d][3] = 1;
									}
								}
								startEvent(54);
								game.clearKeys();
							}
							if(isPlayerInTile(30, 6) && game.consumeActionTap()) {
								game.hero.setState((byte)16, (byte)0);
								if(game.mapData.cells[1][6][80][3] == 1) {
									game.mapData.cells[1][6][80][3] = 0;
									for(int d=53;d<=60;d++) {
										game.mapData.cells[1][6][d][3] = 0;
									}
								} else {
									game.mapData.cells[1][6][80][3] = 1;
									for(int d=53;d<=60;d++) {
										// Turning this lever on writes a falling ramp. Worked: d
										// 53 gives 20, 54 and 55 give 16, 56 and 57 give 12, 58
										// and 59 give 8, 60 gives 4.
										game.mapData.cells[1][6][d][3] = (byte) (20 - ((d-52)/2)* 4);
									}
								}
								startEvent(54);
								game.clearKeys();
							}
						}
						if(isPlayerInTile(30, 25) || isPlayerInTile(31, 25) || inEvent) {
							runStep(12, 6, 3, game.hero.getX(), game.hero.getY(), 416, 400);
						}
						break;
					case 7:
						if(isPlayerInTile(7, 9) && game.consumeActionTap() && game.mapData.cells[1][7][1][3] == 1) {
							game.mapData.cells[1][7][1][3] = 0;
							if(pickupCount == 0) {
								startEvent(7);
							} else {
								startEvent(8);
							}
							pickupCount++;
						}
						// eventActive serves as a one-shot latch here, so the switch sets cell
						// [1][7][2][3] only once.
						if(isPlayerInTile(18, 3) && game.consumeActionTap()) {
							if(!eventActive) {
								game.hero.setState((byte)16, (byte)0);
								game.mapData.cells[1][7][2][3] = 1;
								eventActive = true;
							}
						}
						break;
					case 8:
						if(isPlayerInTile(5, 5) && game.consumeActionTap() && game.mapData.cells[1][8][0][3] == 1) {
							game.mapData.cells[1][8][0][3] = 0;
							if(pickupCount == 0) {
								startEvent(7);
							} else {
								startEvent(8);
							}
							pickupCount++;
						}
						updateAlertArea(8, 18, 4, 3);
						updateAlertArea(7, 28, 4, 3);
						updateAlertArea(7, 37, 4, 3);
						// Event 5 and the snowfall come on the first entry into this strip; event
						// 50 needs flag 5 already set, so it opens on a later pass, after event
						// 5's dialog has closed.
						if(isPlayerInArea(2, 47, 11, 3)) {
							if(eventFlags[5] == 1) {
								if(eventFlags[50] == 0) {
									startEvent(50);
									eventFlags[50] = 1;
								}
							}
							if(eventFlags[5] == 0) {
									triggered = true;
									startEvent(5);
									eventFlags[5] = 1;
									MapRenderer.snowing = true;
							}
						}
						// Tapping at (5, 45) opens event 5 on every tap; its flag is not
						// consulted.
						if(isPlayerInTile(5, 45) && game.consumeActionTap()) {
							startEvent(5);
						}
						if(isPlayerInTile(3, 7) || isPlayerInTile(4, 7) || inEvent) {
							runStep(6, 8, 1, game.hero.getX(), game.hero.getY(), 88, 128);
						}
						// Rows 45 and 11 cancel the ice path timer; row 44 starts it from 0.
						if(isPlayerInArea(0, 45, 18, 1) || isPlayerInArea(0, 11, 18, 1)) {
							icePathStep = 0;
						}
						if(isPlayerInArea(0, 44, 18, 1)) {
							if(icePathStep == 0) {
								icePathStep = 1;
							}
						}
						// Once started on row 44, icePathStep advances every 20 ticks and falls back to
						// 0 after icePath.length + 4 steps. Rows 45 and 11 reset it.
						if(icePathStep > 0) {
							if(game.tick % 20 == 0) {
								icePathStep++;
								if(icePathStep >= MapData.icePath.length+5) {
									icePathStep = 0;
								}
							}
						}
						// Rows 12 to 41: stepping off an icePath tile stops the hero once, latched
						// by eventActive, and stores his nearest tile in cells [1][8][1][0..1];
						// worked: x 40 gives (40 + 8) / 16 = 3. Leaving the area clears both
						// cells, eventActive and jumpHeight.
						if(isPlayerInArea(0, 12, 18, 30)) {
							if(!eventActive && !onIcePath()) {
								eventActive = true;
								game.hero.state = 0;
								game.mapData.cells[1][8][1][0] = (byte) ((game.hero.getX() + 8)/16);
								game.mapData.cells[1][8][1][1] = (byte) ((game.hero.getY() + 8)/16);
								game.hero.setPosition(game.hero.getX(), game.hero.getY() - 1);
							}
						} else {
							game.mapData.cells[1][8][1][0] = 0;
							game.mapData.cells[1][8][1][1] = 0;
							eventActive = false;
							game.hero.jumpHeight = 0;
						}
						break;
				}
				break;
			case 2:
				switch(sceneId) {
					case 1:
						if(cutsceneActive) {
							switch(step) {
								// Stage 2 arrival: 50 ticks of title, dialog 14, a 50-tick walk
								// from a new mark, dialog 15 at tick 70 of that mark, then an
								// in-memory save.
								case 0:
									step++;
									markTime();
									break;
								case 1:
									if(isTimeAt(50)) {
										showing = false;
										hideHud = false;
										step++;
									}
									break;
								case 2:
									game.hero.setPosition(88, 272);
									game.hero.facing = 1;
									startEvent(14);
									step++;
									break;
								case 3:
									markTime();
									step++;
									break;
								// The walk moves the hero 2 px left while x is above 50 and 3 px
								// down while y is below 350, each axis stopping on its own.
								case 4:      
									if (game.hero.getX() > 50) {
										game.hero.setPosition(game.hero.getX() - 2, game.hero.getY());
									}
									if (game.hero.getY() < 350) {
										game.hero.setPosition(game.hero.getX(), game.hero.getY() + 3);
									}
									if(isTimeAt(50)) {
										step++;
									}
									break;
								case 5:
									game.hero.animating = true;
									MapRenderer.frozen = false;
									step++;
									break;
								case 6:
									if(isTimeAt(70)) {
										startTick = 0;
										startEvent(15);
										step++;
									}
									break;
								case 7:
									saveState(2);
									cutsceneActive = false;
									eventActive = false;
									step = 0;
									break;
								
							}
							break;
						}
						break;
					case 2: 
						// Fires on entering the 4 by 2 tile block anywhere except its inner 2 by 1
						// tiles.
						if(isPlayerInArea(23, 11, 4, 2)) {
								if(!isPlayerInArea(24, 12, 2, 1) && eventFlags[16] == 0) {
									startEvent(16);
									eventFlags[16] = 1;
								}
							}
						if(isPlayerInArea(24, 6, 2, 1)){
							if(game.mapData.cells[2][2][7][3] != 0) {
								if(eventFlags[17] == 0) {
									startEvent(17);
									eventFlags[17] = 1;
								}
							}
						}
						if(isPlayerInArea(3, 6, 1, 7) && game.mapData.cells[2][11][0][3] == 0) {
							if(eventFlags[21] == 0) {
								eventFlags[21] = 1;
								startEvent(21);
							}
						}
						if(isPlayerInTile(30, 6) && game.consumeActionTap()) {
							saveState(1);
						}
						if(isPlayerInTile(33, 6) && game.consumeActionTap()) {
							GameCanvas.playMusic(1);
							game.hero.timeLeft = 7200;
						}
						// Standing in this 2 by 1 area sets the four stage 2 scene 10 board cells
						// back to 1 on each pass.
						if(isPlayerInArea(51, 12, 2, 1)) {
							game.mapData.cells[2][10][0][3] = 1;
							game.mapData.cells[2][10][1][3] = 1;
							game.mapData.cells[2][10][2][3] = 1;
							game.mapData.cells[2][10][3][3] = 1;
						}
						break;
					case 3:
						// Tapping here while teleport 20 is closed opens event 24 on each tap
						// while flag 24 is 0.
						if(isPlayerInArea(1, 13, 1, 2) && game.mapData.teleports[2][20][6] == 0 && game.consumeActionTap()) {
							if(eventFlags[24] == 0) startEvent(24);
						}
						break;
						case 4:
							if(isPlayerInArea(10, 6, 4, 2)) {
								if(!isPlayerInArea(11, 6, 2, 1) && eventFlags[62] == 0) {
									startEvent(62);
									eventFlags[62] = 1;
									game.level.setScrollTarget(216, 288, 40);
								}
							}
							// When all five cells [2][4][8..12][3] are 0, event 19 opens once with
							// track 3, cell [2][5][0][3] becomes 1, and cells 1 to 15 of map 5
							// become 1 or 10 depending on their column 0 and 1 values.
							if(game.mapData.cells[2][4][8][3] == 0 && game.mapData.cells[2][4][9][3] == 0 && game.mapData.cells[2][4][10][3] == 0 && game.mapData.cells[2][4][11][3] == 0 && game.mapData.cells[2][4][12][3] == 0 && eventFlags[19] == 0) {
								startEvent(19);
								GameCanvas.playMusic(3);
								eventFlags[19] = 1;
								game.mapData.cells[2][5][0][3] = 1;
								for(int d=1;d<16;d++) {
									if(game.mapData.cells[2][5][d][1] == 13 || game.mapData.cells[2][5][d][1] == 15 || game.mapData.cells[2][5][d][0] == 6 || game.mapData.cells[2][5][d][0] == 8) {
										game.mapData.cells[2][5][d][3] = 1;
									} else {
										game.mapData.cells[2][5][d][3] = 10;
									}
								}
							}
							break;
						case 5:
							if(isPlayerInTile(7, 5) && eventFlags[47] == 0) {
								startEvent(47);
								eventFlags[47] = 1;
						}
						// Value 2 in cell [2][5][0][3] blocks this lever; 0 and 1 toggle, carrying
						// cells [2][2][0..6][3] along with them.
						if(isPlayerInTile(7, 5) && game.consumeActionTap() && game.mapData.cells[2][5][0][3] != 2) {
							game.hero.setState((byte)16, (byte)0);
							if(game.mapData.cells[2][5][0][3] == 1) {
								game.mapData.cells[2][5][0][3] = 0;
								 for(int d=0;d<=6;d++) {
									 game.mapData.cells[2][2][d][3] = 0;
								 }
							} else if(game.mapData.cells[2][5][0][3] == 0) {
								game.mapData.cells[2][5][0][3] = 1;
								 for(int d=0;d<=6;d++) {
								 	game.mapData.cells[2][2][d][3] = 1;
								 }
							}
							startEvent(63);
							game.clearKeys();
						}
						break;
						case 6:
							if(isPlayerInTile(9, 17) && game.consumeActionTap() && game.mapData.cells[2][6][6][3] == 1) {
								game.mapData.cells[2][6][6][3] = 0;
								if(pickupCount == 0) {
									startEvent(7);
								} else {
									startEvent(8);
								}
								pickupCount++;
							}
							// All six cells [2][6][0..5][3] at 0 clear cells 7 to 10 of map 2;
							// otherwise those go back to 1, 2, 2, 2. If pickup cell 6 is still 2,
							// the solve reveals it (1), pans and sets step 1, which opens event 23
							// in the same pass.
							if(game.mapData.cells[2][6][0][3] == 0 && game.mapData.cells[2][6][1][3] == 0 && game.mapData.cells[2][6][2][3] == 0 && game.mapData.cells[2][6][3][3] == 0 && game.mapData.cells[2][6][4][3] == 0 && game.mapData.cells[2][6][5][3] == 0) {
								game.mapData.cells[2][2][7][3] = 0;
								game.mapData.cells[2][2][8][3] = 0;
								game.mapData.cells[2][2][9][3] = 0;
								game.mapData.cells[2][2][10][3] = 0;
								if(game.mapData.cells[2][6][6][3] == 2) {
									triggered = true;
									game.mapData.cells[2][6][6][3] = 1;
									game.level.setScrollTarget(144, 272, 40);
									step++;
								}
							 switch(step) {
								case 1:
									startEvent(23);
									step = 0;
									break;
							}
							} else {
								game.mapData.cells[2][2][7][3] = 1;
								game.mapData.cells[2][2][8][3] = 2;
								game.mapData.cells[2][2][9][3] = 2;
								game.mapData.cells[2][2][10][3] = 2;
							}
							break;
						case 7:
							// Vertical belts: like the stage 1 conveyors but pushing 4 px down,
							// with the selected actor moved in column 4. Rows 12 and 13 follow
							// cells 3 to 6, rows 10 and 11 follow cells 0 to 2, and the listed
							// single tiles on rows 13 and 11 are left out of the push.
							if((isPlayerInArea(1, 12, 19, 1) && (game.mapData.cells[2][7][3][3] == 1 || game.mapData.cells[2][7][4][3] == 1 || game.mapData.cells[2][7][5][3] == 1 || game.mapData.cells[2][7][6][3] == 1)) || (isPlayerInArea(1, 10, 19, 1) && (game.mapData.cells[2][7][0][3] == 1 || game.mapData.cells[2][7][1][3] == 1 || game.mapData.cells[2][7][2][3] == 1))) {
								game.hero.setPosition(game.hero.getX(), game.hero.getY() + 4);
								if(MapRenderer.selectedIndex != 100) game.mapData.actors[2][MapRenderer.selectedIndex][4] += 4;
							}
							if(((isPlayerInArea(1, 13, 19, 1) && (!isPlayerInArea(2, 13, 1, 1) && !isPlayerInArea(7, 13, 1, 1) && !isPlayerInArea(13, 13, 1, 1) && !isPlayerInArea(18, 13, 1, 1)) && (game.mapData.cells[2][7][3][3] == 1 || game.mapData.cells[2][7][4][3] == 1 || game.mapData.cells[2][7][5][3] == 1 || game.mapData.cells[2][7][6][3] == 1)) || (isPlayerInArea(1, 11, 19, 1) && (!isPlayerInArea(4, 11, 1, 1) && !isPlayerInArea(10, 11, 1, 1) && !isPlayerInArea(16, 11, 1, 1)) && (game.mapData.cells[2][7][0][3] == 1 || game.mapData.cells[2][7][1][3] == 1 || game.mapData.cells[2][7][2][3] == 1))) && MapRenderer.selectedIndex != 100) {
								game.hero.setPosition(game.hero.getX(), game.hero.getY() + 4);
								game.mapData.actors[2][MapRenderer.selectedIndex][4] += 4;
							}
							if((game.hero.state == 2 || game.hero.state == 1)) {
								if(game.level.resolveMove((byte) 1) != 2) {
									if(isPlayerInArea(1, 13, 19, 2) && (game.mapData.cells[2][7][3][3] == 1 || game.mapData.cells[2][7][4][3] == 1 || game.mapData.cells[2][7][5][3] == 1 || game.mapData.cells[2][7][6][3] == 1)) {
										game.hero.setPosition(game.hero.getX(), game.hero.getY() + 2);
									}
									if(isPlayerInArea(1, 11, 19, 2) && (game.mapData.cells[2][7][0][3] == 1 || game.mapData.cells[2][7][1][3] == 1 || game.mapData.cells[2][7][2][3] == 1)) {
										game.hero.setPosition(game.hero.getX(), game.hero.getY() + 2);
									}
								}
							}
							// Lever: teleports 20 and 21 open (1) when cell [2][7][7][3] is
							// switched to 0 and close when it returns to 1. The first pull opens
							// event 26, later ones event 54.
							if(isPlayerInTile(10, 5) && game.consumeActionTap()) {
								game.hero.setState((byte)16, (byte)0);
								if(game.mapData.cells[2][7][7][3] == 1) {
									game.mapData.cells[2][7][7][3] = 0;
									game.mapData.teleports[2][20][6] = 1;
									game.mapData.teleports[2][21][6] = 1;
								} else {
									game.mapData.cells[2][7][7][3] = 1;
									game.mapData.teleports[2][20][6] = 0;
									game.mapData.teleports[2][21][6] = 0;
								}
								if(eventFlags[26] == 0) {
									startEvent(26);
									eventFlags[26] = 1;
								} else {
									startEvent(54);
								}
								game.clearKeys();
							}
							if(isPlayerInArea(1, 14, 19, 1)) {
								if(eventFlags[25] == 0) {
									startEvent(25);
									eventFlags[25] = 1;
								}
							}
							break;
					case 8:
						// Lever: switching cell [2][8][0][3] off clears cells [2][12][0..17][3]
						// and starts a detour; switching it on only restores them. The lever is
						// read only in step 0, so it cannot be pulled again until the detour has
						// returned step to 0.
						switch(step) {
							case 0:
								if(isPlayerInTile(14, 5) && game.consumeActionTap()) {
									game.hero.setState((byte)16, (byte)0);
									if(game.mapData.cells[2][8][0][3] == 1) {
										game.mapData.cells[2][8][0][3] = 0;
										for(int c=0;c<=17;c++) {
											game.mapData.cells[2][12][c][3] = 0;
										}
										step++;
									} else {
										game.mapData.cells[2][8][0][3] = 1;
										for(int c=0;c<=17;c++) {
											game.mapData.cells[2][12][c][3] = 1;
										}
									}
								}
								break;
							case 1:
								// Detour: the view is fixed on map 12 at (128, 384) for 60 ticks
								// with the hero hidden, then the hero is put on map 8 at (232,
								// 96).
								MapRenderer.frozen = true;
								MapRenderer.drawPlayer = false;
								paused = true;
								game.level.cameraX = 128;
								game.level.cameraY = 384;
								game.hero.setPosition(128, 384);
								game.level.enterMap(12);
								sceneId = 8;
								MapRenderer.redrawFrames = 2;
								markTime();
								MapRenderer.frozen = false;
								step++;
								break;
							case 2:
								game.level.cameraX = 128;
								game.level.cameraY = 384;
								if(isTimeAt(60)) {
									MapRenderer.frozen = false;
									MapRenderer.drawPlayer = true;
									paused = false;
									eventActive = false;
									game.level.cameraX = 176;
									game.level.cameraY = 128;
									game.hero.setPosition(232, 96);
									game.level.enterMap(8);
									step = 0;
								}
								break;
						
						}
						if(isPlayerInTile(3, 19) && game.consumeActionTap()) {
							GameCanvas.playMusic(1);
							game.hero.timeLeft = 7200;
						}
						updateAlertArea(3, 6, 7, 9);
						break;
					case 9:
						if(isPlayerInTile(16, 4) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							if(game.mapData.cells[2][9][0][3] == 1) {
								game.mapData.cells[2][9][0][3] = 0;
								game.mapData.teleports[2][28][6] = 1;
								game.mapData.teleports[2][29][6] = 1;
							} else {
								game.mapData.cells[2][9][0][3] = 1;
								game.mapData.teleports[2][28][6] = 0;
								game.mapData.teleports[2][29][6] = 0;
							}
							startEvent(54);
							game.clearKeys();
						}
						updateAlertArea(11, 5, 4, 2);
						break;
					case 10:
						// Ordered board: the four levers must clear cells 0, 2, 1 and 3 of [2][10]
						// in that order, from tiles (3, 5), (10, 5), (5, 5) and (12, 5). Each
						// correct pull writes its tile pattern and pans to it; an out-of-order
						// pull, or pulling lever (3, 5) again, calls resetBoard.
						if(isPlayerInTile(3, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							if(game.mapData.cells[2][10][0][3] == 1) {
								triggered = true;
								game.mapData.cells[2][10][0][3] = 0;
								MapRenderer.tiles[9][9] = 1;
								MapRenderer.tiles[9][10] = 2;
								MapRenderer.tiles[10][9] = 3;
								MapRenderer.tiles[10][10] = 4;
								MapRenderer.tiles[11][9] = 72;
								MapRenderer.tiles[11][10] = 72;
								MapRenderer.redrawFrames = 2;
								game.level.setScrollTarget(144, 160, 40);
							} else {
								resetBoard();
							}
							startEvent(54);
							game.clearKeys();
						}
						if(isPlayerInTile(5, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							if(game.mapData.cells[2][10][0][3] == 0 && game.mapData.cells[2][10][2][3] == 0 && game.mapData.cells[2][10][1][3] == 1) {
								triggered = true;
								game.mapData.cells[2][10][1][3] = 0;
								MapRenderer.tiles[12][6] = 1;
								MapRenderer.tiles[12][7] = 2;
								MapRenderer.tiles[13][6] = 3;
								MapRenderer.tiles[13][7] = 4;
								MapRenderer.tiles[14][6] = 5;
								MapRenderer.tiles[14][7] = 6;
								MapRenderer.tiles[15][6] = 72;
								MapRenderer.tiles[15][7] = 72;
								MapRenderer.tiles[12][8] = 1;
								MapRenderer.tiles[12][9] = 2;
								MapRenderer.tiles[13][8] = 3;
								MapRenderer.tiles[13][9] = 4;
								MapRenderer.tiles[14][8] = 72;
								MapRenderer.tiles[14][9] = 72;
								MapRenderer.redrawFrames = 2;
								game.level.setScrollTarget(112, 208, 40);
							} else {
								resetBoard();
							}
							startEvent(54);
							game.clearKeys();
						}
						if(isPlayerInTile(10, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							if(game.mapData.cells[2][10][0][3] == 0 && game.mapData.cells[2][10][2][3] == 1) {
								triggered = true;
								game.mapData.cells[2][10][2][3] = 0;
								MapRenderer.tiles[19][7] = 1;
								MapRenderer.tiles[19][8] = 2;
								MapRenderer.tiles[20][7] = 3;
								MapRenderer.tiles[20][8] = 4;
								MapRenderer.tiles[21][7] = 72;
								MapRenderer.tiles[21][8] = 72;
								MapRenderer.tiles[19][9] = 1;
								MapRenderer.tiles[19][10] = 2;
								MapRenderer.tiles[20][9] = 3;
								MapRenderer.tiles[20][10] = 4;
								MapRenderer.tiles[21][9] = 72;
								MapRenderer.tiles[21][10] = 72;
								MapRenderer.redrawFrames = 2;
								game.level.setScrollTarget(128, 320, 40);
							} else {
								resetBoard();
							}
							startEvent(54);
							game.clearKeys();
						}
						if(isPlayerInTile(12, 5) && game.consumeActionTap()) {
							triggered = true;
							game.hero.setState((byte)16, (byte)0);
							if(game.mapData.cells[2][10][0][3] == 0 && game.mapData.cells[2][10][2][3] == 0 && game.mapData.cells[2][10][1][3] == 0 && game.mapData.cells[2][10][3][3] == 1) {
								game.mapData.cells[2][10][3][3] = 0;
								MapRenderer.tiles[20][12] = 1;
								MapRenderer.tiles[20][13] = 2;
								MapRenderer.tiles[21][12] = 3;
								MapRenderer.tiles[21][13] = 4;
								MapRenderer.tiles[22][12] = 5;
								MapRenderer.tiles[22][13] = 6;
								MapRenderer.tiles[23][12] = 1;
								MapRenderer.tiles[23][13] = 2;
								MapRenderer.tiles[24][12] = 3;
								MapRenderer.tiles[24][13] = 4;
								MapRenderer.tiles[25][12] = 72;
								MapRenderer.tiles[25][13] = 72;
								MapRenderer.redrawFrames = 2;
								game.level.setScrollTarget(176, 336, 40);
							} else {
								resetBoard();
							}
							startEvent(54);
							game.clearKeys();
						}
						// Step 0 opens event 28 on a tap; step 1, on a later pass, enters stage 3
						// as scene 2 with cutsceneActive set, which starts the stage 3 arrival.
						if(isPlayerInArea(7, 26, 2, 1)) {
							switch(step) {
								case 0:
									if(game.consumeActionTap()) {
										startEvent(28);
										step++;
									}
									break;
								case 1:
									cutsceneActive = true;
									MapRenderer.frozen = true;
									showing = false;
									MapRenderer.mapIndex = 2;
									
									game.level.enterStage(3);
									sceneId = 2;
									game.hero.setPosition(128, 208);
									game.level.cameraX = 128;
									game.level.cameraY = 208;
									step = 0;
									break;
									}
							
						}	
						break;
					case 11:
						// Teleports 12 and 13 follow cell [2][11][0][3]: open while it is 0,
						// closed while it is 1. Event 20 opens the first time they open.
						if(game.mapData.cells[2][11][0][3] == 0 && game.mapData.teleports[2][12][6] == 0) {
							game.mapData.teleports[2][12][6] = 1;
							game.mapData.teleports[2][13][6] = 1;
							if(eventFlags[20] == 0) {
								eventFlags[20] = 1;
								startEvent(20);
							}
						}
						if(game.mapData.cells[2][11][0][3] == 1 && game.mapData.teleports[2][12][6] == 1) {
							game.mapData.teleports[2][12][6] = 0;
							game.mapData.teleports[2][13][6] = 0;
						}
						if(isPlayerInArea(21, 19, 2, 3)) {
							if(!isPlayerInArea(22, 20, 1, 2) && eventFlags[56] == 0) {
								startEvent(56);
								eventFlags[56] = 1;
								game.level.setScrollTarget(176, 224, 40);
							}
						}
						// actionFrame is recomputed on every pass. It is 1 only while the hero
						// stands on one of the listed tiles facing the listed way.
						game.level.actionFrame = 0;
						if((isPlayerInArea(20, 10, 1,1) && game.hero.facing == 2) || (isPlayerInArea(18, 12, 1,1) && game.hero.facing == 3) || (isPlayerInArea(19, 7, 1,1) && game.hero.facing == 3) || (isPlayerInArea(21, 8, 1,1) && game.hero.facing == 2) || (isPlayerInArea(17, 7, 1,3) && game.hero.facing == 2) || (isPlayerInArea(15, 5, 1,3) && game.hero.facing == 3) || (isPlayerInArea(5, 6, 1,2) && game.hero.facing == 2) || (isPlayerInArea(3, 7, 1,2) && game.hero.facing == 3) || (isPlayerInArea(4, 14, 1,1) && game.hero.facing == 3) || (isPlayerInArea(6, 13, 1,1) && game.hero.facing == 2) || (isPlayerInArea(10, 13, 1,3) && game.hero.facing == 2) || (isPlayerInArea(7, 14, 1,3) && game.hero.facing == 3) || (isPlayerInArea(19, 18, 2,1) && game.hero.facing == 0) || (isPlayerInArea(19, 16, 2,1) && game.hero.facing == 1)) {
							game.level.actionFrame = 1;
						}
						break;
					case 12:
						// When cells 19 to 26 are 0 and cell 18 is 2, the item appears (cell 18
						// becomes 1) and the camera pans to it.
						if(game.mapData.cells[2][12][19][3] == 0 && game.mapData.cells[2][12][20][3] == 0 && game.mapData.cells[2][12][21][3] == 0 && game.mapData.cells[2][12][22][3] == 0 && game.mapData.cells[2][12][23][3] == 0 && game.mapData.cells[2][12][24][3] == 0 && game.mapData.cells[2][12][25][3] == 0 && game.mapData.cells[2][12][26][3] == 0 && game.mapData.cells[2][12][18][3] == 2) {
							game.mapData.cells[2][12][18][3] = 1;
							game.level.setScrollTarget(320, 288, 40);
						}
						// Unlike the other pickups, the first pickup here also sets step 1, which
						// is read below.
						if(isPlayerInTile(20, 18) && game.consumeActionTap() && game.mapData.cells[2][12][18][3] == 1) {
							game.mapData.cells[2][12][18][3] = 0;
							if(pickupCount == 0) {
								startEvent(7);
								step++;
							} else {
								startEvent(8);
							}
							pickupCount++;
						}
						// The !triggered test keeps this from firing in the same pass as the
						// pickup dialog above.
						if(isPlayerInArea(19, 17, 3, 3) && game.mapData.cells[2][12][18][3] == 0 && eventFlags[22] == 0 && !triggered) {
							startEvent(22);
							eventFlags[22] = 1;
						}
						// Step 1 is set by the first activation above. Event 22 opens on the next
						// pass, through the block above, and this block then clears the step.
						if(step == 1 && eventFlags[22] == 1) {
							startEvent(22);
							step = 0;
						}
						break;
					}
				break;
			case 3:
				switch(sceneId) {
					
					case 1:
						// Event 32 opens once when this cell reaches 20.
						if(game.mapData.cells[3][1][0][3] == 20) {
							if(eventFlags[32] == 0) {
								eventFlags[32] = 1;
								startEvent(32);
							}
						}
						break;
					case 2:
						if(cutsceneActive) {
							// Stage 3 arrival: 50 ticks of title, then state 25 with the map
							// frozen for 100 more ticks, then dialog 64, and after it closes
							// dialog 30 and an in-memory save.
							switch(step) {
								case 0:
									showing = true;
									hideHud = true;
									eventActive = true;
									markTime();
									step++;
									break;
								case 1:
									if(isTimeAt(50)) {
										hideHud = false;
										showing = false;
										MapRenderer.frozen = true;
										game.hero.setState((byte)25,(byte) 1);
										step++;
									}
									break;
								case 2:
									if(isTimeAt(150)) {
										startEvent(64);
										step++;
									}
									break;
								case 3:
									MapRenderer.frozen = false;
									game.hero.state = 0;
									eventActive = false;
									startEvent(30);
									saveState(2);
									cutsceneActive = false;
									step = 0;
									break;
							}
						}
						// Each tapped switch tile calls pressSwitch with its number and opens
						// event 54; maps 2 to 10 hold switches 1 to 9.
						if(isPlayerInTile(9, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							pressSwitch(1);
							startEvent(54);
							game.clearKeys();
						}
						// Tapping here while teleport 0 is closed opens event 34 once.
						if(isPlayerInArea(6, 12, 2, 1) && game.mapData.teleports[3][0][6] == 0 && game.consumeActionTap()) {
							if(eventFlags[34] == 0) {
								startEvent(34);
								eventFlags[34] = 1;
							}
						}
						if(isPlayerInTile(18, 22) && game.consumeActionTap()) {
							saveState(1);
						}
						if(isPlayerInTile(18, 11) && game.consumeActionTap()) {
							GameCanvas.playMusic(1);
							game.hero.timeLeft = 7200;
						}
						break;
					case 3:
						// Walking onto these 2 by 1 tiles moves straight to another map at a fixed
						// pixel position; maps 3 to 11 each have such exits.
						if(isPlayerInArea(9, 17, 2, 1)) {
							game.level.enterMap(6);
							game.hero.setPosition(144, 352);
						}
						if(isPlayerInTile(11, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							pressSwitch(2);
							startEvent(54);
							game.clearKeys();
						}
						if(isPlayerInTile(1, 6) && game.consumeActionTap() && game.mapData.cells[3][3][1][3] == 1) {
							game.mapData.cells[3][3][1][3] = 0;
							if(pickupCount == 0) {
								startEvent(7);
							} else {
								startEvent(8);
							}
							pickupCount++;
						}
						break;
					case 4:
						if(isPlayerInArea(9, 11, 2, 1)) {
							game.level.enterMap(10);
							game.hero.setPosition(144, 352);
						}
						if(isPlayerInTile(11, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							pressSwitch(3);
							startEvent(54);
							game.clearKeys();
						}
						if(isPlayerInArea(11, 6, 1, 1)) {
							if(eventFlags[34] == 0) {
								eventFlags[34] = 1;
								startEvent(34);
							}
						}
						break;
					case 5:
						if(isPlayerInArea(3, 8, 2, 1)) {
							game.level.enterMap(9);
							game.hero.setPosition(144, 368);
						}
						if(isPlayerInTile(17, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							pressSwitch(4);
							startEvent(54);
							game.clearKeys();
						}
						break;
					case 6:
						if(isPlayerInArea(11, 21, 2, 1)) {
							game.level.enterMap(3);
							game.hero.setPosition(144, 352);
						}
						if(isPlayerInTile(17, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							pressSwitch(5);
							startEvent(54);
							game.clearKeys();
						}
						// Same vertical belt scheme as stage 2 scene 7, with rows 18 and 19, 14
						// and 15, and 10 and 11 following cells 7 and 8, cell 9, and cells 10 and
						// 11 of [3][6].
						if((isPlayerInArea(1, 18, 18, 1) && (game.mapData.cells[3][6][7][3] == 1 || game.mapData.cells[3][6][8][3] == 1)) || (isPlayerInArea(1, 14, 18, 1) && game.mapData.cells[3][6][9][3] == 1) || (isPlayerInArea(1, 10, 18, 1) && (game.mapData.cells[3][6][10][3] == 1 || game.mapData.cells[3][6][11][3] == 1))) {
							game.hero.setPosition(game.hero.getX(), game.hero.getY() + 4);
							
							if(MapRenderer.selectedIndex != 100) game.mapData.actors[3][MapRenderer.selectedIndex][4] += 4;
						}
						if(((isPlayerInArea(1, 19, 18, 1) && !isPlayerInArea(4, 19, 1, 1) && !isPlayerInArea(14, 19, 1, 1) && (game.mapData.cells[3][6][7][3] == 1 || game.mapData.cells[3][6][8][3] == 1)) || (isPlayerInArea(1, 15, 18, 1) && !isPlayerInArea(9, 15, 1, 1) && game.mapData.cells[3][6][9][3] == 1) || (isPlayerInArea(1, 11, 18, 1) && !isPlayerInArea(4, 11, 1, 1) && !isPlayerInArea(14, 11, 1, 1) && (game.mapData.cells[3][6][10][3] == 1 || game.mapData.cells[3][6][11][3] == 1))) && MapRenderer.selectedIndex != 100) {
							game.hero.setPosition(game.hero.getX(), game.hero.getY() + 4);
							game.mapData.actors[3][MapRenderer.selectedIndex][4] += 4;
						}
						if(game.hero.state == 2 || game.hero.state == 1) {
							if(game.level.resolveMove((byte) 1) != 2) {
								if((isPlayerInArea(1, 19, 18, 2) && (game.mapData.cells[3][6][7][3] == 1 || game.mapData.cells[3][6][8][3] == 1)) || (isPlayerInArea(1, 15, 18, 2) && game.mapData.cells[3][6][9][3] == 1) || (isPlayerInArea(1, 11, 18, 2) && (game.mapData.cells[3][6][10][3] == 1 || game.mapData.cells[3][6][11][3] == 1))) {
									game.hero.setPosition(game.hero.getX(), game.hero.getY() + 2);
								}
							}
						}
						break;
					case 7:
						updateAlertArea(5, 6, 10, 4);
						if(isPlayerInArea(8, 17, 2, 1)) {
							game.level.enterMap(8);
							game.hero.setPosition(144, 352);
						}
						if(isPlayerInTile(9, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							pressSwitch(6);
							startEvent(54);
							game.clearKeys();
						}
						break;
					case 8:
						if(isPlayerInArea(3, 23, 2, 1)) {
							game.level.enterMap(7);
							game.hero.setPosition(144, 352);
						}
						if(isPlayerInArea(16, 23, 2, 1)) {
							game.level.enterMap(1);
							game.hero.setPosition(48, 128);
						}
						if(isPlayerInTile(17, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							pressSwitch(7);
							startEvent(54);
							game.clearKeys();
						}
						break;
					case 9:
						if(isPlayerInArea(3, 23, 2, 1)) {
							game.level.enterMap(5);
							game.hero.setPosition(176, 128);
						}
						if(isPlayerInTile(17, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							pressSwitch(8);
							startEvent(54);
							game.clearKeys();
						}
						// Lever: cell 1 and cells 2 to 13 of [3][9] switch together between 0 and
						// 1.
						if(isPlayerInTile(17, 18) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							if(game.mapData.cells[3][9][1][3] == 0) {
								game.mapData.cells[3][9][1][3] = 1;
								for(int c=2;c<=13;c++) {
									game.mapData.cells[3][9][c][3] = 1;
								}
							} else {
								game.mapData.cells[3][9][1][3] = 0;
								for(int c=2;c<=13;c++) {
									game.mapData.cells[3][9][c][3] = 0;
								}
							}
							startEvent(54);
							game.clearKeys();
						}
						break;
					case 10:
						if(isPlayerInArea(3, 23, 2, 1)) {
							game.level.enterMap(8);
							game.hero.setPosition(144, 352);
						}
						if(isPlayerInTile(17, 5) && game.consumeActionTap()) {
							game.hero.setState((byte)16, (byte)0);
							pressSwitch(9);
							// After pressSwitch(9), cell [3][10][0][3] at 0 means switch 9 was
							// accepted, which opens teleports 0 and 1; a reset leaves the cell at
							// 1 and they stay closed. Worked: pressing 1 to 9 in order opens them
							// on the last press.
							if(game.mapData.cells[3][10][0][3] == 0) {
								game.mapData.teleports[3][0][6] = 1;
								game.mapData.teleports[3][1][6] = 1;
							} else {
								game.mapData.teleports[3][0][6] = 0;
								game.mapData.teleports[3][1][6] = 0;
							}
							startEvent(54);
							game.clearKeys();
						}
						if(isPlayerInArea(17, 25, 2, 1) && game.consumeActionTap()) {
							game.level.enterMap(11);
							game.hero.setPosition(32, 96);
						}
						break;
					case 11:
						if(isPlayerInTile(9, 18) && game.consumeActionTap() && game.mapData.cells[3][11][0][3] == 1) {
							game.mapData.cells[3][11][0][3] = 0;
							if(pickupCount == 0) {
								startEvent(7);
							} else {
								startEvent(8);
							}
							pickupCount++;
						}
						if(isPlayerInArea(1, 6, 2, 1) && game.consumeActionTap()) {
							game.level.enterMap(10);
							game.hero.setPosition(288, 400);
						}
						break;
					case 12:
						switch(step) {
							case 0:
								// The boss intro starts on entering the 6 by 3 block outside its
								// inner 4 by 2, while flag 31 is 0; it saves the hero's position
								// and locks the view on (88, 352).
								if(isPlayerInArea(7, 6, 6, 3) && !isPlayerInArea(8, 6, 4, 2)) {
									if(eventFlags[31] == 0) {
										eventActive = true;
										step++;
										triggered = true;
										game.level.setScrollTarget(88, 352, 0);
										savedX = game.hero.getX();
										savedY = game.hero.getY();
										markTime();
									}
								}
								break;
							case 1:
								game.level.cameraX = 88;
								game.level.cameraY = 352;
								// At 60 the boss flickers in at (48, 380); at 100 it settles,
								// dialog 31 opens and the hero is hidden at (88, 384).
								if(isTimeAt(60)) {
									bossX = 48;
									bossY = 380;
									bossPhase = 7;
								}
								if(isTimeAt(100)) {
									bossPhase = 1;
									startEvent(31);
									eventFlags[31] = 1;
									game.hero.setPosition(88, 384);
									MapRenderer.drawPlayer = false;
									step++;
								}
								break;
							// Steps 2 to 4 each set triggered, so each next step waits until it is
							// cleared again: restore the hero, show the boss at (136, 384) in
							// phase 2, then start three waves.
							case 2:
								triggered = true;
								game.hero.animating = false;
								game.hero.setPosition(savedX, savedY);
									MapRenderer.drawPlayer = true;
								game.level.setScrollTarget(144, 112, 40);
								step++;
								break;
							case 3:
								triggered = true;
								bossX = 136;
								bossY = 384;
								game.level.setScrollTarget(144, 352, 40);
								bossPhase = 2;
								step++;
								break;
							case 4:
								triggered = true;
								game.level.setScrollTarget(144, 112, 0);
								eventActive = false;
								wave = 3;
								step++;
								markTime();
								break;
							case 5: // wave spawn logic
								// Standing within 10 px below bossY while the beam phase is set
								// ends the fight: triggerState 3 is set and the sequence restarts
								// from step 0.
								if(bossPhase == 4 && game.hero.getY() > bossY && game.hero.getY() < bossY + 10) {
									game.level.triggerState = 3;
									bossPhase = 0;
									step = 0;
								}
								
								// wave at 0 ends the waves: step 6 begins from a new mark.
								if(wave == 0) {
									eventActive = true;
									MapRenderer.redrawFrames = 2;
									step++;
									markTime();
								}
								// The boss repeats a 100-tick pattern three times: at 30 it
								// flickers to the midpoint with the hero, at 60 it reappears 5 px
								// above him, 20 px to his right or 50 px to his left when his x is
								// above 160, at 70 it fires, at 100 it flickers. Worked: boss x
								// 136, hero x 200 gives 168 at tick 30.
								if(isTimeAt(30) || isTimeAt(130) || isTimeAt(230)) {
									bossPhase = 7;
									bossX = ((bossX + game.hero.getX())/2);
									bossY = ((bossY + game.hero.getY())/2);
								}
								if(isTimeAt(60) || isTimeAt(160) || isTimeAt(260)) {
									bossPhase = 2;
									bossX = game.hero.getX() + ((game.hero.getX() > 160) ? -50 : 20);
									bossY = game.hero.getY() - 5;
								}
								if(isTimeAt(70) || isTimeAt(170) || isTimeAt(270)) {
									bossPhase = 4;
								}
								if(isTimeAt(100) || isTimeAt(200) || isTimeAt(300)) {
									bossPhase = 7;
								}
								// At 330 it waits at spawnPoints[wave - 1] in phase 5; at 450 the
								// timeline restarts.
								if(isTimeAt(330)) {
									bossX = spawnPoints[wave -1][0];
									bossY = spawnPoints[wave -1][1];
									bossPhase = 5;
								}
								if(isTimeAt(450)) {
									markTime();
								}
								// All four wave cells at 0 with waves left: pan to the boss,
								// switch to phase 3, and flag a finished wave for the block below.
								if(game.mapData.cells[3][12][0][3] == 0 && game.mapData.cells[3][12][1][3] == 0 && game.mapData.cells[3][12][2][3] == 0 && game.mapData.cells[3][12][3][3] == 0) {
									if(wave > 0) {
										triggered = true;
										game.level.setScrollTarget(bossX, bossY, 40);
										bossPhase = 3;
										wavePending = true;
									}
								}
								// The wave count drops once; with waves left, actors 5 to 8 get
								// fresh tiles, columns 2 to 5 or 13 to 16 and rows 11 to 13 or 17
								// to 19, redrawn until none shares the hero's tile. The hero
								// stops, the selection is cleared and the timeline restarts.
								if(wavePending) {
									wave--;
									wavePending = false;
									if(wave != 0) {
										// place the four characters again, never on the hero's tile
										do {
											game.mapData.actors[3][7][1] = (byte) ((GameResources.nextRandom() % 4) + 2);
											game.mapData.actors[3][8][1] = (byte) ((GameResources.nextRandom() % 4) + 2);
											game.mapData.actors[3][5][1] = (byte) ((GameResources.nextRandom() % 4) + 13);
											game.mapData.actors[3][6][1] = (byte) ((GameResources.nextRandom() % 4) + 13);
											game.mapData.actors[3][7][2] = (byte) ((GameResources.nextRandom() % 3) + 11);
											game.mapData.actors[3][8][2] = (byte) ((GameResources.nextRandom() % 3) + 17);
											game.mapData.actors[3][5][2] = (byte) ((GameResources.nextRandom() % 3) + 17);
											game.mapData.actors[3][6][2] = (byte) ((GameResources.nextRandom() % 3) + 11);
										} while((game.mapData.actors[3][7][1] == game.hero.getX()/16 && game.mapData.actors[3][7][2] == game.hero.getY()/16) || (game.mapData.actors[3][8][1] == game.hero.getX()/16 && game.mapData.actors[3][8][2] == game.hero.getY()/16) || 
												(game.mapData.actors[3][5][1] == game.hero.getX()/16 && game.mapData.actors[3][5][2] == game.hero.getY()/16) || (game.mapData.actors[3][6][1] == game.hero.getX()/16 && game.mapData.actors[3][6][2] == game.hero.getY()/16));
									}
									game.hero.state = 0;
									MapRenderer.selectedIndex = 100;
									markTime();
								}
								break;
							case 6:
								// Ending: at 60 the boss is placed at (136, 96) and the hero below
								// it at (152, 160) with a fade; the new mark then drives the beam
								// at 80 and the ending dialog at 180.
								if(isTimeAt(60)) {
									bossX = 136;
									bossY = 96;
									game.hero.setPosition(152, 160);
									game.hero.setState((byte) 0, (byte) 0);
									game.level.cameraX = 144;
									game.level.cameraY = 160;
									MapRenderer.redrawFrames = 2;
									MapRenderer.fadeAmount = 2;
									MapRenderer.fadeStyle =0;
									bossPhase = 6;
                                    markTime();
                                    step++;
								}
								
								break;
							case 7:
								if(isTimeAt(80)) {
									bossPhase = 8;
                                    step++;
								}
								
								break;
							case 8:
								if(isTimeAt(180)) {
									bossPhase = 6;
									// All seven pickups pick event 37 instead of 36.
									if(pickupCount == 7) {
										startEvent(37);
									} else {
										startEvent(36);
									}
                                    step++;
								}
								
								break;
							case 9:
								// Step 9 runs once: it rebuilds the strip as intro step 0 does,
								// hides the boss, freezes the map and starts a 200-tick wait.
								endingShown = true;
								MapRenderer.fadeAmount = 2;
								MapRenderer.fadeStyle =0;

								 offGraphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
								 offGraphics.setColor(0x000000);
								 offGraphics.fillRect(0, 0, 176, 208);
								sceneImage = Image.createImage(176, 112);
								 Graphics gc = sceneImage.getGraphics();
								 gc.setClip(0, 0, 11*16, 7*16); 
								 gc.setColor(0x000000);
								 gc.fillRect(0, 0, 11*16, 7*16);
									bossPhase = 0;
	 								 for(int y=0;y<7;y++) {
	 									 for(int x=0;x<11;x++) {
	 										game.level.drawMapCell(x, y,0, 0, MapData.stripLayers[0][y][x], gc, 1);
	 							            game.level.drawMapCell(x, y,0, 0, MapData.stripLayers[1][y][x]*512, gc, 1);
	 							         }
	 								 }
	 								 offGraphics.drawImage(sceneImage, 0, 48, 20);
									game.hero.setPosition(100, 100);
									game.hero.setState((byte)0, (byte)1);
									game.level.cameraX = 100;
									game.level.cameraY = 100;
									MapRenderer.frozen = true;
									step++;
									markTime();
								break;
								
							case 10:
								// At 200 the game returns to START_SCREEN with the session flags
								// and menu values reset.
								if(isTimeAt(200)) {
									game.gameActive = false;
									GameCanvas.paused=false;
									game.setState(GameCanvas.START_SCREEN);
									GameCanvas.menuTakesInput = false;
									MapRenderer.frozen = false;
									eventActive = false;
									endingShown = false;
									game.loadPercent = 0;
									game.animTimer = 0;
									game.startMenuIndex = 0;
								}
								break;
						}
						break;
				}
				break;
		}
		
	}

	/**
	 * True when the hero's tile equals any [column, row] entry of MapData.icePath.
	 */
	private boolean onIcePath() {
		// A linear scan over the path; an empty icePath gives false.
		for(int i = 0; i< MapData.icePath.length;i++) {
			if(game.hero.getX()/16 == MapData.icePath[i][0] && game.hero.getY()/16 == MapData.icePath[i][1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared cut-away used by four stage 1 scenes. trigger is both the event number and its flag;
	 * scene is the map returned to and is kept as sceneId; index picks the slot to blink; (x, y)
	 * is where the hero is put back and (cx, cy) the camera there. Before the flag is set, a tap
	 * starts steps 1 to 4; afterwards a tap only sends the hero to map 2.
	 */
	private void runStep(int trigger, int scene, int index, int x, int y, int cx, int cy) {
		if(eventFlags[trigger] == 0) {
			switch(step) {
				case 0:
					if(game.consumeActionTap()) {
						// The position is captured at the tap, before step 1 moves the hero onto
						// map 2.
						savedX = x;
						savedY = y;
						eventActive = true;
						step++;
					}
					break;
				case 1:
					MapRenderer.frozen = true;
					MapRenderer.drawPlayer = false;
					paused = true;
					game.level.cameraX = 226;
					game.level.cameraY = 328;
					game.hero.setPosition(226, 328);
					inEvent = true;
					game.level.enterMap(2);
					// sceneId keeps the calling scene, so that branch, seeing inEvent, keeps
					// calling runStep while map 2 is on screen.
					sceneId = scene;
					MapRenderer.redrawFrames = 2;
					markTime();
					MapRenderer.frozen = false;
					step++;
					break;
				case 2:
					game.level.cameraX = 226;
					game.level.cameraY = 328;
					// Worked: the slot shows 0 or 1 from tick / 2 % 2, so it blinks every two
					// ticks until tick 20 and then stays 0.
					slotStates[index] = (byte) ((game.tick/2) % 2);
					if(isTimeAt(20)) {
						slotStates[index] = 0;
						step++;
					}
					break;
				case 3:
					game.level.cameraX = 226;
					game.level.cameraY = 328;
					if(isTimeAt(40)) {
						startEvent(trigger);
						// startEvent sets triggered, and update stops calling the scene logic
						// while triggered is set. Clearing it here keeps this sequence ticking, so
						// step 4 is still reached while the dialog is open.
						triggered = false;
						step++;
					}
					break;
				case 4:
					game.level.cameraX = 226;
					game.level.cameraY = 328;
					if(isTimeAt(80)) {
						// One advanceEvent moves the dialog opened at 40 on by one line and closes
						// it when that was its last; then hero and camera return to the calling
						// map.
						advanceEvent();
						MapRenderer.frozen = false;
						MapRenderer.drawPlayer = true;
						paused = false;
						eventActive = false;
						game.level.cameraX = cx;
						game.level.cameraY = cy;
						game.hero.setPosition(savedX, savedY);
						inEvent = false;
						game.level.enterMap(scene);
						slotStates[index] = 0;
						eventFlags[trigger] = 1;
						step = 0;
					}
					break;
			} 
		} else {
			// Once the flag is set, each tap on the trigger tile moves the hero to (128, 128) on
			// map 2, with event 49 the first time.
			if(game.consumeActionTap()) {
					game.hero.setPosition(128, 128);
					game.level.enterMap(2);
					if(eventFlags[49] == 0) {
						startEvent(49);
						eventFlags[49] = 1;
					}
				}
		}
	}
	
	/**
	 * Closes the dialog at once, whatever line it is on; update calls it for key code 15.
	 */
	public final void endEvent() {
		game.state = GameCanvas.MAIN_SCREEN;
		triggered = false;
	}

	/**
	 * Exact equality, so true on one tick only; a wait must be polled on every tick or it never
	 * ends. Worked for the wrap: startTick 9990 and tick 40 give -9950, plus 10000 is 50, so
	 * isTimeAt(50) holds.
	 */
	public final boolean isTimeAt(int time) {
		if((game.tick - startTick) == time) {
			return true;
		} else if((game.tick - startTick) < 0 && (game.tick - startTick) + 10000 == time) {
			// the tick counter wraps at 10000
			return true;
		}
		return false;
	}

	/**
	 * Matches the tile the hero faces, not the one he stands on. Worked: target (17, 5) with
	 * facing 0 needs the hero on (17, 6). A facing outside 0 to 3 keeps both offsets 0, so the
	 * hero must stand on the target.
	 */
	private boolean isPlayerInTile(int x, int y) {
		int offsetX = 0;
		int offsetY = 0;
		// test the tile in front of the hero
		switch(game.hero.facing) {
			case 0:
				offsetY = -1;
				break;
			case 1:
				offsetY = 1;
				break;
			case 2:
				offsetX = -1;
				break;
			case 3:
				offsetX = 1;
				break;
		}
		if(game.hero.getX()/16 >= x - offsetX && game.hero.getX()/16 < x+1- offsetX) {
			if(game.hero.getY()/16 >= y - offsetY && game.hero.getY()/16 < y+1- offsetY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Half-open tile rectangle: columns x to x + w - 1, rows y to y + h - 1. Worked: (9, 24, 2, 4)
	 * covers columns 9 and 10, rows 24 to 27. Integer division truncates toward zero, so pixel -10
	 * counts as column 0.
	 */
	private boolean isPlayerInArea(int x, int y, int w, int h) {
		if(game.hero.getX()/16 >= x && game.hero.getX()/16 < x+w) {
			if(game.hero.getY()/16 >= y && game.hero.getY()/16 < y+h) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works in pixels. Anywhere in the full rectangle first clears hero.alert. The inset rectangle
	 * (8 px in on the left, right and bottom, 2 px on top) then sets it again while jumpHeight
	 * is 0. So alert ends true in the inset, false in the margin, and unchanged outside.
	 */
	private void updateAlertArea(int x, int y, int w, int h) {
		if((game.hero.getX() >= x*16 && game.hero.getX() < (x + w)*16) && (game.hero.getY() >= y*16 && game.hero.getY() < (y + h)*16) && game.hero.alert == true) {
			game.hero.alert = false;
		}
		// Worked: area (5, 13, 3, 3) spans x 80 to 127 and y 208 to 255; the inset is x 88 to 119
		// and y 210 to 247.
		if((game.hero.getX() >= x*16 + 8 && game.hero.getX() < (x + w)*16- 8) && (game.hero.getY() >= y*16 + 2 && game.hero.getY() < (y + h)*16- 8) && game.hero.alert == false && game.hero.jumpHeight == 0) {
			game.hero.alert = true;
		}
	}

	/**
	 * Rebuilds game state from a snapshot. Mode 1 reads the "saveData" record and makes it the
	 * in-memory copy; mode 2 reuses the in-memory copy. When no data is available it returns early,
	 * after mapData has already been replaced with a fresh MapData.
	 */
	public final void loadState(int mode) {
		game.mapData = null;
		game.mapData = new MapData();
		game.level.triggerState = 0;
		paused = false;
		game.hero.reloaded = true;
        byte[] data = null;
		switch (mode) {
            case 1://SaveData
                if((data = GameResources.accessRecord(true, new byte[1],"saveData")) == null){
                	return;
                }
                savedState = data;
                break;
            case 2:
            	if((data = savedState) == null){
            		return;
            	}
                break;
            default:
                break;
		 }
		// Any exception from enterStage is dropped, and enterMap still runs with the saved map
		// index.
		try {
			MapRenderer.mapIndex = data[1];
			game.level.enterStage(data[0]);
		} catch (Exception e) {}
		game.level.enterMap(data[1]);
		game.hero.state = data[2];
		game.hero.facing = data[3];
		// Worked: x 200 was saved as tile 12 and remainder 8, giving 12 * 16 + 8 = 200. Signed
		// bytes hold tiles up to 127, so positions round-trip only below pixel 2048.
		game.hero.setPosition(data[4]*16 + data[5], data[6]*16 + data[7]);
		MapRenderer.hintOn = data[8] == 1;
		this.cutsceneActive = data[9] == 1;
		this.triggered = data[10] == 1;
		this.eventActive = data[11] == 1;
		game.hero.animating = data[12] == 1;
		pickupCount = data[13];
		// Timers come back as hundreds times 100 plus remainder: 7200 was saved as 72 and 0. This
		// holds while the hundreds stay in 0 to 127.
		game.hero.timeLeft = data[14]*100 + data[15];
		game.hero.flashTimer = data[16]*100 + data[17];
		this.showing = data[18] == 1;
		game.hero.stride = data[19];
		// eventFlags is static, so this overwrites the flags shared by every instance.
		System.arraycopy(data, 20, EventScene.eventFlags, 0, EventScene.eventFlags.length);
		switch(game.level.getStage()) {
			case 1:
				// On stage 1, offsets 100 to 103 hold the four slot states and 104 the toggled
				// flag. On stage 3, the nine switch states fill 100 to 108.
				System.arraycopy(data, 100, slotStates, 0, slotStates.length);
				toggled = data[104] == 1;
				break;
			case 3:
				System.arraycopy(data, 100, EventScene.switchStates, 0, EventScene.switchStates.length);
				break;
		}
		int cellOffset = 0;
		// Cells, actors, teleports and doors are read for the current stage only, in the order
		// saveState wrote them, so the MapData shapes must match those at save time.
		for(int j=0;j<game.mapData.cells[game.level.getStage()].length;j++) {
			for(int n=0;n<game.mapData.cells[game.level.getStage()][j].length;n++) {
	            	game.mapData.cells[game.level.getStage()][j][n][3] = data[130 + cellOffset];
	            	cellOffset++;
				}
			}
		int actorOffset = 0;

		for(int a=0;a<game.mapData.actors[game.level.getStage()].length;a++) {
			for(int b=0;b<6;b++) {
				game.mapData.actors[game.level.getStage()][a][b] = data[700 + actorOffset];
				actorOffset++;
			}
		}
		int linkOffset = 0;
		for(int a=0;a<game.mapData.teleports[game.level.getStage()].length;a++) {
			game.mapData.teleports[game.level.getStage()][a][6] = data[900 + linkOffset];
			linkOffset++;
		}
		for(int a=0;a<game.mapData.doors[game.level.getStage()].length;a++) {
			game.mapData.doors[game.level.getStage()][a][6] = data[900 + linkOffset];
			linkOffset++;
		}
		int visitedOffset = 0;
		for(int i=0;i<game.mapData.visitedMaps.length;i++) {
			for(int j=0;j<game.mapData.visitedMaps[i].length;j++) {
				game.mapData.visitedMaps[i][j] = data[1000 + visitedOffset] == 1;
				visitedOffset++;
			}
		}
		// The boss fight and the step counter restart from the beginning, and saveState(2) makes
		// the loaded state the new in-memory snapshot.
		wave = 3;
		bossPhase = 0;
		step = 0;
		saveState(2);
		System.gc();
    }
	
	/**
	 * Called by the constructor; bossImage is static, so each call replaces it for every instance.
	 */
	public final void loadImages() {
        portraitImage = GameResources.loadImage("F.png", "P");
        bossImage = GameResources.loadImage("boss.png", "P");
    }

	/**
	 * Moves to the next script line. When lineIndex reaches the row length minus 1, the dialog
	 * closes (state 5) and triggered is cleared, which lets the scene logic run again.
	 */
	public final void advanceEvent() {
		game.clearHeldKeys();
		game.clearKeys();
		lineIndex++;
		if(lineIndex >= GameResources.scripts[eventIndex].length-1) {
			game.state = GameCanvas.MAIN_SCREEN;
			triggered = false;
		}
	}
	
	/**
	 * Switch `number` (1 to 9) owns cell [3][number + 1][0] and switchStates[number - 1]. Worked:
	 * switch 3 needs switchStates[0] and [1] already cleared, then clears switchStates[2]. Pressing
	 * a switch whose cell is already 0 resets them all.
	 */
	private void pressSwitch(int number) {
		if(game.mapData.cells[3][number + 1][0][3] == 1) {
			// switches must be pressed in order; any earlier one still up resets them all
			for(int i = 0; i < number - 1; i++) {
				if(switchStates[i] == 1) {
					resetSwitches();
					return;
				}
			}
			game.mapData.cells[3][number + 1][0][3] = 0;
			switchStates[number - 1] = 0;
		} else {
			resetSwitches();
		}
	}

	/**
	 * Nothing draws during a map transition. Otherwise only the dialog box is drawn, and only
	 * while the state is DIALOG_SCREEN.
	 */
	public final void paint(Graphics g) {
		if(MapRenderer.transitioning) {
			return;
		}
		if(game.state == GameCanvas.DIALOG_SCREEN) {
			drawDialog(g);
		}
	}
	
	/**
	 * Puts all four stage 2 scene 10 board cells back to 1, sets tiles [9][9] and [9][10] to 72,
	 * and writes 0 over rectangles around the tiles the correct pulls write; redrawFrames 2
	 * accompanies each tile change in this class.
	 */
	private void resetBoard() {
		game.mapData.cells[2][10][0][3] = 1;
		game.mapData.cells[2][10][1][3] = 1;
		game.mapData.cells[2][10][2][3] = 1;
		game.mapData.cells[2][10][3][3] = 1;
		MapRenderer.tiles[9][9] = 72;
		MapRenderer.tiles[9][10] = 72;
		for(int y=10;y<=14;y++) {
			for(int x=6;x<=10;x++) {
				MapRenderer.tiles[y][x] = 0;
			}
		}
		for(int y=19;y<=23;y++) {
			for(int x=7;x<=13;x++) {
				MapRenderer.tiles[y][x] = 0;
			}
		}
		MapRenderer.tiles[24][12] = 0;
		MapRenderer.tiles[24][13] = 0;
		
		MapRenderer.redrawFrames = 2;
	}

	/**
	 * Restores all nine switches and their cells [3][2..10][0] to 1, sets column 6 of teleports 0 and
	 * 1 to 0, and sends the hero to map 1 at (88, 128).
	 */
	private void resetSwitches() {
		for(int i = 0; i < 9; i++) {
			switchStates[i] = 1;
			game.mapData.cells[3][i + 2][0][3] = 1;
		}
		game.mapData.teleports[3][0][6] = 0;
		game.mapData.teleports[3][1][6] = 0;
		game.level.enterMap(1);
		game.hero.setPosition(88, 128);
	}
	
	/**
	 * Builds the 1100-byte snapshot. Offset 0 holds the stage and 1 the map; 2 and 3 hold action
	 * and facing; 4 to 7 hold x and y as tile plus remainder; 8 to 19 hold flags and timers.
	 * Offsets 20 to 99 hold the 80 eventFlags and 100 to 129 a per-stage block. Column 3 of the
	 * cells starts at 130, the actors at 700 (six bytes per row), teleports then doors (column
	 * 6) at 900, and the visited maps at 1000. Each region must end before the next offset. The
	 * actors have 200 bytes, which is room for 33 rows.
	 */
	public final void saveState(int mode) {
        if(mode == 1) {
        	// Mode 1 also sets messageTimer to 1 before the snapshot is built.
        	MapRenderer.messageTimer = 1;
        }
        byte[] data = new byte[1100];
        data[0] = (byte) game.level.getStage();
        data[1] = (byte) game.level.getMapIndex();
        data[2] = game.hero.state;
        data[3] = game.hero.facing;
        data[4] = (byte) (game.hero.getX()/16);
        // Position is split into tile and remainder because one signed byte cannot hold pixel
        // values above 127.
        data[5] = (byte) (game.hero.getX()%16);
        data[6] = (byte) (game.hero.getY()/16);
        data[7] = (byte) (game.hero.getY()%16);
        data[8] = (byte) (MapRenderer.hintOn ? 1:0);
        data[9] = (byte) (this.cutsceneActive ? 1:0);
        data[10] = (byte) (this.triggered ? 1:0);
        data[11] = (byte) (this.eventActive ? 1:0);
        data[12] = (byte) (game.hero.animating ? 1:0);
        data[13] = pickupCount;
        // Worked: timeLeft 7200 is stored as 72 and 0; the & 0xFF and the byte cast keep only the
        // low 8 bits.
        data[14] = (byte) (game.hero.timeLeft/100 & 0xFF);
        data[15] = (byte) (game.hero.timeLeft%100 & 0xFF);
        data[16] = (byte) (game.hero.flashTimer/100 & 0xFF);
        data[17] = (byte) (game.hero.flashTimer%100 & 0xFF);
        data[18] = (byte) (this.showing ? 1:0);
        data[19] = (byte) game.hero.stride;
        System.arraycopy(EventScene.eventFlags, 0, data, 20, EventScene.eventFlags.length);
        // Only stages 1 and 3 use offsets 100 to 129; on other stages they stay 0.
        switch(game.level.getStage()) {
			case 1:
				System.arraycopy(slotStates, 0, data, 100, slotStates.length);
				data[104] = (byte) (toggled ? 1:0);
				break;
			case 3:
				System.arraycopy(switchStates, 0, data, 100, switchStates.length);
				break;
		}
        int cellOffset = 0;
     // Column 3 of every cell row of the current stage goes from offset 130 in row order, with 570
     // bytes available before the actors at 700.
     for(int j=0;j<game.mapData.cells[game.level.getStage()].length;j++) {
     		for(int n=0;n<game.mapData.cells[game.level.getStage()][j].length;n++) {
            	data[130 + cellOffset] = game.mapData.cells[game.level.getStage()][j][n][3];
            	cellOffset++;
			}
		}
     	int actorOffset = 0;

		for(int a=0;a<game.mapData.actors[game.level.getStage()].length;a++) {
			for(int b=0;b<6;b++) {
				data[700 + actorOffset] = game.mapData.actors[game.level.getStage()][a][b];
				actorOffset++;
			}
        }
		int linkOffset = 0;
		// Teleports then doors share the 100 bytes from 900 to 999, column 6 of each, the open
		// flag that checkInteraction tests.
		for(int a=0;a<game.mapData.teleports[game.level.getStage()].length;a++) {
			data[900 + linkOffset] = game.mapData.teleports[game.level.getStage()][a][6];
			linkOffset++;
		}
		for(int a=0;a<game.mapData.doors[game.level.getStage()].length;a++) {
			data[900 + linkOffset] = game.mapData.doors[game.level.getStage()][a][6];
			linkOffset++;
		}
		int visitedOffset = 0;
		for(int i=0;i<game.mapData.visitedMaps.length;i++) {
			for(int j=0;j<game.mapData.visitedMaps[i].length;j++) {
				data[1000 + visitedOffset] = (byte) (game.mapData.visitedMaps[i][j] ? 1:0);
				visitedOffset++;
			}
		}
        
        // Every mode replaces the in-memory snapshot. Only mode 1 also writes the "saveData" record,
        // sets the saved flag and plays track 2.
        switch (mode) {
            case 1://SaveData
                GameResources.accessRecord(false, data,"saveData");
                GameResources.loadSettingByte(false, 1,"isSaved");
                GameCanvas.saveExists = true;
                GameCanvas.playMusic(2);
                break;
            default:
                break;
        }
		 // savedState is replaced on every call, including the mode 2 saves after each door and
		 // teleport.
		 savedState = data;
		  System.gc();
    }

	/**
	 * Scene logic runs only when triggered is clear, triggerState is 0, the hero state is neither
	 * 17 nor 23 and timeLeft is positive; the tap and key code 15 tests below run on every call.
	 */
	public final void update(Graphics g) {
		if(MapRenderer.transitioning) {
			return;
		}
		if(!triggered) {
			if(game.level.triggerState == 0) {
				if(game.hero.state != 17 && game.hero.state != 23 && game.hero.timeLeft > 0) {
					// checkInteraction is called on every pass over flags 1 to 3 and 9, but it
					// acts only on 3 and 6. Doors therefore open by walking onto them, while
					// teleports (6) wait for a confirm press below.
					if((game.level.getPlayerTileFlag() <= 3 && game.level.getPlayerTileFlag() >= 1) || game.level.getPlayerTileFlag() == 9) {
						checkInteraction();
					}
					runSceneLogic();
				}
			}
		}
		// A tap advances an open dialog by one line; outside a dialog it goes to checkInteraction.
		if(game.consumeActionTap()) {
			if(game.state == GameCanvas.DIALOG_SCREEN) {
				advanceEvent();
			} else {
				checkInteraction();
			}
		}
		// Key code 15 closes an open dialog at once through endEvent.
		if(game.consumeKey((byte) 15) && game.state == GameCanvas.DIALOG_SCREEN) {
			endEvent();
			game.clearKeys();
		}
	}

	/**
	 * Reads the tile flag under the hero: 3 handles doors, 6 teleports, and any other value does
	 * nothing. Both tables are per stage; a row applies when column 0 equals the current map
	 * index, with the source tile in columns 1 and 2, destination map in 3, destination tile in 4
	 * and 5 and an open flag in 6.
	 */
	public final void checkInteraction() {
		byte tile = game.level.getPlayerTileFlag();
		int id = game.level.getMapIndex();
		switch(tile) {
			case 3:
				for(int i=0;i<game.mapData.doors[game.level.getStage()].length;i++) {
					if(game.mapData.doors[game.level.getStage()][i][0] == id) {
						// A door matches on the row of y - 4. Worked: a door on row 5 matches hero
						// y from 84 to 99.
						if(game.mapData.doors[game.level.getStage()][i][1] == game.hero.getX()/16 && game.mapData.doors[game.level.getStage()][i][2] == (game.hero.getY() - 4)/16) {
							if(game.mapData.doors[game.level.getStage()][i][6] != 0) {
								// An open door puts the hero at the left edge of the destination
								// tile, 8 px down, changes map and saves in memory; a closed door
								// opens event 0.
								game.hero.setPosition(game.mapData.doors[game.level.getStage()][i][4]*16, game.mapData.doors[game.level.getStage()][i][5]*16 + 8);
								game.level.enterMap(game.mapData.doors[game.level.getStage()][i][3]);
								saveState(2);
							} else {
								startEvent(0);
							}
						}
					}
				}
				break;
			case 6:
				// Teleports act only from hero state 0, so a moving hero passes over them.
				if(game.hero.state != 0) {
					break;
				}
				for(int i=0;i<game.mapData.teleports[game.level.getStage()].length;i++) {
					if(game.mapData.teleports[game.level.getStage()][i][0] == id) {
						if(game.mapData.teleports[game.level.getStage()][i][1] == game.hero.getX()/16 && game.mapData.teleports[game.level.getStage()][i][2] == (game.hero.getY())/16) {
							if(game.mapData.teleports[game.level.getStage()][i][6] != 0) {
								game.level.enterMap(game.mapData.teleports[game.level.getStage()][i][3]);
								// Teleports place the hero at the destination tile's centre, 8 px
								// in on both axes; worked: tile (3, 5) gives (56, 88). Returning
								// after the first match stops the loop, and a closed teleport
								// opens event 18.
								game.hero.setPosition(game.mapData.teleports[game.level.getStage()][i][4]*16 + 8, game.mapData.teleports[game.level.getStage()][i][5]*16 + 8);
								GameCanvas.playMusic(4);
								saveState(2);
								return;
							}
							startEvent(18);
							return;
						}
					}
				}
				
		}
	}
	
}
