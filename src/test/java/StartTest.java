import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startScreensThenMainMenuWithTheDemoBehind() throws Exception {
        Phone.start();
        assertEquals(10, Micro.loadProgress);
        assertEquals("\u83dc\u5355", Phone.page().title);
        assertEquals("\u6e38\u620f\u83dc\u5355>\n\u8bbe\u7f6e>\n\u5e2e\u52a9>\n\u5173\u4e8e>\n\u9000\u51fa\u6e38\u620f\n", Phone.pageText());
        assertEquals(0, Phone.page().selected);
        assertTrue(Phone.micro.rider.isActive());
        int x = Phone.micro.rider.partX[0];
        Thread.sleep(1000L);
        assertTrue(Phone.micro.rider.partX[0] > x);
    }
}
