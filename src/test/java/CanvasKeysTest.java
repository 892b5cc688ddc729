/*
 * Checks which of the rider's four control flags each key, touch point and phone pause sets during
 * a race, using Phone to send events on the event thread and reading Phone.micro.rider.controls
 * straight after each one. The first test depends on order. Each nextInput call moves the input
 * mode one step on from the previous one, so the three key sets are checked in the order the
 * settings step through them. The touch test reads the canvas's private highlighted array by
 * reflection. The phone-pause test calls the MIDlet's pauseApp and startApp the way the emulator
 * would.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The race keys of each input mode, the keys that pause, the touch buttons and the phone's pause. */
public class CanvasKeysTest {
    /**
     * Presses the key and compares all four flags with the expected array. It then releases the
     * key and requires every flag to be false again, so a key that leaves a flag set fails here
     * rather than in the next check.
     */
    private static void expect(int key, boolean[] controls) throws Exception {
        Phone.down(key);
        assertArrayEquals("key " + key, controls, Phone.micro.rider.controls);
        Phone.up(key);
        assertArrayEquals(new boolean[4], Phone.micro.rider.controls);
    }

    /** From the pause menu: 设置, FIRE on 输入 steps to the next mode, back, and 继续. */
    private static void nextInput() throws Exception {
        // KEY_NUM0 pauses in both modes this helper is called from, so it works whichever mode the
        // race is in.
        Phone.press(Canvas.KEY_NUM0);
        Phone.choose("\u8bbe\u7f6e");
        Phone.choose("\u8f93\u5165");
        // The Back command leaves the settings page for the pause page, where the 继续 row is
        // chosen.
        Phone.command(false);
        Phone.choose("\u7ee7\u7eed");
    }

    @Test
    public void eachInputModesKeysRideAndOtherKeysPause() throws Exception {
        Phone.fresh();
        Phone.startRace();
        // The short names keep each expected array readable. Index 0..3 follows the arrow keys
        // below: UP, DOWN, RIGHT, LEFT.
        boolean t = true;
        boolean f = false;
        expect(Phone.canvas.getKeyCode(Canvas.UP), new boolean[] {t, f, f, f});
        expect(Phone.canvas.getKeyCode(Canvas.DOWN), new boolean[] {f, t, f, f});
        expect(Phone.canvas.getKeyCode(Canvas.RIGHT), new boolean[] {f, f, t, f});
        expect(Phone.canvas.getKeyCode(Canvas.LEFT), new boolean[] {f, f, f, t});
        // In the first mode the corner keys set two flags at once. For example, KEY_NUM1 sets
        // index 0 as UP does and index 3 as LEFT does.
        expect(Canvas.KEY_NUM1, new boolean[] {t, f, f, t});
        expect(Canvas.KEY_NUM3, new boolean[] {t, f, t, f});
        expect(Canvas.KEY_NUM7, new boolean[] {f, t, f, t});
        expect(Canvas.KEY_NUM9, new boolean[] {f, t, t, f});
        nextInput();
        expect(Canvas.KEY_NUM1, new boolean[] {t, f, f, f});
        expect(Canvas.KEY_NUM4, new boolean[] {f, t, f, f});
        expect(Canvas.KEY_NUM6, new boolean[] {f, f, t, f});
        expect(Canvas.KEY_NUM5, new boolean[] {f, f, f, t});
        // In the second mode the UP game action no longer rides. It opens the pause page, whose
        // title is checked next.
        Phone.action(Canvas.UP);
        assertEquals("\u6e38\u620f\u4e2d", Phone.page().title);
        Phone.choose("\u7ee7\u7eed");
        nextInput();
        // In the third mode keys 3, 6, 5 and 4 ride. KEY_NUM1, a riding corner key in the first
        // mode, now pauses.
        expect(Canvas.KEY_NUM3, new boolean[] {t, f, f, f});
        expect(Canvas.KEY_NUM6, new boolean[] {f, t, f, f});
        expect(Canvas.KEY_NUM5, new boolean[] {f, f, t, f});
        expect(Canvas.KEY_NUM4, new boolean[] {f, f, f, t});
        Phone.press(Canvas.KEY_NUM1);
        assertEquals("\u6e38\u620f\u4e2d", Phone.page().title);
    }

    @Test
    public void touchButtonsRideAndTheirHighlightEndsAfterRelease() throws Exception {
        Phone.fresh();
        Phone.startRace();
        // This point is 5 pixels above the bottom edge and five eighths of the way across, where a
        // press sets control 0.
        final int y = Phone.canvas.getHeight() - 5;
        final int x = Phone.canvas.getWidth() * 5 / 8;
        Phone.onEventThread(new Runnable() {
            public void run() {
                Phone.canvas.pointerPressed(x, y);
            }
        });
        // onEventThread waits for the handler to finish, so the flag is read after pointerPressed
        // has run.
        assertTrue(Phone.micro.rider.controls[0]);
        Phone.onEventThread(new Runnable() {
            public void run() {
                Phone.canvas.pointerReleased(x, y);
            }
        });
        assertFalse(Phone.micro.rider.controls[0]);
        final java.lang.reflect.Field lit = GameCanvas.class.getDeclaredField("highlighted");
        lit.setAccessible(true);
        // Releasing clears the control but leaves the highlight on. The wait below requires the
        // highlight to clear on its own within 1000 ms.
        assertTrue(((boolean[]) lit.get(Phone.canvas))[0]);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                try {
                    return !((boolean[]) lit.get(Phone.canvas))[0];
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }, 1000);
    }

    @Test
    public void thePhonePausingTheGameOpensTheMenuAndResumingGoesOn() throws Exception {
        Phone.fresh();
        Phone.startRace();
        // Holding accelerate for 1.5 s makes raceTime move, so the check that the clock holds
        // after the pause has a value to compare.
        Phone.down(Phone.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(1500L);
        MIDletBridge.getMIDletAccess(Phone.micro).pauseApp();
        assertTrue(Micro.menuShown);
        Thread.sleep(200L);
        assertEquals("\u6e38\u620f\u4e2d", Phone.page().title);
        long paused = Phone.micro.raceTime;
        // startApp alone must not resume the race: the pause page stays up and raceTime keeps its
        // paused value.
        MIDletBridge.getMIDletAccess(Phone.micro).startApp();
        Thread.sleep(300L);
        assertEquals("\u6e38\u620f\u4e2d", Phone.page().title);
        assertEquals(paused, Phone.micro.raceTime);
        // Only choosing the 继续 row and holding accelerate again makes the clock pass the paused
        // value.
        Phone.choose("\u7ee7\u7eed");
        Phone.down(Phone.canvas.getKeyCode(Canvas.UP));
        Thread.sleep(500L);
        assertTrue(Phone.micro.raceTime > paused);
    }
}
