/*
 * Models one menu page: an optional title, a Vector of Item rows, the selected index and an
 * inclusive window of rows on screen. The constructor derives fonts, offsets and a row count from
 * the canvas size. addItem refines that count and resets through selectFirst, while selectLast or
 * scrollTo move the window. handleKey passes keys to the selected item or, when the page is built
 * with name letters, steps a three-state pickState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Menu {
    Micro game;
    Menu parent;
    String title;
    /**
     * -1 after construction and after clear; handleKey ignores keys while it is -1.
     */
    int selected;
    Vector items;
    Font titleFont;
    Font itemFont;
    private Font smallFont;
    int margin;
    public int textOffset;
    int lineSpacing;
    int itemOffset;
    int firstVisible;
    int cursorFrame;
    int lastVisible;
    int visibleCount;
    int screenWidth;
    int screenHeight;
    boolean isNameEntry;
    int pickState;
    byte[] pickData;

    public Menu(final String title, final Micro midlet, final Menu parent, final byte[] nameLetters) {
        this.pickData = null;
        this.title = title;
        this.selected = -1;
        this.items = new Vector();
        this.game = midlet;
        this.parent = parent;
        this.screenWidth = midlet.canvas.getWidth();
        this.screenHeight = midlet.canvas.getHeight();
        // Proportional face throughout: a bold large title and plain small text; rows use bold
        // medium only on screens at least 128 pixels wide.
        this.titleFont = Font.getFont(64, 1, 16);
        this.smallFont = Font.getFont(64, 0, 8);
        if (this.screenWidth >= 128) {
            this.itemFont = Font.getFont(64, 1, 0);
        } else {
            this.itemFont = this.smallFont;
        }
        // TextLine's font and wrap width are static, so each new Menu overwrites them for all
        // pages.
        TextLine.setDefaultFont(this.smallFont);
        TextLine.setWrapWidth(this.screenWidth);
        this.margin = 1;
        if (this.screenWidth <= 100) {
            this.textOffset = 6;
        } else {
            this.textOffset = 9;
        }
        // Short screens drop the title, which also leaves its height out of the row count.
        if (this.screenHeight <= 100) {
            this.title = "";
        }
        // Set before name entry overrides textOffset, so it stays 13 or 16.
        this.itemOffset = this.textOffset + 7;
        this.lineSpacing = 2;
        this.cursorFrame = 0;
        // Counts the rows that fit below two margins, a 10-pixel reserve and the title: height
        // 160, title baseline 14 and item baseline 12 give (160-2-10-14)/14 = 9.
        if (!this.title.equals("")) {
            this.visibleCount = (this.screenHeight - (this.margin << 1) - 10 - this.titleFont.getBaselinePosition()) / (this.itemFont.getBaselinePosition() + this.lineSpacing);
        } else {
            this.visibleCount = (this.screenHeight - (this.margin << 1) - 10) / (this.itemFont.getBaselinePosition() + this.lineSpacing);
        }
        if (nameLetters != null) {
            this.isNameEntry = true;
            this.pickState = 0;
            this.textOffset = 8;
            this.pickData = nameLetters;
        } else {
            this.isNameEntry = false;
        }
        if (this.visibleCount > 13) {
            this.visibleCount = 13;
        }
    }

    /**
     * Picks the first selectable row that fits, else 0, and shows the list from the top; 20 items
     * and 9 rows give lastVisible 8.
     */
    public final void selectFirst() {
        if (this.isNameEntry) {
            this.pickState = 0;
            return;
        }
        if (this.items != null) {
            this.selected = 0;
            for (int i = 0; i < this.items.size() && i < this.visibleCount; ++i) {
                if (((Item) this.items.elementAt(i)).isSelectable()) {
                    this.selected = i;
                    break;
                }
            }
            this.firstVisible = 0;
            this.lastVisible = this.items.size() - 1;
            if (this.lastVisible > this.visibleCount - 1) {
                this.lastVisible = this.visibleCount - 1;
            }
        }
    }

    /**
     * Selects the last selectable row and scrolls so the list ends on screen: 20 items and 9 rows
     * give firstVisible 11 and lastVisible 19.
     */
    final void selectLast() {
        this.selected = this.items.size() - 1;
        for (int i = this.items.size() - 1; i > 0; --i) {
            if (((Item) this.items.elementAt(i)).isSelectable()) {
                this.selected = i;
                break;
            }
        }
        this.firstVisible = this.items.size() - this.visibleCount;
        if (this.firstVisible < 0) {
            this.firstVisible = 0;
        }
        this.lastVisible = this.items.size() - 1;
        if (this.lastVisible > this.selected + this.visibleCount) {
            this.lastVisible = this.selected + this.visibleCount;
        }
    }

    /**
     * Recounts visibleCount by stacking the heights of the items before the new one, starting from
     * the first row's top, until one passes the bottom limit; the count starts at one row.
     */
    public final void addItem(final Item item) {
        int y = this.margin;
        final Vector list = this.items;
        int count = 1;
        this.visibleCount = count;
        list.addElement(item);
        if (!this.title.equals("")) {
            y = this.titleFont.getBaselinePosition() + 2;
        }
        if (this.screenHeight < 100) {
            ++y;
        } else {
            y += 4;
        }
        for (int i = 0; i < this.items.size() - 1; ++i) {
            int nextY;
            if (((Item) this.items.elementAt(i)).isSelectable()) {
                nextY = y + (this.itemFont.getBaselinePosition() + this.lineSpacing);
            } else {
                // Rows that cannot be selected take the taller of a text line and image 5.
                nextY = y + ((TextLine.getBaseline() >= GameCanvas.imageHeights[5] ? TextLine.getBaseline() : GameCanvas.imageHeights[5]) + this.lineSpacing);
            }
            y = nextY;
            if (y > this.screenHeight - (this.margin << 1) - 10) {
                break;
            }
            ++count;
            this.visibleCount = count;
        }
        if (this.visibleCount > 13) {
            count = 13;
            this.visibleCount = count;
        }
        // Each addition resets selection and scrolling to the top.
        this.selectFirst();
    }

    public final void handleKey(final int key) {
        if (this.isNameEntry) {
            // name entry: key 1 moves to the next letter, and from the last one goes back to the parent
            switch (key) {
                case 1: {
                    if (this.pickState == 2) {
                        this.game.menuController.openPage(this.parent, false);
                        return;
                    }
                    ++this.pickState;
                    break;
                }
                // Keys 2 and 3 move pickState, which is held within 0 to 2.
                case 2: {
                    if (++this.pickState > 2) {
                        this.pickState = 2;
                        return;
                    }
                    break;
                }
                case 3: {
                    if (--this.pickState < 0) {
                        this.pickState = 0;
                        return;
                    }
                    break;
                }
            }
            return;
        }
        // Outside name entry, the key goes to the first selectable item at or after the selection.
        if (this.selected != -1) {
            for (int i = this.selected; i < this.items.size(); ++i) {
                final Item item;
                if ((item = (Item) this.items.elementAt(i)) != null && item.isSelectable()) {
                    item.handleAction(key);
                    return;
                }
            }
        }
    }

    public final void clear() {
        this.items.setSize(0);
        this.firstVisible = 0;
        this.lastVisible = 0;
        this.selected = -1;
    }

    /**
     * Restarts from the top and steps forward, sliding the window one row whenever the selection
     * passes lastVisible: with 9 rows, scrollTo(11) ends with rows 3 to 11 shown.
     */
    public final void scrollTo(final int index) {
        this.selectFirst();
        while (this.selected < index) {
            ++this.selected;
            if (this.selected <= this.lastVisible) {
                continue;
            }
            ++this.firstVisible;
            ++this.lastVisible;
        }
    }
}
