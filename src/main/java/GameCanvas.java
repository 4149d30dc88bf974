/*
 * Runs the whole game screen as one canvas. A thread from startThread repaints about every 40 ms.
 * paint picks a painter by state (logo, start splash, loading, play or dialog, game over), and
 * those painters draw any overlay that screen selects (menu, info, sound, help) on top. keyPressed
 * and keyReleased keep key bits in keyHold and copy them into keyDown and keysTapped. Painters and
 * handlers read those bits through consumeKey and consumeTapped, and every paint ends by clearing
 * keyDown. A confirmed menu entry blinks while one of the timers runs, and its action fires from a
 * later paint once isTimeUp reports 600 ms. Static flags such as paused, menuTakesInput and
 * infoPageOpen link the key handlers with the painters, and setState keeps gameActive in step with
 * the state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * ARGB overlay colour for the splash fade; only its alpha byte moves, in steps of 0x08000000.
     */
    private int fadeColor;
    /**
     * Set in the constructor from the stored "isSaved" byte; when false, the load entries are
     * greyed and refused.
     */
    public static boolean saveExists = true;
    public GameMidlet midlet = null;
    /**
     * Loaded lazily on first use and then kept for the rest of the run, like the other static
     * images.
     */
    public static Image actionImage, fireImage;
    static Image commandImage, exitImage, gaugeImage;
    /**
     * Milliseconds the last repaint took; run waits out the rest of a 40 ms frame.
     */
    long frameTime;
    /**
     * Counts frames of active play in paintGame and goes back to 0 after 10000.
     */
    public short tick;
    int itemColor;
    /**
     * Loading gauge value; paint draws one flame for every full 10 percent.
     */
    public int loadPercent;
    /**
     * Index of the first wrapped line drawn by drawScrollText; reset when a text page or help
     * closes.
     */
    int scrollOffset;
    /**
     * Splash frame counter: the prompt blinks from 60, a key opens the menu from 65, and it drops
     * back to 100 after 10000 so both thresholds stay passed.
     */
    public short animTimer;
    /**
     * Sound screen cursor; paintSettings wraps it so it stays 0 or 1.
     */
    byte soundChoice;
    /**
     * Counts paints and goes back to 0 after 10000; frame % 5 > 2 drives blinking and frame / 3 %
     * 3 picks the flame frame.
     */
    private int frame;

    /**
     * Defaults that the constructor replaces with the canvas size, though many draws still use a
     * fixed 176x208 area.
     */
    public static int screenHeight = 208;
    /**
     * Softkey ids pick which 13-pixel icon of command.png drawCommandButton shows.
     */
    public static final int RIGHT_SOFTKEY = 1, LEFT_SOFTKEY = 0, MID_SOFTKEY = 2;
    public static int screenWidth = 176;
    /**
     * state picks the main painter in paint; screen is 0 or one of INFO, SOUND, HELP or MENU and
     * picks the overlay drawn on top.
     */
    public static final byte LOGO_SCREEN = 0;
    private static final byte LOADING_SCREEN = 2;
    public static final byte HOME_SCREEN = 3;
    public static final byte START_SCREEN = 4;
    public static final byte MAIN_SCREEN = 5;
    public static final byte GAME_OVER_SCREEN = 7;
    public static final byte INFO_SCREEN = 8;
    public static final byte SOUND_SCREEN = 9;
    private static final byte HELP_SCREEN = 10;
    public static final byte DIALOG_SCREEN = 11;
    public static final byte MENU_SCREEN = 13;
    /**
     * True once an info entry is confirmed; the entry blinks until timer 3 opens its page.
     */
    boolean selected;
    /**
     * True while the menu takes navigation keys; a confirm clears it for the blink delay.
     */
    public static boolean menuTakesInput;
    /**
     * Which logo image paintLogo loads next.
     */
    private byte logoIndex;
    public byte startMenuIndex, pauseMenuIndex, gameOverIndex;
    /**
     * run loops only while this still refers to its own thread, so stopThread or a new startThread
     * ends the old loop on its next check.
     */
    private volatile Thread thread;
    public EventScene engine;
    public ManSprite hero;
    public MapRenderer level;
    public MapData mapData;
    /**
     * Start times in milliseconds for isTimeUp, indexed by timer id 0 to 3.
     */
    private long[] timers = new long[4];
    public static boolean paused, gameOverActive = true, resumeInDialog;
    public static boolean infoPageOpen;
    public static boolean fadeRising;
    /**
     * Overlay selector read by paintGame and paintSplash, and by keyPressed to route keys.
     */
    public byte screen;
    private static Image logo = null;
    public static Image mainImage = null, footerImage = null;
    static Image frameImage;
    /**
     * Flipped between 0 and 1 by consumeGrabKey.
     */
    public int grabToggle;
    /**
     * cursor is the row on the info list; keysTapped keeps press bits for consumeTapped until they
     * are read or cleared.
     */
    int cursor, keysTapped;
    /**
     * Five MIDI players, slot track - 1 for tracks 1 to 5.
     */
    static Player[] players = new Player[5];
    /**
     * keyHold has a bit set for each key that is down now; keyDown carries the same bits as fresh
     * presses until consumed or until the end of the next paint.
     */
    int keyDown, keyHold;
    public boolean gameActive;
    int idleTimer;
    /**
     * Set again to HOME_SCREEN in the constructor, which paint draws as the logo sequence.
     */
    public byte state = LOGO_SCREEN;
    public byte infoPage = 0;
    
    public GameCanvas(GameMidlet midlet)
    {
        // The engine, hero and level each keep this canvas so they can read keys and switch
        // states.
        engine = new EventScene(this);
        hero = new ManSprite(this);
        level = new MapRenderer(this);
        mapData = new MapData();
        animTimer = 0;
        screen = 0;  
        fadeColor = 0xF8000000;
        keyDown = keyHold = 0;
        frame = 0;
        grabToggle = 0;
        cursor = 0;
        scrollOffset = 0;
        this.midlet = midlet;         
        // The real canvas size replaces the static defaults before anything is drawn.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Byte 0 of the "isSaved" record decides whether a saved game can be offered.
        if (GameResources.loadSettingByte(true, 0, "isSaved") == 0) saveExists = false;
        else saveExists = true;
        Font.getDefaultFont();
        GameResources.loadSettings();
        // soundChoice 0 stands for sound on and 1 for off, mirroring the stored setting.
        soundChoice = (byte)(GameResources.soundEnabled? 0: 1);
        // Starts the logo sequence; timer 0 is still 0, so the first logo loads on the first
        // paint.
        setState(GameCanvas.HOME_SCREEN);
        // Corner art used by every drawFrame call.
        frameImage = GameResources.loadImage("rim.png", "P");
    }

    /**
     * Each call makes a fresh thread and makes it the current one, so any earlier run loop exits.
     */
    public synchronized void startThread()
    {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Arms timer id with the current time for isTimeUp.
     */
    private final void resetTimer(byte id)
    {
        timers[id] = System.currentTimeMillis();
    } 

    /**
     * drawFrame blanks the whole screen here because screen is HELP_SCREEN.
     */
    private final void paintHelp(Graphics g)
    {
        drawFrame(g, 3, 3, 170, 202);
        g.setClip(0, 0, 176, 208);
        drawScrollText(g, GameResources.getString(27), GameResources.getString(7));
        drawCommandButton(g, MID_SOFTKEY, screenWidth - 20, screenHeight - 20);
        // Key 18 returns to the menu and rewinds the text so the next visit starts at the top.
        if (consumeKey((byte) 18))
        {
            screen = MENU_SCREEN;
            menuTakesInput = true;
            scrollOffset = 0;
        }
    }

    /**
     * command.png holds three 13x14 icons side by side. The clip shows one 13x14 cell, and the
     * image is shifted left by 0, 13 or 26 pixels so the wanted icon falls in it. For example,
     * MID_SOFTKEY at x 156 draws the image at 130, exposing its third icon.
     */
    private void drawCommandButton(Graphics g, int btn, int x, int y)
    {
        if (commandImage == null) commandImage = GameResources.loadImage("command.png", "P");
        g.setClip(x, y, 13, 14);
        switch (btn){
            case LEFT_SOFTKEY:
                g.drawImage(commandImage, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case RIGHT_SOFTKEY:
                g.drawImage(commandImage, x - 13, y, Graphics.LEFT | Graphics.TOP);
                break;
            case MID_SOFTKEY:
                g.drawImage(commandImage, x - 26, y, Graphics.LEFT | Graphics.TOP);
        }
        // Restores the full clip, since later drawing assumes it.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void paintGameOver(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        // The hero is painted and then advanced every frame, so it keeps animating behind the
        // game-over text.
        hero.paint(g);
        hero.update();
        g.setClip(0, 0, 176, 208);
        g.drawImage(exitImage, (screenWidth - exitImage.getWidth()) / 2, 40, Graphics.LEFT | Graphics.TOP);
        // The flame sits 16 pixels lower for each entry, beside the chosen line.
        drawFire(g, 82, 117 + gameOverIndex * 16);
        for (int i = 0; i < 3; i++)
        {
            // the selected item blinks, except the first one while the hero is in state 0
            if (!gameOverActive && i == gameOverIndex && frame % 5 > 2 && (i != 0 || hero.state != 0)) continue;
            drawOutlinedText(g, GameResources.getString(GameResources.gameOverIds[i]), screenWidth - 78, 135 + i * 15, Graphics.LEFT | Graphics.TOP, 0x3c90, 0xffffff);
        }
        // Timer 2 is armed by navigateGameOver on a confirm; when 600 ms have passed the entry
        // runs once.
        if (isTimeUp(600, (byte) 2)) activateGameOverItem();
    }

    /**
     * The first call only loads bfire.png and draws nothing. After that, frame / 3 % 3 picks one
     * of three 13-pixel frames, changing every third paint; at frame 7 it is 2, so the image
     * shifts left 26 pixels.
     */
    private void drawFire(Graphics g, int x, int y)
    {
        if (GameCanvas.fireImage == null)
        {
            GameCanvas.fireImage = GameResources.loadImage("bfire.png", "P");
        } else
        {
            g.setClip(x, y, 13, 30);
            g.drawImage(GameCanvas.fireImage, x - (frame / 3 % 3) * 13, y, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Shared by the start menu and the pause menu, with a different entry list and cursor for
     * each.
     */
    private void paintMainMenu(Graphics g)
    {
        byte sub;
        short[] menu;

        // START_SCREEN has its own entry list and cursor.
        if (state == START_SCREEN) 
        {
            sub = startMenuIndex;
            menu = GameResources.startMenuIds;
        }   else
        {
            sub = pauseMenuIndex;
            menu = GameResources.pauseMenuIds;
        }
        // In hero states 17, 22 and 23 the map is frozen while the menu shows.
        if (hero.state == 17 || hero.state == 23 || hero.state == 22) MapRenderer.frozen = true;
        drawCommandButton(g, LEFT_SOFTKEY, 6, screenHeight - 20);
        // Only the pause menu shows the middle softkey, which handleMenuKeys reads as key 18 to
        // resume.
        if (state != START_SCREEN) drawCommandButton(g, MID_SOFTKEY, screenWidth - 20, screenHeight - 20);
        drawFrame(g, 50, 30, 80, 130);
        // The flame marks the chosen entry, 15 pixels per row, matching the text rows.
        drawFire(g, 52, 31 + sub * 15);
        for (int i = 0; i < menu.length; i++)
        {
            itemColor = 0xffffff;
            if (state == START_SCREEN)
            {
                // These grey entries are the same ones handleMenuKeys refuses: start entry 1
                // without an active game, start entry 2 and pause entry 3 without a save.
                if (!gameActive && i == 1 || !saveExists && i == 2) itemColor = 0x214f;
            } else if (!saveExists && i == 3) itemColor = 0x214f;
            // Blinks only while an entry awaits activation, that is, after menuTakesInput was
            // cleared.
            if (!menuTakesInput && sub == i && frame % 5 > 2) continue;
            drawOutlinedText(g, GameResources.getString(menu[i]), 68, 50 + i * 15, Graphics.LEFT | Graphics.TOP, 0x3c90, itemColor);
        }
        // Timer 1 is armed by handleMenuKeys on a confirm; when 600 ms have passed the chosen
        // entry runs.
        if (isTimeUp(600, (byte) 1)) activateMenuItem();
    }

    private final void paintGame(Graphics g)
    {
        if (!paused)
        {
            // Key bit 1 is set by KEY_NUM1; the press is consumed before the state test, and the
            // hint toggles only on MAIN_SCREEN.
            if (consumeKey((byte) 1) && state == MAIN_SCREEN)
            {
                MapRenderer.hintOn = !MapRenderer.hintOn;
                clearKeys();
            }
            // Outside hero states 17, 22 and 23 the camera moves before the map is rendered; in
            // those states only the hero is updated and drawn, over the black fill from paint.
            if (hero.state != 17 && hero.state != 22 && hero.state != 23)
            {
                level.updateCamera();
                level.render(g);
                // The right softkey icon is hidden while a dialog is up.
                if (state != DIALOG_SCREEN) drawCommandButton(g, RIGHT_SOFTKEY, 4, screenHeight - 18);
            } else
            {
                hero.update();
                hero.paint(g);
            }
            if (tick == 10000)
            {
                tick = 0;
            } else
            {
                tick++;
            }
            // The HUD is drawn before the engine so that scene drawing lands on top of it.
            if (hero.animating) hero.paintHud(g);
            // The engine is advanced and then drawn every unpaused frame.
            engine.update(g);
            engine.paint(g);
        } else
        {
            // While paused the map is still rendered, as a backdrop for the overlay, but nothing
            // advances.
            level.render(g);
        }
        // Overlays are drawn last so they cover the scene.
        switch (screen)
        {
            case INFO_SCREEN:
                paintInfo(g);
                return;
            case SOUND_SCREEN:
                paintSettings(g);
                return;
            case HELP_SCREEN:
                paintHelp(g);
                return;
            case MENU_SCREEN:
                paintMainMenu(g);
                return;
        }
        return;
    }

    /**
     * The cursor wraps over the entries. A confirm starts timer 3 and blinks the entry; after 600
     * ms openInfoPage opens its page. Key 18 leaves the list or, on a page, returns to it.
     */
    private final void paintInfo(Graphics g)
    {
        String[] titles, pages;

        // Titles and pages are fetched every frame; entries 0 to 2 line up with the pages chosen
        // in openInfoPage.
        titles = GameResources.getStrings(GameResources.infoTitleIds);
        pages = GameResources.getStrings(GameResources.infoPageIds);
        if (!infoPageOpen)
        {
            if (!selected)
            {
                if (consumeKey((byte) 18))
                {
                    screen = MENU_SCREEN;
                    menuTakesInput = true;
                } else if (!consumeKey((byte) 17) && !consumeKey((byte) 14))
                {
                    if (consumeKey((byte) 11))
                    {
                        cursor--;
                        if (cursor < 0) cursor = titles.length - 1;
                        // Clearing after a move makes a held arrow step only once.
                        clearKeys();
                    } else if (consumeKey((byte) 13))
                    {
                        cursor++;
                        if (cursor >= titles.length) cursor = 0;
                        clearKeys();
                    }
                } else
                {
                    resetTimer((byte) 3);
                    selected = true;
                }
            }
            drawFrame(g, 50, 30, 80, 130);
            g.setClip(0, 0, 176, 208);
            g.setColor(0xf48e20);
            // The heading reuses the text of start menu entry 4, the entry that opens this list.
            g.drawString(GameResources.getString(GameResources.startMenuIds[4]), 70, 45, Graphics.LEFT | Graphics.TOP);
            // Rows are 22 pixels apart, for both the flame and the titles.
            drawFire(g, 54, 57 + cursor * 22);
            for (int i = 0; i < titles.length; i++)
            {
                if (selected && cursor == i && frame % 5 > 2) continue;
                drawOutlinedText(g, titles[i], 70, 75 + i * 22, Graphics.LEFT | Graphics.TOP, 0x3c90, 0xffffff);
            }

            drawCommandButton(g, LEFT_SOFTKEY, 6, screenHeight - 20);
            if (isTimeUp(600, (byte) 3)) openInfoPage();
        } else
        {
            // On an open page key 18 goes back to the list and resets the page, scroll and
            // selection.
            if (consumeKey((byte) 18))
            {
                screen = INFO_SCREEN;
                infoPage = 0;
                infoPageOpen = false;
                scrollOffset = 0;
                selected = false;
                clearKeys();
            }
            drawFrame(g, 3, 3, 170, 202);
            g.setClip(0, 0, 176, 208);
            switch (infoPage)
            {
                case 13:
                    drawScrollText(g, titles[0], pages[0]);
                    break;
                case 14:
                    drawScrollText(g, titles[2], pages[2]);
                    break;
                case 15:
                    drawScrollText(g, titles[1], pages[1]);
            }
        }
        drawCommandButton(g, MID_SOFTKEY, screenWidth - 20, screenHeight - 20);
    }

    private final void paintSplash(Graphics g)
    {
        // Counts splash frames; see animTimer for the thresholds.
        animTimer ++;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
            // Both splash images load on first use and stay cached.
            if (GameCanvas.mainImage == null) GameCanvas.mainImage = GameResources.loadImage("main.png", "P");
            if (GameCanvas.footerImage == null) GameCanvas.footerImage = GameResources.loadImage("main1.png", "P");
            if (GameCanvas.mainImage != null) g.drawImage(GameCanvas.mainImage, (screenWidth - 120) / 2, 2, Graphics.LEFT | Graphics.TOP);
            if (!paused)
            {
                g.setClip((screenWidth - 120) / 2, 2, 120, 165);
                // fadeColor is an ARGB colour whose alpha byte alone changes. The black overlay
                // is clipped to the 120x165 area where main.png is centred.
                DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{0, screenWidth, screenWidth, 0}, 0, new int[] {0, 0, screenHeight, screenHeight}, 0, 4, fadeColor);
                g.setClip(0, 0, 176, 208);
                // the alpha of the overlay fades down and up again
                if (!GameCanvas.fadeRising)
                {
                    // Starting from 0xF8000000 the alpha reaches 0 after 31 frames, then swings
                    // between 0 and 0x88 every 17 frames; the int overflow while passing
                    // 0x80000000 does not change the equality tests.
                    fadeColor -= 0x08000000;
                    if (fadeColor == 0) GameCanvas.fadeRising = true;
                } else
                {
                    fadeColor += 0x08000000;
                    if (fadeColor == 0x88000000) GameCanvas.fadeRising = false;
                }
                // From frame 60 the prompt shows on two frames out of every four; anchor 20 is
                // LEFT | TOP.
                if (animTimer >= 60 && !paused && animTimer % 4 > 1)  drawOutlinedText(g, GameResources.getString(15), 56, 170, 20, 0x3366, 0xb0d1e7);
            }
            if (GameCanvas.footerImage != null) g.drawImage(GameCanvas.footerImage, (screenWidth - footerImage.getWidth()) / 2, screenHeight - footerImage.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
        // Keeps animTimer above the 60 and 65 thresholds without overflowing the short.
        if (animTimer > 10000) animTimer = 100;
        switch (screen)
        {
            case INFO_SCREEN:
                paintInfo(g);
                return;
            case SOUND_SCREEN:
                paintSettings(g);
                return;
            case HELP_SCREEN:
                paintHelp(g);
                return;
            case MENU_SCREEN:
                paintMainMenu(g);
                return;
        }
        return;
    }

    /**
     * Sound setting, 0 on and 1 off, with wrapping. Confirm stores and saves the choice; key 18
     * restores soundChoice from the current setting. All keys are cleared every frame, so a held key
     * moves the cursor only once.
     */
    private final void paintSettings(Graphics g)
    {
        drawFrame(g, 50, 30, 80, 130);
        if (!consumeKey((byte) 17) && !consumeKey((byte) 14))
        {
            if (consumeKey((byte) 18))
            {
                screen = MENU_SCREEN;
                menuTakesInput = true;
                // Leaving with key 18 throws away the unsaved cursor and resyncs it from the
                // setting.
                if (GameResources.soundEnabled) soundChoice = 0;
                else soundChoice = 1;
            } else if (consumeKey((byte) 11)) soundChoice--;
            else if (consumeKey((byte) 13)) soundChoice++;
        } else
        {
            screen = MENU_SCREEN;
            menuTakesInput = true;
            // A confirm applies the cursor to the setting and stores it.
            if (soundChoice == 1) GameResources.soundEnabled = false;
            else if (soundChoice == 0) GameResources.soundEnabled = true;
            GameResources.saveSettings();
        }
        // Clearing every frame means holding an arrow moves the cursor only once.
        clearKeys();
        // Wraps the byte cursor: stepping up from 1 gives 0 and stepping down from 0 gives 1.
        if (soundChoice >= 2) soundChoice = 0;
        else if (soundChoice < 0) soundChoice = 1;
        g.setClip(66, 45, 90, this.screenHeight - 85);
        // The flame row moves 25 pixels per choice, matching the text rows at 95 and 120.
        drawFire(g, 64, 77 + soundChoice * 25);
        g.setColor(0xf48e20);
        g.drawString(GameResources.getString(3), 66, 55, Graphics.LEFT | Graphics.TOP);
        drawCommandButton(g, MID_SOFTKEY, this.screenWidth - 20, this.screenHeight - 20);
        drawCommandButton(g, LEFT_SOFTKEY, 6, this.screenHeight - 20);
        // The chosen option is drawn white and the other one in the greyed colour.
        drawOutlinedText(g, GameResources.getString(25), 81, 95, Graphics.LEFT | Graphics.TOP, 0x3c90, soundChoice == 0 ? 0xffffff : 0x214f);
        drawOutlinedText(g, GameResources.getString(26), 81, 120, Graphics.LEFT | Graphics.TOP, 0x3c90, soundChoice == 1 ? 0xffffff : 0x214f);
    }

    /**
     * On an info page or on the help screen the whole screen is blanked first. Otherwise the panel
     * gets a black fill with alpha 0xA0 over the scene.
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (infoPageOpen || screen == GameCanvas.HELP_SCREEN) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
        } else {
            g.setClip(x, y, w + 1, h + 1);
            // The fill spans x - 1 to x + w, and the clip of w + 1 by h + 1 keeps it inside the
            // frame.
            dg.fillPolygon(new int[]{x - 1, x + w, x + w, x - 1}, 0, new int[] {y, y, y + h, y + h}, 0, 4, 0xa0000000);
        }
        // Two nested rectangles, one pixel apart, give a two-tone border.
        g.setColor(0x645c00);
        g.drawRect(x, y, w, h);
        g.setColor(0x98901b);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        // Each corner is a 15x12 clip over frameImage. The left corners pick its first or second
        // 15-pixel piece by shifting it, and the right corners draw it mirrored with
        // FLIP_HORIZONTAL.
        g.setClip(x - 2, y - 2, 15, 12);
        g.drawImage(frameImage, x - 2, y - 2, Graphics.LEFT | Graphics.TOP);
        g.setClip(x - 2, y + h - 8, 15, 12);
        g.drawImage(frameImage, x - 2 - 15, y + h - 8, Graphics.LEFT | Graphics.TOP);
        g.setClip(x + w - 12, y - 2, 15, 12);
        dg.drawImage(frameImage, (x + w - 12) - 15, y - 2, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        g.setClip(x + w - 12, y + h - 8, 15, 12);
        dg.drawImage(frameImage, x + w - 12, y + h - 8, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);       
    }

    private final void paintLogo(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Timer 0 fires at once on the first paint, so logo_0 loads at once and shows for 1000 ms,
        // then logo_1 shows for 3000 ms before the start screen. Any held or fresh key jumps
        // straight to the start screen.
        if (isTimeUp((logoIndex == 1)? 1000: 3000, (byte) 0) || keyDown != 0 || keyHold != 0)
        {
            if (logoIndex < 2 && keyDown == 0 && keyHold == 0)
            {
                logo = GameResources.loadImage("logo_" + logoIndex + ".png", "P");
                resetTimer((byte) 0);
                logoIndex ++;
            } else
            {
                // Dropping the logo reference lets the image be reclaimed once the sequence ends.
                logo = null;
                logoIndex = 0;
                setState(START_SCREEN);
                animTimer = 0;
            }
            // Clears keys so the press that skipped the logos does not reach the start screen.
            clearKeys();
        }
        if (logo != null) g.drawImage(logo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outline, int color)
    {
        // Eight copies in the outline colour, two pixels out straight and one pixel out
        // diagonally, then the text itself on top.
        g.setColor(outline);
        g.drawString(text, x - 2, y, anchor);
        g.drawString(text, x + 2, y, anchor);
        g.drawString(text, x, y - 2, anchor);
        g.drawString(text, x, y + 2, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    private final void drawScrollText(Graphics g, String title, String text)
    {
        // A missing title or text draws nothing and leaves scrolling as it is.
        if (title == null || text == null) return;
        String wrapped = text;
        // The header height grows with the title's character count, and the same variable later
        // holds the wrapped line count.
        int noLines = title.length();
        int index = 0;
        int y = 0;
        g.setColor(0xf48e20);
        g.drawString(title, screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        // With a 5-character title and a 208-pixel screen: y = 29, height = 177, and visibleLines
        // = 177 / 17 - 1 = 9.
        y = 2 + noLines * 2 + 17;
        int width = screenWidth - 4;
        int height = screenHeight - 4 - (noLines * 2 + 17);
        wrapped = wrapText(wrapped, width);
        index = 0;
        int visibleLines = height / 17 - 1;
        noLines = countLines(wrapped);
        // An offset past the end, for example from a longer earlier text, starts over at the top.
        if (scrollOffset > noLines) scrollOffset = 0;
        try
        {
            // A scrollbar shows only when the text has more lines than fit.
            if (noLines > visibleLines)
            {
                g.setColor(0x98901b);
                g.drawRect((2 + width) - 6, y - 15, 4, height - 6);
                int off = noLines - visibleLines;
                // Guards the division below; the thumb moves over height - 12 pixels in proportion
                // to scrollOffset / off.
                if (off <= 0) off = 1;
                g.fillRect((2 + width) - 5, (y - 14) + ((height - 12) * scrollOffset) / off, 3, 6);
            }
            g.setClip(2, y - 4, width, height);
            for (int i = 0; i < visibleLines; i++)
            {
                index = scrollOffset + i;
                // Lines are 17 pixels apart, starting at scrollOffset; indexes past the end are
                // skipped.
                if (index < noLines) drawOutlinedText(g, getLine(wrapped, index), 10, y + 2 + i * 17, Graphics.LEFT | Graphics.TOP, 0x3c90, 0xffffff);
            }
        } catch (Exception ux)
        {
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // UP and DOWN scroll one line per read; DOWN stops once the last line is visible.
        if (consumeKey((byte) 11))
        {
            if (scrollOffset > 0) scrollOffset--;
        } else if (consumeKey((byte) 13))
        {
            if (scrollOffset + visibleLines < noLines) scrollOffset++;
        }
        return;
    }

    private void activateGameOverItem()
    {
        switch (gameOverIndex){
            case 0:
                // Entry 0 restarts from engine state 2 and puts the hero back in its intro pose.
                collectGarbage();
                engine.loadState(2);
                hero.state = 0;
                hero.savedFacing = hero.facing;
                hero.facing = 1;
                hero.introX = 58;
                hero.introY = 164;
                hero.frameCounter = 0;
                hero.offsetY = 0;
                hero.jumpHeight = 0;
                gameActive = true;
                hero.alert = false;
                MapRenderer.frozen = false;
                // This tile is set as part of the restart, after the map is unfrozen.
                MapRenderer.tiles[12][32] = 2359355;
                break;
            case 1:
                // Entry 1 goes to the start menu, already open and paused, with its first entry
                // selected.
                setState(START_SCREEN);
                hero.state = 0;
                screen = MENU_SCREEN;
                paused = true;
                menuTakesInput = true;
                startMenuIndex = 0;
                break;
            case 2:
                // Entry 2 ends the frame loop and hands control to the midlet.
                stopThread();
                midlet.showPromo();
                break;
        }
    }

    /**
     * When hidden, all music stops and a running game or the splash falls back to its menu,
     * paused. DIALOG_SCREEN records that play should resume there.
     */
    protected final void hideNotify()
    {
        if (state == DIALOG_SCREEN) resumeInDialog = true;
        // An empty player slot throws on stop, and the catch moves on to the next slot.
        for (int i = 0; i < 5; i++)
            try{
                players[i].stop();
            }catch (Exception ex){}
        if (state == MAIN_SCREEN || state == DIALOG_SCREEN)
        {
            screen = MENU_SCREEN;
            paused = true;
            menuTakesInput = true;
            pauseMenuIndex = 0;
            infoPage = 0;
            infoPageOpen = false;
            scrollOffset = 0;
            selected = false;
        } else if (state == START_SCREEN)
        {
            screen = MENU_SCREEN;
            paused = true;
            menuTakesInput = true;
            infoPage = 0;
            infoPageOpen = false;
            scrollOffset = 0;
            selected = false;
        } else if (state == LOADING_SCREEN)
        {
            // A hidden loading screen keeps its state.
            setState(LOADING_SCREEN);
        }
        // Clears keys so no key counts as held after the canvas is shown again.
        clearKeys();
    }

    public final void startLoading()
    {
        // Clears scene, boss and freeze flags left by an earlier game before loading.
        EventScene.bossPhase = 0x0;
        engine.step = 0x0;
        engine.icePathStep = 0x0;
        hero.alert = false;
        MapRenderer.frozen = false;
        engine.showing = false;
        engine.cutsceneActive = false;
        engine.paused = false;
        setState(LOADING_SCREEN);
        hero.loadAssets();
        if (actionImage == null) actionImage = GameResources.loadImage("action.png", "P");
        // Halfway mark; repaint and serviceRepaints push the gauge to the screen before the exit
        // image loads.
        loadPercent = 50;
        this.repaint();
        this.serviceRepaints();
        if (GameCanvas.exitImage == null) exitImage = GameResources.loadImage("exit.png", "P");
    }
    
    /**
     * Key 14 or 5 flips grabToggle between 0 and 1, except on DIALOG_SCREEN.
     */
    public final boolean consumeGrabKey()
    {
        if (state != DIALOG_SCREEN)
        {
            if (consumeKey((byte) 14) || consumeKey((byte) 5))
            {
                if (grabToggle != 0) grabToggle = 0;
                else grabToggle = 1;
                // Clearing keeps one press from toggling more than once.
                clearKeys();
                return true;
            }
        }
        return false;
    }

    /**
     * Timer 0 serves the logo; 1 to 3 arm the menu, game-over and info delays. A zero timer counts
     * as disarmed, except id 0, which then fires at once. A fired timer is reset to 0, so it fires
     * once per resetTimer.
     */
    private final boolean isTimeUp(int delay, byte id)
    {
        if (id != 0 && timers[id] == 0) return false;
        // With resetTimer at 1000 and delay 600, this returns false until the clock reads 1600.
        if (timers[id] + delay > System.currentTimeMillis()) return false;
        // Disarms the timer so the action runs only once.
        timers[id] = 0;
        return true;
    }

    /**
     * Each key byte is a bit index into the masks set in keyPressed. For example, 14 is
     * FIRE (0x4000), 11 UP, 13 DOWN, 17 key code -6 and 18 key code -7. A fresh press in keyDown
     * is cleared when read, but a key still held in keyHold returns true on every call. Callers
     * that must act once per press clear the keys themselves.
     */
    public final boolean consumeKey(byte keyBit)
    {
        if ((keyDown >>> keyBit & 1) == 1)
        {
            // Subtracting the single bit from all ones clears it; for bit 14 the mask is
            // 0xFFFFBFFF.
            keyDown &= 0xFFFFFFFF - (1 << keyBit);
            return true;
        } else if ((keyHold >>> keyBit & 1) == 1) return true;
        return false;
    }

    /**
     * keysTapped is not cleared by paint, so a tap survives until it is read here or
     * clearHeldKeys runs.
     */
    public final boolean consumeTapped(byte keyBit)
    {
        if ((keysTapped >>> keyBit & 1) == 1)
        {
            // Same bit clearing as consumeKey, applied to keysTapped.
            keysTapped &= 0xFFFFFFFF - (1 << keyBit);
            return true;
        }
        return false;
    }

    /**
     * True for space and ASCII punctuation, the ranges between digits and letters; wrapText may
     * break a line after such a character.
     */
    private final boolean isSeparator(char c)
    {
        return c >= 32 && c <= 47 || c >= 58 && c <= 64 || c >= 91 && c <= 96 || c >= 123 && c <= 126;
    }

    /**
     * Bit 3 is set by KEY_NUM3; clearing all keys makes it fire once per press.
     */
    public final boolean consumeJumpKey()
    {
        if (consumeKey((byte) 3))
        {
            clearKeys();
            return true;
        }
        return false;
    }
    
    /**
     * While gameOverActive, UP and DOWN wrap over the three entries. A confirm starts timer 2 and
     * blinks the entry until activateGameOverItem runs 600 ms later.
     */
    private void navigateGameOver()
    {
        if (gameOverActive)
        {
            if (consumeKey((byte) 14) || consumeKey((byte) 17))
            {
                resetTimer((byte) 2);
                gameOverActive = false;
                clearKeys();
                // Both clears drop the confirm key so the next menu does not see it.
                clearHeldKeys();
            } else if (consumeKey((byte) 11))
            {
                gameOverIndex--;
                if (gameOverIndex < 0) gameOverIndex = 2;
            } else if (consumeKey((byte) 13))
            {
                gameOverIndex++;
                if (gameOverIndex > 2) gameOverIndex = 0;
            }
        }
    }

    private void handleMenuKeys()
    {
        // menuTakesInput means the menu is taking input. A confirm clears it, starts timer 1, and
        // the item blinks until activateMenuItem runs 600 ms later. Greyed entries set it back to
        // true, so they cannot be chosen.
        if (menuTakesInput)
        {
            if (consumeKey((byte) 14) || consumeKey((byte) 17))
            {
                menuTakesInput = false;
                if (!gameActive && startMenuIndex == 1) menuTakesInput = true;
                if (!saveExists && (startMenuIndex == 2 || pauseMenuIndex == 3)) menuTakesInput = true;
                if (!menuTakesInput) resetTimer((byte) 1);
                clearHeldKeys();
                clearKeys();
            } else if (state == MAIN_SCREEN || state == DIALOG_SCREEN)
            {
                if (consumeKey((byte) 11))
                {
                    pauseMenuIndex--;
                    // Both menu cursors wrap at the ends of their lists.
                    if (pauseMenuIndex < 0) pauseMenuIndex = (byte)(GameResources.pauseMenuIds.length - 1);
                } else if (consumeKey((byte) 13))
                {
                    pauseMenuIndex++;
                    if (pauseMenuIndex > GameResources.pauseMenuIds.length - 1) pauseMenuIndex = 0;
                } else if (consumeKey((byte) 18))
                {
                    // Key 18 resumes play in the same way as pause entry 0, but without the blink
                    // delay.
                    collectGarbage();
                    if (resumeInDialog) setState(DIALOG_SCREEN);
                    else setState(MAIN_SCREEN);
                    screen = 0;
                    paused = false;
                    if (!engine.cutsceneActive && !engine.endingShown) MapRenderer.frozen = false;
                    MapRenderer.redrawFrames = 2;
                    resumeInDialog = false;
                    clearHeldKeys();
                    clearKeys();
                }
            } else if (state == START_SCREEN)
            {
                if (consumeKey((byte) 11))
                {
                    startMenuIndex--;
                    if (startMenuIndex < 0) startMenuIndex = (byte) (GameResources.startMenuIds.length - 1);
                } else if (consumeKey((byte) 13))
                {
                    startMenuIndex++;
                    if (startMenuIndex == GameResources.startMenuIds.length) startMenuIndex = 0;
                }
            }
        }
    }

    private final void handleGameKeys()
    {        
        // There is no pause menu in DIALOG_SCREEN or in hero states 17, 22 and 23. Key 17 opens
        // it only when level.triggerState is 0.
        if (state == DIALOG_SCREEN || hero.state == 17 || hero.state == 22 || hero.state == 23) return;
        if (consumeKey((byte) 17) && level.triggerState == 0)
        {
            pauseMenuIndex = 0;
            screen = MENU_SCREEN;
            paused = true;
            menuTakesInput = true;
            // Clears keys so the opening press does not also move or confirm in the menu.
            clearKeys();
        }
    }

    /**
     * Before 65 splash frames key presses are ignored; after that any key opens the start menu.
     */
    private void openMenuAfterSplash()
    {
        if (animTimer >= 65 && screen != MENU_SCREEN)
        {
            screen = MENU_SCREEN;
            paused = true;
            menuTakesInput = true;
        }
    }

    protected final void keyPressed(int k)
    {
        switch (k)
        {
            // Each key code sets the bit whose index callers pass to consumeKey: KEY_NUM1 bit 1,
            // KEY_NUM5 bit 5, star 15, pound 16, -6 bit 17, -7 bit 18, -5 bit 19.
            case Canvas.KEY_NUM1:
                keyHold |= 0x00000002;
                break;

            case Canvas.KEY_NUM2:
                keyHold |= 0x00000004;
                break;

            case Canvas.KEY_NUM3:
                keyHold |= 0x00000008;
                break;

            case Canvas.KEY_NUM4:
                keyHold |= 0x00000010;
                break;

            case Canvas.KEY_NUM5:
                keyHold |= 0x00000020;
                break;

            case Canvas.KEY_NUM6:
                keyHold |= 0x00000040;
                break;

            case Canvas.KEY_NUM8:
                keyHold |= 0x00000100;
                break;

            case -6:
                keyHold |= 0x00020000;
                break;

            case -7:
                keyHold |= 0x00040000;
                break;

            case -5:
                keyHold |= 0x00080000;
                break;

            case Canvas.KEY_STAR:
                keyHold |= 0x00008000;
                break;

            case Canvas.KEY_POUND:
                keyHold |= 0x00010000;
                break;
        }
        // Game actions set their own bits (LEFT 10, UP 11, RIGHT 12, DOWN 13, FIRE 14), so a key
        // that has a game action sets two bits.
        switch (getGameAction(k))
        {
            case Canvas.FIRE:
                keyHold |= 0x00004000;
                break;

            case Canvas.UP:
                keyHold |= 0x00000800;
                break;

            case Canvas.DOWN:
                keyHold |= 0x00002000;
                break;

            case Canvas.LEFT:
                keyHold |= 0x00000400;
                break;

            case Canvas.RIGHT:
                keyHold |= 0x00001000;
                break;

        }
        // Every key still held is copied in as a fresh press and a tap, not only the key just
        // pressed.
        keyDown = keysTapped = keyHold;
        // Menu and pause keys are handled here, on the key event, and the painters read the rest
        // later.
        switch (state)
        {
            case START_SCREEN:
                if (screen == 0)
                {
                    openMenuAfterSplash();
                    return;
                } else if (screen == MENU_SCREEN)
                {
                handleMenuKeys();
                return;
            }
            break;

            case MAIN_SCREEN:
            case DIALOG_SCREEN:
                if (screen == 0)
                {
                    handleGameKeys();
                    return;
                } else if (screen == MENU_SCREEN)
                {
                    handleMenuKeys();
                    return;
                }
                break;

            case GAME_OVER_SCREEN:
                navigateGameOver();
        }
    }

    /**
     * Only keyHold loses the bit; a fresh press in keyDown or keysTapped stays until read or
     * cleared.
     */
    protected final void keyReleased(int k)
    {
        switch (k)
        {
            case Canvas.KEY_NUM1:
                keyHold &= 0xFFFFFFFD;
                break;

            case Canvas.KEY_NUM2:
                keyHold &= 0xFFFFFFFB;
                break;

            case Canvas.KEY_NUM3:
                keyHold &= 0xFFFFFFF7;
                break;

            case Canvas.KEY_NUM4:
                keyHold &= 0xFFFFFFEF;
                break;

            case Canvas.KEY_NUM5:
                keyHold &= 0xFFFFFFDF;
                break;

            case Canvas.KEY_NUM6:
                keyHold &= 0xFFFFFFBF;
                break;

            case Canvas.KEY_NUM8:
                keyHold &= 0xFFFFFEFF;
                break;

            case -6:
                keyHold &= 0xFFFDFFFF;
                break;

            case -7:
                keyHold &= 0xFFFBFFFF;
                break;

            case -5:
                keyHold &= 0xFFF7FFFF;
                break;

            case Canvas.KEY_STAR:
                keyHold &= 0xFFFF7FFF;
                break;

            case Canvas.KEY_POUND:
                keyHold &= 0xFFFEFFFF;
                break;
        }
        switch (getGameAction(k))
        {
            case Canvas.FIRE:
                keyHold &= 0xFFFFBFFF;
                break;

            case Canvas.UP:
                keyHold &= 0xFFFFF7FF;
                break;

            case Canvas.DOWN:
                keyHold &= 0xFFFFDFFF;
                break;

            case Canvas.LEFT:
                keyHold &= 0xFFFFFBFF;
                break;

            case Canvas.RIGHT:
                keyHold &= 0xFFFFEFFF;
                break;

        }
    }

    private final boolean loadSavedGame()
    {
        // Restores engine state 1, the saved game.
        engine.loadState(1);
        return true;
    }
    
    public final boolean consumeActionTap() {
        // A tap on bit 14 or 5 is used up even when the hero is in none of the listed states.
        if (consumeTapped((byte) 14) || consumeTapped((byte) 5)) {
            if (hero.state == 0 || hero.state == 15 || hero.state == 14 || hero.state == 20) {
                // Clearing held keys also drops every other pending tap.
                clearHeldKeys();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the chosen entry once its blink delay ends. Game menu: 0 resumes, 1 opens the info
     * list, 2 sound, 3 calls startLoading and loadSavedGame, 4 returns to the start menu with entry 1
     * selected, 5 exits. Start menu: 0 new game, 1 resumes only when a game is active, 2 acts like
     * game entry 3, 3 sound, 4 info list, 5 help, 6 exits.
     */
    private void activateMenuItem()
    {
        if (state == MAIN_SCREEN || state == DIALOG_SCREEN)
        {
            switch (pauseMenuIndex)
            {
                case 0:
                    collectGarbage();
                    if (resumeInDialog) setState(DIALOG_SCREEN);
                    else setState(MAIN_SCREEN);
                    screen = 0;
                    paused = false;
                    // The map stays frozen if a cutscene is running or the ending has been shown.
                    if (!engine.cutsceneActive && !engine.endingShown) MapRenderer.frozen = false;
                    // The renderer is asked to redraw its frames twice after the menu.
                    MapRenderer.redrawFrames = 2;
                    resumeInDialog = false;
                    break;
                case 1:
                    screen = INFO_SCREEN;
                    cursor = 0;
                    break;
                case 2:
                    screen = SOUND_SCREEN;
                    break;
                case 3:
                    collectGarbage();
                    startLoading();
                    loadSavedGame();
                    setState(MAIN_SCREEN);
                    screen = 0;
                    paused = false;
                    break;
                case 4:
                    setState(START_SCREEN);
                    screen = MENU_SCREEN;
                    paused = true;
                    menuTakesInput = true;
                    loadPercent = 0;
                    // The start menu opens on entry 1, the resume entry, which is enabled because
                    // the game is still active.
                    startMenuIndex = 1;
                    break;
                case 5:
                    stopThread();
                    midlet.showPromo();
            }

        } else if (state == START_SCREEN)
        {
            switch (startMenuIndex)
            {
                case 0:
                    collectGarbage();
                    startLoading();
                    setupGame();
                    setState(MAIN_SCREEN);
                    screen = 0;
                    paused = false;
                    break;
                case 1:
                    if (gameActive)
                    {
                        collectGarbage();
                        if (resumeInDialog) setState(DIALOG_SCREEN);
                        else setState(MAIN_SCREEN);
                        screen = 0;
                        paused = false;
                        resumeInDialog = false;
                    }
                    break;
                case 2:
                    collectGarbage();
                    startLoading();
                    loadSavedGame();
                    setState(MAIN_SCREEN);
                    screen = 0;
                    paused = false;
                    break;
                case 3:
                    screen = SOUND_SCREEN;
                    break;
                case 4:
                    screen = INFO_SCREEN;
                    cursor = 0;
                    break;
                case 5:
                    screen = HELP_SCREEN;
                    break;
                case 6:
                    stopThread();
                    midlet.showPromo();
            }
        }
        // Drops any key that arrived during the blink so it does not carry into the next screen.
        clearKeys();
    }

    private final void setupGame()
    {
        // A new game begins with fresh map data and stage 1.
        mapData = new MapData();
        
        MapRenderer.mapIndex = 1;
        level.enterStage(1);
        engine.sceneId = 1;
        // The hero and the camera start at the same point, 50, 400.
        hero.setPosition(50, 400);
        level.cameraX = 50;
        level.cameraY = 400;
        // The game opens in a cutscene with the map frozen until the engine releases it.
        engine.cutsceneActive = true;
        hero.animating = false;
        MapRenderer.frozen = true;
        MapRenderer.hintOn = false;
        hero.facing = 3;
        // Eighty event flags are cleared, and all four slots and nine switches are set back to 1.
        EventScene.eventFlags = new byte[80];
        engine.slotStates = new byte[] {1,  1,  1,  1};
        EventScene.switchStates = new byte[] {1,  1,  1,  1,  1,  1,  1,  1,  1};
        engine.pickupCount = 0x0;
        // The hero's timeLeft starts at 7200.
        hero.timeLeft = 7200;
        hero.flashTimer = 0;
    }

    public final void paint(Graphics g) {
        try
        {
            // Each frame starts from a black screen, the full clip and the small system font.
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            switch (state)
            {
                case GameCanvas.START_SCREEN:
                    paintSplash(g);
                    break;
                case GameCanvas.GAME_OVER_SCREEN:
                    paintGameOver(g);
                    break;
                case GameCanvas.MAIN_SCREEN:
                case GameCanvas.DIALOG_SCREEN:
                    paintGame(g);
                    break;
                case GameCanvas.LOADING_SCREEN:
                    if (gaugeImage == null) gaugeImage = GameResources.loadImage("guage.png", "P");
                    // Ten gauge cells 15 pixels apart; at 50 percent the loop below draws flames
                    // for i = 0, 10, 20, 30 and 40, five in all.
                    for (int i = 0; i < 10; i++) g.drawImage(gaugeImage, 14 + i * 15, 165, Graphics.LEFT | Graphics.TOP);
                    for (int i = 0; i < loadPercent; i += 10) drawFire(g, 11 + (i / 10) * 15, 140);
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xffffff);
                    g.drawString(GameResources.getString(18) + loadPercent + "%", screenWidth / 2 - 10, screenHeight - 25, Graphics.HCENTER | Graphics.TOP);
                    // Keys are dropped while loading so no press acts on the new game.
                    clearKeys();
                    break;
                case GameCanvas.HOME_SCREEN:
                    paintLogo(g);
                    break;
            }
        } catch (Exception ex) {}
        finally{keyDown = 0;}
        // frame advances once per paint, including frames where painting threw.
        frame++;
        if (frame > 10000) frame = 0;
    }

    public static final void playMusic(int track)
    {
        // Nothing plays while sound is off.
        if (GameResources.soundEnabled)
        {
            try
            {
                // A track that is already playing is left alone; otherwise its old player is
                // released and a new one is built from /track.mid.
                if (players[track-1] != null && players[track-1].getState() == Player.STARTED) return;
                    if (players[track-1] != null)
                {
                    players[track-1].stop();
                    players[track-1].deallocate();
                    players[track-1].close();
                }
                players[track-1] = Manager.createPlayer("".getClass().getResourceAsStream("/" + track+ ".mid"), "audio/midi");
                players[track-1].realize();
                players[track-1].prefetch();
                // Loop count 1 plays the track once.
                players[track-1].setLoopCount(1);
                players[track-1].start();
            } catch (MediaException me) {
            } catch (IOException ioe) {
            }            
        }
    }

    /**
     * Greedy word wrap that ends every output line with a newline. A line may break after a
     * separator, at the last character, or after any character above 127, and the break is kept
     * only while the estimate fits width / 13.
     */
    private final String wrapText(String text, int width)
    {
        StringBuffer buffer = new StringBuffer();
        StringBuffer line = null;
        int lineEnd = 0;
        int index = 0;
        for (index = 0; index < text.length(); index++)
        {
            line = new StringBuffer();
            lineEnd = index;
            int i;
            for (i = index; i < text.length(); i++)
            {
                char c = text.charAt(i);
                // A newline in the text ends the line; it becomes a space and then the added
                // newline.
                if (c == '\n')
                {
                    line.append(' ');
                    lineEnd = i;
                    break;
                }
                line.append(c);
                if (isSeparator(c) || i == text.length() - 1 || c > 127)
                {
                    int length = 0;
                    int sIndex = 0;
                    // Characters below 255 are counted as narrow, and half their count (plus one)
                    // is subtracted from the line length. At width 172 the limit is 13, so an
                    // ASCII line fits up to 28 characters: 28 - 15 = 13.
                    for (sIndex = 0; sIndex < line.length(); sIndex++)
                        if (line.charAt(sIndex) < 255) length++;
                    int mod = length >> 1;
                    if (mod != 0) mod++;
                    if (line.length() - mod > width / 13)
                    {
                        // When even the first break point is too long, the line is cut there
                        // anyway, so an overlong word is never split.
                        if (lineEnd == index) lineEnd = i;
                        break;
                    } else lineEnd = i;
                }
            }
            // Trims the line to the last accepted break, and the loop resumes just after it.
            line.setLength((lineEnd - index) + 1);
            line.append('\n');
            buffer.append(line.toString());
            index = lineEnd;
        }

        return buffer.toString();
    }

    /**
     * Returns line no, counting from 0, of newline-separated text; a missing line or null text
     * gives an empty string.
     */
    public static final String getLine(String s, int no)
    {
        StringBuffer ret = new StringBuffer();
        if (s != null)
        {
            try
            {
                StringBuffer buffer = new StringBuffer(s);
                int lines = 0;
                for (int i = 0; i < buffer.length(); i++)
                {
                    char c = buffer.charAt(i);
                    if (c == '\n') lines++;
                    else
                    {
                        if (no == lines) ret.append(c);
                        // Scanning stops at the first character of the following line.
                        if (no == lines - 1) break;
                    }
                }

            } catch (Exception ex) {}
        }
        return ret.toString();
    }
    
    private void collectGarbage()
    {
        // Asks the VM to collect before loading or switching screens.
        System.gc();
    }

    /**
     * Leaves keysTapped, so taps still reach consumeTapped. clearHeldKeys is the counterpart that
     * leaves keyDown.
     */
    public final void clearKeys()
    {
        // Drops fresh and held presses together, so a key has to be pressed again.
        keyDown = keyHold = 0;
    }

    public final void clearHeldKeys()
    {
        // Leaves keyDown, so a press made this frame can still be consumed.
        keyHold = keysTapped = 0;
    }

    public final void run()
    {
        final Thread t = Thread.currentThread();
        while (t == thread)
        {
            try{
                final long s = System.currentTimeMillis();
                if (this.isShown())
                {
                    // Painting happens only while the canvas is shown, but the loop keeps running.
                    repaint();
                    serviceRepaints();
                }

                frameTime = System.currentTimeMillis() - s;
                // Frames are paced to 40 ms: a 15 ms paint waits 25 ms, and a slower one just
                // yields.
                if (frameTime < 40L){
                    synchronized (this){
                        wait(40L - frameTime);
                    }
                } else Thread.yield();
            }catch(Exception e){}
        }
    }

    /**
     * Cursor 0, 1 and 2 map to pages 13, 15 and 14, which paintInfo draws from entries 0, 1 and
     * 2.
     */
    private void openInfoPage()
    {
        switch (cursor)
        {
            case 0:
                infoPage = 13;
                break;
            case 1:
                infoPage = 15;
                break;
            case 2:
                infoPage = 14;
        }
        infoPageOpen = true;
    }

    /**
     * Entering play marks a game as active, which enables start menu entry 1, and resets the game
     * menu cursor. The game-over screen clears it.
     */
    public final void setState(byte newState)
    {
        state = newState;
        if (state == MAIN_SCREEN || state == DIALOG_SCREEN)
        {
            gameActive = true;
            pauseMenuIndex = 0;
        }
        if (state == GAME_OVER_SCREEN) gameActive = false;
    }

    public final synchronized void stopThread()
    {
        // run notices the change at its next loop test and ends after the current frame.
        thread = null;
    }

    /**
     * wrapText ends every line with a newline, so this count equals the number of wrapped lines.
     */
    private final int countLines(String s)
    {
        StringBuffer buffer = new StringBuffer(s);
        int count = 0;
        for (int i = 0; i < buffer.length(); i++)
            if (buffer.charAt(i) == '\n') count++;
        return count;
    }
    
}
