import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource files from the plain sources in res/, in the formats that
 * PuzzleCanvas and SoundManager read. The build runs it as
 * {@code java tools/MakeResources.java res target/classes}.
 * <ul>
 * <li>menu_*.txt, names_*.txt, tutorial_*.txt: "index text" lines, written as an int count and
 * UTF strings (indices not listed are empty).</li>
 * <li>lvs1.txt: levels as maps, spawns and objects, written as three length-prefixed records a
 * level.</li>
 * <li>res.txt: the intro frames, the sound count and the new-game script; with the pictures drawn
 * here, written as res.dat in the order that the loaders read it.</li>
 * </ul>
 * Art and sound are blank placeholders: flat-coloured images and short blocks of zero bytes.
 */
public final class MakeResources {
    /**
     * The map legend: the tile of each character in TILE_CHARS.
     */
    private static final String TILE_CHARS = ".#oc^E?!PL";
    private static final int[] TILE_NUMBERS = {0, 59, 21, 19, 2, 54, 48, 44, 49, 60};

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (File file : src.listFiles()) {
            String name = file.getName().replace(".txt", ".dat");
            if (name.startsWith("menu_") || name.startsWith("names_") || name.startsWith("tutorial_")) {
                write(new File(out, name), strings(lines(file)));
            } else if (name.startsWith("lvs")) {
                write(new File(out, name), levels(lines(file)));
            }
        }
        write(new File(out, "res.dat"), res(lines(new File(src, "res.txt"))));
        write(new File(out, "font.font"), png(flat(8, 8, 0xffffff)));
    }

    /**
     * The lines of a source, less comments (from ';') and blank lines.
     */
    private static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int comment = line.indexOf(';');
            line = (comment < 0 ? line : line.substring(0, comment)).trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static byte[] strings(List<String> lines) throws IOException {
        List<String> table = new ArrayList<>();
        for (String line : lines) {
            String[] parts = line.split(" ", 2);
            int index = Integer.parseInt(parts[0]);
            while (table.size() <= index) {
                table.add("");
            }
            table.set(index, parts.length > 1 ? parts[1] : "");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(table.size());
        for (String text : table) {
            data.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    /**
     * Each level: the map (width, height, tiles), the spawn list (an unread byte, then x, y, kind)
     * and the objects (kind, x, y, param, action, targetX, targetY).
     */
    private static byte[] levels(List<String> lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        List<String> rows = null;
        ByteArrayOutputStream spawns = null;
        ByteArrayOutputStream objects = null;
        lines.add("level end");
        for (String line : lines) {
            String[] words = line.split("\\s+");
            if (words[0].equals("level")) {
                if (rows != null) {
                    ByteArrayOutputStream map = new ByteArrayOutputStream();
                    map.write(rows.get(0).length());
                    map.write(rows.size());
                    for (String row : rows) {
                        for (char c : row.toCharArray()) {
                            map.write(TILE_NUMBERS[TILE_CHARS.indexOf(c)]);
                        }
                    }
                    record(data, map);
                    record(data, spawns);
                    record(data, objects);
                }
                rows = new ArrayList<>();
                spawns = new ByteArrayOutputStream();
                spawns.write(0);
                objects = new ByteArrayOutputStream();
            } else if (words[0].equals("spawn")) {
                numbers(spawns, words);
            } else if (words[0].equals("object")) {
                numbers(objects, words);
            } else if (!words[0].equals("map")) {
                rows.add(line);
            }
        }
        return out.toByteArray();
    }

    private static void numbers(ByteArrayOutputStream out, String[] words) {
        for (int i = 1; i < words.length; i++) {
            out.write(Integer.parseInt(words[i]));
        }
    }

    private static void record(DataOutputStream data, ByteArrayOutputStream record) throws IOException {
        data.writeInt(record.size());
        record.writeTo(data);
    }

    private static byte[] res(List<String> lines) throws IOException {
        List<String> intro = new ArrayList<>();
        ByteArrayOutputStream demo = new ByteArrayOutputStream();
        int sounds = 0;
        for (String line : lines) {
            String[] words = line.split("\\s+");
            if (words[0].equals("intro")) {
                intro.add(line);
            } else if (words[0].equals("sounds")) {
                sounds = Integer.parseInt(words[1]);
            } else if (words[0].equals("demo")) {
                numbers(demo, words);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // loadResources: the splash.
        image(data, flat(128, 128, 0x202040));
        // loadImages: the intro's images (the title's two halves), its frames and the sounds.
        data.writeByte(2);
        image(data, flat(100, 22, 0xe0c040));
        image(data, flat(100, 22, 0xc09030));
        data.writeByte(intro.size());
        for (String line : intro) {
            String[] words = line.split("\\s+");
            data.writeByte(words.length - 1);
            for (int i = 1; i < words.length; i++) {
                data.writeByte(Integer.parseInt(words[i]));
            }
        }
        data.writeInt(sounds);
        for (int i = 0; i < sounds; i++) {
            data.writeInt(4);
            data.write(new byte[4]);
        }
        // loadTileImages: the tiles, playerMarker, tileAltImage, the minimap strips and stackBlock.
        BufferedImage tiles = new BufferedImage(16, 64 * 16, BufferedImage.TYPE_INT_ARGB);
        BufferedImage cells = new BufferedImage(6, 64 * 6, BufferedImage.TYPE_INT_ARGB);
        for (int t = 0; t < 64; t++) {
            fill(tiles, 0, t * 16, 16, 16, tileColour(t));
            fill(cells, 0, t * 6, 6, 6, tileColour(t));
        }
        image(data, tiles);
        BufferedImage marker = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        fill(marker, 0, 12, 16, 4, tileColour(50));
        image(data, marker);
        image(data, flat(16, 16, tileColour(55)));
        image(data, cells);
        BufferedImage minimapPieces = new BufferedImage(6, 132, BufferedImage.TYPE_INT_ARGB);
        // A 6 px row a kind (0 to 19, gates closed), then rows 120 and 126 for open and finished
        // gates, each in the colour of that piece's sprite cell.
        int[] rowCells = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 14, 16, 18, 19, 20, 61, 72, 80, 88, 13, 15};
        for (int row = 0; row < rowCells.length; row++) {
            fill(minimapPieces, 1, row * 6 + 1, 4, 4, pieceColour(rowCells[row]));
        }
        image(data, minimapPieces);
        BufferedImage stack = new BufferedImage(8, 48, BufferedImage.TYPE_INT_ARGB);
        for (int kind = 0; kind < 6; kind++) {
            fill(stack, 1, kind * 8 + 1, 6, 6, pieceColour(kind));
        }
        image(data, stack);
        // loadUiImages: the two bars, their caps, the skip cursor, the menu arrow, the new-game
        // script, the map for command 115 (none) and the pieces' sprites.
        image(data, flat(47, 10, 0x3c0000));
        image(data, flat(47, 10, 0x3c0000));
        image(data, flat(2, 10, 0xffffff));
        image(data, flat(2, 10, 0xffffff));
        image(data, flat(10, 10, 0xffffff));
        image(data, flat(5, 7, 0xffffff));
        data.writeInt(demo.size());
        demo.writeTo(data);
        data.writeInt(0);
        BufferedImage pieces = new BufferedImage(16, 98 * 16, BufferedImage.TYPE_INT_ARGB);
        for (int cell = 0; cell < 98; cell++) {
            fill(pieces, 2, cell * 16 + 2, 12, 12, pieceColour(cell));
        }
        image(data, pieces);
        return out.toByteArray();
    }

    private static int tileColour(int t) {
        if (t == 59) {
            return 0x606070;
        } else if (t >= 60) {
            return 0xc8a000;
        } else if (t == 21) {
            return 0x101010;
        } else if (t == 19 || t == 20) {
            return 0xb08850 - (t - 19) * 0x202010;
        } else if (t == 2) {
            return 0xc03030;
        } else if (t == 44) {
            return 0xe0e060;
        } else if (t == 48) {
            return 0x60a0e0;
        } else if (t == 53 || t == 54) {
            return t == 53 ? 0x40e040 : 0x206020;
        } else if (t >= 49) {
            return 0x40a0a0 - (t - 49) * 0x101010;
        } else if (t >= 34) {
            return 0x203060;
        } else if (t >= 22) {
            return 0x808040;
        }
        // Plain floors, each a shade of its own.
        return 0xd0c090 - (t % 4) * 0x080808;
    }

    private static int pieceColour(int cell) {
        int[] items = {0xffe000, 0xff8000, 0xff00ff, 0x00ffff, 0xffffa0, 0xa0ffa0, 0x80c0ff, 0xff80c0, 0xc0c0c0};
        if (cell < 9) {
            return items[cell];
        } else if (cell < 12) {
            return 0xf0f0f0;
        } else if (cell < 20) {
            int[] fixed = {0x00e0e0, 0x30c030, 0xc03030, 0x3060e0, 0x909090, 0xff9020, 0x905020, 0x603010};
            return fixed[cell - 12];
        } else if (cell < 61) {
            // The player: walking, pushing, blinking, falling and leaving frames.
            return 0x2040ff + (cell - 20) % 3 * 0x101000;
        } else if (cell < 72) {
            return 0xc0a0ff;
        } else if (cell < 96) {
            return 0xff3030 + (cell - 72) / 8 * 0x003030;
        }
        return cell == 96 ? 0xa0a0a0 : 0x606060;
    }

    private static BufferedImage flat(int width, int height, int colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        fill(image, 0, 0, width, height, colour);
        return image;
    }

    private static void fill(BufferedImage image, int x, int y, int width, int height, int colour) {
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                image.setRGB(i, j, 0xff000000 | colour);
            }
        }
    }

    private static void image(DataOutputStream data, BufferedImage image) throws IOException {
        byte[] bytes = png(image);
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
