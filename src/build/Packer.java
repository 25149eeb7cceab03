import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build step: java Packer.java SRC OUT. Each folder SRC/RPn becomes the pack OUT/RPn: u16 entry
 * count, a u16 size per entry, then the entries. A file NN-name.ext is entry NN; missing indexes
 * are empty entries. By extension: .strings (lines "id text"), .sprites (image id, then lines of
 * offX offY srcX srcY w h [repeat]), .bytes (numbers, one byte each), .img (W H RGB, then any
 * X Y W H RGB rectangles, written as a PNG), .map (level grid), anything else copied as is.
 */
public class Packer {
    public static void main(String[] args) throws Exception {
        new File(args[1]).mkdirs();
        for (File dir : new File(args[0]).listFiles(File::isDirectory)) {
            TreeMap<Integer, byte[]> entries = new TreeMap<>();
            for (File f : dir.listFiles()) {
                byte[] data = convert(f);
                if (data.length > 65535) throw new Exception(f + ": over 64 KiB");
                if (entries.put(Integer.parseInt(f.getName().substring(0, 2)), data) != null) throw new Exception(f + ": index taken");
            }
            int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeShort(count);
            for (int i = 0; i < count; i++) out.writeShort(entries.getOrDefault(i, new byte[0]).length);
            for (byte[] data : entries.values()) out.write(data);
            Files.write(new File(args[1], dir.getName()).toPath(), buf.toByteArray());
        }
    }

    static byte[] convert(File f) throws Exception {
        String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1);
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8), clean = new ArrayList<>();
        for (String line : lines) if (!(line = line.replaceAll("#.*", "").trim()).isEmpty()) clean.add(line);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        if (ext.equals("strings")) {
            List<String> strings = new ArrayList<>();
            for (String line : lines) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                int space = line.indexOf(' '), id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
                while (strings.size() <= id) strings.add("");
                strings.set(id, space < 0 ? "" : line.substring(space + 1));
            }
            out.writeShort(strings.size());
            for (String s : strings) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                out.writeShort(b.length);
                out.write(b);
            }
        } else if (ext.equals("sprites")) {
            List<int[]> rows = new ArrayList<>();
            for (String line : clean) rows.add(numbers(line));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int n = 0;
            for (int[] r : rows.subList(1, rows.size()))
                for (int k = r.length > 6 ? r[6] : 1; k > 0; k--, n++)
                    for (int i = 0; i < 6; i++) data.write(new byte[] {(byte)(r[i] >> 8), (byte)r[i]});
            out.writeShort(rows.get(0)[0]);
            out.writeByte(0);
            out.writeShort(4 + data.size());
            out.writeShort(4); // pad flags: offX, offY, srcX, srcY, width, height as shorts
            out.writeShort(n);
            data.writeTo(out);
        } else if (ext.equals("bytes")) {
            for (int v : numbers(String.join(" ", clean))) {
                if (v < -128 || v > 255) throw new Exception(f + ": " + v + " is not a byte");
                out.writeByte(v);
            }
        } else if (ext.equals("img")) {
            int[] v = numbers(String.join(" ", clean));
            BufferedImage img = new BufferedImage(v[0], v[1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < v[1]; y++) for (int x = 0; x < v[0]; x++) {
                int c = v[2];
                for (int i = 3; i + 4 < v.length; i += 5)
                    if (x >= v[i] && y >= v[i + 1] && x < v[i] + v[i + 2] && y < v[i + 1] + v[i + 3]) c = v[i + 4];
                img.setRGB(x, y, c);
            }
            ImageIO.write(img, "png", out);
        } else if (ext.equals("map")) {
            // '#' lines are comments, "c=code" lines define chars ('.' is 0), then 18 rows of 28;
            // the bytes go column by column, each code + 32.
            Integer[] legend = new Integer[65536];
            legend['.'] = 0;
            List<String> grid = new ArrayList<>();
            for (String line : lines) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                if (!line.matches("\\S=-?\\d{1,3}")) grid.add(line);
                else if ((legend[line.charAt(0)] = Integer.parseInt(line.substring(2))) < -128 || legend[line.charAt(0)] > 127)
                    throw new Exception(f + ": code out of range: " + line);
            }
            if (grid.size() != 18) throw new Exception(f + ": " + grid.size() + " grid lines, not 18");
            for (int col = 0; col < 28; col++) for (String row : grid) {
                if (row.length() != 28) throw new Exception(f + ": grid line not 28 wide: " + row);
                char c = row.charAt(col);
                if (legend[c] == null) throw new Exception(f + ": no code for " + c);
                out.writeByte(legend[c] + 32);
            }
        } else {
            return Files.readAllBytes(f.toPath());
        }
        return buf.toByteArray();
    }

    static int[] numbers(String s) {
        return Arrays.stream(s.trim().split("\\s+")).filter(t -> !t.isEmpty())
                .mapToInt(t -> t.startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : Integer.parseInt(t)).toArray();
    }
}
