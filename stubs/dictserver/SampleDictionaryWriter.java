import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import org.gagravarr.speex.SpeexAudioData;
import org.gagravarr.speex.SpeexFile;
import org.gagravarr.speex.SpeexInfo;
import org.gagravarr.speex.SpeexTags;
import org.xiph.speex.SpeexEncoder;

/**
 * Writes the sample dictionary that the dictionary server stand-in serves, from its plain text
 * source (sample.txt), in the format the app's readers parse: a PDB container whose record 0 is
 * the header, then the collation table, the stylesheet, the word and variant index blocks, the
 * deflated article blocks and one Speex recording (an Ogg Speex stream, as SpeexUtils plays it).
 *
 * java -cp javasound-speex-0.9.8.jar:vorbis-java-core-0.8.jar SampleDictionaryWriter.java sample.txt sample.pdb
 */
public class SampleDictionaryWriter {
    static final String MARKER = "\t"; // separates a word record's headword from its display form
    static final int PER_INDEX_BLOCK = 16;

    // stream tags of the article markup
    static final int BODY = 1, P = 2, SPAN = 3, A = 4, UL = 8, LI = 9, BR = 10, TEXT = 19;
    static final int CLASS = 0, HREF = 11, KEY = 12, LANG = 15;

    final Map<String, String> settings = new LinkedHashMap<>();
    final List<String[]> entries = new ArrayList<>(); // headword, part of speech, definition, variants
    final List<byte[]> records = new ArrayList<>();
    final Map<Object, int[]> articleAt = new LinkedHashMap<>(); // entry or name -> {block, offset}

    public static void main(String[] args) throws IOException {
        SampleDictionaryWriter writer = new SampleDictionaryWriter();
        for (String line : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] tab = line.split("\t");
            if (tab.length == 3) {
                String[] names = tab[0].split("\\|");
                writer.entries.add(new String[] {names[0], tab[1], tab[2], String.join("|", Arrays.copyOfRange(names, 1, names.length))});
            } else {
                int eq = line.indexOf('=');
                writer.settings.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        Files.write(new File(args[1]).toPath(), writer.build());
    }

    // ---- TLV: tag byte 01CTTTTT (C = constructed), long tag numbers and lengths in base 128 ----

    static byte[] tlv(int tag, boolean constructed, byte[]... parts) {
        byte[] payload = concat(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int head = 0x40 | (constructed ? 0x20 : 0);
        if (tag < 31) {
            out.write(head | tag);
        } else {
            out.write(head | 0x1F);
            base128(out, tag);
        }
        base128(out, payload.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    static void base128(ByteArrayOutputStream out, int value) {
        int groups = 1;
        while (groups < 5 && (value >>> (7 * groups)) != 0)
            groups++;
        for (int i = groups - 1; i >= 0; i--)
            out.write(((value >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] number(int value) {
        return value < 256 ? new byte[] {(byte) value} : new byte[] {(byte) (value >> 8), (byte) value};
    }

    static byte[] field(int tag, byte[] value) {
        return tlv(tag, false, value);
    }

    // ---- article markup ----

    static byte[] element(int tag, Map<Integer, String> attrs, byte[]... content) {
        List<byte[]> parts = new ArrayList<>();
        if (attrs != null)
            attrs.forEach((k, v) -> parts.add(tlv(k, false, utf8(v))));
        parts.addAll(Arrays.asList(content));
        return tlv(tag, true, parts.toArray(new byte[0][]));
    }

    static byte[] text(String s) {
        return tlv(TEXT, false, utf8(s));
    }

    static Map<Integer, String> attrs(Object... pairs) {
        Map<Integer, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((Integer) pairs[i], (String) pairs[i + 1]);
        return map;
    }

    /** Text with [[word]] turned into links that show that word's entry. */
    static List<byte[]> linked(String s) {
        List<byte[]> parts = new ArrayList<>();
        Matcher m = Pattern.compile("\\[\\[([^\\]]+)\\]\\]").matcher(s);
        int at = 0;
        while (m.find()) {
            if (m.start() > at)
                parts.add(text(s.substring(at, m.start())));
            parts.add(element(A, attrs(HREF, "?type=0&loc=1&txt=" + m.group(1)), text(m.group(1))));
            at = m.end();
        }
        if (at < s.length())
            parts.add(text(s.substring(at)));
        return parts;
    }

    byte[] article(String[] e) {
        List<byte[]> parts = new ArrayList<>();
        parts.add(element(SPAN, attrs(CLASS, "hw"), text(e[0])));
        parts.add(text(" "));
        parts.add(element(SPAN, attrs(CLASS, "pos"), text(e[1])));
        if (!e[3].isEmpty())
            parts.add(text(" (also " + e[3].replace("|", ", ") + ")"));
        parts.add(text(" "));
        parts.addAll(linked(e[2]));
        if (e[0].equals(settings.get("audio")))
            parts.add(element(A, attrs(HREF, "?data&idx=0", LANG, settings.get("lang")), text(" \u25B6")));
        if (Arrays.asList(settings.get("say").split(",")).contains(e[0]))
            parts.add(element(A, attrs(HREF, "?type=3&txt=" + e[0]), text(" \u25B6")));
        return element(BODY, null, element(P, null, parts.toArray(new byte[0][])));
    }

    byte[] contents() {
        List<byte[]> groups = new ArrayList<>();
        for (String group : settings.get("toc").split(";")) {
            String[] g = group.split(":");
            List<byte[]> items = new ArrayList<>();
            for (String word : g[1].split(",")) {
                int[] at = articleAt.get(find(word));
                items.add(element(LI, null, element(A, attrs(HREF, "rec://" + at[0] + "/" + at[1], KEY, word), text(word))));
            }
            groups.add(element(LI, null, text(g[0]), element(UL, null, items.toArray(new byte[0][]))));
        }
        return element(BODY, null, element(UL, null, groups.toArray(new byte[0][])));
    }

    byte[] itemList() {
        List<byte[]> items = new ArrayList<>();
        for (String item : settings.get("items").split("\\|"))
            items.add(element(LI, null, text(item)));
        items.add(element(BR, null));
        return element(BODY, null, items.toArray(new byte[0][]));
    }

    String[] find(String word) {
        for (String[] e : entries)
            if (e[0].equals(word))
                return e;
        throw new IllegalArgumentException(word);
    }

    // ---- blocks ----

    /** Loose weight of a byte: ASCII letters fold to lower case. */
    static int weight(int b) {
        return b >= 'A' && b <= 'Z' ? b + 32 : b;
    }

    /** The index order: loose weights, then length, then raw bytes. */
    static final Comparator<byte[]> ORDER = (x, y) -> {
        for (int i = 0; i < Math.min(x.length, y.length); i++)
            if (weight(x[i] & 0xFF) != weight(y[i] & 0xFF))
                return weight(x[i] & 0xFF) - weight(y[i] & 0xFF);
        if (x.length != y.length)
            return x.length - y.length;
        for (int i = 0; i < x.length; i++)
            if (x[i] != y[i])
                return (x[i] & 0xFF) - (y[i] & 0xFF);
        return 0;
    };

    int add(byte[] record) {
        records.add(record);
        return records.size() - 1;
    }

    /**
     * Article blocks: byte 0 holds 5 (the bits the shared header leaves to each entry) in its top
     * three bits, then a u16 header length and the header byte with the first three bits of a raw
     * deflate stream (final block and its type). Each entry is its deflate stream without those
     * three bits, so entries whose streams start alike share a block.
     */
    void writeArticles(Map<Object, byte[]> articles) {
        Map<Integer, List<Object>> byStart = new LinkedHashMap<>();
        Map<Object, byte[]> packed = new LinkedHashMap<>();
        articles.forEach((key, markup) -> {
            Deflater deflater = new Deflater(9, true);
            deflater.setInput(markup);
            deflater.finish();
            byte[] buf = new byte[markup.length * 2 + 64];
            int n = deflater.deflate(buf);
            deflater.end();
            byte[] shifted = new byte[n];
            for (int i = 0; i < n; i++)
                shifted[i] = (byte) (((buf[i] & 0xFF) >>> 3) | (i + 1 < n ? (buf[i + 1] & 7) << 5 : 0));
            packed.put(key, shifted);
            byStart.computeIfAbsent(buf[0] & 7, k -> new ArrayList<>()).add(key);
        });
        byStart.forEach((start, keys) -> {
            ByteArrayOutputStream block = null;
            for (Object key : keys) {
                if (block == null || block.size() > 4000) {
                    if (block != null)
                        add(block.toByteArray());
                    block = new ByteArrayOutputStream();
                    block.write(5 << 5);
                    block.write(0);
                    block.write(1);
                    block.write(start);
                }
                articleAt.put(key, new int[] {records.size(), block.size()});
                block.write(packed.get(key), 0, packed.get(key).length);
            }
            add(block.toByteArray());
        });
    }

    /**
     * Index blocks (u16 count, count x {u16 a, u16 b, u16 data offset}, then "00 keyLen key
     * value" records) and their header table: u16 count, then per block its record, its number
     * of records and its last key.
     */
    byte[] writeIndex(int tableTag, List<Object[]> rows) {
        rows.sort((x, y) -> ORDER.compare((byte[]) x[0], (byte[]) y[0]));
        List<byte[]> table = new ArrayList<>();
        table.add(field(8, number((rows.size() + PER_INDEX_BLOCK - 1) / PER_INDEX_BLOCK)));
        for (int first = 0; first < rows.size(); first += PER_INDEX_BLOCK) {
            List<Object[]> part = rows.subList(first, Math.min(rows.size(), first + PER_INDEX_BLOCK));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream head = new DataOutputStream(block);
            try {
                head.writeShort(part.size());
                for (Object[] row : part) {
                    byte[] key = (byte[]) row[0], value = (byte[]) row[3];
                    head.writeShort((Integer) row[1]);
                    head.writeShort((Integer) row[2]);
                    head.writeShort(data.size());
                    data.write(0);
                    data.write(key.length);
                    data.write(key, 0, key.length);
                    data.write(value, 0, value.length);
                }
                data.writeTo(block);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            int blk = add(block.toByteArray());
            table.add(tlv(9, true, field(10, number(blk)), field(11, number(part.size())),
                field(12, (byte[]) part.get(part.size() - 1)[0])));
        }
        return tlv(tableTag, true, table.toArray(new byte[0][]));
    }

    static byte[] style(String name, int... fields) {
        List<byte[]> parts = new ArrayList<>();
        parts.add(field(77, utf8(name)));
        for (int i = 0; i < fields.length; i += 2) {
            int v = fields[i + 1];
            parts.add(field(fields[i], v > 0xFFFF ? new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v} : number(v)));
        }
        return tlv(65, true, parts.toArray(new byte[0][]));
    }

    /** 0.4 s of a 440 Hz tone as an Ogg Speex stream of narrowband frames (8 kHz, quality 8, 20 ms each, one a packet). */
    static byte[] recording() throws IOException {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(0, 8, 8000, 1);
        SpeexInfo info = new SpeexInfo();
        info.setMode(0);
        info.setRate(8000);
        info.setNumChannels(1);
        info.setFrameSize(encoder.getFrameSize());
        info.setFramesPerPacket(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SpeexFile file = new SpeexFile(out, info, new SpeexTags());
        byte[] pcm = new byte[encoder.getFrameSize() * 2];
        byte[] frame = new byte[200];
        for (int f = 0, t = 0; f < 20; f++) {
            for (int i = 0; i < encoder.getFrameSize(); i++, t++) {
                int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000.0));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            encoder.processData(pcm, 0, pcm.length);
            SpeexAudioData packet = new SpeexAudioData(Arrays.copyOf(frame, encoder.getProcessedData(frame, 0)));
            packet.setGranulePosition((f + 1L) * encoder.getFrameSize());
            file.writeAudioData(packet);
        }
        file.close();
        return out.toByteArray();
    }

    byte[] build() throws IOException {
        String charset = settings.get("charset");
        add(new byte[0]); // the header, written last
        byte[] collation = new byte[256];
        for (int b = 0; b < 256; b++)
            collation[b] = (byte) weight(b);
        int collationBlk = add(collation);
        int styleBlk = add(tlv(64, true,
            style("span.hw", 75, 0x8B0000, 84, 2),
            style("span.pos", 75, 0x555555, 85, 4),
            style("a", 75, 0x0000EE, 86, 1)));

        entries.sort((x, y) -> ORDER.compare(utf8(x[0]), utf8(y[0])));
        Map<Object, byte[]> articles = new LinkedHashMap<>();
        for (String[] e : entries)
            articles.put(e, article(e));
        articles.put("items", itemList());
        writeArticles(articles);
        Map<Object, byte[]> toc = new LinkedHashMap<>();
        toc.put("toc", contents());
        writeArticles(toc);

        List<Object[]> words = new ArrayList<>(), variants = new ArrayList<>(), leaves = new ArrayList<>();
        for (String[] e : entries) {
            int[] at = articleAt.get(e);
            words.add(new Object[] {utf8(e[0]), at[0], at[1], (e[0] + MARKER + e[0]).getBytes(charset)});
        }
        words.sort((x, y) -> ORDER.compare((byte[]) x[0], (byte[]) y[0]));
        for (int i = 0; i < entries.size(); i++)
            for (String variant : entries.get(i)[3].split("\\|"))
                if (!variant.isEmpty())
                    variants.add(new Object[] {utf8(variant), i >> 16, i & 0xFFFF, new byte[0]});
        int audioBlk = add(tlv(2, false, recording()));
        leaves.add(new Object[] {utf8(settings.get("audio")), audioBlk, 0, new byte[0]});

        int[] tocAt = articleAt.get("toc"), itemsAt = articleAt.get("items");
        byte[] front = element(BODY, null, element(P, null, text(settings.get("front"))));
        byte[] back = element(BODY, null, element(P, null, linked(settings.get("back")).toArray(new byte[0][])));
        records.set(0, tlv(0, true,
            field(1, utf8(settings.get("name"))), field(4, number(1)), field(5, number(1)),
            field(6, number(Integer.parseInt(settings.get("version")))),
            field(13, number(collationBlk)), field(14, number(styleBlk)), field(15, utf8(charset)),
            field(16, number(tocAt[0])), field(17, number(tocAt[1])), field(18, utf8(settings.get("content"))),
            field(19, utf8(settings.get("lang"))), field(20, number(1)), field(23, number(collationBlk)),
            field(24, number(100 * Integer.parseInt(settings.get("version")))),
            field(28, number(itemsAt[0])), field(29, number(itemsAt[1])), field(30, utf8(MARKER)),
            tlv(2, false, front), tlv(3, false, back),
            writeIndex(7, words), writeIndex(21, leaves), writeIndex(22, variants)));

        // PDB container: 72-byte header, one record list, 2 pad bytes, the records
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream pdb = new DataOutputStream(out);
        byte[] name = Arrays.copyOf(utf8("SampleDictionary"), 32);
        pdb.write(name);
        pdb.write(new byte[40]);
        pdb.writeInt(0);
        pdb.writeShort(records.size());
        int offset = 72 + 6 + 8 * records.size() + 2;
        for (byte[] record : records) {
            pdb.writeInt(offset);
            pdb.writeShort(0);
            pdb.writeShort(0);
            offset += record.length;
        }
        pdb.writeShort(0);
        for (byte[] record : records)
            pdb.write(record);
        return out.toByteArray();
    }
}
