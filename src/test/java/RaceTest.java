/*
 * Each test starts a fresh race from the play menu and works it through Phone. It checks that the
 * clock starts only once the bike reaches the start line, that a crash restarts the track, and
 * that the pause page holds the clock, leads to settings and help, and can continue, restart or
 * leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** A race from 开始>: its clock, a crash and the pause menu. */
public class RaceTest {
    @Before
    public void start() throws Exception {
        Phone.fresh();
        Phone.startRace();
    }

    private static int accelerate() {
        return Phone.canvas.getKeyCode(Canvas.UP);
    }

    @Test
    public void startShowsTheTrackNameAndClocksFromTheStartLine() throws Exception {
        assertEquals("\u8349\u5730", Phone.message());
        // Without throttle the bike waits behind the start line, so raceTime stays 0.
        Thread.sleep(500L);
        assertEquals(0L, Phone.micro.raceTime);
        int startX = Phone.micro.rider.partX[1];
        Phone.down(accelerate());
        Thread.sleep(2500L);
        Phone.up(accelerate());
        // After 2.5 s of throttle, part 1 must have moved more than 40 units. The clock must read
        // between 0.5 s and 4 s, a range that allows for the time spent waiting to reach the start
        // line.
        assertTrue(Phone.micro.rider.partX[1] > startX + 40);
        assertTrue(Phone.micro.raceTime > 500L && Phone.micro.raceTime < 4000L);
    }

    @Test
    public void aCrashShowsFailureAndStartsTheTrackAgain() throws Exception {
        final int startX = Phone.micro.rider.partX[0];
        // Throttle with LEFT held sets controls 0 and 3, the combination that GeometryTest flips
        // to status 3. The wait is for the message the crash shows.
        Phone.down(accelerate());
        Phone.down(Phone.canvas.getKeyCode(Canvas.LEFT));
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                try {
                    return "\u5931\u8d25".equals(Phone.message());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 4000);
        Phone.up(accelerate());
        Phone.up(Phone.canvas.getKeyCode(Canvas.LEFT));
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                // After the crash the track starts again. The clock is back to 0 and part 0 is
                // within 2 units of where it started.
                return Phone.micro.raceTime == 0L && Math.abs(Phone.micro.rider.partX[0] - startX) < 2;
            }
        }, 5000);
        assertTrue(Phone.inRace());
    }

    @Test
    public void pauseMenuGoesOnRestartsOpensSettingsAndHelpAndLeaves() throws Exception {
        Phone.down(accelerate());
        Thread.sleep(1500L);
        // Pausing while accelerate is still held leaves the key to be released afterwards, and the
        // checks that follow require the clock to hold anyway.
        Phone.press(Canvas.KEY_NUM0);
        Phone.up(accelerate());
        assertTrue(Micro.menuShown);
        assertEquals("\u6e38\u620f\u4e2d", Phone.page().title);
        long paused = Phone.micro.raceTime;
        assertTrue(paused > 0L);
        Thread.sleep(500L);
        assertEquals(paused, Phone.micro.raceTime);

        // Settings and help both open from the pause page, and Back from each returns to the pause
        // page.
        Phone.choose("\u8bbe\u7f6e");
        assertEquals("\u8bbe\u7f6e", Phone.page().title);
        Phone.command(false);
        Phone.choose("\u5e2e\u52a9");
        assertEquals("\u5e2e\u52a9", Phone.page().title);
        Phone.command(false);
        assertEquals("\u6e38\u620f\u4e2d", Phone.page().title);

        Phone.choose("\u7ee7\u7eed");
        Thread.sleep(300L);
        assertTrue(Phone.inRace());
        // The check allows equality, since accelerate is no longer held after continuing.
        assertTrue(Phone.micro.raceTime >= paused);

        Phone.press(Canvas.KEY_NUM0);
        // Restarting from the pause page puts the race back on with the clock at 0.
        Phone.choose("\u91cd\u65b0\u5f00\u59cb");
        Thread.sleep(300L);
        assertTrue(Phone.inRace());
        assertEquals(0L, Phone.micro.raceTime);

        Phone.press(Canvas.KEY_NUM0);
        Phone.choose("\u6e38\u620f\u83dc\u5355");
        assertEquals("\u5f00\u59cb\u6e38\u620f", Phone.page().title);
        // On leaving to the play menu the rider becomes active again, as Geometry.reset makes it
        // in GeometryTest.
        assertTrue(Phone.micro.rider.isActive());
    }
}
