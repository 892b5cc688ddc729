/*
 * Contract for menu rows: drawing at a position, selectability, and handling numeric action codes.
 */
import javax.microedition.lcdui.Graphics;

public interface Item {
    void draw(Graphics g, int y, int x);

    boolean isSelectable();

    void handleAction(int code);
}
