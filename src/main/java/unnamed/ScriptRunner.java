/*
 * Drives an actor from its script: each onArrive call reads commands from the actor's RingBuffer
 * and runs them in order. The loop stops when a timed command (wait, xmove/xmoveto, ymove/ymoveto)
 * sets stepsLeft and returns, or when over marks the actor done. Instant commands, such as speed,
 * frame timing, facing, state, flags, triggers and the context's pause counter, run back to back
 * within one call. canTurn grants every turn.
 */
package unnamed;

public final class ScriptRunner extends MoveRules {

    public ScriptRunner(ScriptGame game) {
        super(game);
    }

    /**
     * Loops while the actor has a script and is not done. An unrecognized opcode is consumed
     * without effect.
     */
    public final void onArrive(Actor actor) { // 执行脚本指令
        while (actor.script != null && !actor.done) {
            RingBuffer script = actor.script;
            // 获取当前指令
            String[] instruction =
                    (String[]) script.elements[script.base + script.pos];
            // The position wraps at the array length and also at size, so only the first size
            // commands after base loop.
            script.pos = (script.pos + 1) % script.elements.length;
            // Example: with size 3 and pos 2, pos becomes 3, which exceeds 2, so it resets to 0.
            if (script.pos > script.size - 1) {
                script.pos = 0;
            }
            String opcode = instruction[0];
            if (opcode.equals("wait")) {
                int waitTime = Integer.parseInt(instruction[1]);
                // Facing 4 marks the waiting mode, and stepsLeft holds the wait count; wait 10
                // sets 10.
                actor.facing = 4; // 等待模式
                if (actor.auto) {
                    actor.setState((byte) 0);
                }
                actor.stepsLeft = (byte) waitTime;
                return;
            }
            if (opcode.equals("xmove") || opcode.equals("xmoveto")) {
                int offsetX = Integer.parseInt(instruction[1]);
                // 计算偏移量
                if (opcode.equals("xmoveto")) {
                    // xmoveto turns an absolute column into an offset: tileX 5 with target 2 gives
                    // -3, so facing 3 and stepsLeft 3. An offset of 0 still faces 3, with zero
                    // steps.
                    offsetX -= actor.tileX;
                }
                // 设置移动方向和状态
                actor.facing = offsetX > 0 ? (byte) 1 : (byte) 3;
                actor.setState((byte) 1); // 移动状态
                if (actor.auto) {
                    actor.setFacing(actor.facing);
                }
                actor.stepsLeft = (byte) Math.abs(offsetX);
                return;
            }
            if (opcode.equals("ymove") || opcode.equals("ymoveto")) {
                int offsetY = Integer.parseInt(instruction[1]);
                // 计算偏移量
                if (opcode.equals("ymoveto")) {
                    // ymoveto subtracts tileY in the same way. Positive offsets face 2; zero or
                    // negative offsets face 0.
                    offsetY -= actor.tileY;
                }
                // 设置移动方向和状态
                actor.facing = offsetY > 0 ? (byte) 2 : (byte) 0;
                actor.setState((byte) 1); // 移动状态
                if (actor.auto) {
                    actor.setFacing(actor.facing);
                }
                actor.stepsLeft = (byte) Math.abs(offsetY);
                return;
            }
            if (opcode.equals("trigger")) {
                int triggerId = Integer.parseInt(instruction[1]);
                Object[] triggerCommands = GameDataStore.triggerEvent(triggerId);
                // The stored event's commands are queued on the context, not run here, and the
                // rest of this script keeps executing in this call.
                this.context.queueCommands(triggerCommands, false);
            }else if (opcode.equals("cspeed")) {
                int speedIndex = Integer.parseInt(instruction[1]);
                // Speed and frame duration are looked up by index in the Config tables.
                actor.speed = Config.speedSteps[speedIndex];
            } else if (opcode.equals("aspeed")) {
                int durationIndex = Integer.parseInt(instruction[1]);
                actor.frameDuration = Config.frameDurations[durationIndex];
            } else if (opcode.equals("turn")) {
                int direction = Integer.parseInt(instruction[1]);
                actor.setFacing((byte) direction);
            } else if (opcode.equals("state")) {
                // 设置Actor状态
                byte state = (byte) Integer.parseInt(instruction[1]);
                actor.setState(state);
            } else if (opcode.equals("auto")) {
                // 设置自动移动模式
                actor.auto = (byte) Integer.parseInt(instruction[1]) == 1;
            } else if (opcode.equals("free")) {
                // 设置自由移动模式
                actor.noCollide = !instruction[1].equals("0");
            } else if (opcode.equals("pause")) {
                // 暂停游戏
                this.context.pendingSteps++;
            } else if (opcode.equals("continue")) {
                // 继续游戏
                this.context.pendingSteps--;
            } else if (opcode.equals("action")) {
                // 触发Actor动作
                actor.performAction(actor.facing);
            } else if (opcode.equals("over")) {
                // 结束脚本执行
                actor.facing = actor.endMode;
                // over restores facing to endMode and, for auto actors, sets state 0. Setting done
                // ends this loop, and the while condition keeps later calls from running commands
                // while it stays true.
                if (actor.auto) {
                    actor.setState((byte) 0); // 默认状态
                }
                actor.done = true;
            }
        }
    }

    /**
     * Every turn is allowed, whatever the actor or direction.
     */
    public final boolean canTurn(Actor actor, int dir) {
        return true; // 始终允许转向
    }
}
