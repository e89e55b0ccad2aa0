#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the device data, the game data, the
story, the fighters, items and effects, two scenes with their maps, a battle map, blank placeholder
art at the sizes the code cuts it into, and empty MIDI tunes. Run it after changing the data;
the files it writes are committed."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    path = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def i8(v): return struct.pack(">b", v)
def u8(v): return struct.pack(">B", v)
def i16(v): return struct.pack(">h", v)
def i32(v): return struct.pack(">i", v)
def boolean(v): return b"\1" if v else b"\0"


def utf(s):  # DataInput.readUTF
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def rstr(s):  # GameUtils.readString: length byte (0 = null, 0xFF = little-endian u16 follows)
    if s is None or s == "":
        return b"\0"
    b = s.encode("utf-8")
    return (bytes([len(b)]) if len(b) < 255 else b"\xff" + struct.pack("<H", len(b))) + b


def png(w, h, rgba=(0, 0, 0, 0)):
    raw = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# An empty MIDI file: a header and one track that only ends.
MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"


def device():
    # A 240x320 touch phone with MicroEmulator's key codes: arrows -1..-4, fire -5, soft keys -6/-7.
    zones = [(0, 290, 60, 320, -6), (180, 290, 240, 320, -7), (90, 290, 150, 320, -5)]
    d = i32(0) + i8(1) + i8(0)                    # one key set, the default keypad 0-9 * #
    d += i8(-3) + i8(-4) + i8(-1) + i8(-2) + i8(-5)  # left right up down fire
    d += i8(-6) + i8(-7) + boolean(True)          # soft keys; the left one confirms
    d += boolean(True) + boolean(True) + i16(0) + i16(288)  # touch on, /touch.png drawn at (0,288)
    d += u8(len(zones)) + b"".join(i16(v) for z in zones for v in z)
    d += boolean(False) * 3                       # fullScreen, useOffset, showTitle
    d += b"".join(i32(v) for v in (240, 320, 240, 320, 0, 0, 240, 320))
    d += i8(2) + i8(8) + i8(16) + i8(16) + i8(0)  # medium font, ASCII 8 wide, 16 high, CJK 16 wide
    d += boolean(True) + boolean(True) + boolean(False) + boolean(False) + u8(2) + boolean(False)
    d += i32(0) + i16(0) + i16(0)
    write("/device.bin", d)


MESSAGES = [
    "(系统提示:)全队阵亡,花费[$]元可以原地复活全队。",
    "突破等级上限需要[$]元,确定吗?",
    "(系统提示:)开启隐身斗篷后,在野外行走不会遇敌。",
    "感谢您的支持!",
    "突破金钱上限需要[$]元,确定吗?",
    "金钱上限已突破,祝您游戏愉快!",
    "(系统提示:)金钱已达上限。",
    "隐身斗篷已开启,在野外按9键穿上或脱下。",
]
HINTS = ["方向键移动,5键确认。", "面对人物按5键交谈。", "右软键打开菜单。"]
# Title menu rows: label, the list the row opens (-1 none), the action code.
MENU = [("新游戏", -1, 1), ("继续游戏", 1, 2), ("音乐设置", 3, 3), ("游戏帮助", 2, 9),
        ("更多游戏", -1, 10), ("关于", 5, 12), ("退出游戏", 6, 11)]
# Paid and free features: id -> (enabled, bought, thresholds). 0 level cap, 1 money cap,
# 2 and 6 experience bonus, 3 stealth cloak, 4 revive, 5 the soft-key shop.
FEATURES = {0: (True, False, [5]), 1: (True, False, [5000]), 2: (False, False, [50]),
            3: (True, False, [0]), 4: (True, False, [0]), 5: (True, False, [0]), 6: (False, False, [50])}
# Skills learnt by level, per hero id: (level, skill item id) pairs.
LEVEL_SKILLS = {1: [2, 11]}
# Per hero id - 1: the first level, then per level: exp to next, +max HP, +max MP, +attack,
# +hit, +defence, +evasion, +speed. Heroes 1 and 4 share one table; rows 2 and 3 (enemies) are unused.
LEVEL_STATS = [[1] + sum(([10 * lv, 20, 5, 3, 1, 2, 1, 1] for lv in range(1, 11)), [])] * 4


def gamedata():
    d = i32(len(MESSAGES)) + b"".join(utf(m) for m in MESSAGES)
    d += i32(len(HINTS)) + b"".join(utf(h) for h in HINTS)
    d += i32(len(MENU)) + b"".join(utf(n) + i32(v) + i32(c) for n, v, c in MENU)
    d += u8(7) + u8(len(FEATURES))
    for fid, (on, bought, th) in sorted(FEATURES.items()):
        d += u8(fid) + boolean(on) + boolean(bought) + u8(len(th)) + b"".join(i32(t) for t in th)
    d += i32(len(LEVEL_SKILLS)) + b"".join(i32(len(LEVEL_SKILLS[k])) + b"".join(i16(v) for v in LEVEL_SKILLS[k]) for k in sorted(LEVEL_SKILLS))
    d += i32(1) + utf("勇者")
    d += i32(len(LEVEL_STATS)) + b"".join(i32(len(r)) + b"".join(i32(v) for v in r) for r in LEVEL_STATS)
    write("/gamedata.bin", i32(len(d)) + d)


# The title's help and about pages: longer than one screen, so they scroll.
HELP = ["(移动)", "方向键或2/4/6/8键移动。", "", "(确认)", "5键或左软键确认。", "", "(返回)", "右软键返回上一层。",
        "", "(菜单)", "在地图上按右软键打开菜单:", "说明、属性、装备、技能、", "道具、存档、读档、帮助、", "音量和退出。", "",
        "(商店)", "在地图上按左软键打开商店。", "", "(交谈)", "面对人物按5键交谈。", "", "(战斗)", "野外行走会遇到敌人,",
        "用攻击、技能和道具取胜。"]
ABOUT = ["勇者传说", "版本 1.0.0", "", "一个勇者出发冒险的故事:", "在村庄醒来,拜访村长,", "击败野外的野狼,",
         "最后挑战魔王。", "", "(操作)", "方向键移动,5键确认,", "右软键打开菜单或返回,", "左软键打开商店。", "", "(存档)",
         "游戏有三个存档位置,", "在菜单中存档和读档,", "标题画面选继续游戏读档。", "", "感谢游玩!"]


def config():
    # GameConfig.loadConfig then loadExtData: part, the help, about, more-games address and
    # in-game help texts, the debug and music flags, and the title art frame of each menu row.
    d = utf("1") + utf("|".join(HELP)) + utf("|".join(ABOUT))
    d += utf("http://localhost/games") + utf("右软键打开菜单或返回,左软键打开商店。")
    d += boolean(False) + boolean(True) + i32(len(MENU)) + b"".join(i32(i) for i in range(len(MENU)))
    write("/config.bin", d)


def tilemap(w, h, walls):
    base = bytes(2 if (x, y) in walls else 1 for y in range(h) for x in range(w))
    top = bytes(7 if (x, y) in walls else 0 for y in range(h) for x in range(w))
    return i32(w) + i32(h) + i8(2) + base + top + i8(0)


def actor(aid, name, x, y, facing, speed, frames, sprite, mover, serial, action, limit=0):
    # limit: how many tiles an "auto" actor may wander from its start tile.
    return (i8(aid) + rstr(name) + i16(x) + i16(y) + i8(facing) + i8(limit) + i8(speed) + i8(2)
            + rstr(frames) + rstr(sprite) + rstr(mover) + rstr(serial) + i8(0) + rstr(action))


def scene():
    w, h = 12, 10
    walls = {(x, y) for x in range(w) for y in range(h) if x in (0, w - 1) or y in (0, h - 1)}
    walls.add((6, 4))
    write("/mapdata/1.map", tilemap(w, h, walls))
    write("/mapdata/21.map", tilemap(15, 20, set()))  # the battle backdrop
    actors = [
        actor(1, "村长", 5, 2, 2, 1, "4*2*3", "2", "still", None, "say 1 0 外面有怪物出没,小心!;trigger 2;"),
        actor(2, "小狗", 9, 3, 2, 1, "4*2*3", "3", "auto", None, None, 2),
        actor(3, "卫兵", 3, 7, 1, 1, "4*2*3", "2", "serial", "xmove 2;wait 4;xmove -2;wait 4;", "say 3 0 站岗中。;"),
        actor(4, "商人", 9, 7, 2, 1, "4*2*3", "2", "still", None, "paycall 3 0;"),
    ]
    d = u8(1) + u8(1) + rstr("21 2 100 100 100;") + boolean(True)
    d += rstr("2,6/#info 踩到了机关!;$10,5/#shop 0 1 1 2 3 4;$10,6/#shop 1;$1,8/#scene 2 2 2 2;fadein;$")
    d += rstr("nfopen 1;psound 1.mid -1;")  # the field tune, which a battle gives back
    d += i32(len(actors)) + b"".join(actors)
    write("/scene/1.sce", d)
    # Scene 2: a field larger than the screen, so the camera follows the hero; (1,1) leads back.
    w, h = 20, 24
    write("/mapdata/2.map", tilemap(w, h, {(x, y) for x in range(w) for y in range(h) if x in (0, w - 1) or y in (0, h - 1)}))
    d = u8(1) + u8(2) + rstr("21 2 100 100 100;") + boolean(True)
    d += rstr("1,1/#scene 1 1 7 2;fadein;$") + rstr(None) + i32(0)
    write("/scene/2.sce", d)


EVENTS = [
    # 0: the new game; the hero wakes with a white flash (flash <paints> <r> <g> <b>).
    (False, "aplayer 1;splayer 1;money 100;item 1 3;item 3 1;stage 4 0;scene 1 2 4 2;fadein;"
            "flash 6 255 255 255;say 0 0 (勇者)|你终于醒了……;choose -1 0 要出发吗? 出发|再睡会;"
            "if choice=0;info 出发吧!;end;if choice=1;say -1 0 那就再睡一会儿吧。;end;"
            "amission 1 拜访村长;smission 1 1;"),
    # 1: the soft key's shop (feature 5).
    (True, "shop 0 1 1 2 3 4;"),
    # 2: the village chief's fight.
    (True, "choose 1 0 要挑战怪物吗? 挑战|算了;if choice=0;fight 0 0 21 1 2;"
           "if result=1;smission 1 2;say 1 0 干得好!;end;end;"),
]


def events():
    d = i32(len(EVENTS))
    for i, (repeatable, script) in enumerate(EVENTS):
        d += i32(i) + boolean(False) + boolean(repeatable) + rstr(script)
    write("/event.bin", d)


def short_list(values):
    return " ".join(str(v) for v in values) + ";"


# Fighters: index -> (name, typeId power and stat rows 0-18, skills or AI script, drops).
# Stat rows: level, exp, max HP, HP, max MP, MP, attack, hit, defence, -, speed, crit %,
# evasion %, flee %, -, -, -, -, money.
FIGHTERS = {
    0: ("史莱姆", [0, 0, 1, 5, 20, 20, 0, 0, 8, 0, 2, 0, 6, 0, 0, 0, 0, 0, 0, 0, 10], [0], None),
    1: ("勇者", [1, 0, 1, 0, 100, 100, 20, 20, 15, 0, 5, 0, 10, 5, 5, 50, 0, 0, 0, 0, 0], [12], None),
    2: ("野狼", [2, 0, 1, 15, 40, 40, 0, 0, 12, 0, 3, 0, 8, 0, 5, 0, 0, 0, 0, 0, 30], [0], [1, 50]),
    3: ("魔王", [3, 0, 9, 99, 9999, 9999, 0, 0, 500, 90, 300, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0], [0], None),
    4: ("僧侣", [1, 2, 1, 0, 80, 80, 30, 30, 8, 0, 4, 0, 8, 5, 5, 50, 0, 0, 0, 0, 0], [12], None),
}


def fighters():
    d = i32(len(FIGHTERS))
    for idx, (name, values, skills, drops) in sorted(FIGHTERS.items()):
        d += i32(idx) + rstr(name) + rstr(short_list(values))
        d += rstr(short_list(skills) if skills else None) + rstr(short_list(drops) if drops else None) + rstr(None)
    write("/property.bin", d)


# Items: id -> (group, name, description, price, params, status changes).
ITEMS = {
    1: (0, "药水", "恢复50点生命", 20, [0, 6, 1, 50, 1, 0], []),
    2: (4, "火药", "对一个敌人造成30点伤害", 30, [1, 7, 1, -30, 1, 0], []),
    3: (10, "铁剑", "攻击+10", 100, [2, 0, 0, 6, 1, 10], []),
    4: (11, "布甲", "防御+5", 80, [3, 0, 0, 8, 1, 5], []),
    5: (3, "复活药", "复活全体同伴", 50, [4, 6, 0, 50, 1, 0], []),
    6: (10, "木杖", "僧侣专用,攻击+5", 60, [2, 2, 0, 6, 1, 5], []),
    11: (24, "火球", "对一个敌人造成火焰伤害", 0, [5, 8, 5, 0, 0, 100, 1, 0], []),
    12: (20, "治疗", "恢复一个同伴40点生命", 0, [6, 6, 4, 0, 1, 40, 1, 0], []),
}


def items():
    strings, blob, offsets = [], b"", []
    for iid, (group, name, desc, price, params, mods) in sorted(ITEMS.items()):
        strings += [name, desc]
        offsets.append((iid, len(blob)))
        blob += i16(iid) + i16(group) + i16(len(strings) - 2) + i16(len(strings) - 1) + i16(price)
        blob += i16(len(params)) + b"".join(i16(v) for v in params)
        blob += i16(len(mods)) + b"".join(i16(v) for v in mods)
    d = i32(len(ITEMS)) + i32(len(strings)) + b"".join(utf(s) for s in strings)
    d += i32(len(offsets)) + b"".join(i16(i) + i32(o) for i, o in offsets)
    write("/item.bin", d + i32(len(blob)) + blob)


def effects():
    # One effect sheet, /effect/1.png with one frame; every effect shows it once on its target.
    # 2 and 3 are an enemy's attack and critical hit, 4 and 5 the party's, 6-8 items and skills.
    row = lambda b: i16(len(b)) + b
    d = i16(1) + i16(1) + i8(1) + i8(1) + i16(8)
    for e in range(1, 9):
        d += i16(2) + row(bytes([0, 1, 0])) + row(struct.pack(">bbbbb", 1, 0, -8, -24, 1))
    write("/effect.bin", d)


CLEAR = (0, 0, 0, 0)
MARK = (255, 200, 0, 120)  # cursors, selection bars and the title rows, so a player sees them
# Blank placeholder art, each at the size the code cuts it into: path -> (width, height, colour).
IMAGES = {
    "/other/3.png": (54, 12 * len(MENU), MARK), "/other/4.png": (16, 8, MARK),
    "/other/5.png": (240, 320, (24, 32, 64, 255)), "/other/7.png": (240, 20, CLEAR),
    "/other/11.png": (32, 16, CLEAR), "/other/18.png": (16, 16, CLEAR), "/other/19.png": (8, 8, MARK),
    "/other/20.png": (160, 16, CLEAR), "/other/21.png": (112, 16, CLEAR), "/other/22.png": (39, 170, CLEAR),
    "/other/23.png": (32, 16, MARK), "/other/25.png": (48, 20, MARK), "/other/26.png": (96, 20, MARK),
    "/other/27.png": (80, 28, CLEAR), "/other/29.png": (28, 140, CLEAR), "/other/31.png": (54, 40, CLEAR),
    "/other/33.png": (32, 16, MARK), "/other/34.png": (80, 10, CLEAR), "/other/36.png": (80, 10, CLEAR),
    "/other/37.png": (43, 11, CLEAR), "/other/38.png": (184, 14, CLEAR), "/other/40.png": (9 * 75, 18, CLEAR),
    "/other/41.png": (88, 8, CLEAR), "/other/43.png": (60, 8, CLEAR), "/other/47.png": (16, 16, CLEAR),
    "/other/50.png": (32, 8, CLEAR), "/other/52.png": (24, 12, CLEAR), "/other/53.png": (20, 20, CLEAR),
    "/other/60.png": (64, 16, CLEAR), "/other/61.png": (32, 16, CLEAR), "/touch.png": (240, 32, CLEAR),
    "/mappic/1.png": (48, 16, (60, 120, 60, 255)), "/mappic/21.png": (48, 16, (60, 90, 40, 255)),
    "/sprite/1.png": (216, 32, (40, 80, 200, 255)), "/sprite/2.png": (216, 32, (200, 60, 40, 255)),
    "/sprite/3.png": (216, 32, (160, 120, 60, 255)),
    "/face/1.png": (48, 48, (220, 190, 150, 255)), "/face/2.png": (48, 48, (200, 170, 140, 255)),
    "/face/21.png": (32, 32, (220, 190, 150, 255)),
    "/fighter/1.png": (96, 32, (40, 80, 200, 255)), "/fighter/0.png": (32, 32, (80, 200, 80, 255)),
    "/fighter/2.png": (32, 32, (150, 150, 150, 255)), "/fighter/3.png": (32, 32, (120, 0, 120, 255)),
    "/effect/1.png": (16, 16, (255, 255, 255, 255)),
}


if __name__ == "__main__":
    device()
    gamedata()
    config()
    events()
    scene()
    fighters()
    items()
    effects()
    for path, (w, h, colour) in IMAGES.items():
        write(path, png(w, h, colour))
    for tune in ("0", "1", "2", "3"):
        write("/audio/%s.mid" % tune, MIDI)
