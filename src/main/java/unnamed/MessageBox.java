package unnamed;

import java.util.Vector;

/**
 * The dialog box of say, choose and info. show() lays it out and takes one of the owner's
 * pendingSteps and transitions; GameCanvas pages, paints and closes it and gives both back.
 */
public final class MessageBox {
    public ScriptGame owner;
    public boolean open;
    public boolean autoAdvance;
    public boolean selectFlash;
    public int waitTicks;
    public int blinkTick;
    public String fullText;
    public String shownText;
    public int segStart;
    public int segEnd;
    public String choices;
    public Vector choiceLabels = new Vector();
    public int choiceCursor;
    public int portraitId;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public int textX;
    public int textY;
    public int wrapWidth;
    public int lineLimit;

    public MessageBox(ScriptGame owner) {
        this.owner = owner;
    }

    public boolean isIdle() {
        return !open;
    }

    /**
     * speaker is the talking actor's sprite name ("sprite_12" shows face 12) or null; align 0
     * puts the box along the bottom of the view, any other value along the top. choices are
     * separated by '|'; auto closes the box by itself.
     */
    public void show(String speaker, int align, String text, String choices, boolean auto) {
        // Without a speaker, portraitId is -1.
        portraitId = speaker == null ? -1 : GameUtils.parseAfterUnderscore(speaker);
        fullText = text;
        this.choices = choices;
        choiceLabels.removeAllElements();
        if (choices != null) {
            int from = 0;
            // Splits on '|': "Yes|No|Later" gives three labels, and an empty part gives an empty
            // label.
            for (int bar; (bar = choices.indexOf('|', from)) >= 0; from = bar + 1) {
                choiceLabels.addElement(choices.substring(from, bar));
            }
            choiceLabels.addElement(choices.substring(from));
        }
        autoAdvance = auto;
        // Two lines of text; with choices the text pages one line at a time and the choices take
        // the second line.
        lineLimit = choices == null ? 2 : 1;
        boxX = 0;
        boxW = Screen.viewW;
        // Two rows plus 28 pixels of frame; with rowHeight 16, boxH is 60.
        boxH = (Screen.rowHeight << 1) + 28;
        boxY = align == 0 ? Screen.viewH - boxH : 0;
        textX = boxX + 15;
        textY = boxY + 14;
        // Leaves a 15-pixel inset on each side.
        wrapWidth = boxW - 30;
        segEnd = 0;
        // segStart -1 with segEnd 0 makes the first page start at character 0.
        segStart = -1;
        advanceSegment();
        shownText = fullText.substring(segStart, segEnd);
        choiceCursor = 0;
        waitTicks = 0;
        selectFlash = false;
        open = true;
        owner.pendingSteps++;
        owner.transitions++;
    }

    /**
     * Finds the next page. GameCanvas sets segStart to segEnd - 1 first, so the page starts at
     * segStart + 1 and ends where lineLimit lines are full, wrapping as
     * GameUtils.drawWrappedText does; a '|' that ends the page stays on it.
     */
    public void advanceSegment() {
        int line = 0;
        int x = 0;
        // The pre-increment moves segStart past the last character of the old page before the scan
        // starts.
        for (segEnd = ++segStart; segEnd < fullText.length(); segEnd++) {
            char c = fullText.charAt(segEnd);
            if (c == '|') {
                x = 0;
                if (++line >= lineLimit) {
                    // The '|' that ends the page stays on it.
                    segEnd++;
                    break;
                }
            } else if (c != '(' && c != ')' && c != '[') {
                // A character that would pass wrapWidth starts a new line, and once lineLimit
                // lines are full it starts the next page instead.
                if (x + GameUtils.charWidth(c) > wrapWidth) {
                    x = 0;
                    if (++line >= lineLimit) {
                        break;
                    }
                }
                x += GameUtils.charWidth(c);
            }
        }
    }
}
