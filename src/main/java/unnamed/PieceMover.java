package unnamed;

/**
 * ****************************************************
 * Single tile entity movement rules (wandering type)
 * ****************************************************
 */

public final class PieceMover extends MoveRules {


	/**
	 * Constructor
	 */
	public PieceMover(ScriptGame game) {
		super(game);
	}


/**
 * Specific events when entities arrive
 */
public final void onArrive(TileMap t) {
	// Alternate between standing still (4) and a random direction
	t.direction =(byte)(t.direction==4 ? GameUtils.randomInt(4) : 4); 

	// Marked for mobile status
	t.moving=true;
	
	// Get the number of steps on each walk
	t.step = (byte)(1+ GameUtils.randomInt(4));

	// Adjust the number of steps to limit the walking range when moving
	if (t.direction==4) {
		// A standing turn waits for two to eight steps, twice the one to four steps used when
		// walking.
		t.step<<=1; // Double the step count while standing
		t.setState((byte) 0);
	} else {
		t.setFacing(t.direction);
		// If the moving position would leave the limit around the target point, the number of steps is "corrected" to the limit value
		int n, xd ;

		if ( t.direction==1 || t.direction==3) {
		   n = t.direction==1 ? 1 : -1;
		   // Directions 1 and 3 move along Y, with 1 adding and 3 subtracting; xd is how much room
		   // is left inside limit once the walk ends.
		   xd = t.limit - Math.abs(t.curY+ n*t.step - t.targetY);
		} else {
		   // Directions 0 and 2 move along X, with 0 subtracting and 2 adding.
		   n = t.direction==0 ? -1 : 1;
		   xd = t.limit - Math.abs(t.curX+ n*t.step - t.targetX);
		}
		// A negative xd shortens the walk by the overshoot, so with limit 3, curY equal to targetY
		// and 5 steps, xd is -2 and the walk becomes 3 steps; it can drop to zero or below when
		// the piece already starts past the limit.
		if (xd < 0) t.step += xd;
		
		t.setState((byte) 1);
	}
	
}


} // Class ends
