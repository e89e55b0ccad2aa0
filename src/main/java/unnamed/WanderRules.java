package unnamed;

/**
 * ****************************************************
 * Single tile entity movement rules (wandering type)
 * ****************************************************
 */

public final class WanderRules extends MoveRules {


	/**
	 * Constructor
	 */
	public WanderRules(ScriptGame game) {
		super(game);
	}


/**
 * Specific events when entities arrive
 */
public final void onArrive(Actor actor) {
	// Alternate between standing still (4) and a random direction
	actor.facing =(byte)(actor.facing==4 ? GameUtils.randomInt(4) : 4); 

	// Marked for mobile status
	actor.moving=true;
	
	// Get the number of steps on each walk
	actor.stepsLeft = (byte)(1+ GameUtils.randomInt(4));

	// Adjust the number of steps to limit the walking range when moving
	if (actor.facing==4) {
		// A standing turn waits for two to eight steps, twice the one to four steps used when
		// walking.
		actor.stepsLeft<<=1; // Double the step count while standing
		// Only a walk is checked against limit. Here stepsLeft is at most 8, and at most 4 when
		// walking, so it fits in a byte.
		actor.setState((byte) 0);
	} else {
		// The piece turns even if the check below cuts its walk to nothing.
		actor.setFacing(actor.facing);
		// If the moving position would leave the limit around the target point, the number of steps is "corrected" to the limit value
		int sign, spare ;

		// Any facing other than 1 or 3 takes the Y branch.
		if ( actor.facing==1 || actor.facing==3) {
		   sign = actor.facing==1 ? 1 : -1;
		   // Directions 1 and 3 move along X, with 1 adding and 3 subtracting; spare is how much room
		   // is left inside limit once the walk ends.
		   spare = actor.limit - Math.abs(actor.tileX+ sign*actor.stepsLeft - actor.startTileX);
		} else {
		   // Directions 0 and 2 move along Y, with 0 subtracting and 2 adding.
		   sign = actor.facing==0 ? -1 : 1;
		   spare = actor.limit - Math.abs(actor.tileY+ sign*actor.stepsLeft - actor.startTileY);
		}
		// A negative spare shortens the walk by the overshoot, so with limit 3, tileX equal to startTileX
		// and 5 steps, spare is -2 and the walk becomes 3 steps; it can drop to zero or below when
		// the piece already starts past the limit.
		if (spare < 0) actor.stepsLeft += spare;
		
		// This state is set even when stepsLeft has been cut to zero or below.
		actor.setState((byte) 1);
	}
	
}


} // Class ends
