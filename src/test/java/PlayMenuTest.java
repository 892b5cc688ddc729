/*
 * Checks the play menu reached through Phone. Its level row changes the track row, and its level
 * and track rows open pick lists whose rows can be locked. Choosing a locked track and starting
 * shows an alert and keeps the menu instead of racing. locked reads two private MenuItem flags by
 * reflection, because a row counts as locked only when both are set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** 游戏菜单: level, track and vehicle, their option lists and locks, and a locked start. */
public class PlayMenuTest {
    private static boolean locked(Object row) throws Exception {
        Field icon = MenuItem.class.getDeclaredField("showIcon");
        Field lock = MenuItem.class.getDeclaredField("locked");
        icon.setAccessible(true);
        lock.setAccessible(true);
        return icon.getBoolean(row) && lock.getBoolean(row);
    }

    @Test
    public void choicesStepOpenTheirListsAndLockedOnesDoNotStart() throws Exception {
        Phone.fresh();
        Phone.choose("\u6e38\u620f\u83dc\u5355");
        // A fresh game opens the play menu with six rows, each on the first value of its option.
        assertEquals("\u5f00\u59cb>\n\u7b49\u7ea7:\u7b80\u5355\n\u8d5b\u9053:\u8349\u5730\n\u673a\u8f66:100cc\n\u6700\u9ad8\u7eaa\u5f55>\n\u56de\u83dc\u5355\n", Phone.pageText());
        Phone.action(Canvas.DOWN);
        // RIGHT on the level row steps the level and also changes the track row. LEFT steps back,
        // and the track row returns to its first value.
        Phone.action(Canvas.RIGHT);
        assertEquals("\u7b49\u7ea7:\u666e\u901a", Phone.rowText(1));
        assertEquals("\u8d5b\u9053:\u98a0\u7c38\u8def", Phone.rowText(2));
        Phone.action(Canvas.LEFT);
        assertEquals("\u8d5b\u9053:\u8349\u5730", Phone.rowText(2));

        // FIRE on the level row opens its list of three levels. The second is open after the step
        // above, while the third is still locked.
        Phone.action(Canvas.FIRE);
        assertEquals("\u7b49\u7ea7:", Phone.page().title);
        assertEquals("\u7b80\u5355\n\u666e\u901a\n\u4e13\u5bb6?\n", Phone.pageText());
        assertFalse(locked(Phone.page().items.elementAt(1)));
        assertTrue(locked(Phone.page().items.elementAt(2)));
        // Picking the second level closes the list and shows it on the play menu's level row.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals("\u5f00\u59cb\u6e38\u620f", Phone.page().title);
        assertEquals("\u7b49\u7ea7:\u666e\u901a", Phone.rowText(1));

        // At this level, row 1 of the track list is locked.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals("\u8d5b\u9053:", Phone.page().title);
        assertTrue(locked(Phone.page().items.elementAt(1)));
        Phone.command(false);
        // RIGHT still steps the track row onto a locked track, leaving optionIndex above maxIndex.
        Phone.action(Canvas.RIGHT);
        assertEquals("\u8d5b\u9053:\u8df3\u53f0", Phone.rowText(2));
        assertTrue(Phone.micro.menuController.trackOption.optionIndex > Phone.micro.menuController.trackOption.maxIndex);

        // Starting with a locked track shows an alert. After 500 ms the menu is still shown on the
        // play menu page.
        Phone.choose("\u5f00\u59cb");
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Display.getDisplay(Phone.micro).getCurrent() instanceof Alert;
            }
        }, 2000);
        Alert alert = (Alert) Display.getDisplay(Phone.micro).getCurrent();
        assertEquals("\u5b8c\u6210\u66f4\u591a\u7684\u8d5b\u9053\u624d\u53ef\u4ee5\u5f00\u542f \u8fd9\u4e2a\u8d5b\u9053\u6216\u673a\u8f66\u3002", alert.getString());
        Thread.sleep(500L);
        assertTrue(Micro.menuShown);
        assertEquals("\u5f00\u59cb\u6e38\u620f", Phone.page().title);
    }
}
