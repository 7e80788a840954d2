/*
 * Holds one styled run of text at a horizontal position. Characters gather in a StringBuilder, and
 * text is null until flush turns them into a String.
 */
package unnamed;

public final class TextSegment {
    public int color;
    public int x;
    public byte bold;
    public String text;
    private StringBuilder pending;

    public TextSegment(int x, int color, int bold) {
        this.color = color;
        this.x = x;
        this.bold = (byte) bold;
        this.pending = new StringBuilder();
    }

    public void flush() {
        if (this.pending != null) {
            this.text = this.pending.toString();
            this.pending = null;
        }
    }

    public void append(char ch) {
        if (this.pending == null) {
            // After a flush, appending rebuilds the builder from text, so new characters extend
            // the flushed text.
            this.pending = new StringBuilder(this.text);
        }
        this.pending.append(ch);
    }
}
