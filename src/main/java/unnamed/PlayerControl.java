package unnamed;

/**
 * Movement rules of the keyboard-driven actor. It reads keys on arrival, sidesteps obstacles, and
 * runs step triggers and random fights on finish.
 */
public final class PlayerControl extends MoveRules
{

    public PlayerControl(ScriptGame context) {
        super(context);
    }

    public final boolean initSprite(Actor node) {
        // Placing the actor resets turn state, input and the encounter countdown before the base
        // placement.
        node.reversing = false;
        node.stopped = true;
        context.scene.resetIdleDelay();
        node.inputReady = false;
        node.queuedDir = -1;
        return super.initSprite(node);
    }

    /**
     * Called each time the actor arrives at a movement step.
     * <p>
     * If a turn-around is pending, flips the actor 180 degrees and reverses
     * course. Otherwise, polls the keyboard for the next move direction
     * and updates the actor's animation state accordingly.
     */
    //到达移动步骤时被调用
    public final void onArrive(Actor node) {
        // If a turn-around is in progress, complete it immediately
        if (node.reversing) {
            // Exactly one step is taken in the reversed direction.
            node.stepsLeft = 1;
            // Directions are 0..3 around the compass, so adding 2 mod 4 is the opposite, e.g. 1
            // becomes 3.
            node.facing = (byte) ((node.facing + 2) % 4);
            node.setFacing(node.facing);
            node.setState((byte) 1);
            node.reversing = false;
            return;
        }

        // Only one key is read per step. Keys 2, 5, 3 and 4 map to facings 0, 1, 2 and 3.
        byte key = KeyState.firstDownKey();
        byte previousDirection = node.facing;
        // The default is one step; the branches below set 0 to make the actor stand.
        node.stepsLeft = 1;

        // Key 7 or 1 on sprite 0: enter stage
        if ((key == 7 || key == 1) && node.typeId == 0) {
            // Keys 7 and 1 act only for typeId 0, and the actor stands while the stage changes.
            context.enterStage(1, 0);
            node.stepsLeft = 0;
            KeyState.clearKeys();
        }

        // Trigger flag 5: queue trigger command
        else if (node.typeId == 0 && key == 0 && FeatureTriggers.isEnabled((byte) 5)) {
            // Key 0 queues trigger 1 only for typeId 0 when feature 5 is enabled.
            this.context.queueCommands(new String[]{"trigger", "1"}, false);
            node.stepsLeft = 0;
            KeyState.clearKeys();
        }

        // Key 9 with stealth conditions: enter/exit stealth mode
        else if (key == 9 && FeatureTriggers.isEnabled((byte) 3) && FeatureTriggers.isActive((byte) 3, 0)) {
            // Each press advances one step: show an error, or arm nfPending, or on the next press
            // record the sprite name and disarm it.
            if (!FeatureTriggers.isTriggered((byte) 3, 0)) {
                this.context.showMessage(-1, 0, "隐身斗篷不可用", null, true);
            } else if (!this.context.nfOpened) {
                this.context.showMessage(-1, 0, "本场景不能隐身", null, true);
            } else if (this.context.nfOpened && !this.context.nfPending) {
                this.context.nfPending = true;
            } else if (this.context.nfPending) {
                node.spriteName = this.context.spriteName;
                this.context.nfPending = false;
            }
            // Every outcome of key 9 uses up the step, so the actor stands.
            node.stepsLeft = 0;
            KeyState.clearKeys();
        }

        // Fire facing an actor: talk to it as when walking into it
        else if (key == 6 && !this.canEnter(node, node.tileX + (node.facing == 1 ? 1 : node.facing == 3 ? -1 : 0), node.tileY + (node.facing == 2 ? 1 : node.facing == 0 ? -1 : 0)) && this.blockedTile >= 0) {
            // An occupant index makes canTurn stop the actor and run that sprite's action. The
            // index is read from blockedTile after canEnter checks the tile one step ahead.
            this.canTurn(node, this.blockedTile);
            node.stepsLeft = 0;
            KeyState.clearKeys();
        }

        // Direction keys
        else if (key == 2) { node.facing = 0; }
        else if (key == 5) { node.facing = 1; }
        else if (key == 3) { node.facing = 2; }
        else if (key == 4) { node.facing = 3; }
        else if (!node.inputReady) {
            // With no direction key and no inputReady, the actor stands; with inputReady it keeps
            // going in its facing.
            node.stepsLeft = 0;
        }

        // Check if turn to opposite direction is pending
        if (node.inputReady && node.facing == (previousDirection + 2) % 4) {
            // A key opposite the old heading is refused while inputReady is set. The actor keeps
            // its heading, stands and loses inputReady; for example heading 1 with key 4.
            node.inputReady = false;
            node.facing = previousDirection;
            node.stepsLeft = 0;
            KeyState.clearKeys();
        }

        // Re-set moving direction from stored turn direction
        if (node.queuedDir >= 0) {
            // A heading saved by canTurn wins over this step's key, bringing the actor back on
            // course after a sidestep.
            node.facing = node.queuedDir;
            node.stepsLeft = 1;
            node.queuedDir = -1;
        }

        // Apply move state
        if (node.stepsLeft == 0) {
            // State 0 stands and leaves the facing alone, so a refused turn still shows the old
            // direction.
            node.setState((byte) 0);
        } else {
            node.setState((byte) 1);
            // The state is set before the facing, so the key becomes facing*100 + 1.
            node.setFacing(node.facing);
            node.stopped = false;
        }
    }

    /**
     * With a negative {@code occupant} index, tries to turn the actor sideways to a
     * walkable direction and returns true if it turned. Otherwise stops the actor and,
     * for a non-negative index, makes that sprite face the actor and run its action.
     */
    public final boolean canTurn(Actor node, int occupant) {
        byte bestTurnDir = -1;

        if (occupant < 0) {
            short col = node.tileX;
            short row = node.tileY;
            int firstTurn = -1;
            int secondTurn = -1;
            // A side counts as open only when both the side tile and the diagonal tile ahead on
            // that side are walkable.
            switch (node.facing) {
                case 0:
                    if (GameUtils.isWalkable(node, col - 1, row) && GameUtils.isWalkable(node, col - 1, row - 1)) {
                        firstTurn = 3;
                    }
                    if (GameUtils.isWalkable(node, col + 1, row) && GameUtils.isWalkable(node, col + 1, row - 1)) {
                        secondTurn = 1;
                    }
                    break;
                case 1:
                    if (GameUtils.isWalkable(node, col, row - 1) && GameUtils.isWalkable(node, col + 1, row - 1)) {
                        firstTurn = 0;
                    }
                    if (GameUtils.isWalkable(node, col, row + 1) && GameUtils.isWalkable(node, col + 1, row + 1)) {
                        secondTurn = 2;
                    }
                    break;
                case 2:
                    if (GameUtils.isWalkable(node, col + 1, row) && GameUtils.isWalkable(node, col + 1, row + 1)) {
                        firstTurn = 1;
                    }
                    if (GameUtils.isWalkable(node, col - 1, row) && GameUtils.isWalkable(node, col - 1, row + 1)) {
                        secondTurn = 3;
                    }
                    break;
                case 3:
                    if (GameUtils.isWalkable(node, col, row + 1) && GameUtils.isWalkable(node, col - 1, row + 1)) {
                        firstTurn = 2;
                    }
                    if (GameUtils.isWalkable(node, col, row - 1) && GameUtils.isWalkable(node, col - 1, row - 1)) {
                        secondTurn = 0;
                    }
                    break;
                default:
                    break;
            }
            // No turn when both directions are blocked; otherwise the larger valid one
            bestTurnDir = (firstTurn < 0 && secondTurn < 0) ? (byte) -1 : (byte) Math.max(firstTurn, secondTurn);
        }

        // For example, facing 0 with both sides open turns to 3, never to 1.
        if (bestTurnDir >= 0) {
            // The old heading is saved so onArrive can return to it on the next step.
            node.queuedDir = node.facing;
            node.facing = bestTurnDir;
            node.turnPending = false;
            node.setFacing(bestTurnDir);
            return true; // can move
        }

        // Every path that did not turn ends here, with the actor stopped.
        if (occupant >= 0 || bestTurnDir < 0) {
            node.inputReady = false;
            node.stopped = true;
            node.setState((byte) 0);
        }

        // Make the sprite at the given index face the actor and run its action
        if (occupant >= 0 && this.context.scene.findSprite(occupant).links != null) {
            // The opposite of the actor's facing, so the sprite looks back at it: actor facing 2
            // makes it face 0.
            int facing = (node.facing + 2) % 4;
            // The busy flag makes the action happen only once until something else clears it.
            if (!context.busy) {
                context.busy = true;
                Actor target = context.scene.findSprite(occupant);

                // This is checked again after busy is set, so an empty links array runs nothing
                // but still leaves busy set.
                if (target.links != null && target.links.length > 0) {
                    target.performAction(facing);
                }
            }
        }
        return false; // can't move
    }

    /**
     * Called when the actor finishes a movement step.
     * <p>
     * Performs the following sequence:
     * <ol>
     *   <li>Retrieve script commands for the actor's current cell position.</li>
     *   <li>Execute the script command queue via {@code queueCommands}.</li>
     *   <li>If the script is running, clears the pending turn and returns.</li>
     *   <li>Otherwise counts down the idle delay and, when it runs out, starts
     *       a random fight.</li>
     * </ol>
     */
    //当角色完成一个移动步骤时被调用.
    public final void onFinish(Actor node) {
        // Only a step begun in onArrive, which clears stopped, runs triggers, and only once.
        if (!node.stopped) {
            node.stopped = true;
            // Fetch script for the actor's current cell
            //获取角色当前单元格的脚本
            short col = node.tileX;
            short row = node.tileY;

            TileMap scene = context.scene;
            Object[] scriptCommands = null;
            if (scene.stepTriggers != null) {
                for (int k = 0; k < scene.stepTriggers.length; k++) {
                    StepTrigger trigger = (StepTrigger) scene.stepTriggers[k];
                    // The first trigger whose tile matches the column and row wins; later matches are
                    // ignored.
                    for (int i = 0; i < trigger.tiles.length; i++) {
                        short[] tile = (short[]) trigger.tiles[i];
                        if (tile[0] == col && tile[1] == row) {
                            scriptCommands = trigger.commands;
                            break;
                        }
                    }
                    if (scriptCommands != null) break;
                }
            }

            // Execute script commands for this cell step
            //执行此单元格步骤的脚本命令
            context.queueCommands(scriptCommands, false);
            // running is cleared before runScript so only a script started now can keep the actor
            // waiting.
            context.running = false;

            // Runs the queued commands now, before any fight check.
            context.runScript();
            if (context.running) {
                // A script started by this step cancels queued input and the saved heading, so the
                // actor waits.
                node.inputReady = false;
                node.queuedDir = -1;
                KeyState.clearKeys();
                return; // script is running, wait
            }

            // Random encounter trigger check (when not disabled)
            //随机遇敌触发检查（未禁用时）
            if (context.noFight || context.nfPending) return;

            // The idle delay counts down one per finished step and a fight starts only once it
            // drops below zero.
            if (scene.encounterTable != null && (scene.idleDelay--) < 0) {
                // With idleDelay 2 the checks see 2, 1 and 0, so the fight comes on the fourth
                // step. The reset starts a new countdown.
                scene.resetIdleDelay();

                // Select enemy count from a roll of randomInt(100): thresholds 29 and 69
                int tier = 1;
                int roll = GameUtils.randomInt(100);
                // A roll of 0..28 gives one enemy, 29..68 two, 69..99 three: about 29%, 40% and
                // 31%.
                if (roll >= 29) tier = 2;
                if (roll >= 69) tier = 3;

                // Build fight command: "fight", "1", "1", encounter ID, count, enemy IDs
                String[] command = new String[tier + 5];
                // Five fixed fields are followed by one enemy id per enemy, so two enemies give
                // length 7.
                command[0] = "fight";
                command[1] = "1";
                command[2] = "1";
                Actor player = scene.findSprite(0);
                // A non-zero enemyId on the player replaces the scene's encounterTable[0].
                if (player.enemyId == 0) {
                    command[3] = String.valueOf(scene.encounterTable[0]); // use scene encounter ID
                } else {
                    command[3] = String.valueOf(player.enemyId);
                }
                command[4] = String.valueOf(tier); // enemy count
                // There is one weight row per enemy count: row 0 for one enemy, row 2 for three.
                byte[] weights = scene.enemyWeights[tier - 1];
                for (int i = 0; i < tier; i++) { // pick enemies by weight
                    // Each enemy slot gets its own roll.
                    int pick = GameUtils.randomInt(100);
                    int acc = 0;
                    for (int j = 0; j < weights.length; j++) {
                        acc += weights[j];
                        // Weights accumulate until they pass the roll; entry j maps to
                        // encounterTable[4j+1], so j=2 reads index 9. If the weights sum to no more
                        // than the roll the slot stays null.
                        if (pick < acc) { command[i + 5] = String.valueOf(scene.encounterTable[(j << 2) + 1]); break; }
                    }
                }
                // Keys are dropped so that a press does not carry into the fight.
                KeyState.clearKeys();
                context.queueCommands(command, false); // run fight
            }
        }
    }
}
