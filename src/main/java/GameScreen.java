import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {

	public Image image;
	public Image imgGameback;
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
	public short screenObjectCount = 0;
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
	public short enemyIndex = -1;
	public short itemIndex = 0;
	public byte doorState = 0;
	public byte doorTimer = 0;
	public int switchId = -1;
	public int tutorialStep = -1;
	public short actionTimer = -1;
	public boolean actionPending = false;
	public byte healPending = 0;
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
	public int coinCount = -1;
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
	public byte[] companionSlots = new byte[25];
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
    public short[] screenObjectIds = new short[18];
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
	public int[] objectIndices = new int[75];
	private short heldObject = -1;
	private byte heldTimer = 0;
	public short heldState = 0;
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
			if (playerControl) drawObject(playerX >> 8, playerY >> 8, 0, 0, 0, 0, 1);
			clampCamera();
			selectEntry();

			// a reload (animTick 0) or an energy refill from a charge (animTick 1), started by the
			// interact key with cooldown 20, completes when the cooldown runs out
			if (cooldown > 0 && --cooldown == 0) {
				idleCount2 = 0;
				if (animTick == 0) {
					healPending = 1;
					actionType = 0;
				} else {
					charges--;
					addEnergy(70);
				}
			}

			// out of health with a medkit left: queue its automatic use
			if (healPending == 0 && health <= 0 && attackCount > 0 && currentAnim < 4) {
				actionTimer = 20;
				healPending = 1;
				actionType = 1;
			}
			// A queued action runs on the next update, since actionPending is set to 1 and then
			// consumed right away. actionType 0 means reload and anything else means use a medkit.
			if (healPending == 1) {
				healPending = 0;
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
				} else if (!medkitHintShown && health < 26 && attackCount > 0 && currentAnim <= 2 && !inCutscene && healPending == 0) {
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
						continueGame = true;
						stage = 3;
						mode = 117;
						// The method returns right away so that nothing more runs for this frame
						// after the level switches to mode 117.
						return;
					}
				} else if (stage == 1 && rectsOverlap(exitX, exitY, 89, 16, playerX >> 8, playerY >> 8, 32, 32)) {
					stopSound();
					continueGame = true;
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
					// the stage's own resources (music, door and object animations), one step per tick
					loadStep = stateTimer;
					loadModeResources();
					if (++stateTimer == 20) initPlayer();
					else if (stateTimer > 40) { mode = 50; stateTimer = 0; }
					break;

				case 62: 
				case 63: 

					transitionTimer += 5;
					// Leaving the screen needs the transition to have run past 70 and, in
					// addition, either the hold frames to be used up or key 27 to be pressed.
					if (transitionTimer > 70 && (idleTimer <= 0 || isKeyDown((byte) 27))) {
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
						idleTimer--;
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
				// a key still down from the menu or popup that led here does not act in play
				clearEvents();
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

	private void cycleSlots(byte fromState, byte toState) {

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

	private void updateEnemies() {
		entityCount2 = 0;
		for (byte i = 0; i < itemTotal; i++) {
			if (level.entities[i] != null && level.entities[i][4] != 32 && level.entities[i][11] != -1 && level.entities[i][33] == 0
					&& EnemyAi.distance(level.entities[i][2], level.entities[i][3], playerX >> 8, playerY >> 8) <= 452L) {
				companionSlots[entityCount2++] = i;
			}
		}
		// the enemies in range are the list the target lock picks from (rebuilt every frame)
		if (entityIds == null) entityIds = new byte[25];
		System.arraycopy(companionSlots, 0, entityIds, 0, entityCount2);
		entityCount = entityCount2;
		for (byte k = 0; k < entityCount2; k++) {
			level.updateEntity(companionSlots[k]);
		}
		level.updateTarget();
	}

	private boolean isActionHeld(int actionIndex) {
		boolean actionHeld = super.isKeyDown(keyCodes[actionIndex]);

		// Key code 21 also accepts key 8 as a second binding for the same action.
		if ((!actionHeld) && keyCodes[actionIndex] == 21) actionHeld = super.isKeyDown((byte) 8);

		return actionHeld;
	}


	/**
	 * Per-frame input and state-machine step for the player, dispatched on state. Key presses are
	 * handled first (slot cycling, heal, ammo type), then the state switch moves, attacks or
	 * animates, and finally the player's screen bounds are recomputed for scrolling.
	 */
	private void updateState4() {
		if (!initialized) {
			selectEntry();
		}
		int canAct = 1;
		// Input that changes slots is refused while an attack, carry or throw animation is running
		// (states 2, 5, 6, 13, 14), while input is locked, or while the cooldown is positive.
		if (inputLocked || state == 2 || state == 5 || state == 13 || state == 14 || state == 6 || cooldown > 0) {
			canAct = 0;
		}
		if (canAct != 0 && isActionHeld(9)) {
			// cycle through weapon slots 0..2
			clearTarget();
			prevSlotState = currentAnim;
			prevSelected = activeSkill;
			fleeCount = 0;
			// Only the first press of a held key cycles; after more than five repeats with two or
			// more slots owned, mode 62 opens instead. The counter is reset so this does not fire
			// every frame.
			if (idleCount++ == 0) {
				// Coming from a skill slot (above 2), return to the last weapon slot used, or else
				// to the first owned weapon among 0..2.
				if (currentAnim > 2) {
					if (lastSlot == -1) {
						for (byte i = 0; i < 3; i++) {
							if (flags[i]) {
								currentAnim = i;
								activeSkill = i;
								lastSlot = i;
								break;
							}
						}
					} else {
						currentAnim = lastSlot;
						activeSkill = lastSlot;
						// This self-assignment has no effect; currentAnim and activeSkill already
						// take lastSlot.
						lastSlot = lastSlot;
					}
				} else {
					cycleSlots((byte) 0, (byte) 2);
				}
				updateSprite();
			} else if (idleCount > 5) {
				byte owned = 0;
				for (byte i2 = 0; i2 < 3; i2++) {
					if (flags[i2]) {
						owned++;
					}
				}
				if (owned > 1) {
					mode = 62;
					idleTimer = 300;
					idleCount = 0;
				}
			}
			// Leaving a skill slot (above 3) for a different slot cancels every target that slot
			// had set.
			if (prevSlotState > 3 && prevSlotState != currentAnim) {
				gainSkillPoints();
			}
			clearTarget();
		} else if (canAct != 0 && isActionHeld(10)) {
			// cycle through skill slots 3..7
			if (hintId == 105) {
				hintId = -1;
			}
			prevSlotState = currentAnim;
			prevSelected = activeSkill;
			idleCount = 0;
			// When charged, the skill key always forces slot 3, whatever slots are owned.
			if (charged) {
				currentAnim = 3;
				activeSkill = 3;
				nextAnim = 3;
				updateSprite();
			} else if (fleeCount++ == 0) {
				if (currentAnim > -1 && currentAnim < 3) {
					if (nextAnim == -1) {
						for (byte i = 3; i <= 7; i++) {
							if (flags[i]) {
								currentAnim = i;
								activeSkill = i;
								nextAnim = i;
								if (i > 3) {
									// Skill slots above 3 map to activeSkill in groups of three;
									// for example slot 4 maps to 4, slot 5 to 7, and slot 6 to 10.
									// Each group holds the three ammo types of that slot.
									activeSkill = (byte) (4 + (i - 4) * 3);
								}
								break;
							}
						}
					} else {
						currentAnim = nextAnim;
						activeSkill = nextAnim;
						if (nextAnim > 3) {
							activeSkill = (byte) (4 + (nextAnim - 4) * 3);
						}
					}
				} else {
					cycleSlots((byte) 3, (byte) 7);
				}
				updateSprite();
			} else if (fleeCount > 5) {
				byte owned = 0;
				for (byte i3 = 3; i3 <= 7; i3++) {
					if (flags[i3]) {
						owned++;
					}
				}
				if (owned > 1) {
					mode = 63;
					idleTimer = 300;
					fleeCount = 0;
				}
			}
			if (prevSlotState > 3 && prevSlotState != currentAnim) {
				gainSkillPoints();
			} else if (prevSlotState == currentAnim) {
				currentAnim = prevSlotState;
				activeSkill = prevSelected;
			}
			if (activeSkill > 3) {
				// refill the loaded ammo from the skill's stock
				int lom = Updatable2.ammoLimits[activeSkill - 4][0] + 0 - ammo;
				// When the stock exceeds the clip size the clip is set to full, but the stock is
				// still reduced by lom below.
				if (skillLevels[activeSkill] > Updatable2.ammoLimits[activeSkill - 4][0] + 0) {
					ammo = (byte) (Updatable2.ammoLimits[activeSkill - 4][0] + 0);
				} else {
					if (lom > skillLevels[activeSkill]) {
						lom = skillLevels[activeSkill];
					}
					ammo = (byte) (lom + ammo);
				}
				skillLevels[activeSkill] -= lom;
				// Stock plus loaded ammo is kept within the cap limits[k][1].
				if (skillLevels[activeSkill] + ammo > Updatable2.ammoLimits[activeSkill - 4][1]) {
					skillLevels[activeSkill] = (short) (Updatable2.ammoLimits[activeSkill - 4][1] - ammo);
				}
			}
			clearTarget();
		} else if (isKeyPressed(12) && attackCount > 0 && health < maxHealth) {
			if (hintId == 94) {
				hintId = -1;
			}
			attackCount--;
			addHealth(70);
			blocked = false;
			if (isUnlocked(6)) {
				addEnergy(10);
			}
			if (isUnlocked(9)) {
				addHealth(14);
			}
			idleCount = 0;
			fleeCount = 0;
			selectEntry();
		} else {
			// Key 13 rotates between the three ammo types of the current skill group, but only if
			// at least one type has stock.
			if (isKeyPressed(13) && currentAnim > 3) {
				int idx2c = 0;
				// The group for slot s spans skillLevels[4+(s-4)*3] up to but not including that
				// index plus 3.
				int max = 4 + (currentAnim - 4) * 3 + 3;
				for (int i2 = 4 + (currentAnim - 4) * 3; i2 < max; i2++) {
					if (skillLevels[i2] > 0) {
						idx2c = 1;
					}
				}
				if (idx2c != 0) {
					byte before = chargeStep;
					chargeStep++;
					if (chargeStep > 2) {
						chargeStep = 0;
					}
					byte fv = 0;
					// The comparison is true only when the offset is zero, meaning the rotation is
					// back on the current type; the loaded ammo then counts as stock.
					if (activeSkill == activeSkill + (chargeStep - before)) {
						fv = ammo;
					}
					// Types with no stock are skipped, and chargeStep wraps 2 to 0. The loop ends
					// because the check above found stock in at least one type of the group.
					while (skillLevels[activeSkill + (chargeStep - before)] + fv <= 0) {
						chargeStep++;
						if (chargeStep > 2) {
							chargeStep = 0;
						}
						if (activeSkill == activeSkill + (chargeStep - before)) {
							fv = ammo;
						}
					}
					if (before != chargeStep) {
						// Loaded ammo goes back to the old type's stock, capped, before the clip
						// is reloaded from the new type.
						skillLevels[activeSkill] += ammo;
						if (skillLevels[activeSkill] > Updatable2.ammoLimits[activeSkill - 4][1]) {
							skillLevels[activeSkill] = Updatable2.ammoLimits[activeSkill - 4][1];
						}
						activeSkill += chargeStep - before;
						if (skillLevels[activeSkill] > Updatable2.ammoLimits[activeSkill - 4][0] + 0) {
							ammo = (byte) (Updatable2.ammoLimits[activeSkill - 4][0] + 0);
						} else {
							ammo = (byte) skillLevels[activeSkill];
						}
						skillLevels[activeSkill] -= ammo;
					}
				}
				selectEntry();
			}
			idleCount = 0;
			fleeCount = 0;
		}
		if (!initialized) {
			selectEntry();
		}
		boolean pres;
		// When keyCodes[8] is 8 or 21, the other of those two keys also counts as the fire key.
		if (!(pres = isKeyDown(keyCodes[8])) && keyCodes[8] == 8) {
			pres = isKeyDown((byte) 21);
		}
		if (!pres && keyCodes[8] == 21) {
			pres = isKeyDown((byte) 8);
		}
		boolean mybinkey = isKeyPressed(15);
		boolean mybinkey2 = isKeyPressed(14);
		if (dodging) {
			mybinkey = false;
		}
		switch (state) {
		case 0:
		case 13: {
			forcedTarget = -1;
			checkHitboxes();
			flushSprites();
			byte dir = computeDirection();
			if (mybinkey2) {
				// In state 13 the player is holding an entry; pressing the interact key tries to
				// use it. Kind 51 grants a one-time event flag, and kind 46 gives a reward.
				if (state == 13 && objects[currentTargetId][3] == 0) {
					if (objects[currentTargetId][4] == 51) {
						if (!eventFlags[objects[currentTargetId][6]]) {
							currentMp++;
							// eventFlags has 17 entries, so entries[..][6] of kind-51 items must
							// lie in 0..16.
							eventFlags[objects[currentTargetId][6]] = true;
							boostCap((byte) objects[currentTargetId][6]);
							objects[currentTargetId][2] = 1;
							state = 0;
							clearTarget();
							updateSprite();
							holdingItem = false;
						}
						holdTimer = 0;
					} else if (objects[currentTargetId][4] == 46) {
						actionsCount++;
						objects[currentTargetId][8] = 0;
						objects[currentTargetId][2] = 1;
						coinCount = currentTargetId;
						addExtra(objects[coinCount][7]);
						state = 0;
						updateSprite();
						objects[currentTargetId][2] = 1;
						clearTarget();
						clearEvents();
						showReward();
						holdingItem = false;
						holdTimer = 0;
					} else if (tryUseItem(objects[currentTargetId][4], currentTargetId)) {
						holdingItem = false;
						state = 0;
						updateSprite();
						objects[currentTargetId][2] = 1;
						clearTarget();
						clearEvents();
						holdTimer = 0;
					} else {
						// The item could not be used, so a popup shows it; the item stays held.
						startPopup(objects[currentTargetId][4]);
					}
				} else if (canAct != 0) {
					short kind = -1;
					if (currentIndex != -1) {
						kind = lastTile;
					}
					// kind stays -1 unless canInteract is set, so the default branch handles enemy
					// looting and reloading.
					switch (kind) {
					case 29:
						slot = -1;
						if (!itemFlags[2]) {
							mode = 112;
							itemFlags[2] = true;
							levelOffset = 2;
							break;
						}
						mode = 74;
						break;
					case 33:
						if (objects[currentIndex][6] == -1) {
							mode = 73;
							slot = -1;
							break;
						}
						if (objects[currentIndex][6] > -1) {
							// Column 6 holds an item offset; -50 marks the container as used, and
							// -111 in column 9 marks a static entry as done.
							tryUseItem((short) (byte) (21 + objects[currentIndex][6]), (short) 0);
							objects[currentIndex][6] = -50;
							if (currentIndex <= staticEntryLimit) {
								objects[currentIndex][9] = -111;
							}
						}
						break;
					case 34:
						// Gold is only collected while below 500; the prior value is kept in
						// goldAmount, presumably so the change can be shown.
						if (objects[currentIndex][6] != -50 && gold < 500) {
							goldAmount = gold;
							addGold(objects[currentIndex][9]);
							objects[currentIndex][9] = 0;
							objects[currentIndex][6] = -50;
						}
						break;
					case 36:
					case 37:
					case 38: {
						// The first press only arms the unlock; the second press tries all three
						// required items. The lock opens (column 6 set to -50) only once all three
						// have been used, which can take several presses.
						if (unlockStep == 0) {
							unlockStep = 1;
							break;
						}
						if (objects[currentIndex][6] != -50) {
							int firstUsed = 0;
							int secondUsed = 0;
							int thirdUsed = 0;
							if (tryUseItem(objects[currentIndex][6], currentIndex)) {
								firstUsed = 1;
								objects[currentIndex][6] = -1;
							}
							if (tryUseItem(objects[currentIndex][7], currentIndex)) {
								secondUsed = 1;
								objects[currentIndex][7] = -1;
							}
							if (tryUseItem(objects[currentIndex][8], currentIndex)) {
								thirdUsed = 1;
								objects[currentIndex][8] = -1;
							}
							if (firstUsed != 0 && secondUsed != 0 && thirdUsed != 0) {
								objects[currentIndex][6] = -50;
								unlockStep = 0;
								highlightIndex = -1;
							}
						}
						break;
					}
					case 52:
						if (currentIndex <= staticEntryLimit && objects[currentIndex][9] != -111) {
							objects[currentIndex][9] = -111;
							action = 0;
							active = true;
							messageId = 229;
							removeHistory(228);
							pushHistory(229);
							highlightIndex = -1;
							command = 2;
						}
						break;
					case 55:
						if (currentIndex <= staticEntryLimit) {
							if (objects[currentIndex][9] != -111 && objects[currentIndex][9] != -112) {
								objects[currentIndex][9] = -111;
								setTarget(4, 0);
								highlightIndex = -1;
								action = 9;
								command = 10;
								active = true;
								break;
							}
							// The second stage requires the linked enemy slot's column 4 to be 0
							// or 32, and requires hasKey. Column 9 then moves from -111 to -112 so
							// this branch runs only once.
							if (objects[currentIndex][9] == -111
									&& (level.entities[level.findIndexById(objects[currentIndex][8])][4] == 0
											|| level.entities[level.findIndexById(objects[currentIndex][8])][4] == 32)
									&& hasKey) {
								objects[currentIndex][9] = -112;
								messageId = 237;
								removeHistory(236);
								highlightIndex = -1;
								active = true;
								setTarget(4, 13);
								command = 9;
								action = 0;
							}
						}
						break;
					default: {
						if (kind != -1 && currentIndex != -1) {
							if (objects[currentIndex][3] == 0) {
								if (objects[currentIndex][4] == 46) {
									if (objects[currentIndex][8] == -1) {
										actionsCount++;
										objects[currentIndex][8] = 0;
										objects[currentIndex][2] = 1;
										coinCount = currentIndex;
										addExtra(objects[coinCount][7]);
										clearTarget();
										showReward();
										selectEntry();
									}
									break;
								}
								if (objects[currentIndex][4] == 51) {
									if (!eventFlags[objects[currentIndex][6]]) {
										currentMp++;
										eventFlags[objects[currentIndex][6]] = true;
										boostCap((byte) objects[currentIndex][6]);
										objects[currentIndex][2] = 1;
										clearTarget();
									}
									break;
								}
								if (tryUseItem(objects[currentIndex][4], currentIndex)) {
									objects[currentIndex][2] = 1;
									clearTarget();
									break;
								}
								startPopup(objects[currentIndex][4]);
							}
							break;
						}
						if (enemyIndex != -1) {
							// loot the enemy's three drop slots
							if (level.entities[enemyIndex][10] == -1 && level.entities[enemyIndex][7] != -1111) {
								lootStep = 0;
								level.entities[enemyIndex][10] = -2;
							} else if (level.entities[enemyIndex][10] == -2) {
								level.entities[enemyIndex][10] = -1;
								if (level.entities[enemyIndex][7] - 1 == 17) {
									if (gold < 500) {
										goldAmount = gold;
										addGold(level.entities[enemyIndex][34]);
										level.entities[enemyIndex][7] = -1;
									} else {
										startPopup(17);
									}
								} else if (tryUseItem((short) (byte) (level.entities[enemyIndex][7] - 1), (short) -1)) {
									level.entities[enemyIndex][7] = -1;
								} else if (level.entities[enemyIndex][7] > 0) {
									startPopup(level.entities[enemyIndex][7] - 1);
								}
								if (level.entities[enemyIndex][8] - 1 == 17) {
									if (gold < 500) {
										goldAmount = gold;
										addGold(level.entities[enemyIndex][34]);
										level.entities[enemyIndex][8] = -1;
									} else {
										startPopup(17);
									}
								} else if (tryUseItem((short) (byte) (level.entities[enemyIndex][8] - 1), (short) -1)) {
									level.entities[enemyIndex][8] = -1;
								} else if (level.entities[enemyIndex][8] > 0) {
									startPopup(level.entities[enemyIndex][8] - 1);
								}
								if (level.entities[enemyIndex][9] - 1 == 17) {
									if (gold < 500) {
										goldAmount = gold;
										addGold(level.entities[enemyIndex][34]);
										level.entities[enemyIndex][9] = -1;
									} else {
										startPopup(17);
									}
								} else if (tryUseItem((short) (byte) (level.entities[enemyIndex][9] - 1), (short) -1)) {
									level.entities[enemyIndex][9] = -1;
								} else if (level.entities[enemyIndex][9] > 0) {
									startPopup(level.entities[enemyIndex][9] - 1);
								}
								if (level.entities[enemyIndex][7] == -1 && level.entities[enemyIndex][9] == -1
										&& level.entities[enemyIndex][8] == -1) {
									level.entities[enemyIndex][10] = -3;
								}
							}
							// An enemy of kind 7 gives the key once. It also wakes the two slots
							// at counterA and counterB; those static indices must already point at
							// valid slots.
							if (level.entities[enemyIndex][0] == 7 && !hasKey) {
								setTarget(4, 4);
								messageId = 235;
								removeHistory(229);
								active = false;
								hasKey = true;
								command = 7;
								if (lastTarget != -1) {
									objects[lastTarget][2] = 0;
								}
								level.entities[counterA][33] = 0;
								level.entities[counterA][4] = 3;
								level.entities[counterB][33] = 0;
								level.entities[counterB][4] = 6;
								counter = 1;
							}
							break;
						}
						// Key pressed while not interacting: start a reload when the skill has
						// stock and the clip is not full, or a recharge for weapon slots when
						// energy is below max and charges remain. Both run through cooldown 20.
						if (currentAnim > 3 && skillLevels[activeSkill] > 0
								&& ammo < Updatable2.ammoLimits[activeSkill - 4][0] + 0) {
							idleCount = 0;
							fleeCount = 0;
							if (idleCount2 == 0 && currentAnim > 3 && skillLevels[activeSkill] > 0
									&& ammo < Updatable2.ammoLimits[activeSkill - 4][0] + 0) {
								cooldown = 20;
								idleCount2 = 1;
								animTick = 0;
							}
							break;
						}
						if (currentAnim >= 0 && currentAnim < 3 && energy < maxEnergy && charges > 0) {
							if (hintId == 105) {
								hintId = -1;
							}
							cooldown = 20;
							idleCount2 = 1;
							animTick = 1;
						}
						break;
					}
					}
				}
				selectEntry();
			} else if (mybinkey && state == 13 && objects[currentTargetId][3] == 0) {
				// put the held item down
				holdingItem = false;
				holdTimer = 0;
				objects[currentTargetId][2] = 0;
				// Positions are fixed-point with 8 fractional bits; >>8 gives pixels in the entry
				// table.
				objects[currentTargetId][0] = (short) (playerX >> 8);
				objects[currentTargetId][1] = (short) (playerY >> 8);
				state = 0;
				highlightIndex = -1;
				updateSprite();
				clearTarget();
				clearEvents();
			} else if (pres) {
				if (currentAnim != 5) {
					selectEntry();
				}
				// Firing is allowed for slot 3 always; for slots 0 and 1 with energy; for slot 2
				// with energy while carrying; when holding an item (throw); or for skill slots
				// with loaded ammo.
				if (currentAnim == 3 || currentAnim > -1 && currentAnim < 2 && energy > 0
						|| energy > 0 && currentAnim == 2 && carrying || state == 13
						|| currentAnim > 3 && activeSkill != -1 && ammo > 0) {
					int side = SpriteData.frameBounds[facing][2];
					int eX2 = playerX >> 8;
					int eY2;
					int baseY = eY2 = playerY >> 8;
					int px = 0;
					switch (side) {
					case 0:
						// A side-facing shot offsets the probe sideways and uses the current
						// slot's corner height; px 2 is passed on to isBlocked.
						eY2 = baseY += SpriteData.frameCorners[side][currentAnim * 2 + 1];
						eX2 -= 10;
						px = 2;
						break;
					case 1:
						eY2 = baseY += SpriteData.frameCorners[side][currentAnim * 2 + 1];
						eX2 += 15;
						px = 2;
						break;
					case 2:
						eY2 += 10;
						break;
					case 3:
						eY2 -= 20;
						break;
					default:
						break;
					}
					blockedIndex = -1;
					if (!isLineBlocked(eX2, eY2, playerX >> 8, baseY, 4, px)) {
						hasTarget = false;
						moveSteps = 0;
						if (state == 13) {
							holdingItem = false;
							holdTimer = 0;
							state = 6;
						} else {
							state = 2;
						}
						actionPending = true;
						// dir is cleared so the movement block below does not also run this frame.
						dir = -1;
						updateSprite();
					}
				}
			}
			if (dir != -1) {
				int px = playerX;
				int py = playerY;
				// moveByStep is applied only to probe the tiles of the turned pose; the position
				// is restored just below, and the real turn is made only if those tiles can be
				// walked on.
				if (dir != facing) {
					moveByStep(dir);
				}
				int nx = getTileId((playerX >> 8) + SpriteData.frameSteps[dir][0],
						(playerY >> 8) + SpriteData.frameSteps[dir][1]);
				int ny = getTileId((playerX >> 8) + SpriteData.frameSteps[dir][2],
						(playerY >> 8) + SpriteData.frameSteps[dir][3]);
				// restore the position after probing the turned frame
				playerX = px;
				playerY = py;
				if (!dodging && dir != facing) {
					// Facings above 3 are diagonal or slope poses and are refused by blocked
					// tiles; any facing is refused by tiles costlier than maxWalkCost.
					if (dir > 3 && (nx == blockedValue || ny == blockedValue) || nx > maxWalkCost || ny > maxWalkCost) {
						if (state != 13) {
							state = 0;
						}
						dir = facing;
					} else {
						moveByStep(dir);
					}
				} else if (!dodging && dir == facing) {
					int ggo = playerX + (SpriteData.frameBounds[facing][0] << 8);
					int ggo2 = playerY + (SpriteData.frameBounds[facing][1] << 8);
					if (state == 13) {
						state = 14;
					} else {
						state = 1;
					}
					int aheadA = getTileId((ggo >> 8) + SpriteData.frameSteps[facing][0],
							(ggo2 >> 8) + SpriteData.frameSteps[facing][1]);
					int aheadB = getTileId((ggo >> 8) + SpriteData.frameSteps[facing][2],
							(ggo2 >> 8) + SpriteData.frameSteps[facing][3]);
					int u7a = -1;
					if (facing > 3 && facing < 12) {
						if (SpriteData.frameBounds[facing][2] != 0 && SpriteData.frameBounds[facing][2] != 1) {
							if (SpriteData.frameBounds[facing][2] == 2 || SpriteData.frameBounds[facing][2] == 3) {
								u7a = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][0],
										(playerY >> 8) + (SpriteData.frameSteps[facing][1] + SpriteData.frameSteps[facing][3]) / 2);
							}
						} else {
							u7a = getTileId((playerX >> 8) + (SpriteData.frameSteps[facing][0] + SpriteData.frameSteps[facing][2]) / 2,
									(playerY >> 8) + SpriteData.frameSteps[facing][1]);
						}
					}
					// For diagonal facings 4..11 an extra midpoint tile (u7a) is tested, so the
					// hero cannot slip between two walkable corners. u7a stays -1 for other
					// facings, which always passes.
					if ((facing <= 3 && dir <= 3 || aheadA != blockedValue && aheadB != blockedValue)
							&& aheadA <= maxWalkCost && aheadB <= maxWalkCost && u7a <= maxWalkCost && !checkHitboxes()) {
						if (aheadA != blockedValue && aheadB != blockedValue) {
							if (touchedIndex != -1 && objects[touchedIndex][2] != 1) {
								short[] gy = new short[5];
								fillSpriteBox(gy, drawFlags((int) objects[touchedIndex][10]), objects[touchedIndex][5], 0);
								boolean canAttack = true;
								if (objects[touchedIndex][3] == 11 && objects[touchedIndex][2] == 6) {
									canAttack = false;
								}
								int aph23 = 10;
								if (facing > 7 && facing < 12) {
									aph23 = 15;
								}
								if (canAttack && rectsOverlap(gy[0] + objects[touchedIndex][0], gy[1] + objects[touchedIndex][1],
										gy[2], gy[3], (ggo >> 8) + SpriteData.frameOffsets[facing][0],
										(ggo2 >> 8) - 8 + SpriteData.frameOffsets[facing][1], aph23, 8)) {
									// Touching an entry of type 11 in sub-state 0 triggers its
									// action; type 11 in sub-state 6 cannot be touched.
									if (objects[touchedIndex][3] == 11 && objects[touchedIndex][2] == 0) {
										handleBlockedDoor(touchedIndex);
									}
									if (holdingItem) {
										state = 13;
									} else {
										state = 0;
									}
								}
							}
						} else {
							moveHero();
						}
					} else if (holdingItem) {
						state = 13;
					} else {
						state = 0;
					}
				}
				if (dodging && facing != dir) {
					if (facing <= 3 && dir <= 3) {
						// While dodging, each turn flips the side and picks a speed pair for
						// difficulty 0 or 1. Other difficulties keep the current speed.
						dodgeSide = dodgeSide == 1 ? (byte) 0 : (byte) 1;
						if (difficulty2 == 0) {
							moveSpeed = dodgeSide == 0 ? (short) 153 : (short) 333;
						} else if (difficulty2 == 1) {
							moveSpeed = dodgeSide == 0 ? (short) 20 : (short) 200;
						}
						int sideA = getTileId((playerX >> 8) + SpriteData.frameSteps[dir][0],
								(playerY >> 8) + SpriteData.frameSteps[dir][1]);
						int sideB = getTileId((playerX >> 8) + SpriteData.frameSteps[dir][2],
								(playerY >> 8) + SpriteData.frameSteps[dir][3]);
						if (state != 0 && state != 1) {
							state = 14;
						} else {
							state = 1;
						}
						facing = dir;
						clampHeight(sideA, sideB);
					} else {
						if (state != 13) {
							state = 0;
						}
						dir = facing;
					}
				} else if (dodging && facing == dir) {
					if (facing > 3) {
						if (state != 13) {
							state = 0;
						}
						dir = (byte) SpriteData.frameBounds[facing][2];
					} else if (state != 0 && state != 1) {
						state = 14;
					} else {
						state = 1;
					}
				}
				facing = dir;
				// The sprite frame index is the base direction plus 4 per slot, with slot -1
				// mapping to row 0.
				animFrame2 = (byte) (SpriteData.frameBounds[facing][2] + (currentAnim + 1) * 4);
				animFrame = SpriteData.frameBounds[facing][3];
				applyPose();
				if (!isAdjacent) {
					clearTarget();
				}
				moveSteps = 0;
				if (holdingItem) {
					positionWeapon();
				}
				updateSprite();
			}
			if (holdingItem) {
				positionWeapon();
			}
			if (hasTarget2 && targetIndex != -1 && stage == 1 && animIndex == 2 && flags[0] && energy <= 0 && charges == 0
					&& (objects[targetIndex][6] == -1 || objects[targetIndex][6] == -50)) {
				highlightIndex = -1;
				objects[targetIndex][6] = 1;
				if (objects[targetIndex][9]++ == 0) {
					setTarget(4, 5);
					break;
				}
				if (!paused) {
					setTarget(4, 6);
				}
			}
			break;
		}
		case 1:
		case 14: {
			forcedTarget = -1;
			byte dir;
			// No direction means stop walking, back to idle or to holding. A dodge ends once the
			// side tile and both foot tiles are clear of blockedValue.
			if ((dir = computeDirection()) == -1) {
				clearTarget();
				if (holdingItem) {
					state = 13;
				} else {
					state = 0;
				}
				int sideTile;
				if (facing == 1) {
					sideTile = getTileId((playerX >> 8) - 13, (playerY >> 8) - 4);
				} else {
					sideTile = getTileId((playerX >> 8) + 13, (playerY >> 8) - 4);
				}
				int nx = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][0],
						(playerY >> 8) + SpriteData.frameSteps[facing][1]);
				int ny = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][2],
						(playerY >> 8) + SpriteData.frameSteps[facing][3]);
				if (dodging && sideTile != blockedValue && nx != blockedValue && ny != blockedValue) {
					dodging = false;
				}
				updateSprite();
			}
			if (state != 0 && state != 13 && dir == facing) {
				flushSprites();
				// The first walking frame only turns; movement begins from the second step on.
				if (moveSteps++ > 0 && !dodging) {
					jumping = true;
					playerX += SpriteData.frameBounds[facing][0] << 8;
					playerY += SpriteData.frameBounds[facing][1] << 8;
				}
				int nx = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][0],
						(playerY >> 8) + SpriteData.frameSteps[facing][1]);
				int ny = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][2],
						(playerY >> 8) + SpriteData.frameSteps[facing][3]);
				int bb = -1;
				if (facing > 3 && facing < 12) {
					if (SpriteData.frameBounds[facing][2] != 0 && SpriteData.frameBounds[facing][2] != 1) {
						if (SpriteData.frameBounds[facing][2] == 2 || SpriteData.frameBounds[facing][2] == 3) {
							bb = getTileId((playerX >> 8) + SpriteData.frameSteps[facing][0],
									(playerY >> 8) + (SpriteData.frameSteps[facing][1] + SpriteData.frameSteps[facing][3]) / 2);
						}
					} else {
						bb = getTileId((playerX >> 8) + (SpriteData.frameSteps[facing][0] + SpriteData.frameSteps[facing][2]) / 2,
								(playerY >> 8) + SpriteData.frameSteps[facing][1]);
					}
				}
				// A diagonal step into a blocked tile is undone, and the hero stops.
				if (moveSteps > 1 && facing > 3 && (nx == blockedValue || ny == blockedValue)) {
					playerX -= SpriteData.frameBounds[facing][0] << 8;
					playerY -= SpriteData.frameBounds[facing][1] << 8;
					jumping = false;
					if (holdingItem) {
						state = 13;
					} else {
						state = 0;
					}
					updateSprite();
				}
				if (moveSteps > 1 && facing < 4 && (ny == blockedValue || nx == blockedValue || dodging)) {
					moveHero();
				}
				if (dodging) {
					int u7a;
					if (facing == 1) {
						u7a = getTileId((playerX >> 8) - 13, (playerY >> 8) - 4);
					} else {
						u7a = getTileId((playerX >> 8) + 13, (playerY >> 8) - 4);
					}
					if (u7a != blockedValue && nx != blockedValue && ny != blockedValue) {
						dodging = false;
					}
				}
				if (blockedUp && getTileId(playerX >> 8, (playerY >> 8) - 4) != blockedValue) {
					blockedUp = false;
				}
				// Only the first test depends on !dodging, because && binds tighter than ||; the
				// ny and bb checks apply even during a dodge.
				if (!dodging && nx > maxWalkCost || ny > maxWalkCost || bb > maxWalkCost) {
					blockPlayer(true);
				} else if (checkHitboxes()) {
					blockPlayer(false);
				}
			} else if (dir != -1) {
				clearTarget();
				if (!dodging) {
					moveByStep(dir);
				}
				if (dodging && facing != dir) {
					if (dir > 3) {
						if (!holdingItem) {
							state = 0;
						}
						dir = facing;
					} else {
						dodgeSide = dodgeSide == 1 ? (byte) 0 : (byte) 1;
						if (difficulty2 == 0) {
							moveSpeed = dodgeSide == 0 ? (short) 153 : (short) 333;
						} else if (difficulty2 == 1) {
							moveSpeed = dodgeSide == 0 ? (short) 20 : (short) 200;
						}
						clampHeight(getTileId((playerX >> 8) + SpriteData.frameSteps[dir][0], (playerY >> 8) + SpriteData.frameSteps[dir][1]),
								getTileId((playerX >> 8) + SpriteData.frameSteps[dir][2], (playerY >> 8) + SpriteData.frameSteps[dir][3]));
					}
				}
				facing = dir;
				if (holdingItem) {
					positionWeapon();
				}
				animFrame2 = (byte) (SpriteData.frameBounds[facing][2] + (currentAnim + 1) * 4);
				animFrame = SpriteData.frameBounds[facing][3];
				applyPose();
				updateSprite();
			}
			if (holdingItem) {
				positionWeapon();
			}
			int eX3 = playerX >> 8;
			int eY3 = playerY >> 8;
			// The loop runs up to and including zoneCount*2 in steps of 2, so frames2 (24 rows)
			// allows at most zoneCount 11.
			for (byte i3 = 0; i3 <= zoneCount * 2; i3 += 2) {
				if (isInsideRect(eX3, eY3, frames2[i3][0], frames2[i3][1], frames2[i3][2], frames2[i3][3])) {
					animIndex = i3;
					updateState5();
					break;
				}
			}
			if (level.timer > 0) {
				level.tickTimer();
			}
			if (stage == 2 && flags[2] && !level.active && level.isInBase()) {
				level.active = true;
				mode = 118;
			}
			switch (stage) {
			case 1:
				for (int j = 0; j < menuDepth; j++) {
					int boxW;
					int boxH;
					if (rows[j][4] == 0) {
						boxW = rows[j][3];
						boxH = 10;
					} else {
						boxW = 10;
						boxH = rows[j][3];
					}
					if (rectsOverlap(rows[j][0], rows[j][1], boxW, boxH, eX3, eY3 - 32, 20, 32) && rows[j][5] == 1) {
						// Entering a trigger row of action 0 for the first time starts call 225
						// and disarms the row (column 5 set to 0).
						if (rows[j][2] == 0 && action == -1) {
							action = rows[j][2];
							rows[j][5] = 0;
							messageId = 225;
							pushHistory(225);
							active = true;
						}
						action = rows[j][2];
					}
				}
				break;
			case 2:
				for (int j = 0; j < menuDepth; j++) {
					int boxW;
					int boxH;
					if (rows[j][4] == 0) {
						boxW = rows[j][3];
						boxH = 10;
					} else {
						boxW = 10;
						boxH = rows[j][3];
					}
					if (rectsOverlap(rows[j][0], rows[j][1], boxW, boxH, eX3, eY3 - 32, 20, 32)) {
						if (rows[j][2] == 7) {
							if (command != 3 && command != 5 && command != 7) {
								if (command == 4 || command == 6) {
									active = false;
								}
							} else {
								active = true;
								action = rows[j][2];
							}
						}
						if (rows[j][5] == 1 && rows[j][2] == 0 && command == 0) {
							rows[j][5] = 0;
							messageId = 228;
							pushHistory(228);
							command++;
						}
					}
				}
				break;
			default:
				break;
			}
			// The action steps advance when the hero reaches each actionTable rect. Column 4
			// selects a horizontal (w by 25) or vertical (25 by h) box, and column 2 sets the
			// command.
			if (actionCount2 != 0 && action != -1) {
				switch (stage) {
				case 1:
					if (action != 4) {
						if (actionTable[action][4] == 0) {
							if (isInsideRect(eX3, eY3, actionTable[action][0], actionTable[action][1], actionTable[action][3], 25)) {
								if (action == 5) {
									active = false;
								}
								if (action == 1 && command != 4) {
									active = true;
									messageId = 226;
									pushHistory(226);
								}
								if (actionTable[action][2] != 0) {
									if (command == 0) {
										command = actionTable[action][2];
										messageId = 438;
										removeHistory(225);
										active = false;
										action = -1;
									} else if (command == 1) {
										command = actionTable[action][2];
									}
								}
								if (action == 0) {
									action = 7;
									active = true;
									break;
								}
								if (actionCount2 > action && action != 5) {
									action++;
								}
							}
							break;
						}
						if (isInsideRect(eX3, eY3, actionTable[action][0], actionTable[action][1], 25, actionTable[action][3])) {
							if (actionTable[action][2] != 0) {
								if (command == 0) {
									command = actionTable[action][2];
									messageId = 438;
									removeHistory(225);
									active = false;
									action = -1;
								} else if (command == 1) {
									command = actionTable[action][2];
								} else {
									command = actionTable[action][2];
									messageId = 438;
								}
							}
							if (action == 0) {
								action = 7;
								active = true;
								break;
							}
							if (action == 3 && command == 2) {
								action = 5;
								break;
							}
							if (actionCount2 > action) {
								if (action == 6) {
									action = 2;
									break;
								}
								action++;
							}
						}
					}
					break;
				case 2:
					if (actionTable[action][4] == 0) {
						if (isInsideRect(eX3, eY3, actionTable[action][0], actionTable[action][1], actionTable[action][3], 25)) {
							if (actionTable[action][2] != 0) {
								command = actionTable[action][2];
							}
							if (action == 7) {
								if (command == 3) {
									action = 2;
									active = true;
									break;
								}
								if (command == 5) {
									action = 3;
									active = true;
									break;
								}
								if (command == 7) {
									action = 4;
									active = true;
									break;
								}
								if (command != 15 && command != 16 && command != 17 || flags[1]) {
									break;
								}
								action = 15;
								active = true;
								break;
							}
							if (action == 5 && command == 9) {
								action = 0;
								active = true;
								action = -1;
								break;
							}
							if (action == 9) {
								action = -1;
								active = false;
								break;
							}
							if (action != 12 && action != 17 && actionCount2 > action) {
								action++;
							}
						}
						break;
					}
					if (isInsideRect(eX3, eY3, actionTable[action][0], actionTable[action][1], 25, actionTable[action][3])) {
						if (action == 2) {
							boolean wFlag = false;
							// history is scanned until -1 or 10 entries; call 230 is pushed only
							// if neither 230 nor 233 is already there.
							for (byte j = 0; j < 10 && itemList[j] != -1; j++) {
								if (itemList[j] == 230 || itemList[j] == 233) {
									wFlag = true;
									break;
								}
							}
							if (!wFlag && level.pendingCount == 0) {
								messageId = 230;
								pushHistory(230);
							}
							if (actionTable[action][2] != 0) {
								command = actionTable[action][2];
							}
							action = -1;
							if (flags[2]) {
								if (level.pendingCount > 0) {
									active = true;
									action = 3;
									break;
								}
								active = false;
								action = -1;
								break;
							}
							action = 10;
							active = true;
							break;
						}
						if (action != 7) {
							if (action != 0 && action != 4 || command != 9) {
								if (action == 5 && command == 10) {
									action = 9;
									active = true;
									break;
								}
								if (action == 3) {
									active = false;
								}
								if (actionTable[action][2] != 0) {
									command = actionTable[action][2];
								}
								if (actionCount2 > action) {
									action++;
								}
								break;
							}
							action = 8;
							active = true;
						}
					}
					break;
				default:
					break;
				}
			}
			level.collidesWithObstacle();
			break;
		}
		case 2: {
			// A melee hit fires on the third frame of the attack and costs 25 energy.
			if (moveSteps++ == 2 && currentAnim == 0) {
				if (!hasTarget) {
					if (carrying) {
						performAction(1, playerX >> 8, playerY >> 8, 1, -1);
					} else {
						performAction(1, playerX >> 8, playerY >> 8, 0, -1);
					}
				} else if (objects[blockedIndex][4] == 75 && objects[blockedIndex][6] == 1 && objects[blockedIndex][2] == 0) {
					targetIndex = -1;
					setAnimation(animationTrack(objects[blockedIndex][10]), drawFlags((int) objects[blockedIndex][10]),
							objects[blockedIndex][8]);
					startTime = 0L;
					objects[blockedIndex][2] = 5;
				}
				state = 9;
				hasTarget2 = false;
				consumeEnergy(25);
			}
			// animation frame on which a shot leaves
			int shotFrame = 3;
			if (currentAnim == 4 || currentAnim == 5) {
				shotFrame = 1;
			}
			// Slot 5 keeps firing while the key is held and ammo remains.
			if (pres && ammo > 0 && currentAnim == 5) {
				actionPending = true;
			}
			if (flushSprites() && (currentAnim != 5 || actionPending)) {
				if (actionPending && getEntityState(0) == shotFrame && currentAnim != 3 && currentAnim != 2 && currentAnim != 0) {
					actionPending = false;
					int shotType = activeSkill + 1;
					if (currentAnim == 1 || currentAnim == 0) {
						consumeEnergy(25);
					}
					if (activeSkill > 3) {
						ammo--;
						if (ammo == 0) {
							actionPending = false;
							selectEntry();
						}
					}
					if (!hasTarget) {
						if (carrying) {
							performAction(shotType, playerX >> 8, playerY >> 8, 1, -1);
						} else {
							performAction(shotType, playerX >> 8, playerY >> 8, 0, -1);
						}
					}
				}
			} else {
				if (currentAnim == 2 && carrying) {
					disableInput();
					clearTarget();
					selectEntry();
					state = 5;
					// A pending drop turns the carried queued object into a new static entry at
					// entryCount, with kind 21. entryCount must be below the table size.
					if (pendingDrop) {
						objects[entryCount][0] = (short) (itemTable[currentTargetId][2] >> 8);
						objects[entryCount][1] = (short) (itemTable[currentTargetId][3] >> 8);
						objects[entryCount][4] = 21;
						objects[entryCount][5] = 21;
						objects[entryCount][3] = 1;
						objects[entryCount][10] = 2;
						detachProjectile(currentTargetId);
						removeProjectile(currentTargetId);
						currentTargetId = entryCount;
						pendingDrop = false;
					}
					objects[currentTargetId][2] = 3;
					pushEnemy();
				} else if (currentAnim != 3) {
					actionPending = false;
					state = 0;
					if (idleCount2 == 0 && currentAnim > 3 && skillLevels[activeSkill] > 0 && ammo <= 0) {
						cooldown = 20;
						idleCount2 = 1;
						animTick = 0;
					}
					selectEntry();
				} else if (currentAnim == 3) {
					state = 0;
					selectEntry();
				}
				updateSprite();
			}
			short[] box = new short[5];
			readEntityBox(box, 0, 0);
			// The slot 3 hitbox hits at most one companion per frame; against an entry of type 18
			// it instead marks that entry as done.
			if (actionPending && currentAnim == 3 && box[4] == 1) {
				box[0] += (short) (playerX >> 8);
				box[1] += (short) (playerY >> 8);
				if (currentIndex == -1 || objects[currentIndex][3] != 18) {
					for (byte j = 0; j < entityCount2; j++) {
						byte e = companionSlots[j];
						if ((level.entities[e][0] >= 10 || level.entities[e][4] != 0)
								&& rectsOverlap(box[0], box[1], box[2], box[3], level.entities[e][2] + 0, level.entities[e][3] - 23, 17, 23)) {
							damageTarget(e, 4);
							break;
						}
					}
				} else {
					if (hintId == 90 || hintId == 89) {
						hintId = -1;
					}
					objects[currentIndex][2] = 1;
					startTime = 0L;
				}
				actionPending = false;
			}
			break;
		}
		case 3:
			if (!flushSprites()) {
				state = 0;
				updateSprite();
			}
			break;
		case 4:
			if (!flushSprites()) {
				stopSound();
				mode = 70;
			}
			break;
		case 5:
			// While the pickup lift counts down the item drifts; at zero it becomes held, and
			// countdown is reset to 30 for the next pickup.
			if (--countdown <= 0) {
				positionWeapon();
				holdTimer = 100;
				consumeEnergy(10);
				state = 13;
				holdingItem = true;
				if (objects[currentTargetId][5] == 21) {
					blinkTimer = 200;
				}
				objects[currentTargetId][2] = 4;
				countdown = 30;
				enableInput();
				updateSprite();
				break;
			}
			objects[currentTargetId][0] += driftX;
			objects[currentTargetId][1] += driftY;
			break;
		case 6:
			blinkTimer = 0;
			consumeEnergy(10);
			state = 8;
			selectEntry();
			if (carrying) {
				performAction(3, playerX >> 8, playerY >> 8, 1, currentTargetId);
			} else {
				performAction(3, playerX >> 8, playerY >> 8, 0, currentTargetId);
			}
			updateSprite();
			objects[currentTargetId][2] = 1;
			clearTarget();
			break;
		case 8:
			if (!flushSprites()) {
				state = 0;
				holdingItem = false;
				updateSprite();
			}
			break;
		case 9:
			if (!flushSprites()) {
				state = 0;
				updateSprite();
			}
			break;
		case 11:
			// State 11 waits for up to or the key, or about 31 frames, before moving on.
			if (!isUpPressed() && animTimer2++ <= 30) {
				break;
			}
			state = 12;
			updateSprite();
			setTarget(4, 4);
			break;
		case 12:
			if (!flushSprites()) {
				state = 0;
				updateSprite();
			}
			break;
		default:
			break;
		}
		getFrameBounds(frames[0], 0, playerX >> 8, playerY >> 8, animFrame, bounds);
		centerX = bounds[0] + bounds[2] / 2;
		centerY = bounds[1] + bounds[3] / 2;
		// The scroll speeds are updated while the hero is moving, or when the 20x20 box around the
		// player's centre leaves the view.
		if (moveSteps > 2 || !isOnScreen(centerX - 10, centerY - 10, 20, 20)) {
			updateSpeeds();
		}
	}

	// The HUD is drawn every frame from the current values, so a refresh only marks it changed.
	private void selectEntry() {
		hudDirty = true;
	}

	// Eases the view offset of the player (curSpeedX/Y) toward the pose's home offset.
	private void updateSpeeds() {
		curSpeedX += Math.max(-4, Math.min(4, homeX - curSpeedX));
		curSpeedY += Math.max(-4, Math.min(4, homeY - curSpeedY));
	}

	// Remembers the value of a collected kind-46 entry (column 7).
	private void addExtra(short value) {
		if (extras == null) {
			extras = new byte[32];
		}
		extras[actionsCount & 31] = (byte) value;
		// the collectible's value is the upgrade station's currency (nothing else adds coins)
		coins += value;
	}

	// The hint line shows the reward text (407) while coinCount is set, until drawMenuHint clears it
	// for the next object touched; the popup (attackTimer, popupId) is startPopup's alone.
	private void showReward() {
	}

    // Runs the scripted events of the current waypoint, then moves the player to the next one.
    private void updateState5() {
        // Input is re-enabled at both the start and the end because the sprite and frame calls in
        // between may disable it.
        enableInput();
        enemyIndex = -1;
        boolean needUpdate = false;
        hasTarget3 = false;
        dodging = false;
        if (stage == 1) {
            if (animIndex == 8) {
                action = 6;
            } else if (animIndex == 6) {
                action = 1;
                active = false;
                facing = 1;
                needUpdate = true;
            } else if (animIndex == 2) {
                needUpdate = true;
                facing = 0;
            }
        } else if (stage == 2) {
            if (animIndex == 0) {
                if (action == 1 || action == 8) {
                    action = 0;
                }
            } else if (animIndex == 2) {
                if ((action == 6 && command == 8) || action == 9) {
                    action = 5;
                    active = true;
                }
            } else if (animIndex == 4) {
                facing = 1;
                needUpdate = true;
                if ((action == 5 || action == 8) && (command == 8 || command == 9)) {
                    action = 4;
                    active = true;
                }
            } else if (animIndex == 14) {
                if ((action == 2 || action == 3) && active) {
                    action = 1;
                }
                needUpdate = true;
                facing = 2;
            } else {
                flushSprites();
            }
            updateSprite();
        }
        // A waypoint that changed facing2 must reapply the pose before the speeds are copied,
        // because applyPose is what reloads homeX/homeY from the pose table.
        if (needUpdate) {
            applyPose();
            curSpeedX = homeX;
            curSpeedY = homeY;
            flushSprites();
        }
        frameIndex = (byte) frames2[animIndex][4];
        // Only slots below maxPortals have a frameInfo row; any other value marks the waypoint as
        // having no exit, signalled by direction -1.
        if (frameIndex < maxPortals) {
            limitX = frameInfo[frameIndex][0];
            limitY = frameInfo[frameIndex][1];
            direction = (byte) frameInfo[frameIndex][2];
        } else {
            direction = -1;
        }
        animIndex++;
        // frames2 stores a waypoint as two rows: row animIndex holds the events and exit slot
        // (column 4), row animIndex+1 the coordinates. animIndex therefore advances by 2 per
        // waypoint, and the coordinates are shifted into 8.8 fixed point, e.g. tile 40 becomes
        // 10240.
        playerX = frames2[animIndex][0] << 8;
        playerY = frames2[animIndex][1] << 8;
        animIndex++;
        // Clamp to the last row so the next frames2[animIndex] read stays inside the 24-row table;
        // once reached, the final waypoint repeats.
        if (animIndex >= 24) {
            animIndex = 23;
        }
        // State 4 is the dead state set by takeDamage and is never overwritten here; otherwise the
        // player returns to the carrying state 13 or the idle state 0.
        if (charged && state != 4) {
            state = 13;
        } else if (state != 4) {
            state = 0;
        }
        flushSprites();
        updateSprite();
        flushFrame();
        flushSprites();
        enableInput();
        wasHit = false;
    }

    // Keeps the carried entry attached to the player for the current pose.
    private void positionWeapon() {
        // A negative id means nothing is carried; entries is indexed by this id, so the early
        // return is required.
        if (currentTargetId < 0) {
            return;
        }
        int anchor = SpriteData.frameBounds[facing][2];
        // Positions are 8.8 fixed point, so >>8 gives whole pixels before the per-pose corner
        // offset is added; each pose has an x,y pair at currentAnim*2 and currentAnim*2+1.
        objects[currentTargetId][0] = (short) ((playerX >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[anchor][2]][currentAnim * 2]);
        objects[currentTargetId][1] = (short) ((playerY >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[anchor][2]][(currentAnim * 2) + 1]);
        int[] box = new int[4];
        getFrameMetrics(frames[objects[currentTargetId][10]], drawFlags(objects[currentTargetId][10]), objects[currentTargetId][5], 0, box);
        // Anchor sides 2 and 3 centre the entry by subtracting half its box width; side 0
        // right-aligns it by subtracting the full width, e.g. a 16-wide box moves 8 or 16 pixels.
        switch (anchor) {
            case 2:
                objects[currentTargetId][0] = (short) (objects[currentTargetId][0] - (box[2] >> 1));
                return;
            case 3:
                objects[currentTargetId][0] = (short) (objects[currentTargetId][0] - (box[2] >> 1));
                return;
            case 0:
                objects[currentTargetId][0] = (short) (objects[currentTargetId][0] - box[2]);
                return;
            default:
                return;
        }
    }

    private void applyPose() {
        // The pose is reapplied only when facing2 changes, so repeated calls with the same pose
        // leave cursorMode and home speeds untouched.
        if (lastPose != facing) {
            lastPose = facing;
            if (cursorMode == 4) {
                // Switches to cursor mode 7 when a side-3 pose arrives with homeY different from
                // pose row 2's speed, or a side-0/1 pose arrives with homeY equal to pose row 3's
                // speed.
                if (!((SpriteData.frameBounds[facing][2] != 3 || homeY == SpriteData.frameBounds[2][5]) && ((SpriteData.frameBounds[facing][2] != 0 && SpriteData.frameBounds[facing][2] != 1) || homeY != SpriteData.frameBounds[3][5]))) {
                    cursorMode = 7;
                }
            } else if (cursorMode == 7 && SpriteData.frameBounds[facing][2] == 2) {
                cursorMode = 4;
            }
            // While frozen, the previous home speeds are kept even though the pose changed.
            if (!frozen) {
                homeX = (short) SpriteData.frameBounds[facing][4];
                homeY = (short) SpriteData.frameBounds[facing][5];
            }
        }
    }

    /**
     * Steps are in 8.8 fixed point: 2304 is 9 px, 1536 is 6 px, 768 is 3 px. The amount depends on
     * the facing group and on which side is touched; unlisted combinations do not move.
     */
    private void moveByStep(int side) {
        switch (facing) {
            case 0:
            case 8:
            case 9:
            case 12:
                if (side == 1) {
                    playerX += 2304;
                    return;
                } else if (side == 2 || side == 3) {
                    playerX += 1536;
                    return;
                } else {
                    return;
                }
            case 1:
            case 10:
            case 11:
            case 13:
                if (side == 0) {
                    playerX -= 2304;
                    return;
                } else if (side == 2 || side == 3) {
                    playerX -= 768;
                    return;
                } else {
                    return;
                }
            case 2:
            case 6:
            case 7:
            case 15:
                if (side == 0) {
                    playerX -= 1536;
                    return;
                } else if (side == 1) {
                    playerX += 768;
                    return;
                } else {
                    return;
                }
            case 3:
            case 4:
            case 5:
            case 14:
                if (side == 0) {
                    playerX -= 1536;
                    return;
                } else if (side == 1) {
                    playerX += 768;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Poses 1, 10, 11 and 13 are shifted left by 16 fixed-point units (1/16 px) so that hit tests
     * use a consistent origin.
     */
    public final int getAdjustedX() {
        int playerX = this.playerX;
        switch (facing) {
            case 1:
            case 10:
            case 11:
            case 13:
                return playerX - 16;
            default:
                return playerX;
        }
    }

    /**
     * Returns false as soon as any active entity of kind 12 or above overlaps the rectangle or has
     * its origin inside it; true means the area is free. An empty companion list is always free.
     */
    private boolean collidesWithItems(int x, int y, int w, int h) {
        for (byte i = 0; i < entityCount2; i++) {
            byte entity = companionSlots[i];
            if (level.entities[entity][0] >= 12 && level.entities[entity][4] != 0) {
                int[] box = new int[4];
                // Sprite slots for level entities start at 75, matching the target + 75 offsets
                // used when setting their animations.
                getFrameBounds(frames[ProbabilityTable.segmentBits[level.entities[entity][0]]], entity + 75, level.entities[entity][2], level.entities[entity][3], 0, box);
                if (rectsOverlap(box[0], box[1], box[2], box[3], x, y, w, h)) {
                    return false;
                }
                if (isInsideRect(level.entities[entity][2], level.entities[entity][3], x, y, w, h)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests a fixed 15x10 box above each active companion against the player's per-pose hitbox
     * from frameSteps columns 4 to 7. Only the first hit is reported, and only kinds below 12
     * become forcedTarget.
     */
    private boolean checkHitboxes() {
        boolean hit = false;
        for (byte i = 0; i < entityCount2; i++) {
            byte entity = companionSlots[i];
            if (level.entities[entity][4] != 0) {
                if (rectsOverlap(level.entities[entity][2] + 0, level.entities[entity][3] - 10, 15, 10, (getAdjustedX() >> 8) + SpriteData.frameSteps[facing][4], (playerY >> 8) + SpriteData.frameSteps[facing][5], SpriteData.frameSteps[facing][6], SpriteData.frameSteps[facing][7])) {
                    hit = true;
                    if (level.entities[entity][0] < 12) {
                        forcedTarget = entity;
                    }
                }
                if (hit) {
                    break;
                }
            }
        }
        return hit;
    }

    // Picks the next pose from the held keys; -1 when no key applies.
    private byte computeDirection() {
        boolean held0 = isActionHeld(0);
        boolean held2 = isActionHeld(2);
        boolean held3 = isActionHeld(3);
        boolean held1 = isActionHeld(1);
        boolean extra = false;
        if (!held0 && isActionHeld(4)) {
            extra = true;
            held0 = true;
        }
        if (!held1 && isActionHeld(5)) {
            extra = true;
            held1 = true;
        }
        if (!held2 && isActionHeld(6)) {
            extra = true;
            held2 = true;
        }
        if (!held3 && isActionHeld(7)) {
            extra = true;
            held3 = true;
        }
        // The lock on a target is dropped once the player leaves the 40x40 area around it. The hit
        // list is read as x,y pairs at targetIndex2 and targetIndex2+1, from hitXs or hitYs
        // depending on targetMode.
        if (hasTarget3 && (held0 || held1)) {
            if (targetMode == 0) {
                if (!isInsideRect((playerX >> 8) + 5, playerY >> 8, hitXs[targetIndex2], hitXs[targetIndex2 + 1] - 10, 40, 40)) {
                    hasTarget3 = false;
                }
            } else if (!isInsideRect((playerX >> 8) + 5, playerY >> 8, hitYs[targetIndex2], hitYs[targetIndex2 + 1] - 10, 40, 40)) {
                hasTarget3 = false;
            }
        }
        if (dodging || hasTarget3) {
            held1 = false;
            held0 = false;
        }
        if (blockedUp) {
            held2 = false;
            held3 = false;
        }
        int result = -1;
        // Key priority is 0, then 1, then 2, then 3; only one pose is returned. noFire suppresses
        // key 0 and lets key 1 be considered instead.
        if (held0 && !noFire) {
            if (extra) {
                switch (SpriteData.frameBounds[facing][2]) {
                    case 0:
                        result = 8;
                        break;
                    case 1:
                        result = 10;
                        break;
                    case 2:
                        result = 15;
                        break;
                    case 3:
                        result = 3;
                        break;
                    default:
                        break;
                }
            } else {
                result = 3;
            }
        } else if (held1) {
            if (extra) {
                switch (SpriteData.frameBounds[facing][2]) {
                    case 0:
                        result = 9;
                        break;
                    case 1:
                        result = 11;
                        break;
                    case 2:
                        result = 2;
                        break;
                    case 3:
                        result = 14;
                        break;
                    default:
                        break;
                }
            } else {
                result = 2;
            }
        } else if (held2) {
            if (extra) {
                switch (SpriteData.frameBounds[facing][2]) {
                    case 0:
                        result = 0;
                        break;
                    case 1:
                        result = 13;
                        break;
                    case 2:
                        result = 6;
                        break;
                    case 3:
                        result = 4;
                        break;
                    default:
                        break;
                }
            } else {
                result = 0;
            }
        } else if (held3) {
            if (extra) {
                switch (SpriteData.frameBounds[facing][2]) {
                    case 0:
                        result = 12;
                        break;
                    case 1:
                        result = 1;
                        break;
                    case 2:
                        result = 7;
                        break;
                    case 3:
                        result = 5;
                        break;
                    default:
                        break;
                }
            } else {
                result = 1;
            }
        }
        return (byte) result;
    }

    private boolean addHealth(int amountToAdd) {
        // Returns false only when health is already full, so the caller can avoid consuming a
        // pickup; overshoot is clipped to maxHealth.
        if (health == maxHealth) {
            return false;
        }
        health += amountToAdd;
        if (health > maxHealth) {
            health = maxHealth;
        }
        return true;
    }

    private void addEnergy(int amountToAdd) {
        energy += amountToAdd;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    private void addGold(int amountToAdd) {
        // The popup appears when gold was already at the 500 cap before this addition, not when
        // the cap is first reached.
        if (gold >= 500) {
            startPopup(17);
        }
        gold = (short) (gold + amountToAdd);
        if (gold > 500) {
            gold = (short) 500;
        }
    }

    private void consumeEnergy(int amountToConsume) {
        energy -= amountToConsume;
        if (energy < 0) {
            energy = 0;
        }
    }

    /**
     * States 11 and 12 ignore incoming attacks entirely. When skill 13 is unlocked the attacker
     * takes kind-17 damage, plus roughly a 1-in-23 extra kind-1 hit while it is still alive.
     */
    public final void damagePlayer(int damage, int target) {
        if (state != 11 && state != 12) {
            if (!isUnlocked(13)) {
                takeDamage(damage);
                return;
            }
            damageTarget(target, 17);
            if (level.entities[target][5] > 0 && randomRange(0, 2000) % 23 == 0) {
                damageTarget(target, 1);
            }
            takeDamage(damage);
        }
    }

    private void takeDamage(int damage) {
        if (isUnlocked(12)) {
            // Skill 12 cuts damage by 20 percent using integer math: 7 damage becomes 7 - 1 = 6.
            damage -= (damage * 20) / 100;
        }
        // Health is lost only while facingRight is false; facingRight is then set, so a following
        // hit in the same window does no damage until it is cleared again.
        if (!facingRight) {
            health = (short) (health - damage);
        }
        if (state != 4 && state != 3 && !facingRight) {
            facingRight = true;
            climbState = 3;
        }
        if (health <= 0 && state != 4) {
            wasHit = false;
            blinkTimer = 0;
            // If the player dies while carrying (states 13, 14, 10, 6), the carried entry is
            // released; entry kind 21 gets flag value 1, every other kind gets 0.
            if (state == 13 || state == 14 || state == 10 || state == 6) {
                charged = false;
                if (objects[currentTargetId][5] != 21) {
                    objects[currentTargetId][2] = 0;
                } else {
                    objects[currentTargetId][2] = 1;
                }
            }
            health = 0;
            state = 4;
            disableInput();
            updateSprite();
            clearTarget();
        }
    }

    private void damageTarget(int target, int kind) {
        // A door with column 34 at zero, and stage-2 entities of type 14, cannot be damaged.
        if (target == doorIndex && level.entities[target][34] == 0 || stage == 2 && level.entities[target][17] == 14) {
            return;
        }
        // Kinds 1 and 12 use the stun branch at the end and kinds 2 and 13 use the knockback
        // branch; every other kind applies damage directly, and kinds 19 to 22 use fixed amounts.
        if (kind != 1 && kind != 12) {
            if (kind != 2 && kind != 13) {
                if (kind >= 19 && kind <= 22) {
                    level.entities[target][5] -= Updatable2.hitDamage[kind - 19];
                } else if (kind != 2) {
                    computeDamage(target, kind);
                }
                if (level.entities[target][5] <= 0) {
                    killTarget(target);
                    return;
                }
                // The hit reaction is skipped if the target is already in its hit step (8 for
                // kinds below 9, 2 for kinds above 9), so repeated hits do not restart the
                // animation.
                if ((level.entities[target][0] < 9 && level.entities[target][4] != 8 || level.entities[target][0] > 9 && level.entities[target][4] != 2) && kind != 1) {
                    level.setStep(target, 8);
                    level.lastFrame[target] = -1;
                    level.currentFrame[target] = 0;
                    if ((level.entities[target][11] == 5 || level.entities[target][11] == 0) && ((level.entities[target][11] == 5 || level.entities[target][11] == 6 || level.entities[target][11] == 8 || level.entities[target][11] == 7) && costTable[target] == 2 || level.entities[target][11] == 0 && costTable[target] == 1)) {
                        int deltaX = (playerX >> 8) - level.entities[target][2];
                        int deltaY = (playerY >> 8) - level.entities[target][3];
                        level.entities[target][24] = (short) (deltaX + level.entities[target][2]);
                        level.entities[target][25] = (short) (deltaY + level.entities[target][3]);
                        level.entities[target][21] = level.entities[target][2];
                        level.entities[target][22] = level.entities[target][3];
                        level.entities[target][23] = level.entities[target][16];
                    }
                    // Hit frames start at 32 and are offset by the facing in column 16. Stun
                    // frames use 36, knockback 16 and death 20.
                    int frameNo = 32 + level.entities[target][16] + EnemyAi.zero();
                    setAnimation(target + 75, level.delayFor(target), frameNo);
                }
                return;
            }
            if (level.entities[target][0] < 9 && level.entities[target][4] != 30 && level.entities[target][37] != -1 && level.entities[target][37] != -2 && level.entities[target][37] != -3) {
                if (kind == 13) {
                    computeDamage(target, kind);
                }
                if (level.entities[target][5] <= 0) {
                    killTarget(target);
                    return;
                }
                if (level.entities[target][4] == 27) {
                    level.entities[target][37] = -1;
                } else {
                    level.entities[target][37] = -3;
                }
                // This check is always true after the assignment just above it. Kind-7 behaviour
                // then turns the target to face the player by angle quadrant: 45 to 135 gives 0,
                // up to 225 gives 3, up to 315 gives 2, and otherwise 1.
                if (level.entities[target][37] == -1 || level.entities[target][37] == -3) {
                    if (level.entities[target][11] == 7) {
                        if (level.scriptedMode == 0) {
                            level.entities[target][6] = (short) angleBetween((playerX >> 8) - 16, playerY >> 8, level.entities[target][2], level.entities[target][3], 1);
                            if (level.entities[target][6] <= 135 && level.entities[target][6] > 45) {
                                level.entities[target][16] = 0;
                            } else if (level.entities[target][6] > 135 && level.entities[target][6] <= 225) {
                                level.entities[target][16] = 3;
                            } else if (level.entities[target][6] > 225 && level.entities[target][6] <= 315) {
                                level.entities[target][16] = 2;
                            } else if ((level.entities[target][6] > 315 && level.entities[target][6] <= 360) || (level.entities[target][6] > 0 && level.entities[target][6] <= 45)) {
                                level.entities[target][16] = 1;
                            }
                            level.setStep(target, 28);
                            level.entities[target][24] = (short) ((((playerX >> 8) - level.entities[target][2]) + level.entities[target][2]));
                            level.entities[target][25] = (short) ((((playerY >> 8) - level.entities[target][3]) + level.entities[target][3]));
                            level.entities[target][1] = 0;
                        } else if (level.entities[target][12] == -11 && Math.abs(level.entities[target][10]) < level.walkDistance) {
                            level.entities[target][4] = 36;
                            level.entities[target][16] = 0;
                            setAnimation(target + 75, level.delayFor(target), 16 + EnemyAi.zero() + level.entities[target][16]);
                        } else if (level.entities[target][12] == -11 && Math.abs(level.entities[target][10]) >= level.walkDistance) {
                            level.entities[target][12] = -12;
                            level.entities[target][16] = 3;
                            level.entities[target][4] = 36;
                            setAnimation(target + 75, level.delayFor(target), 16 + EnemyAi.zero() + level.entities[target][16]);
                            level.entities[target][10] = 0;
                        } else if (level.entities[target][12] == -12) {
                            level.entities[target][4] = 36;
                            level.entities[target][16] = 3;
                            setAnimation(target + 75, level.delayFor(target), 16 + EnemyAi.zero() + level.entities[target][16]);
                        }
                    } else {
                        level.setStep(target, 4);
                        int frameNo = 16 + level.entities[target][16] + EnemyAi.zero();
                        setAnimation(target + 75, level.delayFor(target), frameNo);
                    }
                }
                int frameNo = 0;
                if (level.entities[target][0] == 0) {
                    frameNo = level.entities[target][16] + 1;
                } else if (level.entities[target][0] > 0 && level.entities[target][0] < 8) {
                    frameNo = level.entities[target][16] + 5;
                } else if (level.entities[target][0] == 8) {
                    frameNo = level.entities[target][16] + 5;
                }
                // Effect sprites use slot offsets 106 and 110 per target, separate from the body
                // at 75; 9217 is passed as the delay for those effects.
                setAnimation(target + 106, 9217, frameNo);
                setSlotFields(28, level.entities[target][2] << 8, level.entities[target][3] << 8, target + 106, target, frameNo);
            }
            return;
        }
        if (stage == 1 && level.entities[target][17] == 7) {
            stopSound();
        }
        if (kind == 12) {
            computeDamage(target, kind);
        }
        if (level.entities[target][5] <= 0) {
            killTarget(target);
            return;
        }
        if (level.entities[target][0] < 9 && level.entities[target][4] != 27) {
            level.setStep(target, 27);
            int frameNo = 36 + level.entities[target][16] + EnemyAi.zero();
            setAnimation(target + 75, level.delayFor(target), frameNo);
            // Only the first two stuns mark the target with column 36 set to -1. On stage 1, the
            // first stun also queues state 104.
            if (level.entities[target][0] < 9 && bonusLevel <= 2) {
                bonusLevel = (byte) (bonusLevel + 1);
                if (bonusLevel == 1 && stage == 1) {
                    hintId = 104;
                }
                if (bonusLevel <= 2) {
                    level.entities[target][36] = -1;
                }
            }
            int altFrame = 0;
            if (stage == 1 && level.entities[target][36] == -1) {
                if (level.entities[target][0] == 0) {
                    altFrame = level.entities[target][16] + 40;
                } else if (level.entities[target][0] > 0 && level.entities[target][0] < 8) {
                    altFrame = level.entities[target][16] + 56;
                } else if (level.entities[target][0] == 8) {
                    altFrame = level.entities[target][16] + 48;
                }
                setAnimation(target + 110, 9217, altFrame);
            } else {
                level.entities[target][1] = 0;
                if (level.entities[target][0] == 0) {
                    altFrame = level.entities[target][16] + 36;
                } else if (level.entities[target][0] > 0 && level.entities[target][0] < 8) {
                    altFrame = level.entities[target][16] + 52;
                } else if (level.entities[target][0] == 8) {
                    altFrame = level.entities[target][16] + 44;
                }
                setAnimation(target + 110, 9217, altFrame);
            }
            level.entities[target][37] = -4;
            setSlotFields(29, (level.entities[target][2] - 0) << 8, level.entities[target][3] << 8, target + 110, target, altFrame);
        }
    }

    private void computeDamage(int target, int kind) {
        short baseDamage = Updatable2.damageTable[0][level.entities[target][0]];
        short bonusPercent = Updatable2.damageTable[kind][13];
        int damageRow = kind;
        // A negative bonus in column 13 redirects to damage row 17 + |bonus|, e.g. -2 uses row 19,
        // and the bonus becomes 0.
        if (bonusPercent < 0) {
            damageRow = 17 + Math.abs(bonusPercent);
            bonusPercent = 0;
        }
        int extra = 0;
        if (currentAnim == 3) {
            extra = 0;
            if (level.entities[target][0] < 9 && level.entities[target][4] == 27) {
                extra = 20;
            }
            if (isUnlocked(14)) {
                bonusPercent = 250;
            } else if (isUnlocked(15) && level.entities[target][0] < 9 && level.entities[target][4] == 27) {
                bonusPercent = 50;
            }
        }
        // Damage is the base plus extra, scaled by a percentage: with base 10, extra 20 and
        // percent 150, the damage is 30 * 150 / 100 = 45.
        int dmg = ((baseDamage + extra) * (Updatable2.damageTable[damageRow][level.entities[target][0]] + bonusPercent)) / 100;
        level.entities[target][5] = (short) (level.entities[target][5] - dmg);
    }

    private void killTarget(int target) {
        int frameNo;
        // Only kinds below 9 can be killed here; for other kinds health may stay at or below zero
        // with no death step.
        if (level.entities[target][0] < 9) {
            level.entities[target][5] = 0;
            if (lastTarget2 == target) {
                clearTarget();
            }
            int pad = 0;
            frameNo = level.entities[target][16] + 20 + EnemyAi.zero();
            level.setStep(target, 0);
            setAnimation(target + 75, level.delayFor(target), frameNo);
            level.entities[target][1] = 0;
        }
    }

    private void setVelocity(short lastTile, short currentIndex) {
        this.lastTile = lastTile;
        this.currentIndex = currentIndex;
    }

    private void resetVelocity() {
        currentIndex = -1;
        lastTile = -1;
        exitIndex = -1;
        combo = 0;
    }

    private void blockPlayer(boolean flag) {
        // Has no effect unless a special move is running. With flag set, the pose offset is undone
        // in fixed point and the frame is rebuilt from the pose's side.
        if (!jumping) {
            return;
        }
        if (flag) {
            playerX -= SpriteData.frameBounds[facing][0] << 8;
            playerY -= SpriteData.frameBounds[facing][1] << 8;
            animFrame2 = (byte) (SpriteData.frameBounds[facing][2] + ((currentAnim + 1) * 4));
            animFrame = SpriteData.frameBounds[facing][3];
            flushSprites();
        }
        if (charged) {
            state = 13;
            positionWeapon();
        } else {
            state = 0;
        }
        updateSprite();
        jumping = false;
    }

    private void gainSkillPoints() {
        skillLevels[prevSelected] = (short) (skillLevels[prevSelected] + ammo);
        // skillMaxLevels rows start at skill 4, so prevSelected must be 4 or more; the sum is
        // clipped to that skill's maximum.
        if (skillLevels[prevSelected] > Updatable2.ammoLimits[prevSelected - 4][1]) {
            skillLevels[prevSelected] = Updatable2.ammoLimits[prevSelected - 4][1];
        }
        chargeStep = 0;
        ammo = 0;
    }


    /**
     * Applies the effect of picking up or buying item skillId. It returns false when the item
     * cannot be taken because a counter or stock is already at its cap. An eventId of -2 marks a
     * direct purchase: it is treated as -1 (no map entry), and the first-time announcement below
     * is suppressed.
     */
    private boolean tryUseItem(short skillId, short eventId) {
        boolean alreadyMax = true;
        int court = 0;
        if (eventId == (short) -2) {
            eventId = (short) -1;
            court = -2;
        }

        switch (skillId) {
            case 0:
                if (attackCount < 9) {
                    attackCount++;
                } else {
                    alreadyMax = false;
                }
                if (stage == 1 && bossActive) {
                    bossActive = false;
                    hintId = 92;
                }
                break;
            case 1:
                if (charges < 9) {
                    charges++;
                } else {
                    alreadyMax = false;
                }
                break;
            case 2:
            case 4:
            case 5:
            case 6: {
                // health and energy gain per item, indexed by skillId - 2
                byte[][] t = new byte[][]{{5, 0}, {0, 0}, {0, 5}, {5, 5}, {5, 0}};
                addHealth(t[skillId - 2][0]);
                addEnergy(t[skillId - 2][1]);
                // The extra 5 health from unlock 7 applies to every consumable here except skillId
                // 4.
                if (skillId != 4 && isUnlocked(7)) {
                    addHealth(5);
                }
                break;
            }
            case 3:
                if (badges < 5) {
                    badges++;
                } else {
                    alreadyMax = false;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17: {
                // Rows of ammoLimits are indexed by skillId - 7. Column 0 is the clip size, 1 the
                // total cap, and 2 the default gain. The reserve lives in skillLevels[index + 4],
                // and -1 there means the weapon is not yet owned.
                int index = skillId - 7;
                byte rumFactor = 0;
                // Rounds already loaded count toward the cap only when this weapon is the active
                // one.
                if (activeSkill == index + 4) {
                    rumFactor = ammo;
                }
                // Already at or over the cap: the pickup is refused and nothing changes.
                if (!(skillLevels[index + 4] + rumFactor < Updatable2.ammoLimits[index][1])) {
                    alreadyMax = false;
                    break;
                }
                if (skillLevels[index + 4] == -1) {
                    skillLevels[index + 4] = 0;
                    // First acquisition normally opens the announcement. A purchase (court == -2)
                    // only sets ownership.
                    if (court != -2) {
                        levelOffset = 26 + (skillId - 7);
                        baseX = (short) (8 + (skillId - 7));
                        mode = 119;
                    }
                }
                // A map pickup uses the amount stored in the event entry (column 9). Otherwise the
                // table default is used.
                if (eventId != (short) -1) {
                    skillLevels[index + 4] = (short) (skillLevels[index + 4] + objects[eventId][9]);
                } else {
                    skillLevels[index + 4] = (short) (skillLevels[index + 4] + Updatable2.ammoLimits[index][2]);
                }
                // Clamp so that reserve plus loaded rounds equals the cap. For example, with cap
                // 50, 10 loaded and a reserve of 35, a gain of 10 gives 45, which is clamped to
                // 40.
                if (skillLevels[index + 4] + rumFactor > Updatable2.ammoLimits[index][1]) {
                    skillLevels[index + 4] = (short) (Updatable2.ammoLimits[index][1] - rumFactor);
                }
                // If the active weapon is empty, load at most one clip from the reserve straight
                // away.
                if (ammo == 0 && activeSkill == index + 4) {
                    if (skillLevels[index + 4] > Updatable2.ammoLimits[index][0]) {
                        ammo = (byte) Updatable2.ammoLimits[index][0];
                        skillLevels[index + 4] = (short) (skillLevels[index + 4] - Updatable2.ammoLimits[index][0]);
                    } else {
                        ammo = (byte) skillLevels[index + 4];
                        skillLevels[index + 4] = (short) 0;
                    }
                }
                break;
            }
            case 20:
                flags[3] = true;
                skillLevels[3] = 1;
                currentAnim = 3;
                nextAnim = 3;
                activeSkill = 3;
                updateSprite();
                hintId = 89;
                levelOffset = 616;
                baseX = 375;
                mode = 119;
                break;
            case 21:
                // The first pickup equips the item. Repeat pickups add one charge, up to 9.
                if (!flags[0]) {
                    currentAnim = 0;
                    lastSlot = 0;
                    activeSkill = 0;
                    updateSprite();
                    firstVisit = false;
                    lastEvent = (short) -1;
                } else {
                    if (charges < 9) {
                        charges++;
                    }
                }
                flags[0] = true;
                skillLevels[0]++;
                break;
            case 22:
                if (!flags[1]) {
                    // The first pickup while action is 12 moves the sequence on to action 13.
                    if (action == 12) {
                        command = 12;
                        active = true;
                        action = 13;
                    }
                    lastEvent = (short) -1;
                    currentAnim = 1;
                    lastSlot = 1;
                    prevSelected = activeSkill;
                    activeSkill = 1;
                    // Switching away from a weapon above slot 3 goes through gainSkillPoints
                    // first.
                    if (prevSelected > 3) {
                        gainSkillPoints();
                    }
                    updateSprite();
                } else if (charges < 9) {
                    charges++;
                }
                if (firstVisit) {
                    firstVisit = false;
                    energy = (short) 100;
                }
                flags[1] = true;
                skillLevels[1]++;
                break;
            case 23:
                if (!flags[2]) {
                    active = true;
                    action = 7;
                    int i = level.findIndexById(14);
                    // Only entity 14 in step 7, and with field 4 not equal to 32, is re-aimed. Its
                    // direction row (field 17) sets fields 2, 3 and 16 before its animation
                    // restarts in slot 75 + i.
                    if (level.entities[i][11] == 7 && level.entities[i][4] != 32) {
                        level.entities[i][2] = EnemyAi.directionTable[level.entities[i][17]][0];
                        level.entities[i][3] = EnemyAi.directionTable[level.entities[i][17]][1];
                        level.entities[i][16] = EnemyAi.directionTable[level.entities[i][17]][2];
                        level.setStep(i, 2);
                        ((BaseCanvas) this).setAnimation(75 + i, level.delayFor(i), (0) + level.entities[i][16] + EnemyAi.zero());
                    }
                    lastEvent = (short) -1;
                    if (command == 16 || command == 17) {
                        messageId = 232;
                        removeHistory(230);
                        removeHistory(231);
                    }
                    currentAnim = 2;
                    activeSkill = 2;
                    updateSprite();
                } else if (charges < 9) {
                    charges++;
                }
                if (firstVisit) {
                    firstVisit = false;
                    energy = (short) 100;
                }
                flags[2] = true;
                skillLevels[2]++;
                break;
            case 24:
                if (!flags[4]) {
                    currentAnim = 4;
                    nextAnim = 4;
                    activeSkill = 4;
                    skillLevels[4] = 0;
                    ammo = 6;
                    chargeStep = 0;
                    updateSprite();
                    hintId = 100;
                    levelOffset = 614;
                    baseX = 379;
                    mode = 119;
                } else {
                    skillLevels[4] = (short) (skillLevels[4] + 6);
                }
                // Grants are capped by row 0 of ammoLimits. An empty active clip is refilled with
                // 6 and the reserve cleared.
                if (skillLevels[4] > Updatable2.ammoLimits[0][1]) {
                    skillLevels[4] = Updatable2.ammoLimits[0][1];
                }
                if (activeSkill == 4 && ammo == 0) {
                    skillLevels[4] = 0;
                    ammo = 6;
                }
                flags[4] = true;
                break;
            case 25:
                if (!flags[5]) {
                    currentAnim = 5;
                    nextAnim = 5;
                    prevSelected = activeSkill;
                    activeSkill = 7;
                    if (prevSelected > 3) {
                        gainSkillPoints();
                    }
                    // A reserve that is not owned (-1) or empty starts at 0. A positive reserve
                    // gains 40.
                    if (skillLevels[7] <= 0) {
                        skillLevels[7] = 0;
                    } else {
                        skillLevels[7] = (short) (skillLevels[7] + 40);
                    }
                    ammo = 40;
                    chargeStep = 0;
                    updateSprite();
                    levelOffset = 613;
                    baseX = 380;
                    mode = 119;
                } else {
                    skillLevels[7] = (short) (skillLevels[7] + 40);
                }
                // Grants are capped by row 3. An empty active clip reloads 40.
                if (skillLevels[7] > Updatable2.ammoLimits[3][1]) {
                    skillLevels[7] = Updatable2.ammoLimits[3][1];
                }
                if (activeSkill == 7 && ammo == 0) {
                    skillLevels[7] = 0;
                    ammo = 40;
                }
                flags[5] = true;
                break;
            case 26: {
                int rum = 6;
                if (!flags[rum]) {
                    fireHeld = true;
                    mask = 0;
                    currentAnim = (byte) rum;
                    nextAnim = (byte) rum;
                    prevSelected = activeSkill;
                    activeSkill = 10;
                    if (prevSelected > 3) {
                        gainSkillPoints();
                    }
                    if (skillLevels[10] <= 0) {
                        skillLevels[10] = 0;
                    } else {
                        skillLevels[10] = (short) (skillLevels[10] + 4);
                    }
                    ammo = 4;
                    chargeStep = 0;
                    updateSprite();
                    // On stage 2, the first pickup also places the two pieces listed in the event
                    // entry (columns 6 and 7). This needs a real eventId, not -1.
                    if (stage == 2) {
                        level.placePiece(objects[eventId][6]);
                        level.placePiece(objects[eventId][7]);
                    }
                    // The announcement is shown only once; canSave is cleared so it does not
                    // repeat.
                    if (canSave) {
                        canSave = false;
                        levelOffset = 615;
                        baseX = 381;
                        mode = 119;
                    }
                } else {
                    skillLevels[10] = (short) (skillLevels[10] + 4);
                }
                int indexOfWormism = 6;
                byte rumFactor = 0;
                if (activeSkill == indexOfWormism + 4) {
                    rumFactor = ammo;
                }
                // Same cap rule as the generic weapon case, using row 6 and reserve slot 10.
                if (skillLevels[indexOfWormism + 4] + rumFactor > Updatable2.ammoLimits[indexOfWormism][1]) {
                    skillLevels[indexOfWormism + 4] = (short) (Updatable2.ammoLimits[indexOfWormism][1] - rumFactor);
                }
                if (activeSkill == 10 && ammo == 0) {
                    skillLevels[10] = 0;
                    ammo = 4;
                }
                flags[rum] = true;
                break;
            }
            case 28:
                alreadyMax = addHealth(10);
                if (isUnlocked(7)) {
                    addHealth(5);
                }
                break;
            case 30:
                // Gold below 500 and a real event entry are both required. goldAmount keeps the
                // value from before the gain.
                if (gold < 500 && eventId != (short) -1) {
                    goldAmount = gold;
                    addGold(objects[eventId][9]);
                } else {
                    alreadyMax = false;
                }
                break;
            case 35:
                addEnergy(5);
                break;
            default:
                break;
        }

        if (alreadyMax && skillId > -1 && !alreadyMax && skillId > -1 && mode == 50) {
            startPopup(skillId);
        }
        return alreadyMax;
    }

    /**
     * delayTimer holds the item id the popup refers to.
     */
    private void startPopup(int n) {
        attackTimer = 10;
        delayTimer = n;
        popupId = 601;
    }

    /**
     * Raises only the cap, to 150; the current value is unchanged.
     */
    private void boostCap(byte b) {
        switch (b) {
            case 0:
                maxHealth = 150;
                return;
            case 1:
                maxEnergy = 150;
                break;
            default:
                break;
        }
    }

    private boolean isUnlocked(int n) {
        return eventFlags[n];
    }

    /**
     * Picks the player animation frame from state, facing and the equipped item, then pushes it
     * straight away. The first two states use 9 frames per direction and state 2 uses 8. Unlisted
     * states leave the animation unchanged.
     */
    private void updateSprite() {
        int angle = SpriteData.frameBounds[((GameScreen) this).facing][2];
        switch (((GameScreen) this).state) {
            case 0:
            case 13:
                ((BaseCanvas) this).setAnimation(0, 3072, angle * 9 + (((GameScreen) this).currentAnim + 1));
                break;
            case 1:
            case 14:
                ((BaseCanvas) this).setAnimation(0, 3072, SpriteData.frameBounds[((GameScreen) this).facing][6] + (((GameScreen) this).currentAnim + 1));
                break;
            case 2:
                ((BaseCanvas) this).setAnimation(0, 3072, 180 + angle * 8 + (((GameScreen) this).currentAnim));
                break;
            case 4:
                ((BaseCanvas) this).setAnimation(0, 3072, 212 + angle);
                break;
            case 5:
            case 6:
                ((BaseCanvas) this).setAnimation(0, 3072, 216 + angle * 2);
                break;
            case 8:
                ((BaseCanvas) this).setAnimation(0, 3072, 217 + angle * 2);
                break;
            case 11:
                ((BaseCanvas) this).setAnimation(0, 3072, 224);
                break;
            default:
                break;
        }
        flushSprites();
    }

    private boolean flushSprites() {
        return ((BaseCanvas) this).advanceAnimation(0, frameTime);
    }

    /**
     * Positions are fixed point with 8 fractional bits, so >> 8 gives pixels. The player box is
     * tested at x + 5 against 40x48 rectangles. A hit inside the 4-pixel strip 22 pixels down
     * starts a dodge. A hit anywhere else undoes this step's frameBounds movement and pushes the
     * player 3 pixels (768) away from the obstacle's vertical middle. Each hit array stores x,y
     * pairs, so its length must be even. The byte loop counter keeps each array below 128 entries.
     */
    private void moveHero() {
        boolean hit = false;
        if (!this.dodging) {
            if (this.facing == 0) {
                int len2 = this.hitXs == null ? 0 : this.hitXs.length;
                // Only the first overlapping pair is handled; the break stops further checks this
                // frame.
                for (byte b1Loc = 0; b1Loc < len2; b1Loc += 2) {
                    if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.hitXs[b1Loc], this.hitXs[b1Loc + 1], 40, 48)) {
                        hit = true;
                        if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.hitXs[b1Loc], this.hitXs[b1Loc + 1] + 22, 40, 4)) {
                            this.cursor2 = 0;
                            this.moveSpeed = 153;
                            this.dodgeSide = 0;
                            this.dodging = true;
                        } else {
                            this.playerX -= SpriteData.frameBounds[this.facing][0] << 8;
                            this.playerY -= SpriteData.frameBounds[this.facing][1] << 8;
                            if ((this.playerY >> 8) > (this.hitXs[b1Loc + 1] + 24)) {
                                this.playerY -= 768;
                            } else {
                                this.playerY += 768;
                            }
                        }
                        break;
                    }
                }
                // The second list is scanned only when the first had no hit. Its own hits do not
                // set the flag, but the break still ends the scan.
                if (hit == false) {
                    len2 = this.hitYs == null ? 0 : this.hitYs.length;
                    for (byte b2Loc = 0; b2Loc < len2; b2Loc = (byte) (b2Loc + 2)) {
                        if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.hitYs[b2Loc], this.hitYs[b2Loc + 1], 40, 48)) {
                            if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.hitYs[b2Loc], this.hitYs[b2Loc + 1] + 22, 40, 4)) {
                                this.cursor2 = 1;
                                this.moveSpeed = 200;
                                this.dodgeSide = 1;
                                this.dodging = true;
                            } else {
                                this.playerX -= SpriteData.frameBounds[this.facing][0] << 8;
                                this.playerY -= SpriteData.frameBounds[this.facing][1] << 8;
                                if ((this.playerY >> 8) > (this.hitYs[b2Loc + 1] + 24)) {
                                    this.playerY -= 768;
                                } else {
                                    this.playerY += 768;
                                }
                            }
                            break;
                        }
                    }
                }
            } else if (this.facing == 1) {
                int len1 = this.pathC == null ? 0 : this.pathC.length;
                for (byte b3Prob3 = 0; b3Prob3 < len1; b3Prob3 += 2) {
                    if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.pathC[b3Prob3], this.pathC[b3Prob3 + 1], 40, 48)) {
                        hit = true;
                        if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.pathC[b3Prob3], this.pathC[b3Prob3 + 1] + 22, 40, 4)) {
                            this.cursor2 = 1;
                            this.moveSpeed = 20;
                            this.dodgeSide = 0;
                            this.dodging = true;
                        } else {
                            this.playerX -= SpriteData.frameBounds[this.facing][0] << 8;
                            this.playerY -= SpriteData.frameBounds[this.facing][1] << 8;
                            if ((this.playerY >> 8) > (this.pathC[b3Prob3 + 1] + 24)) {
                                this.playerY -= 768;
                            } else {
                                this.playerY += 768;
                            }
                        }
                        break;
                    }
                }
                if (hit == false) {
                    len1 = this.pathD == null ? 0 : this.pathD.length;
                    for (byte bArea = 0; bArea < len1; bArea += 2) {
                        if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.pathD[bArea], this.pathD[bArea + 1], 40, 48)) {
                            if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.pathD[bArea], this.pathD[bArea + 1] + 22, 40, 4)) {
                                this.cursor2 = 0;
                                this.moveSpeed = 333;
                                this.dodgeSide = 1;
                                this.dodging = true;
                            } else {
                                this.playerX -= SpriteData.frameBounds[this.facing][0] << 8;
                                this.playerY -= SpriteData.frameBounds[this.facing][1] << 8;
                                if ((this.playerY >> 8) > (this.pathD[bArea + 1] + 24)) {
                                    this.playerY -= 768;
                                } else {
                                    this.playerY += 768;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // While dodging, the player moves 1024 units (4 pixels) per call. The direction is set by
        // moveSpeed, which is used as an angle in degrees here.
        if (this.dodging) {
            int dx = sinScaled(1024, this.moveSpeed);
            int dy = cosScaled(1024, this.moveSpeed);
            this.playerX += dx;
            this.playerY += dy;
        }
        return;
    }

    /**
     * 2304 is 9 pixels in the 8-bit fixed-point position. Both facing values apply the same rule.
     */
    private void clampHeight(int playerXInTiles, int playerYInTiles) {
        if (this.facing == 0) {
            if (playerYInTiles > this.maxWalkCost) {
                this.playerY += 2304;
            } else if (playerXInTiles > this.maxWalkCost) {
                this.playerY -= 2304;
            }
        } else if (this.facing == 1) {
            if (playerYInTiles > this.maxWalkCost) {
                this.playerY += 2304;
            } else if (playerXInTiles > this.maxWalkCost) {
                this.playerY -= 2304;
            }
        }
        return;
    }

    /**
     * Pixel coordinates are divided by 8 to get tile cells. Anything outside the map counts as not
     * walkable. The two masks together leave the low 12 bits of the tile value. A tile qualifies
     * only strictly between maxWalkCost and maxTileId.
     */
    private boolean isWalkable(int xx, int yy) {
        int tt = 0;
        if (((xx >> 3) < this.mapWidth) && ((yy >> 3) < this.mapHeight) && ((xx >> 3) > -1) && ((yy >> 3) > -1)) {
            tt = this.dialog.tileAt(xx >> 3, yy >> 3) & 0x1fff;
            tt = tt & 0xfff;
            if ((tt > this.maxWalkCost) && (tt < this.maxTileId)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same bounds and masking as isWalkable, but with no upper limit on the tile value. Off-map
     * cells return false here too.
     */
    private boolean isBlocked(int playerXInTiles, int playerYInTiles) {
        int tt = 0;
        if (((playerXInTiles >> 3) < this.mapWidth) && ((playerYInTiles >> 3) < this.mapHeight) && ((playerXInTiles >> 3) > -1) && ((playerYInTiles >> 3) > -1)) {
            tt = this.dialog.tileAt(playerXInTiles >> 3, playerYInTiles >> 3) & 0x1fff;
            tt = tt & 0xfff;
            if (tt > this.maxWalkCost) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Cells are 8 pixels when tileBits is 8, otherwise 16. Returns -1 off the map, so callers must
     * check for it before using the value as a tile id.
     */
    private int getTileId(int xx, int yy) {
        int tt = 0;
        int shift = 3;
        if (this.tileBits == 8) {
            shift = 3;
        } else {
            shift = 4;
        }
        if (((xx >> shift) < this.mapWidth) && ((yy >> shift) < this.mapHeight) && ((xx >> shift) > -1) && ((yy >> shift) > -1)) {
            tt = this.dialog.tileAt(xx >> shift, yy >> shift) & 0x1fff;
            tt = tt & 0xfff;
        } else {
            return -1;
        }
        return tt;
    }

    private void enableInput() {
        this.initialized = true;
        return;
    }

    private void disableInput() {
        this.initialized = false;
    }

    /**
     * Scaled sine from a quarter-wave table with indices 0..90, read as fractions of 10000. The
     * offset is in degrees and is first folded into 0..359, so -30 becomes 330 and 370 becomes 10.
     * The other quadrants mirror the table and flip the sign. The result is prob times the table
     * entry, divided by 10000 with integer truncation.
     */
    public static int sinScaled(int prob, int offset) {
        // Only an offset of 360 or more is reduced here. Negative offsets are handled on the next
        // test.
        if (offset >= 360) {
            offset %= 360;
        }
        // In Java, % keeps the sign of the dividend, so -30 % 360 is -30. Adding 360 maps it to
        // 330.
        if (offset < 0) {
            offset = (offset % 360) + 360;
        }

        if (offset <= 90) {
            return prob * ProbabilityTable.cumulativeWeights[90 - offset] / 10000;
        } else if ((offset > 90) && (offset <= 180)) {
            return (-prob) * ProbabilityTable.cumulativeWeights[offset - 90] / 10000;
        } else if ((offset > 180) && (offset <= 270)) {
            return (-prob) * ProbabilityTable.cumulativeWeights[270 - offset] / 10000;
        } else if ((offset > 270) && (offset <= 360)) {
            return prob * ProbabilityTable.cumulativeWeights[offset - 270] / 10000;
        } else {
            return 0;
        }
    }

    /**
     * Scaled cosine from the same quarter-wave table, folded into 0..359 the same way. The first
     * two quadrants return negative values, which matches screen y growing downward.
     */
    public static int cosScaled(int prob, int offset) {
        if (offset >= 360) {
            offset %= 360;
        }
        if (offset < 0) {
            offset = (offset % 360) + 360;
        }
        if (offset <= 90) {
            return (-prob) * ProbabilityTable.cumulativeWeights[offset] / 10000;
        } else if ((offset > 90) && (offset <= 180)) {
            return (-prob) * ProbabilityTable.cumulativeWeights[180 - offset] / 10000;
        } else if ((offset > 180) && (offset <= 270)) {
            return prob * ProbabilityTable.cumulativeWeights[offset - 180] / 10000;
        } else if ((offset > 270) && (offset <= 360)) {
            return prob * ProbabilityTable.cumulativeWeights[360 - offset] / 10000;
        } else {
            return 0;
        }
    }

    /**
     * Estimates the direction from point 1 to point 2 in whole degrees. It finds the first table
     * index whose scaled value, times the distance, lies within the offset of |dy|. If no index
     * matches, the base angle stays 0 before the quadrant mapping. A larger offset accepts a
     * looser match and settles on a smaller index.
     */
    public static int angleBetween(int xx1, int yy1, int xx2, int yy2, int offset) {
        int angle = 0;
        int dx = xx2 - xx1;
        int dy = yy2 - yy1;

        // The squares are summed in int arithmetic before the cast to long.
        long distance = isqrt((long) (dx * dx + dy * dy));
        int x2 = xx2;
        int y2 = yy2;
        int x1 = xx1;
        int y1 = yy1;

        int accuracy = offset;
        int dy2 = y2 - y1;
        if (dy2 < 0) {
            dy2 *= -1;
        }
        // find the table angle whose scaled value matches the vertical distance
        for (int pz = 0; pz < 91; pz++) {
            if ((Math.abs(dy2) >= distance * ProbabilityTable.cumulativeWeights[pz] / 10000L - accuracy)
                    && (Math.abs(dy2) <= distance * ProbabilityTable.cumulativeWeights[pz] / 10000L + accuracy)) {
                angle = pz;
                break;
            }
        }
        // Maps the 0..90 base angle onto the full circle, using which side point 2 lies on along x
        // and y.
        if (x2 <= x1) {
            if (y2 < y1) {
                angle = (360 - angle);
            }
        } else if (y2 < y1) {
            angle += 180;
        } else {
            angle = (180 - angle);
        }

        // Near-vertical correction only applies when |dx| is below 21. For example, angle 88 with
        // dx = 6 becomes 90 + 2 = 92.
        if (Math.abs(dx) < 21) {
            // nearly vertical: bend the angle by the small horizontal offset
            if (angle > 83 && angle < 97) {
                angle = 90 + dx / 3;
            } else if (angle > 264 && angle < 277) {
                angle = 270 + dx / 4;
            }
        }

        return angle;
    }

    /**
     * Integer square root built one bit at a time, from bit 17 down. Each bit is kept only if the
     * square still fits under n, so the result is floor(sqrt(n)), at most 2^18 - 1. For example, n
     * = 50 keeps 4, 2 and 1 but not 8, giving 7.
     */
    public static final long isqrt(long n) {
        long x = 0;
        for (int b = 0x20000; b != 0; b >>= 1) {
            long y;
            if ((y = x | b) * y <= n) {
                x = y;
            }
        }
        return x;
    }

    /**
     * Menu input handling. Modes 62 and 63 cycle the equipped item through owned slots (0..2 or
     * 3..7). Modes 73, 74, 88 and 89 drive the shop list and purchases.
     */
    private void updateState() {
        boolean fire = (isFirePressed() | isBackPressed());
        boolean back = isMenuPressed();
        boolean up = ((BaseCanvas) this).isKeyPressed((byte) 1);
        boolean down = ((BaseCanvas) this).isKeyPressed((byte) 6);
        int min = 3;
        int max = 7;
        switch (this.mode) {
            case 62:
            case 63:
                if (this.mode == 62) {
                    min = 0;
                    max = 2;
                }
                if (up) {
                    ((GameScreen) this).blinkFlags = 300;
                    ((GameScreen) this).currentAnim -= 1;
                    if (((GameScreen) this).currentAnim < min) {
                        ((GameScreen) this).currentAnim = (byte) max;
                    }
                    // Skips slots that are not owned. At least one flag in min..max must be true,
                    // or this loop never ends.
                    while (flags[((GameScreen) this).currentAnim] == false) {
                        ((GameScreen) this).currentAnim -= 1;
                        if (((GameScreen) this).currentAnim < min) {
                            ((GameScreen) this).currentAnim = (byte) max;
                        }
                    }
                } else if (down) {
                    ((GameScreen) this).blinkFlags = 300;
                    ((GameScreen) this).currentAnim += 1;
                    if (((GameScreen) this).currentAnim > max) {
                        ((GameScreen) this).currentAnim = (byte) min;
                    }
                    while (flags[((GameScreen) this).currentAnim] == false) {
                        ((GameScreen) this).currentAnim += 1;
                        if (((GameScreen) this).currentAnim > max) {
                            ((GameScreen) this).currentAnim = (byte) min;
                        }
                    }
                }
                break;
            case 73:
                moveCursor();
                if (fire && rightKey != -1) {
                    this.mode = 88;
                } else if (back) {
                    this.mode = 50;
                }
                break;
            case 74:
                moveCursor();
                if (fire) {
                    this.mode = 89;
                } else if (back) {
                    this.mode = 50;
                }
                break;
            case 88:
                if (fire) {
                    // Not enough coins shows message 216 for 30 ticks instead of moving to the
                    // confirmation mode.
                    if (coins < cash) {
                        dialogId2 = 216;
                        ((GameScreen) this).dialogTimer = 30;
                    } else {
                        this.mode = 97;
                    }
                } else if (back) {
                    this.mode = 73;
                }
                break;
            case 89:
                stepNavigation();
                if (fire) {
                    if (slotAvailable()) {
                        // The price check uses priceTable, but the deducted amount is cash.
                        // goldAmount keeps the amount from before the purchase.
                        if (gold < Updatable.priceTable[slot][jumpTimer]) {
                            dialogId2 = 217;
                            dialogTimer = 30;
                        } else {
                            // Passing -2 marks a purchase, so applySkill skips its first-pickup
                            // announcement. Gold is spent only if the item was accepted.
                            if (tryUseItem(slot, (short) -2)) {
                                goldAmount = gold;
                                gold -= cash;
                            }
                        }
                    } else {
                        dialogId2 = 639;
                        ((GameScreen) this).dialogTimer = 30;
                    }
                } else if (back) {
                    this.mode = 74;
                }
                break;
            default:
                break;
        }
        flushFrame();
    }

    /**
     * Scrolls a window of visibleCount rows starting at firstItem. Going below the end pins the
     * cursor to lastItem; going above the top pins it to firstItem at 0.
     */
    private void moveCursor() {
        boolean up = ((BaseCanvas) this).isKeyPressed((byte) 1);
        boolean down = ((BaseCanvas) this).isKeyPressed((byte) 6);
        if (down) {
            menuItem++;
            if (menuItem > firstItem + visibleCount) {
                firstItem++;
                if (firstItem + visibleCount > rightKey) {
                    firstItem--;
                    menuItem = rightKey;
                }
            }
        } else if (up) {
            menuItem--;
            if (menuItem < firstItem) {
                firstItem--;
                if (firstItem < 0) {
                    firstItem++;
                    if (menuItem < firstItem) {
                        menuItem = firstItem;
                    }
                }
            }
        }
    }

    /**
     * Each entry takes 7 ints: x, y, sprite, depth, angle, alpha, flag. The 105-slot array holds
     * 15 entries and nothing checks bounds, so drawQueueSize must be reset every frame.
     */
    public final void queueDraw(int x, int y, int sprite, int depth, int angle, int alpha, int flag) {
        drawQueue[drawQueueSize++] = x;
        drawQueue[drawQueueSize++] = y;
        drawQueue[drawQueueSize++] = sprite;
        drawQueue[drawQueueSize++] = depth;
        drawQueue[drawQueueSize++] = angle;
        drawQueue[drawQueueSize++] = alpha;
        drawQueue[drawQueueSize++] = flag;
    }

    /**
     * Same 7-int layout in a 350-slot array, which holds 50 entries. overlayQueueSize must be
     * reset before it overflows.
     */
    private void drawEffect(int x, int y, int sprite, int depth, int angle, int alpha, int flag) {
        overlayQueue[overlayQueueSize++] = x;
        overlayQueue[overlayQueueSize++] = y;
        overlayQueue[overlayQueueSize++] = sprite;
        overlayQueue[overlayQueueSize++] = depth;
        overlayQueue[overlayQueueSize++] = angle;
        overlayQueue[overlayQueueSize++] = alpha;
        overlayQueue[overlayQueueSize++] = flag;
    }

    /**
     * Entries are stored in world coordinates and shifted by the camera here. Flag 0 draws a full
     * frame, flag 4 draws the shared entity frame, and any other flag draws a single sprite.
     */
    private void drawQueued() {
        for (byte i2 = 0; i2 < overlayQueueSize; i2 += 7) {
            byte entry = i2;
            if (overlayQueue[entry + 6] == 0) {
                ((BaseCanvas) this).drawFrame(this.graphics, this.frames[this.overlayQueue[entry + 2]], this.overlayQueue[entry + 3], this.overlayQueue[entry + 4],
                        this.overlayQueue[entry] - this.cameraX, this.overlayQueue[entry + 1] - this.cameraY, this.overlayQueue[entry + 5]);
            } else if (this.overlayQueue[entry + 6] == 4) {
                ((BaseCanvas) this).drawFrame(this.graphics, this.entities, 18432, 0, this.overlayQueue[entry] - this.cameraX, this.overlayQueue[entry + 1] - this.cameraY, 0);
            } else {
                ((BaseCanvas) this).drawSprite(this.graphics, this.frames[this.overlayQueue[entry + 2]], this.overlayQueue[entry + 3],
                        this.overlayQueue[entry] - this.cameraX, this.overlayQueue[entry + 1] - this.cameraY, this.overlayQueue[entry + 5]);
            }
        }
    }

    // Records of 7 ints: x, y, frame set, frame, extra, anchor, mode
    // Fixed-point positions (8 fractional bits)

    private void drawQueuedSprites() {
        // Each queued record is 7 ints, so the loop steps by 7; drawQueue holds 105 ints, i.e. 15
        // records. The byte counter works because 105 fits in a byte, but a queue past 127 ints
        // would wrap the index negative.
        for (byte i = 0; i < drawQueueSize; i += 7) {
            byte idx = i;
            // Mode 0 uses drawSpriteFrame, which also takes the extra value; any other mode uses
            // drawSprite and ignores it. Positions are world coordinates shifted by the camera.
            if (drawQueue[idx + 6] == 0)
                drawFrame(graphics, frames[drawQueue[idx + 2]], drawQueue[idx + 3], drawQueue[idx + 4], drawQueue[idx] - cameraX, drawQueue[idx + 1] - cameraY, drawQueue[idx + 5]);
            else
                drawSprite(graphics, frames[drawQueue[idx + 2]], drawQueue[idx + 3], drawQueue[idx] - cameraX, drawQueue[idx + 1] - cameraY, drawQueue[idx + 5]);
        }
    }

    // Appends a 7-int entry to drawData and records its start in bonusList
    public final void drawObject(int layer, int flags, int texIndex, int frameIndex, int x, int y, int z) {
        // There are no bounds checks. bonusList holds 75 starts and drawData holds 525 ints, which
        // is 75 entries of 7, so the 76th call in a frame throws ArrayIndexOutOfBoundsException.
        bonusList[bonusCount++] = drawDataPos;
        frameBuf[drawDataPos++] = layer;
        frameBuf[drawDataPos++] = flags;
        frameBuf[drawDataPos++] = texIndex;
        frameBuf[drawDataPos++] = frameIndex;
        frameBuf[drawDataPos++] = x;
        frameBuf[drawDataPos++] = y;
        frameBuf[drawDataPos++] = z;
    }

    private void resetDrawQueues() {
        // Only the counters are cleared, and stale array contents stay behind. Every reader is
        // bounded by these counts, so all four must reset together.
        drawDataPos = 0;
        drawQueueSize = 0;
        bonusCount = 0;
        overlayQueueSize = 0;
    }

    // Orders entries by their second value (flags)
    private void sortBonusList() {
        // This is a selection-style exchange sort over start offsets only, so the entries in
        // drawData never move. Equal keys may change relative order, which makes the sort
        // unstable. The cost is O(n^2) with n at most 75.
        for (byte i = 0; i < bonusCount; i++) {
            for (int j = i + 1; j < bonusCount; j++) {
                // The comparison uses offset +1, the second stored value (flags), not the layer at
                // +0. For example, starts 0 and 7 with flags 3 and 1 are swapped so that 7 comes
                // first.
                if (frameBuf[bonusList[i] + 1] > frameBuf[bonusList[j] + 1]) {
                    short temp = bonusList[i];
                    bonusList[i] = bonusList[j];
                    bonusList[j] = temp;
                }
            }
        }
    }

    private void initState() {
        message = new String(" ");
        action = 2;
        itemFlags = null;
        // A fresh array per init, so every flag starts out false.
        itemFlags = new boolean[4];
        endTime = 0L;
        startTime = 0L;
        totalDistance = 0;
        // 525 = 75 * 7, which sizes this to the 75-entry bonusList below.
        frameBuf = new int[525];
        this.bonusList = new short[75];
        labels = new String[]{" ", " ", " "};
        keyCodes = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17, 10, 3, 16, 19};
        // This table differs from keyCodes only at index 8 (21 instead of 8) and is never stored
        // anywhere.
        byte[] altKeyCodes = {1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
        // This runs after the arrays above are allocated, so it can read them.
        saveGameData((byte) 0);
    }

    // Draws a small triangle marker; kind selects direction and colour
    private static void drawArrow(Graphics g, int kind, int x, int y) {
        // Kinds 0 and 2 draw a 10-pixel-wide triangle over 5 rows. Kinds 1 and 3 draw a
        // 10-pixel-tall one over 5 columns, mirrored about x. The colour is yellow in each of
        // these.
        if (kind == 0) {
            g.setColor(255, 255, 0);
            g.drawLine(x, y + 4, x + 9, y + 4);
            g.drawLine(x + 1, y + 3, x + 8, y + 3);
            g.drawLine(x + 2, y + 2, x + 7, y + 2);
            g.drawLine(x + 3, y + 1, x + 6, y + 1);
            g.drawLine(x + 4, y, x + 5, y);
            return;
        }
        if (kind == 2) {
            g.setColor(255, 255, 0);
            g.drawLine(x, y, x + 9, y);
            g.drawLine(x + 1, y + 1, x + 8, y + 1);
            g.drawLine(x + 2, y + 2, x + 7, y + 2);
            g.drawLine(x + 3, y + 3, x + 6, y + 3);
            g.drawLine(x + 4, y + 4, x + 5, y + 4);
            return;
        }
        if (kind == 3) {
            g.setColor(255, 255, 0);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x - 1, y + 1, x - 1, y + 8);
            g.drawLine(x - 2, y + 2, x - 2, y + 7);
            g.drawLine(x - 3, y + 3, x - 3, y + 6);
            g.drawLine(x - 4, y + 4, x - 4, y + 5);
            return;
        }
        if (kind == 1) {
            g.setColor(255, 255, 0);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x + 1, y + 1, x + 1, y + 8);
            g.drawLine(x + 2, y + 2, x + 2, y + 7);
            g.drawLine(x + 3, y + 3, x + 3, y + 6);
            g.drawLine(x + 4, y + 4, x + 4, y + 5);
            return;
        }
        if (kind == 4) {
            // Kind 4 draws four black triangles around a 10x10 box at (x, y), which reads as a
            // cursor frame.
            g.setColor(0);
            g.drawLine(x + 10, y, x + 10, y + 9);
            g.drawLine(x + 11, y + 1, x + 11, y + 8);
            g.drawLine(x + 12, y + 2, x + 12, y + 7);
            g.drawLine(x + 13, y + 3, x + 13, y + 6);
            g.drawLine(x + 14, y + 4, x + 14, y + 5);
            g.drawLine(x - 3, y, x - 3, y + 9);
            g.drawLine(x - 4, y + 1, x - 4, y + 8);
            g.drawLine(x - 5, y + 2, x - 5, y + 7);
            g.drawLine(x - 6, y + 3, x - 6, y + 6);
            g.drawLine(x - 7, y + 4, x - 7, y + 5);
            g.drawLine(x - 1, y - 1, x + 8, y - 1);
            g.drawLine(x, y - 2, x + 7, y - 2);
            g.drawLine(x + 1, y - 3, x + 1 + 5, y - 3);
            g.drawLine(x + 2, y - 4, x + 2 + 3, y - 4);
            g.drawLine(x + 3, y - 5, x + 3 + 1, y - 5);
            g.drawLine(x - 1, y + 10, x + 8, y + 10);
            g.drawLine(x, y + 11, x + 7, y + 11);
            g.drawLine(x + 1, y + 12, x + 1 + 5, y + 12);
            g.drawLine(x + 2, y + 13, x + 2 + 3, y + 13);
            g.drawLine(x + 3, y + 14, x + 3 + 1, y + 14);
            return;
        }
        // Kinds 5 and 6 draw three triangles in one colour, using translate to place each one.
        // Every translate is undone before returning, and the Graphics origin must come back
        // unchanged or later drawing would be shifted.
        if (kind == 5) {
            g.setColor(65280);
            g.translate(0, 5);
            g.drawLine(x, y + 4, x + 9, y + 4);
            g.drawLine(x + 1, y + 3, x + 8, y + 3);
            g.drawLine(x + 2, y + 2, x + 7, y + 2);
            g.drawLine(x + 3, y + 1, x + 6, y + 1);
            g.drawLine(x + 4, y, x + 5, y);
            g.translate(0, -5);
            g.translate(16, -4);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x - 1, y + 1, x - 1, y + 8);
            g.drawLine(x - 2, y + 2, x - 2, y + 7);
            g.drawLine(x - 3, y + 3, x - 3, y + 6);
            g.drawLine(x - 4, y + 4, x - 4, y + 5);
            g.translate(-16, 4);
            g.translate(-12, -4);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x + 1, y + 1, x + 1, y + 8);
            g.drawLine(x + 2, y + 2, x + 2, y + 7);
            g.drawLine(x + 3, y + 3, x + 3, y + 6);
            g.drawLine(x + 4, y + 4, x + 4, y + 5);
            g.translate(12, 4);
            return;
        }
        // This is the same shape as kind 5 but red, with the side triangles placed 7 pixels out
        // instead of 16 and 12. Any kind above 6, or below 0, draws nothing.
        if (kind == 6) {
            g.setColor(16711680);
            g.translate(0, 5);
            g.drawLine(x, y + 4, x + 9, y + 4);
            g.drawLine(x + 1, y + 3, x + 8, y + 3);
            g.drawLine(x + 2, y + 2, x + 7, y + 2);
            g.drawLine(x + 3, y + 1, x + 6, y + 1);
            g.drawLine(x + 4, y, x + 5, y);
            g.translate(0, -5);
            g.translate(7, -4);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x - 1, y + 1, x - 1, y + 8);
            g.drawLine(x - 2, y + 2, x - 2, y + 7);
            g.drawLine(x - 3, y + 3, x - 3, y + 6);
            g.drawLine(x - 4, y + 4, x - 4, y + 5);
            g.translate(-7, 4);
            g.translate(-7, -4);
            g.drawLine(x, y, x, y + 9);
            g.drawLine(x + 1, y + 1, x + 1, y + 8);
            g.drawLine(x + 2, y + 2, x + 2, y + 7);
            g.drawLine(x + 3, y + 3, x + 3, y + 6);
            g.drawLine(x + 4, y + 4, x + 4, y + 5);
            g.translate(7, 4);
        }
    }

    private void refreshView() {
        computeViewBounds();
    }

    // Loads the resources belonging to the current loading step
    private void loadStepResources() {
        // The frames table is created lazily so that repeated loading passes keep the sprite sets
        // already loaded.
        if (frames == null) {
            frames = new SpriteRegion[18][];
        }
        if (loadStep == 5) {
            // The splash image survives reloads, while the HUD and panel images are replaced on
            // every pass through step 5.
            if (splashImage == null) {
                splashImage = ResourceLoader.loadImage(1035);
            }
            hudImage = ResourceLoader.loadImage(32768);
            panelImage = ResourceLoader.loadImage(32769);
            // The level object is created before any code that uses level.entities, such as
            // resetEnemies.
            level = new EnemyAi(this);
            frames[0] = ResourceLoader.loadSprites(3073);
            loadSpriteData(3072);
            cacheSprites(3072, true);
        } else if (loadStep == 10) {
            // A new Random instance is created, with its default seed, every time step 10 runs.
            random = new Random();
            frames[4] = ResourceLoader.loadSprites(5121);
            loadSpriteData(5120);
            cacheSprites(5120, true);
        } else if (loadStep == 15) {
            initSlots();
            iconSprites = ResourceLoader.loadSprites(1029);
        } else if (loadStep == 20) {
            // initState allocates drawData and bonusList, so no draw entries may be added before
            // step 20.
            initState();
            frames[2] = ResourceLoader.loadSprites(4099);
            loadSpriteData(4096);
            cacheSprites(4096, true);
        } else if (loadStep == 25) {
            frames[13] = ResourceLoader.loadSprites(9219);
            loadSpriteData(9217);
            cacheSprites(9217, true);
        } else if (loadStep == 30) {
            frames[14] = ResourceLoader.loadSprites(10241);
            loadSpriteData(1025);
            setAnimation(1, 1025, 0);
            frames[15] = ResourceLoader.loadSprites(10242);
            loadSpriteData(10240);
        } else if (loadStep == 35) {
            frames[5] = ResourceLoader.loadSprites(12289);
            loadSpriteData(12288);
            cacheSprites(12288, true);
        } else if (loadStep != 38 && loadStep == 39) {
            // In mode 4 the player sprites are not loaded, so playerSprites keeps whatever it held
            // before.
            if (stage != 4) {
                playerSprites = ResourceLoader.loadSprites(4102);
                loadSpriteData(4098);
            }
            panelSprites = ResourceLoader.loadSprites(25601);
            loadSpriteData(25600);
            overlayImage = ResourceLoader.loadImage(1036);
        }
        // This release runs after every step, including steps that loaded nothing.
        ResourceLoader.release(null);
    }

    public final void loadSpriteData(int id) {
        super.loadSpriteData(id);
    }

    // Loads mode-dependent resources for the current loading step
    private void loadModeResources() {
        switch (loadStep) {
            case 5:
                // Mode 1 uses playTrack, and every other mode uses loadAlternateTrack. Both paths
                // reset trackPosition to 0.
                if (stage == 1) {
                    soundPlayer.loadSound(1, 21504, 1, 0);
                    trackPosition = 0;
                } else {
                    soundPlayer.loadSound(1, 22528, 1, 0);
                    trackPosition = 0;
                }
                // The null checks make these loads happen only once across repeated passes for
                // modes above 1.
                if (stage > 1 && effectSprites == null) {
                    effectSprites = ResourceLoader.loadSprites(1031);
                    loadSpriteData(1027);
                    cacheSprites(1027, true);
                }
                if (stage > 1 && frames[6] == null) {
                    frames[6] = ResourceLoader.loadSprites(6145);
                    loadSpriteData(6144);
                    cacheSprites(6144, true);
                    // The early return only skips the final break, so it has no further effect.
                    return;
                }
                break;
            case 8:
                return;
            case 15:
                introSprites = null;
                introEffectSprites = null;
                // The intro sets are cleared first, so in every mode other than 1 they stay null
                // after this step.
                if (stageSprites == null && stage != 2) {
                    stageSprites = ResourceLoader.loadSprites(30720);
                }
                // `gameMode != 2` is redundant because only mode 1 passes this test.
                if (stage != 2 && stage == 1) {
                    introSprites = ResourceLoader.loadSprites(4101);
                    introEffectSprites = ResourceLoader.loadSprites(8193);
                    loadSpriteData(8192);
                    return;
                }
                break;
            case 16:
                // frames[3] is cleared before the switch, so modes other than 1 and 2 leave it
                // null.
                frames[3] = null;
                switch (stage) {
                    case 1:
                        frames[3] = ResourceLoader.loadSprites(4100);
                        loadSpriteData(4097);
                        entities = ResourceLoader.loadSprites(18434);
                        loadSpriteData(18432);
                        cacheSprites(18432, true);
                        return;
                    case 2:
                        frames[3] = ResourceLoader.loadSprites(31745);
                        loadSpriteData(31744);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void resetPlayer() {
        targetEnemy = -1;
        cutsceneActive = false;
        carrying = false;
        resetTargetState();
        hasTarget = false;
        targetLocked = false;
        targetSlot = -1;
        targetKind = -1;
        state = 0;
        bossActive = false;
        bossDefeated = false;
        // On a fresh start, which is when continueGame is false, inventory and progression are
        // reset. On a continue they are kept. The continue flag is consumed right after.
        if (!continueGame) {
            health = 100;
            currentAnim = -1;
            activeSkill = -1;
            experience = 0;
            previousWeapon = -1;
            displayedWeapon = -1;
            savedHealth = 100;
            maxHealth = 100;
            reloadTimer = 0;
            grenades = 0;
            attackCount = 0;
            deathCount = 0;
            canFire = true;
            armor = 100;
            gold = 0;
            for (byte i = 0; i < 8; i++) {
                flags[i] = false;
            }
            // All 16 ammo slots are set to -1, which differs from 0.
            for (byte i = 0; i <= 15; i++) {
                skillLevels[i] = -1;
            }
            for (byte i = 0; i < 17; i++) {
                eventFlags[i] = false;
            }
            for (byte i = 0; i < 10; i++) {
                keysCollected[i] = false;
            }
            // Only slots 0 to 14 are reset here; inventorySlots[15] keeps its old value.
            for (byte i = 0; i < 15; i++) {
                inventorySlots[i] = -1;
            }
            // Row 0 is skipped, and only rows longer than 13 have column 13 cleared.
            for (byte i = 1; i < Updatable2.damageTable.length; i++) {
                if (Updatable2.damageTable[i].length > 13) {
                    Updatable2.damageTable[i][13] = 0;
                }
            }
        }
        continueGame = false;
        selectedItem = -1;
        hoverItem = -1;
        moveSpeed = 155;
        gaugeState = 0;
        gaugeActive = false;
        pendingAction = -1;
        lastHitEnemy = -1;
        lastHitType = -1;
        hitFlash = 0;
        fallTimer = 0;
        jumpTimer = 0;
        // keepCheckpoint lets a restart keep the last checkpoint instead of clearing it.
        if (!keepCheckpoint) {
            checkpoint = -1;
        }
        checkpointDirection = 0;
        pendingItem = -1;
        onLadder = false;
        damaged = false;
        dying = false;
        jumping = false;
        weaponFiring = false;
        crouching = false;
        effectX = 0;
        effectY = 0;
        effectDX = 0;
        effectDY = 0;
        blinkTimer = 0;
        invulnTimer = 0;
        stepCount = 0;
        resetState();
        // Cheat: start fully equipped
        if (cheatEnabled) {
            cheatEnabled = false;
            flags[2] = true;
            flags[1] = true;
            flags[0] = true;
            flags[3] = true;
            skillLevels[3] = 1;
            flags[4] = true;
            flags[6] = true;
            flags[5] = true;
            grenades = 9;
            attackCount = 9;
            health = 90;
            gold = 400;
            experience = 100;
        }
        selectEntry();
    }

    // Puts enemies back into their spawn state and animation
    private void resetEnemies() {
        for (int i = 0; i < itemTotal; i++) {
            // This applies only to entities of type at most 12 that match a mode-specific test. In
            // mode 1, `[17] != 0 || [17] != 1` is always true, so that clause filters nothing.
            if (level.entities[i] != null && level.entities[i][0] <= 12
                    && (stage == 1 && level.entities[i][11] == 2 || level.entities[i][0] < 9 && level.entities[i][4] != 0 && level.entities[i][4] != 32)
                    && (stage != 1 || level.entities[i][17] != 0 || level.entities[i][17] != 1)
                    && (stage != 2 || level.scriptedMode <= 0 || level.entities[i][0] >= 9 || level.entities[i][17] != 14)) {
                // Types 0, 1, 7 and 8 in states 5, 6 or 7 are put back at their spawn position and
                // frame, taken from spawnFrames indexed by entity field 17.
                if (level.entities[i][0] < 9 && (level.entities[i][11] == 5 || level.entities[i][11] == 7 || level.entities[i][11] == 6)) {
                    switch (level.entities[i][0]) {
                        case 0:
                        case 1:
                        case 7:
                        case 8:
                            level.entities[i][2] = EnemyAi.directionTable[level.entities[i][17]][0];
                            level.entities[i][3] = EnemyAi.directionTable[level.entities[i][17]][1];
                            level.entities[i][16] = EnemyAi.directionTable[level.entities[i][17]][2];
                            level.entities[i][36] = 0;
                            // Enemy animation slots start at 75, so entity i uses slot 75 + i.
                            setAnimation(75 + i, level.delayFor(i), 0 + level.entities[i][16] + EnemyAi.zero());
                            level.entities[i][4] = 2;
                            break;
                        default:
                            break;
                    }
                } else if ((level.entities[i][11] == 0 || level.entities[i][11] == 8) && level.entities[i][0] < 9) {
                    // States 0 and 8 only switch to the animation offset by 4 and set field 4 to
                    // 1, without moving the entity.
                    setAnimation(75 + i, level.delayFor(i), 4 + level.entities[i][16] + EnemyAi.zero());
                    level.entities[i][4] = 1;
                }
            }
        }
        // In mode 2, once the event has fired, groups 4 and 5 are forced back into an active
        // state. This uses member start 11 and 12 and the member count from field 5.
        if (stage == 2 && eventTriggered) {
            level.attrs[4][4] = 2;
            level.attrs[5][4] = 2;
            level.attrs[4][3] = 0;
            level.attrs[5][3] = 0;
            level.attrs[4][6] = 11;
            level.attrs[5][6] = 12;
            for (int group = 4; group <= 5; group++) {
                for (int j = level.attrs[group][6]; j < level.attrs[group][6] + level.attrs[group][5]; j++) {
                    level.entities[level.findIndexById(j)][33] = 1;
                    level.entities[level.findIndexById(j)][4] = 2;
                    level.entities[level.findIndexById(j)][5] = 100;
                    level.entities[level.findIndexById(j)][2] = EnemyAi.directionTable[level.entities[level.findIndexById(j)][17]][0];
                    level.entities[level.findIndexById(j)][3] = EnemyAi.directionTable[level.entities[level.findIndexById(j)][17]][1];
                    level.entities[level.findIndexById(j)][16] = EnemyAi.directionTable[level.entities[level.findIndexById(j)][17]][2];
                    level.entities[level.findIndexById(j)][11] = 6;
                    setAnimation(75 + level.findIndexById(j), level.delayFor(level.findIndexById(j)), 0 + level.entities[level.findIndexById(j)][16] + EnemyAi.zero());
                }
            }
        }
        if (stage == 1) {
            // The alarm stays raised only when group 1 is in state 2.
            if (level.attrs[1][3] == 2) {
                level.level = 202;
                return;
            }
            level.level = 0;
        }
    }

    // Restores the player at the current checkpoint
    private void respawnAtCheckpoint() {
        lastSound = -1;
        soundRepeat = 0;
        clearEvents();
        action = 2;
        redraw = true;
        // In mode 1, targets of kind 11 to 13 are dropped on respawn.
        if (stage == 1 && targetKind >= 11 && targetKind <= 13 && hasTarget) {
            targetSlot = -1;
            targetKind = -1;
            hasTarget = false;
        }
        // Leaving state 13 or 14 drops the carried object at the player's tile. The position is
        // shifted right by 8 to turn fixed point into whole units.
        if (state == 13 || state == 14) {
            carrying = false;
            // The carried object is only repositioned when its field 3 is 0.
            if (carriedObject > -1 && objects[carriedObject][3] == 0) {
                objects[carriedObject][2] = 0;
                objects[carriedObject][0] = (short) (playerX >> 8);
                objects[carriedObject][1] = (short) (playerY >> 8);
            }
        }
        if (stage == 2 && eventTriggered) {
            flags[6] = false;
        }
        messageState = 0;
        actionTarget = -1;
        actionPhase = 0;
        cutsceneActive = false;
        redraw = true;
        paused = false;
        resetDrawQueues();
        targetEnemy = -1;
        resetTargetState();
        showHud = false;
        hudFade = 0;
        resetSlots();
        // checkpoint must be a valid mapObjects index here. It is -1 after a reset without
        // keepCheckpoint, and this method would then throw.
        playerX = objects[checkpoint][0] << 8;
        // The 15 is added before the shift, so for example a checkpoint y of 100 gives (100 + 15)
        // << 8 = 29440.
        playerY = objects[checkpoint][1] + 15 << 8;
        health = savedHealth;
        state = 0;
        facing = checkpointDirection;
        dying = false;
        // If the player has no weapon but owns weapon 3, weapon 3 is equipped.
        if (currentAnim < 0 && flags[3]) {
            currentAnim = 3;
            displayedWeapon = 3;
            activeSkill = 3;
        }
        short index = 0;
        // In mode 2 with the event fired, the first map object of kind 26 has field 2 cleared and
        // weapon 3 is forced. When the condition fails, nothing in the loop changes.
        while (index < entryCount) {
            if (objects[index][4] != 26 || stage != 2 || !eventTriggered) {
                index++;
                continue;
            }
            objects[index][2] = 0;
            currentAnim = 3;
            displayedWeapon = 3;
            activeSkill = 3;
            break;
        }
        zoneIndex = (byte) objects[checkpoint][6];
        // An index outside zoneCount marks the zone as unknown with type -1 rather than reading
        // zoneInfo.
        if (zoneIndex < zoneCount) {
            zoneX = zoneInfo[zoneIndex][0];
            zoneY = zoneInfo[zoneIndex][1];
            zoneType = (byte) zoneInfo[zoneIndex][2];
        } else {
            zoneType = -1;
        }
        selectEntry();
        // Enemies are reset before their sprites are refreshed, so the refresh sees the spawn
        // animations.
        resetEnemies();
        // weaponAmmoIndex must be 0 or more whenever currentWeapon is above 3, because it indexes
        // ammo.
        if (currentAnim > 3 && reloadTimer <= 0 && skillLevels[activeSkill] > 0) {
            messageTimer = 20;
            messageState = 1;
            messageIndex = 0;
        }
        // Both link ends are cleared only when both are set, and the pair is then reset to -1.
        if (stage == 2 && level.firstSlot != -1 && level.secondSlot != -1) {
            level.damageData[level.firstSlot] = -1;
            level.damageData[level.secondSlot] = -1;
            level.cooldownBuf[level.firstSlot] = -1;
            level.cooldownBuf[level.secondSlot] = -1;
            level.firstSlot = -1;
            level.secondSlot = -1;
        }
        // eventTriggered is cleared only after resetEnemies and the weapon checks above have used
        // it.
        eventTriggered = false;
        stepCount = 0;
    }
// Game play

    /**
     * Reinitialize attribute values.
     */
    private void resetState() {
        this.hurt = false;
        this.stunned = false;
        this.charged = false;
        this.time = 0;
        this.elapsed = 0;
        this.startTime = 0L;
        this.pendingAction = -1;
        this.actionPhase = 0;
        this.attackTimer = 0;
        this.noFire = false;
        this.idleCount2 = 0;
        this.hitCount = 0;
        this.direction = -1;
        clearTarget();
        this.animFrame3 = 0;
        this.facingRight = false;
        this.climbState = 0;
        this.cooldown = 0;
        this.lastTile = -1;
        this.doorState = 0;
        this.gridW = -1;
        this.gridH = -1;
        this.wasHit = false;
        this.enemyIndex = -1;
    }

    private void resetTargetState() {
        targetX = 0;
        targetY = 0;
        carrying = false;
        isAdjacent = false;
        lastTarget2 = 0;
        scanIdx = 0;
        currentTargetId = -1;
    }

    private void clearTarget() {
        this.carrying = false;
        this.isAdjacent = false;
        this.scanIdx = 0;
    }

    /**
     * Cycle through viable targets.
     * @see #isValidObjectTarget(int)
     * @see #isValidItemTarget(int)
     * @see #isValidEntityTarget(int)
     */
    private void updateTarget() {
        if (this.health <= 0) {
            return;
        }
        boolean tab = false;
        // Targeting runs when nothing is held in states 0, 6 or 13. It also runs while holding a
        // target if the cycle key 11 is held, the target is an enemy (isAdjacent) or an item
        // (hasTarget2).
        if ((!this.carrying && (this.state == 0 || this.state == 6 || this.state == 13)) || (this.carrying && isActionHeld(11)) || (this.carrying && this.isAdjacent) || (this.carrying && this.hasTarget2)) {
            tab = true;
        }
        if (tab && this.state != 5 && this.currentAnim != -1 && (this.entityCount >= 1 || this.screenObjectCount >= 1)) {
            computeViewBounds();
            // An item target stays locked while it remains valid, and only its position is
            // refreshed. Once it stops being valid, the search falls through to objects or enemies.
            if (this.hasTarget2) {
                if (isValidItemTarget(this.currentTargetId)) {
                    this.targetX = this.itemTable[this.currentTargetId][2] >> 8;
                    this.targetY = this.itemTable[this.currentTargetId][3] >> 8;
                    return;
                }
                clearTarget();
                this.hasTarget2 = false;
            } else if (this.currentAnim == 2 && this.state != 6 && this.state != 13 && this.state != 14) {
                // Items in the queue take priority over objects when animation 2 is active. The
                // first valid one wins and ends the update.
                if (this.queueCount > 0) {
                    clearTarget();
                }
                this.hasTarget2 = false;
                boolean found = false;
                for (byte i = 0; i < this.queueCount; i++) {
                    byte id = this.queue[i];
                    if (isValidItemTarget(id)) {
                        this.hasTarget2 = true;
                        this.currentTargetId = id;
                        this.targetX = this.itemTable[id][2] >> 8;
                        this.targetY = this.itemTable[id][3] >> 8;
                        this.carrying = true;
                        return;
                    }
                }
            }
            if (this.currentAnim == 2 && this.state != 5 && this.state != 6 && this.state != 13 && this.state != 14) {
                if (!this.carrying) {
                    for (byte i2 = 0; i2 < this.screenObjectCount; i2++) {
                        if (isValidObjectTarget(this.screenObjectIds[i2])) {
                            this.scanIdx = i2;
                            break;
                        }
                        // Each object skipped on the way to the first viable one is set to -1 in
                        // screenObjectIds. This makes the cycling loop below pass over it quickly.
                        this.screenObjectIds[i2] = -1; // block unviable objects from later searches
                    }
                }
                if (this.scanIdx >= this.screenObjectCount) {
                    this.scanIdx = 0;
                }
                // Key 11 advances to the next viable object, wrapping to 0. The while loop only
                // ends when some object validates, so if none are valid it never returns.
                if (this.carrying && isActionHeld(11)) {
                    selectEntry();
                    if (++this.scanIdx >= this.screenObjectCount) {
                        this.scanIdx = 0;
                    }
                    while (!isValidObjectTarget(this.screenObjectIds[this.scanIdx])) {
                        this.screenObjectIds[this.scanIdx] = -1;
                        if (++this.scanIdx >= this.screenObjectCount) {
                            this.scanIdx = 0;
                        }
                    }
                }
                // Object targets use the raw position. Enemy targets, by contrast, are aimed at
                // the sprite's centre.
                this.lastTarget2 = this.screenObjectIds[this.scanIdx];
                if (this.screenObjectCount > 0 && this.lastTarget2 > -1) {
                    this.currentTargetId = this.lastTarget2;
                    this.targetX = this.objects[this.lastTarget2][0];
                    this.targetY = this.objects[this.lastTarget2][1];
                    this.carrying = true;
                    return;
                }
            } else if (this.currentAnim != 3) {
                // If the tracked enemy slot no longer holds the same entity id, the array was
                // rebuilt, so the lock is dropped.
                if (this.forcedTarget == -1 && this.carrying && this.scanIdx < this.entityCount && this.entityIds[this.scanIdx] != this.lastTarget2) {
                    this.carrying = false;
                    this.isAdjacent = false;
                }
                if (this.forcedTarget == -1 && this.carrying && this.isAdjacent && (this.level.entities[this.lastTarget2][4] == 0 || this.level.entities[this.lastTarget2][4] == 0 || this.level.entities[this.lastTarget2][4] == 32 || !isValidEntityTarget(this.lastTarget2))) {
                    clearTarget();
                }
                if (this.forcedTarget == -1 && !this.carrying) { // select first viable entity in array
                    for (byte i3 = 0; i3 < this.entityCount; i3++) {
                        if (isValidEntityTarget(this.entityIds[i3])) {
                            this.scanIdx = i3;
                            break;
                        }
                        this.entityIds[i3] = -1; // block unviable entities from later searches
                    }
                }
                if (this.scanIdx >= this.entityCount) {
                    this.scanIdx = 0;
                }
                if (this.forcedTarget == -1 && this.carrying && this.isAdjacent && isActionHeld(11)) {
                    selectEntry();
                    if (++this.scanIdx >= this.entityCount) {
                        this.scanIdx = 0;
                    }
                    while (!isValidEntityTarget(this.entityIds[this.scanIdx])) {
                        this.entityIds[this.scanIdx] = -1;
                        if (++this.scanIdx >= this.entityCount) {
                            this.scanIdx = 0;
                        }
                    }
                }
                this.lastTarget2 = this.entityIds[this.scanIdx];
                // A forcedTarget overrides any enemy chosen by the scan, but it still needs
                // entityCount > 0 for the target to be set.
                if (this.forcedTarget != -1) {
                    this.lastTarget2 = (short) this.forcedTarget;
                }
                if (this.entityCount > 0 && this.lastTarget2 > -1) {
                    int[] dim = new int[4]; // {x, y, width, height}
                    getFrameBounds(this.frames[ProbabilityTable.segmentBits[this.level.entities[this.lastTarget2][0]]], 75 + this.lastTarget2, this.level.entities[this.lastTarget2][2], this.level.entities[this.lastTarget2][3], 0, dim);
                    this.targetX = this.level.entities[this.lastTarget2][2] + (dim[2] >> 1);
                    this.targetY = this.level.entities[this.lastTarget2][3] - ((dim[3] >> 1) + 5);
                    this.carrying = true;
                    this.isAdjacent = true;
                }
            }
        }
    }

    /**
     * Check if an object on the screen is a viable target.
     * @param id    object id
     * @return true  if target is available
     */
    private boolean isValidObjectTarget(int id) {
        // The attack point is the player's feet shifted by the per-animation corner offset. This
        // offset is applied only when the facing's direction is 0 or 1; for 2 and 3 the plain
        // player y is used. The same rule is repeated in the other target checks.
        int tempFrame = SpriteData.frameBounds[this.facing][2];
        int attackY = this.playerY >> 8;
        if (tempFrame == 1 || tempFrame == 0) {
            attackY += SpriteData.frameCorners[tempFrame][(this.currentAnim * 2) + 1];
        }
        // An object is rejected when its id is -1, its field 2 is 1, its field 4 is 26, or the
        // 20x20 box above its position is outside the view cone. The id check must stay first,
        // because entries[-1] would throw.
        if (id == -1 || this.objects[id][2] == 1 || this.objects[id][4] == 26 || !isAreaClear(this.objects[id][0], this.objects[id][1] - 20, 20, 20)) {
            return false;
        }
        // Both a blocked line from the object to the attack point and a findHit along it make the
        // object unviable. findHit is given 8.8 fixed-point values.
        if (isLineBlocked(this.objects[id][0], this.objects[id][1], this.playerX >> 8, attackY, 4, 0) || findHit(this.playerX, attackY << 8, this.objects[id][0] << 8, this.objects[id][1] << 8, -1, -1, -1, -1)) {
            return false;
        }
        return true;
    }

    /**
     * Check if an item is a viable target.
     * @param id    entity id
     * @return  true if target is available
     */
    private boolean isValidItemTarget(int id) {
        int tempFrame = SpriteData.frameBounds[this.facing][2];
        int attackY = this.playerY >> 8;
        if (tempFrame == 1 || tempFrame == 0) {
            attackY += SpriteData.frameCorners[tempFrame][(this.currentAnim * 2) + 1];
        }
        // Item coordinates in itemTable are stored in 8.8 fixed point, so they are shifted down
        // for the view and ray tests but passed to findHit unshifted.
        if (id == -1 || !isAreaClear(this.itemTable[id][2] >> 8, this.itemTable[id][3] >> 8, 10, 10)) {
            return false;
        }
        if (isLineBlocked(this.itemTable[id][2] >> 8, this.itemTable[id][3] >> 8, this.playerX >> 8, attackY, 4, 0) || findHit(this.playerX, attackY << 8, this.itemTable[id][2], this.itemTable[id][3], -1, -1, -1, -1)) {
            return false;
        }
        return true;
    }

    /**
     * Check if object is a viable target.
     * @param id    entity id
     * @return  true if object is available
     */
    private boolean isValidEntityTarget(int id) {
        boolean available = false;
        // On stage 2, entities whose field 17 is 14 are never targetable. This check reads
        // level.entities[id] before id is tested against -1, so callers must not pass -1 here.
        if (this.stage == 2 && this.level.entities[id][17] == 14) {
            return false;
        }
        int tempFrame = SpriteData.frameBounds[this.facing][2];
        int attackY = this.playerY >> 8;
        if (tempFrame == 1 || tempFrame == 0) {
            attackY += SpriteData.frameCorners[tempFrame][(this.currentAnim * 2) + 1];
        }
        // The cheaper field checks come before isEntityVisible and the ray cast, which build sprite
        // bounds and walk lines. Field 0 must be below 12 because it indexes segmentBits.
        if (id != -1 && this.level.entities[id][4] != 0 && this.level.entities[id][4] != 0 && this.level.entities[id][4] != 32 && this.level.entities[id][0] < 12 && isEntityVisible(id)
                && !isLineBlocked(this.level.entities[id][2], this.level.entities[id][3], this.playerX >> 8, attackY, 4, 0) && this.level.entities[id][0] != 12 && !findHit(this.playerX, attackY << 8, this.level.entities[id][2] << 8, this.level.entities[id][3] << 8, -1, -14, -1, -1)) {
            available = true;
        }
        return available;
    }

    /**
     * Check if object sprite is currently inside the player view bounds.
     * @see #computeViewBounds()
     * @param id    entity id
     * @return true  if object is in view
     */
    private boolean isEntityVisible(int id) {
        int[] dim = new int[4];
        // The reference point is the sprite's horizontal centre and 5 pixels above its vertical
        // middle. updateTarget aims at this same point, so visibility and aim agree.
        getFrameBounds(this.frames[ProbabilityTable.segmentBits[this.level.entities[id][0]]], 75 + id, this.level.entities[id][2], this.level.entities[id][3], 0, dim);
        int x = this.level.entities[id][2] + (dim[2] >> 1);
        int y = this.level.entities[id][3] - ((dim[3] >> 1) + 5);
        boolean insideR = isInsideRect(x, y, this.viewX, this.viewY, this.viewW, this.viewH);
        if (!insideR) {
            return false;
        }
        int tempFrame = SpriteData.frameBounds[this.facing][2];
        int attackY = this.playerY >> 8;
        if (tempFrame == 1 || tempFrame == 0) {
            attackY += SpriteData.frameCorners[tempFrame][(this.currentAnim * 2) + 1];
        }
        // Angle a is measured to the sprite centre and b to the entity's base y. If either falls
        // inside an allowed sector, the tile counts as visible.
        int a = angleBetween(x, y, this.playerX >> 8, attackY, 1);
        int b = angleBetween(x, this.level.entities[id][3], this.playerX >> 8, attackY, 1);
        if ((a <= this.rangeMinA || a >= this.rangeMaxA) && !((a > this.rangeMinB && a < this.rangeMaxB) || ((b > this.rangeMinA && b < this.rangeMaxA) || (b > this.rangeMinB && b < this.rangeMaxB)))) {
            return false;
        }
        return true;
    }

    /**
     * Check if an area is inside the player view bounds and angle range.
     * @return true if the area is in view
     */
    private boolean isAreaClear(int x, int y, int w, int h) {
        // The whole w by h box must lie strictly inside the view rectangle, not just its corner.
        boolean insideR = x > this.viewX && x + w < this.viewX + this.viewW && y > this.viewY && y + h < this.viewY + this.viewH;
        if (!insideR) {
            return false;
        }
        int tempFrame = SpriteData.frameBounds[this.facing][2];
        int attackY = this.playerY >> 8;
        if (tempFrame == 1 || tempFrame == 0) {
            attackY += SpriteData.frameCorners[tempFrame][(this.currentAnim * 2) + 1];
        }
        int a = angleBetween(x, y, this.playerX >> 8, attackY, 1);
        // Two sectors, A and B, are allowed so that the facing whose cone wraps past 0/360 degrees
        // can be described. Case 1 of computeViewBounds uses -1..46 together with 315..360 for
        // this.
        if ((a <= this.rangeMinA || a >= this.rangeMaxA) && (a <= this.rangeMinB || a >= this.rangeMaxB)) {
            return false;
        }
        return true;
    }

    /**
     * Line of sight from (x0,y0) to (x1,y1); stores the first hit in hitX/hitY.
     * @return true if the line is blocked according to mode
     */
    public final boolean isLineBlocked(int x0, int y0, int x1, int y1, int step, int mode) {
        int deltaX;
        int deltaY;
        // Positions are carried in 8.8 fixed point, so the ray can step in fractions of a pixel;
        // shifting back by 8 gives whole pixels. Example: x0 = 10 becomes 2560.
        int x0Copy = x0 << 8;
        int y0Copy = y0 << 8;
        int x1e8 = x1 << 8;
        int y1e8 = y1 << 8;
        int deltaYe8 = y1e8 - y0Copy;
        int deltaXe8 = x1e8 - x0Copy;
        // The longer axis steps by exactly `step` pixels and the shorter one by the matching
        // fraction. This keeps the loop from skipping cells on steep or shallow lines.
        if (Math.abs(deltaXe8) > Math.abs(deltaYe8)) {
            if (deltaXe8 < 0) {
                deltaX = -(step << 8);
            } else {
                deltaX = step << 8;
            }
            // With dx = 400, dy = 100 and step 4, deltaX = 1024 and deltaY = 100 * 1024 / 400 =
            // 256, so y advances one pixel for every four in x.
            deltaY = deltaYe8 == 0 ? 0 : (deltaYe8 * deltaX) / deltaXe8;
        } else {
            if (deltaYe8 < 0) {
                deltaY = -(step << 8);
            } else {
                deltaY = step << 8;
            }
            deltaX = deltaXe8 == 0 ? 0 : (deltaXe8 * deltaY) / deltaYe8;
        }
        /* Check for collisions along the line */
        while (!isInsideRect(x0Copy >> 8, y0Copy >> 8, (x1e8 >> 8) - 3, (y1e8 >> 8) - 3, 6, 6)
                && ((x0Copy != x1e8 && Math.abs(deltaXe8) > Math.abs(deltaYe8)) || (y0Copy != y1e8 && Math.abs(deltaXe8) <= Math.abs(deltaYe8)))) {
            x0Copy += deltaX;
            y0Copy += deltaY;
            // Mode 0 stops on this class's isBlocked, mode 1 on the level's isBlocked, and mode 2
            // on the first walkable point. Mode 3 stops on a tile equal to blockedValue or exitB.
            // Any other mode walks the whole line and returns false.
            if (mode == 0) {
                if (isBlocked(x0Copy >> 8, y0Copy >> 8)) {
                    // hitX and hitY are written only when the method returns true. After a false
                    // result they still hold an older hit.
                    this.hitX = x0Copy >> 8;
                    this.hitY = y0Copy >> 8;
                    return true;
                }
                continue;
            }
            if (mode == 1) {
                if (this.level.isBlocked(x0Copy >> 8, y0Copy >> 8)) {
                    this.hitX = x0Copy >> 8;
                    this.hitY = y0Copy >> 8;
                    return true;
                }
                continue;
            }
            if (mode == 2) {
                if (isWalkable(x0Copy >> 8, y0Copy >> 8)) {
                    this.hitX = x0Copy >> 8;
                    this.hitY = y0Copy >> 8;
                    return true;
                }
                continue;
            }
            int tile;
            if (mode == 3 && ((tile = getTileId(x0Copy >> 8, y0Copy >> 8)) == blockedValue || tile == exitB)) {
                this.hitX = x0Copy >> 8;
                this.hitY = y0Copy >> 8;
                return true;
            }
        }
        return false;
    }

    /**
     * Point-position vs. rect check
     * @return true if the point lies strictly inside the rect
     */
    private static boolean isInsideRect(int x, int y, int rx, int ry, int rw, int rh) {
        // The bounds are exclusive, so a point on any edge counts as outside.
        if (x > rx && x < rx + rw && y > ry && y < ry + rh) {
            return true;
        }
        return false;
    }

    /**
     * Determine the visible screen area and valid angle range.
     * @see #isEntityVisible(int)
     * @see #isAreaClear(int, int, int, int)
     */
    private void computeViewBounds() {
        // All view and range fields are cleared first, so a facing value outside 0..3 leaves an
        // empty view. With an empty view, no target passes isAreaClear or isEntityVisible. rangeMinB
        // and rangeMaxB are not cleared and keep their previous values.
        this.viewX = 0;
        this.viewY = 0;
        this.viewW = 0;
        this.viewH = 0;
        this.rangeMinA = 0;
        this.rangeMaxA = 0;
        int x = this.playerX >> 8;
        int y = this.playerY >> 8;
        switch (SpriteData.frameBounds[this.facing][2]) {
            case 0:
                this.viewX = this.cameraX;
                this.viewY = this.cameraY;
                // The view is the part of the screen in front of the attack point. A screen of 127
                // by 115 pixels from the camera is assumed in every case.
                this.viewW = (x + SpriteData.frameCorners[SpriteData.frameBounds[this.facing][2]][this.currentAnim * 2]) - this.cameraX;
                this.viewH = 115;
                this.rangeMinA = 164;
                this.rangeMaxA = 196;
                this.rangeMinB = 164;
                this.rangeMaxB = 196;
                // Difficulty 0 or animation 2 widens each cone from about ±16 to about ±46 degrees
                // around the facing direction. Example for case 0: 164..196 becomes 134..226
                // around 180.
                if (this.difficulty3 == 0 || this.currentAnim == 2) {
                    this.rangeMinA = 134;
                    this.rangeMaxA = 226;
                    this.rangeMinB = 134;
                    this.rangeMaxB = 226;
                    return;
                }
                return;
            case 1:
                this.viewX = x + SpriteData.frameCorners[SpriteData.frameBounds[this.facing][2]][this.currentAnim * 2];
                this.viewY = this.cameraY;
                this.viewW = 127 - (this.viewX - this.cameraX);
                this.viewH = 115;
                this.rangeMinA = -1;
                this.rangeMaxA = 16;
                this.rangeMinB = 344;
                this.rangeMaxB = 360;
                if (this.difficulty3 == 0 || this.currentAnim == 2) {
                    this.rangeMinA = -1;
                    this.rangeMaxA = 46;
                    this.rangeMinB = 315;
                    this.rangeMaxB = 360;
                    return;
                }
                return;
            case 2:
                this.viewX = this.cameraX;
                this.viewY = y + SpriteData.frameCorners[SpriteData.frameBounds[this.facing][2]][(this.currentAnim * 2) + 1];
                this.viewW = 127;
                this.viewH = 115 - (this.viewY - this.cameraY);
                this.rangeMinA = 254;
                this.rangeMaxA = 286;
                this.rangeMinB = 254;
                this.rangeMaxB = 286;
                if (this.difficulty3 == 0 || this.currentAnim == 2) {
                    this.rangeMinA = 224;
                    this.rangeMaxA = 316;
                    this.rangeMinB = 224;
                    this.rangeMaxB = 316;
                    return;
                }
                return;
            case 3:
                this.viewX = this.cameraX;
                this.viewY = this.cameraY;
                this.viewW = 127;
                this.viewH = (y + SpriteData.frameCorners[SpriteData.frameBounds[this.facing][2]][(this.currentAnim * 2) + 1]) - this.cameraY;
                this.rangeMinA = 74;
                this.rangeMaxA = 105;
                this.rangeMinB = 74;
                this.rangeMaxB = 105;
                if (this.difficulty3 == 0 || this.currentAnim == 2) {
                    this.rangeMinA = 44;
                    this.rangeMaxA = 136;
                    this.rangeMinB = 44;
                    this.rangeMaxB = 136;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Move the current target one step toward the player's attack point, or onto it when close.
     */
    private void pushEnemy() {
        // Each call performs one step. countdown tells the caller how many more steps remain until
        // the target arrives.
        this.countdown = 0;
        this.pushX = 0;
        this.pushY = 0;
        short eX = this.objects[this.currentTargetId][0];
        short eY = this.objects[this.currentTargetId][1];
        long dxl = Math.abs((((this.playerX >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing][2]][this.currentAnim * 2]) - eX));
        long dyl = Math.abs(eY - ((this.playerY >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing][2]][(this.currentAnim * 2) + 1]));
        int distance = (int) isqrt((dxl * dxl) + (dyl * dyl));
        // The distance is divided into 60-pixel steps, minus one. Example: 150 px gives 150/60 - 1
        // = 1, so one step; anything under 120 px gives 0 or less and snaps the target onto the
        // attack point at once.
        int distance2 = (distance / 60) - 1;
        if (distance2 <= 0) {
            this.countdown = (byte) 0;
            this.objects[this.currentTargetId][0] = (short) ((this.playerX >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing][2]][this.currentAnim * 2]);
            this.objects[this.currentTargetId][1] = (short) ((this.playerY >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing][2]][(this.currentAnim * 2) + 1]);
            return;
        }
        int angle = angleBetween((this.playerX >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing][2]][this.currentAnim * 2], (this.playerY >> 8) + SpriteData.frameCorners[SpriteData.frameBounds[this.facing][2]][(this.currentAnim * 2) + 1], this.objects[this.currentTargetId][0], this.objects[this.currentTargetId][1], 1);
        this.countdown = (byte) distance2;
        // 15360 is 60 << 8, so each push moves the target 60 pixels along the angle toward the
        // attack point. This matches the 60-pixel step count above.
        this.pushX = (short) (sinScaled(15360, angle) >> 8);
        this.pushY = (short) (cosScaled(15360, angle) >> 8);
        short[] entry = this.objects[this.currentTargetId];
        entry[0] = (short) (entry[0] + this.pushX);
        short[] entry2 = this.objects[this.currentTargetId];
        entry2[1] = (short) (entry2[1] + this.pushY);
    }

    /**
     * Add action to slot list.
     * @param actionType    action index
     * @param offX          x-offset
     * @param offY          y-offset
     * @param mode          0 = player facing, 1 = current target, 2 = from origin
     * @param targetIdx     target id
     */
    public final void performAction(int actionType, int offX, int offY, int mode, int targetIdx) {
        int tmpTargetIdx = targetIdx;
        int t = 0;
        int u = 0;
        int v = 0;
        int w = 0;
        short duration = 0;
        int frame = SpriteData.frameBounds[this.facing][2];
        byte offsetX = 0;
        byte offsetY = 0;
        int fromX = 0;
        int fromY = 0;
        int target = this.lastTarget2;
        int direction = -1;
        // For action 3, the duration is taken from the current target's field 5, so
        // currentTargetId must be valid when this action is used.
        if (actionType == 3) {
            duration = this.objects[this.currentTargetId][5];
        }
        if (mode == 1) {
            // Mode 1 aborts when there is no last target. Actions 1 to 13 against a forced target
            // apply damage directly, without spawning a slot.
            if (target == -1) {
                return;
            }
            if (actionType >= 1 && actionType <= 13) {
                if (this.forcedTarget != -1) {
                    damageTarget(this.forcedTarget, actionType);
                    return;
                }
                direction = frame;
                fromX = this.playerX >> 8;
                fromY = this.playerY >> 8;
                v = this.targetX;
                w = this.targetY;
                offX += SpriteData.frameCorners[frame][this.currentAnim * 2];
                offY += SpriteData.frameCorners[frame][(this.currentAnim * 2) + 1];
                offsetX = SpriteData.frameCorners[frame][this.currentAnim * 2];
                offsetY = SpriteData.frameCorners[frame][(this.currentAnim * 2) + 1];
            }
        } else if (mode == 2) {
            v = this.originX;
            w = this.originY;
        }
        // For actions 1 and 2, the facing direction is passed as the target value instead of the
        // target id.
        if (actionType == 1 || actionType == 2) {
            target = frame;
        }
        int speedMagnitude = 25;
        if (actionType == 1) {
            speedMagnitude = 24;
        } else if (actionType == 22) {
            speedMagnitude = 2;
            actionType = 22;
        }
        int speed = 0;
        int angle;
        if (mode == 0) {
            angle = SpriteData.frameBounds[this.facing][7];
            direction = frame;
            fromX = this.playerX >> 8;
            fromY = this.playerY >> 8;
            offX += SpriteData.frameCorners[frame][this.currentAnim * 2];
            offY += SpriteData.frameCorners[frame][(this.currentAnim * 2) + 1];
            offsetX = SpriteData.frameCorners[frame][this.currentAnim * 2];
            offsetY = SpriteData.frameCorners[frame][(this.currentAnim * 2) + 1];
        } else {
            // Angles are normalised into 0..359 with a single wrap. Inputs further out than one
            // turn are not fully normalised.
            angle = angleBetween(v, w, offX, offY, 1);
            if (angle < 0) {
                angle += 360;
            }
            if (angle > 359) {
                angle -= 360;
            }
            // For action 19 in mode 2, a diagonal angle (not within 15 degrees of an axis) is
            // snapped to one of the four axes. The snap follows the target entity's field 16.
            if (mode == 2 && actionType == 19 && ((angle < 75 && angle > 15) || ((angle > 105 && angle < 165) || ((angle > 195 && angle < 255) || (angle > 285 && angle < 345))))) {
                if (this.level.entities[targetIdx][16] == 0) {
                    angle = 90;
                } else if (this.level.entities[targetIdx][16] == 1) {
                    angle = 0;
                } else if (this.level.entities[targetIdx][16] == 2) {
                    angle = 270;
                } else if (this.level.entities[targetIdx][16] == 3) {
                    angle = 180;
                }
            }
        }
        // Positions and speeds go in as 8.8 fixed point. Example: speed 25 becomes 6400 before the
        // sin and cos scaling.
        fillSlot(actionType, angle, offX << 8, offY << 8, (short) (sinScaled(speedMagnitude << 8, angle)), (short) (cosScaled(speedMagnitude << 8, angle)), tmpTargetIdx, offsetX, offsetY, mode, target, duration, direction, fromX, fromY);
    }

    private void initPlayer() {
        this.blinkOn = false;
        this.invincible = false;
        this.frozen2 = false;
        this.attempts = 2;
        this.selectedItem = -1;
        this.currentTargetId = -1;
        clearTarget();
        this.delayTimer = -1;
        this.attackTimer = 0;
        this.autoDialog = true;
        this.blinkTimer = 0;
        this.idleCount2 = 0;
        this.activeUnit = -1;
        this.gameOver = false;
        this.transitioning = false;
        this.spawnFlag = 0;
        comboBonus = 0;
        comboTimer = 0;
        cycleCounter = 0;
        this.pendingScene = -1;
        this.dirty2 = false;
        this.level.active = false;
        this.lastHit = -1;
        this.lastHitType = 0;
        this.bonusLevel = 0;
        comboCount = 0;
        markerColumn = -1;
        shardValue = -1;
        this.paused = false;
        this.suspended = false;
        this.frozen = false;
        this.tileStates = null;
        // A value of -1 marks an unset entry in tileStates, storyFlags, the markers column 0 and
        // eventQueue. Later code tests for -1; for example, storyFlags[0] == -1 triggers the
        // intro.
        this.tileStates = new byte[this.numTiles];
        for (int i = 0; i < this.numTiles; i++) {
            this.tileStates[i] = -1;
        }
        this.storyFlags = null;
        this.storyFlags = new byte[20];
        for (int j = 0; j < 20; j++) {
            this.storyFlags[j] = -1;
        }
        this.slots = null;
        this.slots = new int[10][3];
        for (int j2 = 0; j2 < 10; j2++) {
            this.slots[j2][0] = -1;
        }
        this.eventCount = 0;
        // Unlocks and the charge step survive a restart only after the game has been finished.
        if (!this.finished) {
            this.chargeStep = (byte) 0;
            for (byte k = 0; k < this.eventFlags.length; k++) {
                this.eventFlags[k] = false;
            }
        }
        resetDrawQueues();
        resetPlayer();
        this.facingRight = false;
        this.climbState = 0;
        this.homeX = (short) SpriteData.frameBounds[this.facing][4];
        this.homeY = (short) SpriteData.frameBounds[this.facing][5];
        // the home offsets are this pose's now: applyPose must reload them at the next turn
        this.lastPose = this.facing;
        this.curSpeedX = this.homeX;
        this.curSpeedY = this.homeY;
        this.cooldown = -1;
        this.animFrame3 = (byte) 0;
        this.animTick = (byte) 0;
        this.animIndex = (byte) 0;
        this.active = true;
        if (this.stage == 1) {
            this.canSave = true;
            this.cameraMode = (byte) 0;
            this.autoDialog = true;
            // On stage 1, automatic dialog stays on only when a save is being resumed.
            if (!this.pending) {
                this.autoDialog = false;
            }
            this.frameIndex = (byte) 0;
            this.limitX = this.frameInfo[this.frameIndex][0];
            this.limitY = this.frameInfo[this.frameIndex][1];
            this.direction = (byte) this.frameInfo[this.frameIndex][2];
        }
        this.idleTimer = 0;
        this.idleCount = 0;
        this.fleeCount = (byte) 0;
        this.jumpTimer = (byte) 0;
        this.entityCount = (byte) 0;
        this.screenObjectCount = (byte) 0;
        this.paused = false;
        resetSlots();
        enableInput();
        this.eventQueue = null;
        this.eventQueue = new int[10];
        for (int i2 = 0; i2 < 10; i2++) {
            this.eventQueue[i2] = -1;
        }
        // Resuming loads the save slot first. The cursor slot, portal frame and start position all
        // read entries filled in by that load.
        if (this.pending) {
            transferGame((byte) 0, this.currentSlot);
            this.animIndex = this.checkpoint;
            if (this.cursorSlot == -1) {
                if (this.stage == 2) {
                    this.cursorSlot = (short) 5;
                } else {
                    this.cursorSlot = (short) 0;
                }
            }
            this.frameIndex = (byte) this.objects[this.cursorSlot][6];
            // A frame index beyond maxPortals has no limits in frameInfo, so direction is set to
            // -1 instead.
            if (this.frameIndex < this.maxPortals) {
                this.limitX = this.frameInfo[this.frameIndex][0];
                this.limitY = this.frameInfo[this.frameIndex][1];
                this.direction = (byte) this.frameInfo[this.frameIndex][2];
            } else {
                this.direction = (byte) -1;
            }
            setupStart();
            updateEventState();
            if (this.stage == 1) {
                if (this.storyFlags[0] == -1) { // intro
                    this.paused = false;
                    disableInput();
                    setTarget(4, 0);
                    setTarget(4, 1);
                } else if (this.paused && (this.dialogArg == 0 || this.dialogArg == 1)) {
                    disableInput();
                }
            }
        } else {
            this.dirY = (byte) -1;
            this.lastDir = (byte) -1;
            if (this.stage == 1) {
                disableInput();
            }
        }
        resetEnemies();
        this.unitsDirty = false;
        updateSpeeds();
        this.pending = false;
        // A pending password code is applied after all state is reset, so it overrides the
        // defaults. It is cleared so that it is used only once.
        if (!this.message.equals("")) {
            parsePassword(this.message);
            this.message = "";
        }
        // the hero stands in his start pose until he first moves
        updateSprite();
        // The game data is saved before the phase changes, so a fresh start is persisted at once.
        saveGameData((byte) 1);
    }

    private void setupStart() {
        if (this.cursorSlot != -1) {
            this.playerX = this.objects[this.cursorSlot][0] << 8;
            // The player starts 15 pixels below the cursor slot's stored position. The position is
            // kept in 8.8 fixed point.
            this.playerY = (this.objects[this.cursorSlot][1] + 15) << 8;
        }
        // A dead or empty health value is restored to 10 so that a resumed game does not begin
        // already dead.
        if (this.health <= 0) {
            this.health = (short) 10;
        }
        if (this.flags[3]) {
            this.nextAnim = (byte) 3;
            this.currentAnim = (byte) 3;
            this.activeSkill = (byte) 3;
        }
        updateSprite();
    }

    // Applies saved object states: the data lists object indices, each followed by the values of its kind.
    private void applyObjectStates(short[] data) {
        // The cursor walks the data array; data[0] is the first listed index, and each listed
        // index is followed by as many values as its kind consumes.
        short cursor = 0;
        short nextIndex = data[0];
        // The bound is recomputed from nextIndex each pass, so the loop reaches every listed
        // index; indices between listed ones get the unlisted defaults below.
        for (short index = 0; index < nextIndex + 1; index++) {
            short type = objects[index][3];
            if (index == nextIndex) {
                if (type == 11) {
                    // A listed type 11 object is put into state 6 and its frame moves one step on.
                    objects[index][2] = 6;
                    objects[index][5]++;
                    if (stage == 1 && objects[index][4] == 75 && objects[index][6] == 1) {
                        // In display mode 1, a type 11 object of kind 75 with column 6 equal to 1
                        // also sets specialDoorFlag.
                        specialDoorFlag = -1;
                    }
                } else if (type == 16) {
                    switch (objects[index][4]) {
                        case 34:
                            // Kind 34 reads one value; zero or below marks the object with -50 in
                            // column 6.
                            objects[index][9] = data[++cursor];
                            if (objects[index][9] <= 0) {
                                objects[index][6] = -50;
                            }
                            break;
                        case 36:
                        case 37:
                            // Kinds 36 and 37 read three values into columns 6 to 8; when all
                            // three are negative, column 6 becomes -50.
                            for (int column = 0; column < 3; column++) {
                                objects[index][6 + column] = data[++cursor];
                            }
                            if (objects[index][6] < 0 && objects[index][7] < 0 && objects[index][8] < 0) {
                                objects[index][6] = -50;
                            }
                            break;
                        default:
                            break;
                    }
                    // These kind checks run after the switch, so kinds 34, 36 and 37 never reach
                    // them, and each branch takes only the values of its own kind. Kind 38 takes
                    // four, kinds 52 and 55 take one, and kinds 29 and 33 take none.
                    if (objects[index][4] == 29) {
                        objects[index][6] = -100;
                    } else if (objects[index][4] == 33) {
                        objects[index][6] = -50;
                        objects[index][9] = -111;
                    } else if (objects[index][4] == 38) {
                        objects[index][6] = data[++cursor];
                        objects[index][7] = data[++cursor];
                        objects[index][8] = data[++cursor];
                        objects[index][9] = data[++cursor];
                    } else if (objects[index][4] == 55 || objects[index][4] == 52) {
                        objects[index][9] = data[++cursor];
                    }
                }
                // Stops as soon as the last object has been handled from the data, without reading
                // past it.
                if (nextIndex + 1 == entryCount) {
                    return;
                }
                // Remembers the index after the one just handled, because nextIndex is overwritten
                // next.
                short following = (short) (nextIndex + 1);
                // Once the data runs out, nextIndex becomes objectCount, so every remaining object
                // takes the unlisted branch until the loop ends at objectCount.
                if (++cursor >= data.length) {
                    nextIndex = entryCount;
                } else {
                    nextIndex = data[cursor];
                }
                // The loop's increment then lands on following, so no index is skipped or
                // repeated.
                index = (short) (following - 1);
            } else if (type != 0 && type != 3 && type != 18 && type != 10) {
                if (type == 16) {
                    if (objects[index][4] == 38) {
                        objects[index][6] = -50;
                        objects[index][7] = -1;
                        objects[index][8] = -1;
                    } else if (objects[index][4] == 34 || objects[index][4] == 36 || objects[index][4] == 37) {
                        objects[index][2] = 1;
                    }
                }
            } else {
                objects[index][2] = 1;
            }
        }
    }

    private void clearNearbyObjects() {
        nearbyCount = 0;
    }

    private void addNearbyObject(int index) {
        // No bounds check: more than 75 nearby objects in one frame throws.
        nearbyObjects[nearbyCount++] = index;
    }

    private void clearLogs() {
        pickupLogCount = 0;
        dropLogCount = 0;
    }

    private void logPickup(byte id) {
        // No bounds check: pickupLog must be long enough for every pickup logged since the last
        // clearLogs.
        pickupLog[pickupLogCount++] = id;
    }

    private void logDrop(byte id) {
        dropLog[dropLogCount++] = id;
    }

    private void rememberId(byte id) {
        // Wraps to the start after 16 ids, overwriting the oldest entry instead of growing.
        if (recentCount > 15) {
            recentCount = 0;
        }
        recentIds[recentCount++] = id;
    }

    private void forgetId(short id) {
        if (trackingActive && id == trackedId) {
            trackingActive = false;
            stopTracking();
        }
        // Only the first 15 slots are searched, and the shift moves entries 1 to 14 down by one.
        for (byte found = 0; found < 15; found++) {
            if (recentIds[found] == id) {
                for (byte shift = found; shift < 14; shift++) {
                    recentIds[shift] = recentIds[shift + 1];
                }
                recentIds[4] = -1;
                recentCount--;
                return;
            }
        }
    }

    /**
     * Drops all object tables and allocates fresh ones: 76 objects of 14 columns and 37 static
     * slots.
     */
    private void resetObjects() {
        focusedObject = -1;
        focusedAction = -1;
        signIndex = -1;
        entryCount = 0;
        staticCount = 0;
        doorCount = 0;
        objects = null;
        staticObjects = null;
        objectCursor = 0;
        staticObjects = null;
        staticObjects = new short[37];
        objects = new short[76][14];
        // Column 0 set to -1 marks every slot as unused until it is loaded.
        for (short index = 0; index < 76; index++) {
            objects[index][0] = -1;
        }
    }

    /**
     * Runs once per frame. It rebuilds the per-frame lists (nearby objects, doors, static
     * objects), tests the player against each live object and draws it. States 3 and 4 count as
     * removed.
     */
    private void updateObjects() {
        tickCount++;
        inSafeZone = false;
        doorCount = 0;
        hasRemovedObject = false;
        removedObjectIndex = 0;
        prepareFrame();
        clearNearbyObjects();
        // the object the hero touches is found again this frame (setVelocity)
        resetVelocity();
        // The player's hit box is wider for poses 8 to 11.
        int hitWidth = 10;
        if (facing > 7 && facing < 12) {
            hitWidth = 15;
        }
        // The loop runs to objectCount inclusive, so the slot right after the last object is
        // visited too.
        for (short index = 0; index < entryCount + 1; index++) {
            short[] bounds = new short[10];
            short state = objects[index][2];
            short x = objects[index][0];
            short y = objects[index][1];
            short sprite = objects[index][10];
            if (state != 4 && state != 3) {
                short type = objects[index][3];
                short frame = objects[index][5];
                // Positions are fixed point with 8 fraction bits; shifting right by 8 gives
                // pixels. For example, 25600 >> 8 is 100.
                if (type >= 11 && EnemyAi.distance(x, y, playerX >> 8, playerY >> 8) < 356) {
                    addNearbyObject(index);
                }
                short kind = objects[index][4];
                // An object is processed when it is on screen and not in state 1. Three cases run
                // regardless: the restricted-zone kind 124 while the zone is active, type 8 within
                // a taller view, and type 10 whenever it is not in state 1.
                if (state != 1 && isOnScreen(x, y - 120, 160, 140) || type == 9 && kind == 124 && inRestrictedZone
                        || type == 8 && isOnScreen(x, y, 120, 200) || type == 10 && state != 1) {
                    fillSpriteBox(bounds, drawFlags((int) sprite), frame, 0);
                    // Frame type 4 keeps its two boxes the other way round.
                    if (bounds[4] == 4) {
                        short swap0 = bounds[0];
                        bounds[0] = bounds[5];
                        bounds[5] = swap0;
                        short swap1 = bounds[1];
                        bounds[1] = bounds[6];
                        bounds[6] = swap1;
                        short swap2 = bounds[2];
                        bounds[2] = bounds[7];
                        bounds[7] = swap2;
                        short swap3 = bounds[3];
                        bounds[3] = bounds[8];
                        bounds[8] = swap3;
                    }
                    if (kind == 31 && isOnScreen(x, y - 100, 80, 120)) {
                        checkpointSpawn = spawnIndex;
                        // Records the checkpoint object and the spawn index while a kind 31 object
                        // is near the screen.
                        if (checkpointIndex != index) {
                            checkpointIndex = index;
                            // game over continues here (respawnAtCheckpoint), a save starts here
                            checkpoint = (byte) index;
                            cursorSlot = index;
                        }
                    }
                    boolean touching = rectsOverlap(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3],
                            (playerX >> 8) + SpriteData.frameOffsets[facing][0],
                            (playerY >> 8) - 8 + SpriteData.frameOffsets[facing][1], hitWidth, 8);
                    switch (type) {
                        case 0:
                            if (touching) {
                                setVelocity((short) (byte) kind, index);
                            }
                            // staticObjects holds only 37 entries and itemList 18; more type 0 or
                            // 15 objects on screen in one frame throws.
                            staticObjects[staticCount++] = index;
                            addItem(index);
                            break;
                        case 3:
                            {
                                boolean entered;
                                if (objects[index][8] == 0) {
                                    entered = rectsOverlap(x, y, objects[index][9], 20, playerX >> 8, (playerY >> 8) - 15, 20, 15);
                                } else {
                                    if (objects[index][8] != 1) {
                                        // A type 3 zone whose orientation in column 8 is neither 0
                                        // nor 1 is skipped.
                                        break;
                                    }
                                    entered = rectsOverlap(x, y, 20, objects[index][9], playerX >> 8, (playerY >> 8) - 15, 20, 15);
                                }
                                if (entered) {
                                    if (stage == 1) {
                                        if (objects[index][7] == 11) {
                                            finaleTriggered = true;
                                            selectedSlot = -1;
                                            selectedOption = -1;
                                            updateSprite();
                                        }
                                        if (objects[index][7] == 7) {
                                            hintId = 102;
                                        }
                                    }
                                    markMessageRead(objects[index][7]);
                                    if (paused) {
                                        // Queue the message behind the one already showing.
                                        int queued;
                                        // Finds the first free queue slot or the slot already
                                        // holding this parameter; if all 10 are full and none
                                        // match, queued becomes 10 and the write throws.
                                        for (queued = 0; queued < 10 && (slots[queued][0] != -1 && slots[queued][1] != objects[index][7]); queued++) {}
                                        slots[queued][0] = objects[index][6];
                                        slots[queued][1] = objects[index][7];
                                        slots[queued][2] = 48;
                                    } else {
                                        messageDone = false;
                                        dialogId = objects[index][6];
                                        dialogArg = objects[index][7];
                                        messageScroll = 0;
                                        messageOffset = 0;
                                        messageTicks = 0;
                                        paused = true;
                                        messageMode = 2;
                                    }
                                    // State 1 keeps the trigger from firing again.
                                    objects[index][2] = 1;
                                }
                                break;
                            }
                        case 9:
                            {
                                // A zone is column 9 tiles of 16 pixels long and 40 pixels deep;
                                // column 6 equal to 0 turns it vertical. For example, a length of
                                // 3 gives 48 by 40.
                                int zoneWidth = objects[index][9] * 16;
                                int zoneHeight = 40;
                                if (objects[index][6] == 0) {
                                    zoneHeight = objects[index][9] * 16;
                                    zoneWidth = 40;
                                }
                                switch (kind) {
                                    case 122:
                                        if (rectsOverlap(x, y, zoneWidth, zoneHeight, playerX >> 8, (playerY >> 8) - 15, 20, 15)) {
                                            areaIndex = (byte) objects[index][8];
                                            // The area index is applied only when it is below
                                            // areaCount, so out-of-range zones leave the current
                                            // bounds alone.
                                            if (areaIndex < areaCount) {
                                                areaMin = areas[areaIndex][0];
                                                areaMax = areas[areaIndex][1];
                                                areaType = (byte) areas[areaIndex][2];
                                            }
                                        }
                                        // Zone kinds use continue, so they skip the rest of the
                                        // switch and go to the next object.
                                        continue;
                                    case 123:
                                        if (rectsOverlap(playerX >> 8, playerY >> 8, x, y, zoneWidth, objects[index][11] * 16)) {
                                            inSafeZone = true;
                                        }
                                        continue;
                                    case 124:
                                        {
                                            int zoneSpan = objects[index][9] * 16;
                                            if (inRestrictedZone && !rectsOverlap(playerX >> 8, playerY >> 8, x, y, zoneSpan, objects[index][11] * 16)) {
                                                // While the restricted zone is active, leaving the
                                                // kind 124 rectangle stops the player.
                                                blockPlayer(true);
                                            }
                                            continue;
                                        }
                                    case 125:
                                        if (!gateOpened && rectsOverlap(x, y, zoneWidth, zoneHeight, playerX >> 8, (playerY >> 8) - 15, 20, 15)) {
                                            // Hint ids for zones are offset by 88 from column 8.
                                            hintId = objects[index][8] + 88;
                                        }
                                        continue;
                                    case 126:
                                        if (!hiddenHintSeen && progressFlags[1] && rectsOverlap(x, y, zoneWidth, zoneHeight, playerX >> 8, (playerY >> 8) - 15, 20, 15)) {
                                            hintId = objects[index][8] + 88;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        case 10:
                            {
                                if (objects[index][9] != 1 && BaseCanvas.rectsOverlap(x, y, 20, 640, playerX >> 8, playerY >> 8, 20, 15)) {
                                    objects[index][9] = 1;
                                    objects[index][2] = 1;
                                    mode = 104;
                                }
                                break;
                            }
                        case 11:
                            // Type 11 is a door cycle. State 5 is opening, 6 is open, 7 is
                            // closing, and any other state is closed.
                            if (objects[index][2] == 5) {
                                if (touching) {
                                    blockPlayer(true);
                                    blockingIndex = index;
                                }
                                // When the opening animation ends, the frame moves one step on and
                                // the door counts as open.
                                if (!advanceAnimation(animationTrack(sprite), frameTime)) {
                                    objects[index][5]++;
                                    objects[index][2] = 6;
                                }
                                drawObject(x, y, sprite, animationTrack(sprite), objects[index][5], 0, 1);
                                break;
                            }
                            if (objects[index][2] == 6) {
                                // In mode 6 the door closes once the player has passed to its
                                // right and left its second box. In mode 7 it closes when the
                                // player is outside that box and the box is visible.
                                if (objects[index][6] == 6) {
                                    bounds[5] += x;
                                    bounds[6] += y;
                                    if (playerX >> 8 > x && !rectsOverlap(playerX >> 8, (playerY >> 8) - 8, bounds[5], bounds[6], bounds[7], bounds[8])) {
                                        setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8] + 1);
                                        objects[index][2] = 7;
                                    }
                                } else if (objects[index][6] == 7) {
                                    bounds[5] += x;
                                    bounds[6] += y;
                                    if (!rectsOverlap(playerX >> 8, (playerY >> 8) - 8, bounds[5], bounds[6], bounds[7], bounds[8])
                                            && isOnScreen(bounds[5], bounds[6], bounds[7], bounds[8])) {
                                        setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8] + 1);
                                        objects[index][2] = 7;
                                    }
                                }
                                if (kind == 98) {
                                    drawObject(x, y, sprite, drawFlags((int) sprite), objects[index][5], 0, 0);
                                    break;
                                }
                                drawObject(x, y, sprite, index, objects[index][5], 0, 0);
                                break;
                            }
                            if (objects[index][2] == 7) {
                                addDoor(index);
                                if (touching) {
                                    blockPlayer(true);
                                    blockingIndex = index;
                                }
                                if (!advanceAnimation(animationTrack(sprite), frameTime)) {
                                    objects[index][5]--;
                                    objects[index][2] = 0;
                                    if (objects[index][6] == 6) {
                                        // After closing, mode 6 turns into mode 2, so the door
                                        // then waits on its linked entity.
                                        objects[index][6] = 2;
                                    }
                                }
                                drawObject(x, y, sprite, animationTrack(sprite), objects[index][5], 0, 1);
                                break;
                            }
                            if (objects[index][2] != 6) {
                                // Mode 8 opens by itself when the linked entity's column 4 is 0 or
                                // 32.
                                if (objects[index][6] == 8 && (level.entities[level.findIndexById(objects[index][7])][4] == 0 || level.entities[level.findIndexById(objects[index][7])][4] == 32)) {
                                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                                    objects[index][2] = 5;
                                }
                                addDoor(index);
                                if (touching) {
                                    blockPlayer(true);
                                    blockingIndex = index;
                                    handleBlockedDoor(index);
                                } else if (objects[index][6] == 12 && selectedEntity != -1 && level.entities[selectedEntity][34] == 1) {
                                    gateOpened = true;
                                    if (hintId == 97) {
                                        hintId = -1;
                                    }
                                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                                    objects[index][2] = 5;
                                }
                                drawObject(x, y, sprite, index, objects[index][5], 0, 0);
                            }
                            break;
                        case 12:
                        case 14:
                            if (touching) {
                                blockPlayer(true);
                                blockingIndex = index;
                            }
                            drawObject(x, y, sprite, index, objects[index][5], 0, 0);
                            break;
                        case 15:
                            staticObjects[staticCount++] = index;
                            break;
                        case 16:
                            {
                                if (touching) {
                                    blockingIndex = index;
                                    blockPlayer(true);
                                }
                                int[] metrics = new int[4];
                                ((BaseCanvas) this).getFrameMetrics(frames[sprite], drawFlags((int) sprite), objects[index][5], 0, metrics);
                                int frameWidth = metrics[2];
                                bounds[5] += x;
                                bounds[6] += y;
                                // Unless the frame type is 4, the second box becomes the frame
                                // width by 20 pixels.
                                if (bounds[9] != 4) {
                                    bounds[7] = (short) frameWidth;
                                    bounds[8] = 20;
                                }
                                if (rectsOverlap(playerX >> 8, (playerY >> 8) - 8, bounds[5], bounds[6], bounds[7], bounds[8])) {
                                    if (kind != 73) {
                                        setVelocity((short) (byte) kind, index);
                                    }
                                    // Kind 73 warps the player to the paired spawn point.
                                    if (kind == 73 && objects[index][6] != 111) {
                                        mode = 92;
                                        // Spawn points come in pairs: the even entry gives the
                                        // area, and the odd entry gives the arrival position.
                                        spawnIndex = (byte) (objects[index][6] * 2);
                                        areaIndex = (byte) pairedSlots[spawnIndex][4];
                                        areaMin = areas[areaIndex][0];
                                        areaMax = areas[areaIndex][1];
                                        areaType = (byte) areas[areaIndex][2];
                                        spawnIndex++;
                                        playerX = pairedSlots[spawnIndex][0] << 8;
                                        playerY = pairedSlots[spawnIndex][1] << 8;
                                        spawnIndex++;
                                        // Clamped to 23, the last of the 24 spawn rows.
                                        if (spawnIndex >= 24) {
                                            spawnIndex = 23;
                                        }
                                        if (arrivesHidden) {
                                            state = 13;
                                        } else {
                                            state = 0;
                                        }
                                        updateSprite();
                                        clampCamera();
                                    }
                                }
                                if (kind == 33 && objects[index][6] > -1) {
                                    signIndex = index;
                                }
                                drawObject(x, y, sprite, index, objects[index][5], 0, 0);
                                break;
                            }
                        case 18:
                            if (touching) {
                                blockPlayer(true);
                                blockingIndex = index;
                            }
                            // Type 18 reacts only when the pose's direction matches column 6.
                            if (SpriteData.frameBounds[facing][2] == objects[index][6]
                                    && rectsOverlap(playerX >> 8, (playerY >> 8) - 8, bounds[5] + x, bounds[6] + y, bounds[7], bounds[8])) {
                                setVelocity((short) (byte) kind, index);
                            }
                            drawObject(x, y, sprite, index, objects[index][5], 0, 0);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                hasRemovedObject = true;
                removedObjectIndex = index;
            }
        }
        // The prompt is worked out after the loop, once nearbyKind and nearbyIndex are settled for
        // this frame.
        updatePrompt();
    }

    // Opens the door the player bumped into when its condition is met, else shows its blocked message.
    private void handleBlockedDoor(int index) {
        short sprite = objects[index][10];
        switch (objects[index][6]) {
            case 0:
            case 1:
            case 8:
                // The blocked message shows for 10 timer steps. For mode 1 once progressFlags[0]
                // is set, message 4 replaces it.
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    if (objects[index][6] == 1 && progressFlags[0]) {
                        blockedMessage = 4;
                        return;
                    }
                }
                break;
            case 2:
                // Linked entities are found through world.indexOf on column 7; column 4 equal to 0
                // or 32 opens the door.
                if (level.entities[level.findIndexById(objects[index][7])][4] != 0 && level.entities[level.findIndexById(objects[index][7])][4] != 32) {
                    if (objects[index][11] > 0) {
                        blockedMessage = objects[index][11];
                        blockedMessageTimer = 10;
                        return;
                    }
                    break;
                }
                blockedMessage = -1;
                blockedMessageTimer = 0;
                setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                objects[index][2] = 5;
                return;
            case 3:
                if (objects[objects[index][7]][6] == -100) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            case 4:
                setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                objects[index][2] = 5;
                return;
            case 5:
                // Modes 5, 9 and 10 look at another object whose index is in column 7, not at a
                // world entity.
                if (objects[objects[index][7]][9] == -111) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    if (hintId == 109) {
                        hintId = -1;
                        return;
                    }
                    break;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            case 6:
                setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                objects[index][2] = 5;
                return;
            case 7:
                // Mode 7 is the reverse of mode 2: it opens when the entity's column 4 is neither
                // 0 nor 32.
                if (level.entities[level.findIndexById(objects[index][7])][4] != 0 && level.entities[level.findIndexById(objects[index][7])][4] != 32) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            case 9:
                if (objects[objects[index][7]][9] == -112) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            case 10:
                if (objects[objects[index][7]][7] == 1) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            case 13:
                if (level.entities[level.findIndexById(objects[index][7])][30] == 1) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                // Modes 13 and 15 show a hint instead of a blocked message.
                hintId = 108;
                return;
            case 14:
                if (switchActive && (level.entities[level.findIndexById(objects[index][7])][4] == 0 || level.entities[level.findIndexById(objects[index][7])][4] == 32)) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                }
                break;
            case 15:
                if (progressFlags[4]) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    if (hintId == 103) {
                        hintId = -1;
                        return;
                    }
                    break;
                }
                hintId = 103;
                return;
            case 16:
                if (progressFlags[1]) {
                    blockedMessage = -1;
                    blockedMessageTimer = 0;
                    setAnimation(animationTrack(sprite), drawFlags((int) sprite), objects[index][8]);
                    objects[index][2] = 5;
                    return;
                }
                if (objects[index][11] > 0) {
                    blockedMessage = objects[index][11];
                    blockedMessageTimer = 10;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Picks the prompt text and action for the object the player stands next to.
    private void updatePrompt() {
        // Only kinds 0 to 55 have prompts; anything else clears the prompt state.
        if (nearbyKind >= 0 && nearbyKind <= 55) {
            // Leaves the prompt as it is while the same kind stays nearby, so the text is not
            // rebuilt every frame.
            if (nearbyKind == promptSource) {
                return;
            }
            promptSource = nearbyKind;
            promptStyle = 0;
            if (promptTimer > 0 && promptKind != -1 && promptKind != nearbyKind) {
                promptTimer = 0;
            }
            // Text ids are offset by 355 from the kind. For example, kind 10 gives text 355 + 10 =
            // 365.
            promptText = 355 + nearbyKind;
            promptAction = -1;
            if (objects[nearbyIndex][3] == 0) {
                promptAction = 410;
            }
            switch (nearbyKind) {
                case 29:
                    promptAction = 411;
                    break;
                case 33:
                    if (objects[nearbyIndex][6] > -1) {
                        promptText = 507 + objects[nearbyIndex][6];
                        break;
                    }
                    if (objects[nearbyIndex][6] == -1) {
                        promptAction = 411;
                    }
                    break;
                case 34:
                case 36:
                case 37:
                case 38:
                    promptAction = 409;
                    if (objects[nearbyIndex][6] == -50) {
                        promptStyle = 2;
                        promptAction = -1;
                    }
                    break;
                case 51:
                    // Kind 51 text starts at 171 for a column 6 value of 6.
                    promptText = 171 + (objects[nearbyIndex][6] - 6);
                    break;
                case 52:
                    promptText = 518;
                    if (objects[nearbyIndex][9] != -111) {
                        promptAction = 519;
                    }
                    break;
                case 55:
                    promptText = 517;
                    // Kind 55 offers action 519 when column 9 is 0, or when it is -111 while the
                    // switch is active.
                    if (objects[nearbyIndex][9] != 0 && (objects[nearbyIndex][9] != -111 || !switchActive)) {
                        break;
                    }
                    promptAction = 519;
                    break;
                default:
                    break;
            }
            // Player actions 13 and 14 hide the prompt action.
            if (state == 13 || state == 14) {
                promptAction = -1;
            }
            return;
        }
        promptText = -1;
        promptAction = -1;
        promptSource = -1;
        promptStyle = 0;
    }

    public final int drawFlags(int sprite) {
        if (sprite == 2) {
            return 4096;
        }
        if (sprite == 13) {
            return 9217;
        }
        // displayMode must be 1 or 2, otherwise the lookup throws.
        return new int[]{4097, 31744}[stage - 1];
    }

    private static int animationTrack(int sprite) {
        if (sprite == 2) {
            return 5;
        }
        return 3;
    }

    private void addDoor(short index) {
        // No bounds check: more than 10 doors in one frame throws.
        doorList[doorCount++] = index;
    }

    private void clearItems() {
        screenObjectCount = 0;
    }

    // the items on screen (type 0) are the list the third melee weapon locks onto (updateTarget)
    private void addItem(short index) {
        screenObjectIds[screenObjectCount++] = index;
    }

    // True when the world rectangle overlaps the 128x116 view.
    private boolean isOnScreen(int x, int y, int w, int h) {
        return rectsOverlap(x, y, w, h, cameraX, cameraY, 128, 116);
    }

    // Empties the per-frame lists that updateObjects fills.
    private void prepareFrame() {
        staticCount = 0;
        clearItems();
    }

    private void stopTracking() {
        trackedId = -1;
    }

    private void drawHud() {
        graphics.setColor(255, 255, 255);
        graphics.drawRect(14, 4, 33, 7);
        graphics.drawRect(14, 12, 33, 7);
        graphics.drawImage(hudImage, 7, 2, 17);
        graphics.drawImage(panelImage, 7, 12, 17);
        graphics.setColor(255, 0, 0);
        // Integer scaling onto a 32-pixel bar. For example, health 50 with maxHealth 100 gives 16
        // pixels, and health 2 gives 0, which the next check raises to 1 so a living player still
        // shows a sliver. maxHealth must not be 0.
        int barWidth = health * 32 / maxHealth;
        if(health > 0 && barWidth <= 0) {
            barWidth = 1;
        }

        graphics.fillRect(15, 5, barWidth, 6);
        graphics.setColor(0, 0, 255);
        // Same 32-pixel scaling for energy, but with no 1-pixel minimum, so small energy values
        // draw nothing. maxEnergy must not be 0.
        graphics.fillRect(15, 13, energy * 32 / maxEnergy, 5);
        ((BaseCanvas)this).setFont(fonts);
        if(attackCount > 0) {
            ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(attackCount).toString(), 53, 5, 20);
        }

        // A single remaining charge is hidden when animTick is 1, cooldown is positive and energy
        // is 0. In every other case a positive charge count is drawn.
        if(charges > 0 && (animTick != 1 || cooldown <= 0 || energy > 0 || charges != 1)) {
            ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(charges).toString(), 53, 13, 20);
        }

        if(goldAmount > -1) {
            graphics.setColor(0);
            graphics.fillRect(49, -15 + lineOffset, 32, 10);
            graphics.setColor(16776960);
            graphics.drawRect(49, -15 + lineOffset, 8, 10);
            graphics.drawRect(57, -15 + lineOffset, 8, 10);
            graphics.drawRect(65, -15 + lineOffset, 8, 10);
            graphics.drawRect(73, -15 + lineOffset, 8, 10);
            ((BaseCanvas)this).setFont(fonts);
            // Draws right-aligned digits in the 8-pixel boxes. For example, 345 gives 3 at x=60, 4
            // at x=68 and 5 at x=76. Values of 1000 or more put more than one digit in the first
            // box, and negative values other than -1 skip drawing entirely.
            if(goldAmount < 10) {
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount).toString(), 76, -13 + lineOffset, 20);
            } else if(goldAmount >= 10 && goldAmount < 100) {
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount / 10).toString(), 68, -13 + lineOffset, 20);
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount % 10).toString(), 74, -13 + lineOffset, 20);
            } else if(goldAmount >= 100) {
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount / 100).toString(), 60, -13 + lineOffset, 20);
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount / 10 % 10).toString(), 68, -13 + lineOffset, 20);
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer()).append(goldAmount % 100 % 10).toString(), 76, -13 + lineOffset, 20);
            }

            // Once the counter has reached the target, keep it shown for a while and then hide it
            if(goldAmount >= gold && goldTicker++ == 20) {
                goldTicker = 0;
                goldAmount = -1;
                lineOffset = 0;
            }

            // The panel slides down one pixel per frame until lineOffset is 30. Only then does
            // goldAmount step one unit per frame toward gold, so a change of 25 takes 30 frames of
            // sliding plus 25 frames of counting.
            if(lineOffset < 30) {
                ++lineOffset;
            } else {
                if(goldAmount < gold) {
                    ++goldAmount;
                } else if(goldAmount > gold) {
                    --goldAmount;
                }

                lineOffset = 30;
            }
        }

        if(currentAnim < 0) {
            return;
        }

        // The skill panel is hidden while a progress bar or timed bar is being drawn (see the end
        // of renderScreen).
        if((paused && frameCount == 0 || dirty) == false) {
            if(currentAnim < 4) {
                ((BaseCanvas)this).drawFrame(graphics, frames[15], '\u2800', 0 + currentAnim, 7, 86, 0);
                if(activeSkill < 3) {
                    ((BaseCanvas)this).drawString(graphics, this.readString(425 + activeSkill), 25, 100, 20);
                } else if(activeSkill == 3) {
                    ((BaseCanvas)this).drawString(graphics, this.readString(375), 5, 100, 20);
                }
            } else {
                ((BaseCanvas)this).drawFrame(graphics, frames[15], '\u2800', 0 + currentAnim, 7, 85, 0);
                ((BaseCanvas)this).drawString(graphics, (new StringBuffer(String.valueOf(ammo))).append(" / ").append(skillLevels[activeSkill]).toString(), 25, 90, 20);
                // Indices 4..9 read text 651 onward and indices 10 and up read text 8 onward, both
                // offset by 4. Indices 0..3 are handled by the branch above.
                if(activeSkill > 3) {
                    if(activeSkill < 10) {
                        // Names too long for one line are split over two
                        if(this.readString(651 + (activeSkill - 4)).equals("Proyectiles de ametralladora")) {
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(0, 14), 5, 98, 20);
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(14), 5, 106, 20);
                        } else if(this.readString(651 + (activeSkill - 4)).equals("Munitions pour mitrailleuse")) {
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(0, 14), 5, 98, 20);
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(14), 5, 106, 20);
                        } else if(this.readString(651 + (activeSkill - 4)).equals("Proiettili per la mitragliatrice")) {
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(0, 17), 5, 98, 20);
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)).substring(17), 5, 106, 20);
                        } else {
                            ((BaseCanvas)this).drawString(graphics, this.readString(651 + (activeSkill - 4)), 5, 98, 20);
                        }
                    } else {
                        ((BaseCanvas)this).drawString(graphics, this.readString(8 + (activeSkill - 4)), 5, 100, 20);
                    }
                }
            }

        }
    }

    // The type 0 and 15 objects updateObjects listed on screen lie on the floor, under the actors.
    private void drawStaticObjects() {
        for (int i = 0; i < staticCount; i++) {
            short[] object = objects[staticObjects[i]];
            drawFrame(graphics, frames[object[10]], drawFlags((int) object[10]), object[5], object[0] - cameraX, object[1] - cameraY, 0);
        }
    }

    private void drawSprites() {
        int offsetX = 0;
        int offsetY = 0;
        int offsetZ = 0;

        // Each frameBuf record: x, y, bank, base, frame, flags, kind
        for(byte order = 0; order < bonusCount; ++order) {
            short record = bonusList[order];
            // Kind 0 draws an animation frame and any other kind draws a whole sprite. Banks 2 and
            // 3 take their frame base from getSpriteBase, while the original base value is kept as
            // entryIndex so entries can still be looked up.
            if(frameBuf[record + 6] == 0) {
                int baseFrame;
                int entryIndex = baseFrame = frameBuf[record + 3];
                if(frameBuf[record + 2] == 2 || frameBuf[record + 2] == 3) {
                    baseFrame = this.drawFlags(frameBuf[record + 2]);
                }

                ((BaseCanvas)this).drawFrame(graphics, frames[frameBuf[record + 2]], baseFrame, frameBuf[record + 4], frameBuf[record] - cameraX, frameBuf[record + 1] - cameraY, frameBuf[record + 5]);
                if(frameBuf[record + 2] == 2) {
                    switch(objects[entryIndex][4]) {
                    case 33:
                        if(exitIndex > -1) {
                            frames[2][15].draw(graphics, objects[exitIndex][0] - cameraX, objects[exitIndex][1] - cameraY, 0);
                        }
                        break;
                    default:
                        break;
                    }
                }
            } else {
                ((BaseCanvas)this).drawSprite(graphics, frames[frameBuf[record + 2]], frameBuf[record + 3], frameBuf[record] - cameraX, frameBuf[record + 1] - cameraY, frameBuf[record + 5]);
                // The alarm overlay is drawn once, right after the first bank-0 sprite, and the
                // flag is cleared so it does not repeat.
                if(alarmFlag && frameBuf[record + 2] == 0) {
                    ((BaseCanvas)this).drawFrame(graphics, frames[objects[alarmIndex][10]], this.drawFlags((int) objects[alarmIndex][10]), objects[alarmIndex][5], objects[alarmIndex][0] - cameraX, objects[alarmIndex][1] - cameraY, 0);
                    alarmFlag = false;
                }
            }
        }

    }

    private void drawLoading() {
        try {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 128, 116);
            this.graphics.setColor(255, 255, 255);
            this.fonts = ResourceLoader.loadSprites(1029);
            String text = "";
            // Picks the wait text by language index 0..4. Any other index leaves the string empty.
            switch(globalOffset) {
            case 0:
                text = "Please Wait...";
                break;
            case 1:
                text = "Attendez SVP...";
                break;
            case 2:
                text = "Attendere...";
                break;
            case 3:
                text = "Bitte warten...";
                break;
            case 4:
                text = "Un momento, por favor...";
                break;
            default:
                break;
            }

            ((BaseCanvas)this).drawString(this.graphics, text, 39, 58, 20);
            // Forces an immediate paint and yields so the loading text appears before the slow
            // loading work that follows.
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
        } catch (Exception e) {}
    }

    public final void renderScreen(Graphics g) {
        if(mode != lastMode) {
            lastMode = mode;
        }

        graphics = g;
        if(mode == 50) {
            // play keeps lastRenderMode too, so a popup opened again from play lays itself out again
            lastRenderMode = mode;
            // skipFrame drops exactly one gameplay frame and then clears itself.
            if(skipFrame) {
                skipFrame = false;
                return;
            }

            // Draw order sets the layering: map, ground, sprites, hero, actors, then the sprite
            // layer. The HUD and hint text come last so they sit on top.
            dialog.draw(g);
            this.drawStaticObjects();
            this.drawQueuedSprites();
            this.sortBonusList();
            this.drawSprites();
            this.drawQueued();
            if(stage != 2 && this.isOnScreen(level.anchorX, level.anchorY, 150, 200)) {
                ((BaseCanvas)this).drawFrame(g, entities, '\u4800', 0, level.anchorX - cameraX, level.anchorY - cameraY, 0);
            }

            this.resetDrawQueues();
            if(carrying) {
                int[] bounds;
                // The marker over an adjacent carried target is drawn only for an in-range item
                // index (below itemTotal) with a positive field 5. When not adjacent, a green
                // 10-pixel crosshair marks targetX/targetY instead.
                if(isAdjacent && lastTarget2 < itemTotal && level.entities[lastTarget2][5] > 0) {
                    bounds = new int[4];
                    ((BaseCanvas)this).getFrameBounds(frames[ProbabilityTable.segmentBits[level.entities[lastTarget2][0]]], 75 + lastTarget2, level.entities[lastTarget2][2], level.entities[lastTarget2][3], 0, bounds);
                    ((BaseCanvas)this).drawFrame(g, frames[14], 1025, 3, level.entities[lastTarget2][2] + (bounds[2] >> 1) - cameraX, level.entities[lastTarget2][3] - cameraY, 0);
                } else if(!isAdjacent) {
                    g.setColor(0, 255, 0);
                    g.drawLine(targetX - cameraX - 5, targetY - cameraY, targetX - cameraX + 5, targetY - cameraY);
                    g.drawLine(targetX - cameraX, targetY - cameraY - 5, targetX - cameraX, targetY - cameraY + 5);
                }
            }

            this.drawSpriteLayer();
            // This is set just before drawSelectedInfo and read in the hint check below, so
            // whatever that call (or renderCurrentState) leaves here decides whether drawMenuHint
            // runs.
            this.useAltInput = true;
            if(active) {
                this.renderCurrentState();
            }

            this.drawHud();
            // climbState counts the frames autoDialog stays on. From its start value of 3,
            // autoDialog turns off once the countdown reaches 0.
            // (takeDamage's hit window: facingRight, set with climbState = 3, ends here)
            if(facingRight && climbState-- > 0) {
                if(climbState == 0) {
                    facingRight = false;
                }
            }

            // This branch picks one status hint by priority: coin hint, then idle hint, then a
            // pending state change, then the last-hit text. It is used in states 13 and 14, when
            // alt input is off, when there is no valid tile under 60, or during an attack popup.
            // Otherwise the menu hint for currentIndex is shown.
            if(state == 14 || state == 13 || !useAltInput || lastTile == -1 || lastTile >= 60 || attackTimer >= 1) {
                if(coinCount != -1) {
                    lastHit = -1;
                    lastHitType = 0;
                    this.drawCurrentText(g, 407, 98, hintColor, 58, -1, true);
                } else if(idleCount2 > 0) {
                    --idleCount2;
                    if(currentTargetId > -1 && objects[currentTargetId][3] == 0) {
                        this.drawCurrentText(g, 596, 98, hintColor, 58, -1, true);
                    } else {
                        this.drawCurrentText(g, 597, 98, hintColor, 58, -1, true);
                    }
                } else if(hintId != -1 && attackTimer <= 0) {
                    lastHit = -1;
                    lastHitType = 0;
                    this.drawCurrentText(g, hintId, 98, hintColor, 58, -1, true);
                } else if(lastHitType > 0 && lastHit > 0) {
                    this.drawCurrentText(g, 663 + lastHit, 98, hintColor, 45, -1, true);
                    --lastHitType;
                }
            } else {
                this.drawMenuHint(currentIndex);
            }

            if(attackTimer > 0) {
                --attackTimer;
                this.drawCurrentText(g, popupId, 98, hintColor, 25, -1, true);
            }

            if(paused && frameCount == 0) {
                this.drawMessage(dialogId, dialogArg);
            } else if(dirty) {
                this.drawHint(dialogId, dialogArg);
            } else {
                if(autoDialog) {
                    ((BaseCanvas)this).drawString(g, this.readString(42), 128 - ((BaseCanvas)this).stringWidth(this.readString(42)), 101, 20);
                }

                // Take the next queued entry and shift the rest of the queue forward
                if(slots[0][0] != -1 && actionCount++ > 10) {
                    this.dialogId = slots[0][0];
                    this.dialogArg = slots[0][1];
                    this.paused = true;
                    frameCount2 = 2;

                    // Shifts entries 1..9 down one place and stops after copying the first -1, so
                    // the -1 end marker moves forward with the queue. The last slot is never
                    // cleared, so a full queue keeps a copy of its final entry in slot 9.
                    for(int i = 1; i < 10; ++i) {
                        slots[i - 1][0] = slots[i][0];
                        slots[i - 1][1] = slots[i][1];
                        slots[i - 1][2] = slots[i][2];
                        if(slots[i][0] == -1) {
                            break;
                        }
                    }

                    this.counter2 = 0;
                    scrollPos = 0;
                    this.actionCount = 0;
                }
            }

            if(messageId != -1 && (!paused || this.frameCount > 0)) {
                this.updateMessage();
            }

            // In stage 1, when attrs[1][3] is 2, the selected board entity is checked. If that
            // entity is within 104 of the player (playerX and playerY are fixed-point and shifted
            // right by 8), it is pushed 184 units along x. Field 33 is then cleared and the frame
            // ends early. Otherwise level.level counts up and stops at 202.
            if(this.stage == 1 && this.level.attrs[1][3] == 2) {
                if(this.level.entities[this.level.groupSpawnedEntity[this.level.currentGroup]][0] < 9 && this.level.entities[this.level.groupSpawnedEntity[this.level.currentGroup]][4] != 0 && this.level.entities[this.level.groupSpawnedEntity[this.level.currentGroup]][4] != 32 && this.level.level >= 200 && this.level.entities[this.level.groupSpawnedEntity[this.level.currentGroup]][33] != 0) {
                    if(EnemyAi.distance(this.level.entities[this.level.groupSpawnedEntity[this.level.currentGroup]][2], this.level.entities[this.level.groupSpawnedEntity[this.level.currentGroup]][3], playerX >> 8, playerY >> 8) <= 104L) {
                        this.level.entities[this.level.groupSpawnedEntity[this.level.currentGroup]][2] += 184;
                        this.level.entities[this.level.groupSpawnedEntity[this.level.currentGroup]][16] = 3;
                    }

                    this.level.entities[this.level.groupSpawnedEntity[this.level.currentGroup]][33] = 0;
                    return;
                }

                ++this.level.level;
                if(this.level.level > 202) {
                    this.level.level = 202;
                }
            }

            return;
        } else {
            // A mode change resets the menu animation timers and layout once, on the first frame
            // of the new mode.
            if(lastRenderMode != mode) {
                lastRenderMode = mode;
                animTimer2 = 0;
                animTimer3 = 0;
                resetLayout();
            }

            g.setColor(0);
            g.fillRect(0, 0, 128, 116);
            ((BaseCanvas)this).setFont(fonts);
            // Negative modes keep the plain black fill. Every listed attackMode draws the same
            // color except mode 2; attackMode 3 and any unlisted value stay black.
            if(mode >= 0) {
                switch(attackMode) {
                case 0:
                    g.setColor(3287826);
                    g.fillRect(0, 0, 128, 116);
                    break;
                case 1:
                    g.setColor(3287826);
                    g.fillRect(0, 0, 128, 116);
                    break;
                case 2:
                    g.setColor(9264189);
                    g.fillRect(0, 0, 128, 116);
                    break;
                case 4:
                    g.setColor(3287826);
                    g.fillRect(0, 0, 128, 116);
                    break;
                case 5:
                    g.setColor(3287826);
                    g.fillRect(0, 0, 128, 116);
                }
            }

            renderCurrentState();
            this.drawSoftKeys(g);
        }
    }

    private void drawMenuHint(int entryIndex) {
        lastHit = -1;
        lastHitType = 0;
        // doorState 0 or 2 queues the gridW and gridH hints, with a narrower width for language
        // indices 2..4. doorState 1 lists three entry lines, where -1 shows the default string 0.
        if(doorState == 0 || doorState == 2) {
            coinCount = -1;
            if(gridW != -1) {
                if(globalOffset == 2) {
                    this.drawCurrentText(graphics, gridW, 128, hintColor, 46, -1, true);
                } else if(globalOffset == 3) {
                    this.drawCurrentText(graphics, gridW, 128, hintColor, 36, -1, true);
                } else if(globalOffset == 4) {
                    this.drawCurrentText(graphics, gridW, 128, hintColor, 36, -1, true);
                } else {
                    this.drawCurrentText(graphics, gridW, 128, hintColor, 58, -1, true);
                }
            }

            if(gridH != -1) {
                this.drawCurrentText(graphics, gridH, 128, hintColor, 58, -1, true);
            }
        } else if(doorState == 1) {
            coinCount = -1;

            for(int line = 0; line < 3; ++line) {
                // Fields 6..8 of the entry hold text ids for the three lines, spaced 11 pixels
                // apart.
                if(objects[entryIndex][6 + line] == -1) {
                    ((BaseCanvas)this).drawString(graphics, this.readString(0), 64, 58 + line * 11, 17);
                } else {
                    ((BaseCanvas)this).drawString(graphics, this.readString(1 + objects[entryIndex][6 + line]), 64, 58 + line * 11, 17);
                }
            }

        }
    }

    private void resetLevel() {
        this.level.level = 0;
        action = -1;
        this.baseMp = 0;
        this.bonusMp = 0;
        this.maxHp = 0;
        this.currentMp = 0;
        this.actionsCount = 0;
        pendingTarget = 0;
        this.level.scriptedMode = 0;
        doorIndex = -1;
        lastTarget = -1;
        hitXs = null;
        hitYs = null;
        pathC = null;
        pathD = null;
        flagB = 0;
        flagC = 0;
        flagD = 0;
        frames2 = null;
        // The per-level tables are rebuilt here so nothing from the previous level survives. The
        // tile map is configured with 0 before it is dropped, and all 100 effect slots are marked
        // free with -1 in field 1.
        frames2 = new short[24][7];
        collisionBoxes[0][2] = 0;
        maxPortals = -1;
        zoneCount = 0;
        frameIndex = 0;
        if(dialog != null) {
            this.dialog.configure(0, false);
        }

        this.dialog = null;
        this.resetObjects();
        this.phase = 0;
        this.levelFlag = 0;
        this.boxCount = 1;
        this.effects = null;
        this.effects = new int[100][5];

        for(int i = 0; i < 100; ++i) {
            this.effects[i][1] = -1;
        }

        this.itemTotal = 0;
        this.level.entities = null;
        this.level.entities = new short[25][];
        // the enemy rows of the last stage are gone: no stale row may be updated or hit
        this.entityCount2 = 0;
        entryIndex = 0;
        this.slotCounts = new int[6];
        this.slotTypes = new byte[6];
        this.slotFlags = new byte[12];
        int[] levelIds = new int[]{8197, 8198};
        zoneIndex = 0;
        portalCount = 0;
        this.frameCount = 0;
        messageId = -1;
        this.command = 0;
        ((BaseCanvas)this).loadLevel(levelIds[this.stage - 1]);
        level.initLevel(itemTotal);
        ResourceLoader.release(null);
        this.maxWalkCost = 8;
        this.blockedValue = 5;
        this.exitB = 6;
        this.maxTileId = 17;
        switch(this.stage) {
        case 1:
            this.maxWalkCost = 8;
            this.blockedValue = 5;
            this.exitB = 6;
            this.maxTileId = 14;
            this.itemA = 35;
            this.itemB = 36;
            break;
        case 2:
            this.maxWalkCost = 8;
            this.blockedValue = 6;
            this.exitB = 7;
            this.maxTileId = 17;
            this.itemA = -1;
            this.itemB = -1;
        }

    }

    public final void setTileSet(int tileSet, int width, int height) {
        this.tileSetId = tileSet;
        this.tileW = (byte)width;
        this.tileH = (byte)height;
        this.tileBits = tileW;
    }

    public final void initMap(int width, int height) {
        this.mapWidth = width;
        this.mapHeight = height;
        this.dialog = TileMap.create(128, 116);
        this.dialog.load(width, height, ResourceLoader.loadImage(this.tileSetId), this.tileW, this.tileH);
        // Pixel limits of the map, used for clipping. For example, 20 columns of 8-pixel tiles
        // gives 160.
        this.clipRight = width * this.tileW;
        this.clipBottom = height * this.tileH;
        this.dialog.configure(120, false);
    }

    public final void setTile(int column, int row, int tile) {
        this.dialog.setTile(column, row, tile);
    }

    /**
     * Receives level-data fields by key. Count keys resize their tables, and every key in the
     * large case group adds to itemTotal, so those keys must arrive once per level after
     * resetLevel.
     */
    public final void applyField(int key, int value) {
        switch(key) {
        case 78:
            this.numTiles = (byte)value;
            this.maxHp = (short)value;
            break;
        case 96:
        case 97:
        case 98:
        case 99:
        case 156:
        case 157:
        case 158:
        case 159:
        case 160:
        case 161:
        case 162:
        case 163:
        case 164:
        case 165:
        case 166:
        case 167:
        case 168:
        case 169:
        case 170:
        case 171:
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
        case 178:
        case 179:
        case 185:
        case 186:
        case 187:
        case 188:
        case 193:
        case 194:
        case 195:
        case 196:
        case 249:
        case 250:
        case 251:
        case 252:
        case 265:
        case 266:
        case 267:
        case 268:
            this.itemTotal += value;
            break;
        case 138:
            this.menuDepth = value;
            if(this.menuDepth != 0) {
                this.rows = null;
                this.rows = new int[this.menuDepth][6];
                this.portalCount = 0;
            }
            break;
        case 139:
            this.actionCount2 = value;
            if(this.actionCount2 != 0) {
                actionTable = null;
                actionTable = new int[this.actionCount2][5];
            }
            break;
        case 151:
            this.hitYs = null;
            // The coordinate arrays are sized twice the given count.
            this.hitYs = new short[value * 2];
            break;
        case 152:
            this.hitXs = null;
            this.hitXs = new short[value * 2];
            break;
        case 153:
            this.pathD = null;
            this.pathD = new short[value * 2];
            break;
        case 154:
            this.pathC = null;
            this.pathC = new short[value * 2];
            break;
        case 184:
            return;
        case 192:
            if(value != 0) {
                this.portals = null;
                // A nonzero count reallocates the portal table and resets zoneIndex; a zero count
                // keeps the old table. Case 192 has no break, so it falls through into case 218
                // and then leaves the switch.
                this.portals = new int[value][3];
                this.zoneIndex = 0;
            }
        case 218:
            break;
        case 220:
            this.maxPortals = (byte)value;
            break;
        case 237:
            this.level.selected = (byte)value;
            this.level.attrs = null;
            this.level.groupSpawnedEntity = null;
            this.level.damageData = null;
            this.level.cooldownBuf = null;
            // All four per-selection arrays are reallocated together at length selected, so they
            // stay index-aligned.
            this.level.attrs = new short[this.level.selected][7];
            this.level.groupSpawnedEntity = new byte[this.level.selected];
            this.level.damageData = new byte[this.level.selected];
            this.level.cooldownBuf = new byte[this.level.selected];
            break;
        case 261:
            this.zoneCount = (byte)value;
            break;
        case 269:
            this.baseMp = (short)value;
            break;
        case 270:
            this.bonusMp = (short)value;
            break;
        case 294:
            this.dataCount = 5;
            this.secondaryEntries = null;
            this.secondaryEntries = new short[this.dataCount][2];
        }

    }
/**
 * Level-loading screen state; placeMapObject fills the per-level tables below, and each counter
 * field is the next free index into its table.
 */

    /**
     * Position is fixed point with 8 fractional bits: map x 12 gives playerX 12 << 8 = 3072.
     */
    /**
     * Each mapped entity takes the next slot here; nothing checks it against the length of
     * level.entities.
     */

    // Places one map object of the given type at (x, y); any extra fields are read with readBits.
    public final void placeMapObject(int type, int x, int y) {
        short savedCount = 0;
        switch (type) {
            case 129:
                fixedX = (short) x;
                fixedY = (short) y;
                break;
            case 22:
                dialog.addSprite(bodyParts[2], x, y, 0);
                break;
            case 23:
                dialog.addSprite(bodyParts[2], x + bodyParts[2].width, y, 2);
                break;
            case 36:
                dialog.addSprite(armParts[3], x, y, 0);
                break;
            case 75:
                dialog.addSprite(armParts[0], x, y, 0);
                dialog.addSprite(armParts[1], x, y, 0);
                dialog.addSprite(armParts[2], x, y, 0);
                dialog.addSprite(armParts[3], x, y, 0);
                break;
            case 34: // shifted by 40
                dialog.addSprite(armParts[0], x + 40, y, 2);
                dialog.addSprite(armParts[1], x + 40, y, 2);
                dialog.addSprite(armParts[2], x + 40, y, 2);
                dialog.addSprite(armParts[3], x + 40, y, 2);
                break;
            case 298:
                dialog.addSprite(headParts[1], x, y, 0);
                break;
            case 299:
                dialog.addSprite(headParts[1], x + headParts[1].width, y, 2);
                break;
            case 240:
                dialog.addSprite(headParts[0], x + headParts[0].width, y, 2);
                break;
            case 0:
                collisionBoxes[boxCount][0] = x;
                collisionBoxes[boxCount][1] = y;
                collisionBoxes[boxCount][2] = 0;
                boxCount++;
                break;
            case 24:
                collisionBoxes[boxCount][0] = x;
                collisionBoxes[boxCount][1] = y;
                collisionBoxes[boxCount][2] = 1;
                boxCount++;
                break;
            case 133:
                readBits(16);
                collisionBoxes[boxCount][0] = x;
                collisionBoxes[boxCount][1] = y;
                collisionBoxes[boxCount][2] = 2;
                boxCount++;
                break;
            case 86:
                addEntry(x, y, (byte) 0, (byte) 1, (byte) 2, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 87:
                addEntry(x, y, (byte) 0, (byte) 1, (byte) 10, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 88:
                addEntry(x, y, (byte) 0, (byte) 0, (byte) 0, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 83:
                addEntry(x, y, (byte) 0, (byte) 2, (byte) 1, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 89: {
                int first = readBits(16) - 1;
                int useSlot = readBits(16);
                int slot = readBits(16);
                // With useSlot 1, addEntry writes at the given slot instead of the end: entryCount
                // is pointed at that slot for one call and then put back, so the running count is
                // not moved by this entry.
                if (useSlot == 1) {
                    copyEntry(slot);
                    savedCount = entryCount;
                    entryCount = (short) slot;
                }
                addEntry(x, y, (byte) 16, (byte) 33, (byte) 12, (byte) first, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                if (useSlot == 1) {
                    entryCount = savedCount;
                }
                break;
            }
            case 108:
                addEntry(x, y, (byte) 16, (byte) 41, (byte) 18, (byte) (readBits(16) - 1), (byte) -1, (byte) -1, (short) readBits(16), 2, -1, -1, (byte) -101);
                break;
            case 231:
                addEntry(x, y, (byte) 16, (byte) 42, (byte) 20, (byte) (readBits(16) - 1), (byte) -1, (byte) -1, (short) readBits(16), 2, -1, -1, (byte) -102);
                break;
            case 96:
            case 97:
            case 98:
            case 99:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 179:
            case 185:
            case 186:
            case 187:
            case 188:
            case 193:
            case 194:
            case 195:
            case 196:
            case 249:
            case 250:
            case 251:
            case 252:
            case 265:
            case 266:
            case 267:
            case 268:
            case 302:
            case 303:
            case 304:
            case 305:
                // Every listed type builds a fresh 39-short record; field 0 stays 0 for types
                // 96-99, 185-188 and 302-305 because no branch below sets it.
                level.entities[entryIndex] = new short[39];
                level.entities[entryIndex][4] = -1;
                if (type == 265 || type == 268 || type == 266 || type == 267)
                    level.entities[entryIndex][0] = 0;
                else
                if (type == 193 || type == 196 || type == 194 || type == 195)
                    level.entities[entryIndex][0] = 8;
                else
                if (type == 156 || type == 157 || type == 158 || type == 159 || type == 160 || type == 161 || type == 162 || type == 163 || type == 164 || type == 165 || type == 166 || type == 167 || type == 168 || type == 169 || type == 170 || type == 171 || type == 172 || type == 173 || type == 174 || type == 175 || type == 176 || type == 177 || type == 178 || type == 179)
                    level.entities[entryIndex][0] = 1;
                else
                if (type == 252 || type == 251 || type == 249 || type == 250)
                    level.entities[entryIndex][0] = 7;
                level.entities[entryIndex][2] = (short) x;
                level.entities[entryIndex][3] = (short) y;
                level.entities[entryIndex][1] = 0;
                // Field 16 comes from the type's position in its group of four: last member 0,
                // first 2, second 3, third 1. Types 302-304 match no branch and keep 0.
                if (type == 268 || type == 159 || type == 163 || type == 167 || type == 171 || type == 175 || type == 179 || type == 196 || type == 99 || type == 188 || type == 252 || type == 305)
                    level.entities[entryIndex][16] = 0;
                else
                if (type == 265 || type == 156 || type == 160 || type == 164 || type == 168 || type == 172 || type == 176 || type == 193 || type == 96 || type == 185 || type == 249)
                    level.entities[entryIndex][16] = 2;
                else
                if (type == 266 || type == 157 || type == 161 || type == 165 || type == 169 || type == 173 || type == 177 || type == 194 || type == 97 || type == 186 || type == 250)
                    level.entities[entryIndex][16] = 3;
                else
                if (type == 267 || type == 158 || type == 162 || type == 166 || type == 170 || type == 174 || type == 178 || type == 195 || type == 98 || type == 187 || type == 251)
                    level.entities[entryIndex][16] = 1;
                level.entities[entryIndex][18] = 0;
                level.entities[entryIndex][19] = 0;
                level.entities[entryIndex][20] = 0;
                level.entities[entryIndex][6] = 500;
                level.entities[entryIndex][21] = -1;
                level.entities[entryIndex][22] = -1;
                level.entities[entryIndex][23] = -1;
                level.entities[entryIndex][24] = 0;
                level.entities[entryIndex][25] = 0;
                level.entities[entryIndex][26] = 0;
                level.entities[entryIndex][27] = 0;
                level.entities[entryIndex][28] = -1;
                level.entities[entryIndex][29] = -1;
                level.entities[entryIndex][30] = -1;
                level.entities[entryIndex][31] = -1;
                level.entities[entryIndex][12] = 0;
                level.entities[entryIndex][13] = 0;
                level.entities[entryIndex][14] = 0;
                level.entities[entryIndex][15] = 0;
                level.entities[entryIndex][10] = 0;
                // When pending is set the value is still read, so the stream stays aligned, and
                // then replaced with 0.
                level.entities[entryIndex][5] = (short) readBits(16);
                if (pending) {
                    level.entities[entryIndex][5] = 0;
                }
                level.entities[entryIndex][17] = (short) readBits(16);
                level.entities[entryIndex][32] = (short) readBits(16);
                level.entities[entryIndex][11] = (short) readBits(16);
                // The reads below depend on field 0, so the number of fields consumed differs by
                // kind. Field 0 is never 12 here, so the three reads always happen.
                if (level.entities[entryIndex][0] != 12) {
                    level.entities[entryIndex][7] = (short) readBits(16);
                    level.entities[entryIndex][8] = (short) readBits(16);
                    level.entities[entryIndex][9] = (short) readBits(16);
                }
                if (level.entities[entryIndex][0] <= 12) {
                    level.entities[entryIndex][33] = (short) readBits(16);
                    // Value 2 rewrites the same x and y stored above.
                    if (level.entities[entryIndex][33] == 2) {
                        level.entities[entryIndex][2] = (short) x;
                        level.entities[entryIndex][3] = (short) y;
                    }
                }
                // Kinds 0, 1, 7 and 8 are all below 9, so every record built here gets 1000 in
                // field 35 and reads field 34.
                if (level.entities[entryIndex][0] < 9)
                    level.entities[entryIndex][35] = 1000;
                if (level.entities[entryIndex][0] <= 11)
                    level.entities[entryIndex][34] = (short) readBits(16);
                entryIndex++;
                break;
            case 220: {
                int value = readBits(16);
                int slot = readBits(16);
                // Odd rows of pairedSlots hold only a position; the even row before it, filled by
                // 262 or 263, holds the full record. Field value 3 gives row 7; rows go up to 23.
                frameInfo[slot][0] = (short) x;
                frameInfo[slot][1] = (short) y;
                frameInfo[slot][2] = (short) value;
                // Trailing argument -101 here against -100 on most other entries; it is passed
                // through as given.
                break;
            }
            case 144:
                scrollX = (short) x;
                scrollY = (short) y;
                break;
            case 115:
                // The second readBits is narrowed to a byte before it is widened to the short
                // parameter, so values above 127 wrap negative.
                addEntry(x, y, (byte) 0, (byte) (7 + readBits(16)), (byte) 3, (byte) -1, (byte) -1, (byte) -1, (byte) readBits(16), 2, -1, -1, (byte) -100);
                break;
            case 257: {
                int first = readBits(16) - 1;
                int second = readBits(16) - 1;
                readBits(16);
                addEntry(x, y, (byte) 16, (byte) 36, (byte) 14, (byte) first, (byte) second, (byte) second, (byte) readBits(16), 2, -1, -1, (byte) -100);
                break;
            }
            case 258:
                addEntry(x, y, (byte) 16, (byte) 36, (byte) 15, (byte) (readBits(16) - 1), (byte) (readBits(16) - 1), (byte) (readBits(16) - 1), (byte) readBits(16), 2, -1, -1, (byte) -100);
                break;
            case 271:
                addEntry(x, y, (byte) 16, (byte) 37, (byte) 16, (byte) (readBits(16) - 1), (byte) (readBits(16) - 1), (byte) (readBits(16) - 1), (byte) readBits(16), 2, -1, -1, (byte) -100);
                break;
            case 269:
                addEntry(x, y, (byte) 0, (byte) 51, (byte) 8, (byte) (6 + readBits(16)), (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 270:
                addEntry(x, y, (byte) 0, (byte) 51, (byte) 9, (byte) (6 + readBits(16)), (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 264:
                addEntry(x, y, (byte) 10, (byte) 127, (byte) 0, (byte) -1, (byte) -1, (byte) -1, (short) -1, 2, -1, -1, (byte) -100);
                break;
            case 234:
                effects[efCount][0] = readBits(16);
                effects[efCount][1] = readBits(16);
                effects[efCount][2] = x;
                effects[efCount][3] = y;
                effects[efCount][4] = 2;
                efCount++;
                break;
            case 235:
                effects[efCount][0] = readBits(16);
                effects[efCount][1] = readBits(16);
                effects[efCount][2] = x;
                effects[efCount][3] = y;
                effects[efCount][4] = 3;
                efCount++;
                break;
            case 236:
                effects[efCount][0] = readBits(16);
                effects[efCount][1] = readBits(16);
                effects[efCount][2] = x;
                effects[efCount][3] = y;
                effects[efCount][4] = 1;
                efCount++;
                break;
            case 238:
                effects[efCount][0] = readBits(16);
                effects[efCount][1] = readBits(16);
                effects[efCount][2] = x;
                effects[efCount][3] = y;
                effects[efCount][4] = 0;
                efCount++;
                break;
            case 138: {
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                rows[rowCount][0] = x;
                rows[rowCount][1] = y;
                rows[rowCount][2] = first;
                // The second field is stored times 16: a read value of 3 gives 48.
                rows[rowCount][3] = second * 16;
                rows[rowCount][4] = third;
                rows[rowCount][5] = 1;
                rowCount++;
                break;
            }
            case 139: {
                int slot = readBits(16);
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                // The four fields are always read, even when there is no actionTable, so the
                // stream stays in step.
                if (actionTable != null) {
                    actionTable[slot][0] = x;
                    actionTable[slot][1] = y;
                    actionTable[slot][2] = first;
                    actionTable[slot][3] = second * 16;
                    actionTable[slot][4] = third;
                }
                break;
            }
            case 152:
                // Each point takes two slots, x then y, so the count advances by 2 per object.
                hitXs[hitXCount++] = (short) x;
                hitXs[hitXCount++] = (short) y;
                break;
            case 151:
                hitYs[hitYCount++] = (short) x;
                hitYs[hitYCount++] = (short) y;
                break;
            case 154:
                pathC[pathCCount++] = (short) x;
                pathC[pathCCount++] = (short) y;
                break;
            case 153:
                pathD[pathDCount++] = (short) x;
                pathD[pathDCount++] = (short) y;
                break;
            case 145: // set player position and facing
                // Types 145-148 set the same position and differ only in facing: 2, 0, 1 and 3.
                playerX = x << 8;
                playerY = y << 8;
                facing = 2;
                break;
            case 146:
                playerX = x << 8;
                playerY = y << 8;
                facing = 0;
                break;
            case 147:
                playerX = x << 8;
                playerY = y << 8;
                facing = 1;
                break;
            case 148:
                playerX = x << 8;
                playerY = y << 8;
                facing = 3;
                break;
            case 93: {
                int first = readBits(16);
                int second = readBits(16);
                int useSlot = readBits(16);
                int slot = readBits(16);
                if (useSlot == 1) {
                    copyEntry(slot);
                    savedCount = entryCount;
                    entryCount = (short) slot;
                }
                addEntry(x, y, (byte) 16, (byte) 31, (byte) 11, (byte) first, (byte) second, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                if (useSlot == 1) {
                    entryCount = savedCount;
                }
                break;
            }
            case 95:
                addEntry(x, y, (byte) 0, (byte) 20, (byte) 4, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 85:
                addEntry(x, y, (byte) 0, (byte) 30, (byte) 6, (byte) -1, (byte) -1, (byte) -1, (byte) readBits(16), 2, -1, -1, (byte) -100);
                break;
            case 368: {
                int useSlot = readBits(16);
                int slot = readBits(16);
                if (useSlot == 1) {
                    copyEntry(slot);
                    savedCount = entryCount;
                    entryCount = (short) slot;
                }
                addEntry(x, y, (byte) 16, (byte) 52, (byte) 1, (byte) -1, (byte) -1, (byte) -1, (short) 0, 3, -1, -1, (byte) -102);
                if (useSlot == 1) {
                    entryCount = savedCount;
                }
                break;
            }
            case 91:
                addEntry(x, y, (byte) 0, (byte) 24, (byte) 5, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 308: {
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                if (second != 99) {
                    addEntry(x, y, (byte) 11, (byte) 76, (byte) 5, (byte) first, (byte) second, (byte) 1, (short) 0, 3, -1, -1, (byte) -102);
                } else {
                    // Only when the second field is 99 is the third field passed on, with -100 in
                    // place of -102; otherwise it is read and dropped.
                    addEntry(x, y, (byte) 11, (byte) 76, (byte) 5, (byte) first, (byte) second, (byte) 1, (short) 0, 3, third, -1, (byte) -100);
                }
                break;
            }
            case 295:
                addEntry(x, y, (byte) 11, (byte) 98, (byte) 30, (byte) readBits(16), (byte) readBits(16), (byte) 0, (short) 0, 2, readBits(16), -1, (byte) -102);
                break;
            case 182:
                bonusX = x;
                slotCount = y;
                break;
            case 313:
                addEntry(x, y, (byte) 11, (byte) 99, (byte) 2, (byte) readBits(16), (byte) readBits(16), (byte) 0, (short) 0, 3, readBits(16), -1, (byte) -102);
                break;
            case 192: {
                int value = readBits(16);
                spawnTable[spawnCount][0] = x;
                spawnTable[spawnCount][1] = y;
                spawnTable[spawnCount][2] = value;
                spawnCount++;
                break;
            }
            case 293: {
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                int fourth = readBits(16);
                int fifth = readBits(16);
                // The pair second 4, third 19 is bumped to 5 before use, which also changes the
                // derived value 121 + second from 125 to 126.
                if (second == 4 && third == 19) {
                    second++;
                }
                addEntry(x, y, (byte) 9, (byte) (121 + second), (byte) 0, (byte) first, (byte) second, (byte) third, (byte) fourth, 2, fifth, -1, (byte) -100);
                break;
            }
            case 190:
                addEntry(x, y, (byte) 11, (byte) 75, (byte) 0, (byte) readBits(16), (byte) readBits(16), (byte) 0, (short) 0, 3, readBits(16), -1, (byte) -102);
                break;
            case 294:
                phase = (byte) readBits(16);
                stepTable[phase][0] = (short) x;
                stepTable[phase][1] = (short) y;
                dialog.addSprite(headParts[2], x, y, 0);
                dialog.addSprite(headParts[2], x, y, 2);
                break;
            case 339: {
                int useSlot = readBits(16);
                int slot = readBits(16);
                int value = readBits(16);
                if (useSlot == 1) {
                    copyEntry(slot);
                    savedCount = entryCount;
                    entryCount = (short) slot;
                }
                addEntry(x, y, (byte) 16, (byte) 55, (byte) 0, (byte) -1, (byte) -1, (byte) value, (short) 0, 3, -1, -1, (byte) -101);
                if (useSlot == 1) {
                    entryCount = savedCount;
                }
                break;
            }
            case 27:
                addEntry(x, y, (byte) 12, (byte) 85, (byte) 25, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 33:
                addEntry(x, y, (byte) 12, (byte) 91, (byte) 27, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 38:
                addEntry(x, y, (byte) 12, (byte) 90, (byte) 26, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 42:
                addEntry(x, y, (byte) 12, (byte) 95, (byte) 28, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                break;
            case 44:
                addEntry(x, y, (byte) 12, (byte) 96, (byte) 29, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                break;
            case 78:
                addEntry(x, y, (byte) 0, (byte) 46, (byte) 7, (byte) readBits(16), (byte) readBits(16), (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            case 81:
                level.anchorX = x;
                level.anchorY = y;
                // The extra field is read only to keep the stream aligned.
                readBits(16);
                break;
            case 84: {
                int first = readBits(16);
                int second = readBits(16);
                addEntry(x, y, (byte) 16, (byte) 29, (byte) 10, (byte) first, (byte) second, (byte) -1, (short) 0, 2, first, second, (byte) -101);
                break;
            }
            case 109: {
                int value = readBits(16);
                // Both stage branches add the same entry.
                if (stage == 2) {
                    addEntry(x, y, (byte) 18, (byte) 67, (byte) 19, (byte) value, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -102);
                    break;
                }
                addEntry(x, y, (byte) 18, (byte) 67, (byte) 19, (byte) value, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -102);
                break;
            }
            case 216: {
                int first = readBits(16) - 1;
                int second = readBits(16) - 1;
                int third = readBits(16) - 1;
                int value = readBits(16);
                int useSlot = readBits(16);
                int slot = readBits(16);
                // In stage 1, an entry with no links and value 1000 records the entry count before
                // it is added and is stored with value 0 instead.
                if (stage == 1 && first == -1 && second == -1 && third == -1 && value == 1000) {
                    savedEntryCount = entryCount;
                    value = 0;
                }
                if (useSlot == 1) {
                    copyEntry(slot);
                    savedCount = entryCount;
                    entryCount = (short) slot;
                }
                addEntry(x, y, (byte) 16, (byte) 38, (byte) 17, (byte) first, (byte) second, (byte) third, (byte) value, 2, -1, -1, (byte) -100);
                if (useSlot == 1) {
                    entryCount = savedCount;
                }
                break;
            }
            case 218: {
                int first = readBits(16);
                int second = readBits(16);
                // The fourth field is stored times 16 as a short: a read value of 2 gives 32.
                addEntry(x, y, (byte) 3, (byte) 48, (byte) 0, (byte) first, (byte) second, (byte) readBits(16), (short) (readBits(16) * 16), 2, -1, -1, (byte) -100);
                // entryCount - 1 is the entry just added, since no slot redirect happens in this
                // case. Its field 2 is set to 1 only when not pending, but the index is remembered
                // either way.
                if (stage == 2 && second == 12) {
                    if (!pending) {
                        objects[entryCount - 1][2] = 1;
                    }
                    markedEntryIndex = entryCount - 1;
                }
                break;
            }
            case 221:
                addEntry(x, y, (byte) 14, (byte) 67, (byte) 19, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -102);
                break;
            case 227:
                addEntry(x, y, (byte) 0, (byte) 26, (byte) 11, (byte) readBits(16), (byte) readBits(16), (byte) -1, (short) 0, 3, -1, -1, (byte) -100);
                break;
            case 237:
                // The first field picks the checkpoint row and is also stored in column 0 of it.
                slotId = (byte) readBits(16);
                level.attrs[slotId][0] = slotId;
                level.attrs[slotId][1] = (short) x;
                level.attrs[slotId][2] = (short) y;
                level.attrs[slotId][3] = (short) readBits(16);
                level.attrs[slotId][4] = (short) readBits(16);
                level.attrs[slotId][5] = (short) readBits(16);
                level.attrs[slotId][6] = (short) readBits(16);
                break;
            // Type 239 carries no extra fields and has no effect.
            case 239:
                break;
            case 253:
                addEntry(x, y, (byte) 12, (byte) 80, (byte) 22, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                break;
            case 254:
                addEntry(x, y, (byte) 12, (byte) 80, (byte) 23, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                break;
            case 256:
                addEntry(x, y, (byte) 12, (byte) 80, (byte) 24, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -101);
                break;
            case 261: {
                int slot = readBits(16) * 2 + 1;
                pairedSlots[slot][0] = (short) x;
                pairedSlots[slot][1] = (short) y;
                break;
            }
            case 262: {
                // Even rows: field value 3 gives row 6. 262 and 263 differ only in the order of 50
                // and 25 in columns 2 and 3.
                int slot = readBits(16) * 2;
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                pairedSlots[slot][0] = (short) x;
                pairedSlots[slot][1] = (short) y;
                pairedSlots[slot][2] = 50;
                pairedSlots[slot][3] = 25;
                pairedSlots[slot][4] = (short) first;
                pairedSlots[slot][5] = (short) second;
                pairedSlots[slot][6] = (short) third;
                // The pad itself: kind 73 of pair slot / 2 (updateObjects sends the hero to row
                // slot + 1).
                addEntry(x, y, (byte) 16, (byte) 73, (byte) 13, (byte) (slot / 2), (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            }
            case 263: {
                int slot = readBits(16) * 2;
                int first = readBits(16);
                int second = readBits(16);
                int third = readBits(16);
                pairedSlots[slot][0] = (short) x;
                pairedSlots[slot][1] = (short) y;
                pairedSlots[slot][2] = 25;
                pairedSlots[slot][3] = 50;
                pairedSlots[slot][4] = (short) first;
                pairedSlots[slot][5] = (short) second;
                pairedSlots[slot][6] = (short) third;
                // The pad itself: kind 73 of pair slot / 2 (updateObjects sends the hero to row
                // slot + 1).
                addEntry(x, y, (byte) 16, (byte) 73, (byte) 13, (byte) (slot / 2), (byte) -1, (byte) -1, (short) 0, 2, -1, -1, (byte) -100);
                break;
            }
            default:
                break;
        }
    }


    private void addEntry(int x, int y, byte flagA, byte flagB, byte flagC, byte flagD,
                          byte flagE, byte flagF, short weight, int w, int h, int extra, byte flagG) {
        objects[entryCount][0] = (short) x;
        objects[entryCount][1] = (short) y;
        objects[entryCount][2] = 0;
        objects[entryCount][3] = flagA;
        objects[entryCount][4] = flagB;
        objects[entryCount][5] = flagC;
        objects[entryCount][6] = flagD;
        objects[entryCount][7] = flagE;
        objects[entryCount][8] = flagF;
        objects[entryCount][9] = weight;
        objects[entryCount][10] = (short) w;
        objects[entryCount][11] = (short) h;
        objects[entryCount][12] = (short) extra;
        objects[entryCount][13] = flagG;
        entryCount++;
    }

    /**
     * Appends a duplicate of row index at the end of the table. A row whose field 0 is -1 counts
     * as empty and is not copied, though activeIndex still rises to index. If the copied row is
     * headIndex, headIndex moves to the new copy.
     */
    private void copyEntry(int index) {
        if (staticEntryLimit < index) {
            staticEntryLimit = (short) index;
        }
        if (objects[index][0] != -1) {
            if (index == headIndex) {
                headIndex = entryCount;
            }
            addEntry(objects[index][0], objects[index][1], (byte) objects[index][3], (byte) objects[index][4],
                    (byte) objects[index][5], (byte) objects[index][6], (byte) objects[index][7],
                    (byte) objects[index][8], objects[index][9], objects[index][10],
                    objects[index][11], objects[index][12], (byte) objects[index][13]);
        }
    }

    /**
     * Breaks the text into lines no wider than maxWidth pixels and draws the visible window
     * starting at scrollPos. The lineCount it records is the last line index, not a count.
     */
    private void drawWrappedText(Graphics graphics, int textId, int maxWidth, int maxLines, int y, int color) {
        String text;
        if (mode == 50) {
            text = readString(textId);
        } else {
            text = readString(textId);
        }

        setFont(fonts);
        // maxLines becomes the last visible offset, and the inclusive loop below draws maxLines
        // lines.
        maxLines--;
        int m = 20;
        int nWords = -1;
        char[] chars = text.toCharArray();
        int length;
        // This sets a rough upper bound on the number of lines. For example, 140 chars at maxWidth
        // 100 gives 140*7/100+50 = 59 starts.
        int[] wordStarts = new int[(length = text.length()) * 7 / maxWidth + 50];
        int[] wordWidths = new int[wordStarts.length - 1];
        // Each entry is the index of the separator before a line. The -1 makes line 0 begin at
        // character 0 after the +1 in substring.
        wordStarts[0] = -1;
        int totalWidth = 0;

        if (color == -1) {
            // 20 and 17 are TOP|LEFT and TOP|HCENTER anchors, so a color of -1 means centred text
            // in color 64.
            m = 17;
            color = 64;
        }

        int wordWidth = 0;
        int charWidth;
        for (int i = 0; i < length; i++) {
            charWidth = getCharWidth(chars[i]);

            if (chars[i] != ' ' && chars[i] != '^') {
                wordWidth += charWidth;
            }

            // A space, a '^' line break or the end of the text closes a word
            if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
                // Joining a word to the current line also costs the separator's width. If that
                // overflows, or this is the first word, a new line starts instead.
                if (nWords == -1 || wordWidths[nWords] + wordWidth + charWidth > maxWidth) {
                    nWords++;
                } else {
                    wordWidths[nWords] += charWidth;
                }

                wordWidths[nWords] += wordWidth;
                // At the last character the end is i+1 so that character is kept. Otherwise the
                // separator itself ends the line.
                wordStarts[nWords + 1] = (i == length - 1) ? i + 1 : i;
                wordWidth = 0;

                // A '^' closes the line and forces the next word onto a fresh one. It is then
                // blanked so the caller's string is unaffected.
                if (chars[i] == '^') {
                    chars[i] = ' ';
                    nWords++;
                }
            }
        }

        lineCount = nWords;
        StringBuffer strbuf = new StringBuffer(0);
        if (scrollPos < 0) {
            scrollPos = 0;
        }

        // Scroll is clamped to 0..nWords-maxLines, and to 0 when everything fits.
        if (nWords > maxLines) {
            if (scrollPos >= nWords - maxLines) {
                scrollPos = nWords - maxLines;
            }
        } else {
            scrollPos = 0;
        }


        for (int word = scrollPos; word <= scrollPos + maxLines; word++) {
            if (word < nWords + 1 && word > -1) {
                strbuf.setLength(0);
                strbuf.insert(0, text.substring(wordStarts[word] + 1, wordStarts[word + 1]));

                if (strbuf.length() > 0) {
                    // A single leading '~' and then a single leading '`' are stripped before
                    // drawing.
                    if (strbuf.charAt(0) == '~') {
                        strbuf = strbuf.deleteCharAt(0);
                    }
                    if (strbuf.charAt(0) == '`') {
                        strbuf = strbuf.deleteCharAt(0);
                    }

                    // In mode 5 the marker character is replaced by the application version
                    int versionIndex;
                    if (mode == 5 && (versionIndex = strbuf.toString().indexOf('µ')) > -1) {
                        strbuf = strbuf.deleteCharAt(versionIndex);
                        strbuf.append(midlet.getAppProperty("MIDlet-Version"));
                    }
                    // When globalOffset is 3, lines are spaced 2 pixels further apart.
                    if (globalOffset == 3) {
                        drawText(graphics, strbuf.toString(), color, y + (word - scrollPos) * (lineHeight + 2), m);
                    } else {
                        drawText(graphics, strbuf.toString(), color, y + (word - scrollPos) * lineHeight, m);
                    }
                }
            }
        }

        if (interactive) {
            if ((!paused && !dirty) || mode != 50) {
                // Arrows appear only when more lines exist below or above the window. In mode 50
                // they are hidden while paused or dirty.
                if (scrollPos < nWords - maxLines) {
                    drawArrow(graphics, 2, 64, 105);
                }

                if (scrollPos > 0) {
                    drawArrow(graphics, 0, 54, 105);
                }
            }
        }
    }

    /**
     * Same wrapping as drawWrappedText but without markers or arrows. With refresh false it reuses
     * currentText, which must already be set.
     */
    private void drawCurrentText(Graphics graphics, int textId, int textAreaX, int textAreaY, int y, int color, boolean refresh) {
        if (refresh) {
            currentText = readString(textId);
            if (textId == 601) {
                // Text 601 is followed by a second string chosen by delayTimer, starting at id
                // 355.
                currentText = readString(textId) + readString(355 + delayTimer);
            }
        }

        int m = 20;
        int nWords = -1;
        char[] text;
        int[] lineStarts;
        int[] lineWidths = new int[(lineStarts = new int[(text = currentText.toCharArray()).length * 7 / textAreaX + 50]).length - 1];
        lineStarts[0] = -1;
        int currentLineWidth = 0;
        textAreaY--;

        setFont(fonts);

        if (color == -1) {
            m = 17;
            color = 64;
        }

        int maxLineWidth = 0;
        int charWidth;
        for (int i = 0; i < text.length; i++) {
            charWidth = getCharWidth(text[i]);

            if (text[i] != ' ' && text[i] != '^') {
                maxLineWidth += charWidth;
            }

            if (i == text.length - 1 || text[i] == ' ' || text[i] == '^') {
                if (nWords == -1 || lineWidths[nWords] + maxLineWidth + charWidth > textAreaX) {
                    nWords++;
                } else {
                    lineWidths[nWords] += charWidth;
                }

                lineWidths[nWords] += maxLineWidth;
                lineStarts[nWords + 1] = (i == text.length - 1) ? i + 1 : i;
                maxLineWidth = 0;

                if (text[i] == '^') {
                    text[i] = ' ';
                    nWords++;
                }
            }
        }

        lineCount = nWords;

        StringBuffer currentLine = new StringBuffer(0);
        if (textScrollPos < 0) {
            textScrollPos = 0;
        }

        if (nWords > textAreaY) {
            if (textScrollPos >= nWords - textAreaY) {
                textScrollPos = nWords - textAreaY;
            }
        } else {
            textScrollPos = 0;
        }


        for (int word = textScrollPos; word <= textScrollPos + textAreaY; word++) {
            if (word < nWords + 1 && word > -1) {
                currentLine.setLength(0);
                currentLine.insert(0, currentText.substring(lineStarts[word] + 1, lineStarts[word + 1]));

                int remaining = currentLine.length();

                drawText(graphics, currentLine.toString(), color, y + (word - textScrollPos) * lineHeight, m);
            }
        }
    }

    // Sixteen slots, handed out and returned through a ring of free indices
    private void initSlots() {
        itemTable = null;
        freeList = null;
        int count = 16;
        itemTable = new int[count][15];
        freeList = new int[count];
        allocHead = 0;
        allocTail = 0;
        for (int i = 0; i < count; i++) {
            freeList[i] = i;
        }
        for (byte b = 0; b < count; b++) {
            itemTable[b][0] = 0;
        }
    }

    /**
     * Takes a free slot index from the ring. allocHead < allocTail+16 means at least one index is
     * waiting. The mask works only because the capacity is a power of two. When all 16 are taken,
     * the request is dropped silently.
     */
    private void fillSlot(int kind, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13, int arg14, int arg15) {
        int cap = 16;
        if (allocHead < allocTail + cap) {
            int slot = freeList[allocHead & (cap - 1)];
            allocHead++;
            int[] slotData = itemTable[slot];
            slotData[0] = kind;
            slotData[1] = arg2;
            slotData[2] = arg3;
            slotData[3] = arg4;
            slotData[4] = arg5;
            slotData[5] = arg6;
            slotData[6] = arg7;
            slotData[7] = 0;
            slotData[10] = arg8;
            slotData[11] = arg9;
            slotData[8] = arg10;
            slotData[9] = arg11;
            slotData[7] = arg12;
            slotData[12] = arg13;
            slotData[13] = arg14;
            slotData[14] = arg15;
            // Kind 1 moves arg3 and arg4 into fields 1 and 6 and tags the slot with shakeX. Each
            // such slot bumps shakeX, so effect ids run 25, 26, and so on until resetSlots.
            if (kind == 1) {
                slotData[1] = arg3;
                slotData[6] = arg4;
                slotData[7] = shakeX;
                setAnimation(25 + shakeX++, 9217, 27 + SpriteData.frameBounds[facing][2]);
                return;
            }
            if (kind == 2) {
                // Kind 2 numbers its slots with dropCount the same way, with effect ids from 50.
                slotData[7] = dropCount;
                setAnimation(50 + dropCount++, 9217, 23 + SpriteData.frameBounds[facing][2]);
                return;
            }
            if (kind == 22) {
                pushQueue((byte) slot);
                // Positions are fixed point with 8 fraction bits; for example, 2560 >> 8 = 10. The
                // first qualifying kind 22 slot becomes the target only while currentAnim is 2 and
                // state is 0.
                if (!hasTarget2 && currentAnim == 2 && state == 0 && isAreaClear(arg3 >> 8, arg4 >> 8, 10, 10)) {
                    hasTarget2 = true;
                    currentTargetId = (byte) slot;
                    targetX = arg3 >> 8;
                    targetY = arg4 >> 8;
                    carrying = true;
                }
            }
        }
    }

    /**
     * Uses the same ring allocation as fillSlot. Fields not set here keep their values from the
     * slot's previous use.
     */
    public final void setSlotFields(int kind, int arg2, int arg3, int arg4, int arg5, int arg6) {
        int cap = 16;
        if (allocHead < allocTail + cap) {
            int slot = freeList[allocHead & (cap - 1)];
            allocHead++;
            int[] slotData = itemTable[slot];
            slotData[0] = kind;
            slotData[2] = arg2;
            slotData[3] = arg3;
            slotData[1] = arg4;
            slotData[9] = arg5;
            slotData[5] = arg6;
        }
    }

    private void setSlotPosition(int f0, int f1, int f2, int f3) {
        int cap = 16;
        if (allocHead < allocTail + cap) {
            int slot = freeList[allocHead & (cap - 1)];
            int[] slotData = itemTable[slot];
            allocHead++;
            slotData[0] = f0;
            slotData[2] = f1;
            slotData[3] = f2;
            slotData[1] = f3;
        }
    }


    /**
     * Marks the slot empty and queues its index for reuse at the tail of the ring.
     */
    private void removeProjectile(int slot) {
        itemTable[slot][0] = 0;
        freeList[allocTail++ & 15] = slot;
    }

    /**
     * Makes all 16 indices free again in order and restarts the effect counters. Any slot still in
     * use is discarded.
     */
    private void resetSlots() {
        allocHead = 0;
        allocTail = 0;
        int count = 16;
        for (int i = 0; i < count; i++) {
            freeList[i] = i;
            itemTable[i][0] = 0;
        }
        shakeX = 0;
        dropCount = 0;
    }

    private void pushQueue(byte slot) {
        queue[queueCount++] = slot;
    }

	// Moves every live projectile and resolves its hits; positions are 8.8 fixed point
	private void updateProjectiles()
	{
		int hasEffects = 0;
		int beamDrawn = 0;
		int rayDrawn = 0;
		int extraX = 0;
		int extraY = 0;
		int extraWidth = 0;
		int extraHeight = 0;
		int[] bounds = new int[10];
		for (int slot = 0; slot < 16; slot++)
		{
			int[] shot;
			if ((shot = itemTable[slot])[0] != 0)
			{
				int kind;
				switch (kind = shot[0])
				{
				case 1:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 19:
				case 22:
				{
					byte hitTarget = -2;
					int finished = 0;
					int startX = shot[2];
					int startY = shot[3];
					int endX = startX + shot[4];
					int endY = startY + shot[5];
					hitX = endX;
					hitY = endY;
					int hitWall = 0;
					// lineBlocked works in whole pixels. When it reports a wall, hitX/hitY hold
					// the stop point, so they are shifted back to 8.8 and the segment is cut short
					// there. They are preset to the unclipped end just above.
					if (isLineBlocked(startX >> 8, startY >> 8, endX >> 8, endY >> 8, 4, 2))
					{
						finished = 1;
						hitWall = 1;
						endX = hitX << 8;
						endY = hitY << 8;
					}
					int hitObj = 0;
					// hitsObject writes hitObject only when it finds something, so it is cleared
					// first. Otherwise a stale index from an earlier shot would be read below.
					this.hitObject = 0;
					if (findHit(startX, startY, endX, endY, kind, shot[12], shot[13], shot[14]))
					{
						hitObj = 1;
						int objIndex = this.hitObject;
						// Only the type 1 shot reacts to this particular object state. It releases
						// the held object and marks the object as state 5.
						if (kind == 1 && objects[objIndex][4] == 75 && objects[objIndex][6] == 1 && objects[objIndex][2] == 0)
						{
							heldObject = -1;
							heldTimer = 0;
							heldState = -1;
							((BaseCanvas) this).setAnimation(animationTrack(objects[objIndex][10]), drawFlags((int) objects[objIndex][10]), objects[objIndex][8]);
							hitTimestamp = 0L;
							objects[objIndex][2] = 5;
						} else if (kind == 3 && shot[7] == 21 && objects[objIndex][3] == 18)
						{
							objects[objIndex][2] = 1;
							level.scriptedMode = 1;
							// Always true right after the assignment above, so the entity of type
							// 14 is switched to state 36 whenever this hit happens.
							if (level.scriptedMode == 1)
							{
								level.scriptedMode = 2;
								level.entities[level.findIndexById(14)][16] = 2;
								level.setStep(level.findIndexById(14), 36);
								((BaseCanvas) this).setAnimation(75 + level.findIndexById(14), level.delayFor(level.findIndexById(14)), 16 + EnemyAi.zero() + level.entities[level.findIndexById(14)][16]);
							}
							if (stage == 2)
							{
								pendingAnimation = 234;
								pushHistory(230);
								pushHistory(231);
								pushHistory(232);
								pushHistory(233);
								finalPhase = 3;
								finalStarted = true;
								finalCountdown = 5;
							}
						}
						finished = 1;
					}
					int minX = endX >> 8;
					if (startX < endX)
						minX = startX >> 8;
					int minY = endY >> 8;
					if (startY < endY)
						minY = startY >> 8;
					// A purely horizontal or vertical shot has a zero span on one axis. A span of
					// 5 keeps the coarse rectangle test from rejecting everything.
					int spanX = Math.abs(startX - endX) >> 8;
					int spanY = Math.abs(startY - endY) >> 8;
					if (spanX == 0)
						spanX = 5;
					if (spanY == 0)
						spanY = 5;
					// Only the first entity found is hit; the loop breaks after one hit, so a shot
					// never passes through to a second entity.
					for (byte index = 0; index < entityCount2; index++)
					{
						byte entity;
						// The shooter, stored in shot[6], and entities whose field 4 is zero are
						// never hit.
						if ((entity = companionSlots[index]) != shot[6] && level.entities[entity][4] != 0)
						{
							int blocked = 0;
							// When the shot already touched an object, an entity lying beyond that
							// object along the shot direction (shot[12]) counts as shielded.
							switch (shot[12])
							{
							case 0:
								if (hitObj != 0 && level.entities[entity][2] < objects[this.hitObject][0])
									blocked = 1;
								break;
							case 1:
								if (hitObj != 0 && level.entities[entity][2] > objects[this.hitObject][0])
									blocked = 1;
								break;
							case 2:
								if (hitObj != 0 && level.entities[entity][3] > objects[this.hitObject][1])
									blocked = 1;
								break;
							case 3:
								if (hitObj != 0 && level.entities[entity][3] < objects[this.hitObject][1])
									blocked = 1;
								break;
							default:
								break;
							}
							if (blocked == 0)
							{
								getFrameBounds(frames[ProbabilityTable.segmentBits[level.entities[entity][0]]], 75 + entity, level.entities[entity][2], level.entities[entity][3], 0, bounds);
								// The cheap bounding-rectangle test runs first. The four
								// edge-crossing tests run only on overlap.
								if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], minX, minY, spanX, spanY) && (segmentsIntersect(bounds[0], bounds[1], bounds[0],
										bounds[1] + bounds[3], startX >> 8, startY >> 8, endX >> 8, endY >> 8) || segmentsIntersect(bounds[0]
										+ bounds[2], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], startX >> 8, startY >> 8,
										endX >> 8, endY >> 8) || segmentsIntersect(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1], startX >> 8,
										startY >> 8, endX >> 8, endY >> 8) || segmentsIntersect(bounds[0], bounds[1] + bounds[3], bounds[0] + bounds[2],
										bounds[1] + bounds[3], startX >> 8, startY >> 8, endX >> 8, endY >> 8)))
								{
									if (kind == 13 || kind == 22 || kind == 3 && shot[7] == 21)
									{
										setSlotPosition(18, level.entities[entity][2] + 15, level.entities[entity][3] - 25, 8 + effectSlot);
										((BaseCanvas) this).setAnimation(8 + effectSlot++, 9217, 0);
									}
									hitTarget = entity;
									damageTarget(entity, kind);
									finished = 1;
									break;
								}
							}
						}
					}
					// Only shots with shot[8] == 2 can hurt the player.
					if (shot[8] == 2)
					{
						getFrameBounds(frames[0], 0, playerX >> 8, playerY >> 8, 0, bounds);
						if (segmentsIntersect(bounds[0], bounds[1], bounds[0], bounds[1] + bounds[3], startX >> 8, startY >> 8, endX >> 8, endY >> 8)
								|| segmentsIntersect(bounds[0] + bounds[2], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], startX >> 8, startY >> 8,
								endX >> 8, endY >> 8)
								|| segmentsIntersect(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1], startX >> 8, startY >> 8, endX >> 8, endY >> 8)
								|| segmentsIntersect(bounds[0], bounds[1] + bounds[3], bounds[0] + bounds[2], bounds[1] + bounds[3], startX >> 8, startY >> 8,
								endX >> 8, endY >> 8))
						{
							hitTarget = -1;
							// Damage is looked up by kind - 19, so only kinds 19 and above may
							// reach this line. For example, kind 22 reads hitDamage[3].
							takeDamage(Updatable2.hitDamage[kind - 19]);
							finished = 1;
						}
					}
					if (hitObj == 0 && kind == 1)
					{
						int segment = 0;
						((BaseCanvas) this).advanceAnimation(25 + shot[7], frameTime);
						int length = 0;
						int baseY = shot[6] >> 8;
						int baseX = shot[1] >> 8;
						int direction;
						if ((direction = shot[9]) == 0 || direction == 1)
						{
							length = Math.abs(shot[1] - endX) >> 8;
							baseY -= shot[11];
							baseX -= shot[10];
						}
						if (direction == 2 || direction == 3)
						{
							if (direction == 2)
							{
								segment = 2;
								length = Math.abs(shot[6] - (endY - (shot[11] << 8))) >> 8;
							} else
							{
								length = Math.abs(shot[6] - endY) >> 8;
							}
						}
						int segments;
						// The beam is drawn in 12-pixel pieces, and only the last five are kept.
						// For example, length 84 gives 7 pieces, so drawing starts at piece 2.
						// Going past five pieces also ends the player's shot action.
						if ((segments = length / 12) > 5)
						{
							segment += segments - 5;
							if (state == 9)
							{
								state = 0;
								updateSprite();
							}
						}
						int extra = 0;
						if (direction == 2)
							extra = 2;
						// At most 30 pieces are drawn per frame.
						if (segments > 30)
							segments = 30;
						for (; segment < segments + extra; segment++)
						{
							// Pieces are spaced half the per-frame velocity apart, converted from
							// 8.8 to pixels.
							drawObject(baseX + segment * (shot[4] >> 8 >> 1), baseY + segment * (shot[5] >> 8 >> 1), 13, 25 + shot[7],
									30 + direction, 0, 1);
						}
						beamDrawn = 1;
					}
					// A wall hit plays the impact effect. Explosive kinds (13, 22, and 3 with
					// sprite 21) also deal splash damage.
					if (hitWall != 0 && kind != 1)
					{
						finished = 1;
						setSlotPosition(18, endX, endY, 8 + effectSlot);
						if (kind != 13 && kind != 22 && (kind != 3 || shot[7] != 21))
						{
							((BaseCanvas) this).setAnimation(8 + effectSlot++, 9217, 21);
						} else
						{
							splashDamage(hitTarget, (endX >> 8) - 25, (endY >> 8) - 25, 50, 50, kind);
							((BaseCanvas) this).setAnimation(8 + effectSlot++, 9217, 0);
						}
					} else
					{
						// The shot advances only when it did not hit a wall.
						shot[2] = endX;
						shot[3] = endY;
					}
					if (finished != 0)
					{
						// The slot is freed before the follow-up effects; shot[7] is still read
						// afterwards from the same array.
						removeProjectile(slot);
						if (hitWall == 0 && kind == 13 || kind == 22 || kind == 3 && shot[7] == 21)
						{
							setSlotPosition(18, endX, endY, 8 + effectSlot);
							splashDamage(hitTarget, (endX >> 8) - 25, (endY >> 8) - 25, 50, 50, kind);
							((BaseCanvas) this).setAnimation(8 + effectSlot++, 9217, 0);
						}
						if (kind == 22)
						{
							detachProjectile((short) (byte) slot);
						} else if (kind == 1)
						{
							shotFinished = true;
							if (state == 9)
							{
								state = 0;
								updateSprite();
							}
						}
					} else if (kind == 3)
					{
						drawObject(shot[2] >> 8, shot[3] >> 8, 2, shot[6], shot[7], 0, 0);
					} else if (kind == 2)
					{
						rayDrawn = 1;
						int direction = shot[9];
						int offsetX = 0;
						int offsetY = 0;
						if (direction == 0 || direction == 1)
						{
							offsetX = shot[10];
							offsetY = shot[11];
						}
						((BaseCanvas) this).advanceAnimation(50 + shot[7], frameTime);
						drawObject((shot[2] >> 8) - offsetX, (shot[3] >> 8) - offsetY, 13, 50 + shot[7], 23 + direction, 0, 1);
					} else if (kind == 22)
					{
						drawObject(shot[2] >> 8, shot[3] >> 8, 13, 9217, 65, 0, 0);
					}
					// Shots of kinds 1..13 that leave the screen with a 10-pixel margin are
					// discarded.
					if (finished == 0 && kind >= 1 && kind <= 13 && !isOnScreen(endX >> 8, endY >> 8, 10, 10))
					{
						shotFinished = true;
						removeProjectile(slot);
						if (kind == 22)
						{
							detachProjectile((short) (byte) slot);
							continue;
						}
						if (kind == 1 && state == 9)
						{
							state = 0;
							updateSprite();
						}
					}
					continue;
				}
				case 18:
					hasEffects = 1;
					// When a type 18 effect animation ends, the break falls through to
					// removeProjectile below.
					if (!((BaseCanvas) this).advanceAnimation(shot[1], frameTime))
						break;
					drawObject(shot[2] >> 8, shot[3] >> 8, 13, shot[1], 0, 0, 1);
					continue;
				case 28:
				{
					int owner = shot[9];
					// Only owners of type 12 or lower keep their facing in shot[4]; others use 0.
					shot[4] = level.entities[owner][0] <= 12 ? (int) level.entities[owner][16] : 0;
					int removed = 0;
					if (((BaseCanvas) this).advanceAnimation(shot[1], frameTime))
					{
						drawObject(level.entities[owner][2], level.entities[owner][3] + 1, 13, shot[1], shot[5], 0, 1);
						level.currentFrame[owner] = getEntityState(106 + owner);
						if (level.currentFrame[owner] != level.lastFrame[owner])
						{
							// Every new animation frame drains 20 from field 5 for owner types
							// below 9. At zero the owner returns to state 0.
							if (level.entities[owner][5] > 0 && level.entities[owner][0] < 9)
								level.entities[owner][5] -= 20;
							if (level.entities[owner][5] <= 0 && level.entities[owner][4] != 0)
							{
								level.entities[owner][5] = 0;
								if (level.entities[owner][0] < 9 && level.entities[owner][4] != 0)
								{
									removed = 1;
									removeProjectile(slot);
									level.setStep(owner, 0);
									int frame = 20 + shot[4] + EnemyAi.zero();
									((BaseCanvas) this).setAnimation(75 + owner, level.delayFor(owner), frame);
								}
							}
							level.lastFrame[owner] = level.currentFrame[owner];
						}
					} else
					{
						removed = 1;
						removeProjectile(slot);
						level.entities[owner][37] = 0;
					}
					// While the owner's field 4 is nonzero the effect stays. Otherwise it is freed
					// and the owner's link in field 37 is cleared.
					if (level.entities[owner][4] != 0 && level.entities[owner][4] != 0)
						continue;
					if (removed == 0)
						removeProjectile(slot);
					level.entities[owner][37] = 0;
					continue;
				}
				case 29:
				{
					int owner = shot[9];
					int removed = 0;
					boolean playing;
					if (playing = ((BaseCanvas) this).advanceAnimation(shot[1], frameTime))
					{
						drawObject(shot[2] >> 8, (shot[3] >> 8) + 1, 13, shot[1], shot[5], 0, 1);
					} else
					{
						removed = 1;
						removeProjectile(slot);
					}
					// The effect is also dropped when the owner's field 37 is -1 or -2, or its
					// field 4 is 0, 8 or 32.
					if (removed == 0 && (level.entities[owner][37] == -1 || level.entities[owner][37] == -2 || level.entities[owner][4] == 0
							|| level.entities[owner][4] == 0 || level.entities[owner][4] == 8 || level.entities[owner][4] == 32))
						removeProjectile(slot);
					continue;
				}
				case 30:
				{
					int owner = shot[9];
					if (((BaseCanvas) this).advanceAnimation(shot[1], frameTime))
					{
						drawEffect(shot[2] >> 8, shot[3] >> 8, 13, shot[1], shot[5], 0, 1);
						continue;
					}
					removeProjectile(slot);
					// The owner's link is cleared so it no longer points at the freed slot.
					continue;
				}
				case 33:
					if (!((BaseCanvas) this).advanceAnimation(120, frameTime))
						break;
					continue;
				case 34:
					if (!((BaseCanvas) this).advanceAnimation(122, frameTime))
						break;
					continue;
				case 36:
				{
					int owner = shot[9];
					if (((BaseCanvas) this).advanceAnimation(shot[1], frameTime))
					{
						// Owners facing 2 get the mirrored drawing.
						if (level.entities[owner][16] != 2)
						{
							drawEffect(shot[2] >> 8, shot[3] >> 8, 13, shot[1], shot[5], 0, 1);
							continue;
						}
						queueDraw(shot[2] >> 8, shot[3] >> 8, 13, shot[1], shot[5], 0, 1);
						continue;
					}
					break;
				}
				case 37:
				{
					boolean playing;
					if (playing = ((BaseCanvas) this).advanceAnimation(shot[1], frameTime))
					{
						drawEffect(shot[2] >> 8, shot[3] >> 8, 13, shot[1], shot[5], 0, 1);
						continue;
					}
					removeProjectile(slot);
					continue;
				}
				default:
					continue;
				}
				removeProjectile(slot);
			}
		}
		// Effect slots restart at 0 when no effect is alive or after 50. Effect animations use
		// slots 8 + effectSlot.
		if (hasEffects == 0 || effectSlot > 50)
			effectSlot = 0;
		// The beam and ray flags stay set only while such a shot was drawn this frame.
		if (beamDrawn == 0)
			beamActive = 0;
		if (rayDrawn == 0)
			rayActive = 0;
	}

	// Damages every entity (and the player, unless the player is the source) inside the blast area
	private void splashDamage(int source, int x, int y, int width, int height, int kind)
	{
		int[] bounds = new int[4];
		int hits = 0;
		for (byte index = 0; index < entityCount2; index++)
		{
			byte entity = companionSlots[index];
			if (source != entity && level.entities[entity][4] != 0)
			{
				getFrameBounds(frames[ProbabilityTable.segmentBits[level.entities[entity][0]]], 75 + entity, level.entities[entity][2], level.entities[entity][3], 0, bounds);
				if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], x, y, width, height) && !isLineBlocked(x + 25, y + 25, level.entities[entity][2], level.entities[entity][3], 4, 1))
					damageTarget(entity, kind);
			}
		}
		// A source of -1 means the player fired, so the player is spared.
		if (source != -1)
		{
			getFrameBounds(frames[0], 0, playerX >> 8, playerY >> 8, 0, bounds);
			if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], x, y, width, height) && !isLineBlocked(x + 25, y + 25, playerX >> 8, playerY >> 8, 4, 1))
				takeDamage(Updatable2.hitDamage[3]);
		}
	}

	// Finds the first object crossed by the segment (x1,y1)-(x2,y2); stores its index in hitObject
	private boolean findHit(int x1, int y1, int x2, int y2, int kind, int direction, int limitX, int limitY)
	{
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		int minX = x2 >> 8;
		if (x1 < x2)
			minX = x1 >> 8;
		int minY = y2 >> 8;
		if (y1 < y2)
			minY = y1 >> 8;
		int spanX = Math.abs(x1 - x2) >> 8;
		int spanY = Math.abs(y1 - y2) >> 8;
		if (spanX == 0)
			spanX = 5;
		if (spanY == 0)
			spanY = 5;
		int checked = 0;
		boolean found = false;
		for (byte index = 0; index < entryCount; index++)
		{
			int obj = objectIndices[index];
			if (objects[obj][13] != -100 && objects[obj][3] >= 11 && objects[obj][2] != 1 && (objects[obj][3] != 11 || objects[obj][2] != 6)
					&& (stage != 2 || kind != 22 || objects[obj][3] != 18))
			{
				int skip = 0;
				int offsetY = 0;
				// Objects behind the limit point for the given direction are skipped. Objects
				// marked -101 are raised 30 pixels for the edge tests, but only after the
				// rectangle test.
				switch (direction)
				{
				case 0:
					if (objects[obj][0] > limitX)
						skip = 1;
					if (objects[obj][13] == -101)
						offsetY = -30;
					break;
				case 1:
					if (objects[obj][0] < limitX)
						skip = 1;
					if (objects[obj][13] == -101)
						offsetY = -30;
					break;
				case 2:
					if (objects[obj][1] < limitY)
						skip = 1;
					break;
				case 3:
					if (objects[obj][1] > limitY)
						skip = 1;
					break;
				default:
					break;
				}
				if (skip == 0)
				{
					short[] box = new short[10];
					fillSpriteBox(box, drawFlags((int) objects[obj][10]), objects[obj][5], 0);
					// A box of type 4 takes its rectangle from the second half of the frame box.
					if (box[4] == 4)
					{
						box[0] = box[5];
						box[1] = box[6];
						box[2] = box[7];
						box[3] = box[8];
					}
					box[0] += objects[obj][0];
					box[1] += objects[obj][1];
					// For direction 3, an object box lower than 60 pixels above the player is
					// moved to 70 above the player.
					if (direction == 3 && box[1] > (playerY >> 8) - 60)
						box[1] = (short) ((playerY >> 8) - 70);
					if (rectsOverlap(box[0], box[1], box[2], box[3], minX, minY, spanX, spanY))
					{
						box[1] += offsetY;
						if (segmentsIntersect(box[0], box[1], box[0], box[1] + box[3], x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8) || segmentsIntersect(box[0] + box[2],
								box[1], box[0] + box[2], box[1] + box[3], x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8)
								|| segmentsIntersect(box[0], box[1], box[0] + box[2], box[1], x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8) || segmentsIntersect(box[0],
								box[1] + box[3], box[0] + box[2], box[1] + box[3], x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8))
						{
							if (!targetLocked)
								targetObject = (short) obj;
							hitObject = obj;
							return true;
						}
					}
				}
			}
		}
		return found;
	}

	// Tests whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4); parallel segments never cross
	public final boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		int dyA = y2 - y1;
		int dxA = x1 - x2;
		int constA = x2 * y1 - x1 * y2;
		int sideB1 = dyA * x3 + dxA * y3 + constA;
		int sideB2 = dyA * x4 + dxA * y4 + constA;
		if (sideB1 != 0 && sideB2 != 0 && sameSign(sideB1, sideB2))
			return false;
		int dyB = y4 - y3;
		int dxB = x3 - x4;
		int constB = x4 * y3 - x3 * y4;
		int sideA1 = dyB * x1 + dxB * y1 + constB;
		int sideA2 = dyB * x2 + dxB * y2 + constB;
		if (sideA1 != 0 && sideA2 != 0 && sameSign(sideA1, sideA2))
			return false;
		int denominator;
		// A zero denominator means parallel or collinear segments, which are always reported as
		// not crossing.
		if ((denominator = dyA * dxB - dyB * dxA) == 0)
			return false;
		return true;
	}

	private boolean sameSign(int first, int second)
	{
		if (sign(first) != sign(second))
			return false;
		return true;
	}

	private static int sign(int value)
	{
		if (value < 0)
			return -1;
		if (value > 0)
			return 1;
		return 0;
	}

	// Moves the camera toward its target position, then applies it
	private void moveCamera()
	{
		if (cameraX != cameraTargetX)
		{
			if (cameraX < cameraTargetX)
			{
				cameraX += 4;
				if (cameraX > cameraTargetX)
					cameraX = cameraTargetX;
			} else if (cameraX > cameraTargetX)
			{
				cameraX -= 4;
				if (cameraX < cameraTargetX)
					cameraX = cameraTargetX;
			}
		}
		if (cameraY != cameraTargetY)
		{
			if (cameraY < cameraTargetY)
			{
				cameraY += cameraStepY;
				if (cameraY > cameraTargetY)
					cameraY = cameraTargetY;
			} else if (cameraY > cameraTargetY)
			{
				cameraY -= cameraStepY;
				if (cameraY < cameraTargetY)
					cameraY = cameraTargetY;
			}
		}
		dialog.setViewport(cameraX, cameraY);
	}

	// Takes a shot slot out of the kind-22 queue (the inverse of pushQueue).
	private void detachProjectile(short slot)
	{
		int i = 0;
		while (i < queueCount && queue[i] != slot)
			i++;
		if (i < queueCount)
		{
			queueCount--;
			for (; i < queueCount; i++)
				queue[i] = queue[i + 1];
		}
	}
    
    // Keeps the 128x116 view inside the limits of the current scroll direction.
    private void clampCamera() {
        clipLeft = 0;
        clipTop = 0;
        // Positions are stored with 8 fractional bits, so shifting right by 8 gives whole pixels
        // before the speed offset is taken off.
        camX = (playerX >> 8) - curSpeedX;
        camY = (playerY >> 8) - curSpeedY;
        // Local copies let one case pull the right or bottom edge in for this frame only; the
        // fields keep their full map limits.
        int clipBottom = this.clipBottom;
        int clipRight = this.clipRight;
        switch (direction) {
            case 0:
                // The second test rectangle sits 150 pixels below the limit, so the left clamp
                // also applies when the view overlaps that lower band.
                if ((rectsOverlap(limitX, limitY, camX, camY, 128, 116)
                        || rectsOverlap(limitX, limitY + 150, camX, camY, 128, 116))
                        && camX < limitX) {
                    clipLeft = limitX;
                }
                break;
            case 1:
                if ((rectsOverlap(limitX, limitY, camX, camY, 128, 116)
                        || rectsOverlap(limitX + 150, limitY, camX, camY, 128, 116))
                        && camY < limitY) {
                    clipTop = limitY;
                }
                break;
            case 3:
                if ((rectsOverlap(limitX, limitY, camX, camY, 128, 116)
                        || rectsOverlap(limitX, limitY + 150, camX, camY, 128, 116)) && limitX > camX && limitX < camX + 128) {
                    clipRight = limitX;
                }
                break;
            case 4:
                if ((rectsOverlap(limitX, limitY, camX, camY, 128, 116)
                        || rectsOverlap(limitX + 150, limitY, camX, camY, 128, 116)) && limitY > camY && limitY < camY + 116) {
                    clipBottom = limitY;
                }
                break;
            case 6:
                if (rectsOverlap(limitX, limitY, camX, camY, 128, 116)) {
                    if (camX < limitX) {
                        clipLeft = limitX;
                    }
                    if (limitY > camY && limitY < camY + 116) {
                        clipBottom = limitY;
                    }
                }
                break;
            case 8:
                if (limitY > camY && limitY < camY + 116) {
                    clipBottom = limitY;
                }
                break;
            case 9:
                if (camX < limitX) {
                    clipLeft = limitX;
                }
                break;
            case 10:
                if (camY < limitY) {
                    clipTop = limitY;
                }
                break;
        }
        // Top wins over bottom: if clipBottom - clipTop is under 116, camY ends at clipTop and the
        // view runs past the bottom bound.
        if (camY < clipTop) {
            camY = clipTop;
        } else if (camY + 116 > clipBottom) {
            camY = clipBottom - 116;
        }
        // Left wins over right in the same way; with clipLeft 40 and clipRight 150 the view stays
        // at 40 and shows up to 168.
        if (camX < clipLeft) {
            camX = clipLeft;
        } else if (camX + 128 > clipRight) {
            camX = clipRight - 128;
        }
        cameraX = camX;
        cameraY = camY;
        dialog.setViewport(camX, camY);
    }
    
    private void drawSpriteLayer() {
        switch (stage){
            case 1:
                for (byte i = 0; i < boxCount; ++i) {
                    // The test box starts 60 pixels above the stored y and is 150 by 260, so tall
                    // sprites drawn from that y are kept while any part may be on screen.
                    if (isOnScreen(collisionBoxes[i][0], collisionBoxes[i][1] - 60, 150, 260)) {
                        drawFrame(graphics, introEffectSprites, 8192, collisionBoxes[i][2], collisionBoxes[i][0] - cameraX, collisionBoxes[i][1] - cameraY, 0);
                    }
                }
                break;
        }
    }
    
    private void drawNameEntry(Graphics graphics) {
        if (errorCode > 0) {
            --errorCode;
            String text;
            int length;
            // Text longer than 15 characters is split over two lines at y 40 and 52; shorter text
            // is not drawn at all.
            if ((length = (text = readString(222)).length()) > 15) {
                drawString(graphics, text.substring(0, 15), 64, 40, Graphics.HCENTER | Graphics.TOP);
                drawString(graphics, text.substring(15, length), 64, 52, Graphics.HCENTER | Graphics.TOP);
            }
        }
        drawString(graphics, readString(221), 64, hintX - 55, Graphics.HCENTER | Graphics.TOP);
        drawString(graphics, readString(567), 54, 66, Graphics.HCENTER | Graphics.TOP);
        // Every character except the one under cursor2 is drawn each frame; the cursor character
        // is drawn only while bit 2 of blinkFlags is clear, which makes it blink.
        for (int i = 0; i < nameBuffer.length(); ++i) {
            if (i != cursor) {
                drawText(graphics, String.valueOf(nameBuffer.charAt(i)), 32 + i * 11, hintX, Graphics.HCENTER | Graphics.TOP);
            }
            if ((blinkFlags & 4) == 0) {
                // cursor2 must be a valid index into textBuffer or charAt throws.
                drawText(graphics, String.valueOf(nameBuffer.charAt(cursor)), 32 + cursor * 11, hintX, Graphics.HCENTER | Graphics.TOP);
            }
        }
        flushGraphics();
    }
    
    private void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        setFont(fonts);
        drawString(graphics, text, x, y, anchor);
    }
    
    private void flushGraphics() {
        // only called while painting: the frame shows when paint returns (a repaint here recursed)
    }
    
    private void flushFrame() {
        refreshDisplay();
    }
    
    private boolean isSelectPressed() {
        return isKeyPressed((byte) 10);
    }
    
    private boolean isUpPressed() {
        return (isKeyPressed((byte) 18) || isKeyPressed((byte) 1));
    }
    
    private boolean isDownPressed() {
        return (isKeyPressed((byte) 21) || isKeyPressed((byte) 8));
    }
    
    private boolean isLeftPressed() {
        return isKeyPressed((byte) 2);
    }
    
    private boolean isRightPressed() {
        return isKeyPressed((byte) 5);
    }
    
    private boolean isFirePressed() {
        return isKeyPressed((byte) 27);
    }
    
    private boolean isMenuPressed() {
        return isKeyPressed((byte) 29);
    }
    
    private boolean isBackPressed() {
        return isKeyPressed((byte) 8);
    }
    
    private void drawSaveList(Graphics graphics) {
        if (errorCode > 0) {
            --errorCode;
            // When globalOffset is 4 the message is split at character 15, so text 220 must then
            // be at least 15 characters long.
            if (globalOffset == 4) {
                drawString(graphics, new StringBuffer().append(readString(220).substring(0, 15)).toString(), 64, 78, Graphics.HCENTER | Graphics.TOP);
                drawString(graphics, new StringBuffer().append(readString(220).substring(15)).toString(), 64, 88, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawString(graphics, new StringBuffer().append(readString(220)).toString(), 64, 78, Graphics.HCENTER | Graphics.TOP);
            }
            // drawn inside paint: no flushFrame() here, its repaint recursed
        }
        // The last two entries of labels are not listed, though they are still saved and loaded.
        for (int i = 0; i < labels.length - 2; ++i) {
            if (i == menuItem) {
                graphics.setColor(14069323);
                // The highlight is placed relative to firstItem while rows are drawn from index 0,
                // so the two line up only when firstItem is 0.
                graphics.drawRect(5, hintX + (i - firstItem) * 10 - 1, 118, 10);
            }
            // Empty slots are stored as a single space, since writeUTF is given " " in place of
            // null, so both cases show the empty-slot text.
            if (labels[i] == null || labels[i].equals(new String(" "))) {
                drawString(graphics, readString(219), 64, hintX + i * 10, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawString(graphics, new StringBuffer().append(labels[i]).toString(), 64, hintX + i * 10, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
    
    // Mode 0 loads the saved data (writing defaults when the record is empty), mode 1 stores it.
    private void saveGameData(byte b) {
        RecordStore openRecordStore = null;
        try {
            // The store is created on first use, so a fresh install reaches the load branch with
            // no records and keeps its fields unchanged.
            openRecordStore = RecordStore.openRecordStore("game", true);
            if (b == 0) {
                if (openRecordStore.getNumRecords() > 0) {
                    byte[] record;
                    // If record 1 exists but holds no data, defaults are written and saved
                    // straight away through mode 1.
                    if ((record = openRecordStore.getRecord(1)) != null) {
                        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        if (labels == null) {
                            System.out.println("saveList NULL");
                        }
                        if (keyCodes == null) {
                            System.out.println("keyCodes NULL");
                        }
                        // The read order must match the write order in mode 1 exactly: labels,
                        // keyCodes, flagA, difficulty3, message, difficultyIndex, fadeIn.
                        for (byte b2 = 0; b2 < labels.length; ++b2) {
                            labels[b2] = dataInputStream.readUTF();
                        }
                        for (byte b3 = 0; b3 < keyCodes.length; ++b3) {
                            keyCodes[b3] = dataInputStream.readByte();
                        }
                        flagA = dataInputStream.readBoolean();
                        difficulty3 = dataInputStream.readByte();
                        message = dataInputStream.readUTF();
                        soundOff = dataInputStream.readByte();
                        soundEnabledFirst = dataInputStream.readBoolean();
                        globalOffset = dataInputStream.readByte();
                        languageChosen = true;
                        // A key table with repeated slots is replaced by the default sixteen-key
                        // layout.
                        if (hasDuplicateSlots()) {
                            keyCodes = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                            final byte[] bonus = {1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                        }
                        dataInputStream.close();
                        byteArrayInputStream.close();
                    } else {
                        message = new String(" ");
                        labels = new String[]{" ", " ", " "};
                        keyCodes = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                        final byte[] bonus = {1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                        saveGameData((byte) 1);
                    }
                }
            } else if (b == 1) {
                refreshDisplay();
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // Null labels become " " both in the array and in the record, since writeUTF
                // cannot write null.
                for (byte b4 = 0; b4 < labels.length; ++b4) {
                    if (labels[b4] == null) {
                        labels[b4] = " ";
                    }
                    dataOutputStream.writeUTF(labels[b4]);
                }
                for (byte b5 = 0; b5 < keyCodes.length; ++b5) {
                    dataOutputStream.writeByte(keyCodes[b5]);
                }
                refreshDisplay();
                dataOutputStream.writeBoolean(flagA);
                dataOutputStream.writeByte(difficulty3);
                if (message == null) {
                    System.out.println("passWord null");
                }
                // message must not be null here; the check above only logs before the write.
                dataOutputStream.writeUTF(message);
                dataOutputStream.writeByte(soundOff);
                dataOutputStream.writeBoolean(soundEnabledFirst);
                dataOutputStream.writeByte(globalOffset);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                byteArrayOutputStream.close();
                // The data always lives in record 1: the first save adds it, later saves overwrite
                // it.
                if (openRecordStore.getNumRecords() == 0) {
                    openRecordStore.addRecord(byteArray, 0, byteArray.length);
                } else {
                    openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
                }
                refreshDisplay();
            }
            openRecordStore.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
            closeStore(openRecordStore);
            System.out.println(new StringBuffer().append("exception in saveGameData...").append(ex).toString());
        }
    }
    
    // Mode 0 reads the stage from record 4 + n, any other mode writes it there.
    private void transferRecord(byte b, int n) {
        if (b == 0) {
            // Stage records start at id 4, so slot n is stored in record 4 + n.
            BaseCanvas.recordData = BaseCanvas.loadRecord(4 + n);
            BaseCanvas.readPos = 0;
            // A missing record leaves stage unchanged.
            if (BaseCanvas.recordData != null) {
                this.stage = BaseCanvas.readByte();
            }
        } else {
            // The record is exactly one byte, so stage must fit in a byte when saved.
            BaseCanvas.writeBuffer = new byte[1];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeByte((byte) this.stage);
            BaseCanvas.saveRecord(4 + n, BaseCanvas.writeBuffer);
            // The buffer is released after saving so it is not held between calls.
            BaseCanvas.writeBuffer = null;
        }
    }
    // pending messages: [dialog id, dialog argument, delay]

    // operation 0 loads the given slot, operation 1 saves into it
    private void transferGame(byte operation, int slotId) {
        int entityCount = 0;
        int triggerCount = 0;
        int spare = 0;
        int spareCount = 0;
        if (operation == 0) {
            BaseCanvas.recordData = BaseCanvas.loadRecord(slotId);
            BaseCanvas.readPos = 0;
            if (BaseCanvas.recordData != null) {
                if (stage == 1) {
                    chapterOneFlag = BaseCanvas.readBoolean();
                } else if (stage == 2) {
                    chapterTwoFlag = BaseCanvas.readBoolean();
                    chapterTwoExtraFlag = BaseCanvas.readBoolean();
                }
                health = BaseCanvas.readShort();
                lives = BaseCanvas.readByte();
                maxHealth = BaseCanvas.readShort();
                maxEnergy = BaseCanvas.readShort();
                baseMp = BaseCanvas.readShort();
                bonusMp = BaseCanvas.readShort();
                currentMp = BaseCanvas.readShort();
                for (byte idx = 0; idx < flags.length; idx++) {
                    flags[idx] = BaseCanvas.readBoolean();
                }
                for (byte idx = 0; idx < eventFlags.length; idx++) {
                    eventFlags[idx] = BaseCanvas.readBoolean();
                }
                for (byte idx = 0; idx < keyItems.length; idx++) {
                    keyItems[idx] = BaseCanvas.readBoolean();
                }
                for (byte idx = 0; idx < skillLevels.length; idx++) {
                    skillLevels[idx] = BaseCanvas.readShort();
                }
                attackCount = BaseCanvas.readByte();
                charges = BaseCanvas.readByte();
                inBossFight = BaseCanvas.readBoolean();
                energy = BaseCanvas.readShort();
                coins = BaseCanvas.readShort();
                gold = BaseCanvas.readShort();
                ammo = BaseCanvas.readByte();
                badges = BaseCanvas.readByte();
                cursorSlot = BaseCanvas.readShort();
                checkpoint = BaseCanvas.readByte();
                forcedRetreat = BaseCanvas.readBoolean();
                if (stage == 1 || stage == 2) {
                    questComplete = BaseCanvas.readBoolean();
                }
                for (byte idx = 0; idx < 4; idx++) {
                    itemFlags[idx] = BaseCanvas.readBoolean();
                }
                targetIndex = BaseCanvas.readInt();
                savedArea = BaseCanvas.readInt();
                hasMap = BaseCanvas.readBoolean();
                cameraMode = BaseCanvas.readByte();
                statPrimary = BaseCanvas.readInt();
                statSecondary = BaseCanvas.readInt();
                statTertiary = BaseCanvas.readInt();
                storyStage = BaseCanvas.readByte();
                showHud = BaseCanvas.readBoolean();
                if (stage == 2) {
                    extraPrimary = BaseCanvas.readInt();
                    extraSecondary = BaseCanvas.readInt();
                    extraTertiary = BaseCanvas.readInt();
                }
                paused = BaseCanvas.readBoolean();
                if (paused) {
                    dialogId = BaseCanvas.readInt();
                    dialogArg = BaseCanvas.readInt();
                    // Episode 1 saves never keep dialogs with arguments 11 to 13, so a loaded one
                    // is dropped here as well and the message box starts closed.
                    if (stage == 1 && dialogArg >= 11 && dialogArg <= 13 && paused) {
                        dialogId = -1;
                        dialogArg = -1;
                        paused = false;
                    }
                }
                readMessageCount = BaseCanvas.readByte();
                // The read-message list is inclusive of readMessageCount, so count + 1 ids follow;
                // this must match the writer loop exactly or every later field shifts.
                for (int idx = 0; idx <= readMessageCount; idx++) {
                    storyFlags[idx] = BaseCanvas.readByte();
                }
                // Only dialog id and argument are stored per queued entry; the delay column is not
                // part of the record and keeps whatever value it already held.
                byte queueCount = BaseCanvas.readByte();
                for (byte idx = 0; idx < queueCount; idx++) {
                    slots[idx][0] = BaseCanvas.readInt();
                    slots[idx][1] = BaseCanvas.readInt();
                }
                short removedCount;
                // The removed-object count is read first and sizes the array, then restoreObjects
                // takes the whole list before the weapon and world fields are read.
                short[] removed = new short[removedCount = BaseCanvas.readShort()];
                for (short idx = 0; idx < removedCount; idx++) {
                    removed[idx] = BaseCanvas.readShort();
                }
                applyObjectStates(removed);
                currentAnim = BaseCanvas.readByte();
                level.scriptedMode = BaseCanvas.readByte();
                level.active = BaseCanvas.readBoolean();
                int activeTriggers = BaseCanvas.readInt();
                // Each stored trigger index marks that trigger as state 2; an index past
                // world.triggers.length matches nothing and is skipped.
                for (int idx = 0; idx < activeTriggers; idx++) {
                    int triggerId = BaseCanvas.readInt();
                    for (int trigger = 0; trigger < level.attrs.length; trigger++) {
                        if (trigger == triggerId) {
                            level.attrs[trigger][3] = 2;
                        }
                    }
                }
                for (byte idx = 0; idx < level.damageData.length; idx++) {
                    level.damageData[idx] = BaseCanvas.readByte();
                }
                for (byte idx = 0; idx < level.cooldownBuf.length; idx++) {
                    level.cooldownBuf[idx] = BaseCanvas.readByte();
                }
                // After the episode 2 quest both remembered slots are cleared on load, and
                // firstSlot and secondSlot are reset to -1 so this runs only once.
                if (stage == 2 && questComplete && level.firstSlot != -1 && level.secondSlot != -1) {
                    level.damageData[level.firstSlot] = -1;
                    level.damageData[level.secondSlot] = -1;
                    level.cooldownBuf[level.firstSlot] = -1;
                    level.cooldownBuf[level.secondSlot] = -1;
                    level.firstSlot = -1;
                    level.secondSlot = -1;
                }
                int savedCount = BaseCanvas.readInt();
                savedEntities = null;
                // Entity ids are stored with their data and used directly as indexes into
                // world.entities, so the record must come from the same world layout.
                savedEntities = new int[savedCount];
                for (int idx = 0; idx < savedCount; idx++) {
                    savedEntities[idx] = BaseCanvas.readInt();
                    int entityId = savedEntities[idx];
                    level.entities[entityId][11] = BaseCanvas.readShort();
                    level.entities[entityId][35] = BaseCanvas.readShort();
                    // Field 33 is present only for entity types up to 12, and fields 5 and 4 are
                    // skipped for those types when field 11 is 2; reading must mirror the writer's
                    // conditions byte for byte.
                    if (level.entities[entityId][0] <= 12) {
                        level.entities[entityId][33] = BaseCanvas.readShort();
                    }
                    if (level.entities[entityId][0] > 12 || level.entities[entityId][0] <= 12 && level.entities[entityId][11] != 2) {
                        level.entities[entityId][5] = BaseCanvas.readShort();
                        level.entities[entityId][4] = BaseCanvas.readShort();
                    }
                }
                byte historyCount = BaseCanvas.readByte();
                for (int idx = 0; idx < historyCount; idx++) {
                    itemList[idx] = BaseCanvas.readInt();
                }
                lastEventId = BaseCanvas.readInt();
            }
            BaseCanvas.recordData = null;
        } else if (operation == 1) {
            keepAlive();
            // Outside world mode 0, entities 14 and 15 are set to state 32 before saving, which
            // also keeps them out of the saved entity list below, since state 32 entities are
            // filtered out.
            if (level.scriptedMode != 0) {
                level.setStep(level.findIndexById(14), 32);
                level.setStep(level.findIndexById(15), 32);
            }
            // The whole record is built in a 3072-byte buffer; the field order below must match
            // the load branch above exactly.
            BaseCanvas.writeBuffer = new byte[3072];
            BaseCanvas.writePos = 0;
            if (stage == 1) {
                BaseCanvas.writeBoolean(chapterOneFlag);
            } else if (stage == 2) {
                BaseCanvas.writeBoolean(chapterTwoFlag);
                BaseCanvas.writeBoolean(chapterTwoExtraFlag);
            }
            keepAlive();
            BaseCanvas.writeShort(health);
            BaseCanvas.writeByte(lives);
            BaseCanvas.writeShort(maxHealth);
            BaseCanvas.writeShort(maxEnergy);
            BaseCanvas.writeShort(baseMp);
            BaseCanvas.writeShort(bonusMp);
            BaseCanvas.writeShort(currentMp);
            keepAlive();
            for (byte idx = 0; idx < flags.length; idx++) {
                // After the episode 2 quest, ability 6 is always saved as false while the live
                // flag is left unchanged.
                if (stage == 2 && questComplete && idx == 6) {
                    BaseCanvas.writeBoolean(false);
                } else {
                    BaseCanvas.writeBoolean(flags[idx]);
                }
            }
            for (byte idx = 0; idx < eventFlags.length; idx++) {
                BaseCanvas.writeBoolean(eventFlags[idx]);
            }
            for (byte idx = 0; idx < keyItems.length; idx++) {
                BaseCanvas.writeBoolean(keyItems[idx]);
            }
            keepAlive();
            for (byte idx = 0; idx < skillLevels.length; idx++) {
                // The active skill is stored with the current ammo added, e.g. level 4 with ammo 3
                // is saved as 7.
                if (idx == activeSkill) {
                    BaseCanvas.writeShort((short) (skillLevels[idx] + ammo));
                } else {
                    BaseCanvas.writeShort(skillLevels[idx]);
                }
            }
            keepAlive();
            BaseCanvas.writeByte(attackCount);
            BaseCanvas.writeByte(charges);
            BaseCanvas.writeBoolean(inBossFight);
            BaseCanvas.writeShort(energy);
            BaseCanvas.writeShort(coins);
            BaseCanvas.writeShort(gold);
            BaseCanvas.writeByte(ammo);
            BaseCanvas.writeByte(badges);
            // A spawn index still at -1 is replaced before writing, with 5 in episode 2 and 0
            // otherwise, so a loaded game always has a start point.
            if (cursorSlot == -1) {
                if (stage == 2) {
                    cursorSlot = 5;
                } else {
                    cursorSlot = 0;
                }
            }
            BaseCanvas.writeShort(cursorSlot);
            BaseCanvas.writeByte(checkpoint);
            BaseCanvas.writeBoolean(forcedRetreat);
            if (stage == 1 || stage == 2) {
                BaseCanvas.writeBoolean(questComplete);
            }
            keepAlive();
            for (byte idx = 0; idx < 4; idx++) {
                BaseCanvas.writeBoolean(itemFlags[idx]);
            }
            BaseCanvas.writeInt(targetIndex);
            BaseCanvas.writeInt(savedArea);
            BaseCanvas.writeBoolean(hasMap);
            BaseCanvas.writeByte(cameraMode);
            BaseCanvas.writeInt(statPrimary);
            BaseCanvas.writeInt(statSecondary);
            BaseCanvas.writeInt(statTertiary);
            BaseCanvas.writeByte(storyStage);
            BaseCanvas.writeBoolean(showHud);
            keepAlive();
            if (stage == 2) {
                BaseCanvas.writeInt(extraPrimary);
                BaseCanvas.writeInt(extraSecondary);
                BaseCanvas.writeInt(extraTertiary);
            }
            BaseCanvas.writeBoolean(paused);
            if (paused) {
                BaseCanvas.writeInt(dialogId);
                BaseCanvas.writeInt(dialogArg);
            }
            keepAlive();
            BaseCanvas.writeByte(readMessageCount);
            for (int idx = 0; idx <= readMessageCount; idx++) {
                BaseCanvas.writeByte(storyFlags[idx]);
            }
            byte queueCount = 0;
            byte queueEnd;
            // The first pass counts entries that will be written and stops at the first free entry
            // (id -1); queueEnd remembers where it stopped so the second pass walks the same
            // range.
            for (queueEnd = 0; queueEnd < 10; queueEnd++) {
                // In episode 1, entries with arguments 11 to 13 are neither counted nor written,
                // which keeps queueCount equal to the number of pairs written.
                if (stage != 1 || slots[queueEnd][1] < 11 || slots[queueEnd][1] > 13) {
                    if (slots[queueEnd][0] == -1) {
                        break;
                    }
                    queueCount++;
                }
            }
            keepAlive();
            BaseCanvas.writeByte(queueCount);
            for (byte idx = 0; idx < queueEnd; idx++) {
                if (stage != 1 || slots[idx][1] < 11 || slots[idx][1] > 13) {
                    BaseCanvas.writeInt(slots[idx][0]);
                    BaseCanvas.writeInt(slots[idx][1]);
                }
            }
            keepAlive();
            short removedCount = 0;
            // The list can hold more indexes than objects, because one removed object can add up
            // to four linked indexes through fields 6 to 9.
            short[] removed = new short[entryCount + 200];
            int spareIndex = 0;
            int restoreLinked = 0;
            int restoreQuest = 0;
            for (short obj = 0; obj < entryCount; obj++) {
                keepAlive();
                short kind = objects[obj][3];
                // In episode 1, while the linked object has state 0, a state 1 type 3 object for
                // dialogs 11 to 13 is briefly treated as state 0 so the filter below records it as
                // removed.
                if (stage == 1 && linkedIndex > 0 && kind == 3 && objects[obj][7] >= 11 && objects[obj][7] <= 13 && objects[obj][2] == 1
                        && objects[linkedIndex][2] == 0) {
                    objects[obj][2] = 0;
                    restoreLinked = 1;
                }
                // After the episode 2 quest, objects with subtype 26 are likewise treated as state
                // 0 for the filter.
                if (stage == 2 && questComplete && objects[obj][4] == 26) {
                    objects[obj][2] = 0;
                    restoreQuest = 1;
                }
                // This filter decides which object indexes are recorded as removed. Types 1, 2,
                // 12, 14 and 15 are never recorded. Types 0, 3, 10 and 18 are recorded unless in
                // state 1, and type 11 only in state 6. Type 16 depends on its subtype and fields
                // 2 and 6.
                if (kind != 2 && kind != 1 && kind != 12 && kind != 14 && kind != 15
                        && (kind != 0 && kind != 3 && kind != 18 && kind != 10 || objects[obj][2] != 1)
                        && (kind != 11 || objects[obj][2] == 6)
                        && (kind != 16 || objects[obj][4] != 34 && objects[obj][4] != 36 && objects[obj][4] != 37 || objects[obj][2] != 1) && (kind
                        != 16 || (objects[obj][4] != 29 || objects[obj][6] == -100) && (objects[obj][4] != 33 || objects[obj][6] == -50)
                        && (objects[obj][4] != 38 || objects[obj][6] != -50))) {
                    removed[removedCount] = obj;
                    removedCount++;
                    // Type 16 subtypes 34, 36, 37, 38, 52 and 55 also record the objects they
                    // reference in fields 6 to 9, so those are removed together on load.
                    if (kind == 16) {
                        switch (objects[obj][4]) {
                            case 34:
                                removed[removedCount] = objects[obj][9];
                                removedCount++;
                                break;
                            case 36:
                            case 37:
                                for (int k = 0; k < 3; k++) {
                                    removed[removedCount] = objects[obj][6 + k];
                                    removedCount++;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (kind == 16) {
                        switch (objects[obj][4]) {
                            case 38:
                                for (int k = 0; k < 3; k++) {
                                    removed[removedCount] = objects[obj][6 + k];
                                    removedCount++;
                                }
                                removed[removedCount] = objects[obj][9];
                                removedCount++;
                                break;
                            case 52:
                            case 55:
                                removed[removedCount] = objects[obj][9];
                                removedCount++;
                                break;
                            default:
                                break;
                        }
                    }
                    // The temporary state 0 set above is put back to 1 only when the object was
                    // recorded; if it was not recorded, the flag carries on to the next recorded
                    // object.
                    if (restoreLinked != 0) {
                        objects[obj][2] = 1;
                        restoreLinked = 0;
                    }
                    if (restoreQuest != 0) {
                        objects[obj][2] = 1;
                        restoreQuest = 0;
                    }
                    keepAlive();
                }
            }
            BaseCanvas.writeShort(removedCount);
            for (short idx = 0; idx < removedCount; idx++) {
                BaseCanvas.writeShort(removed[idx]);
            }
            BaseCanvas.writeByte(currentAnim);
            BaseCanvas.writeByte(level.scriptedMode);
            BaseCanvas.writeBoolean(level.active);
            for (int k = 0; k < level.attrs.length; k++) {
                if (level.attrs[k][3] == 2) {
                    triggerCount++;
                }
            }
            BaseCanvas.writeInt(triggerCount);
            for (int k = 0; k < level.attrs.length; k++) {
                if (level.attrs[k][3] == 2) {
                    BaseCanvas.writeInt(k);
                }
            }
            keepAlive();
            for (byte idx = 0; idx < level.damageData.length; idx++) {
                BaseCanvas.writeByte(level.damageData[idx]);
            }
            for (byte idx = 0; idx < level.cooldownBuf.length; idx++) {
                BaseCanvas.writeByte(level.cooldownBuf[idx]);
            }
            keepAlive();
            // The scan stops at the first null entity or after 25, and only counts entities below
            // type 9 that have a value in field 7, 8 or 9 and are not in state 32.
            for (int k = 0; k < 25 && level.entities[k] != null; k++) {
                if (level.entities[k][0] < 9 && (level.entities[k][7] != -1 || level.entities[k][8] != -1 || level.entities[k][9] != -1) && level.entities[k][4] != 32) {
                    entityCount++;
                }
            }
            keepAlive();
            BaseCanvas.writeInt(entityCount);
            // This uses the same conditions as the counting loop so the written count matches the
            // records that follow.
            for (int k = 0; k < 25 && level.entities[k] != null; k++) {
                if (level.entities[k][0] < 9 && (level.entities[k][7] != -1 || level.entities[k][8] != -1 || level.entities[k][9] != -1) && level.entities[k][4] != 32) {
                    BaseCanvas.writeInt(k);
                    BaseCanvas.writeShort(level.entities[k][11]);
                    BaseCanvas.writeShort(level.entities[k][35]);
                    if (level.entities[k][0] <= 12) {
                        BaseCanvas.writeShort(level.entities[k][33]);
                    }
                    if (level.entities[k][0] > 12 || level.entities[k][0] <= 12 && level.entities[k][11] != 2) {
                        BaseCanvas.writeShort(level.entities[k][5]);
                        BaseCanvas.writeShort(level.entities[k][4]);
                    }
                }
            }
            keepAlive();
            byte historyCount;
            // The history is counted up to the first -1 or 10 entries, whichever comes first.
            for (historyCount = 0; historyCount < 10 && itemList[historyCount] != -1; historyCount++) {}
            BaseCanvas.writeByte(historyCount);
            for (int k = 0; k < historyCount; k++) {
                BaseCanvas.writeInt(itemList[k]);
            }
            BaseCanvas.writeInt(lastEventId);
            BaseCanvas.saveRecord(slotId, BaseCanvas.writeBuffer);
            BaseCanvas.writeBuffer = null;
            keepAlive();
        }
        if (operation == 1) {
            // After saving, the slot list is refreshed so the menu labels show the new save.
            transferRecord((byte) 1, slotId);
            // a game is saved now: the main menu offers Continue and New game asks first
            flagA = true;
        }
    }

    /**
     * The record must already be built in writeBuffer; the buffer is dropped once it is stored.
     */
    private void commitSave(int slotId) {
        BaseCanvas.saveRecord(slotId, BaseCanvas.writeBuffer);
        BaseCanvas.writeBuffer = null;
        transferRecord((byte) 1, slotId);
    }

    /**
     * A titleId of -1 draws only the body box in the default layout, and textId is then used
     * without the episode offset.
     */
    private void drawMessage(int titleId, int textId) {
        if (titleId != -1) {
            setFont(fonts);
            int width = stringWidth(readString(640 + titleId));
            graphics.setColor(0);
            if (globalOffset == 3) {
                // Screen type 3 raises the title box by 7 pixels and gives the body box more
                // height.
                graphics.fillRect(64 - (width / 2 + 2), 78, width + 2, 10);
            } else {
                graphics.fillRect(64 - (width / 2 + 2), 85, width + 2, 10);
            }
            graphics.setColor(255, 255, 255);
            if (globalOffset == 3) {
                graphics.drawRect(64 - (width / 2 + 2), 78, width + 2, 10);
            } else {
                graphics.drawRect(64 - (width / 2 + 2), 85, width + 2, 10);
            }
            if (globalOffset == 3) {
                drawString(graphics, readString(640 + titleId), 64, 79, 17);
            } else {
                drawString(graphics, readString(640 + titleId), 64, 86, 17);
            }
            // text ids are numbered per episode
            switch (stage) {
                case 1:
                    textId += 267;
                    break;
                case 2:
                    textId += 301;
                    break;
                case 3:
                    textId += 478;
                    break;
                case 4:
                    textId += 452;
                    break;
                case 5:
                    // Episode 5 ignores the given textId and always shows text 571.
                    textId = 571;
                    break;
                default:
                    break;
            }
            graphics.setColor(0);
            if (globalOffset == 3) {
                graphics.fillRect(1, 89, 126, 26);
            } else {
                graphics.fillRect(1, 96, 126, 19);
            }
            graphics.setColor(255, 255, 255);
            if (globalOffset == 3) {
                graphics.drawRect(1, 89, 126, 26);
            } else {
                graphics.drawRect(1, 96, 126, 19);
            }
            if (globalOffset == 3) {
                drawWrappedText(graphics, textId, 116, visibleLines, 92, 5);
            } else {
                drawWrappedText(graphics, textId, 116, visibleLines, 97, 5);
            }
        } else {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(1, 96, 126, 19);
            drawWrappedText(graphics, textId, 116, visibleLines, 97, 5);
        }
        // scroll the text two lines at a time
        if (!textPaused && textTimer++ > 10) {
            // When the last page is reached, visibleLines drops to 1 and textLine jumps to the
            // end, so the next tick closes the message.
            if (textLine < textLineCount - 2 + 1 && visibleLines == 2) {
                textLine += 2;
                if (textTopLine >= textLineCount - visibleLines) {
                    visibleLines = 1;
                    textLine = textLineCount;
                }
                textTopLine = textLine;
            } else {
                visibleLines = 2;
                // Closing episode 1 dialog argument 1 turns autoDialog back on, updates state and
                // shows notice 98.
                if (stage == 1 && dialogArg == 1) {
                    autoDialog = true;
                    updateState();
                    noticeId = 98;
                }
                textTopLine = 0;
                textLine = 0;
                paused = false;
            }
            textTimer = 0;
        }
    }

    private void drawHint(int titleId, int textId) {
        setFont(fonts);
        int width = stringWidth(readString(640 + titleId));
        graphics.setColor(0);
        if (globalOffset == 3) {
            graphics.fillRect(64 - (width / 2 + 2), 78, width + 2, 13);
        } else {
            graphics.fillRect(64 - (width / 2 + 2), 85, width + 2, 10);
        }
        graphics.setColor(255, 255, 255);
        if (globalOffset == 3) {
            graphics.drawRect(64 - (width / 2 + 2), 78, width + 2, 13);
        } else {
            graphics.drawRect(64 - (width / 2 + 2), 85, width + 2, 10);
        }
        if (globalOffset == 3) {
            drawString(graphics, readString(640 + titleId), 64, 79, 17);
        } else {
            drawString(graphics, readString(640 + titleId), 64, 86, 17);
        }
        // Hint text uses different per-episode offsets from messages, and episode 5 has none.
        switch (stage) {
            case 1:
                textId += 285;
                break;
            case 2:
                textId += 330;
                break;
            case 3:
                textId += 500;
                break;
            case 4:
                textId += 340;
                break;
            default:
                break;
        }
        graphics.setColor(0);
        if (globalOffset == 3) {
            graphics.fillRect(1, 89, 126, 26);
        } else {
            graphics.fillRect(1, 96, 126, 19);
        }
        graphics.setColor(255, 255, 255);
        if (globalOffset == 3) {
            graphics.drawRect(1, 89, 126, 26);
        } else {
            graphics.drawRect(1, 96, 126, 19);
        }
        if (globalOffset == 3) {
            drawWrappedText(graphics, textId, 116, visibleLines, 92, 5);
        } else {
            drawWrappedText(graphics, textId, 116, visibleLines, 97, 5);
        }
        if (!textPaused && textTimer++ > 10) {
            if (textLine < textLineCount - 2 + 1) {
                textLine += 2;
                if (textTopLine >= textLineCount - visibleLines) {
                    visibleLines = 1;
                    textLine = textLineCount;
                }
                textTopLine = textLine;
            } else {
                visibleLines = 2;
                dirty = false;
                textTopLine = 0;
                textLine = 0;
            }
            textTimer = 0;
        }
    }

    /**
     * A hint replaces nothing while a message is open, but the active object is cleared either
     * way, so the hint is not requested again.
     */
    private void showObjectHint() {
        if (!paused) {
            dialogId = objects[activeObject][6];
            dialogArg = objects[activeObject][7];
            dirty = true;
            visibleLines = 2;
            textTimer = 0;
            textLine = 0;
            textTopLine = 0;
        }
        activeObject = -1;
    }

    private void drawInfoScreen() {
        drawString(graphics, readString(headerTextId), 64, 2, 17);
        drawWrappedText(graphics, firstKey, 98, hintColor, hintX + 20, -1);
    }

    private void updateLoadMenu() {
        moveCursor2();
        if (isKeyPressed((byte) 27) || isBackPressed()) {
            // an empty slot cannot be loaded
            if (labels[menuItem].equals(new String(" "))) {
                errorCode = 10;
                return;
            }
            transferRecord((byte) 0, menuItem);
            menuLocked = false;
            currentSlot = menuItem;
            // Mode 49 with pending set takes over from here to load the chosen slot.
            mode = 49;
            pending = true;
        }
    }

    public final void stopSound() {
        soundPlayer.stop();
    }

    private void playSound(int soundId) {
        stopSound();
        soundPlayer.setLooping(true);
        soundPlayer.play(soundId);
    }

    private void initSound() {
        soundPlayer = new SoundPlayer(this, 2);
        // Two sounds are loaded at buffer sizes 20480 and 33792, under ids 0 and 1.
        soundPlayer.loadSound(0, 20480, 1, 0);
        soundPlayer.loadSound(1, 33792, 1, 0);
    }

    private void markMessageRead(short messageId) {
        int count = 0;
        int idx;
        // An id is added only if it is not already among entries 0..readMessageCount; entries are
        // stored from index 1 upward, so the first id goes to index 1.
        for (idx = 0; idx <= readMessageCount && storyFlags[idx] != messageId; idx++) {}
        if (idx > readMessageCount) {
            readMessageCount++;
            // Ids are narrowed to a byte, so values above 127 are stored as negative numbers.
            storyFlags[readMessageCount] = (byte) messageId;
        }
    }

    private void markId(short id) {
        int count = 0;
        int idx;
        for (idx = 0; idx <= markedCount && tileStates[idx] != id; idx++) {}
        if (idx > markedCount) {
            markedCount++;
            tileStates[markedCount] = (byte) id;
        }
    }

    public final void setTarget(int dialogId, int dialogArg) {
        markMessageRead((short) dialogArg);
        // When a message is already shown, the new one waits in the first free queue entry with a
        // delay of 48. With all 10 entries in use the index reaches 10 and the store fails.
        if (paused) {
            // a message is already shown: queue this one
            int count = 0;
            int idx;
            for (idx = 0; idx < 10 && slots[idx][0] != -1; idx++) {}
            slots[idx][0] = dialogId;
            slots[idx][1] = dialogArg;
            slots[idx][2] = 48;
            return;
        }
        dirty = false;
        this.dialogId = dialogId;
        this.dialogArg = dialogArg;
        paused = true;
        textTimer = 0;
        textLine = 0;
        textTopLine = 0;
        visibleLines = 2;
    }

    // index of the highest set bit, -1 for zero
    private static int highestBit(int value) {
        int bit = 0;
        if (value >= 65536) {
            value >>= 16;
            bit += 16;
        }
        if (value >= 256) {
            value >>= 8;
            bit += 8;
        }
        if (value >= 16) {
            value >>= 4;
            bit += 4;
        }
        if (value >= 4) {
            value >>= 2;
            bit += 2;
        }
        if (value >= 2) {
            bit++;
        }
        if (value == 0) {
            return -1;
        }
        return bit;
    }

    private void drawNotice() {
        drawCurrentText(graphics, noticeId, 108, 5, 25, -1, true);
        if (noticeTimer++ > 10) {
            // Notice 89 leads on to 90 and notice 96 to 101; any other notice closes after about
            // 11 frames.
            if (noticeId == 89) {
                noticeId = 90;
            } else if (noticeId == 96) {
                noticeId = 101;
            } else {
                noticeId = -1;
            }
            noticeTimer = 0;
        }
    }

    private void drawTargetArrow() {
        int direction = 0;
        if (targetAreas[targetIndex][4] == 0) {
            // For an area with flag 0 the target is the midpoint of its width along x; otherwise
            // it is the midpoint along y.
            targetX = targetAreas[targetIndex][0] + (targetAreas[targetIndex][3] >> 1);
            targetY = targetAreas[targetIndex][1];
        } else {
            targetX = targetAreas[targetIndex][0];
            targetY = targetAreas[targetIndex][1] + (targetAreas[targetIndex][3] >> 1);
        }
        // The target is offscreen when the player is more than 64 pixels away horizontally or 58
        // vertically, which picks a diagonal arrow instead of a straight one.
        int right = targetX + 64;
        int left = targetX - 64;
        int top = targetY - 58;
        int bottom = targetY + 58;
        // Player positions are in 1/256 pixel units, so shifting by 8 gives pixels.
        int px = playerX >> 8;
        int py = playerY >> 8;
        if (isOnScreen(targetX, targetY, 5, 5)) {
            if (targetAreas[targetIndex][4] == 0) {
                if (py < targetY) {
                    direction = 1;
                } else {
                    direction = 0;
                }
            } else if (px < targetX) {
                direction = 3;
            } else {
                direction = 2;
            }
        } else if (px < right && px > left) {
            if (py < targetY) {
                direction = 1;
            } else {
                direction = 0;
            }
        } else if (py < bottom && py > top) {
            if (px < targetX) {
                direction = 3;
            } else {
                direction = 2;
            }
        } else if (px >= right) {
            if (py < targetY) {
                direction = 5;
            } else {
                direction = 4;
            }
        } else if (px <= left) {
            if (py < targetY) {
                direction = 6;
            } else {
                direction = 7;
            }
        }
        drawFrame(graphics, arrowSprites, 25600, direction, 64, 5, 0);
    }

    // Picks the next event from the type of the current object (column 7) and the event stage.
    private void updateEventState() {
        int unused = 0;
        switch (stage) {
            case 1:
                {
                    // Column 7 of the current object's row holds its type; currentObjectIndex must
                    // be a valid row, as it starts at -1.
                    short objectType = objects[cursorSlot][7];
                    // In chapter 1 the type picks the event, but eventActive follows only from
                    // whether eventStage is above 0.
                    if (action != -1 && objectType == 1) {
                        action = 0;
                    } else if (command == 1 && objectType == 5) {
                        action = 8;
                    } else if (command == 2 && objectType == 4) {
                        action = 5;
                    } else if (command == 4 && objectType == 2) {
                        action = 1;
                    } else if (objectType == 3) {
                        action = 3;
                    }
                    if (command > 0) {
                        active = true;
                        return;
                    }
                    active = false;
                    return;
                }
            case 2:
                {
                    short objectType;
                    // In chapter 2 type 1 maps stages 2-3 to event 1, 8 and 10 to event 5 and 9 to
                    // event 8; stage 1 clears the event, and other stages leave eventId set to 1.
                    if ((objectType = objects[cursorSlot][7]) == 1) {
                        action = objectType;
                        if (command == 1) {
                            action = -1;
                            active = false;
                            return;
                        }
                        if (command != 2 && command != 3) {
                            if (command != 8 && command != 10) {
                                if (command == 9) {
                                    action = 8;
                                    active = true;
                                    return;
                                }
                                break;
                            }
                            action = 5;
                            active = true;
                            return;
                        }
                        action = 1;
                        active = true;
                        return;
                    }
                    if (objectType != 2 && objectType != 3) {
                        // Type 4 only matters while event 4 runs; stages 15 and 16 both settle on
                        // stage 15 with event 16.
                        if (action == 4 && objectType == 4) {
                            if (command != 3 && command != 5 && command != 7) {
                                if (command != 4 && command != 6) {
                                    if (command != 15 && command != 16) {
                                        break;
                                    }
                                    action = 16;
                                    command = 15;
                                    active = true;
                                    break;
                                }
                                action = -1;
                                active = false;
                                return;
                            }
                            action = 7;
                            active = true;
                            return;
                        }
                        break;
                    }
                    // Types 2 and 3 step through stages 3 to 9: odd stages 3 and 5 start events 2
                    // and 3, even stages 4 and 6 clear the event, and stages 7 to 9 start event 4.
                    if (command == 3) {
                        action = 2;
                        active = true;
                        return;
                    }
                    if (command == 4) {
                        action = -1;
                        active = false;
                        return;
                    }
                    if (command == 5) {
                        action = 3;
                        active = true;
                        return;
                    }
                    if (command == 6) {
                        action = -1;
                        active = false;
                        return;
                    }
                    if (command != 7 && command != 8 && command != 9) {
                        break;
                    }
                    action = 4;
                    active = true;
                    return;
                }
            default:
                break;
        }
    }

    // Adds an id to the list, which ends at the first -1 entry.
    public final void pushHistory(int item) {
        int unused = 0;
        int i;
        // The scan stops at the first free slot or an existing copy, so adding an id already in
        // the list writes it over itself and leaves no duplicate.
        for (i = 0; i < 10 && (itemList[i] != -1 && itemList[i] != item); i++) {}
        // This writes to itemList[10] when none of the first ten slots is free or matching, so the
        // array needs at least 11 entries.
        itemList[i] = item;
    }

    // Removes an id from the list by shifting the following entries down.
    public final void removeHistory(int item) {
        int unused = 0;
        int i;
        // If the id is absent, i ends at 10 and the shift loop does nothing.
        for (i = 0; i < 10 && itemList[i] != item; i++) {}
        // Each entry is pulled down one place until the -1 end marker has moved; entry 9 is never
        // cleared here.
        for (; i < 9; i++) {
            itemList[i] = itemList[i + 1];
            if (itemList[i] == -1) {
                return;
            }
        }
    }

    // Shows the current message for ten frames, then moves on to the follow-up message or event.
    private void updateMessage() {
        // The box is drawn while messageTimer is 0 to 9; on the eleventh call the follow-up logic
        // runs and the timer resets.
        if (messageTimer < 10) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(10, 10, 108, 46);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(10, 10, 108, 46);
            if (globalOffset == 3) {
                drawCurrentText(graphics, messageId, 98, 5, 13, 21, true);
            } else {
                drawCurrentText(graphics, messageId, 98, 5, 11, 21, true);
            }
            messageTimer++;
            return;
        }
        if (stage == 1) {
            // Chapter 1 chains message 438 into 227 at stage 2, and at stage 3 resets state and
            // moves to chapter 2.
            if (command == 2 && messageId == 438) {
                messageId = 227;
                active = true;
            } else if (command == 3) {
                resetState();
                chapterStarted = true;
                stage++;
                mode = 117;
            } else {
                messageId = -1;
            }
        } else if (stage == 2) {
            // Chapter 2 chains 230 to 231 (only while progressFlags[2] is false), 232 to 233 and
            // 235 to 236, recording each follow-up id in the item list.
            if (messageId == 230 && !progressFlags[2]) {
                messageId = 231;
                pushHistory(231);
            } else if (messageId == 232) {
                messageId = 233;
                pushHistory(233);
            } else if (messageId == 235) {
                messageId = 236;
                pushHistory(236);
                // Message 236 also drops 228 from the list and starts event 4.
                removeHistory(228);
                active = true;
                action = 4;
            } else {
                messageId = -1;
            }
        } else {
            messageId = -1;
        }
        messageTimer = 0;
    }

    // Reads a 36 character password into the game state; returns 1 if it is invalid, else 0.
    private int parsePassword(String code) {
        int invalid = 0;
        int unused = 0;
        // Spaces are removed first so a grouped code such as "ABCD 1234" still counts as 36
        // characters; i steps back to recheck the shifted character.
        for (int i = 0; i < code.length(); i++) {
            if (code.charAt(i) == ' ') {
                code = new StringBuffer(String.valueOf(code.substring(0, i))).append(code.substring(i + 1, code.length()))
                        .toString();
                i--;
            }
        }
        for (int i = 0; i < code.length(); i++) {
            if ((code.charAt(i) < '0' || code.charAt(i) > '9') && (code.charAt(i) < 'A' || code.charAt(i) > 'Z')
                    && (code.charAt(i) < 'a' || code.charAt(i) > 'z')) {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        // The length is checked only after spaces are stripped and the characters are limited to
        // letters and digits.
        if (code.length() != 36) {
            return 1;
        }
        String hexPart = code.substring(0, 8);
        for (int i = 0; i < hexPart.length(); i++) {
            if ((hexPart.charAt(i) < '0' || hexPart.charAt(i) > '9') && (hexPart.charAt(i) < 'A' || hexPart.charAt(i) > 'F')
                    && (hexPart.charAt(i) < 'a' || hexPart.charAt(i) > 'f')) {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        long parseLong;
        // The first 8 characters are read as hex and expanded to a binary string; Long.toString
        // drops leading zeros, so 8 hex digits give up to 32 bits and the check below accepts
        // exactly 30.
        String bits = Long.toString(parseLong = Long.parseLong(hexPart, 16), 2);
        // Only a code starting with '0' gets its bits padded back to 30; any other code must
        // already expand to exactly 30 bits, so a leading hex digit of 1 to 3 is required.
        if (code.charAt(0) == '0') {
            for (; bits.length() < 30; bits = new StringBuffer("0").append(bits).toString()) {}
        }
        if (bits.length() != 30) {
            invalid = 1;
        }
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) < '0' || bits.charAt(i) > '1') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        // Bit layout: bits 0-3 are flags for progressFlags 4-7, bits 4-20 are the 17 upgrades, and
        // bit 29 picks the start mode; bits 21-28 are never read.
        String flagBits = bits.substring(0, 4);
        String upgradeBits = bits.substring(4, 21);
        String modeBit = bits.substring(29, 30);
        for (int i = 4; i < 8; i++) {
            if (flagBits.substring(i - 4, i - 4 + 1).equals("1")) {
                progressFlags[i] = true;
            } else {
                if (!flagBits.substring(i - 4, i - 4 + 1).equals("0")) {
                    invalid = 1;
                    break;
                }
                progressFlags[i] = false;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        // upgradeBits has 17 characters, matching upgrades.length, so the index never runs past
        // the substring.
        for (int i = 0; i < eventFlags.length; i++) {
            if (upgradeBits.substring(i, i + 1).equals("1")) {
                eventFlags[i] = true;
            } else {
                if (!upgradeBits.substring(i, i + 1).equals("0")) {
                    invalid = 1;
                    break;
                }
                eventFlags[i] = false;
            }
        }
        // These maxima are raised before the remaining checks, so a code rejected later still
        // leaves them changed.
        if (eventFlags[0]) {
            maxHealth = 150;
        }
        if (eventFlags[1]) {
            maxEnergy = 150;
        }
        if (invalid == 1) {
            return 1;
        }
        if (invalid == 1) {
            return 1;
        }
        if (modeBit.equals("1")) {
            startMode = 4;
        } else if (modeBit.equals("0")) {
            startMode = 0;
        } else {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        // Characters 8 to 17 fill itemLimits[4] to itemLimits[13], one digit each; for example
        // character 8 sets index 4.
        for (int i = 4; i < 14; i++) {
            String digit;
            if ((digit = code.substring(8 + (i - 4), 8 + (i - 4) + 1)).charAt(0) < '0' || digit.charAt(0) > '9') {
                invalid = 1;
                break;
            }
            // Indexes 7 to 9 use their own table: digits 1 to 5 map to -1, 100, 180, 300, 360, and
            // any other digit rejects the code at once.
            if (i > 6 && i < 10) {
                if (digit.charAt(0) < '1' || digit.charAt(0) > '5') {
                    return 1;
                }
                if (digit.equals("1")) {
                    skillLevels[i] = -1;
                } else if (digit.equals("2")) {
                    skillLevels[i] = 100;
                } else if (digit.equals("3")) {
                    skillLevels[i] = 180;
                } else if (digit.equals("4")) {
                    skillLevels[i] = 300;
                } else if (digit.equals("5")) {
                    skillLevels[i] = 360;
                } else {
                    invalid = 1;
                }
            } else if (digit.equals("9")) {
                skillLevels[i] = -1;
            } else if (digit.equals("0")) {
                skillLevels[i] = 9;
            } else if (digit.equals("1")) {
                skillLevels[i] = 12;
            } else if (digit.equals("2")) {
                skillLevels[i] = 24;
            } else if (digit.equals("3")) {
                skillLevels[i] = 35;
            } else if (digit.equals("4")) {
                skillLevels[i] = 48;
            } else {
                invalid = 1;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        // Characters 18 and 19 are single digits giving rankLevel and skillLevel directly, so both
        // range 0 to 9.
        String rankDigit = code.substring(18, 19);
        for (int i = 0; i < rankDigit.length(); i++) {
            if (rankDigit.charAt(i) < '0' || rankDigit.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        if (rankDigit.equals("0")) {
            rankLevel = 0;
        } else if (rankDigit.equals("1")) {
            rankLevel = 1;
        } else if (rankDigit.equals("2")) {
            rankLevel = 2;
        } else if (rankDigit.equals("3")) {
            rankLevel = 3;
        } else if (rankDigit.equals("4")) {
            rankLevel = 4;
        } else if (rankDigit.equals("5")) {
            rankLevel = 5;
        } else if (rankDigit.equals("6")) {
            rankLevel = 6;
        } else if (rankDigit.equals("7")) {
            rankLevel = 7;
        } else if (rankDigit.equals("8")) {
            rankLevel = 8;
        } else if (rankDigit.equals("9")) {
            rankLevel = 9;
        } else {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        String skillDigit = code.substring(19, 20);
        for (int i = 0; i < skillDigit.length(); i++) {
            if (skillDigit.charAt(i) < '0' || skillDigit.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        if (skillDigit.equals("0")) {
            skillLevel = 0;
        } else if (skillDigit.equals("1")) {
            skillLevel = 1;
        } else if (skillDigit.equals("2")) {
            skillLevel = 2;
        } else if (skillDigit.equals("3")) {
            skillLevel = 3;
        } else if (skillDigit.equals("4")) {
            skillLevel = 4;
        } else if (skillDigit.equals("5")) {
            skillLevel = 5;
        } else if (skillDigit.equals("6")) {
            skillLevel = 6;
        } else if (skillDigit.equals("7")) {
            skillLevel = 7;
        } else if (skillDigit.equals("8")) {
            skillLevel = 8;
        } else if (skillDigit.equals("9")) {
            skillLevel = 9;
        } else {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        // Characters 20-22, 23-25, 26-28 and 29-31 are three-digit decimal fields for posX, posY,
        // power and health.
        String posXText;
        if ((posXText = code.substring(20, 23)).length() == 0) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        for (int i = 0; i < posXText.length(); i++) {
            if (posXText.charAt(i) < '0' || posXText.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        // Leading zeros are stripped, and "000" becomes empty, which is read as 0 instead of being
        // passed to parseInt.
        for (; posXText.startsWith("0"); posXText = posXText.substring(1, posXText.length())) {}
        if (invalid == 1) {
            return 1;
        }
        if (posXText.length() == 0) {
            playerX = 0;
        } else {
            playerX = (short) Integer.parseInt(posXText);
        }
        String posYText;
        if ((posYText = code.substring(23, 26)).length() == 0) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        for (int i = 0; i < posYText.length(); i++) {
            if (posYText.charAt(i) < '0' || posYText.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        for (; posYText.startsWith("0"); posYText = posYText.substring(1, posYText.length())) {}
        if (invalid == 1) {
            return 1;
        }
        if (posYText.length() == 0) {
            playerY = 0;
        } else {
            playerY = (short) Integer.parseInt(posYText);
        }
        String powerText = code.substring(26, 29);
        for (int i = 0; i < powerText.length(); i++) {
            if (powerText.charAt(i) < '0' || powerText.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        for (; powerText.startsWith("0"); powerText = powerText.substring(1, powerText.length())) {}
        if (invalid == 1) {
            return 1;
        }
        if (powerText.length() == 0) {
            energy = 0;
        } else {
            energy = (short) Integer.parseInt(powerText);
        }
        String healthText = code.substring(29, 32);
        for (int i = 0; i < healthText.length(); i++) {
            if (healthText.charAt(i) < '0' || healthText.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        for (; healthText.startsWith("0"); healthText = healthText.substring(1, healthText.length())) {}
        if (invalid == 1) {
            return 1;
        }
        if (healthText.length() == 0) {
            health = 0;
        } else {
            health = (short) Integer.parseInt(healthText);
        }
        // Characters 32 to 35 must be letters; each becomes its offset from 'A'.
        String letter1;
        if (((letter1 = code.substring(32, 33)).charAt(0) < 'A' || letter1.charAt(0) > 'Z')
                && (letter1.charAt(0) < 'a' || letter1.charAt(0) > 'z')) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        // A lowercase letter gives an offset of 32 or more, so it always fails the range check
        // below; only 'A' to 'D' pass.
        int letterValue1 = letter1.charAt(0) - "A".charAt(0);
        String letter2;
        if (((letter2 = code.substring(33, 34)).charAt(0) < 'A' || letter2.charAt(0) > 'Z')
                && (letter2.charAt(0) < 'a' || letter2.charAt(0) > 'z')) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        int letterValue2 = letter2.charAt(0) - "A".charAt(0);
        String letter3;
        if (((letter3 = code.substring(34, 35)).charAt(0) < 'A' || letter3.charAt(0) > 'Z')
                && (letter3.charAt(0) < 'a' || letter3.charAt(0) > 'z')) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        int letterValue3 = letter3.charAt(0) - "A".charAt(0);
        String letter4;
        if (((letter4 = code.substring(35, 36)).charAt(0) < 'A' || letter4.charAt(0) > 'Z')
                && (letter4.charAt(0) < 'a' || letter4.charAt(0) > 'z')) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        int letterValue4 = letter4.charAt(0) - "A".charAt(0);
        if (invalid == 1) {
            return 1;
        }
        // Range failures only set invalid here, so all parsed fields stay applied and the flags
        // below are still set before returning 1.
        if (health > 150 || energy > 150 || playerY > 500 || playerX > 640 || letterValue1 > 3 || letterValue2 > 3 || letterValue3 > 3 || letterValue4 > 3) {
            invalid = 1;
        }
        // Any password that reaches this point marks progressFlags 0 to 3 as done, on top of flags
        // 4 to 7 read from the code.
        progressFlags[3] = true;
        for (int i = 0; i < 3; i++) {
            progressFlags[i] = true;
        }
        return invalid;
    }






























































    /**
     * Draws one frame for the current mode. Some modes also advance state here (timers, intro
     * scroll, mode changes), so this must be called exactly once per frame. Anchors follow MIDP
     * Graphics: 17 is HCENTER|TOP, 20 is TOP|LEFT and 3 is HCENTER|VCENTER.
     */
    private void renderCurrentState() {
        switch (mode) {
            case -4:
                // animTimer3 counts frames in this mode. From 1 to 40 it draws the loading bar,
                // from 41 to 119 the splash, and at 120 it hands over to mode 0.
                animTimer3++;
                if (animTimer3 <= 40) {
                    if (image == null) {
                        // Loaded lazily on the first frame and kept until the swap at frame 40.
                        image = ResourceLoader.loadImage(1035);
                    }
                    graphics.drawImage(image, 64, 14, 17);
                    graphics.setColor(16777215);
                    // The bar sits 10px below the logo. The outline is 40px wide, so the fill
                    // width animTimer3 (1..40) never passes the frame.
                    graphics.drawRect(44, 14 + image.getHeight() + 10, 40, 8);
                    graphics.setColor(16711680);
                    graphics.fillRect(45, 14 + image.getHeight() + 11, animTimer3, 7);
                    // Loads one resource per frame, so the bar advances with the loading work.
                    loadStep = animTimer3;
                    loadStepResources();
                } else {
                    setFont(fonts);
                    graphics.drawImage(image, 64, 58, 3);
                    drawString(graphics, readString(638), 64, 10, 17);
                }
                if (animTimer3 == 40) {
                    // Swapped on the last loading frame, so frames 41+ draw the splash image
                    // instead of the logo.
                    image = ResourceLoader.loadImage(1032);
                }
                if (animTimer3 == 120) {
                    introPending = false;
                    // Centres the background horizontally on the 128px screen. For example, a
                    // width of 100 gives 64 - 50 = 14. backgroundImage must already be loaded at
                    // this point.
                    panelX = 64 - (backgroundImage.getWidth() >> 1);
                    panelY = 0;
                    // Starting x for the intro text, which case 0 decreases by 5 every frame so
                    // the lines scroll leftwards.
                    animTimer3 = 275;
                    mode = 0;
                    return;
                }
                return;
            case -3:
            case 127:
                drawItemList(graphics);
                return;
            case -2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 57:
            case 59:
            case 70:
            case 80:
            case 85:
            case 86:
            case 93:
            case 100:
            case 112:
            case 114:
            case 116:
            case 118:
            case 119:
            case 123:
                // Reset every frame, so any colour set elsewhere only lasts for that frame.
                hintColor = 7;
                // A headerTextId of -1 means no header is drawn.
                if (headerTextId != -1) {
                    setFont(fonts);
                    // For these language and screen combinations the header is too wide for one
                    // row. It is split at a fixed character index (15 or 19) and the rest goes on
                    // a second row 10px lower. The loaded text must be at least that long, or
                    // substring throws.
                    if (globalOffset != 3 || mode != 119 || headerTextId != 9) {
                        if (globalOffset != 4 || mode != 119 || headerTextId != 9) {
                            drawString(graphics, readString(headerTextId), 64, 5, 17);
                        } else {
                            drawString(graphics, readString(headerTextId).substring(0, 19), 64, 5, 17);
                            drawString(graphics, readString(headerTextId).substring(19), 64, 15, 17);
                        }
                    } else {
                        drawString(graphics, readString(headerTextId).substring(0, 15), 64, 5, 17);
                        drawString(graphics, readString(headerTextId).substring(15), 64, 15, 17);
                    }
                }
                // Every branch uses y = 96 except globalOffset 1 on mode -2, which uses 103.
                if (globalOffset != 1 || mode != 100) {
                    if (globalOffset != 4 || mode != 112) {
                        if (globalOffset != 1 || mode != -2) {
                            drawWrappedText(graphics, firstKey, 96, hintColor, hintX, -1);
                            return;
                        } else {
                            drawWrappedText(graphics, firstKey, 103, hintColor, hintX, -1);
                            return;
                        }
                    } else {
                        drawWrappedText(graphics, firstKey, 96, hintColor, hintX, -1);
                        return;
                    }
                } else {
                    drawWrappedText(graphics, firstKey, 96, hintColor, hintX, -1);
                    return;
                }
            case -1:
                graphics.drawImage(backgroundImage, panelX, panelY, 20);
                setFont(fonts);
                drawString(graphics, readString(50), 64, 73, 17);
                return;
            case 0:
                // Lazily loaded here if the intro in case -4 has not loaded it already.
                if (backgroundImage == null) {
                    backgroundImage = ResourceLoader.loadImage(1036);
                }
                graphics.drawImage(backgroundImage, panelX, panelY, 20);
                if (introPending) {
                    graphics.setColor(16777164);
                    setFont(fonts);
                    // intro lines scroll in from the right until they reach the centre
                    for (short row = firstItem; row <= rightKey; row++) {
                        drawString(graphics, readString(row), animTimer3, hintX + ((row - firstItem) * 10), 17);
                    }
                    // Moves the text 5px left per frame. The intro only ends when animTimer3
                    // equals exactly 64.
                    animTimer3 -= 5;
                    if (animTimer3 == 64) {
                        introPending = false;
                        return;
                    }
                    return;
                }
                drawItemList(graphics);
                return;
            case 3:
            case 54:
                setFont(fonts);
                drawString(graphics, readString(headerTextId), 64, 5, 17);
                drawSaveList(graphics);
                return;
            case 4:
            case 51:
            case 55:
            case 107:
                if (headerTextId != -1) {
                    setFont(fonts);
                    drawString(graphics, readString(headerTextId), 64, 5, 17);
                }
                drawItemList(graphics);
                return;
            case 49:
                setFont(fonts);
                graphics.setColor(9317398);
                // Fills the play area (128 x 116) so the message box hides the scene behind it.
                graphics.fillRect(0, 0, 128, 116);
                // With globalOffset 3, all three lines move 20px higher, and the wrapped text also
                // uses a different colour and an x 20px further left.
                if (globalOffset != 3) {
                    drawString(graphics, readString(88), 64, 43, 17);
                } else {
                    drawString(graphics, readString(88), 64, 23, 17);
                }
                if (globalOffset != 3) {
                    drawString(graphics, readString(headerTextId), 64, 58, 17);
                } else {
                    drawString(graphics, readString(headerTextId), 64, 38, 17);
                }
                if (globalOffset != 3) {
                    drawWrappedText(graphics, firstKey, 88, 4, hintX, -1);
                    return;
                } else {
                    drawWrappedText(graphics, firstKey, 88, 7, hintX - 20, -1);
                    return;
                }
            case 53:
                setFont(fonts);
                drawString(graphics, readString(headerTextId), 64, 5, 17);
                drawSaveList(graphics);
                return;
            case 62:
                // Options 0..2 are spaced 20px apart, and only those whose flag is set are drawn.
                // The sprite frame index equals the option number.
                for (byte option = 0; option <= 2; option = (byte) (option + 1)) {
                    if (flags[option]) {
                        drawFrame(graphics, frames[15], 10240, 0 + (option - 0), 10, 20 + ((option - 0) * 20), 0);
                        // currentAnim holds the highlighted option here, not an animation id.
                        if (option == currentAnim) {
                            graphics.setColor(14069323);
                            graphics.drawRect(30, 22 + ((option - 0) * 20), 60, 15);
                        }
                        drawString(graphics, readString(425 + (option - 0)), 35, 25 + ((option - 0) * 20), 20);
                    }
                }
                return;
            case 63:
                // Options 3..7 are spaced 29px apart. Their descriptions are text ids 323 to 327,
                // wrapped across the full 128px width.
                for (byte option = 3; option <= 7; option = (byte) (option + 1)) {
                    if (flags[option]) {
                        drawFrame(graphics, frames[15], 10240, 3 + (option - 3), 58, 20 + ((option - 3) * 29) - 10 - 10, 0);
                        if (option == currentAnim) {
                            graphics.setColor(14069323);
                            graphics.drawRect(1, 22 + ((option - 3) * 29) - 10 + 2, 125, 13);
                        }
                        drawWrappedText(graphics, 323 + (option - 3), 128, 2, 25 + ((option - 3) * 29) - 10, -1);
                    }
                }
                return;
            case 73:
                // A lastItem of -1 means the list is empty, so text 0 is shown as a placeholder.
                if (rightKey == -1) {
                    drawString(graphics, readString(0), 64, 100, 17);
                }
                drawTextList(165);
                graphics.setColor(16777164);
                setFont(fonts);
                drawString(graphics, readString(headerTextId), 64, 5, 17);
                drawString(graphics, readString(351) + coins, 25, 25, 20);
                // dialogTimer counts down one per frame while the message overlay is shown on top
                // of the list. When it reaches 0 the overlay disappears.
                if (dialogTimer > 0) {
                    dialogTimer--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 38, 128, 40);
                    drawString(graphics, readString(dialogId2), 64, 58, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 38, 127, 40);
                    return;
                }
                return;
            case 74:
                drawTextList(1);
                setFont(fonts);
                drawString(graphics, readString(headerTextId), 64, 5, 17);
                drawString(graphics, readString(352) + gold, 80, 20, 20);
                if (dialogTimer > 0) {
                    dialogTimer--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 38, 128, 40);
                    drawString(graphics, readString(dialogId2), 64, 58, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 38, 127, 40);
                    return;
                }
                return;
            case 77:
                drawNameEntry(graphics);
                return;
            case 88:
                setFont(fonts);
                drawInfoScreen();
                drawWrappedText(graphics, 351, 98, hintColor, 65, 75);
                drawString(graphics, new StringBuffer().append((int) coins).toString(), 64, 65, 20);
                drawWrappedText(graphics, 354, 98, 1, hintX, 75);
                drawString(graphics, new StringBuffer().append((int) cash).toString(), 114, hintX, 20);
                if (dialogTimer > 0) {
                    dialogTimer--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 38, 128, 40);
                    drawString(graphics, readString(dialogId2), 64, 58, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 38, 127, 40);
                    return;
                }
                return;
            case 89:
                setFont(fonts);
                drawInfoScreen();
                // headerTextId is 1-based, so statIndex 0 shows attackCount, 1 shows charges and 3
                // shows badges.
                int statIndex = headerTextId - 1;
                switch (statIndex) {
                    case 0:
                        drawString(graphics, new StringBuffer().append((int) attackCount).append("/9").toString(), 90, 11, 20);
                        break;
                    case 1:
                        drawString(graphics, new StringBuffer().append((int) charges).append("/9").toString(), 90, 11, 20);
                        break;
                    case 3:
                        drawString(graphics, new StringBuffer().append((int) badges).append("/5").toString(), 90, 11, 20);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        // Stat indices 7..16 map to skillLevels[4..13] and to levelCosts rows
                        // 0..9. For example, statIndex 9 reads skillLevels[6] and
                        // levelCosts[2][1].
                        int slotOffset = slot - 7;
                        byte bonus = 0;
                        // The equipped skill adds the current ammo count to the level shown.
                        if (activeSkill == 4 + slotOffset) {
                            bonus = ammo;
                        }
                        // A level of -1 means the skill is not owned. It is shown as 0 of the cap,
                        // without any bonus.
                        if (skillLevels[4 + (statIndex - 7)] != -1) {
                            drawString(graphics, new StringBuffer().append(skillLevels[4 + (statIndex - 7)] + bonus).append("/").append(Updatable2.ammoLimits[statIndex - 7][1]).toString(), 90, 11, 20);
                            break;
                        } else {
                            drawString(graphics, new StringBuffer("0/").append(Updatable2.ammoLimits[statIndex - 7][1]).toString(), 90, 11, 20);
                            break;
                        }
                    default:
                        break;
                }
                drawString(graphics, readString(352), 5, 11, 20);
                drawString(graphics, new StringBuffer().append((int) gold).toString(), 35, 11, 20);
                drawString(graphics, readString(353), 5, 20, 20);
                drawString(graphics, new StringBuffer().append((int) cash).toString(), 45, 20, 20);
                if (dialogTimer > 0) {
                    dialogTimer--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 38, 128, 40);
                    drawCurrentText(graphics, dialogId2, 98, 3, 43, 17, true);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 38, 127, 40);
                    return;
                }
                return;
            case 92:
                // Moves the sprite up 1px every frame.
                bounceY--;
                drawFrame(graphics, frames[0], 3072, 18, 54, bounceY - 5, 0);
                getFrameMetrics(frames[0], 3072, animFrame2, animFrame, bounds);
                drawMessage(4, 8);
                // While paused the sprite keeps rising. Once unpaused, the stage is built and play
                // resumes in mode 50 on the same frame.
                if (paused) {
                    return;
                }
                facing = (byte) 1;
                // Initialisation runs before the reset. The speed is then taken from the home
                // position, and the camera is clamped last so that it uses that position.
                applyPose();
                resetState();
                curSpeedX = homeX;
                curSpeedY = homeY;
                clampCamera();
                stopSound();
                mode = (byte) 50;
                return;
            case 94:
                return;
            case 97:
                drawInfoScreen();
                return;
            case 102:
                return;
            case 104:
                return;
            case 110:
                return;
            case 117:
                graphics.setColor(16777164);
                drawString(graphics, readString(headerTextId), 64, 5, 17);
                // With globalOffset 3 the HP label is split at character 15 onto the row above.
                // With globalOffset 1 or 4 the MP label is split at 21 or 17 onto the row below.
                // The texts must be at least that long.
                if (globalOffset != 3) {
                    drawString(graphics, new StringBuffer(String.valueOf(readString(608))).append(" : ").append((int) actionsCount).append("/").append((int) maxHp).toString(), 66, 48, 17);
                } else {
                    drawString(graphics, readString(608).substring(0, 15), 66, 38, 17);
                    drawString(graphics, new StringBuffer(String.valueOf(readString(608).substring(15))).append(" : ").append((int) actionsCount).append("/").append((int) maxHp).toString(), 66, 48, 17);
                }
                if (globalOffset != 1) {
                    if (globalOffset != 4) {
                        drawString(graphics, new StringBuffer(String.valueOf(readString(609))).append(" : ").append((int) currentMp).append("/").append(baseMp + bonusMp).toString(), 66, 68, 17);
                        return;
                    } else {
                        drawString(graphics, readString(609).substring(0, 17), 66, 68, 17);
                        drawString(graphics, new StringBuffer(String.valueOf(readString(609).substring(17))).append(" : ").append((int) currentMp).append("/").append(baseMp + bonusMp).toString(), 66, 78, 17);
                        return;
                    }
                } else {
                    drawString(graphics, readString(609).substring(0, 21), 66, 68, 17);
                    drawString(graphics, new StringBuffer(String.valueOf(readString(609).substring(21))).append(" : ").append((int) currentMp).append("/").append(baseMp + bonusMp).toString(), 66, 78, 17);
                    return;
                }
            case 126:
                setFont(fonts);
                drawString(graphics, readString(headerTextId), 64, 20, 17);
                // A hintText of -1 means only the header is shown.
                if (firstKey != -1) {
                    setFont(fonts);
                    drawWrappedText(graphics, firstKey, 100, 4, 58, -1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws rows firstItem..lastItem at 10px spacing from hintX, with a highlight box on the row
     * equal to cursor.
     */
    private void drawItemList(Graphics graphics) {
        setFont(fonts);
        for (short row = firstItem; row <= rightKey; row++) {
            // Unless skipHidden is set, rows 628 and 54 are never drawn. The rows just after them
            // are shifted up 10px so the list has no gap.
            if (!skipHidden && (row == 628 || row == 54)) {
                row++;
            }
            if (!skipHidden && ((row >= 628 && row <= 632) || (row >= 54 && row <= 58))) {
                rowOffset = -10;
            } else {
                rowOffset = 0;
            }
            // In modes -3 and 127 the rows come from menuTexts[choiceA] and start at 669, so row
            // 669 maps to index 0.
            String text = (mode == -3 || mode == 127) ? languageNames[globalOffset][row - 669] : readString(row);
            if (row == menuItem) {
                graphics.setColor(14069323);
                graphics.drawRect(1, hintX + rowOffset + ((row - firstItem) * 10) - 1, 125, 10);
            }
            if (row == 60) {
                // Row 60 shows quantity as a stepper. Both arrows appear for values 2..99, only
                // "<" at 100 and only ">" at 1. Other values show no number.
                if (volume > 1 && volume < 100) {
                    text = new StringBuffer(String.valueOf(text)).append(" < ").append(volume).append(" >").toString();
                } else if (volume == 100) {
                    text = new StringBuffer(String.valueOf(text)).append(" < ").append(volume).toString();
                } else if (volume == 1) {
                    text = new StringBuffer(String.valueOf(text)).append(" ").append(volume).append(" >").toString();
                }
            }
            // These rows append a difficulty name, text 77 plus the index. They are drawn without
            // rowOffset.
            if (row == 61 || row == 675) {
                drawString(graphics, new StringBuffer(String.valueOf(readString(row))).append(" ").append(readString(77 + soundOff)).toString(), 64, hintX + ((row - firstItem) * 10), 17);
            } else if (row == 62 || row == 676) {
                drawString(graphics, new StringBuffer(String.valueOf(readString(row))).append(readString(77 + difficulty3)).toString(), 64, hintX + ((row - firstItem) * 10), 17);
            } else {
                drawString(graphics, text, 64, hintX + rowOffset + ((row - firstItem) * 10), 17);
            }
        }
    }

    /**
     * Draws visibleCount + 1 rows, because the bound is inclusive. indexMap must cover firstItem +
     * visibleCount, and each entry is added to base to give a text id.
     */
    private void drawTextList(int base) {
        setFont(fonts);
        if (globalOffset != 4) {
            for (short row = firstItem; row <= firstItem + visibleCount; row++) {
                String text = readString(base + indexMap[row]);
                if (row == menuItem) {
                    graphics.setColor(14069323);
                    graphics.drawRect(1, hintX + 10 + ((row - firstItem) * 10) - 1, 125, 10);
                }
                drawString(graphics, text, 3, hintX + 10 + ((row - firstItem) * 10), 20);
            }
        } else {
            readString(10).length();
            // In this language the rows are 16px apart, so one entry can take two lines.
            for (short row = firstItem; row <= firstItem + visibleCount; row++) {
                String text = readString(base + indexMap[row]);
                // this entry is too long for one row, so it takes two lines
                if (row == menuItem) {
                    if (text.equals("Munici\u00f3n antipersonal de pistola")) {
                        graphics.setColor(14069323);
                        graphics.drawRect(1, hintX + 10 + ((row - firstItem) * 16) - 1, 125, 15);
                    } else {
                        graphics.setColor(14069323);
                        graphics.drawRect(1, hintX + 10 + ((row - firstItem) * 16) - 1, 125, 10);
                    }
                }
                if (text.equals("Munici\u00f3n antipersonal de pistola")) {
                    drawString(graphics, "Munici\u00f3n antipersonal de", 3, hintX + 10 + ((row - firstItem) * 16) - 2, 20);
                    drawString(graphics, "pistola", 55, hintX + 10 + 5 + ((row - firstItem) * 16), 20);
                } else {
                    drawString(graphics, text, 3, hintX + 10 + ((row - firstItem) * 16), 20);
                }
            }
        }
        // Draws a down arrow while more rows follow the cursor, and an up arrow once the cursor
        // has left row 0.
        if (menuItem < rightKey) {
            drawArrow(graphics, 2, 57, 109);
        }
        if (menuItem > 0) {
            drawArrow(graphics, 0, 57, hintX);
        }
    }








    /**
     * Rebuilds every soft-key, header, list-range and scroll field for the screen in mode. The
     * defaults set first apply to any mode the switch does not name, so a case only overrides what
     * differs. The final updateLayout call sees the finished values.
     */
    private void resetLayout() {
        attackMode = 1;
        hintX = 0;
        firstKey = 0;
        headerTextId = -1;
        hintText = -1;
        lastKey = -1;
        hintColor = 7;
        visibleCount = 5;
        firstItem = 0;
        rightKey = 0;
        offset = 0;
        waitForKeyRelease = true;
        cash = 0;
        // j counts the entries written into indexMap by the list-building cases. It starts at 0
        // for every rebuild.
        byte j = 0;



        switch (mode) {
            case 127: {
                firstItem = 669;
                rightKey = 673;
                hintX = 20;
                hintText = 39;
                lastKey = 40;
                autoScroll = false;
                // For mode 127 the list starts at 669 shifted by the static globalOffset, so the
                // shift carries over between screens. autoScroll is false here, so this value
                // survives the leftKey reset at the end.
                menuItem = (short) (669 + globalOffset);
                offset = (short) (669 + globalOffset);
                break;
            }

            case -3: {
                firstItem = 669;
                rightKey = 673;
                hintX = 20;
                hintText = 39;
                break;
            }

            case -2: {
                hintText = 37;
                lastKey = 38;
                firstKey = 36;
                hintX = 58;
                break;
            }

            case -1: {
                // The menu is opened only when difficultyIndex is 0. The icon strip is centred on
                // x = 64, so an icon sheet 40 pixels wide gives oX = 44.
                if (soundOff == 0) {
                    playSound(0);
                }
                scrollY = 0;
                panelX = 64 - (backgroundImage.getWidth() >> 1);
                panelY = 29;
                attackMode = 3;
                break;
            }

            case 0: {
                if (flagA) {
                    firstItem = 51;
                } else {
                    firstItem = 52;
                }
                rightKey = 58;
                hintX = 26;
                hintText = 39;
                // scrollY is set to 178 only on the first entry while introPending is true. Later
                // entries keep the current scroll position.
                if (introPending) {
                    scrollY = 178;
                }
                attackMode = 0;
                break;
            }

            case 3:
            case 54: {
                pending = false;
                hintX = 30;
                hintText = 39;
                lastKey = 40;
                firstItem = 0;
                rightKey = 0;
                errorCode = 0;
                headerTextId = 53;
                break;
            }

            case 4: {
                firstItem = 675;
                rightKey = 680;
                hintX = 30;
                hintText = 39;
                lastKey = 41;
                headerTextId = 55;
                break;
            }

            case 5: {
                lastKey = 41;
                firstKey = 81;
                hintX = 30;
                hintColor = 6;
                headerTextId = 56;
                break;
            }

            case 6: {
                lastKey = 41;
                firstKey = 82;
                hintX = 30;
                hintColor = 6;
                headerTextId = 57;
                break;
            }

            case 7: {
                hintText = 37;
                lastKey = 38;
                hintX = 58;
                firstKey = 79;
                break;
            }

            case 8:
            case 86: {
                hintX = 30;
                hintText = -1;
                if (mode == 8) {
                    hintText = 67;
                }
                lastKey = 40;
                firstKey = 84;
                headerTextId = 63;
                hintColor = 6;
                break;
            }

            case 9:
            case 59: {
                hintText = 37;
                lastKey = 38;
                firstKey = 85;
                hintX = 58;
                break;
            }

            case 10:
            case 80: {
                hintX = 30;
                hintText = -1;
                lastKey = 40;
                firstKey = 83;
                offset = 0;
                headerTextId = 65;
                hintColor = 6;
                break;
            }

            case 45: {
                hintText = 39;
                firstItem = 120;
                rightKey = 120;
                hintX = 20;
                break;
            }

            case 49: {
                attackMode = 3;
                // currentLevelCode2 starts at 1, so level 1 maps to header 120 and level n to 120
                // + n - 1.
                headerTextId = (short) (120 + (stage - 1));
                // The body text is one of the ids from 513 upward. The exact count depends on
                // randomRange's bounds.
                firstKey = (short) (513 + randomRange(0, 3));
                hintX = 73;
                break;
            }

            case 50: {
                dialog.setViewport(0, 0);
                hintText = 42;
                attackMode = 3;
                counter1 = 0;
                offset = 0;
                counter2 = 0;
                break;
            }

            case 51: {
                clearEvents();
                firstItem = 69;
                rightKey = 74;
                hintX = 20;
                hintText = 39;
                attackMode = 4;
                break;
            }

            case 53: {
                hintX = 30;
                hintText = 39;
                lastKey = 40;
                firstItem = 0;
                rightKey = 0;
                headerTextId = 70;
                break;
            }

            case 55: {
                firstItem = 60;
                rightKey = 65;
                hintX = 30;
                hintText = 39;
                lastKey = 40;
                headerTextId = 72;
                break;
            }

            case 57: {
                hintText = 37;
                lastKey = 38;
                hintX = 58;
                firstKey = 80;
                break;
            }

            case 62:
            case 63: {
                hintText = -1;
                clearEvents();
                break;
            }

            case 70: {
                hintText = 37;
                lastKey = 38;
                hintX = 58;
                firstKey = 129;
                break;
            }

            // indexMap gets one byte per event flag, 17 in all. Only indices 0, 1 and 6 can be
            // listed, and then only while their flag is unset. j ends as the number listed, so
            // rightKey = j - 1 is the last valid row. It is -1 when nothing qualifies.
            case 73: {
                indexMap = null;
                indexMap = new byte[17];

                int skip[] = new int[3];
                skip[1] = 1;
                skip[2] = 6;

                final int[] copy = skip;
                
                // collect the unset flags among indices 0, 1 and 6
                for(byte i = 0; i < 17; i++) {
                    if(!eventFlags[i]) {
                        for(int z=0; z<copy.length; z++) {
                            if(copy[z]==i) {
                                indexMap[j++] = i;
                                break;
                            }
                        }
                    }
                }
                firstItem = 0;
                rightKey = (short) (j - 1);
                hintX = 40;
                lastKey = 40;
                visibleCount = 7;
                // The visible window is capped by rightKey, and a shrunk window also turns off
                // waitForKeyRelease. With 2 entries, rightKey is 1 and visibleCount becomes 1.
                if (visibleCount > rightKey) {
                    visibleCount = (byte) rightKey;
                    waitForKeyRelease = false;
                }
                // The select label appears only when at least one entry exists.
                if (rightKey != -1) {
                    hintText = 39;
                }
                attackMode = 2;
                headerTextId = 420;
                // When returning with a remembered slot, the cursor is restored. The window's
                // first row is moved so the cursor stays in view. With slot 9 and a window of 7,
                // leftKey becomes 2. autoScroll is cleared so the end of the method keeps this
                // position.
                if (slot != -1) {
                    menuItem = slot;
                    if (menuItem - visibleCount > 0) {
                        firstItem = (short) (menuItem - visibleCount);
                    }
                    autoScroll = false;
                }
                break;
            }

            case 74: {
                indexMap = null;
                jumpTimer = 0;
                // Column 6 of the current level's row holding -100 selects column 1 of
                // fntDataTable when prices are read in mode 89. Otherwise column 0 is used.
                // levelIndex must not be -1 here.
                if (objects[currentIndex][6] == -100) {
                    jumpTimer = 1;
                }
                indexMap = new byte[15];
                firstItem = 0;
                rightKey = 11;
                hintX = 20;
                hintText = 39;
                lastKey = 40;
                visibleCount = 3;
                // Item 3 is left out of the 15-entry list, so list positions above 2 are one less
                // than item numbers. The loop runs i up to 15 and writes indices 0..14.
                for(byte i = 0; i < 16; i++) {
                    if(i != 3) {
                        indexMap[j++] = i;
                    }
                }
                attackMode = 2;
                headerTextId = 422;
                if (slot != -1) {
                    // The stored slot is an item number, so it is converted back to a list
                    // position by undoing the skip of item 3.
                    if (slot > 2) {
                        slot--;
                    }
                    menuItem = slot;
                    if (menuItem - visibleCount > 0) {
                        firstItem = (short) (menuItem - visibleCount);
                    }
                    autoScroll = false;
                }
                break;
            }
            case 77:
            {
                hintX = 58;
                hintText = 44;
                cursor = 0;
                nameBuffer = null;
                // Seven placeholder characters mark the code-entry field. cursor indexes into it
                // and is reset with it.
                nameBuffer = new StringBuffer("-------");
                errorCode = 0;
                keyRepeat = 20;
                lastKeyType = -1;
                letterIndex = 0;
                cursor = 0;
                break;
            }
            case 85:
            case 93: {
                hintText = 37;
                lastKey = 38;
                hintX = 58;
                firstKey = 343;
                break;
            }
            case 88:
            {
                hintX = 15;
                hintText = 48;
                lastKey = 40;
                attackMode = 2;
                // Header, body and price all come from the event index behind the selected row,
                // not from the row position itself. The header is at 165 + index and the body at
                // 182 + index.
                headerTextId = (short) (indexMap[menuItem] + 165);
                firstKey = (short) (indexMap[menuItem] + 182);
                cash = (short) ThresholdTable.thresholds[indexMap[menuItem]];
                // slot keeps the list row, so mode 73 can restore the cursor afterwards.
                slot = menuItem;
                break;
            }
            case 89:
            {
                hintX = 15;
                hintText = 48;
                lastKey = 40;
                attackMode = 2;
                attackMode = 2;
                byte s2 = 0;
                // index 3 is skipped in the list
                if (menuItem > 2) {
                    s2 = 1;
                }
                headerTextId = (short) (menuItem + s2 + 1);
                firstKey = (short) (menuItem + s2 + 19);
                cash = (short) Updatable.priceTable[menuItem + s2][jumpTimer];
                // Unlike mode 88, slot here holds the item number, which mode 74 converts back.
                slot = (short) (menuItem + s2);
                break;
            }
            case 92:
                clearEvents();
                pushHistory(8);
                stage = 1;
                running = false;
                paused = true;
                pausedTimer = 2;
                attackMode = 3;
                scrollTarget = 196;
                waitForKeyRelease = false;
                break;
            case 94:
                counter2 = 0;
                paused = true;
                pausedTimer = 2;
                attackMode = 3;
                waitForKeyRelease = false;
                state = (byte) 255;
                pushHistory(3);
                lastKey = 45;
                break;
            case 97:
                // The purchase reads the row saved in slot. The header is at 165 + index and the
                // confirmation body at 199 + index.
                menuItem = slot;
                hintText = 47;
                headerTextId = (short) (indexMap[menuItem] + 165);
                firstKey = (short) (indexMap[menuItem] + 199);
                attackMode = 2;
                hintX = 15;
                // The flag is set and the cost subtracted before indexMap is rebuilt. After this,
                // indexMap[currentItem] no longer refers to the bought event.
                eventFlags[indexMap[menuItem]] = true;
                coins -= ThresholdTable.thresholds[indexMap[menuItem]];
                boostCap(indexMap[menuItem]);
                byte i = 0;
                j = 0;

                // indexMap is rebuilt over all 17 flags, keeping only the unset ones. Unlike mode
                // 73, this pass does not limit it to indices 0, 1 and 6. j ends as the count of
                // unset flags.
                for(i = 0; i < 17; i++) {
                    if(!eventFlags[i]) {
                        indexMap[j++] = i;
                    }
                }
                break;
            case 100:
                hintX = 8;
                firstKey = 428;
                hintText = 47;
                break;
            case 101:
                clearEvents();
                break;
            case 102:
                lastKey = 45;
                attackMode = 3;
                paused = true;
                pausedTimer = 2;
                waitForKeyRelease = false;
                counter2 = 0;
                counter1 = 0;
                break;
            case 104:
                lastKey = 45;
                clearEvents();
                attackMode = 3;
                paused = true;
                pausedTimer = 2;
                waitForKeyRelease = false;
                counter2 = 0;
                state = (byte) 255;
                dialogId = 5;
                scrollY = 0;
                break;
            case 107:
                firstItem = 120;
                rightKey = 123;
                hintX = 28;
                hintText = 39;
                lastKey = 40;
                break;
            case 112:
                // Header and body ids are both offset by levelOffset, at 420 + n and 603 + n.
                headerTextId = (short) (420 + levelOffset);
                firstKey = (short) (603 + levelOffset);
                hintX = 30;
                hintText = 47;
                hintColor = 10;
                break;

            case 114:
            case 116: {
                hintText = 37;
                lastKey = 38;
                firstKey = 86;
                hintX = 58;
                break;
            }
            case 117: {
                // The dialog is closed before the reference is dropped. Later code must not use
                // dialogDisplay until it is assigned again.
                if (dialog != null) {
                    dialog.configure(0, false);
                }
                dialog = null;
                hintX = 58;
                firstKey = 428;
                hintText = 47;
                headerTextId = 607;
                break;
            }
            case 118: {
                attackMode = 5;
                hintX = 38;
                firstKey = 612;
                hintText = 47;
                break;
            }
            case 119: {
                headerTextId = baseX;
                firstKey = (short) levelOffset;
                hintX = 30;
                hintText = 47;
                hintColor = 6;
                break;
            }
            case 123: {
                hintX = 70;
                lastKey = 41;
                headerTextId = 625;
                firstKey = 634;
                break;
            }
            case 126: {
                hintText = 37;
                lastKey = 38;
                hintX = 30;
                headerTextId = 54;
                firstKey = 681;
                break;

            }
        }

        // List screens that keep autoScroll start with the cursor on the first visible row.
        if (autoScroll) {
            menuItem = firstItem;
        }

        this.updateLayout();
    }

    // Cursor placement for the next screen starts fresh; text pages start at their top line.
    private void updateLayout() {
        autoScroll = true;
        scrollPos = 0;
    }

    /**
     * Draws the left (select) and right (back) soft-key labels at y = 106. The left label is
     * anchored at x = 5 and the right one at x = 123. A label id of -1 hides that key.
     */
    private void drawSoftKeys(Graphics g) {
        this.setFont(fonts);

        // screens -3 and 127 use the fixed localized labels instead of text ids
        if (mode == -3) {
            // Mode -3 draws only the select label and never a back label.
            if (hintText != -1) {
                this.drawText(g, selectTexts[globalOffset], 5, 106, 20);
                return;
            }
        } else if (mode == 127) {
            if (hintText != -1) {
                // choiceB and backIndex pick the language of the fixed labels. Each must stay
                // within 0..4, the size of the label arrays.
                this.drawText(g, selectTexts[globalOffset], 5, 106, 20);
            }
            if (lastKey != -1) {
                this.drawText(g, backTexts[globalOffset], 123, 106, 24);
            }
            return;
        } else {
            if (hintText != -1) {
                this.drawText(g, readString(hintText), 5, 106, 20);
            }
            if (lastKey != -1) {
                this.drawText(g, readString(lastKey), 123, 106, 24);
            }
        }
    }



  private void updateState3() {

    boolean shouldDraw = true;

    boolean selectKey = this.isKeyPressed((byte) 27);
    boolean backKey = this.isKeyPressed((byte) 29);

    this.needsRepaint = true;

    switch (this.mode) {

      case -3: {
        this.moveCursor2();
        if (selectKey || this.isBackPressed()) {
          this.loadStringBank(2048 + globalOffset);
          this.saveGameData((byte) 1);
          this.mode = -2;
        }
      } break;

      case -2: {
        if (backKey) {

          this.soundOff = 1;
          this.introPending = false;
          this.panelX = 64 - (this.backgroundImage.getWidth() >> 1);
          this.panelY = 0;
          this.animTimer3 = 275;
          this.soundEnabledFirst = true;
          this.saveGameData((byte) 1);
          this.mode = -1;
        } else if (selectKey) {

          this.introPending = false;
          this.panelX = 64 - (this.backgroundImage.getWidth() >> 1);
          this.panelY = 0;
          this.animTimer3 = 275;
          this.soundEnabledFirst = true;
          this.saveGameData((byte) 1);
          this.mode = -1;
        }
      } break;

      case -1: {
        if (this.isKeyPressed((byte) 21)) {

          this.introPending = false;
          this.panelX = 64 - (this.backgroundImage.getWidth() >> 1);
          this.panelY = 0;
          this.animTimer3 = 275;
          this.mode = -4;
          this.stopSound();
          this.soundPlayer.play(0);
        }
      } break;

      case 0: {
        if (!this.introPending) {
          this.moveCursor2();

          if (!selectKey && !this.isBackPressed()) {
            break;
          }

          this.backgroundImage = null;

          switch (this.menuItem) {
            case 51: case 624: {
              this.transferRecord((byte) 0, 3);
              this.gameStarted = false;
              this.currentSlot = 3;
              this.mode = 49;
              this.pending = true;
            } break;
            case 52: case 626: {
              if (this.flagA) {
                this.mode = 93;
              } else {
                this.pending = false;
                this.mode = 49;
                this.stage = 1;
                this.gameStarted = false;
              }
            } break;
            case 53: case 627: this.mode = 3; break;
            case 54: case 628: {
              this.mode = 0;
              this.openLink(this.supportUrl);
            } break;
            case 55: case 629: this.mode = 4; break;
            case 56: case 630: this.mode = 5; break;
            case 57: case 631: this.mode = 6; break;
            case 58: case 632: this.mode = 7; break;
            case 625: this.mode = 123; break;
          }
        }
      } break;

      case 3: {
        this.updateLoadMenu();
        if (backKey) {
          this.mode = 0;
        }
      } break;

      case 4: {
        this.moveCursor2();

        if (backKey) {
          this.mode = 0;
        } else if (selectKey || this.isBackPressed()) {
          switch (this.menuItem) {
            case 675: {
              this.soundOff = (byte) (this.soundOff == 0 ? 1 : 0);
              this.saveGameData((byte) 1);
              if (this.soundOff == 0) {
                this.playSound(1);
              } else this.stopSound();
            } break;

            case 676: this.difficulty3 = (byte) (this.difficulty3 == 0 ? 1 : 0); break;

            case 677: this.mode = 8; break;

            case 678: this.mode = 9; break;

            case 679: this.mode = 10; break;

            case 680: this.mode = 127; break;
          }
        }

        if (this.menuItem == 60) {

          this.hintText = -1;

          if (this.soundOff == 0) {
            if (isRightPressed()) {
              if (this.volume < 100) {
                this.volume++;
              }
              shouldDraw = false;
            }
            if (isLeftPressed()) {
              if (this.volume > 1) {
                this.volume--;
              }
              shouldDraw = false;
            }
          }
        } else {
          this.hintText = 39;
        }
      } break;

      case 5: case 6: {
        shouldDraw = false;
        this.stepNavigation();

        if (backKey) {
          this.mode = 0;
        }
      } break;

      case 7: {
        if (backKey) {

          if (this.fromPause == 1) {
            this.mode = 51;
            this.fromPause = 0;
          } else {
            this.mode = 0;
          }
        } else if (selectKey) {
          this.saveGameData((byte) 1);
          this.setState(3);
        }
      } break;

      case 8: {
        this.moveCursor2();
        shouldDraw = false;

        if (backKey) {
          this.mode = 4;
          shouldDraw = true;
        } else if (selectKey) {
          this.mode = 116;
        }
      } break;

      case 9: {
        if (selectKey) {

          for (int i = 0; i < 3; i++) {
            this.clearSlot(i);
          }

          this.labels = null;

          this.labels = new String[]{" ", " ", " "};
          this.message = new String(" ");

          this.saveGameData((byte) 1);
          this.mode = 3;
        } else if (backKey) {
          this.mode = 4;
        }
      } break;

      case 10: {
        this.moveCursor2();
        shouldDraw = false;

        if (backKey) {
          this.mode = 4;
        }
      } break;

      case 45: {
        this.moveCursor2();

        if (selectKey || this.isBackPressed()) {
          this.mode = 49;
        } else if (backKey) {
          this.mode = 0;
        }
      } break;

      case 51: {
        this.moveCursor2();

        if (selectKey || this.isBackPressed()) {
          if (this.menuItem == 69) {
            this.mode = 50;
          } else {
            this.mode = (byte) (53 + ((this.menuItem - this.firstItem) - 1));
          }

          this.returnState = this.mode;

          if (this.mode == 56) {
            this.mode = 57;
          }
        }
      } break;

      case 53: {
        this.moveCursor2();

        if (selectKey || this.isBackPressed()) {
          this.currentSlot = this.menuItem;

          if (this.labels[this.menuItem].equals(new String(" "))) {
            this.mode = 77;
          } else {
            this.mode = 85;
          }
        } else if (backKey) {
          this.transferGame((byte) 1, 3);
          this.saveGameData((byte) 1);
          this.mode = 51;
        }
      } break;

      case 54: {
        this.updateLoadMenu();
        if (backKey) {
          this.mode = 51;
        }
      } break;

      case 55: {
        this.moveCursor2();
        if (backKey) {
          this.mode = 51;
        } else if (selectKey || this.isBackPressed()) {
          switch (this.menuItem) {
            case 61: {
              this.soundOff = this.soundOff == 0 ? (byte) 1 : (byte) 0;
              this.saveGameData((byte) 1);
              if (this.soundOff == 0) {
                this.playSound(1);
              } else this.stopSound();
            } break;
            case 62: this.difficulty3 = (byte) (this.difficulty3 == 0 ? 1 : 0); break;
            case 63: this.mode = 86; break;
            case 64: this.mode = 59; break;
            case 65: this.mode = 80; break;
            case 68: this.mode = 79; break;
          }
        }

        if (this.menuItem == 60) {

          this.hintText = -1;

          if (this.soundOff == 0) {
            if (isRightPressed()) {
              if (this.volume < 100) {
                this.volume++;
              }
              shouldDraw = false;
            }
            if (isLeftPressed()) {
              if (this.volume > 1) {
                this.volume--;
              }
              shouldDraw = false;
            }
          }
        } else {
          this.hintText = 39;
        }
      } break;

      case 57: {
        if (backKey) {

          this.clearEvents();
          this.transferGame((byte) 1, 3);
          this.saveGameData((byte) 1);

          if (this.returnState == 56) {
            this.mode = 0;
          } else {
            this.mode = 7;
            this.fromPause = 1;
          }

          this.returnState = -1;
        } else if (selectKey) {

          this.mode = 53;

          this.clearEvents();
          this.transferGame((byte) 1, 3);
          this.saveGameData((byte) 1);
        }
      } break;

      case 59: {
        if (selectKey) {
          for (int i = 0; i < 3; i++) {
            this.clearSlot(i);
          }
          this.labels = null;

          this.labels = new String[]{" ", " ", " "};
          this.message = new String(" ");

          this.saveGameData((byte) 1);
          this.mode = 54;
        } else if (backKey) {
          this.mode = 55;
        }
      } break;

      case 70: {
        if (selectKey) {

          if (this.checkpoint < 0) {
            if (this.stage == 1) {
              this.checkpoint = 0;
            } else {
              this.checkpoint = 5;
            }
          }

          streak = 0;
          markX = -1;
          markY = -1;

          for (int i = 0; i < this.entityCount; i++) {
            this.level.entities[i][37] = 0;
          }

          this.respawnAtCheckpoint();
          this.mode = 50;
        } else if (backKey) {

          if (this.health <= 0) {
            this.health = 100;
          }

          this.clearEvents();
          this.transferGame((byte) 1, 3);
          this.saveGameData((byte) 1);
          this.mode = 0;
        }
      } break;

      case 77: {
        int keys = this.getKeyStates();

        if (this.blinkTimer++ > 30) {
          this.blinkTimer = 0;
        }

        if (this.isSelectPressed()) {

          if (this.nameBuffer.charAt(this.cursor) == '-' && this.cursor > 0) {
            this.cursor--;
          }

          this.nameBuffer = this.nameBuffer.deleteCharAt(this.cursor);
          this.nameBuffer.append("-");
        } else if (this.isLeftPressed()) {
          if (this.cursor > 0) {
            this.cursor--;
          } else {
            this.cursor = this.nameBuffer.length() - 1;
          }
          this.flushFrame();
        } else if (this.isRightPressed()) {
          if (this.cursor < this.nameBuffer.length() - 1) {
            this.cursor++;
          } else {
            this.cursor = 0;
          }
          this.flushFrame();
        } else if (keys >= 262144 && keys <= 33554432) {

          // multi-tap text entry on the number keys
          int digit = this.highestBit(keys / 65536);
          byte shift = 0;

          if (digit != this.lastKeyType) {
            if (this.keyRepeat < 20 && this.keyRepeat > 0 && this.cursor < this.nameBuffer.length() - 1) {
              this.cursor++;
            }

            this.letterIndex = 0;
            this.keyRepeat = 0;
          } else if (this.keyRepeat >= 20 && this.cursor != this.nameBuffer.length() - 1) {
          } else {

            this.keyRepeat = 0;
            this.letterIndex = (byte) (this.letterIndex + 1);

            if (digit != 7 && digit != 9) {

              if (this.letterIndex > 2) {
                this.letterIndex = 0;
              }
            } else if (this.letterIndex > 3) {
              this.letterIndex = 0;
            }
          }

          if (digit > 7) {
            shift = 1;
          }

          this.lastKeyType = (byte) digit;
          int charIndex = this.letterIndex + ((digit - 2) * 3) + shift + 1;

          this.nameBuffer.setCharAt(this.cursor, this.alphabet.charAt(charIndex));

          this.flushFrame();
        } else if (this.keyRepeat < 20) {
          this.keyRepeat++;
          if (this.keyRepeat == 20) {

            if (this.cursor < this.nameBuffer.length() - 1) {
              this.cursor++;
            }

            this.lastKeyType = 0;
            this.letterIndex = 0;
          }
        }

        if (!(selectKey || this.isBackPressed())) {
          break;
        }

        int blanks = 0;

        for (int i = 0; i < this.nameBuffer.length(); i++) {
          if (this.nameBuffer.charAt(i) == '-') {

            blanks++;

            this.nameBuffer.setCharAt(i, ' ');
          }
        }

        if (blanks < this.nameBuffer.length()) {

          this.labels[this.currentSlot] = this.nameBuffer.toString();

          this.clearEvents();
          this.transferGame((byte) 1, this.currentSlot);
          this.transferGame((byte) 1, 3);
          this.saveGameData((byte) 1);

          if (this.returnState == 56) {
            this.transferGame((byte) 1, 3);
            this.saveGameData((byte) 1);
            this.mode = 0;
          } else if (this.returnState == 57) {
            this.mode = 7;
            this.fromPause = 1;
          } else {
            this.mode = 51;
          }

          this.returnState = -1;
        } else {
          this.errorCode = 10;
          this.nameBuffer = null;
          this.nameBuffer = new StringBuffer("-------");
        }

        this.flushFrame();
      } break;

      case 80: {
        this.moveCursor2();
        shouldDraw = false;

        if (backKey) {
          this.mode = 55;
        }
      } break;

      case 85: {
        if (selectKey) {
          this.mode = 77;
        } else if (backKey) {
          this.mode = 53;
        }
      } break;

      case 86: {
        this.stepNavigation();
        shouldDraw = false;

        if (backKey) {
          this.mode = 55;
          shouldDraw = true;
        }
      } break;

      case 93: {
        if (selectKey) {

          this.gameStarted = false;
          this.pending = false;
          this.progress = 0;
          this.stage = 1;
          this.mode = 49;
          this.statusText = "";
          this.clearSlot(3);

          this.flagA = false;
        } else if (backKey) {
          this.mode = 0;
        }
      } break;

      case 94: {
        if (backKey) {

          this.startTime = System.currentTimeMillis();

          this.hintId = 93;

          this.timer = 0;
          this.playerX = this.startX << 8;
          this.playerY = this.startY << 8;
          this.facing = 0;
          this.state = 11;

          this.resetState();
          this.resetLevel();

          this.mode = 50;

          this.scrollPos = 0;
          this.bonus = 0;
          this.ended = false;
          this.lives = 2;
          this.pauseCounter = 0;
        }
      } break;

      case 97: {
        if (selectKey || this.isKeyPressed((byte) 8)) {
          this.mode = 50;
        }
      } break;

      case 100: {
        if (selectKey || this.isBackPressed()) {

          this.flagA = false;
          // nothing follows the last stage: a new game starts with nothing
          this.continueGame = false;
          this.saveGameData((byte) 1);

          this.mode = 0;
        }
      } break;

      case 102: {
        if (backKey) {

          this.mode = 50;
          this.scrollPos = 0;
          this.bonus = 0;
          this.ended = false;
          this.lives = 2;
          this.pauseCounter = 0;
        }
      } break;

      case 104: {
        if (backKey) {
          this.mode = 50;
          this.scrollPos = 0;
          this.bonus = 0;
          this.ended = false;
          this.lives = 2;
          this.pauseCounter = 0;
        }
      } break;

      case 107: {
        this.moveCursor2();

        if (backKey) {
          this.mode = 0;
        } else if (selectKey) {

          this.challengeMode = true;
          this.pending = false;
          this.mode = 49;
          this.stage = 1 + (this.menuItem - 120);
          this.gameStarted = false;
        }
      } break;

      case 110: {
        if (this.cooldown == 0) {

        }
      } break;

      case 112: {
        this.moveCursor2();
        if (selectKey || this.isBackPressed()) {
          switch (this.levelOffset) {
            case 0: this.mode = 94; break;
            case 2: this.mode = 74; break;
          }
        }
      } break;

      // restores the default key mapping
      case 116: {
        if (selectKey) {

          byte[] keys = new byte[16];

          keys[0] = 1;
          keys[1] = 6;
          keys[2] = 2;
          keys[3] = 5;
          keys[4] = 18;
          keys[5] = 24;
          keys[6] = 20;
          keys[7] = 22;
          keys[8] = 21;
          keys[9] = 23;
          keys[10] = 25;
          keys[11] = 17;
          keys[12] = 10;
          keys[13] = 3;
          keys[14] = 16;
          keys[15] = 19;

          this.keyCodes = keys;
          byte[] defaultKeys = {1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};

          this.saveGameData((byte) 1);
          this.mode = 8;
        } else if (backKey) {
          this.mode = 8;
        }
      } break;

      case 117: {
        if (selectKey || this.isBackPressed()) {
          this.mode = 49;
          if (this.stage == 3) {
            this.mode = 100;
          }
        }
      } break;

      case 118: {
        if (selectKey) {
          this.mode = 50;
        }
      } break;

      case 119: {
        this.stepNavigation();
        if (selectKey || this.isBackPressed()) {
          this.mode = 50;
        }
      } break;

      case 123: {
        if (backKey) {
          this.mode = 0;
        }
      } break;

      case 126: {
        if (backKey) {
          this.mode = 0;
        } else if (selectKey) {
          this.mode = 0;

          try {
            this.openLink(this.updateLink);
            this.setState(3);
          } catch (Exception e) {
          }
        }
      } break;

      case 127: this.moveCursor2();
        if (selectKey || this.isBackPressed()) {
          this.loadStringBank(2048 + globalOffset);
          this.saveGameData((byte) 1);
          this.mode = 4;
        } break;
    }

    if (shouldDraw) {
      this.flushFrame();
    }
  }

  private void moveCursor2() {
    boolean fire = this.isKeyPressed((byte) 1);
    boolean down = this.isKeyPressed((byte) 6);

    if (down) {

      if (!this.skipHidden && (this.menuItem == 627 || this.menuItem == 53)) {
        this.menuItem++;
        this.scrollPos++;
      }

      this.menuItem = (short) (this.menuItem < this.rightKey ? this.menuItem + 1 : this.firstItem);
      this.scrollPos++;
    } else if (fire) {

      if (!this.skipHidden && (this.menuItem == 629 || this.menuItem == 55)) {
        this.menuItem--;
        this.scrollPos--;
      }

      this.menuItem = (short) (this.menuItem > this.firstItem ? this.menuItem - 1 : this.rightKey);
      this.scrollPos--;
    }

    if (this.mode == -3 || this.mode == 127) {
      if (this.menuItem == 669) {
        globalOffset = 0;
      } else if (this.menuItem == 670) {
        globalOffset = 1;
      } else if (this.menuItem == 671) {
        globalOffset = 2;
      } else if (this.menuItem == 672) {
        globalOffset = 3;
      } else if (this.menuItem == 673) {
        globalOffset = 4;
      }
    }
  }

  // An erased slot has no record left to load.
  private void clearSlot(int slot) {
    BaseCanvas.saveRecord(slot, null);
  }

  private void stepNavigation() {
    boolean up = this.isKeyPressed((byte) 1);
    boolean down = this.isKeyPressed((byte) 6);

    if (up) {
      this.scrollPos--;
    } else if (down) {
      this.scrollPos++;
    }
  }

  private boolean slotAvailable() {
    int limit = 0;
    int value = 0;
    int idx = this.headerTextId - 1;

    switch (idx) {
      case 0: {
        value = this.attackCount;
        limit = 9;
      } break;
      case 1: {
        value = this.charges;
        limit = 9;
      } break;
      case 3: {
        value = this.badges;
        limit = 5;
      } break;
      case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: {
        int skillIdx = this.slot - 7;
        byte pending = 0;

        if (this.activeSkill == 4 + skillIdx) {
          pending = this.ammo;
        }

        if (this.skillLevels[4 + (idx - 7)] != -1) {
          value = this.skillLevels[4 + (idx - 7)] + pending;
        } else {
          value = 0;
        }

        limit = Updatable2.ammoLimits[idx - 7][1];
      } break;
      default: {
        value = 1;
        limit = 5;
      } break;
    }

    return value < limit;
  }

  private boolean hasDuplicateSlots() {
    boolean duplicate = false;

    for (byte i = 0; i < this.keyCodes.length; i++) {
      for (byte j = 0; j < this.keyCodes.length; j++) {
        if (i != j && this.keyCodes[i] == this.keyCodes[j]) {
          duplicate = true;
          break;
        }
      }
    }

    return duplicate;
  }

  private void loadStringBank(int idx) {
    this.stringData = null;
    this.stringOffsets = null;

    if (idx == -1) {
      return;
    }

    try {
      DataInputStream dis = this.openStringStream(idx);

      this.stringOffsets = new char[dis.readShort() + 1];
      this.stringData = new byte[blockSizes[idx & 1023] - (this.stringOffsets.length << 1)];

      char bytesRead = '\u0000';
      int i;

      for (i = 0; i < this.stringOffsets.length - 1; i++) {
        this.stringOffsets[i] = bytesRead;

        short strLen;
        if ((strLen = dis.readShort()) > 0) {
          dis.readFully(this.stringData, bytesRead, strLen);
        }

        bytesRead = (char) (bytesRead + strLen);
      }

      this.stringOffsets[i] = bytesRead;
      dis.close();
    } catch (Exception e) {
      // silently ignore
    }

    blockSizes = null;
    blockBytes = null;
    loadedBank = -1;
    blockChecks = null;
  }

  static DataInputStream openStringStream(int idx) {
    selectBank(idx);
    int blockIndex = idx & 1023;
    return openBlockStream(blockBytes, sumBlockSizes(blockIndex), blockSizes[blockIndex]);
  }

  static void selectBank(int idx) {
    int bank;
    if ((bank = idx >> 10) != 0 && bank != loadedBank) {
      readBankHeader((DataInputStream) null);

      if (bank > 0) {
        try {
          StringBuffer sb;
          (sb = new StringBuffer(8)).setLength(0);
          sb.append('/');
          sb.append("RP");
          sb.append(bank);
          sb.append(".rp");
          String path = sb.toString();
          DataInputStream dis;
          readBankHeader(
              dis = new DataInputStream(GameScreen.class.getResourceAsStream(path)));
          dis.close();
        } catch (Exception ignored) {
        }
      }

      loadedBank = bank;
    }
  }

  private static DataInputStream openBlockStream(byte[] buf, int offset,
                                                 int length) {
    return new DataInputStream(new ByteArrayInputStream(buf, offset, length));
  }

  private static int sumBlockSizes(int blockIndex) {
    int sum = 0;

    while (--blockIndex >= 0) {
      sum += blockSizes[blockIndex];
    }

    return sum;
  }

  static boolean readBankHeader(DataInputStream dis) {
    blockSizes = null;
    blockChecks = null;
    blockBytes = null;

    if (dis == null) {
      loadedBank = -1;
      return false;
    } else {
      loadedBank = 0;

      try {
        // each block size is stored big-endian in 2 or 4 bytes
        int sizeBytes = (1 + (dis.read() & 1)) << 1;
        char count = dis.readChar();

        byte[] sizeTable = new byte[sizeBytes * count];

        dis.readFully(sizeTable);

        blockSizes = new int[count];
        int i = 0;

        int bi;
        for (bi = 0; i < count; i++) {
          for (int nb = sizeBytes - 1; nb >= 0; nb--) {
            blockSizes[i] |=
                (255 & sizeTable[bi++]) << (nb << 3);
          }
        }

        blockChecks = new byte[count];

        dis.readFully(blockChecks);

        blockBytes = new byte[dis.readInt()];

        dis.readFully(blockBytes);
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  private String readString(int idx) {
    char start = this.stringOffsets[idx];
    idx = this.stringOffsets[idx + 1] - start;
    if (this.stringOffsets[0] != 0) {
      idx -= 2;
    }

    return decodeModifiedUtf8(this.stringData, start,
        idx);
  }

  private static String decodeModifiedUtf8(byte[] src, int off, int len) {
    char[] buf = new char[len];
    int pos = 0;
    int out = 0;

    int c;
    while (pos < len && (c = src[off + pos] & 255) <= 127) {
      ++pos;
      buf[out++] = (char) c;
    }

    while (pos < len) {
      switch ((c = src[off + pos] & 255) >> 4) {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: {
          ++pos;
          buf[out++] = (char) c;
        } break;

        case 12: case 13: {
          pos += 2;
          byte second = src[off + pos - 1];
          buf[out++] = (char) ((c & 31) << 6
              | second & 63);
        } break;

        case 14: {
          pos += 3;
          byte second = src[off + pos - 2];
          byte third = src[off + pos - 1];
          buf[out++] = (char) ((c & 15) << 12
              | (second & 63) << 6 | ((third & 63) << 0));
        } break;
      }
    }

    return new String(buf, 0, out);
  }


    // Walk target of the scripted enemies with id 14/15 (entry 19: x, y)
    public int[][] raisePlatforms = new int[20][2];

    // Stage 1: an enemy with id 7 spots the player and group 1 is released
    public final void triggerAlarm() {
        if (level.attrs[1][3] != 2) {
            level.placePiece(1);
        }
    }
}
