/*
 * Generates every binary data file and plain-colour PNG the game loads, writing each under the
 * folder given as the first argument. main calls one writer per file, and the writers share the
 * static buf and out pair through begin and end, so each writer finishes its file with end before
 * the next calls begin. scenes runs before config because it fills sceneOffsets, which config
 * writes out. The tables are cross-linked: mesh ids index IMAGE_NAMES and IMAGE_SIZES, and scene
 * records pick stats templates and sequences by the positions that flyer and sections give them.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and blank placeholder images into the folder given (the
 * resources folder), each in the layout its reader in src/main/java fixes.
 * Run: java tools/DataGen.java src/main/resources
 */
public class DataGen {
    /**
     * The output folder; every path passed to write and png is resolved against it.
     */
    static File root;

    public static void main(String[] args) throws Exception {
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        images();
        meshes();
        sections();
        scenes();
        config();
        strings();
        map();
        story();
        flyer();
        ui();
        c1();
        helpAbout();
        // switch.bin holds a single byte.
        write("bin/switch.bin", new byte[] { 57 });
    }

    // ---- output helpers ----

    static ByteArrayOutputStream buf;
    /**
     * begin replaces both streams, so a writer that called another begin-based helper partway
     * through a file would lose what it had written.
     */
    static DataOutputStream out;

    static DataOutputStream begin() {
        buf = new ByteArrayOutputStream();
        out = new DataOutputStream(buf);
        return out;
    }

    static void end(String path) throws Exception {
        // flush passes any pending bytes on to buf before toByteArray copies it.
        out.flush();
        write(path, buf.toByteArray());
    }

    static void write(String path, byte[] data) throws Exception {
        File f = new File(root, path);
        // Creates any missing folders, such as bin/split; an existing file is overwritten.
        f.getParentFile().mkdirs();
        FileOutputStream fo = new FileOutputStream(f);
        fo.write(data);
        fo.close();
    }

    /**
     * Each int is written as two big-endian bytes, keeping only its low 16 bits, so -1 becomes
     * 0xFFFF.
     */
    static void shorts(DataOutputStream o, int... values) throws Exception {
        for (int v : values) {
            o.writeShort(v);
        }
    }

    /** count byte (one less than the records), offsets counted from the end of the table, records */
    static void offsetTable(DataOutputStream o, List<byte[]> records) throws Exception {
        // For three records this writes 2, then the ints 0, len0 and len0 + len1, then the records
        // themselves. An empty list would write 0xFF as the count byte.
        o.writeByte(records.size() - 1);
        int at = 0;
        for (byte[] r : records) {
            o.writeInt(at);
            at += r.length;
        }
        for (byte[] r : records) {
            o.write(r);
        }
    }

    // ---- art: one plain colour per sheet ----

    static final String[] IMAGE_NAMES = { "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9",
            "m10", "m11", "m12", "m13", "m14" };
    /**
     * IMAGE_SIZES and IMAGE_COLOURS are indexed in step with IMAGE_NAMES, so all three arrays must
     * keep the same length.
     */
    static final int[][] IMAGE_SIZES = { { 240, 320 }, { 64, 64 }, { 220, 160 }, { 220, 160 }, { 16, 16 },
            { 8, 8 }, { 8, 8 }, { 32, 32 }, { 32, 32 }, { 32, 32 }, { 10, 10 }, { 24, 24 }, { 24, 24 },
            { 24, 24 }, { 8, 8 } };
    static final int[] IMAGE_COLOURS = { 0x203060, 0xe0c040, 0x304070, 0xc08030, 0xffd040, 0xffff80,
            0xff4040, 0x80ffff, 0xa02020, 0x707070, 0x60ff60, 0x4080ff, 0xff80c0, 0xc0ff40, 0xffffff };

    /**
     * Fills every pixel with one RGB colour and writes the image as img/<name>.png.
     */
    static void png(String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        File f = new File(root, "img/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    static void images() throws Exception {
        for (int i = 0; i < IMAGE_NAMES.length; i++) {
            png(IMAGE_NAMES[i], IMAGE_SIZES[i][0], IMAGE_SIZES[i][1], IMAGE_COLOURS[i]);
        }
        // These images are written on their own, outside the indexed tables, so no mesh refers to
        // them.
        png("logo_1", 120, 60, 0xffffff);
        png("logo_2", 120, 60, 0xffffff);
        png("logo_3", 120, 60, 0xffffff);
        png("music", 85, 58, 0x404040);
        png("story1", 240, 170, 0x102040);
        png("100", 240, 320, 0x103020);
    }

    // ---- meshes (/bin/split/N.m): image name, module count, x y w h per module ----

    static void mesh(int id, int[]... modules) throws Exception {
        // Mesh layout is a UTF image name, a short module count, then four shorts per module. The
        // name is looked up by id, so id must be below IMAGE_NAMES.length.
        begin().writeUTF(IMAGE_NAMES[id]);
        out.writeShort(modules.length);
        for (int[] m : modules) {
            shorts(out, m);
        }
        end("bin/split/" + id + ".m");
    }

    static void meshes() throws Exception {
        for (int id = 0; id < IMAGE_NAMES.length; id++) {
            // Sheets 2, 3, 5 and 8 get hand-made module lists below; every other sheet is one
            // module covering the whole image.
            if (id != 2 && id != 3 && id != 5 && id != 8) {
                mesh(id, new int[] { 0, 0, IMAGE_SIZES[id][0], IMAGE_SIZES[id][1] });
            }
        }
        // Sheets 2 and 3 share these four rectangles, which section 1 addresses as modules 0 to 3
        // of each sheet.
        int[][] ui = { { 0, 0, 100, 24 }, { 0, 0, 220, 80 }, { 0, 0, 200, 160 }, { 0, 0, 60, 80 } };
        mesh(2, ui);
        mesh(3, ui);
        // Sheets 5 and 8 each carry two modules: section 3 uses both of sheet 5, and section 6
        // uses both of sheet 8.
        mesh(5, new int[] { 0, 0, 4, 8 }, new int[] { 0, 0, 8, 8 });
        mesh(8, new int[] { 0, 0, 24, 24 }, new int[] { 0, 0, 32, 32 });
    }

    // ---- animation sections (/bin/split/N.a) ----

    /** One section: modules, frames of one cell (or none) with one box, sequences of steps. */
    static class Anim {
        /**
         * The mesh ids the section draws from; write follows them with a zero short and a zero
         * byte per id.
         */
        int[] meshIds;
        List<Integer> modules = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> seqs = new ArrayList<>();
        List<int[]> boxInfo = new ArrayList<>();

        Anim(int... meshIds) {
            this.meshIds = meshIds;
        }

        int module(int mesh, int frame) {
            // Packs the mesh id into the high 16 bits and the module index into the low 16, so
            // module(1, 0) stores 0x10000. The returned list index is what frame() takes.
            modules.add(mesh << 16 | frame);
            return modules.size() - 1;
        }

        /** a cell of module at dx, dy (module -1: no cell) and the box l, t, r, b */
        int frame(int module, int dx, int dy, int l, int t, int r, int b) {
            // Stored in the order module, dx, dy, then box l, t, r, b; a module below 0 gives a
            // frame with no cell.
            frames.add(new int[] { module, dx, dy, l, t, r, b });
            return frames.size() - 1;
        }

        /** a frame centred on the point, its box its size */
        int centred(int module, int w, int h) {
            // For 24 by 24 this gives offset -12, -12 and a box from -12, -12 to 12, 12. With an
            // odd size the shifts round, so a width of 5 gives -3 to 2.
            return frame(module, -(w >> 1), -(h >> 1), -(w >> 1), -(h >> 1), w >> 1, h >> 1);
        }

        /** velocity vx, vy; steps as frame, ticks, link */
        int seq(int vx, int vy, int... steps) {
            // steps are read three at a time as frame, ticks and link, and write drops any tail
            // that is not a full triple.
            seqs.add(steps);
            boxInfo.add(new int[] { vx, vy });
            return seqs.size() - 1;
        }

        void write(int id) throws Exception {
            DataOutputStream o = begin();
            o.writeShort(meshIds.length);
            for (int m : meshIds) {
                o.writeShort(m);
            }
            for (int m : meshIds) {
                o.writeShort(0);
            }
            for (int m : meshIds) {
                o.writeByte(0);
            }
            o.writeShort(modules.size());
            for (int m : modules) {
                o.writeInt(m);
            }
            o.writeShort(frames.size());
            for (int i = 0; i < frames.size(); i++) {
                // Each frame index is written twice as a byte pair, and writeByte keeps only 8
                // bits, so frame indices above 255 would wrap.
                o.writeByte(i);
                o.writeByte(i);
            }
            int cells = 0;
            for (int[] f : frames) {
                // One cell-count byte per frame: 0 for a frame with module -1, otherwise 1.
                o.writeByte(f[0] < 0 ? 0 : 1);
            }
            for (int[] f : frames) {
                // A running start index into the cell list. A frame with no cell leaves it
                // unchanged, so the next frame starts at the same index.
                o.writeShort(cells);
                cells += f[0] < 0 ? 0 : 1;
            }
            o.writeShort(cells);
            o.writeShort(cells);
            for (int[] f : frames) {
                if (f[0] >= 0) {
                    // The cell word holds the module from bit 18 up, with dx and dy in 9 bits
                    // each. An offset of -12 becomes 0x1F4, so offsets must lie between -256 and
                    // 255.
                    o.writeInt(f[0] << 18 | (f[1] & 0x1ff) << 9 | (f[2] & 0x1ff));
                }
            }
            o.writeShort(seqs.size());
            for (int i = 0; i < seqs.size(); i++) {
                o.writeByte(i);
            }
            for (int[] s : seqs) {
                // The step count of each sequence.
                o.writeByte(s.length / 3);
            }
            int steps = 0;
            for (int[] s : seqs) {
                // The start of each sequence in the step table is written doubled. After the loop
                // come the total doubled and then the total plain.
                o.writeShort(steps << 1);
                steps += s.length / 3;
            }
            o.writeShort(steps << 1);
            o.writeShort(steps);
            for (int[] s : seqs) {
                for (int k = 0; k < s.length; k += 3) {
                    // The first short packs ticks shifted 10 above the frame index, so frame
                    // indices must stay below 1024. The second short is the link, such as 0x1000
                    // on an effect's last step.
                    o.writeShort(s[k + 1] << 10 | s[k]);
                    o.writeShort(s[k + 2]);
                }
            }
            // Every frame's box is written twice, in two passes, with the two counts written
            // first.
            o.writeShort(frames.size());
            o.writeShort(frames.size());
            for (int pass = 0; pass < 2; pass++) {
                for (int[] f : frames) {
                    shorts(o, f[3], f[4], f[5], f[6]);
                }
            }
            o.writeShort(boxInfo.size());
            for (int[] b : boxInfo) {
                // Five bytes per sequence: vx, vy and three zeros, with the velocities cast to
                // signed bytes.
                o.write(new byte[] { (byte) b[0], (byte) b[1], 0, 0, 0 });
            }
            end("bin/split/" + id + ".a");
        }
    }

    /**
     * The section count written to config.bin; sections() writes exactly ids 0 to 11.
     */
    static final int SECTIONS = 12;
    /**
     * Nine velocity pairs, one per sequence in each nine-sequence row of the player sections.
     */
    static final int[][] VELOCITY = { { 0, 0 }, { 0, -4 }, { 0, 4 }, { -4, 0 }, { 4, 0 }, { -3, -3 },
            { 3, -3 }, { -3, 3 }, { 3, 3 } };

    static void sections() throws Exception {
        // 0: main menu; sequence 1 the background, 2 + 3n, 3 + 3n, 4 + 3n item n
        Anim a = new Anim(0, 1);
        // Offsetting by -120, -160 centres the 240 by 320 background image on the section point.
        int bg = a.frame(a.module(0, 0), -120, -160, 0, 0, 0, 0);
        int icon = a.module(1, 0);
        // The item icon has three positions 16 pixels apart; the two moving ones show for 2 ticks
        // before the still frame.
        int still = a.frame(icon, -32, -72, 0, 0, 0, 0);
        int fromRight = a.frame(icon, -16, -72, 0, 0, 0, 0);
        int fromLeft = a.frame(icon, -48, -72, 0, 0, 0, 0);
        a.seq(0, 0, bg, 1, 0);
        a.seq(0, 0, bg, 1, 0);
        // Two background sequences come first, so item n's three sequences start at 2 + 3n, which
        // makes 29 sequences in all.
        for (int n = 0; n < 9; n++) {
            a.seq(0, 0, fromRight, 2, 0, still, 1, 0);
            a.seq(0, 0, still, 1, 0);
            a.seq(0, 0, fromLeft, 2, 0, still, 1, 0);
        }
        a.write(0);

        // 1: UI sheet; body and highlight of a button, the dialog box, the panel, a card
        a = new Anim(2, 3);
        // These sizes match the rectangles given to meshes 2 and 3, so module i of each sheet and
        // its centred frame agree.
        int[][] ui = { { 100, 24 }, { 220, 80 }, { 200, 160 }, { 60, 80 } };
        int[] body = new int[4];
        int[] light = new int[4];
        for (int i = 0; i < 4; i++) {
            // Frames 0 to 3 are the bodies from sheet 2, and frames 4 to 7 are the highlights from
            // sheet 3.
            body[i] = a.centred(a.module(2, i), ui[i][0], ui[i][1]);
        }
        for (int i = 0; i < 4; i++) {
            light[i] = a.centred(a.module(3, i), ui[i][0], ui[i][1]);
        }
        a.seq(0, 0, body[0], 2, 0, body[0], 2, 0);
        a.seq(0, 0, light[0], 1, 0);
        a.seq(0, 0, body[1], 2, 0, body[1], 2, 0);
        a.seq(0, 0, body[2], 2, 0, body[2], 2, 0);
        a.seq(0, 0, body[3], 2, 0, body[3], 2, 0);
        a.seq(0, 0, light[3], 1, 0);
        a.write(1);

        // 2: dialog icons; 4: public icons
        for (int id = 2; id <= 4; id += 2) {
            a = new Anim(4);
            int f = a.centred(a.module(4, 0), 16, 16);
            for (int i = 0; i < 4; i++) {
                a.seq(0, 0, f, 1, 0);
            }
            a.write(id);
        }

        // 3: shots; 0 player shot, 1 its hit, 2 enemy shot, 3 its hit
        a = new Anim(5, 6);
        // These sizes match the two modules given to sheet 5 and the whole 8 by 8 of sheet 6.
        int shot = a.centred(a.module(5, 0), 4, 8);
        int hit = a.centred(a.module(5, 1), 8, 8);
        int enemyShot = a.centred(a.module(6, 0), 8, 8);
        a.seq(0, 0, shot, 1, 0);
        a.seq(0, 0, hit, 2, 0, hit, 2, 0);
        a.seq(0, 0, enemyShot, 1, 0);
        a.seq(0, 0, enemyShot, 2, 0, enemyShot, 2, 0);
        a.write(3);

        // 5: effects; 0 the invulnerability blink (30 ticks), 1 to 17 short effects
        a = new Anim(7);
        int ring = a.centred(a.module(7, 0), 32, 32);
        // A frame with module -1 draws nothing, so alternating it with ring makes the blink.
        int none = a.frame(-1, 0, 0, 0, 0, 0, 0);
        // the last step of each ends an actor that plays it (the lead actor's effects)
        a.seq(0, 0, ring, 3, 0, none, 3, 0, ring, 3, 0, none, 3, 0, ring, 3, 0, none, 3, 0, ring, 3, 0,
                none, 3, 0, ring, 3, 0, none, 3, 0x1000);
        // Sequences 1 to 17 each run three ring steps of 3 ticks, and the last step carries the
        // 0x1000 link.
        for (int i = 1; i < 18; i++) {
            a.seq(0, 0, ring, 3, 0, ring, 3, 0, ring, 3, 0x1000);
        }
        a.write(5);

        // 6: enemies; 0 Hero chasing (slot 0 gives its steps), 1 enemy, 2 Mover, 3-5 Hero's combo,
        // 6 trigger area, 7 rock
        a = new Anim(8, 9);
        int enemy = a.centred(a.module(8, 0), 24, 24);
        int hero = a.centred(a.module(8, 1), 32, 32);
        int rock = a.centred(a.module(9, 0), 32, 32);
        // The trigger frame has no cell, only a 240 by 40 box centred on the actor point.
        int area = a.frame(-1, 0, 0, -120, -20, 120, 20);
        // These eight sequences must stay in this order, because scene records choose sequences 0
        // to 7 by position.
        a.seq(1, 1, hero, 15, 3, hero, 15, 0);
        a.seq(0, 0, enemy, 20, 3, enemy, 20, 0);
        a.seq(0, 2, enemy, 1, 0);
        a.seq(-2, 0, hero, 6, 3, hero, 6, 0);
        a.seq(2, 0, hero, 6, 0, hero, 6, 0);
        a.seq(0, 0, hero, 4, 3, hero, 4, 0);
        a.seq(0, 0, area, 1, 0);
        a.seq(0, 0, rock, 1, 0);
        a.write(6);

        // 7: the Flyer's gun; 0-2 still, 3-5 firing (played once)
        a = new Anim(14);
        // Neither frame has a box; the flash is drawn 4 pixels higher than the gun.
        int gun = a.frame(a.module(14, 0), -4, -20, 0, 0, 0, 0);
        int flash = a.frame(a.module(14, 0), -4, -24, 0, 0, 0, 0);
        for (int i = 0; i < 3; i++) {
            a.seq(0, 0, gun, 1, 0);
        }
        for (int i = 0; i < 3; i++) {
            a.seq(0, 0, flash, 2, 0, gun, 2, 0);
        }
        a.write(7);

        // 8: the follower; sequence n fires template 4 (+ its level) on its first step
        a = new Anim(10);
        int pet = a.centred(a.module(10, 0), 10, 10);
        for (int i = 0; i < 3; i++) {
            a.seq(0, 0, pet, 8, 4, pet, 8, 0);
        }
        a.write(8);

        // 9-11: the players; 0-8 attack, 9-17 flight, 18-26 special, 27 death, 28 entry
        for (int p = 0; p < 3; p++) {
            // Player p draws from sheet 11 + p and is written as section 9 + p.
            a = new Anim(11 + p);
            // The body is drawn 12 off the point, but its box is 20 square, inset 2 from the 24 by
            // 24 image.
            int body0 = a.frame(a.module(11 + p, 0), -12, -12, -10, -10, 10, 10);
            int gone = a.frame(-1, 0, 0, -10, -10, 10, 10);
            // Two rows of nine one-step sequences give indices 0 to 17. Nine blinking sequences
            // follow as 18 to 26, then one each for 27 and 28, 29 in all.
            for (int row = 0; row < 2; row++) {
                for (int[] v : VELOCITY) {
                    a.seq(v[0], v[1], body0, 1, 0);
                }
            }
            for (int[] v : VELOCITY) {
                a.seq(v[0], v[1], body0, 4, 0, gone, 4, 0, body0, 4, 0, gone, 4, 0);
            }
            a.seq(0, 0, body0, 4, 0, gone, 4, 0, body0, 4, 0, gone, 4, 0);
            a.seq(0, 0, body0, 5, 0, gone, 5, 0, body0, 5, 0);
            a.write(9 + p);
        }
    }

    // ---- config.bin ----

    // entries: id, kind offset (createActor), kind, flags, extra
    static final int[][] ENTRIES = {
            { 0, 0, 0, 0, 0 }, // 0 player
            { 1, -11, 0, 2, 0 }, // 1 backdrop record
            { 2, 50, 0, 16, 0 }, // 2 lead actor: the explosion Hero spawns
            { 3, 50, 0, 1, 0 }, // 3 enemy (counted)
            { 4, 30, 0, 1, 0 }, // 4 Hero (counted)
            { 5, 90, 0, 1, 0 }, // 5 Mover (counted)
            { 6, 60, 1, 0, 0 }, // 6 Prop, shots pass (kind 1)
            { 7, 109, 1, 0, 0 }, // 7 Prop
            { 8, -10, 1, 0, 0 }, // 8 Prop
            { 9, 100, 100, 0, 0 }, // 9 script trigger
            { 10, 103, 103, 0, 0 }, // 10 scripted, idle
            { 11, 104, 104, 0, 0 }, // 11 scroll speed
    };

    /**
     * Filled by scenes() with the start of each scene in scenes.bin plus the end offset; config()
     * writes these three ints.
     */
    static int[] sceneOffsets = new int[3];

    static void config() throws Exception {
        DataOutputStream o = begin();
        o.writeByte(2);
        for (int v : sceneOffsets) {
            o.writeInt(v);
        }
        shorts(o, 2, 3, 4, 5);
        // Writes the section count, a zero and the image count.
        shorts(o, SECTIONS, 0, IMAGE_NAMES.length);
        for (int level = 0; level < 2; level++) {
            // The same four shorts are written for each of the two levels.
            shorts(o, 3, 6, 7, 8);
        }
        o.writeByte(ENTRIES.length);
        // Each entry is its id and kind offset as shorts, then kind, flags and extra as one byte
        // each.
        for (int[] e : ENTRIES) {
            shorts(o, e[0], e[1]);
            o.write(new byte[] { (byte) e[2], (byte) e[3], (byte) e[4] });
        }
        end("bin/config.bin");
    }

    // ---- scenes.bin ----

    /** entry, player kind, create flags, x, y, stats template, section, sequence, sort key,
     *  release mode, direction, runtime flags, own slot (set by scene), then params from 15 */
    static short[] rec(int entry, int x, int y, int template, int seq, int mode, int flags, int... params) {
        // Fifteen header shorts come first and params start at index 15. Only 12 header values are
        // given, so indices 12 to 14 start at 0 and scene() later sets index 12.
        short[] r = new short[15 + params.length];
        // Defaults are player kind 0, create flags 2, section 6, sort key equal to y, and
        // direction 0. For example, rec(3, 120, 150, 1, 1, 0, 25) gives 3, 0, 2, 120, 150, 1, 6,
        // 1, 150, 0, 0, 25.
        int[] head = { entry, 0, 2, x, y, template, 6, seq, y, mode, 0, flags };
        for (int i = 0; i < head.length; i++) {
            r[i] = (short) head[i];
        }
        for (int i = 0; i < params.length; i++) {
            r[15 + i] = (short) params[i];
        }
        return r;
    }

    static byte[] scene(int stringTable, int flags, short[]... recs) throws Exception {
        for (int i = 0; i < recs.length; i++) {
            // Cloning leaves the caller's arrays untouched, so a record reused in both scenes gets
            // its slot number set per scene.
            recs[i] = recs[i].clone();
            recs[i][12] = (short) i;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The scene header is the string table, a zero, an int of flags, a zero and the record
        // count. An int offset per record follows, then the end offset.
        shorts(o, stringTable, 0);
        o.writeInt(flags);
        shorts(o, 0, recs.length);
        int at = 0;
        for (short[] r : recs) {
            o.writeInt(at);
            // Offsets count bytes from the first record, so a record of 17 shorts advances the
            // offset by 34.
            at += r.length * 2;
        }
        o.writeInt(at);
        for (short[] r : recs) {
            for (short v : r) {
                o.writeShort(v);
            }
        }
        return b.toByteArray();
    }

    static void scenes() throws Exception {
        short[] backdrop = rec(1, 0, 0, 0, 0, 0, 0, 100, -1, 0, -1);
        short[] lead = rec(2, 0, 0, 1, 0, 0, 0);
        // The lead record is moved from the default section 6 to section 5.
        lead[6] = 5;
        short[] player = rec(0, 120, 250, 0, 0, 0, 8 | 16, 0, 0, 0, 0, 0);
        // Backdrop, lead and player are passed first to both scenes, so they always fill slots 0,
        // 1 and 2.
        byte[] s0 = scene(0, 1, backdrop, lead, player,
                rec(3, 120, 150, 1, 1, 0, 1 | 8 | 16),
                rec(4, 50, 100, 2, 0, 0, 1 | 8 | 16, 0, 0, -1, 1, 0, 60, 3, 4, 5, 0, 1, 0),
                rec(4, 190, 60, 2, 3, 0, 1 | 8 | 16, 0, 0, -1, 0, 0, 0, 3, 4, 5, 1, 1, 0),
                rec(5, 200, 20, 1, 2, 0, 1),
                rec(6, 40, 0, 3, 7, 0, 16),
                rec(7, 200, -100, 3, 7, 0, 16),
                rec(8, 90, -160, 3, 7, 0, 16),
                rec(11, 120, -40, 4, 6, 0, 8, -3, 0),
                rec(10, 0, 0, 4, 6, 0, 0),
                rec(9, 120, -1200, 4, 6, 0, 8, 0));
        byte[] s1 = scene(1, 1, backdrop, lead, player,
                rec(3, 120, 120, 1, 1, 0, 1 | 8 | 16),
                rec(9, 120, 200, 4, 6, 0, 8, 0));
        // Records where each scene starts and where the file ends, for config() to write.
        sceneOffsets = new int[] { 0, s0.length, s0.length + s1.length };
        // Both scenes go into one file, with scene 1 directly after scene 0.
        begin().write(s0);
        out.write(s1);
        end("bin/scenes.bin");
    }

    // ---- string.bin: count, count + 1 offsets, tables of UTF strings ----

    static final String[][] TEXTS = {
            { "\u524d\u65b9\u53d1\u73b0\u654c\u519b\u636e\u70b9\uff0c\u96f7\u8fbe\u663e\u793a\u6709\u5927\u6279\u654c\u673a\u6b63\u5728\u96c6\u7ed3\uff0c\u5404\u673a\u52a1\u5fc5\u4fdd\u6301\u961f\u5f62\uff01\u5c0f\u5fc3\u524d\u8fdb\uff01",
                    "\u5168\u901f\u524d\u8fdb\uff0c\u76ee\u6807\u4e0b\u4e00\u533a\u57df\u3002" },
            { "\u8fd9\u91cc\u5c31\u662f\u654c\u519b\u7684\u5927\u672c\u8425\u4e86\u3002" } };

    static void strings() throws Exception {
        List<byte[]> tables = new ArrayList<>();
        for (String[] t : TEXTS) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            // Each table is a short string count followed by modified-UTF strings, each with its
            // own two-byte length.
            o.writeShort(t.length);
            for (String s : t) {
                o.writeUTF(s);
            }
            tables.add(b.toByteArray());
        }
        DataOutputStream o = begin();
        // string.bin holds the table count, one int offset per table measured from the first
        // table, and a final end offset.
        o.writeShort(tables.size());
        int at = 0;
        for (byte[] t : tables) {
            o.writeInt(at);
            at += t.length;
        }
        o.writeInt(at);
        for (byte[] t : tables) {
            o.write(t);
        }
        end("bin/string.bin");
    }

    // ---- map.bin: two offset tables, then width, height, cell width, cell height per map ----

    static void map() throws Exception {
        List<byte[]> maps = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Six bytes per map: read as big-endian shorts, the first four give 15 and 60,
            // followed by the bytes 16 and 16.
            maps.add(new byte[] { 0, 15, 0, 60, 16, 16 });
        }
        DataOutputStream o = begin();
        // A byte and two zero ints come before the offset table.
        o.writeByte(1);
        o.writeInt(0);
        o.writeInt(0);
        offsetTable(o, maps);
        end("bin/map.bin");
    }

    // ---- story.bin (see Story) ----

    static byte[] storyLevel(short[][] signs, String[][] choices, int[]... script) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Sign lists come first, each a short count and shorts. Then the choices, each a UTF
        // prompt, an option count and UTF options. Last comes one script block whose commands are
        // each their length and their shorts.
        o.writeShort(signs.length);
        for (short[] s : signs) {
            o.writeShort(s.length);
            for (short v : s) {
                o.writeShort(v);
            }
        }
        o.writeShort(choices.length);
        for (String[] c : choices) {
            o.writeUTF(c[0]);
            o.writeShort(c.length - 1);
            for (int i = 1; i < c.length; i++) {
                o.writeUTF(c[i]);
            }
        }
        // Every level has exactly one script block.
        o.writeShort(1);
        o.writeShort(script.length);
        for (int[] c : script) {
            shorts(o, c.length);
            shorts(o, c);
        }
        return b.toByteArray();
    }

    static void story() throws Exception {
        List<byte[]> levels = new ArrayList<>();
        // text 0: an icon at 2, red from 4, the colour back at 8
        short[][] signs0 = { { 2, 1, 1, 4, 2, 1, 8, 3, 0 }, {} };
        // One choice: a prompt followed by two options.
        String[][] choices0 = { { "\u63a5\u4e0b\u6765\u600e\u4e48\u505a\uff1f",
                "\u7ee7\u7eed\u524d\u8fdb", "\u67e5\u770b\u6218\u7ee9" } };
        // Level 0 gets seven commands, each written in order as raw shorts.
        levels.add(storyLevel(signs0, choices0,
                new int[] { 0, 2, 0, 0, 2 },
                new int[] { 1, 0 },
                new int[] { 2, 0, 0, 4 },
                new int[] { 5 },
                new int[] { 3, 0, 1 },
                new int[] { 0, 2, 1, 1, 2 },
                new int[] { 4, 1, 120, 250 }));
        // Level 1 has one empty sign list, no choices and three commands.
        levels.add(storyLevel(new short[][] { {} }, new String[0][],
                new int[] { 0, 2, 0, 0, 3 },
                new int[] { 5 },
                new int[] { 6 }));
        DataOutputStream o = begin();
        // The header is a short 4 and four bytes, followed by the offset table of the two levels.
        o.writeShort(4);
        o.write(new byte[] { 1, 2, 0, 0 });
        offsetTable(o, levels);
        end("bin/story.bin");
    }

    // ---- flyer.bin: frames, boxes (actor templates), node rows, stats blobs, triples ----

    static void groups(DataOutputStream o, int[][][] groups) throws Exception {
        // A group count, then for each group its row count and every row's shorts. Rows carry no
        // length, so each group's row width is fixed by what it holds.
        o.writeShort(groups.length);
        for (int[][] g : groups) {
            o.writeShort(g.length);
            for (int[] r : g) {
                shorts(o, r);
            }
        }
    }

    /** kind, section, start, damage, angle (clockwise: stored as 360 - angle), speed, end sequence,
     *  acceleration x, y, origin x, y, flags, delay */
    static int[] shot(int kind, int start, int damage, int angle, int speed, int end, int originY) {
        // Returns fourteen shorts. Any non-zero angle a is stored as 360 - a, so 270 becomes 90,
        // while 0 stays 0. The section is fixed at 3 and the flags at 16.
        return new int[] { kind, 3, start, damage, angle == 0 ? 0 : 360 - angle, speed, end, 0, 0, 0,
                originY, 16, 0, 0 };
    }

    static void flyer() throws Exception {
        DataOutputStream o = begin();
        // Flyer kinds: template group, reload, unused, sheet
        groups(o, new int[][][] { { { 0, 6, 0, 7 } }, { { 1, 6, 0, 7 } }, { { 2, 5, 0, 7 } } });
        // Groups 0 to 2 spread one, three and five player shots 10 degrees apart around 270. Group
        // 3 is one shot of kind 1 that starts on sequence 2 and ends on sequence 3.
        groups(o, new int[][][] {
                { shot(0, 0, 10, 270, 8, 1, -16) },
                { shot(0, 0, 10, 260, 8, 1, -16), shot(0, 0, 10, 270, 8, 1, -16), shot(0, 0, 10, 280, 8, 1, -16) },
                { shot(0, 0, 10, 250, 8, 1, -16), shot(0, 0, 10, 260, 8, 1, -16), shot(0, 0, 10, 270, 8, 1, -16),
                        shot(0, 0, 10, 280, 8, 1, -16), shot(0, 0, 10, 290, 8, 1, -16) },
                { shot(1, 2, 12, 0, 4, 3, 0) },
                { shot(0, 0, 4, 270, 6, 1, -6) },
                { shot(0, 0, 6, 270, 6, 1, -6) },
                { shot(0, 0, 8, 270, 6, 1, -6) } });
        // node rows: bonuses to stats[1..4]; chains 0-2 weapon, 3-5 HP, 6-8 contact damage
        groups(o, new int[][][] { { { 0, 0, 0, 0, 0 }, { 0, 0, 1, 0, 0 }, { 0, 0, 2, 0, 0 },
                { 0, 0, 0, 0, 0 }, { 0, 20, 0, 0, 0 }, { 0, 40, 0, 0, 0 },
                { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 3 }, { 0, 0, 0, 0, 6 } } });
        // stats templates: 0 player, 1 enemy, 2 Hero, 3 prop, 4 script actor
        int[][] stats = { { 0, 100, 0, 0, 5, 3, 0, 0, 0, 0, 0, 0 }, { 20, 20, 0, 0, 10, 0, 0, 0, 0, 0, 0, 120 },
                { 30, 30, 0, 0, 10, 0, 0, 0, 0, 0, 0, 150 }, { 1000, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
        // Unlike group rows, each stats template carries its own length; all five here hold 12
        // values.
        o.writeShort(stats.length);
        for (int[] s : stats) {
            o.writeShort(s.length);
            shorts(o, s);
        }
        // links: node, unused, next node; group 1: each stage's first node of the three chains
        groups(o, new int[][][] { { { 0, 0, 1 }, { 1, 0, 2 }, { 2, 0, -1 }, { 3, 0, 4 }, { 4, 0, 5 },
                { 5, 0, -1 }, { 6, 0, 7 }, { 7, 0, 8 }, { 8, 0, -1 } }, { { 0, 3, 6 } } });
        end("bin/flyer.bin");
    }

    // ---- ui.bin: labels, then per kind 18-short records (see Objects and Labels) ----

    /** up, down, left, right, fire, back actions; seq, frame; label; x, y, w, h; anchor index;
     *  overlay seq (-1 none) */
    static int[] entry(int[] keys, int seq, int label, int x, int y, int w, int h, int anchor, int overlay) {
        // Expands to 18 shorts: up and down actions; 0 or -1 depending on seq; seq; -1; left,
        // right and fire actions; label; x, y, w, h; anchor; 0; 0 or -1 depending on overlay;
        // overlay; and the back action.
        return new int[] { keys[0], keys[1], seq < 0 ? -1 : 0, seq, -1, keys[2], keys[3], keys[4], label,
                x, y, w, h, anchor, 0, overlay < 0 ? -1 : 0, overlay, keys[5] };
    }

    static void ui() throws Exception {
        String[] labels = { "\u7ee7\u7eed\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u8d64\u7130",
                "\u9752\u5c9a", "\u7d2b\u7535" };
        DataOutputStream o = begin();
        o.writeShort(labels.length);
        for (String l : labels) {
            // Each label is a zero short followed by its UTF text.
            o.writeShort(0);
            o.writeUTF(l);
        }
        // -101 fills every action slot that is not set.
        int n = -101;
        int[] none = { n, n, n, n, n, n };
        // Ten kinds are written in index order, and a kind left null is written as a zero count.
        int[][][] kinds = new int[10][][];
        // Kind 0 is two buttons whose up and down actions both point at the other entry, with 100
        // on fire and 101 on back.
        kinds[0] = new int[][] { entry(new int[] { 1, 1, n, n, 100, 101 }, 0, 0, 70, 120, 100, 24, 4, 1),
                entry(new int[] { 0, 0, n, n, 100, 101 }, 0, 1, 70, 160, 100, 24, 4, 1) };
        // Kind 1 is three cards in a ring, with left and right pointing at the neighbours; the
        // middle card goes left to 0 and right to 2.
        kinds[1] = new int[][] { entry(new int[] { n, n, 2, 1, 100, 101 }, 4, 2, 20, 110, 60, 80, 6, 5),
                entry(new int[] { n, n, 0, 2, 100, 101 }, 4, 3, 90, 110, 60, 80, 6, 5),
                entry(new int[] { n, n, 1, 0, 100, 101 }, 4, 4, 160, 110, 60, 80, 6, 5) };
        kinds[2] = new int[][] { entry(none, 2, -1, 10, 230, 220, 80, 0, 2) };
        kinds[3] = new int[][] { entry(none, 2, -1, 10, 30, 220, 80, 0, 2) };
        kinds[9] = new int[][] { entry(none, 3, -1, 20, 80, 200, 160, 0, 3) };
        o.writeShort(kinds.length);
        for (int[][] k : kinds) {
            if (k == null) {
                o.writeShort(0);
                continue;
            }
            o.writeShort(k.length);
            for (int[] r : k) {
                shorts(o, r);
            }
        }
        end("bin/ui.bin");
    }

    // ---- c1.bin: no hidden entries, then the messages ----

    static void c1() throws Exception {
        String[] messages = {
                "\u6218\u706b\u518d\u8d77\uff0c\u654c\u519b\u7684\u98de\u884c\u7fa4\u5df2\u7ecf\u903c\u8fd1\u8fb9\u5883\u3002\u9a7e\u9a76\u4f60\u7684\u6218\u673a\uff0c\u51fb\u7834\u4e00\u5207\u6765\u72af\u4e4b\u654c\uff01",
                "\u5df2\u6709\u5b58\u6863\uff0c\u5f00\u59cb\u65b0\u6e38\u620f\u5c06\u8986\u76d6\u5b58\u6863\u4e2d\u7684\u5168\u90e8\u8fdb\u5ea6\uff0c\u5305\u62ec\u7b49\u7ea7\u3001\u7ecf\u9a8c\u3001\u751f\u547d\u548c\u5267\u60c5\u7684\u8fdb\u5ea6\uff0c\u8986\u76d6\u540e\u65e0\u6cd5\u6062\u590d\uff0c\u786e\u5b9a\u5417\uff1f",
                "\u6ca1\u6709\u5b58\u6863\uff0c\u8bf7\u5f00\u59cb\u65b0\u6e38\u620f\u3002" };
        DataOutputStream o = begin();
        // A zero count of hidden entries comes first, then the message count and the UTF messages.
        o.writeShort(0);
        o.writeShort(messages.length);
        for (String m : messages) {
            o.writeUTF(m);
        }
        end("bin/c1.bin");
    }

    // ---- help_about.bin: help and about, each a count of UTF chunks ----

    static void helpAbout() throws Exception {
        // writeUTF rejects a string whose encoded form exceeds 65535 bytes, so the help text must
        // stay under that as one chunk.
        String help = "\u65b9\u5411\u952e\u6216\u6570\u5b572\u30014\u30016\u30018\u63a7\u5236\u6218\u673a\u79fb\u52a8\uff0c"
                + "1\u30013\u30017\u30019\u659c\u5411\u79fb\u52a8\u3002\u6218\u673a\u4f1a\u81ea\u52a8\u5c04\u51fb\u3002\n"
                + "\u6309\u6570\u5b575\u91ca\u653e\u5fc5\u6740\uff0c\u6e05\u9664\u654c\u65b9\u5b50\u5f39\u5e76\u91cd\u521b\u654c\u4eba\u3002\n"
                + "\u51fb\u7834\u654c\u4eba\u83b7\u5f97\u7ecf\u9a8c\uff0c\u6bcf200\u70b9\u5347\u4e00\u7ea7\uff0c\u6309\u4f4f\u6570\u5b570\u9886\u53d6\u672c\u7ea7\u5956\u52b1\uff1a"
                + "\u56de\u590d\u751f\u547d\u3001\u5f3a\u5316\u6b66\u5668\u3001\u63d0\u5347\u751f\u547d\u4e0a\u9650\u3001\u5347\u7ea7\u50da\u673a\u3001\u5f3a\u5316\u649e\u51fb\u3001\u589e\u52a0\u5fc5\u6740\u3002\n"
                + "\u53f3\u8f6f\u952e\u6253\u5f00\u6e38\u620f\u83dc\u5355\u3002\u8fdb\u5165\u65b0\u533a\u57df\u65f6\u81ea\u52a8\u5b58\u6863\u3002\n"
                + "\u654c\u4eba\uff1a\u7ea2\u8272\u654c\u673a\u4f1a\u5411\u4f60\u5f00\u706b\uff0c\u5927\u578b\u654c\u673a\u4f1a\u8ffd\u51fb\u6216\u8fde\u7eed\u7a81\u8fdb\uff0c"
                + "\u649e\u4e0a\u5b83\u4eec\u4e5f\u4f1a\u53d7\u4f24\u3002\u7070\u8272\u7684\u5ca9\u77f3\u4e0d\u4f1a\u88ab\u51fb\u7834\u3002\n"
                + "\u53d7\u4f24\u540e\u6709\u77ed\u6682\u7684\u65e0\u654c\u65f6\u95f4\uff0c\u751f\u547d\u4e3a\u96f6\u65f6\u6e38\u620f\u7ed3\u675f\uff0c"
                + "\u53ef\u5728\u4e3b\u83dc\u5355\u9009\u62e9\u7ee7\u7eed\u6e38\u620f\u4ece\u5b58\u6863\u5904\u91cd\u65b0\u5f00\u59cb\u3002\n"
                + "\u5267\u60c5\uff1a\u98de\u5230\u7279\u5b9a\u5730\u70b9\u65f6\u4f1a\u51fa\u73b0\u5bf9\u8bdd\u548c\u9009\u62e9\uff0c\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\uff0c\u6309\u6570\u5b575\u786e\u5b9a\u3002"
                + "\u6bcf\u4e2a\u533a\u57df\u7ed3\u675f\u65f6\u4f1a\u7ed3\u7b97\u51fb\u7834\u6570\u548c\u53d7\u4f24\u91cf\u3002";
        String about = "\u7eb5\u7248\u5c04\u51fb\u6e38\u620f\n\u7248\u672c 1.0";
        DataOutputStream o = begin();
        // Each text is an int chunk count, here 1, followed by that many UTF strings.
        o.writeInt(1);
        o.writeUTF(help);
        o.writeInt(1);
        o.writeUTF(about);
        end("bin/help_about.bin");
    }
}
