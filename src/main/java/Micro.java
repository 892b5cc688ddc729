/*
 * Runs the game as a MIDlet: startApp starts one thread. That thread's run method builds the track
 * settings, rider geometry and menu controller in ten numbered stages behind two timed splash
 * screens, then loops until running is cleared. Each frame syncs skins with the menu, updates the
 * menu while it is shown, runs stepsPerFrame physics steps that react to the rider's status codes,
 * and paces repaints at least 30 ms apart. pauseApp opens the menu, and destroyApp stops the loop
 * and calls the controller's shutdown.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Micro extends MIDlet implements Runnable {
    public GameCanvas canvas;
    public Settings track;
    public Geometry rider;
    public MenuController menuController;
    private Thread thread = null;
    public boolean destroyed = false;
    /**
     * Physics steps per frame; each step adds 20 to raceTime while timing.
     */
    private int stepsPerFrame = 2;
    /**
     * Set at the first step after each reset.
     */
    public long raceStartTime = 0L;
    public long raceTime = 0L;
    /**
     * Time at which a delayed restart is due, or 0 when none is pending.
     */
    private long restartTime = 0L;
    private boolean loaded = false;
    private boolean timing = false;
    public static boolean running = false;
    public static boolean paused = true;
    public static boolean menuShown;
    public static int loadProgress = 0;

    /**
     * Back is offered only on pages other than the main and racing menus; OK is always added.
     */
    public final void showMenu() {
        canvas.enterMenu();
        menuShown = true;
        MenuController menuCtrl = this.menuController;
        if (menuCtrl.currentMenu != menuCtrl.mainMenu && menuCtrl.currentMenu != menuCtrl.racingMenu && menuCtrl.currentMenu != null) {
            menuCtrl.micro.canvas.addCommand(menuCtrl.backCommand);
        }
        menuCtrl.micro.canvas.addCommand(menuCtrl.okCommand);
    }

    public final void hideMenu() {
        MenuController menuCtrl = this.menuController;
        // Both commands are removed whether or not back was added.
        menuCtrl.micro.canvas.removeCommand(menuCtrl.okCommand);
        menuCtrl.micro.canvas.removeCommand(menuCtrl.backCommand);
        menuShown = false;
        canvas.exitMenu();
    }

    /**
     * Runs the next loading stage and returns its duration in ms. Settings must come before
     * Geometry, which takes it, and the controller's seven loads come before it is handed to the
     * canvas. Past stage 10 it undoes the count and sleeps 100 ms, so extra calls only pass time.
     */
    private long loadStep() {
        loadProgress++;
        canvas.repaint();
        long startTime = System.currentTimeMillis();
        switch (loadProgress) {
            case 1:
                track = new Settings();
                break;
            case 2:
                rider = new Geometry(track);
                canvas.setGeometry(rider);
                break;
            case 3:
                menuController = new MenuController(this);
                menuController.load(1);
                break;
            case 4:
                menuController.load(2);
                break;
            case 5:
                menuController.load(3);
                break;
            case 6:
                menuController.load(4);
                break;
            case 7:
                menuController.load(5);
                break;
            case 8:
                menuController.load(6);
                break;
            case 9:
                menuController.load(7);
                break;
            case 10:
                canvas.setMenuController(menuController);
                canvas.setCameraOffset(-50, 150);
                rider.init();
                break;
            default:
                loadProgress--;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
                break;
        }
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Clearing restartTime cancels any pending delayed restart.
     */
    private void restartRace(boolean showLevelName) {
        rider.resetRace();
        raceStartTime = 0L;
        raceTime = 0L;
        restartTime = 0L;
        if (showLevelName) {
            canvas.showMessage(track.getTrackName(menuController.levelOption.optionIndex, menuController.trackOption.optionIndex), 3000);
        }
        canvas.restart();
    }

    /**
     * running is cleared first so the game loop exits at its next check.
     */
    protected void destroyApp(boolean unconditional) {
        running = false;
        // waits until a paint holding the canvas lock has finished
        synchronized (canvas) {
        }
        destroyed = true;
        menuController.shutdown();
        notifyDestroyed();
    }

    protected void startApp() {
        running = true;
        paused = false;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp() {
        // The menu is not opened before loading completes.
        paused = true;
        if (!menuShown && loaded) {
            showMenu();
        }
        System.gc();
    }

    public void run() {
        if (!loaded) {
            try {
                long splashTime = 3000L;
                Thread.yield();
                canvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(canvas);
                canvas.setSplash(1);
                // Stages run while the canvas is not yet visible; after that, each splash lasts
                // until 3000 ms of loadStep time is spent, with the 100 ms sleeps filling time
                // once the stages are done.
                while (!canvas.isShown()) {
                    loadStep();
                }
                for (; splashTime > 0L; splashTime -= loadStep()) {
                }
                canvas.setSplash(2);
                for (long secondSplashTime = 3000L; secondSplashTime > 0L; secondSplashTime -= loadStep()) {
                }
                // Finishes any stages the splash time did not cover.
                while (loadProgress < 10) {
                    loadStep();
                }
                canvas.setSplash(0);
                loaded = true;
            } catch (IOException e1) {
                throw new RuntimeException();
            }
        }
        canvas.setCommandListener(canvas);
        restartRace(false);
        // Update mode 0 runs once before the loop; mode 1 runs each frame while the menu is shown,
        // and mode 2 runs after status 1 or 2.
        this.menuController.update(0);
        if (this.menuController.restartRequested()) {
            restartRace(true);
        }
        long lastFrameTime = 0L;
        while (running) {
            // Reloads the sprites when the menu picks other skins; the two skin items follow bits 0
            // and 1 of the returned value, where a set bit selects index 0.
            if (rider.getSkinFlags() != this.menuController.skinFlags()) {
                int flags = canvas.loadSkins(this.menuController.skinFlags());
                rider.setSkinFlags(flags);
                MenuController menuCtrl = this.menuController;
                // Both items are reset to 1, then set to 0 for each set bit: flags 2 leaves the
                // car item at 1 and the driver item at 0.
                menuCtrl.carSkinItem.setOption(1);
                menuCtrl.driverSkinItem.setOption(1);
                if ((flags & 1) > 0) {
                    menuCtrl.carSkinItem.setOption(0);
                }
                if ((flags & 2) > 0) {
                    menuCtrl.driverSkinItem.setOption(0);
                }
            }
            try {
                if (menuShown) {
                    this.menuController.update(1);
                    if (this.menuController.restartRequested()) {
                        restartRace(true);
                    }
                }
                for (int iteration = this.stepsPerFrame; iteration > 0; iteration--) {
                    if (timing) {
                        this.raceTime += 20L;
                    }
                    if (raceStartTime == 0L) {
                        raceStartTime = System.currentTimeMillis();
                    }
                    int status;
                    // Status 3 schedules a single restart 3000 ms ahead; later steps restart once
                    // that time passes.
                    if ((status = rider.step()) == 3 && restartTime == 0L) {
                        restartTime = System.currentTimeMillis() + 3000L;
                        canvas.showMessage("失败", 3000);
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                    if (restartTime != 0L && restartTime < System.currentTimeMillis()) {
                        restartRace(true);
                    }
                    // Status 5 waits up to 1000 ms, less if a delayed restart is due sooner (400
                    // ms left waits 400), then restarts.
                    if (status == 5) {
                        canvas.showMessage("失败", 3000);
                        canvas.repaint();
                        canvas.serviceRepaints();
                        try {
                            long delay = 1000L;
                            if (restartTime > 0L) {
                                delay = Math.min(restartTime - System.currentTimeMillis(), 1000L);
                            }
                            if (delay > 0L) {
                                Thread.sleep(delay);
                            }
                        } catch (InterruptedException e) {
                        }
                        restartRace(true);
                    } else if (status == 4) {
                        raceStartTime = 0L;
                        this.raceTime = 0L;
                    } else if (status == 1 || status == 2) {
                        // Status 1 or 2 shows the result and hands the time to the controller,
                        // with status 2 first taking 10 off; the controller gets a tenth of
                        // raceTime, so 1500 becomes 150.
                        if (status == 2) {
                            this.raceTime -= 10L;
                        }
                        showResult();
                        this.menuController.raceTime = this.raceTime / 10L;
                        this.menuController.update(2);
                        if (this.menuController.restartRequested()) {
                            restartRace(true);
                        }
                        if (!running) {
                            break;
                        }
                    }
                    timing = status != 4;
                }
                if (running) {
                    rider.update();
                    // keep at least 30 ms between frames
                    long now;
                    // Math.max keeps the wait at least 1 ms, since wait(0) would block until
                    // notified; 12 ms after the last frame it waits 18.
                    if ((now = System.currentTimeMillis()) - lastFrameTime < 30L) {
                        try {
                            synchronized (this) {
                                wait(Math.max(30L - (now - lastFrameTime), 1L));
                            }
                        } catch (InterruptedException e) {
                        }
                        lastFrameTime = System.currentTimeMillis();
                    } else {
                        lastFrameTime = now;
                    }
                    canvas.repaint();
                    continue;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        destroyApp(true);
    }

    /**
     * Keeps stepping and repainting for up to 1000 ms under a message chosen by reachedFinish. It
     * returns early if the menu opens, or if a step returns 5, in which case it first sleeps out
     * the remaining time.
     */
    private void showResult() {
        long lastFrameTime = 0L;
        if (!rider.reachedFinish) {
            canvas.showMessage("摩托车特技!", 1000);
        } else {
            canvas.showMessage("到达终点!!!", 1000);
        }
        long endTime = System.currentTimeMillis() + 1000L;
        while (endTime > System.currentTimeMillis()) {
            if (menuShown) {
                canvas.repaint();
                return;
            }
            for (int iteration = this.stepsPerFrame; iteration > 0; iteration--) {
                if (rider.step() == 5) {
                    try {
                        long remaining;
                        if ((remaining = endTime - System.currentTimeMillis()) > 0L) {
                            Thread.sleep(remaining);
                        }
                        return;
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            rider.update();
            long now;
            if ((now = System.currentTimeMillis()) - lastFrameTime < 30L) {
                try {
                    synchronized (this) {
                        wait(Math.max(30L - (now - lastFrameTime), 1L));
                    }
                } catch (InterruptedException e) {
                }
                lastFrameTime = System.currentTimeMillis();
            } else {
                lastFrameTime = now;
            }
            canvas.repaint();
        }
    }
}
