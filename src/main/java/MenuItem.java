/*
 * Implements one menu row in one of two modes. As an option entry it only reports key 1 to its
 * host. As a setting it shows a label, a colon and the current value. A toggle cycles index 0 and
 * 1 with two fixed labels. A list item keeps an options array, a maxIndex above which options are
 * drawn locked, and a submenu of option entries. The list item hosts those entries, so choosing
 * one updates its index, returns to parentMenu through its own host and reports the item upward.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem implements MenuHost, Item {
    private Micro midlet;
    String[] options;
    int optionIndex;
    /**
     * Highest unlocked option index; options above it get the lock icon.
     */
    int maxIndex;
    private String label;
    private MenuHost host;
    Menu subMenu;
    Menu parentMenu;
    private boolean isToggle;
    /**
     * Set by key 1 on a list item and cleared by consumePressed.
     */
    private boolean activated;
    private String valueText;
    private boolean isOption;
    private boolean showIcon;
    private boolean locked;
    private MenuItem[] optionItems;

    public MenuItem(final String label, final int selectedIndex, final MenuHost host, final String[] options, final boolean isToggle, final Micro midlet, final Menu parentMenu, final boolean isOption) {
        this.subMenu = null;
        this.parentMenu = null;
        this.activated = false;
        this.midlet = null;
        this.optionItems = null;
        this.midlet = midlet;
        // Option entries keep only label, host and the locked flag; options and parentMenu stay
        // null.
        if (isOption) {
            this.isOption = true;
            this.label = label;
            this.host = host;
            this.locked = true;
            this.showIcon = false;
            return;
        }
        this.isOption = false;
        this.label = label + ":";
        this.optionIndex = selectedIndex;
        this.host = host;
        // A null options array becomes one empty string, so maxIndex is 0.
        if ((this.options = options) == null) {
            this.options = new String[]{""};
        }
        this.maxIndex = this.options.length - 1;
        this.isToggle = isToggle;
        // Wraps an out-of-range start index before the toggle or list branch runs.
        this.setOption(selectedIndex);
        if (isToggle) {
            // With a single option, setOption wraps 1 to 0; this branch restores 1 along with the
            // second label.
            if (selectedIndex == 1) {
                this.optionIndex = 1;
                this.valueText = "关闭";
                return;
            }
            this.valueText = "开启";
        } else {
            this.parentMenu = parentMenu;
            this.updateValueText();
            this.buildSubMenu();
        }
    }

    private void setIcon(final boolean showIcon, final boolean locked) {
        this.showIcon = showIcon;
        this.locked = locked;
    }

    /**
     * Clamps the index and maxIndex to the new length and rebuilds the submenu: index 4 over 3
     * options becomes 2.
     */
    public final void setOptions(final String[] options) {
        this.options = options;
        if (this.optionIndex > this.options.length - 1) {
            this.optionIndex = this.options.length - 1;
        }
        if (this.maxIndex > this.options.length - 1) {
            this.maxIndex = this.options.length - 1;
        }
        this.updateValueText();
        this.buildSubMenu();
    }

    /**
     * Builds a fresh page titled with the label, colon included, holding one option entry per
     * option, each hosted by this item; each addItem resets the page to its first row.
     */
    public final void buildSubMenu() {
        this.subMenu = new Menu(this.label, this.midlet, this.parentMenu, null);
        this.optionItems = new MenuItem[this.options.length];
        for (int i = 0; i < this.optionItems.length; ++i) {
            // Options above maxIndex show the locked icon.
            if (i > this.maxIndex) {
                this.optionItems[i] = new MenuItem(this.options[i], 0, this, null, false, this.midlet, this.parentMenu, true);
                this.optionItems[i].setIcon(true, true);
            } else {
                this.optionItems[i] = new MenuItem(this.options[i], 0, this, null, false, this.midlet, this.parentMenu, true);
            }
            this.subMenu.addItem(this.optionItems[i]);
        }
    }

    public final void setLabel(final String label) {
        if (this.isOption) {
            this.label = label;
            return;
        }
        this.label = label + ":";
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void handleAction(final int key) {
        if (this.isOption) {
            if (key == 1) {
                this.host.selectItem(this);
            }
            return;
        }
        switch (key) {
            // For settings, key 1 flips a toggle or marks a list item as activated, then reports
            // to the host.
            case 1: {
                if (this.isToggle) {
                    if (++this.optionIndex > 1) {
                        this.optionIndex = 0;
                    }
                    if (this.optionIndex == 1) {
                        this.valueText = "关闭";
                    } else {
                        this.valueText = "开启";
                    }
                    this.host.selectItem(this);
                    return;
                }
                this.activated = true;
                this.host.selectItem(this);
                return;
            }
            case 2: {
                // A toggle moves only from 1 to 0 on key 2, and only from 0 to 1 on key 3.
                if (this.isToggle) {
                    if (this.optionIndex == 1) {
                        this.optionIndex = 0;
                        this.valueText = "开启";
                        this.host.selectItem(this);
                    }
                    return;
                }
                // Key 2 steps a list forward, past maxIndex too, and reports only when the index
                // changed; key 3 does the same backward.
                if (++this.optionIndex > this.options.length - 1) {
                    this.optionIndex = this.options.length - 1;
                } else {
                    this.host.selectItem(this);
                }
                this.updateValueText();
                return;
            }
            case 3: {
                if (this.isToggle) {
                    if (this.optionIndex == 0) {
                        this.optionIndex = 1;
                        this.valueText = "关闭";
                        this.host.selectItem(this);
                    }
                    return;
                }
                if (--this.optionIndex < 0) {
                    this.optionIndex = 0;
                } else {
                    this.updateValueText();
                    this.host.selectItem(this);
                }
                this.updateValueText();
            }
        }
    }

    private void updateValueText() {
        this.valueText = this.options[this.optionIndex];
    }

    /**
     * Anchor 20 is TOP|LEFT, so y is the top of the text.
     */
    public final void draw(final Graphics graphics, final int y, final int x) {
        if (this.isOption) {
            if (!this.showIcon) {
                graphics.drawString(this.label, x, y, 20);
                return;
            }
            graphics.drawString(this.label, x + GameCanvas.imageWidths[8] + 3, y, 20);
            if (this.locked) {
                // Centres the icon on the text: font height 12 and icon height 10 put its top at y
                // + 1.
                this.midlet.canvas.drawIcon(graphics, 8, x, y - GameCanvas.imageHeights[8] / 2 + graphics.getFont().getHeight() / 2);
                return;
            }
            this.midlet.canvas.drawIcon(graphics, 9, x, y - GameCanvas.imageHeights[9] / 2 + graphics.getFont().getHeight() / 2);
        } else {
            graphics.drawString(this.label, x, y, 20);
            int valueX = x + graphics.getFont().stringWidth(this.label);
            // A list value beyond maxIndex is preceded by the lock icon, which shifts the value
            // right.
            if (this.optionIndex > this.maxIndex && !this.isToggle) {
                this.midlet.canvas.drawIcon(graphics, 8, valueX + 1, y - GameCanvas.imageHeights[8] / 2 + graphics.getFont().getHeight() / 2);
                valueX += GameCanvas.imageWidths[9] + 1;
            }
            graphics.drawString(this.valueText, valueX + 2, y, 20);
        }
    }

    /**
     * Clamps maxIndex to the options, then locks the entries above maxUnlocked and clears the icon
     * on the others.
     */
    public final void setMaxIndex(final int maxUnlocked) {
        if ((this.maxIndex = maxUnlocked) > this.options.length - 1) {
            this.maxIndex = this.options.length - 1;
        }
        if (this.subMenu != null) {
            for (int i = 0; i < this.optionItems.length; ++i) {
                if (i > maxUnlocked) {
                    this.optionItems[i].setIcon(true, true);
                } else {
                    this.optionItems[i].setIcon(false, false);
                }
            }
        }
    }

    /**
     * Wraps rather than clamps: with 3 options, 3 becomes 0 and -1 becomes 2.
     */
    public final void setOption(final int optionIndex) {
        if ((this.optionIndex = optionIndex) > this.options.length - 1) {
            this.optionIndex = 0;
        }
        if (this.optionIndex < 0) {
            this.optionIndex = this.options.length - 1;
        }
        this.updateValueText();
    }

    public final Menu currentPage() {
        return this.subMenu;
    }

    public final void openPage(final Menu page, final boolean cached) {
    }

    /**
     * Records the index of the chosen entry, leaving it unchanged for an unknown item, then asks
     * the host to reopen parentMenu and reports this item as changed.
     */
    public final void selectItem(final Item item) {
        for (int i = 0; i < this.optionItems.length; ++i) {
            if (item == this.optionItems[i]) {
                this.optionIndex = i;
                this.updateValueText();
                break;
            }
        }
        this.host.openPage(this.parentMenu, true);
        this.host.selectItem(this);
    }

    /**
     * Returns the activated flag and clears it, so each key 1 press is seen once.
     */
    public final boolean consumePressed() {
        if (this.activated) {
            this.activated = false;
            return true;
        }
        return false;
    }
}
