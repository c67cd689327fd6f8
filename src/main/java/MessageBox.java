import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapped text shown a page at a time. The text is laid out when the box is made; a line "\iNNN",
 * which TextRenderer.wrapText splits off on its own, is drawn as images[NNN].
 */
public final class MessageBox {
    private String[] lines;
    private Image[] images;
    private TextRenderer renderer;
    /**
     * Index of the first line of each page, with one more entry for the end of the text.
     */
    private int[] pageStarts;
    private int pageCount;
    private int page;
    public final int width;
    /**
     * 1 when the lines are set without the 1 px gap between them, because the text does not fit
     * one page with it; 0 otherwise.
     */
    public int compact;

    public MessageBox(String text, Image[] images, int width, int height, TextRenderer renderer) {
        this.images = images;
        this.renderer = renderer;
        this.width = width;
        // 4 px of margin on each side, and 4 px at the top and bottom.
        this.lines = renderer.wrapText(text, width - 8);
        int pageHeight = height - 8;
        this.compact = layout(pageHeight, 1) > 1 ? 1 : 0;
        layout(pageHeight, 1 - this.compact);
    }

    /**
     * Splits the lines into pages no taller than pageHeight and returns the page count.
     */
    private int layout(int pageHeight, int gap) {
        this.pageStarts = new int[this.lines.length + 1];
        this.pageCount = 0;
        int y = pageHeight;
        for (int i = 0; i < this.lines.length; i++) {
            int lineHeight = lineHeight(i) + gap;
            if (y + lineHeight > pageHeight) {
                this.pageStarts[this.pageCount++] = i;
                y = 0;
            }
            y += lineHeight;
        }
        this.pageStarts[this.pageCount] = this.lines.length;
        return this.pageCount;
    }

    private Image imageOf(int line) {
        if (this.lines[line].startsWith("\\i")) {
            return this.images[Integer.parseInt(this.lines[line].substring(2))];
        }
        return null;
    }

    private int lineHeight(int line) {
        Image image = imageOf(line);
        return image == null ? this.renderer.lineHeight : image.getHeight();
    }

    public void show() {
        this.page = 0;
    }

    /**
     * Bit 2 is set while another page follows.
     */
    public int getKeys() {
        return this.page < this.pageCount - 1 ? 2 : 0;
    }

    /**
     * Key 2 turns to the next page.
     */
    public void press(int key) {
        if ((key & getKeys()) == 2) {
            this.page++;
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (this.pageCount == 0) {
            return;
        }
        for (int i = this.pageStarts[this.page]; i < this.pageStarts[this.page + 1]; i++) {
            Image image = imageOf(i);
            if (image == null) {
                this.renderer.drawChars(g, this.lines[i].toCharArray(), x + 4, y, 20);
            } else {
                // Anchor 17 is TOP|HCENTER.
                g.drawImage(image, x + (this.width >> 1), y, 17);
            }
            y += lineHeight(i) + 1 - this.compact;
        }
    }
}
