/*
 * Wraps and draws text in one font and colour. The constructor caches the space width, the width
 * of 'W' and the line height. wrapText splits a string into lines that fit a width, honouring
 * newlines and backslash escapes. drawChars draws a char array glyph by glyph, optionally shifting
 * each glyph by charYOffsets. wrapText measures each non-space glyph as its width plus 1 and each
 * space as spaceWidth, exactly the advance drawCharsAt uses.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private Font font;
    public final int color;
    public final int spaceWidth;
    public final int letterWidth;
    public final int lineHeight;
    /**
     * Any of these anchors makes drawChars adjust the position itself.
     */
    private static int alignMask = Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER;
    /**
     * Per-character vertical shifts, indexed by position in the array drawn; when set, it must be
     * at least as long as that array. Being static, it applies to every renderer.
     */
    public static int[] charYOffsets = null;

    public TextRenderer(Font font, int color) {
        this.font = font;
        this.color = color;
        this.spaceWidth = this.font.charWidth(' ');
        this.letterWidth = this.font.charWidth('W');
        this.lineHeight = this.font.getHeight();
    }

    /**
     * segmentWidth is the width of the line being built and lineWidth the width of the word after
     * the last space. For example, with width 20, glyphs 5 wide plus the 1-pixel gap, and a space
     * of 3: "ab cd" reaches 21 at 'c', so "ab" is emitted and "cd" starts with width 6.
     */
    public String[] wrapText(String text, int width) {
        String[] lines = new String[10];
        int lineCount = 0;
        int maxLines = 10;
        char[] chars = text.toCharArray();
        int pos = 0;
        int lineEnd = 0;
        int start = 0;
        int segmentWidth = 0;
        int lineWidth = 0;
        boolean finished = false;
        boolean wrapNow = false;
        boolean escapeNext = false;
        boolean continued = false;
        while (!finished) {
            if (pos == chars.length) {
                lineEnd = pos;
                wrapNow = true;
                finished = true;
                if (start > pos) {
                    break;
                }
            } else {
                char ch = chars[pos];
                // After a backslash, "\n" just moves start past the escape. Any other escape
                // becomes its own line: for 'i' or 'g' the backslash plus the next four characters
                // (for example "\gABC"), otherwise the backslash and that one character.
                if (escapeNext) {
                    if (ch == 'n') {
                        start = pos + 1;
                    } else {
                        wrapNow = true;
                        continued = true;
                        if (ch == 'i' || ch == 'g') {
                            lineEnd = pos + 4;
                            start = pos - 1;
                        } else {
                            lineEnd = pos + 1;
                            start = pos - 1;
                        }
                        lineWidth = 0;
                    }
                    escapeNext = false;
                } else if (ch == '\n') {
                    wrapNow = true;
                    lineEnd = pos;
                    lineWidth = 0;
                } else if (ch == '\\') {
                    escapeNext = true;
                    // Reads the next character without a bounds check, so a lone backslash at the
                    // very end of the text fails here.
                    if (start < pos || chars[pos + 1] == 'n') {
                        wrapNow = true;
                        lineEnd = pos;
                        lineWidth = 0;
                    }
                } else if (ch == ' ') {
                    segmentWidth += this.spaceWidth;
                    lineEnd = pos;
                    lineWidth = 0;
                } else {
                    int charWidth = charWidth(ch) + 1;
                    lineWidth += charWidth;
                    segmentWidth += charWidth;
                    if (segmentWidth > width) {
                        wrapNow = true;
                    }
                }
            }
            if (wrapNow) {
                // The array grows by 5 entries at a time and keeps the lines already stored.
                if (lineCount >= maxLines) {
                    maxLines += 5;
                    String[] grown = new String[maxLines];
                    int i = lines.length;
                    while (true) {
                        i--;
                        if (i < 0) {
                            break;
                        }
                        grown[i] = lines[i];
                    }
                    lines = grown;
                }
                // With no space since start, the line is cut at the current character, mid-word. A
                // '\n' there ends an empty line and is skipped like a space.
                boolean hard = lineEnd <= start && (pos == chars.length || chars[pos] != '\n');
                if (hard) {
                    lineEnd = pos;
                }
                lines[lineCount] = new String(chars, start, lineEnd - start);
                if (hard || continued) {
                    start = lineEnd;
                    segmentWidth = 0;
                } else {
                    // A break at a space skips the space and carries the width of the word already
                    // measured into the new line.
                    start = lineEnd + 1;
                    segmentWidth = lineWidth;
                }
                wrapNow = false;
                continued = false;
                lineCount++;
            }
            pos++;
        }
        // Drops the final line when it is empty, as happens when the text ends in a newline.
        if (lines[lineCount - 1].length() == 0) {
            lineCount--;
        }
        String[] trimmed = new String[lineCount];
        int i = lineCount;
        while (true) {
            i--;
            if (i < 0) {
                return trimmed;
            }
            trimmed[i] = lines[i];
        }
    }

    public int stringWidth(String str) {
        return this.font.stringWidth(str);
    }

    public int charsWidth(char[] chars, int offset, int len) {
        return this.font.charsWidth(chars, offset, len);
    }

    public int charWidth(char c) {
        return this.font.charWidth(c);
    }

    public void drawString(Graphics g, String str, int x, int y, int anchor) {
        // Font and colour are set on every call, because the Graphics object is shared with other
        // drawing.
        g.setFont(this.font);
        g.setColor(this.color);
        g.drawString(str, x, y, anchor);
    }

    public void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        // The width comes from the font alone, without the 1-pixel gaps that drawCharsAt adds.
        // Bottom and vcenter anchors move up by the whole or half line height.
        if ((anchor & alignMask) > 0) {
            int width = charsWidth(chars, 0, chars.length);
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= width;
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= width / 2;
            }
            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= this.lineHeight;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= this.lineHeight / 2;
            }
        }
        drawCharsAt(g, chars, x, y);
    }

    /**
     * Draws each glyph at its top-left corner and advances by its width plus 1; a space advances
     * by spaceWidth and draws nothing.
     */
    private void drawCharsAt(Graphics g, char[] chars, int x, int y) {
        g.setFont(this.font);
        g.setColor(this.color);
        int yOffset = 0;
        int count = chars.length;
        int i = 0;
        while (i < count) {
            char ch = chars[i];
            if (charYOffsets != null) {
                yOffset = charYOffsets[i];
            }
            if (ch == ' ') {
                x += this.spaceWidth;
            } else {
                int charWidth = charWidth(ch);
                g.drawChar(ch, x, y + yOffset, Graphics.TOP | Graphics.LEFT);
                x += charWidth + 1;
            }
            i++;
        }
    }
}
