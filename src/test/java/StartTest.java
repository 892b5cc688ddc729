/*
 * Launches the game through Phone and checks what follows start-up: the 菜单 page with its five
 * entries and the demo rider moving behind it. The menu still arrives when the app is paused and
 * resumed during loading. A phone that keeps no record stores can still clear records and finish a
 * race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startScreensThenMainMenuWithTheDemoBehind() throws Exception {
        Phone.fresh();
        assertEquals(10, Micro.loadProgress);
        assertEquals("\u83dc\u5355", Phone.page().title);
        assertEquals("\u6e38\u620f\u83dc\u5355>\n\u8bbe\u7f6e>\n\u5e2e\u52a9>\n\u5173\u4e8e>\n\u9000\u51fa\u6e38\u620f\n", Phone.pageText());
        assertEquals(0, Phone.page().selected);
        assertTrue(Phone.micro.rider.isActive());
        // The demo runs on its own, so the first part's x grows over a second of real time.
        int x = Phone.micro.rider.partX[0];
        Thread.sleep(1000L);
        assertTrue(Phone.micro.rider.partX[0] > x);
    }

    @Test
    public void aPauseDuringTheStartScreensLeavesTheMenuForAfterLoading() throws Exception {
        Phone.stop();
        Phone.launch();
        // As the phone does for a call that comes while the game loads.
        Phone.micro.pauseApp();
        Phone.micro.startApp();
        Phone.awaitMenu();
        assertEquals("\u83dc\u5355", Phone.page().title);
    }

    @Test
    public void aPhoneThatKeepsNoRecordsStillStartsClearsAndFinishes() throws Exception {
        Phone.withoutStores();
        assertEquals("\u83dc\u5355", Phone.page().title);
        Phone.choose("\u8bbe\u7f6e");
        Phone.choose("\u6e05\u9664\u6700\u9ad8\u8bb0\u5f55");
        Phone.choose("\u662f");
        Phone.awaitAlert();
        Phone.command(false);
        Phone.command(false);
        Phone.startRace();
        FinishTest.finishWithHeldAccelerate();
        Phone.choose("\u786e\u5b9a");
        // After 确定 the result page opens with the 时间： line, proving the finish works without any
        // store.
        assertTrue(Phone.pageText().startsWith("\u65f6\u95f4\uff1a"));
    }
}
