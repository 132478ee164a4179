/*
 * Tests each mode of ProductPackCreator by launching it in a child JVM with the test class path, a
 * working folder, a mode word, a target path and a 7za path, then checking the files it leaves and
 * its exit code. Each test builds its input under a fresh temporary folder with jar and write,
 * calls run, and inspects the result with storedEntries, files, list and extract. The tool's exit
 * status flows back through exec, which runs any command, 7za included, and echoes its merged
 * output to the test log.
 */
package build.javatask;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool in a child JVM started in a temporary folder, against the real 7za, with paths
 * relative to that folder as a user gives them.
 */
class ProductPackCreatorTest {

    /**
     * Absolute path of a real 7za, so these tests need one installed there; failing wrappers below
     * delegate to it.
     */
    private static final String SEVENZA = "/usr/bin/7za";

    /**
     * JUnit gives each test method its own empty folder, so no test sees another's files.
     */
    @TempDir
    Path dir;

    @Test
    void winzipRepacksEveryJarStoreOnlyAtItsOwnPath() throws Exception {
        // JarOutputStream deflates entries by default, so finding them stored afterwards shows the
        // tool rebuilt each jar; the nested util.jar checks that the search goes below lib.
        jar(dir.resolve("pack/lib/core.jar"), "a/One.class", "one", "README", "text");
        jar(dir.resolve("pack/lib/ext/deep/util.jar"), "b/Two.class", "two");
        // This jar name is one the tool must leave alone; its bytes are kept to prove it is not
        // rewritten.
        Path excluded = dir.resolve("pack/lib/AdventNetUpdateManagerInstaller.jar");
        jar(excluded, "Three.class", "three");
        byte[] excludedBytes = Files.readAllBytes(excluded);

        assertEquals(0, run(dir, "winzip", "pack", SEVENZA));

        assertEquals(Map.of("a/One.class", "one", "README", "text"), storedEntries(dir.resolve("pack/lib/core.jar")));
        assertEquals(Map.of("b/Two.class", "two"), storedEntries(dir.resolve("pack/lib/ext/deep/util.jar")));
        assertArrayEquals(excludedBytes, Files.readAllBytes(excluded));
        assertFalse(Files.exists(dir.resolve("pack/_TEMP")));

        // A 7za that extracts but fails to rebuild leaves each jar as it was.
        Path failingRebuild = dir.resolve("7za-failing-rebuild");
        // The wrapper exits with 2 when the first argument is the add command a and otherwise runs
        // the real 7za, so extraction succeeds and only the rebuild fails.
        write(failingRebuild, "#!/bin/sh\n[ \"$1\" = a ] && exit 2\nexec " + SEVENZA + " \"$@\"\n");
        assertTrue(failingRebuild.toFile().setExecutable(true));
        byte[] coreBytes = Files.readAllBytes(dir.resolve("pack/lib/core.jar"));
        // The tool still exits 0 here; only the unchanged core.jar shows the failed rebuild was
        // discarded.
        assertEquals(0, run(dir, "winzip", "pack", failingRebuild.toString()));
        assertArrayEquals(coreBytes, Files.readAllBytes(dir.resolve("pack/lib/core.jar")));
    }

    @Test
    void sameNamedJarsInDifferentFoldersKeepOnlyTheirOwnEntries() throws Exception {
        // Same file name in two folders catches a shared temporary folder keyed on the jar name
        // alone.
        jar(dir.resolve("pack/lib/a/x.jar"), "One.class", "one");
        jar(dir.resolve("pack/lib/b/x.jar"), "Two.class", "two");

        assertEquals(0, run(dir, "winzip", "pack", SEVENZA));

        assertEquals(Map.of("One.class", "one"), storedEntries(dir.resolve("pack/lib/a/x.jar")));
        assertEquals(Map.of("Two.class", "two"), storedEntries(dir.resolve("pack/lib/b/x.jar")));
    }

    @Test
    void linuxzipArchivesClassesAndLibAndEmptiesThem() throws Exception {
        write(dir.resolve("pack/classes/p/A.class"), "a");
        jar(dir.resolve("pack/lib/core.jar"), "One.class", "one");

        assertEquals(0, run(dir, "linuxzip", "pack", SEVENZA));

        assertEquals(List.of(), list(dir.resolve("pack/classes")));
        assertEquals(List.of(), list(dir.resolve("pack/lib")));
        // Both archives are unpacked again to prove their content, and the jar inside lib.7z is
        // also expected to hold only stored entries.
        Path classes = extract(dir.resolve("pack/classes.7z"));
        assertEquals(Map.of("p/A.class", "a"), files(classes));
        Path lib = extract(dir.resolve("pack/lib.7z"));
        assertEquals(Map.of("One.class", "one"), storedEntries(lib.resolve("core.jar")));

        // 7za fails on a leftover unreadable classes.7z: classes stays, lib is not packed.
        write(dir.resolve("bad/classes/p/A.class"), "a");
        // A file that is not a 7z archive makes 7za fail when adding to it; the expected exit 2 is
        // 7za's code, and the missing lib.7z shows the tool stops after that first failure.
        write(dir.resolve("bad/classes.7z"), "not an archive");
        jar(dir.resolve("bad/lib/core.jar"), "One.class", "one");
        assertEquals(2, run(dir, "linuxzip", "bad", SEVENZA));
        assertEquals(Map.of("p/A.class", "a"), files(dir.resolve("bad/classes")));
        assertFalse(Files.exists(dir.resolve("bad/lib.7z")));
    }

    @Test
    void linuxlibzipArchivesOnlyLib() throws Exception {
        write(dir.resolve("pack/classes/p/A.class"), "a");
        write(dir.resolve("pack/lib/conf/settings.txt"), "s");

        assertEquals(0, run(dir, "linuxlibzip", "pack", SEVENZA));

        assertEquals(List.of(), list(dir.resolve("pack/lib")));
        assertEquals(Map.of("conf/settings.txt", "s"), files(extract(dir.resolve("pack/lib.7z"))));
        assertEquals(Map.of("p/A.class", "a"), files(dir.resolve("pack/classes")));
        assertFalse(Files.exists(dir.resolve("pack/classes.7z")));
    }

    @Test
    void unzipExtractsIntoTheSiblingFolderAndDeletesTheArchive() throws Exception {
        write(dir.resolve("in/p/A.class"), "a");
        Path opt = Files.createDirectories(dir.resolve("opt"));
        // No shell is involved, so the * reaches 7za unexpanded and 7za itself picks up everything
        // under in.
        assertEquals(0, exec(dir.resolve("in"), SEVENZA, "a", opt.resolve("classes.7z").toString(), "*"));

        assertEquals(0, run(opt, "unzip", "classes.7z", SEVENZA));

        assertEquals(Map.of("p/A.class", "a"), files(opt.resolve("classes")));
        // Only the extracted classes folder remains, so the archive was deleted after a successful
        // extraction.
        assertEquals(List.of(opt.resolve("classes")), list(opt));
    }

    @Test
    void wrongCallsExitWithTheirCodes() throws Exception {
        // Without a 7za path the tool exits 1; an unknown mode such as zip gives 2.
        assertEquals(1, run(dir, "winzip", "pack"));
        assertEquals(2, run(dir, "zip", "pack", SEVENZA));
        // A missing 7za ends main with an uncaught FileNotFoundException.
        assertEquals(1, run(dir, "unzip", "x.7z", dir.resolve("no-7za").toString()));
    }

    @Test
    void failedExtractionKeepsTheArchiveAndExitsWith7zasCode() throws Exception {
        write(dir.resolve("bad.7z"), "not an archive");
        write(dir.resolve("empty.7z"), "");

        // Both codes come straight from 7za, and in each case the archive is kept because
        // extraction failed.
        assertEquals(2, run(dir, "unzip", "bad.7z", SEVENZA));
        assertEquals(255, run(dir, "unzip", "empty.7z", SEVENZA));

        assertTrue(Files.exists(dir.resolve("bad.7z")));
        assertTrue(Files.exists(dir.resolve("empty.7z")));
    }

    @Test
    void linuxlibzipSkipsAMissingLibOnlyUnderClasses() throws Exception {
        write(dir.resolve("classes/p/A.class"), "a");
        Files.createDirectories(dir.resolve("other"));

        // A target named classes without a lib folder is skipped with exit 0, while any other
        // target without lib exits 1.
        assertEquals(0, run(dir, "linuxlibzip", "classes", SEVENZA));
        assertFalse(Files.exists(dir.resolve("classes/lib.7z")));
        assertEquals(Map.of("p/A.class", "a"), files(dir.resolve("classes")));

        assertEquals(1, run(dir, "linuxlibzip", "other", SEVENZA));
    }

    private static int run(Path workingDir, String... args) throws IOException, InterruptedException {
        // Uses the java of the running JVM and passes its class path so the child can load
        // ProductPackCreator.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        return exec(workingDir, Stream.concat(Stream.of(java, "-cp", System.getProperty("java.class.path"),
                ProductPackCreator.class.getName()), Stream.of(args)).toArray(String[]::new));
    }

    private static int exec(Path workingDir, String... command) throws IOException, InterruptedException {
        // Merging stderr into stdout lets one read drain all output; reading it fully before
        // waitFor keeps a chatty child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).directory(workingDir.toFile()).redirectErrorStream(true).start();
        System.out.print(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return process.waitFor();
    }

    private Path extract(Path archive) throws IOException, InterruptedException {
        // Creating the folder under dir lets JUnit remove it with the rest; 7za wants the output
        // folder joined to -o with no space.
        Path out = Files.createTempDirectory(dir, "out");
        assertEquals(0, exec(dir, SEVENZA, "x", archive.toString(), "-o" + out));
        return out;
    }

    private static void jar(Path file, String... namesAndContents) throws IOException {
        Files.createDirectories(file.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            // Arguments come in name and content pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /** File entries of a zip by name, each asserted to be stored without compression. */
    private static Map<String, String> storedEntries(Path zip) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                // Folder entries that 7za may add are skipped so only file content is compared.
                if (!entry.isDirectory()) {
                    // The entry name is the failure message, naming which entry was still
                    // compressed.
                    assertEquals(ZipEntry.STORED, entry.getMethod(), entry.getName());
                    entries.put(entry.getName(), new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return entries;
    }

    /** Regular files under a folder by their relative path, with their contents. */
    private static Map<String, String> files(Path folder) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (var walk = Files.walk(folder)) {
            // The cast turns the stream's iterator into an Iterable so the walk can be used in a
            // for-each inside try-with-resources.
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // Keys use the platform separator, which matches the slash-separated expected keys
                // on a Unix system like the one that has /usr/bin/7za.
                files.put(folder.relativize(file).toString(), Files.readString(file));
            }
        }
        return files;
    }

    private static List<Path> list(Path folder) throws IOException {
        try (var entries = Files.list(folder)) {
            // Files.list gives no order, which is enough here since callers compare only empty or
            // single-element lists.
            return entries.toList();
        }
    }
}
