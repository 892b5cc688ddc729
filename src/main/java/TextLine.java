/*
 * Draws one non-selectable text line with an indent, an optional font that overrides a class-wide
 * default, and an optional icon marker. wrapText breaks a string at spaces into such lines,
 * measured against a shared wrap width. draw, getBaseline and wrapText all read the static default
 * font, so setDefaultFont must run before any of them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLine implements Item {
    private String text;
    private Micro owner;
    private Font font;
    private boolean hasMarker;
    private int markerIcon;
    private int indent;
    private static Font defaultFont;
    /**
     * Shared by all lines; wrapText keeps each measured line narrower than this value minus 25.
     */
    private static int wrapWidth = 100;

    public TextLine(String text, Micro owner) {
        this.indent = 0;
        this.text = text;
        this.owner = owner;
        this.hasMarker = false;
        this.markerIcon = 0;
        this.font = null;
    }

    public static int getBaseline() {
        return defaultFont.getBaselinePosition();
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    public static void setDefaultFont(Font font) {
        defaultFont = font;
    }

    public static void setWrapWidth(int value) {
        wrapWidth = value;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final boolean isSelectable() {
        return false;
    }

    public final void handleAction(int code) {
    }

    public final void draw(Graphics g, int y, int x) {
        // The caller's font is saved and restored, so drawing a line leaves the Graphics font
        // unchanged.
        Font oldFont = g.getFont();

        g.setFont(defaultFont);
        if (this.font != null) {
            g.setFont(this.font);
        }

        // Only the text is indented; the marker icon is drawn at the unindented x.
        g.drawString(this.text, x + this.indent, y, 20);
        if (this.hasMarker) {
            this.owner.canvas.drawIcon(g, this.markerIcon, x, y);
        }

        g.setFont(oldFont);
    }

    /**
     * Each line ends just after a space. Example, where "aaa" and "bbb" fit but "aaa bbb" and "bbb
     * cc" do not: "aaa bbb ccc" gives "aaa ", then "bbb ", then "ccc", the last taken whole once
     * no space remains.
     */
    public static TextLine[] wrapText(String text, Micro owner) {
        int start = 0;
        int end = 0;
        Vector lines = new Vector();

        while (end < text.length()) {
            int space = text.indexOf(" ", start);
            if (space == -1) {
                end = space = text.length();
            }

            // Extend the line word by word while it still fits the wrap width
            while (end < text.length() && defaultFont.substringWidth(text, start, space - start) < wrapWidth - 25) {
                // end points just past the space, so each line keeps its trailing space.
                end = space + 1;
                space = text.indexOf(" ", space + 1);
                if (space != -1) {
                    continue;
                }

                // With no space left, the rest of the text joins this line only if it fits,
                // measured up to but excluding its last character.
                if (defaultFont.substringWidth(text, start, text.length() - 1 - start) <= wrapWidth - 25) {
                    end = text.length();
                }
                break;
            }

            lines.addElement(new TextLine(text.substring(start, end), owner));
            // Incrementing end and then setting start to end - 1 makes the next line begin exactly
            // where this one stopped.
            end++;
            start = end - 1;
        }

        TextLine[] result = new TextLine[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void setIndent(int value) {
        this.indent = value;
    }

    public final void setMarker(int index) {
        this.hasMarker = true;
        this.markerIcon = index;
    }
}
