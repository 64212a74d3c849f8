// The Android part of the Maven build, run by exec-maven-plugin in generate-sources with the JDK's
// java (source-file mode). Maven puts no AAR on a class path, and there is no Android Gradle plugin
// here, so this step:
//   1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
//      target/test-classes);
//   2. patches the unpacked library resources that Debian's aapt v1 cannot read;
//   3. merges the libraries' <application> children into the app manifest;
//   4. runs aapt: the app's R (target/generated-sources/r) and the resource apk Robolectric reads;
//   5. gives each library package a small R whose nested classes extend the app's;
//   6. writes com/android/tools/test_config.properties for Robolectric.
// Arguments: basedir aapt framework-res.apk mainAars allAars (AAR lists joined by the path separator).
import java.io.*;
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
        List<Path> mainAars = paths(args.length > 3 ? args[3] : "");
        List<Path> allAars = paths(args.length > 4 ? args[4] : "");
        Path target = base.resolve("target");
        Path android = target.resolve("android");
        Path stampFile = android.resolve("stamp");
        String stamp = stamp(base, args);
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)) {
            System.out.println("[android] resources up to date");
            return;
        }
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path aarDir = target.resolve("aars");
        List<Path> resDirs = new ArrayList<>();
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) resDirs.add(appRes);
        Map<String, Path> libManifests = new LinkedHashMap<>();
        for (Path aar : allAars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarDir.resolve(name);
            deleteTree(dir);
            unzip(aar, dir);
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
            if (Files.isDirectory(res) && hasFiles(res)) {
                patchResources(res, name);
                resDirs.add(res);
            }
            if (Files.exists(dir.resolve("AndroidManifest.xml"))) libManifests.put(name, dir.resolve("AndroidManifest.xml"));
        }
        Files.createDirectories(android);
        Path manifest = android.resolve("AndroidManifest.xml");
        Set<String> libPackages = mergeManifests(base.resolve("src/main/AndroidManifest.xml"), libManifests.values(), manifest);

        Path rDir = target.resolve("generated-sources/r");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path apk = android.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", frameworkRes));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = rDir.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        Files.deleteIfExists(appR.resolveSibling("Manifest.java")); // the project keeps its own Manifest class
        String r = Files.readString(appR).replace("public static final class ", "public static class ");
        Files.writeString(appR, r);
        List<String> nested = new ArrayList<>();
        Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        while (m.find()) nested.add(m.group(1));
        libPackages.remove(APP_PACKAGE);
        for (String pkg : libPackages) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String n : nested)
                sb.append("    public static final class ").append(n).append(" extends ").append(APP_PACKAGE).append(".R.").append(n).append(" {}\n");
            sb.append("}\n");
            Path f = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + (Files.isDirectory(assets) ? "android_merged_assets=" + assets.toAbsolutePath() + "\n" : "")
                + "android_custom_package=" + APP_PACKAGE + "\n");
        Files.writeString(stampFile, stamp);
    }

    static List<Path> paths(String joined) {
        return Arrays.stream(joined.split(File.pathSeparator)).filter(s -> !s.isBlank()).map(Paths::get).collect(Collectors.toList());
    }

    /** A digest of the arguments, this file and every file under src/main/res, assets and the manifest. */
    static String stamp(Path base, String[] args) throws Exception {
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
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
                        || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA)")) continue;
                Path f = out.resolve(n).normalize();
                if (!f.startsWith(out)) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- library resources that aapt v1 rejects ----

    static void patchResources(Path res, String aarName) throws IOException {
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
            if (dir.startsWith("values")) {
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("(<attr name=\"android:\\w+\") format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:\\w+\")", "<attr $1");
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                s = macro.matcher(s).replaceAll("");
                if (aarName.startsWith("core-1")) s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            }
            if (dir.startsWith("color-v31")) s = s.replaceAll("android:lStar=\"[^\"]*\"", "");
            if (dir.startsWith("layout") && aarName.startsWith("material-")) s = s.replace("\"@id/", "\"@+id/");
            if (s.contains("@macro/")) {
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
        for (Element e : children(application)) byName.put(e.getTagName() + "/" + e.getAttributeNS(ANDROID_NS, "name"), e);
        Set<String> packages = new LinkedHashSet<>();
        for (Path lib : libs) {
            Document d = f.newDocumentBuilder().parse(lib.toFile());
            packages.add(d.getDocumentElement().getAttribute("package"));
            NodeList apps = d.getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (Element e : children((Element) apps.item(0))) {
                if (isRemoved(e)) continue;
                Element copy = (Element) app.importNode(e, true);
                stripTools(copy);
                String key = e.getTagName() + "/" + e.getAttributeNS(ANDROID_NS, "name");
                Element existing = byName.get(key);
                if (existing == null) {
                    application.appendChild(copy);
                    byName.put(key, copy);
                } else {
                    for (Element c : children(copy)) existing.appendChild(c);
                }
            }
        }
        StringWriter w = new StringWriter();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(w));
        Files.writeString(out, w.toString().replace("${applicationId}", APP_PACKAGE));
        return packages;
    }

    static boolean isRemoved(Element e) {
        return "remove".equals(e.getAttributeNS("http://schemas.android.com/tools", "node"));
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())
                    || "http://schemas.android.com/tools".equals(a.getNodeValue())) e.removeAttributeNode((Attr) a);
        }
        for (Element c : children(e)) {
            if (isRemoved(c)) e.removeChild(c); else stripTools(c);
        }
    }

    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }
}
