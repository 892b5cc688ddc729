/*
 * Seeds a records store and a saved state while the game is stopped, then starts it and opens 最高纪录
 * through 游戏菜单. It checks the page text as RIGHT and LEFT step between vehicles, and that the back
 * command returns to 开始游戏.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** 最高纪录 from 游戏菜单: a track's best three for each unlocked vehicle. */
public class RecordsTest {
    @Test
    public void recordsPageListsBestTimesPerVehicle() throws Exception {
        Phone.fresh();
        Phone.stop();
        // Two times for the 100cc on level 0 track 0: 75.23 s by XYZ, 80.05 s by AB.
        byte[] times = new byte[96];
        // Each time is written low byte first, in hundredths of a second. 7523 becomes 99 then 29,
        // which reads back as 75.23 s and shows as 01:15.23.
        times[0] = (byte) (7523 % 256);
        times[1] = (byte) (7523 / 256);
        times[5] = (byte) (8005 % 256);
        times[6] = (byte) (8005 / 256);
        System.arraycopy("XYZAB ".getBytes(), 0, times, 60, 6);
        Phone.store("00", times);
        Phone.store("GDTRStates", FinishTest.state(new int[] {5, 1}));
        Phone.start();
        Phone.choose("\u6e38\u620f\u83dc\u5355");
        Phone.choose("\u6700\u9ad8\u7eaa\u5f55");
        assertEquals("\u8349\u5730\n\u673a\u8f66:100cc\n1XYZ  01:15.23\n2AB   01:20.05\n\u8fd4\u56de\n", Phone.pageText());
        Phone.action(Canvas.RIGHT);
        assertEquals("\u8349\u5730\n\u673a\u8f66:175cc\n\u6ca1\u6709\u6700\u9ad8\u7eaa\u5f55\n\u8fd4\u56de\n", Phone.pageText());
        // A second RIGHT past 175cc keeps 175cc, so the vehicle choice stops at its last entry
        // instead of wrapping.
        Phone.action(Canvas.RIGHT);
        assertEquals("\u673a\u8f66:175cc", Phone.rowText(1));
        Phone.action(Canvas.LEFT);
        assertEquals("\u673a\u8f66:100cc", Phone.rowText(1));
        Phone.command(false);
        assertEquals("\u5f00\u59cb\u6e38\u620f", Phone.page().title);
    }
}
