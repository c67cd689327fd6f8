import javax.microedition.lcdui.Graphics;

/**
 * A column of items under an optional title, drawn with one TextRenderer. Items are centred in the
 * menu's width; the caller moves the selection and marks the selected item.
 */
public final class Menu {
    private String title;
    private String[] items;
    private TextRenderer renderer;
    /**
     * Pixels left between two lines.
     */
    private int spacing;
    public int selected = 0;
    public final int width;
    /**
     * The height of the lines that draw lays out: the title's line, when there is one, and the
     * items.
     */
    public final int height;

    public Menu(String title, String[] items, TextRenderer renderer, int spacing) {
        this.title = title;
        this.items = items;
        this.renderer = renderer;
        this.spacing = spacing;
        int widest = 0;
        for (int i = 0; i < items.length; i++) {
            widest = Math.max(widest, renderer.stringWidth(items[i]));
        }
        this.height = (items.length + (title == null ? 0 : 1)) * (renderer.lineHeight + spacing);
        if (title != null) {
            widest = Math.max(widest, renderer.stringWidth(title));
        }
        this.width = widest;
    }

    /**
     * Direction 0 moves the selection up and 1 down; it wraps round at either end.
     */
    public void move(int direction) {
        this.selected += direction == 0 ? this.items.length - 1 : 1;
        this.selected %= this.items.length;
    }

    /**
     * Returns {x, y, width, height} of item i, measured from the menu's origin. The title, when
     * there is one, takes the first line.
     */
    public int[] itemRect(int i) {
        int itemWidth = this.renderer.stringWidth(this.items[i]);
        int line = this.renderer.lineHeight + this.spacing;
        int top = this.title == null ? 0 : line;
        return new int[] {(this.width - itemWidth) >> 1, top + i * line, itemWidth, this.renderer.lineHeight};
    }

    public void draw(Graphics g, int x, int y) {
        if (this.title != null) {
            // Anchor 17 is TOP|HCENTER.
            this.renderer.drawString(g, this.title, x + (this.width >> 1), y, 17);
        }
        for (int i = 0; i < this.items.length; i++) {
            int[] rect = itemRect(i);
            this.renderer.drawString(g, this.items[i], x + rect[0], y + rect[1], 20);
        }
    }
}
