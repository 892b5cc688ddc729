/*
 * Drives the 设置 page through the Phone helpers. Every setting is flipped, checked in the live
 * objects and checked again after 退出游戏 and a restart. Clearing records and the full reset each ask
 * 是 or 否 first, and a start after the reset shows the first values again. Reflection reads private
 * fields of the canvas and rider, and RecordStore listings show which stores remain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 设置: each setting at once and after a restart, clearing records, the full reset and 退出游戏. */
public class SettingsMenuTest {
    /**
     * The page text on a fresh install: every toggle 开启, input 操作 1, then the 清除最高记录 submenu and
     * 返回.
     */
    private static final String FIRST_SETTINGS = "\u8f6f\u952e\u76d8:\u5f00\u542f\n\u89c6\u89d2:\u5f00\u542f\n\u5f71\u5b50:\u5f00\u542f\n\u9a7e\u9a76\u5458\u5916\u89c2:\u5f00\u542f\n\u673a\u8f66\u5916\u89c2:\u5f00\u542f\n\u8f93\u5165:\u64cd\u4f5c 1\n\u89c6\u70b9\u9760\u524d:\u5f00\u542f\n\u6e05\u9664\u6700\u9ad8\u8bb0\u5f55?>\n\u8fd4\u56de\n";

    /**
     * getDeclaredField finds only fields declared on the owner's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Blocks until the MIDlet reports destroyed, passing 3000 to Phone.waitFor as its limit.
     */
    private static void waitForEnd() throws InterruptedException {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.micro.destroyed;
            }
        }, 3000);
    }

    /**
     * RecordStore.listRecordStores returns null when the MIDlet has no stores, so the loop guard
     * treats that as not found.
     */
    private static boolean hasStore(String name) {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i) {
            if (stores[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsTakeEffectAtOnceAndAreKeptAfterExit() throws Exception {
        Phone.fresh();
        Phone.choose("\u8bbe\u7f6e");
        assertEquals(FIRST_SETTINGS, Phone.pageText());
        // Rows 0 to 6 are the seven settings. Row 5, input, steps its option with RIGHT while the
        // others flip with FIRE, and DOWN then moves to the next row.
        for (int row = 0; row < 7; ++row) {
            Phone.action(row == 5 ? Canvas.RIGHT : Canvas.FIRE);
            Phone.action(Canvas.DOWN);
        }
        assertEquals(Boolean.FALSE, field(Phone.canvas, "softKeys"));
        assertFalse(Settings.perspective);
        assertFalse(Settings.showShadow);
        // inputMode counts from zero, so 1 is the option shown as 操作 2.
        assertEquals(new Integer(1), field(Phone.canvas, "inputMode"));
        assertEquals(Boolean.FALSE, field(Phone.micro.rider, "lookAhead"));
        // With both skin toggles off, no skin flag is set, either in the menu or on the rider once
        // a race starts.
        assertEquals(0, Phone.micro.menuController.skinFlags());
        Phone.command(false);
        Phone.startRace();
        assertEquals(0, Phone.micro.rider.getSkinFlags());

        // After KEY_NUM0, 游戏菜单, 回菜单 and 退出游戏 end the MIDlet. waitForEnd makes sure it is destroyed
        // before Phone.start builds a new one, which must find the settings in storage.
        Phone.press(Canvas.KEY_NUM0);
        Phone.choose("\u6e38\u620f\u83dc\u5355");
        Phone.choose("\u56de\u83dc\u5355");
        Phone.choose("\u9000\u51fa\u6e38\u620f");
        waitForEnd();
        Phone.start();
        assertFalse(Settings.perspective);
        assertEquals(new Integer(1), field(Phone.canvas, "inputMode"));
        Phone.choose("\u8bbe\u7f6e");
        assertEquals("\u8f6f\u952e\u76d8:\u5173\u95ed\n\u89c6\u89d2:\u5173\u95ed\n\u5f71\u5b50:\u5173\u95ed\n\u9a7e\u9a76\u5458\u5916\u89c2:\u5173\u95ed\n\u673a\u8f66\u5916\u89c2:\u5173\u95ed\n\u8f93\u5165:\u64cd\u4f5c 2\n\u89c6\u70b9\u9760\u524d:\u5173\u95ed\n\u6e05\u9664\u6700\u9ad8\u8bb0\u5f55?>\n\u8fd4\u56de\n", Phone.pageText());
    }

    @Test
    public void aToggleBuiltOffWithoutOptionsIsOffAndItsFirstPressTurnsItOn() {
        // The toggle needs nothing from its host here, so every host method is an empty stub.
        MenuItem toggle = new MenuItem("x", 1, new MenuHost() {
            public Menu currentPage() {
                return null;
            }

            public void openPage(Menu page, boolean cached) {
            }

            public void selectItem(Item item) {
            }
        }, null, true, null, null, false);
        // Option index 1 is off and 0 is on: one press moves 1 to 0, shown as x:开启.
        assertEquals(1, toggle.optionIndex);
        toggle.handleAction(1);
        assertEquals(0, toggle.optionIndex);
        assertEquals("x:\u5f00\u542f", Phone.text(toggle));
    }

    @Test
    public void theNameRkeOpensEveryLevelTrackAndVehicle() throws Exception {
        Phone.fresh();
        Phone.stop();
        // The saved state carries the letters R, K and E, the name that opens every level, track
        // and vehicle.
        Phone.store("GDTRStates", FinishTest.state(new int[] {16, 'R', 17, 'K', 18, 'E'}));
        Phone.start();
        MenuController menu = Phone.micro.menuController;
        Phone.choose("\u6e38\u620f\u83dc\u5355");
        assertEquals(2, menu.levelOption.maxIndex);
        assertEquals(2, menu.trackOption.maxIndex);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        assertEquals("100cc\n175cc\n220cc\n325cc\n", Phone.pageText());
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        assertEquals("\u673a\u8f66:325cc", Phone.selectedRow());
    }

    @Test
    public void clearingRecordsAsksFirstAndTheFullResetRestoresFirstValuesAndEnds() throws Exception {
        Phone.fresh();
        // An empty 96-byte records store gives 清除最高记录 something to delete.
        Phone.store("00", new byte[96]);
        Phone.choose("\u8bbe\u7f6e");
        // FIRE flips the first setting, soft keys, so the full reset further down has a changed
        // value to restore.
        Phone.action(Canvas.FIRE);
        Phone.choose("\u6e05\u9664\u6700\u9ad8\u8bb0\u5f55");
        assertEquals("\u786e\u8ba4\u6e05\u9664\uff1f", Phone.page().title);
        Phone.choose("\u5426");
        assertEquals("\u8bbe\u7f6e", Phone.page().title);
        assertTrue(hasStore("00"));
        Phone.choose("\u6e05\u9664\u6700\u9ad8\u8bb0\u5f55");
        Phone.choose("\u662f");
        // Clearing shows an alert and removes the records store but keeps GDTRStates.
        Phone.awaitAlert();
        assertFalse(hasStore("00"));
        assertTrue(hasStore("GDTRStates"));

        Phone.store("01", new byte[96]);
        Phone.choose("\u6e05\u9664\u6700\u9ad8\u8bb0\u5f55");
        // 完全重设 sits on the same page as the clear entry. After 是 the records go and the MIDlet is
        // no longer the current one, so it is stopped and started again before the first values
        // are checked.
        Phone.choose("\u5b8c\u5168\u91cd\u8bbe");
        assertEquals("\u786e\u8ba4\u91cd\u8bbe\uff1f", Phone.page().title);
        Phone.choose("\u662f");
        assertFalse(hasStore("01"));
        assertFalse(MIDletBridge.getCurrentMIDlet() == Phone.micro);
        Phone.stop();
        Phone.start();
        Phone.choose("\u8bbe\u7f6e");
        assertEquals(FIRST_SETTINGS, Phone.pageText());
    }
}
