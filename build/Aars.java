import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step: explodes the AARs that maven-dependency-plugin copied, puts their
 * classes.jar and libs/*.jar classes on the class path folders and runs aapt over
 * the app's res and every AAR's res.
 * Args: mainAars testAars explodeDir classesDir testClassesDir manifest resDir genDir apk extraPackage...
 * AARs found only under testAars (brought by test dependencies) go to testClassesDir.
 */
public class Aars {
    public static void main(String[] a) throws Exception {
        Path mainAars = Paths.get(a[0]), testAars = Paths.get(a[1]), explode = Paths.get(a[2]);
        Path classes = Paths.get(a[3]), testClasses = Paths.get(a[4]);
        // An AAR under testAars counts as main only when the same relative path also exists under
        // mainAars.
        Set<String> mainSet = relative(mainAars);
        List<String> res = new ArrayList<>();
        // Extra packages from the command line come first, and the insertion-ordered set drops any
        // found again in AAR manifests.
        Set<String> packages = new LinkedHashSet<>(Arrays.asList(a).subList(9, a.length));
        for (String aar : relative(testAars)) {
            // Example: lib/1.0/lib-1.0.aar is exploded into explode/lib/1.0/lib-1.0.
            Path dir = explode.resolve(aar.replaceAll("\\.aar$", ""));
            unzip(testAars.resolve(aar), dir);
            Path target = mainSet.contains(aar) ? classes : testClasses;
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    // Sorted so that the unzip order, and so which copy wins when jars share an
                    // entry name, is the same on every run.
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
            // Later jars overwrite earlier entries with the same path, because unzip replaces
            // existing files.
            for (Path jar : jars) unzip(jar, target);
            if (!mainSet.contains(aar)) continue;
            if (Files.isDirectory(dir.resolve("res"))) res.add(dir.resolve("res").toString());
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // Only the first package attribute in the manifest text is taken.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
        }
        Path gen = Paths.get(a[7]);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", a[5], "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", a[6]));
        for (String r : res) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("-J", gen.toString(), "--extra-packages", String.join(":", packages), "-F", a[8]));
        // inheritIO lets aapt print to this process's console, and a nonzero exit fails the step
        // with the full command.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc + " " + cmd);
    }

    static Set<String> relative(Path root) throws IOException {
        // A missing folder yields an empty set instead of an exception.
        if (!Files.isDirectory(root)) return new TreeSet<>();
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(p -> p.toString().endsWith(".aar"))
                    .map(p -> root.relativize(p).toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves the target folder are skipped.
                if (!out.startsWith(to.normalize())) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
