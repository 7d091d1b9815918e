/*
 * Builds binary resource packs from text descriptions under tools/packs. main reads packs.txt, and
 * each line becomes a byte block: a flat-colour PNG, a sheet region, an animation set, a level, a
 * text bank or a one-note MIDI file. put stores each block in the shared static maps keyed by id.
 * writePacks must run after every line is read; it groups ids into banks and writes one file per
 * bank holding a size table, kind bytes and the concatenated data.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the resource packs src/main/resources/RP<bank>.rp from the readable files in tools/packs.
 * Run from the project root: java tools/packs/PackGen.java
 * The formats are described in tools/packs/README.md.
 */
public class PackGen {

    /**
     * Relative to the working directory, so input files resolve only when the tool runs from the
     * project root.
     */
    static final String DIR = "tools/packs/";
    /**
     * Sorted by full id, so writePacks sees the ids of each bank in ascending order.
     */
    static final Map<Integer, byte[]> blocks = new TreeMap<>();
    /**
     * Parallel to blocks: the kind code from 1 to 6 that main chose for each id.
     */
    static final Map<Integer, Integer> kinds = new HashMap<>();

    public static void main(String[] args) throws Exception {
        String out = args.length > 0 ? args[0] : "src/main/resources";
        // Each word array holds the kind in w[0], the id in w[1] and kind-specific arguments after
        // that; the id is parsed as plain decimal, unlike the other numbers, which go through num.
        for (String[] w : lines("packs.txt")) {
            int id = Integer.parseInt(w[1]);
            switch (w[0]) {
                // tileW 0 makes png give every column w[4], so the image is one solid colour of
                // size w[2] by w[3].
                case "image": put(id, 1, png(num(w[2]), num(w[3]), w[4], w[4], 0, 1)); break;
                // w[2] is the tile width, w[3] the height and w[4] the tile count; tiles before
                // index w[7] get w[5] and the rest get w[6]. For example, 16, 16, 4 with split 1
                // gives a 64 by 16 image whose first 16 columns have the first colour.
                case "tileset": put(id, 1, png(num(w[2]) * num(w[4]), num(w[3]), w[5], w[6], num(w[2]), num(w[7]))); break;
                case "sheet": put(id, 2, sheet(w)); break;
                case "anims": put(id, 3, anims(w[2])); break;
                case "level": put(id, 4, level(w[2])); break;
                case "text": put(id, 5, text(w[2])); break;
                case "tone": put(id, 6, tone(num(w[2]), num(w[3]))); break;
                // Nothing is written on an unknown kind, because writePacks runs only after the
                // whole loop.
                default: throw new IOException("packs.txt: unknown kind " + w[0]);
            }
        }
        writePacks(out);
    }

    static void put(int id, int kind, byte[] data) throws IOException {
        // Map.put returns the previous block, so any id seen before fails, even if its earlier
        // block was empty.
        if (blocks.put(id, data) != null) {
            throw new IOException("block " + id + " defined twice");
        }
        kinds.put(id, kind);
    }

    static int num(String s) {
        // Accepts a "0x" hex prefix or plain decimal; "0x1f" gives 31 and "31" gives 31.
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    /** Non-empty, non-comment lines of a file, split on white space; "#" starts a comment. */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : raw(name)) {
            // A "#" anywhere cuts the rest of the line, including inside a value.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.length() > 0) {
                // After trim there is no leading blank, so w[0] is always the first word.
                list.add(line.split("\\s+"));
            }
        }
        return list;
    }

    static List<String> raw(String name) throws IOException {
        List<String> list = new ArrayList<>();
        // The whole file is read as UTF-8 into memory, and try-with-resources closes the reader
        // even on failure.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(DIR + name), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null;) {
                list.add(line);
            }
        }
        return list;
    }

    /** A PNG of flat colours: tiles of width tileW; tile index < split gets colourA, others colourB. */
    static byte[] png(int w, int h, String colourA, String colourB, int tileW, int split) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            // Colour depends only on the column. With tileW 16 and split 1, x 20 gives tile 1,
            // which is not below 1, so colourB. When tileW is 0 the check stops before the
            // division.
            String c = tileW == 0 || x / tileW < split ? colourA : colourB;
            // Colours are hex RGB with alpha forced opaque; the word "clear" gives a fully
            // transparent pixel.
            int argb = c.equals("clear") ? 0 : 0xff000000 | Integer.parseInt(c, 16);
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** sheet ID IMAGE offX offY w h: one region cut at (0,0) of the image. */
    static byte[] sheet(String[] w) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Block layout: the image id, a region count of 1, then ten 16-bit values, of which only
        // the two offsets and the width and height come from the line.
        out.writeShort(num(w[2]));
        out.writeShort(1);
        int[] r = {num(w[3]), num(w[4]), 0, 0, num(w[5]), num(w[6]), 0, 0, 0, 0};
        for (int v : r) {
            out.writeShort(v);
        }
        return bytes.toByteArray();
    }

    /**
     * Animation set from anims/NAME.txt: "count N", "part REGION DX DY", "box X Y W H TYPE" (body
     * box of every frame), "hit X Y W H TYPE" (the attack box, only on frame F of a range that
     * says "hit F MS", a frame of MS ms; it comes first there, as box 0 is the one the game reads
     * for attacks), then "range FIRST LAST loop|once FRAMES MS [walk PX] [hit F MS]" lines; later
     * ranges win.
     */
    static byte[] anims(String name) throws IOException {
        int count = 0;
        int[] part = {0, 0, 0};
        // box and hit stay null when their lines are missing, and frames are then written without
        // that box.
        int[] box = null;
        int[] hit = null;
        List<String[]> ranges = new ArrayList<>();
        for (String[] w : lines("anims/" + name + ".txt")) {
            switch (w[0]) {
                // A repeated single-value line replaces the earlier one.
                case "count": count = num(w[1]); break;
                case "part": part = new int[] {num(w[1]), num(w[2]), num(w[3])}; break;
                case "box": box = new int[] {num(w[1]), num(w[2]), num(w[3]), num(w[4]), num(w[5])}; break;
                case "hit": hit = new int[] {num(w[1]), num(w[2]), num(w[3]), num(w[4]), num(w[5])}; break;
                case "range": ranges.add(w); break;
                default: throw new IOException(name + ": unknown line " + w[0]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (int a = 0; a < count; a++) {
            String[] rule = null;
            // No break, so when ranges overlap the last matching line decides.
            for (String[] w : ranges) {
                if (a >= num(w[1]) && a <= num(w[2])) {
                    rule = w;
                }
            }
            if (rule == null) {
                throw new IOException(name + ": no range for animation " + a);
            }
            // A range line holds the word "range", first, last, loop or once, the frame count and
            // the frame ms, with options from index 6.
            int frames = num(rule[4]);
            int step = 0;
            int hitFrame = -1;
            int hitMs = 0;
            // Each option advances i past its own arguments; other words are skipped.
            for (int i = 6; i < rule.length; i++) {
                if (rule[i].equals("walk")) {
                    step = num(rule[++i]);
                } else if (rule[i].equals("hit")) {
                    hitFrame = num(rule[++i]);
                    hitMs = num(rule[++i]);
                }
            }
            // Walking animations move along facing (a - first) % 4: 0 up, 1 right, 2 down, 3 left.
            int dir = (a - num(rule[1])) % 4;
            // For a range starting at 8, animation 13 gives dir (13 - 8) % 4 = 1, so it moves
            // right with mx = step and my = 0.
            int mx = step == 0 ? 0 : dir == 1 ? step : dir == 3 ? -step : 0;
            int my = step == 0 ? 0 : dir == 0 ? -step : dir == 2 ? step : 0;
            // Any word other than "loop" is written as 0.
            out.writeByte(rule[3].equals("loop") ? 1 : 0);
            out.writeShort(frames);
            for (int f = 0; f < frames; f++) {
                // Only the hit frame takes its own duration; a hitFrame outside 0..frames-1 never
                // matches.
                out.writeShort(f == hitFrame ? hitMs : num(rule[5]));
                out.writeShort(mx);
                out.writeShort(my);
                // A hit option without a "hit" box line still changes that frame's duration but
                // adds no attack box.
                boolean hits = f == hitFrame && hit != null;
                int boxes = (box != null ? 1 : 0) + (hits ? 1 : 0);
                // The box count comes before the boxes, five 16-bit values each.
                out.writeByte(boxes);
                if (hits) {
                    for (int v : hit) {
                        out.writeShort(v);
                    }
                }
                if (box != null) {
                    for (int v : box) {
                        out.writeShort(v);
                    }
                }
                // Every frame has exactly one part (count 1, region, dx, dy), followed by a 0
                // byte.
                out.writeByte(1);
                out.writeShort(part[0]);
                out.writeShort(part[1]);
                out.writeShort(part[2]);
                out.writeByte(0);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Level from levels/NAME.txt: "tileset IMAGE W H", "tile CHAR VALUE", "map" followed by rows of
     * characters up to "end", "field KEY VALUE", "obj TYPE X Y [values...]". A value "@label"
     * becomes the entry index of the object line that carries "label=NAME" as its last word.
     */
    static byte[] level(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Map<Character, Integer> legend = new HashMap<>();
        List<String> rows = new ArrayList<>();
        List<int[]> fields = new ArrayList<>();
        List<String[]> objects = new ArrayList<>();
        int[] tileset = null;
        boolean inMap = false;
        // Raw lines are used so map rows keep their spaces and "#" characters.
        for (String line : raw("levels/" + name + ".txt")) {
            if (inMap) {
                // Inside a map, every line up to "end" is a row taken verbatim.
                if (line.trim().equals("end")) {
                    inMap = false;
                } else {
                    rows.add(line);
                }
                continue;
            }
            // "#" starts a comment, except as the character of a "tile" line.
            int hash = line.trim().startsWith("tile ") ? -1 : line.indexOf('#');
            String t = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (t.length() == 0) {
                continue;
            }
            String[] w = t.split("\\s+");
            switch (w[0]) {
                case "tileset": tileset = new int[] {num(w[1]), num(w[2]), num(w[3])}; break;
                case "tile": legend.put(w[1].charAt(0), num(w[2])); break;
                case "map": inMap = true; break;
                case "field": fields.add(new int[] {num(w[1]), num(w[2])}); break;
                case "obj": objects.add(w); break;
                default: throw new IOException(name + ": unknown line " + w[0]);
            }
        }
        // Needs at least one map row and a tileset line, and all rows must be as long as the
        // first.
        int width = rows.get(0).length();
        for (int v : tileset) {
            out.writeShort(v);
        }
        out.writeShort(width);
        out.writeShort(rows.size());
        for (String row : rows) {
            if (row.length() != width) {
                throw new IOException(name + ": map rows differ in length");
            }
            for (char c : row.toCharArray()) {
                // Every map character needs a tile line; a character with no legend entry fails
                // when the null is unboxed.
                out.writeShort(legend.get(c));
            }
        }
        out.writeShort(fields.size());
        for (int[] f : fields) {
            out.writeShort(f[0]);
            out.writeShort(f[1]);
        }
        // Entry indexes: every type that calls addEntry in placeMapObject takes the next index.
        Map<String, Integer> labels = new HashMap<>();
        int entry = 0;
        for (String[] w : objects) {
            // The label is the entry index before this line's own increment, which is its own
            // index when its type is an entry type.
            if (w[w.length - 1].startsWith("label=")) {
                labels.put(w[w.length - 1].substring(6), entry);
            }
            // Wrapping the type in commas stops "8" from matching inside ",86,".
            if (ENTRY_TYPES.contains("," + w[1] + ",")) {
                entry++;
            }
        }
        for (String[] w : objects) {
            // Writes type, X, Y and the values as 16-bit values, with no per-object count,
            // skipping label words wherever they appear.
            for (int i = 1; i < w.length; i++) {
                if (w[i].startsWith("label=")) {
                    continue;
                }
                // An "@" name with no matching label fails when the null is unboxed.
                out.writeShort(w[i].startsWith("@") ? labels.get(w[i].substring(1)) : num(w[i]));
            }
        }
        // 0xffff marks the end of the object list.
        out.writeShort(0xffff);
        return bytes.toByteArray();
    }

    /**
     * Type numbers wrapped in commas, so a plain substring search matches whole numbers only.
     */
    static final String ENTRY_TYPES = ",86,87,88,83,89,108,231,115,257,258,271,269,270,264,93,95,85,368,91,308,295,313,"
            + "293,190,339,27,33,38,42,44,78,84,109,216,218,221,227,253,254,256,";

    /** Text bank from text/NAME: "ID TEXT" lines, "* TEXT" for every id not listed, ids 0..699. */
    static byte[] text(String name) throws IOException {
        // Ids must lie in 0..699; a larger id fails on the array index.
        String[] texts = new String[700];
        String fallback = "";
        for (String line : raw(name)) {
            // Only lines that start with "#" are comments; a "#" later in a line is part of the
            // text.
            if (line.startsWith("#") || line.trim().length() == 0) {
                continue;
            }
            // Each line needs a space after its key.
            int space = line.indexOf(' ');
            String key = line.substring(0, space);
            String value = line.substring(space + 1);
            if (key.equals("*")) {
                fallback = value;
            } else {
                texts[num(key)] = value;
            }
        }
        // screens split these at a fixed character: 9 and 220 at 22; the stage results German 608
        // at 15, French 609 at 21, Spanish 609 at 17
        int[] split = {9, 22, 220, 22, 608, name.endsWith("de.txt") ? 15 : 0, 609, name.endsWith("fr.txt") ? 21 : name.endsWith("es.txt") ? 17 : 0};
        for (int i = 0; i < split.length; i += 2) {
            if (texts[split[i]] == null || texts[split[i]].length() < split[i + 1]) {
                throw new IOException(name + ": text " + split[i] + " must be at least " + split[i + 1] + " characters");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Slot count, then each string as a 2-byte length followed by modified UTF-8 bytes;
        // writeUTF fails above 65535 encoded bytes.
        out.writeShort(texts.length);
        for (String s : texts) {
            ByteArrayOutputStream utf = new ByteArrayOutputStream();
            new DataOutputStream(utf).writeUTF(s == null ? fallback : s);
            byte[] b = utf.toByteArray();
            out.write(b);
        }
        return bytes.toByteArray();
    }

    /** A MIDI file (format 0) playing one note of the given length at the default tempo. */
    static byte[] tone(int note, int ms) throws IOException {
        // 480 ticks per quarter note at the MIDI default of 500 ms per quarter, so 250 ms gives
        // 240 ticks, with division truncating.
        int ticks = ms * 480 / 500;
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, program change on channel 0 to program 0, delta 0, then note on with velocity
        // 48.
        track.write(new byte[] {0, (byte) 0xc0, 0, 0, (byte) 0x90, (byte) note, 48});
        // The note length becomes the delta time before the note off.
        writeVar(track, ticks);
        // Note off, then at delta 0 the end-of-track meta event.
        track.write(new byte[] {(byte) 0x80, (byte) note, 0, 0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header chunk of length 6: format 0, one track, 480 ticks per quarter.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        // The chunk length is the exact byte count of the track built above.
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * MIDI variable-length number: big-endian 7-bit groups, with the high bit set on all but the
     * last. For 240, writeVarHigh(1) writes 0x81, then 0x70 follows.
     */
    static void writeVar(ByteArrayOutputStream out, int v) {
        if (v >= 0x80) {
            writeVarHigh(out, v >> 7);
        }
        out.write(v & 0x7f);
    }

    static void writeVarHigh(ByteArrayOutputStream out, int v) {
        if (v >= 0x80) {
            writeVarHigh(out, v >> 7);
        }
        out.write(0x80 | (v & 0x7f));
    }

    /** One pack per bank: items 0..max, missing items as empty blocks. */
    static void writePacks(String dir) throws IOException {
        new File(dir).mkdirs();
        Map<Integer, List<Integer>> banks = new TreeMap<>();
        for (int id : blocks.keySet()) {
            // The bank is id >> 10 and the slot is id & 1023, so id 2050 goes to bank 2, slot 2.
            banks.computeIfAbsent(id >> 10, k -> new ArrayList<>()).add(id);
        }
        for (Map.Entry<Integer, List<Integer>> bank : banks.entrySet()) {
            int b = bank.getKey();
            int count = 0;
            for (int id : bank.getValue()) {
                // The count is the highest slot plus one; gaps keep size 0 and kind 0.
                count = Math.max(count, (id & 1023) + 1);
            }
            boolean wide = false;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int[] sizes = new int[count];
            byte[] kindBytes = new byte[count];
            for (int i = 0; i < count; i++) {
                byte[] block = blocks.get((b << 10) | i);
                if (block != null) {
                    sizes[i] = block.length;
                    kindBytes[i] = (byte) (int) kinds.get((b << 10) | i);
                    data.write(block);
                    // One block over 65535 bytes switches the whole bank's size table to 4-byte
                    // entries.
                    wide |= block.length > 0xffff;
                }
            }
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "/RP" + b + ".rp"))) {
                // File layout: the wide flag, the slot count in 16 bits, the sizes, one kind byte
                // per slot, the total data length, then the data.
                out.writeByte(wide ? 1 : 0);
                out.writeChar(count);
                for (int s : sizes) {
                    if (wide) {
                        out.writeInt(s);
                    } else {
                        out.writeShort(s);
                    }
                }
                out.write(kindBytes);
                out.writeInt(data.size());
                out.write(data.toByteArray());
            }
            System.out.println("RP" + b + ".rp: " + count + " blocks, " + data.size() + " bytes");
        }
    }
}
