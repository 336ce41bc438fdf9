// Build step run by exec-maven-plugin (java's single-file launcher) in generate-sources.
// 1. Unpacks each AAR that copy-dependencies put in target/aars (target/test-aars) into target/classes
//    (target/test-classes): its classes.jar and libs/*.jar.
// 2. Copies each AAR's res/ to target/aar-res, rewriting what Debian's aapt (v1) cannot read.
// 3. Links src/main/res with them: R.java for the app and every library package, and target/resources.ap_.
// 4. Writes com/android/tools/test_config.properties, which Robolectric reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * Every method is static and keeps no state between calls; main runs the steps in order and passes
 * every path to the helpers.
 */
public class AndroidPrep {
    /**
     * Passed to aapt with -I, so framework resources and android: attributes resolve without being
     * linked into the output.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res"), assets = base.resolve("src/main/assets");
        Path apk = target.resolve("resources.ap_"), rDir = target.resolve("generated-sources/r");
        List<Path> aars = list(target.resolve("aars")), testAars = list(target.resolve("test-aars"));

        // This script counts as an input, so editing it forces a rerun; inputs that don't exist
        // add nothing.
        long newest = newest(manifest, appRes, assets, target.resolve("aars"), target.resolve("test-aars"),
                base.resolve("build/AndroidPrep.java"));
        // The test is strict: an APK with the same millisecond time as the newest input is
        // rebuilt.
        if (Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() > newest
                && Files.exists(target.resolve("classes")) && Files.exists(rDir)) {
            System.out.println("android-prep: up to date");
            return;
        }
        Path resOut = target.resolve("aar-res");
        // Cleared first so res from an AAR that is no longer listed does not stay behind.
        deleteTree(resOut);
        List<String[]> libRes = new ArrayList<>(); // {rank+name, res dir, package}
        for (Path aar : aars) unpack(aar, target.resolve("classes"), resOut, libRes);
        // Test AARs add only classes; with null resOut and libRes, unpack copies no res and
        // returns before touching the list.
        for (Path aar : testAars) unpack(aar, target.resolve("test-classes"), null, null);

        // Rank is one digit, 1 to 5, so sorting rank+name strings orders by rank, then by name:
        // "1lib" before "2androidx.appcompat.appcompat".
        libRes.sort(Comparator.comparing(a -> a[0]));
        // -m with -J writes each R.java into its package folder under rDir; --auto-add-overlay
        // lets later -S dirs add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK));
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        Set<String> packages = new LinkedHashSet<>();
        // App res comes first, then libraries in rank order, so the app's own values take
        // precedence.
        for (String[] lib : libRes) {
            cmd.addAll(List.of("-S", lib[1]));
            // The set keeps first-seen order and drops repeats, so two AARs with one package give
            // one entry.
            packages.add(lib[2]);
        }
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        deleteTree(rDir);
        Files.createDirectories(rDir);
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log; a non-zero exit stops the build before
        // the config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + attr(Files.readString(manifest), "package") + "\n");
        System.out.println("android-prep: linked " + libRes.size() + " library res folders");
    }

    /**
     * Sorted so AARs unpack in the same order on every run.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Returns the latest modification time of any file or folder under the given paths, or 0 when
     * none of them exists.
     */
    static long newest(Path... paths) throws IOException {
        long max = 0;
        for (Path path : paths) {
            if (!Files.exists(path)) continue;
            try (Stream<Path> s = Files.walk(path)) {
                for (Path f : (Iterable<Path>) s::iterator)
                    max = Math.max(max, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return max;
    }

    /**
     * Reverse order puts a/b/c before a/b, so each folder is empty when it is deleted.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    /**
     * Takes the first double-quoted name="value" that follows whitespace anywhere in the text,
     * e.g. attr(" package=\"a.b\"", "package") gives a.b; with no match, null.
     */
    static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** Unpacks one AAR: classes into classesDir, res (if resOut is given) into resOut/name/res. */
    static void unpack(Path aar, Path classesDir, Path resOut, List<String[]> libRes) throws Exception {
        String name = aar.getFileName().toString().replace(".aar", "");
        String pkg = null;
        boolean hasRes = false;
        Path res = resOut == null ? null : resOut.resolve(name).resolve("res");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/ unpack into the same folder, a later file
                // replacing one at the same path.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipJar(in, classesDir); }
                } else if (n.equals("AndroidManifest.xml")) {
                    pkg = attr(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"), "package");
                } else if (res != null && n.startsWith("res/")) {
                    // Drops the four-character res/ prefix, e.g. res/values/values.xml goes to
                    // resOut/name/res/values/values.xml.
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    hasRes = true;
                }
            }
        }
        // An AAR without res gets no -S entry, and its package is not added to --extra-packages.
        if (!hasRes) return;
        fixRes(res);
        libRes.add(new String[]{rank(name) + name, res.toString(), pkg});
    }

    /** aapt's -S order is precedence: libraries before the ones they depend on. */
    static int rank(String name) {
        if (name.startsWith("androidx.core.core")) return 5;
        if (name.matches("androidx\\.(lifecycle|savedstate|vectordrawable|versionedparcelable|arch).*")) return 4;
        // Tested before the next rule, which would give this name 2 because it also starts with
        // androidx.appcompat.
        if (name.startsWith("androidx.appcompat.appcompat-resources")) return 3;
        if (name.startsWith("androidx.")) return name.startsWith("androidx.appcompat") ? 2 : 3;
        return 1;
    }

    static void unzipJar(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // module-info.class is skipped at the root or at any depth, e.g.
            // META-INF/versions/9/module-info.class.
            if (e.isDirectory() || n.equals("module-info.class") || n.contains("/module-info.class")) continue;
            // Other META-INF files are dropped; .kotlin_module files are kept because the Kotlin
            // compiler reads them to find top-level functions.
            if (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module")) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites aapt2-only syntax found in these AARs into the form aapt v1 reads. */
    static void fixRes(Path res) throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            // The folder name picks the handling: values and its qualified forms, such as
            // values-v21, get text rewrites; every other folder is treated as a resource file.
            String dir = f.getParent().getFileName().toString();
            String xml = Files.readString(f), fixed = xml;
            if (dir.startsWith("values")) {
                // e.g. <id name="x"/> becomes <item type="id" name="x"/>; only the self-closing
                // form with name first matches.
                fixed = fixed.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (fixed.contains("<declare-styleable")) fixed = fixStyleables(fixed);
            } else {
                // e.g. "@id/title" becomes "@+id/title", so aapt creates the id instead of
                // requiring a declaration elsewhere.
                fixed = fixed.replace("\"@id/", "\"@+id/");
                if (fixed.contains("aapt:attr")) {
                    // extractInline parses the file from disk and writes it itself, so continue
                    // skips the write below.
                    extractInline(f);
                    continue;
                }
            }
            if (!fixed.equals(xml)) Files.writeString(f, fixed);
        }
    }

    /** Drops repeated attrs inside one declare-styleable, and format on android: attrs. */
    static String fixStyleables(String xml) {
        // (?s) lets the lazy .*? span lines and stop at the first closing tag, so duplicates are
        // judged per block.
        Matcher block = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (block.find()) {
            Set<String> seen = new HashSet<>();
            // An attr is either self-closing or runs to the first </attr>, taking any enum or flag
            // children with it.
            Matcher attr = Pattern.compile("(?s)<attr\\b[^>]*?(/>|>.*?</attr>)").matcher(block.group());
            StringBuilder b = new StringBuilder();
            while (attr.find()) {
                String a = attr.group(), n = attr(a, "name");
                // The first occurrence is kept; a second <attr name="x"/> in the same block
                // becomes empty text.
                String out = seen.add(n) ? a : "";
                // e.g. <attr name="android:text" format="string"/> becomes <attr
                // name="android:text"/>.
                if (n != null && n.startsWith("android:")) out = out.replaceAll("\\sformat=\"[^\"]*\"", "");
                attr.appendReplacement(b, Matcher.quoteReplacement(out));
            }
            attr.appendTail(b);
            block.appendReplacement(sb, Matcher.quoteReplacement(b.toString()));
        }
        block.appendTail(sb);
        return sb.toString();
    }

    /** Moves each inline <aapt:attr> resource into a file of its own and refers to it, as aapt2 does. */
    static void extractInline(Path file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(file.toFile());
        String baseName = file.getFileName().toString().replace(".xml", "");
        // The type is the folder name before its first dash, e.g. drawable-v24 gives
        // @drawable/name__0.
        String type = file.getParent().getFileName().toString().split("-")[0];
        int n = 0;
        NodeList inline;
        // The list is fetched again on each pass and only its first item is used; removing that
        // item below ensures progress.
        while ((inline = doc.getElementsByTagNameNS(AAPT_NS, "attr")).getLength() > 0) {
            Element a = (Element) inline.item(0);
            Element parent = (Element) a.getParentNode();
            Element child = null;
            for (Node c = a.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof Element) { child = (Element) c; break; }
            // Numbering starts at 0 per source file: icon.xml yields icon__0.xml and icon__1.xml,
            // and a nested one yields icon__0__0.xml.
            String name = baseName + "__" + (n++);
            Document sub = dbf.newDocumentBuilder().newDocument();
            // The deep copy carries nested aapt:attr elements along; declaring both prefixes on
            // the root lets the file parse alone.
            Element root = (Element) sub.importNode(child, true);
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID_NS);
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:aapt", AAPT_NS);
            sub.appendChild(root);
            Path out = file.getParent().resolve(name + ".xml");
            write(sub, out);
            String attrName = a.getAttribute("name");
            String ref = "@" + type + "/" + name;
            // android: names are set in ANDROID_NS so they keep that namespace; other names are
            // set as plain attributes.
            if (attrName.startsWith("android:")) parent.setAttributeNS(ANDROID_NS, attrName, ref);
            else parent.setAttribute(attrName, ref);
            parent.removeChild(a);
            // The new file is read back from disk and processed the same way if it still holds
            // inline resources.
            if (Files.readString(out).contains("aapt:attr")) extractInline(out);
        }
        write(doc, file);
    }

    static void write(Document doc, Path out) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }
}
