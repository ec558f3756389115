/*
 * Runs the tomb-exploration scene as a Scene subclass. prepare, getLength and advanceStep load the
 * overlay images, texts and MapScene one step at a time, and start finishes the setup. update,
 * paint, onKeyPressed and onKeyHeld then all switch on the int state field, with stepIndex and
 * stateTimer pacing the scripted states 8, 9 and 10 and a set of Timers pacing enemy waves, energy
 * and messages. Photos, the map snapshot taken before the album opens, and the two save slots are
 * written as DataOutputStream records into the "photo", "map" and "ghostess" record stores;
 * loading one of them builds a fresh TombGameScreen through canvas.setScene. Purchases and revives
 * go out through AppState.send, and their results come back through onMenuSelected or
 * onSendFailed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * These are the state values the class uses: 0 intro lines, 1 notes page, 2 opening fight, 3
 * exploration, 4 wait before the load screen, 5 pause menu, 6 map view, 7 save slots, 8, 9 and 10
 * scripted sequences, 11 a pause that returns to 2, 12 rules page, 13 intro page, 14 photo view,
 * 15 storage message, 16 help pages, 17 shop, 18 sound setting and 19 a scrollable message.
 * update, paint and onKeyPressed each switch on it, so adding a state means handling it in all
 * three where needed.
 */
public final class TombGameScreen extends Scene
{
   /**
    * Text shown and scrolled in state 19. The shop, the GPS grant after the rules page and the
    * hint purchase result fill it just before switching to that state.
    */
   public String message;
   
    /**
     * Row numbers into images[0] for the five pause-menu entries drawn by drawMenu. handleMenuKey
     * wraps menuIndex modulo a literal 5, so that number and this array's length have to stay
     * equal.
     */
    private static final int[] menuFrames = new int[]{ 4, 5, 6, 7, 1 };

    /**
     * Paged texts built in prepare from GameResources.getText. notesText is shown in state 1,
     * tombText in state 8 step 1, the first three lines of lostText in state 8 steps 5 to 7,
     * ruleText in state 12, introText in state 13, and photoText page by page in state 16.
     */
    private Book introText, notesText, ruleText, tombText, lostText, photoText;
    /**
     * One-based page of photoText for state 16. handleMenuKey sets it to 1 on entry, and
     * handleTextKey keeps it between 1 and photoText.pageCount.
     */
    private int textPage;
    
    /**
     * Messages for state 15, picked by menuMode: 0 when ten photos are already stored, 1 as the
     * delete prompt, 2 when the camera is used while enemies are present, and 3 when the album is
     * empty. drawStorageMessage breaks the chosen one into lines of ten characters.
     */
    private String[] storageMessages = 
    {
        "\u5b58\u50a8\u5df2\u6ee1\uff0c\u8bf7\u5220\u9664\u50cf\u518c\u7167\u7247\u3002",  // 存储已满，请删除像册照片。
        "\u662f\u5426\u5220\u9664\u8fd9\u5f20\u7167\u7247\uff1f",  // 是否删除这张照片？
        "\u6218\u6597\u72b6\u6001\u4e0d\u80fd\u62cd\u7167!",  // 战斗状态不能拍照!
        "\u50cf\u518c\u4e2d\u6ca1\u6709\u7167\u7247\uff01",  // 像册中没有照片！
        "\u6682\u505c"  // 暂停
    };
    
    /**
     * Shop entries for state 17. Their order matches the shopIndex cases 0 to 2 in handleShopKey,
     * which are also the AppState.send codes for those purchases and the codes onMenuSelected
     * handles.
     */
    private String[] menuItems = 
    {
        "GPS\u5b9a\u4f4d\u4eea",  // GPS定位仪
        "\u653b\u7565\u63d0\u793a",  // 攻略提示
        "\u5347\u7ea7\u6b66\u5668"  // 升级武器
    };
    
    /**
     * Scene for the current map, rebuilt by every prepare call from mapId, direction, posX and
     * posY. Most movement, trigger, entry and position checks in this class read its public fields
     * directly.
     */
    private MapScene map;
    
    /**
     * enemies holds the live Widgets of a fight, Enemy or Effect. ownedItems holds item type
     * numbers for the upper HUD slots: 0 also draws the gun, 2 opens the map view, 3 takes photos,
     * and 0 and 1 cast spells. spiritItems holds the values drawn in the lower slots.
     */
    private Vector enemies, ownedItems, spiritItems;
    /**
     * Effect of the last fired item. update drops it once its own update returns false, and while
     * it exists drawGame draws it and jitters the gun image.
     */
    private Bonus spell;
    /**
     * Resource paths for the overlay images, built only when needInit is set. The position of each
     * path is the index paint and drawHud use with GameResources.overlayImages, so the order
     * cannot change without changing those indices.
     */
    private String[] imagePaths;
    private int[] slotX;
    /**
     * stepIndex is the sub-step of states 8, 9 and 10; lineTick and lineIndex pace the intro
     * lines; lineOffset scrolls state 19; shopIndex and menuIndex are the highlighted shop and
     * menu rows; menuMode picks the state 15 message; cursorX, cursorY and cursorStep place and
     * move the aiming cursor.
     */
    private int stepIndex, lineTick, lineIndex, lineOffset, shopIndex, menuMode, menuIndex, cursorX, cursorY, cursorStep;
    /**
     * rewardPending sends the player to the rules page after the first owned item's message;
     * needInit marks that images and texts still need loading; flashPending arms the one-time
     * state 9 sequence on map type 1; saving blocks overlapping photo writes.
     */
    private boolean rewardPending, needInit, enemyAttackReady, flashPending, saving;
    /**
     * hintText is the prompt in the save confirmation, menuHint the text over the game in state 4,
     * and buyText the buy prompt in exploration; all are read in prepare.
     */
    private String hintText, menuHint, buyText;
    /**
     * frameCounter rises once per update and also in the sealed-door drawing; frameCounter % 4 < 2
     * gives two frames on and two off for every blink. startTime is the base for the elapsed time
     * written into each record.
     */
    private long frameCounter, startTime;
    /**
     * Intro lines revealed one at a time by drawTypewriterText in state 0. After the last one has
     * been shown, the screen moves to state 1.
     */
    private String[] introLines = 
    {
        "\u6211\u53eb\u8d75\u57f9\u6e90\uff0c",  // 我叫赵培源，
        "\u4ece\u4e8b\u8003\u53e4\u5de5\u4f5c\u591a\u5e74\u3002",  // 从事考古工作多年。
        "\u524d\u6bb5\u65f6\u95f4\uff0c",  // 前段时间，
        "\u6211\u53d1\u73b0\u4e86\u540d\u5c06\u9648\u5e86\u4e4b\u7684\u5893\u846c\u3002",  // 我发现了名将陈庆之的墓葬。
        "\u4ece\u90a3\u4e4b\u540e\uff0c",  // 从那之后，
        "\u6211\u6bcf\u665a\u90fd\u4f1a\u505a\u540c\u6837\u7684\u68a6\u2026\u2026",  // 我每晚都会做同样的梦……
        "\u6b66\u5c06\u9a70\u9a8b\u62fc\u6740\uff0c",  // 武将驰骋拼杀，
        "\u5973\u5b50\u67d4\u60c5\u547c\u5524\u2026\u2026",  // 女子柔情呼喊……
        "\u6211\u4e3a\u4ec0\u4e48\u4f1a\u68a6\u5230\u8fd9\u4e9b\uff1f",  // 我为什么会梦到这些？
        "\u6211\u4e0d\u77e5\u9053\u3002",  // 我不知道。
        "\u6211\u552f\u4e00\u80fd\u505a\u7684\uff0c",  // 我唯一能做的，
        "\u5c31\u662f\u8fdb\u5893\u627e\u51fa\u771f\u76f8\u3002"  // 就是进墓找出真相。
    };
    
    /**
     * Top-left pixel positions of the three spirits. They are used both to draw the spirits in the
     * photo view and as the targets checkSpiritPhoto compares a shot against; index i here matches
     * index i of spiritPhotoHits and savedSpiritHits.
     */
    private int[][] spiritPositions = 
    {
        { 54, 120 },
        { 110, 140 },
        { 160, 112 }
    };
    
    /**
     * Counts enemy updates made by the forward key since the last wave. It is reset to 0 when
     * enemies appear and rises by one per enemy each time onKeyHeld handles a forward key after a
     * finished step. Above 3 every enemy's depth is reassigned, and above 50 all enemies are
     * removed.
     */
    private int hitCount;
    
    public int state;
    /**
     * Slot index picked with keys 1 to 4, or -1 for none. While it is -1, left and right move the
     * player; otherwise the aiming cursor is shown, and the held direction keys move it.
     */
    private int selectedIndex;
    /**
     * spawnTimer runs 60 to 120 s; idleTimer replays the main music; stateTimer paces scripted
     * steps; shortTimer allows one held-key action per 300 ms; energyTimer adds one energy point
     * per second; spellCooldown lasts the last spell's lifetime; drainTimer shows the bruise
     * overlay for 200 ms after damage; ghostSpawnTimer spaces enemy waves 30 to 60 s apart;
     * ghostEndTimer waits 5 s before leaving once energy runs out.
     */
    private Timer spawnTimer,
    idleTimer,
    stateTimer,
    shortTimer,
    energyTimer,
    spellCooldown,
    drainTimer,
    ghostSpawnTimer,
    ghostEndTimer;
    /**
     * Controls how long pendingMessage stays on screen. paint sets its duration to 4000 ms for the
     * sealed-door message and to 2000 ms otherwise, and update clears the message when it runs
     * out.
     */
    public Timer messageTimer;
    /**
     * Host canvas. setScene, reportError, startLoop and show on it move control between scenes and
     * report failures.
     */
    private GameScreen2 canvas;
    /**
     * State remembered by onHide. onShow resumes the menu for 5 and the wait before the load
     * screen for 4, and otherwise opens the shop. handleShopKey's back key returns to state 8 only
     * when this is 8.
     */
    public int returnState;
    /**
     * Map to build on the next prepare. setMap changes it after filing the old map's entries, and
     * prepare uses it to choose between savedMapA and savedMapB.
     */
    private int mapId;
    /**
     * Entry position for the next MapScene. direction takes the values 1, 2, 4 and 8, the same
     * codes map.direction uses in onKeyHeld.
     */
    private int direction, posX, posY;
    /**
     * Map entries restored from a record. prepare installs them into the new MapScene once and
     * then clears the field.
     */
    private Vector loadedMap;
    /**
     * Entries of maps 1 and 2 kept by setMap when leaving them, so that prepare can give back the
     * same remaining entries on return.
     */
    private Vector savedMapA, savedMapB;
    /**
     * Flipped by paint each time map type 2 shows cell (31, 1), which also moves posY to 0 or 2.
     * While it is set, deletePhoto counts released spirits; saveGhostessState stores it in the
     * slot record.
     */
    public static boolean toggleFlag;
    /**
     * Spirits released by deleting photos. It is static, so it keeps counting across the screens
     * that loadPhotoState creates. Deleting one photo holding three spirits while toggleFlag is
     * set raises it from 0 to 3, enough for paint to start state 10 and reset it.
     */
    private static int spiritsReleased;
    /**
     * How many spirits the last photo written or read holds. savePhotoState chooses it and
     * loadPhotoState reads it back; it bounds the loops over spiritPhotoHits and savedSpiritHits,
     * which have three elements.
     */
    private static int spiritCount;
    /**
     * Save slot 0 or 1 highlighted in state 7. saveGhostessState writes record slotChoice + 1 of
     * "ghostess" and the store named photo followed by this number.
     */
    private int slotChoice;
    /**
     * Shot count per spirit while aiming at the spirit spot, capped at 3 by checkSpiritPhoto.
     * savePhotoState copies the first spiritCount values into every new photo.
     */
    public static int[] spiritPhotoHits = new int[3];
    /**
     * Zero-based album position of the shown photo. Its record id in the "photo" store is
     * photoIndex + 1, which depends on deletePhoto keeping the ids consecutive.
     */
    private static int photoIndex;
    /**
     * Message drawn in state 3. While it is non-empty, onKeyHeld ignores movement and update does
     * nothing else in state 3 but wait for messageTimer. Several pickups or triggers in one press
     * append to it.
     */
    public String pendingMessage;
    /**
     * 0 while a slot is being chosen in state 7; 1 while yes is highlighted and 2 while no is.
     */
    private int confirmChoice;
    /**
     * Player energy from 0 to 100. Enemy damage lowers it, energyTimer raises it by one per
     * second, a revive sets it to 100, and drawHud maps it onto six health frames.
     */
    private int spiritEnergy;
    /**
     * Spirit hit counts read from the photo being viewed; drawSpiritPhotos hides the spirits whose
     * count reached 3.
     */
    public static int[] savedSpiritHits = new int[3];
    /**
     * Prefix placed before the first pickup name in a message, read from the texts in prepare.
     */
    private String firstItemLabel;
    /**
     * Whether the viewed photo was taken at the spirit spot. When it is set, drawSpiritPhotos
     * draws the door and the remaining spirit marks instead of ghost figures.
     */
    private static boolean spiritsVisible;
    
    /**
     * Starts a new game in the state 0 intro, on map 0 at cell (17, 27) facing 4, with full energy
     * and no selected slot. It registers itself as AppState's tombScreen, and purchase results are
     * delivered to the screen registered there.
     */
    public TombGameScreen()
    {
        mapId = 0;
        direction = 4;
        posX = 17;
        posY = 27;
        spiritEnergy = 100;
        state = 0;
        selectedIndex = -1;
        cursorStep = 5;
        pendingMessage = "";
        // The wave timers get random first durations here and new random ones each time they fire
        // in update.
        spawnTimer = new Timer(GameUtil.randomInRange(60000, 120000));
        idleTimer = new Timer(0L);
        shortTimer = new Timer(300L);
        energyTimer = new Timer(1000L);
        stateTimer = new Timer(3000L);
        spellCooldown = new Timer(0L);
        drainTimer = new Timer(200L);
        ghostSpawnTimer = new Timer(GameUtil.randomInRange(30000, 60000));
        ghostEndTimer = new Timer(5000L);
        messageTimer = new Timer(2000L);
        enemies = new Vector();
        ownedItems = new Vector();
        spiritItems = new Vector();
        startTime = System.currentTimeMillis();
        // needInit makes the first prepare build the image list and texts, and makes getLength and
        // advanceStep include the overlay images.
        needInit = true;
        canvas = GameScreen2.getInstance();
        // flashPending arms the state 9 sequence for the first visit to cell (10, 7) on map type
        // 1. Until that sequence has played, update also spawns no enemy waves on that map.
        flashPending = true; 
        
        AppState.getInstance().tombScreen = this;
    }
    
    /**
     * Rebuilds a screen from a saved record. It runs the default constructor first, so needInit is
     * true again and the images are reloaded. It then replaces the position, entries, items and
     * flag, and starts directly in exploration.
     */
    public TombGameScreen( int mapId, int direction, int posX, int posY, Vector loadedMap, long elapsed, Vector ownedItems, Vector spiritItems, boolean flashPending )
    {
        this();
        this.mapId = mapId;
        this.direction = direction;
        this.posX = posX;
        this.posY = posY;
        this.loadedMap = loadedMap;
        this.ownedItems = ownedItems;
        this.spiritItems = spiritItems;
        this.flashPending = flashPending;
        // Backdating startTime keeps the play time continuous: with elapsed = 90000, the next save
        // writes at least 90000 ms.
        this.startTime = System.currentTimeMillis() - elapsed;
        state = 3;
    }
    
    /**
     * Photo-view screen built by loadPhotoState. The trailing int only selects this overload;
     * state 14 shows the snapshot instead of playing it.
     */
    private TombGameScreen( int mapId, int direction, int posX, int posY, Vector loadedMap, long elapsed, Vector ownedItems, Vector spiritItems, boolean flashPending, int photoView )
    {
        this(mapId, direction, posX, posY, loadedMap, elapsed, ownedItems, spiritItems, flashPending);
        state = 14;
        
    }
    
    /**
     * Finishes setup after loading. It sets the five HUD slot x positions 30 pixels apart starting
     * at 20, stops the drain and idle timers, restarts the wave timer and clears needInit. After
     * that, getLength and advanceStep count only the map's assets.
     */
    public final void start()
    {
        slotX = new int[5];
        slotX[0] = 20;
        slotX[1] = 50;
        slotX[2] = 80;
        slotX[3] = 110;
        slotX[4] = 140;
        drainTimer.stop();
        ghostSpawnTimer.restart();
        idleTimer.stop();
        needInit = false;
    }
    
    /**
     * Prepares loading. The first time, it lists the overlay image paths and builds the texts;
     * every time, it builds a MapScene from the current map fields and applies any entries kept
     * for that map. The images themselves are loaded later, one per advanceStep call.
     */
    public final void prepare()
    {
        if( needInit ) 
        {
            imagePaths = 
                new String[]{
                    "/children.png", "/collimator.png", "/hp_border.png", "/hp.png",
                    "/item_border.png", "/item.png", "/key.png", "/number.png",
                    "/act_fire.png", "/act_water.png", "/act_wind.png", "/act_snap.png", "/act_seal.png",
                    "/bruise.png", "/app1.png", "/app2.png", "/app3.png", "/app4.png",
                    "/boss_1.png", "/boss_2.png", "/magic.png", "/box_1.png", "/box_2.png", "/box_3.png", "/box_4.png", "/flash.png",
                    "/seal.png", "/door.png", "/mirror1.png", "/mirror2.png", "/mirror3.png", "/mirror4.png", "/glass.png",
                    "/ysis.png", "/osis.png", "/gun.png", "/ghost.png", "/fu.png" ,"/door2.png" 
                };
            
            // The array gets the same length as imagePaths, so advanceStep step n loads
            // imagePaths[n] into overlayImages[n]. paint, drawGame and drawHud rely on fixed
            // indices into this order, such as 13 for the bruise and 35 for the gun.
            GameResources.overlayImages = new Image[imagePaths.length];
            try
            {
                hintText = GameResources.getText(14);
                menuHint = GameResources.getText(15);
                firstItemLabel = GameResources.getText(16);
                buyText = GameResources.getText(45);
                new Book(GameResources.getText(41), canvas.width - 30, canvas.height - 50, GameScreen2.smallFont);
                introText = new Book(GameResources.getText(51), canvas.width - 30, canvas.height - 50, GameScreen2.smallFont);
                notesText = new Book(GameResources.getText(42), canvas.width - 30, canvas.height - 50, GameScreen2.smallFont);
                tombText = new Book(GameResources.getText(43), canvas.width - 30, canvas.height - 50, GameScreen2.smallFont);
                lostText = new Book(GameResources.getText(44), 1000, canvas.height - 50, GameScreen2.smallFont);
                ruleText = new Book(GameResources.getText(46), canvas.width - 30, canvas.height - 50, GameScreen2.smallFont);
                photoText = new Book(GameResources.getText(1), canvas.width - 30, canvas.height - 50, GameScreen2.smallFont);
            }
            catch(IOException ex)
            {
                // A failed text load is reported, and the texts after the failing one stay null.
                canvas.reportError( ex, getClass().getName() );
            }
        }
        map = new MapScene(mapId, direction, posX, posY, spiritItems, this);
        // Entries kept by setMap take precedence over loadedMap when returning to map 1 or 2.
        if( mapId == 1 && savedMapA != null )
        {
            loadedMap = savedMapA;
        } else if( mapId == 2 && savedMapB != null )
        {
            loadedMap = savedMapB;
        }
        // loadedMap is cleared after use, so a later prepare for another map does not copy these
        // entries into it.
        if( loadedMap != null ) 
        {
            map.mapEntries = loadedMap;
            loadedMap = null;
        }
    }
    
    /**
     * Total loading steps: the 39 overlay images while needInit is set, plus the map's own
     * resource count. With a map reporting 20 resources that is 59 steps, and advanceStep splits
     * its index at the same image count.
     */
    public final int getLength()
    {
        System.out.println( new StringBuffer().append("-----------needInit:").append(needInit).toString() );
        return (needInit ? GameResources.overlayImages.length : 0) + this.map.getResourceCount();
    }
    
    /**
     * Loads one step. While needInit is set, an index below the overlay count loads that image;
     * any other index asks the map for its next asset, which tracks its own position. Returns
     * false if an image fails to load.
     */
    public final boolean advanceStep( int n )
    {
        if( needInit && n < GameResources.overlayImages.length ) 
        {
            try
            {
                GameResources.overlayImages[n] = Image.createImage(imagePaths[n]);
                return true;
            }
            catch(IOException ex)
            {
                canvas.reportError(ex, this.getClass().getName());
                return false;
            }
        } 
        else
        {
            return this.map.loadNextAsset();
        }
    }
    
    /**
     * Per-frame logic for the current state. Exceptions are printed and caught here, so an
     * exception ends only this frame's update. The map type 1 flash check after the switch runs in
     * every state, except when the state 3 message branch returns early.
     */
    public final void update()
    {
        try
        {
        int i;
        Widget enemy;
        AppState appState;   
        
        ++frameCounter;
        switch (state)
        {
            // Opening fight. As soon as any enemy is no longer alive, all enemies are cleared and
            // play switches to exploration. The 1-in-20 roll moves to the state 11 pause only
            // while enemyAttackReady is set.
            case 2:
                i = 0;
                while (i < enemies.size())
                {
                    if (!((Widget)enemies.elementAt(i)).isAlive())
                    {
                        enemies.removeAllElements();
                        state = 3;
                    }
                    ++i;
                }
                if (spell != null && !spell.update())
                {
                    spell = null;
                }
                if (enemies.size() > 0 && enemyAttackReady && GameUtil.rollChance(1, 20))
                {
                    stateTimer.restart();
                    state = 11;
                    enemyAttackReady = false;
                }
                break;
            // Exploration. While a message is showing, only its expiry is handled. The first owned
            // item leads to the rules page (state 12), and the seal-fragment message resets
            // stepIndex and gives stateTimer 500 ms. Then the message is cleared and the map state
            // reset.
            case 3:
                if (pendingMessage.length() > 0)
                {
                    if (messageTimer.remaining() == 0L)
                    {
                        if (rewardPending)
                        {
                            rewardPending = false;
                            state = 12;
                        }
                        else if (pendingMessage.equals("\u4f7f\u7528\u4e86\u5c01\u5370\u788e\u7247\uff0c\u95e8\u5f00\u4e86\uff01"))
                        {  // 使用了封印碎片，门开了！
                            stepIndex = 0;
                            stateTimer.duration = 500L;
                            stateTimer.restart();
                        }
                        pendingMessage = "";
                        map.resetState();
                    }
                    return;
                }
                else
                {
                    // Each live enemy deals its damage every frame. Dead ones are removed in
                    // place, so i is not advanced after a removal. When the last one goes and
                    // sound is on, the fight music is stopped, rewound and replaced by the main
                    // music.
                    if (enemies.size() != 0)
                    {
                        i = 0;
                        while (i < enemies.size())
                        {
                            enemy = (Widget)enemies.elementAt(i);
                            if (enemy.isAlive())
                            {
                                // Energy is clamped at 0, and any positive damage restarts
                                // drainTimer so the bruise overlay flashes for 200 ms.
                                int damage = enemy.getDamage();
                                if (damage > 0)
                                {
                                    spiritEnergy = Math.max(0, spiritEnergy - damage);
                                    drainTimer.restart();
                                }
                                if (spiritEnergy == 0)
                                {
                                    // At zero energy a revive is offered through AppState.send
                                    // with code 5, and its result comes back through the code 5
                                    // branches of onMenuSelected or onSendFailed. ghostEndTimer
                                    // starts the 5 s count that state 4 waits on.
                                    appState = AppState.getInstance();
                                    appState.message = "\u539f\u5730\u590d\u6d3b\uff0c\u7ee7\u7eed\u7cbe\u5f69\u53e4\u5893\u4e4b\u65c5\u3002[\u7531demo\u6fc0\u6d3b\u5206\u4eab]";  // 原地复活，继续精彩古墓之旅。[由demo激活分享]
                                    appState.send(new Integer(5));

                                    try
                                    {
                                        if (GameScreen.soundOn)
                                        {
                                            GameResources.midiSecond.stop();
                                            GameResources.midiSecond.setMediaTime(0L);
                                            GameResources.midiThird.start();
                                        }
                                        ghostEndTimer.restart();
                                    }
                                    catch(MediaException ex2)
                                    {
                                        ex2.printStackTrace();
                                    }
                                }
                                ++i;
                                continue;
                            }
                            enemies.removeElementAt(i);
                            if (enemies.size() == 0)
                            {
                                try
                                {
                                    if (GameScreen.soundOn)
                                    {
                                        GameResources.midiSecond.stop();
                                        GameResources.midiSecond.setMediaTime(0L);
                                        GameResources.midiMain.start();
                                    }
                                }
                                catch(MediaException ex2)
                                {
                                    ex2.printStackTrace();
                                }
                            }
                        }
                        // The wave timer is restarted on every frame of a fight, so the next 30 to
                        // 60 s wait starts only once the enemies are gone.
                        ghostSpawnTimer.restart();
                    } else if (spawnTimer.remaining() == 0L && map.moveState == 0)
                    {
                        // With no enemies and map.moveState at 0, an expired spawnTimer only gets
                        // a new random duration of 60 to 120 s.
                        spawnTimer.duration = GameUtil.randomInRange(60000, 120000);
                        spawnTimer.restart();
                    }
                    else
                    {
                        if (idleTimer.remaining() == 0L)
                        {
                            // idleTimer replays the main music after a random 0 to 150 s.
                            idleTimer.duration = GameUtil.randomInRange(0, 150000);
                            idleTimer.restart();
                            try
                            {
                                if (GameScreen.soundOn)
                                {
                                    GameResources.midiMain.start();
                                }
                            }
                            catch(Exception ex3)
                            {
                                ex3.printStackTrace();
                            }
                        }
                        if (ghostSpawnTimer.remaining() == 0L)
                        {
                            // A new wave appears only while map.moveState is 0 and, on map type 1,
                            // only after flashPending has been cleared.
                            if (map.moveState == 0)
                            {
                                // The condition means spawns happen on any map other than type 1,
                                // and on type 1 only after flashPending has been cleared.
                                if (map.mapType != 1 || map.mapType == 1 && !flashPending)
                                {
                                    // k enemies are placed around canvas.centerX. With two, they
                                    // go at -20 and +20; otherwise the first goes at the centre,
                                    // the second at -40 and the third at +40. With k = 3 that is
                                    // centre, centre - 40 and centre + 40.
                                    int k = GameUtil.randomInRange(1, 3);
                                    for (int n = 0; n < k; ++n)
                                    {
                                        if (k == 2)
                                        {
                                            enemies.addElement(new Enemy(map.getFacing(), n == 0 ? canvas.centerX - 20 : canvas.centerX + 20));
                                        }
                                        else
                                        {
                                            int x = n == 1 ? canvas.centerX -40 : n == 2 ? canvas.centerX + 40 : canvas.centerX;
                                            enemies.addElement(new Enemy(map.getFacing(), x));
                                        }
                                    }
                                    // all ends true when no owned item has type 0, and also when
                                    // ownedItems is empty. For example [3, 2] starts the state 8
                                    // sequence while [3, 0] does not.
                                    boolean all = true;
                                    for (int n = 0; n < ownedItems.size(); ++n)
                                    {
                                        if (ownedItems.size() == 0)
                                        {
                                            break;
                                        }
                                        if (((Integer)ownedItems.elementAt(n)).intValue() == 0)
                                        {
                                            all = false;
                                            break;
                                        }
                                        all = true;
                                    }
                                    if (all)
                                    {
                                        state = 8;
                                        stateTimer.restart();
                                    }
                                    // Each wave resets hitCount, gives the wave timer a new random
                                    // duration and, with sound on, switches to the fight music.
                                    hitCount = 0;
                                    ghostSpawnTimer.duration = GameUtil.randomInRange(30000, 60000);
                                    ghostSpawnTimer.restart();
                                    try
                                    {
                                        if (GameScreen.soundOn)
                                        {
                                            GameResources.midiMain.stop();
                                            GameResources.midiMain.setMediaTime(0L);
                                            GameResources.midiSecond.start();
                                        }
                                    }
                                    catch(MediaException ex2)
                                    {
                                        ex2.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Also runs when a fight just ended. Energy regenerates one point per
                    // energyTimer period, capped at 100, so 97 becomes 100 after three periods.
                    if (spell != null && !spell.update())
                    {
                        spell = null;
                    }
                    if (this.energyTimer.remaining() == 0L)
                    {
                        energyTimer.restart();
                        spiritEnergy = Math.min(100, spiritEnergy + 1);
                    }
                    break;
                }
            // Wait before the load screen: once ghostEndTimer expires, switchToLoadScreen replaces
            // this screen.
            case 4:
                if (ghostEndTimer.remaining() == 0L)
                {
                    switchToLoadScreen();
                }
                break;
            case 8:
                i = 0;
                while (i < enemies.size())
                {
                    ((Widget)enemies.elementAt(i)).isAlive();
                    ++i;
                }
                if (stateTimer.remaining() == 0L)
                {
                    // The state 8 steps go 0 to 1 to 2 on the timer. Step 2 clears the enemies and
                    // starts a step. Step 3 keeps stepping until done. Step 4 continues only when
                    // map.isStepDone() is false. Steps 5 to 7 advance by key presses in
                    // onKeyPressed.
                    switch (stepIndex)
                    {
                        case 0:
                            ++stepIndex;
                            break;
                        case 1:
                            ++stepIndex;
                            // A zero duration makes step 2 run at the next expiry check.
                            stateTimer.duration = 0L;
                            break;
                        case 2:
                            enemies.removeAllElements();
                            map.stepForward();
                            stateTimer.duration = 1000L;
                            ++stepIndex;
                            break;
                        case 3:
                            if (!map.isStepDone())
                            {
                                map.stepForward();
                            }
                            else
                            {
                                // Step 4 is then checked every shortTimer period, 300 ms.
                                stateTimer.duration = shortTimer.duration;
                                ++stepIndex;
                            }
                            break;
                        case 4:
                            if (!map.isStepDone())
                            {
                                // Step 4 holds for 2000 ms and, with sound on, switches back from
                                // the fight music to the main music.
                                stateTimer.duration = 2000L;
                                ++stepIndex;
                                try
                                {
                                    if (GameScreen.soundOn)
                                    {
                                        GameResources.midiSecond.stop();
                                        GameResources.midiSecond.setMediaTime(0L);
                                        GameResources.midiMain.start();
                                    }
                                }
                                catch(MediaException ex2)
                                {
                                    ex2.printStackTrace();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The timer is restarted on every expiry, including steps 5 to 7, where
                    // nothing changes here.
                    stateTimer.restart();
                }
                break;
            case 9:
                // Flash sequence started at cell (10, 7) on map type 1. Each stateTimer expiry
                // advances stepIndex, and paint alternates two child frames below step 12. Step 11
                // gets 5000 ms and step 12 gets 2000 ms; past 12, play returns to state 3 with
                // stepIndex reset.
                if (stateTimer.remaining() == 0L)
                {
                    ++stepIndex;
                    stateTimer.restart();
                    if (stepIndex == 11)
                    {
                        stateTimer.duration = 5000L;
                    }
                    else if (stepIndex == 12)
                    {
                        stateTimer.duration = 2000L;
                    }
                    else if (stepIndex > 12)
                    {
                        state = 3;
                        stepIndex = 0;
                    }
                }
                break;
            case 10:
                // Final sequence, started from paint when more than two spirits have been
                // released. Step 21 steps the map forward once map.moveState is 0. Step 22 then,
                // also at moveState 0, replaces the enemies with an Effect, switches to the fight
                // music and selects slot 0. Step 23 is the fight. The remaining steps advance on
                // stateTimer.
                if (stepIndex == 21)
                {
                    if (this.map.moveState == 0)
                    {
                        map.stepForward();
                        ++stepIndex;

                        break;
                    }
                }
                else
                {
                    if (stepIndex == 22)
                    {
                        if (map.moveState == 0)
                        {
                            enemies.removeAllElements();
                            enemies.addElement(new Effect(map.getFacing()));

                            try
                            {
                                if (GameScreen.soundOn)
                                {
                                    GameResources.midiMain.stop();
                                    GameResources.midiMain.setMediaTime(0L);
                                    GameResources.midiSecond.start();
                                }
                            }
                            catch(MediaException ex2)
                            {
                                ex2.printStackTrace();
                            }
                            useSlot(0);
                            ++stepIndex;
                        }
                    }
                    else
                    {
                        if (stepIndex == 23)
                        {
                            // Step 23 repeats the exploration damage loop. Clearing the last enemy
                            // jumps to step 34, deselects the slot and, with sound on, stops the
                            // fight music; the next stateTimer expiry leaves for the load screen.
                            i = 0;
                            while (i < enemies.size())
                            {
                                enemy = (Widget)enemies.elementAt(i);
                                if (enemy.isAlive())
                                {
                                    int damage = enemy.getDamage();
                                    if (damage > 0)
                                    {
                                        spiritEnergy = Math.max(0, spiritEnergy - damage);
                                        this.drainTimer.restart();
                                    }
                                    if (spiritEnergy == 0)
                                    {
                                        // At zero energy this path offers the same code 5 revive,
                                        // with its own message.
                                        appState = AppState.getInstance();
                                        appState.message = "\u539f\u5730\u590d\u6d3b\uff0c\u8840\u52a0\u6ee1\uff0c\u662f\u5426\u7ee7\u7eed\uff1f[\u7531demo\u6fc0\u6d3b\u5206\u4eab]";  // 原地复活，血加满，是否继续？[由demo激活分享]
                                        appState.send(new Integer(5));

                                        try
                                        {
                                            if (GameScreen.soundOn)
                                            {
                                                GameResources.midiSecond.stop();
                                                GameResources.midiSecond.setMediaTime(0L);
                                                GameResources.midiThird.start();
                                            }
                                            this.ghostEndTimer.restart();
                                        }
                                        catch(MediaException ex2)
                                        {
                                            ex2.printStackTrace();
                                        }
                                    }
                                    ++i;
                                    continue;
                                }
                                enemies.removeElementAt(i);
                                if (enemies.size() == 0)
                                {
                                    try
                                    {
                                        stepIndex = 34;
                                        stateTimer.restart();
                                        selectedIndex = -1;
                                        if (GameScreen.soundOn)
                                        {
                                            GameResources.midiSecond.stop();
                                            GameResources.midiSecond.setMediaTime(0L);
                                        }
                                    }
                                    catch(MediaException ex2)
                                    {
                                        ex2.printStackTrace();
                                    }
                                }
                            }
                            if (spell != null && !spell.update())
                            {
                                spell = null;
                            }
                            if (energyTimer.remaining() == 0L)
                            {
                                energyTimer.restart();
                                spiritEnergy = Math.min(100, spiritEnergy + 1);
                            }
                            break;
                        }
                        // Timer-driven steps: steps 0 to 5 use the 500 ms set when state 10
                        // starts. From step 6 each step lasts 200 ms, step 20 lasts 3000 ms, and
                        // the expiry of step 20 steps the map forward before step 21. The expiry
                        // at step 34 leaves for the load screen.
                        if (stateTimer.remaining() == 0L)
                        {
                            if (stepIndex == 5)
                            {
                                stateTimer.duration = 200L;
                            }
                            else if (stepIndex == 19)
                            {
                                stateTimer.duration = 3000L;
                            }
                            else if (stepIndex == 20)
                            {
                                map.stepForward();

                            }
                            else if (stepIndex == 29)
                            {
                                stateTimer.duration = 5000L;
                            }
                            else if (stepIndex == 30)
                            {
                                stateTimer.duration = 800L;
                            }
                            else if (stepIndex == 33)
                            {
                                stateTimer.duration = 5000L;
                            }
                            else if (stepIndex == 34)
                            {
                                switchToLoadScreen();
                            }
                            ++stepIndex;
                            stateTimer.restart();
                        }
                    }
                }
                break;
            case 11:
                // Pause shown during the opening fight; it returns to state 2 when stateTimer
                // expires.
                if (stateTimer.remaining() == 0L)
                {
                    state = 2;
                }
                break;
            default:
                break;
        }
        // Reaching cell (10, 7) on map type 1 while flashPending is set clears it and plays the state
        // 9 flash sequence once.
        if( flashPending && map.mapType == 1 && map.posX == 10 && map.posY == 7 ) 
        {
            flashPending = false;
            state = 9;
            // Each flash step lasts 300 ms until steps 11 and 12 change the duration.
            stateTimer.duration = 300L;
            stateTimer.restart();
        }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Loading screen with a 100 by 6 frame and a bar that is 98 pixels wide at full progress. The
     * width is current * 98 / total in integer math, so 13 of 39 steps gives 32 pixels.
     */
    public final void paintTransition( Graphics g, int current, int total )
    {
        g.setFont(GameScreen2.smallFont);
        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(15658734);
        g.fillRect(canvas.centerX - 50, canvas.centerY + 5, 100, 6);
        g.setColor(10729676);
        g.drawString(GameResources.title, canvas.centerX - 50, canvas.centerY - 5, Graphics.BOTTOM | Graphics.LEFT);
        g.fillRect(canvas.centerX - 49, canvas.centerY + 6, current * 98 / total, 4);
    }
    
    
    // shows one line at a time, moving to the next line every few frames
    private void drawTypewriterText( Graphics g, String[] lines, int x, int y, int width, int height )
    {
        // Each line stays for twelve calls: lineTick counts up to 11, and the next call either
        // moves to the following line or, on the last line, moves the screen to state 1. The
        // drawing is clipped to the given box, and the clip is reset to the whole canvas
        // afterwards.
        if( lineTick > 10 )
        {
            if( lineIndex < lines.length - 1 )
            {
                lineIndex++;
                lineTick = 0;
            }
            else
            {
                state = 1;
            }
        }
        else
        {
            lineTick++;
        }
        g.setClip(x, y, width, height);
        g.setColor(255, 255, 255);
        g.drawString(lines[lineIndex], x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, canvas.width, canvas.height);
    }
    
    
    // -------------- Screen Drawing ---------------------
    
    public final void paint( Graphics g )
    {
       try
       {
           
        // Each frame clears the screen, fills a band 198 pixels high from y 60, and draws the
        // shared background except in the intro and the photo view.
        g.setFont(GameScreen2.smallFont);
        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(1912369);
        g.fillRect(0, 60, canvas.width, 198);
        
        if( state != 0 && state != 14 ) 
        {
            GameResources.drawBackground(g);
            
        }
        System.out.println( new StringBuffer().append("------------------------state:").append(state).toString());
        switch (state)
        {
        case 0:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.width, canvas.height);
            g.drawImage(GameResources.images[9], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
            drawTypewriterText(g, introLines, 12, canvas.height - 55, canvas.width, 60);
            g.drawString("sitetag-demo", canvas.centerX, canvas.height - 25, Graphics.TOP | Graphics.HCENTER); 
                             
            break;
        case 1:
            g.setColor(16777215);
            GameResources.drawLines(g, notesText.getPage(1), 12, canvas.centerY, Graphics.LEFT | Graphics.VCENTER);
            break;
        case 2:
            drawGame(g);
            break;
        case 3:
            // With no message showing, paint also applies position rules before drawing the game,
            // so these checks run at the paint rate.
            if (pendingMessage.length() == 0)
            {
                
              // Arriving at cell (31, 1) on map type 2 moves the player to y 0 or y 2, alternating
              // each time through toggleFlag. On the first arrival toggleFlag is false, so it
              // becomes true and posY becomes 2.
              if(map.mapType == 2 && map.posX == 31 && map.posY == 1)
              {
                  
                  if(toggleFlag)
                  {
                      toggleFlag = false;
                      map.posY = 0;
                  }
                  else
                  {
                      toggleFlag = true;
                      map.posY = 2;
                  }
              }
              
              // spiritNearby is true only at cell (4, 1) on map 0 facing direction 4. useSlot
              // and savePhotoState both read it.
              if( map.mapType == 0 && map.posX == 4 && map.posY == 1 && map.direction == 4 )
              {
                  MapScene.spiritNearby = true;
              } else
              {
                  MapScene.spiritNearby = false;  
              }

              // More than two released spirits start the final state 10 sequence at step 0 with
              // 500 ms steps; this frame still draws the game.
              if( spiritsReleased > 2 )
              {    
                  spiritsReleased = 0;
                  state = 10;
                  stepIndex = 0;
                  stateTimer.duration = 500L;
                  stateTimer.restart();
                  pendingMessage = "";
                  map.resetState();
              }
            
               drawGame(g);
                
            }
            else if ( pendingMessage.equals("\u95e8\u4e0a\u6709\u5947\u602a\u7684\u5c01\u5370\uff0c\u65e0\u6cd5\u7528\u94a5\u5319\u6253\u5f00\u3002"))
                {  // 门上有奇怪的封印，无法用钥匙打开。
                    // Sealed-door message: while more than 2000 ms remain, two copies of the door
                    // image are drawn left and right of centre with a seal that changes frame
                    // every two frames; afterwards the text replaces them. The ++ here also
                    // advances frameCounter from paint.
                    this.messageTimer.duration = 4000L;
                    if( this.messageTimer.remaining() > 2000L )
                    {
                        GameScreen2.drawRegion( g, GameResources.overlayImages[27], 0, 0, 90, 152, 0, canvas.centerX, canvas.centerY, Graphics.LEFT | Graphics.VCENTER );
                        GameScreen2.drawRegion( g, GameResources.overlayImages[27], 0, 0, 90, 152, 0, canvas.centerX, canvas.centerY, Graphics.RIGHT | Graphics.VCENTER );
                        GameScreen2.drawRegion( g, GameResources.overlayImages[26], (int) (frameCounter++ % 4L) < 2 ? 0 : 32, 0, 32, 32, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                    }
                    else
                    {
                        GameResources.drawWrapped( g, pendingMessage, canvas.centerX, canvas.centerY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                else
                {
                    messageTimer.duration = 2000L;
                    GameResources.drawWrapped(g, pendingMessage, canvas.centerX, canvas.centerY, Graphics.TOP | Graphics.HCENTER);
                }
                // The buy prompt shows only when there are no enemies, and the buy label only when
                // no slot is selected. The label is drawn four times in cyan, one pixel off on
                // each side, and once in white on top, which gives it an outline.
                if( enemies.size() == 0 )
                {    
                    g.setColor(16777215);
                    g.drawString(buyText, 5, canvas.height - 5, Graphics.BOTTOM | Graphics.LEFT);
                    
                }
                if( selectedIndex == -1 )
                {
                    g.setColor(65535);
                    g.drawString("\u8d2d\u4e70", canvas.width - 37, canvas.height - 5, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("\u8d2d\u4e70", canvas.width - 39, canvas.height - 5, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("\u8d2d\u4e70", canvas.width - 38, canvas.height - 4, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("\u8d2d\u4e70", canvas.width - 38, canvas.height - 6, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString("\u8d2d\u4e70", canvas.width - 38, canvas.height - 5, Graphics.BOTTOM | Graphics.LEFT);
                   
                }
            
            break;
        case 4:
            drawGame(g);
            GameResources.drawWrapped(g, menuHint, canvas.centerX, canvas.centerY, Graphics.BASELINE | Graphics.HCENTER);
            break;
        case 5:
            drawMenu(g);
            break;
        case 6:
            map.drawScene(g, 6);
            break;
        case 7:
            drawSaveSelection(g);
            break;
        case 8:
            // State 8 draws per step: the game, the tomb text, the game while the map steps, then
            // one lostText line for each of steps 5 to 7, which onKeyPressed advances.
            switch (stepIndex)
            {
            case 0:
                drawGame(g);
                break;
            case 1:
                g.setColor(16711680);
                GameResources.drawLines(g, tombText.getPage(1), canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
            case 3:
            case 4:
                drawGame(g);
                break;
            case 5:
                GameResources.drawWrapped(g, lostText.getPage(1)[0], canvas.centerX, canvas.centerY, Graphics.BASELINE | Graphics.HCENTER);
                break;
            case 6:
                GameResources.drawWrapped(g, lostText.getPage(1)[1], canvas.centerX, canvas.centerY, Graphics.BASELINE | Graphics.HCENTER);
                break;
            case 7:
                GameResources.drawWrapped(g, lostText.getPage(1)[2], canvas.centerX, canvas.centerY, Graphics.BASELINE | Graphics.HCENTER);
                break;
            default:
                break;
            }
            break;
        case 9:
            // Below step 12, steps divisible by 4 draw the left child frame and steps leaving
            // remainder 2 draw the right one. Odd steps show only the background, so the child
            // flickers between two positions.
            if (stepIndex < 12)
            {
                if (this.stepIndex % 4 == 0)
                {
                    g.drawImage(GameResources.images[4], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    GameScreen2.drawRegion( g, GameResources.overlayImages[0], 0, 0, 35, 61, 0, canvas.centerX - 30, canvas.centerY + 60, Graphics.HCENTER | Graphics.VCENTER );
                }
                else if ( stepIndex % 4 == 2 )
                {
                    g.drawImage(GameResources.images[4], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    GameScreen2.drawRegion( g, GameResources.overlayImages[0], 35, 0, 35, 61, 0, canvas.centerX + 5, canvas.centerY + 60, Graphics.HCENTER | Graphics.VCENTER );
                }
            }
            else
            {
                GameResources.drawWrapped(g, "\u521a\u624d\u662f\u600e\u4e48\u56de\u4e8b\u2026\u2026", canvas.centerX, canvas.centerY, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case 10:
        {
            System.out.println( new StringBuffer().append("================step:").append(stepIndex).toString());
            
            // Per-step frames of the final sequence: the four mirror images, then 21-pixel-wide
            // frames of glass.png at offsets 0, 21, 42 and 63 over the ysis or osis images. Steps
            // without a case, such as 19, show only the background.
            switch (stepIndex)
            {
            case 0:
                g.drawImage(GameResources.overlayImages[28], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                g.drawImage(GameResources.overlayImages[29], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                 g.drawImage(GameResources.overlayImages[30], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);  
                break;
            case 3:
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 0, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                
                break;
            case 4:
            { 
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 42, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
           
                break;
            }
            case 5:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[33], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 0, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                break;
            }
            case 6:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[33], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 21, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                break;
            }
            case 7:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[33], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 42, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                break;
            }
            case 8:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[33], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 9:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 10:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[33], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                
                break;
            }
            case 11:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[33], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 42, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                break;
            }
            case 12:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[33], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 21, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                
                break;
            }
            case 13:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[33], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 21, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                
                break;
            }
            case 14:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 63, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                
                break;
            }
            case 15:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[34], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 21, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                break;
            }
            case 16:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[34], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 21, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                
                break;
            }
            case 17:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[34], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen2.drawRegion( g, GameResources.overlayImages[32], 42, 0, 21, 56, 0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER );
                
                break;
            }
            case 18:
            {
                g.drawImage(GameResources.overlayImages[31], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameResources.overlayImages[34], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);

                break;
            }
            
            case 20:
                
                GameResources.drawWrapped(g, "\u9648\u5c06\u519b\u2026\u2026\u9648\u5c06\u519b\u2026\u2026", canvas.centerX, canvas.centerY, Graphics.TOP | Graphics.HCENTER);
                break;
            case 21:
            {
                map.drawCharacter(g);
                break;
            }
            
            case 22:
            {
                map.drawCharacter(g);
                break;
            }
            case 23:
                   drawGame(g);
                    break;
            // Step 34 is the game-over frame; the early return also skips the HUD.
            case 34:
                g.setColor(0);
                g.fillRect(0, 0, canvas.width, canvas.height);
                GameResources.drawWrapped(g, "\u6e38\u620f\u7ed3\u675f", canvas.centerX, canvas.centerY, Graphics.TOP | Graphics.HCENTER);
                return;
            default:
                break;
            }
            break;
        }
        case 11:
            GameResources.drawWrapped(g, "\u9648\u5c06\u519b\u2026\u2026\u9648\u5c06\u519b\u2026\u2026", canvas.centerX, canvas.centerY, Graphics.BASELINE | Graphics.HCENTER);
            break;
        case 12:
            g.setColor(16777215);
            GameResources.drawLines(g, ruleText.getPage(1), 12, canvas.centerY, Graphics.LEFT | Graphics.VCENTER);
            break;
        case 13:
            g.setColor(16711680);
            GameResources.drawLines(g, introText.getPage(1), 12, canvas.centerY, Graphics.LEFT | Graphics.VCENTER);
            break;
        case 14:
            drawMapScene(g);
            g.setColor(255, 0, 0);
            // The header shows the one-based position and the album size, for example < 第2/5张 >
            // for photoIndex 1 of five photos.
            g.drawString( new StringBuffer().append("< 第").append(photoIndex + 1).append("/").append(getPhotoCount()).append("张 >").toString(), canvas.centerX, 10, Graphics.TOP | Graphics.HCENTER);
            drawSpiritPhotos(g);
            break;
            
        case 15:
            drawStorageMessage(g, menuMode);
            // Soft-key labels for yes and no appear only for the delete prompt (menuMode 1);
            // messages 0, 2 and 3 show their text and a footer string.
            if( menuMode == 0 || menuMode == 2 || menuMode == 3 )
            {
                 g.drawString("sitetag-demo", canvas.centerX, canvas.height - 80, Graphics.TOP | Graphics.HCENTER);
            }
            else if( menuMode == 1 )
            {
                 g.drawString("\u662f", 1, canvas.height - 80, Graphics.TOP | Graphics.LEFT);
                 g.drawString("\u5426", canvas.width - 20, canvas.height - 80, Graphics.TOP | Graphics.LEFT);
                
            }
            
            break;
        case 16:
            drawPagedText(g, photoText);
            break;
        case 17:
            this.drawMenuItems(g, shopIndex);
            g.setColor(255, 255, 255);
            g.drawString("\u8fd4\u56de", canvas.width - 50, canvas.height - 80, Graphics.TOP | Graphics.LEFT);
            break;
        case 18:
            drawSoundOption(g);
            break;
        case 19:
            g.setClip(0, 68, this.canvas.width, 170);
            // Each lineOffset step moves the text 20 pixels. lineOffset is 0 or negative, so
            // scrolling down lifts the text within the clip, which starts at y 68 and is 170
            // pixels high.
            GameResources.drawWrapped(g, message, this.canvas.centerX, this.canvas.centerY - 50 + this.lineOffset * 20, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, this.canvas.width, this.canvas.height);
            g.setColor(255, 255, 255);
            g.drawString("\u8fd4\u56de", this.canvas.width - 50, this.canvas.height - 80, Graphics.TOP | Graphics.LEFT);
            break;
        default:
            break;
        }
        // The HUD is drawn over every state except the intro, the photo view, the help pages and
        // the sound setting.
        if( state != 0 && state != 14 && state != 16 && state != 18 )
        {
            drawHud(g);
        }
       }
       catch( Exception ex )
       {
           ex.printStackTrace();
       }    
    }
    
    
    /**
     * HUD: the health gauge at the top right and five item slots along the top and bottom. Slot i
     * shows ownedItems element i above and spiritItems element i below, when those elements exist.
     */
    private void drawHud( Graphics g )
    {
        g.drawImage( GameResources.overlayImages[2], 186, 18, Graphics.TOP | Graphics.LEFT);
        // The health frame is 5 - spiritEnergy * 5 / 100 in integer math, each frame 32 pixels
        // wide. 100 energy gives frame 0, 99 gives 1, 50 gives 3, and anything under 20 gives 5.
        GameScreen2.drawRegion( g, GameResources.overlayImages[3], (5 - spiritEnergy * 5 / 100) * 32, 0, 32, 32, 0, 190, 22, Graphics.TOP | Graphics.LEFT);
        for( int i = 0; i < slotX.length; ++i ) {
            // The selected slot's border alternates between two frames every two updates.
            GameScreen2.drawRegion( g, GameResources.overlayImages[4], this.selectedIndex == i && this.frameCounter % 4L < 2L ? 0 : 22, 0, 22, 22, 0, slotX[i] - 3, 3, Graphics.TOP | Graphics.LEFT);
            GameScreen2.drawRegion( g, GameResources.overlayImages[4], 22, 0, 22, 22, 0, slotX[i], this.canvas.height - 30, Graphics.BOTTOM | Graphics.HCENTER);
            if( i < ownedItems.size() ) {
                GameScreen2.drawRegion( g, GameResources.overlayImages[5], ((Integer) ownedItems.elementAt(i)).intValue() * 16, 0, 16, 16, 0, slotX[i], 6, Graphics.TOP | Graphics.LEFT);
            }
            if( i < spiritItems.size() ) {
                int o;

                // Spirit values above 2 have 3 subtracted, so 3, 4 and 5 use the same key.png
                // frames as 0, 1 and 2.
                if ((o = ((Integer) spiritItems.elementAt(i)).intValue()) > 2)
                {
                    o -= 3;
                }
                GameScreen2.drawRegion( g, GameResources.overlayImages[6], o * 16, 0, 16, 16, 0, slotX[i], this.canvas.height - 3 - 30, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
    
    
    /**
     * Draws the map, the enemies on the side the player faces, the spell, the aiming cursor and
     * gun for the selected item, and the bruise overlay while drainTimer runs.
     */
    private void drawGame( Graphics g )
    {
        map.drawBackground(g);
        map.drawOverlay(g);
        for( int i = 0; i < enemies.size(); ++i ) 
        {
            Widget widget = (Widget) enemies.elementAt(i);
            // Only widgets whose depth equals the facing code are drawn; onKeyHeld changes depth
            // to move enemies between sides.
            if( this.map.getFacing() == widget.depth ) 
            {
                widget.render(g);
            }
        }
        
        int offsetX = 0,
                offsetY = 0;
        if( spell != null ) 
        {
            spell.draw(g);
            offsetX = GameUtil.randomInRange(-3, 3);
            offsetY = GameUtil.randomInRange(-3, 3);
        }
        // The cursor is hidden for item 2, which opens the map instead of aiming. The gun picture
        // appears for item 0 and shakes by -3 to 3 pixels while a spell is active.
        if( selectedIndex != -1 && selectedIndex < ownedItems.size() ) 
        {
           
            if ( ((Integer) ownedItems.elementAt(selectedIndex)).intValue() != 2 ) 
            {
                g.drawImage(GameResources.overlayImages[1], cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER);
            }
            if( ((Integer) ownedItems.elementAt(selectedIndex)).intValue() == 0 ) 
            {
                g.drawImage(GameResources.overlayImages[35], canvas.centerX + 80 + offsetX, canvas.centerY + 130 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if( drainTimer.remaining() > 0L ) 
        {
            g.drawImage(GameResources.overlayImages[13], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        } 
    }
    
    
    private void drawMapScene( Graphics g )
    {
        map.drawBackground(g);
        map.drawOverlay(g);
    }
    
    
    /**
     * The selected entry uses column 0 of images[0] and the others the next column. Rows are
     * spaced gridRows + 10 pixels apart, starting 30 pixels above centre.
     */
    private void drawMenu( Graphics g )
    {
        for( int i = 0; i < menuFrames.length; ++i ) 
        {
            GameScreen2.drawRegion( g, GameResources.images[0], menuIndex == i ? 0 : GameResources.gridColumns, menuFrames[i] * GameResources.gridRows, GameResources.gridColumns, GameResources.gridRows, 0, canvas.centerX, canvas.centerY - 30 + i * (GameResources.gridRows + 10), Graphics.TOP | Graphics.HCENTER);
        }
    }
    
   
    /**
     * Shows the current sound setting; handleSettingsKey toggles it with left or right and applies
     * it with a confirm key.
     */
    private void drawSoundOption( Graphics g )
    {
        g.fillRect(0, 0, canvas.width, canvas.height);   
        g.setColor(255, 255, 255);
        String status = null;
        
        if (GameScreen.soundOn)
        {
            status = "\u5f00";
        }  // 开
        else
        {
            status = "\u5173";
        }  // 关
        g.drawString(new StringBuffer().append("\u6e38\u620f\u58f0\u97f3\uff1a").append(status).toString(), canvas.centerX - 45, canvas.centerY, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u786e\u5b9a", 1, canvas.height - 20, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u8fd4\u56de", canvas.width - 35, canvas.height - 20, Graphics.TOP | Graphics.LEFT);
    }
    
  
    /**
     * Save slot list: a chosen slot row blinks white, the times come from GameResources.timeSlot1
     * and timeSlot2, and the yes/no prompt with hintText appears once confirmChoice is non-zero.
     */
    private void drawSaveSelection( Graphics g )
    {
        
        g.setColor(16777215);
        g.drawString(GameResources.backText, canvas.width - 10, canvas.height - 10, Graphics.BASELINE | Graphics.RIGHT);
        if( this.slotChoice == 0 && this.frameCounter % 4L < 2L ) 
        {
            g.setColor(16777215);
        } else 
        {
            g.setColor(16711680);
        }
        g.drawString(new StringBuffer().append(GameResources.slotLabel).append(1).toString(), 30, this.canvas.centerY - 50, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameResources.timeSlot1, this.canvas.centerX, this.canvas.centerY - 50, Graphics.TOP | Graphics.LEFT);
        if( this.slotChoice == 1 && this.frameCounter % 4L < 2L ) 
        {
            g.setColor(16777215);
        } else 
        {
            g.setColor(16711680);
        }
        g.drawString(new StringBuffer().append(GameResources.slotLabel).append(2).toString(), 30, this.canvas.centerY, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameResources.timeSlot2, this.canvas.centerX, this.canvas.centerY, Graphics.TOP | Graphics.LEFT);
        if( this.confirmChoice != 0 ) 
        {
            if( this.confirmChoice == 1 && this.frameCounter % 4L < 2L ) 
            {
                g.setColor(16777215);
            } else 
            {
                g.setColor(16711680);
            }
            g.drawString(GameResources.yesText, this.canvas.width - 30, this.canvas.height - 70, Graphics.BASELINE | Graphics.RIGHT);
            if( this.confirmChoice == 2 && this.frameCounter % 4L < 2L ) 
            {
                g.setColor(16777215);
            } else 
            {
                g.setColor(16711680);
            }
            g.drawString(GameResources.noText, this.canvas.width - 10, this.canvas.height - 70, Graphics.BASELINE | Graphics.RIGHT);
            g.setColor(16711680);
            g.drawString(this.hintText, 30, this.canvas.height - 70, Graphics.BASELINE | Graphics.LEFT);
        }
    }
    
   
    public final void onKeyPressed( int keyCode )
    {
        // Routes one key press by state. Most states hand it to a handler, while the intro, story
        // and sequence states advance directly here. Exceptions are printed and caught.
        try
        {
        switch (state)
        {
        case 0:
        {
            // Any key skips from the intro lines to the notes page; the next key starts the
            // opening fight with an Effect on the facing side.
            state = 1;  
            break;
        }
        case 1:
        {
            
            state = 2;
            enemies.addElement(new Effect(map.getFacing(), true));
            break;
        }
        case 3:
        {
            handleMoveKey(keyCode);
            break;
        }
        case 5:
        {
            handleMenuKey(keyCode);
            break;
        }
        case 6:
        {
            handleMapKey(keyCode);
            break;
        }
        case 7:
        {
            handleSaveKey(keyCode);
            break;
        }
        case 8:
        {
            switch (stepIndex)
            {
            // In state 8, steps 5 to 7 each show the next lostText line on a key press. After the
            // third, the player is placed at cell (1, 23) facing 2 in exploration, with a location
            // message.
            case 5:
                ++stepIndex;
                break;
            case 6:
                ++stepIndex;
                break;
            case 7:
                map.posX = 1;
                map.posY = 23;
                map.direction = 2;
                state = 3;
                stepIndex = 0;
                pendingMessage = "\u98ce\u4e4b\u95f4";  // 风之间
                messageTimer.restart();
                break;
            default:
                break;
            }
            break;
        }
        case 10:
        {
            switch (stepIndex)
            {
            // During the final fight, number keys 1 to 4 pick slots 0 to 3, and pressing the
            // selected slot again fires it through useSlot.
            case 23:
            {
                switch (keyCode)
                {
                case GameScreen2.KEY_2:
                    useSlot(1);
                    break;
                case GameScreen2.KEY_3:
                    useSlot(2);
                    break;
                case GameScreen2.KEY_4:
                    useSlot(3);
                    break;
                case GameScreen2.KEY_1:
                    useSlot(0);
                    break;
                default:
                    break;
                }
                return;
            }
            default:
            {
                break;
            }
            }
            break;
        }
        case 12:
        {
            // After the rules page, the shop state is the default. If GPS was already bought, play
            // resumes when item 2 is owned; otherwise the item is added and a message shown.
            // Without GPS, a purchase is offered through send code 0 and the shop stays open.
            state = 17;
            AppState app = AppState.getInstance();
            if( AppState.getValue("gps") == 1 )
            {
                for( int i = 0; i < ownedItems.size(); ++i )
                {
                    if( ((Integer) ownedItems.elementAt(i)).intValue() == 2 )
                    {
                        state = 3;
                        return;
                    }
                }
                ownedItems.addElement(new Integer(2));
                state = 19;
                message = "\u4f60\u5df2\u7ecf\u83b7\u53d6\u4e86GPS\u5b9a\u4f4d\u4eea";  // 你已经获取了GPS定位仪
            }
            else
            {
                app.message = "\u83b7\u53d6GPS\u5b9a\u4f4d\u4eea\uff0c\u968f\u65f6\u67e5\u770b\u5730\u56fe\u4e86\u89e3\u5f53\u524d\u4f4d\u7f6e\u3002[\u7531demo\u6fc0\u6d3b\u5206\u4eab]";  // 获取GPS定位仪，随时查看地图了解当前位置。[由demo激活分享]
                app.send(new Integer(0));
            }
            System.out.println("______--------------");
            break;
        }
        case 13:
        {
            state = 1;
            break;
        }
        case 14:
        {
            handlePhotoBrowseKey(keyCode);
            break;
        }
        case 15:
        {
            handlePhotoMenuKey(keyCode);
            break;
        }
        case 16:
        {
            handleTextKey(keyCode);
            break;
        }
        case 17:
        {
            handleShopKey(keyCode);
            break;
        }
        case 18:
        {
            handleSettingsKey(keyCode);
            break;
        }
        case 19:
        {
            // The secondary action key leaves the message and resets its scroll. Up scrolls back
            // no further than the top; down has no limit.
            if( GameResources.isActionKey(keyCode, false))
            {
                state = 3;
                lineOffset = 0;
            }
            switch( keyCode )
            {
                case GameScreen2.KEY_UP:
                    if( lineOffset < 0 )
                    {
                        lineOffset++;
                    }
                    break;                      
                case GameScreen2.KEY_DOWN:
                    lineOffset--;
                    break;
                default:
                    break;
            }
            break;
        }
        default:
        {
            break;
        }
        }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }
    
   
    private void handleShopKey( int keyCode )
    {
        // Shop keys: confirm buys or applies the highlighted entry, up and down wrap through the
        // three entries, and the right soft key closes the shop. An entry not yet unlocked in
        // AppState sends a purchase request whose code equals shopIndex; an unlocked one shows its
        // message in state 19.
        switch( keyCode )
        {
            case GameScreen2.KEY_FIRE:
            case GameScreen2.KEY_LEFT_SOFT:
            {
                AppState app = AppState.getInstance();
                switch( shopIndex )
                {                
                    case 0:
                        // GPS counts as bought when AppState's gps value is 1.
                        if( AppState.getValue("gps") != 1)
                        {  
                            app.message = "\u83b7\u53d6GPS\u5b9a\u4f4d\u4eea\uff0c\u968f\u65f6\u67e5\u770b\u5730\u56fe\u4e86\u89e3\u5f53\u524d\u4f4d\u7f6e\u3002[\u7531demo\u6fc0\u6d3b\u5206\u4eab]";  // 获取GPS定位仪，随时查看地图了解当前位置。[由demo激活分享]
                            app.send(new Integer(shopIndex));
                            break;
                        }
                        else
                        {
                            // The GPS item, type 2, is added only if no owned item already has
                            // that type.
                            for( int i = 0; i < ownedItems.size(); ++i )
                            {
                                if( ((Integer) ownedItems.elementAt(i)).intValue() == 2 )
                                {
                                    state = 19;
                                    message = "\u4f60\u5df2\u7ecf\u83b7\u53d6\u4e86GPS\u5b9a\u4f4d\u4eea";  // 你已经获取了GPS定位仪
                                    return;
                                }
                            }
                            ownedItems.addElement(new Integer(2));
                            state = 19;
                            message = "\u4f60\u5df2\u7ecf\u83b7\u53d6\u4e86GPS\u5b9a\u4f4d\u4eea";  // 你已经获取了GPS定位仪
                        }
                        break;
                        
                    case 1:
                        // The hint entry counts as bought when AppState's raider value is 1.
                        if( AppState.getValue("raider") != 1 ) 
                        {
                           
                            app.message = "\u8d2d\u4e70\u653b\u7565\uff0c\u5373\u523b\u63ed\u793a\u5343\u5e74\u53e4\u5893\u4e4b\u8c1c\u3002[\u7531demo\u6fc0\u6d3b\u5206\u4eab]";  // 购买攻略，即刻揭示千年古墓之谜。[由demo激活分享]
                            app.send(new Integer(shopIndex));
                        } else 
                        {

                            state = 19;
                            // The hint depends on the map type: map 0 explains breaking door seals
                            // with camera and gun, and other maps explain releasing spirits by
                            // deleting photos.
                            if( map.mapType == 0 ) 
                            {
                                message = "\u5982\u679c\u4f60\u65e0\u6cd5\u901a\u8fc7\u5893\u95e8\uff0c\u90a3\u4e48\u5893\u95e8\u80af\u5b9a\u662f\u88ab\u9b42\u5370\u5c01\u9501\u4e86\u3002\u4f7f\u7528\u7167\u76f8\u673a\u5bf9\u7740\u5893\u95e8\u62cd\u7167\uff0c\u67e5\u770b\u7167\u7247\u4f60\u53ef\u4ee5\u770b\u5230\u5c01\u9501\u5893\u95e8\u7684\u9b42\u5370\u3002\u7136\u540e\u5bf9\u7740\u7167\u7247\u4e0a\u9b42\u5370\u7684\u4f4d\u7f6e\uff0c\u4f7f\u7528\u624b\u67aa\u653b\u51fb\u6570\u6b21\u5373\u53ef\u6253\u7834\u8fd9\u4e9b\u9b42\u5370\u3002\u4e00\u65e6\u6240\u6709\u9b42\u5370\u90fd\u88ab\u6253\u7834\uff0c\u5893\u95e8\u4e5f\u5c31\u6253\u5f00\u4e86\u3002";  // 如果你无法通过墓门，那么墓门肯定是被魂印封锁了。使用照相机对着墓门拍照，查看照片你可以看到封锁墓门的魂印。然后对着照片上魂印的位置，使用手枪攻击数次即可打破这些魂印。一旦所有魂印都被打破，墓门也就打开了。
                             
                            }
                            else 
                            {
                             message = "\u5f3a\u5927\u7684\u9b42\u7075\u88ab\u56f0\u5728\u53e4\u5893\u4e2d\uff0c\u662f\u56e0\u4e3a\u5893\u5ba4\u88ab\u4e0b\u4e86\u7ed3\u754c\u7684\u7f18\u6545\u3002\u4e0d\u8fc7\u7ed3\u754c\u80fd\u63a7\u5236\u7684\u9b42\u7075\u6570\u91cf\u662f\u6709\u9650\u7684\uff0c\u5982\u679c\u5728\u5893\u5ba4\u5185\u5220\u9664\u7167\u7247\u91ca\u653e\u51fa\u8db3\u591f\u7684\u9b42\u7075\uff0c\u7ed3\u754c\u5c31\u4f1a\u88ab\u6253\u7834\u3002";  // 强大的魂灵被困在古墓中，是因为墓室被下了结界的缘故。不过结界能控制的魂灵数量是有限的，如果在墓室内删除照片释放出足够的魂灵，结界就会被打破。
                              
                            }
                        }
                        break;
                        
                    case 2:
                        // The weapon upgrade counts as bought when AppState's attack value is 120,
                        // the value onMenuSelected stores.
                        if( AppState.getValue("attack") != 120 ) 
                        {
                            
                            app.message = "\u5347\u7ea7\u6b66\u5668\u5a01\u529b\uff0c\u602a\u7269\u4e0d\u518d\u662f\u5bf9\u624b\uff01[\u7531demo\u6fc0\u6d3b\u5206\u4eab]";  // 升级武器威力，怪物不再是对手！[由demo激活分享]
                            app.send(new Integer(shopIndex));
                        } else 
                        {
                    
                            
                            this.state = 19;
                            this.message = "\u6b66\u5668\u5df2\u7ecf\u5347\u7ea7";  // 武器已经升级
                            messageTimer.restart();
                        }
                        break;
                }
                break;
            }
        
        case GameScreen2.KEY_UP:
            // Up from entry 0 wraps to entry 2, and down from 2 wraps to 0.
            --shopIndex;
            if( shopIndex < 0 ) 
            {
                shopIndex = menuItems.length - 1;
            }
            break;
            
        case GameScreen2.KEY_DOWN:
            ++shopIndex;
            if ( shopIndex > menuItems.length - 1 ) 
            {
                shopIndex = 0;
            }
            break;
            
        case GameScreen2.KEY_RIGHT_SOFT:
            // Closing returns to the state 8 sequence only when onHide left from there, otherwise
            // to exploration, and restarts the main music when sound is on.
            if( returnState == 8 )
            {
                state = 8;
            } else 
            {
                state = 3;
            }
            
            try
            {
                if( GameScreen.soundOn ) 
                {
                    GameResources.midiMain.start();
                } 
            } 
            catch( MediaException ex )
            {
                ex.printStackTrace();
            }
            break;
            
            
        default:
            break;
        }
    }
    
    
    /**
     * Receives the result of a successful send. The Integer is the code that was sent, and each
     * branch brings the canvas back with startLoop() and show().
     */
    public final void onMenuSelected( Object data )
    {
        // Code 0 adds the GPS item and records it; 1 shows the map's hint; 2 stores attack 120 and
        // copies it into Bonus.points[0]; 3 unlocks saving and reopens the menu; 4 stores mapid 1;
        // 5 refills energy and resumes exploration.
        switch( ((Integer) data).intValue() )
        {
            case 0:
                state = 3;
                canvas.startLoop();
                canvas.show();
                ownedItems.addElement(new Integer(2));
                AppState.setValue("gps", 1);
                break;
            case 1:
                state = 19;
                canvas.startLoop();
                canvas.show();
                AppState.setValue("raider", 1);
                if( map.mapType == 0 ) 
                {
                    message = "\u5982\u679c\u4f60\u65e0\u6cd5\u901a\u8fc7\u5893\u95e8\uff0c\u90a3\u4e48\u5893\u95e8\u80af\u5b9a\u662f\u88ab\u9b42\u5370\u5c01\u9501\u4e86\u3002\u4f7f\u7528\u7167\u76f8\u673a\u5bf9\u7740\u5893\u95e8\u62cd\u7167\uff0c\u67e5\u770b\u7167\u7247\u4f60\u53ef\u4ee5\u770b\u5230\u5c01\u9501\u5893\u95e8\u7684\u9b42\u5370\u3002\u7136\u540e\u5bf9\u7740\u7167\u7247\u4e0a\u9b42\u5370\u7684\u4f4d\u7f6e\uff0c\u4f7f\u7528\u624b\u67aa\u653b\u51fb\u6570\u6b21\u5373\u53ef\u6253\u7834\u8fd9\u4e9b\u9b42\u5370\u3002\u4e00\u65e6\u6240\u6709\u9b42\u5370\u90fd\u88ab\u6253\u7834\uff0c\u5893\u95e8\u4e5f\u5c31\u6253\u5f00\u4e86\u3002";  // 如果你无法通过墓门，那么墓门肯定是被魂印封锁了。使用照相机对着墓门拍照，查看照片你可以看到封锁墓门的魂印。然后对着照片上魂印的位置，使用手枪攻击数次即可打破这些魂印。一旦所有魂印都被打破，墓门也就打开了。
                }
                else
                {
                    message = "\u5f3a\u5927\u7684\u9b42\u7075\u88ab\u56f0\u5728\u53e4\u5893\u4e2d\uff0c\u662f\u56e0\u4e3a\u5893\u5ba4\u88ab\u4e0b\u4e86\u7ed3\u754c\u7684\u7f18\u6545\u3002\u4e0d\u8fc7\u7ed3\u754c\u80fd\u63a7\u5236\u7684\u9b42\u7075\u6570\u91cf\u662f\u6709\u9650\u7684\uff0c\u5982\u679c\u5728\u5893\u5ba4\u5185\u5220\u9664\u7167\u7247\u91ca\u653e\u51fa\u8db3\u591f\u7684\u9b42\u7075\uff0c\u7ed3\u754c\u5c31\u4f1a\u88ab\u6253\u7834\u3002";  // 强大的魂灵被困在古墓中，是因为墓室被下了结界的缘故。不过结界能控制的魂灵数量是有限的，如果在墓室内删除照片释放出足够的魂灵，结界就会被打破。
                }  
                messageTimer.restart();
                break;
            case 2:
                state = 3;
                canvas.startLoop();
                canvas.show();
                AppState.setValue("attack", 120);
                Bonus.points[0] = AppState.getValue("attack");
                break;
            case 3:
                state = 5;
                canvas.startLoop();
                canvas.show();
                AppState.setValue("save3", 1);
                break;
            case 4:
                returnState = 3;
                canvas.startLoop();
                canvas.show();
                AppState.setValue("mapid", 1);
                break;
            case 5:
                spiritEnergy = 100;
                state = 3;
                canvas.startLoop();
                canvas.show();
                break;
            default:
                break;
                
        }
        System.out.println( "[由demo激活分享]" );
    }
    
    
    /**
     * Receives a failed send with the same codes. Purchases fall back to state 3, a failed save
     * goes back to the menu, and a failed revive (code 5) sets returnState to 4, which
     * onShow turns into the game-over wait.
     */
    public final void onSendFailed( Object data )
    {
        switch( ((Integer) data).intValue() )
        { 
            // Code 3 reopens the menu, and code 4 goes straight to the load screen after restoring
            // the canvas.
            case 3:
                state = 5;
                canvas.startLoop();
                canvas.show();
                break;
            case 4:
                canvas.startLoop();
                canvas.show();
                switchToLoadScreen();
                break;
            case 5:
                returnState = 4;
                canvas.startLoop();
                canvas.show();
                break;
            case 1:
            case 2:
            case 0:

                state = 3;
                canvas.startLoop();
                canvas.show();
                break;

            default:
                break;
            
        }
        System.out.println( "发送失败" );  // 发送失败
    }
    
    
    /**
     * Up and down move between photoText pages within 1 to pageCount; the secondary action key
     * returns to the menu.
     */
    private void handleTextKey( int keyCode )
    {
        switch( keyCode )
        {
            case GameScreen2.KEY_UP:
                if( textPage > 1 ) 
                {
                    --textPage;
                }
                break;
                
            case GameScreen2.KEY_DOWN:
                if( textPage < photoText.pageCount ) 
                {
                    ++textPage;
                }
                break;
            default:
                if( GameResources.isActionKey(keyCode, false ) ) 
                {
                    state = 5;
                }
                break;
        }
    }
    
    
    private void handlePhotoMenuKey( int keyCode )
    {
        // Key handling for the state 15 messages. Modes 0 and 2 return to exploration on any key;
        // mode 1 is the delete prompt; mode 3, the empty album, restores the snapshot saved before
        // the album opened.
        if( menuMode != 0 && menuMode != 2 ) 
        {
            if( menuMode == 1 ) 
            {    
                switch( keyCode )
                {
                    case GameScreen2.KEY_LEFT_SOFT:
                        deletePhoto();
                        // After the delete, the index stays only if it is below the new last
                        // position: with three photos left, index 1 stays 1 while index 2 becomes
                        // 0. loadPhotoState then replaces this screen with that photo, or the
                        // empty-album message appears.
                        if( photoIndex < getPhotoCount() - 1 ) 
                        {
                            photoIndex = photoIndex;
                        } else 
                        {
                            photoIndex = 0;
                        }
                        if( getPhotoCount() > 0 ) 
                        {
                            loadPhotoState();

                        }
                        else 
                        {
                            state = 15;
                            menuMode = 3;
                        }
                        return;
      
                    // The right soft key cancels back to the photo view without deleting.
                    case GameScreen2.KEY_RIGHT_SOFT:
                        System.out.println("------------------11");
                        state = 14;
                        break;
                }
                
            }
            else if( menuMode == 3 )
            {
                loadMapState();
            }
        } else 
        {
            state = 3;
        } 
    }
    
    
    private void handlePhotoBrowseKey( int keyCode )
    {
        // Album navigation wraps in both directions: left from the first of five photos shows the
        // fifth. Each move rebuilds the screen from the chosen record. The left soft key asks for
        // deletion; the right soft key leaves by loading the "map" snapshot written when the album
        // opened.
        switch( keyCode )
        {
            case GameScreen2.KEY_LEFT:
                if( photoIndex > 0 ) 
                {
                    --photoIndex;
                } else 
                {
                    photoIndex = getPhotoCount() - 1;
                }
                loadPhotoState();
                break;
            case GameScreen2.KEY_RIGHT:
                if( photoIndex < getPhotoCount() - 1 ) 
                {
                    ++photoIndex;
                } else 
                {
                    photoIndex = 0;
                }
                loadPhotoState();
                break;
            case GameScreen2.KEY_LEFT_SOFT:
                state = 15;
                menuMode = 1;
                break;
            case GameScreen2.KEY_RIGHT_SOFT:

                loadMapState();
                return;
        }
    }
    
    
    private void handleMoveKey( int keyCode )
    {
        // Exploration keys. Left and right call the map's step methods only while no slot is
        // selected; star opens the album; number keys select or fire slots. The primary action key
        // opens the menu only when there are no enemies; the secondary one deselects a slot or
        // opens the shop.
        switch( keyCode )
        {
            case GameScreen2.KEY_LEFT:
                if( selectedIndex == -1 ) 
                {
                    map.stepBackward();
                }
                break;
                
            case GameScreen2.KEY_RIGHT:
                if( selectedIndex == -1 ) 
                {
                    map.stepForward();
                }
                break;
                
            case GameScreen2.KEY_STAR:
                // The current map is saved first so that leaving the album can restore it with
                // loadMapState; the album opens on the newest photo.
                saveMapState();
                if (getPhotoCount() > 0)
                {
                    photoIndex = getPhotoCount() - 1;
                    loadPhotoState();
                    return;
                }
                else
                {
                    state = 15;
                    menuMode = 3;
                    

                }
                break;
                
            default:
                switch( keyCode )
                {
                    case GameScreen2.KEY_1:
                        useSlot(0);
                        break;
                    case GameScreen2.KEY_2:
                        useSlot(1);
                        break;  
                    case GameScreen2.KEY_3:
                        useSlot(2);
                        break;
                    case GameScreen2.KEY_4:
                        useSlot(3);
                        break;
                    default:
                        break;
                }
                if( GameResources.isActionKey(keyCode, true ) ) 
                {
                    if( enemies.size() == 0 ) 
                    {
                        state = 5;
                        return;
                    }
              
                    return;
                }
                if( GameResources.isActionKey(keyCode, false ) ) 
                {
                    if( selectedIndex != -1 ) 
                    {
                        selectedIndex = -1;
                        return;
                    }
                    // With no slot selected, the secondary action key opens the shop in menuMode
                    // 4, the same mode onShow and onHide set, and stops both tunes when sound is
                    // on.
                    state = 17;
                    menuMode = 4;
                    try
                    {
                        if( GameScreen.soundOn ) 
                        {
                            GameResources.midiSecond.stop();
                            GameResources.midiMain.stop();
                        } else 
                        { 
                            return;
                        }
                    } catch( MediaException ex )
                    {

                        ex.printStackTrace();
                    }
                }
                break;
        }
    }
    
    
    private void handleMenuKey( int keyCode )
    {
        // Pause menu: up and down wrap over five entries, so up from 0 gives (0 + 4) % 5 = 4. The
        // entries are sound setting, resume, save, load screen and help pages, in that order.
        switch( keyCode )
        {
            case GameScreen2.KEY_UP:
                menuIndex = (menuIndex + 4) % 5;
                return;
                
            case GameScreen2.KEY_DOWN:
                menuIndex = (menuIndex + 1) % 5;
                return;

                
            default:
                // Only fire or the primary action key selects an entry. The secondary action
                // key leaves to state 3 and resets the cursor.
                if ( keyCode != GameScreen2.KEY_FIRE && !GameResources.isActionKey( keyCode, true ) ) 
                {
                    if( GameResources.isActionKey(keyCode, false ) ) 
                    {
                        state = 3;
                        menuIndex = 0;
                    }
                    return;
                    
                } 
                switch( menuIndex ) 
                {
                    case 0:
                        state = 18;
                        return;
                        
                    case 1:
                        state = 3;
                        return;
                        
                    case 2:
                        // Saving stays locked until AppState records save3. The request goes out
                        // as send code 3, and both the success and the failure path reopen the
                        // menu.
                        if( AppState.getValue("save3") != 1 )
                        {
                            AppState app = AppState.getInstance();
                            
                            app.message = "\u5f00\u542f\u4fdd\u5b58\u529f\u80fd[\u7531demo\u6fc0\u6d3b\u5206\u4eab]";  // 开启保存功能[由demo激活分享]
                            app.send(new Integer(3));

                            return;
                        }
                        state = 7;
                        return;

                    case 3:
                        switchToLoadScreen();
                        return;
                    case 4:
                        try
                        {
                            if( GameScreen.soundOn ) 
                            {
                                GameResources.midiMain.stop();
                                GameResources.midiMain.setMediaTime(0L);
                                GameResources.midiSecond.stop();
                                GameResources.midiSecond.setMediaTime(0L);
                            }
                        } catch( MediaException ex )
                        {
                            ex.printStackTrace();
                        }
                        // The help pages start at page 1, after both tunes have been stopped and
                        // rewound when sound is on.
                        state = 16;
                        textPage = 1;
                        break;
                }
               
        }
    }
    
    
    private void handleMapKey( int keyCode )
    {
        // The map view closes back to exploration on the secondary action key.
        if( GameResources.isActionKey(keyCode, false ) ) 
        {
            state = 3;
        }
    }
    
    
    private void handleSaveKey( int keyCode )
    {
        // Two-stage save prompt: up and down choose slot 0 or 1, and confirm opens the yes/no
        // choice with yes highlighted. Left and right switch between yes and no; confirming writes
        // the slot on yes, and either answer returns to slot choice. The secondary action key at
        // any stage resets both choices and returns to the menu.
        if ( confirmChoice == 0 )
        {
            switch( keyCode )
            {
                case GameScreen2.KEY_UP:
                    slotChoice = 0;
                    break;
                case GameScreen2.KEY_DOWN:
                    slotChoice = 1;
                    break;
                default:
                    if ( keyCode != GameScreen2.KEY_FIRE && !GameResources.isActionKey( keyCode, true ) ) 
                    {   
                        break;
                    }
                    confirmChoice = 1;
                    break;
            }
        } else 
        {
            switch( keyCode )
            {
                case GameScreen2.KEY_LEFT:
                    confirmChoice = 1;
                    break;
                case GameScreen2.KEY_RIGHT:
                    confirmChoice = 2;
                    break;
                default:
                    if ( keyCode != GameScreen2.KEY_FIRE && !GameResources.isActionKey( keyCode, true ) ) 
                    {  
                        break;
                    }
                    if ( confirmChoice == 1 ) 
                    {
                        saveGhostessState();
                    } 
                    confirmChoice = 0;
                    break;
            }
        }
        if( GameResources.isActionKey(keyCode, false ) )
        {
            slotChoice = 0;
            confirmChoice = 0;
            state = 5;
        }
    }
    
    
    private void handleSettingsKey( int keyCode )
    {
        // Left or right toggles GameScreen.soundOn; confirm, key 5 or the left soft key then
        // starts or stops the main tune to match. The secondary action key returns to the menu.
        switch( keyCode )
        {
            case GameScreen2.KEY_FIRE:
            case GameScreen2.KEY_5:
            case GameScreen2.KEY_LEFT_SOFT:
                if( GameScreen.soundOn ) 
                {
                    try
                    {
                        GameResources.midiMain.start();
                    }
                    catch( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                } else 
                {
                    try
                    {
                        GameResources.midiMain.stop();
                    }
                    catch( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
                
                break;
             
            case GameScreen2.KEY_LEFT:
                if( GameScreen.soundOn ) 
                {
                    GameScreen.soundOn = false;
                    
                } else 
                {
                    GameScreen.soundOn = true;  
                    
                }
                break;
                
            case GameScreen2.KEY_RIGHT:
                if( GameScreen.soundOn ) 
                {
                    GameScreen.soundOn = false;
                    
                } else 
                {
                    GameScreen.soundOn = true;  
                    
                }
                break;
            default:
                if( GameResources.isActionKey(keyCode, false ) ) 
                {
                    state = 5;
                }
        }
    }
    
    
    public final void onKeyHeld( int keyCode )
    {
        // Handles a held key. In the final fight it only moves the cursor. Otherwise it acts only
        // in exploration with no message showing.
        try
        {
        if( state == 10 && stepIndex == 23 ) 
        {
            switch( keyCode )
            {
                case GameScreen2.KEY_UP:
                    // The cursor's vertical range is viewTop..viewBottom and its horizontal range
                    // is 0..canvas.width. Each key moves it by cursorStep pixels (5).
                    cursorY = Math.max(cursorY - cursorStep, GameResources.viewTop);
                    break;
                case GameScreen2.KEY_DOWN:
                    cursorY = Math.min(cursorY + cursorStep, GameResources.viewBottom);
                    break;
                case GameScreen2.KEY_LEFT:
                    cursorX = Math.max(cursorX - cursorStep, 0);
                    break;
                case GameScreen2.KEY_RIGHT:
                    cursorX = Math.min(cursorX + cursorStep, canvas.width);
                    break;
            }
            return;
        }
        if( state != 3 || pendingMessage.length() != 0 )
            return;
        
        
        // The else below pairs with this check. While the 300 ms shortTimer runs, held directions
        // move the aiming cursor; the call that finds it expired restarts it and, with no slot
        // selected and map.moveState at 0, handles the up and down keys instead.
        if( shortTimer.remaining() == 0L ) 
        {
            shortTimer.restart();
            if( selectedIndex == -1 ) 
            {
                MapScene.spiritNearby = false;  
            } 
            if( selectedIndex == -1 && map.moveState == 0 ) 
            {
                switch( keyCode )
                {
                    case GameScreen2.KEY_UP:
                    {
                        // Triggers and entries are matched against the cell in front of the
                        // player: direction 1 looks at x - 1, 2 at x + 1, 4 at y - 1 and 8 at y +
                        // 1. Each matching trigger appends its message and restarts messageTimer.
                        Widget enemy = null;
                        Trigger trigger = null;
                        for (int i = 0; i < this.map.triggers.size(); ++i)
                        {
                            trigger = (Trigger) map.triggers.elementAt(i);
                            switch( map.direction )
                            {
                                case 1:
                                    if( map.posX - 1 == trigger.triggerX && map.posY == trigger.triggerY ) 
                                    {
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(trigger.messageFor(map.direction)).toString();
                                        messageTimer.restart();
                                    }
                                    break;
                                case 2:
                                    if( map.posX + 1 == trigger.triggerX && map.posY == trigger.triggerY ) 
                                    {                              
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(trigger.messageFor(map.direction)).toString();
                                        messageTimer.restart();
                                    }
                                    break;
                                case 4:
                                    if( map.posX == trigger.triggerX && map.posY - 1 == trigger.triggerY ) 
                                    {      
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(trigger.messageFor(map.direction)).toString();
                                        messageTimer.restart();
                                    }
                                    break;
                                case 8:
                                    if( map.posX == trigger.triggerX && map.posY + 1 == trigger.triggerY ) 
                                    {
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(trigger.messageFor(map.direction)).toString();
                                        messageTimer.restart();
                                    }
                                    break;
                            }
                        }
                        // After a finished step, each enemy whose depth differs from the
                        // direction, or every enemy once hitCount passes 3, gets the code opposite
                        // the facing; 1 and 2 swap, and so do 4 and 8. hitCount rises once per
                        // enemy, and past 50 all enemies are removed and the fight music stops.
                        if( this.map.isStepDone() ) 
                        {
                            int facing = map.getFacing();
                            for( int i = 0; i < this.enemies.size(); ++i ) 
                            {
                                enemy = (Widget) enemies.elementAt(i);
                                if( this.map.direction != enemy.depth || hitCount > 3 )
                                {
                                    switch( facing )
                                    {
                                        case 1:
                                            enemy.depth = 2;
                                            break;
                                        case 2:
                                            enemy.depth = 1;
                                            break;
                                        case 4:
                                            enemy.depth = 8;
                                            break;
                                        case 8:
                                            enemy.depth = 4;
                                            break;
                                    }
                                }
                                ++hitCount;
                                if( hitCount > 50 ) 
                                {
                                    enemies.removeAllElements();
                                    try
                                    {
                                        if( GameScreen.soundOn ) 
                                        {
                                            GameResources.midiSecond.stop();
                                            GameResources.midiSecond.setMediaTime( 0L );
                                        }
                                    } catch( MediaException ex )
                                    {
                                        
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Entries in the cell ahead are picked up: an index below 4 becomes an
                        // owned item, anything else spirit item index - 4. The message starts with
                        // firstItemLabel and joins further names with a Chinese comma, so two
                        // pickups read label, name, comma, name. Removal without ++i keeps the
                        // scan on the next entry.
                        for (int i = 0; i < map.mapEntries.size();)
                        {
                            MessageIds entry = (MessageIds) map.mapEntries.elementAt(i);
                            System.out.println( new StringBuffer().append("-----map.dir:").append(map.direction).toString());
                            switch( map.direction )
                            {
                                case 1:
                                    if( map.posX - 1 == entry.x && map.posY == entry.y )
                                    {
                                        if( entry.index < 4 ) 
                                        {
                                            if( ownedItems.size() == 0 )
                                            {
                                                // rewardPending makes update() switch to the rules
                                                // screen (state 12) once the pickup message expires.
                                                rewardPending = true;
                                            }
                                            ownedItems.addElement(new Integer(entry.index));
                                        } else 
                                        {
                                            spiritItems.addElement(new Integer(entry.index - 4));
                                        }
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(pendingMessage.length() == 0 ? firstItemLabel : "\u3001").toString();  // 、
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(entry.toString()).toString();
                                        map.mapEntries.removeElementAt(i);
                                        messageTimer.restart();
                                        continue;
                                    }
                                    break;
                                case 2:
                                    if( map.posX + 1 == entry.x && map.posY == entry.y ) 
                                    {
                                        if( entry.index < 4 ) 
                                        {
                                            if( ownedItems.size() == 0 )
                                            {
                                                rewardPending = true;                                                
                                             
                                            }
                                            ownedItems.addElement(new Integer(entry.index));
                                        } else 
                                        {
                                            spiritItems.addElement(new Integer(entry.index - 4));
                                        }
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(pendingMessage.length() == 0 ? firstItemLabel : "\u3001").toString();  // 、
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(entry.toString()).toString();
                                        map.mapEntries.removeElementAt(i);
                                        messageTimer.restart();
                                        continue;
                                    }
                                    break;
                                case 4:
                                    if( map.posX == entry.x && map.posY - 1 == entry.y ) 
                                    {
                                        if( entry.index < 4 ) 
                                        {
                                            if( ownedItems.size() == 0 )
                                            {
                                                rewardPending = true;                                               
                                            } 
                                            ownedItems.addElement(new Integer(entry.index));
                                        } else
                                        {
                                            spiritItems.addElement(new Integer(entry.index - 4));
                                        }
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(pendingMessage.length() == 0 ? firstItemLabel : "\u3001").toString();  // 、
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(entry.toString()).toString();
                                        map.mapEntries.removeElementAt(i);
                                        messageTimer.restart();
                                        continue;
                                    }
                                    break;
                                case 8:
                                    if( map.posX == entry.x && map.posY + 1 == entry.y ) 
                                    {
                                        if( entry.index < 4 ) 
                                        {
                                            if( ownedItems.size() == 0 )
                                            {
                                                rewardPending = true;
                                                
                                            }
                                            ownedItems.addElement(new Integer(entry.index));
                                        } else 
                                        {
                                            spiritItems.addElement(new Integer(entry.index - 4));
                                        }
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(pendingMessage.length() == 0 ? firstItemLabel : "\u3001").toString();  // 、
                                        pendingMessage = new StringBuffer().append(pendingMessage).append(entry.toString()).toString();
                                        map.mapEntries.removeElementAt(i);
                                        messageTimer.restart();
                                        continue;
                                    }
                                    break;
                            }
                            ++i;
                        }
                        break;
                    }
                    case GameScreen2.KEY_DOWN:
                        System.out.println( new StringBuffer().append("000000000:").append(map.canEnter()).toString());
                        // The down key only matters when map.canEnter is true; enemies whose depth
                        // is not already opposite the facing take the facing code as their depth.
                        if ( map.canEnter() ) 
                        {
                            int facing = map.getFacing();
                            for( int i = 0; i < this.enemies.size(); ++i ) 
                            {
                                Widget enemy = (Widget) enemies.elementAt(i);
                                if ( facing == 4 && enemy.depth != 8 || facing == 8 && enemy.depth != 4 || facing == 1 && enemy.depth != 2 || facing == 2 && enemy.depth != 1 ) 
                                {
                                    enemy.depth = facing;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            
        }
        else
        {
            switch( keyCode )
            {
                case GameScreen2.KEY_UP:
                    cursorY = Math.max(cursorY - cursorStep, GameResources.viewTop);
                    break;
                case GameScreen2.KEY_DOWN:
                    cursorY = Math.min(cursorY + cursorStep, GameResources.viewBottom);
                    break;
                case GameScreen2.KEY_LEFT:
                    cursorX = Math.max(cursorX - cursorStep, 0);
                    break;
                case GameScreen2.KEY_RIGHT:
                    cursorX = Math.min(cursorX + cursorStep, canvas.width);
                    break;
            }
        }
        }
        catch( Exception ex )
        {
             ex.printStackTrace();
        }
    }
    
    
    private void useSlot( int selection )
    {
        // Selects or fires a slot. Choosing a different slot selects it and, when none was
        // selected, centres the cursor. Choosing the selected slot again fires its item once
        // spellCooldown has run out; a slot with no owned item does nothing when fired.
        if( selectedIndex == -1 ) 
        {
            cursorX = canvas.centerX;
            cursorY = canvas.centerY;
        }
        if( selection == selectedIndex ) 
        {
            if( spellCooldown.remaining() == 0L && selectedIndex < ownedItems.size() ) 
            {
                int type = 0;
                // Camera, type 3: refused during a fight with message 2, skipped while a photo is
                // being written, and with ten stored photos it shows the storage-full message.
                // Otherwise the shot hits the enemies, then the map snapshot and a new photo
                // record are written.
                if( (type = ((Integer) ownedItems.elementAt(selectedIndex)).intValue()) == 3 )
                {                 
                    if( enemies.size() != 0)
                    {
                        state = 15;
                        menuMode = 2;
                         
                        return;        
                    }
                    if ( !saving )
                    {
                        if ( getPhotoCount() < 10 )
                        {
                            spell = new Bonus(type, cursorX, cursorY);
                            spellCooldown.duration = spell.getLifetime();
                            spellCooldown.restart();
                            
                            for( int i = 0; i < enemies.size(); ++i ) 
                            {
                                Widget widget = (Widget)enemies.elementAt(i);
                                widget.hit(spell.getPoints(), spell.getPosX(), spell.getPosY());     
                            }
                            
                            if( spell != null )
                            {
                                saveMapState();
                                savePhotoState();                      
                            }
                        }
                        else
                        {
                            state = 15;
                            menuMode = 0;
                        }
                         
                    } 
                    
                } else if ( type == 2 ) 
                {
                    // GPS, type 2, opens the map view and clears the selection.
                    state = 6;
                    selectedIndex = -1;
                    
                } 
                 else if( type < 2 ) 
                {
                    // Types 0 and 1 create a spell at the cursor. Its lifetime sets the cooldown,
                    // every enemy is hit with its points and position, and at the spirit spot the
                    // shot also counts against the spirits.
                    spell = new Bonus(type, cursorX, cursorY);
                    spellCooldown.duration = spell.getLifetime();
                    spellCooldown.restart();
                    
                    for( int i = 0; i < enemies.size(); ++i ) 
                    {
                        Widget widget = (Widget)enemies.elementAt(i);
                        widget.hit(spell.getPoints(), spell.getPosX(), spell.getPosY());     
                    }
                    if( MapScene.spiritNearby )
                    {   
                        checkSpiritPhoto( spell.getPosX(), spell.getPosY() );
                        
                    }     
                }
                
                
            }           
        } 
        else
        {
            selectedIndex = selection;
        }
    }
    
    
    
    private void switchToLoadScreen()
    {
        // The shared overlay images are dropped before the load screen is built. Any later use of
        // overlayImages needs another prepare with needInit set.
        GameResources.overlayImages = null;
        // The game's load screen takes over from here.
        canvas.setScene(new GameScreen());
    }
    
    
    private void drawPagedText(Graphics g, Book book)
    {
        // Draws page textPage of the given book with the back label.
        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(16777215);
        GameResources.drawLines(g, book.getPage(textPage), 12, canvas.centerY, Graphics.LEFT | Graphics.VCENTER);
        g.drawString(GameResources.backText, canvas.width - 10, canvas.height - 10, Graphics.BASELINE | Graphics.RIGHT);
    }
    
    
    private void drawStorageMessage( Graphics g, int messageIndex )
    {
        // Splits the message into lines of ten characters: length / 10 + 1 lines, with the last
        // one cut at the string's end. A 13-character message gives characters 0 to 9 and 10 to
        // 12; a 10-character one gives a full line and an empty one.
        int line = 0;
        int lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 3;
        
        for( line = 0; line < (storageMessages[messageIndex].length() / 10) + 1; ++line ) 
        {
            int temp;
            if( (temp = 10 * (line + 1)) > storageMessages[messageIndex].length() ) 
            {
                temp = storageMessages[messageIndex].length();
            }
            g.setColor(16777215);
            g.drawString(storageMessages[messageIndex].substring(line * 10, temp), canvas.centerX, canvas.centerY + lineHeight * line, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    
    private void drawMenuItems( Graphics g, int selectedIndex )
    {
        // Shop rows are white with the highlighted one red, spaced one small-font height plus 3
        // pixels apart.
        int lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 3;
        for( int i= 0; i < menuItems.length; ++i ) 
        {
            if( i == selectedIndex ) 
            {
                g.setColor(255, 0, 0);
            } else 
            {
               g.setColor(255, 255, 255);
            }
            g.drawString(menuItems[i], canvas.centerX, canvas.centerY + lineHeight * i - 30, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    private void checkSpiritPhoto( int x, int y )
    {
        // Counts a shot against each spirit whose box around spiritPositions contains (x, y), at
        // most 3 hits each. The second loop sets spiritsLinked false and returns at the first
        // spirit still below 3, so it ends true only when all three have 3 hits.
        for (int i = 0; i < 3 ; i++)
        {
            if( GameUtil.isInside(spiritPositions[i][0], 23, x, 0) && GameUtil.isInside(spiritPositions[i][1], 60, y, 0 ) && spiritPhotoHits[i] < 3 )
            {
                ++spiritPhotoHits[i];
                System.out.println( new StringBuffer().append("******---record_Ren[i]").append(i).append(":").append(spiritPhotoHits[i]).toString() );
            }
        }
        for( int i = 0; i < 3; i++ )
        {
            if( spiritPhotoHits[i] < 3 )
            {
                map.spiritsLinked = false;
                return;
            }
            map.spiritsLinked = true;
        }
    }
    private void drawSpiritPhotos( Graphics g )
    {
        // Photo view overlay. A photo taken at the spirit spot shows the door2.png image and a
        // fu.png mark for each spirit not yet hit 3 times; any other photo shows spiritCount ghost
        // figures. The two labels name the soft keys.
        if( spiritsVisible ) 
        {
            GameScreen2.drawRegion( g, GameResources.overlayImages[38], 0, 0, 62, 96, 0, canvas.centerX - 30, canvas.centerY, Graphics.LEFT | Graphics.VCENTER );
            
        }
        for( int i = 0; i < spiritCount; ++i ) 
        {
            if( spiritsVisible )
            {
                if( savedSpiritHits[i] < 3 ) 
                {
                    g.drawImage( GameResources.overlayImages[37], spiritPositions[i][0], spiritPositions[i][1], Graphics.TOP | Graphics.LEFT);
                }
                
            } else 
            {
                g.drawImage( GameResources.overlayImages[36], spiritPositions[i][0], spiritPositions[i][1], Graphics.TOP | Graphics.LEFT);
                
            }
            
        }
        g.setColor(255, 0, 0);
        g.drawString("\u5220\u9664", 1, this.canvas.height - 20, Graphics.TOP | Graphics.LEFT);  // 删除
        g.drawString("\u8fd4\u56de", this.canvas.width - 40, this.canvas.height - 20, Graphics.TOP | Graphics.LEFT);  // 返回
    }
    
    
    private int getPhotoCount()
    {
        // Opens the "photo" store, creating it if needed, and returns its record count, or -1
        // after reporting an error.
        try
        {
            RecordStore rs;
            int numRec = 0;
            rs = RecordStore.openRecordStore("photo", true);
            numRec = rs.getNumRecords();

            rs.closeRecordStore();
            return numRec;
            
        }
        catch( Exception ex )
        {
            canvas.reportError( ex, "Photo_GetNum()" );
            return -1;
        }
    }
    
   
    public static void deletePhotoStore()
    {
        // Removes the whole "photo" store when it holds any record; errors are ignored.
        try
        {
            RecordStore rs = RecordStore.openRecordStore( "photo", true );
            if( rs.getNumRecords() > 0 ) 
            {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("photo");
            } else 
            {
                rs.closeRecordStore();
            }
        }
        catch( Exception ex )
        {
        }
    }
    
   
    private void deletePhoto()
    {
        // Deletes the photo at photoIndex by shifting later records down one id and deleting the
        // last id. With four photos and photoIndex 1, record 3 is copied to 2, 4 to 3, and record
        // 4 is deleted.
        try 
        {
            int length = getPhotoCount();
            RecordStore rs = RecordStore.openRecordStore( "photo", true );
            for( int i = photoIndex + 1; i < length; ++i) 
            {
                byte[] tempRecord = rs.getRecord( i + 1);
                rs.setRecord( i, tempRecord, 0, tempRecord.length);
            }
            
            rs.deleteRecord(length);
            // The store is then copied out, deleted and recreated, because record ids are not
            // reused after a delete. Recreating numbers the records 1 to n again, so the next
            // addRecord gets n + 1 and photoIndex + 1 keeps naming the right record.
            if( rs.getNumRecords() >= 0 ) 
            {
                byte[][] record = new byte[ rs.getNumRecords()][];
                for( int i = 0; i < rs.getNumRecords(); ++i ) 
                {
                    record[i] = rs.getRecord( i + 1);
                }
                rs.closeRecordStore();
                try 
                {
                    RecordStore.deleteRecordStore("photo");
                }
                catch( RecordStoreException ex )
                {
                    canvas.reportError( ex, "ResourceFactory-2");
                }
                
                rs = RecordStore.openRecordStore( "photo", true );
                for( int i = 0; i < record.length; ++i ) 
                {
                    rs.addRecord( record[i], 0, record[i].length );
                }               
            }
            rs.closeRecordStore();
            
            // While toggleFlag is set, every delete adds spiritCount to spiritsReleased. Once
            // spiritsReleased goes above 2, paint moves to state 10.
            if( toggleFlag )
            {
                spiritsReleased += spiritCount;
            }
        }
        catch( Exception ex )
        {
          canvas.reportError( ex, "Photo_Delete()" );
        }
    }
    
    
    /**
     * Appends one photo record to the "photo" store. The saving flag stops a second call from
     * starting while one is in progress, and useSlot also checks it before it creates a camera
     * spell.
     */
    private void savePhotoState()
    {
        // saving is set before writing and cleared at the end of the method.
        if (!saving)
        {
            saving = true;
            RecordStore rs;
            ByteArrayOutputStream baos;
            DataOutputStream dos = null;
        
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // The layout is elapsed time, map type, direction, posX, posY, then the entry count
            // with its (index, x, y) triples, then the owned items, the spirit items,
            // flashPending, showPhotos, spiritCount and the hit ints. loadPhotoState reads the fields
            // back in exactly this order.
            dos.writeLong(System.currentTimeMillis() - startTime);
            dos.writeInt(map.mapType);
            dos.writeInt(map.direction);
            dos.writeInt(map.posX);
            dos.writeInt(map.posY); 
            dos.writeInt(map.mapEntries.size());
            
            for (int i = 0; i < map.mapEntries.size(); i++)
            {
                MessageIds entry = (MessageIds) map.mapEntries.elementAt(i);
                dos.writeInt(entry.index);
                dos.writeInt(entry.x);
                dos.writeInt(entry.y);
            }
                    
            dos.writeInt(ownedItems.size());
            for (int i = 0; i < ownedItems.size(); i++)
            {
                 dos.writeInt(((Integer) ownedItems.elementAt(i)).intValue());      
            }
            dos.writeInt(spiritItems.size());
            for (int i = 0; i < spiritItems.size(); i++)
            {
                 dos.writeInt(((Integer) spiritItems.elementAt(i)).intValue());      
            }
            
            dos.writeBoolean(flashPending);
            // At the spirit spot, a photo always records all three spirits and sets showPhotos;
            // elsewhere it records a count from randomInRange(1, 3).
            boolean showPhotos = false;   
            if (MapScene.spiritNearby)
            {
               spiritCount = 3;
               showPhotos = true;
            }
            else 
            {
               spiritCount = GameUtil.randomInRange(1, 3);
               showPhotos = false;
            }
            System.out.println( new StringBuffer().append("---------------------Ren_Num:").append(spiritCount).toString());
        
            dos.writeBoolean(showPhotos);
            dos.writeInt(spiritCount);
            for (int i = 0; i < spiritCount; i++)
            {
                dos.writeInt(spiritPhotoHits[i]);
                
            }
            
            // The record is appended, so photos stay in the order taken and the newest has the
            // highest id.
            byte[] record = baos.toByteArray();
            try
            {
                rs = RecordStore.openRecordStore("photo", true);
                rs.addRecord(record, 0, record.length);
                rs.closeRecordStore();
            }
            catch( RecordStoreException ex )
            {
                canvas.reportError(ex, "ResourceFactory-1");
            }
        }
        catch( Exception ex )
        {
            canvas.reportError( ex, "ResourceFactory1" );
        }
        finally
        {
            try
            {
                dos.close();
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
            }
        }
        saving = false;
    }
    }
    
    
    private void loadPhotoState()
    {
        // Reads record photoIndex + 1 of "photo" in savePhotoState's field order and replaces this
        // screen with a photo-view TombGameScreen built from it. spiritsVisible, spiritCount and
        // savedSpiritHits are static, so the new screen can draw them.
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        Vector mapEntries, owned, spirit;
        int mapType, mapMessageCount, index, entryX, entryY, itemCount,
            itemIndex, direction = 0, posX = 0, posY = 0;
        boolean flashPending;
        long elapsed;
        
        try
        {
            rs = RecordStore.openRecordStore("photo", true);
            bais = new ByteArrayInputStream(rs.getRecord(photoIndex + 1));
            dis = new DataInputStream(bais);
            elapsed = dis.readLong();
            mapType = dis.readInt();
            direction = dis.readInt();
            posX = dis.readInt();
            posY = dis.readInt();
            mapEntries = new Vector();
            mapMessageCount = dis.readInt();
            
            for (int i = 0; i < mapMessageCount; i++)
            {
                index = dis.readInt();
                entryX = dis.readInt();
                entryY = dis.readInt();
                mapEntries.addElement(new MessageIds(index, entryX, entryY));
            }
            owned = new Vector();
            itemCount = dis.readInt();
            
            for (int i = 0; i < itemCount; i++)
            {
                itemIndex = dis.readInt();
                owned.addElement(new Integer(itemIndex));
            }
            spirit = new Vector();
            itemCount = dis.readInt();
            
            for (int i = 0; i < itemCount; i++)
            {
                itemIndex = dis.readInt();
                spirit.addElement(new Integer(itemIndex));
            }
            flashPending = dis.readBoolean();
            spiritsVisible = dis.readBoolean();
            spiritCount = dis.readInt();
            
            for (int i = 0; i < spiritCount; i++)
            {
                savedSpiritHits[i] = dis.readInt();
                System.out.println( new StringBuffer().append("---yyyyyyyyyyyy-----photo_Ren[i]:").append(savedSpiritHits[i]).toString());
            }
            rs.closeRecordStore();
            try
            {
                // The main tune is stopped and rewound before the scene changes.
                GameResources.midiMain.stop();
                GameResources.midiMain.setMediaTime(0L);
            }
            catch( MediaException ex )
            {
                ex.printStackTrace();
            }
            canvas.setScene(new TombGameScreen(mapType, direction, posX, posY, mapEntries, elapsed, owned, spirit, flashPending, 0));
        }
        catch (RecordStoreException ex)
        {
            canvas.reportError(ex, "ResourceFactory1");
        }
        catch (IOException ex)
        {
            canvas.reportError(ex, "ResourceFactory2");
        }
        finally
        {
            try
            {
                if( dis != null )
                {
                    dis.close();
                }
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
            }
        }
    }
    
    
    private void loadMapState()
    {
        // Reads record 1 of "map", written by saveMapState, and replaces this screen with one in
        // exploration at the saved position. The tile bytes after flashPending go into
        // GameScreen.saveBytes, four for map types 0 and 2 and one for type 1, and saveLoaded is
        // set.
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        Vector mapEntries, ownedItems, spiritItemsVec;
        int mapType, mapMessageCount, index, entryX, entryY, itemCount,
            itemValue, direction, posX, posY;
        boolean flashPending;
        long elapsedMs;
        
        try
        {
            rs = RecordStore.openRecordStore("map", true);
            bais = new ByteArrayInputStream(rs.getRecord(1));
            dis = new DataInputStream(bais);
            elapsedMs = dis.readLong();
            mapType = dis.readInt();
            direction = dis.readInt();
            posX = dis.readInt();
            posY = dis.readInt();
            mapEntries = new Vector();
            mapMessageCount = dis.readInt();
            
            for (int i = 0; i < mapMessageCount; i++)
            {
                index = dis.readInt();
                entryX = dis.readInt();
                entryY = dis.readInt();
                
                mapEntries.addElement(new MessageIds(index, entryX, entryY));
            }
            ownedItems = new Vector();
            itemCount = dis.readInt();
            
            for (int i = 0; i < itemCount; i++)
            {
                itemValue = dis.readInt();
                ownedItems.addElement(new Integer(itemValue));
            }
            spiritItemsVec = new Vector();
            itemCount = dis.readInt();
            
            for (int i = 0; i < itemCount; i++)
            {
                itemValue = dis.readInt();
                spiritItemsVec.addElement(new Integer(itemValue));
            }
            flashPending = dis.readBoolean();
            switch (mapType)
            {
                case 0:
                    GameScreen.saveBytes[0] = dis.readByte();
                    GameScreen.saveBytes[1] = dis.readByte();
                    GameScreen.saveBytes[2] = dis.readByte();
                    GameScreen.saveBytes[3] = dis.readByte();
                    break;
                case 1:
                    GameScreen.saveBytes[0] = dis.readByte();
                    break;
                case 2:
                    GameScreen.saveBytes[0] = dis.readByte();
                    GameScreen.saveBytes[1] = dis.readByte();
                    GameScreen.saveBytes[2] = dis.readByte();
                    GameScreen.saveBytes[3] = dis.readByte();
                    break;
                default:
                    break;
            }
            rs.closeRecordStore();
            GameScreen.saveLoaded = true;
            try
            {
                GameResources.midiMain.stop();
                GameResources.midiMain.setMediaTime(0L);
            }
            catch( MediaException ex )
            {
                ex.printStackTrace();
            }
            canvas.setScene(new TombGameScreen(mapType, direction, posX, posY, mapEntries, elapsedMs, ownedItems, spiritItemsVec, flashPending));
        }
        catch (RecordStoreException ex)
        {
            canvas.reportError(ex, "ResourceFactory");
        }
        catch (IOException ex)
        {
            canvas.reportError(ex, "ResourceFactory");
        }
        finally
        {
            try
            {
                // dis stays null if openRecordStore or getRecord throws.
                if( dis != null )
                {
                    dis.close();
                }
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
            }
        }
    }
    
    
    private void saveMapState()
    {
        // Writes the current map as the only record of the "map" store. A store holding any record
        // is deleted and recreated first, so the new record gets id 1, the id loadMapState reads.
        RecordStore rs;
        ByteArrayOutputStream baos;
        DataOutputStream dos = null;
        
        try
        {
            rs = RecordStore.openRecordStore("map", true);
            if( rs.getNumRecords() > 0 ) 
            {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("map");
                rs = RecordStore.openRecordStore("map", true);
            }
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // The header matches savePhotoState up to flashPending. After it come the tile bytes
            // whose count depends on mapType: 4 for type 0, 1 for type 1, and 4 for type 2.
            dos.writeLong(System.currentTimeMillis() - startTime);
            dos.writeInt(map.mapType);
            dos.writeInt(map.direction);
            dos.writeInt(map.posX);
            dos.writeInt(map.posY); 
            
            dos.writeInt(map.mapEntries.size());
            for (int i = 0; i < map.mapEntries.size(); i++)
            {
                MessageIds entry = (MessageIds) map.mapEntries.elementAt(i);
                dos.writeInt(entry.index);
                dos.writeInt(entry.x);
                dos.writeInt(entry.y);
            }
            dos.writeInt(ownedItems.size());
            for (int i = 0; i < ownedItems.size(); i++)
            {
                 dos.writeInt(((Integer) ownedItems.elementAt(i)).intValue());      
            }
            dos.writeInt(spiritItems.size());
            for (int i = 0; i < spiritItems.size(); i++)
            {
                 dos.writeInt(((Integer) spiritItems.elementAt(i)).intValue());      
            }
            dos.writeBoolean(flashPending);
            
            // The bytes come from fixed map cells for each type, in the order loadMapState stores
            // them into saveBytes.
            switch( map.mapType )
            {
                case 0:
                    dos.writeByte(map.tiles[0][4]);
                    dos.writeByte(map.tiles[28][17]);
                    dos.writeByte(map.tiles[13][17]);
                    dos.writeByte(map.tiles[26][31]);
                    break;
                case 1:
                   dos.writeByte(map.tiles[16][0]);
                   break;
     
                case 2:
                   dos.writeByte(map.tiles[22][31]);
                   dos.writeByte(map.tiles[4][2]);
                   dos.writeByte(map.tiles[10][19]);
                   dos.writeByte(map.tiles[1][31]);
                   break;
            }
            
            byte[] record = baos.toByteArray();
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        }
        catch( RecordStoreException ex )
        {
            canvas.reportError( ex, "ResourceFactory" );
        }
        catch( IOException ex )
        {
            canvas.reportError( ex, "ResourceFactory" );
        }
        finally
        {
            try
            {
                if( dos != null )
                {
                    dos.close();
                }
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
            }
        }
        
        
    }
    
    
    /**
     * Writes the save slot chosen by slotChoice (0 or 1) into record slotChoice + 1 of the
     * "ghostess" store. setRecord needs that record to exist already. The current album is then
     * copied into a per-slot store, "photo0" or "photo1".
     */
    private void saveGhostessState()
    {
        // The record uses saveMapState's layout, with toggleFlag and the attack value
        // Bonus.points[0] appended at the end.
        RecordStore rs;
        ByteArrayOutputStream baos;
        DataOutputStream dos = null;
        
        try
        {
            rs = RecordStore.openRecordStore("ghostess", true);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeLong(System.currentTimeMillis() - startTime);
            dos.writeInt(map.mapType);
            dos.writeInt(map.direction);
            dos.writeInt(map.posX);
            dos.writeInt(map.posY); 
            dos.writeInt(map.mapEntries.size());
            for (int i = 0; i < map.mapEntries.size(); i++)
            {
                MessageIds entry = (MessageIds) map.mapEntries.elementAt(i);
                dos.writeInt(entry.index);
                dos.writeInt(entry.x);
                dos.writeInt(entry.y);
            }
            dos.writeInt(ownedItems.size());
            for (int i = 0; i < ownedItems.size(); i++)
            {
                 dos.writeInt(((Integer) ownedItems.elementAt(i)).intValue());      
            }
            dos.writeInt(spiritItems.size());
            for (int i = 0; i < spiritItems.size(); i++)
            {
                 dos.writeInt(((Integer) spiritItems.elementAt(i)).intValue());      
            }
            dos.writeBoolean(flashPending);
            
            switch( map.mapType )
            {
                case 0:
                    dos.writeByte(map.tiles[0][4]);
                    dos.writeByte(map.tiles[28][17]);
                    dos.writeByte(map.tiles[13][17]);
                    dos.writeByte(map.tiles[26][31]);
                    break;
                case 1:
                   dos.writeByte(map.tiles[16][0]);
                   break;
     
                case 2:
                   dos.writeByte(map.tiles[22][31]);
                   dos.writeByte(map.tiles[4][2]);
                   dos.writeByte(map.tiles[10][19]);
                   dos.writeByte(map.tiles[1][31]);
                   break;
            }

            dos.writeBoolean(toggleFlag);
            
            dos.writeInt(Bonus.points[0]);
            byte[] record = baos.toByteArray();
            rs.setRecord(slotChoice + 1, record, 0, record.length);
            rs.closeRecordStore();
            // loadRecords runs after the slot is written. Then the slot's photo store is emptied:
            // opening it with create first ensures it exists before deleteRecordStore.
            GameResources.loadRecords();
            rs = RecordStore.openRecordStore( new StringBuffer("photo").append(slotChoice).toString(), true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore( new StringBuffer().append("photo").append(slotChoice).toString() );
            
            // Every record of "photo" is copied in order into the slot's store, so the slot keeps
            // the album as it was at save time.
            rs = RecordStore.openRecordStore("photo", true);
            if( rs.getNumRecords() >= 0 )
            {
                byte[][] record2 = new byte[rs.getNumRecords()][];
                for( int i = 0; i < rs.getNumRecords(); i++ )
                {             
                    record2[i] = rs.getRecord( i + 1 );
                }
                rs.closeRecordStore();
                rs = RecordStore.openRecordStore( new StringBuffer("photo").append(slotChoice).toString(), true );
                for (int i = 0; i < record2.length; i++) 
                {
                    rs.addRecord( record2[i], 0, record2[i].length );
                }
            } 
            rs.closeRecordStore();
        }
        catch( RecordStoreException ex )
        {
            canvas.reportError( ex, "ResourceFactory" );
        }
        catch( IOException ex )
        {
            canvas.reportError( ex, "ResourceFactory" );
        }
        finally
        {
            try
            {
                if( dos != null )
                {
                    dos.close();
                }
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
            }
        }
    }
    
    
    /**
     * Keeps the current map's entries when leaving map 1 or map 2, then reloads this same screen
     * with the new map's position and direction.
     */
    public final void setMap( int mapId, int posX, int posY, int direction )
    {
        
        if( this.mapId == 1 ) 
        {
            savedMapA = map.mapEntries;
        } else if( this.mapId == 2 ) 
        {
            savedMapB = map.mapEntries;
        } 
        // The map id changes only after the old map's entries are kept, so they are filed under
        // the map being left. Enemies and the fight music are dropped before this screen is set
        // again, and prepare then builds the new map from these fields.
        this.mapId = mapId;
        this.posX = posX;
        this.posY = posY;
        this.direction = direction;
        enemies.removeAllElements();
        try
        {
            if( GameScreen.soundOn ) 
            {
                GameResources.midiSecond.stop();
                GameResources.midiSecond.setMediaTime(0L);
            }
        } catch( MediaException ex )
        {
            ex.printStackTrace();
        }
        canvas.setScene(this);
    }
    
    
    public final void onShow()
    {
        // When the screen comes back, the shop is shown unless the remembered state was the menu
        // (5) or the wait before the load screen (4).
        state = 17;
        menuMode = 4;
        if( returnState == 5 )
        {
            state = 5;
        }
        if( returnState == 4 )
        {
            state = 4;
        }
    }
    
    
    public final void onHide()
    {
        // Remembers the current state for onShow, switches to the shop state and stops both tunes
        // when sound is on.
        returnState = state;
        state = 17;
        menuMode = 4;
        try
        {
            if( GameScreen.soundOn ) 
            {
                GameResources.midiSecond.stop();  
                GameResources.midiMain.stop();
            } else 
            {
                return;
            }
        }
        catch( MediaException ex )
        {
                        ex.printStackTrace();
        }
        
        
    }
   
}
