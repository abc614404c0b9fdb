/*
 * A full-screen game canvas that draws whichever screen GameController reports and turns key
 * events into game key codes. paint picks a drawing path by state number, overlays any status
 * text, and discards exceptions raised while drawing. setScreen swaps screen assets when the state
 * changes and passes the frame time on every call. wrapText splits text into line offsets for a
 * given BitmapFont width. Visibility changes stop sound and notify the game.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas {  
	
    public static BitmapFont font;
    private static CyclicMenu menu;
    private static int lastScreen;
    private static boolean hidden = false;
    /**
     * Shared result buffer for mapKeys that every key event reuses; the receiver sees up to three
     * codes ended by -1 and must read them before the next event overwrites them.
     */
    private static int[] keyMap = new int[3];
    
    public MainCanvas() {
    	// Passing false keeps key events flowing to keyPressed and keyReleased instead of only to
    	// getKeyStates.
    	super(false);
        setFullScreenMode(true);
        // -1 marks that no screen's assets are loaded yet.
        lastScreen = -1;
        menu = null;
        RaceScreenRenderer.clearReadyFlag();
    }
    
    public static void drawFrame(Graphics g) {
    	RaceScreenRenderer.drawBackdrop(g);
    	RaceScreenRenderer.drawTitle(g,GameController.getFrameTitle());
    	RaceScreenRenderer.drawTextBox(g,GameController.getFrameText());
    	RaceScreenRenderer.drawFooter(g,GameState.selectLabel,null);
    }
      
    public void paint(Graphics g) {
       if (DigitWriter.getActiveMenu() != menu) {
            menu = DigitWriter.getActiveMenu();
        }
        try {
        	// An exception while drawing is swallowed, so a failing screen leaves a partial frame
        	// instead of ending paint; the overlay text is drawn last, on top of the screen.
        	drawState(g,GameController.getState());
            String status = GameController.getOverlayText();
                if (status != null) {
                    RaceScreenRenderer.drawTextBox(g,status);
                }
        } 
        catch (Throwable err) {
        }
    }
    
    public final void drawState(Graphics g, int state) {
    	// States 1 and 2 share the menu screen, state 3 keeps drawing the splash until drawSplash
    	// returns true, and any number without a case goes to RaceScreenRenderer.drawScreen.
    	switch (state) {
            case 0:
                drawLoading(g);
                break;
            case 3:
                if (RaceScreenRenderer.drawSplash(g)) {
                    GameController.onSplashDone();
                }
                break;
            case 1:
            case 2:
                CyclicMenu selector = DigitWriter.getActiveMenu();
                RaceScreenRenderer.drawBackdrop(g);
                RaceScreenRenderer.drawTitle(g,selector.title);
                RaceScreenRenderer.drawMenuItems(g,selector);
                RaceScreenRenderer.drawFooter(g,GameState.selectLabel,GameState.backLabel);
                break;
            case 20:
                drawFrame(g);
                break;
            case 30:
                RaceScreenRenderer.drawBackdrop(g);
                RaceScreenRenderer.drawTitle(g,GameState.getText(36));
                RaceScreenRenderer.drawTextBox(g,GameState.getText(66));
                RaceScreenRenderer.drawFooter(g,GameState.selectLabel,GameState.backLabel);
                break;
            default:
                RaceScreenRenderer.drawScreen(g, state);
                break;
        }
    }
    
    public static void drawLoading(Graphics g) {
        // Sized for a fixed 240 by 320 screen; the text sits with its bottom edge at the centre
        // point.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        String status = GameState.getText(69);
        if (status != null) {
            g.drawString(status,120,160,Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
    
    public static void setScreen(int dt) {
        // Assets are swapped only on a state change, unloading the previous state's assets before
        // loading the new ones; onStateChange still runs on every call with dt.
        if (GameController.stateChanged()) {
            RaceScreenRenderer.unloadScreenAssets(lastScreen);
            RaceScreenRenderer.loadScreenAssets(GameController.getState());
            System.gc();
            lastScreen = GameController.getState();
        }
        RaceScreenRenderer.onStateChange(GameController.getState(),dt);
    }
    // Ensure the text is word-wrapped cleanly to fit in 
    // the specified pixel width.
    public static int wrapText(String text,BitmapFont font,short[] lines,int wrapWidth) {
        int i = 0;
        int s = font.charWidth(' ');
        int l = 1;
        lines[0] = 0;
        int w = 0;
        int length = text.length();
        while ((i < length) && (l < lines.length)) {
            int newline = text.indexOf('\n',i);
            int space = text.indexOf(' ',i);
            if (space == -1) {
                space = length;
            }
            // A newline before the next space ends the line: if the text up to it would overflow,
            // a break is first inserted at i, and then a new line starts right after the newline.
            if ((newline != -1) && (newline < space)) {
                if (w + font.rangeWidth(text,i,newline - i) > wrapWidth) {
                    lines[l++] = (short)i;
                }                   
                i = newline + 1;
                w = 0;
                if (l < lines.length) {
                    lines[l++] = (short)i;
                }
                continue;
            }
            int rw = font.rangeWidth(text,i,space - i);
            // A word fits only while the width so far, the word and one trailing space stay
            // strictly below wrapWidth; otherwise it starts a new line.
            if (w + rw + s < wrapWidth) {
            } else {
                lines[l++] = (short)i;
                w = 0;
            }
            i = space + 1;
            w += rw + s;
        }
        // When the lines are full, the count is pushed past lines.length to signal the overflow;
        // otherwise i - 1 is the position just after the final word.
        if (l >= lines.length) {
            l++;
        } else if (w > 0) {
            lines[l++] = (short)(i - 1);
        }
        return l;
    }
    // Handle button presses. 
    public void keyPressed(int kcode) {
        GameController.onKeysPressed(mapKeys(kcode,keyMap));
    }    
    // Handle button releases.  
    public void keyReleased(int kcode) {
        GameController.onKeysReleased(mapKeys(kcode,keyMap));
    }    
    public synchronized void hideNotify() {
        // Repeated hide notifications do the work only once, until showNotify clears the flag.
        if (hidden) {
            return;
        }
        hidden = true;
        if (GameController.soundEnabled) {
            SoundManager.stopAll();
        }
        DigitWriter.handleHide();
        super.hideNotify();
    }
    // Signal to the game that the main canvas is
    // in the foreground again. 
    public synchronized void showNotify() {
        hidden = false;
        GameController.onShow();
        super.showNotify();
    }
    // Map raw key codes to keys defined by the Game API,
    // and including numerics. 
    private int[] mapKeys(int kcode,int[] keys) {
        boolean game = false;
        int index = 0;
        // A digit key yields its digit and is also checked for a game action, so one key can
        // produce two codes.
        if ((kcode >= '0') && (kcode <= '9')) {
            keys[index++] = kcode - '0';
            game = true;
        } else {
            switch (kcode) {
                case Canvas.KEY_POUND:
                    keys[index++] = 19; 
                    break;
                case Canvas.KEY_STAR:
                    keys[index++] = 18;
                    break;
                // These raw codes and the star and pound keys get fixed codes; any other key is
                // looked up only as a game action.
                case -6:
                    keys[index++] = 11; 
                    break;
                case -7:
                    keys[index++] = 12;
                    break;
                case -8:
                    keys[index++] = 17;
                    break;
                default:
                    game = true;
                    break;
            }
	}
        if (game) {
            int action = getGameAction(kcode);
            switch (action) {
                case Canvas.UP:
                    keys[index++] = 13;
                    break;
                case Canvas.DOWN:
                    keys[index++] = 14;
                    break;
                case Canvas.LEFT:
                    keys[index++] = 15;
                    break;
                case Canvas.RIGHT:
                    keys[index++] = 16;
                    break;
                case Canvas.FIRE:
                    keys[index++] = 10;
                    break;
            }
        }
        // -1 ends the list when fewer than keys.length codes were written.
        if (index < keys.length) {
            keys[index] = -1;    
        }
        return keys;
    }          
}
