package unnamed;

/**
 * The poem printer. The poem command fills it and calls start(); GameCanvas reveals the text a
 * character at a time in columns from right to left, then closes it and gives back the step and
 * transition that start() took.
 */
public final class PoemPrinter {
    public ScriptGame owner;
    public boolean ready;
    public boolean finished;
    public boolean laidOut;
    // Ticks per character; 0 shows the whole poem at once.
    public int mode;
    public int counter;
    public StringBuffer text;
    public int[] lineWidths;
    public int lineCount;
    // Row within the column, and the column.
    public int charInLine;
    public int lineIndex;
    // Characters revealed.
    public int shownChars;
    public int startX;
    public int startY;
    public int drawX;
    public int drawY;

    public PoemPrinter(ScriptGame owner) {
        this.owner = owner;
    }

    public void start() {
        // The columns are centred across the view, the first one rightmost; the rows start at the
        // top of eight lineSteps centred down the view.
        startX = (Screen.viewW + (lineCount - 1) * Screen.columnStep - Screen.charWidth) / 2;
        startY = (Screen.viewH - (Screen.lineStep << 3)) / 2;
        drawX = startX;
        drawY = startY;
        lineIndex = 0;
        // Mode 0 reveals every character at once and marks the poem finished, so no ticks are
        // needed.
        if (mode == 0) {
            shownChars = text.length();
            finished = true;
        }
        laidOut = true;
        ready = true;
        // The scene is not painted while the poem shows, so each paint only adds to the last.
        owner.pendingExit = true;
        // Each call takes one more step and one more transition, so calling start twice takes two
        // of each.
        owner.pendingSteps++;
        owner.transitions++;
    }
}
