/*
 * Runs the game thread and screen: the canvas takes key and pointer events, records them in shared
 * flags and a held-key bit mask, and the loop in run consumes them, updates the menu, steps the
 * world and paints. Startup goes from startGame to run, which builds fonts, probes for sensors,
 * shows a loading bar and an intro, and only then enters the loop. In each pass runFrame ticks
 * GameWorld unless paused, renders into GameWorld.screenBuffer and paces frames to frameDelayMs.
 * paint picks one screen from screenState, loading, MenuScreen.visible and Session.active, and
 * draws the view between black bars at y 0–30 and 208–240.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object is both the display target and the body of gameThread;
 * event callbacks come from the platform while run owns the game thread, and the two sides meet
 * mostly through the fields below.
 */
public class LizardCanvas extends GameScreen implements Runnable {
    static int viewY;
    static int viewX;
    static boolean tiltControl = false;
    static boolean survivalMode = false;
    private Random random;
    static boolean sensorsAvailable = false;
    static boolean drawReady = true;
    static boolean smoothTurn = true;
    /**
     * Centre of the 320x240 screen; the crosshair, reload bar and loading text are placed from
     * these.
     */
    static int centerX = 160;
    static int centerY = 120;
    boolean hasPendingInput;
    /**
     * Target frame length: runFrame sleeps the remainder when work finishes early, so frames run
     * at most about 13 a second (1000 / 77).
     */
    final int frameDelayMs;
    /**
     * Milliseconds of work in the last runFrame, before any sleep; paint shows it when
     * MenuScreen.showDebugInfo is set.
     */
    long lastFrameTime;
    static boolean levelLoaded;
    static boolean loading;
    static boolean cheatEntered;
    static boolean shellActive;
    static boolean firstLaunch;
    static boolean snapshotPending;
    static boolean running;
    Thread gameThread;
    /**
     * Play clock in milliseconds, advanced by runFrame only while unpaused and shown by drawTimer
     * in survival mode.
     */
    static int elapsedTime;
    static boolean inputEnabled;
    static boolean pointerPressedPending;
    static boolean pointerDraggedPending;
    static boolean pointerReleasedPending;
    static int pointerX;
    static int pointerY;
    static int lastPointerX;
    static int lastPointerY;
    /**
     * Each row is {x, y, width, height}; the two rects split the bottom bar at y 210 into left and
     * right halves that isInButton tests.
     */
    static short[][] buttonRects;
    static boolean vibrationEnabled;
    static boolean soundEnabled;
    static boolean musicEnabled;
    static boolean vibrationOn;
    /**
     * Number of /mm<n>.mid tracks; it starts at 6, so playMusic's file count only runs if
     * something sets it negative.
     */
    static byte musicTrackCount;
    static int maxLevel;
    static int maxScore;
    static String keyName;
    /**
     * Positive values take over paint: 1 draws drawLoadingText and any other positive value draws
     * drawLoading; -1 means no override. Callers set it, force a repaint, then restore -1.
     */
    static byte screenState;
    static Config config;
    boolean pendingRelease;
    int cheatIndex;
    static final int[] cheatCode;
    static int gameTime;
    /**
     * Starts true, so no world tick runs until the menu clears it; hideNotify sets it again.
     */
    static boolean paused = true;
    boolean actionPending;
    int lastKey;
    boolean isSoftKey;
    boolean keyConsumed;
    boolean navPending;
    static byte gameState;
    /**
     * Shared counter: in play it is the letterbox depth 0 to 8, raised by drawHud in sessions and
     * lowered by drawGame; on the intro screen drawSplash reuses it as the frame index 0 to 3.
     */
    static int fadeAmount;
    int fadeStep;
    static boolean showHud;
    static int scrollOffset;
    static Image background;
    static byte maxTurnSpeed;
    static Image splashImage;
    static byte inputLatch;
    /**
     * Bits of held keys: 1 for key 2, 2 for 8, 4 for 4, 8 for 6, 16 for 1, 32 for 3, 64 for 5, 128
     * for 7, 256 for 9. Set in keyPressed, cleared in keyReleased, read by handleHeldKeys.
     */
    static short keyMask;
    /**
     * Indexed strings split from a resource in initFonts; the draw methods use fixed entries such
     * as 13, 29 and 49.
     */
    static String[] texts;
    int backKey;
    /**
     * Index 0 is the main font and is always created; index 1 is optional and may be null. The
     * same array is handed to MenuScreen.
     */
    static BitmapFont[] fonts;
    static boolean musicMode;
    static int selectedIndex;
    static int selectedLevel;
    static byte turnSpeed;
    static Image[] frames;

    static {
        inputEnabled = true;
        pointerPressedPending = false;
        pointerDraggedPending = false;
        pointerReleasedPending = false;
        pointerY = 0;
        lastPointerX = 0;
        lastPointerY = 0;
        buttonRects = new short[][]{{0, 210, 160, 30}, {160, 210, 160, 30}};
        vibrationEnabled = true;
        maxLevel = 11;
        maxScore = 400;
        keyName = "k1";
        musicEnabled = true;
        musicTrackCount = 6;
        screenState = -1;
        showHud = true;
        maxTurnSpeed = 4;
        inputLatch = 0;
        scrollOffset = 0;
        fadeAmount = 0;
        levelLoaded = false;
        loading = true;
        running = true;
        cheatEntered = false;
        snapshotPending = false;
        pointerX = 0;
        selectedIndex = 0;
        selectedLevel = 0;
        turnSpeed = 0;
        cheatCode = new int[]{2, 10, 2, 2, 2, 10, 8, 7, 10, 2, 2, 2, 10, 8, 9};
    }

    public LizardCanvas() {
        this.fadeStep = 2;
        this.random = new Random();
        this.hasPendingInput = false;
        this.frameDelayMs = 77;
        this.backKey = KEY_POUND;
        this.navPending = false;
        this.actionPending = false;
        this.lastKey = 0;
        this.isSoftKey = false;
        // Starting consumed means a release before any press clears lastKey instead of deferring
        // it.
        this.keyConsumed = true;
        this.pendingRelease = false;
        // Only created here; startGame starts it once the canvas is current.
        this.gameThread = new Thread(this);
    }

    /**
     * One world step in a fixed order: session and triggers, timers, each actor, then shared
     * systems, camera and stage. Within the actor loop each actor is moved before its action and
     * death checks, and PlayerUpdater runs only after every actor has gone through that loop.
     */
    public final void tick() {
        Session.begin();
        // Survival mode spins pickups instead of checking triggers, and later also runs wave
        // updates.
        if (!survivalMode) {
            GameWorld.checkTriggers();
        } else {
            GameWorld.spinPickups();
        }
        GameWorld.rotateTimer();
        // tickCounter cycles over actors other than index 0: with actorCount 4 it goes 1, 2, 3, 1,
        // …; with a single actor it stays 0.
        GameWorld.tickCounter++;
        if (GameWorld.tickCounter >= GameWorld.actorCount) {
            if (GameWorld.actorCount > 1) {
                GameWorld.tickCounter = 1;
            } else {
                GameWorld.tickCounter = 0;
            }
        }
        GameWorld.updatePlayerLight();
        Session.step();
        Player[] actors = GameWorld.actors;
        // Actor 0 is the player; while it lives every actor is updated, otherwise only the death
        // countdown runs.
        if (!actors[0].dead) {
            for (int index = 0; index < GameWorld.actorCount; index++) {
                Player player = actors[index];
                // During an active session actors still act but do not move.
                if (!Session.active) {
                    Movement.move(player);
                }
                // Type 7 actors perform action 0 even at index 0, dead or inactive; other actors
                // trigger only when they are not the player, alive and active.
                if (player.type == 7) {
                    ActionHandler.perform(player, 0);
                } else if (index != 0 && !player.dead && player.active) {
                    ActionHandler.trigger(player, 0);
                }
                ActionHandler.tick(player);
                if (player.active) {
                    GameWorld.tickPlayerDeath(player);
                }
            }
            // Starts at 1, so PlayerUpdater never runs for the player.
            for (int index = 1; index < GameWorld.actorCount; index++) {
                PlayerUpdater.update(actors[index]);
            }
        } else {
            // Each tick after death dims the scene by 20 and counts health down; once it falls
            // below -50 the level is reset or, in survival when recordScore returns true, the
            // death screen is shown. Returning skips the remaining updates for that tick.
            GameWorld.brightness -= 20;
            actors[0].health--;
            if (actors[0].health < -50) {
                if (!survivalMode) {
                    GameWorld.resetAll(gameState);
                } else if (!MenuScreen.recordScore(false)) {
                    GameWorld.resetAll(gameState);
                } else {
                    GameWorld.showDeathScreen();
                }
                return;
            }
        }
        ActionHandler.tick();
        GameWorld.updateParticles();
        GameWorld.tickEnergy();
        GameWorld.collectPickups();
        GameWorld.tickReload();
        if (survivalMode) {
            GameWorld.updateWaves();
        }
        GameWorld.tickWeaponSwitch();
        GameWorld.updateCamera();
        GameWorld.tickWeaponOffsets();
        // Stage state 4 ticks doors instead of lifts.
        if (gameState != 4) {
            GameWorld.tickLifts();
        } else {
            GameWorld.tickDoors();
        }
        GameWorld.handleStage();
        GameWorld.tickEffects();
    }

    /**
     * Unpaused it ticks the world and renders the view; paused with a level loaded and gameState 0
     * it sways the camera and renders, which drawScene shows behind the menu; otherwise it only
     * repaints and paces.
     */
    final void runFrame() {
        long start = System.currentTimeMillis();
        if (!paused) {
            tick();
            GameWorld.tickRecoil();
            // Portals are walked from the camera room with the full view bounds to fill
            // portalStack, which renderScene then draws.
            GameWorld.walkPortals(GameWorld.fullViewBounds, GameWorld.cameraRoom);
            GameWorld.renderScene(GameWorld.portalStack);
        } else if (levelLoaded && gameState == 0) {
            GameWorld.updateCameraSway();
            GameWorld.walkPortals(GameWorld.fullViewBounds, GameWorld.cameraRoom);
            GameWorld.renderScene(GameWorld.portalStack);
        }
        repaint();
        // serviceRepaints waits until the pending paint is done, so drawing time is included in
        // the measured frame.
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        this.lastFrameTime = elapsed;
        if (!paused) {
            // Paused time is never added, so the survival timer stops while the menu is open.
            elapsedTime = (int) (elapsedTime + elapsed);
        }
        long delay = this.frameDelayMs;
        // Example: work takes 30 ms, so the thread sleeps 47 ms and elapsedTime grows by 30 + 47 =
        // 77; if work takes 100 ms there is no sleep and it grows by 100.
        if (elapsed < delay) {
            if (!paused) {
                elapsedTime = (int) (elapsedTime + (delay - elapsed));
            }
            try {
                Thread.sleep(delay - elapsed);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Used for any positive screenState other than 1: state 3 is a plain black screen, anything
     * else shows wrapped resource text centred. With 3 lines of height 10, top = (240 - 30) >> 1 =
     * 105.
     */
    static final void drawLoading(Graphics graphics) {
        if (screenState == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            return;
        }
        String text = RecordStore.instance.readString("se");
        String[] lines = RecordStore.instance.wrapText(text, fonts[0], 320, true);
        int lineHeight = fonts[0].getHeight();
        int top = (240 - (lines.length * lineHeight)) >> 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        for (int line = 0; line < lines.length; line++) {
            fonts[0].drawString(graphics, lines[line], (320 - fonts[0].getWidth(lines[line])) >> 1, top + (lineHeight * line), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The third argument is ignored.
     */
    public static void setView(int newX, int newY, int unused) {
        viewX = newX;
        viewY = newY;
    }

    static final boolean handlePointerClick(boolean confirm) {
        if (MenuScreen.state == 18) {
            return false;
        }
        if (MenuScreen.state == 19) {
            return false;
        }
        // Requires scrollOffset + visibleRows to stay within items, because every visible row's
        // entry is read.
        for (int line = MenuScreen.scrollOffset; line < MenuScreen.visibleRows + MenuScreen.scrollOffset; line++) {
            String item = MenuScreen.items[line];
            int rowY = (MenuScreen.listTop + ((line - MenuScreen.scrollOffset) * MenuScreen.rowHeight)) + MenuScreen.rowHeight;
            if (rowY > LizardCanvas.pointerY && rowY < LizardCanvas.pointerY + MenuScreen.rowHeight) {
                if (confirm) {
                    if (line == MenuScreen.selected) {
                        MenuScreen.selected = line;
                        return true;
                    }
                    MenuScreen.selected = line;
                    return false;
                }
                MenuScreen.selected = line;
                return false;
            }
        }
        return false;
    }

    /**
     * Strict comparisons make edges miss: for button 0, x must be 1 to 159 and y 211 to 239.
     */
    static boolean isInButton(int index) {
        short[] rect = buttonRects[index];
        return pointerX > rect[0] && pointerX < rect[0] + rect[2] && pointerY > rect[1] && pointerY < rect[1] + rect[3];
    }

    /**
     * Does nothing unless both musicEnabled and musicMode are set. Track = (level - 1) % 6, with
     * level 16 forced to 5, then reduced below musicTrackCount: level 8 gives 1, and with only 4
     * tracks level 6 gives 5, reduced to 1.
     */
    private static final void playMusic(int level) {
        if (!musicEnabled) {
            return;
        }
        if (!musicMode) {
            return;
        }
        try {
            if (ScoreKeeper.player == null) {
                ScoreKeeper.init(NET_Lizard.canvas);
            }
            if (musicMode) {
                ScoreKeeper.soundMode = 0;
            } else {
                ScoreKeeper.soundMode = -1;
            }
            String prefix = "/mm";
            // A negative count means the tracks are counted by probing /mm0.mid, /mm1.mid, … until
            // one reports size 0.
            if (musicTrackCount < 0) {
                musicTrackCount = 0;
                while (RecordStore.instance.size(new StringBuffer().append(prefix).append(musicTrackCount).append(".mid").toString()) > 0) {
                    musicTrackCount++;
                }
            }
            if (musicTrackCount > 0) {
                int track = (level - 1) % 6;
                if (level == 16) {
                    track = 5;
                }
                for (; track >= musicTrackCount; track -= musicTrackCount) {
                }
                // A failure while stopping the previous track is ignored so the new track still
                // starts.
                try {
                    ScoreKeeper.stopTrack(0);
                } catch (Exception e) {
                }
                ScoreKeeper.playTrack(new StringBuffer().append(prefix).append(track).append(".mid").toString(), 0);
            }
        } catch (Exception e2) {
        }
        // Reached only on paths that pass both early checks.
        screenState = -1;
    }

    /**
     * Paints the black top bar (y 0–30) and bottom bar (y 208–240) around the 178-pixel view. With
     * cutscene set, each call deepens the letterbox by one step up to 8, which drawLetterbox turns
     * into bars of up to 13 pixels.
     */
    static final void drawHud(Graphics graphics, boolean cutscene) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 30);
        graphics.fillRect(0, 208, 320, 32);
        if (cutscene) {
            fadeAmount++;
            if (fadeAmount > 8) {
                fadeAmount = 8;
            }
        }
    }

    /**
     * Draws sprite 5 - currentMode (mode 2 uses sprite 3) at the overlay position moved down 30
     * into screen space; modes 0 and 6, or missing sprite data, draw nothing.
     */
    static void drawOverlay(Graphics graphics) {
        int x = GameWorld.overlayX;
        int y = GameWorld.overlayY + 30;
        if (GameWorld.currentMode != 0 && GameWorld.currentMode != 6 && MenuScreen.spriteSheet != null && MenuScreen.frameTable != null) {
            MenuScreen.drawSprite(graphics, 5 - GameWorld.currentMode, x, y);
            return;
        }
    }

    /**
     * In-game HUD: health at bottom left, magazine and ammo count at bottom right, optional boss
     * bar and survival timer at top, and the crosshair. Each call lowers fadeAmount by one, so a
     * letterbox left by a session shrinks back over eight frames.
     */
    static final void drawGame(Graphics graphics) {
        if (fadeAmount > 0) {
            fadeAmount--;
        }
        graphics.setColor(6054737);
        graphics.fillRect(0, 208, 320, 1);
        graphics.fillRect(0, 30, 320, 1);
        MenuScreen.drawFrame(graphics, 9, 0, 240 - MenuScreen.spriteTable[9][3] - 2);
        // Shown only while positive, so the number vanishes at 0 and through the death countdown.
        if (GameWorld.actors[0].health > 0) {
            fonts[0].drawString(graphics, new StringBuffer().append("").append(GameWorld.actors[0].health).toString(), (MenuScreen.spriteTable[9][2] >> 1) - 2, 222, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0);
        // Clears the bottom bar right of the health sprite before the ammo text goes on it.
        graphics.fillRect(MenuScreen.spriteTable[9][2], 210, 320 - MenuScreen.spriteTable[9][2], 30);
        if (GameWorld.currentMode != 0 && GameWorld.currentMode != 6) {
            // Text such as 12/48 ends 2 pixels left of sprite 8 and is centred vertically in the
            // 30-pixel bar.
            String text = new StringBuffer().append(GameWorld.magazines[GameWorld.currentMode]).append("/").append(GameWorld.ammo[GameWorld.currentMode]).toString();
            fonts[0].drawString(graphics, text, (320 - MenuScreen.spriteTable[8][2]) - fonts[0].getWidth(text) - 2, 210 + ((30 - fonts[0].getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            MenuScreen.drawFrame(graphics, 8, 320 - MenuScreen.spriteTable[8][2], 240 - MenuScreen.spriteTable[8][3] - 2);
        }
        if (GameWorld.burstActive) {
            drawOverlay(graphics);
        }
        graphics.setClip(0, 0, 320, 240);
        drawArrows(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 30);
        // Bar width is health scaled to 240 pixels: 50 of a maximum 200 gives 60. Actor 1 is shown
        // in states 7 and 11 and actor 13 in state 15, each only under its own room or position
        // test.
        if (GameWorld.showBossBar) {
            if ((gameState == 7 && GameWorld.cameraRoom == 0) || (gameState == 11 && GameWorld.actors[0].posY > 0)) {
                graphics.setColor(12648448);
                graphics.fillRect(40, 12, (GameWorld.actors[1].health * 240) / GameWorld.maxHealth[GameWorld.actors[1].type], 6);
            }
            // posY is 16.16 fixed point, so the shift compares its integer part.
            if (gameState == 15 && (GameWorld.actors[0].posY >> 16) > 12650) {
                graphics.setColor(12648448);
                graphics.fillRect(40, 12, (GameWorld.actors[13].health * 240) / GameWorld.maxHealth[GameWorld.actors[13].type], 6);
            }
        }
        if (survivalMode) {
            drawTimer(graphics);
        }
        graphics.setColor(16777215);
        // Four pixels at ±reloadTimer from the centre form the crosshair, so its spread grows with
        // the timer.
        graphics.fillRect(centerX, centerY + GameWorld.reloadTimer, 1, 1);
        graphics.fillRect(centerX, centerY - GameWorld.reloadTimer, 1, 1);
        graphics.fillRect(centerX + GameWorld.reloadTimer, centerY, 1, 1);
        graphics.fillRect(centerX - GameWorld.reloadTimer, centerY, 1, 1);
    }

    /**
     * While aiming, four 5-pixel triangles point outward at the middle of each view edge: top at y
     * 30, bottom at y 208, left at x 0 and right at x 320.
     */
    private static void drawArrows(Graphics graphics) {
        int size = 5;
        graphics.setColor(16777215);
        if (GameWorld.aiming) {
            graphics.fillTriangle(160, 30, 160 + size, 30 + size, 160 - size, 30 + size);
            graphics.fillTriangle(160, 208, 160 + size, 208 - size, 160 - size, 208 - size);
            graphics.fillTriangle(0, 120, size, 120 + size, size, 120 - size);
            graphics.fillTriangle(320, 120, 320 - size, 120 + size, 320 - size, 120 - size);
        }
    }

    /**
     * Draws the startup screens from MenuScreen.progress: below 100 the loading bar, from 100 up
     * the intro that showIntro counts down from 125.
     */
    static final void drawSplash(Graphics graphics) {
        if (MenuScreen.progress >= 100) {
            // bob runs from 20 at progress 125 down to 0 at 105, sliding the background up from y
            // 230 to y 235 - height; for height 50 and bob 10, y = 185 + 450 / 20 = 207.
            int bob = 0;
            if (MenuScreen.progress > 105) {
                bob = MenuScreen.progress - 105;
            }
            if (splashImage != null) {
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                }
                // The prompt texts[49] appears only at 100, and progress flips between 100 and 101
                // each paint, so it blinks.
                if (MenuScreen.progress == 100) {
                    fonts[0].drawString(graphics, texts[49], (320 - fonts[0].getWidth(texts[49])) >> 1, (240 - fonts[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(0, 0, 320, 240);
                if (MenuScreen.progress == 100) {
                    MenuScreen.progress = 101;
                } else if (MenuScreen.progress == 101) {
                    MenuScreen.progress = 100;
                }
                // From 102 up the background is drawn under the frame animation; below 102 it is
                // drawn over it.
                if (MenuScreen.progress >= 102) {
                    graphics.drawImage(background, (320 - background.getWidth()) >> 1, (240 - (background.getHeight() + 5)) + ((bob * (background.getHeight() - 5)) / 20), Graphics.TOP | Graphics.LEFT);
                }
                // Here fadeAmount cycles 0 to 3 as the frame index.
                fadeAmount++;
                if (fadeAmount >= 4) {
                    fadeAmount = 0;
                }
                if (frames != null) {
                    graphics.drawImage(frames[fadeAmount], (320 - frames[fadeAmount].getWidth()) >> 1, 240 - frames[fadeAmount].getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                if (MenuScreen.progress < 102) {
                    graphics.drawImage(background, (320 - background.getWidth()) >> 1, (240 - (background.getHeight() + 5)) + ((bob * (background.getHeight() - 5)) / 20), Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        // Bar 240 pixels wide at x 40, y 224, holding count = 240 / spriteWidth cells and filling
        // progress * count / 100 of them. With sprite width 12 there are 20 cells; at progress 50,
        // 10 are filled and sprites go in cells 0, 2, 4, 6 and 8.
        if (splashImage == null) {
            int barWidth = 240;
            int barHeight = 1;
            int x = (320 - barWidth) >> 1;
            int y = 210 + ((30 - barHeight) >> 1);
            int frameY = 210 + ((30 - MenuScreen.spriteTable[7][3]) >> 1);
            int count = barWidth / MenuScreen.spriteTable[7][2];
            graphics.setColor(8216655);
            graphics.fillRect(x, y, barWidth, barHeight);
            int filled = (MenuScreen.progress * count) / 100;
            // Every other cell of the bar gets a frame sprite
            for (int i = 0; i < filled; i++) {
                if ((i & 1) == 0) {
                    MenuScreen.drawFrame(graphics, 7, x + (i * MenuScreen.spriteTable[7][2]), frameY);
                }
            }
            return;
        }
        // Otherwise the splash image is drawn once, centred across and within the top 120 pixels,
        // then dropped so later paints show the bar.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.drawImage(splashImage, (320 - splashImage.getWidth()) >> 1, (120 - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        splashImage = null;
    }

    /**
     * MenuScreen states 2, 6, 7 and 17 show the rendered view unchanged and state 10 draws
     * nothing; other states show the view with the selected row blended, or black when no level is
     * loaded.
     */
    static final void drawScene(Graphics graphics) {
        // A pending snapshot in gameState 16 is drawn once and the flag cleared.
        if (gameState == 16 && snapshotPending) {
            graphics.drawRGB(GameWorld.screenBuffer, 0, 320, 0, 30, 320, 178, false);
            snapshotPending = false;
            return;
        }
        if (MenuScreen.state == 10) {
            if (MenuScreen.initialized) {
                MenuScreen.initialized = false;
            }
            return;
        }
        if (MenuScreen.state != 2 && MenuScreen.state != 6 && MenuScreen.state != 7 && MenuScreen.state != 17) {
            if (levelLoaded && gameState == 0) {
                if (!MenuScreen.listMode && MenuScreen.state < 18) {
                    // The buffer begins at screen y 30, hence the - 30: listTop 60, selected 2,
                    // scrollOffset 0 and rowHeight 20 give buffer row 70.
                    GameWorld.blendRows(MenuScreen.listTop + ((MenuScreen.selected - MenuScreen.scrollOffset) * MenuScreen.rowHeight) - 30, MenuScreen.rowHeight);
                }
                graphics.drawRGB(GameWorld.screenBuffer, 0, 320, 0, 30, 320, 178, false);
                graphics.drawImage(background, (320 - background.getWidth()) >> 1, 225 - (background.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            } else if (!MenuScreen.transitioning) {
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
            }
            return;
        }
        graphics.drawRGB(GameWorld.screenBuffer, 0, 320, 0, 30, 320, 178, false);
    }

    /**
     * Bar height is 13 * fadeAmount / 8: 8 gives 13 pixels, 4 gives 6. Bars grow inward from the
     * view edges at y 30 and 208.
     */
    static final void drawLetterbox(Graphics graphics) {
        int height = (13 * fadeAmount) >> 3;
        graphics.setColor(0);
        graphics.fillRect(0, 30, 320, height);
        graphics.fillRect(0, 208 - height, 320, height);
    }

    void setProgress(int value) {
        // progress is a byte, so values above 127 wrap negative; showIntro's 125 still fits.
        MenuScreen.progress = (byte) value;
        // Paints before returning, so the new value is on screen when the caller continues.
        repaint();
        serviceRepaints();
    }

    /**
     * Shows elapsedTime, or gameTime once the player is dead, as m:ss: 125000 ms gives 2:05.
     */
    static final void drawTimer(Graphics graphics) {
        int time = elapsedTime;
        if (GameWorld.actors[0].dead) {
            time = gameTime;
        }
        int minutes = time / 60000;
        int seconds = (time / 1000) % 60;
        String text = new StringBuffer().append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
        int width = fonts[0].getWidth(text);
        fonts[0].drawString(graphics, text, (320 - width) >> 1, 30, Graphics.TOP | Graphics.LEFT);
    }

    final void startGame() {
        // The canvas is made current before the thread starts, so run's first repaints go to the
        // shown screen.
        Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
        this.gameThread.start();
    }

    /**
     * When the canvas is hidden during play, the menu opens and the game pauses, so no ticks run
     * off screen.
     */
    public void hideNotify() {
        super.hideNotify();
        if (!MenuScreen.visible && !paused) {
            MenuScreen.visible = true;
            paused = true;
        }
    }

    /**
     * Converts raw codes to digit codes: directions -1 to -4 become 2, 8, 4, 6 and -5 and -6
     * become 5; isSoftKey marks these mapped codes, except -5. Each press sets its keyMask bit for
     * held handling and stores lastKey with either actionPending or navPending for the run loop.
     */
    protected final void keyPressed(int key) {
        int code = GameScreen.translateKey(key);
        if (InputController.consumeKey(code)) {
            return;
        }
        // The check sees the translated code before directions and soft keys are remapped.
        checkCheat(code);
        this.isSoftKey = false;
        if (code == -1) {
            code = KEY_NUM2;
            this.isSoftKey = true;
        }
        if (code == -2) {
            code = KEY_NUM8;
            this.isSoftKey = true;
        }
        if (code == -3) {
            code = KEY_NUM4;
            this.isSoftKey = true;
        }
        if (code == -4) {
            code = KEY_NUM6;
            this.isSoftKey = true;
        }
        if (code == -6) {
            this.isSoftKey = true;
        }
        if (code == -6 || code == -5) {
            code = KEY_NUM5;
        }
        // The right soft key maps to backKey (35 by default), so it reaches the same back
        // handling as the # key. isSoftKey stays true so the code-entry screen can tell it apart
        // from a typed #.
        if (code == -7) {
            code = this.backKey;
            this.isSoftKey = true;
        }
        if (code == KEY_NUM2) {
            keyMask |= 1;
        }
        if (code == KEY_NUM8) {
            keyMask |= 2;
        }
        if (code == KEY_NUM4) {
            keyMask |= 4;
        }
        if (code == KEY_NUM6) {
            keyMask |= 8;
        }
        if (code == KEY_NUM1) {
            keyMask |= 16;
        }
        if (code == KEY_NUM3) {
            keyMask |= 32;
        }
        if (code == KEY_NUM5) {
            keyMask |= 64;
        }
        if (code == KEY_NUM7) {
            keyMask |= 128;
        }
        if (code == KEY_NUM9) {
            keyMask |= 256;
        }
        // Only *, the back key and 0 count as actions; 5 is navigation.
        if (code == KEY_STAR || code == this.backKey || code == KEY_NUM0) {
            this.actionPending = true;
            this.navPending = false;
        } else {
            this.navPending = true;
            this.actionPending = false;
        }
        // keyConsumed false tells keyReleased the loop has not handled this press yet.
        this.keyConsumed = false;
        this.lastKey = code;
    }

    // Matches digit keys against the cheat sequence (stored as digit + 1)
    private final void checkCheat(int key) {
        // A wrong key resets the position to zero without testing it against the first entry, and
        // after a full match the next key also restarts the count.
        if (MenuScreen.state != 3) {
            return;
        }
        if (this.cheatIndex < cheatCode.length && key - 48 == cheatCode[this.cheatIndex] - 1) {
            this.cheatIndex++;
            if (this.cheatIndex >= cheatCode.length) {
                cheatEntered = false;
            }
        } else {
            this.cheatIndex = 0;
        }
    }

    /**
     * If the loop already handled the press, lastKey is cleared now; otherwise pendingRelease
     * defers the clear until handleKeyInput has run it once, so a quick tap is not lost.
     */
    protected final void keyReleased(int key) {
        int code = GameScreen.translateKey(key);
        if (InputController.consumeRelease(code)) {
            return;
        }
        if (this.keyConsumed) {
            this.lastKey = 0;
        } else {
            this.pendingRelease = true;
        }
        // Each mask is 511 with one bit removed: 447 clears 64, 503 clears 8, 507 clears 4, 509
        // clears 2, 510 clears 1, 495 clears 16, 479 clears 32, 383 clears 128 and 255 clears 256.
        switch (code) {
            case -6:
            case -5:
            case KEY_NUM5:
                keyMask &= 447;
                return;
            case -4:
            case KEY_NUM6:
                keyMask &= 503;
                return;
            case -3:
            case KEY_NUM4:
                keyMask &= 507;
                return;
            case -2:
            case KEY_NUM8:
                keyMask &= 509;
                return;
            case -1:
            case KEY_NUM2:
                keyMask &= 510;
                return;
            case KEY_NUM1:
                keyMask &= 495;
                return;
            case KEY_NUM3:
                keyMask &= 479;
                return;
            case KEY_NUM7:
                keyMask &= 383;
                return;
            case KEY_NUM9:
                keyMask &= 255;
                return;
            default:
                return;
        }
    }

    /**
     * Runs every loop pass while any key is held, so actions repeat at the loop rate. Nothing
     * happens with the menu open, during a session, before actors exist or once the player is
     * dead. Keys 2 and 8 move, or adjust pitch while aiming; 4, 6, 1 and 3 turn; 5 fires; 7 and 9
     * strafe.
     */
    private final void handleHeldKeys() {
        if (!MenuScreen.visible && !Session.active && GameWorld.actors != null && !GameWorld.actors[0].dead) {
            if ((keyMask & 1) != 0) {
                if (!GameWorld.aiming) {
                    GameWorld.moveForward();
                } else {
                    GameWorld.setPitchBoostDown(turnSpeed);
                }
            }
            if ((keyMask & 2) != 0) {
                if (!GameWorld.aiming) {
                    GameWorld.moveBackward();
                } else {
                    GameWorld.setPitchBoostUp(turnSpeed);
                }
            }
            // The side keys pass turnSpeed + 2 and the corner keys pass turnSpeed + 1, so the
            // corner keys turn more slowly.
            if ((keyMask & 4) != 0) {
                GameWorld.setYawBoostLeft((byte) (turnSpeed + 2));
            }
            if ((keyMask & 8) != 0) {
                GameWorld.setYawBoostRight((byte) (turnSpeed + 2));
            }
            if ((keyMask & 16) != 0) {
                GameWorld.setYawBoostLeft((byte) (turnSpeed + 1));
            }
            if ((keyMask & 32) != 0) {
                GameWorld.setYawBoostRight((byte) (turnSpeed + 1));
            }
            if ((keyMask & 64) != 0) {
                GameWorld.fireWeapon();
            }
            if ((keyMask & 128) != 0) {
                GameWorld.strafeLeft();
            }
            if ((keyMask & 256) != 0) {
                GameWorld.strafeRight();
            }
        }
    }

    private final void handleDigitKeys() {
        // Marks the press handled so its release clears lastKey directly.
        this.keyConsumed = true;
        int left = 0;
        int right = 0;
        int up = 0;
        int down = 0;
        int select = 0;
        // On the code-entry screen, typed digits and # are appended and reaching 4 characters
        // clears the text, so 123 plus 4 becomes empty. Digits set pendingRelease so each press
        // adds one character; soft keys type nothing.
        if (MenuScreen.state == 15) {
            MenuScreen.saving = false;
            if (this.lastKey == KEY_POUND && !this.isSoftKey) {
                MenuScreen.text = new StringBuffer().append(MenuScreen.text).append("#").toString();
            } else if (!this.isSoftKey && this.lastKey >= KEY_NUM0 && this.lastKey <= KEY_NUM9) {
                MenuScreen.text = new StringBuffer().append(MenuScreen.text).append(this.lastKey - KEY_NUM0).toString();
                this.pendingRelease = true;
            }
            if (MenuScreen.text.length() >= 4) {
                MenuScreen.text = "";
            }
        }
        switch (this.lastKey) {
            case KEY_NUM2:
                up = 1;
                break;
            case KEY_NUM4:
                left = 1;
                break;
            case KEY_NUM5:
                select = 1;
                MenuScreen.saving = true;
                break;
            case KEY_NUM6:
                right = 1;
                break;
            case KEY_NUM8:
                down = 1;
                break;
        }
        // # goes back on every screen except state 15, where only the soft key does because a
        // typed # is text there.
        if (this.lastKey == KEY_POUND) {
            if (MenuScreen.state != 15) {
                MenuScreen.onBack();
            } else if (this.isSoftKey) {
                MenuScreen.onBack();
            }
        }
        // * toggles aiming only outside the menu, while 0 cycles the weapon even with the menu
        // open.
        if (this.lastKey == KEY_STAR && !MenuScreen.visible) {
            GameWorld.toggleAiming();
        }
        if (this.lastKey == KEY_NUM0) {
            GameWorld.cycleWeapon((byte) -1);
        }
        // Keys 2 and 8 keep navPending and lastKey, so the selection keeps moving while held; 4, 6
        // and 5 set pendingRelease so they act once per press.
        if (MenuScreen.visible) {
            if (up != 0) {
                MenuScreen.selectPrevious();
            }
            if (down != 0) {
                MenuScreen.selectNext();
            }
            if (left != 0) {
                MenuScreen.decrementValue();
                this.pendingRelease = true;
            }
            if (right != 0) {
                MenuScreen.incrementValue();
                this.pendingRelease = true;
            }
            if (select != 0) {
                MenuScreen.onSelect();
                this.pendingRelease = true;
            }
        }
    }

    /**
     * Clearing lastKey after a pendingRelease stops the same key being handled again on the next
     * pass.
     */
    private final void handleKeyInput() {
        handleDigitKeys();
        if (this.pendingRelease) {
            this.lastKey = 0;
            this.pendingRelease = false;
        }
    }

    /**
     * MenuScreen.fonts is the same array, so the menu also sees the slot become null.
     */
    static void releaseSecondaryFont() {
        if (fonts[1] != null) {
            fonts[1].glyphs = null;
            fonts[1] = null;
        }
    }

    /**
     * Startup on the game thread: load saved data, probe sensors, load menu art, show the loading
     * bar, load stage 0 as the menu backdrop if its data exists, show the intro, then open the
     * menu paused. A failed background image load sets running false, so run's loop ends at once.
     */
    void initGame() {
        RecordStore.loadPending = true;
        RecordStore.load();
        // RecordStore.data[3] records the sensor probe: 0 means untested, 1 means tested and failed, and 2
        // means present. State 1 is saved before probing, so a crash during the probe does not
        // retry it on the next launch.
        if (RecordStore.data[3] == 0) {
            RecordStore.data[3] = 1;
            RecordStore.savePending = true;
            RecordStore.save();
            // screenState 2 shows drawLoading's text while the probe runs; a failed probe shows
            // screenState 3, a black screen.
            screenState = 2;
            NET_Lizard.canvas.repaint();
            NET_Lizard.canvas.serviceRepaints();
            screenState = -1;
            try {
                Class.forName("javax.microedition.sensor.DataListener");
                RecordStore.data[3] = 2;
                RecordStore.savePending = true;
                RecordStore.save();
                Loader.load();
                sensorsAvailable = true;
            } catch (Throwable th) {
                screenState = 3;
                NET_Lizard.canvas.repaint();
                NET_Lizard.canvas.serviceRepaints();
                screenState = -1;
            }
        } else if (RecordStore.data[3] == 2) {
            try {
                Class.forName("javax.microedition.sensor.DataListener");
                Loader.load();
                sensorsAvailable = true;
            } catch (Throwable th2) {
                screenState = 3;
                NET_Lizard.canvas.repaint();
                NET_Lizard.canvas.serviceRepaints();
                screenState = -1;
            }
        }
        MenuScreen.loadImages();
        MenuScreen.loadSpriteTable();
        showLoadingBar();
        MenuScreen.layoutList();
        try {
            // Reading lvl0 only tests that the data exists; levelLoaded decides whether stage 0 is
            // loaded behind the menu.
            RecordStore.instance.readBytes("lvl0", -1);
            levelLoaded = true;
        } catch (Exception ex) {
            levelLoaded = false;
        }
        loading = true;
        GameWorld.setupSoundAndFlags(false, true);
        if (levelLoaded) {
            GameWorld.loadStage(0);
        }
        loading = true;
        showIntro();
        try {
            background = RecordStore.loadImage("nl");
        } catch (Exception e) {
            running = false;
        }
        // The game waits paused with the menu open; clearing loading moves paint off the splash
        // screens.
        paused = true;
        MenuScreen.visible = true;
        loading = false;
    }

    static void createSecondaryFont() {
        // A failed create releases the slot, leaving it null.
        if (fonts[1] == null) {
            try {
                fonts[1] = BitmapFont.create(0, 0, 8, "0", "0");
                fonts[1].offset = -1;
            } catch (Exception e) {
                releaseSecondaryFont();
            }
        }
    }

    /**
     * The first repaint draws the splash image, which drawSplash then drops. step starts at 11 and
     * is decremented before the test, so ten passes each repaint and then add 10, raising progress
     * by 100 over about 2 seconds.
     */
    final void showLoadingBar() {
        try {
            splashImage = RecordStore.loadImage("lz");
        } catch (Exception e) {
            running = false;
        }
        repaint();
        serviceRepaints();
        int step = 11;
        while (true) {
            step--;
            if (step <= 0) {
                break;
            }
            repaint();
            serviceRepaints();
            MenuScreen.progress = (byte) (MenuScreen.progress + 10);
            try {
                Thread.sleep(200L);
            } catch (Exception e2) {
            }
        }
        splashImage = null;
        try {
            Thread.sleep(100L);
        } catch (Exception e3) {
        }
    }

    /**
     * Loads the intro art, then animates: progress starts at 125 and drops by one every 200 ms
     * down to 101, after which drawSplash alternates it between 100 and 101. If any of the four
     * frames fails to load, frames is set to null and none are drawn.
     */
    final void showIntro() {
        try {
            splashImage = RecordStore.loadImage("or");
        } catch (Exception e) {
        }
        frames = new Image[4];
        int frame = 0;
        try {
            while (frame < 4) {
                frames[frame] = RecordStore.loadImage(new StringBuffer().append("or_f").append(frame).toString());
                frame++;
            }
        } catch (Exception e2) {
            frames = null;
        }
        try {
            background = RecordStore.loadImage("or_f");
        } catch (Exception e3) {
            background = null;
        }
        MenuScreen.progress = 125;
        this.lastKey = 0;
        // Runs until the select key is pressed or the screen is touched
        while (true) {
            repaint();
            serviceRepaints();
            // Key 5 or a tap ends the intro; the tap flag is cleared so it does not also act on
            // the menu.
            if (this.lastKey == KEY_NUM5 || pointerPressedPending) {
                pointerPressedPending = false;
                break;
            }
            try {
                Thread.sleep(200L);
            } catch (Exception e4) {
            }
            if (MenuScreen.progress > 102) {
                MenuScreen.progress = (byte) (MenuScreen.progress - 1);
            } else if (MenuScreen.progress == 102) {
                MenuScreen.progress = (byte) (MenuScreen.progress - 1);
            }
        }
        // The intro images are released; initGame loads the menu background next.
        background = null;
        frames = null;
        splashImage = null;
    }

    /**
     * Starts the level's track, then in music mode also calls playEffect(0), which passes on to
     * playLevelTrack.
     */
    static void playLevelMusic(int level) {
        if (!musicEnabled) {
            return;
        }
        playMusic(level);
        if (musicMode) {
            playEffect(0);
        }
    }

    /**
     * Builds the fonts and the text table and shares both with MenuScreen; run calls it first,
     * before InputController.init takes fonts[0] and before anything reads texts.
     */
    final void initFonts() {
        String text = RecordStore.instance.readString("tm");
        fonts = new BitmapFont[2];
        fonts[0] = BitmapFont.create(0, 0, 8);
        fonts[0].offset = -1;
        try {
            fonts[1] = BitmapFont.create(0, 0, 8, "0", "0");
            fonts[1].offset = -1;
        } catch (Exception e) {
            releaseSecondaryFont();
        }
        texts = RecordStore.instance.wrapText(text, fonts[0], 0, false);
        MenuScreen.game = this;
        MenuScreen.fonts = fonts;
        MenuScreen.rowSpacing = MenuScreen.fonts[0].getHeight();
        if (MenuScreen.fonts[1] != null) {
            MenuScreen.extraRow = MenuScreen.fonts[1].getHeight();
        }
    }

    /**
     * With load set, playLevelTrack plays track maxLevel in any game state.
     */
    public static final void startMusic() {
        playLevelTrack(maxLevel, true);
    }

    /**
     * Screens in priority order: InputController's overlay, a positive screenState, the startup
     * splash while loading, the menu, then the game view. Any exception is swallowed so one failed
     * frame does not stop later paints.
     */
    public final void paint(Graphics graphics) {
        try {
            if (InputController.paintOverlay(graphics)) {
                return;
            }
            if (screenState > 0) {
                if (screenState == 1) {
                    drawLoadingText(graphics);
                    return;
                } else {
                    drawLoading(graphics);
                    return;
                }
            } else if (loading) {
                drawSplash(graphics);
                return;
            } else if (MenuScreen.visible) {
                drawHud(graphics, false);
                drawScene(graphics);
                MenuScreen.paint(graphics);
                return;
            } else {
                // Game view: the rendered buffer fills y 30 to 208, then the reload bar, the
                // letterbox, and either the session bars with a soft key or, outside gameState 0,
                // the HUD.
                graphics.drawRGB(GameWorld.screenBuffer, 0, 320, 0, 30, 320, 178, false);
                if (MenuScreen.showDebugInfo) {
                    fonts[0].drawString(graphics, new StringBuffer().append("").append(this.lastFrameTime).toString(), 0, 30, Graphics.TOP | Graphics.LEFT);
                    fonts[0].drawString(graphics, new StringBuffer().append("").append(GameWorld.activeParticles).toString(), 0, 60, Graphics.TOP | Graphics.LEFT);
                }
                drawReloadBar(graphics);
                if (fadeAmount != 0) {
                    drawLetterbox(graphics);
                }
                if (Session.active) {
                    drawHud(graphics, true);
                    MenuScreen.drawRightSoftkey(graphics, false);
                } else if (gameState != 0) {
                    drawGame(graphics);
                }
                ScreenState.flags = 0;
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each pointer kind is latched: once pending, further events of that kind are dropped until
     * handlePointer clears the flag. lastPointer keeps the previous position.
     */
    protected final void pointerDragged(int x, int y) {
        if (!pointerDraggedPending) {
            lastPointerX = pointerX;
            lastPointerY = pointerY;
            pointerX = x;
            pointerY = y;
            pointerDraggedPending = true;
        }
    }

    /**
     * A press sets last and current to the same point, so a following drag starts from zero
     * movement.
     */
    protected final void pointerPressed(int x, int y) {
        if (!pointerPressedPending) {
            pointerX = x;
            pointerY = y;
            lastPointerX = x;
            lastPointerY = y;
            pointerPressedPending = true;
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (!pointerReleasedPending) {
            lastPointerX = pointerX;
            lastPointerY = pointerY;
            pointerX = x;
            pointerY = y;
            pointerReleasedPending = true;
        }
    }

    /**
     * With centerX 160 the bar starts at x 80, y 202, 4 pixels tall, and is 160 * (21 -
     * reloadTimer) / 20 wide: timer 20 gives 8, timer 1 gives 160. A 163 by 7 outline surrounds
     * it.
     */
    static final void drawReloadBar(Graphics graphics) {
        if (GameWorld.reloadTimer != 0) {
            int barHeight = 2;
            int reloadX = centerX >> 1;
            int reloadY = ((210 - barHeight) - (barHeight << 1)) - 2;
            int reloadW = (centerX * ((20 - GameWorld.reloadTimer) + 1)) / 20;
            int reloadH = barHeight << 1;
            graphics.setColor(16777215);
            graphics.fillRect(reloadX, reloadY, reloadW, reloadH);
            graphics.drawRect(reloadX - 2, reloadY - 2, centerX + 3, reloadH + 3);
        }
    }

    /**
     * Game thread body. Each pass sleeps 7 ms and then, unless InputController is busy, applies
     * held keys, pointer events and the last key, advances the menu and runs one frame. When
     * running turns false, sound stops, progress is saved with whether a level was in play, and
     * the app exits.
     */
    public final void run() {
        initFonts();
        InputController.init(this, fonts[0]);
        cheatEntered = InputController.latch(cheatEntered);
        // InputController can end the app here, before any game data loads.
        if (InputController.shouldExit()) {
            NET_Lizard.exit();
            return;
        }
        initGame();
        this.lastKey = 0;
        while (running) {
            // With cheatEntered set, a skip request resumes play when a stage other than 0 is
            // active and re-enables input.
            if (cheatEntered && InputController.skipRequested(((gameState == 0) & inputEnabled) | MenuScreen.transitioning)) {
                if (gameState != 0) {
                    MenuScreen.resume();
                }
                inputEnabled = true;
            }
            if (InputController.isBusy()) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(7);
                } catch (Exception e) {
                }
            } else {
                try {
                    Thread.sleep(7);
                } catch (Exception e2) {
                }
                if (keyMask != 0) {
                    handleHeldKeys();
                }
                handlePointer();
                if (this.lastKey != 0) {
                    // Action keys run once because actionPending is cleared here; nav keys keep
                    // navPending and repeat each pass until lastKey is cleared.
                    if (this.actionPending || this.navPending) {
                        handleKeyInput();
                        this.actionPending = false;
                    }
                } else {
                    inputLatch = 0;
                    // With cheatEntered set and a menu pending in InputController, the pass ends
                    // here without advancing the menu or running a frame.
                    if (cheatEntered && InputController.isMenuPending()) {
                        continue;
                    }
                }
                MenuScreen.updateState();
                runFrame();
                // Cleared after every frame, so drawGame shows the overlay only in the frame where
                // it was set.
                GameWorld.burstActive = false;
            }
        }
        stopSound();
        GameWorld.saveProgress(gameState != 0, true);
        NET_Lizard.exit();
    }

    public void showNotify() {
        super.showNotify();
        repaint();
    }

    /**
     * While gameState is below 1 only levels at or above maxLevel get through, and without load
     * only levels below maxLevel play, so in gameState 0 only a load call plays. The first use
     * creates the player behind the screenState 1 message and waits 3 seconds before playing.
     */
    static final void playLevelTrack(int level, boolean load) {
        if (gameState < 1 && level < maxLevel) {
            return;
        }
        if (load || level < maxLevel) {
            if (musicEnabled) {
                if (ScoreKeeper.player == null) {
                    screenState = 1;
                    NET_Lizard.canvas.repaint();
                    NET_Lizard.canvas.serviceRepaints();
                    ScoreKeeper.init(NET_Lizard.canvas);
                    try {
                        Thread.sleep(3000L);
                    } catch (Exception e) {
                    }
                }
                if (musicMode) {
                    ScoreKeeper.soundMode = 0;
                } else {
                    ScoreKeeper.soundMode = -1;
                }
                if (load) {
                    // A load call always plays track maxLevel, whatever level was passed.
                    level = maxLevel;
                }
                ScoreKeeper.playLevel(level);
                screenState = -1;
            }
        }
    }

    static final void playEffect(int level) {
        // In music mode, a nonzero level below maxLevel does not restart music.
        if (musicMode && level != 0 && level < maxLevel) {
            return;
        }
        playLevelTrack(level, false);
    }

    public static void stopSound() {
        ScoreKeeper.stop();
    }

    public static void silenceMusic() {
        ScoreKeeper.silence();
    }

    /**
     * Indices 0 and 6 make no sound; they are the same modes for which drawGame shows no ammo
     * count.
     */
    static final void playShotSound(int index) {
        if (index != 0 && index != 6) {
            playEffect(index);
            return;
        }
    }

    /**
     * Shown while screenState is 1. The wrapped texts[29] starts at centerX + (centerY - height) /
     * 2: two 12-pixel lines give 160 + 48 = 208. texts[13] is drawn centred on screen.
     */
    static final void drawLoadingText(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        String[] lines = RecordStore.instance.wrapText(texts[29], fonts[0], 320, true);
        int lineHeight = fonts[0].getHeight();
        int top = centerX + ((centerY - (lines.length * lineHeight)) >> 1);
        for (int line = 0; line < lines.length; line++) {
            fonts[0].drawString(graphics, lines[line], (320 - fonts[0].getWidth(lines[line])) >> 1, top + (line * lineHeight), Graphics.TOP | Graphics.LEFT);
        }
        fonts[0].drawString(graphics, texts[13], (320 - fonts[0].getWidth(texts[13])) >> 1, (240 - fonts[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Pointer input works only in menus and sessions; during play pending events are dropped so
     * they do not fire later. A tap in button 0 or on an already selected row becomes key 5, a tap
     * in button 1 becomes the back key, and a drag reselects the row under the pointer.
     */
    void handlePointer() {
        if (!MenuScreen.visible && !Session.active) {
            pointerPressedPending = false;
            pointerDraggedPending = false;
            pointerReleasedPending = false;
            return;
        }
        if (pointerPressedPending) {
            // The || skips row handling when the tap is inside button 0.
            if (isInButton(0) || handlePointerClick(true)) {
                this.lastKey = KEY_NUM5;
                this.navPending = true;
                this.actionPending = false;
                this.keyConsumed = false;
            }
            if (isInButton(1)) {
                this.lastKey = KEY_POUND;
                this.actionPending = true;
                this.navPending = false;
                this.keyConsumed = false;
            }
            pointerPressedPending = false;
        }
        if (pointerDraggedPending) {
            handlePointerClick(true);
            pointerDraggedPending = false;
        }
        if (pointerReleasedPending) {
            pointerReleasedPending = false;
        }
    }

    /**
     * Does nothing when vibration is off; errors from ScoreKeeper.vibrate are ignored.
     */
    static final void vibrate() {
        if (vibrationEnabled) {
            try {
                ScoreKeeper.vibrate();
            } catch (Exception e) {
            }
        }
    }
}
