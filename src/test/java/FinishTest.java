/*
 * Races to the finish with the accelerate key held and checks the result pages, name entry,
 * records and unlocks that follow. Finishing depends only on the held UP key, so each track used
 * must be one that full throttle finishes within the 40 s wait. The second test stops the game,
 * seeds its settings record store with state(), and starts again, so the race begins from that
 * saved progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Finishing a race: results, name entry, best times, unlocks; and the records page. */
public class FinishTest {
    /** A settings record of the game's own layout, with the given slots set. */
    static byte[] state(int[] slots) {
        // Builds 19 bytes, each -127 unless set. slots holds index and value pairs, so {7, 2, 10,
        // 0, 11, 2} sets byte 7 to 2, byte 10 to 0 and byte 11 to 2.
        byte[] state = new byte[19];
        for (int i = 0; i < 19; ++i) {
            state[i] = -127;
        }
        for (int i = 0; i < slots.length; i += 2) {
            state[slots[i]] = (byte) slots[i + 1];
        }
        return state;
    }

    static void finishWithHeldAccelerate() throws Exception {
        int accelerate = Phone.canvas.getKeyCode(Canvas.UP);
        Phone.down(accelerate);
        // menuShown becomes true once the race ends and the result page opens. The 40000 ms limit
        // covers a whole ride.
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Micro.menuShown;
            }
        }, 40000);
        Phone.up(accelerate);
        assertEquals("\u6210\u529f\u4e86!", Phone.page().title);
    }

    @Test
    public void resultsTakeANameKeepTheTimeAndOpenTheNextTrack() throws Exception {
        Phone.fresh();
        Phone.startRace();
        finishWithHeldAccelerate();
        // Row 1 of the result page holds the time with a leading space and two-digit minutes,
        // seconds and hundredths, for example " 00:41.27".
        String time = Phone.rowText(1);
        assertTrue(time, time.matches(" 00:\\d\\d\\.\\d\\d"));
        assertEquals("\u7b2c\u4e00\u540d!\n" + time + "\n\u786e\u5b9a\n\u540d\u5b57 -AAA\n", Phone.pageText());
        Phone.choose("\u540d\u5b57");
        assertEquals("\u8f93\u5165\u540d\u5b57", Phone.page().title);
        // These five presses edit the name on the name-entry page. The row checked below shows the
        // result: the default -AAA becomes -B A.
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        assertEquals("\u540d\u5b57 -B A", Phone.rowText(3));
        Phone.choose("\u786e\u5b9a");
        String page = Phone.pageText();
        // After confirming, the records page starts with the time line, then a first-place entry
        // holding the entered name and the same time.
        assertTrue(page, page.startsWith("\u65f6\u95f4\uff1a" + time + "\n1B A " + time + "\n1\u4e2a\uff083 \uff09\u8d5b\u9053 \u7b80\u5355\u5b8c\u6210.\n"));
        // maxIndex 1 means the second track of the level is now open to choose.
        assertEquals(1, Phone.micro.menuController.trackOption.maxIndex);
        Phone.choose("\u4e0b\u4e00\u4e2a\u5c0f\u5c71\u4e18");
        Phone.awaitRace();
        assertEquals("\u5c0f\u5c71\u4e18", Phone.message());
    }

    @Test
    public void finishingALevelsLastTrackOpensTheNextLevelAndAVehicle() throws Exception {
        Phone.fresh();
        Phone.stop();
        // The game is stopped first so the seeded record is what it reads when start runs.
        Phone.store("GDTRStates", state(new int[] {7, 2, 10, 0, 11, 2}));
        Phone.start();
        Phone.startRace();
        assertEquals("\u6cb3\u8c37", Phone.message());
        finishWithHeldAccelerate();
        Phone.choose("\u786e\u5b9a");
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Display.getDisplay(Phone.micro).getCurrent() instanceof Alert;
            }
        }, 2000);
        assertEquals("\u60a8\u5df2\u7ecf\u6210\u529f\u89e3\u9501\u4e86\u4e00\u4e2a\u65b0\u673a\u8f66:175cc", ((Alert) Display.getDisplay(Phone.micro).getCurrent()).getString());
        MenuController menu = Phone.micro.menuController;
        // levelOption now allows index 2 and has moved the selection to index 1, the level after
        // the one just finished.
        assertEquals(2, menu.levelOption.maxIndex);
        assertEquals(1, menu.levelOption.optionIndex);
        // The row that starts the next track in the first test is missing here, because this race
        // ended its level.
        assertFalse(Phone.pageText().indexOf("\u4e0b\u4e00\u4e2a") >= 0);
        Phone.choose("\u6e38\u620f\u83dc\u5355");
        // From the row the menu opens on, three UP presses wrap round to the vehicle row, and
        // RIGHT steps it to the newly unlocked vehicle.
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.RIGHT);
        assertEquals("\u673a\u8f66:175cc", Phone.selectedRow());
        Phone.choose("\u5f00\u59cb");
        Phone.awaitRace();
        assertEquals("\u6cb3\u8c37", Phone.message());
    }
}
