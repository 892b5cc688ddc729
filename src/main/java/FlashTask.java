/*
 * Serves three roles chosen by constructor: a timer task whose run calls flash on the app canvas
 * with its stored index, a menu entry that draws its text plus ">" and opens its host page when
 * activated, and nine public int fields that the no-argument constructor zeroes through reset.
 * Each constructor fills only its own role's fields, so run needs the (index, app) constructor and
 * handleAction and draw need the menu one.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class FlashTask extends TimerTask implements Item {
    public int stateA = 0;
    public int stateB = 0;
    public int stateC = 0;
    public int stateD;
    public int stateE;
    public int stateF = 0;
    public int stateG;
    public int stateH = 0;
    public int stateI = 0;
    private int index;
    private Micro app;
    private String label;
    private Menu host;
    private MenuHost manager;

    public FlashTask() {
        this.reset();
    }

    public final void reset() {
        this.stateC = 0;
        this.stateB = 0;
        this.stateA = 0;
        this.stateF = 0;
        this.stateE = 0;
        this.stateD = 0;
        this.stateI = 0;
        this.stateH = 0;
        this.stateG = 0;
    }

    public FlashTask(int index, Micro app) {
        this.app = app;
        this.index = index;
    }

    public final void run() {
        this.app.canvas.flash(this.index);
    }

    public FlashTask(String text, Menu host, MenuHost manager) {
        this.label = new StringBuffer().append(text).append(">").toString();
        this.host = host;
        this.manager = manager;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void handleAction(int code) {
        switch(code) {
            case 1:
            case 2:
                // The current page is read and stored as the host's parent before openPage
                // switches to the host.
                this.manager.selectItem(this);
                this.host.parent = this.manager.currentPage();
                this.manager.openPage(this.host, false);
                break;
            default:
                break;
        }

    }

    public final void draw(Graphics g, int y, int x) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the label's top-left corner.
        g.drawString(this.label, x, y, 20);
    }
}
