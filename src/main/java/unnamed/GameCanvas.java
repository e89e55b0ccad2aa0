package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private GameMIDlet midlet;
   // Game
   private ScriptGame gameScreen;
   // Game speed
   private int frameRate = Screen.frameRate;
   public static boolean fastMode;
   public static int quality = 2;
   private static boolean soundEnabled = true;

   // Game Loop
   private boolean running;
   private boolean paused;
   private boolean hidden;
   private int frameCount = 0;

   // Buffer
   private Image offscreenImage;
   private int[] pixelBuffer;
   private int[] scaledPixels;

   private Graphics offscreenGraphics;
   private Graphics screenGraphics;

   private Sprite frameSprite;

   // Constructor
   public GameCanvas(GameMIDlet midlet) {
      this.midlet = midlet;

      PaymentState.init(midlet);
      setFullScreenMode(true);
      running = true;

      byte[] config;
      // Byte 0 is quality and byte 1 the sound flag (0 off, anything else on). A missing or short
      // record keeps the defaults: quality 2, sound on.
      if ((config = GameUtils.loadRecord("config")) != null) {
         if (config.length > 0) {
            quality = config[0];
         }
         if (config.length > 1) {
            soundEnabled = (config[1] == 0) ? false : true;
         }
      }
      // With the default quality of 2 the volume is 80.
      MusicPlayer.setVolume(quality * 40);

      GameUtils.createBuffers();
      GameUtils.hasPlatformClass();

      // frameSprite exists only when this flag is set here. paint draws it under the same flag.
      if (Screen.hasFrame) {
         GameDataStore.loadNodeSized("/other/" + Screen.frameId + ".png", "imgframe", Screen.frameWidth, Screen.frameHeight);
         frameSprite = GameDataStore.getNode("imgframe");
      }
   }

   // Touch and Key events
   protected final void pointerPressed(int touchX, int touchY) {
      KeyState.handleTouch(touchX, touchY, true);
   }

   protected final void pointerReleased(int touchX, int touchY) {
      KeyState.handleTouch(touchX, touchY, false);
   }

   public final void keyPressed(int keyCode) {
      KeyState.setKeyState(true, keyCode);
   }

   public final void keyReleased(int keyCode) {
      KeyState.setKeyState(false, keyCode);
   }

   // Pause and Resume
   protected final void hideNotify() {
      paused = true;
      // Keys are cleared so a key held when visibility changed is not left down.
      KeyState.clearKeys();
      MusicPlayer.fade();
   }

   protected final void showNotify() {
      paused = false;
      KeyState.clearKeys();
      MusicPlayer.replay();
   }

   // Game Loop
   public final void run() {
      // Any exception escaping the loop ends it silently and falls through to exiting the MIDlet.
      try {
         long frameStart;
         while (running) {
            // While hidden, the loop polls every 100 ms and neither updates nor paints.
            if (paused) {
               try {
                  Thread.sleep(100);
               } catch (Exception exception) {
               }
            } else {
               frameStart = System.currentTimeMillis();
               long updateStart = System.currentTimeMillis();

               // Created on the loop thread. Until it exists, paint shows the loading text.
               if (gameScreen == null) {
                  gameScreen = new ScriptGame(this);
               }

               ScriptGame game = gameScreen;

               // A script step is in progress while pendingSteps > 0. New script commands run only
               // when no step is pending and delayTicks has run down.
               game.dirty = game.pendingSteps > 0;

               if (game.delayTicks > 0) {
                  game.delayTicks--;
               }

               ScriptGame state = game;
               // Payment flow, advanced one state per frame and only while the message box is
               // idle, so each prompt is dismissed before the next state runs. States: 1 info, 2
               // confirm, 3 read choice, 4 prepare and confirm again, 5 read choice, 6 pay, 7
               // apply result. Every other value, including 8 and 9, ends the flow.
               if (state.payFlag > 0 && state.messageBox.isIdle()) {

                  switch (state.payFlag) {
                     case 1: {
                        ScriptGame st = state;
                        // Indexes 0 and 1 go on to a confirmation (state 2). Indexes 3 and 4 skip
                        // straight to state 4. Any other index ends the flow.
                        switch (state.payIndex) {
                           case 0: {
                              st.showMessage(-1, 0, "(\u7cfb\u7edf\u63d0\u793a: )\u89d2\u8272\u5df2\u8fbe\u5230("
                                    + FeatureTriggers.getValue(0, st.payArgs[0]) + ")\u7b49\u7ea7\u4e0a\u9650", (String) null,
                                    false);
                              st.payFlag = 2;
                              break;
                           }
                           case 1: {
                              st.showMessage(-1, 0, GameConfig.messages[6], (String) null, false);
                              st.payFlag = 2;
                              break;
                           }
                           case 3: {
                              st.showMessage(-1, 0, GameConfig.messages[2], (String) null, false);
                              st.payFlag = 4;
                              break;
                           }
                           case 4: {
                              st.showMessage(-1, 0, GameConfig.messages[0], (String) null, false);
                              st.payFlag = 4;
                              break;
                           }
                           default: {
                              st.payFlag = 9;
                              break;
                           }
                        }

                        break;
                     }
                     case 2: {
                        ScriptGame st = state;
                        switch (state.payIndex) {
                           case 0: {
                              st.showMessage(-1, 0, "\u7a81\u7834\u4e0a\u9650?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              st.payFlag = 3;
                              break;
                           }
                           case 1: {
                              st.showMessage(-1, 0, "\u5f00\u542f\u5b58\u6863?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              st.payFlag = 3;
                              break;
                           }
                           default: {
                              st.payFlag = 9;
                              break;
                           }
                        }

                        break;
                     }
                     case 3: {
                        ScriptGame st = state;
                        // choiceIndex 0 is the first option of the prompt. Any other answer
                        // cancels the flow.
                        if (state.choiceIndex == 0) {
                           switch (st.payIndex) {
                              case 0: {
                                 st.showMessage(-1, 0, GameConfig.messages[1], null, false);
                                 st.payFlag = 4;
                                 break;
                              }
                              case 1: {
                                 st.showMessage(-1, 0, GameConfig.messages[4], null, false);
                                 st.payFlag = 4;
                                 break;
                              }
                              default: {
                                 st.payFlag = 9;
                                 break;
                              }
                           }
                        } else {
                           st.payFlag = 9;
                        }

                        break;
                     }
                     case 4: {
                        ScriptGame st = state;
                        int code = 0;

                        // Selects the code passed to PaymentState.prepare for each payIndex.
                        // Indexes not listed, such as 2, keep code 0.
                        switch (st.payIndex) {
                           case 0: {
                              code = 11;
                              break;
                           }
                           case 1: {
                              code = 17;
                              break;
                           }
                           case 3: {
                              code = 3;
                              break;
                           }
                           case 4: {
                              code = 2;
                           }
                           default: {
                              break;
                           }
                        }

                        PaymentState.prepare(1, code);

                        switch (st.payIndex) {
                           case 0: {
                              st.showMessage(-1, 0, "\u7a81\u7834\u4e0a\u9650?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              st.payFlag = 5;
                              break;
                           }
                           case 1: {
                              st.showMessage(-1, 0, "\u5f00\u542f\u5b58\u6863?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              st.payFlag = 5;
                              break;
                           }
                           case 3: {
                              st.showMessage(-1, 0, "\u5f00\u542f\u5b58\u6863?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              st.payFlag = 5;
                              break;
                           }
                           case 4: {
                              st.showMessage(-1, 0, "\u786e\u5b9a\u590d\u6d3b?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              st.payFlag = 5;
                           }
                           default: {
                              break;
                           }
                        }

                        break;
                     }
                     case 5: {
                        ScriptGame st = state;
                        if (state.choiceIndex == 0) {
                           st.updatePayment(false);
                           st.payFlag = 6;
                        } else {
                           st.payFlag = 9;
                        }
                        break;
                     }
                     case 6: {
                        // Only a successful pay() reaches state 7. A failure ends the flow without
                        // applying anything.
                        if (PaymentState.pay()) {
                           state.payFlag = 7;
                        } else {
                           state.payFlag = 9;
                        }

                        break;
                     }
                     case 7: {
                        ScriptGame st = state;
                        // result starts at 1, and only 2 or 3 produce an error message. Index 4
                        // never triggers a feature; it only sets payDone.
                        byte result = 1;
                        switch (st.payIndex) {
                           case 0: {
                              st.showMessage(-1, 0, "(\u7cfb\u7edf\u63d0\u793a\uff1a)\u60a8\u5df2\u7ecf\u6c38\u4e45\u7a81\u7834"
                                    + FeatureTriggers.getValue(0, st.payArgs[0]) + "\u7ea7\u4e0a\u9650\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01", (String) null, false);
                              result = FeatureTriggers.trigger((byte) 0, st.payArgs[0]);
                              // Extra payArgs are optional. When more than one is present, index 0
                              // reads entries 1 to 3, so it needs at least four.
                              if (st.payArgs.length > 1) {
                                 st.levelUp(0, st.payArgs[1], st.payArgs[2], st.payArgs[3] == 1);
                              }
                              break;
                           }
                           case 1: {
                              result = FeatureTriggers.trigger((byte) 1, st.payArgs[0]);
                              st.showMessage(-1, 0, GameConfig.messages[5], (String) null, false);
                              if (st.payArgs.length > 1) {
                                 st.money += st.payArgs[1];
                              }
                              break;
                           }
                           case 3: {
                              st.showMessage(-1, 0, GameConfig.messages[7], (String) null, false);
                              result = FeatureTriggers.trigger((byte) 3, st.payArgs[0]);
                              break;
                           }
                           case 4: {
                              st.payDone = true;
                              break;
                           }
                           default: {
                              break;
                           }
                        }

                        if (result == 2) {
                           st.showMessage(-1, 0, "\u5f00\u542f\u529f\u80fd\u5931\u8d25!", (String) null, false);
                        } else if (result == 3) {
                           st.showMessage(-1, 0, "\u4fdd\u5b58\u5931\u8d25,\u8bf7\u624b\u52a8\u5b58\u6863.", (String) null, false);
                        }

                        st.payFlag = 9;
                        break;
                     }
                     // Ends the flow: releases the step and transition this flow holds and returns
                     // to idle (0).
                     default: {
                        state.pendingSteps--;
                        state.transitions--;
                        state.payFlag = 0;
                     }
                  }
               }

               if (!game.dirty && game.delayTicks == 0) {
                  RingBuffer queue = game.commandQueue;
                  if (queue.size > 0) {
                     game.busy = false;
                     game.runScript();
                  }
               }

               // The scene is disabled while any transition is active and re-enabled when the
               // count returns to 0. sceneReady records the disabled state so setEnabled is called
               // once per change.
               if (game.transitions > 0 && !game.sceneReady) {
                  game.scene.setSpritesEnabled(false);
                  game.sceneReady = true;
               }

               if (game.transitions == 0 && game.sceneReady) {
                  game.scene.setSpritesEnabled(true);
                  game.sceneReady = false;
               }

               int j;
               for (j = 0; j < game.handlers.length; j++) {
                  if (game.handlers[j] != null) {
                     Scene handler = game.handlers[j];
                     if (handler.active) {
                        game.handlers[j].update();
                     }
                  }
               }

               PoemPrinter printer = game.poemPrinter;
               // The printer reveals one character each time counter reaches mode. Once finished,
               // it lingers frameRate*30 ticks in mode 0 or frameRate*2 otherwise; with frameRate 5
               // that is 150 or 10 ticks. Closing it then releases its step.
               if (printer.ready) {
                  printer.counter++;

                  if (printer.finished) {
                     if (printer.mode == 0 && printer.counter > Screen.frameRate * 30
                           || printer.mode != 0 && printer.counter > Screen.frameRate << 1) {
                        PoemPrinter printerRef = printer;
                        printer.ready = false;
                        printerRef.text = null;
                        printerRef.lineWidths = null;

                        printerRef.owner.pendingSteps--;
                        printerRef.owner.transitions--;
                        printerRef.owner.pendingExit = false;
                     }
                  } else if (printer.counter >= printer.mode) {
                     // Text runs in vertical columns: each character moves down by listCols. When
                     // lineWidths[charIndex] characters fill a column, the next column starts
                     // listRows to the left at startY.
                     if (printer.lineIndex >= printer.lineWidths[printer.charIndex] - 1) {
                        printer.lineIndex = 0;
                        printer.drawX -= Screen.columnStep;
                        printer.drawY = printer.startY;
                        printer.charIndex++;
                     } else {
                        printer.lineIndex++;
                        printer.drawY += Screen.lineStep;
                     }

                     // textLength counts the revealed characters. laidOut tells paint to draw the
                     // new one.
                     if (++printer.textLength >= printer.text.length()) {
                        printer.finished = true;
                     } else {
                        printer.counter = 0;
                        printer.laidOut = true;
                     }
                  }
               }

               MessageBox box = game.messageBox;
               boolean finished = false;

               if (box.open) {
                  if (box.autoAdvance) {
                     // Auto-advance closes after 10*(frameRate*4)/25 ticks, using integer division;
                     // with frameRate 5 that is 200/25 = 8 ticks.
                     if (++box.waitTicks > 10 * (Screen.frameRate << 2) / 25) {
                        finished = true;
                     }
                  } else if (!box.selectFlash) {
                     // Key group 6 advances the text. A box with choices in debugMode uses group 0
                     // instead.
                     int keyGroup = 6;
                     if (box.choices != null && GameConfig.debugMode) {
                        keyGroup = 0;
                     }
                     if (KeyState.isKeyDown(keyGroup)) {
                        box.selectFlash = true;
                        // The end-of-text check uses segEnd from before advanceSegment, so the
                        // press that shows the last segment also closes the box.
                        box.segStart = box.segEnd - 1;
                        if (box.segEnd == box.fullText.length()) {
                           finished = true;
                           box.waitTicks = 0;
                        }
                        box.advanceSegment();
                        box.shownText = box.fullText.substring(box.segStart, box.segEnd);
                        KeyState.clearKeys();
                     }
                     if (box.choices != null) {
                        if (KeyState.isKeyDown(4)) {
                           // The choice cursor is kept within 0 to size-1. Keys are cleared so one
                           // press moves it once.
                           if (--box.choiceCursor < 0) {
                              box.choiceCursor = 0;
                           }
                           KeyState.clearKeys();
                        }
                        if (KeyState.isKeyDown(5)) {
                           if (++box.choiceCursor >= box.choiceLabels.size()) {
                              box.choiceCursor = box.choiceLabels.size() - 1;
                           }
                           KeyState.clearKeys();
                        }
                     }
                  }

                  // The choice is copied to the owner before closing, because payment states 3 and
                  // 5 read choiceIndex.
                  if (finished) {
                     if (box.choices != null) {
                        box.owner.choiceIndex = box.choiceCursor;
                     }
                     box.open = false;
                     box.owner.pendingSteps--;
                     box.owner.transitions--;
                  }
                  box.blinkTick++;
               }

               long updateEnd = System.currentTimeMillis();

               repaint();
               serviceRepaints();

               long paintEnd = System.currentTimeMillis();

               long remaining;
               // Frame budget is 1000/frameRate ms, kept 7 ms short. Example: frameRate 20 gives
               // 50 ms; if update and paint took 30 ms, the loop sleeps 13 ms. No sleep happens
               // once the budget is used up.
               if ((remaining = (long) (1000 / frameRate) - System.currentTimeMillis() + frameStart) - (long) 7 > 0L) {
                  try {
                     Thread.sleep(remaining - (long) 7);
                  } catch (Exception remainingEx) {
                  }
               }
            }
         }
      } catch (Exception e) {
      }

      // Reached once running is false (see saveConfig) or after an exception.
      midlet.notifyDestroyed();
      midlet.destroyApp(true);
   }

   // Render
   protected final void paint(Graphics g) {
      g.setFont(Screen.font);
      Graphics canvas = g;
      // In animate mode the frame is drawn offscreen at view size, then scaled onto the screen at
      // the end of paint.
      if (Screen.scaled) {
         if (Screen.scaled) {
            if (offscreenImage == null) {
               offscreenImage = Image.createImage(Screen.viewW, Screen.viewH);
               pixelBuffer = new int[Screen.viewW * Screen.viewH];
               // Holds the 2x-scaled frame: (viewW*2)*viewH*2 = 4 * viewW * viewH ints. It is
               // allocated once, on the first animated paint.
               scaledPixels = new int[(Screen.viewW << 1) * Screen.viewH << 1];
               offscreenGraphics = offscreenImage.getGraphics();
            }
         }
         offscreenGraphics.setFont(Screen.font);
         screenGraphics = g;
         canvas = offscreenGraphics;
      } else if (Screen.fullScreen) {
         Screen.applyOffset(g);
      }

      // The loading screen is shown while hidden or before the game exists.
      if (hidden || gameScreen == null) {
         canvas.setColor(0);
         canvas.fillRect(0, 0, Screen.viewW, Screen.viewH);
         canvas.setColor(0xFFFFFF);
         String str1 = "\u8bfb\u53d6\u4e2d";
         canvas.drawString(str1, Screen.viewW - Screen.charWidth * 3 - 10, Screen.viewH - Screen.rowHeight - 3, 0);
      } else {
         ScriptGame game = gameScreen;
         // pendingExit hides scene and overlays; message boxes are still drawn.
         if (!game.pendingExit) {
            for (int i = 0; i < game.handlers.length; i++) {
               if (game.handlers[i] != null) {
                  Scene handler = game.handlers[i];
                  if (handler.active) {
                     game.handlers[i].render(canvas);
                  }
               }
            }
            Graphics g2 = canvas;
            g2.setClip(0, 0, Screen.viewW, Screen.viewH);

            Graphics g3 = g2;
            ScriptGame game2 = game;
            // flashR counts down one per paint while the view is filled with the flash colour.
            if (game.flashR > 0) {
               game2.flashR--;
               g3.setColor(game2.flashG, game2.flashB, game2.flashTime);
               g3.fillRect(0, 0, Screen.viewW, Screen.viewH);
            }

            Graphics g4 = g3;
            ScriptGame game3 = game2;
            if (game2.filmMode) {
               game3.pendingCount++;
            } else {
               game3.pendingCount--;
            }
            // filmOffset steps once per paint toward or away from the bars. Each step adds 3 px to
            // both the top and bottom bar.
            game3.pendingCount = GameUtils.clamp(game3.pendingCount, 7);

            if (game3.pendingCount > 0 && game3.activeHandler == 4) {
               int barHeight = game3.pendingCount * 3;
               g4.setColor(0);
               g4.fillRect(0, 0, Screen.viewW, barHeight);
               g4.fillRect(0, Screen.viewH - barHeight, Screen.viewW, barHeight);
            }

            Graphics g5 = g4;
            if (game3.movieMode && game3.activeHandler == 4) {
               // Leaves a 96 px band in the middle; with viewH 320 each bar is 112 px.
               int barHeight = (Screen.viewH - 96) / 2;
               g5.setColor(0);
               g5.fillRect(0, 0, Screen.viewW, barHeight);
               g5.fillRect(0, Screen.viewH - barHeight, Screen.viewW, barHeight);
            }

            Graphics g6 = g5;
            ScriptGame game4 = game3;
            // Darkens everything outside a square around tile 0 whose half-size is maskLevel*16.
            // The 16 px corner frames round it off.
            if (game3.maskOn && game4.activeHandler == 4) {
               g6.setColor(0);
               Actor tile = game4.scene.findSprite(0);
               int cx = tile.pixelX + game4.scene.offsetX + 8;
               int cy = tile.pixelY + game4.scene.offsetY + 8;
               int maskSize = game4.maskLevel << 4;

               int top = cy - maskSize;
               int clampTop = Math.min(0, top);
               int left = cx - maskSize;
               int clampLeft = Math.min(0, left);
               int right = cx + maskSize;
               int maxRight = Math.max(Screen.viewW, right);
               int bottom = cy + maskSize;
               int maxBottom = Math.max(Screen.viewH, bottom);

               g6.fillRect(clampLeft, clampTop, left - clampLeft, 320);
               g6.fillRect(right, clampTop, maxRight - right, 320);
               g6.fillRect(0, clampTop, 240, top);
               g6.fillRect(0, bottom, 240, maxBottom);

               Sprite mask = GameDataStore.getNode("mask");
               mask.drawFrame(g6, 0, left, top);
               mask.drawFrame(g6, 1, right - 16, top);
               mask.drawFrame(g6, 2, left, bottom - 16);
               mask.drawFrame(g6, 3, right - 16, bottom - 16);

               g6.setClip(0, 0, Screen.viewW, Screen.viewH);
            }
         }

         PoemPrinter printer = game.poemPrinter;
         Graphics g7 = canvas;
         PoemPrinter printerRef = printer;
         if (printer.ready) {
            // This path draws only the newly revealed character, at textLength, relying on earlier
            // frames' pixels staying on screen. The branch below redraws all revealed characters
            // with the same column rules used in run.
            if (printerRef.laidOut && !printerRef.finished) {
               char ch = printerRef.text.charAt(printerRef.textLength);
               // Characters that would fall below or to the left of the view are skipped.
               if (printerRef.drawY + Screen.lineHeight < Screen.viewH && printerRef.drawX + Screen.narrowCharWidth > 0) {
                  int color = Screen.textShadow ? 0xFFFFFF : 0xFFFFFF;
                  g7.setColor(color);
                  UiPainter.drawChar(g7, ch, printerRef.drawX, printerRef.drawY, true);
                  printerRef.laidOut = false;
               }
            } else if (printerRef.laidOut && printerRef.mode == 0) {
               int line = 0;
               int x = printerRef.startX;
               int y = printerRef.startY;
               int col = 0;
               for (int i = 0; i < printerRef.textLength; i++) {
                  if (y + Screen.lineHeight < Screen.viewH && x + Screen.narrowCharWidth > 0) {
                     char ch = printerRef.text.charAt(i);
                     int color = Screen.textShadow ? 0xFFFFFF : 0xFFFFFF;
                     g7.setColor(color);
                     UiPainter.drawChar(g7, ch, x, y, true);
                  }
                  col++;
                  if (col >= printerRef.lineWidths[line]) {
                     line++;
                     y = printerRef.startY;
                     x -= Screen.columnStep;
                     col = 0;
                  } else {
                     y += Screen.lineStep;
                  }
               }
               printerRef.laidOut = false;
            }
         }

         MessageBox box = game.messageBox;
         Graphics g8 = g7;
         MessageBox boxRef = box;
         if (box.open) {
            UiPainter.fillTable(g8,
                  boxRef.boxX + 8,
                  boxRef.boxY + 7,
                  boxRef.boxW - 16,
                  boxRef.boxH - 14);
            Sprite portrait;
            if (boxRef.portraitId > 0 && (portrait = FaceCache.getFace(boxRef.portraitId)) != null) {
               // Portrait ids up to 10 sit at the left edge; higher ids are right-aligned to the
               // box. Either way the portrait rests on the box, overlapping it by 3 px.
               int portraitX = boxRef.portraitId <= 10 ? 0 : boxRef.boxX + boxRef.boxW - portrait.getWidth();
               portrait.draw(g8, portraitX, boxRef.boxY - portrait.getHeight() + 3);
            }
            int tx = boxRef.textX;
            int ty = boxRef.textY;
            int color = Screen.textShadow ? 0xFFFFFF : 0xFFFFFF;
            g8.setColor(color);
            if (boxRef.autoAdvance) {
               GameUtils.drawWrappedText(boxRef.fullText,
                     boxRef.wrapWidth,
                     0,
                     boxRef.lineLimit,
                     g8,
                     tx,
                     ty);
            } else {
               GameUtils.drawWrappedText(boxRef.shownText,
                     boxRef.wrapWidth,
                     0,
                     2,
                     g8,
                     tx,
                     ty);
               // The selection flash is timed in paints, not update ticks.
               if (boxRef.selectFlash && ++boxRef.waitTicks > 2) {
                  boxRef.selectFlash = false;
                  boxRef.waitTicks = 0;
               }
               if (!boxRef.selectFlash && boxRef.choices != null) {
                  int menuY = ty + Screen.rowHeight;
                  int menuX = boxRef.textX;
                  for (int i = 0; i < boxRef.choiceLabels.size(); i++) {
                     String label = (String) boxRef.choiceLabels.elementAt(i);
                     int labelWidth = GameUtils.stringWidth(label);
                     if (i == boxRef.choiceCursor) {
                        g8.setColor(0xCCD6EB);
                        int prevColor = g8.getColor();
                        g8.setColor(0xF1D309);
                        g8.drawRect(menuX + 2 - 3, menuY - 1, labelWidth + 6, Screen.rowHeight);
                        g8.setColor(0x8A8D06);
                        g8.drawRect(menuX + 2 - 2, menuY, labelWidth + 4, Screen.rowHeight);
                        g8.setColor(prevColor);
                     }
                     UiPainter.drawString(g8, label, menuX + 2, menuY, Screen.textShadow);
                     color = Screen.textShadow ? 0xFFFFFF : 0xFFFFFF;
                     g8.setColor(color);
                     menuX += labelWidth + 4;
                  }
               }
            }
            UiPainter.drawPanel(g8,
                  boxRef.boxX,
                  boxRef.boxY,
                  boxRef.boxW,
                  boxRef.boxH,
                  0);
            // The blinking flag appears only while waiting for a key press with no choices. It
            // bobs 0 to 3 px with blinkTick.
            if (!boxRef.autoAdvance && !boxRef.selectFlash && boxRef.choices == null) {
               GameDataStore.getNode("flag").draw(g8,
                     Screen.viewW / 2 - 5,
                     Screen.viewH - 15 + boxRef.blinkTick % 4);
            }
         }

         Graphics g9 = g8;
         ScriptGame game5 = game;
         if (game.textLines != null) {
            int color = Screen.textShadow ? 0xFFFFFF : 0xFFFFFF;
            g9.setColor(color);
            int viewW = Screen.viewW;
            int boxW = viewW - 30;
            // Entry 0 of textLines is not drawn. Height is one menuHeight per drawn line plus 28:
            // 3 entries with menuHeight 20 give 68.
            int boxH = Screen.rowHeight * (game5.textLines.length - 1) + 28;
            int boxY = Screen.viewH - boxH - ((Screen.rowHeight << 1) + 28);
            int textY = boxY + 14;
            UiPainter.fillTable(g9, 8, boxY + 7, viewW - 16, boxH - 14);
            for (int j = 1; j < game5.textLines.length; j++) {
               int textX = 15 + (boxW - game5.textWidth) / 2;
               UiPainter.drawString(g9,
                     game5.textLines[j],
                     textX,
                     textY + (j - 1) * Screen.rowHeight,
                     Screen.textShadow);
            }
            UiPainter.drawPanel(g9, 0, boxY, viewW, boxH, 0);
         }

         Graphics g10 = g9;
         ScriptGame game10 = game5;
         // blackLevel counts down per paint. Lines from index 2 of blackArgs are centred, so
         // blackArgs must be set while blackLevel > 0. Reaching 0 releases the step.
         if (game5.blackLevel > 0) {
            g10.setColor(0);
            g10.fillRect(0, 0, Screen.viewW, Screen.viewH);
            if (game10.imageName != null) {
               Sprite backdrop = GameDataStore.getNode(game10.imageName);
               int bx = (Screen.viewW - backdrop.getWidth()) / 2;
               int by = (Screen.viewH - backdrop.getHeight()) / 2;
               backdrop.draw(g10, bx + game10.imageX, by + game10.imageY);
            }
            int color = Screen.textShadow ? 0xFFFFFF : 0xFFFFFF;
            g10.setColor(color);
            String[] lines = game10.blackArgs;
            for (int k = 2; k < lines.length; k++) {
               int tx = (Screen.viewW - GameUtils.stringWidth(lines[k])) / 2;
               int startY = (Screen.viewH - (Screen.rowHeight * (lines.length - 2))) / 2 + (k - 2) * (Screen.lineHeight + 5) - 3;
               GameUtils.drawWrappedText(lines[k],
                     999,
                     0,
                     0,
                     g10,
                     tx,
                     startY);
            }
            if (--game10.blackLevel <= 0) {
               game10.pendingSteps--;
               game10.transitions--;
               game10.blackArgs = null;
            }
         }

         Graphics g11 = g10;
         ScriptGame game11 = game10;
         // Positive fadeDirection wipes to black in 16 px columns, staggered left to right. It
         // ends at cols + 5: with viewW 240 that is 15 columns, finishing at 20. The step is
         // released there, but fadeDirection is not reset, so the screen stays black until
         // something else changes it.
         if (game10.fadeDirection > 0) {
            g11.setColor(0);
            g11.setClip(0, 0, Screen.viewW, Screen.viewH);
            int cols = Screen.viewW / 16;
            if (Screen.viewW % 16 != 0) {
               cols++;
            }
            for (int i = 0; i < cols; i++) {
               int x = i << 4;
               // Shift binds looser than minus, so this is (fadeDirection - i) * 4. Column i
               // begins filling i frames after column 0 and gains 4 px per paint until it reaches
               // the 16 px cap.
               int width = game11.fadeDirection - i << 2;
               if (width > 16) {
                  width = 16;
               }
               if (width > 0) {
                  g11.fillRect(x, 0, width, Screen.viewH);
               }
            }
            if (++game11.fadeDirection == cols + 5) {
               game11.pendingSteps--;
               game11.transitions--;
            }
         }

         Graphics g12 = g11;
         ScriptGame game12 = game11;
         // Negative fadeDirection runs the reverse wipe, uncovering each column from its left
         // side. Reaching -cols - 5 resets it to 0 and releases the step.
         if (game11.fadeDirection < 0) {
            g12.setColor(0);
            g12.setClip(0, 0, Screen.viewW, Screen.viewH);
            int cols = Screen.viewW / 16;
            if (Screen.viewW % 16 != 0) {
               cols++;
            }
            for (int i = 0; i < cols; i++) {
               // (i + 1) << 4 is the right edge of column i; the remaining black strip is drawn
               // leftward from it.
               int x = i + 1 << 4;
               int width = (-game12.fadeDirection - i) << 2;
               if (width > 16) {
                  width = 16;
               }
               if (width < 0) {
                  width = 0;
               }
               width = 16 - width;
               if (width > 0) {
                  g12.fillRect(x - width, 0, width, Screen.viewH);
               }
            }
            if (--game12.fadeDirection == -cols - 5) {
               game12.fadeDirection = 0;
               game12.pendingSteps--;
               game12.transitions--;
            }
         }
      }

      Graphics g13 = canvas;
      GameCanvas canvasRef = this;
      if (Screen.scaled) {
         int srcIndex;
         // Doubles the offscreen frame: each source pixel becomes a 2x2 block, written into two
         // output rows at once. scaledPixels is allocated at exactly twice the size in each
         // direction, so Screen.scale must be 2 here or the indices run past the array.
         canvasRef.offscreenImage.getRGB(canvasRef.pixelBuffer, 0, Screen.viewW, 0, 0, Screen.viewW, Screen.viewH);
         int pos1;
         int pos2 = pos1 = 0;
         for (int row = 0; row < Screen.viewH; row++) {
            srcIndex = pos1;
            int dstIndex = pos1 + Screen.viewW * Screen.scale;
            for (int col = 0; col < Screen.viewW; col++) {
               int color = canvasRef.pixelBuffer[pos2 + col];
               canvasRef.scaledPixels[srcIndex++] = color;
               canvasRef.scaledPixels[srcIndex++] = color;
               canvasRef.scaledPixels[dstIndex++] = color;
               canvasRef.scaledPixels[dstIndex++] = color;
            }
            // Skips two output rows per source row, since this row filled both.
            pos1 += Screen.viewW * Screen.scale << 1;
            pos2 += Screen.viewW;
         }
         canvasRef.screenGraphics.translate(Screen.marginX, Screen.marginY);
         canvasRef.screenGraphics.drawRGB(canvasRef.scaledPixels,
               0,
               Screen.viewW * Screen.scale,
               0,
               0,
               Screen.viewW * Screen.scale,
               Screen.viewH * Screen.scale,
               false);
         g13 = canvasRef.screenGraphics;
      }

      if (Screen.fullScreen) {
         Screen.clearBorders(g13);
      }

      Graphics g14 = g13;
      KeyState.drawTouchImage(g13);

      if (Screen.hasFrame) {
         frameSprite.drawFrame(g14, 0, 0, 0);
         int bottomY = Screen.rawHeight - frameSprite.getHeight();
         frameSprite.drawFrame(g14, 1, 0, bottomY);
      }

      // Forces a collection every frameRate * gcSeconds paints.
      if (++frameCount == frameRate * Screen.gcSeconds) {
         frameCount = 0;
         System.gc();
      }

      return;
   }

   // Hide
   public final void setHidden(boolean hide) {
      hidden = hide;

      // Hiding forces an immediate repaint so the loading screen shows at once.
      if (hide) {
         repaint();
         serviceRepaints();
      }
   }

   // Release data
   public final void release() {
      GameDataStore.clearAll();
      FaceCache.clearCache();
      // While the loop is still running, it builds a fresh ScriptGame on its next frame.
      gameScreen = null;
      System.gc();
   }

   // Save settings
   public final void saveConfig() {
      // Saving also stops the loop, so the MIDlet exits after the current frame.
      running = false;
      byte[] config = {(byte) quality, (byte) (soundEnabled ? 1 : 0)};
      GameUtils.saveRecord("config", config, config.length);
   }

   // Open URL
   public final boolean openUrl(String url) {
      try {
         // Any exception from platformRequest is reported as false.
         return midlet.platformRequest(url);
      } catch (Exception e) {
         return false;
      }
   }
}
