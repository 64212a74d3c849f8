// The Android part of the Maven build, run by exec-maven-plugin in generate-sources with the JDK's
// java (source-file mode). Maven puts no AAR on a class path, and there is no Android Gradle plugin
// here, so this step:
//   1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
//      target/test-classes);
//   2. patches the unpacked library resources that Debian's aapt v1 cannot read;
//   3. merges the libraries' <application> children into the app manifest;
//   4. runs aapt: the app's R (target/generated-sources/r) and the resource apk Robolectric reads;
//   5. gives anim the type id 0x01 that the code's animation ids carry (trading it with attr);
//   6. gives each library package a small R whose nested classes extend the app's;
//   7. writes com/android/tools/test_config.properties for Robolectric.
// Arguments: basedir aapt framework-res.apk mainAars allAars (AAR lists joined by the path separator).
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidBuild {
    static final String APP_PACKAGE = "com.belravo.trillian.android";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        String aapt = args[1];
        String frameworkRes = args[2];
        // A missing or empty AAR argument gives an empty list, so aapt still runs on the app's own
        // resources.
        List<Path> mainAars = paths(args.length > 3 ? args[3] : "");
        List<Path> allAars = paths(args.length > 4 ? args[4] : "");
        Path target = base.resolve("target");
        Path android = target.resolve("android");
        Path stampFile = android.resolve("stamp");
        String stamp = stamp(base, args);
        // The stamp lives under target, so deleting target forces a full rerun; on a match nothing
        // is unpacked or regenerated and the earlier output is reused.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)) {
            System.out.println("[android] resources up to date");
            return;
        }
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path aarDir = target.resolve("aars");
        List<Path> resDirs = new ArrayList<>();
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) {
            Path copy = android.resolve("res");
            // aapt reads a fresh copy so the anim pinning never edits src/main/res; copyTree does
            // not overwrite existing files, hence the delete first.
            deleteTree(copy);
            copyTree(appRes, copy);
            pinAnimsAtFreeType(copy.resolve("values/public.xml"));
            resDirs.add(copy);
        }
        Map<String, Path> libManifests = new LinkedHashMap<>();
        for (Path aar : allAars) {
            // The file name without .aar names the unpack directory and is what patchResources
            // matches its name-based fixes (core-1, material-) against.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarDir.resolve(name);
            // Unpacking afresh each run means patchResources always starts from the AAR's own
            // files.
            deleteTree(dir);
            unzip(aar, dir);
            // AARs only in allAars are test dependencies, so their classes go to
            // target/test-classes.
            Path out = mainAars.contains(aar) ? classes : testClasses;
            Files.createDirectories(out);
            if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), out);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(jar, out);
                }
            }
            Path res = dir.resolve("res");
            // A res tree is passed to aapt only if it holds at least one regular file.
            if (Files.isDirectory(res) && hasFiles(res)) {
                patchResources(res, name);
                resDirs.add(res);
            }
            // allAars order decides the order library elements are appended in and packages are
            // returned in.
            if (Files.exists(dir.resolve("AndroidManifest.xml"))) libManifests.put(name, dir.resolve("AndroidManifest.xml"));
        }
        Files.createDirectories(android);
        Path manifest = android.resolve("AndroidManifest.xml");
        Set<String> libPackages = mergeManifests(base.resolve("src/main/AndroidManifest.xml"), libManifests.values(), manifest);

        Path rDir = target.resolve("generated-sources/r");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path apk = android.resolve("resources.ap_");
        // -m writes R.java under directories named after the manifest package; --auto-add-overlay
        // lets a later -S directory add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", frameworkRes));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        // A non-zero exit stops the build before the stamp is written, so the next run retries.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = rDir.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        Files.deleteIfExists(appR.resolveSibling("Manifest.java")); // the project keeps its own Manifest class
        // Dropping final lets each library R below extend these nested classes.
        String r = Files.readString(appR).replace("public static final class ", "public static class ");
        String anim = String.format("%02x", swapAttrAndAnim(apk));
        // Example with anim at 0x03: attr 0x7f010004 becomes 0x7f030004 and anim 0x7f030002
        // becomes 0x7f010002, matching the rewritten apk.
        r = Pattern.compile("0x7f(01|" + anim + ")(\\p{XDigit}{4})\\b").matcher(r)
                .replaceAll(t -> "0x7f" + (t.group(1).equals("01") ? anim : "01") + t.group(2));
        Files.writeString(appR, r);
        List<String> nested = new ArrayList<>();
        Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        while (m.find()) nested.add(m.group(1));
        // The app package is skipped so its real R is not replaced by a stub extending itself.
        libPackages.remove(APP_PACKAGE);
        for (String pkg : libPackages) {
            // A library's R.id.x resolves to the constant inherited from the app's R, so all
            // packages share one set of ids.
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String n : nested)
                sb.append("    public static final class ").append(n).append(" extends ").append(APP_PACKAGE).append(".R.").append(n).append(" {}\n");
            sb.append("}\n");
            Path f = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }

        // Placed on the test class path for Robolectric; absolute paths hold whatever the tests'
        // working directory is.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + (Files.isDirectory(assets) ? "android_merged_assets=" + assets.toAbsolutePath() + "\n" : "")
                + "android_custom_package=" + APP_PACKAGE + "\n");
        // Written last, so a failure in any step above leaves no matching stamp and forces a
        // rerun.
        Files.writeString(stampFile, stamp);
    }

    /**
     * Splitting an empty string gives one blank piece, which the filter drops, so an empty
     * argument yields an empty list.
     */
    static List<Path> paths(String joined) {
        return Arrays.stream(joined.split(File.pathSeparator)).filter(s -> !s.isBlank()).map(Paths::get).collect(Collectors.toList());
    }

    /** A digest of the arguments, this file and every file under src/main/res, assets and the manifest. */
    static String stamp(Path base, String[] args) throws Exception {
        // Paths are digested along with contents, so a rename changes the stamp; sorting makes the
        // digest independent of walk order.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(String.join("\n", args).getBytes(StandardCharsets.UTF_8));
        for (String part : List.of("src/main/res", "src/main/assets", "src/main/AndroidManifest.xml", "build/AndroidBuild.java")) {
            Path p = base.resolve(part);
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    md.update(f.toString().getBytes(StandardCharsets.UTF_8));
                    md.update(Files.readAllBytes(f));
                }
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes each child before its parent, so every directory is empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // module-info, versioned classes and jar signature files are kept out of the
                // merged class directory.
                if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
                        || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA)")) continue;
                Path f = out.resolve(n).normalize();
                // An entry whose normalized path leaves the output directory, such as ../x, is
                // skipped.
                if (!f.startsWith(out)) continue;
                Files.createDirectories(f.getParent());
                // Jars share one output directory, so a later jar's entry replaces an earlier one
                // of the same name.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                // Files.walk yields each directory before its contents, so the target directory
                // exists before a file is copied into it.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
            }
        }
    }

    // ---- anim at type 0x01 ----
    // The code's animation ids are 0x7f01xxxx (its original build put anim first), but aapt v1 keeps type
    // 0x01 for attr. So aapt runs on a copy of the app's res whose public.xml pins those anims at a type id
    // that no other type is pinned to, and afterwards attr and anim trade type ids in the resource apk and
    // in R. Every app attr moves by the same amount and stays above the framework's, so styleable arrays,
    // style bags and each XML element's attributes keep their order by id.

    static void pinAnimsAtFreeType(Path publicXml) throws IOException {
        if (!Files.exists(publicXml)) return;
        String s = Files.readString(publicXml);
        Set<Integer> pinned = new HashSet<>();
        // Counts pins written as 0x7f plus two type digits, except anim's own, which are about to
        // move.
        Matcher m = Pattern.compile("<public type=\"(\\w+)\"[^>]*? id=\"0x7f(\\p{XDigit}{2})").matcher(s);
        while (m.find()) if (!m.group(1).equals("anim")) pinned.add(Integer.parseInt(m.group(2), 16));
        // Example: attr pinned at 0x7f01 and drawable at 0x7f02 leave 0x03 free, so an anim pinned
        // at 0x7f010005 becomes 0x7f030005.
        int free = 2;
        while (pinned.contains(free)) free++;
        Files.writeString(publicXml, s.replaceAll("(<public type=\"anim\"[^>]*? id=\"0x7f)01", "$1" + String.format("%02x", free)));
    }

    /** Trades the type ids of attr (0x01) and anim in the apk's resource table and compiled XML; returns anim's old id. */
    static int swapAttrAndAnim(Path apk) throws IOException {
        // The rewritten apk goes to a sibling file and replaces the original only after every
        // entry is written.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        int anim = 0;
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            List<? extends ZipEntry> entries = zip.stream().collect(Collectors.toList());
            // A first pass finds anim's id in resources.arsc, since compiled XML entries may come
            // before it in the zip.
            for (ZipEntry e : entries) if (e.getName().equals("resources.arsc")) anim = animTypeId(zip.getInputStream(e).readAllBytes());
            for (ZipEntry e : entries) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // resources.arsc gets the table rewrite; another entry counts as compiled XML only
                // when its first chunk header has the type and 8-byte size checked below, and all
                // else is copied unchanged.
                if (e.getName().equals("resources.arsc")) swapInTable(b, anim);
                else if (data.length > 8 && u16(b, 0) == 0x0003 && u16(b, 2) == 8) swapInXml(b, anim);
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                // ZipOutputStream needs a STORED entry's sizes and CRC before its data; deflated
                // entries get them computed while writing.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setSize(data.length);
                    n.setCompressedSize(data.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
        return anim;
    }

    static int u16(ByteBuffer b, int at) { return b.getShort(at) & 0xffff; }

    static int swapId(int id, int anim) {
        int type = id >>> 16;
        // Example with anim = 3: 0x7f010005 becomes 0x7f030005, 0x7f030002 becomes 0x7f010002, and
        // ids of other types or packages pass unchanged.
        return type == 0x7f01 ? (0x7f00 | anim) << 16 | id & 0xffff : type == (0x7f00 | anim) ? 0x7f010000 | id & 0xffff : id;
    }

    /** A Res_value: references and theme attributes (plain or dynamic) name resource ids. */
    static void swapValue(ByteBuffer b, int at, int anim) {
        // The type byte sits at offset 3 of the 8-byte value and the data word at offset 4; other
        // value kinds are left alone.
        int dataType = b.get(at + 3);
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) b.putInt(at + 4, swapId(b.getInt(at + 4), anim));
    }

    /** The app package (0x7f) chunk of a resource table; its type names pool is at offset 268. */
    static int appPackage(ByteBuffer b) {
        // Walks top-level chunks from just after the table header, stepping by each chunk's size,
        // until the package chunk with id 0x7f.
        for (int c = u16(b, 2); c < b.limit(); c += b.getInt(c + 4))
            if (u16(b, c) == 0x0200 && b.getInt(c + 8) == 0x7f) return c;
        throw new IllegalStateException("no app package in resources.arsc");
    }

    static int animTypeId(byte[] arsc) {
        ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        // Type ids are 1-based positions in the type-name pool, so the name at index i has id i +
        // 1.
        int pkg = appPackage(b), pool = pkg + b.getInt(pkg + 268);
        boolean utf8 = (b.getInt(pool + 16) & 0x100) != 0;
        for (int i = 0; i < b.getInt(pool + 8); i++) {
            int s = pool + b.getInt(pool + 20) + b.getInt(pool + u16(b, pool + 2) + 4 * i); // short strings: one-unit lengths
            String name = utf8 ? new String(arsc, s + 2, b.get(s + 1), StandardCharsets.UTF_8)
                    : new String(arsc, s + 2, 2 * u16(b, s), StandardCharsets.UTF_16LE);
            if (name.equals("anim")) return i + 1;
        }
        throw new IllegalStateException("no anim type in resources.arsc");
    }

    /** Type names, typeSpec/type ids, and every id in entry values, bag parents, keys and values;
     *  then the typeSpec/type chunks are put back in ascending type id order. (aapt v1 writes dense offsets.) */
    static void swapInTable(ByteBuffer b, int anim) {
        int pkg = appPackage(b), end = pkg + b.getInt(pkg + 4);
        // Swapping entries 0 and anim - 1 of the type-name offset array renames the types: with
        // anim = 3, id 1 now reads anim and id 3 reads attr.
        int pool = pkg + b.getInt(pkg + 268), offsets = pool + u16(b, pool + 2);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 4 * (anim - 1)));
        b.putInt(offsets + 4 * (anim - 1), first);
        List<int[]> chunks = new ArrayList<>(); // start, size, sort key
        for (int c = pkg + u16(b, pkg + 2); c < end; c += b.getInt(c + 4)) {
            int type = u16(b, c), id = b.get(c + 8) & 0xff;
            if (type == 0x0202 || type == 0x0201) {
                // Both typeSpec and type chunks hold their type id in the byte at offset 8; ids 1
                // and anim trade, others stay.
                if (id == 1 || id == anim) b.put(c + 8, (byte) (id == 1 ? anim : 1));
                id = b.get(c + 8) & 0xff;
            }
            if (type == 0x0201) {
                // One offset per entry follows the chunk header, relative to the entry data start;
                // -1 marks an entry this configuration lacks.
                int entries = c + b.getInt(c + 16), at = c + u16(b, c + 2);
                for (int i = 0; i < b.getInt(c + 12); i++) {
                    int off = b.getInt(at + 4 * i);
                    if (off == -1) continue;
                    int e = entries + off;
                    // Flag 0x0001 marks a map entry; a plain entry holds one value right after its
                    // header.
                    if ((u16(b, e + 2) & 0x0001) == 0) { swapValue(b, e + u16(b, e), anim); continue; }
                    // A map entry holds its parent id at +8 and item count at +12; each 12-byte
                    // item is a key id then a value, and both are rewritten.
                    b.putInt(e + 8, swapId(b.getInt(e + 8), anim));
                    for (int j = 0, map = e + u16(b, e); j < b.getInt(e + 12); j++, map += 12) {
                        b.putInt(map, swapId(b.getInt(map), anim));
                        swapValue(b, map + 4, anim);
                    }
                }
            }
            // Sort keys: string pools 0 so they stay first, type chunks their new id, anything
            // else 0x100; List.sort is stable, so a typeSpec stays before its type chunks.
            chunks.add(new int[] {c, b.getInt(c + 4), type == 0x0202 || type == 0x0201 ? id : type == 0x0001 ? 0 : 0x100});
        }
        // The swap changes no chunk sizes, so the sorted bytes fill exactly the range from the
        // first chunk to the package end.
        int start = chunks.get(0)[0];
        byte[] sorted = new byte[end - start];
        chunks.sort(Comparator.comparingInt(c -> c[2]));
        int at = 0;
        for (int[] c : chunks) { b.get(c[0], sorted, at, c[1]); at += c[1]; }
        b.put(start, sorted);
    }

    /** The resource map (attribute name ids) and each attribute's typed value of a compiled XML file. */
    static void swapInXml(ByteBuffer b, int anim) {
        for (int c = 8; c < b.limit(); c += b.getInt(c + 4)) {
            int type = u16(b, c), body = c + u16(b, c + 2);
            // The resource map is an array of attribute ids from the chunk body to its end.
            if (type == 0x0180) for (int i = body; i < c + b.getInt(c + 4); i += 4) b.putInt(i, swapId(b.getInt(i), anim));
            if (type == 0x0102) {
                // The element body gives the attribute array's offset, attribute size and count;
                // each attribute's value sits 12 bytes in, after its namespace, name and raw
                // value.
                int attrs = body + u16(b, body + 8), size = u16(b, body + 10);
                for (int i = 0; i < u16(b, body + 12); i++) swapValue(b, attrs + i * size + 12, anim);
            }
        }
    }

    // ---- library resources that aapt v1 rejects ----

    static void patchResources(Path res, String aarName) throws IOException {
        // Macros from every XML file are gathered first, so a @macro/ reference resolves even when
        // it is defined in a file sorted later.
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String dir = f.getParent().getFileName().toString();
            String s = Files.readString(f), o = s;
            // In values files bare <id> tags become id items, android: attrs lose their format,
            // percent dimens become fraction items and macro definitions are removed.
            if (dir.startsWith("values")) {
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("(<attr name=\"android:\\w+\") format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:\\w+\")", "<attr $1");
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                s = macro.matcher(s).replaceAll("");
                // Only AARs named core-1* swap the android:lStar reference for a local float attr.
                if (aarName.startsWith("core-1")) s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            }
            if (dir.startsWith("color-v31")) s = s.replaceAll("android:lStar=\"[^\"]*\"", "");
            // In material-* layouts @id/ becomes @+id/, so aapt creates ids that no values file
            // declares.
            if (dir.startsWith("layout") && aarName.startsWith("material-")) s = s.replace("\"@id/", "\"@+id/");
            if (s.contains("@macro/")) {
                // An undefined macro keeps its @macro/ text; quoteReplacement stops $ or \ in a
                // macro value from being read as group references.
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                s = sb.toString();
            }
            if (s.contains("@android:color/system_")) {
                // Palette colours (system_accent1_500) carry their tone 0..1000; role colours
                // (system_on_surface_dark) get a light or dark grey by their role.
                Matcher m = Pattern.compile("@android:color/system_(\\w+?)_?(\\d*)\\b").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String role = m.group(1);
                    // Example: system_accent1_500 gives tone 500 and #FF808080;
                    // system_on_surface_dark has no digits, so on_ and dark give tone 100 and
                    // #FFE6E6E6; tone 0 is white, and 1000 or more is black.
                    int tone = !m.group(2).isEmpty() ? Integer.parseInt(m.group(2))
                            : role.endsWith("dark") ? (role.startsWith("on_") ? 100 : 850)
                            : role.endsWith("light") ? (role.startsWith("on_") ? 850 : 50) : 500;
                    int v = Math.round(255f * (1000 - Math.min(1000, tone)) / 1000f);
                    m.appendReplacement(sb, String.format("#FF%02X%02X%02X", v, v, v));
                }
                m.appendTail(sb);
                s = sb.toString();
            }
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    // ---- manifest merge ----

    static Set<String> mergeManifests(Path appManifest, Collection<Path> libs, Path out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(appManifest.toFile());
        Element application = (Element) app.getElementsByTagName("application").item(0);
        Map<String, Element> byName = new HashMap<>();
        // Children are keyed by tag and android:name, such as activity/.Main; without android:name
        // the key is the tag plus / alone.
        for (Element e : children(application)) byName.put(e.getTagName() + "/" + e.getAttributeNS(ANDROID_NS, "name"), e);
        Set<String> packages = new LinkedHashSet<>();
        for (Path lib : libs) {
            Document d = f.newDocumentBuilder().parse(lib.toFile());
            // Each library manifest adds its package, even without <application>; the set drops
            // duplicates and keeps first-seen order.
            packages.add(d.getDocumentElement().getAttribute("package"));
            NodeList apps = d.getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (Element e : children((Element) apps.item(0))) {
                // A library element marked tools:node="remove" is never copied.
                if (isRemoved(e)) continue;
                Element copy = (Element) app.importNode(e, true);
                stripTools(copy);
                String key = e.getTagName() + "/" + e.getAttributeNS(ANDROID_NS, "name");
                Element existing = byName.get(key);
                if (existing == null) {
                    application.appendChild(copy);
                    byName.put(key, copy);
                } else if (!isRemoved(existing)) {
                    // A match gains only the library copy's children, such as intent filters,
                    // while its attributes stay the app's; an app element marked remove gains
                    // nothing.
                    for (Element c : children(copy)) existing.appendChild(c);
                }
            }
        }
        // Removed elements leave only now, after they have blocked library elements with the same
        // key.
        for (Element e : children(application)) if (isRemoved(e)) application.removeChild(e);
        StringWriter w = new StringWriter();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(w));
        // ${applicationId} placeholders from library manifests are filled with the app package.
        Files.writeString(out, w.toString().replace("${applicationId}", APP_PACKAGE));
        return packages;
    }

    static boolean isRemoved(Element e) {
        return "remove".equals(e.getAttributeNS("http://schemas.android.com/tools", "node"));
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Walked backwards because removing an attribute shifts later indices; tools: attributes
        // and the xmlns declaration whose value is the tools URI are both removed.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())
                    || "http://schemas.android.com/tools".equals(a.getNodeValue())) e.removeAttributeNode((Attr) a);
        }
        for (Element c : children(e)) {
            if (isRemoved(c)) e.removeChild(c); else stripTools(c);
        }
    }

    /**
     * A snapshot, not the live child nodes, so callers can remove or move children while looping
     * over it.
     */
    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }
}
