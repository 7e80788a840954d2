/*
 * Lays out a small markup string as lines of styled text runs that fit a pixel width. layout feeds
 * the string to MarkupTokenizer, and parseNodes walks its events, recursing into each start tag.
 * handleTag turns br, b and font into a newline, the bold flag and the current color, and addText
 * measures each character with the matching Paint, splitting runs on style changes and wrapping
 * lines. Instance fields carry the current line, open segment, cursor x, bold and color across
 * these calls, and addLine shifts a finished line for alignment before storing it.
 */
package unnamed;

import android.graphics.Paint;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public final class HtmlLayout {
    /**
     * Finished lines; each entry is an ArrayList of TextSegment in left-to-right order.
     */
    private ArrayList lines;
    private ArrayList currentLine;
    private int maxWidth;
    private TextSegment currentSegment;
    private boolean canBreak = true;
    private boolean bold = false;
    /**
     * Pixel x where the next character goes on the current line; reset to 0 at each wrap.
     */
    private int cursorX = 0;
    private int color = 0;
    private Paint[] paints;
    /**
     * 1 shifts each finished line by the whole free width and 0 by half of it; any other value
     * leaves x as laid out.
     */
    private int align = -1;

    public void setColor(int newColor) {
        this.color = newColor;
    }

    /**
     * paints[0] measures normal text and paints[1] bold text. Markup the tokenizer rejects ends
     * layout silently, and lines keep the text laid out before it.
     */
    public void layout(String xml, Paint[] paints, int width) {
        this.cursorX = 0;
        this.bold = false;
        this.canBreak = true;
        this.lines = new ArrayList();
        this.currentLine = new ArrayList();
        this.maxWidth = width;
        MarkupTokenizer xp = new MarkupTokenizer();
        this.paints = paints;
        try {
            xp.setInput(new StringReader(xml));
            parseNodes(xp, this.lines);
        } catch (Exception e) {
        }
        try {
            // Commits the open segment and line, also after the tokenizer threw. With no text at
            // all currentSegment is null, the resulting exception is swallowed and lines stays
            // empty.
            this.currentSegment.flush();
            if (this.currentSegment.text.length() > 0) {
                this.currentLine.add(this.currentSegment);
            }
            this.currentSegment = null;
            if (this.currentLine.size() > 0) {
                addLine(this.currentLine);
            }
        } catch (Exception e) {
        }
    }

    private void parseNodes(MarkupTokenizer xp, ArrayList nodes) throws IOException {
        boolean terminate = false;
        do {
            // Event codes: 1 end of input, 2 start tag, 3 end tag, 4 text. The recursive call
            // returns at the matching end tag or at end of input, and at end of input next keeps
            // returning 1, so every outer level stops too.
            switch (xp.next()) {
                case 1:
                    terminate = true;
                    break;
                case 2:
                    handleTag(xp, true);
                    parseNodes(xp, nodes);
                    break;
                case 3:
                    handleTag(xp, false);
                    terminate = true;
                    break;
                case 4:
                    addText(xp.getText());
                    break;
            }
        } while (!terminate);
    }

    /**
     * isStart is true for a start tag. b sets bold directly with no nesting count.
     */
    private void handleTag(MarkupTokenizer xp, boolean isStart) {
        int i = 0;
        String name = xp.getName();
        if (name != null) {
            name = name.toLowerCase();
        }
        // br acts only on its start tag, so "<br/>" (a start tag plus the end tag reported next)
        // gives one line break.
        if ("br".equals(name)) {
            if (isStart) {
                addText("\n");
            }
        } else if ("b".equals(name)) {
            this.bold = isStart;
        } else if ("font".equals(name)) {
            // End tags leave newColor at 0, so closing any font resets the color to 0 rather than
            // to an outer font's color; a start tag without a parsable color attribute keeps -1
            // and leaves the color unchanged.
            int newColor = 0;
            if (isStart) {
                newColor = -1;
                try {
                    while (i < xp.getAttributeCount()) {
                        if ("color".equals(xp.getAttributeName(i).toLowerCase())) {
                            // Drops the first character and reads the rest as hex: "#ff0000" gives
                            // 0xFF0000, which is 16711680. A parse failure is caught, and newColor
                            // keeps its last value.
                            newColor = Integer.parseInt(xp.getAttributeValue(i).substring(1), 16);
                        }
                        i++;
                    }
                } catch (Exception e) {
                }
            }
            if (newColor != -1) {
                this.color = newColor;
            }
        }
    }

    private void addText(String s) {
        boolean wrap;
        if (s != null && s.length() != 0) {
            // Serves both as the index into paints and as the segment's bold byte.
            int effectiveBold = this.bold ? 1 : 0;
            if (this.currentSegment == null) {
                this.currentSegment = new TextSegment(this.cursorX, this.color, effectiveBold);
            }
            int i = 0;
            while (i < s.length()) {
                char ch = s.charAt(i);
                // A newline is honored only when it is the whole string, as br produces; newlines
                // inside text and every carriage return are dropped.
                if ((ch == '\n' && s.length() == 1) || (ch != '\n' && ch != '\r')) {
                    if (ch == '\t') {
                        ch = ' ';
                    }
                    String ts = String.valueOf(ch);
                    // Wraps on a newline or when this character would reach or pass maxWidth: with
                    // maxWidth 100, cursorX 95 and a 6-pixel character, 101 >= 100 wraps.
                    wrap = ch == '\n' || this.cursorX + measureWidth(ts, (byte) effectiveBold) >= this.maxWidth;
                    // The open segment is closed whenever color or bold differ from it or a wrap
                    // occurs, and it is added to the line even when empty.
                    if (this.currentSegment.color != this.color || this.currentSegment.bold != effectiveBold || wrap) {
                        this.currentSegment.flush();
                        this.currentLine.add(this.currentSegment);
                        if (wrap) {
                            this.cursorX = 0;
                            // The line is committed unchanged when the wrap comes from a newline
                            // or space, or when the line holds no space or slash to break at.
                            this.canBreak = ch == '\n' || ch == ' ' || findBreak(this.currentLine) == -1;
                            if (this.canBreak) {
                                addLine(this.currentLine);
                                this.currentLine = new ArrayList();
                            } else {
                                // Wrap at the last space or slash and carry the rest over to the next line
                                int packed = findBreak(this.currentLine);
                                // Example: a break at the space of segment 0 holding "ab cd"
                                // unpacks to segIndex 0, breakPos 2 and skip 1, leaving "ab" here
                                // and moving "cd" down.
                                int segIndex = packed & 65535;
                                TextSegment breakSeg = (TextSegment) this.currentLine.get(segIndex);
                                int breakPos = (packed >>> 16) & Short.MAX_VALUE;
                                int skip = packed >>> 31;
                                ArrayList nextLine = new ArrayList();
                                // A space at the very start of the segment: the segment loses the
                                // space and moves whole, so segIndex is not advanced.
                                if (breakPos == 0 && skip == 1) {
                                    breakSeg.text = breakSeg.text.substring(1);
                                    breakSeg.x = 0;
                                } else {
                                    String fullText = breakSeg.text;
                                    breakSeg.text = fullText.substring(0, breakPos);
                                    TextSegment rest = new TextSegment(0, breakSeg.color, breakSeg.bold);
                                    // After a space, skip is 1 so the space is skipped. After a
                                    // slash, skip is 0 so the slash starts the new line.
                                    rest.text = fullText.substring(breakPos + skip);
                                    if (rest.text.length() > 0) {
                                        nextLine.add(rest);
                                        // Later segments are placed after the carried text; when
                                        // rest is empty cursorX stays 0.
                                        this.cursorX = measureWidth(rest.text, rest.bold);
                                    }
                                    segIndex++;
                                }
                                ArrayList moved = new ArrayList(3);
                                // Every segment after the break, including the one just closed,
                                // moves to the new line with its x recomputed from cursorX.
                                for (int j = segIndex; j < this.currentLine.size(); j++) {
                                    this.currentSegment = (TextSegment) this.currentLine.get(j);
                                    moved.add(this.currentSegment);
                                    this.currentSegment.x = this.cursorX;
                                    this.cursorX += measureWidth(this.currentSegment.text, this.currentSegment.bold);
                                    nextLine.add(this.currentSegment);
                                }
                                for (int j = 0; j < moved.size(); j++) {
                                    this.currentLine.remove(moved.get(j));
                                }
                                addLine(this.currentLine);
                                this.currentLine = nextLine;
                            }
                        }
                        // The character that caused the wrap or style change starts a fresh
                        // segment at the new cursor.
                        this.currentSegment = new TextSegment(this.cursorX, this.color, effectiveBold);
                    }
                    // Newlines are never stored, and a space at the start of a line is dropped.
                    if (ch != '\n' && (this.cursorX != 0 || ch != ' ')) {
                        this.currentSegment.append(ch);
                        this.cursorX += measureWidth(ts, (byte) effectiveBold);
                    }
                }
                i++;
            }
        }
    }

    /**
     * bold is 0 or 1 and picks the Paint; the float width is truncated, so summed per-character
     * widths can fall short of the width of the whole string.
     */
    private int measureWidth(String s, byte bold) {
        return (int) this.paints[bold].measureText(s);
    }

    /**
     * Searches backward from the end of the last segment for a space or a single slash and returns
     * -1 if none exists; a "//" pair is stepped over as a unit, while a slash at index 0 breaks
     * whatever ends the segment before it.
     */
    private static int findBreak(ArrayList segments) {
        for (int si = segments.size() - 1; si >= 0; si--) {
            TextSegment seg = (TextSegment) segments.get(si);
            int i = seg.text.length() - 1;
            while (i >= 0) {
                char ch = seg.text.charAt(i);
                if (ch == ' ') {
                    return packBreak(1, i, si);
                }
                if (ch == '/') {
                    if (i == 0) {
                        return packBreak(0, i, si);
                    }
                    if (seg.text.charAt(i - 1) != '/') {
                        return packBreak(0, i, si);
                    }
                    i--;
                }
                i--;
            }
        }
        return -1;
    }

    private void addLine(ArrayList line) {
        // Example with maxWidth 200 and segments 150 wide in total: align 1 adds 50 to each x,
        // align 0 adds 25.
        if (this.align == 1 || this.align == 0) {
            int w = 0;
            for (int i = 0; i < line.size(); i++) {
                TextSegment seg = (TextSegment) line.get(i);
                w += seg.text != null ? measureWidth(seg.text, seg.bold) : 0;
            }
            int adj = this.maxWidth - w;
            if (this.align == 0) {
                adj >>= 1;
            }
            for (int i = 0; i < line.size(); i++) {
                ((TextSegment) line.get(i)).x += adj;
            }
        }
        this.lines.add(line);
    }

    // Bit 31: drop the break character; bits 16-30: character index; low 16 bits: segment index.
    private static int packBreak(int inclusive, int pos, int index) {
        // pos is read back through a 15-bit mask and index through 16 bits, so positions must stay
        // below 32768 and segment indexes below 65536.
        return (inclusive << 31) | (pos << 16) | (index & 65535);
    }

    /**
     * Returns the live list rather than a copy; the next layout call replaces it.
     */
    public ArrayList getLines() {
        return this.lines;
    }
}
