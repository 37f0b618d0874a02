// Build step (run by exec-maven-plugin): Maven puts no AAR on a class path, so this unpacks them.
//   main: each AAR's classes.jar and libs/*.jar into target/classes, its res/ into target/aar-res;
//         then Debian's aapt builds one resource APK of the app's and the libraries' resources, with
//         an R class for every library package (compiled into target/classes; the app's own R.java
//         is in the sources), and the file through which Robolectric finds the manifest and the APK.
//   test: the test AARs' classes into target/test-classes.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class Aars {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * args[0] selects the mode: "test", or anything else for the main build. args[1] is the
     * project base directory and args[2] is the target directory.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[1]);
        Path target = Paths.get(args[2]);
        if (args[0].equals("test")) {
            // Test mode unpacks the AARs that sit in aars/all but not in aars/main, comparing bare
            // file names. For example, with a.aar and b.aar in aars/all and a.aar in aars/main,
            // only b.aar goes into test-classes.
            Set<String> main = names(target.resolve("aars/main"));
            for (Path aar : aars(target.resolve("aars/all")))
                if (!main.contains(aar.getFileName().toString())) classes(aar, target.resolve("test-classes"));
            return;
        }
        // This deletion runs before the up-to-date check below, so kt-src is cleared even when
        // nothing else is rebuilt.
        deleteTree(target.resolve("kt-src")); // the sources of this build are copied anew
        Path classes = target.resolve("classes");
        Path apk = target.resolve("resources.ap_");
        // The build is skipped only when the APK exists, a library R class is already compiled,
        // and nothing under res, the manifest or pom.xml is newer than the APK. Touching a single
        // resource file reruns everything.
        if (Files.exists(apk) && Files.exists(classes.resolve("androidx/compose/ui/R.class"))
                && newest(base.resolve("src/main/res")) < Files.getLastModifiedTime(apk).toMillis()
                && newest(base.resolve("src/main/AndroidManifest.xml")) < Files.getLastModifiedTime(apk).toMillis()
                && newest(base.resolve("pom.xml")) < Files.getLastModifiedTime(apk).toMillis())
            return; // libraries and resources are unchanged since the last build
        Path resRoot = target.resolve("aar-res");
        // -m with -J makes aapt write R.java files, and --auto-add-overlay lets each library's -S
        // directory add resources the app does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", FRAMEWORK, "-J", target.resolve("generated-sources/r").toString(),
            "-F", target.resolve("resources.ap_").toString(),
            "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        for (Path aar : aars(target.resolve("aars/main"))) {
            classes(aar, classes);
            // Only a trailing ".aar" is stripped, so each library unpacks its resources into its
            // own aar-res/<name>/res directory.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name).resolve("res");
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.getName().equals("AndroidManifest.xml")) {
                        // The package comes from a regex over the manifest's text. If nothing
                        // matches, pkg stays null and the library adds no R package.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (e.getName().startsWith("res/") && !e.isDirectory()) {
                        // substring(4) drops the leading "res/" so the entry keeps its relative
                        // path under the library's res directory.
                        Path out = res.resolve(e.getName().substring(4));
                        Files.createDirectories(out.getParent());
                        // XML resources pass through forOldAapt first, and any other file is
                        // copied byte for byte, replacing what an earlier run left behind.
                        if (e.getName().endsWith(".xml")) Files.writeString(out, forOldAapt(text(zip, e)));
                        else try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
            // The list keeps first-seen order and drops repeats, since two AARs can declare the
            // same package.
            if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }
        cmd.add("--extra-packages");
        // aapt takes the packages as one colon-joined argument, such as "a.b:c.d", and writes an
        // R.java for each.
        cmd.add(String.join(":", packages));
        // aapt writes the R files here, so the directory has to exist first.
        Files.createDirectories(target.resolve("generated-sources/r"));
        // inheritIO puts aapt's output in the build log, and a nonzero exit stops the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<File> rFiles;
        try (Stream<Path> s = Files.walk(target.resolve("generated-sources/r"))) {
            // The app's own R.java is left out because the sources already contain it, so only the
            // library R classes are compiled here.
            rFiles = s.filter(f -> f.toString().endsWith("R.java"))
                .filter(f -> !f.endsWith(Paths.get("work/turma/app/R.java")))
                .map(Path::toFile).collect(Collectors.toList());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            // The R classes are compiled straight into target/classes, next to the unpacked
            // library classes.
            List<String> opts = List.of("-d", classes.toString(), "-nowarn", "--release", "17");
            if (!javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(rFiles)).call())
                throw new IllegalStateException("javac of R classes failed");
        }

        // Robolectric finds this file on the test class path. It points at the manifest, the
        // resource APK built above, the assets and the app package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
            + "android_custom_package=work.turma.app\n");
    }

    static long newest(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            // Files.walk includes p itself, so a single file yields its own modification time, and
            // a missing path throws instead of returning 0.
            return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each child before its parent directory, so every directory is
            // already empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the order of unpacking and of the -S flags. With REPLACE_EXISTING, a
            // class file from a later AAR overwrites an earlier one of the same name.
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static Set<String> names(Path dir) throws IOException {
        Set<String> out = new HashSet<>();
        for (Path p : aars(dir)) out.add(p.getFileName().toString());
        return out;
    }

    /** Unpacks classes.jar and libs/*.jar of one AAR into a class folder. */
    static void classes(Path aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Jar manifests are skipped, so none of them lands in the class
                            // folder.
                            if (c.isDirectory() || c.getName().startsWith("META-INF/MANIFEST")) continue;
                            Path out = into.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            // Files.copy reads only the current entry of the ZipInputStream and
                            // leaves the stream open for getNextEntry.
                            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
            }
        }
    }

    static String text(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    /** The aapt of Debian (Android 10) knows no {@code <id name/>} and no android:lStar. */
    static String forOldAapt(String xml) {
        // Each self-closing id element becomes an item of type id, for example <id name="x"/>
        // turns into <item type="id" name="x"/>. Multiline mode then removes every whole line that
        // declares android:lStar, together with its line break.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("(?m)^\\s*<attr name=\"android:lStar\"\\s*/>\\s*\n", "");
    }
}
