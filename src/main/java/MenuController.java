/*
 * Runs the game's menus on a Java ME device. It builds every menu page in seven staged load
 * phases, then runs a blocking menu loop that animates a demo ride behind the pages. It routes key
 * presses and item selections to page changes and setting changes, and records race results.
 * Settings persist in a 19-byte state array mirrored to one record, where -127 marks a slot never
 * written. Best times go through a ScoreStore as a 96-byte record. load must be called for phases
 * 1 to 7 in order, because each phase uses fields made by earlier ones; update then blocks until
 * the menu is hidden or shutdown clears the current page.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Passed as the host to each MenuItem and FlashTask it builds; run is the body of the thread that
 * showAlert starts to put an Alert on screen.
 */
public final class MenuController
implements MenuHost, Runnable {
    /**
     * Slot map of the persisted record: 0 view angle, 1 shadow, 2 driver skin, 3 car skin, 4 front
     * view, 5 unlocked vehicle level, 6 unlocked level, 7 to 9 track progress per level, 10 level,
     * 11 track, 12 vehicle, 13 soft keys, 14 input mode, 15 extra flag, 16 to 18 player name.
     */
    private byte[] state;
    Micro micro;
    /**
     * Holds the top-three times and names per vehicle for the track it was last opened on; open
     * and close bracket every read of it here.
     */
    private ScoreStore scores;
    /**
     * A null page is the stop signal: the loop in update exits on it and then clears
     * Micro.running.
     */
    public Menu currentMenu;
    /**
     * Created in phase 7; backCommand is added to the canvas on every page except the main and
     * success pages.
     */
    Command okCommand;
    Command backCommand;
    Menu mainMenu;
    private Menu playMenu;
    private Menu settingsMenu;
    private Menu aboutMenu;
    private Menu helpMenu;
    private Menu clearConfirm;
    private Menu resetConfirm;
    Menu successMenu;
    Menu racingMenu;
    /**
     * Each FlashTask is built from a label and the page it leads to, and is added as an entry of a
     * parent page.
     */
    private FlashTask gameMenuItem;
    private FlashTask settingsItem;
    private FlashTask helpItem;
    /**
     * optionIndex is the chosen level and maxIndex the highest unlocked one; selectItem refuses to
     * start a race when the choice is beyond the limit.
     */
    MenuItem levelOption;
    private Menu levelMenu;
    /**
     * Its option list is swapped to the tracks of the chosen level whenever the level changes or
     * the play page opens.
     */
    MenuItem trackOption;
    private Menu trackMenu;
    private MenuItem vehicleOption;
    private Menu vehicleMenu;
    private Menu recordMenu;
    private FlashTask topRecordItem;
    private MenuItem startItem;
    private MenuItem softKeyItem;
    private MenuItem viewAngleItem;
    private MenuItem shadowItem;
    MenuItem driverSkinItem;
    MenuItem carSkinItem;
    private MenuItem inputItem;
    private MenuItem frontViewItem;
    private FlashTask clearRecordItem;
    private FlashTask resetItem;
    private MenuItem yesItem;
    private MenuItem noItem;
    private FlashTask aboutItem;
    private Menu introMenu;
    private FlashTask introItem;
    private Menu controlsMenu;
    private FlashTask controlsItem;
    private Menu unlockMenu;
    private FlashTask unlockItem;
    private Menu recordHelpMenu;
    private FlashTask recordItem;
    private Menu settingsHelpMenu;
    private FlashTask settingsHelpItem;
    private Menu nameInput;
    private MenuItem backItem;
    private MenuItem restartItem;
    private MenuItem continueItem;
    private MenuItem backToMenuItem;
    private MenuItem exitItem;
    private MenuItem restartRaceItem;
    private MenuItem nextRaceItem;
    private MenuItem okItem;
    private MenuItem nameItem;
    /**
     * Race time in hundredths of a second, -1 until a race has been timed; update formats it and
     * finishRace ranks and stores it.
     */
    long raceTime;
    private int timeSeconds;
    private int timeCentis;
    private String timeText;
    /**
     * Three ASCII letters, "AAA" by default; openPage replaces this reference with the name entry
     * page's pick data when the success page opens.
     */
    private byte[] playerName;
    /**
     * Highest unlocked track index for each of the three levels; -1 marks a level whose tracks are
     * all locked.
     */
    private byte[] trackProgress = new byte[3];
    /**
     * Highest unlocked vehicle index, 0 to 3; reaching 3 switches the vehicle list from three to
     * four entries.
     */
    private byte unlockedCarLevel = 0;
    /**
     * Highest unlocked level index, applied to levelOption as its maxIndex.
     */
    private byte unlockedLevel = 0;
    /**
     * Track last chosen on each level, so switching levels restores the earlier choice of that
     * level.
     */
    private int[] lastTrack = new int[]{0, 0, 0};
    private String[][] trackNames;
    private String[] carNames = new String[3];
    private String[] allCarNames;
    private RecordStore recordStore;
    /**
     * Stays -1 until the state record exists; saveState then adds a record the first time and
     * overwrites it afterwards.
     */
    private int recordId = -1;
    /**
     * Every write to the state array and the saving in shutdown depend on this; when it is false
     * settings live only in memory.
     */
    private boolean storeOpen;
    private Image backgroundImage;
    private TextLine helpText;
    /**
     * Level and track of the race most recently started or finished, used for the restart labels
     * and for restoring the selection.
     */
    private int savedLevel = 0;
    private int savedTrack = 0;
    /**
     * Set by finishRace when the last track of a level was won; it hides the next-race entry and
     * changes what that entry does.
     */
    private boolean levelFinished = false;
    /**
     * Raised when a race should begin and read, then cleared, by restartRequested.
     */
    private boolean startRequested = false;
    private boolean pointerSupported = false;
    /**
     * Waited on with a timeout in the menu loop to pace frames while the demo ride is active.
     */
    private Object lock;
    /**
     * Vehicle whose records the record page shows; left and right keys move it between 0 and the
     * unlocked vehicle limit.
     */
    private int recordIndex = 0;
    /**
     * Display names of the three levels, indexed like levelOption.
     */
    private String[] levelNames = new String[]{"\u7b80\u5355", "\u666e\u901a", "\u4e13\u5bb6?"};
    /**
     * Each of these bytes holds an option index loaded from the state array; for the on/off
     * settings index 0 turns the feature on.
     */
    private byte viewAngle = 0;
    private byte shadow = 0;
    private byte driverSkin = 0;
    private byte carSkin = 0;
    private byte inputMode = 0;
    private byte frontView = 0;
    private byte softKey = 0;
    private byte level = 0;
    private byte track = 0;
    private byte vehicle = 0;
    private byte extraFlag = 0;
    /**
     * Both label arrays are created in phase 1, before the items that use them are built in phase
     * 5.
     */
    private String[] onOffLabels = null;
    private String[] inputLabels = null;
    /**
     * One shared blank line, added many times as a spacer between help blocks.
     */
    private TextLine separator = null;
    /**
     * When true, paint draws nothing; update and openPage set it back to false.
     */
    public boolean suppressPaint = false;
    /**
     * Latest alert built by showAlert and shown by run on another thread.
     */
    private Alert alert = null;

    /**
     * Only the separator is built here; everything else waits for the load phases.
     */
    public MenuController(Micro micro) {
        this.micro = micro;
        this.separator = new TextLine("", micro);
    }

    /**
     * Each call performs one numbered setup phase; values other than 1 to 7 do nothing. Phase 1
     * opens storage, 2 and 3 read the saved state and unlocks, 4 to 7 build the pages and items
     * and show the main menu.
     */
    public final void load(int phase) {
        switch (phase) {
            case 1: {
                // The monitor that update waits on between demo frames.
                this.lock = new Object();
                this.pointerSupported = this.micro.canvas.hasPointerEvents();
                // Default name bytes, used unless a saved name is read in phase 2.
                this.playerName = new byte[]{65, 65, 65};
                this.onOffLabels = new String[]{"\u5f00\u542f.", "\u5173\u95ed"};
                this.inputLabels = new String[]{"\u64cd\u4f5c 1", "\u64cd\u4f5c 2", "\u64cd\u4f5c 3"};
                this.scores = new ScoreStore();
                this.raceTime = -1L;
                this.timeSeconds = -1;
                this.timeCentis = -1;
                this.timeText = null;
                this.storeOpen = false;
                // Filling all 19 slots with -127 makes readStored return the defaults for any slot
                // a short or missing record leaves unfilled.
                this.state = new byte[19];
                int n = 0;
                while (n < 19) {
                    this.state[n] = -127;
                    ++n;
                }
                try {
                    // The second argument creates the store when it does not exist yet.
                    this.recordStore = RecordStore.openRecordStore("GDTRStates", true);
                    this.storeOpen = true;
                    break;
                }
                catch (RecordStoreException e) {
                    // With the store closed, the state stays at its defaults and writeStored
                    // ignores every write.
                    this.storeOpen = false;
                }
                break;
            }
            case 2: {
                // -1 makes the first save add a new record unless an existing one is found below.
                this.recordId = -1;
                RecordEnumeration en = null;
                try {
                    // A store that failed to open is skipped, so the defaults below still apply.
                    if (this.storeOpen) {
                        // Both nulls and false enumerate every record, unfiltered, unsorted and
                        // not kept in step with later changes.
                        en = this.recordStore.enumerateRecords(null, null, false);
                    }
                }
                catch (RecordStoreNotOpenException recordStoreException) {
                    // The rest of phase 2 is skipped, so the name and unlock fields keep their
                    // initial values.
                    break;
                }
                // Only the first record is used; an empty store leaves the defaults in place.
                if (en != null && en.numRecords() > 0) {
                    byte[] data;
                    try {
                        // nextRecord returns the data of the first record; reset rewinds so that
                        // nextRecordId then gives the id of that same record, which saveState
                        // overwrites later.
                        data = en.nextRecord();
                        en.reset();
                        this.recordId = en.nextRecordId();
                    }
                    catch (RecordStoreException recordStoreException) {
                        // The enumeration is released and the phase ends early, leaving recordId
                        // at -1 so the next save adds a record.
                        en.destroy();
                        return;
                    }
                    // A record longer than 19 bytes is ignored; a shorter one fills only its
                    // prefix and the other slots keep -127.
                    if (data.length <= 19) {
                        System.arraycopy(data, 0, this.state, 0, data.length);
                    }
                }
                if (en != null) {
                    en.destroy();
                }
                // temp[0] is -1 when the name slots were never written, and then the default name
                // is kept.
                byte[] temp = this.readName(16, (byte) -1);
                if (temp[0] != -1) {
                    int i = 0;
                    while (i < 3) {
                        this.playerName[i] = temp[i];
                        ++i;
                    }
                }
                // the player name "RKE" unlocks every level, track and vehicle
                if (this.playerName[0] == 82 && this.playerName[1] == 75 && this.playerName[2] == 69) {
                    this.unlockedCarLevel = 3;
                    this.unlockedLevel = 2;
                    // The length of a level's track list minus one is its last track index, so
                    // every track of every level is opened.
                    this.trackProgress[0] = (byte)(this.micro.track.trackNames[0].length - 1);
                    this.trackProgress[1] = (byte)(this.micro.track.trackNames[1].length - 1);
                    this.trackProgress[2] = (byte)(this.micro.track.trackNames[2].length - 1);
                    // The break skips the default unlock values written just below.
                    break;
                }
                // Defaults for a new player: vehicle 0 only, levels 0 and 1, track 0 on those two
                // levels, and level 2 locked at -1.
                this.unlockedCarLevel = 0;
                this.unlockedLevel = 1;
                this.trackProgress[0] = 0;
                this.trackProgress[1] = 0;
                this.trackProgress[2] = -1;
                break;
            }
            case 3: {
                // Each readStored keeps the field's current value when its slot still holds -127.
                this.viewAngle = this.readStored(0, this.viewAngle);
                this.shadow = this.readStored(1, this.shadow);
                this.driverSkin = this.readStored(2, this.driverSkin);
                this.carSkin = this.readStored(3, this.carSkin);
                this.inputMode = this.readStored(14, this.inputMode);
                this.frontView = this.readStored(4, this.frontView);
                this.track = this.readStored(11, this.track);
                this.level = this.readStored(10, this.level);
                this.vehicle = this.readStored(12, this.vehicle);
                this.extraFlag = this.readStored(15, this.extraFlag);
                // The loaded level and track also seed the restart labels used after a race.
                this.savedLevel = this.level;
                this.savedTrack = this.track;
                // The soft-key slot is only read on touch screens, where the soft-key item exists.
                if (this.pointerSupported) {
                    this.softKey = this.readStored(13, this.softKey);
                }
                // For the unlock name the stored unlocks are not read, so the full unlocks set in
                // phase 2 stay.
                if (this.playerName[0] != 82 || this.playerName[1] != 75 || this.playerName[2] != 69) {
                    this.unlockedCarLevel = this.readStored(5, this.unlockedCarLevel);
                    this.unlockedLevel = this.readStored(6, this.unlockedLevel);
                    int n = 0;
                    while (n < 3) {
                        // Slots 7, 8 and 9 hold the progress of levels 0, 1 and 2.
                        this.trackProgress[n] = this.readStored(n + 7, this.trackProgress[n]);
                        ++n;
                    }
                }
                // lastTrack has three entries, so a stored level outside 0 to 2 throws here, and
                // both level and track fall back to 0.
                try {
                    this.lastTrack[this.level] = this.track;
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    this.level = 0;
                    this.track = 0;
                    this.lastTrack[this.level] = this.track;
                }
                // Option index 0 enables each of these settings.
                Settings.perspective = this.viewAngle == 0;
                Settings.showShadow = this.shadow == 0;
                this.micro.rider.setLookAhead(this.frontView == 0);
                this.micro.canvas.setInputMode(this.inputMode);
                this.micro.canvas.setSoftKeys(this.softKey == 0);
                // Until unlockedCarLevel reaches 3 the vehicle list shows only the first three
                // names; finishRace swaps in the full list when the last vehicle is won.
                String[] temp2 = new String[]{"100cc", "175cc", "220cc"};
                String[] temp = new String[]{"100cc", "175cc", "220cc", "325cc"};
                this.allCarNames = temp;
                this.trackNames = this.micro.track.trackNames;
                if (this.unlockedCarLevel < 3) {
                    this.carNames = temp2;
                } else {
                    this.carNames = this.allCarNames;
                }
                // The record page starts on the vehicle that is currently selected.
                this.recordIndex = this.vehicle;
                break;
            }
            case 4: {
                // The third constructor argument is the page's parent, which the back, yes and no
                // items return to; the top-level pages have the main menu as parent.
                this.mainMenu = new Menu("\u83dc\u5355", this.micro, null, null);
                this.playMenu = new Menu("\u5f00\u59cb\u6e38\u620f", this.micro, this.mainMenu, null);
                this.settingsMenu = new Menu("\u8bbe\u7f6e", this.micro, this.mainMenu, null);
                this.aboutMenu = new Menu("\u5173\u4e8e", this.micro, this.mainMenu, null);
                this.helpMenu = new Menu("\u5e2e\u52a9", this.micro, this.mainMenu, null);
                // These shared entries are told apart only by identity in selectItem, so the same
                // object can sit on several pages.
                this.backItem = new MenuItem("\u8fd4\u56de", 0, this, null, false, this.micro, this.mainMenu, true);
                this.backToMenuItem = new MenuItem("\u56de\u83dc\u5355", 0, this, null, false, this.micro, this.mainMenu, true);
                this.continueItem = new MenuItem("\u7ee7\u7eed", 0, this, null, false, this.micro, this.mainMenu, true);
                this.restartItem = new MenuItem("\u6e38\u620f\u83dc\u5355", 0, this, null, false, this.micro, this.mainMenu, true);
                // The footer line of the about page is replaced by a blank line when, drawn in the
                // small bold monospace font (face 32, style 1, size 8), it would reach the canvas
                // edge.
                if (this.aboutMenu.textOffset + Font.getFont(32, 1, 8).stringWidth("http://games.example ") >= this.canvasWidth()) {
                    this.helpText = new TextLine(" ", this.micro);
                } else {
                    this.helpText = new TextLine("http://games.example ", this.micro);
                }
                this.helpText.setFont(Font.getFont(32, 1, 8));
                // Both pages have the play page as parent, so leaving them goes back to level,
                // track and vehicle selection.
                this.recordMenu = new Menu("\u6700\u9ad8\u7eaa\u5f55", this.micro, this.playMenu, null);
                this.successMenu = new Menu("\u6210\u529f\u4e86!", this.micro, this.playMenu, null);
                break;
            }
            case 5: {
                // Page shown while a race is paused, as opened by update with action 1.
                this.racingMenu = new Menu("\u6e38\u620f\u4e2d", this.micro, this.playMenu, null);
                // The last argument is the name pick data, which makes this a name entry page; its
                // parent is the success page, which re-reads the name when it opens.
                this.nameInput = new Menu("\u8f93\u5165\u540d\u5b57", this.micro, this.successMenu, this.playerName);
                this.clearConfirm = new Menu("\u786e\u8ba4\u6e05\u9664\uff1f", this.micro, this.settingsMenu, null);
                // The reset confirmation's parent is the clear confirmation page, so its no and
                // yes items return there.
                this.resetConfirm = new Menu("\u786e\u8ba4\u91cd\u8bbe\uff1f", this.micro, this.clearConfirm, null);
                // Each top-level entry opens its page through a FlashTask; settingsItem and
                // helpItem are also reused on the racing page.
                this.gameMenuItem = new FlashTask("\u6e38\u620f\u83dc\u5355", this.playMenu, this);
                this.settingsItem = new FlashTask("\u8bbe\u7f6e", this.settingsMenu, this);
                this.helpItem = new FlashTask("\u5e2e\u52a9", this.helpMenu, this);
                this.aboutItem = new FlashTask("\u5173\u4e8e", this.aboutMenu, this);
                this.exitItem = new MenuItem("\u9000\u51fa\u6e38\u620f", 0, this, null, false, this.micro, this.mainMenu, true);
                // The main menu lists game, settings, help, about and exit, in that order.
                this.mainMenu.addItem(this.gameMenuItem);
                this.mainMenu.addItem(this.settingsItem);
                this.mainMenu.addItem(this.helpItem);
                this.mainMenu.addItem(this.aboutItem);
                this.mainMenu.addItem(this.exitItem);
                // The option items start on the selections loaded in phase 3, and the track item
                // shows the tracks of the loaded level.
                this.levelOption = new MenuItem("\u7b49\u7ea7", this.level, this, this.levelNames, false, this.micro, this.playMenu, false);
                this.trackOption = new MenuItem("\u8d5b\u9053", this.lastTrack[this.level], this, this.trackNames[this.level], false, this.micro, this.playMenu, false);
                this.vehicleOption = new MenuItem("\u673a\u8f66", this.vehicle, this, this.carNames, false, this.micro, this.playMenu, false);
                // The limit falls back to track 0 if the level index lies outside trackProgress.
                try {
                    this.trackOption.setMaxIndex(this.trackProgress[this.level]);
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    this.trackOption.setMaxIndex(0);
                }
                // The unlock limits cap what the start item accepts.
                this.levelOption.setMaxIndex(this.unlockedLevel);
                this.vehicleOption.setMaxIndex(this.unlockedCarLevel);
                this.topRecordItem = new FlashTask("\u6700\u9ad8\u7eaa\u5f55", this.recordMenu, this);
                this.recordMenu.addItem(this.backItem);
                this.startItem = new MenuItem("\u5f00\u59cb>", 0, this, null, false, this.micro, this.mainMenu, true);
                this.playMenu.addItem(this.startItem);
                this.playMenu.addItem(this.levelOption);
                this.playMenu.addItem(this.trackOption);
                this.playMenu.addItem(this.vehicleOption);
                this.playMenu.addItem(this.topRecordItem);
                this.playMenu.addItem(this.backToMenuItem);
                // The soft-key item exists only on touch screens; elsewhere it stays null, so
                // every later use of it checks pointerSupported first.
                if (this.pointerSupported) {
                    this.softKeyItem = new MenuItem("\u8f6f\u952e\u76d8", this.softKey, this, this.onOffLabels, true, this.micro, this.settingsMenu, false);
                }
                // On/off items pass true and the shared on/off labels; the input item passes false
                // and its three input labels.
                this.viewAngleItem = new MenuItem("\u89c6\u89d2", this.viewAngle, this, this.onOffLabels, true, this.micro, this.settingsMenu, false);
                this.shadowItem = new MenuItem("\u5f71\u5b50", this.shadow, this, this.onOffLabels, true, this.micro, this.settingsMenu, false);
                this.driverSkinItem = new MenuItem("\u9a7e\u9a76\u5458\u5916\u89c2", this.driverSkin, this, this.onOffLabels, true, this.micro, this.settingsMenu, false);
                this.carSkinItem = new MenuItem("\u673a\u8f66\u5916\u89c2", this.carSkin, this, this.onOffLabels, true, this.micro, this.settingsMenu, false);
                this.inputItem = new MenuItem("\u8f93\u5165", this.inputMode, this, this.inputLabels, false, this.micro, this.settingsMenu, false);
                this.frontViewItem = new MenuItem("\u89c6\u70b9\u9760\u524d", this.frontView, this, this.onOffLabels, true, this.micro, this.settingsMenu, false);
                // This entry leads to the clear confirmation page, which also holds the entry for
                // a full reset.
                this.clearRecordItem = new FlashTask("\u6e05\u9664\u6700\u9ad8\u8bb0\u5f55?", this.clearConfirm, this);
                break;
            }
            case 6: {
                // The settings page lists its items in the same order as the help text in phase 7
                // describes them.
                if (this.pointerSupported) {
                    this.settingsMenu.addItem(this.softKeyItem);
                }
                this.settingsMenu.addItem(this.viewAngleItem);
                this.settingsMenu.addItem(this.shadowItem);
                this.settingsMenu.addItem(this.driverSkinItem);
                this.settingsMenu.addItem(this.carSkinItem);
                this.settingsMenu.addItem(this.inputItem);
                this.settingsMenu.addItem(this.frontViewItem);
                this.settingsMenu.addItem(this.clearRecordItem);
                this.settingsMenu.addItem(this.backItem);
                // The same yes and no items serve both confirmation pages; selectItem checks the
                // current page to decide what yes does.
                this.noItem = new MenuItem("\u5426", 0, this, null, false, this.micro, this.mainMenu, true);
                this.yesItem = new MenuItem("\u662f", 0, this, null, false, this.micro, this.mainMenu, true);
                // The full-reset entry appears only on the clear confirmation page, under yes and
                // no.
                this.resetItem = new FlashTask("\u5b8c\u5168\u91cd\u8bbe", this.resetConfirm, this);
                // addHelp wraps each text into several lines, so a page grows by as many items as
                // the wrapping produces.
                this.addHelp(this.clearConfirm, "\u6e05\u9664\u6700\u9ad8\u8bb0\u5f55\u5c06\u4e0d\u80fd\u8fd8\u539f\u3002 \u5b83\u5c06\u5220\u9664\u6240\u6709\u8d5b\u9053\u767b\u8bb0\u7684\u65f6 \u95f4\u3002");
                this.addHelp(this.clearConfirm, "\u60a8\u8981\u6e05\u9664\u6700\u9ad8\u8bb0\u5f55\u5417?");
                // Order on the clear page: no, yes, then the full-reset entry.
                this.clearConfirm.addItem(this.noItem);
                this.clearConfirm.addItem(this.yesItem);
                this.clearConfirm.addItem(this.resetItem);
                this.addHelp(this.resetConfirm, "\u4e3b\u590d\u4f4d");
                this.addHelp(this.resetConfirm, "\u60a8\u8981\u505a\u5b8c\u5168\u91cd\u8bbe\u5417?");
                this.resetConfirm.addItem(this.noItem);
                this.resetConfirm.addItem(this.yesItem);
                // Each help topic gets its own page, a FlashTask entry on the help page, and a
                // back item at its end.
                this.introMenu = new Menu("\u6e38\u620f\u4ecb\u7ecd", this.micro, this.helpMenu, null);
                this.introItem = new FlashTask("\u6e38\u620f\u4ecb\u7ecd", this.introMenu, this);
                this.addHelp(this.introMenu, "\u7528 \u4f60 \u6700 \u5feb \u7684 \u901f \u5ea6 \uff0c \u9a7e \u9a76 \u673a \u8f66 \u4e0d \u8981 \u6454 \u5012 \u51b2 \u5230 \u7ec8 \u70b9 \u3002\n\u63a7 \u5236 \u4f60 \u7684 \u4f53 \u4f4d \u524d \u503e \u6216 \u9760 \u540e \uff0c \u4fdd \u6301 \u673a \u8f66 \u5e73 \u8861 \u3002\n\u5728 \u5230 \u8fbe \u7ec8 \u70b9 \u524d \u4f60 \u7684 \u673a \u8f66 \u4e0d \u80fd \u6454 \u5012 \u6216 \u635f \u574f \u3002\n\u968f \u7740 \u7b49 \u7ea7 \u7684 \u63d0 \u9ad8 \uff0c \u6e38 \u620f \u7684 \u96be \u5ea6 \u4e5f \u4f1a \u8d8a \u9ad8 \u3002");
                this.introMenu.addItem(this.backItem);
                this.helpMenu.addItem(this.introItem);
                this.controlsMenu = new Menu("\u64cd\u4f5c", this.micro, this.helpMenu, null);
                this.controlsItem = new FlashTask("\u64cd\u4f5c", this.controlsMenu, this);
                // The headings reuse the input labels, so they match the names shown by the input
                // setting.
                this.addHelp(this.controlsMenu, "- " + this.inputLabels[0] + " -");
                this.addHelp(this.controlsMenu, "\u4e0a \u4e3a \u52a0 \u901f \uff0c \u4e0b \u4e3a \u5239 \u8f66 \uff0c \u53f3 \u4e3a \u8eab \u4f53 \u524d \u503e \uff0c \u5de6 \u4e3a \u8eab \u4f53 \u9760 \u540e \u3002\n1\u4e3a\u8eab\u4f53\u9760\u540e\u52a0\u901f\u3002\n3\u4e3a\u8eab\u4f53\u524d\u503e\u52a0\u901f\u3002\n7\u4e3a\u8eab\u4f53\u9760\u540e\u5239\u8f66\u3002\n9\u4e3a\u8eab\u4f53\u524d\u503e\u5239\u8f66\u3002");
                // The shared blank line separates the three input schemes.
                this.controlsMenu.addItem(this.separator);
                this.addHelp(this.controlsMenu, "- " + this.inputLabels[1] + " -");
                this.addHelp(this.controlsMenu, "1 \u52a0\u901f, 4 \u5239\u8f66, 6 \u8eab\u4f53\u524d\u503e  5 \u8eab\u4f53\u9760\u540e.");
                this.controlsMenu.addItem(this.separator);
                this.addHelp(this.controlsMenu, "- " + this.inputLabels[2] + " -");
                this.addHelp(this.controlsMenu, "3 \u52a0\u901f, 6 \u5239\u8f66, 5 \u8eab\u4f53\u524d\u503e 4 \u8eab\u4f53\u9760\u540e.");
                this.controlsMenu.addItem(this.backItem);
                this.helpMenu.addItem(this.controlsItem);
                this.unlockMenu = new Menu("\u89e3\u9501", this.micro, this.helpMenu, null);
                this.unlockItem = new FlashTask("\u89e3\u9501", this.unlockMenu, this);
                this.addHelp(this.unlockMenu, "\u5b8c \u6210 \u7b80 \u5355 \u7684 \u7b49 \u7ea7 \uff0c \u65b0 \u7684 \u7b49 \u7ea7 \u5c31 \u4f1a \u5f00 \u542f \u3002 \u540c \u65f6 \u4f60 \u8fd8 \u53ef \u4ee5 \u83b7 \u5f97 \u66f4 \u5927 \u9a6c \u529b \u7684 \u673a \u8f66 \u6765 \u5b8c \u6210 \u66f4 \u9ad8 \u96be \u5ea6 \u7684 \u8d5b \u9053 \u3002");
                this.unlockMenu.addItem(this.backItem);
                this.helpMenu.addItem(this.unlockItem);
                this.recordHelpMenu = new Menu("\u6700\u9ad8\u7eaa\u5f55", this.micro, this.helpMenu, null);
                this.recordItem = new FlashTask("\u6700\u9ad8\u7eaa\u5f55", this.recordHelpMenu, this);
                this.addHelp(this.recordHelpMenu, "\u4f7f \u4f60 \u6e05 \u9664 \u6700 \u9ad8 \u8bb0 \u5f55 \u3002 \u5728 \u8fd9 \u91cc \u4f60 \u4e5f \u53ef \u4ee5 \u505a \u4e00 \u4e2a \u201c \u5b8c \u5168 \u91cd \u8bbe \u201d \u5b83 \u5c06 \u91cd \u8bbe \u4e3a \u521d \u59cb \u72b6 \u6001 \uff08 \u6e05 \u9664 \u8bbe \u7f6e \u3001 \u6700 \u9ad8 \u8bb0 \u5f55 \u3001 \u5df2 \u5f00 \u542f \u7684 \u7b49 \u7ea7 \u548c \u673a \u8f66 \uff09 \u3002");
                this.recordHelpMenu.addItem(this.backItem);
                this.helpMenu.addItem(this.recordItem);
                break;
            }
            case 7: {
                this.settingsHelpMenu = new Menu("\u8bbe\u7f6e", this.micro, this.helpMenu, null);
                this.settingsHelpItem = new FlashTask("\u8bbe\u7f6e", this.settingsHelpMenu, this);
                if (this.pointerSupported) {
                    this.addHelp(this.settingsHelpMenu, "\u8f6f\u952e\u76d8: \u5f00\u542f/\u5173\u95ed");
                    this.addHelp(this.settingsHelpMenu, "\u9ed8\u8ba4\uff1a<\u5f00\u542f>\u3002\u5982\u679c\u4f60\u60f3\u7528\u4e00\u4e2a\u64cd\u7eb5\u6746\u6765\u63a7\u5236\u673a\u8f66\uff0c\u53ef\u542f\u7528\u6b64\u9009\u9879\uff08\u63a8\u8350\uff09\u3002");
                    this.settingsHelpMenu.addItem(this.separator);
                }
                this.addHelp(this.settingsHelpMenu, "\u89c6\u89d2:\u5f00\u542f/\u5173\u95ed");
                this.addHelp(this.settingsHelpMenu, "\u9ed8\u8ba4:<\u5f00\u542f>\uff0e\u5fae\u8c03\u8fd0\u52a8\u65f6\u7684 \u89c6\u70b9\u3002");
                this.settingsHelpMenu.addItem(this.separator);
                this.addHelp(this.settingsHelpMenu, "\u5f71\u5b50: \u5f00\u542f/\u5173\u95ed");
                this.addHelp(this.settingsHelpMenu, "\u9ed8\u8ba4:<\u5f00\u542f>\uff0e\u8c03\u6574\u8d5b\u9053\u7684\u900f \u89c6\u56fe\u3002");
                this.settingsHelpMenu.addItem(this.separator);
                this.addHelp(this.settingsHelpMenu, "\u9a7e\u9a76\u5458\u5916\u89c2: \u7eb9\u7406/\u7ebf\u6761");
                this.addHelp(this.settingsHelpMenu, "\u9ed8\u8ba4:<\u5f00\u542f>\uff0e<\u5f00\u542f>\u4e3a\u5f00\u542f \u9a7e\u9a76\u5458\u7eb9\u7406\u3002<\u5173\u95ed>\u9a7e\u9a76\u5458 \u4e3a\u7ebf\u6761\u72b6\u3002");
                this.settingsHelpMenu.addItem(this.separator);
                this.addHelp(this.settingsHelpMenu, "\u673a\u8f66\u5916\u89c2: \u5f00\u542f/\u5173\u95ed");
                this.addHelp(this.settingsHelpMenu, "\u9ed8\u8ba4:<\u5f00\u542f>\uff0e<\u5f00\u542f>\u4e3a\u5f00\u542f \u7eb9\u7406\u673a\u8f66\u3002<\u5173\u95ed>\u4e3a\u7ebf\u6761\u673a \u8f66\u3002");
                this.settingsHelpMenu.addItem(this.separator);
                this.addHelp(this.settingsHelpMenu, "\u8f93\u5165:\u64cd\u4f5c\u65b9\u5f0f 1,2,3");
                this.addHelp(this.settingsHelpMenu, "\u9ed8\u8ba4\uff1a<1> \u6e38 \u620f \u7684 \u64cd \u4f5c \u65b9 \u5f0f \u3002 \u66f4 \u591a \u5185 \u5bb9 \u53c2 \u8003 \u5e2e \u52a9 \u83dc \u5355 \u201c \u64cd \u4f5c \u201d \u76f8 \u5173 \u4fe1 \u606f \u3002");
                this.settingsHelpMenu.addItem(this.separator);
                this.addHelp(this.settingsHelpMenu, "\u89c6\u70b9\u9760\u524d: \u5f00\u542f/\u5173\u95ed");
                this.addHelp(this.settingsHelpMenu, "\u9ed8\u8ba4:<\u5f00\u542f>\uff0e\u5728\u6e38\u620f\u4e2d\u4f7f\u7528 \u8f6f\u952e\u76d8(\u63a8\u8350\uff0c\u4e0d\u8fc7\u60a8\u7684\u624b \u673a\u9700\u652f\u6301\u89e6\u5c4f)\u64cd\u7eb5\u60a8\u7684\u673a \u8f66\u3002\u60a8\u53ef\u4ee5\u7528\u624b\u5199\u7b14\u70b9\u51fb\u8f6f \u952e\u76d8\u64cd\u7eb5\u673a\u8f66\u3002");
                this.settingsHelpMenu.addItem(this.separator);
                this.addHelp(this.settingsHelpMenu, "\u6e05\u9664\u6700\u9ad8\u8bb0\u5f55?");
                this.addHelp(this.settingsHelpMenu, "\u4f7f \u4f60 \u6e05 \u9664 \u6700 \u9ad8 \u8bb0 \u5f55 \u3002 \u5728 \u8fd9 \u91cc \u4f60 \u4e5f \u53ef \u4ee5 \u505a \u4e00 \u4e2a \" \u5b8c \u5168 \u91cd \u8bbe \" \uff0c \u5b83 \u5c06 \u91cd \u8bbe \u4e3a \u521d \u59cb \u72b6 \u6001 ( \u6e05 \u9664 \u8bbe \u7f6e \uff0c \u6700 \u9ad8 \u8bb0 \u5f55 \uff0c \u5df2 \u5f00 \u542f \u7684 \u7b49 \u7ea7 \u548c \u673a \u8f66 ) \u3002");
                this.settingsHelpMenu.addItem(this.separator);
                this.settingsHelpMenu.addItem(this.backItem);
                this.helpMenu.addItem(this.settingsHelpItem);
                this.helpMenu.addItem(this.backItem);
                this.addHelp(this.aboutMenu, "GD by Sam Carter");
                this.addHelp(this.aboutMenu, "Mod by Sam Carter     \r\n\r\n\r\nThanks by Lee Morgan,\r\nKestrel,Tobin");
                this.aboutMenu.addItem(this.helpText);
                this.aboutMenu.addItem(this.backItem);
                // Both labels start on fixed tracks and are replaced in finishRace and update
                // before they are shown.
                this.nextRaceItem = new MenuItem("\u8d5b\u9053:" + this.micro.track.getTrackName(0, 1), 0, this, null, false, this.micro, this.mainMenu, true);
                this.restartRaceItem = new MenuItem("\u91cd\u65b0\u5f00\u59cb: " + this.micro.track.getTrackName(0, 0), 0, this, null, false, this.micro, this.mainMenu, true);
                this.racingMenu.addItem(this.continueItem);
                this.racingMenu.addItem(this.restartRaceItem);
                this.racingMenu.addItem(this.settingsItem);
                this.racingMenu.addItem(this.helpItem);
                this.racingMenu.addItem(this.restartItem);
                this.okItem = new MenuItem("\u786e\u5b9a", 0, this, null, false, this.micro, this.mainMenu, true);
                this.nameItem = new MenuItem("\u540d\u5b57 -" + new String(this.playerName), 0, this, null, false, this.micro, this.mainMenu, true);
                // Command types 4 and 2 are the MIDP OK and BACK types, both at priority 1.
                this.okCommand = new Command("\u786e\u5b9a", 4, 1);
                this.backCommand = new Command("\u8fd4\u56de", 2, 1);
                // Opening the main menu here also resets the demo ride, as openPage does for the
                // main and play pages.
                this.openPage(this.mainMenu, false);
                try {
                    // The image is tiled behind every page by paint.
                    this.backgroundImage = Image.createImage("/raster.png");
                    break;
                }
                catch (IOException e) {
                    // A 1 by 1 image keeps the tiling loop in paint advancing when the resource is
                    // missing.
                    this.backgroundImage = Image.createImage(1, 1);
                }
            }
        }
    }

    /**
     * Appends the wrapped lines of text to the page in order, each as its own non-selectable row.
     */
    private void addHelp(Menu menu, String text) {
        TextLine[] wrapped = TextLine.wrapText(text, this.micro);
        int i = 0;
        while (i < wrapped.length) {
            menu.addItem(wrapped[i]);
            ++i;
        }
    }

    /**
     * Reports a pending start once and clears it, so each request is seen by only one call.
     */
    public final boolean restartRequested() {
        if (this.startRequested) {
            this.startRequested = false;
            return true;
        }
        return false;
    }

    /**
     * Records the finished race's time in the top three of the chosen vehicle, writes all scores
     * back, builds the success page and applies any unlocks the race earned. It assumes update has
     * opened the scores for the current level and track and set timeText.
     */
    private void finishRace() {
        // A rank of 3 means the time did not reach the top three, and the table is left unchanged.
        int index = this.scores.rankOf(this.vehicleOption.optionIndex, this.raceTime);
        if (index != 3) {
            // Times above 16777000 hundredths are stored as that value.
            long t = this.raceTime > 16777000L ? 16777000L : this.raceTime;
            int vehicle = this.vehicleOption.optionIndex;
            // Entries below the new rank move down one place and the old third place is dropped;
            // for rank 0, entry 1 goes to 2, entry 0 goes to 1, and the new time takes entry 0.
            int i = 2;
            while (i > index) {
                this.scores.times[vehicle][i] = this.scores.times[vehicle][i - 1];
                System.arraycopy(this.scores.names[vehicle][i - 1], 0, this.scores.names[vehicle][i], 0, 3);
                --i;
            }
            // The new time and current player name are written at the rank that was freed.
            this.scores.times[vehicle][index] = t;
            int j = 0;
            while (j < 3) {
                this.scores.names[vehicle][index][j] = this.playerName[j];
                ++j;
            }
        }
        // The whole table is rewritten after each race, whether or not it changed.
        ScoreStore scoreStore = this.scores;
        int pos = 0;
        byte[] buffer = scoreStore.buffer;
        // each time is stored as 5 little-endian bytes, followed by the 3-byte names
        int car = 0;
        // 4 vehicles times 3 entries times 5 bytes fill offsets 0 to 59.
        while (car < 4) {
            int track = 0;
            while (track < 3) {
                // For a time of 300 the bytes are 44, 1, 0, 0, 0, because 300 % 256 is 44 and 300
                // / 256 is 1.
                long value = scoreStore.times[car][track];
                int end = pos + 5;
                int cursor = pos;
                while (cursor < end) {
                    buffer[cursor] = (byte)(value % 256L);
                    value /= 256L;
                    ++cursor;
                }
                pos += 5;
                ++track;
            }
            ++car;
        }
        // The names fill the 36 bytes after the times, 4 times 3 times 3, so the record is 96
        // bytes long.
        int car2 = 0;
        while (car2 < 4) {
            int track = 0;
            while (track < 3) {
                int k = 0;
                while (k < 3) {
                    // pos continues from 60 left by the time loop.
                    buffer[pos++] = scoreStore.names[car2][track][k];
                    ++k;
                }
                ++track;
            }
            ++car2;
        }
        // The record id kept in the ScoreStore decides whether the scores are added as a new
        // record or overwritten.
        if (scoreStore.store == null) {
            // A store that failed to open keeps nothing; the results are only shown.
        } else if (scoreStore.recordId == -1) {
            // The first write adds the record and keeps its id so later writes replace it;
            // failures are ignored.
            try {
                scoreStore.recordId = scoreStore.store.addRecord(scoreStore.buffer, 0, 96);
            }
            catch (RecordStoreNotOpenException recordStoreNotOpenException) {
            }
            catch (RecordStoreException recordStoreException) {}
        } else {
            // Write failures leave the earlier record in place and the race result on screen only.
            try {
                scoreStore.store.setRecord(scoreStore.recordId, scoreStore.buffer, 0, 96);
            }
            catch (RecordStoreNotOpenException recordStoreNotOpenException) {
            }
            catch (RecordStoreException recordStoreException) {}
        }
        // Cleared first so that only a race on the last track below sets it again.
        this.levelFinished = false;
        this.successMenu.clear();
        // timeText was formatted by update for this race.
        this.successMenu.addItem(new TextLine("\u65f6\u95f4\uff1a" + this.timeText, this.micro));
        System.gc();
        // Null entries are empty ranks and are skipped.
        String[] times = this.scores.formatTimes(this.vehicleOption.optionIndex);
        int i = 0;
        while (i < times.length) {
            if (times[i] != null) {
                this.successMenu.addItem(new TextLine("" + (i + 1) + "" + times[i], this.micro));
            }
            ++i;
        }
        // Every read of the scores is done by this point.
        this.scores.close();
        // -1 means this race unlocked no vehicle.
        int carLevel = -1;
        // Winning the highest unlocked track opens the next one; the limit and trackProgress both
        // take the larger of the new value and the stored progress. With limit 2 and progress 2,
        // finishing track 2 gives 3 for both.
        if (this.trackOption.optionIndex >= this.trackOption.maxIndex) {
            this.trackOption.setMaxIndex(this.trackOption.maxIndex + 1 < this.trackProgress[this.levelOption.optionIndex] ? (int)this.trackProgress[this.levelOption.optionIndex] : this.trackOption.maxIndex + 1);
            this.trackProgress[this.levelOption.optionIndex] = (byte)this.trackOption.maxIndex < this.trackProgress[this.levelOption.optionIndex] ? this.trackProgress[this.levelOption.optionIndex] : (byte)this.trackOption.maxIndex;
        }
        // Finishing the last track of the level completes it.
        if (this.trackOption.optionIndex == this.trackOption.options.length - 1) {
            this.levelFinished = true;
            // Completing level 0, 1 or 2 unlocks vehicle 1, 2 or 3, only when that vehicle is not
            // unlocked yet.
            switch (this.levelOption.optionIndex) {
                case 0: {
                    if (this.unlockedCarLevel >= 1) break;
                    carLevel = 1;
                    this.unlockedCarLevel = 1;
                    this.vehicleOption.setMaxIndex(this.unlockedCarLevel);
                    break;
                }
                case 1: {
                    if (this.unlockedCarLevel >= 2) break;
                    carLevel = 2;
                    this.unlockedCarLevel = 2;
                    this.vehicleOption.setMaxIndex(this.unlockedCarLevel);
                    break;
                }
                case 2: {
                    if (this.unlockedCarLevel >= 3) break;
                    carLevel = 3;
                    this.unlockedCarLevel = 3;
                    // The fourth vehicle needs the full name list before its limit is raised.
                    this.vehicleOption.setOptions(this.allCarNames);
                    this.carNames = this.allCarNames;
                    this.vehicleOption.setMaxIndex(this.unlockedCarLevel);
                }
            }
            // Completing a level also raises the level limit by one.
            this.levelOption.setMaxIndex(this.levelOption.maxIndex + 1);
            // A newly opened level that was locked at -1 gets its first track opened.
            if (this.trackProgress[this.levelOption.maxIndex] == -1) {
                this.trackProgress[this.levelOption.maxIndex] = 0;
            }
        }
        // countRecords counts the record stores whose names start with this level's digit.
        int records = this.countRecords(this.levelOption.optionIndex);
        this.addHelp(this.successMenu, records + "\u4e2a\uff08" + this.trackNames[this.levelOption.optionIndex].length + " \uff09\u8d5b\u9053 " + this.levelNames[this.levelOption.optionIndex] + "\u5b8c\u6210.");
        System.gc();
        // When the level is not complete the restart label names the race just run and the
        // next-race label the following track of the saved level.
        if (!this.levelFinished) {
            this.restartRaceItem.setLabel("\u91cd\u65b0\u5f00\u59cb: " + this.micro.track.getTrackName(this.levelOption.optionIndex, this.trackOption.optionIndex));
            this.nextRaceItem.setLabel("\u4e0b\u4e00\u4e2a" + this.micro.track.getTrackName(this.savedLevel, this.savedTrack + 1));
        } else {
            // When another level exists the selection moves to its first track with that level's
            // unlock limit.
            if (this.levelOption.optionIndex < this.levelOption.options.length - 1) {
                this.levelOption.setOption(this.levelOption.optionIndex + 1);
                this.trackOption.setOption(0);
                this.trackOption.setMaxIndex(this.trackProgress[this.levelOption.optionIndex]);
            }
            // A vehicle unlock is both written on the success page and announced in an alert.
            if (carLevel != -1) {
                this.addHelp(this.successMenu, "\u606d\u559c!\u60a8\u6210\u529f\u83b7\u5f97\u4e00\u4e2a\u65b0 \u673a\u8f66:" + this.carNames[carLevel]);
                if (carLevel == 3) {
                    this.successMenu.addItem(new TextLine("\u4eab\u4e50...", this.micro));
                }
                // The alert is shown on a separate thread, so this page is built before it
                // appears.
                this.showAlert("\u041b\u0438\u0433\u0430 \u043e\u0442\u043a\u0440\u044b\u0442\u0430", "\u60a8\u5df2\u7ecf\u6210\u529f\u89e3\u9501\u4e86\u4e00\u4e2a\u65b0\u673a\u8f66:" + this.carNames[carLevel]);
            } else {
                // levelDone stays 1 only when every level's progress has reached its last track
                // index.
                int levelDone = 1;
                int j = 0;
                while (j < 3) {
                    if (this.trackProgress[j] != this.micro.track.trackNames[j].length - 1) {
                        levelDone = 0;
                    }
                    ++j;
                }
                if (levelDone == 0) {
                    this.addHelp(this.successMenu, "\u60a8\u5df2\u7ecf\u5b8c\u6210\u4e86\u8fd9\u4e2a\u7ea7\u522b\u7684\u6240 \u6709\u8d5b\u9053");
                }
            }
        }
        // After a completed level the next-race entry is left out.
        if (!this.levelFinished) {
            this.successMenu.addItem(this.nextRaceItem);
        }
        // The restart label is set again from the saved level and track, replacing the label set
        // above.
        this.restartRaceItem.setLabel("\u91cd\u65b0\u5f00\u59cb: " + this.micro.track.getTrackName(this.savedLevel, this.savedTrack));
        this.successMenu.addItem(this.restartRaceItem);
        this.successMenu.addItem(this.restartItem);
        // The success page also re-reads the player name when it opens.
        this.openPage(this.successMenu, false);
    }

    /**
     * Asks the canvas for a repaint, which is done later by the platform and not inside this call.
     */
    private void repaint() {
        this.micro.canvas.repaint();
    }

    private int canvasWidth() {
        return this.micro.canvas.getWidth();
    }

    /**
     * Opens a page for the reason given and then blocks in the menu loop until the menu is hidden,
     * the game stops or the page is cleared. Action 0 returns to the main menu with a start
     * request, 1 opens the pause page, 2 shows a finished race, and anything else the main menu.
     */
    public final void update(int action) {
        this.suppressPaint = false;
        switch (action) {
            // The demo rider is reset and a start is flagged for restartRequested.
            case 0: {
                this.openPage(this.mainMenu, false);
                this.micro.rider.reset();
                this.startRequested = true;
                break;
            }
            // The race being paused becomes the one the restart entry names.
            case 1: {
                this.savedLevel = this.levelOption.optionIndex;
                this.savedTrack = this.trackOption.optionIndex;
                this.restartRaceItem.setLabel("\u91cd\u65b0\u5f00\u59cb: " + this.micro.track.getTrackName(this.savedLevel, this.savedTrack));
                this.startRequested = false;
                this.openPage(this.racingMenu, false);
                break;
            }
            // Results of a finished race: a top-three time first asks for a name, other times go
            // straight to finishRace.
            case 2: {
                this.successMenu.clear();
                this.savedLevel = this.levelOption.optionIndex;
                this.savedTrack = this.trackOption.optionIndex;
                // The scores are opened here and stay open until finishRace closes them.
                this.scores.open(this.levelOption.optionIndex, this.trackOption.optionIndex);
                // The rank is taken before anything is stored, to decide whether a name is needed.
                int index = this.scores.rankOf(this.vehicleOption.optionIndex, this.raceTime);
                // raceTime is in hundredths of a second. For example, 12305 gives 123 s and 5
                // hundredths, shown as " 02:03.05".
                this.timeSeconds = (int)(this.raceTime / 100L);
                // Minutes are padded to two digits after a space, and seconds and hundredths to
                // two digits each.
                this.timeCentis = (int)(this.raceTime % 100L);
                String minutesText = this.timeSeconds / 60 < 10 ? " 0" + this.timeSeconds / 60 : " " + this.timeSeconds / 60;
                String clockText = this.timeSeconds % 60 < 10 ? minutesText + ":0" + this.timeSeconds % 60 : minutesText + ":" + this.timeSeconds % 60;
                this.timeText = this.timeCentis < 10 ? clockText + ".0" + this.timeCentis : clockText + "." + this.timeCentis;
                // A rank outside 0 to 2 skips name entry and records the result at once.
                if (index < 0 || index > 2) {
                    this.finishRace();
                    break;
                }
                // The rank line shows the place text and the matching marker icon.
                TextLine rank = new TextLine("", this.micro);
                // The indent leaves room for the marker icon, imageWidths[5] plus one pixel.
                rank.setIndent(GameCanvas.imageWidths[5] + 1);
                switch (index) {
                    case 0: {
                        rank.setText("\u7b2c\u4e00\u540d!");
                        rank.setMarker(5);
                        break;
                    }
                    case 1: {
                        rank.setText("\u7b2c\u4e8c\u540d!");
                        rank.setMarker(6);
                        break;
                    }
                    case 2: {
                        rank.setText(" \u7b2c\u4e09\u540d!");
                        rank.setMarker(7);
                    }
                }
                // The time, an OK item and the name item follow the rank; OK leads to finishRace,
                // the name item to the name entry page.
                this.successMenu.addItem(rank);
                TextLine line = new TextLine("" + this.timeText, this.micro);
                line.setIndent(GameCanvas.imageWidths[5] + 1);
                this.successMenu.addItem(line);
                this.successMenu.addItem(this.okItem);
                this.successMenu.addItem(this.nameItem);
                this.openPage(this.successMenu, false);
                this.suppressPaint = false;
                System.gc();
                break;
            }
            default: {
                this.openPage(this.mainMenu, false);
            }
        }
        // The start of the menu stay, used at the end to move the race clock.
        long now = System.currentTimeMillis();
        // The canvas is marked inactive for as long as the menu loop runs.
        this.micro.canvas.gameActive = false;
        long last = 0L;
        // One demo update before the menu is shown gives the first frame a valid pose.
        this.micro.rider.update();
        this.micro.showMenu();
        // Micro.menuShown and Micro.running are shared flags that other code clears to end this
        // loop; shutdown ends it by clearing the page.
        while (Micro.menuShown && Micro.running && this.currentMenu != null) {
            // While paused the loop sleeps in 100 ms steps, doing no demo steps and no painting.
            if (Micro.paused) {
                while (Micro.paused) {
                    try {
                        Thread.sleep(100L);
                        continue;
                    }
                    catch (InterruptedException ie) {
                    }
                }
            }
            // When the demo ride is active, each pass steps it, updates it and repaints.
            if (this.micro.rider.isActive()) {
                int status = this.micro.rider.step();
                // The demo ride starts again after a crash, a finish or a fall (statuses other
                // than 0 and 4).
                if (status != 0 && status != 4) {
                    try {
                        // A null pointer during the reset is swallowed so the menu keeps running.
                        this.micro.rider.reset();
                    }
                    catch (NullPointerException nullPointerException) {}
                }
                this.micro.rider.update();
                this.repaint();
                // If 20 ms have passed since the last frame the wait is 30 ms; the wait is never
                // below 1 ms.
                long current = System.currentTimeMillis();
                // keep the menu loop at about one frame per 50 ms
                if (current - last < 50L) {
                    // The wait can end early on interrupt, and the frame time is measured again
                    // afterwards.
                    try {
                        synchronized (this.lock) {
                            this.lock.wait(50 - (current - last) < 1L ? 1 : 50 - (current - last));
                        }
                    }
                    catch (InterruptedException ie) {
                    }
                    last = System.currentTimeMillis();
                    continue;
                }
                last = current;
                continue;
            }
            long current = System.currentTimeMillis();
            if (current - last < 50L) {
                try {
                    // With the demo idle, the wait is on a new local object that no other code can
                    // reach, so it always runs until the timeout or an interrupt.
                    Object obj = new Object();
                    synchronized (obj) {
                        obj.wait(50 - (current - last) < 1L ? 1 : 50 - (current - last));
                    }
                }
                catch (InterruptedException ie) {
                }
                last = System.currentTimeMillis();
            } else {
                last = current;
            }
            // The wait may have ended after the menu was hidden, and then no repaint is requested.
            if (!Micro.menuShown) continue;
            this.repaint();
        }
        // Time spent in the menu is added to raceStartTime so the race clock does not count it.
        this.micro.raceStartTime += System.currentTimeMillis() - now;
        // The canvas becomes active again once the menu loop has ended.
        this.micro.canvas.gameActive = true;
        // A null page means the game was stopped (see shutdown), so the main loop is told to end as
        // well.
        if (this.currentMenu == null) {
            // Ending the main loop as well stops the game after the exit entry or shutdown.
            Micro.running = false;
        }
    }

    /**
     * Synchronized with shutdown so that a page is not painted while it is being cleared.
     */
    protected final synchronized void paint(Graphics g) {
        // A cleared page or suppressed painting leaves the screen as it is.
        if (this.currentMenu == null || this.suppressPaint) {
            return;
        }
        // beginPaint is called on the canvas before anything is drawn in this pass.
        this.micro.canvas.beginPaint(g);
        // The background is tiled from the top left across the whole canvas; anchor 20 is TOP plus
        // LEFT.
        for (int ty = 0; ty < this.micro.canvas.getHeight(); ty += this.backgroundImage.getHeight()) {
            int tx = 0;
            while (tx < this.canvasWidth()) {
                g.drawImage(this.backgroundImage, tx, ty, 20);
                tx += this.backgroundImage.getWidth();
            }
        }
        Graphics g2 = g;
        Menu menu = this.currentMenu;
        // A name entry page draws only its title and the three letters, with a caret under the
        // letter being edited.
        if (menu.isNameEntry) {
            g2.setColor(0, 0, 20);
            g2.setFont(menu.titleFont);
            g2.drawString("\u8f93\u5165\u540d\u5b57", menu.textOffset, 1, 20);
            // Letters sit below the title with four line spacings of gap.
            int charY = 1 + menu.titleFont.getHeight() + (menu.lineSpacing << 2);
            g2.setFont(menu.itemFont);
            for (int pos = 0; pos < 3; ++pos) {
                // Letters are spaced by the width of W and centred on their slot; anchor 17 is TOP
                // plus HCENTER.
                g2.drawChar((char)menu.pickData[pos], menu.textOffset + pos * menu.itemFont.charWidth('W') + 1, charY, 17);
                if (pos != menu.pickState) continue;
                g2.drawChar('^', menu.textOffset + pos * menu.itemFont.charWidth('W') + 1, charY + menu.itemFont.getHeight(), 17);
            }
            return;
        }
        // An ordinary page draws the title, its visible rows, the cursor and the scroll arrows.
        g2.setColor(0, 0, 0);
        // Drawing starts at the page's top margin.
        int y = menu.margin;
        if (!menu.title.equals("")) {
            g2.setFont(menu.titleFont);
            g2.drawString(menu.title, menu.textOffset, y, 20);
            y += menu.titleFont.getBaselinePosition() + 2;
        }
        // Icon 2 is drawn when rows above the window are hidden.
        if (menu.firstVisible > 0) {
            menu.game.canvas.drawIcon(g2, 2, menu.textOffset - 3, y);
        }
        // Screens under 100 pixels tall get a 1 pixel gap below the title, taller ones 4 pixels.
        y = menu.screenHeight < 100 ? ++y : (y += 4);
        g2.setFont(menu.itemFont);
        // Only rows firstVisible to lastVisible, inclusive, are drawn.
        for (int i = menu.firstVisible; i < menu.lastVisible + 1; ++i) {
            Item item = (Item)menu.items.elementAt(i);
            g2.setColor(0, 0, 0);
            item.draw(g2, y, menu.itemOffset);
            // The cursor is drawn only beside the selected row, and only when that row is
            // selectable.
            if (i == menu.selected && item.isSelectable()) {
                // The cursor is centred on textOffset horizontally and on half the baseline height
                // vertically.
                int ax = menu.textOffset - menu.game.canvas.cursorWidth / 2;
                int ay = y + menu.itemFont.getBaselinePosition() / 2 - menu.game.canvas.cursorHeight / 2;
                // The clip lets only one frame of the cursor sheet show.
                g2.setClip(ax, ay, menu.game.canvas.cursorWidth, menu.game.canvas.cursorHeight);
                // The cursor image is a sprite sheet six frames wide; cursorFrame picks column
                // cursorFrame % 6 and row cursorFrame / 6, cycling through frames 0..30.
                g2.drawImage(menu.game.canvas.cursorImage, ax - menu.game.canvas.cursorWidth * (menu.cursorFrame % 6), ay - menu.game.canvas.cursorHeight * (menu.cursorFrame / 6), 20);
                // The clip is reset to the full screen before the next row is drawn.
                g2.setClip(0, 0, menu.screenWidth, menu.screenHeight);
                ++menu.cursorFrame;
                // Frame 30 is the last one before the cycle starts again at 0.
                if (menu.cursorFrame > 30) {
                    menu.cursorFrame = 0;
                }
            }
            // Selectable rows advance by the font baseline; text lines advance by at least
            // imageHeights[5].
            y += (item.isSelectable() ? menu.itemFont.getBaselinePosition() : (TextLine.getBaseline() < GameCanvas.imageHeights[5] ? GameCanvas.imageHeights[5] : TextLine.getBaseline())) + menu.lineSpacing;
        }
        // Icon 3 is drawn only when rows below the window are hidden.
        if (menu.items.size() <= menu.lastVisible || menu.lastVisible == menu.items.size() - 1) {
            return;
        }
        // When the down icon would run past the screen bottom it is pinned to the bottom edge.
        if (GameCanvas.imageHeights[3] + y > menu.screenHeight) {
            menu.game.canvas.drawIcon(g2, 3, menu.textOffset - 3, menu.screenHeight - GameCanvas.imageHeights[3]);
        } else {
            menu.game.canvas.drawIcon(g2, 3, menu.textOffset - 3, y - 2);
        }
    }

    /**
     * Key presses whose game action is 8 (FIRE) are not passed on here; every other key goes to
     * handleKey.
     */
    protected final void keyPressed(int key) {
        if (this.micro.canvas.getGameAction(key) != 8) {
            this.handleKey(key);
        }
    }

    /**
     * Maps game actions to menu movement: UP (1) and DOWN (6) move the selection or change a name
     * letter, LEFT (2) and RIGHT (5) go to the page and also change the vehicle on the record
     * page, FIRE (8) goes to the page as 1.
     */
    protected final void handleKey(int key) {
        if (this.currentMenu == null) {
            return;
        }
        // The game action, not the raw key code, decides what happens.
        int ga = this.micro.canvas.getGameAction(key);
        switch (ga) {
            // UP on a name entry page changes the letter under the caret; on a list it moves the
            // selection to the previous selectable row, scrolling as needed.
            case 1: {
                Menu menu = this.currentMenu;
                // Letters cycle space, A to Z, space: a space becomes A, and Z plus one is over 90
                // and becomes a space.
                if (menu.isNameEntry) {
                    if (menu.pickData[menu.pickState] == 32) {
                        menu.pickData[menu.pickState] = 65;
                        return;
                    }
                    byte[] data = menu.pickData;
                    int pos = menu.pickState;
                    data[pos] = (byte)(data[pos] + 1);
                    if (menu.pickData[menu.pickState] > 90) {
                        menu.pickData[menu.pickState] = 32;
                        return;
                    }
                    return;
                }
                // An empty page ignores the key.
                if (menu.items.size() == 0) {
                    return;
                }
                menu.items.elementAt(menu.selected);
                // Going above the first row wraps to the last one.
                --menu.selected;
                if (menu.selected < 0) {
                    menu.selectLast();
                    return;
                }
                boolean found = false;
                // The search for a selectable row goes back no further than the first visible row.
                int idx = menu.selected;
                while (idx >= menu.firstVisible) {
                    if (((Item)menu.items.elementAt(idx)).isSelectable()) {
                        found = true;
                        break;
                    }
                    --idx;
                }
                // A selectable row was found and becomes the selection.
                if (found) {
                    menu.selected = idx;
                    // A selection above the window scrolls it up one row; a negative first row is
                    // clamped to 0.
                    if (menu.selected >= menu.firstVisible) return;
                    menu.firstVisible--;
                    if (menu.firstVisible < 0) {
                        menu.selected = 0;
                        menu.firstVisible = 0;
                    }
                    // The bottom of the window moves up only when the list is longer than the
                    // window.
                    if (menu.items.size() <= menu.visibleCount - 1) return;
                    menu.lastVisible--;
                    return;
                }
                // With no selectable row in view the window scrolls up one row instead.
                if (menu.firstVisible > 0) {
                    menu.firstVisible--;
                    if (menu.items.size() <= menu.visibleCount - 1) return;
                    menu.lastVisible--;
                    return;
                }
                // At the top with nothing selectable the selection wraps to the last row.
                menu.selectLast();
                return;
            }
            // DOWN mirrors UP: letters run down from Z to A, and the list moves to the next
            // selectable row.
            case 6: {
                Menu menu = this.currentMenu;
                if (menu.isNameEntry) {
                    // A space becomes Z, and A minus one is below 65 and becomes a space.
                    if (menu.pickData[menu.pickState] == 32) {
                        menu.pickData[menu.pickState] = 90;
                        return;
                    }
                    byte[] data = menu.pickData;
                    int pos = menu.pickState;
                    data[pos] = (byte)(data[pos] - 1);
                    if (menu.pickData[menu.pickState] < 65) {
                        menu.pickData[menu.pickState] = 32;
                        return;
                    }
                    return;
                }
                if (menu.items.size() == 0) {
                    return;
                }
                // On a row that cannot be selected, such as help text, DOWN scrolls the window one
                // row and selects the new bottom row.
                if (!((Item)menu.items.elementAt(menu.selected)).isSelectable()) {
                    ++menu.lastVisible;
                    menu.selected = menu.lastVisible;
                    ++menu.firstVisible;
                    return;
                }
                // Going past the last row wraps to the first one.
                ++menu.selected;
                if (menu.selected > menu.items.size() - 1) {
                    menu.selectFirst();
                    return;
                }
                boolean found = false;
                int idx = menu.selected;
                // The search for a selectable row looks up to one row past the window.
                while (idx <= menu.lastVisible + 1) {
                    if (((Item)menu.items.elementAt(idx)).isSelectable()) {
                        found = true;
                        break;
                    }
                    ++idx;
                }
                // A selectable row was found and becomes the selection.
                if (found) {
                    menu.selected = idx;
                } else if (menu.lastVisible < menu.items.size() - 1) {
                    ++menu.lastVisible;
                    ++menu.firstVisible;
                } else {
                    // At the end of the list the selection stays where it was.
                    --menu.selected;
                }
                // A selection below the window scrolls it down one row, with the last row clamped
                // to the end of the list.
                if (menu.selected <= menu.lastVisible) return;
                ++menu.firstVisible;
                ++menu.lastVisible;
                if (menu.lastVisible > menu.items.size() - 1) {
                    menu.lastVisible = menu.items.size() - 1;
                }
                menu.selected = menu.lastVisible;
                return;
            }
            // LEFT passes 3 to the page; on the record page it also moves to the previous vehicle,
            // not below 0.
            case 2: {
                this.currentMenu.handleKey(3);
                // Any page other than the record page stops here.
                if (this.currentMenu != this.recordMenu) break;
                --this.recordIndex;
                if (this.recordIndex < 0) {
                    this.recordIndex = 0;
                }
                this.showRecords(this.recordIndex);
                break;
            }
            // RIGHT passes 2 to the page; on the record page it also moves to the next vehicle, up
            // to the unlocked limit.
            case 5: {
                this.currentMenu.handleKey(2);
                if (this.currentMenu != this.recordMenu) return;
                ++this.recordIndex;
                // The limit is vehicleOption.maxIndex, so locked vehicles' records stay hidden.
                if (this.recordIndex > this.vehicleOption.maxIndex) {
                    this.recordIndex = this.vehicleOption.maxIndex;
                }
                this.showRecords(this.recordIndex);
                return;
            }
            // FIRE passes 1 to the page.
            case 8: {
                this.currentMenu.handleKey(1);
            }
        }
    }

    /**
     * Returns the page on screen, null once shutdown has run or the exit item was chosen.
     */
    public final Menu currentPage() {
        return this.currentMenu;
    }

    /**
     * Makes the page current, first doing page-specific setup; keepSelection true keeps the
     * earlier selection instead of moving to the first item.
     */
    public final void openPage(Menu menu, boolean keepSelection) {
        // The back command is removed first so it is never on the canvas twice.
        this.micro.canvas.removeCommand(this.backCommand);
        if (!(menu == this.mainMenu || menu == this.successMenu || menu == null)) {
            this.micro.canvas.addCommand(this.backCommand);
        }
        // The record page always opens on the vehicle that is currently selected.
        if (menu == this.recordMenu) {
            this.recordIndex = this.vehicleOption.optionIndex;
            this.showRecords(this.recordIndex);
        } else if (menu == this.successMenu) {
            // The success page takes the name from the name entry page, so a name typed there
            // appears on return.
            this.playerName = this.nameInput.pickData;
            this.nameItem.setLabel("\u540d\u5b57 -" + new String(this.playerName));
        } else if (menu == this.playMenu) {
            // The play page reloads the level's tracks; coming back from the track submenu stores
            // the track chosen there before the unlock limit and remembered track are applied.
            this.trackOption.setOptions(this.micro.track.trackNames[this.levelOption.optionIndex]);
            if (this.currentMenu == this.trackMenu) {
                this.lastTrack[this.levelOption.optionIndex] = this.trackOption.optionIndex;
            }
            this.trackOption.setMaxIndex(this.trackProgress[this.levelOption.optionIndex]);
            this.trackOption.setOption(this.lastTrack[this.levelOption.optionIndex]);
        }
        // Opening the main or play page restarts the demo ride.
        if (menu == this.mainMenu || menu == this.playMenu) {
            this.micro.rider.reset();
        }
        this.currentMenu = menu;
        if (this.currentMenu != null) {
            // Opening the page for null skips the selection, leaving the page cleared.
            if (!keepSelection) {
                this.currentMenu.selectFirst();
            }
        }
        this.suppressPaint = false;
    }

    /**
     * Rebuilds the record page for the current level and track and the vehicle at index: track
     * name, vehicle name, up to three ranked times with markers, and a back item.
     */
    private void showRecords(int index) {
        this.recordMenu.clear();
        // The scores are opened only while this page is built.
        this.scores.open(this.levelOption.optionIndex, this.trackOption.optionIndex);
        this.recordMenu.addItem(new TextLine(this.micro.track.getTrackName(this.levelOption.optionIndex, this.trackOption.optionIndex), this.micro));
        this.recordMenu.addItem(new TextLine("\u673a\u8f66:" + this.vehicleOption.options[index], this.micro));
        String[] times = this.scores.formatTimes(index);
        int i = 0;
        while (i < times.length) {
            if (times[i] != null) {
                TextLine line = new TextLine("" + (i + 1) + "" + times[i], this.micro);
                line.setIndent(GameCanvas.imageWidths[5] + 1);
                // Ranks 0, 1 and 2 use markers 5, 6 and 7, the same icons as the rank lines in
                // update.
                if (i == 0) {
                    line.setMarker(5);
                } else if (i == 1) {
                    line.setMarker(6);
                } else if (i == 2) {
                    line.setMarker(7);
                }
                this.recordMenu.addItem(line);
            }
            ++i;
        }
        // Every read of the scores is done by this point.
        this.scores.close();
        // An empty first rank shows the no-records line.
        if (times[0] == null) {
            this.recordMenu.addItem(new TextLine("\u6ca1\u6709\u6700\u9ad8\u7eaa\u5f55", this.micro));
        }
        // The back item is always last.
        this.recordMenu.addItem(this.backItem);
        System.gc();
    }

    /**
     * Synchronized with paint so the page is not cleared halfway through a paint.
     */
    public final synchronized void shutdown() {
        if (this.storeOpen) {
            this.saveState();
            try {
                this.recordStore.closeRecordStore();
                this.storeOpen = false;
            }
            catch (RecordStoreException recordStoreException) {
            }
        }
        // Clearing the page ends the loop in update.
        this.currentMenu = null;
    }

    /**
     * Copies the option items' current values into the state slots and writes the 19-byte record,
     * adding it the first time and overwriting it afterwards.
     */
    private void saveState() {
        byte[] name = this.playerName;
        // bytes 16..18 of the state record hold the player name
        if (this.storeOpen) {
            int i = 0;
            while (i < 3) {
                this.state[i + 16] = name[i];
                ++i;
            }
        }
        // The soft-key item exists only on touch screens.
        if (this.pointerSupported) {
            this.writeStored(13, (byte)this.softKeyItem.optionIndex);
        }
        this.writeStored(0, (byte)this.viewAngleItem.optionIndex);
        this.writeStored(1, (byte)this.shadowItem.optionIndex);
        this.writeStored(2, (byte)this.driverSkinItem.optionIndex);
        this.writeStored(3, (byte)this.carSkinItem.optionIndex);
        this.writeStored(14, (byte)this.inputItem.optionIndex);
        this.writeStored(4, (byte)this.frontViewItem.optionIndex);
        // Slots 5 and 6 take the unlock limits from the option items, which phase 3 reads back as
        // unlockedCarLevel and unlockedLevel.
        this.writeStored(5, (byte)this.vehicleOption.maxIndex);
        this.writeStored(6, (byte)this.levelOption.maxIndex);
        this.writeStored(10, (byte)this.levelOption.optionIndex);
        this.writeStored(11, (byte)this.trackOption.optionIndex);
        this.writeStored(12, (byte)this.vehicleOption.optionIndex);
        // Slots 7 to 9 take the track progress of the three levels.
        int n = 0;
        while (n < 3) {
            this.writeStored(n + 7, this.trackProgress[n]);
            ++n;
        }
        // The first save adds the record and keeps its id for later overwrites.
        if (this.recordId == -1) {
            try {
                this.recordId = this.recordStore.addRecord(this.state, 0, 19);
                return;
            }
            catch (RecordStoreNotOpenException recordStoreNotOpenException) {
                return;
            }
            catch (RecordStoreException recordStoreException) {
                return;
            }
        }
        // Failures are ignored; the settings then stay only in memory.
        try {
            this.recordStore.setRecord(this.recordId, this.state, 0, 19);
            return;
        }
        catch (RecordStoreNotOpenException recordStoreNotOpenException) {
        }
        catch (RecordStoreException recordStoreException) {}
    }

    /**
     * Thread body started by showAlert; it puts the latest alert on the display of the MIDlet held
     * in micro.
     */
    public final void run() {
        if (this.alert == null) {
            return;
        }
        Display.getDisplay(this.micro).setCurrent(this.alert);
    }

    /**
     * Builds an info alert without an image and shows it from a new thread.
     */
    private void showAlert(String title, String text) {
        this.alert = new Alert(title, text, null, AlertType.INFO);
        // The alert closes after 4000 ms.
        this.alert.setTimeout(4000);
        new Thread(this).start();
    }

    /**
     * Acts on a chosen item, found by identity among the shared items; items that match no branch
     * do nothing.
     */
    public final void selectItem(Item selected) {
        if (selected == this.startItem) {
            // A race starts only when level, track and vehicle are all within their unlock limits;
            // otherwise an alert is shown and the menu stays.
            if (this.levelOption.optionIndex <= this.levelOption.maxIndex && this.trackOption.optionIndex <= this.trackOption.maxIndex && this.vehicleOption.optionIndex <= this.vehicleOption.maxIndex) {
                this.micro.rider.prepare();
                this.micro.track.load(this.levelOption.optionIndex, this.trackOption.optionIndex);
                this.micro.rider.setVehicle(this.vehicleOption.optionIndex);
                this.startRequested = true;
                this.micro.hideMenu();
            } else {
                this.showAlert("GDTR", "\u5b8c\u6210\u66f4\u591a\u7684\u8d5b\u9053\u624d\u53ef\u4ee5\u5f00\u542f \u8fd9\u4e2a\u8d5b\u9053\u6216\u673a\u8f66\u3002");
            }
            return;
        }
        // Each setting takes effect as soon as it is chosen; saveState stores it later.
        if (selected == this.softKeyItem) {
            this.micro.canvas.setSoftKeys(this.softKeyItem.optionIndex == 0);
            return;
        }
        // Index 0 turns the perspective view on, in both the rider and Settings.
        if (selected == this.viewAngleItem) {
            this.micro.rider.setViewAngle(this.viewAngleItem.optionIndex == 0);
            Settings.perspective = this.viewAngleItem.optionIndex == 0;
            return;
        }
        if (selected == this.shadowItem) {
            Settings.showShadow = this.shadowItem.optionIndex == 0;
            return;
        }
        // When consumePressed returns true the item moves on to the next option index.
        if (selected == this.driverSkinItem) {
            if (this.driverSkinItem.consumePressed()) {
                this.driverSkinItem.setOption(this.driverSkinItem.optionIndex + 1);
            }
            return;
        }
        if (selected == this.carSkinItem) {
            if (this.carSkinItem.consumePressed()) {
                this.carSkinItem.setOption(this.carSkinItem.optionIndex + 1);
            }
            return;
        }
        // The input mode is applied on every selection, whether or not the option changed.
        if (selected == this.inputItem) {
            if (this.inputItem.consumePressed()) {
                this.inputItem.setOption(this.inputItem.optionIndex + 1);
            }
            this.micro.canvas.setInputMode(this.inputItem.optionIndex);
            return;
        }
        if (selected == this.frontViewItem) {
            this.micro.rider.setLookAhead(this.frontViewItem.optionIndex == 0);
            return;
        }
        // YES clears the scores on the clear page and does a full reset on the reset page, then
        // returns to the parent page.
        if (selected == this.yesItem) {
            if (this.currentMenu == this.clearConfirm) {
                // deleteAllStores is a static ScoreStore call; the settings record is not touched.
                ScoreStore.deleteAllStores();
                this.showAlert("\u5df2\u6e05\u9664", "\u6700\u9ad8\u7eaa\u5f55\u5df2\u88ab\u5220\u9664");
            } else if (this.currentMenu == this.resetConfirm) {
                // The full reset puts every option and unlock back to the phase 2 defaults, saves
                // them, deletes the scores and ends the MIDlet.
                MenuController c = this;
                c.viewAngleItem.setOption(0);
                c.shadowItem.setOption(0);
                c.driverSkinItem.setOption(0);
                c.carSkinItem.setOption(0);
                c.frontViewItem.setOption(0);
                c.vehicleOption.setOption(0);
                c.vehicleOption.setMaxIndex(0);
                c.levelOption.setOption(0);
                // The reset mirrors the defaults in load: levels 0..1 open, tracks 0 of levels 0
                // and 1 open, and level 2 locked.
                c.levelOption.setMaxIndex(1);
                c.trackOption.setOption(0);
                if (c.pointerSupported) {
                    c.softKeyItem.setOption(0);
                }
                // The name goes back to AAA.
                c.playerName[0] = 65;
                c.playerName[1] = 65;
                c.playerName[2] = 65;
                c.inputItem.setOption(0);
                // Progress returns to track 0 on levels 0 and 1 with level 2 locked.
                c.trackProgress[0] = 0;
                c.trackProgress[1] = 0;
                c.trackProgress[2] = -1;
                c.unlockedCarLevel = 0;
                // The defaults are saved before the scores are deleted.
                c.saveState();
                ScoreStore.deleteAllStores();
                // notifyDestroyed is called before the alert below is built and started.
                c.micro.notifyDestroyed();
                this.showAlert("\u91cd\u8bbe", "\u4e3b\u590d\u4f4d\u3002\u7533\u8bf7\u88ab\u7ec8\u6b62\u3002");
            }
            // After clearing, this returns to the settings page; after a reset, to the clear page.
            this.openPage(this.currentMenu.parent, false);
            return;
        }
        // NO only returns to the parent page.
        if (selected == this.noItem) {
            this.openPage(this.currentMenu.parent, false);
            return;
        }
        // Back keeps the parent page's earlier selection.
        if (selected == this.backItem) {
            this.openPage(this.currentMenu.parent, true);
            return;
        }
        // The racing and success pages both have the play page as parent, so this returns there
        // with the saved level and track selected again.
        if (selected == this.restartItem) {
            this.levelOption.setOption(this.savedLevel);
            this.trackOption.setMaxIndex(this.trackProgress[this.savedLevel]);
            this.trackOption.setOption(this.savedTrack);
            this.openPage(this.currentMenu.parent, false);
            return;
        }
        if (selected == this.backToMenuItem) {
            this.openPage(this.mainMenu, false);
            return;
        }
        // The exit item lives on the main menu, whose parent is null, so it clears the page; the
        // loop in update then ends and stops the game.
        if (selected == this.exitItem) {
            this.openPage(this.currentMenu.parent, false);
            return;
        }
        // Reruns the saved level and track with the current vehicle, if that vehicle is unlocked.
        if (selected == this.restartRaceItem) {
            if (this.vehicleOption.optionIndex <= this.vehicleOption.maxIndex) {
                this.levelOption.setOption(this.savedLevel);
                this.trackOption.setMaxIndex(this.trackProgress[this.savedLevel]);
                this.trackOption.setOption(this.savedTrack);
                this.micro.rider.setVehicle(this.vehicleOption.optionIndex);
                this.startRequested = true;
                this.micro.hideMenu();
            }
            return;
        }
        // After a finished level, finishRace has already moved to the next level's first track, so
        // the track item is left as it is; otherwise it is given action 2 first.
        if (selected == this.nextRaceItem) {
            if (!this.levelFinished) {
                this.trackOption.handleAction(2);
            }
            // The new track is loaded and the state is saved before the race is flagged to start.
            this.micro.track.load(this.levelOption.optionIndex, this.trackOption.optionIndex);
            this.micro.rider.setVehicle(this.vehicleOption.optionIndex);
            this.saveState();
            this.startRequested = true;
            this.micro.hideMenu();
            return;
        }
        // Continue only hides the menu and resumes the race.
        if (selected == this.continueItem) {
            this.repaint();
            this.micro.hideMenu();
            return;
        }
        // The name entry page opens with its first item selected.
        if (selected == this.nameItem) {
            this.nameInput.selectFirst();
            this.openPage(this.nameInput, false);
            return;
        }
        // Confirming the name records the result through finishRace.
        if (selected == this.okItem) {
            this.finishRace();
            return;
        }
        // Pressing the track item opens a submenu of the tracks, with the unlock limit applied and
        // scrolled to the current one; in every case the chosen track is remembered for this
        // level.
        if (selected == this.trackOption) {
            if (this.trackOption.consumePressed()) {
                this.trackOption.setMaxIndex(this.trackProgress[this.levelOption.optionIndex]);
                this.trackOption.buildSubMenu();
                this.trackMenu = this.trackOption.subMenu;
                this.openPage(this.trackMenu, false);
                this.trackMenu.scrollTo(this.trackOption.optionIndex);
            }
            // Remembering it here lets a level switch and back restore the track.
            this.lastTrack[this.levelOption.optionIndex] = this.trackOption.optionIndex;
            return;
        }
        // Pressing the level item opens its submenu; after any level change the track item
        // switches to that level's list, limit and remembered track.
        if (selected == this.levelOption) {
            if (this.levelOption.consumePressed()) {
                this.levelMenu = this.levelOption.subMenu;
                this.openPage(this.levelMenu, false);
                this.levelMenu.scrollTo(this.levelOption.optionIndex);
            }
            this.trackOption.setOptions(this.micro.track.trackNames[this.levelOption.optionIndex]);
            this.trackOption.setMaxIndex(this.trackProgress[this.levelOption.optionIndex]);
            this.trackOption.setOption(this.lastTrack[this.levelOption.optionIndex]);
            this.trackOption.buildSubMenu();
            return;
        }
        // The vehicle submenu takes the current page as its parent before it opens.
        if (selected == this.vehicleOption && this.vehicleOption.consumePressed()) {
            this.vehicleMenu = this.vehicleOption.subMenu;
            this.vehicleOption.parentMenu = this.currentMenu;
            this.openPage(this.vehicleMenu, false);
            this.vehicleMenu.scrollTo(this.vehicleOption.optionIndex);
            return;
        }
    }

    /**
     * Bit value 2 turns the driver texture on and bit value 1 the vehicle texture; both on gives
     * 3.
     */
    public final int skinFlags() {
        int flags = 0;
        if (this.driverSkinItem.optionIndex == 0) {
            flags = 2;
        }
        if (this.carSkinItem.optionIndex == 0) {
            flags |= 1;
        }
        return flags;
    }

    /**
     * Copies slots 16 to 18 into a new array; its first byte is -1 when the name was never saved.
     */
    private byte[] readName(int k, byte fallback) {
        int n;
        byte[] name = new byte[3];
        n = 0;
        while (n < 3) {
            name[n] = this.state[n + 16];
            ++n;
        }
        // -127 marks a slot that was never written
        if (name[0] == -127) {
            name[0] = -1;
        }
        return name;
    }

    /**
     * Returns the slot's value or fallback when it holds -127; with slot 1 at -127 and fallback 0
     * the result is 0.
     */
    private byte readStored(int k, byte fallback) {
        return (this.state[k] == -127 ? fallback : this.state[k]);
    }

    /**
     * Writes land only while the store is open, so a closed store keeps the state unchanged.
     */
    private void writeStored(int k, byte value) {
        if (this.storeOpen) {
            this.state[k] = value;
        }
    }

    /**
     * Counts record stores whose names start with the level's digit; level 1 counts the stores
     * named 1 and so on.
     */
    private int countRecords(int level) {
        // listRecordStores returns null when the MIDlet suite has no record stores, and then the
        // count is 0.
        String[] stores = RecordStore.listRecordStores();
        if (this.scores == null || stores == null) {
            return 0;
        }
        int count = 0;
        int i = 0;
        while (i < stores.length) {
            // Only the prefix is compared, so the full name after the digit plays no part.
            if (stores[i].startsWith("" + level)) {
                ++count;
            }
            ++i;
        }
        return count;
    }
}
