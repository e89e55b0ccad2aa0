package unnamed;

import java.util.Hashtable;

/**
 * Frame table: maps direction/step keys to action frame entries
 */
public final class FrameTable {

// Hashtable for saving data
Hashtable table =new Hashtable();

// The name of the currently read pattern
public String pattern;


	/**
	 * Constructor, read a frame table
	 */
	public FrameTable(String pattern) {
		this.pattern=pattern;
		// An unknown pattern matches no branch and leaves the table empty, so every lookup on it
		// finds nothing.
		if (pattern.equals("1*1*1")) {
		    // The first set of actions, one action for all directions
			//  方向 脚步 动作 动作2
		    register(new short[] {0, 0, 1, 0, 0});
		    register(new short[] {1, 0, 1, 0, 0});
		    register(new short[] {2, 0, 1, 0, 0});
		    register(new short[] {3, 0, 1, 0, 0});
 
		    register(new short[] {0, 1, 1, 0, 0});
		    register(new short[] {1, 1, 1, 0, 0});
		    register(new short[] {2, 1, 1, 0, 0});
		    register(new short[] {3, 1, 1, 0, 0});
	        
	    } else
		if (pattern.equals("1*1*2")) {
	        //  The second type of action
		    //  方向 脚步 动作 动作2
		    register(new short[] {0, 0, 2, 0, 0});
		    register(new short[] {1, 0, 2, 0, 0});
		    register(new short[] {2, 0, 2, 0, 0});
		    register(new short[] {3, 0, 2, 0, 0});
   
		    register(new short[] {0, 1, 2, 0, 0});
		    register(new short[] {1, 1, 2, 0, 0});
		    register(new short[] {2, 1, 2, 0, 0});
		    register(new short[] {3, 1, 2, 0, 0});
		    
        
		} else
		if (pattern.equals("4*1*1")) {
			//  The first set of actions, four actions
	        //  方向 脚步 动作 动作2
		    register(new short[] {0, 0, 1, 0, 0});
		    // In this pattern the fourth value equals the direction, from 0 to 3.
		    register(new short[] {1, 0, 1, 1, 0});
		    register(new short[] {2, 0, 1, 2, 0});
		    register(new short[] {3, 0, 1, 3, 0});
  
		    register(new short[] {0, 1, 1, 0, 0});
		    register(new short[] {1, 1, 1, 1, 0});
		    register(new short[] {2, 1, 1, 2, 0});
		    register(new short[] {3, 1, 1, 3, 0});
		    
        
		} else
		if (pattern.equals("4*2*2")) {
			//  Second set of actions, four actions
	        //  方向 脚步 动作 动作2
		    register(new short[] {0, 0, 2, 0, 0});
		    // Here the fourth value steps by 2 per direction, giving 0, 2, 4 and 6.
		    register(new short[] {1, 0, 2, 2, 0});
		    register(new short[] {2, 0, 2, 4, 0});
		    register(new short[] {3, 0, 2, 6, 0});
   
		    register(new short[] {0, 1, 2, 0, 0});
		    register(new short[] {1, 1, 2, 2, 0});
		    register(new short[] {2, 1, 2, 4, 0});
		    register(new short[] {3, 1, 2, 6, 0});
		    
		    
		} else
		if (pattern.equals("4*2*3")) {
			//  Many different actions
			 //  方向 脚步 动作 动作2             
			 register(new short[] {0, 0, 1, 1, 0});
			 // Step 0 uses action 1 and step 1 uses action 3; the fourth values are 1, 4, 7, 10
			 // and 0, 3, 6, 9, with a fifth value of 1 only on step 1.
			 register(new short[] {1, 0, 1, 4, 0});
			 register(new short[] {2, 0, 1, 7, 0});
			 register(new short[] {3, 0, 1, 10, 0});
             
			 register(new short[] {0, 1, 3, 0, 1});
			 register(new short[] {1, 1, 3, 3, 1});
			 register(new short[] {2, 1, 3, 6, 1});
			 register(new short[] {3, 1, 3, 9, 1});

		}
	    
	}


/**
 * Register a frame entry
 */
private void register(short[] entry) {
	// Each entry is keyed by direction*100+step, so direction 2 with step 1 becomes 201; this
	// stays unique while step is below 100.
	IntKey key = new IntKey( entry[0]*100+entry[1] );
	// A later entry with the same key replaces the earlier one, so each pattern keeps exactly one
	// entry for every direction and step pair.
	table.put(key,entry); // Key is direction*100+step
}


} // End
