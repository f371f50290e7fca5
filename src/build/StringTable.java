import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Writes the string table read by SaveManager.readStringTable from a text file of "id<TAB>text"
 * lines (other lines are comments). Usage: java StringTable.java in.txt out.bin
 * Layout: int offset of table 0 (= 4); short count; short longest length; each length in 1 byte
 * (2 bytes from 128: 0x80 | len & 0x7F, then len >> 7); then the texts, one ISO-8859-1 byte a char.
 */
public class StringTable {
    public static void main(String[] args) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(Path.of(args[0])))
            if (line.matches("\\d+\t.*"))
                texts.put(Integer.parseInt(line.substring(0, line.indexOf('\t'))), line.substring(line.indexOf('\t') + 1));
        String[] all = new String[texts.lastKey() + 1];
        Arrays.fill(all, "");
        texts.forEach((id, text) -> all[id] = text);
        ByteArrayOutputStream lengths = new ByteArrayOutputStream(), chars = new ByteArrayOutputStream();
        int longest = 0;
        for (String s : all) {
            byte[] b = s.getBytes("ISO-8859-1");
            longest = Math.max(longest, b.length);
            if (b.length < 128) lengths.write(b.length);
            else { lengths.write(0x80 | b.length & 0x7F); lengths.write(b.length >> 7); }
            chars.write(b);
        }
        Path out = Path.of(args[1]).toAbsolutePath();
        Files.createDirectories(out.getParent());
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(out.toFile()))) {
            o.writeInt(4);
            o.writeShort(all.length);
            o.writeShort(longest);
            lengths.writeTo(o);
            chars.writeTo(o);
        }
    }
}
