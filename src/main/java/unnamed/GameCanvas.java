/*
 * Runs a J2ME game on a canvas. The constructor loads saved settings and the screen frame, and the
 * input callbacks pass touches and keys to KeyState. run is a fixed-rate loop that steps a
 * ScriptGame: its payment dialog state machine, script queue, scene handlers, poem printer and
 * message box. paint then draws the handlers, overlays, dialogs and wipe transitions, either
 * directly or into an offscreen image that is doubled onto the screen. Blocking effects are
 * tracked in ScriptGame's pendingSteps and transitions, which both run and paint decrement when an
 * effect ends; saveConfig stops the loop, and run then destroys the MIDlet.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run is the loop body: it keeps stepping and painting until running turns false or an exception
 * escapes, then destroys the MIDlet. The system's event callbacks change the same fields while it
 * runs.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private GameMIDlet midlet;
   // Game
   private ScriptGame gameScreen;
   // Game speed
   private int frameRate = Screen.frameRate;
   public static boolean fastMode;
   /**
    * Defaults to 2 and is replaced by the first byte of the "config" record; the constructor sets
    * music volume to quality * 40, so 2 gives 80.
    */
   public static int quality = 2;
   /**
    * Read from the second config byte, where any nonzero value means on, and written back as 1 or
    * 0 by saveConfig.
    */
   private static boolean soundEnabled = true;

   // Game Loop
   private boolean running;
   /**
    * Set by hideNotify and cleared by showNotify; while set the loop only sleeps.
    */
   private boolean paused;
   /**
    * When set, paint draws the loading screen instead of the game.
    */
   private boolean hidden;
   /**
    * Counts paints toward the periodic System.gc call at the end of paint.
    */
   private int frameCount = 0;

   // Buffer
   private Image offscreenImage;
   /**
    * Receives the offscreen image's pixels, viewW * viewH entries, when Screen.scaled is set.
    */
   private int[] pixelBuffer;
   /**
    * Holds the doubled frame, four times as many entries as pixelBuffer.
    */
   private int[] scaledPixels;

   /**
    * offscreenGraphics draws into offscreenImage; screenGraphics is the real Graphics from the
    * current paint call, used for the final scaled copy.
    */
   private Graphics offscreenGraphics;
   private Graphics screenGraphics;

   /**
    * Loaded only when Screen.hasFrame; its frames 0 and 1 are drawn at the top and bottom of the
    * raw screen.
    */
   private Sprite frameSprite;

   // Constructor
   public GameCanvas(GameMIDlet midlet) {
      this.midlet = midlet;

      // Payment support gets the MIDlet before anything else, so the loop's payment states can
      // call prepare and pay later.
      PaymentState.init(midlet);
      setFullScreenMode(true);
      running = true;

      // The record may be missing or short: each byte is read only if present, so a one-byte
      // record keeps soundEnabled at its default of true.
      byte[] config;
      if ((config = GameUtils.loadRecord("config")) != null) {
         if (config.length > 0) {
            // A stored byte gives a quality in the range -128 to 127.
            quality = config[0];
         }
         if (config.length > 1) {
            soundEnabled = config[1] != 0;
         }
      }
      // Volume follows the loaded quality, so it must come after the record is read.
      MusicPlayer.setVolume(quality * 40);

      GameUtils.createBuffers();
      GameUtils.hasPlatformClass();

      // The frame image is loaded at frameWidth by frameHeight, stored under the key "imgframe"
      // and fetched back as a Sprite.
      if (Screen.hasFrame) {
         GameDataStore.loadNodeSized("/other/" + Screen.frameId + ".png", "imgframe", Screen.frameWidth, Screen.frameHeight);
         frameSprite = GameDataStore.getNode("imgframe");
      }
   }

   // Touch and Key events
   protected final void pointerPressed(int touchX, int touchY) {
      // Press and release both go to KeyState.handleTouch; the boolean tells them apart.
      KeyState.handleTouch(touchX, touchY, true);
   }

   protected final void pointerReleased(int touchX, int touchY) {
      KeyState.handleTouch(touchX, touchY, false);
   }

   public final void keyPressed(int keyCode) {
      // Key state is only recorded here; run polls it with KeyState.isKeyDown once per frame.
      KeyState.setKeyState(true, keyCode);
   }

   public final void keyReleased(int keyCode) {
      KeyState.setKeyState(false, keyCode);
   }

   // Pause and Resume
   protected final void hideNotify() {
      // The loop then sleeps 100 ms per pass instead of stepping. Keys are cleared so a key held
      // while hidden does not stay down after return.
      paused = true;
      KeyState.clearKeys();
      MusicPlayer.fade();
   }

   protected final void showNotify() {
      // Keys are cleared again on return and the music is replayed after the fade done on hide.
      paused = false;
      KeyState.clearKeys();
      MusicPlayer.replay();
   }

   // Game Loop
   public final void run() {
      // Any exception thrown by a frame ends the loop silently, and the MIDlet is then shut down
      // below.
      try {
         long frameStart;
         while (running) {
            if (paused) {
               try {
                  // Exceptions from the sleep are ignored, so an interrupt only shortens the
                  // pause.
                  Thread.sleep(100);
               } catch (Exception exception) {
               }
            } else {
               // Start time of the frame, used after painting to work out how long to sleep.
               frameStart = System.currentTimeMillis();

               // The game is built lazily on the loop thread, and rebuilt after release has set it
               // to null.
               if (gameScreen == null) {
                  gameScreen = new ScriptGame(this);
               }

               ScriptGame game = gameScreen;

               // Snapshot taken before any state changes this frame: when a step is pending at the
               // start of the frame, the script queue is not run this frame even if the step ends
               // below.
               game.stepPending = game.pendingSteps > 0;

               // delayTicks counts down one per frame; the script queue only runs once it is zero.
               if (game.delayTicks > 0) {
                  game.delayTicks--;
               }

               // Payment dialog state machine. It moves only while payFlag is positive and the
               // message box is idle, so each state waits for the previous message to close. For
               // payIndex 1 with both prompts confirmed it goes 1, 2, 3, 4, 5, 6, 7, 9, then 0:
               // intro message, first prompt, follow-up message, prepare and second prompt,
               // updatePayment, pay, reward, release.
               if (game.payFlag > 0 && game.messageBox.isIdle()) {

                  // payIndex 0 and 1 go to the first prompt in state 2; payIndex 3 and 4 skip to
                  // state 4, which asks only once; any other index ends at state 9.
                  switch (game.payFlag) {
                     case 1: {
                        switch (game.payIndex) {
                           case 0: {
                              // The intro for payIndex 0 builds its text around the value
                              // FeatureTriggers.getValue returns for feature 0 and payArgs[0].
                              game.showMessage(-1, 0, "(\u7cfb\u7edf\u63d0\u793a: )\u89d2\u8272\u5df2\u8fbe\u5230("
                                    + FeatureTriggers.getValue(0, game.payArgs[0]) + ")\u7b49\u7ea7\u4e0a\u9650", null,
                                    false);
                              game.payFlag = 2;
                              break;
                           }
                           case 1: {
                              game.showMessage(-1, 0, GameConfig.messages[6], null, false);
                              game.payFlag = 2;
                              break;
                           }
                           case 3: {
                              game.showMessage(-1, 0, GameConfig.messages[2], null, false);
                              game.payFlag = 4;
                              break;
                           }
                           case 4: {
                              game.showMessage(-1, 0, GameConfig.messages[0], null, false);
                              game.payFlag = 4;
                              break;
                           }
                           default: {
                              game.payFlag = 9;
                              break;
                           }
                        }

                        break;
                     }
                     case 2: {
                        switch (game.payIndex) {
                           case 0: {
                              // Each prompt passes two labels joined by "|", which become the
                              // choice labels; the first label is choice 0.
                              game.showMessage(-1, 0, "\u7a81\u7834\u4e0a\u9650?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              game.payFlag = 3;
                              break;
                           }
                           case 1: {
                              game.showMessage(-1, 0, "\u5f00\u542f\u5b58\u6863?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              game.payFlag = 3;
                              break;
                           }
                           default: {
                              game.payFlag = 9;
                              break;
                           }
                        }

                        break;
                     }
                     case 3: {
                        // choiceIndex is copied from the message box cursor when the box closes;
                        // only choice 0 continues, any other choice ends at state 9.
                        if (game.choiceIndex == 0) {
                           switch (game.payIndex) {
                              case 0: {
                                 game.showMessage(-1, 0, GameConfig.messages[1], null, false);
                                 game.payFlag = 4;
                                 break;
                              }
                              case 1: {
                                 game.showMessage(-1, 0, GameConfig.messages[4], null, false);
                                 game.payFlag = 4;
                                 break;
                              }
                              default: {
                                 game.payFlag = 9;
                                 break;
                              }
                           }
                        } else {
                           game.payFlag = 9;
                        }

                        break;
                     }
                     case 4: {
                        // The payment code depends on payIndex: 0 gives 11, 1 gives 17, 3 gives 3
                        // and 4 gives 2; case 4 running on into default changes nothing, and any
                        // other index leaves 0.
                        int code = 0;

                        switch (game.payIndex) {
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

                        // Only payIndex 0, 1, 3 and 4 can reach this state from states 1 and 3,
                        // and prepare runs for each of them before the second prompt.
                        PaymentState.prepare(1, code);

                        switch (game.payIndex) {
                           case 0: {
                              game.showMessage(-1, 0, "\u7a81\u7834\u4e0a\u9650?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              game.payFlag = 5;
                              break;
                           }
                           case 1: {
                              game.showMessage(-1, 0, "\u5f00\u542f\u5b58\u6863?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              game.payFlag = 5;
                              break;
                           }
                           case 3: {
                              game.showMessage(-1, 0, "\u5f00\u542f\u5b58\u6863?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              game.payFlag = 5;
                              break;
                           }
                           case 4: {
                              game.showMessage(-1, 0, "\u786e\u5b9a\u590d\u6d3b?", "\u786e\u5b9a|\u53d6\u6d88", false);
                              game.payFlag = 5;
                           }
                           default: {
                              break;
                           }
                        }

                        break;
                     }
                     case 5: {
                        if (game.choiceIndex == 0) {
                           // Confirming calls updatePayment(false) and leaves the actual pay call
                           // for the next idle frame.
                           game.updatePayment(false);
                           game.payFlag = 6;
                        } else {
                           game.payFlag = 9;
                        }
                        break;
                     }
                     case 6: {
                        // A failed pay goes straight to state 9, so no reward and no error message
                        // are shown.
                        if (PaymentState.pay()) {
                           game.payFlag = 7;
                        } else {
                           game.payFlag = 9;
                        }

                        break;
                     }
                     case 7: {
                        // result stays 1 unless a trigger returns something else; only 2 and 3
                        // produce an error message below.
                        byte result = 1;
                        switch (game.payIndex) {
                           case 0: {
                              game.showMessage(-1, 0, "(\u7cfb\u7edf\u63d0\u793a\uff1a)\u60a8\u5df2\u7ecf\u6c38\u4e45\u7a81\u7834"
                                    + FeatureTriggers.getValue(0, game.payArgs[0]) + "\u7ea7\u4e0a\u9650\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01", null, false);
                              result = FeatureTriggers.trigger((byte) 0, game.payArgs[0]);
                              // When more arguments are present, levelUp reads payArgs[1] to
                              // payArgs[3], so such an array needs at least four entries;
                              // payArgs[3] equal to 1 gives the last argument true.
                              if (game.payArgs.length > 1) {
                                 game.levelUp(0, game.payArgs[1], game.payArgs[2], game.payArgs[3] == 1);
                              }
                              break;
                           }
                           case 1: {
                              result = FeatureTriggers.trigger((byte) 1, game.payArgs[0]);
                              game.showMessage(-1, 0, GameConfig.messages[5], null, false);
                              if (game.payArgs.length > 1) {
                                 // The second argument, when present, is added to the player's
                                 // money.
                                 game.money += game.payArgs[1];
                              }
                              break;
                           }
                           case 3: {
                              game.showMessage(-1, 0, GameConfig.messages[7], null, false);
                              result = FeatureTriggers.trigger((byte) 3, game.payArgs[0]);
                              break;
                           }
                           case 4: {
                              // payIndex 4 only sets payDone and keeps result 1, so no message
                              // appears here.
                              game.payDone = true;
                              break;
                           }
                           default: {
                              break;
                           }
                        }

                        if (result == 2) {
                           game.showMessage(-1, 0, "\u5f00\u542f\u529f\u80fd\u5931\u8d25!", null, false);
                        } else if (result == 3) {
                           game.showMessage(-1, 0, "\u4fdd\u5b58\u5931\u8d25,\u8bf7\u624b\u52a8\u5b58\u6863.", null, false);
                        }

                        game.payFlag = 9;
                        break;
                     }
                     default: {
                        // State 9 and any value not listed above end the dialog: the step and
                        // transition it held are released and payFlag goes back to 0, which stops
                        // the machine.
                        game.pendingSteps--;
                        game.transitions--;
                        game.payFlag = 0;
                     }
                  }
               }

               // The script only advances when no step was pending at frame start and no delay is
               // left, and only with queued commands; busy is cleared before each run.
               if (!game.stepPending && game.delayTicks == 0) {
                  RingBuffer queue = game.commandQueue;
                  if (queue.size > 0) {
                     game.busy = false;
                     game.runScript();
                  }
               }

               // The scene is disabled while any transition is active and re-enabled when the
               // count returns to 0. spritesDisabled records the disabled state so setSpritesEnabled is called
               // once per change.
               if (game.transitions > 0 && !game.spritesDisabled) {
                  game.scene.setSpritesEnabled(false);
                  game.spritesDisabled = true;
               }

               if (game.transitions == 0 && game.spritesDisabled) {
                  game.scene.setSpritesEnabled(true);
                  game.spritesDisabled = false;
               }

               int j;
               // Handlers are updated in array order, skipping null and inactive slots; paint
               // renders them in the same order.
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
                  // The counter rises every frame while the printer is ready, both while revealing
                  // and while lingering after it has finished.
                  printer.counter++;

                  if (printer.finished) {
                     if (printer.mode == 0 && printer.counter > Screen.frameRate * 30
                           || printer.mode != 0 && printer.counter > Screen.frameRate << 1) {
                        printer.ready = false;
                        printer.text = null;
                        printer.lineWidths = null;

                        // Closing the printer releases its step and transition and clears
                        // pendingExit, which lets paint draw the handlers again.
                        printer.owner.pendingSteps--;
                        printer.owner.transitions--;
                        printer.owner.pendingExit = false;
                     }
                  } else if (printer.counter >= printer.mode) {
                     // Text runs in vertical columns: each character moves down by lineStep. When
                     // lineWidths[lineIndex] characters fill a column, the next column starts
                     // columnStep to the left at startY.
                     if (printer.charInLine >= printer.lineWidths[printer.lineIndex] - 1) {
                        printer.charInLine = 0;
                        printer.drawX -= Screen.columnStep;
                        printer.drawY = printer.startY;
                        printer.lineIndex++;
                     } else {
                        printer.charInLine++;
                        printer.drawY += Screen.lineStep;
                     }

                     // shownChars counts the revealed characters. laidOut tells paint to draw the
                     // new one.
                     if (++printer.shownChars >= printer.text.length()) {
                        // laidOut is not set on the last character, since shownChars now equals
                        // the text length and paint's single-character path reads
                        // charAt(shownChars). The counter is not reset either, so lingering counts
                        // on from its current value.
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
                     // Key group 6 advances the text; with choices shown and GameConfig.debugMode
                     // set, group 0 is used instead.
                     int keyGroup = 6;
                     if (box.choices != null && GameConfig.debugMode) {
                        keyGroup = 0;
                     }
                     if (KeyState.isKeyDown(keyGroup)) {
                        box.selectFlash = true;
                        // When segEnd already reaches the end of fullText, this press closes the
                        // box; otherwise advanceSegment moves on and shownText becomes the new
                        // slice.
                        box.segStart = box.segEnd - 1;
                        if (box.segEnd == box.fullText.length()) {
                           finished = true;
                           box.waitTicks = 0;
                        }
                        box.advanceSegment();
                        box.shownText = box.fullText.substring(box.segStart, box.segEnd);
                        // Keys are cleared so one press advances only once.
                        KeyState.clearKeys();
                     }
                     if (box.choices != null) {
                        // Groups 4 and 5 move the cursor back and forward, held between 0 and the
                        // last label; with two labels it stays at 0 or 1.
                        if (KeyState.isKeyDown(4)) {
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

                  // Closing copies the cursor into the owner's choiceIndex, which payment states 3
                  // and 5 read, then releases the box's step and transition.
                  if (finished) {
                     if (box.choices != null) {
                        box.owner.choiceIndex = box.choiceCursor;
                     }
                     box.open = false;
                     box.owner.pendingSteps--;
                     box.owner.transitions--;
                  }
                  // blinkTick advances every frame while the box is open; paint uses blinkTick % 4
                  // to bob the flag icon.
                  box.blinkTick++;
               }

               // serviceRepaints waits for paint to finish, so drawing time counts against the
               // frame budget measured below.
               repaint();
               serviceRepaints();

               long remaining;
               // With frameRate 5 the budget is 200 ms; a frame that took 50 ms leaves 150, and
               // the loop sleeps 143. Once 7 ms or less remain, it does not sleep.
               if ((remaining = 1000 / frameRate - System.currentTimeMillis() + frameStart) - 7 > 0L) {
                  try {
                     Thread.sleep(remaining - 7);
                  } catch (Exception remainingEx) {
                  }
               }
            }
         }
      } catch (Exception e) {
      }

      // Reached when running is false or an exception ended the loop; notifyDestroyed is followed
      // by destroyApp(true).
      midlet.notifyDestroyed();
      midlet.destroyApp(true);
   }

   // Render
   protected final void paint(Graphics g) {
      // The font is set on the real Graphics here and on the offscreen Graphics below, so text
      // measures alike on both.
      g.setFont(Screen.font);
      Graphics canvas = g;
      // With Screen.scaled the frame is drawn offscreen at view size, then scaled onto the screen
      // at the end of paint.
      if (Screen.scaled) {
         // The offscreen image and both arrays are made on the first scaled paint and never
         // reallocated, so they keep the view size from that paint.
         if (offscreenImage == null) {
            offscreenImage = Image.createImage(Screen.viewW, Screen.viewH);
            pixelBuffer = new int[Screen.viewW * Screen.viewH];
            // By operator precedence this is (viewW * 2 * viewH) * 2, four pixels per source
            // pixel: a 120 by 160 view gives 76800 entries.
            scaledPixels = new int[(Screen.viewW << 1) * Screen.viewH << 1];
            offscreenGraphics = offscreenImage.getGraphics();
         }
         offscreenGraphics.setFont(Screen.font);
         screenGraphics = g;
         canvas = offscreenGraphics;
      } else if (Screen.fullScreen) {
         // Without scaling, full-screen mode shifts drawing by Screen's offset instead.
         Screen.applyOffset(g);
      }

      // Loading screen: black fill with a short text placed three character widths plus 10 px from
      // the right edge and rowHeight plus 3 px from the bottom, anchor 0 being top-left.
      if (hidden || gameScreen == null) {
         canvas.setColor(0);
         canvas.fillRect(0, 0, Screen.viewW, Screen.viewH);
         canvas.setColor(0xFFFFFF);
         String loadingText = "\u8bfb\u53d6\u4e2d";
         canvas.drawString(loadingText, Screen.viewW - Screen.charWidth * 3 - 10, Screen.viewH - Screen.rowHeight - 3, 0);
      } else {
         ScriptGame game = gameScreen;
         // pendingExit hides the handlers and the flash, film, movie and mask overlays; the
         // printer, dialogs and transitions below still draw.
         if (!game.pendingExit) {
            for (int i = 0; i < game.handlers.length; i++) {
               if (game.handlers[i] != null) {
                  Scene handler = game.handlers[i];
                  if (handler.active) {
                     game.handlers[i].render(canvas);
                  }
               }
            }
            // Handlers may leave their own clip, so it is reset to the full view before the
            // overlays.
            canvas.setClip(0, 0, Screen.viewW, Screen.viewH);

            // flashTime counts down one per paint while the view is filled with the flash colour.
            if (game.flashTime > 0) {
               game.flashTime--;
               canvas.setColor(game.flashR, game.flashG, game.flashB);
               canvas.fillRect(0, 0, Screen.viewW, Screen.viewH);
            }

            // filmOffset moves one step per paint toward or away from its limit of 7; each bar is
            // 3 px per step, so 7 gives 21 px bars at top and bottom.
            if (game.filmMode) {
               game.filmOffset++;
            } else {
               game.filmOffset--;
            }
            game.filmOffset = GameUtils.clamp(game.filmOffset, 7);

            // Film bars, movie bars and the mask are drawn only while handler 4 is active.
            if (game.filmOffset > 0 && game.activeHandler == 4) {
               int barHeight = game.filmOffset * 3;
               canvas.setColor(0);
               canvas.fillRect(0, 0, Screen.viewW, barHeight);
               canvas.fillRect(0, Screen.viewH - barHeight, Screen.viewW, barHeight);
            }

            if (game.movieMode && game.activeHandler == 4) {
               // Movie bars leave a 96 px band in the centre; a 320 px view gets 112 px bars.
               int barHeight = (Screen.viewH - 96) / 2;
               canvas.setColor(0);
               canvas.fillRect(0, 0, Screen.viewW, barHeight);
               canvas.fillRect(0, Screen.viewH - barHeight, Screen.viewW, barHeight);
            }

            // Blacks out everything but a square centred 8 px into sprite 0, with half-size
            // maskLevel * 16: level 3 leaves a 96 px square. The four corner frames of the "mask"
            // sprite are drawn inside its corners.
            if (game.maskOn && game.activeHandler == 4) {
               canvas.setColor(0);
               Actor tile = game.scene.findSprite(0);
               int cx = tile.pixelX + game.scene.offsetX + 8;
               int cy = tile.pixelY + game.scene.offsetY + 8;
               int maskSize = game.maskLevel << 4;

               int top = cy - maskSize;
               int clampTop = Math.min(0, top);
               int left = cx - maskSize;
               int clampLeft = Math.min(0, left);
               int right = cx + maskSize;
               int maxRight = Math.max(Screen.viewW, right);
               int bottom = cy + maskSize;
               int maxBottom = Math.max(Screen.viewH, bottom);

               canvas.fillRect(clampLeft, clampTop, left - clampLeft, 320);
               canvas.fillRect(right, clampTop, maxRight - right, 320);
               canvas.fillRect(0, clampTop, 240, top);
               canvas.fillRect(0, bottom, 240, maxBottom);

               Sprite mask = GameDataStore.getNode("mask");
               mask.drawFrame(canvas, 0, left, top);
               mask.drawFrame(canvas, 1, right - 16, top);
               mask.drawFrame(canvas, 2, left, bottom - 16);
               mask.drawFrame(canvas, 3, right - 16, bottom - 16);

               canvas.setClip(0, 0, Screen.viewW, Screen.viewH);
            }
         }

         PoemPrinter printer = game.poemPrinter;
         if (printer.ready) {
            // This path draws only the newly revealed character, at shownChars, relying on earlier
            // frames' pixels staying on screen. The branch below redraws all revealed characters
            // with the same column rules used in run.
            if (printer.laidOut && !printer.finished) {
               char ch = printer.text.charAt(printer.shownChars);
               // The character is drawn only above the bottom edge and not wholly off the left
               // edge; otherwise laidOut stays set.
               if (printer.drawY + Screen.lineHeight < Screen.viewH && printer.drawX + Screen.narrowCharWidth > 0) {
                  canvas.setColor(0xFFFFFF);
                  UiPainter.drawChar(canvas, ch, printer.drawX, printer.drawY, true);
                  printer.laidOut = false;
               }
            } else if (printer.laidOut && printer.mode == 0) {
               int line = 0;
               int x = printer.startX;
               int y = printer.startY;
               int col = 0;
               for (int i = 0; i < printer.shownChars; i++) {
                  if (y + Screen.lineHeight < Screen.viewH && x + Screen.narrowCharWidth > 0) {
                     char ch = printer.text.charAt(i);
                     canvas.setColor(0xFFFFFF);
                     UiPainter.drawChar(canvas, ch, x, y, true);
                  }
                  col++;
                  if (col >= printer.lineWidths[line]) {
                     line++;
                     y = printer.startY;
                     x -= Screen.columnStep;
                     col = 0;
                  } else {
                     y += Screen.lineStep;
                  }
               }
               printer.laidOut = false;
            }
         }

         MessageBox box = game.messageBox;
         if (box.open) {
            // The box interior is filled inset 8 px at the sides and 7 px at top and bottom; the
            // panel frame is drawn over it afterwards.
            UiPainter.fillTable(canvas,
                  box.boxX + 8,
                  box.boxY + 7,
                  box.boxW - 16,
                  box.boxH - 14);
            Sprite portrait;
            if (box.portraitId > 0 && (portrait = FaceCache.getFace(box.portraitId)) != null) {
               // Portraits 1 to 10 sit at the left edge and higher ids align with the box's right
               // edge; either way the portrait rests on top of the box, overlapping it by 3 px.
               int portraitX = box.portraitId <= 10 ? 0 : box.boxX + box.boxW - portrait.getWidth();
               portrait.draw(canvas, portraitX, box.boxY - portrait.getHeight() + 3);
            }
            int tx = box.textX;
            int ty = box.textY;
            canvas.setColor(0xFFFFFF);
            if (box.autoAdvance) {
               // Auto-advance boxes draw the whole text up to lineLimit lines; others draw only
               // the current slice, limited to 2 lines.
               GameUtils.drawWrappedText(box.fullText,
                     box.wrapWidth,
                     0,
                     box.lineLimit,
                     canvas,
                     tx,
                     ty);
            } else {
               GameUtils.drawWrappedText(box.shownText,
                     box.wrapWidth,
                     0,
                     2,
                     canvas,
                     tx,
                     ty);
               // After a press, selectFlash stays set for three paints, while waitTicks runs 1 to
               // 3; during that time the choices and flag icon are hidden and run ignores input.
               if (box.selectFlash && ++box.waitTicks > 2) {
                  box.selectFlash = false;
                  box.waitTicks = 0;
               }
               if (!box.selectFlash && box.choices != null) {
                  int menuY = ty + Screen.rowHeight;
                  int menuX = box.textX;
                  // Labels run left to right one row below the text, each followed by a 4 px gap;
                  // the selected one gets two outlines, after which the colour set just before is
                  // restored.
                  for (int i = 0; i < box.choiceLabels.size(); i++) {
                     String label = (String) box.choiceLabels.elementAt(i);
                     int labelWidth = GameUtils.stringWidth(label);
                     if (i == box.choiceCursor) {
                        canvas.setColor(0xCCD6EB);
                        int prevColor = canvas.getColor();
                        canvas.setColor(0xF1D309);
                        canvas.drawRect(menuX + 2 - 3, menuY - 1, labelWidth + 6, Screen.rowHeight);
                        canvas.setColor(0x8A8D06);
                        canvas.drawRect(menuX + 2 - 2, menuY, labelWidth + 4, Screen.rowHeight);
                        canvas.setColor(prevColor);
                     }
                     UiPainter.drawString(canvas, label, menuX + 2, menuY, Screen.textShadow);
                     canvas.setColor(0xFFFFFF);
                     menuX += labelWidth + 4;
                  }
               }
            }
            UiPainter.drawPanel(canvas,
                  box.boxX,
                  box.boxY,
                  box.boxW,
                  box.boxH,
                  0);
            // The flag icon is shown only when a plain press is awaited, bobbing 0 to 3 px with
            // blinkTick.
            if (!box.autoAdvance && !box.selectFlash && box.choices == null) {
               GameDataStore.getNode("flag").draw(canvas,
                     Screen.viewW / 2 - 5,
                     Screen.viewH - 15 + box.blinkTick % 4);
            }
         }

         if (game.textLines != null) {
            canvas.setColor(0xFFFFFF);
            int viewW = Screen.viewW;
            int boxW = viewW - 30;
            // Entry 0 of textLines is not drawn. Height is one rowHeight per drawn line plus 28:
            // 3 entries with rowHeight 20 give 68.
            int boxH = Screen.rowHeight * (game.textLines.length - 1) + 28;
            // The box sits above a reserved area of two rows plus 28 px: with viewH 320, rowHeight
            // 20 and boxH 68, boxY is 320 - 68 - 68 = 184.
            int boxY = Screen.viewH - boxH - ((Screen.rowHeight << 1) + 28);
            int textY = boxY + 14;
            UiPainter.fillTable(canvas, 8, boxY + 7, viewW - 16, boxH - 14);
            for (int j = 1; j < game.textLines.length; j++) {
               // Each line starts 15 px in, plus half of what boxW has left after textWidth, so
               // the text block is centred in the box.
               int textX = 15 + (boxW - game.textWidth) / 2;
               UiPainter.drawString(canvas,
                     game.textLines[j],
                     textX,
                     textY + (j - 1) * Screen.rowHeight,
                     Screen.textShadow);
            }
            UiPainter.drawPanel(canvas, 0, boxY, viewW, boxH, 0);
         }

         // blackLevel counts down one per paint while the view is black, with an optional centred
         // image shifted by imageX and imageY; reaching 0 releases the step and clears blackArgs.
         if (game.blackLevel > 0) {
            canvas.setColor(0);
            canvas.fillRect(0, 0, Screen.viewW, Screen.viewH);
            if (game.imageName != null) {
               Sprite backdrop = GameDataStore.getNode(game.imageName);
               int bx = (Screen.viewW - backdrop.getWidth()) / 2;
               int by = (Screen.viewH - backdrop.getHeight()) / 2;
               backdrop.draw(canvas, bx + game.imageX, by + game.imageY);
            }
            canvas.setColor(0xFFFFFF);
            String[] lines = game.blackArgs;
            // Entries 0 and 1 of blackArgs are not drawn; the rest are centred one by one and
            // spaced lineHeight + 5 apart, starting from a block height of rowHeight per line.
            for (int k = 2; k < lines.length; k++) {
               int tx = (Screen.viewW - GameUtils.stringWidth(lines[k])) / 2;
               int startY = (Screen.viewH - (Screen.rowHeight * (lines.length - 2))) / 2 + (k - 2) * (Screen.lineHeight + 5) - 3;
               GameUtils.drawWrappedText(lines[k],
                     999,
                     0,
                     0,
                     canvas,
                     tx,
                     startY);
            }
            if (--game.blackLevel <= 0) {
               game.pendingSteps--;
               game.transitions--;
               game.blackArgs = null;
            }
         }

         // Wipe to black: by precedence column i is (fadeDirection - i) * 4 wide, capped at 16, so
         // columns fill left to right in steps. At fadeDirection 3, columns 0 to 2 are 12, 8 and 4
         // px wide.
         if (game.fadeDirection > 0) {
            canvas.setColor(0);
            canvas.setClip(0, 0, Screen.viewW, Screen.viewH);
            int cols = Screen.viewW / 16;
            if (Screen.viewW % 16 != 0) {
               cols++;
            }
            for (int i = 0; i < cols; i++) {
               int x = i << 4;
               int width = game.fadeDirection - i << 2;
               if (width > 16) {
                  width = 16;
               }
               if (width > 0) {
                  canvas.fillRect(x, 0, width, Screen.viewH);
               }
            }
            // The step is released once, when the count first equals cols + 5; this method does
            // not reset fadeDirection, so later paints keep the view covered.
            if (++game.fadeDirection == cols + 5) {
               game.pendingSteps--;
               game.transitions--;
            }
         }

         // Wipe from black: each column is covered by 16 minus its uncovered width, held between 0
         // and 16, and drawn flush with its right edge. At fadeDirection -1, column 0 keeps 12 px
         // covered, from x 4 to 16.
         if (game.fadeDirection < 0) {
            canvas.setColor(0);
            canvas.setClip(0, 0, Screen.viewW, Screen.viewH);
            int cols = Screen.viewW / 16;
            if (Screen.viewW % 16 != 0) {
               cols++;
            }
            for (int i = 0; i < cols; i++) {
               int x = i + 1 << 4;
               int width = (-game.fadeDirection - i) << 2;
               if (width > 16) {
                  width = 16;
               }
               if (width < 0) {
                  width = 0;
               }
               width = 16 - width;
               if (width > 0) {
                  canvas.fillRect(x - width, 0, width, Screen.viewH);
               }
            }
            // Ends at -cols - 5, which for a 240 px view with 15 columns is -20; here
            // fadeDirection is reset to 0 with the release.
            if (--game.fadeDirection == -cols - 5) {
               game.fadeDirection = 0;
               game.pendingSteps--;
               game.transitions--;
            }
         }
      }

      // Overlays drawn after this point use the real screen when scaling, so they appear at full
      // resolution.
      Graphics screen = canvas;
      if (Screen.scaled) {
         int upperIndex;
         // Doubles the offscreen frame: each source pixel becomes a 2x2 block, written into two
         // output rows at once. scaledPixels is allocated at exactly twice the size in each
         // direction, so Screen.scale must be 2 here or the indices run past the array.
         offscreenImage.getRGB(pixelBuffer, 0, Screen.viewW, 0, 0, Screen.viewW, Screen.viewH);
         int scaledRow;
         int sourceRow = scaledRow = 0;
         for (int row = 0; row < Screen.viewH; row++) {
            upperIndex = scaledRow;
            // lowerIndex points one output row below upperIndex; an output row is viewW * scale
            // pixels wide.
            int lowerIndex = scaledRow + Screen.viewW * Screen.scale;
            for (int col = 0; col < Screen.viewW; col++) {
               int color = pixelBuffer[sourceRow + col];
               scaledPixels[upperIndex++] = color;
               scaledPixels[upperIndex++] = color;
               scaledPixels[lowerIndex++] = color;
               scaledPixels[lowerIndex++] = color;
            }
            // Each source row fills two output rows, so the output index moves on by two rows.
            scaledRow += Screen.viewW * Screen.scale << 1;
            sourceRow += Screen.viewW;
         }
         // The doubled frame is placed at the screen margins, and drawRGB copies it without alpha
         // processing.
         screenGraphics.translate(Screen.marginX, Screen.marginY);
         screenGraphics.drawRGB(scaledPixels,
               0,
               Screen.viewW * Screen.scale,
               0,
               0,
               Screen.viewW * Screen.scale,
               Screen.viewH * Screen.scale,
               false);
         screen = screenGraphics;
      }

      if (Screen.fullScreen) {
         // Borders outside the view are cleared on the final screen Graphics, after any scaled
         // copy.
         Screen.clearBorders(screen);
      }

      KeyState.drawTouchImage(screen);

      if (Screen.hasFrame) {
         frameSprite.drawFrame(screen, 0, 0, 0);
         // The bottom frame piece is aligned to the raw screen height, not to the view.
         int bottomY = Screen.rawHeight - frameSprite.getHeight();
         frameSprite.drawFrame(screen, 1, 0, bottomY);
      }

      // Forces a collection every frameRate * gcSeconds paints.
      if (++frameCount == frameRate * Screen.gcSeconds) {
         frameCount = 0;
         System.gc();
      }
   }

   // Hide
   public final void setHidden(boolean hide) {
      // Hiding paints the loading screen at once, before returning; unhiding waits for the loop's
      // next repaint.
      hidden = hide;

      if (hide) {
         repaint();
         serviceRepaints();
      }
   }

   // Release data
   public final void release() {
      // Clears the image and face caches and drops the game; the loop builds a new ScriptGame on
      // its next active frame.
      GameDataStore.clearAll();
      FaceCache.clearCache();
      gameScreen = null;
      System.gc();
   }

   // Save settings
   public final void saveConfig() {
      // Stops the loop first; the two-byte record matches the layout the constructor reads, with
      // quality cast to a byte.
      running = false;
      byte[] config = {(byte) quality, (byte) (soundEnabled ? 1 : 0)};
      GameUtils.saveRecord("config", config, config.length);
   }

   // Open URL
   public final boolean openUrl(String url) {
      try {
         // The result of platformRequest is returned as is; any exception gives false.
         return midlet.platformRequest(url);
      } catch (Exception e) {
         return false;
      }
   }
}
