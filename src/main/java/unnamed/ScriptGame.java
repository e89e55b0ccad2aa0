/*
 * Runs the game's command scripts and holds the party, money, missions and save data that those
 * commands change. Commands are String arrays kept in a ring buffer. queueCommands adds them.
 * runScript takes them from the front and checks 'if' conditions with an operator-precedence
 * parser over game values. It runs each command until one hands control to a message, fight, shop,
 * fade, delay or similar step, then returns and leaves the rest queued. Screens are five Scene
 * handlers switched by enterStage. enterScene rebuilds the tile map, its sprites and its images
 * from packed resources, then queues the map's entry script ahead of pending commands. The
 * constructor queues only 'init', so the first runScript call loads the data files and opens the
 * first stage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Owns one instance of each screen and the state they share; the screens, the message box, the
 * poem printer and the tile map are all built with a reference back to this object.
 */
public final class ScriptGame {
	public GameCanvas game;

	/**
	 * Read from the 'verify' integer record when constructed; updatePayment adds the pay amount
	 * and writes it back, and conditions read it through the 'verify' keyword.
	 */
	public int verifyCount; // 已验证次数

	/**
	 * Read from the 'last' integer record when constructed and only read afterwards, by the 'last'
	 * condition keyword.
	 */
	public int lastCount;

	/**
	 * enterScene takes the player actor's name from element 0, and the 'ml' and 'al' conditions
	 * scan every member.
	 */
	public Vector players; // 队伍成员，类型为Fighter

	/**
	 * fplayer moves members here and jplayer moves them back; aplayer checks this list as well as
	 * the party before it adds an id.
	 */
	private Vector benchedPlayers; // 暂时离队的成员

	/**
	 * The money command clamps this at zero after calling gainMoney.
	 */
	public int money; // 队伍携带金钱

	/**
	 * amission keeps this ordered by descending mission index; a full save writes it and a full
	 * load replaces it with a new Vector.
	 */
	public Vector missions; // 任务列表，成员为Mission

	private MainMenuScreen mainMenu;

	private InventoryScreen inventoryScreen;

	private ShopPanel shopPanel; // 商店

	private BattleScene battleScene; // 战斗

	/**
	 * Also stored as handler 4; enterScene reloads its layers, sprites and images in place rather
	 * than creating a new map.
	 */
	public TileMap scene; // 地点/地图

	/**
	 * Indexed by the stage number passed to enterStage: 0 main menu, 1 inventory, 2 shop, 3
	 * battle, 4 tile map.
	 */
	Scene[] handlers;

	/**
	 * Stays -1 until the first enterStage, so that first switch has no previous handler to
	 * deactivate.
	 */
	public int activeHandler; // 当前正在使用的显示类

	public MessageBox messageBox; // 显示收发对话

	public PoemPrinter poemPrinter; // 诗词显示

	private ConditionParser conditionParser; // 计算表达式值的类

	/**
	 * Flat list of Integers in groups of four (id, faceId, x, y); the mark command adds or removes
	 * whole groups, so the size stays a multiple of four. enterScene empties it.
	 */
	public Vector marks; // 标记点

    /**
     * Changes only on the random command; conditions read the last drawn value through 'random'.
     */
    public int randomValue; // random命令生成的随机数
    
    /**
     * enterScene resets noFight to false and nfOpened to true. nfPending is cleared by a full load
     * and by 'nfopen' with an argument other than 1, which then reapplies the player sprite name.
     */
    public boolean noFight, nfOpened, nfPending; // 脚本中可能会用到的无战开关
    
    /**
     * Filled by loadGame and passed to enterScene; the idle delay is written back after the scene
     * loads because enterScene resets it.
     */
    private int savedSceneId, savedSceneX, savedSceneY, savedDirection, savedIdleDelay; // 存档时的地图等序号，用于读档

    /**
     * choiceIndex and resultCode are read by the 'choice' and 'result' condition keywords; fightId
     * and fightMode come from the fight command.
     */
    public int choiceIndex, fightId, resultCode, fightMode; // 返回标记

    /**
     * Four entries: index 0 holds the slot of the latest save and entries 1 to 3 the elapsed time
     * recorded per slot; the whole array is the 'time' record.
     */
    public long[] times; // 存档时间记录

    /**
     * Starts at 1 and changes only after a successful saveGame or loadGame; the asave command
     * writes to this slot.
     */
    private int saveSlot; //存档槽

    boolean busy;

    /**
     * Set by the delay command and by runFight, which uses Screen.frameRate.
     */
    public int delayTicks; // 游戏轮询次数的计数器，用于实现delay参数

    /**
     * Raised by black, fadein, fadeout, pcenter (through the map's game reference) and
     * startPayment.
     */
    public int pendingSteps;

    /**
     * Raised together with pendingSteps by black, the fades and startPayment, but not by pcenter.
     */
    public int transitions;

    /**
     * Full node name including the 'sprite_' prefix; set by splayer, written by full saves, and
     * used by enterScene for the player actor's image.
     */
    public String spriteName;

    /**
     * FrameTable key for the player, changed by sanimation only when the key exists; it starts as
     * "4*2*3" and is saved.
     */
    public String animationName;

    /**
     * Holds the speed index, not the step value: cspeed on sprite 0 stores the index here, while
     * the sprite itself gets Config.speedSteps at that index.
     */
    public byte speed;

    /**
     * Ten slots addressed by number in script commands. caction stores link tables and cserial
     * stores RingBuffers; saction, sserial and the long csprite form read them back. dserial
     * empties every slot, and enterScene and enterStage clear slot 0.
     */
    private Object[] registers; // 临时存储，供caction/cserial等命令使用

    /**
     * Holds String[] command rows in order; created with a size of 300.
     */
    RingBuffer commandQueue; // 命令队列

    /**
     * Set to true for each command other than 'end' that runScript executes.
     */
    boolean running; // 设置循环运行标记

    /**
     * One-element wrapper reused by queueCommands so that a single String[] row can be added
     * through the same loop as an array of rows.
     */
    private Object[] singleCommand; // 中间变量

    /**
     * enterScene sets spritesDisabled to false, and showMessage sets stepPending to true.
     */
    boolean spritesDisabled, stepPending; //设置地图准备完成开关

    public boolean pendingExit;

    /**
     * The mask command sets both values, with maskOn true for any nonzero level; enterScene turns
     * maskOn off but leaves maskLevel.
     */
    public boolean maskOn;

    public int maskLevel;      //设置地图遮罩开关

    public Sprite imageMap;   //imagemap命令加载的图片

    public String soundName;  //psound 音乐名称

    public int soundVolume;   //psound 声音大小

    /**
     * The black command stores its first argument here and keeps its whole row in blackArgs.
     */
    int blackLevel;

    String[] blackArgs;

    /**
     * filmMode and movieMode are each true only when their command's argument is "1".
     */
    boolean filmMode;

    int filmOffset;

    boolean movieMode;

    /**
     * flashTime and the three colour parts are copied directly from the flash command's four
     * arguments.
     */
    int flashTime;

    int flashR;

    int flashG;

    int flashB;

    /**
     * Doubles as the resource path the image was loaded from and as its node key; the previous
     * node is removed before a new one is loaded or when the command has no arguments.
     */
    String imageName;

    int imageX;

    int imageY;

    /**
     * Set to 1 by fadeout, -1 by fadein, 0 by 'in' and by a full load, and 64 at the end of
     * enterScene.
     */
    int fadeDirection;

    /**
     * The whole text command row, so element 0 is the command name and the measuring loop starts
     * at 1.
     */
    String[] textLines;

    /**
     * Widest summed character width among textLines; it is not reset before measuring, so it only
     * grows until a text command with no lines clears it.
     */
    int textWidth;
    
    /**
     * startPayment sets payFlag to 1 and stores the index and argument array in payIndex and
     * payArgs; the constructor starts them at 0, -1 and null.
     */
    int payFlag;
    
    int payIndex;
    
    int[] payArgs;
    
    /**
     * 搜索指定的玩家id的在集合中的索引
     */
    private static int indexOfPlayer(Vector list, int id) {
        // Linear scan that compares fighterId and returns the first match, or -1 if the list has
        // none.
        for (int i = 0; i < list.size(); i++) {
            if (((Fighter) list.elementAt(i)).fighterId == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The setup order matters. The canvas is hidden, the five handlers are built, the queue is
     * reset to hold only "init", the time table is read and the canvas is shown again. No data
     * files are read here; the first runScript call loads them through the init command.
     */
    public ScriptGame(GameCanvas game) {
        this.players = new Vector();
        this.benchedPlayers = new Vector();
        this.animationName = "4*2*3";
        this.speed = 2;
        this.missions = new Vector();
        this.marks = new Vector();
        this.nfPending = false;
        this.times = new long[4];
        this.saveSlot = 1;
        this.registers = new Object[10];
        this.commandQueue = new RingBuffer(300);
        this.singleCommand = new Object[1];
        this.activeHandler = -1;
        this.messageBox = new MessageBox(this);
        this.poemPrinter = new PoemPrinter(this);
        this.conditionParser = new ConditionParser();
        this.maskOn = false;
        this.maskLevel = 6;
        this.imageMap = null;
        this.soundName = null;
        this.soundVolume = 0;
        this.pendingExit = false;
        this.payFlag = 0;
        this.payIndex = -1;
        this.payArgs = null;
        this.payDone = false;
        this.game = game;
        GameUtils.loadUtf("member");
        this.verifyCount = GameUtils.loadInt("verify");
        this.lastCount = GameUtils.loadInt("last");
        this.setGameBusy(true, 0);
        this.mainMenu = new MainMenuScreen(this);
        this.inventoryScreen = new InventoryScreen(this);
        this.shopPanel = new ShopPanel(this);
        this.battleScene = new BattleScene(this);
        this.scene = new TileMap(this);
        this.handlers = new Scene[5];
        this.handlers[0] = this.mainMenu;
        this.handlers[1] = this.inventoryScreen;
        this.handlers[2] = this.shopPanel;
        this.handlers[3] = this.battleScene;
        this.handlers[4] = this.scene;
        // Emptied first so that "init" is the only queued row when scripts first run.
        this.commandQueue.clear();
        this.commandQueue.add(new String[] { "init" });
        // Slot 0 only reads the table; the elapsed-time base is not moved unless the record fails
        // to parse.
        this.loadTimes(0);
        this.setGameBusy(false, 0);
    }

    /**
     * Forwards busyState to the canvas's setHidden.
     */
    private void setGameBusy(boolean busyState, int index) {
        game.setHidden(busyState);
    }
    
    /**
     * 添加命令行
     * @param commands 命令对象
     * @param ahead true则排在现有命令前面
     * @return 是否有命令添加
     */
    public final boolean queueCommands(final Object[] commands, final boolean ahead) {
        // Null or empty input queues nothing and returns false; every other input returns true.
        if (commands == null || commands.length < 1) {
            return false;
        }
        Object[] rows = commands;
        // A String[] is one command row, so it is wrapped in singleCommand and added as one
        // element; any other Object[] is treated as a list of rows.
        if (commands instanceof String[]) {
            this.singleCommand[0] = commands;
            rows = this.singleCommand;
        }
        Object[] pending = null;
        // To put new rows first, the whole queue is drained into pending, the new rows are added,
        // and then the old rows are added back in their order. For example, queue [a, b] plus
        // ahead row [x] becomes [x, a, b].
        if (ahead && this.commandQueue.size > 0) {
            pending = new Object[this.commandQueue.size];
            for (int i = 0; i < pending.length; ++i) {
                pending[i] = this.commandQueue.remove();
            }
        }
        for (int j = 0; j < rows.length; ++j) {
            this.commandQueue.add(rows[j]);
        }
        if (pending != null) {
            for (int k = 0; k < pending.length; ++k) {
                this.commandQueue.add((String[]) pending[k]);
            }
        }
        return true;
    }
    
    /**
     * 运行脚本序列
     */
    public final void runScript() {
        // Takes rows from the front of the queue until it is empty or a command returns or breaks.
        // A later call resumes with whatever is still queued.
        while (this.commandQueue.size >= 1) {
            String[] command;
            // Only the 'if' command gets special handling here; its condition is the text in
            // command[1], and depth counts the open ifs for skipping.
            if ((command = (String[]) this.commandQueue.remove())[0].equals("if")) {
                int depth = 1;
                ConditionParser parser = this.conditionParser;
                parser.text = command[1];
                parser.pos = 0;
                parser.end = parser.text.length() - 1;
                // Emptying both stacks and pushing '#' as the bottom marker lets one parser
                // instance be reused for every condition.
                parser.values.size = 0;
                parser.ops.size = 0;
                parser.ops.push('#');
                boolean condition;
                evaluate:
                while (true) {
                    // The loop runs while text remains or an operator other than the '#' marker is
                    // stacked; once the text is used up, '#' is fed in as the incoming operator so
                    // the remaining operators are reduced.
                    if (parser.pos <= parser.end || parser.ops.peek() != '#') {
                        char next;
                        if (parser.pos <= parser.end) {
                            next = parser.text.charAt(parser.pos);
                        } else {
                            next = '#';
                        }
                        int opIndex;
                        // Any character not listed in opChars starts an operand token.
                        if ((opIndex = parser.opChars.indexOf(next)) < 0) {
                            // 读取一个数值或变量
                            int start = parser.pos;
                            // Scans one operand token made of letters, digits, brackets and
                            // commas; parser.pos ends one past the token, or on the last character if
                            // the text ends inside the token.
                            for (char ch = parser.text.charAt(parser.pos); parser.pos <= parser.end && (ch >= 'a' && ch <= 'z'
                                    || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
                                    || ch == '[' || ch == ']' || ch == ',') && ++parser.pos <= parser.end; ch = parser.text.charAt(parser.pos)) {
                            }
                            String text = parser.text;
                            int tokenEnd = parser.pos;
                            int p = start;
                            int value;
                            token: {
                                // A token starting with a digit is an integer literal. Otherwise
                                // it is matched by keyword prefix at its start, so extra trailing
                                // characters, as in 'moneyx', still read the keyword.
                                if (text.charAt(p) <= '9' && text.charAt(p) >= '0') {
                                    value = GameUtils.parseIntRange(text, p, tokenEnd);
                                } else if (text.indexOf("event[", p) == p) {
                                    p += 6;
                                    value = GameDataStore.hasEventFired(GameUtils.parseIntRange(text, p, text.indexOf(']', p))) ? 1 : 0;
                                } else if (text.indexOf("item[", p) == p) {
                                    p += 5;
                                    int close = text.indexOf(']', p);
                                    int comma = text.indexOf(",", p);
                                    value = GameDataStore.hasItemCount(GameUtils.parseIntRange(text, p, comma), GameUtils.parseIntRange(text, comma + 1, close)) ? 1 : 0;
                                } else if (text.indexOf("choice", p) == p) {
                                    value = this.choiceIndex;
                                } else if (text.indexOf("result", p) == p) {
                                    value = this.resultCode;
                                } else if (text.indexOf("money", p) == p) {
                                    value = this.money;
                                } else if (text.indexOf("random", p) == p) {
                                    value = this.randomValue;
                                } else if (text.indexOf("x[", p) == p) {
                                    p += 2;
                                    int id = GameUtils.parseIntRange(text, p, text.indexOf(']', p));
                                    value = this.scene.findSprite(id).tileX;
                                } else if (text.indexOf("y[", p) == p) {
                                    p += 2;
                                    int id = GameUtils.parseIntRange(text, p, text.indexOf(']', p));
                                    value = this.scene.findSprite(id).tileY;
                                } else if (text.indexOf("verify", p) == p) {
                                    value = this.verifyCount;
                                } else if (text.indexOf("last", p) == p) {
                                    value = this.lastCount;
                                } else if (text.indexOf("part", p) == p) {
                                    // 'part' parses the GameConfig.part string as an integer.
                                    value = Integer.parseInt(GameConfig.part);
                                } else if (text.indexOf("ml", p) == p) {
                                    // 队伍中的最高等级
                                    int maxLevel = 0;
                                    for (int i = 0; i < this.players.size(); i++) {
                                        Fighter fighter;
                                        if ((fighter = (Fighter) this.players.elementAt(i)).getStat(0, 0) > maxLevel) {
                                            maxLevel = fighter.getStat(0, 0);
                                        }
                                    }
                                    value = maxLevel;
                                } else if (text.indexOf("pay", p) == p) {
                                    // 'pay' gives 1 while a payment is active, else 0.
                                    value = PaymentState.isPayActive() ? 1 : 0;
                                } else if (text.indexOf("al", p) == p) {
                                    // 是否有成员达到指定等级
                                    int level = GameConfig.levelStats[0][0] + GameConfig.levelStats[0].length / 8 - 2;
                                    for (int i = 0; i < this.players.size(); i++) {
                                        Fighter fighter;
                                        if ((fighter = (Fighter) this.players.elementAt(i)).getStat(0, 0) >= level) {
                                            value = 1;
                                            break token;
                                        }
                                    }
                                    value = 0;
                                } else if (text.indexOf("cost[", p) == p) {
                                    p += 5;
                                    int id = GameUtils.parseIntRange(text, p, text.indexOf(']', p));
                                    // cost[id] asks whether feature id has been triggered, while
                                    // ftrigger[id] below asks whether it is active; both use index
                                    // 0.
                                    value = FeatureTriggers.isTriggered((byte) id, 0) ? 1 : 0;
                                } else {
                                    if (text.indexOf("ftrigger[", p) != p) {
                                        // Operand text that matches no keyword throws a
                                        // RuntimeException, which runScript does not catch.
                                        throw new RuntimeException();
                                    }
                                    p += 9;
                                    int id = GameUtils.parseIntRange(text, p, text.indexOf(']', p));
                                    value = FeatureTriggers.isActive((byte) id, 0) ? 1 : 0;
                                }
                            }
                            parser.values.push(value);
                        } else {
                            // Compares the stacked operator with the incoming one through the
                            // precedence table. '<' stacks the incoming operator, '=' drops a
                            // matched pair, '>' reduces the top operator, and 'E' aborts with a
                            // false condition.
                            int precedence = parser.precedence[parser.opChars.indexOf(parser.ops.peek())][opIndex];
                            switch (precedence) {
                                case '<':
                                    parser.ops.push(next);
                                    // Only shifting and pair-dropping advance pos; a reduce leaves
                                    // pos in place so that the same incoming operator is compared
                                    // again with the new top.
                                    ++parser.pos;
                                    break;

                                case '=':
                                    parser.ops.pop();
                                    ++parser.pos;
                                    break;

                                case '>':
                                    // '!' is unary and pops one value; every other operator pops
                                    // the right value and then the left. Each result is 1 or 0,
                                    // and any value above zero counts as true.
                                    int op = parser.ops.pop();
                                    int right = 0;
                                    if (op != '!') {
                                        right = parser.values.pop();
                                    }
                                    int left = parser.values.pop();
                                    int result = left;
                                    switch (op) {
                                        case '!':
                                            if (left > 0) {
                                                result = 0;
                                            } else {
                                                result = 1;
                                            }
                                            break;

                                        case '&':
                                            if (left > 0 && right > 0) {
                                                result = 1;
                                            } else {
                                                result = 0;
                                            }
                                            break;

                                        case '<':
                                            if (left < right) {
                                                result = 1;
                                            } else {
                                                result = 0;
                                            }
                                            break;

                                        case '=':
                                            if (left == right) {
                                                result = 1;
                                            } else {
                                                result = 0;
                                            }
                                            break;

                                        case '>':
                                            if (left > right) {
                                                result = 1;
                                            } else {
                                                result = 0;
                                            }
                                            break;

                                        case '|':
                                            if (left <= 0 && right <= 0) {
                                                result = 0;
                                            } else {
                                                result = 1;
                                            }
                                            break;

                                        // An operator with no case here pushes the left value
                                        // unchanged.
                                        default:
                                            break;
                                    }
                                    parser.values.push(result);
                                    break;

                                case 'E':
                                    // 表达式错误，按条件不成立处理
                                    condition = false;
                                    break evaluate;

                                default:
                                    break;
                            }
                        }
                        continue;
                    }
                    // After the final reduction, the one remaining value decides the branch; it is
                    // true when above zero.
                    condition = parser.values.pop() > 0;
                    break;
                }
                // For a false condition, rows are dropped up to the matching 'end', counting
                // nested ifs. For example, if, if, end, end moves depth 1, 2, 1, 0 and stops after
                // the second 'end', which is consumed too.
                if (!condition) {
                    do {
                        command = (String[]) this.commandQueue.remove();
                        if (command[0].equals("if")) {
                            ++depth;
                        }
                        if (command[0].equals("end")) {
                            --depth;
                        }
                    } while (command != null && depth != 0);
                    continue;
                }
            }
            // On a true condition the 'if' row itself falls through here, matches no command and
            // moves on; an 'end' row reached in normal flow does nothing.
            if (!command[0].equals("end")) {
                this.running = true;
                // Commands that return or break end this call and leave the later rows queued; the
                // others fall through to the ftrigger and prepay checks and go on to the next row.
                if (command[0].equals("halt")) {
                    this.commandQueue.clear();
                    return;
                } else if (command[0].equals("say")) {
                    // say passes a sprite index (whose sprite name becomes the speaker), an
                    // alignment and the text; choose adds the option text from command[4].
                    this.showMessage(Integer.parseInt(command[1]), Integer.parseInt(command[2]), command[3], null, false);
                    return;
                } else if (command[0].equals("choose")) {
                    this.showMessage(Integer.parseInt(command[1]), Integer.parseInt(command[2]), command[3], command[4], false);
                    return;
                } else if (command[0].equals("info")) {
                    // info uses index -1, so there is no speaker, and shows the text as a hint.
                    this.showMessage(-1, 0, command[1], null, true);
                    return;
                } else if (command[0].equals("fight")) {
                    this.runFight(command);
                    return;
                } else if (command[0].equals("trigger")) {
                    // The event's rows are queued after the rows already waiting, not ahead of
                    // them.
                    this.queueCommands(GameDataStore.triggerEvent(Integer.parseInt(command[1])), false);
                } else if (command[0].equals("item")) {
                    int itemId = Integer.parseInt(command[1]);
                    int delta = Integer.parseInt(command[2]);
                    Item item;
                    // A count above 99 is capped and this call stops after a hint. For example,
                    // count 95 plus 10 adds only 4, reaching 99, and then shows the message.
                    if ((item = GameDataStore.getItem(itemId)).count + delta > 99) {
                        delta = 99 - item.count;
                        this.showMessage(-1, 0, "该物品已达上限", null, true);
                        GameDataStore.adjustItemCount(itemId, delta);
                        return;
                    }
                    GameDataStore.adjustItemCount(itemId, delta);
                } else if (command[0].equals("money")) {
                    // gainMoney is called without the feature check, so it only adds the amount; a
                    // negative result is then raised to zero.
                    this.gainMoney(Integer.parseInt(command[1]), false, false);
                    if (this.money < 0) {
                        this.money = 0;
                    }
                } else if (command[0].equals("backward")) {
                    // Marks the player sprite (id 0) as reversing and ends this call with the rest
                    // of the queue kept.
                    this.scene.findSprite(0).reversing = true;
                    break;
                } else if (command[0].equals("map")) {
                    TileMap tileMap = this.scene;
                    int layer = Integer.parseInt(command[1]);
                    int col = Integer.parseInt(command[2]);
                    int row = Integer.parseInt(command[3]);
                    int tile = Integer.parseInt(command[4]);
                    byte[] tiles;
                    // Layer 0 is the base layer, 1 the overlay, and any other number the top
                    // layer. Cells are row-major, so on a map 20 wide, column 3 of row 2 is index
                    // 43.
                    switch (layer) {
                        case 0:
                            tiles = tileMap.baseLayer;
                            break;
                        case 1:
                            tiles = tileMap.overlayLayer;
                            break;
                        default:
                            tiles = tileMap.topLayer;
                            break;
                    }
                    tiles[row * tileMap.width + col] = (byte) tile;
                    tileMap.needsRedraw = true;
                } else if (command[0].equals("random")) {
                    // Stores a random number bounded by the argument for the 'random' condition
                    // keyword.
                    this.randomValue = GameUtils.randomInt(Integer.parseInt(command[1]));
                } else if (command[0].equals("caction")) {
                    // The register number is command[1]; the table text is split on '/' and ','
                    // and stored for saction or csprite to read.
                    this.registers[Integer.parseInt(command[1])] = GameUtils.splitTable(command[2], '/', ',');
                } else if (command[0].equals("saction")) {
                    this.scene.findSprite(Integer.parseInt(command[1])).links = (Object[]) this.registers[Integer.parseInt(command[2])];
                    break;
                } else if (command[0].equals("cserial")) {
                    // Same as caction, but the split table is wrapped in a RingBuffer for sserial
                    // or csprite to use as a sprite queue.
                    this.registers[Integer.parseInt(command[1])] = new RingBuffer(GameUtils.splitTable(command[2], '/', ','));
                } else if (command[0].equals("sserial")) {
                    this.scene.findSprite(Integer.parseInt(command[1])).setQueue((RingBuffer) this.registers[Integer.parseInt(command[2])]);
                    break;
                } else if (command[0].equals("dserial")) {
                    // Clears all ten registers.
                    for (int i = 0; i < this.registers.length; ++i) {
                        this.registers[i] = null;
                    }
                    System.gc();
                } else if (command[0].equals("scenter")) {
                    // Makes the map follow the given sprite.
                    this.scene.focus = this.scene.findSprite(Integer.parseInt(command[1]));
                } else if (command[0].equals("pcenter")) {
                    int tileX = Integer.parseInt(command[1]);
                    int tileY = Integer.parseInt(command[2]);
                    int scrollSpeed = Integer.parseInt(command[3]);
                    TileMap scene = this.scene;
                    if (!scene.scrolling) {
                        // Tile coordinates become pixel targets of tile * 16 plus 9 and 16; tile
                        // (3, 4) gives (57, 80). The request is ignored while a scroll is already
                        // running, and the map loses its focus sprite so the scroll is not
                        // overridden.
                        scene.targetX = (tileX << 4) + 9;
                        scene.targetY = (tileY << 4) + 16;
                        scene.scrollSpeed = scrollSpeed;
                        scene.focus = null;
                        scene.scrolling = true;
                        ++scene.game.pendingSteps;
                    }
                    break;
                } else if (command[0].equals("csprite")) {
                    // A row of any other length uses the short form: id, x, y, sprite suffix and
                    // draw offsets, with the "1*1*1" frame table and the "still" rules. A row of
                    // 17 entries gives every field explicitly.
                    if (command.length != 17) {
                        int id = Integer.parseInt(command[1]);
                        int x = Integer.parseInt(command[2]);
                        int y = Integer.parseInt(command[3]);
                        FrameTable record = GameDataStore.getRecord("1*1*1");
                        String spriteName = "sprite_" + command[4];
                        MoveRules rules = GameDataStore.getSequence("still");
                        this.scene.loadedSprites.addElement(spriteName);
                        GameDataStore.loadNodeWithFlag("/sprite.bin", spriteName, 1);
                        Actor sprite = new Actor(id, "", x, y, (byte) 0, (byte) 0, (byte) 0, (byte) 1, record, spriteName, rules, null, (byte) 0, null, -1, -1);
                        sprite.attachTo(this.scene.width, this.scene.height, this.scene.topLayer);
                        sprite.drawOffsetX = (short) Integer.parseInt(command[5]);
                        sprite.drawOffsetY = (short) Integer.parseInt(command[6]);
                        this.scene.addSprite(sprite);
                    } else {
                        // Long form order: id, name, x, y, facing, limit, speed index, frame
                        // duration, frame table key, sprite suffix, rules key, script register,
                        // animation index, links register, then frame width and height.
                        int id = Integer.parseInt(command[1]);
                        String name = command[2];
                        int x = Integer.parseInt(command[3]);
                        int y = Integer.parseInt(command[4]);
                        byte facing = (byte) Integer.parseInt(command[5]);
                        byte limit = (byte) Integer.parseInt(command[6]);
                        byte speedIndex = (byte) Integer.parseInt(command[7]);
                        byte frameDuration = (byte) Integer.parseInt(command[8]);
                        FrameTable record = GameDataStore.getRecord(command[9]);
                        String spriteName = "sprite_" + command[10];
                        MoveRules rules = GameDataStore.getSequence(command[11]);
                        RingBuffer script = (RingBuffer) this.registers[Integer.parseInt(command[12])];
                        byte animIndex = (byte) Integer.parseInt(command[13]);
                        Object[] links = (Object[]) this.registers[Integer.parseInt(command[14])];
                        // Recording the node name in loadedSprites lets the next enterScene unload
                        // it when the new map does not use it.
                        this.scene.loadedSprites.addElement(spriteName);
                        GameDataStore.loadNodeSized("/sprite.bin", spriteName, Integer.parseInt(command[15]), Integer.parseInt(command[16]));
                        Actor sprite = new Actor(id, name, x, y, facing, limit, speedIndex, frameDuration, record, spriteName, rules, script, animIndex, links, Integer.parseInt(command[15]), Integer.parseInt(command[16]));
                        sprite.attachTo(this.scene.width, this.scene.height, this.scene.topLayer);
                        this.scene.addSprite(sprite);
                    }
                } else if (command[0].equals("dsprite")) {
                    TileMap tileMap = this.scene;
                    Actor sprite;
                    // An id with no sprite is ignored; a found sprite is disposed before it leaves
                    // the map's list.
                    if ((sprite = tileMap.findSprite(Integer.parseInt(command[1]))) != null) {
                        sprite.dispose();
                        tileMap.sprites.removeElementAt(tileMap.sprites.indexOf(sprite));
                    }
                } else if (command[0].equals("control")) {
                    this.scene.findSprite(Integer.parseInt(command[1])).setController(GameDataStore.getSequence(command[2]));
                    // The sprite gets a menu only when its controller is "manual".
                    this.scene.findSprite(Integer.parseInt(command[1])).hasMenu = command[2].equals("manual");
                } else if (command[0].equals("msprite")) {
                    int id = Integer.parseInt(command[1]);
                    int x = Integer.parseInt(command[2]);
                    int y = Integer.parseInt(command[3]);
                    byte facing = (byte) Integer.parseInt(command[4]);
                    this.scene.findSprite(id).moveTo(x, y, facing);
                } else if (command[0].equals("aplayer")) {
                    int fighterId = Integer.parseInt(command[1]);
                    // The fighter is created only when the id is in neither the party nor the
                    // bench, so repeating the command adds nothing.
                    if (indexOfPlayer(this.players, fighterId) < 0 && indexOfPlayer(this.benchedPlayers, fighterId) < 0) {
                        this.players.addElement(new Fighter(fighterId, false));
                    }
                } else if (command[0].equals("dplayer")) {
                    int fighterId = Integer.parseInt(command[1]);
                    int index;
                    // Removes from the active party only; a benched fighter with that id stays
                    // benched.
                    if ((index = indexOfPlayer(this.players, fighterId)) >= 0) {
                        this.players.removeElementAt(index);
                    }
                } else if (command[0].equals("fplayer")) {
                    int fighterId = Integer.parseInt(command[1]);
                    int index;
                    // Moves the fighter object itself to the bench, keeping its state for jplayer
                    // to bring back.
                    if ((index = indexOfPlayer(this.players, fighterId)) >= 0) {
                        this.benchedPlayers.addElement(this.players.elementAt(index));
                        this.players.removeElementAt(index);
                    }
                } else if (command[0].equals("jplayer")) {
                    int fighterId = Integer.parseInt(command[1]);
                    int index;
                    // A returning fighter is added at the end of the party.
                    if ((index = indexOfPlayer(this.benchedPlayers, fighterId)) >= 0) {
                        this.players.addElement(this.benchedPlayers.elementAt(index));
                        this.benchedPlayers.removeElementAt(index);
                    }
                } else if (command[0].equals("sanimation")) {
                    FrameTable frames;
                    // An unknown key leaves both the player's frames and animationName unchanged.
                    if ((frames = GameDataStore.getRecord(command[1])) != null) {
                        this.scene.findSprite(0).setFrames(frames);
                        this.animationName = command[1];
                    }
                } else if (command[0].equals("splayer")) {
                    this.spriteName = "sprite_" + command[1];
                    this.scene.setSpriteName(this.spriteName);
                } else if (command[0].equals("aspeed")) {
                    int spriteId = Integer.parseInt(command[1]);
                    byte durationIndex = (byte) Integer.parseInt(command[2]);
                    Actor sprite = this.scene.findSprite(spriteId);
                    // The argument is an index into Config.frameDurations, not a duration.
                    sprite.frameDuration = Config.frameDurations[durationIndex];
                } else if (command[0].equals("cspeed")) {
                    int spriteId = Integer.parseInt(command[1]);
                    byte speedIndex = (byte) Integer.parseInt(command[2]);
                    // For the player (id 0) the index is also kept in speed, which saves store and
                    // enterScene uses for the new player actor.
                    if (spriteId == 0) {
                        this.speed = speedIndex;
                    }
                    Actor sprite = this.scene.findSprite(spriteId);
                    sprite.speed = Config.speedSteps[speedIndex];
                } else if (command[0].equals("state")) {
                    // Arguments are hp then sp; see setPartyHpSp for the meaning of -1 and other
                    // negatives.
                    this.setPartyHpSp(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                } else if (command[0].equals("stage")) {
                    this.enterStage(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                } else if (command[0].equals("scene")) {
                    this.enterScene(Integer.parseInt(command[1]), Integer.parseInt(command[2]), Integer.parseInt(command[3]), Integer.parseInt(command[4]));
                } else if (command[0].equals("black")) {
                    // Stores the level and the row, raises the step and transition counters, and
                    // ends this call.
                    this.blackLevel = Integer.parseInt(command[1]);
                    this.blackArgs = command;
                    ++this.pendingSteps;
                    ++this.transitions;
                    return;
                } else if (command[0].equals("shop")) {
                    this.runShop(command);
                    return;
                } else if (command[0].equals("magic")) {
                    // command[1] is "1" to learn and anything else to forget, command[2] is the
                    // fighter id, and command[3] is the skill id.
                    this.setPlayerSkill(Integer.parseInt(command[2]), command[1].equals("1"), Integer.parseInt(command[3]));
                } else if (command[0].equals("equip")) {
                    int index;
                    // A fighter id not in the party skips the row. With no third argument, or "1",
                    // the item is equipped; otherwise it is removed only when it is the one held
                    // in its group's slot (group - 10).
                    if ((index = indexOfPlayer(this.players, Integer.parseInt(command[1]))) == -1) {
                        continue;
                    }
                    Fighter fighter = (Fighter) this.players.elementAt(index);
                    Item item = GameDataStore.getItem(Integer.parseInt(command[2]));
                    if (command.length < 4 || command[3].equals("1")) {
                        fighter.equip(item, true);
                    } else {
                        if (fighter.equippedIds[item.group - 10] == item.id) {
                            fighter.equip(item, false);
                        }
                    }
                } else if (command[0].equals("psound")) {
                    // Name and volume are kept in fields as well as passed to MusicPlayer.play.
                    this.soundName = command[1];
                    this.soundVolume = Integer.parseInt(command[2]);
                    MusicPlayer.play(this.soundName, this.soundVolume);
                } else if (command[0].equals("ssound")) {
                    MusicPlayer.stop();
                } else if (command[0].equals("csound")) {
                    MusicPlayer.setVolume(Integer.parseInt(command[1]));
                } else if (command[0].equals("fadeout")) {
                    // fadeout and fadein set opposite directions and end this call; 'in' below
                    // resets the direction without stopping.
                    ++this.pendingSteps;
                    ++this.transitions;
                    this.fadeDirection = 1;
                    return;
                } else if (command[0].equals("fadein")) {
                    ++this.pendingSteps;
                    ++this.transitions;
                    this.fadeDirection = -1;
                    return;
                } else if (command[0].equals("in")) {
                    this.fadeDirection = 0;
                } else if (command[0].equals("mark")) {
                    int id = Integer.parseInt(command[1]);
                    // Five entries add a group of four; any other length removes the first group
                    // whose id matches. Duplicate ids may be added, and only the first one is
                    // removed per command.
                    if (command.length == 5) {
                        int faceId = Integer.parseInt(command[2]);
                        int x = Integer.parseInt(command[3]);
                        int y = Integer.parseInt(command[4]);
                        this.marks.addElement(new Integer(id));
                        this.marks.addElement(new Integer(faceId));
                        this.marks.addElement(new Integer(x));
                        this.marks.addElement(new Integer(y));
                    } else {
                        for (int j = 0; j < this.marks.size(); j += 4) {
                            if (((Integer) this.marks.elementAt(j)).intValue() == id) {
                                for (int k = 0; k < 4; ++k) {
                                    this.marks.removeElementAt(j);
                                }
                                break;
                            }
                        }
                    }
                } else if (command[0].equals("delay")) {
                    // Sets the tick counter and ends this call.
                    this.delayTicks = Integer.parseInt(command[1]);
                    return;
                } else if (command[0].equals("show")) {
                    // The sprite is animated only when the argument is "1".
                    this.scene.findSprite(Integer.parseInt(command[1])).animated = command[2].equals("1");
                } else if (command[0].equals("flash")) {
                    this.flashTime = Integer.parseInt(command[1]);
                    this.flashR = Integer.parseInt(command[2]);
                    this.flashG = Integer.parseInt(command[3]);
                    this.flashB = Integer.parseInt(command[4]);
                } else if (command[0].equals("film")) {
                    this.filmMode = command[1].equals("1");
                } else if (command[0].equals("movie")) {
                    this.movieMode = command[1].equals("1");
                } else if (command[0].endsWith("levelup")) {
                    this.levelUp(Integer.parseInt(command[1]), Integer.parseInt(command[2]), Integer.parseInt(command[3]), command[4].equals("1"));
                    return;
                } else if (command[0].endsWith("paycall")) {
                    // The single argument is wrapped in a one-element array for startPayment,
                    // which then raises the step counters.
                    int payIndex = Integer.parseInt(command[1]);
                    int payArg = Integer.parseInt(command[2]);
                    this.startPayment(payIndex, new int[]{payArg});
                    return;
                } else if (command[0].endsWith("push")) {
                    // Pushes the target one tile away from the player, checking the x difference
                    // first. Player (2, 5) against target (3, 5) moves it to (4, 5). When the
                    // tiles are equal no coordinate changes, and the move happens only if the new
                    // tile is walkable.
                    Actor player = this.scene.findSprite(0);
                    Actor target = this.scene.findSprite(Integer.parseInt(command[1]));
                    int tileX = target.tileX;
                    int tileY = target.tileY;
                    if (player.tileX < tileX) {
                        ++tileX;
                    } else if (player.tileX > tileX) {
                        --tileX;
                    } else if (player.tileY < tileY) {
                        ++tileY;
                    } else if (player.tileY > tileY) {
                        --tileY;
                    }
                    if (GameUtils.isWalkable(target, tileX, tileY)) {
                        target.moveTo(tileX, tileY, target.facing);
                    }
                } else if (command[0].equals("mask")) {
                    // A level of 0 turns the mask off; any other value turns it on at that level.
                    this.maskLevel = Integer.parseInt(command[1]);
                    this.maskOn = (this.maskLevel != 0);
                } else if (command[0].equals("image")) {
                    // With no arguments the current image is unloaded. Otherwise the previous one
                    // is removed and the new path is loaded, with the position taken from
                    // arguments 2 and 3.
                    if (command.length == 1) {
                        if (this.imageName != null) {
                            GameDataStore.removeNode(this.imageName);
                            this.imageName = null;
                        }
                    } else {
                        if (this.imageName != null) {
                            GameDataStore.removeNode(this.imageName);
                        }
                        GameDataStore.loadNode(command[1], command[1]);
                        this.imageName = command[1];
                        this.imageX = Integer.parseInt(command[2]);
                        this.imageY = Integer.parseInt(command[3]);
                    }
                } else if (command[0].equals("imagemap")) {
                    // The back buffer is released before the full map picture is loaded. Clearing
                    // the picture recreates the buffer and forces a map redraw, and does nothing
                    // when no picture is loaded.
                    if (command.length > 1) {
                        GameUtils.releaseBackBuffer();
                        System.gc();
                        GameDataStore.loadNode("/mappic/" + command[1] + ".png", "imagemap");
                        this.imageMap = GameDataStore.getNode("imagemap");
                    } else {
                        if (this.imageMap != null) {
                            GameDataStore.removeNode("imagemap");
                            this.imageMap = null;
                            System.gc();
                            GameUtils.createBackBuffer();
                            this.scene.needsRedraw = true;
                        }
                    }
                } else if (command[0].equals("payment")) {
                    System.out.println(" length " + command.length);
                    // Argument "1" counts a finished payment toward verifyCount in updatePayment.
                    this.updatePayment(Integer.parseInt(command[1]) == 1);
                    return;
                } else if (command[0].equals("amission")) {
                    // Missions stay sorted by descending index. An equal index updates the
                    // existing mission's state and label; otherwise the new one goes before the
                    // first smaller index. For example, [9, 5, 2] plus 7 gives [9, 7, 5, 2]. Only
                    // when the loop reaches the end is it appended.
                    Mission mission = new Mission(Integer.parseInt(command[1]), command[2]);
                    int i;
                    for (i = 0; i < this.missions.size(); ++i) {
                        Mission existing = (Mission) this.missions.elementAt(i);
                        if (mission.index == existing.index) {
                            existing.state = mission.state;
                            existing.label = mission.label;
                            break;
                        }
                        if (mission.index > existing.index) {
                            this.missions.insertElementAt(mission, i);
                            break;
                        }
                    }
                    if (i == this.missions.size()) {
                        this.missions.addElement(mission);
                    }
                } else if (command[0].equals("smission")) {
                    // Updates every mission with that index, not just the first.
                    int index = Integer.parseInt(command[1]);
                    int state = Integer.parseInt(command[2]);
                    for (int i = 0; i < this.missions.size(); ++i) {
                        Mission mission = (Mission) this.missions.elementAt(i);
                        if (mission.index == index) {
                            mission.state = state;
                        }
                    }
                } else if (command[0].equals("text")) {
                    // Each line's width is the sum of GameUtils.charWidth over its characters;
                    // with no lines, the text and width are cleared.
                    if (command.length > 1) {
                        this.textLines = command;
                        for (int i = 1; i < this.textLines.length; ++i) {
                            String line = this.textLines[i];
                            int width = 0;
                            for (int j = 0; j < line.length(); ++j) {
                                width += GameUtils.charWidth(line.charAt(j));
                            }
                            if (width > this.textWidth) {
                                this.textWidth = width;
                            }
                        }
                    } else {
                        this.textLines = null;
                        this.textWidth = 0;
                    }
                } else if (command[0].equals("poem")) {
                    // Resets the printer's counters, records each line's character count in
                    // lineWidths and joins the lines into one buffer before starting it; the mode
                    // is the first argument.
                    int mode = Integer.parseInt(command[1]);
                    PoemPrinter printer = this.poemPrinter;
                    printer.lineCount = 0;
                    printer.lineWidths = new int[command.length - 2];
                    printer.mode = mode;
                    printer.text = new StringBuffer();
                    printer.shownChars = 0;
                    printer.charInLine = 0;
                    printer.counter = 0;
                    printer.finished = false;
                    for (int i = 2; i < command.length; ++i) {
                        String line = command[i];
                        printer.lineWidths[printer.lineCount] = line.length();
                        printer.lineCount++;
                        printer.text.append(line);
                    }
                    this.poemPrinter.start();
                    return;
                } else if (command[0].equals("cost")) {
                    // Without a second argument the feature is triggered at index 0.
                    int featureId = Integer.parseInt(command[1]);
                    if (command.length <= 2) {
                        FeatureTriggers.trigger((byte) featureId, 0);
                    } else {
                        int index = Integer.parseInt(command[2]);
                        FeatureTriggers.trigger((byte) featureId, index);
                    }
                } else if (command[0].equals("asave")) {
                    // Saves to the current saveSlot and shows either the error text or the success
                    // message.
                    String message;
                    if ((message = this.saveGame(this.saveSlot, null)) == null) {
                        message = "存档成功";
                    }
                    this.showMessage(-1, 0, message, null, true);
                    return;
                } else if (command[0].equals("nofight")) {
                    this.noFight = true;
                } else if (command[0].equals("reset")) {
                    this.game.release();
                    return;
                } else if (command[0].equals("init")) {
                    // Builds the shared frame tables and movement rules, then reads the event,
                    // fighter and item data and the interface images. Memory is reclaimed between
                    // the large loads.
                    this.setGameBusy(true, 0);
                    GameDataStore.putRecord("1*1*1", new FrameTable("1*1*1"));
                    GameDataStore.putRecord("1*1*2", new FrameTable("1*1*2"));
                    GameDataStore.putRecord("4*1*1", new FrameTable("4*1*1"));
                    GameDataStore.putRecord("4*2*2", new FrameTable("4*2*2"));
                    GameDataStore.putRecord("4*2*3", new FrameTable("4*2*3"));
                    GameDataStore.putSequence("still", new MoveRules(this));
                    GameDataStore.putSequence("manual", new PlayerControl(this));
                    GameDataStore.putSequence("auto", new WanderRules(this));
                    GameDataStore.putSequence("serial", new ScriptRunner(this));
                    GameUtils.openResource("/event.bin", -1);
                    GameDataStore.loadEvents(GameUtils.resourceStream);
                    GameUtils.closeResource();
                    System.gc();
                    GameUtils.openResource("/property.bin", -1);
                    GameDataStore.loadFighterData(GameUtils.resourceStream);
                    GameUtils.closeResource();
                    System.gc();
                    GameUtils.openResource("/item.bin", -1);
                    GameDataStore.loadItems(GameUtils.resourceStream);
                    GameUtils.closeResource();
                    System.gc();
                    GameDataStore.loadNodeSized("/other/20.png", "itemicon", 16, 16);
                    GameDataStore.loadNode("/other/19.png", "flag");
                    GameDataStore.loadNodeSized("/other/40.png", "ascii", 9, 18);
                    GameDataStore.loadNodeSized("/other/27.png", "border", 20, 14);
                    GameDataStore.loadNode("/other/25.png", "menub1");
                    GameDataStore.loadNodeWithFlag("/other/26.png", "menub2", 2);
                    GameDataStore.loadNodeWithFlag("/other/50.png", "textborder", 4);
                    GameDataStore.loadNodeSized("/other/60.png", "mask", 16, 16);
                    GameDataStore.loadNodeWithFlag("/other/61.png", "hookicon", 2);
                    // Feature 5 decides whether the menu icon is loaded with flag 2 or as a plain
                    // image.
                    if (FeatureTriggers.isEnabled((byte) 5)) {
                        GameDataStore.loadNodeWithFlag("/other/11.png", "menuicon", 2);
                    } else {
                        GameDataStore.loadNode("/other/11.png", "menuicon");
                    }
                    System.gc();
                    this.setGameBusy(false, 0);
                    // The first run opens stage 0 in mode 0 and sets fastMode; later runs open it
                    // in mode 1.
                    if (!GameCanvas.fastMode) {
                        this.enterStage(0, 0);
                        GameCanvas.fastMode = true;
                        return;
                    }
                    this.enterStage(0, 1);
                    return;
                } else if (command[0].equals("nfopen")) {
                    // "1" opens the switch. Any other value closes it, and if a change was
                    // pending, the player sprite name is reapplied to the map.
                    if (command[1].equals("1")) {
                        this.nfOpened = true;
                    } else {
                        this.nfOpened = false;
                        if (this.nfPending) {
                            this.nfPending = false;
                            this.scene.setSpriteName(this.spriteName);
                        }
                    }
                }
                // These two checks sit outside the else-if chain, so they run after any command
                // above that did not return or break.
                if (command[0].equals("ftrigger")) {
                    FeatureTriggers.setActive((byte) Integer.parseInt(command[1]), 0, command[2].equals("1"));
                }
                if (!command[0].equals("prepay")) {
                    continue;
                }
                PaymentState.setPrepay(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
            }
        }
    }

    public boolean payDone;
    
    public final void updatePayment(boolean endPay) {
        // Over the limit, a message is shown and the flag is set; otherwise the payment state is
        // cleared. The verify count grows only when a payment is still active and endPay is true.
        if (PaymentState.isOverLimit()) {
            this.showMessage(-1, 0, "已达缴费上限", null, false);
            PaymentState.setOverLimit(true);
        } else {
            PaymentState.clearPayment();
        }

        if (PaymentState.isPayActive() && endPay) {
            this.verifyCount += PaymentState.getPayAmount();
            GameUtils.saveInt("verify", this.verifyCount);
        }

    }

    /**
     * 为游戏角色赠送游戏币
     * @param gold 为负数则扣减
     * @param useTrigger 是否检查功能触发
     * @param charge 为true时触发后调用付费流程
     * @return 触发的功能索引，未触发为-1
     */
    public final int gainMoney(final int gold, final boolean useTrigger, final boolean charge) {
        // Without a trigger the new amount is simply money + gold; for example, 100 + 50 gives 150
        // and returns -1. With a trigger found, money becomes that feature's value and the payment
        // gets the index and the difference total - newMoney.
        int result = -1;
        final int total = this.money + gold;
        int newMoney = total;
        if (useTrigger && gold > 0 && FeatureTriggers.isEnabled((byte) 1) && (result = FeatureTriggers.findAvailable(1, -1, total, 2)) != -1) {
            newMoney = FeatureTriggers.getValue(1, result);
            if (charge) {
                this.startPayment(1, new int[]{result, total - newMoney});
            }
        }
        this.money = newMoney;
        return result;
    }

    /**
     * Marks a payment as requested but not done, and raises both step counters.
     */
    public final void startPayment(final int payIndex, final int[] payArgs) {
        this.payFlag = 1;
        this.payIndex = payIndex;
        this.payArgs = payArgs;
        this.payDone = false;
        ++this.pendingSteps;
        ++this.transitions;
    }
    
    /**
     * 为指定ID的游戏角色获取或遗忘指定技能
     * @param fighterId 目标角色ID
     * @param learn 是否为获取，false为遗忘，true为获取，当为遗忘时，如果没有找到指定的已学习的技能，则不会做任何处理
     * @param magicId 技能ID
     */
    public final void setPlayerSkill(int fighterId, boolean learn, int magicId) {
        // Only the active party is searched. skillIds uses 0 as an empty slot, so learning adds to
        // the first free slot, does nothing when all slots are full or the skill is known, and
        // forgetting zeroes the first match.
        int index;
        if ((index = indexOfPlayer(this.players, fighterId)) == -1) {
            return;
        }
        Fighter fighter = (Fighter) this.players.elementAt(index);
        if (learn) {
            if (indexOfShort(fighter.skillIds, magicId) >= 0) {
                return;
            }
            int slot;
            if ((slot = indexOfShort(fighter.skillIds, 0)) >= 0) {
                fighter.skillIds[slot] = (short) magicId;
            }
        } else {
            int slot;
            if ((slot = indexOfShort(fighter.skillIds, magicId)) >=
                0) {
                fighter.skillIds[slot] = 0;
            }
        }
    }
    
    /**
     * Linear search returning the first index holding value, or -1.
     */
    private static int indexOfShort(final short[] values, final int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 执行战斗
     */
    private void runFight(String[] command) {
    	// Row layout: fight id, fight mode, map index, enemy count, that many enemy ids, then an
    	// optional message table. With 2 enemies the ids are at 5 and 6 and the table at 7. Party
    	// members are added before the enemies.
    	this.fightId = Integer.parseInt(command[1]);
        this.fightMode = Integer.parseInt(command[2]);
        this.battleScene.mapIndex = command[3];
        for (int i = 0; i < this.players.size(); ++i) {
            this.battleScene.addFighter((Fighter) this.players.elementAt(i));
        }
        int enemyCount = Integer.parseInt(command[4]);

        //当前目标敌人数量
        for (int i = 0; i < enemyCount; ++i) {
            int enemyId = Integer.parseInt(command[i + 5]);

            this.battleScene.addFighter(new Fighter(enemyId, true));
        }
        if (command.length > enemyCount + 5) {
            // Group 0 of the table is shown before the battle and group 1, if present, after it.
            Object[] messages = GameUtils.splitTable(command[enemyCount + 5], '&', '@');
            String[] introLines = (String[]) messages[0];
            for (int i = 0; i < introLines.length; ++i) {
                this.battleScene.preBattleMessages.add(introLines[i]);
            }
            if (messages.length > 1) {
                String[] outroLines = (String[]) messages[1];
                for (int j = 0; j < outroLines.length; ++j) {
                    this.battleScene.postBattleMessages.add(outroLines[j]);
                }
            }
        }
        // Sets the delay to one second's worth of frames by Screen.frameRate, then opens the
        // battle stage.
        this.delayTicks = Screen.frameRate;
        this.enterStage(3, 0);
    }
    
    private void runShop(final String[] command) {
        // Mode 0 sells to the player: the second argument is the quantity and the rest are item
        // ids. Any other mode sets quantity 1 and keeps the previous item list.
        if (Integer.parseInt(command[1]) == 0) {
            this.shopPanel.buying = true;
            this.shopPanel.quantity = Integer.parseInt(command[2]);
            final int[] itemIds = new int[command.length - 3];
            for (int i = 3; i < command.length; ++i) {
                itemIds[i - 3] = Integer.parseInt(command[i]);
            }
            this.shopPanel.itemIds = itemIds;
        } else {
            this.shopPanel.buying = false;
            this.shopPanel.quantity = 1;
        }
        this.enterStage(2, 0);
    }

    /**
     * Reads the four longs of the 'time' record into times; a parse failure resets the elapsed
     * base to 0, and a slot above 0 sets the base to that slot's stored time.
     */
    private void loadTimes(int slot) {
        byte[] record;
        if ((record = GameUtils.loadRecord("time")) != null) {
            final DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            try {
                for (int j = 0; j < this.times.length; ++j) {
                    this.times[j] = input.readLong();
                }
            } catch (Exception ex) {
                GameUtils.setElapsedBase(0L);
            }
            if (slot > 0) {
                GameUtils.setElapsedBase(this.times[slot]);
            }
        }
    }
    
    /**
     * A value of 0 or more sets the stat directly; hp 0 or less marks a fighter knocked out. -1
     * restores from the stat read by getStat(2, 3) or getStat(4, 3) and, for hp, clears
     * knockedOut. Values below -1 leave the stat unchanged.
     */
    private void setPartyHpSp(int hp, int sp) {
        for (int j = 0; j < this.players.size(); ++j) {
            Fighter player = (Fighter) this.players.elementAt(j);
            if (hp >= 0) {
                player.setStat(3, 0, hp, true);
                player.knockedOut = hp <= 0;
            }
            if (hp == -1) {
                player.setStat(3, 0, player.getStat(2, 3), true);
                player.knockedOut = false;
            }
            if (sp >= 0) {
                player.setStat(5, 0, sp, true);
            }
            if (sp == -1) {
                player.setStat(5, 0, player.getStat(4, 3), true);
            }
        }
    }
    
    /**
     * 载入场景，并设置主角的坐标和方向
     * @param sceneId 场景序号
     * @param x 主角的横坐标
     * @param y 主角的纵坐标
     * @param direction 主角的方向
     */
    private void enterScene(int sceneId, int x, int y, int direction) {
        // The canvas is hidden while the old map data is dropped and the scene record is read.
        this.setGameBusy(true, 0);
        this.registers[0] = null;

        // 从指定的资源中读取数据
        GameUtils.openResource("/scene.bin", sceneId);
        TileMap tileMap = this.scene;
        DataInputStream stream = GameUtils.resourceStream;

        // Clearing the layers and lists before reading frees memory for the new map.
        tileMap.sprites.removeAllElements();
        tileMap.animFrames.removeAllElements();
        tileMap.entryScript = null;
        tileMap.stepTriggers = null;
        tileMap.topLayer = null;
        tileMap.overlayLayer = null;
        tileMap.baseLayer = null;
        System.gc();
        tileMap.sceneId = sceneId;

        Vector neededNodes = new Vector();
        try {
            int mapPic;
            // A nonzero picture number names both the map image and a battle image 20 numbers
            // higher; for example, 3 gives mappic_3 and mappic_23.
            if ((mapPic = stream.readUnsignedByte()) > 0) {
                tileMap.imageName = "mappic_" + mapPic;
                neededNodes.addElement(tileMap.imageName);

                tileMap.battleImageName = "mappic_" + (mapPic + 20);
                neededNodes.addElement(tileMap.battleImageName);
            }
            // The next byte selects the mapdata record that holds the layer data.
            GameUtils.openResource("/mapdata.bin", stream.readUnsignedByte());
            tileMap.load(GameUtils.resourceStream);
            GameUtils.closeResource();
            System.gc();
            tileMap.encounterTable = GameUtils.readShortArray(stream);
            // An absent encounter table leaves enemyWeights as it was.
            if (tileMap.encounterTable != null) {
                // encounterTable is read as a header entry followed by groups of four; entries 2 to 4
                // of each group fill three weight tables. E.g. length 9 gives 2 groups.
                tileMap.enemyWeights = new byte[3][(tileMap.encounterTable.length - 1) / 4];
                for (int j = 0; j < tileMap.enemyWeights[0].length; ++j) {
                    tileMap.enemyWeights[0][j] = (byte) tileMap.encounterTable[(j << 2) + 2];
                    tileMap.enemyWeights[1][j] = (byte) tileMap.encounterTable[(j << 2) + 3];
                    tileMap.enemyWeights[2][j] = (byte) tileMap.encounterTable[(j << 2) + 4];
                }
            }
            tileMap.saveAllowed = stream.readBoolean();
            tileMap.stepTriggers = TileMap.readStepTriggers(stream);
            tileMap.entryScript = GameUtils.readStringArray(stream);
            int actorCount = stream.readInt();
            // spriteTiles holds x,y pairs of sprite start tiles; saveGame refuses to save while the
            // player is standing on one of them.
            tileMap.spriteTiles = new short[actorCount << 1];
            for (int i = 0; i < actorCount; ++i) {
                byte id = stream.readByte();
                String name = GameUtils.readString(stream);
                short tileX = stream.readShort();
                tileMap.spriteTiles[i << 1] = tileX;
                short tileY = stream.readShort();
                tileMap.spriteTiles[(i << 1) + 1] = tileY;
                byte facing = stream.readByte();
                byte limit = stream.readByte();
                byte speedIndex = stream.readByte();
                byte frameDuration = stream.readByte();
                FrameTable record = GameDataStore.getRecord(GameUtils.readString(stream));
                String spriteName = "sprite_" + GameUtils.readString(stream);
                neededNodes.addElement(spriteName);
                MoveRules rules = GameDataStore.getSequence(GameUtils.readString(stream));
                RingBuffer script = GameUtils.readAttributes(stream);
                byte animIndex = stream.readByte();
                Object[] links = GameUtils.readStringArray(stream);
                // Map actors use 18 by 32 frames, the same size used when their images are loaded
                // below.
                Actor sprite = new Actor(id, name, tileX, tileY, facing, limit, speedIndex, frameDuration, record, spriteName, rules, script, animIndex, links, 18, 32);
                sprite.attachTo(tileMap.width, tileMap.height, tileMap.topLayer);
                tileMap.sprites.addElement(sprite);
            }
            // The player actor is built last from the saved speed and animation key with the
            // "manual" rules, and becomes the focus so the view centres on it.
            neededNodes.addElement(tileMap.game.spriteName);
            String playerSprite = tileMap.game.spriteName;
            Actor actor = new Actor(0, ((Fighter) tileMap.game.players.elementAt(0)).name, x, y, (byte) direction, (byte) 0, tileMap.game.speed, (byte) 2, GameDataStore.getRecord(tileMap.game.animationName), playerSprite, GameDataStore.getSequence("manual"), null, (byte) 0, null, 18, 32);
            actor.attachTo(tileMap.width, tileMap.height, tileMap.topLayer);
            actor.hasMenu = true;
            tileMap.sprites.addElement(actor);
            tileMap.focus = actor;
            tileMap.centerOnFocus();
            stream.close();
        } catch (Exception ex) {}
        System.gc();
        // Images loaded for an earlier map but absent from neededNodes are removed; i is stepped
        // back after each removal so the next element is not skipped.
        for (int i = 0; i < tileMap.loadedSprites.size(); ++i) {
            if (neededNodes.indexOf(tileMap.loadedSprites.elementAt(i)) == -1) {
                GameDataStore.removeNode((String) tileMap.loadedSprites.elementAt(i));
                tileMap.loadedSprites.removeElementAt(i--);
            }
        }
        System.gc();
        // Map pictures come from mappic.bin in 16 by 16 cells and everything else from sprite.bin
        // in 18 by 32 frames; each name is recorded once in loadedSprites.
        for (int j = 0; j < neededNodes.size(); ++j) {
            String key;
            if ((key = (String) neededNodes.elementAt(j)).indexOf("mappic") > -1) {
                GameDataStore.loadNodeSized("/mappic.bin", key, 16, 16);
            } else {
                GameDataStore.loadNodeSized("/sprite.bin", key, 18, 32);
            }
            if (tileMap.loadedSprites.indexOf(key) == -1) {
                tileMap.loadedSprites.addElement(key);
            }
        }
        System.gc();
        tileMap.resetIdleDelay();
        tileMap.bufferIndex = 0;
        tileMap.frameCounter = 0;
        tileMap.needsRedraw = true;
        tileMap.game.maskOn = false;
        this.spritesDisabled = false;
        // The entry script goes ahead of the queued rows, so it runs before whatever was waiting.
        if (this.scene.entryScript != null) {
            this.queueCommands(this.scene.entryScript, true);
        }
        GameUtils.closeResource();
        System.gc();
        KeyState.clearKeys();
        this.setGameBusy(false, 0);
        // The fade direction is left at 64, and the no-fight switches and marks are reset for the
        // new map.
        this.fadeDirection = 64;
        this.noFight = false;
        this.nfOpened = true;
        this.marks.removeAllElements();
    }
    
    /**
     * Uses the target handler's showsLoading as the busy state. The current handler is deactivated
     * with the same mode before the new one gets the mode and is activated, and then keys are
     * cleared.
     */
    public final void enterStage(final int index, final int mode) {
        this.setGameBusy(this.handlers[index].showsLoading, 0);
        this.registers[0] = null;
        if (this.activeHandler != -1) {
            this.handlers[this.activeHandler].setState(false, mode);
        }
        this.handlers[index].mode = mode;
        this.handlers[index].setState(true, mode);
        this.activeHandler = index;
        KeyState.clearKeys();
        this.setGameBusy(false, 0);
    }

    /**
     * An index of 0 or more names a speaker from that sprite, and -2 treats msg as an index into
     * GameConfig.hints. Only the first "[$]" is replaced by the pay amount; for example, "cost
     * [$]" with an amount of 5 becomes "cost 5".
     */
    public final void showMessage(int idx, int align, String msg, String tip, boolean isHint) {
        String speaker = null;
        if (idx >= 0) {
            speaker = this.scene.findSprite(idx).spriteName;
        }
        if (idx == -2) {
            msg = GameConfig.hints[Integer.parseInt(msg)];
        }

        int at;
        if ((at = msg.indexOf("[$]")) != -1) {
            final String before = msg.substring(0, at);
            final String after = msg.substring(at + 3);
            msg = new StringBuffer().append(before).append(PaymentState.getPayAmount()).append(after).toString();
        }
        this.messageBox.show(speaker, align, msg, tip, isHint);
        this.stepPending = true;
    }
    
    /**
     * Returns null on success or a short message. The checks run before anything is written; the
     * main record goes to "record" + slot and the feature state to "funcr" + slot.
     */
    public final String saveGame(int slot, DataOutputStream stream) {
        final Actor player = this.scene.findSprite(0);
        // Saving is refused on scenes whose flag is false and on start tiles, before anything is
        // written.
        if (!this.scene.saveAllowed) {
            return "此场景不能";
        }
        for (int i = 0; i < this.scene.spriteTiles.length / 2; ++i) {
            if (player.tileX == this.scene.spriteTiles[i << 1] && player.tileY == this.scene.spriteTiles[(i << 1) + 1]) {
                return "此位置不能";
            }
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(10240);
        final DataOutputStream output = new DataOutputStream(bytes);
        try {
            // Save layout: active party, then bench, each as a count followed by (fighterId, data)
            // records. Slot -1 then stores only items and money. loadGame must read the fields in
            // this same order.
            final Vector[] lists = {this.players, this.benchedPlayers};
            for (int j = 0; j < lists.length; ++j) {
                output.writeInt(lists[j].size());
                for (int k = 0; k < lists[j].size(); ++k) {
                    final Fighter fighter = (Fighter) lists[j].elementAt(k);
                    output.writeInt(fighter.fighterId);
                    fighter.save(output);
                }
            }
            // Only a full save stores events, the player settings, missions, the current scene,
            // the player's tile and facing and the idle delay, in the order loadGame reads them,
            // and only it updates the time table.
            if (slot != -1) {
                GameDataStore.saveEvents(output, false);
                GameDataStore.saveItemCounts(output);
                output.writeInt(this.money);
                output.writeUTF(this.animationName);
                output.writeUTF(this.spriteName);
                output.writeByte(this.speed);
                output.writeInt(this.missions.size());
                for (int i = 0; i < this.missions.size(); ++i) {
                    Mission mission = (Mission) this.missions.elementAt(i);
                    output.writeInt(mission.index);
                    output.writeInt(mission.state);
                    output.writeUTF(mission.label);
                }
                output.writeInt(this.scene.sceneId);
                output.writeInt(player.tileX);
                output.writeInt(player.tileY);
                output.writeInt(player.facing);
                output.writeInt(this.scene.idleDelay);
                final byte[] record = bytes.toByteArray();
                // saveTimes runs before the result is checked, so the time table is rewritten even
                // when this record fails.
                boolean saved = GameUtils.saveRecord("record" + slot, record, record.length);
                this.saveTimes(slot);
                if (!saved) {
                    return "文件错误";
                }
                final Actor actor;
                if ((actor = this.scene.findSprite(0)) != null) {
                    actor.hasMenu = true;
                }
            } else {
                GameDataStore.saveItemCounts(output);
                output.writeInt(this.money);
                final byte[] record = bytes.toByteArray();
                if (!GameUtils.saveRecord("record" + slot, record, record.length)) {
                    return "文件错误";
                }
            }
            output.close();
            // The feature state is saved separately for every slot, including -1.
            final ByteArrayOutputStream funcBytes = new ByteArrayOutputStream(400);
            final DataOutputStream funcOut = new DataOutputStream(funcBytes);
            FeatureTriggers.write(funcOut);
            final byte[] funcRecord = funcBytes.toByteArray();
            if (!GameUtils.saveRecord("funcr" + slot, funcRecord, funcRecord.length)) {
                return "文件错误";
            }
            funcOut.close();
        } catch (Exception ex) {
            return "存档失败";
        }
        // The slot becomes the target of later asave commands only after every record was written.
        this.saveSlot = slot;
        return null;
    }
    
    /**
     * Reads the layout saveGame writes and returns null on success or a short message. Any
     * exception, including a missing feature record, gives the failure message after the earlier
     * fields have been applied.
     */
    public final String loadGame(final int slot, final DataInputStream stream) {
        try {
            final byte[] record;
            if ((record = GameUtils.loadRecord("record" + slot)) == null || record.length < 1) {
                return "无效存档";
            }
            final DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            final Vector[] lists = {this.players, this.benchedPlayers};
            for (int i = 0; i < lists.length; ++i) {
                final int count = input.readInt();
                // Each list is emptied and rebuilt with new Fighter objects read from the record.
                lists[i].removeAllElements();
                for (int j = 0; j < count; ++j) {
                    final Fighter fighter = new Fighter(input.readInt(), false);
                    fighter.load(input);
                    lists[i].addElement(fighter);
                }
            }
            if (slot != -1) {
                this.nfPending = false;
                GameDataStore.restoreEvents(input, false);
                GameDataStore.loadItemCounts(input, false);
                this.money = input.readInt();
                this.animationName = input.readUTF();
                this.spriteName = input.readUTF();
                this.speed = input.readByte();
                this.missions = new Vector();
                for (int missionCount = input.readInt(), k = 0; k < missionCount; ++k) {
                    final Mission mission = new Mission(0, null);
                    mission.index = input.readInt();
                    mission.state = input.readInt();
                    mission.label = input.readUTF();
                    this.missions.addElement(mission);
                }
                this.savedSceneId = input.readInt();
                this.savedSceneX = input.readInt();
                this.savedSceneY = input.readInt();
                this.savedDirection = input.readInt();
                this.savedIdleDelay = input.readInt();
                // The map handler is made active before enterScene rebuilds the saved scene at the
                // saved tile and facing.
                this.enterStage(4, 0);
                this.enterScene(this.savedSceneId, this.savedSceneX, this.savedSceneY, this.savedDirection);
                this.scene.idleDelay = this.savedIdleDelay;
                this.fadeDirection = 0; // enterScene leaves the screen black for a script's fadein, and none follows a load
                // Moves the elapsed-time base to the time stored for this slot.
                this.loadTimes(slot);
            } else {
                GameDataStore.loadItemCounts(input, false);
                this.money = input.readInt();
            }
            input.close();
            final byte[] funcRecord = GameUtils.loadRecord("funcr" + slot);
            final DataInputStream funcIn = new DataInputStream(new ByteArrayInputStream(funcRecord));
            FeatureTriggers.readActive(funcIn);
            funcIn.close();
        } catch (Exception ex) {
            return "读档失败";
        }
        this.saveSlot = slot;
        return null;
    }
    
    /**
     * Stores this slot's elapsed time and records the slot in entry 0. Every entry is made
     * non-negative, and all four are written to the 'time' record.
     */
    private void saveTimes(int slot) {
        this.times[slot] = GameUtils.getElapsedTime();
        this.times[0] = slot;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(bytes);
        try {
            for (int j = 0; j < this.times.length; ++j) {
                this.times[j] = Math.abs(this.times[j]);
                output.writeLong(this.times[j]);
            }
        } catch (Exception ex) {}
        final byte[] record = bytes.toByteArray();
        GameUtils.saveRecord("time", record, record.length);
    }

    /**
     * Does nothing when the fighter is not in the active party; mode and cap follow the comments
     * below.
     */
    public final void levelUp(int mode, final int amount, final int fighterId, final boolean announce) {
        Fighter fighter = null;
        for (int i = 0; i < this.players.size(); ++i) {
            final Fighter candidate;
            if ((candidate = (Fighter) this.players.elementAt(i)).fighterId == fighterId) {
                fighter = candidate;
                break;
            }
        }
        if (fighter == null) {
            return;
        }
        final int oldLevel = fighter.getStat(0, 0);
        int newLevel = 0;
        int gain = 0;
        // The level cap comes from this fighter's levelStats row (fighterId - 1): its first entry plus
        // (row length - 1) / 8, minus 1.
        final int maxLevel = (GameConfig.levelStats[fighter.fighterId - 1][0] + (GameConfig.levelStats[fighter.fighterId - 1].length - 1) / 8) - 1;
        // Mode 0 raises the level by amount and mode 1 sets it to amount; both stop at the cap. E.g. level
        // 5, cap 10, mode 0 with 8 gives new level 10 and a gain of 5. Mode 1 returns when there
        // is no gain.
        switch (mode) {
            case 0: {
                if ((newLevel = oldLevel + amount) >= maxLevel) {
                    newLevel = maxLevel;
                }
                gain = newLevel - oldLevel;
                break;
            }
            case 1: {
                if ((newLevel = amount) >= maxLevel) {
                    newLevel = maxLevel;
                }
                gain = newLevel - oldLevel;
                if (gain <= 0) {
                    return;
                }
                break;
            }
        }
        // Skills gained by levelUpTo are learned through setPlayerSkill, so each needs a free
        // slot; their names are looked up with GameDataStore.getItem.
        if (newLevel <= maxLevel) {
            final Vector skills = new Vector();
            fighter.levelUpTo(newLevel, skills);
            for (int j = 0; j < skills.size(); ++j) {
                this.setPlayerSkill(fighter.fighterId, true, ((Integer) skills.elementAt(j)).intValue());
            }
            if (announce && gain > 0) {
                final StringBuffer sb = new StringBuffer();
                sb.append(fighter.name).append("(等级提升").append(gain).append("级)|");
                for (int k = 0; k < skills.size(); ++k) {
                    final Item item = GameDataStore.getItem(((Integer) skills.elementAt(k)).intValue());
                    sb.append("领悟(").append(item.name).append(")|");
                }
                this.queueCommands(new String[]{"say", "-1", "0", sb.toString()}, true);
            }
        }
        // Both messages are queued ahead, and the later call moves to the front: at the cap the
        // max-level line shows before the level-gain line.
        if (newLevel >= maxLevel && announce) {
            this.queueCommands(new String[]{"say", "-1", "0", "已经升级到满级"}, true);
        }
    }
}
