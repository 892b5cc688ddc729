import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone in this JVM, with its record stores in a
 * temporary home, and works its keys and commands on the phone's event thread.
 */
public final class Phone {
    private static File home;
    public static Micro micro;
    public static GameCanvas canvas;

    /** Ends any game still running, deletes every record store and starts the game. */
    public static Micro fresh() throws Exception {
        // A game ended by notifyDestroyed alone still has its loop running: end it first.
        stop();
        if (home != null) {
            // Deleting the record stores' folder under the temporary home means the next start
            // finds no saved state.
            delete(new File(home, ".microemulator"));
        }
        return start();
    }

    private static void delete(File file) {
        File[] inside = file.listFiles();
        // listFiles returns null for a plain file or a missing path. This removes both a folder
        // tree and the plain file that withoutStores leaves.
        for (int i = 0; inside != null && i < inside.length; ++i) {
            delete(inside[i]);
        }
        file.delete();
    }

    /** Ends the game as the phone does when it closes it, and waits for its loop to end. */
    public static void stop() throws Exception {
        if (micro == null || micro.destroyed) {
            return;
        }
        micro.destroyApp(true);
        // The pause gives the game loop time to see the destroy and end before a new start.
        Thread.sleep(300L);
    }

    /** Writes a record store as the game would find it at its next start. */
    public static void store(String name, byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() > 0) {
            // The first record found is overwritten, so the store still holds one record rather
            // than two.
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), record, 0, record.length);
        } else {
            store.addRecord(record, 0, record.length);
        }
        store.closeRecordStore();
    }

    private static File home() throws Exception {
        if (home == null) {
            // createTempFile reserves a unique name; deleting the file and making a folder of that
            // name gives an empty home. user.home points there, so the file record stores go under
            // it and not into the real home.
            home = File.createTempFile("phone", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        }
        return home;
    }

    /** As fresh, but with a file where the record stores' folder goes, so none can be kept. */
    public static Micro withoutStores() throws Exception {
        stop();
        File stores = new File(home(), ".microemulator");
        delete(stores);
        // A plain file where the folder belongs means no record store can be created.
        stores.createNewFile();
        return start();
    }

    public static Micro start() throws Exception {
        launch();
        return awaitMenu();
    }

    /** Waits for the start screens to end in the main menu. */
    public static Micro awaitMenu() throws Exception {
        waitFor(new Check() {
            public boolean done() {
                // Both flags are needed: currentMenu stays null until the first page exists, and
                // pages are read right after this.
                return Micro.menuShown && micro.menuController.currentMenu != null;
            }
        }, 20000);
        canvas = micro.canvas;
        return micro;
    }

    /** Has the phone start the game, and returns while its start screens are still loading. */
    public static Micro launch() throws Exception {
        home();
        // A new run starts from the class state a freshly started phone VM has.
        Micro.loadProgress = 0;
        Micro.menuShown = false;
        Micro.paused = true;
        Settings.perspective = true;
        Settings.showShadow = true;
        // --usesystemclassloader loads the game from this JVM's classpath, so the static fields
        // the tests read are the game's own.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Micro"});
        // Cleared so nothing reads the previous game while the new one starts.
        micro = null;
        waitFor(new Check() {
            public boolean done() {
                return MIDletBridge.getCurrentMIDlet() instanceof Micro;
            }
        }, 5000);
        micro = (Micro) MIDletBridge.getCurrentMIDlet();
        return micro;
    }

    public interface Check {
        boolean done();
    }

    /** Waits for the phone to show an alert, as it does once records are cleared. */
    public static void awaitAlert() throws InterruptedException {
        waitFor(new Check() {
            public boolean done() {
                return Display.getDisplay(micro).getCurrent() instanceof Alert;
            }
        }, 2000);
    }

    public static void waitFor(Check check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.done()) {
            // A timeout throws AssertionError, so it fails the test. The check is polled every 20
            // ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20L);
        }
    }

    /** Runs on the phone's event thread, as its key handlers do, and waits for it. */
    public static void onEventThread(final Runnable task) throws InterruptedException {
        final boolean[] ran = new boolean[1];
        // callSerially queues the task on the event thread, so it runs in turn with the game's own
        // key and paint handling.
        Display.getDisplay(micro).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (ran) {
                        ran[0] = true;
                        ran.notifyAll();
                    }
                }
            }
        });
        synchronized (ran) {
            while (!ran[0]) {
                ran.wait(5000L);
            }
        }
        // The short sleep lets the game loop take in the change before the test reads its state.
        Thread.sleep(60L);
    }

    public static void down(final int key) throws InterruptedException {
        onEventThread(new Runnable() {
            public void run() {
                canvas.keyPressed(key);
            }
        });
    }

    public static void up(final int key) throws InterruptedException {
        onEventThread(new Runnable() {
            public void run() {
                canvas.keyReleased(key);
            }
        });
    }

    public static void press(int key) throws InterruptedException {
        down(key);
        up(key);
    }

    /** Presses the key of a game action (Canvas.UP, FIRE, ...). */
    public static void action(int gameAction) throws InterruptedException {
        press(canvas.getKeyCode(gameAction));
    }

    public static void command(final boolean ok) throws InterruptedException {
        onEventThread(new Runnable() {
            public void run() {
                MenuController menu = micro.menuController;
                canvas.commandAction(ok ? menu.okCommand : menu.backCommand, canvas);
            }
        });
    }

    public static Menu page() {
        return micro.menuController.currentMenu;
    }

    /** The text of the selected row of the current page. */
    public static String selectedRow() {
        return rowText(page().selected);
    }

    public static String rowText(int row) {
        return text(page().items.elementAt(row));
    }

    /** What a row shows: its label or text, and a value after it. */
    public static String text(Object item) {
        // Any of the three fields a row class lacks is skipped, and null values are skipped too.
        // For example, a label "A:" with valueText "B" shows "A:B".
        StringBuffer shown = new StringBuffer();
        String[] names = {"label", "text", "valueText"};
        for (int i = 0; i < names.length; ++i) {
            try {
                java.lang.reflect.Field field = item.getClass().getDeclaredField(names[i]);
                field.setAccessible(true);
                if (field.get(item) != null) {
                    shown.append(field.get(item));
                }
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return shown.toString();
    }

    /** All rows of the current page, one a line. */
    public static String pageText() {
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < page().items.size(); ++i) {
            shown.append(rowText(i)).append('\n');
        }
        return shown.toString();
    }

    /** Selects the row whose text starts with prefix, with the down key, and presses FIRE. */
    public static void choose(String prefix) throws InterruptedException {
        // DOWN wraps, so 30 presses cover any page of up to 31 rows. A row that is missing fails
        // the check below.
        for (int i = 0; i < 30 && !selectedRow().startsWith(prefix); ++i) {
            action(Canvas.DOWN);
        }
        if (!selectedRow().startsWith(prefix)) {
            throw new AssertionError("no row " + prefix + " on " + page().title);
        }
        action(Canvas.FIRE);
    }

    /** From the main menu: 游戏菜单, then 开始>, and waits for the race. */
    public static void startRace() throws Exception {
        choose("\u6e38\u620f\u83dc\u5355");
        choose("\u5f00\u59cb>");
        awaitRace();
    }

    public static void awaitRace() throws InterruptedException {
        waitFor(new Check() {
            public boolean done() {
                return inRace();
            }
        }, 3000);
    }

    /** The message the race view shows now, or null. */
    public static String message() throws Exception {
        java.lang.reflect.Field text = GameCanvas.class.getDeclaredField("message");
        java.lang.reflect.Field end = GameCanvas.class.getDeclaredField("messageEnd");
        text.setAccessible(true);
        end.setAccessible(true);
        // After messageEnd has passed, no message is shown, so this returns null.
        return System.currentTimeMillis() < end.getLong(canvas) ? (String) text.get(canvas) : null;
    }

    public static boolean inRace() {
        return !Micro.menuShown && canvas.gameActive;
    }
}
