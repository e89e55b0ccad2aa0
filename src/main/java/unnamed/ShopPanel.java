package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Store scene
 */
public final class ShopPanel extends Scene {
	private int width =Screen.contentWidth;
	private int height=Screen.contentHeight;

	// shop or sell
	public boolean buying=true;
	public int quantity=1; // Default quantity 1
	
	// List of items in the store
	int[] itemIds; 
	private Vector items =new Vector(); // List of item numbers in store
	private Vector buyMenu =new Vector(); // Purchase menu
	private Vector sellMenu=new Vector(); // Sell menu
	
	// Rows shown at once in the item list
	private short visibleRows =2;
	
	// Item list
	private ListView list = new ListView(
		new Vector[] {items, buyMenu,sellMenu},
		new short[][] {
			// Layout parameters of each row group
		    {(short)(width-14), visibleRows,2,1,0,  7,12}, // Commodity
			{51, 2,0,0,1, -1, -1}, // Buy/sell button
			{51, 2,0,0,1, -1, -1}
		}
	);

	// Item groups listed for selling
	private short[] sellGroups= {0, 1, 2, 3, 4, 5, 6, 7,  10,11,12,13,14};
	
	private int tick; // Frame counter
	
	/**
	 * Constructor
	 */
	public ShopPanel(ScriptGame game) {
		super(game);
		
		GameUtils.fillMenuItems(buyMenu,  new String[] {"\u8d2d\u4e70","\u53d6\u6d88"}, null,null);
		GameUtils.fillMenuItems(sellMenu, new String[] {"\u5356\u51fa","\u53d6\u6d88"}, null,null);
		
		list.margin=5;
		
	}

	/**
	 * Scene event processing
	 */
	public final void onActivate(boolean active) {
		if (active) {
			// Reset the list
			list.reset();
			
			// Fill the list with the items to show
			if (buying) {
				// Display the item to buy
				items.removeAllElements();
				// itemIds has to be set before the scene is activated in buy mode.
				for (int i=0;i<itemIds.length;i++) {
					Item item =GameDataStore.getItem(itemIds[i]);
					// Confirming the row opens list 1, the buy menu.
					item.nextList=1;
					GameDataStore.saveItem(item);
					items.addElement(new IntKey(item.id));
				}
			} else {
				// List the items that can be sold
				removeEmptyItems();
			}
			list.select(0,0); // Reset scroll bar
			
			// Load the gold icon
			GameDataStore.loadNode("/other/47.png", "gold");
			
			if (Screen.lineHeight >=16) list.boxTop=10; else
			if (Screen.lineHeight==12) list.boxTop=8; else
			if (Screen.lineHeight <16) list.boxTop=5; else return;
			
			list.redraw=true;
			
		} else {
			// Clear the button pressed
			KeyState.clearKeys();
			
			// Release the gold icon
			GameDataStore.removeNode("gold");
		}
	}


/**
 * Remove items with nothing left to sell (owned quantity equals equipped quantity)
 */
private void removeEmptyItems() {
	// list all equipment slots
	GameDataStore.collectItems(sellGroups,items, 2);
	
	// The loop steps i back after each removal, so the element that shifts into the freed slot
	// still gets checked.
	for (int i=0;i<items.size();i++) {
		IntKey key=(IntKey)items.elementAt(i);
		Item item =GameDataStore.getItem(key.value);
		
		// Only the unequipped surplus can be sold, so an item whose copies are all equipped is
		// dropped from the list.
		if (item.count==item.wornCount) {
			// Nothing left to sell: delete the item
			items.removeElementAt(i--);
		}
	}
}


/**
 * Logic update
 */
public final void update() { 
	tick++;

	// While no message box is open
	if (game.messageBox.isIdle()) {
		// The keys that were pressed
		final int action =list.getAction(); // Obtain the pressing operation of the current frame key
		final int type =list.getType(list.index);
		final int row =list.getSelection(list.index);
		Item item=(Item)list.getSelectedObject(0); // The current selected item
		
		switch(type) {
			case 0: // Item list
				// Check money and item limit before buying
				if (action==2 && buying) {
					// When the funds fall short, or the owned count has reached 99, a message is
					// shown; the buy button rows carry out the purchase separately.
					if (game.money < item.price * quantity) {
						list.backRequest=1;						
						// 余额 不 足
						game.showMessage(-1,0,"\u4f59\u989d\u4e0d\u8db3",null,true);
					} else
					if (item.count>=99) {
						list.backRequest=1;	
						game.showMessage(-1,0,"\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650",null,true);
					}					
				}
				
				if (action==3) {
					// Leave the shop
					game.enterStage(4,0);
					return;
				}
				break;
				
			case 1: // Buy menu
			case 2: // Sell menu
				if (action==2) {
					
					// Menu value 0 is the confirm entry, while the cancel entry only triggers a
					// refresh.
					if (row==0) {
						if (buying) {
							// Buy goods
							game.money-=item.price * quantity;
							// Buying takes the cost of quantity units but adds only one unit to
							// the count.
							GameDataStore.adjustItemCount(item.id,  1);
						} else {
							// Sell one
							int amount=60*item.price/100;

							// The received money
							game.gainMoney(amount,true,true);
							
							GameDataStore.adjustItemCount(item.id, -1);
							
							// Refresh the sellable list
							removeEmptyItems();
						}
					}
					
					list.backRequest=1;	
				}
				break;
		}
	}
}


/**
 * Paint a scene (rendering)
 */
public final void render(Graphics g) {
	// Draw a chequered background
	if (Screen.useOffset) Screen.applyOffset(g);
	else if (Screen.viewX != 0 || Screen.viewY != 0) {
		// The checker offset repeats every 52 ticks, so the background scrolls in a loop.
		int i =tick%(2*26);
		GameUtils.drawCheckerboard(g, i-(2*26), i-(2*26));
		g.translate(Screen.viewX,Screen.viewY);
	}
	g.setClip(0, 0, Screen.contentWidth, Screen.contentHeight);
	
	// Draw a scene
	g.setColor(0x223400);
	g.fillRect(0,0, width,height); // This rectangle is the picture area
	list.paint(this, g); // Draw the store

	// Finish drawing the shop
	if (Screen.useOffset) Screen.clearBorders(g);
	else if (Screen.viewX != 0 || Screen.viewY != 0) g.translate(-Screen.viewX,-Screen.viewY);
	GameUtils.drawHookIcons(g,Screen.viewH);
}


/**
 * Might execute a list of additional rendering functions before the item renders
 */
public final boolean paintExtra(Graphics g, int depth) {
	int type = list.getType(depth);
	
	if (type==0) list.frameless=true; // The item page draws its own frame
	else list.frameless=false;
	
	// Rows with a state above zero are the buy or sell buttons, which get no price panel.
	if (type>0) return false; // Buy, cancel button

	Item item; // The item in this row

	try {
		item = (Item)list.getSelectedObject(depth);
	} catch (Exception e) {
		e.printStackTrace();
		return false;
	}
	
	// The y position is the divider line that sits under the item rows, which shifts with
	// scrollPos.
	int y = list.topInset+ visibleRows*Screen.rowHeight +list.boxTop+2;
	String buystr ="\u4e70\u4ef7";
	String sellstr="\u5356\u4ef7";
	String moneystr="\u4f59\u989d";
	int xm=list.rowIndent;
	int ym=height-57;
	
	// Draw border
	GameUtils.drawHighlightBox(g, 4, 2, width-8, height-5,0);
	g.setClip(0,0,width,height);
	
	// Drawing commodity price dash lines
	if (item!=null) { // Is there an item in the current location?
	    g.setColor(0xD9922E); g.drawLine(3,y, width-4,y); g.drawLine(3,ym,   width-4,ym  );
	    g.setColor(0x684013); g.drawLine(3,y+1, width-4,y+1); g.drawLine(3,ym+1, width-4,ym+1);
	    
		// Draw a gold yuan symbol
		GameDataStore.getNode("gold").draw(g, xm+2, ym+6);

		// Price label and the price of the item
		String label;
		int price;
		if (buying) {
			label=buystr;
			price=item.price * quantity;
		} else {
			label=sellstr;
			price=60*item.price/100;
		}
		GameUtils.drawWrappedText(label, 100, 0, 1, g,xm+(6+2+10+10),ym+5);
		GameUtils.drawNumber(price,false, 2, g, width-8,ym+5);
	}

	// Draw the balance line
	ym+=27;
    g.setColor(0xD9922E); g.drawLine(3,ym, width-4,ym);
    g.setColor(0x684013); g.drawLine(3,ym+1, width-4,ym+1);
    
	// Draw a gold yuan symbol
	GameDataStore.getNode("gold").draw(g, xm+2, ym+6);

	// Balance
	GameUtils.drawWrappedText(moneystr,100, 0, 1, g, xm+(6+2+10+10),ym+5); 
	GameUtils.drawNumber(game.money, false, 2, g, width-8,ym+5);

	GameUtils.drawButtonFrame(g, 4, 2, width-8, height-5,0,0);
	
	return false;
}


/**
 * Render the current item value
 */
public final void paintRowExtra(Graphics g, int depth, Object entry, int rowIndex, int x, int y) {
	int type = list.getType(depth);
	if (type==0) {
		Item item = (Item)entry;
		
		// Sell mode shows the surplus quantity
		if (!buying) {
			// In sell mode the number shown is the sellable surplus, owned minus equipped, which
			// matches the filter used in removeEmptyItems.
			GameUtils.drawNumber( item.count - item.wornCount, false, 2, g, x +(list.width-list.rowIndent-6), y); // Rendering surplus quantity
		}
	}
}


} // Class ends
