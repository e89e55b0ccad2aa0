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
public final void onArrive(Actor t) {
	// Alternate between standing still (4) and a random direction
	t.facing =(byte)(t.facing==4 ? GameUtils.randomInt(4) : 4); 

	// Marked for mobile status
	t.moving=true;
	
	// Get the number of steps on each walk
	t.stepsLeft = (byte)(1+ GameUtils.randomInt(4));

	// Adjust the number of steps to limit the walking range when moving
	if (t.facing==4) {
		// A standing turn waits for two to eight steps, twice the one to four steps used when
		// walking.
		t.stepsLeft<<=1; // Double the step count while standing
		t.setState((byte) 0);
	} else {
		t.setFacing(t.facing);
		// If the moving position would leave the limit around the target point, the number of steps is "corrected" to the limit value
		int n, xd ;

		if ( t.facing==1 || t.facing==3) {
		   n = t.facing==1 ? 1 : -1;
		   // Directions 1 and 3 move along X, with 1 adding and 3 subtracting; xd is how much room
		   // is left inside limit once the walk ends.
		   xd = t.limit - Math.abs(t.tileX+ n*t.stepsLeft - t.startTileX);
		} else {
		   // Directions 0 and 2 move along Y, with 0 subtracting and 2 adding.
		   n = t.facing==0 ? -1 : 1;
		   xd = t.limit - Math.abs(t.tileY+ n*t.stepsLeft - t.startTileY);
		}
		// A negative xd shortens the walk by the overshoot, so with limit 3, tileX equal to startTileX
		// and 5 steps, xd is -2 and the walk becomes 3 steps; it can drop to zero or below when
		// the piece already starts past the limit.
		if (xd < 0) t.stepsLeft += xd;
		
		t.setState((byte) 1);
	}
	
}


} // Class ends
