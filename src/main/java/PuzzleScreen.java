/*
 * Runs a small puzzle game on a 128×128 buffer. updateScene drives a state machine of screens each
 * frame: transition bar, main menu, level intro, game, result and help. changeScreen frees the old
 * screen's images and sprites and loads the new screen's. A level is read from a text resource
 * into levelParams and a column-major tileMap of eight rows. During play, updateGame handles input
 * for three sub-screens (view scroll, tool bar, tile placement), moves released lemmings through
 * the grid with tile-aligned collision helpers, checks win and loss, and draws tiles, HUD, minimap
 * and the pause panel; frameCount, zeroed on each screen change, times every screen.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds on GameCanvas: all drawing goes to super.bufferGraphics, and input queries, sound calls,
 * frameCount, options and values come from there.
 */
public class PuzzleScreen extends GameCanvas {
    // MENU ITEMS - SCREEN 2
    protected String[] mainMenuItems = { "SPIEL BEGINNEN", "SPIEL FORTSETZEN", "--", "HILFE", "BEENDEN" };
    
    // MENU ITEMS - PAUSE/COMMAND
    protected String[] pauseMenuItems = { "FORTFAHREN", "HAUPTMENÜ", "BEENDEN", "--", "ALLE VERNICHTEN!" };
    
    // SOUND OPTIONS
    protected static final String[] soundOptions = { "TON AN", "TON AUS" };
    
    // LEVEL NAMES
    protected static final String[] levelNames = { "TUTORIAL", "EISWELT", "MARSKOLONIE", "ATLANTIS" };
    
    // GAME HINTS - SCREEN 3
    protected static final String[] hintTexts = { "ACHTUNG.", "SCHAU GENAU!" };
    
    // GAME RESULTS - SCREEN 6
    protected static final String[] resultTexts = { "LEIDER NICHT GESCHAFFT!", "SUPER!" };
    
    // PERFORMANCE TIPS - VARIES BY RESULT
    public static final String[] tipTexts = { 
        "DU HAST ALLE GERETTET.", "DU BIST WIRKLICH", "EIN HELD!", 
        "GLÜCKWUNSCH!", "WAR DOCH", "GANZ EINFACH!", 
        "GESCHAFFT!", "DU HAST DEN", "BOGEN RAUS.", 
        "OOH! DAS WAR", "KNAPP.. ABER", "LEIDER DANEBEN!", 
        "DU HAST NICHT EINEN", "RETTEN KÖNNEN! DU", "MUSST NOCH TRAINIEREN.", 
        "FAST GESCHAFFT!", "NOCH EIN KLEIN", "BISSCHEN ÜBUNG!", 
        "KEINE CHANCE!", "DAS MUSST DU WOHL", "NOCHMAL VERSUCHEN!" 
    };
    
    // =========================
    // RESOURCES
    // =========================
    
    protected int screenState = -1;
    /**
     * Per-screen image slots, all nulled by changeScreen. In the game, 0 is the background, 2 the
     * bottom bar image (cp1 or cp2), 3 the HUD strip, which the pause menu also draws as its
     * cursor icon, and 4 the timer icon; other screens use slots 0 to 2.
     */
    protected Image[] screenImages = { null, null, null, null, null, null, null, null };
    /**
     * Per-screen sprites, nulled on each screen change. Menu and help use 0 and 1 as left and
     * right arrows. The game uses 0 cursor, 1 minimap background, 2 minimap dots, 3 tool icons and
     * 4 the lamp, so setPhase may run only after slot 4 exists.
     */
    protected Sprite[] uiSprites = { null, null, null, null, null, null, null, null };
    
    /**
     * Index into mainMenuItems, wrapping at both ends.
     */
    protected int menuCursor = 0;
    /**
     * Number of allowed values for helpFirstLine: wrapped line count minus visible lines plus one,
     * computed when the help screen loads.
     */
    protected int helpFirstLineCount = 0;
    /**
     * First wrapped help line that is drawn, kept between 0 and helpFirstLineCount - 1.
     */
    protected int helpFirstLine;

    /**
     * Index of the first of three consecutive tipTexts lines shown on the result screen, so always
     * a multiple of three.
     */
    int tipIndex;
    /**
     * Screen the transition screen switches to once its bar is full; -1 makes the bar shrink and
     * the app stop instead.
     */
    protected int pendingScreen;

    /**
     * Zero-based level number; the intro and result screens show it plus one and pick the world
     * name from its range.
     */
    protected int levelIndex;
    /**
     * 1 after a won level, 0 after a lost one. It indexes resultTexts and is added to levelIndex
     * to choose the next level, so a loss replays the same one.
     */
    protected int resultIndex;
    
    /**
     * Indexed [column][row], levelParams[1] columns by always 8 rows, holding tile ids 0 to 8 from
     * the level file plus tiles the player places.
     */
    protected byte[][] tileMap;
    /**
     * Indexed by tile id, so entry 0 stays null; tileSpriteAt reuses one sprite per id and moves
     * it to each cell before it is drawn or tested.
     */
    protected Sprite[] tileSprites;
    /**
     * One sprite per lemming, levelParams[2] of them. flags[0] == 1 marks a dying lemming,
     * flags[1] != 0 a launched one, and flags[2] holds the last walking direction as -1, 0 or 1.
     */
    protected Sprite[] lemmingSprites;

    /**
     * Fourteen integers read in order from the level file. By their use: 0 theme, 1 width in
     * columns, 2 number of lemmings, 3 number to save, 4 and 5 entrance column and row, 6 and 7
     * factors for the release speeds, 8 to 12 tool counts, 13 time limit in seconds.
     */
    protected int[] levelParams;
    
    /**
     * Lemmings let out so far; also the index of the next one to release.
     */
    protected int releasedCount;
    protected int savedCount;
    /**
     * Counted once per lemming thanks to the flags[0] guard in onLemmingDied; levelParams[2] -
     * deadCount is the most that can still be saved.
     */
    protected int deadCount;

    /**
     * Remaining uses of the five placeable tiles; slot i places tile id i + 1 and starts from
     * levelParams[8 + i].
     */
    protected int[] skillCounts = { 0, 0, 0, 0, 0 };
    /**
     * Milliseconds of play, advanced by frameDelay each game frame (twice that while paused) and
     * compared with levelParams[13] * 1000.
     */
    protected long elapsedTime;
    /**
     * elapsedTime when the required count was first reached; 0 means not yet, and five seconds
     * after it the level ends as won.
     */
    protected long lastTimeMark;
    
    /**
     * Stops release, movement and lemming animation; the clock and drawing keep running.
     */
    protected boolean paused;
    /**
     * Pause menu entry under the cursor, 0 to 4; its value when the panel has closed decides the
     * action.
     */
    protected int menuSelection = 0;
    
    /**
     * 0 slides the pause panel open, 1 takes input, 2 slides it shut and then applies
     * menuSelection.
     */
    protected int menuPanelState;
    /**
     * Top edge of the pause panel; its height is 128 - 2 * panelOffset, so at 61 the panel is a 6
     * pixel sliver in the middle.
     */
    protected int panelOffset;
    
    /**
     * Blink toggles for the entrance, exit and trap tile frames, flipped every 5, 3 and 2 frames.
     */
    protected boolean entranceBlink;
    protected boolean exitBlink;
    protected boolean trapBlink;
    
    /**
     * Left edge of the minimap, which centres boardWidth (2 pixels per column) in the 128 pixel
     * width.
     */
    protected int boardX;
    protected int boardWidth;
    
    /**
     * Toggles for the minimap's lemming and exit dots.
     */
    protected boolean boardLemmingBlink;
    protected boolean boardExitBlink;
    
    /**
     * Green and blue bytes of the lamp fill colour. In the last 20 seconds it swings between
     * 0x8080 and 0xF0F0 in steps of 0x1010, and colorDirection gives the sign of the next step.
     */
    protected int colorPhase;
    protected byte colorDirection;
    /**
     * Placement cursor cell: column 0 to width - 1, row 0 to 7.
     */
    protected int cursorColumn = 0;
    protected int cursorRow = 0;
    /**
     * While the tool bar is open this is a 0-based slot, 5 being destroy-all. Otherwise it is one
     * higher and equals the tile id to place. setSubScreen converts between the two forms.
     */
    protected byte selectedSkill = 1;
    
    /**
     * Blink state of the placement cursor, toggled every second frame.
     */
    protected boolean cursorBlink;
    /**
     * Animation frame 0 to 4 of each tool icon; slot 5 belongs to the destroy-all icon.
     */
    protected int[] skillIconFrames = { 0, 0, 0, 0, 0, 0 };
    
    /**
     * 0 is normal play; setPhase also sets the lamp frame and restarts the menu slide.
     */
    protected int phase = -1;   // 1: pause menu
    /**
     * Game sub-screen: 0 scrolls the view, 1 shows the tool bar, 2 moves the placement cursor.
     */
    protected int subScreen = -1;
    
    
    // launch speeds per catapult type (x, y)
    protected static final int[] launchSpeedsX = { 3000, 2200, 5300 };
    /**
     * Index 2 serves both diagonal catapults, 1 serves tile 4 and 0 serves tile 5. Values are on
     * the same scale as the 4000 walking speed. launchSpeedsY are applied negated, as upward
     * speed. Diagonals set the direction; vertical catapults keep it.
     */
    protected static final int[] launchSpeedsY = { 7600, 9400, 7350 };
    
    // cell boundaries for next tile
    protected static final int[][] nextTileOffsetY = { { -1, 1 }, { 0, 1 }, { -1, 1 }, { 0, 1 } };
    /**
     * Tables for the next cell a lemming moves into, indexed [cellQuadrant][direction 0 or 1].
     * nextTileOffsetX and nextTileOffsetY give the column or row step for horizontal and vertical
     * motion. The boolean tables say whether the other axis adds the half-cell facing bit. A
     * lemming whose x lies on a column edge looks one column away, but one in mid-cell moving left
     * looks at its own column.
     */
    protected static final boolean[][] nextTileAddsRowFacing = { { false, false }, { true, true }, { false, false }, { true, true } };
    protected static final boolean[][] nextTileAddsColumnFacing = { { false, false }, { false, false }, { true, true }, { true, true } };
    protected static final int[][] nextTileOffsetX = { { -1, 1 }, { -1, 1 }, { 0, 1 }, { 0, 1 } };


    /**
     * Steps down by one, wrapping from _min to _max; cycleDecrement(0, 0, 4) gives 4.
     */
    int cycleDecrement(int _v, int _min, int _max) {
        return (_v > _min) ? (_v - 1) : _max;
    }


    /**
     * Steps up by one, wrapping from _max to _min; cycleIncrement(4, 0, 4) gives 0.
     */
    int cycleIncrement(int _v, int _min, int _max) {
        return (_v < _max) ? (_v + 1) : _min;
    }


    /**
     * Passing _v as the wrap target makes the value stay put at _min: decrementClamped(0, 0)
     * returns 0, decrementClamped(3, 0) returns 2.
     */
    int decrementClamped(int _v, int _min) {
        return cycleDecrement(_v, _min, _v);
    }


    /**
     * The same trick upward: at _max the wrap target is _v itself, so incrementClamped(4, 4) stays
     * 4.
     */
    int incrementClamped(int _v, int _max) {
        return cycleIncrement(_v, _v, _max);
    }
    

    /**
     * Byte versions, used to step selectedSkill through slots 0 to 5 in the tool bar.
     */
    byte cycleDecrementByte(byte _v, byte _min, byte _max) {
        return (_v > _min) ? (byte)(_v - 1) : _max;
    }


    byte cycleIncrementByte(byte _v, byte _min, byte _max) {
        return (_v < _max) ? (byte)(_v + 1) : _min;
    }

    
    // =========================
    // UTILITIES
    // =========================

    protected void drawPanelFrames() {
        // An outer raised bevel (light top-left) and a sunken one inset by 3 pixels, framing the
        // whole 128 pixel screen.
        drawFrame(0xFFFFFF, 0x808080, 1, 1, 126, 126);
        drawFrame(0x808080, 0xFFFFFF, 4, 4, 120, 120);
    }


    /**
     * Draws a bevel: the full outline in color2, then the top and left edges over it in color1,
     * each stopping one pixel short so the far corners keep color2.
     */
    protected void drawFrame(int color1, int color2, int x, int y, int w, int h) {
        super.bufferGraphics.setColor(color2);
        super.bufferGraphics.drawRect(x, y, w - 1, h - 1);
        super.bufferGraphics.setColor(color1);
        super.bufferGraphics.drawLine(x, y, x + w - 2, y);
        super.bufferGraphics.drawLine(x, y, x, y + h - 2);
    }
    

    /**
     * Fills first so the bevel lines end up on top.
     */
    protected void drawFilledFrame(int fillColor, int color1, int color2, int x, int y, int w, int h) {
        super.bufferGraphics.setColor(fillColor);
        super.bufferGraphics.fillRect(x, y, w, h);
        drawFrame(color1, color2, x, y, w, h);
    }

    
    // number of text lines that fit into the given height
    public int linesForHeight(int h) {
        // Line height is font height plus one pixel, the same step drawWrappedText uses, so the
        // font must be set before this is called.
        return h / (super.bufferGraphics.getFont().getHeight() + 1);
    }


    // returns the last space from currentIndex on at which the line still fits into maxWdt, or -1
    public int findLineBreak(String text, Font font, int currentIndex, int maxWdt) {
        // Walks the spaces left to right, keeping in match1 the last one whose preceding text
        // still fits. It starts from the first space even if that word alone is too wide, so an
        // overlong word still gets a line. For "AB CD EF " with a width fitting "AB CD" but not
        // "AB CD EF" it returns 5. It returns -1 only when no space is left.
        int match1 = text.indexOf(' ', currentIndex);
        int match2 = match1;
        
        while (match2 != -1) {
            if (font.substringWidth(text, currentIndex, match2 - currentIndex) >= maxWdt)
                break;
            match1 = match2;
            match2 = text.indexOf(' ', match2 + 1);
        }

        return match1;
	}
	

    /**
     * Takes breaks until none remain, starting the count at one, and measures with the current
     * buffer font, so the caller sets the font first.
     */
    public int countWrappedLines(String text, int maxWdt) {
        Font font = super.bufferGraphics.getFont();

        int currentIndex = 0;
        int lines = 1;
        int currentMatch;

        while ((currentMatch = findLineBreak(text, font, currentIndex, maxWdt)) != -1) {
            currentIndex = currentMatch + 1;
            lines++;
        }
        return lines;
    }


    // draws the text word-wrapped, starting at the given line
    public void drawWrappedText(String text, int firstLine, int x, int y, int maxWdt, int maxHgt, int anchor) {
        // Each drawn line ends at a space found by findLineBreak. The help text ends with a space,
        // so its last word closes a line as well.
        Font font = super.bufferGraphics.getFont();

        int currentIndex = 0;
        int currentMatch;

        // Skips firstLine wrapped lines without drawing; if the text runs out first, nothing is
        // drawn.
        for (int i = 0; i < firstLine; i++) {
            if ((currentMatch = findLineBreak(text, font, currentIndex, maxWdt)) == -1)
                return;
            currentIndex = currentMatch + 1;
        }

        int lineHgt = font.getHeight() + 1;
        // A line height of 11 and maxHgt 99 allow 9 lines, for example.
        int maxLines = maxHgt / lineHgt;

        for (int iLine = 0; iLine < maxLines; ++iLine) {
            if ((currentMatch = findLineBreak(text, font, currentIndex, maxWdt)) == -1)
                return;
            super.bufferGraphics.drawString(text.substring(currentIndex, currentMatch), x, y + iLine * lineHgt, anchor | Graphics.TOP);
            currentIndex = currentMatch + 1;
        }
    }
    

    // =========================
    // SYSTEM
    // =========================

    protected void drawScene() {
        // Opens with the transition screen, which then moves on to the main menu, screen 2.
        requestScreen(2);
    }    

    
    /**
     * Called each frame and dispatches on screenState. A case that changes screen returns at once,
     * because changeScreen has nulled the images and sprites the rest of that case would draw.
     */
    protected void updateScene() {
        switch (screenState) {
            case 0: {
                // The bar is drawn while frameCount is 0 to 7. With pendingScreen -1 the canvas is
                // asked to stop instead of changing screen.
                if (super.frameCount > 7) {
                    if (pendingScreen == -1) {
                        requestStop();
                    } else { 
                        changeScreen(pendingScreen);
                    }
                    return;
                }

                super.bufferGraphics.drawImage(screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawPanelFrames();
                super.bufferGraphics.drawImage(screenImages[1], 20, 46, Graphics.TOP | Graphics.LEFT);
                super.bufferGraphics.setColor(0xFFFFFF);
                super.bufferGraphics.fillRect(14, 112, 100, 8);
                // Widens the clip to the full screen before drawing the bar outline, since the
                // narrow clip set below stays on the buffer into the next frame.
                super.bufferGraphics.setClip(0, 0, 128, 128);
                drawFrame(0xFF00, 0xC000, 13, 111, 100 + 2, 10);
                // Bar width is 100 * frameCount / 7 pixels, growing toward a screen or shrinking
                // when quitting. At frame 3 it is 300 / 7 = 42 pixels, or 57 when shrinking.
                super.bufferGraphics.setClip(14, 112, (int)(100L * (pendingScreen == -1 ? 7 - super.frameCount : super.frameCount)) / 7, 8);
                super.bufferGraphics.drawImage(screenImages[2], 14, 112, Graphics.TOP | Graphics.LEFT);
                break;
            }
            
            case 2: {
                // Each arrow shows frame 1 while its direction is held.
                uiSprites[0].frame = isPrevious() ? 1 : 0;
                uiSprites[1].frame = isNext() ? 1 : 0;
                
                if (hasInput()) {
                    if (isPrevious()) {
                        menuCursor = cycleDecrement(menuCursor, 0, mainMenuItems.length - 1);
                    } else if (isNext()) {
                        menuCursor = cycleIncrement(menuCursor, 0, mainMenuItems.length - 1);
                    } else if (isFire()) {
                        // Entries: 0 starts level 0, 1 continues at the level saved in values[0],
                        // 2 toggles sound, 3 opens help, 4 quits through the transition screen.
                        switch (menuCursor) {
                            case 0:
                                startLevel(0);
                                return;
                            case 1:
                                startLevel(values[0]);
                                return;
                            case 2:
                                // options[0] true means sound on; the entry then shows
                                // soundOptions[1], the choice that fire would switch to.
                                options[0] = !options[0];
                                mainMenuItems[2] = soundOptions[options[0] ? 1 : 0];
                                if (options[0])
                                    playSound(3, true);
                                else
                                    stopSound();
                                break;
                            case 3:
                                changeScreen(7);
                                return;
                            case 4:
                                requestScreen(-1);
                                return;
                        }
                    }
                    hold();
                }
                
                super.bufferGraphics.drawImage(screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                uiSprites[0].draw(super.bufferGraphics);
                uiSprites[1].draw(super.bufferGraphics);
                super.shaking = true;
                // Only the selected entry is shown, between the two arrows.
                drawText(1, mainMenuItems[menuCursor], 63, 125, 6);
                super.shaking = false;
                break;
            }

            case 3: {
                // The level intro stays up to 30 frames or until any input, then enters the game.
                if (hasInput() || super.frameCount > 30) {
                    changeScreen(4); // SCREEN 4: GAME
                    return;
                }

                super.bufferGraphics.drawImage(screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawPanelFrames();
                
                int n = 0;
                
                // World name by level: index 0 is the first name, 1 to 8 the second, 9 to 16 the
                // third, 17 and later the fourth.
                if (levelIndex > 16)
                    n = 3;
                else if (levelIndex > 8)
                    n = 2;
                else if (levelIndex > 0)
                    n = 1;

                drawText(1, (levelIndex + 1) + " - " + levelNames[n], 64, 64 - 4 * charHeights[1], 12);

                if (levelIndex == 0) {
                    drawText(1, hintTexts[0], 64, 64 - 2 * charHeights[1], 12);
                    drawText(1, hintTexts[1], 64, 64 - 1 * charHeights[1], 12);
                }

                
                super.bufferGraphics.drawImage(screenImages[1], 20, 64 + charHeights[1], Graphics.TOP | Graphics.LEFT);
                // Shows required / total lemmings, then the time limit in seconds, beside the HUD
                // icons.
                drawText(1, (levelParams[3]) + "/" + (levelParams[2]), 32, 64 + charHeights[1], 0);
                super.bufferGraphics.drawImage(screenImages[2], 20, 64 + 2 * charHeights[1] + 3, Graphics.TOP | Graphics.LEFT);
                drawText(1, String.valueOf(levelParams[13]), 32, 64 + 2 * charHeights[1] + 3, 0);
                break;
            }

            case 4: {
                updateGame();
                break;
            }

            case 6: {
                // After 50 frames or any input, a win moves to the next level and a loss replays
                // this one. A win from level index 24 on returns to the main menu.
                if (hasInput() || super.frameCount > 50) {
                    if (resultIndex == 1 && levelIndex >= 24)
                        changeScreen(2);
                    else
                        startLevel(levelIndex + resultIndex);
                    return;
                }

                super.bufferGraphics.drawImage(screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawPanelFrames();
                
                int n = 0;

                if (levelIndex > 16)
                    n = 3;
                else if (levelIndex > 8)
                    n = 2;
                else if (levelIndex > 0)
                    n = 1;

                drawText(1, (levelIndex + 1) + " - " + levelNames[n], 64, 64 - 4 * charHeights[1], 12);
                drawText(1, resultTexts[resultIndex], 64, 64 - 3 * charHeights[1], 12);

                // Draws the three lines of the chosen tip starting at tipIndex.
                for (int i = 0; i < 3; i++)
                    drawText(1, tipTexts[tipIndex + i], 64, 64 - (2 - i) * charHeights[1], 12);
                
                super.bufferGraphics.drawImage(screenImages[1], 20, 64 + charHeights[1], Graphics.TOP | Graphics.LEFT);
                // Shows saved / required / total.
                drawText(1, savedCount + "/" + levelParams[3] + "/" + levelParams[2], 32, 64 + charHeights[1], 0);
                super.bufferGraphics.drawImage(screenImages[2], 20, 64 + 2 * charHeights[1] + 3, Graphics.TOP | Graphics.LEFT);
                // Shown seconds are at least 1, and above the limit they become limit - 1; 91500
                // ms on a 90 second level shows 89.
                long seconds = elapsedTime / 1000;
                
                if (seconds < 1)
                    seconds = 1;
                else if (seconds > levelParams[13])
                    seconds = levelParams[13] - 1;
                drawText(1, String.valueOf(seconds), 32, 64 + 2 * charHeights[1] + 3, 0);
                break;
            }

            case 7: {
                uiSprites[0].frame = isPrevious() ? 1 : 0;
                uiSprites[1].frame = isNext() ? 1 : 0;
                // Each arrow is hidden at its end of the scroll range.
                uiSprites[0].visible = helpFirstLine > 0;
                uiSprites[1].visible = helpFirstLine < helpFirstLineCount - 1;
                
                // Previous and next move one line, clamped; any other input returns to the main
                // menu.
                if (hasInput()) {
                    if (isPrevious())
                        helpFirstLine = decrementClamped(helpFirstLine, 0);
                    else if (isNext())
                        helpFirstLine = incrementClamped(helpFirstLine, helpFirstLineCount - 1);
                    else {
                        changeScreen(2);
                        return;
                    }
                    hold();
                }
                
                super.bufferGraphics.drawImage(screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawPanelFrames();
                uiSprites[0].draw(super.bufferGraphics);
                uiSprites[1].draw(super.bufferGraphics);
                // Sets the same small monospace font that helpFirstLineCount was computed with, so
                // the wrapping matches the count.
                super.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                super.bufferGraphics.setColor(0x000000);

                // Wraps at 112 pixels inside a 99 pixel tall area starting at y 8. Anchor 1 is
                // Graphics.HCENTER, so each line is centred on x 64.
                drawWrappedText(
                    "DEINE AUFGABE IST ES, DEN KLEINEN BOINK!S AUF IHREM WEG NACH HAUSE ZU HELFEN. DAZU MUSST DU IN JEDER LEVEL EINEN WEG FÜR SIE KONSTRUIEREN. ES STEHEN DIR DABEI VERSCHIEDENE OBJEKTE ZUR VERFÜGUNG: BLÖCKE, DIAGONALE UND VERTIKALE KATAPULTE. WENN DU DEINE SCHRITTE UMSICHTIG PLANST, DANN WIRST DU ES SCHAFFEN DIE KLEINEN BOINK!S SICHER ZUM AUSGANG ZU BRINGEN. UM DIE LEVEL ANZUSCHAUEN, BENUTZE DIE RICHTUNGSTASTEN. MIT DER FEUERTASTE GELANGST DU AN OBJEKTE, DIE DIR ZUR VERFÜGUNG STEHEN. DRÜCKE NOCHMALS DIE FEUERTASTE UM DAS JEWEILS HERVORGEHOBENE OBJEKT ZU AKTIVIEREN. DAS OBJEKT KANNST DU AN ALLEN MIT GRÜN MARKIERTEN STELLEN ABLEGEN. UM DIE ZEIT ANZUHALTEN, DRÜCKE DIE RECHTE OPTIONSTASTE, UM AN DAS SPIELMENÜ ZU GELANGEN, DIE LINKE OPTIONSTASTE. BITTE HILF DIESEN KLEINEN KREATUREN! DU BIST IHRE LETZTE RETTUNG! ",
                    helpFirstLine, 64, 8, 112, 99,
                    1
                );
                break;
            }
        }
    }
    
    
    /**
     * Left empty; teardown for each screen happens in changeScreen.
     */
    protected void unloadScene() {}
    
    
    // releases the resources of the current screen and loads the new one
    protected void changeScreen(int newState) {
        // cleanup
        switch (screenState) {
            // Leaving the main menu for the transition or intro screen stops the menu music; the
            // intro plays its own sound.
            case 2:
                switch (newState) {
                    case 0:
                    case 3:
                        stopSound();
                        break;
                }
                break;
            // Leaving the game drops its sprites but keeps tileMap and levelParams, because the
            // result screen still reads counts and the time limit from levelParams.
            case 4:
                // free memory
                for (int i = 0; i < tileSprites.length; ++i)
                    tileSprites[i] = null;
                
                tileSprites = null;
                for (int i = 0; i < lemmingSprites.length; ++i)
                    lemmingSprites[i] = null;
                
                lemmingSprites = null;
                break;
            // Level data is freed when leaving the result screen; the pause menu frees it itself
            // when it leaves the game another way.
            case 6:
                tileMap = null; // free memory
                levelParams = null;
                stopSound();
                break;
        }
        
        // Every screen change clears all image and sprite slots, so a new screen must load
        // everything it uses.
        for (int i = 0; i < screenImages.length; ++i)
            screenImages[i] = null;

        for (int i = 0; i < uiSprites.length; ++i)
            uiSprites[i] = null;

        // reset camera
        Sprite.cameraX = 0;
        Sprite.cameraY = 0;
        
        // Zeroing frameCount restarts each screen's frame-based timeouts and the bar animation.
        super.frameCount = 0;
        
        resetInput();
        clearImages();
        System.gc();

        screenState = newState;
        switch (screenState) {
            case 0:
                screenImages[0] = getImage("bg_b");
                screenImages[1] = getImage("l");
                screenImages[2] = getImage("g");
                break;
            case 2:
                playSound(3, true);

                screenImages[0] = getImage("bg_s");

                uiSprites[0] = new Sprite(getImage("bl"), 1, 2);
                uiSprites[0].x = 5;
                uiSprites[0].y = 112;
                uiSprites[1] = new Sprite(getImage("br"), 1, 2);
                uiSprites[1].x = 112;
                uiSprites[1].y = uiSprites[0].y;
            
                mainMenuItems[2] = soundOptions[options[0] ? 1 : 0];
                break;
            // Level file layout: name=value; params up to a '/', with characters at or below space
            // dropped, then two skipped characters, then 8 rows of width tile characters, each row
            // followed by two more characters.
            case 3: {
                playSoundOnce(6);

                screenImages[0] = getImage("bg_b");
                screenImages[1] = getImage("hud");
                screenImages[2] = getImage("hud_t");
                
                // extract level params.
                levelParams = new int[14];

                // Any exception ends loading silently, leaving levelParams and tileMap filled only
                // as far as reading got.
                try {
                    InputStream in = GameMidlet.instance.getClass().getResourceAsStream("/res/lvl/" + levelIndex + ".txt");
                    int c;
                    StringBuffer sb = new StringBuffer();

                    // read level params until '/' arrives
                    while ((c = in.read()) != '/') {
                        // Dropping spaces and control characters lets the params be spread over
                        // several lines and spaced freely.
                        if ((char)c > ' ')
                            sb.append((char)c);
                    }

                    // skip the two characters after the '/'
                    in.read();
                    in.read();
                    
                    // Each pass parses the text between the first '=' and the first ';' and then
                    // deletes through that ';'; "t=2;w=12;" gives 2, then 12.
                    for (int i = 0; i < levelParams.length; ++i) {
                        // each param is written as name=value;
                        String buffer = sb.toString();
                        int firstIdx = buffer.indexOf('=');
                        int lastIdx = buffer.indexOf(';');

                        levelParams[i] = Integer.parseInt(buffer.substring(firstIdx + 1, lastIdx));
                        sb = sb.delete(0, lastIdx + 1);
                    }
                    sb = null;

                    // read level config.
                    tileMap = new byte[levelParams[1]][8];
                    char c1;
                    int n;

                    for (int row = 0; row < 8; ++row) {
                        for (int col = 0; col < levelParams[1]; ++col) {
                            c1 = (char)in.read();
                            // After upper-casing, a character's position in the string " W\/DJEXT"
                            // is its tile id, so 'x' or 'X' gives 7, the exit; any other character
                            // becomes 0, empty.
                            n = " W\\/DJEXT".indexOf(Character.toUpperCase(c1));
                            tileMap[col][row] = (byte)(n == -1 ? 0 : n);
                        }
                        // level file has 2 extra chars. at every row (2D level file)
                        in.read();
                        in.read();
                    }
                    in.close();
                    in = null;
                    System.gc();
                }
                catch (Exception e) {}
                break;
            }
            // Order matters in this setup: uiSprites[4] must exist before setPhase(0). levelParams
            // comes from screen 3, which is the only screen that changes to 4.
            case 4: {
                // create tile images and animations, set their anchor points
                tileSprites = new Sprite[9];
                Image img = getImage("t");

                tileSprites[0] = null;

                // Block
                tileSprites[1] = new Sprite(img, 2, 11, 0, 0, 0);
                tileSprites[1].frame = 4;
                
                // Diagonal catapults
                tileSprites[2] = new Sprite(img, 2, 11, 0, 16, 16);
                tileSprites[2].frame = 6;
                
                tileSprites[3] = new Sprite(img, 2, 11, 15, 16, 16);
                tileSprites[3].frame = 5;

                // Vertical catapults
                tileSprites[4] = new Sprite(img, 2, 11, 7, 7, 8);
                tileSprites[4].frame = 7;
                
                tileSprites[5] = new Sprite(img, 2, 11, 7, 7, 8);
                tileSprites[5].frame = 8;

                // Entrance
                tileSprites[6] = new Sprite(img, 2, 11, 0, 0, 0);
                tileSprites[6].frame = 0;

                // Exit
                tileSprites[7] = new Sprite(img, 2, 11, 8, 8, 0);
                tileSprites[7].frame = 2;

                // Trap
                tileSprites[8] = new Sprite(img, 2, 11, 8, 8, 5);
                tileSprites[8].frame = 9;

                img = null;

                // change palette of tile images depending on the level's theme
                for (int i = 1; i <= 8; ++i)
                    tileSprites[i].sequence = levelParams[0];
                
                // UI
                uiSprites[0] = new Sprite(getImage("c"), 2, 6); // cursor
                uiSprites[1] = new Sprite(getImage("mm_bg"), 1, 2); // map board
                uiSprites[1].y = 106;
                uiSprites[1].frame = levelParams[0];
                uiSprites[2] = new Sprite(getImage("mm_i"), 1, 7); // map items
                uiSprites[3] = new Sprite(getImage("cpi"), 6, 5); // object icons
                uiSprites[4] = new Sprite(getImage("h"), 1, 21); // lamp
                uiSprites[4].x = 110;
                uiSprites[4].y = 109;

                // create lemming action sprites and animations, set their anchor points
                lemmingSprites = new Sprite[levelParams[2]];
                Image image = getImage("lem_" + levelParams[0]);

                for (int i = 0; i < levelParams[2]; ++i) {
                    lemmingSprites[i] = new Sprite(image, 5, 4, 8, 8, 5);
					lemmingSprites[i].x = levelParams[4] * 16;
                    lemmingSprites[i].y = levelParams[5] * 17;
                    lemmingSprites[i].speedX = 0;
                    lemmingSprites[i].speedY = 0;
                    lemmingSprites[i].boxX = 2;
                    lemmingSprites[i].boxY = 2;
                    lemmingSprites[i].boxWidth = 12;
                    lemmingSprites[i].boxHeight = 13;
                    lemmingSprites[i].visible = false;
                }
                image = null;

                // set skill counts
                for (int i = 0; i < 5; ++i)
                    skillCounts[i] = levelParams[i + 8];

                // setPhase(0) sets the lamp frame and setSubScreen(0) loads the bottom bar image.
                setPhase(0);
                setSubScreen(0);

                releasedCount = 0;
                savedCount = 0;
                deadCount = 0;

                elapsedTime = 0L;
                lastTimeMark = 0L;

                paused = false;

                cursorColumn = 0;
                cursorRow = 0;
                // Resets selectedSkill to the tile-id form used outside the bar, so opening the
                // bar first tries slot 0, the block.
                selectedSkill = 1;

                cursorBlink = false;

                for (int i = 0; i < 5; ++i)
                    skillIconFrames[i] = 0;

                // used for the lamp color
                colorPhase = 0xF0F0;
                colorDirection = -1;

                // set intial scroll if board is bigger than screen
                setScrollColumn(levelParams[4] - 3);
                    
                // The background image is chosen by theme, like the lemming image and the tile
                // palette.
                screenImages[0] = getImage("bg_" + levelParams[0]);
                screenImages[3] = getImage("hud");
                screenImages[4] = getImage("hud_t");

                // minimap position
                boardWidth = levelParams[1] * 2;
                // With 12 columns, boardWidth is 24 and boardX is 52.
                boardX = (128 - boardWidth) / 2;

                // save level num.
                values[0] = levelIndex;
                // The level index saved here is what the main menu's continue entry loads.
                saveRecord(1);
                break;
            }
            case 6:
                playSound(resultIndex == 1 ? 2 : 1, true);

                screenImages[0] = getImage("bg_b");
                screenImages[1] = getImage("hud");
                screenImages[2] = getImage("hud_t");
                
                // get performance tip
                if (savedCount >= levelParams[2])
                    tipIndex = 0;
                else if (savedCount > levelParams[3]) 
                    tipIndex = 1 + (nextRandom() % 2);
                else if (savedCount == levelParams[3])
                    tipIndex = 3;
                else if (savedCount <= 0)
                    tipIndex = 4;
                else if (savedCount == levelParams[3] - 1)
                    tipIndex = 5;
                else
                    tipIndex = 6;
                
                tipIndex *= 3; // three lines per tip
                break;
			case 7:
                screenImages[0] = getImage("bg_b");

                uiSprites[0] = new Sprite(getImage("bl"), 1, 2);
                uiSprites[0].x = 10;
                uiSprites[0].y = 99;
                uiSprites[1] = new Sprite(getImage("br"), 1, 2);
                uiSprites[1].x = 107;
                uiSprites[1].y = uiSprites[0].y;

                super.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                helpFirstLineCount = countWrappedLines(
                    "DEINE AUFGABE IST ES, DEN KLEINEN BOINK!S AUF IHREM WEG NACH HAUSE ZU HELFEN. DAZU MUSST DU IN JEDER LEVEL EINEN WEG FÜR SIE KONSTRUIEREN. ES STEHEN DIR DABEI VERSCHIEDENE OBJEKTE ZUR VERFÜGUNG: BLÖCKE, DIAGONALE UND VERTIKALE KATAPULTE. WENN DU DEINE SCHRITTE UMSICHTIG PLANST, DANN WIRST DU ES SCHAFFEN DIE KLEINEN BOINK!S SICHER ZUM AUSGANG ZU BRINGEN. UM DIE LEVEL ANZUSCHAUEN, BENUTZE DIE RICHTUNGSTASTEN. MIT DER FEUERTASTE GELANGST DU AN OBJEKTE, DIE DIR ZUR VERFÜGUNG STEHEN. DRÜCKE NOCHMALS DIE FEUERTASTE UM DAS JEWEILS HERVORGEHOBENE OBJEKT ZU AKTIVIEREN. DAS OBJEKT KANNST DU AN ALLEN MIT GRÜN MARKIERTEN STELLEN ABLEGEN. UM DIE ZEIT ANZUHALTEN, DRÜCKE DIE RECHTE OPTIONSTASTE, UM AN DAS SPIELMENÜ ZU GELANGEN, DIE LINKE OPTIONSTASTE. BITTE HILF DIESEN KLEINEN KREATUREN! DU BIST IHRE LETZTE RETTUNG! ",
                    112
                ) - linesForHeight(99) + 1;
                helpFirstLine = 0; // first visible line
                break;
        }
    }
    
    
    /**
     * The target is stored before the transition starts, because the transition screen reads
     * pendingScreen once its bar is done.
     */
    protected void requestScreen(int screen) {
        pendingScreen = screen;
        changeScreen(0);
    }
    
    
    /**
     * The intro screen loads the level file for this index.
     */
    protected void startLevel(int index) {
        levelIndex = index;
        changeScreen(3);
    }
    
    
    /**
     * levelParams and the counters are left intact for the result screen.
     */
    protected void finishLevel(boolean success) {
        resultIndex = success ? 1 : 0;
        changeScreen(6);
    }

    
    // =========================
    // MENUS
    // =========================

    protected void resetMenuAnim() {
        // At 61 the height formula 128 - 2 * 61 gives a 6 pixel panel in the vertical centre to
        // grow from.
        menuPanelState = 0; // slide up
        panelOffset = 61; // panel top.
    }
    
    
    // slide panel up (returns false once the panel is in place)
    protected boolean slideMenuUp(String[] items) {
        // The target top centres a panel made of a 10 pixel margin above and below plus items of
        // charHeights[1] + 6 pixels each. It moves up to 15 pixels per call: with charHeights[1]
        // of 8 and five items the target is 19, reached after three calls, and the fourth call
        // returns false.
        int targetY = (128 - ((charHeights[1] + 6) * items.length + 20)) / 2;
        boolean result = panelOffset > targetY;
        if (result) {
            int i = 0;
            while (i++ < 15 && panelOffset > targetY) {
                --panelOffset;
            }
        }
        return result;
    }

    
    // slide panel down (returns false once the panel is in place)
    protected boolean slideMenuDown() {
        // Moves back toward 61 by up to 15 pixels per call; the caller acts once this returns
        // false.
        int targetY = 61;
        boolean result = panelOffset < targetY;

        if (result) {
            int i = 0;
            while (i++ < 15 && panelOffset < targetY) {
                ++panelOffset;
            }
        }
        return result;
    }
    

    // =========================
    // GAMEPLAY
    // =========================

    protected boolean isLeftWallTile(byte tileId) {
        // Used for the cell left of a target, where a block or tile 3 counts as a wall;
        // isRightWallTile does the same with tile 2 for the cell to the right.
        return tileId == 1 || tileId == 3;
    }
    
    
    /**
     * Only the block gives support from below.
     */
    protected boolean isSolidTile(byte tileId) {
        return tileId == 1;
    }
    
    
    protected boolean isRightWallTile(byte tileId) {
        return tileId == 1 || tileId == 2;
    }

    
    /**
     * Neighbour tests go through tileAt, so cells off the board count as blocks: column 0 always
     * has a wall on its left and row 7 always has a floor.
     */
    protected boolean hasWallLeft(int col, int row) {
        return isLeftWallTile(tileAt(col - 1, row));
    }
    
    
    protected boolean hasSolidBelow(int col, int row) {
        return isSolidTile(tileAt(col, row + 1));
        
    }
    
    
    protected boolean hasWallRight(int col, int row) {
        return isRightWallTile(tileAt(col + 1, row));
    } 
    
    
    /**
     * Needs an empty cell and, by tile id: a block accepts any support, tile 2 a left wall or
     * floor, tile 3 a right wall or floor, tiles 4 and 5 only a floor. selectedSkill is the tile
     * id here.
     */
    protected boolean canPlaceAt(int col, int row) {
        if (tileMap[col][row] == 0) {
            switch (selectedSkill) {
				case 1: {
                    return hasWallRight(col, row) || hasSolidBelow(col, row) || hasWallLeft(col, row);
                }
				case 2: {
                    return hasWallLeft(col, row) || hasSolidBelow(col, row);
                }
				case 3: {
                    return hasWallRight(col, row) || hasSolidBelow(col, row);
                }
				case 4:
				case 5: {
                    return hasSolidBelow(col, row);
                }
            }
        }
        return false;
    }
    

    protected boolean canPlaceAtCursor() {
        return canPlaceAt(cursorColumn, cursorRow);
    }

    
    /**
     * Off the board every cell reads as block (1), except above the top row within the board's
     * width, which reads as empty. So lemmings can fly above the top row, and the sides and floor
     * act as walls.
     */
    protected byte tileAt(int col, int row) {
        if (row < 0) // above the board is open inside its width
            return (col < 0 || col >= levelParams[1]) ? (byte) 1 : (byte) 0;
        
        return (col < 0 || col >= levelParams[1] || row >= 8) ? 1 : tileMap[col][row];
    }
    

    /**
     * Returns the shared sprite for that tile id, placed on the cell; the next call moves it
     * again. tileSprites[0] is null, so callers use this only for non-empty cells.
     */
    protected Sprite tileSpriteAt(int col, int row) {
        Sprite sprite = tileSprites[tileAt(col, row)];
        sprite.x = col * 16;
        sprite.y = row * 17;
        return sprite;
    }
    
    
    /**
     * Works in whole columns, taking the current one as cameraX / 16; an offset of 2 scrolls 32
     * pixels.
     */
    protected void scrollColumnsBy(int offset) {
        setScrollColumn(Sprite.cameraX / 16 + offset);
    }

    
    /**
     * Works in whole rows, taking the current one as cameraY / 17.
     */
    protected void scrollRowsBy(int offset) {
        setScrollRow(Sprite.cameraY / 17 + offset);
    }
    

    /**
     * Keeps the first shown column in 0 to width - 8, so 8 columns of 16 pixels fill the view. For
     * 12 columns, col 5 becomes 4 and cameraX 64.
     */
    protected void setScrollColumn(int col){
        if (levelParams[1] <= 8) //  show only centered
            return;

        if (col < 0)
            col = 0;
        else if (col + 8 >= levelParams[1])
            col = levelParams[1] - 8;
        
        // update viewport
        Sprite.cameraX = col * 16;
    }
    
    
    /**
     * Rows 0 to 2: the view shows 6 of the 8 rows of 17 pixels.
     */
    protected void setScrollRow(int row){
        if (row < 0)
            row = 0;
        else if (row > 2)
            row = 2;
        
        // update viewport
        Sprite.cameraY = row * 17;
    }

    
    // scroll the level as little for the cursor to be in plain sight
    protected void clampScrollToCursor() {
        // test if outside of viewport
        int targetX = cursorColumn * 16;

        // Scrolls only when the cursor leaves the view: past the left edge it becomes the first
        // column, past the right edge the eighth (cursorColumn - 7).
        if (Sprite.cameraX > targetX)
            setScrollColumn(cursorColumn);
        else if (Sprite.cameraX + 128 <= targetX)
            setScrollColumn(cursorColumn - 7);

        int targetY = cursorRow * 17;

        // The view is 102 pixels, or 6 rows, tall, so a cursor below it becomes the sixth row.
        if (Sprite.cameraY > targetY)
            setScrollRow(cursorRow);
        else if (Sprite.cameraY + 102 <= targetY)
            setScrollRow(cursorRow - 5);
    }
    
    
    /**
     * Hiding the lemming makes the update loop skip it from now on.
     */
    protected void onLemmingSaved(Sprite sprite) {
        sprite.visible = false;
        ++savedCount;
    }
    
    
    /**
     * flags[0] == 1 marks a dying lemming, and the guard keeps it from being counted twice. It
     * is flung upward with its horizontal sign kept and made visible, so lemmings not yet released
     * also fly off.
     */
    protected void onLemmingDied(Sprite sprite) {
        if (sprite.flags[0] != 1) {
            sprite.sequence = 0;
            sprite.frame = 2;
            sprite.speedX = (nextRandom() % 2000) * (sprite.speedX >= 0 ? 1 : -1);
            sprite.speedY = -2000 - (nextRandom() % 2000);
            
            // start death animation
            sprite.flags[0] = 1; // dead

            sprite.visible = true;
            ++deadCount;
        }
    }
    
    
    /**
     * Picks sequence 4 (left), 3 (right) or 0 and restarts at frame 0. updateGame plays 3 and 4 up
     * to frame 3, then switches to walking sequences 1 and 2.
     */
    protected void setWalkAnim(Sprite sprite) {
        if (sprite.speedX < 0)
            sprite.sequence = 4;
        else if (sprite.speedX > 0)
            sprite.sequence = 3;
        else
            sprite.sequence = 0;
        sprite.frame = 0;
    }
    
    
    /**
     * Picks walking sequence 2 or 1 by direction, or 0 when still, and zeroes vertical speed; the
     * frame is left as it was.
     */
    protected void setLandAnim(Sprite sprite) {
        if (sprite.speedX < 0)
            sprite.sequence = 2;
        else if (sprite.speedX > 0)
            sprite.sequence = 1;
        else
            sprite.sequence = 0;
        sprite.speedY = 0;
    }
    
    
    /**
     * Clears paused so the death animations play.
     */
    protected void destroyAllLemmings() {
        // enable updating
        paused = false;

        // start death animation for all lemmings
        for (int i = 0; i < levelParams[2]; ++i)
            onLemmingDied(lemmingSprites[i]);
        // The release is over, so it does not reset the speeds of those that were still inside.
        releasedCount = levelParams[2];
    }
    
    
    /**
     * Phase 1 opens the pause menu: sound 0, lamp frame 18, and the panel reset so it slides up.
     */
    protected void setPhase(int newPhase) {
        phase = newPhase;

        switch (phase) {
            case 0:
                uiSprites[4].frame = 0;
                break;
            case 1:
                playSoundOnce(0);
                uiSprites[4].frame = 18;
                resetMenuAnim();
                break;
        }
    }
    

    /**
     * Leaving sub-screen 1 adds one to selectedSkill and entering it subtracts one, converting
     * between tile id and 0-based slot. Both bar images are unloaded first, so only the one needed
     * stays loaded.
     */
    protected void setSubScreen(int newState) {
        switch (subScreen) {
            case 1:
                ++selectedSkill;
                break;
        }
        
        unloadImage("cp1");
        unloadImage("cp2");
        screenImages[2] = null;
        subScreen = newState;
        
        switch (subScreen) {
            case 0:
                screenImages[2] = getImage("cp1");
                break;
            case 1: {
                screenImages[2] = getImage("cp2");
                --selectedSkill;
                
                // When the entered slot is judged unusable, the search walks forward to the next
                // slot with uses left that the level allows, stopping at 5 (destroy-all) or back
                // at the start, so it always ends.
                if (selectedSkill < 5 && (skillCounts[selectedSkill] <= 0) || levelParams[8 + selectedSkill] <= 0) {
                    byte nextSkill = selectedSkill;
                    
                    while (true) {
                        nextSkill = cycleIncrementByte(nextSkill, (byte)0, (byte)5); // range -> 0 |< 5 |< 0
                        if (nextSkill == 5 || nextSkill == selectedSkill || (levelParams[8 + nextSkill] > 0 && skillCounts[nextSkill] > 0))
                            break;
                    }
                    selectedSkill = nextSkill;
                }
                break;
            }
            // The placement cursor starts three columns and three rows into the current view.
            case 2:
                screenImages[2] = getImage("cp1");
                
                // start the cursor near the middle of the view
                cursorColumn = Sprite.cameraX / 16 + 3;
                cursorRow = Sprite.cameraY / 17 + 3;
                break;
        }
    }

    
    /**
     * Returns 1 when the sprite is in the far half of its 16 pixel cell, judged toward its motion.
     * Moving right or standing, x 40 (8 into the cell) gives 1; moving left it gives 0, as 16 - 8
     * is not below 8. Negative x uses 16 + x % 16 because Java's remainder keeps the sign.
     */
    protected int horizontalFacing(Sprite sprite) {
		int result;

		if (sprite.x >= 0) {
            if (sprite.speedX > 0)
                result = sprite.x % 16 >= 8 ? 1 : 0;
            else if (sprite.speedX == 0)
                result = sprite.x % 16 >= 8 ? 1 : 0;
            else
                result = (16 - (sprite.x % 16) < 8) ? 1 : 0;
        } else {
            if (sprite.speedX > 0)
                result = (16 + (sprite.x % 16)) >= 8 ? 1 : 0;
            else if (sprite.speedX == 0)
                result = (16 + (sprite.x % 16)) >= 8 ? 1 : 0;
            else
                result = (-sprite.x % 16) < 8 ? 1 : 0;
        }
        
        return result == 0 ? 0 : 1;
    }
    
    
    /**
     * The same test on y with 17 pixel cells: y 25 (8 into a cell) gives 1 when falling or still
     * and 0 when rising.
     */
    protected int verticalFacing(Sprite sprite) {
		int result;

        if (sprite.y >= 0) {
            if (sprite.speedY > 0)
                result = sprite.y % 17 >= 8 ? 1 : 0;
            else if (sprite.speedY == 0)
                result = sprite.y % 17 >= 8 ? 1 : 0;
            else
                result = (17 - (sprite.y % 17) < 8) ? 1 : 0;
        } else {
            if (sprite.speedY > 0)
                result = (17 + (sprite.y % 17)) >= 8 ? 1 : 0;
            else if (sprite.speedY == 0)
                result = (17 + (sprite.y % 17)) >= 8 ? 1 : 0;
            else
                result = (-sprite.y % 17) < 8 ? 1 : 0;
        }

        return result == 0 ? 0 : 1;
    }
    
    
    /**
     * Subtracting 16 first makes small negative x land in column -1: x -4 gives -20 / 16 = -1,
     * where plain division would give 0.
     */
    protected int tileColumnOf(Sprite sprite) {
        return (sprite.x - (sprite.x < 0 ? 16 : 0)) / 16;
    }
    

    protected int tileRowOf(Sprite sprite) {
        return (sprite.y - (sprite.y < 0 ? 17 : 0)) / 17;
    }

    
    /**
     * Returns 0 when x and y are both on cell edges, 1 when only x is, 2 when only y is, and 3
     * when neither is; it indexes the next-tile tables.
     */
    protected int cellQuadrant(Sprite sprite) {
        if (sprite.x % 16 == 0) {
            if (sprite.y % 17 == 0)
                return 0;
            else
                return 1;
        }
        else if (sprite.y % 17 == 0)
            return 2;
        else
            return 3;
    }

    
    // 0: moving left, 1: moving right or standing
    protected int horizontalDirection(Sprite sprite) {
        if (sprite.speedX < 0)
			return 0;
        else
			return 1;
    }
    
    
    // 0: moving up, 1: moving down or standing
    protected int verticalDirection(Sprite sprite) {
        if (sprite.speedY < 0)
			return 0;
        else
			return 1;
    }


    /**
     * Cell ahead horizontally: its own column when in mid-cell moving left, the neighbour column
     * otherwise. The row adds verticalFacing only when y lies between rows.
     */
    protected int nextColumn(Sprite sprite) {
        return tileColumnOf(sprite) + nextTileOffsetX[cellQuadrant(sprite)][horizontalDirection(sprite)];
    }
    
    
    protected int nextRow(Sprite sprite) {
        return tileRowOf(sprite) + (nextTileAddsRowFacing[cellQuadrant(sprite)][horizontalDirection(sprite)] ? verticalFacing(sprite) : 0);
    }
    
    
    /**
     * Cell ahead vertically, with the axes swapped: the column adds horizontalFacing only when x
     * lies between columns, and the row is the next one down, or the one above when y is aligned
     * and the lemming is rising.
     */
    protected int nextColumnVertical(Sprite sprite) {
        return tileColumnOf(sprite) + (nextTileAddsColumnFacing[cellQuadrant(sprite)][verticalDirection(sprite)] ? horizontalFacing(sprite) : 0);
    }
    
    
    protected int nextRowVertical(Sprite sprite) {
        return tileRowOf(sprite) + nextTileOffsetY[cellQuadrant(sprite)][verticalDirection(sprite)];
    }
    

    /**
     * flags[1] is the launched flag. Returns true when a catapult, exit or trap took the
     * lemming, and the caller then skips this frame's vertical move.
     */
    protected boolean handleTileCollision(Sprite sprite, int col, int row) {
        // On a block, a walker reverses at speed 4000 with its fraction zeroed. A launched lemming
        // loses horizontal speed, keeps at most 2000 upward speed and becomes a walker again.
        switch (tileAt(col, row)) {
            case 1: {
                if (sprite.overlaps(tileSpriteAt(col, row))) {
                    if (sprite.flags[1] == 0) {
						// turn around
                        sprite.speedX = sprite.speedX >= 0 ? -4000 : 4000;
                        sprite.fractionX = 0;
                    } else {
                        // stop horizontal movement
                        sprite.speedX = 0;
                        
                        // limit upward speed
                        if (sprite.speedY < -2000) {
                            sprite.speedY = -2000;
                        }
						// no longer launched
                        sprite.flags[1] = 0;
                    }
                }
                break;
            }
			case 2:
			case 3:
			case 4:
			case 5: 
            {
                // Catapults snap the lemming onto their cell, so every launch starts from the same
                // point. Speeds then depend on the tile: 2 up and right, 3 up and left, 4 and 5
                // upward keeping the current sign of speedX.
                if (sprite.collidesWith(tileSpriteAt(col, row))) {
                    // launched
                    sprite.flags[1] = 1;
                    
                    // snap to tile
                    sprite.x = col * 16;
                    sprite.y = row * 17;

                    switch (tileAt(col, row)) {
                        case 2: {
                            sprite.speedX = launchSpeedsX[2];
                            sprite.speedY = -launchSpeedsY[2];
                            
                            // update animation
                            setWalkAnim(sprite);
                            return true;
                        }
                        case 3: {
                            sprite.speedX = -launchSpeedsX[2];
                            sprite.speedY = -launchSpeedsY[2];

                            // update animation
                            setWalkAnim(sprite);
                            return true;
                        }
                        case 4: {
                            sprite.speedX = sprite.speedX >= 0 ? launchSpeedsX[1] : -launchSpeedsX[1];
                            sprite.speedY = -launchSpeedsY[1];

                            // update animation
                            setWalkAnim(sprite);
                            return true;
                        }
                        case 5: {
                            sprite.speedX = sprite.speedX >= 0 ? launchSpeedsX[0] : -launchSpeedsX[0];
                            sprite.speedY = -launchSpeedsY[0];

                            // update animation
                            setWalkAnim(sprite);
                            return true;
                        }
                    }
                }
                break;
            }
            // The exit also sets the launched flag and hides the lemming, which ends its updates.
            case 7: {
                if (sprite.collidesWith(tileSpriteAt(col, row))) {
                    sprite.flags[1] = 1;
                    onLemmingSaved(sprite);
                    return true;
                }
                break;
            }
            // onLemmingDied ignores a lemming that is already dying.
            case 8: {
                if (sprite.collidesWith(tileSpriteAt(col, row))) {
                    onLemmingDied(sprite);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    
    // ===== UPDATE =====

    protected void updateGame() {
        // update commands (handling game)
        switch (phase) {
            // Normal play runs input, then the end checks, the lemming simulation, tool icons,
            // lamp and timer.
            case 0: { 
                if (hasInput()) {
                    switch (subScreen) {
                        // Left or right scroll two columns and can combine with a vertical key in
                        // the same input; fire opens the tool bar, soft-left the pause menu, and
                        // soft-right toggles pause.
                        case 0: {
                            // scroll the view
                            if (isLeft())
                                scrollColumnsBy(-2);
                            else if (isRight())
                                scrollColumnsBy(2);
                            
                            if (isUp())
                                scrollRowsBy(-1);
                            else if (isDown())
                                scrollRowsBy(1);
                            else if (isFire())
                                setSubScreen(1);
                            else if (isSoftLeft())
                                setPhase(1);
                            else if (isSoftRight())
                                paused = !paused;
                            
                            hold();
                            break;
                        }
                        case 1: {
                            // select skill
                            if (isSoftLeft())
                                setPhase(1);
                            else if (isSoftRight())
                                setSubScreen(0);
                            else if (isFire()) {
                                // Slot 5 kills all lemmings at once; any other slot goes on to
                                // placement.
                                if (selectedSkill == 5) {
                                    destroyAllLemmings();
                                    setSubScreen(0);
                                } else
                                    setSubScreen(2);
                            } else if(isPrevious()) {
                                // Select skill to the left that is present
                                byte nextSkill = selectedSkill;
                                
                                // Moves to the previous usable slot, wrapping from 0 to 5;
                                // stopping at 5 or at the starting slot keeps the loop finite.
                                while (true) {
                                    nextSkill = cycleDecrementByte(nextSkill, (byte)0, (byte)5); // range -> 0 |< 5 |< 0
                                    if (nextSkill == 5 || nextSkill == selectedSkill || (levelParams[8 + nextSkill] > 0 && skillCounts[nextSkill] > 0))
                                        break;
                                }
                                selectedSkill = nextSkill;
                            } else if(isNext()) {
                                // Select skill to the right that is present
                                byte nextSkill = selectedSkill;

                                while (true) {
                                    nextSkill = cycleIncrementByte(nextSkill, (byte)0, (byte)5); // range -> 0 |< 5 |< 0
                                    if (nextSkill == 5 || nextSkill == selectedSkill || (levelParams[8 + nextSkill] > 0 && skillCounts[nextSkill] > 0))
                                        break;
                                }
                                selectedSkill = nextSkill;
                            }

                            hold();
                            break;
                        }
                        case 2: {
                            // place a tile
                            if (isLeft()) {
                                cursorColumn = decrementClamped(cursorColumn, 0);
                                clampScrollToCursor();
                            } else if (isRight()) {
                                cursorColumn = incrementClamped(cursorColumn, levelParams[1] - 1);
                                clampScrollToCursor();
                            } else if (isUp()) {
                                cursorRow = decrementClamped(cursorRow, 0);
                                clampScrollToCursor();
                            } else if (isDown()) {
                                cursorRow = incrementClamped(cursorRow, 7);
                                clampScrollToCursor();
                            } else if (isSoftLeft())
                                setPhase(1);
                            else if (isSoftRight())
                                setSubScreen(0);
                            else if (isFire() && canPlaceAtCursor()) {
                                // The count slot is selectedSkill - 1 because outside the bar
                                // selectedSkill is the tile id; placing tile 3 uses
                                // skillCounts[2].
                                skillCounts[selectedSkill - 1] = decrementClamped(skillCounts[selectedSkill - 1], 0);
                                tileMap[cursorColumn][cursorRow] = selectedSkill;
                                setSubScreen(0);
                            }
                            hold();
                            break;
                        }
                    }
                }
                
                // time is up
                if (levelParams[13] * 1000 - elapsedTime <= 0) {
                    if (savedCount >= levelParams[3])
                        finishLevel(true); // success
                    else
                        finishLevel(false); // failed
                    return;
                }
                
                // min. amount of lemmings can't be reached because there are less alive
                if (levelParams[2] - deadCount < levelParams[3]) {
                    // Once too many have died to reach the target, the level fails as soon as any
                    // dying lemming rises above y -17, one row above the board.
                    for (int i = 0; i < levelParams[2]; ++i) {
                        // dying lemming has left the top of the screen
                        if (lemmingSprites[i].flags[0] == 1) {
                            if (lemmingSprites[i].y < -17) {
                                finishLevel(false);
                                return;
                            }
                        }
                    }
                }
                
                // enough lemmings saved
                if (savedCount >= levelParams[3]) {
                    // all lemmings saved
                    if (savedCount >= levelParams[2]) {
                        // All lemmings saved ends the level at once.
                        finishLevel(true);
                        return;
                    }
                    // Target reached but not everyone saved: the first such frame stores the time,
                    // and the level ends as won once five more seconds have passed.
                    if (lastTimeMark == 0)
                        lastTimeMark = elapsedTime;
                    else if (lastTimeMark + 5000L < elapsedTime) { // 5 seconds
                        finishLevel(true);
                        return;
                    }
                }
                
                // update gameplay events
                if (!paused) {
                    // release lemmings from entrance
                    if (releasedCount < levelParams[2]) {
                        // One lemming every 7 frames, in index order.
                        if (super.frameCount % 7 == 0) {
                            // levelParams[6] and [7] scale the walking speed 4000 and a vertical
                            // speed of 4000 plus nextRandom() % 1000.
                            lemmingSprites[releasedCount].speedX = levelParams[6] * 4000;
                            lemmingSprites[releasedCount].speedY = levelParams[7] * (4000 + (nextRandom() % 1000));
                            lemmingSprites[releasedCount].visible = true;
                            ++releasedCount;
                        }
                    }
                    
                    for (int i = 0; i < levelParams[2]; ++i) {
                        // lemming active?
                        Sprite sprite = lemmingSprites[i];
                        
                        if (!sprite.visible)
                            continue;

                        // dying lemmings just follow their fall
                        if (sprite.flags[0] == 1) {
                            // Dying lemmings skip collision; only sprite.update() moves them.
                            sprite.update();
                        } else {
                            // update movement
                            sprite.moveX(sprite.speedX);
                            // Steps per lemming: horizontal move, two horizontal collision passes,
                            // vertical move and snap, landing checks, then gravity (826 per frame
                            // up to 14000 unless a block is next below) and the walking rules. The
                            // next cell is recomputed after snapping, because a snap changes the
                            // alignment class.
                            boolean handled = false;
                            int nextCol = nextColumn(sprite);
                            int nextRow = nextRow(sprite);
                            
                            // horizontal collision - single cell
                            switch (horizontalDirection(sprite)) {
                                case 0:
                                    // Moving left into a block or tile 3 snaps to that cell's
                                    // right edge: for x 37, -37 % 16 is -5, so x becomes 37 - 5 +
                                    // 16 = 48. Negative x is set to 0.
                                    switch (tileAt(nextCol, nextRow)) {
                                        case 1:
                                        case 3:
                                            // align at right side of tile
                                            if (sprite.x < 0)
                                                sprite.x = 0;
                                            else if (sprite.x % 16 != 0)
                                                sprite.x += (-sprite.x % 16) + 16;
                                            break;
                                    }
                                    break;
                                case 1:
                                    // Moving right into a block or tile 2 snaps back to the cell
                                    // edge, so x 37 becomes 32.
                                    switch (tileAt(nextCol, nextRow)) {
                                        case 1:
                                        case 2:
                                            // align at left side of tile
                                            sprite.x -= sprite.x % 16;
                                            break;
                                    }
                                    break;
                            }
                            
                            // horizontal collision 
                            nextCol = nextColumn(sprite);
                            nextRow = nextRow(sprite);

                            switch (horizontalDirection(sprite)) {
                                case 0: {
                                    switch (tileAt(nextCol, nextRow)) {
                                        // Seen from the right, tile 3 turns the lemming to the
                                        // right and clears launched; seen from the left, tile 2
                                        // does the mirror. Other tiles go to handleTileCollision,
                                        // and a true result skips the vertical move.
                                        case 3: {
                                            if (sprite.overlaps(tileSpriteAt(nextCol, nextRow))) {
                                                sprite.flags[1] = 0;
                                                sprite.speedX = 4000;
                                                sprite.fractionX = 0;
                                            }
                                            break;
                                        }
                                        default:
                                            handled = handleTileCollision(sprite, nextCol, nextRow);
                                            break;
                                    }
                                    break;
                                }
                                case 1: {
                                    switch (tileAt(nextCol, nextRow)) {
                                        case 2: {
                                            if (sprite.overlaps(tileSpriteAt(nextCol, nextRow))) {
                                                sprite.flags[1] = 0;
                                                sprite.speedX = -4000;
                                                sprite.fractionX = 0;
                                            }
                                            break;
                                        }
                                        default:
                                            handled = handleTileCollision(sprite, nextCol, nextRow);
                                            break;
                                    }
                                    break;
                                }
                            }

                            // vertical collision 
                            if (!handled) {
                                // Vertical move, then a snap against a block in the next vertical
                                // cell.
                                sprite.moveY(sprite.speedY);
             
                                // vertical collision - single cell
                                if (tileAt(nextColumnVertical(sprite), nextRowVertical(sprite)) == 1) {
                                    switch (verticalDirection(sprite)) {
                                        // Rising into a block rounds y up to the next multiple of
                                        // 17, so 40 becomes 51; negative y is set to 0.
                                        case 0:
                                            // align at bottom side of tile
                                            if (sprite.y < 0)
                                                sprite.y = 0;
                                            else if (sprite.y % 17 != 0)
                                                sprite.y += (-sprite.y % 17) + 17;
                                            break;
                                        // Falling onto a block rounds y down, so 40 becomes 34;
                                        // negative y is left as it is.
                                        case 1:
                                            if (sprite.y < 0) {
                                                System.out.println("_lem.y was " + sprite.y);
                                                System.out.println("_lem.y now " + sprite.y);
                                            }
                                            else {
                                                // align at top side of tile
                                                sprite.y -= sprite.y % 17;
                                            }
                                            break;
                                    }
                                }
                            }
                             
                            // collision - vertical
                            byte tileId = tileAt(tileColumnOf(sprite), tileRowOf(sprite));
                            
                            // Exactly on a cell holding anything but empty or entrance, the
                            // lemming collides with that tile itself, as after a catapult snap.
                            // Otherwise the next vertical cell is tested.
                            if (cellQuadrant(sprite) == 0 && tileId != 6 && tileId != 0)
                                handleTileCollision(sprite, tileColumnOf(sprite), tileRowOf(sprite));
                            else {
                                nextCol = nextColumnVertical(sprite);
                                nextRow = nextRowVertical(sprite);
                                
                                switch (verticalDirection(sprite)) {
                                    case 0:
                                        switch (tileAt(nextCol, nextRow)) {
                                            case 0:
                                            case 6:
                                                break;
                                            // Rising into a trap kills on contact; rising into any
                                            // other non-empty tile reverses vertical speed.
                                            case 8:
                                                if (sprite.collidesWith(tileSpriteAt(nextCol, nextRow)))
                                                    onLemmingDied(sprite);
                                                break;
                                            default:
                                                // bounce off the ceiling
                                                sprite.speedY *= -1;
                                                break;
                                        }
                                        break;
                                        
                                    case 1:
                                        // Landing on a block: a launched lemming resumes walking
                                        // right, or left when flags[2] is negative; launched is
                                        // cleared and vertical speed zeroed. Any other lower cell
                                        // goes to handleTileCollision.
                                        if (tileAt(nextCol, nextRow) == 1) {
                                            if (sprite.flags[1] != 0) {
                                                if (sprite.flags[2] >= 0) {
                                                    // start moving right
                                                    sprite.speedX = 4000;
                                                    sprite.fractionX = 0;
                                                    sprite.flags[2] = 1;
                                                } else {
                                                    // start moving left
                                                    sprite.speedX = -4000;
                                                    sprite.flags[2] = -1;
                                                }
                                            }
                                            
                                            // no longer launched
                                            sprite.flags[1] = 0;
                                            sprite.speedY = 0;
                                            
                                            // update animation
                                            if (sprite.speedY > -1000)
                                                setLandAnim(sprite);
                                            else
                                                setWalkAnim(sprite);
                                        }
                                        else
                                            handleTileCollision(sprite, nextCol, nextRow);
                                        break;
                                }
                            }

                            // gravity
                            if (tileAt(nextColumnVertical(sprite), nextRowVertical(sprite)) != 1) {
                                // accelerate by gravity equivalent
                                sprite.speedY += 826;
                                
                                // limit falling speed
                                if (sprite.speedY > 14000)
                                    sprite.speedY = 14000;
                            }

                            // remember walking direction
                            if (sprite.speedX == 0)
                                sprite.flags[2] = 0;
                            else if (sprite.speedX > 0)
                                sprite.flags[2] = 1;
                            else if (sprite.speedX < 0)
                                sprite.flags[2] = -1;

                            // Walking lemmings stop moving sideways while falling faster than
                            // 1400. Once slower and standing, they resume in the flags[2]
                            // direction, rightward when it is 0.
                            if (sprite.flags[1] == 0) {
                                if (sprite.speedY > 1400 && sprite.speedX != 0) {
                                    // falling too fast, stop walking
                                    sprite.speedX = 0;
                                }
                            } else if (sprite.speedY > 1400) {
                            }
                            
                            if (sprite.speedY <= 1400 && sprite.speedX == 0) {
                                // resume walking in the remembered direction
                                if (sprite.flags[2] == 0) {
                                    sprite.speedX = 4000;
                                    sprite.fractionX = 0;
                                    sprite.flags[2] = 1;
                                } else {
                                    sprite.speedX = 4000 * sprite.flags[2];
                                }
                            }
                        }

                        // choose animation frames
                        if (sprite.flags[0] == 1) {
                            // Dying: sequence 0, with the frame flickering between 2 and 3 at
                            // random.
                            sprite.sequence = 0;
                            if (nextRandom() % 2 == 0)
                                sprite.frame = cycleIncrement(sprite.frame, 2, 3);
                        } else if (sprite.speedX < 0) {
                            // Moving left: outside sequences 3 and 4 it cycles frames 0 to 2 of
                            // sequence 2; inside them it plays sequence 4 up to frame 3, then
                            // drops to walking. The right branch mirrors this with 3 and 1.
                            if (sprite.sequence != 3 && sprite.sequence != 4) {
                                sprite.sequence = 2;
                                sprite.frame = cycleIncrement(sprite.frame, 0, 2);
                            } else {
                                sprite.sequence = 4;
                                if (sprite.frame >= 3) {
                                    sprite.sequence = 2;
                                    sprite.frame = 0;
                                } else {
                                    sprite.frame = incrementClamped(sprite.frame, 3);
                                }
                            }
                        } else if (sprite.speedX > 0) {
                            if (sprite.sequence != 3 && sprite.sequence != 4) {
                                sprite.sequence = 1;
                                sprite.frame = cycleIncrement(sprite.frame, 0, 2);
                            } else {
                                sprite.sequence = 3;
                                if (sprite.frame >= 3) {
                                    sprite.sequence = 1;
                                    sprite.frame = 0;
                                } else {
                                    sprite.frame = incrementClamped(sprite.frame, 3);
                                }
                            }
                        } else {
                            // Standing: alternates frames 0 and 1.
                            sprite.sequence = 0;
                            sprite.frame = cycleIncrement(sprite.frame, 0, 1);
                        }
                    }
                }
                    
                // update tools
                if (subScreen == 1) {
                    // skillIconFrames holds the icon frame, 0..4. It rises one step per frame
                    // for the selected slot and falls for the others. The direct comparison works
                    // because selectedSkill is 0-based while the bar is open.
                    for (int iSkill = 0; iSkill < 5; ++iSkill) {
                        // Only tools the level allows, with nonzero levelParams[8 + i], are
                        // animated or drawn.
                        if (levelParams[8 + iSkill] != 0) {
                            if (iSkill == selectedSkill)
                                skillIconFrames[iSkill] = incrementClamped(skillIconFrames[iSkill], 4);
                            else
                                skillIconFrames[iSkill] = decrementClamped(skillIconFrames[iSkill], 0);
                        }
                    }
                    // destroy-all icon
                    if (selectedSkill == 5)
                        skillIconFrames[5] = incrementClamped(skillIconFrames[5], 4);
                    else
                        skillIconFrames[5] = decrementClamped(skillIconFrames[5], 0);
                }
                
                // time-based VFX updates
                int headlampDelay = 2;
                // The lamp frame advances every second frame, or every frame while paused; the
                // clock below adds twice frameDelay while paused.
                if (paused)
                    headlampDelay /= 2;
                
                // change lamp frames
                if (levelParams[13] * 1000 - elapsedTime > 20000L) {
                    if (super.frameCount % headlampDelay == 0)
                        uiSprites[4].frame = cycleIncrement(uiSprites[4].frame, 0, 5);
                    // With more than 20 seconds left the lamp cycles frames 0 to 5 and keeps its
                    // light colour; after that it cycles frames 6 to 17 while colorPhase swings.
                    colorPhase = 0xF0F0;
                } else {
                    if (super.frameCount % headlampDelay == 0)
                        uiSprites[4].frame = cycleIncrement(uiSprites[4].frame, 6, 17);
                    
                    // swap direction
                    if ((colorDirection == 1 && colorPhase >= 0xF0F0) || (colorDirection == -1 && colorPhase <= 0x8080))
                        colorDirection *= -1;

                    // From 0xF0F0 it takes 7 steps of 0x1010 to reach 0x8080, where the direction
                    // flips back.
                    colorPhase += colorDirection * 0x1010;
                }
                
                // update timer
                if (paused)
                    elapsedTime += GameCanvas.frameDelay * 2;
                else
                    elapsedTime += GameCanvas.frameDelay;

                break;
            }
            // In the pause menu phase lemmings are not updated and the clock does not advance.
            case 1: {
                switch (menuPanelState) {
                    case 0:
                        // menuPanelState 0 slides the panel open, 1 takes input, and 2 slides it
                        // shut and then acts on menuSelection.
                        if (!slideMenuUp(pauseMenuItems)) {
                            menuPanelState = 1;
                            // Entry 3 shows the current sound choice, the same way as the main
                            // menu entry.
                            pauseMenuItems[3] = soundOptions[options[0] ? 1 : 0];
                        }
                        break;
                    case 1: {
                        if (hasInput()) {
                            if (isPrevious()) {
                                playSoundOnce(4);
                                menuSelection = cycleDecrement(menuSelection, 0, pauseMenuItems.length - 1);
                            } else if (isNext()) {
                                playSoundOnce(4);
                                menuSelection = cycleIncrement(menuSelection, 0, pauseMenuItems.length - 1);
                            } else if (isSoftKey()) {
                                playSoundOnce(5);
                                menuSelection = 0;
                                menuPanelState = 2;
                            } else if (isFire()) {
                                // Entry 3 toggles sound without closing; any other entry closes
                                // the panel and takes effect once it is shut.
                                if (menuSelection == 3) {
                                    options[0] = !options[0];
                                    pauseMenuItems[3] = soundOptions[options[0] ? 1 : 0];
                                    if (options[0])
                                        playSoundOnce(5);
                                    else
                                        stopSound();
                                } else {
                                    playSoundOnce(5);
                                    menuPanelState = 2;
                                }
                            }

                            hold();
                        }
                        break;
                    }
                    case 2:
                        if (!slideMenuDown()) {
                            // 0 just resumes. 1 and 2 free the level data themselves, since
                            // changeScreen frees it only when leaving the result screen. 4 kills
                            // all lemmings and resumes.
                            switch (menuSelection) {
                                case 1: // -> main menu
                                    tileMap = null; // free memory
                                    levelParams = null;
                                    changeScreen(2);
                                    return;
                                case 2: // -> quit
                                    tileMap = null; // free memory
                                    levelParams = null;
                                    requestScreen(-1);
                                    return;
                                case 4:
                                    // destroy all lemmings
                                    destroyAllLemmings();
                                    break;
                            }
                            setPhase(0);
                        }
                        break;
                }
                break;
            }
        }
        
        // update time based tiles animation
        if (super.frameCount % 5 == 0)
            entranceBlink = !entranceBlink;
        // Tile animation and all drawing run in both phases, so the game stays visible under the
        // pause panel.
        tileSprites[6].frame = entranceBlink ? 0 : 1;
        
        if (super.frameCount % 3 == 0)
            exitBlink = !exitBlink;
        tileSprites[7].frame = exitBlink ? 2 : 3;
        
        if (super.frameCount % 2 == 0)
            trapBlink = !trapBlink;
        tileSprites[8].frame = trapBlink ? 9 : 10;
        
        // draw background with parallax keyed to horizontal scroll
        super.bufferGraphics.drawImage(screenImages[0], -5 * Sprite.cameraX / 128, 0, Graphics.TOP | Graphics.LEFT);
        // Parallax: the background moves 5 pixels per 128 of scroll and is drawn twice, 128 apart;
        // cameraX 256 puts the copies at -10 and 118.
        super.bufferGraphics.drawImage(screenImages[0], 128 - (5 * Sprite.cameraX / 128), 0, Graphics.TOP | Graphics.LEFT);
        
        // draw level tiles
        for (int col = 0; col < levelParams[1]; ++col) {
            // Only non-empty cells are drawn, each through the shared tile sprite.
            for (int row = 0; row < 8; ++row) {
                if (tileMap[col][row] != 0)
                    tileSpriteAt(col, row).paintWithCamera(super.bufferGraphics);
            }
        }

        // draw living lemmings
        for (int i = 0; i < levelParams[2]; ++i) {
            // Dying lemmings are drawn in a second pass so they appear on top.
            if (lemmingSprites[i].flags[0] != 1)
                lemmingSprites[i].paintWithCamera(super.bufferGraphics);
        }

        // draw dying lemmings on top
        for (int i = 0; i < levelParams[2]; ++i) {
            if (lemmingSprites[i].flags[0] == 1)
                lemmingSprites[i].paintWithCamera(super.bufferGraphics);
        }
        
        // draw static HUD
        super.bufferGraphics.drawImage(screenImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
        // Left counter: lemmings neither dead nor saved, unreleased ones included, then saved.
        drawText(1, String.valueOf(levelParams[2] - deadCount - savedCount) + "/" + savedCount, 11, 0, 0);

        // Remaining seconds, drawn at x 127; the timer icon's right edge sits timeStr.length() *
        // charAdvance[1] + 2 pixels left of that.
        String timeStr = String.valueOf((levelParams[13] * 1000 - elapsedTime) / 1000L);
        drawText(1, timeStr, 127, 0, 1);
        super.bufferGraphics.drawImage(screenImages[4], 127 - timeStr.length() * charAdvance[1] - 1 - 1, 0, Graphics.TOP | Graphics.RIGHT);
        timeStr = null;
        
        // Tool bar: each icon is placed at x 4 + 21 * i with its count at x 21 + 21 * i, and the
        // destroy-all icon at x 109.
        if (subScreen == 1) {
            super.bufferGraphics.drawImage(screenImages[2], 0, 128, Graphics.LEFT | Graphics.BOTTOM);

            // draw enabled tool icons + numbers
            for (int iSkill = 0; iSkill < 5; ++iSkill) {
                if (levelParams[8 + iSkill] != 0) {
                    uiSprites[3].x = 4 + iSkill * 21;
                    uiSprites[3].y = 111;
                    uiSprites[3].sequence = iSkill;
                    uiSprites[3].frame = skillIconFrames[iSkill];
                    uiSprites[3].draw(super.bufferGraphics);
                    drawText(0, String.valueOf(skillCounts[iSkill]), 21 + iSkill * 21, 108, 1); // small text
                }
            }
            
            // draw the destroy-all icon
            uiSprites[3].x = 109;
            uiSprites[3].y = 111;
            uiSprites[3].sequence = 5;
            uiSprites[3].frame = skillIconFrames[5];
            uiSprites[3].draw(super.bufferGraphics);
        } else {
            if (subScreen == 2) {
                // draw blinking placement cursor
                if (super.frameCount % 2 == 0)
                    cursorBlink = !cursorBlink;

                // Cursor sequence 1 marks a cell where the selected tile may go; the frame blinks
                // between 0 and the tile id.
                uiSprites[0].sequence = canPlaceAtCursor() ? 1 : 0;
                uiSprites[0].frame = cursorBlink ? selectedSkill : 0;
                uiSprites[0].x = cursorColumn * 16;
                uiSprites[0].y = cursorRow * 17;
                uiSprites[0].paintWithCamera(super.bufferGraphics);
            }

            // draw map background (entire)
            uiSprites[1].x = boardX;
            // The minimap background image repeats every 18 pixels, width / 8 + 1 copies, and the
            // black fills below trim it to boardWidth.
            for (int i = 0; i < levelParams[1] / 8 + 1; ++i) {
                uiSprites[1].draw(super.bufferGraphics);
                uiSprites[1].x += 18;
            }
            
            // draw map board items
            if (super.frameCount % 4 == 0)
                boardExitBlink = !boardExitBlink;
            uiSprites[2].frame = boardLemmingBlink ? 6 : 7;
            
            // Each cell is a dot at boardX + 2 * column and 107 + 2 * row; empty cells are skipped
            // by continue.
            for (int col = 0; col < levelParams[1]; ++col) {
                for (int row = 0; row < 8; ++row) {
                    switch (tileMap[col][row]) {
                        case 1:
                            uiSprites[2].frame = 4;
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            uiSprites[2].frame = 5;
                            break;
                        case 6:
                            uiSprites[2].frame = 0;
                            break;
                        case 7:
                            uiSprites[2].frame = boardExitBlink ? 1 : 2;
                            break;
                        case 8:
                            uiSprites[2].frame = 3;
                            break;
                        default:
                            continue;
                    }
                    
                    uiSprites[2].x = boardX + col * 2;
                    uiSprites[2].y = 107 + row * 2;
                    uiSprites[2].draw(super.bufferGraphics);
                }
            }
            
            // draw map board lemmings
            if (super.frameCount % 3 == 0)
                boardLemmingBlink = !boardLemmingBlink;
            uiSprites[2].frame = boardLemmingBlink ? 6 : 7;

            for (int i = 0; i < levelParams[2]; ++i) {
                // lemming is visible/active
                if (lemmingSprites[i].visible && lemmingSprites[i].flags[0] != 1) {
                    // Lemming positions map onto the minimap at 2 pixels per 16 or 17 pixel cell.
                    uiSprites[2].x = boardX + (lemmingSprites[i].x * 2 / 16);
                    uiSprites[2].y = 107 + (lemmingSprites[i].y * 2 / 17);
                    uiSprites[2].draw(super.bufferGraphics);
                }
            }
            
            // erase potential margins on map screen
            super.bufferGraphics.setColor(0x000000);
            // With 12 columns, boardX is 52 and boardWidth 24, so black covers x 10 to 51 and 76
            // to 117.
            super.bufferGraphics.fillRect(10, 106, boardX - 10, 18); // erase the board on left side
            super.bufferGraphics.fillRect(boardX + boardWidth, 106, boardX - 10 + levelParams[1] % 2, 18); // erase the board on right side
            
            // On scrolling boards a 17 by 13 rectangle marks the 8 by 6 cells in view: 2 pixels
            // per cell plus a border.
            if (levelParams[1] > 8) {
                // draw camera indicator
                super.bufferGraphics.setColor(0xC0C000);
                super.bufferGraphics.drawRect(boardX + Sprite.cameraX / 16 * 2 - 1, 107 + Sprite.cameraY / 17 * 2 - 1, 17, 13); // outer line
                
                super.bufferGraphics.setColor(0xFFFF00);
                super.bufferGraphics.setStrokeStyle(Graphics.DOTTED); // set dotted stroke
                super.bufferGraphics.drawRect(boardX + Sprite.cameraX / 16 * 2 - 1, 107 + Sprite.cameraY / 17 * 2 - 1, 17, 13); // inner dotted yellow
                super.bufferGraphics.setStrokeStyle(Graphics.SOLID); // disable dotted stroke
            }
            
            // draw preview bottom
            super.bufferGraphics.drawImage(screenImages[2], 0, 128, Graphics.LEFT | Graphics.BOTTOM);
            
            // draw flashing lamp
            super.bufferGraphics.setColor(colorPhase + 0xF00000);
            // Red stays at 0xF0 while colorPhase sets green and blue, from 0xF0F0F0 down to
            // 0xF08080.
            super.bufferGraphics.fillRect(107, 106, 18, 18);
            uiSprites[4].draw(super.bufferGraphics);
        }

        // draw pause menu panel
        if (phase == 1) {
            // Pause overlay: grey lines every 5 pixels, a black shadow offset 5 right and down,
            // then the panel clipped to its current rectangle while it grows or shrinks.
            super.bufferGraphics.setColor(0xC0C0C0);
            for (int y = 0; y < 128; y += 5) // every 5th line
                super.bufferGraphics.drawLine(0, y, 127, y);

            super.bufferGraphics.setColor(0x000000);
            super.bufferGraphics.fillRect(14, panelOffset + 5, 110, 128 - 2 * panelOffset); // shadow
            
            super.bufferGraphics.setClip(9, panelOffset, 110, 128 - 2 * panelOffset);
            super.bufferGraphics.setColor(0x156DE5);
            super.bufferGraphics.fillRect(9, panelOffset, 110, 128 - 2 * panelOffset); // panel
            drawFrame(0xC0C0C0, 0, 9, panelOffset, 110, 128 - 2 * panelOffset);
            drawFrame(0xFFFFFF, 0x808080, 10, panelOffset + 1, 108, 128 - 2 * panelOffset - 2);
            
            if (menuPanelState == 1) {
                // Rows are charHeights[1] + 6 pixels tall from panelOffset + 10, the same layout
                // slideMenuUp's target assumes.
                int h = 3 + charHeights[1] + 3; // margin-top + text-height + margin-bottom
                for (int i = 0; i < pauseMenuItems.length; ++i) {
                    // The selected row gets a green bevelled box and the HUD image as its icon;
                    // shaking is on only while that row's text is drawn.
                    if(i == menuSelection) {
                        super.shaking = true;
                        drawFilledFrame(0x1ECE95, 0x127E5B, 0xEBFCF7, 13, panelOffset + 10 + i * h, 101, h); // cursor
                        super.bufferGraphics.drawImage(screenImages[3], 15, panelOffset + 10 + i * h + (h - charHeights[1]) / 2, Graphics.TOP | Graphics.LEFT); // icon
                    }
                    else {
                        super.shaking = false;
                    }
                    drawText(1, pauseMenuItems[i], 30, panelOffset + 10 + i * h + 4, 0); // item title
                    super.shaking = false;
                }
            }
        }
    }
}
