import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A font whose glyphs come in one image resource.
 */
public final class BitmapFont {
    private Image glyphs;

    public BitmapFont(String path) throws IOException {
        this.glyphs = Image.createImage(path);
    }
}
