/*
 * Starts each test from a fresh game's main menu through @Before. It walks the pages with
 * Phone.action for keys and Phone.command for OK and Back, and checks pages by their title and the
 * text Phone builds for each row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Moving through the menu pages with the keys and the OK and Back commands. */
public class MenusTest {
    @Before
    public void start() throws Exception {
        Phone.fresh();
    }

    @Test
    public void upAndDownMoveAndWrapAround() throws Exception {
        // Row 0 is selected at start and DOWN moves to row 1. Two UP presses go to row 0 and then
        // wrap to the last row, and DOWN from the last row wraps back to row 0.
        Phone.action(Canvas.DOWN);
        assertEquals("\u8bbe\u7f6e>", Phone.selectedRow());
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        assertEquals("\u9000\u51fa\u6e38\u620f", Phone.selectedRow());
        Phone.action(Canvas.DOWN);
        assertEquals("\u6e38\u620f\u83dc\u5355>", Phone.selectedRow());
    }

    @Test
    public void helpPagesOpenScrollAndReturn() throws Exception {
        Phone.choose("\u5e2e\u52a9");
        assertEquals("\u5e2e\u52a9", Phone.page().title);
        assertEquals("\u6e38\u620f\u4ecb\u7ecd>\n\u64cd\u4f5c>\n\u89e3\u9501>\n\u6700\u9ad8\u7eaa\u5f55>\n\u8bbe\u7f6e>\n\u8fd4\u56de\n", Phone.pageText());
        Phone.choose("\u8bbe\u7f6e");
        // The page object is kept so its scroll window can be read after moving.
        Menu controls = Phone.page();
        assertEquals("\u8bbe\u7f6e", controls.title);
        assertEquals(0, controls.firstVisible);
        // This page has more rows than fit, so at first the last visible row is above the last
        // index.
        assertTrue(controls.lastVisible < controls.items.size() - 1);
        // Moving is capped at the number of items and stops on the back row, which is the last
        // row.
        for (int i = 0; i < controls.items.size() && !Phone.selectedRow().equals("\u8fd4\u56de"); ++i) {
            Phone.action(Canvas.DOWN);
        }
        // Selecting the last row scrolls the window so that the first visible row moves down and
        // the last visible row is the last index.
        assertTrue(controls.firstVisible > 0);
        assertEquals(controls.items.size() - 1, controls.lastVisible);
        // FIRE on the back row returns to the help page, and the Back command from there returns
        // to the main menu.
        Phone.action(Canvas.FIRE);
        assertEquals("\u5e2e\u52a9", Phone.page().title);
        Phone.command(false);
        assertEquals("\u83dc\u5355", Phone.page().title);
    }

    @Test
    public void aboutOpensWithOkAndReturnsWithBack() throws Exception {
        // Three DOWN presses select row 3 of the main menu, and the OK command opens it as FIRE
        // would.
        for (int i = 0; i < 3; ++i) {
            Phone.action(Canvas.DOWN);
        }
        Phone.command(true);
        assertEquals("\u5173\u4e8e", Phone.page().title);
        assertTrue(Phone.pageText().startsWith("GD by Sam Carter\n"));
        Phone.command(false);
        assertEquals("\u83dc\u5355", Phone.page().title);
    }

    @Test
    public void leftAndRightStepAValue() throws Exception {
        Phone.choose("\u8bbe\u7f6e");
        for (int i = 0; i < 10 && !Phone.selectedRow().startsWith("\u8f93\u5165"); ++i) {
            Phone.action(Canvas.DOWN);
        }
        // Three RIGHT presses from 1 end at 3, so the last press did not go past 3. LEFT then
        // steps back one.
        assertEquals("\u8f93\u5165:\u64cd\u4f5c 1", Phone.selectedRow());
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        assertEquals("\u8f93\u5165:\u64cd\u4f5c 3", Phone.selectedRow());
        Phone.action(Canvas.LEFT);
        assertEquals("\u8f93\u5165:\u64cd\u4f5c 2", Phone.selectedRow());
    }
}
