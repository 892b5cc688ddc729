/*
 * Draws the game and turns keys and touches into the bike's control flags. paint shows a splash
 * screen with a load bar, or clears to white and draws the track through the drawLine, setColor
 * and flag callbacks, then the bike, and then either the menu or the clock, message and touch
 * buttons. Key events go to the menu controller while Micro.menuShown is set; otherwise each key
 * maps to control bits through the current input mode's table, and a key with no role opens the
 * menu. A touch in the bottom strip holds one control until release, and its highlight stays 150
 * ms longer. Painting and input do nothing until setGeometry and setMenuController have both been
 * called.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The start screens, the race view with the bike, clock and messages, the menus drawn over the
 * world, the keys of the three input modes and the on-screen touch buttons.
 */
public class GameCanvas extends Canvas implements CommandListener {
    /**
     * Icon sizes by index: 2 up arrow, 3 down arrow, 5/6/7 medals, 8 lock, 9 open lock.
     */
    public static int[] imageWidths = new int[10];
    public static int[] imageHeights = new int[10];
    /**
     * Width of each cell in the icon strip, where icon i starts at x = i * 10.
     */
    private static final int ICON_SIZE = 10;
    /** Controls on each input mode's keys, as bits: 1 accelerate, 2 brake, 4 forward, 8 back. */
    private static final int[][] DIGIT_CONTROLS = {
        {0, 9, 0, 5, 0, 0, 0, 10, 0, 6},
        {0, 1, 0, 0, 2, 8, 4, 0, 0, 0},
        {0, 0, 0, 1, 8, 4, 2, 0, 0, 0}};
    /** The touch buttons from left to right, by the control each drives. */
    private static final int[] BUTTON_CONTROL = {3, 1, 0, 2};
    /**
     * Indexed by control number, not by slot, so paint looks a label up through BUTTON_CONTROL;
     * the slots from left to right are back, brake, accelerate and forward.
     */
    private static final String[] BUTTON_LABEL = {"\u52a0\u901f", "\u5239\u8f66", "\u524d\u503e", "\u540e\u503e"};
    public Image cursorImage;
    public int cursorWidth;
    public int cursorHeight;
    /**
     * While false, key presses and touches during a race are ignored, but key releases still clear
     * controls.
     */
    public boolean gameActive = false;
    private Micro micro;
    private Geometry geometry;
    private MenuController menuController;
    private Image icons;
    /** Textured sprites: 0 the vehicle's wheel, 1 the driver's helmet; null draws lines. */
    private Image[] sprites = new Image[2];
    /**
     * 0 draws the game, 1 a black screen with white text, and any other value a white screen with
     * black text.
     */
    private int splash = 0;
    /**
     * The Graphics of the current paint, kept so that the track's callbacks can draw on it; it is
     * set only while paint runs.
     */
    private Graphics graphics;
    private int cameraX;
    private int cameraY;
    private String message = null;
    private long messageEnd = 0L;
    /**
     * Row of DIGIT_CONTROLS; only mode 0 also maps the direction game actions.
     */
    private int inputMode = 0;
    private boolean softKeys = false;
    /**
     * Set by a press in the menu, so a FIRE release whose press came before the menu opened does
     * not select.
     */
    private boolean menuKeyDown = false;
    /**
     * The control held by the current touch, or -1 when none is held.
     */
    private int pointerControl = -1;
    /**
     * Indexed by control; a true entry draws that button darker.
     */
    private boolean[] highlighted = new boolean[4];
    private Timer timer = new Timer();

    public GameCanvas(Micro micro) throws IOException {
        this.micro = micro;
        this.icons = Image.createImage("/icons.png");
        for (int i = 0; i < 10; ++i) {
            imageWidths[i] = ICON_SIZE;
            imageHeights[i] = ICON_SIZE;
        }
        this.cursorImage = Image.createImage("/cursor.png");
        // A sixth of the cursor image in each direction.
        this.cursorWidth = this.cursorImage.getWidth() / 6;
        this.cursorHeight = this.cursorImage.getHeight() / 6;
    }

    public final void setSplash(int splash) {
        this.splash = splash;
        this.repaint();
    }

    public final void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public final void setMenuController(MenuController menuController) {
        this.menuController = menuController;
    }

    /**
     * Places the camera: the world pixel drawn at the middle of the screen.
     */
    public final void setCameraOffset(int x, int y) {
        this.cameraX = x;
        this.cameraY = y;
    }

    public final void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }

    public final void setSoftKeys(boolean on) {
        this.softKeys = on;
        this.repaint();
    }

    /**
     * Loads the sprites that the flags ask for (bit 0 vehicle, bit 1 driver) and returns the flags
     * of those that loaded.
     */
    public final int loadSkins(int flags) {
        // Each sprite is cleared first, so a cleared flag falls back to lines, and a failed load
        // leaves null with its bit unset; flags 3 with a missing helmet image return 1.
        String[] names = {"/wheel.png", "/helmet.png"};
        int loaded = 0;
        for (int i = 0; i < 2; ++i) {
            this.sprites[i] = null;
            if ((flags & 1 << i) != 0) {
                try {
                    this.sprites[i] = Image.createImage(names[i]);
                    loaded |= 1 << i;
                } catch (IOException e) {
                }
            }
        }
        return loaded;
    }

    public final void showMessage(String text, int ms) {
        this.message = text;
        // The message expires when paint finds the clock past messageEnd; it is never cleared.
        this.messageEnd = System.currentTimeMillis() + ms;
    }

    public final void restart() {
        // Releases every control so that a key or touch held across the restart does not stay
        // pressed.
        this.releaseControls();
        this.repaint();
    }

    public final void enterMenu() {
        this.releaseControls();
        this.repaint();
    }

    public final void exitMenu() {
        this.releaseControls();
        this.repaint();
    }

    /**
     * geometry may still be null here, so only the highlights and pointer are reset then.
     */
    private void releaseControls() {
        for (int i = 0; i < 4; ++i) {
            this.highlighted[i] = false;
            if (this.geometry != null) {
                this.geometry.controls[i] = false;
            }
        }
        this.pointerControl = -1;
    }

    /**
     * The timed part of a touch button: its highlight ends.
     */
    public final void flash(int index) {
        this.highlighted[index] = false;
        this.repaint();
    }

    public final void beginPaint(Graphics g) {
        // Subtracting the current translation puts the origin back at the screen corner whatever
        // an earlier paint left.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setFont(Font.getDefaultFont());
    }

    protected synchronized void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        this.beginPaint(g);
        if (this.splash != 0) {
            g.setColor(this.splash == 1 ? 0 : 0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(this.splash == 1 ? 0xffffff : 0);
            g.drawString(this.splash == 1 ? "\u6469\u6258\u8f66" : "\u8f7d\u5165\u4e2d...", width / 2, height / 2 - 24, Graphics.TOP | Graphics.HCENTER);
            g.drawRect(width / 4, height / 2, width / 2, 6);
            // loadProgress counts in tenths: on a 240-pixel screen, progress 4 fills 120 * 4 / 10
            // = 48 pixels.
            g.fillRect(width / 4, height / 2, width / 2 * Micro.loadProgress / 10, 6);
            return;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        // Until both are set, the screen stays white.
        if (this.geometry == null || this.menuController == null) {
            return;
        }
        this.graphics = g;
        this.setCameraOffset(this.geometry.cameraX, this.geometry.cameraY);
        Track track = this.micro.track.track;
        if (Settings.perspective) {
            // Pixels become 16.16 world units by multiplying by 65536 / 8: a camera x of 100
            // pixels gives 819200, or 12.5 units.
            track.drawAt(this, this.cameraX << 16 >> 3, this.cameraY << 16 >> 3);
        } else {
            g.setColor(0, 255, 0);
            track.draw(this);
        }
        this.drawBike(g);
        if (Micro.menuShown) {
            this.menuController.paint(g);
            return;
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0);
        // Milliseconds become hundredths shown as mm:ss.cc; 83450 ms gives 8345, shown as
        // 01:23.45.
        long centis = this.micro.raceTime / 10L;
        String clock = (centis / 6000L < 10L ? "0" : "") + centis / 6000L + (centis / 100L % 60L < 10L ? ":0" : ":") + centis / 100L % 60L + (centis % 100L < 10L ? ".0" : ".") + centis % 100L;
        g.drawString(clock, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
        if (this.message != null && System.currentTimeMillis() < this.messageEnd) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(this.message, width / 2, height / 3, Graphics.TOP | Graphics.HCENTER);
        }
        // The buttons need both the soft-key setting and a touch screen.
        if (this.softKeys && this.hasPointerEvents()) {
            g.setFont(Font.getDefaultFont());
            int buttonWidth = width / 4;
            for (int slot = 0; slot < 4; ++slot) {
                int control = BUTTON_CONTROL[slot];
                // The shade follows the slot's control, not the slot itself.
                g.setColor(this.highlighted[control] ? 0x808080 : 0xd0d0d0);
                g.fillRect(slot * buttonWidth + 1, height - 22, buttonWidth - 2, 21);
                g.setColor(0);
                g.drawString(BUTTON_LABEL[control], slot * buttonWidth + buttonWidth / 2, height - 20, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * The bike in lines, or with the wheel and helmet sprites where the loaded flags ask for them.
     */
    private void drawBike(Graphics g) {
        int[] px = new int[4];
        int[] py = new int[4];
        for (int i = 0; i < 4; ++i) {
            px[i] = this.screenX(this.geometry.partX[i]);
            py[i] = this.screenY(this.geometry.partY[i]);
        }
        int[] radius = this.geometry.partRadius;
        g.setColor(0x303030);
        // With the wheel sprite, a red filled triangle between both wheels and the frame point
        // replaces the two frame lines.
        if (this.sprites[0] != null) {
            g.setColor(0xc02020);
            g.fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
            for (int i = 0; i < 2; ++i) {
                g.drawImage(this.sprites[0], px[i], py[i], Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            g.drawLine(px[0], py[0], px[2], py[2]);
            g.drawLine(px[1], py[1], px[2], py[2]);
            for (int i = 0; i < 2; ++i) {
                // The arc's box is 2r on each side around the centre, giving a full circle of
                // radius r.
                g.drawArc(px[i] - radius[i], py[i] - radius[i], radius[i] << 1, radius[i] << 1, 0, 360);
            }
        }
        g.setColor(0x0000a0);
        g.drawLine(px[2], py[2], px[3], py[3]);
        if (this.sprites[1] != null) {
            // A second line one pixel to the right thickens the body under the helmet.
            g.drawLine(px[2] + 1, py[2], px[3] + 1, py[3]);
            g.drawImage(this.sprites[1], px[3], py[3], Graphics.VCENTER | Graphics.HCENTER);
        } else {
            g.drawArc(px[3] - radius[3], py[3] - radius[3], radius[3] << 1, radius[3] << 1, 0, 360);
        }
    }

    private int screenX(int x) {
        // The camera point lands at the screen's centre.
        return x - this.cameraX + (this.getWidth() >> 1);
    }

    private int screenY(int y) {
        // World y points up and screen y down: at height 320 with camera y 100, world y 110 maps
        // to 160 - 10 = 150.
        return (this.getHeight() >> 1) - (y - this.cameraY);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        // Called back by the track during paint and uses its stored Graphics.
        this.graphics.drawLine(this.screenX(x1), this.screenY(y1), this.screenX(x2), this.screenY(y2));
    }

    public final void setColor(int red, int green, int blue) {
        this.graphics.setColor(red, green, blue);
    }

    /**
     * The start flag, green, on a pole at a track point.
     */
    public final void drawStartFlag(int x, int y) {
        this.drawFlag(x, y, 0x00a000);
    }

    /**
     * The finish flag, red.
     */
    public final void drawFinishFlag(int x, int y) {
        this.drawFlag(x, y, 0xe00000);
    }

    private void drawFlag(int x, int y, int color) {
        int sx = this.screenX(x);
        int sy = this.screenY(y);
        this.graphics.setColor(0);
        // A 24-pixel pole rises from the point, with a 10 by 7 flag at its top right.
        this.graphics.drawLine(sx, sy, sx, sy - 24);
        this.graphics.setColor(color);
        this.graphics.fillRect(sx + 1, sy - 24, 10, 7);
    }

    public final void drawIcon(Graphics g, int index, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, which is saved above and restored after
        // drawing.
        g.clipRect(x, y, imageWidths[index], imageHeights[index]);
        // Shifting the strip left by index cells puts icon index at x; the clip hides the rest.
        g.drawImage(this.icons, x - index * ICON_SIZE, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The controls a key drives in the current input mode, as bits; 0 for a key with no role.
     */
    private int controlsOf(int key) {
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            int digit = DIGIT_CONTROLS[this.inputMode][key - KEY_NUM0];
            // In mode 0 a digit with no table entry falls through to the game actions, so the
            // direction digits still work.
            if (digit != 0 || this.inputMode != 0) {
                return digit;
            }
        }
        if (this.inputMode != 0) {
            return 0;
        }
        int action = 0;
        // getGameAction throws for a key code it does not know; the action then stays 0, which
        // means no role.
        try {
            action = this.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case RIGHT:
                return 4;
            case LEFT:
                return 8;
            default:
                return 0;
        }
    }

    private void setControls(int bits, boolean down) {
        for (int i = 0; i < 4; ++i) {
            // Only the given bits change, so releasing one key leaves another key's controls held.
            if ((bits & 1 << i) != 0) {
                this.geometry.controls[i] = down;
            }
        }
    }

    protected void keyPressed(int key) {
        if (this.menuController == null) {
            return;
        }
        if (Micro.menuShown) {
            this.menuKeyDown = true;
            this.menuController.keyPressed(key);
            return;
        }
        this.menuKeyDown = false;
        if (!this.gameActive) {
            return;
        }
        int bits = this.controlsOf(key);
        // A key with no control during a race opens the menu instead.
        if (bits == 0) {
            this.micro.showMenu();
            return;
        }
        this.setControls(bits, true);
    }

    protected void keyReleased(int key) {
        if (this.menuController == null) {
            return;
        }
        if (Micro.menuShown) {
            // FIRE selects on release, and only when it was also pressed in the menu.
            if (this.menuKeyDown && this.getGameAction(key) == FIRE) {
                this.menuController.handleKey(key);
            }
            this.menuKeyDown = false;
            return;
        }
        // Runs even while gameActive is false, so controls held at that moment are cleared.
        this.setControls(this.controlsOf(key), false);
    }

    protected void pointerPressed(int x, int y) {
        // Only a touch in the bottom 22-pixel strip, during an active race with soft keys on,
        // presses a button.
        if (Micro.menuShown || !this.gameActive || !this.softKeys || y < this.getHeight() - 22) {
            return;
        }
        int slot = x * 4 / this.getWidth();
        // The slot is clamped, since x equal to the width gives 4 * width / width = 4.
        this.pointerControl = BUTTON_CONTROL[slot < 0 ? 0 : (slot > 3 ? 3 : slot)];
        this.geometry.controls[this.pointerControl] = true;
        this.highlighted[this.pointerControl] = true;
        this.repaint();
    }

    protected void pointerReleased(int x, int y) {
        if (this.pointerControl < 0) {
            return;
        }
        this.geometry.controls[this.pointerControl] = false;
        // The control is released at once, while a FlashTask 150 ms later ends the highlight.
        this.timer.schedule(new FlashTask(this.pointerControl, this.micro), 150L);
        this.pointerControl = -1;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (this.menuController == null) {
            return;
        }
        if (command == this.menuController.okCommand) {
            // OK acts like FIRE; Back opens the parent page, and does nothing on a page without
            // one.
            this.menuController.handleKey(this.getKeyCode(FIRE));
        } else if (command == this.menuController.backCommand && this.menuController.currentMenu != null && this.menuController.currentMenu.parent != null) {
            this.menuController.openPage(this.menuController.currentMenu.parent, true);
        }
    }
}
