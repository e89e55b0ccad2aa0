package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class ScriptGame {
	public GameCanvas game;

	public int verifyCount; // 已验证次数

	public int lastCount;

	public Vector players; // 队伍成员，类型为Fighter

	private Vector benchedPlayers; // 暂时离队的成员

	public int money; // 队伍携带金钱

	public Vector missions; // 任务列表，成员为Mission

	private MainMenuScreen pageHandler;

	private InventoryScreen statusHandler;

	private ShopPanel choiceHandler; // 商店

	private BattleScene dialogHandler; // 战斗

	public TileMap scene; // 地点/地图

	Scene[] handlers;

	public int activeHandler; // 当前正在使用的显示类

	public MessageBox messageBox; // 显示收发对话

	public PoemPrinter poemPrinter; // 诗词显示

	private ConditionParser conditionParser; // 计算表达式值的类

	public Vector marks; // 标记点

    public int randomValue; // random命令生成的随机数
    
    public boolean noFight, nfOpened, nfPending; // 脚本中可能会用到的无战开关
    
    private int savedSceneId, savedSceneX, savedSceneY, savedSceneW, savedSceneH; // 存档时的地图等序号，用于读档

    public int choiceIndex, fightId, resultCode, fightMode; // 返回标记

    public long[] times; // 存档时间记录

    private int saveSlot; //存档槽

    boolean busy;

    public int delayTicks; // 游戏轮询次数的计数器，用于实现delay参数

    public int pendingSteps;

    public int transitions;

    public String spriteName;

    public String animationName;

    public byte speed;

    private Object[] registers; // 临时存储，供caction/cserial等命令使用

    RingBuffer commandQueue; // 命令队列

    boolean running; // 设置循环运行标记

    private Object[] singleArgs; // 中间变量

    boolean sceneReady, dirty; //设置地图准备完成开关

    public boolean pendingExit;

    public boolean maskOn;

    public int maskLevel;      //设置地图遮罩开关

    public Sprite imageMap;   //imagemap命令加载的图片

    public String soundName;  //psound 音乐名称

    public int soundVolume;   //psound 声音大小

    int blackLevel;

    String[] blackArgs;

    boolean filmMode;

    int pendingCount;

    boolean movieMode;

    int flashR;

    int flashG;

    int flashB;

    int flashTime;

    String imageName;

    int imageX;

    int imageY;

    int fadeDirection;

    String[] textLines;

    int textWidth;
    
    int payFlag;
    
    int payIndex;
    
    int[] payArgs;
    
    /**
     * 搜索指定的玩家id的在集合中的索引
     */
    private static int indexOfPlayer(Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (((Fighter) list.elementAt(i)).stageId == id) {
                return i;
            }
        }
        return -1;
    }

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
        this.singleArgs = new Object[1];
        this.activeHandler = -1;
        this.messageBox = new MessageBox(this);
        this.poemPrinter = new PoemPrinter(this);
        this.conditionParser = new ConditionParser(this);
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
        this.pageHandler = new MainMenuScreen(this);
        this.statusHandler = new InventoryScreen(this);
        this.choiceHandler = new ShopPanel(this);
        this.dialogHandler = new BattleScene(this);
        this.scene = new TileMap(this);
        (this.handlers = new Scene[5])[0] = this.pageHandler;
        this.handlers[1] = this.statusHandler;
        this.handlers[2] = this.choiceHandler;
        this.handlers[3] = this.dialogHandler;
        this.handlers[4] = this.scene;
        this.commandQueue.clear();
        this.commandQueue.add(new String[] { "init" });
        this.loadTimes(0);
        this.setGameBusy(false, 0);
    }

    private void setGameBusy(boolean busyState, int index) {
        game.setHidden(busyState);
    }
    
    /**
     * 添加命令行
     * @param paramObjects 命令对象
     * @param paramBoolean true则排在现有命令前面
     * @return 是否有命令添加
     */
    public final boolean queueCommands(final Object[] paramObjects, final boolean paramBoolean) {
        if (paramObjects == null || paramObjects.length < 1) {
            return false;
        }
        Object[] array = paramObjects;
        // A single String[] command is wrapped as a one-element list, so callers can pass either
        // one command or an array of commands.
        if (paramObjects instanceof String[]) {
            this.singleArgs[0] = paramObjects;
            array = this.singleArgs;
        }
        Object[] array2 = null;
        // With the flag set, the current queue is drained and appended again after the new
        // commands, so the new commands run first while the old order is kept.
        if (paramBoolean && this.commandQueue.size > 0) {
            array2 = new Object[this.commandQueue.size];
            for (int i = 0; i < array2.length; ++i) {
                array2[i] = this.commandQueue.remove();
            }
        }
        for (int j = 0; j < array.length; ++j) {
            this.commandQueue.add(array[j]);
        }
        if (array2 != null) {
            for (int k = 0; k < array2.length; ++k) {
                // Re-queued entries are cast to String[]; runScript also casts every entry that
                // way.
                this.commandQueue.add((String[]) array2[k]);
            }
        }
        return true;
    }
    
    /**
     * 运行脚本序列
     */
    public final void runScript() {
        while (this.commandQueue.size >= 1) {
            String[] array;
            if ((array = (String[]) this.commandQueue.remove())[0].equals("if")) {
                int n = 1;
                ConditionParser g;
                (g = this.conditionParser).text = array[1];
                g.pos = 0;
                g.end = g.text.length() - 1;
                g.values.size = 0;
                g.ops.size = 0;
                // '#' marks the bottom of the operator stack; the end of the text is also read as
                // '#', so evaluation stops once the two sentinels meet.
                g.ops.push('#');
                boolean b;
                evaluate:
                while (true) {
                    // The loop keeps going after the text is used up until every pending operator
                    // has been reduced back to the sentinel.
                    if (g.pos <= g.end || g.ops.peek() != '#') {
                        char a;
                        if (g.pos <= g.end) {
                            a = g.text.charAt(g.pos);
                        } else {
                            a = '#';
                        }
                        int n2;
                        if ((n2 = g.opChars.indexOf(a)) < 0) {
                            // 读取一个数值或变量
                            int start = g.pos;
                            // Scans one operand token made of letters, digits, brackets and
                            // commas; g.pos ends one past the token, or on the last character if
                            // the text ends inside the token.
                            for (char ch = g.text.charAt(g.pos); g.pos <= g.end && (ch >= 'a' && ch <= 'z'
                                    || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
                                    || ch == '[' || ch == ']' || ch == ',') && ++g.pos <= g.end; ch = g.text.charAt(g.pos)) {
                            }
                            String text = g.text;
                            int tokenEnd = g.pos;
                            int p = start;
                            int value;
                            // Keyword prefixes are tested in order, so a longer name must come
                            // before any shorter one it starts with; an unknown name throws a
                            // RuntimeException out of runScript.
                            token: {
                                if (text.charAt(p) <= '9' && text.charAt(p) >= '0') {
                                    value = GameUtils.parseIntRange(text, p, tokenEnd);
                                } else if (text.indexOf("event[", p) == p) {
                                    p += 6;
                                    value = GameDataStore.isKeyActive(GameUtils.parseIntRange(text, p, text.indexOf(']', p))) ? 1 : 0;
                                } else if (text.indexOf("item[", p) == p) {
                                    p += 5;
                                    int close = text.indexOf(']', p);
                                    int comma = text.indexOf(",", p);
                                    value = GameDataStore.hasItemCount(GameUtils.parseIntRange(text, p, comma), GameUtils.parseIntRange(text, comma + 1, close)) ? 1 : 0;
                                } else if (text.indexOf("choice", p) == p) {
                                    value = g.owner.choiceIndex;
                                } else if (text.indexOf("result", p) == p) {
                                    value = g.owner.resultCode;
                                } else if (text.indexOf("money", p) == p) {
                                    value = g.owner.money;
                                } else if (text.indexOf("random", p) == p) {
                                    value = g.owner.randomValue;
                                } else if (text.indexOf("x[", p) == p) {
                                    p += 2;
                                    int id = GameUtils.parseIntRange(text, p, text.indexOf(']', p));
                                    value = g.owner.scene.findSprite(id).tileX;
                                } else if (text.indexOf("y[", p) == p) {
                                    p += 2;
                                    int id = GameUtils.parseIntRange(text, p, text.indexOf(']', p));
                                    value = g.owner.scene.findSprite(id).tileY;
                                } else if (text.indexOf("verify", p) == p) {
                                    value = g.owner.verifyCount;
                                } else if (text.indexOf("last", p) == p) {
                                    value = g.owner.lastCount;
                                } else if (text.indexOf("part", p) == p) {
                                    value = Integer.parseInt(GameConfig.part);
                                } else if (text.indexOf("ml", p) == p) {
                                    // 队伍中的最高等级
                                    int maxLevel = 0;
                                    for (int i = 0; i < g.owner.players.size(); i++) {
                                        Fighter fighter;
                                        if ((fighter = (Fighter) g.owner.players.elementAt(i)).getStat(0, 0) > maxLevel) {
                                            maxLevel = fighter.getStat(0, 0);
                                        }
                                    }
                                    value = maxLevel;
                                } else if (text.indexOf("pay", p) == p) {
                                    value = PaymentState.isPayActive() ? 1 : 0;
                                } else if (text.indexOf("al", p) == p) {
                                    // 是否有成员达到指定等级
                                    int level = GameConfig.grid[0][0] + GameConfig.grid[0].length / 8 - 2;
                                    for (int i = 0; i < g.owner.players.size(); i++) {
                                        Fighter fighter;
                                        if ((fighter = (Fighter) g.owner.players.elementAt(i)).getStat(0, 0) >= level) {
                                            value = 1;
                                            break token;
                                        }
                                    }
                                    value = 0;
                                } else if (text.indexOf("cost[", p) == p) {
                                    p += 5;
                                    int id = GameUtils.parseIntRange(text, p, text.indexOf(']', p));
                                    value = FeatureTriggers.isTriggered((byte) id, 0) ? 1 : 0;
                                } else {
                                    if (text.indexOf("ftrigger[", p) != p) {
                                        throw new RuntimeException();
                                    }
                                    p += 9;
                                    int id = GameUtils.parseIntRange(text, p, text.indexOf(']', p));
                                    value = FeatureTriggers.isActive((byte) id, 0) ? 1 : 0;
                                }
                            }
                            g.values.push(value);
                        } else {
                            // Operator-precedence parse: the table entry for (top of operator
                            // stack, incoming char) says '<' shift, '=' pop a matching pair such
                            // as a bracket or the '#' sentinels, '>' reduce, 'E' syntax error.
                            int precedence = g.precedence[g.opChars.indexOf(g.ops.peek())][n2];
                            switch (precedence) {
                                case '<':
                                    g.ops.push(a);
                                    ++g.pos;
                                    break;

                                case '=':
                                    g.ops.pop();
                                    ++g.pos;
                                    break;

                                case '>':
                                    int op = g.ops.pop();
                                    int pop = 0;
                                    // '!' is unary and pops only one operand; every other operator
                                    // pops the right operand first, then the left.
                                    if (op != '!') {
                                        pop = g.values.pop();
                                    }
                                    int n3 = g.values.pop();
                                    int result = n3;
                                    switch (op) {
                                        case '!':
                                            // Truth is value > 0, so zero and negatives both count
                                            // as false.
                                            if (n3 > 0) {
                                                result = 0;
                                            } else {
                                                result = 1;
                                            }
                                            break;

                                        case '&':
                                            if (n3 > 0 && pop > 0) {
                                                result = 1;
                                            } else {
                                                result = 0;
                                            }
                                            break;

                                        case '<':
                                            if (n3 < pop) {
                                                result = 1;
                                            } else {
                                                result = 0;
                                            }
                                            break;

                                        case '=':
                                            if (n3 == pop) {
                                                result = 1;
                                            } else {
                                                result = 0;
                                            }
                                            break;

                                        case '>':
                                            if (n3 > pop) {
                                                result = 1;
                                            } else {
                                                result = 0;
                                            }
                                            break;

                                        case '|':
                                            if (n3 <= 0 && pop <= 0) {
                                                result = 0;
                                            } else {
                                                result = 1;
                                            }
                                            break;

                                        default:
                                            // Operators not listed in the inner switch leave the
                                            // left operand on the value stack as the result.
                                            break;
                                    }
                                    g.values.push(result);
                                    break;

                                case 'E':
                                    // 表达式错误，按条件不成立处理
                                    b = false;
                                    break evaluate;

                                default:
                                    break;
                            }
                        }
                        continue;
                    }
                    b = g.values.pop() > 0;
                    break;
                }
                // On a false condition, skips commands up to the matching "end", counting nested
                // "if"s; e.g. if, if, end, end skips both blocks. The queue must contain the
                // matching "end", because remove is called until the count reaches zero.
                if (!b) {
                    do {
                        array = (String[]) this.commandQueue.remove();
                        if (array[0].equals("if")) {
                            ++n;
                        }
                        if (array[0].equals("end")) {
                            --n;
                        }
                    } while (array != null && n != 0);
                    continue;
                }
            }
            // A bare "end" does nothing when the condition was true; its block has already run in
            // line.
            if (!array[0].equals("end")) {
                this.running = true;
                // Commands that return hand control to the UI or a timer and leave the rest of the
                // queue in place to be resumed later; commands that break leave the loop the same
                // way.
                if (array[0].equals("halt")) {
                    this.commandQueue.clear();
                    return;
                } else if (array[0].equals("say")) {
                    this.showMessage(Integer.parseInt(array[1]), Integer.parseInt(array[2]), array[3], null, false);
                    return;
                } else if (array[0].equals("choose")) {
                    this.showMessage(Integer.parseInt(array[1]), Integer.parseInt(array[2]), array[3], array[4], false);
                    return;
                } else if (array[0].equals("info")) {
                    this.showMessage(-1, 0, array[1], null, true);
                    return;
                } else if (array[0].equals("fight")) {
                    this.runFight(array);
                    return;
                } else if (array[0].equals("trigger")) {
                    this.queueCommands(GameDataStore.toggleKey(Integer.parseInt(array[1])), false);
                } else if (array[0].equals("item")) {
                    int int1 = Integer.parseInt(array[1]);
                    int n4 = Integer.parseInt(array[2]);
                    Item item;
                    // Item counts are capped at 99; e.g. holding 95 and adding 10 only adds 4 and
                    // shows the cap message.
                    if ((item = GameDataStore.getItem(int1)).count + n4 > 99) {
                        n4 = 99 - item.count;
                        this.showMessage(-1, 0, "该物品已达上限", null, true);
                        GameDataStore.adjustItemCount(int1, n4);
                        return;
                    }
                    GameDataStore.adjustItemCount(int1, n4);
                } else if (array[0].equals("money")) {
                    this.gainMoney(Integer.parseInt(array[1]), false, false);
                    // Money never stays negative after a script deduction.
                    if (this.money < 0) {
                        this.money = 0;
                    }
                } else if (array[0].equals("backward")) {
                    this.scene.findSprite(0).reversing = true;
                    break;
                } else if (array[0].equals("map")) {
                    TileMap tileMap = this.scene;
                    int layer = Integer.parseInt(array[1]);
                    int col = Integer.parseInt(array[2]);
                    int row = Integer.parseInt(array[3]);
                    int tile = Integer.parseInt(array[4]);
                    byte[] tiles;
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
                    // Layers are row-major arrays; layer 0 is the bottom, 1 the middle, and any
                    // other value the top.
                    tiles[row * tileMap.width + col] = (byte) tile;
                    tileMap.needsRedraw = true;
                } else if (array[0].equals("random")) {
                    this.randomValue = GameUtils.randomInt(Integer.parseInt(array[1]));
                } else if (array[0].equals("caction")) {
                    this.registers[Integer.parseInt(array[1])] = GameUtils.splitTable(array[2], '/', ',');
                } else if (array[0].equals("saction")) {
                    this.scene.findSprite(Integer.parseInt(array[1])).links = (Object[]) this.registers[Integer.parseInt(array[2])];
                    break;
                } else if (array[0].equals("cserial")) {
                    this.registers[Integer.parseInt(array[1])] = new RingBuffer(GameUtils.splitTable(array[2], '/', ','));
                } else if (array[0].equals("sserial")) {
                    this.scene.findSprite(Integer.parseInt(array[1])).setQueue((RingBuffer) this.registers[Integer.parseInt(array[2])]);
                    break;
                } else if (array[0].equals("dserial")) {
                    for (int i = 0; i < this.registers.length; ++i) {
                        this.registers[i] = null;
                    }
                    System.gc();
                } else if (array[0].equals("scenter")) {
                    this.scene.focus = this.scene.findSprite(Integer.parseInt(array[1]));
                } else if (array[0].equals("pcenter")) {
                    int int2 = Integer.parseInt(array[1]);
                    int int3 = Integer.parseInt(array[2]);
                    int int4 = Integer.parseInt(array[3]);
                    TileMap scene;
                    // A new pan is ignored while a scroll is still in progress.
                    if (!(scene = this.scene).scrolling) {
                        // Tile coordinates become pixels at 16 per tile plus an offset; e.g. tile
                        // (3,2) gives target (57,48).
                        scene.targetX = (int2 << 4) + 9;
                        scene.targetY = (int3 << 4) + 16;
                        scene.scrollSpeed = int4;
                        scene.focus = null;
                        scene.scrolling = true;
                        ++scene.game.pendingSteps;
                    }
                    break;
                } else if (array[0].equals("csprite")) {
                    // The short form of csprite uses default frames "1*1*1" and the "still" mover;
                    // the 17-field form reads every property from its arguments, and fields 12 and
                    // 14 index into registers.
                    if (array.length != 17) {
                        int int5 = Integer.parseInt(array[1]);
                        int x = Integer.parseInt(array[2]);
                        int y = Integer.parseInt(array[3]);
                        FrameTable record = GameDataStore.getRecord("1*1*1");
                        String spriteName = "sprite_" + array[4];
                        MoveRules sequence = GameDataStore.getSequence("still");
                        this.scene.loadedSprites.addElement(spriteName);
                        GameDataStore.loadNodeWithFlag("/sprite.bin", spriteName, 1);
                        Actor sprite;
                        (sprite = new Actor(int5, "", x, y, (byte) 0, (byte) 0, (byte) 0, (byte) 1, record, spriteName, sequence, null, (byte) 0, null, -1, -1)).attachTo(this.scene.width, this.scene.height, this.scene.topLayer);
                        sprite.drawOffsetX = (short) Integer.parseInt(array[5]);
                        sprite.drawOffsetY = (short) Integer.parseInt(array[6]);
                        this.scene.addSprite(sprite);
                    } else {
                        int int6 = Integer.parseInt(array[1]);
                        String name = array[2];
                        int int7 = Integer.parseInt(array[3]);
                        int int8 = Integer.parseInt(array[4]);
                        byte byte1 = (byte) Integer.parseInt(array[5]);
                        byte byte2 = (byte) Integer.parseInt(array[6]);
                        byte byte3 = (byte) Integer.parseInt(array[7]);
                        byte visible = (byte) Integer.parseInt(array[8]);
                        FrameTable record = GameDataStore.getRecord(array[9]);
                        String spriteName = "sprite_" + array[10];
                        MoveRules sequence = GameDataStore.getSequence(array[11]);
                        RingBuffer ringBuffer = (RingBuffer) this.registers[Integer.parseInt(array[12])];
                        byte animIndex = (byte) Integer.parseInt(array[13]);
                        Object[] classData = (Object[]) this.registers[Integer.parseInt(array[14])];
                        this.scene.loadedSprites.addElement(spriteName);
                        GameDataStore.loadNodeSized("/sprite.bin", spriteName, Integer.parseInt(array[15]), Integer.parseInt(array[16]));
                        Actor sprite;
                        (sprite = new Actor(int6, name, int7, int8, byte1, byte2, byte3, visible, record, spriteName, sequence, ringBuffer, animIndex, classData, Integer.parseInt(array[15]), Integer.parseInt(array[16]))).attachTo(this.scene.width, this.scene.height, this.scene.topLayer);
                        this.scene.addSprite(sprite);
                    }
                } else if (array[0].equals("dsprite")) {
                    TileMap tileMap = this.scene;
                    Actor sprite;
                    if ((sprite = tileMap.findSprite(Integer.parseInt(array[1]))) != null) {
                        sprite.dispose();
                        tileMap.sprites.removeElementAt(tileMap.sprites.indexOf(sprite));
                    }
                } else if (array[0].equals("control")) {
                    this.scene.findSprite(Integer.parseInt(array[1])).setController(GameDataStore.getSequence(array[2]));
                    if (array[2].equals("manual")) {
                        this.scene.findSprite(Integer.parseInt(array[1])).hasMenu = true;
                    } else {
                        this.scene.findSprite(Integer.parseInt(array[1])).hasMenu = false;
                    }
                } else if (array[0].equals("msprite")) {
                    int int9 = Integer.parseInt(array[1]);
                    int int10 = Integer.parseInt(array[2]);
                    int int11 = Integer.parseInt(array[3]);
                    byte byte5 = (byte) Integer.parseInt(array[4]);
                    this.scene.findSprite(int9).moveTo(int10, int11, byte5);
                } else if (array[0].equals("aplayer")) {
                    int int12 = Integer.parseInt(array[1]);
                    // A member is added only if it is in neither the active party nor the bench,
                    // so a benched member is never duplicated.
                    if (indexOfPlayer(this.players, int12) < 0 && indexOfPlayer(this.benchedPlayers, int12) < 0) {
                        this.players.addElement(new Fighter(int12, false));
                    }
                } else if (array[0].equals("dplayer")) {
                    int int13 = Integer.parseInt(array[1]);
                    int n5;
                    if ((n5 = indexOfPlayer(this.players, int13)) >= 0) {
                        this.players.removeElementAt(n5);
                    }
                } else if (array[0].equals("fplayer")) {
                    int int14 = Integer.parseInt(array[1]);
                    int n6;
                    if ((n6 = indexOfPlayer(this.players, int14)) >= 0) {
                        // Moving a member to the bench keeps the same Fighter object, so its state
                        // comes back when it rejoins through jplayer.
                        this.benchedPlayers.addElement((Fighter) this.players.elementAt(n6));
                        this.players.removeElementAt(n6);
                    }
                } else if (array[0].equals("jplayer")) {
                    int int15 = Integer.parseInt(array[1]);
                    int n7;
                    if ((n7 = indexOfPlayer(this.benchedPlayers, int15)) >= 0) {
                        this.players.addElement(this.benchedPlayers.elementAt(n7));
                        this.benchedPlayers.removeElementAt(n7);
                    }
                } else if (array[0].equals("sanimation")) {
                    FrameTable record2;
                    if ((record2 = GameDataStore.getRecord(array[1])) != null) {
                        this.scene.findSprite(0).setFrames(record2);
                        this.animationName = array[1];
                    }
                } else if (array[0].equals("splayer")) {
                    this.spriteName = "sprite_" + array[1];
                    this.scene.setSpriteName(this.spriteName);
                } else if (array[0].equals("aspeed")) {
                    int int17 = Integer.parseInt(array[1]);
                    byte b = (byte) Integer.parseInt(array[2]);
                    Actor sprite = this.scene.findSprite(int17);
                    sprite.frameDuration = Config.dirSteps[b];
                } else if (array[0].equals("cspeed")) {
                    int int18 = Integer.parseInt(array[1]);
                    byte b = (byte) Integer.parseInt(array[2]);
                    // Sprite 0 is the player; its speed is also stored in this.speed, which is
                    // saved and used when the player actor is rebuilt in enterScene.
                    if (int18 == 0) {
                        this.speed = b;
                    }
                    Actor sprite = this.scene.findSprite(int18);
                    sprite.speed = Config.speedSteps[b];
                } else if (array[0].equals("state")) {
                    this.setSpriteStates(Integer.parseInt(array[1]), Integer.parseInt(array[2]));
                } else if (array[0].equals("stage")) {
                    this.enterStage(Integer.parseInt(array[1]), Integer.parseInt(array[2]));
                } else if (array[0].equals("scene")) {
                    this.enterScene(Integer.parseInt(array[1]), Integer.parseInt(array[2]), Integer.parseInt(array[3]), Integer.parseInt(array[4]));
                } else if (array[0].equals("black")) {
                    this.blackLevel = Integer.parseInt(array[1]);
                    this.blackArgs = array;
                    ++this.pendingSteps;
                    ++this.transitions;
                    return;
                } else if (array[0].equals("shop")) {
                    this.runShop(array);
                    return;
                } else if (array[0].equals("magic")) {
                    this.setPlayerSkill(Integer.parseInt(array[2]), array[1].equals("1"), Integer.parseInt(array[3]));
                } else if (array[0].equals("equip")) {
                    int int19;
                    if ((int19 = indexOfPlayer(this.players, Integer.parseInt(array[1]))) == -1) {
                        // When the member is not in the active party, the equip command is dropped
                        // and the script goes on.
                        continue;
                    }
                    Fighter fighter2 = (Fighter) this.players.elementAt(int19);
                    Item item2 = GameDataStore.getItem(Integer.parseInt(array[2]));
                    if (array.length < 4 || array[3].equals("1")) {
                        fighter2.updateItemCount(item2, true);
                    } else {
                        // Unequipping only happens if that slot currently holds this item; slot
                        // indexes start at typeId 10.
                        if (fighter2.itemCounts[item2.group - 10] == item2.id) {
                            fighter2.updateItemCount(item2, false);
                        }
                    }
                } else if (array[0].equals("psound")) {
                    this.soundName = array[1];
                    this.soundVolume = Integer.parseInt(array[2]);
                    MusicPlayer.play(this.soundName, this.soundVolume);
                } else if (array[0].equals("ssound")) {
                    MusicPlayer.stop();
                } else if (array[0].equals("csound")) {
                    MusicPlayer.setVolume(Integer.parseInt(array[1]));
                } else if (array[0].equals("fadeout")) {
                    ++this.pendingSteps;
                    ++this.transitions;
                    this.fadeDirection = 1;
                    return;
                } else if (array[0].equals("fadein")) {
                    ++this.pendingSteps;
                    ++this.transitions;
                    this.fadeDirection = -1;
                    return;
                } else if (array[0].equals("in")) {
                    this.fadeDirection = 0;
                } else if (array[0].equals("mark")) {
                    int int20 = Integer.parseInt(array[1]);
                    // Marks are stored flat, four Integers per mark with the id first; the short
                    // form removes the first mark with that id.
                    if (array.length == 5) {
                        int int21 = Integer.parseInt(array[2]);
                        int int22 = Integer.parseInt(array[3]);
                        int int23 = Integer.parseInt(array[4]);
                        this.marks.addElement(new Integer(int20));
                        this.marks.addElement(new Integer(int21));
                        this.marks.addElement(new Integer(int22));
                        this.marks.addElement(new Integer(int23));
                    } else {
                        for (int j = 0; j < this.marks.size(); j += 4) {
                            Integer n8;
                            if ((n8 = (Integer) this.marks.elementAt(j)).intValue() == int20) {
                                for (int k = 0; k < 4; ++k) {
                                    this.marks.removeElementAt(j);
                                }
                                break;
                            }
                        }
                    }
                } else if (array[0].equals("delay")) {
                    this.delayTicks = Integer.parseInt(array[1]);
                    return;
                } else if (array[0].equals("show")) {
                    this.scene.findSprite(Integer.parseInt(array[1])).animated = array[2].equals("1");
                } else if (array[0].equals("flash")) {
                    this.flashR = Integer.parseInt(array[1]);
                    this.flashG = Integer.parseInt(array[2]);
                    this.flashB = Integer.parseInt(array[3]);
                    this.flashTime = Integer.parseInt(array[4]);
                } else if (array[0].equals("film")) {
                    this.filmMode = array[1].equals("1");
                } else if (array[0].equals("movie")) {
                    this.movieMode = array[1].equals("1");
                } else if (array[0].endsWith("levelup")) {
                    this.levelUp(Integer.parseInt(array[1]), Integer.parseInt(array[2]), Integer.parseInt(array[3]), array[4].equals("1"));
                    return;
                } else if (array[0].endsWith("paycall")) {
                    int int24 = Integer.parseInt(array[1]);
                    int int25 = Integer.parseInt(array[2]);
                    this.startPayment(int24, new int[]{int25});
                    return;
                } else if (array[0].endsWith("push")) {
                    Actor sprite2 = this.scene.findSprite(0);
                    Actor sprite3 = this.scene.findSprite(Integer.parseInt(array[1]));
                    int tileX = sprite3.tileX;
                    int tileY = sprite3.tileY;
                    // The target moves one tile away from the player along x when they are in
                    // different columns, otherwise along y.
                    if (sprite2.tileX < tileX) {
                        ++tileX;
                    } else if (sprite2.tileX > tileX) {
                        --tileX;
                    } else if (sprite2.tileY < tileY) {
                        ++tileY;
                    } else if (sprite2.tileY > tileY) {
                        --tileY;
                    }
                    if (GameUtils.isWalkable(sprite3, tileX, tileY)) {
                        sprite3.moveTo(tileX, tileY, sprite3.facing);
                    }
                } else if (array[0].equals("mask")) {
                    this.maskLevel = Integer.parseInt(array[1]);
                    this.maskOn = (this.maskLevel != 0);
                } else if (array[0].equals("image")) {
                    // Only one image is held at a time; the old node is freed before a new one is
                    // loaded.
                    if (array.length == 1) {
                        if (this.imageName != null) {
                            GameDataStore.removeNode(this.imageName);
                            this.imageName = null;
                        }
                    } else {
                        if (this.imageName != null) {
                            GameDataStore.removeNode(this.imageName);
                        }
                        GameDataStore.loadNode(array[1], array[1]);
                        this.imageName = array[1];
                        this.imageX = Integer.parseInt(array[2]);
                        this.imageY = Integer.parseInt(array[3]);
                    }
                } else if (array[0].equals("imagemap")) {
                    // The back buffer is released before a map picture loads and rebuilt only
                    // after it is removed.
                    if (array.length > 1) {
                        GameUtils.releaseBackBuffer();
                        System.gc();
                        GameDataStore.loadNode("/mappic/" + array[1] + ".png", "imagemap");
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
                } else if (array[0].equals("payment")) {
                    System.out.println(" length " + array.length);
                    this.updatePayment(Integer.parseInt(array[1]) == 1);
                    return;
                } else if (array[0].equals("amission")) {
                    Mission indexedLabel = new Mission(Integer.parseInt(array[1]), array[2]);
                    int l;
                    // The mission list is kept sorted by index, highest first; an existing index
                    // is updated in place instead of being added again.
                    for (l = 0; l < this.missions.size(); ++l) {
                        Mission indexedLabel2 = (Mission) this.missions.elementAt(l);
                        if (indexedLabel.index == indexedLabel2.index) {
                            indexedLabel2.count = indexedLabel.count;
                            indexedLabel2.label = indexedLabel.label;
                            break;
                        }
                        if (indexedLabel.index > indexedLabel2.index) {
                            this.missions.insertElementAt(indexedLabel, l);
                            break;
                        }
                    }
                    if (l == this.missions.size()) {
                        this.missions.addElement(indexedLabel);
                    }
                } else if (array[0].equals("smission")) {
                    int int26 = Integer.parseInt(array[1]);
                    int int27 = Integer.parseInt(array[2]);
                    for (int l = 0; l < this.missions.size(); ++l) {
                        Mission indexedLabel3 = (Mission) this.missions.elementAt(l);
                        if (indexedLabel3.index == int26) {
                            indexedLabel3.count = int27;
                        }
                    }
                } else if (array[0].equals("text")) {
                    if (array.length > 1) {
                        this.textLines = array;
                        // textWidth only grows while lines are set; it goes back to 0 only when
                        // text is cleared.
                        for (int n10 = 1; n10 < this.textLines.length; ++n10) {
                            String s2 = this.textLines[n10];
                            int n11 = 0;
                            for (int n12 = 0; n12 < s2.length(); ++n12) {
                                n11 += GameUtils.charWidth(s2.charAt(n12));
                            }
                            if (n11 > this.textWidth) {
                                this.textWidth = n11;
                            }
                        }
                    } else {
                        this.textLines = null;
                        this.textWidth = 0;
                    }
                } else if (array[0].equals("poem")) {
                    int int28 = Integer.parseInt(array[1]);
                    PoemPrinter printer = this.poemPrinter;
                    printer.lineCount = 0;
                    // The first two fields are the command name and the mode, so every field from
                    // index 2 on is one poem line.
                    printer.lineWidths = new int[array.length - 2];
                    printer.mode = int28;
                    printer.text = new StringBuffer();
                    printer.textLength = 0;
                    printer.lineIndex = 0;
                    printer.counter = 0;
                    printer.finished = false;
                    for (int i = 2; i < array.length; ++i) {
                        String line = array[i];
                        printer.lineWidths[printer.lineCount] = line.length();
                        printer.lineCount++;
                        printer.text.append(line);
                    }
                    this.poemPrinter.start();
                    return;
                } else if (array[0].equals("cost")) {
                    int int29 = Integer.parseInt(array[1]);
                    if (array.length <= 2) {
                        FeatureTriggers.trigger((byte) int29, 0);
                    } else {
                        int int30 = Integer.parseInt(array[2]);
                        FeatureTriggers.trigger((byte) int29, int30);
                    }
                } else if (array[0].equals("asave")) {
                    String s3;
                    if ((s3 = this.saveGame(this.saveSlot, (DataOutputStream) null)) == null) {
                        s3 = "存档成功";
                    }
                    this.showMessage(-1, 0, s3, null, true);
                    return;
                } else if (array[0].equals("nofight")) {
                    this.noFight = true;
                } else if (array[0].equals("reset")) {
                    this.game.release();
                    return;
                } else if (array[0].equals("init")) {
                    this.setGameBusy(true, 0);
                    GameDataStore.putRecord("1*1*1", new FrameTable("1*1*1"));
                    GameDataStore.putRecord("1*1*2", new FrameTable("1*1*2"));
                    GameDataStore.putRecord("4*1*1", new FrameTable("4*1*1"));
                    GameDataStore.putRecord("4*2*2", new FrameTable("4*2*2"));
                    GameDataStore.putRecord("4*2*3", new FrameTable("4*2*3"));
                    GameDataStore.putSequence("still", new MoveRules(this));
                    GameDataStore.putSequence("manual", new PlayerControl(this));
                    GameDataStore.putSequence("auto", new PieceMover(this));
                    GameDataStore.putSequence("serial", new ScriptRunner(this));
                    GameUtils.openResource("/event.bin", -1);
                    GameDataStore.loadKeyStates(GameUtils.resourceStream);
                    GameUtils.closeResource();
                    System.gc();
                    GameUtils.openResource("/property.bin", -1);
                    GameDataStore.loadSegments(GameUtils.resourceStream);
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
                    if (FeatureTriggers.isEnabled((byte) 5)) {
                        GameDataStore.loadNodeWithFlag("/other/11.png", "menuicon", 2);
                    } else {
                        GameDataStore.loadNode("/other/11.png", "menuicon");
                    }
                    System.gc();
                    this.setGameBusy(false, 0);
                    // The first init opens stage 0 in mode 0; later inits, such as after a reset,
                    // use mode 1.
                    if (!GameCanvas.fastMode) {
                        this.enterStage(0, 0);
                        GameCanvas.fastMode = true;
                        return;
                    }
                    this.enterStage(0, 1);
                    return;
                } else if (array[0].equals("nfopen")) {
                    if (array[1].equals("1")) {
                        this.nfOpened = true;
                    } else {
                        this.nfOpened = false;
                        if (this.nfPending) {
                            this.nfPending = false;
                            this.scene.setSpriteName(this.spriteName);
                        }
                    }
                }
                // ftrigger and prepay are checked after the else-if chain so they run in addition
                // to it; prepay ends the loop body through the continue above.
                if (array[0].equals("ftrigger")) {
                    FeatureTriggers.setActive((byte) Integer.parseInt(array[1]), 0, array[2].equals("1"));
                }
                if (!array[0].equals("prepay")) {
                    continue;
                }
                PaymentState.setPrepay(Integer.parseInt(array[1]), Integer.parseInt(array[2]));
            }
        }
    }

    public boolean payDone;
    
    public final void updatePayment(boolean endPay) {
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
     * @param goldNoTax 为true时触发后调用付费流程
     * @return 触发的功能索引，未触发为-1
     */
    public final int gainMoney(final int gold, final boolean useTrigger, final boolean goldNoTax) {
        int result = -1;
        int gold2;
        final int n2 = gold2 = this.money + gold;
        // Only gains are affected: when feature 1 finds an entry for the new total, the balance is
        // replaced by that entry's value, and the difference can be charged through the payment
        // flow.
        if (useTrigger && gold > 0 && FeatureTriggers.isEnabled((byte) 1) && (result = FeatureTriggers.findAvailable(1, -1, n2, 2)) != -1) {
            gold2 = FeatureTriggers.getValue(1, result);
            if (goldNoTax) {
                this.startPayment(1, new int[]{result, n2 - gold2});
            }
        }
        this.money = gold2;
        return result;
    }

    /**
     * The request is only stored here; pendingSteps and transitions signal that it still has to be
     * handled.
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
     * @param stageId 目标角色ID
     * @param b 是否为获取，false为遗忘，true为获取，当为遗忘时，如果没有找到指定的已学习的技能，则不会做任何处理
     * @param magicId 技能ID
     */
    public final void setPlayerSkill(int stageId, boolean b, int magicId) {
        int index;
        if ((index = indexOfPlayer(this.players, stageId)) == -1) {
            return;
        }
        Fighter fighter = (Fighter) this.players.elementAt(index);
        if (b) {
            // Learning a skill fills the first empty slot (id 0) and does nothing if the skill is
            // already known or no slot is free.
            if (indexOfShort(fighter.skillIds, magicId) >= 0) {
                return;
            }
            int index2;
            if ((index2 = indexOfShort(fighter.skillIds, 0)) >= 0) {
                fighter.skillIds[index2] = (short) magicId;
            }
        } else {
            int index3;
            if ((index3 = indexOfShort(fighter.skillIds, magicId)) >=
                0) {
                fighter.skillIds[index3] = 0;
            }
        }
    }
    
    private static int indexOfShort(final short[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 执行战斗
     */
    private void runFight(String[] input) {
    	this.fightId = Integer.parseInt(input[1]);
        this.fightMode = Integer.parseInt(input[2]);
        this.dialogHandler.mapIndex = input[3];
        for (int i = 0; i < this.players.size(); ++i) {
            this.dialogHandler.addFighter((Fighter) this.players.elementAt(i));
        }
        int int2 = Integer.parseInt(input[4]);

        //当前目标敌人数量
        for (int i = 0; i < int2; ++i) {
            // Enemy ids follow the count at index 4; an optional field after them holds '&'/'@'
            // tables for the enemy list and the pending list.
            int int3 = Integer.parseInt(input[i + 5]);

            this.dialogHandler.addFighter(new Fighter(int3, true));
        }
        if (input.length > int2 + 5) {
            Object[] splitTable = GameUtils.splitTable(input[int2 + 5], '&', '@');
            String[] array2 = (String[]) splitTable[0];
            for (int i = 0; i < array2.length; ++i) {
                this.dialogHandler.enemyList.add(array2[i]);
            }
            if (splitTable.length > 1) {
                String[] array3 = (String[]) splitTable[1];
                for (int j = 0; j < array3.length; ++j) {
                    this.dialogHandler.pendingList.add(array3[j]);
                }
            }
        }
        this.delayTicks = Screen.frameRate;
        this.enterStage(3, 0);
    }
    
    private void runShop(final String[] array) {
        if (Integer.parseInt(array[1]) == 0) {
            this.choiceHandler.buying = true;
            this.choiceHandler.quantity = Integer.parseInt(array[2]);
            final int[] itemIds;
            // When buying, the shop item ids are every field from index 3 on.
            final int[] array2 = itemIds = new int[array.length - 3];
            for (int i = 3; i < array.length; ++i) {
                array2[i - 3] = Integer.parseInt(array[i]);
            }
            this.choiceHandler.itemIds = itemIds;
        } else {
            this.choiceHandler.buying = false;
            this.choiceHandler.quantity = 1;
        }
        this.enterStage(2, 0);
    }

    private void loadTimes(int i) {
        byte[] array;
        if ((array = GameUtils.loadRecord("time")) != null) {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                for (int j = 0; j < this.times.length; ++j) {
                    this.times[j] = dataInputStream.readLong();
                }
            } catch (Exception ex) {
                // A short or bad time record resets the elapsed base, and the times already read
                // are kept.
                GameUtils.setElapsedBase(0L);
            }
            // Slot 0 holds the last-used slot number, not a time, so only slots above 0 restore an
            // elapsed time.
            if (i > 0) {
                GameUtils.setElapsedBase(this.times[i]);
            }
        }
    }
    
    private void setSpriteStates(int i, int statuss) {
        for (int j = 0; j < this.players.size(); ++j) {
            Fighter player = (Fighter) this.players.elementAt(j);
            // A value >= 0 sets stat 3 directly, and -1 restores it from stat (2,3); stat 5 works
            // the same way with stat (4,3). Other negative values leave the stats alone.
            if (i >= 0) {
                player.setStat(3, 0, i, true);
                if (i > 0) {
                    player.dodged = false;
                } else {
                    player.dodged = true;
                }
            }
            if (i == -1) {
                player.setStat(3, 0, player.getStat(2, 3), true);
                player.dodged = false;
            }
            if (statuss >= 0) {
                player.setStat(5, 0, statuss, true);
            }
            if (statuss == -1) {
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
        this.setGameBusy(true, 0);
        // Register 0 is cleared on every scene and stage change.
        this.registers[0] = null;

        // 从指定的资源中读取数据
        GameUtils.openResource("/scene.bin", sceneId);
        TileMap tileMap = this.scene;
        DataInputStream stream = GameUtils.resourceStream;

        // Old map data is dropped and collected before loading, to keep the old and new maps from
        // both being in memory at once.
        tileMap.sprites.removeAllElements();
        tileMap.animFrames.removeAllElements();
        tileMap.items = null;
        tileMap.cells = null;
        tileMap.topLayer = null;
        tileMap.overlayLayer = null;
        tileMap.baseLayer = null;
        System.gc();
        tileMap.kind = sceneId;

        Vector<String> vector = new Vector<String>();
        try {
            int n;
            if ((n = stream.readUnsignedByte()) > 0) {
                tileMap.imageName = "mappic_" + n;
                vector.addElement(tileMap.imageName);

                // Each map picture n has a second picture at n + 20.
                tileMap.label = "mappic_" + (n + 20);
                vector.addElement(tileMap.label);
            }
            GameUtils.openResource("/mapdata.bin", stream.readUnsignedByte());
            tileMap.load(GameUtils.resourceStream);
            GameUtils.closeResource();
            System.gc();
            tileMap.solidFlags = GameUtils.readShortArray(stream);
            if (tileMap.solidFlags != null) {
                // solidFlags is read as a header entry followed by groups of four; entries 2 to 4
                // of each group fill three frame tables. E.g. length 9 gives 2 groups.
                tileMap.frameData = new byte[3][(tileMap.solidFlags.length - 1) / 4];
                for (int j = 0; j < tileMap.frameData[0].length; ++j) {
                    tileMap.frameData[0][j] = (byte) tileMap.solidFlags[(j << 2) + 2];
                    tileMap.frameData[1][j] = (byte) tileMap.solidFlags[(j << 2) + 3];
                    tileMap.frameData[2][j] = (byte) tileMap.solidFlags[(j << 2) + 4];
                }
            }
            tileMap.dirty = stream.readBoolean();
            tileMap.cells = TileMap.readAnimations(stream);
            tileMap.items = GameUtils.readStringArray(stream);
            int int3 = stream.readInt();
            // Palette holds x,y pairs of sprite start tiles; saveGame refuses to save while the
            // player is standing on one of them.
            tileMap.palette = new short[int3 << 1];
            for (int l = 0; l < int3; ++l) {
                byte byte1 = stream.readByte();
                String readString2 = GameUtils.readString(stream);
                short short1 = stream.readShort();
                tileMap.palette[l << 1] = short1;
                short short2 = stream.readShort();
                tileMap.palette[(l << 1) + 1] = short2;
                byte byte2 = stream.readByte();
                byte byte3 = stream.readByte();
                byte byte4 = stream.readByte();
                byte byte5 = stream.readByte();
                FrameTable record = GameDataStore.getRecord(GameUtils.readString(stream));
                String s = "sprite_" + GameUtils.readString(stream);
                vector.addElement(s);
                MoveRules sequence = GameDataStore.getSequence(GameUtils.readString(stream));
                RingBuffer attributes = GameUtils.readAttributes(stream);
                byte animIndex = stream.readByte();
                Object[] stringArray = GameUtils.readStringArray(stream);
                Actor sprite;
                (sprite = new Actor(byte1, readString2, short1, short2, byte2, byte3, byte4, byte5, record, s, sequence, attributes, animIndex, stringArray, 18, 32)).attachTo(tileMap.width, tileMap.height, tileMap.topLayer);
                tileMap.sprites.addElement(sprite);
            }
            // The player actor is always added last with id 0 and built from the first active
            // party member, so the party must not be empty here.
            vector.addElement(tileMap.game.spriteName);
            String playerSprite = tileMap.game.spriteName;
            Actor actor;
            (actor = new Actor(0, ((Fighter) tileMap.game.players.elementAt(0)).name, x, y, (byte) direction, (byte) 0, tileMap.game.speed, (byte) 2, GameDataStore.getRecord(tileMap.game.animationName), playerSprite, GameDataStore.getSequence("manual"), null, (byte) 0, null, 18, 32)).attachTo(tileMap.width, tileMap.height, tileMap.topLayer);
            actor.hasMenu = true;
            tileMap.sprites.addElement(actor);
            tileMap.focus = actor;
            tileMap.centerOnFocus();
            stream.close();
        } catch (Exception ex) {}
        System.gc();
        // Sprite and picture nodes not needed by the new scene are freed before new ones load; i--
        // makes up for the removal.
        for (int i = 0; i < tileMap.loadedSprites.size(); ++i) {
            if (vector.indexOf(tileMap.loadedSprites.elementAt(i)) == -1) {
                GameDataStore.removeNode((String) tileMap.loadedSprites.elementAt(i));
                tileMap.loadedSprites.removeElementAt(i--);
            }
        }
        System.gc();
        for (int j = 0; j < vector.size(); ++j) {
            String s2;
            if ((s2 = (String) vector.elementAt(j)).indexOf("mappic") > -1) {
                GameDataStore.loadNodeSized("/mappic.bin", s2, 16, 16);
            } else {
                GameDataStore.loadNodeSized("/sprite.bin", s2, 18, 32);
            }
            if (tileMap.loadedSprites.indexOf(s2) == -1) {
                tileMap.loadedSprites.addElement(s2);
            }
        }
        System.gc();
        tileMap.resetIdleDelay();
        tileMap.bufferIndex = 0;
        tileMap.frameCounter = 0;
        tileMap.needsRedraw = true;
        tileMap.game.maskOn = false;
        this.sceneReady = false;
        // Scene entry scripts are queued ahead of any pending commands.
        if (this.scene.items != null) {
            this.queueCommands(this.scene.items, true);
        }
        GameUtils.closeResource();
        System.gc();
        KeyState.clearKeys();
        this.setGameBusy(false, 0);
        // Entering a scene starts a fade, turns battles back on and clears all marks.
        this.fadeDirection = 64;
        this.noFight = false;
        this.nfOpened = true;
        this.marks.removeAllElements();
    }
    
    public final void enterStage(final int index, final int n) {
        // The outgoing handler is switched off before the new one gets its mode and is switched
        // on.
        this.setGameBusy(this.handlers[index].visible, 0);
        this.registers[0] = null;
        if (this.activeHandler != -1) {
            this.handlers[this.activeHandler].setState(false, n);
        }
        this.handlers[index].mode = n;
        this.handlers[index].setState(true, n);
        this.activeHandler = index;
        KeyState.clearKeys();
        this.setGameBusy(false, 0);
    }

    public final void showMessage(int idx, int align, String msg, String tip, boolean isHint) {
        String speaker = null;
        if (idx >= 0) {
            speaker = this.scene.findSprite(idx).spriteName;
        }
        // idx -2 treats msg as an index into GameConfig.hints; any idx below 0 shows no speaker.
        if (idx == -2) {
            msg = GameConfig.hints[Integer.parseInt(msg)];
        }

        int n3;
        // Only the first "[$]" is replaced with the pay amount.
        if ((n3 = msg.indexOf("[$]")) != -1) {
            final String one = msg.substring(0, n3);
            final String two = msg.substring(n3 + 3);
            msg = new StringBuffer().append(one).append(PaymentState.getPayAmount()).append(two).toString();
        }
        this.messageBox.show(speaker, align, msg, tip, isHint);
        this.dirty = true;
    }
    
    public final String saveGame(int saveType, DataOutputStream stream) {
        final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream(10240);
        new DataOutputStream(byteArrayOutputStream2);
        final Actor sprite = this.scene.findSprite(0);
        // Saving is refused on scenes whose flag is false and on palette tiles, before anything is
        // written.
        if (!this.scene.dirty) {
            return "此场景不能";
        }
        for (int i = 0; i < this.scene.palette.length / 2; ++i) {
            if (sprite.tileX == this.scene.palette[i << 1] && sprite.tileY == this.scene.palette[(i << 1) + 1]) {
                return "此位置不能";
            }
        }
        final ByteArrayOutputStream byteArrayOutputStream3 = new ByteArrayOutputStream(10240);
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream3);
        try {
            // Save layout: active party, then bench, each as a count followed by (stageId, data)
            // records. Slot -1 then stores only items and money. loadGame must read the fields in
            // this same order.
            final Vector[] array = {this.players, this.benchedPlayers};
            for (int j = 0; j < array.length; ++j) {
                dataOutputStream.writeInt(array[j].size());
                for (int k = 0; k < array[j].size(); ++k) {
                    final Fighter fighter = (Fighter) array[j].elementAt(k);
                    dataOutputStream.writeInt(fighter.stageId);
                    fighter.save(dataOutputStream);
                }
            }
            if (saveType != -1) {
                GameDataStore.saveKeyStates(dataOutputStream, false);
                GameDataStore.saveItemCounts(dataOutputStream);
                dataOutputStream.writeInt(this.money);
                dataOutputStream.writeUTF(this.animationName);
                dataOutputStream.writeUTF(this.spriteName);
                dataOutputStream.writeByte(this.speed);
                dataOutputStream.writeInt(this.missions.size());
                for (int l = 0; l < this.missions.size(); ++l) {
                    Mission indexedLabel3 = (Mission) this.missions.elementAt(l);
                    dataOutputStream.writeInt(indexedLabel3.index);
                    dataOutputStream.writeInt(indexedLabel3.count);
                    dataOutputStream.writeUTF(indexedLabel3.label);
                }
                dataOutputStream.writeInt(this.scene.kind);
                dataOutputStream.writeInt(sprite.tileX);
                dataOutputStream.writeInt(sprite.tileY);
                // These five ints are read back as scene id, x, y, direction and idle delay.
                dataOutputStream.writeInt(sprite.facing);
                dataOutputStream.writeInt(this.scene.idleDelay);
                final byte[] array2;
                boolean saveRecord = GameUtils.saveRecord("record" + saveType, array2 = byteArrayOutputStream3.toByteArray(), array2.length);
                // Times are written even if the record write fails.
                this.saveTimes(saveType);
                if (!saveRecord) {
                    return "文件错误";
                }
                final Actor sprite2;
                if ((sprite2 = this.scene.findSprite(0)) != null) {
                    sprite2.hasMenu = true;
                }
            } else {
                GameDataStore.saveItemCounts(dataOutputStream);
                dataOutputStream.writeInt(this.money);
                final byte[] array4;
                if (!GameUtils.saveRecord("record" + saveType, array4 = byteArrayOutputStream3.toByteArray(), array4.length)) {
                    return "文件错误";
                }
            }
            dataOutputStream.close();
            final ByteArrayOutputStream byteArrayOutputStream4 = new ByteArrayOutputStream(400);
            final DataOutputStream dataOutputStream2;
            FeatureTriggers.write(dataOutputStream2 = new DataOutputStream(byteArrayOutputStream4));
            final byte[] array3;
            // Feature trigger state goes into its own "funcr" record for each slot; the slot only
            // becomes current after both records are written.
            if (!GameUtils.saveRecord("funcr" + saveType, array3 = byteArrayOutputStream4.toByteArray(), array3.length)) {
                return "文件错误";
            }
            dataOutputStream2.close();
        } catch (Exception ex) {
            return "存档失败";
        }
        this.saveSlot = saveType;
        return null;
    }
    
    public final String loadGame(final int n, final DataInputStream dataInputStream) {
        try {
            final byte[] array;
            if ((array = GameUtils.loadRecord("record" + n)) == null || array.length < 1) {
                return "无效存档";
            }
            final DataInputStream dataInputStream2 = new DataInputStream(new ByteArrayInputStream(array));
            final Vector[] array2 = {this.players, this.benchedPlayers};
            for (int i = 0; i < array2.length; ++i) {
                final int int1 = dataInputStream2.readInt();
                // Each list is cleared only after its count has been read; an error part way
                // through leaves the party partly loaded.
                array2[i].removeAllElements();
                for (int j = 0; j < int1; ++j) {
                    final Fighter fighter;
                    (fighter = new Fighter(dataInputStream2.readInt(), false)).load(dataInputStream2);
                    array2[i].addElement(fighter);
                }
            }
            if (n != -1) {
                this.nfPending = false;
                GameDataStore.restoreKeyStates(dataInputStream2, false);
                GameDataStore.loadItemCounts(dataInputStream2, false);
                this.money = dataInputStream2.readInt();
                this.animationName = dataInputStream2.readUTF();
                this.spriteName = dataInputStream2.readUTF();
                this.speed = dataInputStream2.readByte();
                this.missions = new Vector();
                for (int int2 = dataInputStream2.readInt(), k = 0; k < int2; ++k) {
                    final Mission e;
                    (e = new Mission(0, null)).index = dataInputStream2.readInt();
                    e.count = dataInputStream2.readInt();
                    e.label = dataInputStream2.readUTF();
                    this.missions.addElement(e);
                }
                this.savedSceneId = dataInputStream2.readInt();
                this.savedSceneX = dataInputStream2.readInt();
                this.savedSceneY = dataInputStream2.readInt();
                this.savedSceneW = dataInputStream2.readInt();
                this.savedSceneH = dataInputStream2.readInt();
                // The map stage has to be active before enterScene rebuilds the map, and the saved
                // idle delay is restored after enterScene resets it.
                this.enterStage(4, 0);
                this.enterScene(this.savedSceneId, this.savedSceneX, this.savedSceneY, this.savedSceneW);
                this.scene.idleDelay = this.savedSceneH;
                this.fadeDirection = 0; // enterScene leaves the screen black for a script's fadein, and none follows a load
                this.loadTimes(n);
            } else {
                GameDataStore.loadItemCounts(dataInputStream2, false);
                this.money = dataInputStream2.readInt();
            }
            dataInputStream2.close();
            final byte[] array3 = GameUtils.loadRecord("funcr" + n);
            final DataInputStream dataInputStream3;
            FeatureTriggers.readActive(dataInputStream3 = new DataInputStream(new ByteArrayInputStream(array3)));
            dataInputStream3.close();
        } catch (Exception ex) {
            return "读档失败";
        }
        this.saveSlot = n;
        return null;
    }
    
    private void saveTimes(int i) {
        this.times[i] = GameUtils.getElapsedTime();
        // Entry 0 records the most recently saved slot; values are stored as absolute values.
        this.times[0] = (long) i;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int j = 0; j < this.times.length; ++j) {
                this.times[j] = Math.abs(this.times[j]);
                dataOutputStream.writeLong(this.times[j]);
            }
        } catch (Exception ex) {}
        final byte[] array;
        GameUtils.saveRecord("time", array = byteArrayOutputStream.toByteArray(), array.length);
    }

    public final void levelUp(int n, final int n2, final int stageId, final boolean b) {
        Fighter fighter = null;
        for (int i = 0; i < this.players.size(); ++i) {
            final Fighter fighter2;
            if ((fighter2 = (Fighter) this.players.elementAt(i)).stageId == stageId) {
                fighter = fighter2;
                break;
            }
        }
        if (fighter == null) {
            return;
        }
        final int stat = fighter.getStat(0, 0);
        int n3 = 0;
        int n4 = 0;
        // The level cap comes from this fighter's grid row (stageId - 1): its first entry plus
        // (row length - 1) / 8, minus 1.
        final int n5 = (GameConfig.grid[fighter.stageId - 1][0] + (GameConfig.grid[fighter.stageId - 1].length - 1) / 8) - 1;
        // Mode 0 raises the level by n2 and mode 1 sets it to n2; both stop at the cap. E.g. level
        // 5, cap 10, mode 0 with 8 gives new level 10 and a gain of 5. Mode 1 returns when there
        // is no gain.
        switch (n) {
            case 0: {
                if ((n4 = n3 = stat + n2) >= n5) {
                    n4 = n3 = n5;
                }
                n4 = n3 - stat;
                break;
            }
            case 1: {
                if ((n4 = n3 = n2) >= n5) {
                    n4 = n3 = n5;
                }
                n4 -= stat;
                if (n4 <= 0) {
                    return;
                }
                break;
            }
        }
        if (n3 <= n5) {
            final Vector vector = new Vector();
            fighter.collectSkills(n3, vector);
            for (int j = 0; j < vector.size(); ++j) {
                this.setPlayerSkill(fighter.stageId, true, ((Integer) vector.elementAt(j)).intValue());
            }
            if (b && n4 > 0) {
                final StringBuffer sb;
                (sb = new StringBuffer()).append(fighter.name).append("(等级提升").append(n4).append("级)|");
                for (int k = 0; k < vector.size(); ++k) {
                    final Item item = GameDataStore.getItem(((Integer) vector.elementAt(k)).intValue());
                    sb.append("领悟(").append(item.name).append(")|");
                }
                // Messages are queued ahead of the pending script, so they show before the
                // commands that follow; the full-level notice is queued last and so shows first.
                this.queueCommands(new String[]{"say", "-1", "0", sb.toString()}, true);
            }
        }
        if (n3 >= n5 && b) {
            this.queueCommands(new String[]{"say", "-1", "0", "已经升级到满级"}, true);
        }
    }
}
