import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {

	public Image image;
	public Image imgGameback;
	public Image backImage;
	public SpriteRegion[] arrow;
	public byte mode = -2;
	public byte prevMode = mode;
	public byte subMode = 0;
	public byte subMode2 = 0;
	public Random rand;
	public short menuCursor = 0;
	public int transitionTimer = 0;
	public short stateTimer = 0;
	public int resumePoint = 0;
	public String inputText = "";
	public int inputLength = 0;
	public int inputCursor;
	public String alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public StringBuffer strBuffer;
	public SpriteRegion[] numbers;
	public Image backgroundImage;
	public int menuItemCount;
	public byte soundToggle = 0;
	public int soundVolume;
	public int menuTop;
	public boolean menuVisible = true;
	public int menuLine;
	public int listLine;
	public boolean startedNewGame;
	public boolean continuedGame;
	public boolean gamePaused = false;
	public byte dirX;
	public byte dirY;
	public byte moveDir;
	public int[][] forms;
	public int selectedIndex = -1;
	public int score = 0;
	public byte graphicsMode = 0;
	public byte[] indexData;
	public byte[] rating;
	public byte lastMove;
	public byte brightness = 50;
	public byte badgeFlags = 0;
	public SpriteRegion[] actors;
	public boolean loadStoredStrings;
	public int animationState;
	public boolean menuActive;
	public boolean menuCreated;
	public int hintId = -1;
	public int nextHintId = -1;
	public byte attack;
	public short bossHealth;
	public int spriteX;
	public int spriteY;
	public int exitX;
	public int exitY;
	public int[][] spawnPoints;
	public int[][] pathPoints;
	public int combo;
	public boolean gdDamaging;
	public boolean gdDying;
	public int heroX;
	public int heroY;
	public int highlightedObject;
	public long hintShownAt;
	public long hintElapsed;
	public int lockedTarget = -1;
	public int hitCount = 0;
	public byte swingDir = 0;
	public boolean isHit;
	public static int viewLeft;
	public static int viewTop;
	public static int viewRight;
	public static int viewBottom;
	public static int viewWidth;
	public static int viewHeight;
	public int[] hitHistory;
	public int hitTimer;
	public int hitDelay;
	public short hitPower;
	public boolean[] unlockedLevels;
	public short[] levelScores;
	public String message;
	public boolean medkitHintShown;
	public boolean energyHintShown;
	public static int soundOffset = 0;
	public String supportUrl = "";
	public String supportLabel;
	public String supportUrlKey = "";
	public int lastFrameTime = 0;
	public boolean screenDirty = false;
	public int redrawCount = 0;
	public boolean fadeOut = false;
	public short fadeTarget = -1;
	public int cameraX;
	public int cameraY;
	public int[] cameraBounds = new int[4];
	public byte lives = 4;
	public byte lastKey = -1;
	public byte keyRepeat = 0;
	public short scrollX = 0;
	public short scrollY = 0;
	public int[] tileMap;
	public short tileCount = 0;
	public short[] tileFlags;
	public byte layerCount = 0;
	public int[] collisionData = new int[350];
	public SpriteRegion[] playerFrames;
	public SpriteRegion[] enemyFrames;
	public SpriteRegion[] effectFrames;
	public SpriteRegion[] itemFrames;
	// player position, 8.8 fixed point
	public int playerX = 0;
	public int playerY = 0;
	public int playerFrame = 0;
	public byte playerAnim = 0;
	public short energy = 0;
	public short targetId = -1;
	public short energyLimit = 155;
	public byte hurtTimer = 0;
	public boolean invulnerable = false;
	public byte pickupType = -1;
	public boolean[] keyItems = new boolean[10];
	public boolean[] visitedAreas = new boolean[10];
	public byte meleeWeapon = -1;
	public byte rangedWeapon = -1;
	public boolean firing = false;
	public int fireTimer = 0;
	public int reloadTimer = 0;
	public int recoilX = 0;
	public int recoilY = 0;
	public boolean canFire = true;
	public short health = 0;
	public byte previousWeapon = 0;
	public byte weaponFrame = 0;
	public boolean weaponSwitching = false;
	public byte[] slotOrder = new byte[16];
	public short kills = 0;
	public short shotsFired = 0;
	public byte clipSize = 0;
	public short maxHealth = 100;
	public short maxArmor = 100;
	public byte armorLevel = 0;
	public short lastDamageSource = -1;
	public byte damageFlash = 0;
	public boolean dead = false;
	public byte deathTimer = 0;
	public boolean crouching = false;
	public boolean running = false;
	public byte stepCounter = 0;
	public byte stepSound = 0;
	public boolean inCutscene = false;
	public byte cutsceneStep = 0;
	public byte cutsceneTimer = 0;
	public boolean dialogOpen = false;
	public boolean dialogWaiting = false;
	public boolean dialogDone = false;
	private boolean triggerArmed = false;
	public int dialogId = -1;
	public int dialogLine = 0;
	public int dialogChar = 0;
	public boolean mapOpen = false;
	public boolean mapLoaded = false;
	public short mapZoom = 0;
	public byte mapLayer = 0;
	public short activeObject = -1;
	public int objectTimer = 0;
	public short enemyCount = 0;
	public short enemiesKilled = 0;
	public short itemCount = 0;
	public byte secretCount = 0;
	public short timeBonus = 0;
	public short accuracyBonus = 0;
	public short screenHoldFrames = 0;
	public boolean firstFrame = true;
	public byte keyHoldTime = 0;
	public byte keyRepeatDelay = 0;
	public short messageTimer = 0;
	public short messageX = 0;
	public short messageY = 0;
	public short messageWidth = 0;
	public byte messageLines = 0;
	public byte messageStyle = 0;
	public short[] statValues = new short[18];
	public byte statIndex = 0;
	public byte statPage = 0;
	public short[][] enemyTable = new short[24][7];
	public short enemyIndex = 0;
	public short itemIndex = 0;
	public byte doorState = 0;
	public byte doorTimer = 0;
	public int switchId = -1;
	public int tutorialStep = -1;
	public short actionTimer = -1;
	public byte actionPending = 0;
	public byte actionType = 0;
	public boolean autoReload = true;
	public byte continues = 3;
	public short bossId = -1;
	public int[] bossData = new int[75];
	public byte bossPhase = 0;
	public boolean levelComplete = false;
	public int loadedLevel = 0;
	public short cameraTargetX = -1;
	public short cameraTargetY = -1;
	public byte shakeTimer = 0;
	public boolean playerControl = true;
	public short detonationTimer = 0;
	public byte explosionFrame = 0;
	public byte explosionCount = 0;
	public int explosionX = 0;
	public int explosionY = 0;
	public boolean hudVisible = true;
	private boolean hudDirty = false;
	private boolean scoreDirty = false;
	private boolean ammoDirty = false;
	public short[] objectTypes;
	public byte objectTypeCount;
	public short[][] doorLinks;
	public byte doorCount = 0;
	public short linkedDoor = -1;
	public short[] triggerIds = new short[10];
	public byte triggerCount = 0;
	public short activeTrigger = -1;
	public boolean triggerFired;
	public boolean triggerDone = false;
	public short triggerTimer = 0;
	private short lastTrigger = -1;
	private byte triggerRepeat = 0;
	public int zoomX = 1;
	public int zoomY = 1;
	public short focusObject = -1;
	public byte focusTimer = 0;
	public int focusDistance = 0;
	public int[][] waypoints = null;
	public int waypointIndex = 0;
	public int timeLimit = 60;
	public int timeLeft;
	public int timeStart;
	public Graphics graphics;
	public boolean offscreenReady = false;
	public int lastPaintTime = -100;
	public byte painterState;
	public byte painterStep;
	public int textX;
	public int textY;
	public int controllerState;
	public short[] enemyX;
	public short[] enemyY;
	public short[] enemyState;
	public short[] enemyHealth;
	public byte enemyAlertLevel = 0;
	public byte enemyAlertTimer = 0;
	public byte alarmState = 0;
	public byte alarmTimer = 0;
	public short alarmCount = 0;
	public int radarX = 0;
	public int radarY = 0;
	public int radarRange = 0;
	public int radarSweep = 0;
	public int radarTimer = 0;
	public int radarBlips = 0;
	public byte blipCount = 0;
	public byte blipIndex = 0;
	public int[][] blipPositions;
	public byte projectileCount;
	public int[] projectileX;
	public byte[] projectileType;
	public byte[] projectileOwner;
	public int projectileSpeed;
	public boolean shockwave = false;
	public int shockwaveX = 0;
	public int shockwaveY = 0;
	public int shockwaveRadius = 0;
	public int shockwaveTimer = 0;
	public short particleCount = 0;
	public short particleX = 0;
	public short particleY = 0;
	public short particleLife = 0;
	public short particleColor = 0;
	public int lightX;
	public int lightY;
	public byte lightRadius;
	public static byte maxParticles = 9;
	public int effectTimer = 0;
	public String effectLabel = null;
	public int[] effectValues;
	public int[][] effectTable;
	public int effectX = 0;
	public int effectY = 0;
	public int effectIndex = 0;
	public int effectWidth = 0;
	public int effectHeight = 0;
	public int effectFrame = 0;
	public int effectDelay = 0;
	public int effectLoops = 0;
	public int effectColor = 0;
	public int effectAlpha = 0;
	public short effectTarget = 0;
	public short effectSource = 0;
	public int[][] effectSlots = new int[30][4];
	public byte effectSlotCount = 0;
	public boolean soundEnabledFirst = false;
	public int[] soundQueue;
	public int soundQueueSize;
	public byte soundChannel = 0;
	public byte currentSound = -1;
	public byte soundPriority = 0;
	public short softKeyLeft = 0;
	public short softKeyRight = 0;
	public short softKeyCenter = 0;
	public short softKeyFlags = 0;
	public short softKeyTimer = 0;
	public short softKeyLabel = -1;
	public short softKeyAltLabel = -1;
	public byte menuColumns = 5;
	public byte menuRows = 10;
	public byte[] menuFlags = null;
	public boolean menuWrap = true;
	public short menuScroll = 0;
	public byte menuStyle = 0;
	public boolean languageChosen = false;
	public int languageIndex = 0;
	public String[][] languageNames = {{"ENGLISH", "FRENCH", "ITALIAN", "GERMAN", "SPANISH"},
			{"ANGLAIS", "FRAN\u00c7AIS", "ITALIEN", "ALLEMAND", "ESPAGNOL"},
			{"INGLESE", "FRANCESE", "ITALIANO", "TEDESCO", "SPAGNOLO"},
			{"ENGLISCH", "FRANZ\u00d6SISCH", "ITALIENISCH", "DEUTSCH", "SPANISCH"},
			{"INGL\u00c9S", "FRANC\u00c9S", "ITALIANO", "ALEM\u00c1N", "ESPA\u00d1OL"}};
	public int languageCursor = 0;
	public String[] selectLabels = {"Select", "S\u00e9lection", "Scegli", "Ausw\u00e4hlen", "Seleccionar"};
	public int selectLabelWidth = 0;
	public String[] backLabels = {"Back", "Retour", "Indietro", "Zur\u00fcck", "Atr\u00e1s"};
	public int backLabelWidth = 0;
	public byte softKeyMode = 0;
	private byte[] fontWidths;
	private char[] fontChars;
	public static int[] sineTable;
	public static byte[] fontData;
	public static int loadedFont = -1;
	public static byte[] resourceData;

    // Fields that the other pieces declared (moved here, one declaration a name).
    public byte checkpoint = 0;
    public short coins = 0;
    public short maxHp = 0;
    public int tickCount = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int slotCount;
	public int[][] itemTable;
    public short doorIndex = -1;
    public EnemyAi level;
	public byte difficulty3 = 0;
	public short slot = 0;
	public int animTimer2 = 0;
	public short animTimer3 = 0;
	public int scrollPos = 0;
	public String label = "";
	public int blinkFlags = 0;
	public int cursor2;
	public SpriteRegion[] entities;
	public String[] labels;
	public boolean introPending = true;
	public int actionCount;
	public int lineCount;
	public boolean paused;
	public boolean dirty;
	public int goldAmount = -1;
	public int lineOffset = 0;
	public byte[] extras;
	public int[][] actionTable;
	public int[][] rows;
	public int action;
	public int actionCount2;
	public boolean active;
	public boolean bossActive;
	public int menuDepth;
	public int command;
	public int coinCount;
	public long startTime;
	public boolean hasKey;
	public static int counterA;
	public static int counterB;
    public int counter;
	public int lastTarget;
	public int levelOffset;
	public boolean[] itemFlags;
	public boolean blocked;
	public int moveSteps = 0;
	public boolean hasTarget = false;
	public short blockedIndex = -1;
	public boolean hasTarget2 = false;
	public int centerX;
	public int centerY;
	public int[] bounds = new int[4];
	public SpriteRegion[][] frames;
	public byte facing = 0;
	public byte state = 0;
	public int animFrame = 0;
	public byte animFrame2 = 0;
	public short interactType = -1;
	public short currentIndex = -1;
	public short touchedIndex = -1;
	public short moveSpeed = 155;
	public boolean dodging = false;
	public byte dodgeSide = -1;
	public boolean[] flags = new boolean[8];
	public boolean[] eventFlags = new boolean[17];
	public short[] skillLevels = new short[16];
	public byte currentAnim = -1;
	public byte activeSkill = -1;
	public byte lastSlot = -1;
	public byte nextAnim = -1;
	public byte attackCount = 0;
	public byte charges = 0;
	public byte prevSlotState = 0;
	public byte prevSelected = 0;
	public boolean pendingDrop = false;
	public short gold = 0;
	public byte ammo = 0;
	public byte chargeStep = 0;
	public short maxEnergy = 100;
	public boolean jumping = false;
	public byte difficulty2 = 0;
	public boolean blockedUp = false;
	public boolean inputLocked = false;
	public boolean charged = false;
	private boolean holdingItem = false;
	public int forcedTarget = -1;
	public boolean carrying = false;
	public boolean isAdjacent = false;
	public short currentTargetId = -1;
	public byte countdown = 0;
	public short driftX = 0;
	public short driftY = 0;
	public short idleTimer = 0;
	public boolean initialized = true;
	public byte idleCount = 0;
	public byte fleeCount = 0;
	public byte entityCount2 = 0;
	public short[][] frames2 = new short[24][7];
	public byte animIndex = 0;
	public short cooldown = -1;
	public byte idleCount2 = 0;
	public byte animTick = 0;
	public byte holdTimer = 0;
	public short blinkTimer = 0;
	public byte lootStep = 0;
	public short[][] entries;
	public short entryCount = 0;
	public short staticEntryLimit = -1;
	public short highlightIndex = -1;
	public byte unlockStep = 0;
	public int stage = 1;
	public boolean canInteract = false;
    public int targetIndex;
	public int maxWalkCost = 0;
	public int blockedValue = 0;
	public byte zoneCount = 0;
	public byte[] companionSlots;
	public short currentMp = 0;
	public short actionsCount = 0;
    public short[] costTable;
    public byte cursorMode = 4;
    public byte lastPose = -1;
    public byte bonusLevel = 0;
    public byte facing2 = 0;
    public short lastTile = -1;
    public boolean hasTarget3 = false;
    public byte targetMode = 0;
    public byte targetIndex2 = 0;
    public boolean wasHit = false;
    public boolean noFire = false;
    public short lastTarget2 = 0;
    public short homeX = 0;
    public short homeY = 0;
    public short curSpeedX = 0;
    public short curSpeedY = 0;
    public short[][] frameInfo = new short[12][3];
    public short limitX = 0;
    public short limitY = 0;
    public byte direction = 0;
    public byte frameIndex = 0;
    public boolean facingRight = true;
    public byte climbState = 3;
    public short lastTargetSlot = -1;
    public short exitIndex = -1;
    public short[] hitXs;
    public short[] hitYs;
    public byte maxPortals = 0;
    public boolean frozen = false;
    public byte modeStep = 0;
    public int cursor;
    public int mapCenterX = 0;
    public int mapCenterY;
    public int choiceIndex;
    public byte errorCode = 0;
    public int panelX;
    public boolean fireHeld;
    public short cash;
    public byte subState = 0;
    public short baseX;
    public int animationMode = 0;
    public short drawQueueSize = 0;
    public short overlayQueueSize = 0;
    public short[] bonusList;
    public int[] drawQueue = new int[105];
    public int[] overlayQueue = new int[350];
    public boolean firstVisit = true;
    public byte badges = 0;
    public byte jumpTimer = 0;
    public byte attackTimer = 0;
    public int popupId = 0;
    public int delayTimer = 0;
    public boolean canSave = true;
    public short lastEvent = -1;
    public byte tileBits;
    public int mapWidth;
    public int mapHeight;
    public TileMap dialog;
    public short[] pathC;
    public short[] pathD;
    public int maxTileId = 0;
    public int mask;
    public short firstItem = 0;
    public byte visibleCount = 10;
    public short dialogId2 = 0;
    public byte dialogTimer = 0;
    public Image splashImage;
    public Image hudImage;
    public Image panelImage;
    public SpriteRegion[] iconSprites;
    public Random random;
    public short frameCounter = 0;
    public short loadStep = 0;
    public SpriteRegion[] extraSprites;
    public Image overlayImage;
    public int menuSelection;
    public boolean firstRun = true;
    public int screenWidth;
    public int screenHeight;
    public boolean targetLocked;
    public boolean keepCheckpoint = false;
    public byte modeFlag;
    public int[][] grid;
    public byte pageIndex = 0;
    public byte loadPhase = 0;
    public SpriteRegion[] panelSprites;
    public SpriteRegion[] effectSprites;
    public boolean eventTriggered;
    public int viewOffsetX;
    public int viewOffsetY;
    public int[][] pathTable;
    public int timer;
    public int totalDistance;
    public long endTime;
    public static int globalCounter;
    public static int trackPosition = 0;
    public short drawDataPos = 0;
    public byte bonusCount = 0;
    public SpriteRegion[] playerSprites;
    public SpriteRegion[] introSprites;
    public SpriteRegion[] introEffectSprites;
    public SpriteRegion[] stageSprites;
    public short selectedItem = -1;
    public short hoverItem = -1;
    public short pendingItem = -1;
    public byte gaugeState = 0;
    public boolean gaugeActive = false;
    public byte pendingAction = -1;
    public boolean[] keysCollected = new boolean[10];
    public byte displayedWeapon = -1;
    public boolean weaponFiring = false;
    public int effectDX = 0;
    public int effectDY = 0;
    public byte grenades = 0;
    public short armor = 0;
    public byte lastHitEnemy = 0;
    public byte lastHitType = 0;
    public boolean damaged = false;
    public byte[] inventorySlots = new byte[16];
    public byte stepCount = 0;
    public short experience = 0;
    public short savedHealth = 100;
    public byte deathCount = 0;
    public byte checkpointDirection = 0;
    public boolean onLadder = false;
    public byte hitFlash = 0;
    public byte fallTimer = 0;
    public boolean dying = false;
    public byte invulnTimer = 0;
    public boolean bossDefeated = false;
    public boolean cutsceneActive = false;
    public int targetEnemy = -1;
    public short carriedObject = -1;
    public short[][] zoneInfo = new short[12][3];
    public short zoneX = 0;
    public short zoneY = 0;
    public byte zoneType = 0;
    public byte zoneIndex = 0;
    public int targetSlot = -1;
    public int targetKind = -1;
    public byte messageState = 0;
    public byte messageIndex = 0;
    public boolean showHud = true;
    public byte hudFade = 3;
    public boolean continueGame = false;
    public boolean redraw = true;
    public byte actionPhase = 0;
    public int actionTarget = 0;
    private short lastSound = -1;
    private byte soundRepeat = 0;
    public boolean cheatEnabled = false;
    public int time = 0;
    public String[] messages;
    public byte[] buffer;
    public int subCounter;
    public boolean enabled = true;
    public int eventCount;
    public boolean suspended;
    public boolean pending = false;
    public int selection;
    public byte lastDir;
    public int[][] markers;
    public int selected = -1;
    public int offset = 0;
    public byte subPhase = 0;
    public byte[] tileStates;
    public byte[] storyFlags;
    public byte numTiles;
    public int elapsed = 0;
    public boolean unitsDirty;
    public int activeUnit;
    public int attempts;
    public boolean transitioning;
    public boolean exiting;
    public int pendingScene;
    public boolean gameOver;
    public static int comboCount;
    public static int markerColumn;
    public static int shardValue;
    public static int comboBonus;
    public static int comboTimer;
    public static int cycleCounter;
    public int[] eventQueue;
    public boolean[] unlocked;
    public boolean hurt;
    public boolean stunned;
    public int originX;
    public int originY;
    public int viewX = 0;
    public int viewY = 0;
    public int viewW = 0;
    public int viewH = 0;
    public byte[] queue = new byte[16];
    public byte queueCount = 0;
    public short cursorSlot = -1;
    public byte scanIdx = 0;
    public int hitX = 0;
    public int hitY = 0;
    public short rangeMinA = 0;
    public short rangeMaxA = 0;
    public short rangeMinB = 0;
    public short rangeMaxB = 0;
    public short pushX = 0;
    public short pushY = 0;
    public byte entityCount = 0;
    public short[] enemyIds = new short[18];
    public int dialogArg = -1;
    public byte animFrame3 = 0;
    public byte spawnFlag = 0;
    public boolean finished = false;
    public boolean autoDialog = true;
    public byte cameraMode = 0;
    private boolean blinkOn = false;
    private boolean invincible = false;
    private boolean frozen2 = false;
    public boolean dirty2;
    private short lastHit = -1;
    public int gridW = 1;
    public int gridH = 1;
    public int exitB = 0;
    public byte[] entityIds;
    public int messageTicks = 0;
    public int messageScroll;
    public boolean messageDone;
    public int[][] slots;
    public byte volume = 50;
    public byte soundMode = 0;
    public int messageOffset = 0;
    public boolean inRestrictedZone;
    public int messageMode;
    public boolean musicEnabled;
    public boolean switchActive;
    public short nearbyKind = -1;
    public short nearbyIndex = -1;
    public short blockingIndex = -1;
    public boolean[] progressFlags = new boolean[8];
    public byte selectedSlot = -1;
    public byte selectedOption = -1;
    public boolean trackingActive = false;
    public byte[] recentIds = new byte[16];
    public byte recentCount = 0;
    public short checkpointIndex = -1;
    public byte checkpointSpawn = 0;
    public boolean finaleTriggered = false;
    public boolean inSafeZone = false;
    private boolean arrivesHidden = false;
    public short trackedId = -1;
    public byte pickupLogCount = 0;
    public byte dropLogCount = 0;
    public byte goldTicker = 0;
    public int[] itemList = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public short[] typeList = new short[18];
    public short[][] areas = new short[12][3];
    public short areaMin = 0;
    public short areaMax = 0;
    public byte areaType = 0;
    public byte areaIndex = 0;
    public byte spawnIndex = 0;
    public int messageId = -1;
    public int messageParam = -1;
    public int[] nearbyObjects = new int[75];
    public byte nearbyCount = 0;
    public short selectedEntity = -1;
    public byte promptTimer = 0;
    public int promptKind = 0;
    private boolean gateOpened = false;
    private boolean hiddenHintSeen = false;
    public short[][] objects;
    public short[] staticObjects;
    public byte staticCount;
    public byte objectCursor = 0;
    public short signIndex = -1;
    public short[] doorList = new short[10];
    public short focusedObject = -1;
    public boolean hasRemovedObject = false;
    public short removedObjectIndex = 0;
    private short blockedMessage = -1;
    private byte blockedMessageTimer = 0;
    public int promptText = 1;
    public int promptAction = 1;
    public short promptSource = -1;
    public byte promptStyle = 0;
    public int focusedAction;
    public short specialDoorFlag = 0;
    public byte areaCount = 0;
    public byte[] pickupLog;
    public byte[] dropLog;
    public Image energyIcon;
    public SpriteRegion[] fonts;
    public byte lastRenderMode = mode;
    public int panelY;
    public byte attackMode = 0;
    public int counter2 = 0;
    public int bounceY;
    public byte animTimer;
    public int anchorX;
    public int anchorY;
    public int spawnCount;
    public int frameCount2;
    public int frameCount = 0;
    public static int globalOffset = 0;
    public boolean skipFrame = false;
    public int[] frameBuf;
    public short[][] secondaryEntries;
    public boolean alarmFlag = false;
    public short alarmIndex = 0;
    public int[][] effects = null;
    public byte phase = 0;
    public boolean useAltInput = false;
    public int lastMode = -100;
    public byte tileW;
    public byte tileH;
    public int tileSetId;
    public boolean flagA;
    public byte flagB = 0;
    public byte flagC = 0;
    public byte flagD = 0;
    public short pendingTarget = 0;
    public int itemA = 0;
    public int itemB = 0;
    public int[][] portals;
    public byte dataCount;
    public int[] slotCounts;
    public byte[] slotTypes;
    public byte[] slotFlags;
    public int itemTotal;
    public int portalCount = 0;
    public short baseMp = 0;
    public short bonusMp = 0;
    public byte levelFlag;
    public int clipRight = 0;
    public int clipBottom = 0;
    public int[][] collisionBoxes = new int[30][4];
    public byte boxCount = 0;
    public byte hintColor = 5;
    public int bonusX;
    public int markedEntryIndex;
    public SpriteRegion[] headParts;
    public SpriteRegion[] bodyParts;
    public SpriteRegion[] armParts;
    public short[][] pairedSlots = new short[24][7];
    public short[][] stepTable;
    public int efCount = 0;
    public int entryIndex = 0;          // next free slot in level.entities
    public byte hitXCount = 0;
    public byte hitYCount = 0;
    public byte pathCCount = 0;
    public byte pathDCount = 0;
    public short savedEntryCount = 0;
    public int[][] spawnTable;
    public int rowCount = 0;
    public int fixedX;
    public int fixedY;
    public byte slotId;
    public boolean interactive;
    public byte shakeX = 0;
    public byte dropCount = 0;
    public short activeIndex = -1;
    public int headIndex;
    public static byte lineHeight = 9;
    public int textScrollPos = 0;
    public String currentText = null;
    public int[] freeList;
    public int allocHead = 0;
    public int allocTail = 0;
	public byte menuRow;
	public byte menuColumn;
	public int finalPhase;
	public int phaseTimer;
	public boolean finalStarted;
	public int finalCountdown;
	public long hitTimestamp;
	public int pendingAnimation = -1;
	public int frameTick = 0;
	public short targetObject = -1;
	public boolean shotFinished = false;
	public byte cameraStepY = 4;
	public byte beamActive = 0;
	public byte rayActive = 0;
	public byte activeEntityCount = 0;
	public int[] objectIndices = new int[75];
	private short heldObject = -1;
	private byte heldTimer = 0;
	public short heldState = 0;
	public byte[] activeEntities;
	public int effectSlot = 0;
	public int hitObject = 0;
    public short menuIndex = 0;
    public int offsetX;
    public int offsetY;
    public int delay;
    public long lastTime;
    public byte eventType = 0;
    public boolean messageShown;
    public short[] levelData;
    public SpriteRegion[] spriteSheet;
    public int camX = 0;
    public int camY = 0;
    public short clipLeft = 0;
    public short clipTop = 0;
    public short hintX = 0;
    public SoundPlayer soundPlayer;
    public int textTopLine = 0;
    public int textTimer;
    public int textLineCount;
    public byte readMessageCount;
    public byte markedCount;
    public int choice = -1;
    public SpriteRegion[] arrowSprites;
    public int textLine = 0;
    public boolean questComplete;
    public int noticeId = -1;
    public byte noticeTimer;
    public int[][] targetAreas;
    public int visibleLines;
    public int savedArea;
    public int lastEventId = -1;
    public byte storyStage = 0;
    public boolean hasMap;
    public static int statPrimary;
    public static int statSecondary;
    public static int statTertiary;
    public static int extraPrimary;
    public static int extraSecondary;
    public static int extraTertiary;
    public boolean[] switchFlags;
    public boolean inBossFight = true;
    public boolean forcedRetreat = false;
    public boolean textPaused = false;
    public boolean menuLocked = false;
    public short linkedIndex = -1;
    private boolean chapterTwoFlag = false;
    private boolean chapterTwoExtraFlag = false;
    private boolean chapterOneFlag = false;
    public int[] savedEntities;
    public static int screenMode;
    public byte rankLevel = 0;
    public byte skillLevel = 0;
    public short currentObjectIndex = -1;
    public boolean chapterStarted = false;
    public byte startMode = 0;
    public boolean skipHidden = false;
    public short hintText = -1;
    public short headerTextId = 0;
    public byte[] indexMap = null;
    public int rowOffset = 0;
    public Image menuIcons;
    public int counter1;
    public int scrollTarget;
    public boolean waitForKeyRelease;
    public short itemCost;
    public int pausedTimer;
    public short levelIndex = -1;
    public short[][] unlockableItems;
    public byte fadeTicks = 0;
    public byte lastKeyType = -1;
    public byte flip = 0;
    public short rightKey = 0;
    public short firstKey = 0;
    public boolean autoScroll = true;
    public String[] selectTexts = {"Select", "S\u00e9lection", "Scegli", "Ausw\u00e4hlen", "Seleccionar"};
    public String[] backTexts = {"Back", "Retour", "Indietro", "Zur\u00fcck", "Atr\u00e1s"};
  public byte soundOff = 0;
  public short menuItem = 0;
  public short introCounter = 0;
  public int scroll = 0;
  public String statusText = "";
  public StringBuffer nameBuffer;
  public int currentSlot;
  public byte errorTimer = 0;
  public boolean loading = true;
  public int pauseCounter;
  public boolean ended;
  public boolean resumeGame = false;
  public byte returnState;
  public byte[] layerData;
  public byte[] tileData;
  public byte difficulty;
  public int bonus = 0;
  public int delayCounter;
  public int bonusTimer;
  public long pauseTime;
  public byte progress = 0;
  public static int streak;
  public static int markX;
  public static int markY;
  public short[] records;
  public String playerName;
  public boolean soundReady;
  public String homeLink = "";
  public String updateLink;
  public short[] values;
  public byte pendingSkill = -1;
  public byte attackLevel = 0;
  public byte defenseLevel = 0;
  public byte pendingLevel = 0;
  public byte speedLevel = 0;
  public short startLevel = -1;
  public boolean gameStarted = false;
  public int startX = 0;
  public int startY = 0;
  public boolean soundAsked = false;
  public byte letterIndex = 0;
  public boolean needsRepaint = true;
  public boolean challengeMode = false;
  public byte fromPause = 0;
  private byte[] stringData;
  private char[] stringOffsets;
  public static int[] blockSizes;
  public static byte[] blockBytes;
  public static int loadedBank = -1;
  public static byte[] blockChecks;

	public GameScreen(MIDlet midletParent) {
		super(midletParent);
	}

	public final void onEvent(int i) {

		switch (i) {

			case 0: 

				frameDelay = 20;

				try {
					// Support URL lookup: the URL_SUPPORT property names another property, which
					// holds the actual URL. Any failure here is ignored, so the URL simply stays
					// unset.
					if (midlet.getAppProperty("URL_SUPPORT") != null) {
						supportUrlKey = midlet.getAppProperty("URL_SUPPORT");
					}
					if (midlet.getAppProperty(supportUrlKey) != null) supportUrl = midlet.getAppProperty(supportUrlKey);
					// This is a reference comparison, so it is true only once supportUrl has been
					// replaced with the string taken from the property.
					if (supportUrl != "") skipHidden = true;
				} catch (Exception exception) {
				}
				initSound();
				image = ResourceLoader.loadImage(1035);
				stateTimer = 0;
				labels = new String[]{
						" ", " ", " "
				};
				keyCodes = new byte[]{
						1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17,
						10, 3, 16, 19
				};

				byte altKeyCodes[] = {
						1, 6, 2, 5, 
						18, 24, 20, 22, 21, 23, 25, 17,
						10, 3, 16, 19
				};
				
				setFlags(23552);
				soundOffset = 0;
				setTimer(110);
				message = new String(" ");
				saveGameData((byte) 0);
				System.out.println(new StringBuffer("sndEnableFirst ").append(soundEnabledFirst).toString());

				// soundEnabledFirst starts in mode -1, and every other case starts in mode -2.
				if (!soundEnabledFirst) mode = -2;

				 else mode = -1;
				if (!languageChosen) mode = -3;
				 else loadStringBank(2048 + globalOffset);

				arrow = ResourceLoader.loadSprites(1029);
				backgroundImage = ResourceLoader.loadImage(1036);
				break;

			case 1: 

				// While playing, event 1 moves the game to mode 51 if the player has control.
				if (mode == 50) if (playerControl) mode = 51;

				break;

			case 2: 
			case 5: 
			default:
				break;

			case 3: 
				
				// If no stored string bank loads, the defaults are copied in and the migration
				// runs. The migration also runs when stored strings are not wanted.
				saveGameData((byte) 1);
				break;
		}
		super.onEvent(i);
	}

	public final void update() {

		lastFrameTime = super.frameTime;
		tickCount++;
		pollKeys();

		if (mode == 50) {
			if (playerControl && isKeyDown((byte) 29)) {
				keyHoldTime = 0;
				keyRepeatDelay = 0;
				stopSound();
				mode = 51;
			}
			updateState4();
			updateTarget();
			// The pre-decrement means the timer fires on the very update it reaches zero, and it
			// only counts down while an object is active and the player is in state 13 or 14.
			if (detonationTimer > 0 && activeObject > -1 && (state == 13 || state == 14) && --detonationTimer == 0) {
				state = 0;
				// The marked area is a 50 by 50 square centred on the object's position.
				splashDamage(-2, objects[activeObject][0] - 25, objects[activeObject][1] - 25, 50, 50, 22);
				setSlotPosition(18, objects[activeObject][0] << 8, objects[activeObject][1] << 8, 8 + effectIndex);
				// Each detonation uses the next effect sprite slot, starting from 8, and
				// effectIndex advances with every one.
				setAnimation(8 + effectIndex++, 9217, 0);
				// Field 2 of the object is set to 1, which marks it so the detonation does not
				// repeat.
				objects[activeObject][2] = 1;
				triggerArmed = false;
				selectEntry();
				resetLayout();
			}
			updateEnemies();
			updateProjectiles();
			updateObjects();
			if (playerControl) addDrawEntry(playerX >> 8, playerY >> 8, 0, 0, 0, 0, 1);
			clampCamera();
			selectEntry();

			// out of health with a medkit left: queue its automatic use
			if (actionPending == 0 && health <= 0 && attackCount > 0 && currentAnim < 4) {
				actionTimer = 20;
				actionPending = 1;
				actionType = 1;
			}
			// A queued action runs on the next update, since actionPending is set to 1 and then
			// consumed right away. actionType 0 means reload and anything else means use a medkit.
			if (actionPending == 1) {
				actionPending = 0;
				actionTimer = 0;
				if (actionType == 0) {
					// refill the loaded clip from the stock of the current ammo slot
					int k1 = Updatable2.ammoLimits[activeSkill - 4][0] - ammo;
					// When the stock holds more than a full clip, the clip is simply set full
					// while k1 still holds only the room that was free. For example, capacity 10,
					// loaded 3 and stock 25 gives a clip of 10 and a stock of 18.
					if (skillLevels[activeSkill] > Updatable2.ammoLimits[activeSkill - 4][0]) ammo = (byte) Updatable2.ammoLimits[activeSkill - 4][0];
					 else {
						// When the stock is short, k1 is capped at what is left. For example,
						// capacity 10, loaded 3 and stock 4 gives k1 = 4, a clip of 7 and a stock
						// of 0.
						if (k1 > skillLevels[activeSkill]) k1 = skillLevels[activeSkill];
						ammo = (byte) (k1 + ammo);
					}

					// The stock is reduced by the rounds actually moved into the clip, so the
					// stock never drops below zero on either branch.
					skillLevels[activeSkill] -= k1;
				} else {
					medkitHintShown = false;
					addHealth(150);
					attackCount--;
				}
			}
			if (highlightedObject != -1) {
				// Field 9 counts how many frames the object has been highlighted, and the
				// highlight clears after 50 frames.
				objects[highlightedObject][9]++;
				if (objects[highlightedObject][9] > 50) highlightedObject = -1;
			}
			// a shown hint is replaced by the queued one after ten seconds
			if (stage == 1 && hintShownAt != 0L) {
				// The elapsed time is measured in milliseconds, so 10000 equals ten seconds.
				hintElapsed = System.currentTimeMillis() - hintShownAt;
				if (hintElapsed > 10000L) {
					hintId = nextHintId;
					hintShownAt = 0L;
				}
			}
			// A new hint is picked only when none is showing. Each of the two hints can be shown
			// once, until its flag is cleared again, as happens for the medkit hint on use.
			if (hintId == -1) {
				if (!energyHintShown && energy < 21 && charges > 0) {
					hintId = 94;
					energyHintShown = true;
				} else if (!medkitHintShown && health < 26 && attackCount > 0 && currentAnim <= 2 && !inCutscene && actionPending == 0) {
					hintId = 105;
					medkitHintShown = true;
				}
			}

			// reaching the exit area ends the level
			if (state == 1 || state == 14) {
				if (stage == 2) {
					// On level 2 the exit is a 16 by 80 area, tested against the player's 32 by 32
					// box in pixels, which is why the 8.8 position is shifted right by 8.
					if (rectsOverlap(exitX, exitY, 16, 80, playerX >> 8, playerY >> 8, 32, 32)) {
						stopSound();
						levelComplete = true;
						stage = 3;
						mode = 117;
						// The method returns right away so that nothing more runs for this frame
						// after the level switches to mode 117.
						return;
					}
				} else if (stage == 1 && rectsOverlap(exitX, exitY, 89, 16, playerX >> 8, playerY >> 8, 32, 32)) {
					stopSound();
					levelComplete = true;
					stage = 2;
					mode = 117;
					return;
				}
			}
		} else {
			switch (mode) {
				case 49: 

					// Loading the level, initialising it at tick 20, and handing over to play
					// after tick 40 leaves time for the loading screen to show.
					if (stateTimer == 0) resetLevel();
					if (++stateTimer == 20) initPlayer();
					else if (stateTimer > 40) { mode = 50; stateTimer = 0; }
					break;

				case 62: 
				case 63: 

					transitionTimer += 5;
					// Leaving the screen needs the transition to have run past 70 and, in
					// addition, either the hold frames to be used up or key 27 to be pressed.
					if (transitionTimer > 70 && (screenHoldFrames <= 0 || isKeyDown((byte) 27))) {
						keyHoldTime = 0;
						keyRepeatDelay = 0;

						setCurrentAction(currentAnim);

						// Ammo is swapped only when returning from mode 63 to a different ranged
						// weapon, meaning one with an index above 3.
						if (mode == 63 && previousWeapon > 3 && previousWeapon != currentAnim) gainSkillPoints();

						if (activeSkill > 3) {
							// This is the same clip refill as the one in the playing branch, run
							// when leaving a weapon screen. Only slots above 3 carry ammo, which
							// keeps ammoSlot - 4 non-negative.
							int k1 = Updatable2.ammoLimits[activeSkill - 4][0] - ammo;
							if (skillLevels[activeSkill] > Updatable2.ammoLimits[activeSkill - 4][0]) ammo = (byte) Updatable2.ammoLimits[activeSkill - 4][0];
							 else {
								if (k1 > skillLevels[activeSkill]) k1 = skillLevels[activeSkill];
								ammo = (byte) (k1 + ammo);
							}

							skillLevels[activeSkill] -= k1;
						}

						resetLayout();
						selectEntry();
						mode = 50;
					}
					// The timer is clamped at 70 so it stays at the threshold, while the hold
					// frames count down once per update.
					if (transitionTimer > 70) {
						softKeyLabel = 39;

						transitionTimer = 70;
						screenHoldFrames--;
						updateState();
					} else {
						softKeyLabel = -1;
					}
					break;

				case 73: 
				case 74: 
				case 88: 
				case 89: 
					
					updateState();
					break;

				default:
					break;
			}

			updateState3();

			if (mode == 50) {
				screenDirty = true;
				stopSound();
				if (continuedGame || startedNewGame) {
					resumePoint = checkpoint;
				}
				// Music starts only when play begins straight from the loading mode 49. prevMode
				// is then set to 50 so that this runs only once.
				if (prevMode == 49) playSound(1);

				prevMode = 50;
			}
			if (prevMode != 87 && mode == 87) playSound(1);
		}
	}

	private void selectNextAction(byte fromState, byte toState) {

		boolean found = false;
		byte nextState = 0;

		// This branch covers three cases: no current weapon, the current weapon already at the low
		// end of the range, or at the high end. It shrinks the range by one at the matching end
		// and then takes the first owned weapon in it.
		if (currentAnim == -1 || fromState == currentAnim || currentAnim == toState) {
			if (currentAnim == toState) toState--;
			else if (currentAnim != -1) fromState++;

			for (byte idx = fromState; idx <= toState; idx++) {
				if (!flags[idx]) continue;
				nextState = idx;
				found = true;
				break;
			}
		} else {

			// Otherwise the search starts just after the current weapon and wraps back to
			// fromState if nothing owned lies ahead. When no owned weapon is found, the current
			// weapon stays unchanged.
			boolean foundAhead = false;
			for (int idx = currentAnim + 1; idx <= toState; idx++)
				if (flags[idx]) {
					foundAhead = true;
					found = true;
					nextState = (byte) idx;
					break;
				}

			if (!foundAhead) {
				for (int idx = fromState; idx < currentAnim; idx++)
					if (flags[idx]) {
						nextState = (byte) idx;
						found = true;
						break;
					}

			}
		}

		if (found) setCurrentAction(nextState);
	}

	private void setCurrentAction(byte state) {
		currentAnim = state;
		// Weapons 0 to 2 are melee and use their own index as the slot. Weapons 3 and above update
		// rangedWeapon instead of meleeWeapon.
		if (currentAnim > 2) {
			rangedWeapon = state;
			activeSkill = state;
			// weapons above 3 each own three consecutive ammo slots
			if (activeSkill > 3) activeSkill = (byte) (4 + ((activeSkill - 4) * 3));
		} else {
			activeSkill = state;
			meleeWeapon = state;
		}
	}

	private boolean isActionHeld(int actionIndex) {
		boolean actionHeld = super.isKeyDown(keyCodes[actionIndex]);

		// Key code 21 also accepts key 8 as a second binding for the same action.
		if ((!actionHeld) && keyCodes[actionIndex] == 21) actionHeld = super.isKeyDown((byte) 8);

		return actionHeld;
	}

}
