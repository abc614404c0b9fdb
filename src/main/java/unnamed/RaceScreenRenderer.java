/*
 * Draws every screen of a sailing-race game on a fixed 240×320 canvas and manages the images,
 * fonts and byte blobs those screens need. drawScreen picks a painter by screen number: menus,
 * text panels, standings or the live race scene, each reading game state through DigitWriter and
 * GameState. Assets come from packed resource blocks: loadResourceBlock fills the shared images
 * and byteBlobs arrays at slot ranges set by initTables, getImage and getBytes read those slots,
 * and releaseImages nulls ranges again. loadScreenAssets and unloadScreenAssets pair up per
 * screen, while onStateChange on screen 104 runs the race loaders one step per call in a fixed
 * order. All state is static and shared by every method.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static. The font field that drawMenuItems reads is inherited, and onStateChange
 * points it at mainFont when that font is loaded.
 */
public final class RaceScreenRenderer extends MainCanvas {

    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 320;
    private static final int HALF_W = 120;
    private static final int HALF_H = 160;
    /**
     * boardTop, boardBottom and boardHeight stay 0 until loadCoreAssets computes them, so screens
     * drawn before then lay out against a zero-height board.
     */
    private static int boardTop;
    private static int boardBottom;
    private static int boardHeight;
    /**
     * Six shared slots that are filled twice. loadHullAssets puts a RotatedSprite array in slot 0,
     * each boat's hull in slot 1 and an image in slot 2, and every boat is handed this same array.
     * loadBuoyAssets later overwrites slots 0 to 5 with buoy images and hands the same array to
     * every buoy.
     */
    private static final Object[] spriteSlots;
    private static Image splashLogo;
    private static Image splashWaves;
    private static Image labelImage;
    /**
     * Built in loadScreenAssets(106) from each boat's checkpoint sum and dropped in
     * unloadScreenAssets(106); drawStandings needs both to be non-null.
     */
    private static Stopwatch playerTotal;
    private static Stopwatch opponentTotal;
    /**
     * World origins of the two tiled background layers. drawTiledLayer projects them through the
     * tracker, so the layers scroll with the view.
     */
    private static int panelX;
    private static int panelY;
    private static Image bgImageA;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static Image bgImageB;
    /**
     * Grid spacings in world units, one per level, with SECTOR_COLORS giving each level's line
     * colour at the same index. drawGridLines also reads the entry at level + 1 as that level's
     * major spacing, so the two arrays must stay the same length.
     */
    private static final int[] SECTOR_SIZES = {1600, 1600, 8000, 40000};
    private static final int[] SECTOR_COLORS = {3381742, 172541, 11579632, 14737663};
    /**
     * Cached wind direction. updateCompassPoints runs only when the direction changes;
     * loadRaceAssets builds the points once up front, which covers a first heading of 0.
     */
    private static int lastCompassDir;
    /**
     * -1 never matches a rounded speed, so the first drawCompass call always formats compassText.
     */
    private static int lastWindSpeed = -1;
    /**
     * formatKnots writes all five characters: two digits, a space, 'k' and 't'.
     */
    private static char[] compassText = new char[5];
    /**
     * Seven x,y pairs of the compass outline in model units. updateCompassPoints rotates them into
     * compassVerts and divides by 32, so a pair such as (-480, -160) becomes an offset of (-15,
     * -5) pixels before rotation is applied.
     */
    private static final int[] compassPoints = {-480, -160, -480, 160, 0, 160, 0, 320, 480, 0, 0, -320, 0, -160};
    private static int[] compassVerts = new int[compassPoints.length];
    /**
     * One two-element scratch buffer shared by the tracker conversions in drawTiledLayer,
     * drawGridLines, drawMiniMap and loadRaceAssets. No caller may rely on its contents surviving
     * another call.
     */
    private static int[] scratchPoint = new int[2];
    /**
     * Holds x1, y1, x2, y2 so that drawRoute converts both ends of a segment with a single
     * toScreen call.
     */
    private static final int[] scratchSegment = new int[4];
    /**
     * Cached rounded boat speed. speedText is reformatted only when the value changes, and -1
     * forces the first format.
     */
    private static int lastSpeed = -1;
    private static char[] speedText = new char[5];
    private static Image helmImage;
    private static Image helmDotImage;
    private static Image nextBuoyImage;
    private static Image buoyArrowsImage;
    private static Image flagImage;
    /**
     * Badge images for boats 0 and 1, built by loadTeamBadges; drawBoatHud reads the height of
     * entry 0 to place the fault icons.
     */
    private static Image[] teamBadges = new Image[2];
    private static Image faultImage;
    private static Image[] menuIcons;
    /**
     * Format masks passed to Stopwatch.format by drawTimerBox, chosen by DigitWriter.timerFormat,
     * which must therefore be 0 or 1.
     */
    private static final int[] timerMasks = {12, 6};
    private static Image hudBarImage;
    private static Image timerImage;
    /**
     * Fill colour of the mission timer box, indexed by DigitWriter.timerState from 0 to 2.
     */
    private static final int[] timerColors = {9568008, 16750088, 16724744};
    /**
     * Indexed by Boat.lap in drawPlayerLabels, so a lap outside 0 to 2 would fail the lookup.
     */
    private static final String[] lapNames = {"-", "1", "2"};
    /**
     * Maps a team or menu index from 0 to 11 to one of the ten frames stacked in flagsImage.
     * drawScreen case 107 and loadTeamBadges both use it, so a new team needs an entry here.
     */
    static final int[] flagFrames = {4, 6, 1, 8, 3, 8, 5, 2, 7, 8, 9, 0};
    /**
     * Maps a team index to the number in its hull file name. Several teams share hull 2, while the
     * spinnaker file is named by the team index itself.
     */
    private static byte[] hullIndex = {0, 1, 2, 2, 2, 3, 2, 4, 5, 6, 2, 7};
    private static Image flagsImage;
    private static Image itemIconImage;
    /**
     * Height of one icon frame in itemIconImage; loadScreenAssets sets it to a tenth of
     * flagsImage's height.
     */
    private static int itemIconHeight;
    private static BitmapFont titleFont;
    private static BitmapFont mainFont;
    private static BitmapFont highlightFont;
    private static BitmapFont hudFont;
    private static BitmapFont whiteFont;
    private static BitmapFont orangeFont;
    private static BitmapFont smallFont;
    private static int smallFontHeight;
    private static Image headerImage;
    private static Image logoImage;
    private static Image stripImage;
    private static Image arrowImage;
    /**
     * True after loadCoreAssets. loadScreenAssets and unloadScreenAssets(105) test it before
     * reloading, and unloadCoreAssets and clearReadyFlag clear it.
     */
    private static boolean assetsReady = false;
    /**
     * Percentage reached by the latest load step. Screen 104 averages it with DigitWriter's own
     * progress figure.
     */
    private static int loadPercent;
    /**
     * Single-character buffer for the row numbers in drawStandings, which avoids allocating a
     * String per row.
     */
    private static final char[] digitBuffer = new char[1];
    /**
     * Break offsets filled by wrapText; line i of the wrapped text runs from entry i to entry i +
     * 1, so wrapped text is limited to 199 lines.
     */
    private static short[] lineBreaks = new short[ 200 ];
    /**
     * Compared by reference, not content. A new String with the same text is wrapped again, while
     * the same String object reuses lineBreaks. drawWrappedText and drawTextBox share this cache,
     * and unloadScreenAssets(20) clears it.
     */
    private static String lastText;
    /**
     * Set by drawTextBox when new text arrives: true when the wrapped text fits in the panel,
     * false when it needs scrolling. When true, the text is moved down half a line.
     */
    private static boolean scrollingText;
    private static int lineCount;
    /**
     * Start slot of each resource block in images and byteBlobs. Entry b + 1 ends block b, so
     * block 2 owns images 10 to 25.
     */
    public static byte[] imageBlockStart;
    public static byte[] byteBlockStart;
    public static Image[] images;
    public static byte[][] byteBlobs;

    /**
     * Makes the next loadScreenAssets(1, 3 or 103) or unloadScreenAssets(105) rerun loadCoreAssets
     * even if the core fields are still set.
     */
    public static void clearReadyFlag() {
        assetsReady = false;
    }

    /**
     * Screen numbers that match no case draw nothing. Menu cases expect
     * DigitWriter.getActiveMenu() to return the menu of that screen, and most cases need
     * loadCoreAssets to have run, because drawBackdrop and drawTitle read its images and fonts.
     */
    public static void drawScreen(Graphics graphics, int screen) {
        switch (screen) {
            case 107: {
                CyclicMenu menu = DigitWriter.getActiveMenu();
                drawBackdrop(graphics);
                drawTitle(graphics, menu.title);
                // The selector sits a quarter of the way down the board, and the flag band is
                // placed relative to it.
                int selectorY = boardTop + (boardHeight >> 2);
                drawSelector(graphics, menu, selectorY);
                int selected = menu.index;
                // flagsImage stacks 10 equal frames vertically. flagFrames turns the menu index (0
                // to 11) into a frame, which is shown through a clip one frame high.
                int flagW = flagsImage.getWidth();
                int flagH = flagsImage.getHeight() / 10;
                int flagFrame = flagFrames[selected];
                int frameY = flagH * flagFrame;
                // Subtraction binds tighter than the shift, so this is (240 - flagW) / 2, which
                // centres the flag.
                int cx = SCREEN_W - flagW >> 1;
                // The clip is a band one frame high, 18 pixels below the selector. The whole strip
                // is drawn frameY higher, so only the chosen frame falls inside it: with flagH 12
                // and frame 4, the strip starts 48 pixels above the band.
                int bandY = selectorY + 18;
                graphics.setClip(0, bandY, SCREEN_W, flagH);
                graphics.drawImage(flagsImage, cx, bandY - frameY, Graphics.LEFT | Graphics.TOP);
                // Index 11 shows text 39 under the flag until the cup has been won.
                if (selected == 11 && !DigitWriter.cupWon) {
                    mainFont.drawString(graphics, GameState.getText(39), HALF_W, selectorY + 65, Graphics.TOP | Graphics.HCENTER);
                }
                drawFooter(graphics, GameState.selectLabel, GameState.backLabel);
                break;
            }
            case 100:
            case 102:
            case 103:
            case 108:
            case 117: {
                CyclicMenu menu = DigitWriter.getActiveMenu();
                drawBackdrop(graphics);
                drawTitle(graphics, menu.title);
                drawMenuItems(graphics, menu);
                // Only screen 100 gets the exit label on the right softkey; the other list screens
                // in this group get back.
                drawFooter(graphics, GameState.selectLabel, (screen == 100) ? GameState.exitLabel : GameState.backLabel);
                break;
            }
            case 101: {
                CyclicMenu menu = DigitWriter.getActiveMenu();
                drawBackdrop(graphics);
                drawTitle(graphics, menu.title);
                drawSelector(graphics, menu, boardTop + boardHeight / 5);
                int selected = menu.index;
                // Any mission past lastOpenMission shows text 39 at the middle of the board.
                if (selected > DigitWriter.lastOpenMission) {
                    int y = boardTop + boardHeight / 2;
                    mainFont.drawString(graphics, GameState.getText(39), SCREEN_W / 2, y, Graphics.TOP | Graphics.HCENTER);
                }
                drawFooter(graphics, GameState.selectLabel, GameState.backLabel);
                break;
            }
            case 104: {
                if (logoImage != null) {
                    drawBackdrop(graphics);
                }
                drawTextBox(graphics, GameState.getText(69));
                // The addition happens before the shift, so this averages the two percentages:
                // loadPercent 50 with a progress of 30 gives 40.
                int progress = loadPercent + DigitWriter.getLoadProgress() >> 1;
                drawGauge(graphics, 24, 282, 192, 19, 100, progress);
                break;
            }
            case 112: {
                drawBackdrop(graphics);
                drawTitle(graphics, GameState.getText(58));
                // drawWrappedText returns the top of the centred text block, not its end.
                int endY = drawWrappedText(graphics, GameState.getText(78));
                int barH = highlightFont.lineHeight + 2;
                // Centres the highlight bar halfway between boardTop and the top of the text. For
                // example, boardTop 101, text top 151 and barH 14 give barY 101 + 25 - 7 = 119.
                int barY = boardTop + (endY - boardTop >> 1) - (barH >> 1);
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                graphics.setColor(15765789);
                graphics.fillRect(0, barY, SCREEN_W, barH);
                highlightFont.drawString(graphics, GameState.getText(77), HALF_W, barY + 1, Graphics.TOP | Graphics.HCENTER);
                drawFooter(graphics, GameState.selectLabel, null);
                break;
            }
            case 109: {
                drawBackdrop(graphics);
                drawTitle(graphics, GameState.getText(56));
                int lineH = mainFont.lineHeight;
                int y = boardTop + (boardHeight >> 1);

                mainFont.drawString(graphics, new StringBuffer().append(GameState.getText(47)).append(DigitWriter.wins).toString(), HALF_W, y, Graphics.TOP | Graphics.HCENTER);
                y += lineH + 1;
                mainFont.drawString(graphics, new StringBuffer().append(GameState.getText(40)).append(DigitWriter.losses).toString(), HALF_W, y, Graphics.TOP | Graphics.HCENTER);
                y += lineH + 1;
                if (DigitWriter.stageIndex == 0) {
                    // Stage 0 also shows how many of its 8 races are left: 3 wins and 2 losses
                    // leave 3.
                    int remaining = 8 - DigitWriter.wins - DigitWriter.losses;
                    mainFont.drawString(graphics, new StringBuffer().append(GameState.getText(46)).append(remaining).toString(), HALF_W, y, Graphics.TOP | Graphics.HCENTER);
                }
                // The team band sits one line above the quarter mark, and the opponent line is
                // drawn directly under it.
                int teamY = boardTop + (boardHeight >> 2) - lineH;
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                graphics.setColor(13847842);
                graphics.fillRect(0, teamY, SCREEN_W, lineH);
                highlightFont.drawString(graphics, DigitWriter.stageNames[DigitWriter.stageIndex], HALF_W, teamY + 1, Graphics.TOP | Graphics.HCENTER);
                y = teamY + lineH;
                // Entry 1 of boatTeams is the opponent's team; entry 0 is the player's.
                int opponent = DigitWriter.boatTeams[1];
                String vsText = new StringBuffer().append("vs ").append(DigitWriter.countryNames[opponent]).toString();
                mainFont.drawString(graphics, vsText, HALF_W, y, Graphics.TOP | Graphics.HCENTER);
                drawFooter(graphics, GameState.getText(45), GameState.backLabel);
                break;
            }
            case 111: {
                drawBackdrop(graphics);
                drawTitle(graphics, GameState.getText(63));
                String text = new StringBuffer().append(GameState.getText(76)).append(DigitWriter.stageNames[DigitWriter.stageIndex]).toString();
                drawTextBox(graphics, text);
                drawFooter(graphics, GameState.selectLabel, null);
                break;
            }
            case 110: {
                drawBackdrop(graphics);
                drawTitle(graphics, GameState.getText(64));
                drawWrappedText(graphics, GameState.getText(65));
                drawFooter(graphics, GameState.okLabel, GameState.backLabel);
                break;
            }
            case 113: {
                drawBackdrop(graphics);
                drawTitle(graphics, GameState.getText(58));
                int bodyLineH = mainFont.lineHeight;
                // A row is the small font height plus 2 pixels. contentH counts the heading, a
                // 20-pixel gap, four rows and a 12-pixel gap, and the block is centred on the
                // space between boardTop and boardBottom.
                int rowH = smallFontHeight + 1 + 1;
                int contentH = 20 + bodyLineH + 4 * rowH + 12;
                int areaH = boardBottom - boardTop;
                int startY = boardTop + (areaH - contentH >> 1);
                mainFont.drawString(graphics, GameState.getText(83), HALF_W, startY, Graphics.TOP | Graphics.HCENTER);
                int y = startY + (bodyLineH + 20);
                int i;
                // The bound is inclusive, so there is one more row than rankingOrder has entries.
                // Row 0 always shows country 11, and row i shows rankingOrder[i - 1].
                for (i = 0; i <= DigitWriter.rankingOrder.length; i++) {
                    int colorIdx;
                    if (i == 0) {
                        colorIdx = 11;
                    } else {
                        colorIdx = DigitWriter.rankingOrder[i - 1];
                    }

                    int stage = DigitWriter.stageIndex;
                    // On stage 3 the second row, and on stage 2 the third row, is replaced by the
                    // player's country.
                    if (i == 1 && stage == 3 || i == 2 && stage == 2) {
                        colorIdx = DigitWriter.playerCountry;
                    }

                    // The number is right-anchored and the name left-anchored at the same x of 30,
                    // so they meet at that column.
                    drawTextFont(graphics, new StringBuffer().append(i + 1).append(". ").toString(), 30, y + 1, Graphics.TOP | Graphics.RIGHT);
                    drawTextFont(graphics, DigitWriter.countryNames[colorIdx], 30, y + 1, Graphics.TOP | Graphics.LEFT);
                    y += rowH;
                }
                // After a 12-pixel gap, a highlighted band repeats the player's own rank and
                // country.
                y += 12;
                graphics.setClip(0, y, SCREEN_W, rowH);
                graphics.setColor(15765789);
                graphics.fillRect(0, y, SCREEN_W, rowH);
                int playerColor = DigitWriter.playerCountry;
                drawTextFont(graphics, new StringBuffer().append(DigitWriter.playerRank).append(". ").toString(), 30, y + 1, Graphics.TOP | Graphics.RIGHT);
                drawTextFont(graphics, DigitWriter.countryNames[playerColor], 30, y + 1, Graphics.TOP | Graphics.LEFT);
                drawFooter(graphics, GameState.selectLabel, null);
                break;
            }
            case 116: {
                drawBackdrop(graphics);
                drawTitle(graphics, GameState.getText(57));
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                int lineH = mainFont.lineHeight;
                // Parenthesised as (boardHeight - lineH) >> 1, which centres "VS" on the board;
                // the two team names sit a quarter board above and below it.
                int y = boardTop + (boardHeight - lineH >> 1);
                int spacing = boardHeight >> 2;
                mainFont.drawString(graphics, "VS", HALF_W, y, Graphics.TOP | Graphics.HCENTER);
                int[] matchup = DigitWriter.boatTeams;
                String topTeam = DigitWriter.countryNames[matchup[0]];
                mainFont.drawString(graphics, topTeam, HALF_W, y - spacing, Graphics.TOP | Graphics.HCENTER);
                String bottomTeam = DigitWriter.countryNames[matchup[1]];
                mainFont.drawString(graphics, bottomTeam, HALF_W, y + spacing, Graphics.TOP | Graphics.HCENTER);
                drawFooter(graphics, GameState.selectLabel, null);
                break;
            }
            case 105: {
                drawRaceScene(graphics);
                // During a race the pause menu is painted over the finished scene, so it must come
                // after drawRaceScene.
                if (DigitWriter.showMenu) {
                    drawOptionsMenu(graphics, DigitWriter.getActiveMenu());
                }
                break;
            }
            case 118: {
                CyclicMenu menu = DigitWriter.getActiveMenu();
                drawBackdrop(graphics);
                drawTitle(graphics, menu.title);
                drawSelector(graphics, menu, boardTop + boardHeight / 5);
                int selected = menu.index;
                // Draws one progress icon per active menu entry, with the selected index deciding
                // which icons use the second frame.
                drawProgressIcons(graphics, selected, menu.countActive());
                drawFooter(graphics, GameState.selectLabel, GameState.backLabel);
                // In mode 1, a selection past the current mission's limit shows text 39 four
                // fifths of the way down the board.
                if (DigitWriter.gameMode == 1 && selected > DigitWriter.missionLimits[DigitWriter.missionIndex]) {
                    int barY = boardTop + 4 * boardHeight / 5;
                    mainFont.drawString(graphics, GameState.getText(39), HALF_W, barY, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 114: {
                drawBackdrop(graphics);
                drawTitle(graphics, GameState.getText(60));
                drawTextBox(graphics, GameState.getText(75));
                drawFooter(graphics, GameState.selectLabel, null);
                break;
            }
            case 106: {
                drawStandings(graphics);
                drawFooter(graphics, GameState.selectLabel, null);
                break;
            }
            case 115: {
                CyclicMenu menu = DigitWriter.getActiveMenu();
                drawBackdrop(graphics);
                drawTitle(graphics, menu.title);
                drawMenuItems(graphics, menu);
                drawFooter(graphics, GameState.selectLabel, null);
                break;
            }
            default:
                break;

        }
    }

    /**
     * stripImage holds two equal frames side by side. Icons after startIdx show the first frame,
     * and the rest, including startIdx itself, show the second frame by shifting the image one
     * frame left inside a one-icon clip. Icons are centred as a row: 5 icons 16 wide start at x
     * 80.
     */
    private static void drawProgressIcons(Graphics graphics, int startIdx, int count) {
        int cy = boardTop + (boardHeight >> 1);
        int w = stripImage.getWidth() >> 1;
        int h = stripImage.getHeight();
        int startX = (SCREEN_W - count * w) >> 1;
        for (int i = 0; i < count; i++) {
            int srcX = (startIdx < i) ? startX : startX - w;
            graphics.setClip(startX, cy, w, h);
            graphics.drawImage(stripImage, srcX, cy, Graphics.LEFT | Graphics.TOP);
            startX += w;
        }
        // Bottom-anchored one pixel above the icon row, so the label sits directly over it.
        mainFont.drawString(graphics, GameState.getText(26), HALF_W, cy - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }


    /**
     * Shows both boats' checkpoint times in two columns centred near x 80 and x 170, then their
     * totals. Both checkpoint arrays must have at least one entry, because entry 0 sets the column
     * positions, and rows stop at the shorter array.
     */
    private static void drawStandings(Graphics graphics) {
        drawBackdrop(graphics);
        drawTitle(graphics, GameState.getText(58));

        int lineH = mainFont.lineHeight;
        int rowH = hudFont.lineHeight + 6;
        int gap = 6;
        int playerIdx = 0;
        int opponentIdx = 1;
        Boat[] players = DigitWriter.getBoats();
        Boat one = players[playerIdx];
        Boat two = players[opponentIdx];
        Stopwatch[] timesOne = one.checkpoints;
        Stopwatch[] timesTwo = two.checkpoints;
        int lapCount = timesOne.length;
        if (lapCount > timesTwo.length) {
            lapCount = timesTwo.length;
        }

        // Height of the whole block: the names with an 18-pixel gap, lapCount rows with gaps
        // between them, the total row, and 15 more pixels for the gap above the totals. The block
        // is then centred between boardTop and boardBottom.
        int contentH = lineH + 18 + gap * (lapCount - 1) + rowH * (lapCount + 1) + 9 + 6;
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        int startY = boardBottom - boardTop;
        startY = boardTop + (startY - contentH >> 1);
        int playerTeam = DigitWriter.boatTeams[playerIdx];
        int opponentTeam = DigitWriter.boatTeams[opponentIdx];
        int col1X = 80;
        int col2X = 170;
        mainFont.drawString(graphics, DigitWriter.countryNames[playerTeam], col1X, startY, Graphics.TOP | Graphics.HCENTER);
        mainFont.drawString(graphics, DigitWriter.countryNames[opponentTeam], col2X, startY, Graphics.TOP | Graphics.HCENTER);
        startY += lineH + 18;
        Stopwatch bestOne = timesOne[0];
        bestOne.format(14);
        // Both columns are aligned on the width of the first checkpoint's formatted time. Every
        // time is then left-drawn from that x, so the times line up with each other and sit
        // roughly centred on 80 and 170.
        col1X = 80 - (bestOne.measureWidth(whiteFont) >> 1);
        Stopwatch bestTwo = timesTwo[0];
        bestTwo.format(14);
        col2X = 170 - (bestTwo.measureWidth(whiteFont) >> 1);
        for (int i = 0; i < lapCount; i++) {
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            int textY = startY + 3;
            // Rows alternate between two fill colours, starting with the first colour on row 0.
            graphics.setColor((i & 1) == 0 ? 16431634 : 11646364);
            graphics.fillRect(0, startY, SCREEN_W, rowH);
            // The row label sits at half of column 1's x, and the row number, 1-based, is drawn
            // over it one pixel lower.
            graphics.drawImage(labelImage, col1X >> 1, startY, Graphics.TOP | Graphics.HCENTER);
            digitBuffer[0] = (char) ('0' + i + 1);
            hudFont.drawChars(graphics, digitBuffer, (col1X >> 1) + 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
            whiteFont.drawChars(graphics, timesOne[i].format(14), col1X, textY, Graphics.TOP | Graphics.LEFT);
            char[] stamp = timesTwo[i].format(14);
            whiteFont.drawChars(graphics, stamp, col2X, textY, Graphics.TOP | Graphics.LEFT);
            startY += rowH + gap;
        }
        // Removes the gap added after the last row, then leaves 15 pixels before the totals band.
        startY -= gap;
        startY += 15;
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(15294005);
        graphics.fillRect(0, startY, SCREEN_W, rowH);
        int totalTextY = startY + 3;
        hudFont.drawChars(graphics, playerTotal.format(14), col1X, totalTextY, Graphics.TOP | Graphics.LEFT);
        char[] totalStamp = opponentTotal.format(14);
        hudFont.drawChars(graphics, totalStamp, col2X, totalTextY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Painting order fixes the layering: sea, then boat trails and hulls, buoy bases, the leader's
     * wind shadow, markers and labels, the focus mark, boat shadows, sails, the blocking warning,
     * and finally the HUD and the mini-map. Each boat and buoy is transformed with the main
     * tracker before its first draw.
     */
    private static void drawRaceScene(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        PointTracker tracker = DigitWriter.getTracker();
        Boat[] boats = DigitWriter.getBoats();
        Buoy[] buoys = DigitWriter.getBuoys();
        int playerIdx = 0;
        Boat player = boats[playerIdx];
        Buoy focusTarget = player.currentNode;

        drawBackgroundLayers(graphics, tracker);
        int boatCount = boats.length;
        if (boats != null && boatCount > 0) {
            for (int i = 0; i < boatCount; i++) {
                Boat boat = boats[i];
                boat.transform(tracker);
                boat.drawTrail(graphics, tracker);
                boats[i].drawHull(graphics, tracker);
            }

        }
        if (buoys != null && buoys.length > 0) {
            for (int i = 0; i < buoys.length; i++) {
                Buoy buoy = buoys[i];
                // Every buoy is transformed, enabled or not, because later passes read onScreen,
                // which the transform sets.
                buoy.transform(tracker);
                if (buoy.enabled) {
                    buoy.drawBase(graphics);
                }
            }

        }
        // The wind shadow is drawn only in races with more than one boat.
        Boat leader = (boatCount > 1) ? DigitWriter.getLeader() : null;
        if (leader != null) {
            leader.drawWindShadow(graphics, tracker, SCREEN_W, SCREEN_H);
        }
        if (buoys != null && buoys.length > 0) {
            for (int i = 0; i < buoys.length; i++) {
                Buoy buoy = buoys[i];
                if (buoy.onScreen) {
                    int objType = buoy.type;
                    // Types 7 and 8 never get a marker. With a current mark, only that mark and
                    // the buoy paired with it get one. Without one, only types 0 to 3 do. In mode
                    // 1 the marker detail is hidden until mission index 3.
                    if (objType != 7 && objType != 8) {
                        boolean showMarker = (DigitWriter.gameMode != 1) || (DigitWriter.missionIndex >= 3);
                        if (focusTarget != null) {
                            boolean isFocus = buoy == focusTarget;
                            if (isFocus || buoy.partner == focusTarget) {
                                buoy.drawMarker(graphics, tracker, false, showMarker, true);
                            }
                        } else if (objType == 0 || objType == 1 || objType == 2 || objType == 3) {
                            buoy.drawMarker(graphics, tracker, false, showMarker, false);
                        }
                    }
                }
            }
        }
        if (buoys != null && buoys.length > 0) {
            for (int i = 0; i < buoys.length; i++) {
                Buoy buoy = buoys[i];
                if (buoy.onScreen) {
                    buoy.drawLabel(graphics);
                }
            }
        }

        // Mode 1 also highlights the mark being sailed to, and the clip is reset afterwards
        // because drawFocus may leave it narrowed.
        if (focusTarget != null && DigitWriter.gameMode == 1) {
            focusTarget.drawFocus(graphics);
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        }
        if (boats != null && boatCount > 0) {
            for (int i = 0; i < boatCount; i++) {
                Boat boat = boats[i];
                boat.drawShadow(graphics, tracker);
            }
        }
        if (boats != null && boatCount > 0) {
            for (int i = 0; i < boatCount; i++) {
                Boat boat = boats[i];
                boat.drawSails(graphics);
            }
        }
        // At most one warning is shown per frame: boat 0 being blocked is checked first, and boat
        // 1's warning is drawn only when boat 0 is not blocked.
        if (boatCount > 1) {
            if (boats[0].blocked) {
                boats[0].drawWarning(graphics, boats[1], true);
            } else if (boats[1].blocked) {
                boats[1].drawWarning(graphics, boats[0], false);
            }
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        }
        // The compass is always drawn, but its wind-speed label is hidden in mode 1.
        drawCompass(graphics, DigitWriter.gameMode != 1);
        drawBoatHud(graphics, boats);

        if (DigitWriter.gameMode != 1 && DigitWriter.showsOpponent() && boatCount > 1) {
            drawPlayerLabels(graphics, boats);
        }
        // Must stay last: drawMiniMap transforms every buoy again with the mini-map tracker, which
        // replaces the main-view positions that the earlier passes used.
        drawMiniMap(graphics, boats, buoys, DigitWriter.getMiniMapTracker());
    }

    private static void drawBackgroundLayers(Graphics graphics, PointTracker tracker) {
        drawTiledLayer(graphics, bgImageA, panelX, panelY, tracker);
        drawTiledLayer(graphics, bgImageB, bgOffsetX, bgOffsetY, tracker);
    }

    /**
     * Tiles the image over the whole screen so that the tile grid follows the projected origin.
     * The first tile starts at or left of x 0 and y 0, and the loops step by the image size until
     * the screen edge is passed.
     */
    private static void drawTiledLayer(Graphics graphics, Image image, int originX, int originY, PointTracker tracker) {
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        scratchPoint[0] = originX;
        scratchPoint[1] = originY;
        tracker.toScreen(scratchPoint, scratchPoint);
        // Java's % keeps the sign of the dividend, so the result can be negative; the half-screen
        // offset is taken off afterwards. For x 300 and a width of 128: 300 % 128 = 44, and 44 -
        // 120 = -76, giving tiles at -76, 52 and 180.
        int drawX = scratchPoint[0] % image.getWidth() - HALF_W;
        int drawY = scratchPoint[1] % image.getHeight() - HALF_H;
        // A positive start would leave a strip uncovered at the left edge, so the start is moved
        // back one tile.
        if (drawX > 0) {
            drawX -= image.getWidth();
        }
        if (drawY > 0) {
            drawY -= image.getHeight();
        }
        for (int x = drawX; x < SCREEN_W; x += imgW) {
            for (int y = drawY; y < SCREEN_H; y += imgH) {
                graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }


    /**
     * Draws grid lines for levels minSector to maxSector inside the rectangle at left, top. Both
     * bounds are clamped to the table, and min is pulled down to max when it exceeds it. A line
     * that falls on the next level's spacing is left to that level, so each line ends up in the
     * colour of the coarsest level that contains it. Only maxSector itself draws every one of its
     * lines.
     */
    private static void drawGridLines(Graphics graphics, PointTracker tracker, int left, int top, int minSector, int maxSector) {
        if (maxSector > SECTOR_SIZES.length - 1) {
            maxSector = SECTOR_SIZES.length - 1;
        } else if (maxSector < 0) {
            maxSector = 0;
        }

        if (minSector > maxSector) {
            minSector = maxSector;
        } else if (minSector < 0) {
            minSector = 0;

        }

        int viewW = tracker.viewWidth;
        int viewH = tracker.viewHeight;
        // The grid starts from the world point under the view's top-left pixel, snapped down to a
        // multiple of the spacing.
        scratchPoint[0] = 0;
        scratchPoint[1] = 0;
        tracker.toWorld(scratchPoint, scratchPoint);
        int startX = scratchPoint[0];
        int startY = scratchPoint[1];
        int rightEdge = left + viewW - 1;
        int bottomEdge = top + viewH - 1;

        for (int level = minSector; level <= maxSector; level++) {
            boolean drawMajor = level < maxSector;
            int lineColor = SECTOR_COLORS[level];
            int spacingPx = SECTOR_SIZES[level];
            int majorEvery = drawMajor ? SECTOR_SIZES[level + 1] : spacingPx;
            scratchPoint[0] = spacingPx;
            scratchPoint[1] = spacingPx;
            // toGrid turns one world spacing into a pixel step, which then advances both axes in
            // the loop.
            tracker.toGrid(scratchPoint, scratchPoint);
            int stepX = scratchPoint[0];
            int stepY = scratchPoint[1];
            // Snaps toward zero to a multiple of the spacing: a world x of 5000 with spacing 1600
            // gives 4800.
            int worldX = startX - (startX % spacingPx);
            int worldY = startY - (startY % spacingPx);
            scratchPoint[0] = worldX;
            scratchPoint[1] = worldY;
            tracker.toScreen(scratchPoint, scratchPoint);
            int screenX = left + scratchPoint[0];
            int screenY = top + scratchPoint[1];
            // lines closer than two pixels apart are skipped
            if (stepX < 2 && stepY < 2) {
                continue;
            }

            // Both axes advance together until both pass their far edge. The range checks stop an
            // axis that is already past its edge from drawing.
            while (screenX <= rightEdge || screenY <= bottomEdge) {
                boolean emphasiseX = drawMajor && worldX % majorEvery == 0;
                if (!emphasiseX && screenX >= left && screenX <= rightEdge) {
                    graphics.setColor(lineColor);
                    graphics.fillRect(screenX, top, 1, viewH);
                }

                boolean emphasiseY = drawMajor && worldY % majorEvery == 0;
                if (!emphasiseY && screenY >= top && screenY <= bottomEdge) {
                    graphics.setColor(lineColor);
                    graphics.fillRect(left, screenY, viewW, 1);
                }

                worldX += spacingPx;
                worldY += spacingPx;
                screenX += stepX;
                screenY += stepY;
            }
        }
    }

    /**
     * Draws the wind arrow rotated to the wind direction and fills it in a red-to-green mix. The
     * mix depends on the angle between the wind and the player's heading and on which side of the
     * current mark the boat is.
     */
    private static void drawCompass(Graphics graphics, boolean showLabel) {
        int heading = DigitWriter.getWindDirection();
        if (heading != lastCompassDir) {
            lastCompassDir = heading;
            updateCompassPoints(heading);
        }
        Boat[] fleet = DigitWriter.getBoats();
        Boat player = fleet[0];
        // Angles are degrees shifted left by 14, so >> 14 gives whole degrees. The difference is
        // folded into 0 to 180: wind 350 with heading 10 gives -340, then 340, then 20.
        int offset = ((heading >> 14) - (player.heading >> 14)) % 360;
        if (offset < 0) {
            offset = -offset;
        }
        if (offset > 180) {
            offset = 360 - offset;
        }
        int maneuver = player.checkpointIndex;
        boolean portEntry = (maneuver & 1) == 0;
        Buoy focus = player.currentNode;
        // With a mark to round, the side is taken from the sign of (boat - mark) · wind. Otherwise
        // it comes from the low bit of checkpointIndex.
        if (focus != null) {
            int[] wind = DigitWriter.getWindVector();
            int[] boatPos = player.getBuffer();
            int[] buoyPos = focus.getBuffer();
            int relX = boatPos[0] - buoyPos[0];
            int relY = boatPos[1] - buoyPos[1];
            // The sign of the dot product tells whether the boat lies behind the mark or beyond it
            // along the wind vector.
            int dot = (relX * wind[0]) + (relY * wind[1]);
            portEntry = dot < 0;
        }
        int redChannel = 0;
        int greenChannel = 0;
        int ratio;
        // When portEntry is true, offset is capped at 90 and its distance from 25 is scaled by 255
        // / 65. So 25 gives pure green, 0 gives red 98, and 90 gives red 255.
        if (portEntry) {
            if (offset > 90) {
                offset = 90;
            }
            int variance = 25 - offset;
            if (variance < 0) {
                variance = -variance;
            }
            ratio = (variance * 255) / 65;
            redChannel = ratio;
            greenChannel = 255 - ratio;
        } else {
            // Otherwise offset is raised to at least 90 and its distance from 135 is scaled by 255
            // / 45, so 135 gives pure green while 90 and 180 both give red 255.
            if (offset < 90) {
                offset = 90;
            }
            int variance = 135 - offset;
            if (variance < 0) {
                variance = -variance;
            }
            ratio = (variance * 255) / 45;
            redChannel = ratio;
            greenChannel = 255 - ratio;
        }
        // The blue channel stays 0; only red and green carry the mix.
        int fillColor = (redChannel << 16) | (greenChannel << 8);
        graphics.setColor(fillColor);
        // Three triangles fill the outline: vertices 0, 1 and 6, then 1, 2 and 6, then 5, 3 and 4,
        // taking each vertex as an x,y pair in compassVerts.
        graphics.fillTriangle(
                compassVerts[0], compassVerts[1],
                compassVerts[2], compassVerts[3],
                compassVerts[12], compassVerts[13]);
        graphics.fillTriangle(
                compassVerts[2], compassVerts[3],
                compassVerts[4], compassVerts[5],
                compassVerts[12], compassVerts[13]);
        graphics.fillTriangle(
                compassVerts[10], compassVerts[11],
                compassVerts[6], compassVerts[7],
                compassVerts[8], compassVerts[9]);
        graphics.setColor(0xA0A0FF);
        int vertexCount = compassVerts.length >> 1;
        int xIdx = 0;
        int yIdx = 1;
        // Connects each vertex to the next and the last back to the first, so seven points give
        // seven outline edges.
        for (int i = 0; i < vertexCount; i++) {
            boolean wrap = (i == vertexCount - 1);
            graphics.drawLine(
                    compassVerts[xIdx],
                    compassVerts[yIdx],
                    compassVerts[wrap ? 0 : xIdx + 2],
                    compassVerts[wrap ? 1 : yIdx + 2]);
            xIdx += 2;
            yIdx += 2;
        }
        if (showLabel) {
            // The addition binds before the shift, so the scaled value, in 1/1024 units, is
            // rounded to the nearest whole: 5632 gives 6144 >> 10 = 6.
            int windKnots = DigitWriter.scaleSpeed(DigitWriter.getWindSpeed()) + 512 >> 10;
            if (windKnots != lastWindSpeed) {
                lastWindSpeed = windKnots;
                formatKnots(windKnots, compassText);
            }
            hudFont.drawChars(graphics, compassText, HALF_W, 5, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Rotates the model outline, divides it by 32 with a right shift, and moves it to a centre at
     * (120, 40). y is negated because screen y grows downward, so a rotated point of (0, 320)
     * lands at (120, 30).
     */
    private static void updateCompassPoints(int angle) {
        DigitWriter.rotatePoints(angle, compassPoints, compassVerts);
        int j = 0;
        for (int i = 1; i < compassVerts.length; i += 2) {
            compassVerts[j] = HALF_W + (compassVerts[j] >> 5);
            compassVerts[i] = 40 - (compassVerts[i] >> 5);
            j += 2;
        }
    }

    /**
     * Fixed HUD drawn over the scene: the next-mark indicator, the helm, the mission timer and the
     * bottom bar with times, then the speed readout. In races with two or more boats, fault icons
     * appear under the badges for any boat that has spun out.
     */
    private static void drawBoatHud(Graphics graphics, Boat[] boats) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        Boat player = boats[0];
        drawNextBuoy(graphics, player);
        drawHelm(graphics, player);
        drawTimerBox(graphics);
        drawBottomBar(graphics, player);

        // Same rounding as the wind speed: the scaled speed plus 512, shifted right by 10.
        int knots = DigitWriter.scaleSpeed(player.getSpeed()) + 512 >> 10;
        if (knots != lastSpeed) {
            lastSpeed = knots;
            formatKnots(knots, speedText);
        }
        graphics.setColor(0xFFE0A0);
        hudFont.drawChars(graphics, speedText, 25, 305, Graphics.TOP | Graphics.LEFT);
        if (boats.length > 1) {
            // The icons sit 6 pixels below the badge height, mirrored at the left and right edges
            // of the screen.
            int iconY = teamBadges[0].getHeight() + 6;
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            if (boats[0].spunOut) {
                drawFaultIcon(graphics, 6, iconY);
            }
            if (boats[1].spunOut) {
                int baseX = (SCREEN_W - 6 - faultImage.getWidth());
                drawFaultIcon(graphics, baseX, iconY);
            }
        }
    }

    /**
     * The bar image is anchored to the bottom of the screen. The race time sits at x 170, drawn
     * with orangeFont while elapsed is negative and whiteFont otherwise, and the player's current
     * checkpoint time, if any, sits at x 86.
     */
    private static void drawBottomBar(Graphics graphics, Boat player) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.drawImage(hudBarImage, 0, SCREEN_H, Graphics.BOTTOM | Graphics.LEFT);

        Stopwatch total = DigitWriter.getRaceTime();
        if (total.elapsed < 0) {
            orangeFont.drawChars(graphics, total.format(14), 170, 305, Graphics.TOP | Graphics.LEFT);
        } else {
            whiteFont.drawChars(graphics, total.format(14), 170, 305, Graphics.TOP | Graphics.LEFT);
        }

        Stopwatch rank = player.currentCheckpoint;
        if (rank != null) {
            whiteFont.drawChars(graphics, rank.format(14), 84 + 2, 305, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The box appears only in mode 1 with a mission timer. timerState, from 0 to 2, selects both
     * the fill colour and one of three frames of timerImage; timerFormat indexes timerMasks and
     * must be 0 or 1.
     */
    private static void drawTimerBox(Graphics graphics) {
        if (DigitWriter.gameMode != 1) {
            return;
        }

        Stopwatch timer = DigitWriter.getMissionTimer();
        if (timer == null) {
            return;
        }

        int boxX = 193;
        int boxY = 5;
        int boxW = 44;
        int boxH = 15;

        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, boxW, boxH);

        graphics.setColor(timerColors[DigitWriter.timerState]);
        // drawRect covers boxW + 1 pixels, so the fill is inset by one pixel on each side to sit
        // inside the border.
        graphics.fillRect(boxX + 1, boxY + 1, boxW - 1, boxH - 1);

        // The blink only happens in state 2 when 300 or fewer timer milliseconds remain.
        boolean blink = (DigitWriter.timerState == 2) && (DigitWriter.timerMillis <= 300);
        int frameW = timerImage.getWidth() / 3;
        // The three frames sit side by side, and shifting the image left by state times one frame
        // width brings frame state under the clip at x 181.
        int frameX = 181 - (frameW * DigitWriter.timerState);
        graphics.setClip(181, boxY, frameW, timerImage.getHeight());
        graphics.drawImage(timerImage, frameX, boxY, Graphics.LEFT | Graphics.TOP);

        if (blink) {
            // The blink covers part of the icon in the current fill colour, limited by the icon
            // clip set above.
            graphics.fillRect(boxX - 8, boxY + 2, 10, 11);
        }
        whiteFont.drawChars(graphics, timer.format(timerMasks[DigitWriter.timerFormat]), 199, 9, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawFaultIcon(Graphics graphics, int x, int y) {
        graphics.drawImage(faultImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws five spokes and the helm image centred near the right edge on the top of the HUD bar,
     * then places a dot on the needle angle 41 pixels from the centre. In the degrees << 14
     * format, 2949120 is 180°, 589824 is 36° and 1179648 is 72°. The needle therefore turns 1.6
     * times the helm angle's offset from 180°, and the spokes sit 72° apart, the first one 36°
     * past the needle.
     */
    private static void drawHelm(Graphics graphics, Boat boat) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(0xB0B0B0);
        int cx = 236 - (helmImage.getWidth() >> 1);
        int cy = SCREEN_H - hudBarImage.getHeight();
        int needleAngle = (boat.helmAngle - 2949120) * 160 / 100;
        int relAngle = needleAngle + 589824;
        int step = 1179648;
        int currentAngle = relAngle;
        int range = 41;
        int i = 0;
        while (i < 5) {
            // FixedMath values are scaled so that >> 14 gives pixels. The y term is subtracted
            // because screen y grows downward.
            int dx = range * FixedMath.cosOf(currentAngle) >> 14;
            int dy = range * FixedMath.sinOf(currentAngle) >> 14;
            drawLineSegment(graphics, cx, cy, cx + dx, cy - dy);
            currentAngle += step;
            i++;
        }
        graphics.drawImage(helmImage, cx, cy, Graphics.BOTTOM | Graphics.HCENTER);
        int needleX = cx + (range * FixedMath.cosOf(needleAngle) >> 14);
        int needleY = cy - (range * FixedMath.sinOf(needleAngle) >> 14);
        graphics.drawImage(helmDotImage, needleX, needleY, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * The target is the mark itself or, for a two-part mark, the midpoint of the pair. Sector s
     * maps to s * 45° in the degrees << 14 format. buoyArrowsImage holds 8 frames side by side.
     */
    private static void drawNextBuoy(Graphics graphics, Boat boat) {
        Buoy focus = boat.currentNode;
        if (focus == null) {
            return;
        }

        int[] boatPos = boat.getBuffer();
        int[] focusPos = focus.getBuffer();
        Buoy parent = focus.partner;
        if (parent != null) {
            int[] otherPos = parent.getBuffer();
            // For a mark with a partner, the target is the midpoint of the two buoys.
            focusPos[0] = (focusPos[0] + otherPos[0]) >> 1;
            focusPos[1] = (focusPos[1] + otherPos[1]) >> 1;
        }

        int diffX = focusPos[0] - boatPos[0];
        int diffY = focusPos[1] - boatPos[1];
        int sectors = 8;
        int sector = computeSector(diffX, diffY, sectors);
        // Sector s becomes s × 45° in the degrees << 14 format: sector 3 gives 135 << 14. A zero
        // vector yields sector 8 and a full turn.
        int angle = (360 * sector << 14) / sectors;

        int iconCx = HALF_W;
        int iconCy = 268;
        int radius = 18;
        // Sine drives x and cosine drives y, subtracted below, so sector 0 puts the arrow 18
        // pixels straight above the icon centre at (120, 268).
        int arrowOffsetX = radius * FixedMath.sinOf(angle) >> 14;
        int arrowOffsetY = radius * FixedMath.cosOf(angle) >> 14;
        int arrowX = iconCx + arrowOffsetX;
        int arrowY = iconCy - arrowOffsetY;
        int arrowW = nextBuoyImage.getWidth();
        int arrowH = nextBuoyImage.getHeight();

        graphics.drawImage(nextBuoyImage, arrowX - ((arrowW + 1) >> 1), arrowY - (arrowH >> 1), Graphics.TOP | Graphics.LEFT);

        int stripW = buoyArrowsImage.getWidth() / sectors;
        int stripH = buoyArrowsImage.getHeight();
        int clipX = iconCx - (stripW >> 1);
        int clipY = iconCy - (stripH >> 1);
        // The strip is moved left by sector frame widths so that frame sector fills the one-frame
        // clip.
        int stripX = clipX - sector * stripW;
        graphics.setClip(clipX, clipY, stripW, stripH);
        graphics.drawImage(buoyArrowsImage, stripX, clipY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the two flags, the two team badges in the top corners, and a 9×19 tab at each screen
     * edge. Each tab holds that boat's lap name, boat 0 on the left and boat 1 on the right.
     */
    private static void drawPlayerLabels(Graphics graphics, Boat[] boats) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.drawImage(flagImage, 71, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(flagImage, 169, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(teamBadges[0], 10, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(teamBadges[1], SCREEN_W - 10, 0, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(0xFF0000);
        graphics.fillRect(0, 0, 9, 19);
        graphics.setColor(0xFFFF00);
        graphics.fillRect(SCREEN_W - 9, 0, 9, 19);
        whiteFont.drawString(graphics, lapNames[boats[1].lap], SCREEN_W - 7, 5, Graphics.TOP | Graphics.LEFT);
        hudFont.drawString(graphics, lapNames[boats[0].lap], 2, 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints a 60×60 frame at (6, 228) with small white squares at its corners, a white 56-pixel
     * square and a 54-pixel blue water area. It then draws grid level 1, every boat as a 3×3 dot
     * (the player in its own colour), and every buoy, with the marker drawn only for the current
     * mark and its partner. All positions use the mini-map tracker and are offset by the water
     * origin (9, 231).
     */
    private static void drawMiniMap(Graphics graphics, Boat[] boats, Buoy[] buoys, PointTracker tracker) {
        graphics.setColor(0xFFFFFF);
        graphics.setClip(8, 230, 56, 56);
        int rectX1 = 6;
        int rectY1 = 228;
        int rectX2 = rectX1;
        int rectY2 = 228 + 50;
        graphics.setClip(6, 228, 60, 60);
        graphics.fillRect(6, 228, 60 - 50, 60 - 50);
        graphics.fillRect(6, 228 + 50, 60 - 50, 60 - 50);
        graphics.fillRect(rectX1 + 50, rectY2, 60 - 50, 60 - 50);
        graphics.fillRect(rectX2 + 50, rectY1, 60 - 50, 60 - 50);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(8, 230, 56, 56);
        graphics.setColor(0x0172FF);
        graphics.setClip(9, 231, 54, 54);
        graphics.fillRect(9, 231, 54, 54);

        drawGridLines(graphics, tracker, 9, 231, 1, 1);
        Boat player = boats[0];
        for (int i = 0; i < boats.length; i++) {
            tracker.toScreen(boats[i].getBuffer(), scratchPoint);
            graphics.setColor(boats[i] == player ? 0xFFF030 : 0xFF3030);
            // The minus one centres the 3×3 dot on the projected point.
            graphics.fillRect(9 + scratchPoint[0] - 1, 231 + scratchPoint[1] - 1, 3, 3);
        }
        for (int i = 0; i < buoys.length; i++) {
            Buoy buoy = buoys[i];
            Buoy focus = player.currentNode;
            boolean highlight = focus != null && (buoy == focus || buoy.partner == focus);
            // Buoys are transformed with the mini-map tracker here, after the main scene has
            // finished using their main-view positions.
            buoy.transform(tracker);
            if (highlight) {
                buoy.drawMarker(graphics, tracker, true, DigitWriter.gameMode != 1, false);
            }
            buoy.drawIcon(graphics, highlight);
        }
    }

    /**
     * Doubles the line to make it two pixels thick. A mostly horizontal line gets its copy one
     * pixel lower, and a steeper line gets its copy one pixel to the right, so the two never
     * overlap.
     */
    private static void drawLineSegment(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
        int dx = x2 - x1;
        if (dx < 0) {
            dx = -dx;
        }
        int dy = y2 - y1;
        if (dy < 0) {
            dy = -dy;
        }
        if (dx > dy) {
            graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        } else {
            graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        }
    }

    /**
     * Draws a fading trail. starts and ends hold one entry of three ints per point, of which x and
     * y are used, and ages holds one entry per point. Segments with age 0 or less are skipped, and
     * so is any segment with either end off screen. Colour moves from endColor at age 0 toward
     * startColor, reached at maxAge or older.
     */
    public static void drawRoute(Graphics graphics, Route route, PointTracker tracker, int startColor, int endColor) {
        if (route.hidden) {
            return;
        }
        int[] ends = route.ends;
        int[] starts = route.starts;
        int[] times = route.ages;
        int maxTime = route.maxAge;
        int points = ends.length / 3;
        int idx = 0;
        int xi = 0;
        int yi = 1;
        while (idx < points) {
            int time = times[idx];
            if (time > 0) {
                scratchSegment[0] = starts[xi];
                scratchSegment[1] = starts[yi];
                scratchSegment[2] = ends[xi];
                scratchSegment[3] = ends[yi];
                tracker.toScreen(scratchSegment, scratchSegment);
                int x1 = scratchSegment[0];
                int y1 = scratchSegment[1];
                int x2 = scratchSegment[2];
                int y2 = scratchSegment[3];
                if (x1 >= 0 && x1 < SCREEN_W && y1 >= 0 && y1 < SCREEN_H &&
                        x2 >= 0 && x2 < SCREEN_W && y2 >= 0 && y2 < SCREEN_H) {
                    // weight runs from 0 to 256: with maxAge 100, an age of 50 gives 128, halfway
                    // between the two colours.
                    int weight = (time < maxTime) ? (time << 8) / maxTime : 256;
                    // blend red/blue and green channels separately from endColor towards startColor
                    int rb = endColor & 0xFF00FF;
                    int g = endColor & 0xFF00;
                    // Red and blue are blended together in one multiply because the 8 free bits
                    // between them absorb the product. Each result is masked back to its own
                    // channels before the parts are combined.
                    graphics.setColor(rb + (weight * ((startColor & 0xFF00FF) - rb) >>> 8) & 0xFF00FF
                            | g + (weight * ((startColor & 0xFF00) - g) >>> 8) & 0xFF00);
                    graphics.drawLine(x1, y1, x2, y2);
                }
            }
            idx++;
            xi += 3;
            yi += 3;
        }
    }

    /**
     * Pause overlay: a panel from x 21 sized for one more row than there are items, centred
     * vertically. The selected row is a highlight bar carrying menuIcons[i], pre-rendered by
     * loadMenuImages from the pause menu labels, so the item order must match that menu. The other
     * rows are drawn as clipped font text.
     */
    private static void drawOptionsMenu(Graphics graphics, CyclicMenu menu) {
        String[] items = menu.labels;
        int idx = menu.index;
        int rowH = mainFont.lineHeight + 10;
        int boxH = (items.length + 1) * rowH + 8;
        int boxY = (SCREEN_H - boxH) >> 1;
        int startY = boxY + 2 + 2 + (rowH >> 1);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        drawPanel(graphics, 21, boxY, SCREEN_W - 45, boxH);
        int y = startY;
        for (int i = 0; i < items.length; i++) {
            int textY = y + 5;
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            if (i == idx) {
                graphics.setColor(15765789);
                graphics.fillRect(30, y, 183, rowH);
                graphics.drawImage(menuIcons[i], 38, textY, Graphics.TOP | Graphics.LEFT);
            } else {
                mainFont.drawStringClipped(graphics, items[i], 38, textY, Graphics.TOP | Graphics.LEFT);
            }
            y += rowH;
        }
    }

    /**
     * Lays out rows from y 130. Items in state 8 only add half a row of space, states 1 and 2 draw
     * a row, and every other state is skipped without taking space. The selected row gets a
     * highlight bar and highlightFont.
     */
    public static void drawMenuItems(Graphics graphics, CyclicMenu menu) {
        String[] items = menu.labels;
        byte[] states = menu.states;
        int idx = menu.index;

        int rowH = font.lineHeight + 10;
        int rowY = 130;
        int iconW = (itemIconImage != null) ? itemIconImage.getWidth() : 0;
        BitmapFont activeFont;

        for (int i = 0; i < items.length; i++) {
            byte state = states[i];
            activeFont = font;
            switch (state) {
                case 8:
                    rowY += rowH >> 1;
                    break;
                case 1:
                case 2: {
                    graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                    int textY = rowY + 5;
                    if (i == idx) {
                        activeFont = highlightFont;
                        graphics.setColor(15765789);
                        graphics.fillRect(63, rowY, 177, rowH);
                    }
                    int textX = 71;
                    String label = items[i];
                    // an optional "index," prefix selects an icon frame
                    int sep = label.indexOf(',');
                    if (sep >= 0) {
                        // A label such as "3,Start" shows frame 3 of itemIconImage and then the
                        // text "Start" after the icon. The prefix must be a valid integer, or
                        // parseInt throws.
                        int iconIndex = Integer.parseInt(label.substring(0, sep));
                        label = label.substring(sep + 1);
                        int iconY = rowY + (rowH - itemIconHeight >> 1);
                        int iconOffset = itemIconHeight * iconIndex;
                        graphics.setClip(71, iconY, iconW, itemIconHeight);
                        graphics.drawImage(itemIconImage, 71, iconY - iconOffset, Graphics.LEFT | Graphics.TOP);
                        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                        textX = 71 + iconW;
                    }
                    activeFont.drawString(graphics, label, textX, textY, Graphics.TOP | Graphics.LEFT);
                    rowY += rowH;
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * arrowImage holds eight frames side by side. The left arrow shows frame 0 and changes to
     * frame 4 on the first option. The right arrow, clipped just left of x 207, shows frame 1 and
     * changes to frame 5 on the last option. The selected option's label is centred between them.
     */
    private static void drawSelector(Graphics graphics, CyclicMenu config, int centerY) {
        String[] options = config.labels;
        int selected = config.index;
        int leftBase = 33;
        int rightBase = 207;
        int arrowInterval = arrowImage.getWidth() >> 3;
        int arrowH = arrowImage.getHeight();
        int y = centerY - (arrowH >> 1);
        int leftX = leftBase;
        if (selected == 0) {
            leftX -= 4 * arrowInterval;
        }
        graphics.setClip(leftBase, y, arrowInterval, arrowH);
        graphics.drawImage(arrowImage, leftX, y, Graphics.TOP | Graphics.LEFT);
        int rightClipX = rightBase - arrowInterval;
        int rightX = rightClipX - arrowInterval;
        if (selected == options.length - 1) {
            rightX -= 4 * arrowInterval;
        }
        graphics.setClip(rightClipX, y, arrowInterval, arrowH);
        graphics.drawImage(arrowImage, rightX, y, Graphics.TOP | Graphics.LEFT);
        int textY = centerY - (mainFont.lineHeight >> 1);
        mainFont.drawString(graphics, options[selected], HALF_W, textY, Graphics.TOP | Graphics.HCENTER);
    }

    // Maps a direction vector to one of eight sectors; returns sectors for a zero vector.
    private static int computeSector(int dx, int dy, int sectors) {
        // Sectors count from 0 along positive dx toward positive dy, 45° apart. dy is scaled by
        // 1024 so the boundary ratios can stay integers: |dy| / dx is compared with 424 / 1024 and
        // 2472 / 1024, about 0.414 and 2.414. For example, dx 10 and dy 5 give 5120, which beats
        // 4240 but not 24720, so the result is sector 1. The products stay within int only while
        // |dx| is below about 868,000 and |dy| is below 2^21.
        if (dx == 0 && dy == 0) {
            return sectors;
        }
        int scaledY = dy << 10;
        if (dx >= 0) {
            if (scaledY >= 0) {
                if (dx * 424 > scaledY) {
                    return 0;
                }
                if (dx * 2472 > scaledY) {
                    return 1;
                }
                return 2;
            }
            if (dx * 424 > -scaledY) {
                return 0;
            }
            if (dx * 2472 > -scaledY) {
                return 7;
            }
            return 6;
        }
        if (scaledY > 0) {
            if (dx * -424 > scaledY) {
                return 4;
            }
            if (dx * -2472 > scaledY) {
                return 3;
            }
            return 2;
        }
        if (dx * -424 > -scaledY) {
            return 4;
        }
        if (dx * -2472 > -scaledY) {
            return 5;
        }
        return 6;
    }

    /**
     * Needs loadCoreAssets to have run. The header image is centred in the space below boardTop,
     * or pinned to the bottom if it does not fit there. The area above it is filled white, the
     * area below blue, and the logo goes at the top. With boardTop 101 and a header 100 high, the
     * header lands at y 160.
     */
    public static void drawBackdrop(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        int headerH = headerImage.getHeight();
        int availableH = SCREEN_H - boardTop - headerH;
        int headerY = (availableH > 0) ? boardTop + (SCREEN_H - boardTop - headerH) / 2 : SCREEN_H - headerH;
        graphics.drawImage(headerImage, 0, headerY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, SCREEN_W, headerY);
        int bottomY = headerY + headerH;
        graphics.setColor(0x398DD1);
        graphics.fillRect(0, bottomY, SCREEN_W, SCREEN_H - bottomY);
        graphics.drawImage(logoImage, HALF_W, 9, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawTitle(Graphics graphics, String text) {
        // Drawn at y 89, the same value loadCoreAssets uses as the base of boardTop.
        titleFont.drawString(graphics, text, 10, 89, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The white outer fill leaves a 2-pixel border around the inner fill. The shadow strips, 4
     * pixels wide, are drawn to the right of and below the rectangle, so the panel covers w + 4 by
     * h + 4 pixels.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
    	int pad = 2;
        graphics.setColor(16777215);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(8700910);
        graphics.fillRect(x + pad, y + pad, w - (pad << 1), h - (pad << 1));
        graphics.setColor(1196646);
        graphics.fillRect(x + w, y + 4, 4, h);
        graphics.fillRect(x + 4, y + h, w, 4);
    }

    /**
     * Returns the top y of the text block, which is centred vertically on the board. Lines are
     * drawn at the screen centre, one per lineHeight + 1, inside a wrap width of 174 pixels.
     */
    private static int drawWrappedText(Graphics graphics, String text) {
        int marginH = 33;
        int lineH = mainFont.lineHeight + 1;
        if (lastText != text) {
            lastText = text;
            // wrapText returns one more than the number of lines, because the break array includes
            // the end offset.
            lineCount = wrapText(text, mainFont, lineBreaks, SCREEN_W - marginH * 2) - 1;
        }
        int contentH = lineCount * lineH;
        int startY = boardTop + (boardHeight - contentH >> 1);
        int y = startY;
        for (int i = 0; i < lineCount; i++) {
            int start = lineBreaks[i];
            // A line starting at a newline skips that character. Then only one space is trimmed:
            // the trailing one if present, otherwise a leading one.
            if (text.charAt(start) == '\n') {
                start++;
            }
            int end = lineBreaks[i + 1];
            int len = end - start;
            if (len > 0) {
                String line = text.substring(start, lineBreaks[i + 1]);
                int linelen = line.length();
                if (line.charAt(linelen - 1) == ' ') {
                    line = line.substring(0, linelen - 1);
                } else if (line.charAt(0) == ' ') {
                    line = line.substring(1, linelen);
                }
                mainFont.drawString(graphics, line, HALF_W, y, Graphics.HCENTER | Graphics.TOP);
            }
            y += lineH;
        }
        return startY;
    }

    /**
     * Draws text in a panel centred on the board, or on the whole screen when isFullScreenText()
     * is true. avaiH reserves room above and below the panel for a scroll arrow with 4 pixels of
     * padding each.
     */
    public static void drawTextBox(Graphics graphics, String text) {
        int marginH = 33;
        int areaH = DigitWriter.isFullScreenText() ? SCREEN_H : boardHeight;

        int avaiH = areaH - 2 * (arrowImage.getHeight() + 2 + 2);

        int lineH = mainFont.lineHeight + 1;
        if (lastText != text) {
            lastText = text;
            scrollingText = true;
            lineCount = wrapText(text, mainFont, lineBreaks, SCREEN_W - marginH * 2) - 1;
            // When the wrapped text is taller than the space, DigitWriter's scroll state is set up
            // and the panel is capped at avaiH. Otherwise the scroll offset goes back to 0.
            int contentH = (lineCount + 1) * lineH - 1;
            if (contentH > avaiH) {
                scrollingText = false;
                DigitWriter.setupScroll(lineCount * lineH - 1, avaiH, false);
            } else {
                DigitWriter.scrollOffset = 0;
            }
        }
        // The panel width comes from the whole text on one line, capped at the 174-pixel wrap
        // width, so short texts get a narrow panel.
        int maxLineW = mainFont.stringWidth(text);
        int maxTextW = SCREEN_W - marginH * 2;
        if (maxLineW > maxTextW) {
            maxLineW = maxTextW;
        }
        int maxTextH = (lineCount + 1) * lineH;
        if (maxTextH > avaiH) {
            maxTextH = avaiH;
        }
        int frameW = maxLineW + 8;
        int frameH = maxTextH + 8;
        int frameX = 118 - (frameW >> 1);
        // Outside full-screen mode this parses as (boardBottom + boardTop - frameH) >> 1, which
        // centres the panel between the board edges.
        int frameY = DigitWriter.isFullScreenText() ? HALF_H - (frameH >> 1) : boardBottom + boardTop - frameH >> 1;
        int textY = frameY + 2 + 2;
        if (scrollingText) {
        	textY += lineH >> 1;
		}
        int clipX = frameX + 2;
        int clipY = frameY + 2;
        int clipW = frameW - 4;
        int clipH = frameH - 4;

        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        drawPanel(graphics, frameX, frameY, frameW, frameH);
        int first = DigitWriter.scrollOffset / lineH;
        int windowBottom = clipY + clipH;
        int baseY = textY - DigitWriter.scrollOffset % lineH;
        for (int i = first; baseY <= windowBottom && i < lineCount; i++, baseY += lineH) {
            int start = lineBreaks[i];
            if (text.charAt(start) == '\n') {
                start++;
            }
            int end = lineBreaks[i + 1];
            int len = end - start;
            if (len > 0) {
                String line = text.substring(start, lineBreaks[i + 1]);
                int linelen = line.length();
                if (line.charAt(linelen - 1) == ' ') {
                    line = line.substring(0, linelen - 1);
                } else if (line.charAt(0) == ' ') {
                    line = line.substring(1, linelen);
                }
                graphics.setClip(clipX, clipY, clipW, clipH);
                mainFont.drawStringClipped(graphics, line, 118, baseY, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The arrow pair appears only when the text needs scrolling, above and below the panel.
        if (lineCount * lineH > avaiH) {
            drawArrowPair(graphics, HALF_W, frameY - 4, frameY + frameH + 4, DigitWriter.canScrollUp, DigitWriter.canScrollDown);
        }
    }


    /**
     * The arrows use the eighth-width frames of arrowImage. The up arrow ends at upY and shows
     * frame 7 when upFirst is true, frame 3 otherwise. The down arrow starts at downY and shows
     * frame 6 or frame 2 in the same way.
     */
    private static void drawArrowPair(Graphics graphics, int centerX, int upY, int downY, boolean upFirst, boolean downFirst) {
        int iw = arrowImage.getWidth() >> 3;
        int ih = arrowImage.getHeight();
        int startX = centerX - (iw >> 1);
        int topY = upY - ih;
        int topImgX = upFirst ? startX - 7 * iw : startX - 3 * iw;
        graphics.setClip(startX, topY, iw, ih);
        graphics.drawImage(arrowImage, topImgX, topY, Graphics.TOP | Graphics.LEFT);
        int bottomImgX = downFirst ? (startX - 6 * iw) : (startX - 2 * iw);
        graphics.setClip(startX, downY, iw, ih);
        graphics.drawImage(arrowImage, bottomImgX, downY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads block 1 and builds three fonts from its images and blobs. The blobs are released
     * straight after the fonts are built, so any later getBytes in the 4 to 6 range would return
     * null, while the block's images stay cached.
     */
    private static void loadCoreAssets() {
        loadResourceBlock((byte) 1);
        titleFont = new BitmapFont(getImage(9), getBytes(6));
        smallFont = new BitmapFont(getImage(8), getBytes(5));
        smallFontHeight = smallFont.lineHeight;
        highlightFont = new BitmapFont(getImage(7), getBytes(4));
        headerImage = getImage(2);
        logoImage = getImage(3);
        releaseImages((byte) 1, (byte) 2);
        // flagsImage is read after the blob release, which is fine because releaseImages was asked
        // to drop only the byte blobs.
        flagsImage = getImage(5);
        // The board is the area between the title line at y 89 and the footer. For example, a
        // titleFont height of 12 gives boardTop 101. Other screens centre their content on
        // boardTop and boardHeight.
        boardBottom = SCREEN_H - smallFontHeight - 1 - 4;
        boardTop = 89 + titleFont.lineHeight;
        boardHeight = boardBottom - boardTop - 12;
        assetsReady = true;
    }

    /**
     * References are nulled before block 1's images and blobs are released, so the images are no
     * longer held here by the time the garbage collector runs.
     */
    private static void unloadCoreAssets() {
        titleFont = null;
        smallFont = null;
        highlightFont = null;
        headerImage = null;
        logoImage = null;
        flagsImage = null;
        assetsReady = false;
        System.gc();
        releaseImages((byte) 1, (byte) 3);
    }

    /**
     * Renders the label once into a mutable image of exactly its width and line height, on a solid
     * background. The result can be blitted later without the font.
     */
    private static final Image createTextImage(String label, BitmapFont source, int background) {
        int w = source.stringWidth(label);
        int h = source.lineHeight;
        Image out = Image.createImage(w, h);
        Graphics g = out.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        source.drawString(g, label, 0, 0, Graphics.LEFT | Graphics.TOP);
        return out;
    }

    /**
     * Each case here has a matching case in unloadScreenAssets. Screens 1 and 103 reuse
     * flagsImage as the item icon strip, with 10 frames.
     */
    public static void loadScreenAssets(int screen) {
        switch (screen) {
            case 1:
            case 103:
                if (!assetsReady) {
                    loadCoreAssets();
                }
                // Screens 1 and 103 use flagsImage as their icon strip, so loadCoreAssets must
                // have run first.
                itemIconImage = flagsImage;
                itemIconHeight = flagsImage.getHeight() / 10;
                return;
            case 3:
                if (!assetsReady) {
                    loadCoreAssets();
                }
                // The splash images are loaded by path rather than from a block, and drawSplash
                // requires both of them.
                splashLogo = DigitWriter.loadImage("/splash1.png");
                splashWaves = DigitWriter.loadImage("/splash2.png");
                break;
            case 101:
            case 118:
                // Image 4 falls in block 1's range, so that block's images must still be loaded
                // when this runs.
                stripImage = getImage(4);
                return;
            case 106: {
                labelImage = getImage(6);
                Boat[] boats = DigitWriter.getBoats();
                // Totals are captured once, when the standings screen loads, not on each frame.
                playerTotal = new Stopwatch(boats[0].getCheckpointSum());
                opponentTotal = new Stopwatch(boats[1].getCheckpointSum());
                return;
            }
            default:
                break;
        }
    }

    public static void unloadScreenAssets(int screen) {
        switch (screen) {
            case 1:
            case 103:
                itemIconImage = null;
                break;
            case 3:
                splashLogo = null;
                splashWaves = null;
                break;
            case 20:
                lastText = null;
                break;
            case 101:
            case 118:
                stripImage = null;
                break;
            case 105:
                nextBuoyImage = null;
                buoyArrowsImage = null;
                bgImageA = null;
                bgImageB = null;
                helmImage = null;
                helmDotImage = null;
                hudBarImage = null;
                timerImage = null;
                orangeFont = null;
                teamBadges[0] = null;
                teamBadges[1] = null;
                flagImage = null;
                faultImage = null;
                for (int i = 0; i < menuIcons.length; i++) {
                    menuIcons[i] = null;
                }
                // Leaving the race drops block 2's blobs and all of block 3. Then, because
                // loadMenuImages unloaded the core assets during loading, block 1 is reloaded so
                // the menus after the race can draw.
                releaseImages((byte) 2, (byte) 3);
                releaseImages((byte) 3, (byte) 3);
                if (!assetsReady) {
                    loadCoreAssets();
                }
                break;
            case 106:
                playerTotal = null;
                opponentTotal = null;
                labelImage = null;
                // hudFont and whiteFont are built by loadFontImages, so the next race must run
                // load step 2 again before drawing.
                hudFont = null;
                whiteFont = null;
                break;
            default:
                break;
        }
        // Runs for every screen, including those that matched no case.
        System.gc();
    }

    /**
     * Load step n (1 to 6) runs exactly one loader per call, so each step spreads its work over
     * its own frame. loadPercent records the percentage reached, and screen 104 shows it on the
     * gauge.
     */
    public static void onStateChange(int screen, int dt) {
        switch (screen) {
            case 104: {
                int step = DigitWriter.getLoadStep() - 1;
                switch (step) {
                    case 0:
                        // Must run before loadMenuImages. That call ends in unloadCoreAssets,
                        // which nulls flagsImage, and this step still reads flagsImage.
                        loadTeamBadges();
                        loadPercent = 10;
                        break;
                    case 1:
                        // Needs highlightFont, so it must come before its own unloadCoreAssets
                        // call drops the core fonts.
                        loadMenuImages();
                        loadPercent = 15;
                        break;
                    case 2:
                        loadHullAssets();
                        loadPercent = 50;
                        break;
                    case 3:
                        loadRaceAssets();
                        loadPercent = 65;
                        break;
                    case 4:
                        loadBuoyAssets();
                        loadPercent = 85;
                        break;
                    case 5:
                        loadSmallImages();
                        loadPercent = 100;
                        break;
                    default:
                        break;
                }
                System.gc();
            }
            // falls through so the shared font is loaded as well
            case 0: {
                // Block 0 and mainFont load once and are kept across screens, and loading screen
                // 104 reaches this by falling through as well.
                if (mainFont == null) {
                    loadResourceBlock((byte) 0);
                    mainFont = new BitmapFont(getImage(1), getBytes(3));
                    font = mainFont;
                    arrowImage = getImage(0);
                }
                break;
            }
            case 105: {
                panelX += 0 * dt / 1000;
                panelY += 0 * dt / 1000;
                bgOffsetX += 0 * dt / 1000;
                bgOffsetY += 0 * dt / 1000;
                return;
            }
            default:
                break;
        }
    }

    /**
     * current is clamped to 0 to max, and max must not be 0. The inner bar spans w - 4 pixels, so
     * 40 of 100 on a width of 192 fills 75 pixels.
     */
    private static void drawGauge(Graphics graphics, int x, int y, int w, int h, int max, int current) {
        int clamped = current;
        if (clamped < 0) {
            clamped = 0;
        } else if (clamped > max) {
            clamped = max;
        }

        graphics.setClip(x, y, w, h);
        graphics.setColor(8700910);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, w - 1, h - 1);
        int fill = (w - 4) * clamped / max;
        graphics.setColor(15765789);
        graphics.fillRect(x + 2, y + 2, fill, h - 4);
    }

    /**
     * Each badge is 61 x 19. Boat 0 is laid out from the left edge and boat 1 mirrored from the
     * right, using the team's frame of flagsImage followed by the team name.
     */
    private static void loadTeamBadges() {
        teamBadges[0] = Image.createImage(61, 19);
        teamBadges[1] = Image.createImage(61, 19);
        BitmapFont tiny = new BitmapFont("/boatFont.png", "/boatFont.b2f");
        // The team name is vertically centred in the 19-pixel badge.
        int labelY = (19 - tiny.lineHeight) >> 1;
        int flagW = flagsImage.getWidth();
        int flagH = flagsImage.getHeight() / 10;
        Boat[] fleet = DigitWriter.getBoats();
        for (int i = 0; i < fleet.length; i++) {
            // Boat 1 draws right-anchored from x 61 with a direction of -1, which mirrors boat 0's
            // layout. The flag sits 1 pixel from its edge, and the name follows after flagW plus a
            // 1-pixel gap on each side.
            int xPos = i == 0 ? 0 : 61;
            int dir = i == 0 ? 1 : -1;
            int align = i == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT;
            Image badge = teamBadges[i];
            Graphics badgeGraphics = badge.getGraphics();
            badgeGraphics.setColor(16777215);
            badgeGraphics.fillRect(0, 0, 61, 19);

            int colorIdx = DigitWriter.boatTeams[i];
            int flagX = xPos + dir * 1;
            int flagClipY = (19 - flagH) >> 1;
            int flagOffset = flagFrames[colorIdx] * flagH;
            badgeGraphics.setClip(0, flagClipY, 61, flagH);
            // Within the one-frame clip, the strip is shifted up so the team's frame from
            // flagFrames shows.
            badgeGraphics.drawImage(flagsImage, flagX, flagClipY - flagOffset, align);
            tiny.drawString(badgeGraphics, DigitWriter.countryNames[colorIdx], xPos + dir * (1 + flagW + 1), labelY, align);
        }
        System.gc();
    }


    /**
     * Pre-renders every pause menu label on the highlight colour for drawOptionsMenu, then drops
     * the core assets. highlightFont must still be loaded when this starts.
     */
    private static void loadMenuImages() {
        CyclicMenu menu = DigitWriter.getPauseMenu();
        String[] labels = menu.labels;
        menuIcons = new Image[labels.length];

        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            menuIcons[i] = createTextImage(label, highlightFont, 15765789);
        }
        unloadCoreAssets();
    }


    /**
     * Loads block 2, then builds the fonts and the boat models inside a beginLoading / endLoading
     * pair. An IOException is swallowed, which can leave the sprites partly set. Block 2's blobs
     * are released only after loadFontImages has read blobs 8 and 9.
     */
    private static void loadHullAssets() {
        loadResourceBlock((byte) 2);
        DigitWriter.beginLoading();
        loadFontImages();
        try {
            RotatedSprite[] sprites = new RotatedSprite[3];
            spriteSlots[0] = sprites;
            spriteSlots[2] = getImage(25);
            loadSailSprites(sprites);
            loadHullSprites(sprites);
        } catch (IOException e) {
        }

        DigitWriter.endLoading();
        releaseImages((byte) 2, (byte) 2);
    }


    private static void loadHullSprites(RotatedSprite[] sprites) throws IOException {
        Image hullImg;
        Image spiImg;
        Boat[] fleet = DigitWriter.getBoats();
        // Every boat is passed the same spriteSlots array. Slot 1 is overwritten with each boat's
        // hull before the call. The sprites array in slot 0 is shared too, and its spinnaker entry
        // is replaced per boat.
        for (int i = 0; i < fleet.length; i++) {
            // Example: team 5 maps to hull 3, so this boat loads "/hull3.png" and "/spi5.png".
            Boat boat = fleet[i];
            int colorIdx = DigitWriter.boatTeams[i];
            int hullIdx = hullIndex[colorIdx];
            String hullPath = new StringBuffer().append("/hull").append(hullIdx).append(".png").toString();
            String spiPath = new StringBuffer().append("/spi").append(colorIdx).append(".png").toString();
            hullImg = DigitWriter.loadImage(hullPath);
            spiImg = DigitWriter.loadImage(spiPath);
            RotatedSprite hullSprite = new RotatedSprite(hullImg);
            // Reference pixels fix the pivot each sprite rotates around: the hull at (7, 31) and
            // the spinnaker at (17, 35).
            hullSprite.setReferencePixel(7, 31);
            hullSprite.setClip(0, 0, SCREEN_W, SCREEN_H);
            spriteSlots[1] = hullSprite;
            RotatedSprite spinnakerSprite = new RotatedSprite(spiImg);
            spinnakerSprite.setReferencePixel(17, 35);
            spinnakerSprite.setClip(0, 0, SCREEN_W, SCREEN_H);
            sprites[2] = spinnakerSprite;
            boat.setModels(spriteSlots);
        }
    }


    private static void loadSailSprites(RotatedSprite[] sprites) throws IOException {
        // The main sail pivots at (2, 0) and the jib at (2, 24). Both sprites are shared by every
        // boat through the sprites array.
        RotatedSprite mainSailSprite = new RotatedSprite(getImage(17));
        mainSailSprite.setReferencePixel(2, 0);
        mainSailSprite.setClip(0, 0, SCREEN_W, SCREEN_H);
        sprites[0] = mainSailSprite;
        RotatedSprite jibSprite = new RotatedSprite(getImage(16));
        jibSprite.setReferencePixel(2, 24);
        jibSprite.setClip(0, 0, SCREEN_W, SCREEN_H);
        sprites[1] = jibSprite;
    }

    /**
     * Builds three fonts from one image blob and one metrics blob. hudFont is created first, from
     * the untouched bytes. The blob's palette is then rewritten in place with the tinted palette
     * of 0xDD0000 for orangeFont, and rewritten again tinted with 0 for whiteFont. Each image is
     * created from the bytes as they stand at that moment.
     */
    private static void loadFontImages() {
        byte[] fontBytes = getBytes(9);
        Image baseImage = Image.createImage(fontBytes, 0, fontBytes.length);
        hudFont = new BitmapFont(baseImage, getBytes(8));
        byte[] baseIndexed = DigitWriter.extractPalette(fontBytes);

        // recolour the palette in place to derive the tinted font variants
        byte[] tintBytes = new byte[baseIndexed.length];
        DigitWriter.tintPalette(baseIndexed, tintBytes, 0xDD0000);
        DigitWriter.writePalette(fontBytes, tintBytes, DigitWriter.getPaletteOffset());
        Image orangeImage = Image.createImage(fontBytes, 0, fontBytes.length);
        orangeFont = new BitmapFont(orangeImage, getBytes(8));
        DigitWriter.tintPalette(baseIndexed, tintBytes, 0);
        DigitWriter.writePalette(fontBytes, tintBytes, DigitWriter.getPaletteOffset());
        Image whiteImage = Image.createImage(fontBytes, 0, fontBytes.length);
        whiteFont = new BitmapFont(whiteImage, getBytes(8));
        System.gc();
    }

    /**
     * Besides loading the HUD images, this builds the compass outline for the current wind and
     * sets the tracker target from the player's hull height. For example, a hull height of 32
     * gives a target of (12000, 16000). The rotation buffer is allocated last.
     */
    private static void loadRaceAssets() {
        helmImage = getImage(14);
        timerImage = getImage(12);
        helmDotImage = getImage(15);
        hudBarImage = getImage(24);
        faultImage = getImage(13);
        flagImage = getImage(21);
        updateCompassPoints(DigitWriter.getWindDirection());
        Boat leadBoat = DigitWriter.getBoats()[0];
        PointTracker tracker = DigitWriter.getTracker();
        int zoom = leadBoat.getHullHeight();
        scratchPoint[0] = 384000 / zoom;
        scratchPoint[1] = 512000 / zoom;
        tracker.setTarget(scratchPoint);
        leadBoat.ensureBuffer(tracker);
        RotatedSprite.allocateBuffer();
    }

    private static void loadBuoyAssets() {
        loadResourceBlock( (byte) 3  );
        // These assignments replace the boat model entries in spriteSlots, and every buoy is then
        // given this same array.
        spriteSlots[0] = getImage(10);
        spriteSlots[3] = getImage(22);
        spriteSlots[4] = getImage(23);
        spriteSlots[1] = getImage(18);
        spriteSlots[2] = getImage(19);
        spriteSlots[5] = getImage(26);
        Buoy[] buoys = DigitWriter.getBuoys();
        for (int i = 0; i < buoys.length; i++) {
            buoys[i].setSprites(spriteSlots);
        }
        nextBuoyImage = getImage(20);
        buoyArrowsImage = getImage(11);
    }

    /**
     * Images 33 and 34 come from block 3, so this step must follow loadBuoyAssets, which loads
     * that block.
     */
    private static void loadSmallImages() {
        bgImageA = getImage(34);
        bgImageB = getImage(33);
    }

    /**
     * writeDigits fills the first two characters. A leading '0' is blanked, and " kt" is written
     * into characters 2 to 4.
     */
    private static void formatKnots(int knots, char[] buffer) {
        DigitWriter.writeDigits(0, knots, buffer);
        if (buffer[0] == '0') {
            buffer[0] = ' ';
        }
        buffer[2] = ' ';
        buffer[3] = 'k';
        buffer[4] = 't';
    }

    /**
     * Fills the screen with a dark colour and centres the logo by anchoring its right edge at (240
     * + width) / 2. Under the logo, square wave frames are laid out: frame 2 on the first row,
     * then frames 1 and 0 side by side on the next row, each in its own square clip. Always
     * returns true.
     */
    public static boolean drawSplash(Graphics graphics) {
        graphics.setColor(0x221E1F);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);

        int logoH = splashLogo.getHeight();
        int waveH = splashWaves.getHeight();
        // Parsed as (320 - (logoH + 2 × waveH) - 4) >> 1, which centres the logo and two wave rows
        // with their 2-pixel gaps.
        int startY = SCREEN_H - (logoH + waveH + waveH) - 4 >> 1;
        int startX = SCREEN_W + splashLogo.getWidth() >> 1;

        graphics.drawImage(splashLogo, startX, startY, Graphics.TOP | Graphics.RIGHT);
        int y = startY + 2 + logoH;
        int baseX = startX - (2 + waveH);

        graphics.setClip(baseX, y, waveH, waveH);
        graphics.drawImage(splashWaves, baseX - (waveH << 1), y, Graphics.TOP | Graphics.LEFT);
        y += 2 + waveH;
        graphics.setClip(baseX, y, waveH, waveH);
        graphics.drawImage(splashWaves, baseX - waveH, y, Graphics.TOP | Graphics.LEFT);
        baseX -= 2 + waveH;
        graphics.setClip(baseX, y, waveH, waveH);
        graphics.drawImage(splashWaves, baseX, y, Graphics.TOP | Graphics.LEFT);

        return true;
    }


    private static void drawFooterText(Graphics graphics, String text, int x, int y, int anchor) {
        if (text != null) {
            drawTextFont(graphics, text, x, y, anchor);
        }
    }

    private static void drawTextFont(Graphics graphics, String text, int x, int y, int anchor) {
        smallFont.drawString(graphics, text, x, y, anchor);
    }

    /**
     * Both labels are bottom-anchored at y 316 in smallFont, on the left and right edges, and a
     * null label is simply not drawn.
     */
    public static void drawFooter(Graphics graphics, String left, String right) {
        drawFooterText(graphics, left, 4, 316, Graphics.BOTTOM | Graphics.LEFT);
        drawFooterText(graphics, right, 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static Image getImage(int id) {
        return images[id];
    }

    public static byte[] getBytes(int id) {
        return byteBlobs[id];
    }

    /**
     * Bit 1 of bitmask clears the block's image slots and bit 2 its blob slots, from the block's
     * start up to the next block's start. Block 3's blob range is 13 to 13, so it clears nothing.
     */
    public static void releaseImages(byte blockId, byte bitmask) {
        if ((bitmask & 1) != 0) {
            for (int i = imageBlockStart[blockId]; i < imageBlockStart[blockId + 1]; i++) {
                images[i] = null;
            }
        }

        if ((bitmask & 2) != 0) {
            for (int i = byteBlockStart[blockId]; i < byteBlockStart[blockId + 1]; i++) {
                byteBlobs[i] = null;
            }
        }

        System.gc();
        System.gc();
    }

    public static void loadResourceBlock(byte blockId) {
        // The block counts as loaded when its first image slot and first blob slot are both
        // filled.
        if (images[imageBlockStart[blockId]] != null && byteBlobs[byteBlockStart[blockId]] != null) {
            return;
        }

        String resName = new StringBuffer()
            .append("/P")
            .append(blockId)
            .append(".bin")
            .toString();
        // Block layout: 4 skipped bytes, a short giving the scratch buffer size, the image and
        // blob counts, a 16-byte shared header, then entries of type byte, size short and data.
        // Entries fill image and blob slots in order from the block's start.
        DataInputStream in = new DataInputStream(resName.getClass().getResourceAsStream(resName));
        try {
            in.skipBytes(4);
            int buffLen = in.readShort();
            byte[] buffer = new byte[buffLen];
            byte imgCount = in.readByte();
            byte blobCount = in.readByte();
            byte[] preheader = new byte[16];
            in.readFully(preheader);
            int nextImg = imageBlockStart[blockId];
            int nextBlob = byteBlockStart[blockId];
            for (int i = 0; i < imgCount + blobCount; i++) {
                byte type = in.readByte();
                int size = in.readShort();

                switch (type) {
                    case 0: {
                        // An entry of size 0 leaves its slot null but still advances the slot
                        // counter, which keeps the later slots aligned.
                        if (size > 0) {
                            byteBlobs[nextBlob] = new byte[size];
                            in.readFully(byteBlobs[nextBlob], 0, size);
                        }
                        nextBlob++;
                        break;
                    }
                    case 2: {
                        // image stored without its shared 16-byte header
                        if (size > 0) {
                            // Type 2 images are stored without the shared 16-byte header, so it is
                            // copied into the buffer in front of the data before decoding.
                            System.arraycopy(preheader, 0, buffer, 0, 16);
                            in.readFully(buffer, 16, size);
                            images[nextImg] = Image.createImage(buffer, 0, size + 16);
                        }
                        nextImg++;
                        break;
                    }
                    default: {
                        if (size > 0) {
                            in.readFully(buffer, 0, size);
                            images[nextImg] = Image.createImage(buffer, 0, size);
                        }
                        nextImg++;
                        break;
                    }
                }
            }
            // Any exception ends the read silently, leaving the rest of the block's slots null.
            in.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    public static void initTables() {
        // Blocks 0 to 3 own images 0–1, 2–9, 10–25 and 26–34, and blobs 0–3, 4–6, 7–12 and none.
        // The arrays below are sized 35 and 13 to match the last start entries.
        imageBlockStart = new byte[]{0, 2, 10, 26, 35};
        byteBlockStart = new byte[]{0, 4, 7, 13, 13};
        String[][] imageDeps = {
            {"/arrows.png", "/whiteFont.png"},
            {"/background.png", "/backgroundTitle.png", "/difficulty.png", "/flags.png", "/menuBuoys.png", "/orangeFont.png", "/smallFont.png", "/titleFont.png"},
            {"/buoy.png", "/buoyArrows.png", "/chrono.png", "/fault.png", "/helm.png", "/helmDot.png", "/jib.png", "/mainSail.png", "/miniBuoy.png", "/miniBuoyFocus.png", "/nextBuoy.png", "/rankingCorners.png", "/sideArrow.png", "/sideArrow2.png", "/timeBanner.png", "/warning.png"},
            {"/buoyShadow.png", "/cloud0.png", "/cloud1.png", "/cloud2.png", "/cloudShadow0.png", "/cloudShadow1.png", "/cloudShadow2.png", "/foam.png", "/sea.png"}
        };
        String[][] byteDeps = {
            {"/cos.tbl", "/missions.bin", "/sqrt.tbl", "/whiteFont.b2f"},
            {"/orangeFont.b2f", "/smallFont.b2f", "/titleFont.b2f"},
            {"/hull.png_raw", "/inGameFont.b2f", "/inGameFont.png_raw", "/jib.b2s", "/mainSail.b2s", "/spi.png_raw"},
            new String[0]
        };
        images = new Image[35];
        byteBlobs = new byte[13][];
    }

    static {
        // The tables must exist before any load or draw call, because every loader indexes images
        // and byteBlobs.
        initTables();
        spriteSlots = new Object[ 6 ];
    }
}
