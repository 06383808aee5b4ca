/*
 * Turns the AARs under target/aars and the app's own res tree into what JVM tests need: jar
 * classes in target/classes, a generated R.java, target/resources.ap_ and a properties file naming
 * them. main does the steps in a fixed order. It unpacks each AAR, copies its classes, records its
 * package and patches its res folder. It then copies the app's resources and runs aapt once over
 * all resource trees. The R.java that aapt writes feeds the per-library R classes, and the config
 * file comes last. The helpers do single file tasks and are called only from main.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to
 * target/aars, puts their classes into target/classes, links the app's and the libraries'
 * resources with Debian's aapt into R.java and target/resources.ap_, and writes the file that
 * tells Robolectric where the resources are.
 * Usage: java tools/PrepareResources.java <project dir> <framework-res.apk>
 */
public class PrepareResources {
    /**
     * Must equal the package the manifest declares, because aapt writes R.java under that
     * package's path and the read of R.java below looks there.
     */
    static final String APP_PACKAGE = "com.lanlevio.translator.home.freetext.speech";
    /**
     * find() takes only the first package="…" in a manifest.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath().normalize();
        String framework = args[1];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("aar");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        // Unpacked AARs and generated sources are cleared so stale files from an earlier run are
        // not left behind; target/classes is not cleared.
        deleteTree(unpacked);
        deleteTree(gen);

        List<String> resDirs = new ArrayList<>();
        // A TreeSet drops duplicate package names, so two AARs with the same package yield one R
        // file.
        Set<String> packages = new TreeSet<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting fixes the order of unpacking and of -S arguments; since classes are copied
            // with REPLACE_EXISTING, a later archive's same-named class wins.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            // For example lib.aar unpacks into target/aar/lib.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            unzip(Files.newInputStream(aar), dir);
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                // An AAR with no manifest or no package attribute gets no R class of its own.
                if (m.find()) packages.add(m.group(1));
            }
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) unzipClasses(jar, classes);
            Path res = dir.resolve("res");
            // Only res trees holding at least one regular file are patched and passed to aapt.
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixLibraryResources(res);
                resDirs.add(res.toString());
            }
        }

        Path appRes = target.resolve("app-res");
        deleteTree(appRes);
        Path srcRes = base.resolve("src/main/res");
        // Without a src/main/res an empty folder is made, so the -S argument still names an
        // existing directory.
        if (Files.isDirectory(srcRes)) copyAppResources(srcRes, appRes);
        else Files.createDirectories(appRes);
        Path assets = base.resolve("src/main/assets");
        Files.createDirectories(assets);

        // -m puts R.java under package folders in the -J directory. --auto-add-overlay lets later
        // -S trees add resources the first one lacks. App resources come first so their values
        // take precedence over libraries'.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
                "-S", appRes.toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        cmd.addAll(List.of("-A", assets.toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit aborts the build before R.java is read.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Dropping final from the nested classes is what allows the library R classes below to
        // extend them.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        // Each library's R hands on to the app's R, whose ids cover every library resource.
        Matcher nested = Pattern.compile("public static class (\\w+)").matcher(r);
        StringBuilder body = new StringBuilder();
        while (nested.find()) {
            body.append("    public static class ").append(nested.group(1)).append(" extends ")
                    .append(APP_PACKAGE).append(".R.").append(nested.group(1)).append(" {}\n");
        }
        for (String pkg : packages) {
            // Skipped so the real app R is not overwritten by the subclass stub.
            if (pkg.equals(APP_PACKAGE)) continue;
            Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "package " + pkg + ";\n\npublic final class R {\n" + body + "}\n");
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The keys point at the manifest, the assets folder, the resource apk from aapt and the
        // package whose R holds the ids.
        Files.writeString(config,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_merged_assets=" + assets + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** aapt v1 rejects a few forms that aapt2 writes into AAR resources: rewrite them. */
    static void fixLibraryResources(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                // Only the immediate folder name is tested, so values-v21 and layout-land match
                // too.
                String dir = f.getParent().getFileName().toString();
                String text = Files.readString(f);
                String fixed = text;
                if (dir.startsWith("values")) {
                    // <id name="x"/> and <id name="x"></id> both become <item type="id"
                    // name="x"/>. For attrs named android:… the format attribute is removed
                    // whichever order it appears in.
                    fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<id name=\"([^\"]+)\"\\s*></id>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                            .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                } else if (dir.startsWith("layout")) {
                    // Turns a layout's id references into declarations, so each id gets defined.
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                // Files are rewritten only when a replacement changed them.
                if (!fixed.equals(text)) Files.writeString(f, fixed);
            }
        }
    }

    /** aapt v1 knows no res/navigation: graphs go under xml/ and are named as xml. */
    static void copyAppResources(Path src, Path dest) throws IOException {
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                Path rel = src.relativize(f);
                String dir = rel.getParent() == null ? "" : rel.getParent().toString();
                // For example navigation/main.xml goes to xml/main.xml, and navigation-v21 becomes
                // xml-v21.
                if (dir.startsWith("navigation")) rel = Path.of(dir.replaceFirst("navigation", "xml")).resolve(f.getFileName());
                Path out = dest.resolve(rel);
                Files.createDirectories(out.getParent());
                if (f.toString().endsWith(".xml")) {
                    // Every XML file has its @navigation/ references retargeted at @xml/ to match
                    // the moved graphs; other files are copied unchanged.
                    Files.writeString(out, Files.readString(f).replace("@navigation/", "@xml/"));
                } else {
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // The walk is recursive, so a tree holding only empty subfolders counts as empty.
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                Path out = dest.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside dest are skipped, as are directory
                // entries; folders are made from each file's parent instead.
                if (!out.startsWith(dest) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry's bytes.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Every jar's manifest would land on the same META-INF/MANIFEST.MF in
                // target/classes, so it is left out.
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts a child path such as a/b before its parent a, so each folder is
            // empty when it is deleted.
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }
}
