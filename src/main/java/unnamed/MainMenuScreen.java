/*
 * Runs the title screen as a Scene, in up to three stages: optional touch-control hint pages, a
 * sound on/off prompt, then a seven-column ListView menu with new game, save slots, volume, a help
 * page, an about page and a confirm dialog. update takes the menu's action plus the current
 * column's type and row and acts only on confirm, while render draws whichever stage is active by
 * the same precedence. paintExtra, showsDepth and paintRowExtra take a depth or row and draw the
 * two scrolling text pages and the save-slot captions. The static musicStarted, hintsDone and
 * hintPage are shared by every instance. The paused flag, set by onActivate(false) or after a
 * successful load, stops both update and render.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends Scene {

    private Vector mainItems = new Vector(); // 主菜单项
    private Vector saveSlots = new Vector(); // 存档界面选项（存档一/存档二/存档三）
    private Vector helpPage = new Vector(); // 滚动文本页占位
    private Vector volumeOptions = new Vector(); // 音量选项（关闭/较小/较大）
    private Vector connectOptions = new Vector(); // 联网连接选项（直连/代理）
    private Vector textPage = new Vector(); // 滚动文本页占位
    private Vector confirmOptions = new Vector(); // 确认选项（确定/取消）
    private Item placeholderItem = new Item(0, (byte)0, "无", "", (short)0, null, null); // 占位项
    /**
     * The seven vectors become column indices 0 to 6 in this order, and update opens columns 1 and
     * 3 by those indices, so reordering them breaks those jumps. Both text columns hold only the
     * shared placeholder item.
     */
    private ListView menu = new ListView(new Vector[]{this.mainItems, this.saveSlots, this.helpPage, this.volumeOptions, this.connectOptions, this.textPage, this.confirmOptions}, new short[][]{{70, 3, 0, 1, 1, -1, -1}, {104, 3, 0, 1, 0, -1, -1}, {0, 1, 0, 0, 0, -1, -1}, {48, 3, 0, 1, 1, -1, -1}, {48, 2, 0, 1, 1, -1, -1}, {0, 1, 0, 0, 0, -1, -1}, {48, 2, 0, 0, 1, -1, -1}});

    private String helpText = GameConfig.titleHelp; // 说明文本
    private int scrollOffset; // 滚动偏移量
    private int scrollDelta; // 滚动增量
    private int scrollHold; // 滚动保持计数
    private int helpRedraw; // 说明页重绘计数
    /**
     * Static, so once the sound prompt has been answered, or skipped because music is off, every
     * later instance goes straight to the title menu.
     */
    private static boolean musicStarted;
    private static int hintPage = 0; // 操作提示页序号
    private static boolean hintsDone = true; // 为 false 时显示操作提示
    private int tick; // 计时器
    private Vector soundOptionsList = new Vector(); // 声音选项（开启声音/关闭声音）
    private ListView soundMenu = new ListView(new Vector[]{this.soundOptionsList}, new short[][]{{80, 2, 0, 1, 1, -1, -1}});
    private String[] slotCaptions = new String[3]; // 存档描述文本
    private int listScroll; // 列表滚动偏移量
    private int listDelta; // 列表滚动增量
    private int listHold; // 列表滚动保持计数
    private int textRedraw; // 列表重绘计数
    private boolean showTitle = false; // 是否显示标题

    /**
     * While true, update and render return at once; only onActivate(true) clears it.
     */
    private boolean paused = false;
    private int spacing;

    public MainMenuScreen(ScriptGame game) {
        super(game);
        this.spacing = 4;
        GameUtils.fillMenuItems(this.mainItems, GameConfig.names, null, GameConfig.menuTargets);
        GameUtils.fillMenuItems(this.saveSlots, new String[]{"存档一", "存档二", "存档三"}, null, null);
        GameUtils.fillMenuItems(this.confirmOptions, new String[]{"确定", "取消"}, null, null);
        // The two text columns share this one Item instance, so this setting applies to both.
        this.placeholderItem.nextList = -1;
        this.helpPage.addElement(this.placeholderItem);
        this.textPage.addElement(this.placeholderItem);
        GameUtils.fillMenuItems(this.volumeOptions, new String[]{"关闭", "较小", "较大"}, null, null);
        GameUtils.fillMenuItems(this.connectOptions, new String[]{"直连", "代理"}, null, null);
        GameUtils.fillMenuItems(this.soundOptionsList, new String[]{"开启声音", "关闭声音"}, null, null);
        // The cursor starts on row 1 (sound off) when quality is 0, otherwise on row 0 (sound on).
        // update treats a confirm on row 0 as turning sound on.
        int soundCursor = GameCanvas.quality == 0 ? 1 : 0;
        this.soundMenu.select(0, soundCursor);
        this.menu.margin = 5;
        // Without music support the sound prompt is skipped by marking music as started. Quality
        // is forced to 0, and the title art shows at once.
        if (!GameConfig.musicOn) {
            MainMenuScreen.musicStarted = true;
            GameCanvas.quality = 0;
            this.showTitle = true;
        }

        // The hint pages run only when touchEnabled is set and showTouchImage is not; hintPage is reset so they
        // begin at page 0.
        if ( Screen.touchEnabled && !Screen.showTouchImage) {
            MainMenuScreen.hintsDone = false;
            MainMenuScreen.hintPage = 0;
        } else {
            MainMenuScreen.hintsDone = true;
        }
    }

    /**
     * On activation, loads the title sprites and refreshes the slot captions from
     * game.times[1..3]. On deactivation, stops music, frees sprites and pauses the scene. Keys are
     * cleared in both branches, so no earlier key state carries across the switch.
     */
    public final void onActivate(boolean isActive) {
        if(isActive) {
            GameDataStore.loadNodeSized("/other/3.png", "titleItem", 54, 12); // 标题项
            GameDataStore.loadNodeWithFlag("/other/4.png", "titleArrow", 2); // 标题箭头
            GameDataStore.loadNode("/other/5.png", "titleBack"); // 标题背景
            GameDataStore.loadNodeWithFlag("/other/7.png", "titleBar", 1); // 标题栏
            this.slotCaptions[0] = GameUtils.formatTime(game.times[1]);
            this.slotCaptions[1] = GameUtils.formatTime(game.times[2]);
            this.slotCaptions[2] = GameUtils.formatTime(game.times[3]);
            // Music restarts on activation only after the sound prompt has been answered or
            // skipped.
            if(musicStarted) {
                MusicPlayer.play("0.mid", -1);
                showTitle = true;
            }
            // If any of the three records loads as non-null, the main cursor moves to row 1; what
            // that row does is set by GameConfig.menuActions.
            if(GameUtils.loadRecord("record1") != null || GameUtils.loadRecord("record2") != null || GameUtils.loadRecord("record3") != null) {
                menu.select(0, 1);
            }
            KeyState.clearKeys();
            paused = false;
        } else {
            MusicPlayer.stop();
            KeyState.clearKeys();
            // render reads these nodes again only after the true branch has reloaded them, because
            // paused stays true until then.
            GameDataStore.removeNode("titleItem");
            GameDataStore.removeNode("titleArrow");
            GameDataStore.removeNode("titleBack");
            GameDataStore.removeNode("star");
            paused = true;
        }
    }

    /**
     * Handles one frame of input: hint pages first, then the sound prompt, then the main menu.
     * Each stage returns, so only one runs per frame, and nothing happens while the scene is
     * paused or the message box is busy.
     */
    public final void update() {
        if(this.paused) {
            return;
        }
        // tick keeps advancing on the hint pages because render blinks their text with it.
        tick++;
        if (!MainMenuScreen.hintsDone) {
            // 操作提示页
            switch (MainMenuScreen.hintPage) {
                case 0:
                    // Page 0 waits for key 0 and page 1 for key 1. Clearing the keys stops one
                    // press from also advancing the next page.
                    if(KeyState.isKeyDown(0)) {
                        KeyState.clearKeys();
                        MainMenuScreen.hintPage++;
                        return;
                    }
                    break;
                case 1:
                    if(KeyState.isKeyDown(1)) {
                        KeyState.clearKeys();
                        MainMenuScreen.hintPage++;
                        MainMenuScreen.hintsDone = true;
                    }
                    break;
            }
            return;
        }
        boolean isHandled = false;
        // isHandled is set before the message box check, so while the prompt is up the main menu
        // is never processed in the same frame, even when the box is busy.
        if (!MainMenuScreen.musicStarted) {
            isHandled = true;
            if (game.messageBox.isIdle()) {
                int action = soundMenu.getAction();
                int row = soundMenu.getSelection(0);
                // Actions 0 and 1 leave the prompt open; any other action ends it.
                if (action == 1 || action == 0) {
                    isHandled = true;
                } else {
                    // A confirm on row 0 turns sound on. Quality is raised to at least 1, so the
                    // volume is quality*33, for example 33 at quality 1. Every other ending,
                    // including a confirm on row 1, mutes and sets quality to 0.
                    if (action == 2 && row == 0) {
                        if (GameCanvas.quality == 0) {
                            GameCanvas.quality = 1;
                        }
                        MusicPlayer.setVolume(GameCanvas.quality * 33);
                    } else {
                        MusicPlayer.setVolume(0);
                        GameCanvas.quality = 0;
                    }
                    MainMenuScreen.musicStarted = true;
                    MusicPlayer.play("0.mid", -1);
                    KeyState.clearKeys();
                    // Set to -1 so the increment at the top of the next update makes it 0,
                    // restarting the title's blink and arrow cycle.
                    tick = -1;
                    showTitle = true;
                    isHandled = true;
                }
            }
        }
        if (isHandled) {
            return;
        }
        // Action, type and row all come from the current column, menu.index, before dispatching on
        // type.
        if (game.messageBox.isIdle()) {
            int action = menu.getAction();
            int type = menu.getType(menu.index);
            int row = menu.getSelection(menu.index);
            // horizontal and frameless are set only while the cursor is in the main column.
            if (type == 0) {
                menu.horizontal = true;
                menu.frameless = true;
            } else {
                menu.horizontal = false;
                menu.frameless = false;
            }
            // Cases that break reach the backRequest at the end of this block, and cases that
            // return leave the column as it is. A break inside the nested switch of case 0 still
            // ends at that case's return.
            switch (type) {
                case 0:
                    // action 2 is a confirm. The action comes from GameConfig.menuActions for the
                    // selected entry, not from its position in the list.
                    if (action == 2) {
                        switch (GameConfig.menuActions[row]) {
                            case 1:
                                // For a new game, the elapsed-time base is reset to 0 and trigger
                                // 0 is queued as a script command.
                                GameUtils.setElapsedBase(0L);
                                game.queueCommands(new String[]{"trigger", "0"}, false);
                                return;
                            case 2:
                                // Opens the save column with the cursor on times[0]-1, floored at
                                // 0: a times[0] of 2 selects row 1, and 0 or 1 selects row 0.
                                menu.select(1, (int) Math.max(game.times[0] - 1, 0));
                                return;
                            case 3:
                                if (GameConfig.musicOn) {
                                    menu.select(3, GameCanvas.quality);
                                    return;
                                }
                                // Without music support, a message is shown and backRequest is set
                                // instead of opening the volume column.
                                game.showMessage(-1, 0, "不支持音乐", null, true);
                                menu.backRequest = 1;
                                return;
                            case 9:
                                helpRedraw = 1;
                                return;
                            case 10:
                                // Only when openUrl reports success does it wait one second and
                                // save the config. On failure it falls through to the return after
                                // the nested switch.
                                if (game.game.openUrl(GameConfig.url)) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (Exception ignored) {
                                    }
                                    game.game.saveConfig();
                                    return;
                                }
                                break;
                            case 11:
                                return;
                            case 12:
                                textRedraw = 1;
                                break;
                        }
                    }
                    return;
                case 1:
                    if (action == 2) {
                        // Rows 0 to 2 load save slots 1 to 3. A non-null result is an error
                        // message shown to the player. On success the scene pauses until it is
                        // reactivated.
                        String errorMsg = game.loadGame(row + 1, null);
                        if (errorMsg != null) {
                            game.showMessage(-1, 0, errorMsg, null, true);
                            return;
                        }
                        paused = true;
                    }
                    return;
                case 2:
                    // 滚动说明文本
                    if (KeyState.isKeyDown(2) && scrollHold == 0) {
                        scrollDelta = 1;
                        scrollHold = 3;
                    } else if (KeyState.isKeyDown(3) && scrollHold == 0) {
                        scrollDelta = -1;
                        scrollHold = 3;
                    } else {
                        scrollDelta = 0;
                    }
                    if (scrollDelta != 0) {
                        scrollHold++;
                        helpRedraw = 2;
                    } else {
                        scrollHold = 0;
                    }
                    // A confirm leaves the page through the backRequest below.
                    if (action == 2) {
                        break;
                    }
                    return;
                case 3:
                    if (action == 2) {
                        // Row 0..2 scales to volume 0, 33, 66. The row is stored as volumeLevel,
                        // so it must stay in the 0..2 range of volumeOptions.
                        MusicPlayer.setVolume(row * 33);
                        MusicPlayer.play("0.mid", -1);
                        GameCanvas.quality = row;
                        break;
                    }
                    return;
                case 5:
                    // Uses the same stepping scheme as the help page, with listDelta, listHold and
                    // textRedraw for the about text.
                    if (KeyState.isKeyDown(2) && listHold == 0) {
                        listDelta = 1;
                        listHold = 3;
                    } else if (KeyState.isKeyDown(3) && listHold == 0) {
                        listDelta = -1;
                        listHold = 3;
                    } else {
                        listDelta = 0;
                    }
                    if (listDelta != 0) {
                        listHold++;
                        textRedraw = 2;
                    } else {
                        listHold = 0;
                    }
                    if (action == 2) {
                        break;
                    }
                    return;
                case 6:
                    if (action == 2) {
                        // Row 0 (确定) saves the config and stays. Row 1 (取消) breaks to the
                        // backRequest.
                        if (row == 0) {
                            game.game.saveConfig();
                            return;
                        }
                        break;
                    }
                    return;
                default:
                    return;
            }
            // Reached only from a break above: a confirm on the help page, the volume column or
            // the about page, or on the cancel row.
            menu.backRequest = 1;
        }
    }

    /**
     * Picks the same stage as update: hint pages first, then the title menu once musicStarted,
     * otherwise the sound prompt. The view offset is applied either by Screen.applyOffset followed
     * by clearBorders, or by translating by viewX/viewY and back, so the transform is unchanged on
     * return.
     */
    public final void render(Graphics graphics) {
        if(this.paused) {
            return;
        }
        graphics.setClip(0, 0, Screen.viewW, Screen.viewH);
        if (!MainMenuScreen.hintsDone) {
            if (MainMenuScreen.hintPage == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Screen.viewW, Screen.viewH);
                String line1 = "游戏中操作统一如下";
                GameUtils.drawWrappedText(line1, 240, 0, 99, graphics, (Screen.viewW - GameUtils.stringWidth(line1)) / 2, 10);
                // Skipped when tick is a multiple of 5, so the prompt blinks off one frame in
                // five.
                if(tick % 5 != 0) {
                    String btnTip = "请点击(确定)继续";
                    GameUtils.drawWrappedText(btnTip, 240, 0, 99, graphics, (Screen.viewW - GameUtils.stringWidth(btnTip)) / 2, 80);
                }
                graphics.setColor(0xcccccc);
                // A grey box over the lower-left half marks the confirm touch area; page 1 marks
                // the lower-right half for cancel.
                graphics.fillRect(1, Screen.viewH - 61, Screen.viewW / 2 - 10, 60);
                graphics.setColor(0);
                String areaTip = "(左下)区域为(确定)";
                GameUtils.drawWrappedText(areaTip, 96, 0, 99, graphics, 10, 270);
                return;
            }
            if (MainMenuScreen.hintPage == 1) {
                graphics.fillRect(0, 0, Screen.viewW, Screen.viewH);
                String line1 = "游戏中操作统一如下";
                GameUtils.drawWrappedText(line1, 240, 0, 99, graphics, (Screen.viewW - GameUtils.stringWidth(line1)) / 2, 10);
                if(tick % 5 != 0) {
                    String btnTip = "请点击(取消)继续";
                    GameUtils.drawWrappedText(btnTip, 240, 0, 99, graphics, (Screen.viewW - GameUtils.stringWidth(btnTip)) / 2, 80);
                }
                graphics.setColor(0xcccccc);
                graphics.fillRect(Screen.viewW / 2 + 10, Screen.viewH - 61, Screen.viewW / 2 - 11, 60);
                graphics.setColor(0);
                String areaTip = "(右下)区域为(取消)";
                GameUtils.drawWrappedText(areaTip, 96, 0, 99, graphics, Screen.viewW / 2 + 12, 270);
            }
            return;
        }
        if (MainMenuScreen.musicStarted || !MainMenuScreen.hintsDone) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.viewW, Screen.viewH);
            if (Screen.useOffset) {
                Screen.applyOffset(graphics);
            }
            // The title art is drawn over the black fill except while the help column (type 2) is
            // current.
            if (this.showTitle) {
                if (menu.getType(menu.index) != 2) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Screen.viewW, Screen.viewH);
                    GameDataStore.getNode("titleBack").draw(graphics, 6, 30);
                    Sprite titleBar = GameDataStore.getNode("titleBar");
                    titleBar.draw(graphics, 32, 107);
                    int row = menu.getSelection(0);
                    Sprite titleItem = GameDataStore.getNode("titleItem");
                    // GameConfig.titleFrames maps the main cursor row to the frame of the title image.
                    titleItem.drawFrame(graphics, GameConfig.titleFrames[row], 36, 110);
                    Sprite arrows = GameDataStore.getNode("titleArrow");
                    // (tick/5)%3 steps through 0, 1 and 2 every five ticks, moving the left arrow
                    // from x 5 to 3 and the right arrow from 101 to 103. At tick 12 the step is 2,
                    // giving 3 and 103.
                    arrows.drawFrame(graphics, 0, 5 - (tick / 5) % 3, 109);
                    arrows.drawFrame(graphics, 1, 101 + (tick / 5) % 3, 109);
                }
            }
            // When applyOffset is not used, only the menu is shifted by viewX/viewY; the title art
            // above stays in screen coordinates.
            if(!Screen.useOffset && (Screen.viewX != 0 || Screen.viewY != 0)) {
                graphics.translate(Screen.viewX, Screen.viewY);
            }
            this.menu.paint(this, graphics);
            if(Screen.useOffset) {
                Screen.clearBorders(graphics);
            } else if (Screen.viewX != 0 || Screen.viewY != 0) {
                graphics.translate(-Screen.viewX, -Screen.viewY);
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.viewW, Screen.viewH);
        // Control instructions appear only in touch mode without the touch image, and blink like
        // the hint pages.
        if (Screen.touchEnabled && !Screen.showTouchImage) {
            if (tick % 5 != 0) {
                String msg = "按手机(方向键)移动选择光标";
                GameUtils.drawWrappedText(msg, 240, 0, 99, graphics, (Screen.viewW - GameUtils.stringWidth(msg)) / 2, 200);
                msg = "按屏幕(左下)区域(确定)";
                GameUtils.drawWrappedText(msg, 240, 0, 99, graphics, (Screen.viewW - GameUtils.stringWidth(msg)) / 2, 230);
            }
        }
        if (Screen.useOffset) {
            Screen.applyOffset(graphics);
        } else if (Screen.viewX != 0 || Screen.viewY != 0) {
            graphics.translate(Screen.viewX, Screen.viewY);
        }
        this.soundMenu.paint(this, graphics);
        if (Screen.useOffset) {
            Screen.clearBorders(graphics);
        } else if (Screen.viewX != 0 || Screen.viewY != 0) {
            graphics.translate(-Screen.viewX, -Screen.viewY);
        }
    }

    /**
     * Draws the scrolling text column for the given depth: the help text for type 2 and
     * GameConfig.aboutText for type 5. It also applies any scroll step that update has queued.
     * Returns true for those two and for the main column once music has started, and false
     * otherwise.
     */
    public final boolean paintExtra(Graphics graphics, int depth) {
        int type = this.menu.getType(depth);
        if (MainMenuScreen.musicStarted && (type == 0)) {
            return true;
        }
        int listX;
        int listY;
        int listW;
        int listH;
        int textX;
        int textY;
        int scrollBarX;
        int scrollBarY;
        int textLines;
        int totalLines;
        int barTop;
        // 说明文本页
        if (type == 2) {
            listX = 7;
            listY = 3;
            // Undoes the viewX/viewY translation so the page is drawn in screen coordinates. The
            // same condition reapplies it before returning.
            if (!Screen.useOffset && (Screen.viewX != 0 || Screen.viewY != 0)) {
                graphics.translate(-Screen.viewX, -Screen.viewY);
            }
            // With margin 5 the text box is viewW-17 by viewH-13 and text starts at (11, 7). The
            // bar is drawn at textX+listW-3, so a viewW of 240 gives listW 223 and a bar at x 231.
            listW = Screen.viewW - listX - (this.menu.margin << 1);
            listH = Screen.viewH - listY - (this.menu.margin << 1);
            textX = this.menu.margin + 6;
            textY = this.menu.margin + 2;
            scrollBarX = textX + listW + 2;
            scrollBarY = textY;
            // This is the number of visible lines. The clamp below keeps scrollOffset between
            // textLines-totalLines and 0, for example -15 to 0 for 10 visible lines of 25. When
            // the text fits, the offset ends at 0.
            textLines = listH / Screen.rowHeight;
            // 每帧都整页重绘
            this.helpRedraw = 1;
            if (this.helpRedraw == 1) {
                graphics.setClip(0, 0, Screen.viewW, Screen.viewH);
                graphics.setColor(0);
                graphics.fillRect(0, 0, Screen.viewW, Screen.viewH);
                // 显示边框
                GameUtils.drawHighlightBox(graphics, 4, 2, Screen.viewW - 8, Screen.viewH - 5, 0);
                // drawWrappedText draws from line -scrollOffset and returns the total wrapped line
                // count, which sizes both the scroll range and the bar.
                totalLines = GameUtils.drawWrappedText(this.helpText, listW - 4, -this.scrollOffset, textLines, graphics, textX, textY + 4);
            } else {
                totalLines = GameUtils.drawWrappedText(this.helpText, listW - 4, 99, textLines, graphics, textX, textY + 4);
            }
            // Applies the step queued by update, which lifted scrollHold to 4. Resetting
            // scrollHold to 1 means update must first see it drop back to 0 before starting
            // another step.
            if (this.scrollHold > 3) {
                this.scrollOffset += this.scrollDelta;
                // 滚动范围
                if (this.scrollOffset < textLines - totalLines) {
                    this.scrollOffset = textLines - totalLines;
                }
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
                this.scrollHold = 1;
            }
            if (this.helpRedraw == 1) {
                graphics.setClip(0, 0, Screen.viewW, Screen.viewH);
                graphics.setColor(0x7a6a4e);
                // The track spans listH. The thumb's top and length are listH scaled by first
                // visible line over total lines and by visible lines over total lines.
                graphics.fillRect(scrollBarX - 5, scrollBarY, 3, listH);
                graphics.setColor(0xfce399);
                // 计算滚动条位置
                barTop = (-this.scrollOffset * listH) / totalLines;
                // 计算滚动条长度
                int barLength = (textLines * listH) / totalLines;
                // 滚动条高度调整（避免碎片）
                if (Math.abs((barTop + barLength) - listH) < 2) {
                    // Example: listH 201 with 10 of 25 lines at offset -15 gives barTop 120 and
                    // length 80, ending at 200. The 1-pixel gap is closed by extending the length
                    // to 81.
                    barLength = listH - barTop;
                }
                graphics.fillRect(scrollBarX - 5, scrollBarY + barTop, 3, barLength);
            }
            // The frame is drawn after the text and bar, so it lies on top of them.
            GameUtils.drawButtonFrame(graphics, 4, 2, Screen.viewW - 8, Screen.viewH - 5, 0, 0);
            if (this.helpRedraw > 0) {
                this.helpRedraw--;
            }
            if (!Screen.useOffset && (Screen.viewX != 0 || Screen.viewY != 0)) {
                graphics.translate(Screen.viewX, Screen.viewY);
            }
            return true;
        }
        // 第二个文本页
        if (type == 5) {
            // Same layout, scrolling and scroll bar as the help page, but with listScroll,
            // listHold and textRedraw.
            listX = 7;
            listY = 3;
            if (!Screen.useOffset && (Screen.viewX != 0 || Screen.viewY != 0)) {
                graphics.translate(-Screen.viewX, -Screen.viewY);
            }
            listW = Screen.viewW - listX - (this.menu.margin << 1);
            listH = Screen.viewH - listY - (this.menu.margin << 1);
            textX = this.menu.margin + 6;
            textY = this.menu.margin + 2;
            scrollBarX = textX + listW + 2;
            scrollBarY = textY;
            textLines = listH / Screen.rowHeight;
            // 每帧都整页重绘
            this.textRedraw = 1;
            if (this.textRedraw == 1) {
                graphics.setClip(0, 0, Screen.viewW, Screen.viewH);
                graphics.setColor(0);
                graphics.fillRect(0, 0, Screen.viewW, Screen.viewH);
                // 显示边框
                GameUtils.drawHighlightBox(graphics, 4, 2, Screen.viewW - 8, Screen.viewH - 5, 0);
                // The about text starts at line -listScroll; the returned total bounds listScroll
                // and sizes the bar.
                totalLines = GameUtils.drawWrappedText(GameConfig.aboutText, listW - 4, -this.listScroll, textLines, graphics, textX, textY + 4);
            } else {
                totalLines = GameUtils.drawWrappedText(GameConfig.aboutText, listW - 4, 99, textLines, graphics, textX, textY + 4);
            }
            if (this.listHold > 3) {
                this.listScroll += this.listDelta;
                // 滚动范围
                if (this.listScroll < textLines - totalLines) {
                    this.listScroll = textLines - totalLines;
                }
                if (this.listScroll > 0) {
                    this.listScroll = 0;
                }
                this.listHold = 1;
            }
            if (this.textRedraw == 1) {
                graphics.setClip(0, 0, Screen.viewW, Screen.viewH);
                graphics.setColor(0x7a6a4e);
                graphics.fillRect(scrollBarX - 5, scrollBarY, 3, listH);
                graphics.setColor(0xfce399);
                // 计算滚动条位置
                barTop = (-this.listScroll * listH) / totalLines;
                // 计算滚动条长度
                int barLength = (textLines * listH) / totalLines;
                // 滚动条高度调整（避免碎片）
                if (Math.abs((barTop + barLength) - listH) < 2) {
                    barLength = listH - barTop;
                }
                graphics.fillRect(scrollBarX - 5, scrollBarY + barTop, 3, barLength);
            }
            GameUtils.drawButtonFrame(graphics, 4, 2, Screen.viewW - 8, Screen.viewH - 5, 0, 0);
            if (this.textRedraw > 0) {
                this.textRedraw--;
            }
            if (!Screen.useOffset && (Screen.viewX != 0 || Screen.viewY != 0)) {
                graphics.translate(Screen.viewX, Screen.viewY);
            }
            return true;
        }
        return false;
    }

    /**
     * True for the main column and for the current column, so at most two depths answer true.
     */
    public final boolean showsDepth(int depth) {
        return depth == 0 || depth == this.menu.index;
    }

    /**
     * Adds a saved-time caption to the right of a save-slot row, only while the save column is
     * current.
     */
    public final void paintRowExtra(Graphics graphics, int depth, Object entry, int row, int x, int y) {
        int type = this.menu.getType(this.menu.index);
        if (type != 1) {
            return;
        }
        // 仅为已有存档的槽位显示描述
        if (this.game.times[row + 1] <= 0) {
            return;
        }
        // Row r reads times[r+1] and slotCaptions[r], which onActivate fills from that same times
        // entry. The caption is drawn 65 pixels to the right, 104 wide, in up to 9 lines.
        GameUtils.drawWrappedText(slotCaptions[row], 104, 0, 9, graphics, x + 65, y);
    }
}
