/*
 * Prepares a build that runs aapt directly. main calls unpackAars twice, on the main and then on
 * the test AAR directory, and both calls add to two shared accumulators: the sorted package set
 * and the list of resource directories. For each AAR, unpackAars jetifies certain libraries,
 * extracts the AAR once behind a .done stamp, and copies its jars into the compile or test class
 * directory. It then patches the AAR's values resources through fixResources. main then
 * regenerates the R sources from scratch with one aapt run over every collected resource
 * directory, and writes the Robolectric config that points at the resource package aapt produced.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by pom.xml before compiling (the project has no Android SDK or Gradle):
 * unpacks the Android libraries (AARs) copied to target/aar (classes onto the class path,
 * resources for aapt), runs Debian's aapt to make the R classes and the resource package, and
 * tells Robolectric where they are. Argument: the target directory.
 */
public class Prepare {

    /**
     * Passed to aapt as its -I include, so references to android: attributes and to framework
     * resources resolve against this installed package.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** The app's own R packages, besides the manifest's. */
    static final String[] APP_PACKAGES = {"com.evtatec.calculator.tutorial", "com.evtatec.calculator.legal", "com.evtatec.rating"};

    public static void main(String[] args) throws Exception {
        // args[0] must be given. It is made absolute so that the paths written into the config
        // file still resolve from another working directory.
        Path target = Paths.get(args[0]).toAbsolutePath();

        // A TreeSet sorts and deduplicates, so --extra-packages is the same on every run and a
        // package named by several manifests appears only once.
        Set<String> packages = new TreeSet<>(List.of(APP_PACKAGES));
        List<Path> resDirs = new ArrayList<>();
        // The app's own res comes first. aapt gives earlier -S directories precedence, so app
        // resources win over library resources of the same name.
        resDirs.add(Paths.get("src/main/res").toAbsolutePath());
        unpackAars(target.resolve("aar/main"), target.resolve("classes"), target, packages, resDirs);
        // Test AARs come after the main ones. Their classes land in test-classes, but their
        // resources and packages join the same aapt run.
        unpackAars(target.resolve("aar/test"), target.resolve("test-classes"), target, packages, resDirs);

        Path gen = target.resolve("generated-sources/r");
        // Emptied first so that R files of packages no longer listed don't linger among the
        // generated sources.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString(),
                "--extra-packages", String.join(":", packages)));
        for (Path res : resDirs) {
            // unpackAars adds each library's res path even when the AAR has no res directory, so
            // missing directories are skipped here.
            if (Files.isDirectory(res)) {
                aapt.add("-S");
                aapt.add(res.toString());
            }
        }
        if (Files.isDirectory(Paths.get("src/main/assets"))) {
            aapt.add("-A");
            aapt.add("src/main/assets");
        }
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        // A non-zero exit aborts the build instead of leaving R classes stale or missing.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Placed under test-classes so Robolectric finds it on the test class path as
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=com.evtatec.calculator\n");
    }

    /**
     * Unpacks every .aar in dir, in name order, adding its classes to classes and its manifest
     * package and res directory to the shared accumulators. A missing dir adds nothing.
     */
    static void unpackAars(Path dir, Path classes, Path target, Set<String> packages, List<Path> resDirs) throws Exception {
        if (!Files.isDirectory(dir)) {
            return;
        }
        List<Path> aars;
        try (Stream<Path> list = Files.list(dir)) {
            aars = list.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // For example, lib-1.2.aar gives the name lib-1.2, which names the unpack directory
            // even when a jetified copy is the file read.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            if (name.startsWith("dagger-android-support-")) {
                aar = jetify(aar, target.resolve("jetified/" + aar.getFileName()));
            }
            Path out = target.resolve("aar-unpacked/" + name);
            // The stamp is created only after every step succeeds, so an interrupted unpack is
            // wiped and redone on the next run. Deleting the stamp forces a redo.
            Path stamp = out.resolve(".done");
            if (!Files.exists(stamp)) {
                deleteTree(out);
                unzip(Files.newInputStream(aar), out);
                Files.createDirectories(classes);
                List<Path> jars = new ArrayList<>();
                // Some AARs carry no classes.jar; the exists check below skips it then.
                jars.add(out.resolve("classes.jar"));
                if (Files.isDirectory(out.resolve("libs"))) {
                    try (Stream<Path> libs = Files.list(out.resolve("libs"))) {
                        libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                for (Path jar : jars) {
                    if (Files.exists(jar)) {
                        // Every jar extracts into the same directory with replacement, so a class
                        // present in several jars keeps the copy from the jar extracted last.
                        unzip(Files.newInputStream(jar), classes);
                    }
                }
                if (Files.isDirectory(out.resolve("res"))) {
                    fixResources(out.resolve("res"));
                }
                Files.createFile(stamp);
            }
            // Read even when the stamp skips the unpack, because packages and resDirs start empty
            // on every run. A manifest without a package attribute adds nothing.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
            if (m.find()) {
                packages.add(m.group(1));
            }
            resDirs.add(out.resolve("res"));
        }
    }

    /** Rewrites the support library references of an old AAR to androidx. */
    static Path jetify(Path aar, Path out) throws Exception {
        // The jetified file is made once and then reused for as long as it exists.
        if (!Files.exists(out)) {
            Files.createDirectories(out.getParent());
            Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, false, null);
            processor.transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
        }
        return out;
    }

    /** Debian's aapt knows Android 10: rewrites what it can't read in the library resources. */
    static void fixResources(Path res) throws IOException {
        try (Stream<Path> dirs = Files.list(res)) {
            // Only directories named values or values-<qualifier> are scanned, and every file in
            // them is read whatever its extension.
            for (Path dir : (Iterable<Path>) dirs.filter(d -> d.getFileName().toString().startsWith("values"))::iterator) {
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path xml : (Iterable<Path>) files::iterator) {
                        String text = Files.readString(xml);
                        // A styleable may not give a framework attribute a format again.
                        String fixed = text.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
                        // For example, <attr format="color" name="android:textColor"/> becomes
                        // <attr name="android:textColor"/>. Only that attribute order with single
                        // spaces matches, and unchanged files are not rewritten.
                        if (!fixed.equals(text)) {
                            Files.writeString(xml, fixed);
                        }
                    }
                }
            }
        }
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Entry names resolve under to and existing files are replaced. Closing the
            // ZipInputStream also closes in.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path file = to.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    Files.createDirectories(file.getParent());
                    // Copies only the current entry's bytes. Parent directories are created even
                    // when the archive lists no directory entry for them.
                    Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                // Reverse order puts out/res/a.xml before out/res, so each directory is already
                // empty when it is deleted.
                for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }
}
