/*
 * Pulls events one at a time from XML-like markup read through a Reader. setInput resets state and
 * loads the named entity table; next then reads through peekChar and readChar, which hold up to
 * two look-ahead characters and turn "\r" and "\r\n" into "\n", and returns 1 for end of input, 2
 * for a start tag, 3 for an end tag or 4 for text. Adjacent text, entity references and CDATA
 * merge into one text event, while comments, processing instructions, the XML declaration, DOCTYPE
 * and whitespace outside any element produce no event of their own.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class MarkupTokenizer {
    /**
     * Named references for parseEntity; setInput fills it with amp, apos, gt, lt, quot and nbsp.
     */
    private Hashtable entities;
    /**
     * Open element count. parseTag raises it; after an end tag it drops only at the start of the
     * following next call, so during the end event the closing element is still counted.
     */
    private int depth;
    // Four entries per open element: namespace, prefix, name, name as written in the start tag.
    private String[] nameStack = new String[16];
    /**
     * One int per depth level; each new level copies the value of the level below, and the array
     * grows to depth + 4 when depth reaches its length.
     */
    private int[] stackOffsets = new int[4];
    private Reader input;
    /**
     * Read-ahead block of 8192 chars; bufferPos and bufferLimit mark its unread part, and peekChar
     * refills it.
     */
    private char[] buffer;
    private int bufferPos;
    private int bufferLimit;
    private int line;
    private int column;
    /**
     * Scratch for text events, names, entity codes and attribute values: helpers write from the
     * current textLength and then cut textLength back, so the current event's text stays at the
     * front.
     */
    private char[] textBuffer = new char[128];
    private int textLength;
    private int eventType;
    /**
     * Set true in next and cleared by any appended character above 32; whitespace-only text at
     * depth 0 becomes type 7 and is skipped.
     */
    private boolean whitespaceOnly;
    private String namespace;
    private String prefix;
    private String elementName;
    /**
     * Set by a self-closing tag such as "<a/>"; the following next call reports its end tag
     * without reading input.
     */
    private boolean pendingEndTag;
    /**
     * Reset to -1 at every event; only a start tag or the XML declaration leaves it at an
     * attribute count.
     */
    private int attributeCount;
    /**
     * Four slots per attribute: namespace (set to "" by parseTag), prefix (null), name and value.
     */
    private String[] attributes = new String[16];
    /**
     * Look-ahead queue of at most two normalized characters; pushbackCount is how many it holds.
     */
    private int[] pushback = new int[2];
    private int pushbackCount;
    /**
     * Remembers a just-read carriage return so that the line feed of "\r\n" is dropped.
     */
    private boolean lastWasCr;
    /**
     * True when the last named reference was missing from entities; parseEntity returns with it
     * set only while relaxed is true.
     */
    private boolean unresolvedEntity;
    /**
     * Reset to false at each next call. While false, text decodes entities, unknown names throw,
     * and comment and processing instruction bodies are not kept.
     */
    private boolean relaxed;

    public MarkupTokenizer() {
        this.buffer = new char[8192];
    }

    /**
     * Returns oldArr when it already has index slots, otherwise a copy with 16 to spare: length 16
     * and index 20 give 36.
     */
    private static String[] growArray(String[] oldArr, int index) {
        if (oldArr.length >= index) {
            return oldArr;
        }
        String[] newArr = new String[index + 16];
        System.arraycopy(oldArr, 0, newArr, 0, oldArr.length);
        return newArr;
    }

    /**
     * Classifies the upcoming input without consuming it: 1 end of input, 6 '&', 3 "</", 2 any
     * other '<', 999 "<!" or "<?", otherwise 4 for text.
     */
    private final int peekToken() throws IOException {
        switch (peekChar(0)) {
            case -1:
                return 1;
            case '&':
                return 6;
            case '<':
                switch (peekChar(1)) {
                    case '!':
                    case '?':
                        return 999;
                    case '/':
                        return 3;
                    default:
                        return 2;
                }
            default:
                return 4;
        }
    }

    private final String textFrom(int i) {
        return new String(this.textBuffer, i, this.textLength - i);
    }

    /**
     * Grows the buffer by about a third plus four when full: 128 chars become 512 / 3 + 4 = 174.
     */
    private final void appendChar(int c) {
        this.whitespaceOnly &= c <= 32;
        int len = this.textBuffer.length;
        if (this.textLength == len) {
            int newLen = ((this.textLength << 2) / 3) + 4;
            char[] newText = new char[newLen];
            System.arraycopy(this.textBuffer, 0, newText, 0, this.textLength);
            this.textBuffer = newText;
        }
        this.textBuffer[this.textLength++] = (char) c;
    }

    /**
     * Reads a tag name and its attributes. For a start tag the '<' is still pending and is
     * consumed first; for the XML declaration the caller has consumed "<?xm" and reading ends at
     * "?>".
     */
    private final void parseTag(boolean xmlDecl) throws IOException {
        if (!xmlDecl) {
            readChar();
        }
        this.elementName = readName();
        this.attributeCount = 0;
        while (true) {
            skipWhitespace();
            int first = peekChar(0);
            if (!xmlDecl) {
                if (first == '/' || first == '>') {
                    if (first == '/') {
                        this.pendingEndTag = true;
                        readChar();
                        skipWhitespace();
                        expect('>');
                    } else {
                        readChar();
                    }
                    // Pushes the element: at depth 0 it fills slots 0 to 3 and depth becomes 1.
                    // Slot 3 keeps the name that next compares against the end tag.
                    int i = this.depth++ << 2;
                    this.nameStack = growArray(this.nameStack, i + 4);
                    this.nameStack[i + 3] = this.elementName;
                    if (this.depth >= this.stackOffsets.length) {
                        int[] newOffsets = new int[this.depth + 4];
                        System.arraycopy(this.stackOffsets, 0, newOffsets, 0, this.stackOffsets.length);
                        this.stackOffsets = newOffsets;
                    }
                    this.stackOffsets[this.depth] = this.stackOffsets[this.depth - 1];
                    this.namespace = "";
                    this.nameStack[i] = this.namespace;
                    this.nameStack[i + 1] = this.prefix;
                    this.nameStack[i + 2] = this.elementName;
                    return;
                }
            } else if (first == '?') {
                readChar();
                expect('>');
                return;
            }
            // Input ending inside a tag throws, as do a missing '=' and a value that is not
            // quoted.
            if (first == -1) {
                throw new RuntimeException();
            }
            String name = readName();
            if (name.length() == 0) {
                throw new RuntimeException();
            }
            int j = this.attributeCount;
            this.attributeCount = j + 1;
            int i = j << 2;
            this.attributes = growArray(this.attributes, i + 4);
            this.attributes[i] = "";
            this.attributes[i + 1] = null;
            this.attributes[i + 2] = name;
            skipWhitespace();
            if (peekChar(0) != '=') {
                throw new RuntimeException();
            }
            expect('=');
            skipWhitespace();
            int delimiter = peekChar(0);
            // Only quoted values are read: 39 is a single quote and 34 a double quote. readUntil
            // stops before the matching quote with entities decoded, the value is copied out,
            // textLength is restored and the quote consumed.
            if (delimiter == 39 || delimiter == 34) {
                readChar();
                int textLen = this.textLength;
                readUntil(delimiter, true);
                this.attributes[i + 3] = textFrom(textLen);
                this.textLength = textLen;
                if (delimiter != 32) {
                    readChar();
                }
            } else {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Called at '&' and reads up to ';'. "&#65;" and "&#x41;" both append 'A'. Named references
     * resolve only through the table built in setInput. An unknown name throws while relaxed is
     * false.
     */
    private final void parseEntity() throws IOException {
        readChar();
        int pos = this.textLength;
        while (true) {
            int c = readChar();
            if (c != 59) {
                // Accepts letters, digits, '_', '-', '#' and any code of 128 or more; anything
                // else, end of input included, throws before a ';' is found.
                if (c >= 128 || ((c >= 48 && c <= 57) || ((c >= 97 && c <= 122) || ((c >= 65 && c <= 90) || c == 95 || c == 45 || c == 35)))) {
                    appendChar(c);
                } else {
                    throw new RuntimeException();
                }
            } else {
                // Cuts the code out of textBuffer so that the resolved characters take its place.
                String code = textFrom(pos);
                this.textLength = pos;
                if (this.relaxed && this.eventType == 6) {
                    this.elementName = code;
                }
                // Only a lowercase 'x' selects hex; "&#X41;" goes to the decimal parse and throws
                // NumberFormatException.
                if (code.charAt(0) == '#') {
                    int val = code.charAt(1) == 'x' ? Integer.parseInt(code.substring(2), 16) : Integer.parseInt(code.substring(1));
                    appendChar(val);
                    return;
                }
                String result = (String) this.entities.get(code);
                this.unresolvedEntity = result == null;
                if (this.unresolvedEntity) {
                    if (!this.relaxed) {
                        throw new RuntimeException();
                    }
                    return;
                }
                int i = 0;
                while (i < result.length()) {
                    appendChar(result.charAt(i));
                    i++;
                }
                return;
            }
        }
    }

    /**
     * Appends characters until end, which stays unread, or until end of input; end 32 also stops
     * at any whitespace or '>'. An '&' is decoded through parseEntity, or ends the read when
     * resolveEntities is false. Inside a start tag a line feed is stored as a space.
     */
    private final void readUntil(int end, boolean resolveEntities) throws IOException {
        int count = 0;
        int cur = peekChar(0);
        while (cur != -1) {
            if (cur == end) {
                return;
            }
            if (end == 32 && (cur <= 32 || cur == 62)) {
                return;
            }
            if (cur == 38) {
                if (resolveEntities) {
                    parseEntity();
                } else {
                    return;
                }
            } else if (cur != 10 || this.eventType != 2) {
                appendChar(readChar());
            } else {
                readChar();
                appendChar(32);
            }
            // count tracks consecutive ']' characters, so a '>' right after "]]" throws unless the
            // end character is ']' itself.
            if (cur != 62 || count < 2 || end == 93) {
                count = cur == 93 ? count + 1 : 0;
                cur = peekChar(0);
            } else {
                throw new RuntimeException();
            }
        }
    }

    private final void expect(char c) throws IOException {
        if (readChar() != c) {
            throw new RuntimeException();
        }
    }

    /**
     * Consumes the front look-ahead character and shifts the second forward. line grows at each
     * line feed, and column restarts at 1 there.
     */
    private final int readChar() throws IOException {
        int result;
        if (this.pushbackCount == 0) {
            result = peekChar(0);
        } else {
            result = this.pushback[0];
            this.pushback[0] = this.pushback[1];
        }
        // With an empty queue, peekChar(0) has just queued one entry, so this decrement empties it
        // again.
        this.pushbackCount--;
        this.column++;
        if (result == 10) {
            this.line++;
            this.column = 1;
        }
        return result;
    }

    /**
     * Fills the queue until index pos (0 or 1) exists, then returns that entry without consuming
     * it. A raw carriage return is queued as a line feed and a line feed right after it is
     * dropped, so "a\r\nb" reads as 'a', '\n', 'b'. At end of input -1 is queued.
     */
    private final int peekChar(int pos) throws IOException {
        int c;
        while (pos >= this.pushbackCount) {
            if (this.buffer.length <= 1) {
                c = this.input.read();
            } else if (this.bufferPos < this.bufferLimit) {
                c = this.buffer[this.bufferPos++];
            } else {
                this.bufferLimit = this.input.read(this.buffer, 0, this.buffer.length);
                if (this.bufferLimit <= 0) {
                    c = -1;
                } else {
                    c = this.buffer[0];
                }
                // The first character of the new block was taken directly, so reading continues at
                // index 1.
                this.bufferPos = 1;
            }
            if (c == 13) {
                this.lastWasCr = true;
                this.pushback[this.pushbackCount++] = 10;
            } else {
                if (c == 10) {
                    if (!this.lastWasCr) {
                        this.pushback[this.pushbackCount++] = 10;
                    }
                } else {
                    this.pushback[this.pushbackCount++] = c;
                }
                this.lastWasCr = false;
            }
        }
        return this.pushback[pos];
    }

    /**
     * A name must start with a letter, '_', ':' or a code of 192 or more, and it continues through
     * letters, digits, '_', '-', ':', '.' and codes of 183 or more; a bad first character throws.
     */
    private final String readName() throws IOException {
        int pos = this.textLength;
        int first = peekChar(0);
        if ((first < 97 || first > 122) && ((first < 65 || first > 90) && first != 95 && first != 58 && first < 192)) {
            throw new RuntimeException();
        }
        do {
            appendChar(readChar());
            first = peekChar(0);
        } while ((first >= 97 && first <= 122) || ((first >= 65 && first <= 90) || ((first >= 48 && first <= 57) || first == 95 || first == 45 || first == 58 || first == 46 || first >= 183)));
        String res = textFrom(pos);
        this.textLength = pos;
        return res;
    }

    /**
     * Any code up to 32 counts as whitespace; end of input stops the skip.
     */
    private final void skipWhitespace() throws IOException {
        while (true) {
            int c = peekChar(0);
            if (c <= 32 && c != -1) {
                readChar();
            } else {
                return;
            }
        }
    }

    /**
     * Must be called before next. A null reader leaves the buffers and entity table as they were,
     * and next then throws.
     */
    public void setInput(Reader reader) {
        this.input = reader;
        this.line = 1;
        this.column = 0;
        this.eventType = 0;
        this.elementName = null;
        this.namespace = null;
        this.pendingEndTag = false;
        this.attributeCount = -1;
        if (reader != null) {
            this.bufferPos = 0;
            this.bufferLimit = 0;
            this.pushbackCount = 0;
            this.depth = 0;
            this.entities = new Hashtable();
            this.entities.put("amp", "&");
            this.entities.put("apos", "'");
            this.entities.put("gt", ">");
            this.entities.put("lt", "<");
            this.entities.put("quot", "\"");
            this.entities.put("nbsp", " ");
        }
    }

    /**
     * Null for tag and end-of-input events; otherwise the whole text gathered for this event from
     * position 0, or null for an unresolved entity event.
     */
    public String getText() {
        if (this.eventType < 4) {
            return null;
        }
        if (this.eventType != 6 || !this.unresolvedEntity) {
            return textFrom(0);
        }
        return null;
    }

    public String getName() {
        return this.elementName;
    }

    public int getAttributeCount() {
        return this.attributeCount;
    }

    /**
     * Valid for indexes 0 to getAttributeCount() - 1 after a start tag; index 1 reads slot 6.
     */
    public String getAttributeName(int index) {
        return this.attributes[(index << 2) + 2];
    }

    public String getAttributeValue(int index) {
        return this.attributes[(index << 2) + 3];
    }

    /**
     * textBuffer is cleared only here, so every text piece the loop below reads adds to the same
     * event.
     */
    public int next() throws IOException {
        this.textLength = 0;
        this.whitespaceOnly = true;
        int minType = 9999;
        this.relaxed = false;
        do {
            if (this.input == null) {
                throw new RuntimeException();
            }
            // The depth drop for the previous end tag happens here, after callers could read the
            // closed element's name.
            if (this.eventType == 3) {
                this.depth--;
            }
            while (true) {
                this.attributeCount = -1;
                // A self-closing start tag reported last time yields its end tag now.
                if (this.pendingEndTag) {
                    this.pendingEndTag = false;
                    this.eventType = 3;
                    break;
                }
                this.prefix = null;
                this.elementName = null;
                this.namespace = null;
                this.eventType = peekToken();
                switch (this.eventType) {
                    case 1:
                        break;
                    case 2:
                        parseTag(false);
                        break;
                    case 3:
                        readChar();
                        readChar();
                        this.elementName = readName();
                        skipWhitespace();
                        expect('>');
                        // Checks the name against the top of nameStack: no open element or a
                        // different name throws, and a match reports the namespace, prefix and
                        // name saved at the start tag.
                        int i = (this.depth - 1) << 2;
                        if (this.depth == 0) {
                            throw new RuntimeException();
                        }
                        if (!this.elementName.equals(this.nameStack[i + 3])) {
                            throw new RuntimeException();
                        }
                        this.namespace = this.nameStack[i];
                        this.prefix = this.nameStack[i + 1];
                        this.elementName = this.nameStack[i + 2];
                        break;
                    case 4:
                        boolean decode = !this.relaxed;
                        readUntil(60, decode);
                        // Whitespace-only text outside any element becomes type 7, which the outer
                        // loop skips.
                        if (this.depth == 0 && this.whitespaceOnly) {
                            this.eventType = 7;
                            break;
                        }
                        break;
                    case 6:
                        parseEntity();
                        break;
                    default:
                        // Markup starting with "<?" or "<!": declaration, processing instruction, comment, CDATA or DOCTYPE
                        boolean keepText = this.relaxed;
                        String search = "";
                        int prev = 0;
                        readChar();
                        int res;
                        int terminator;
                        int first = readChar();
                        // 63 is '?'. "<?xm" followed by 'l' and whitespace, letters in either
                        // case, is the XML declaration.
                        if (first == 63) {
                            if ((peekChar(0) == 120 || peekChar(0) == 88) && (peekChar(1) == 109 || peekChar(1) == 77)) {
                                if (keepText) {
                                    appendChar(peekChar(0));
                                    appendChar(peekChar(1));
                                }
                                readChar();
                                readChar();
                                if ((peekChar(0) == 108 || peekChar(0) == 76) && peekChar(1) <= 32) {
                                    if (this.line != 1 || this.column > 4) {
                                        throw new RuntimeException();
                                    }
                                    parseTag(true);
                                    // Attributes must be version, then optionally encoding, then
                                    // optionally standalone, in that order and nothing more;
                                    // anything else throws.
                                    if (this.attributeCount <= 0 || !"version".equals(this.attributes[2])) {
                                        throw new RuntimeException();
                                    }
                                    int count = 1;
                                    if (count < this.attributeCount && "encoding".equals(this.attributes[6])) {
                                        count++;
                                    }
                                    if (count < this.attributeCount && "standalone".equals(this.attributes[(count << 2) + 2])) {
                                        count++;
                                    }
                                    if (count != this.attributeCount) {
                                        throw new RuntimeException();
                                    }
                                    // continue re-enters the inner loop, so the declaration yields
                                    // no event and the next token is read at once.
                                    this.whitespaceOnly = true;
                                    this.textLength = 0;
                                    this.eventType = 998;
                                    continue;
                                }
                            }
                            // Any other "<?" is a processing instruction, type 8, ending at "?>".
                            terminator = 63;
                            res = 8;
                        } else {
                            if (first != 33) {
                                throw new RuntimeException();
                            }
                            // After "<!": '-' means a comment (9), '[' means CDATA (5, whose text
                            // is always kept), and anything else must spell DOCTYPE (10). expect
                            // checks the rest of the opener.
                            if (peekChar(0) == 45) {
                                res = 9;
                                search = "--";
                                terminator = 45;
                            } else if (peekChar(0) == 91) {
                                res = 5;
                                search = "[CDATA[";
                                terminator = 93;
                                keepText = true;
                            } else {
                                res = 10;
                                search = "DOCTYPE";
                                terminator = -1;
                            }
                        }
                        int i3 = 0;
                        while (i3 < search.length()) {
                            expect(search.charAt(i3));
                            i3++;
                        }
                        if (res != 10) {
                            while (true) {
                                int c = readChar();
                                if (c == -1) {
                                    throw new RuntimeException();
                                }
                                if (keepText) {
                                    appendChar(c);
                                }
                                // A processing instruction ends when "?>" follows any character;
                                // the other kinds end when the character read and the next one are
                                // both the terminator and a '>' follows, as in "-->" or "]]>".
                                if ((terminator == 63 || c == terminator) && peekChar(0) == terminator && peekChar(1) == 62) {
                                    break;
                                }
                                prev = c;
                            }
                            // prev is the character before the closing "--", so a comment body
                            // ending in '-', as in "<!-- a --->", throws.
                            if (terminator == 45 && prev == 45) {
                                throw new RuntimeException();
                            }
                            readChar();
                            readChar();
                            // Drops the first ']' or '-' of the closer, which was appended with
                            // the body: "<![CDATA[x]]>" yields "x".
                            if (keepText && terminator != 63) {
                                this.textLength--;
                            }
                        } else {
                            // Counts '<' and '>' outside single quotes, so an internal subset like
                            // "[<!ENTITY b 'c'>]" does not end the DOCTYPE; the '>' that brings
                            // nesting to 0 ends it.
                            boolean quoted = false;
                            int nesting = 1;
                            doctype:
                            while (true) {
                                int c = readChar();
                                switch (c) {
                                    case -1:
                                        throw new RuntimeException();
                                    case 39:
                                        quoted = !quoted;
                                        break;
                                    case 60:
                                        if (!quoted) {
                                            nesting++;
                                        }
                                        break;
                                    case 62:
                                        if (!quoted && --nesting == 0) {
                                            break doctype;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (keepText) {
                                    appendChar(c);
                                }
                            }
                        }
                        this.eventType = res;
                        break;
                }
                break;
            }
            // Keeps the smallest type seen. The loop goes on while nothing below 7 has appeared,
            // or while a text-like event (4 to 6) is followed by more text, a reference, or a "<!"
            // or "<?" construct.
            if (this.eventType < minType) {
                minType = this.eventType;
            }
        } while (minType > 6 || (minType >= 4 && peekToken() >= 4));
        this.eventType = minType;
        // CDATA and entity events are reported as text.
        if (this.eventType > 4) {
            this.eventType = 4;
        }
        return this.eventType;
    }
}
