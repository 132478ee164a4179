/*
 * Prepares a product folder for packing, or unpacks a finished pack, by running an external 7za
 * binary through ProcessBuilder. main reads the action, source path and 7za path, and checks the
 * binary. For the zip actions it rewrites each jar under the source that is not on the exclusion
 * list as a store-only archive, using unzipWith7ZA and compressJar. linuxzip and linuxlibzip then
 * pack classes and/or lib into sibling .7z archives and empty those folders. The unzip action
 * extracts a .7z beside itself and deletes it on success, and most failures end the process
 * through System.exit.
 */
package build.javatask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class ProductPackCreator {

    private static final Logger LOGGER = Logger.getLogger(ProductPackCreator.class.getName());

    /**
     * Pairs a path with a byte size; toString renders lib/a.jar of 1024 bytes as "Path : lib/a.jar
     * Size : 1024".
     */
    static class FileInfo {

        Path relativePath;
        long size;

        FileInfo(Path relativePath, long size) {
            this.relativePath = relativePath;
            this.size = size;
        }

        @Override
        public String toString() {
            return "Path : " + relativePath.toString() + " Size : " + size;
        }
    }

    /**
     * Expects the action type, source path and 7za path in that order, and extra arguments are
     * ignored. Exit code 1 means too few arguments and 2 an unknown action; other codes come from
     * 7za or the helpers.
     */
    public static void main(String[] args) throws IOException {

        // Exits before any argument is indexed, so args[0] to args[2] below are present whenever
        // execution continues.
        if (args.length < 3) {
            LOGGER.log(Level.SEVERE, "Please provide the action type, source directory path, and 7za path as arguments.");
            System.exit(1);
        }

        LOGGER.log(Level.INFO, "Action Type : {0}", args[0]);
        LOGGER.log(Level.INFO, "Source directory path : {0}", args[1]);
        LOGGER.log(Level.INFO, "7za Path : {0}", args[2]);

        String sevenzaPath = args[2];

        // Make sure the 7za binary exists and is executable
        File sevenzaBinary = new File(sevenzaPath);

        // A missing binary ends main with a thrown exception rather than an exit code.
        if (!sevenzaBinary.exists()) {
            LOGGER.log(Level.SEVERE, "7z binary not found at: {0}", sevenzaPath);
            throw new FileNotFoundException("7z binary not found at: " + sevenzaPath);
        }

        // If the permission change does not take effect, the problem shows up later, when
        // ProcessBuilder.start tries to run the binary.
        if (!sevenzaBinary.canExecute()) {
            LOGGER.log(Level.WARNING, "7z binary is not executable, attempting chmod: {0}", sevenzaPath);
            sevenzaBinary.setExecutable(true);
        }
        
        // Action names match case-insensitively. All three zip actions share the jar rewrite and
        // differ only in which top-level folders are packed afterwards.
        if ("winzip".equalsIgnoreCase(args[0])||"linuxzip".equalsIgnoreCase(args[0])||"linuxlibzip".equalsIgnoreCase(args[0])) {
            Path source = Paths.get(args[1]);
            // The scratch root is _TEMP inside the source, e.g. /build/out gives /build/out/_TEMP;
            // compressAllJarsToZeroLevel removes it when it finishes.
            Path tmpPathToExtract = Paths.get(source.toFile().getAbsolutePath() + File.separator + "_TEMP");
            tmpPathToExtract.toFile().mkdirs();
            compressAllJarsToZeroLevel(source, tmpPathToExtract, sevenzaPath);

            // linuxzip packs classes and then lib into classes.7z and lib.7z in the source,
            // linuxlibzip packs only lib, and winzip packs neither.
            if("linuxzip".equalsIgnoreCase(args[0])){
            compressFolderWithCleanup(source.resolve("classes"), "classes", sevenzaPath);
            compressFolderWithCleanup(source.resolve("lib"), "lib", sevenzaPath);
            }else if("linuxlibzip".equalsIgnoreCase(args[0])){
                compressFolderWithCleanup(source.resolve("lib"), "lib", sevenzaPath);
            }
            
        } else if ("unzip".equalsIgnoreCase(args[0])) {
            Path zipFile = Paths.get(args[1]);
            // The destination is a sibling folder named after the archive with every ".7z" removed
            // from its name, so /opt/pack/app.7z extracts into /opt/pack/app.
            Path destDir = Paths.get(zipFile.toFile().getAbsoluteFile().getParent() + File.separator + zipFile.getFileName().toString().replace(".7z", ""));

            if (!Files.exists(destDir)) {
                Files.createDirectories(destDir);
            }

            // The archive is deleted only after a zero exit; any other status, including -1 for an
            // empty archive or a launch error, becomes the process exit code.
            int status = unzipWith7ZA(zipFile, destDir, sevenzaPath);
            if (status == 0) {
                LOGGER.log(Level.INFO, "File deletion status : {0}", zipFile.toFile().delete());
            } else {
                LOGGER.log(Level.SEVERE, "Extraction failed with exit code: {0}", status);
                System.exit(status);
            }
        } else {
            LOGGER.log(Level.SEVERE, "INVALID action type provided.");
            System.exit(2);
        }
    }
    /**
     * Jar file names are matched exactly, not by path, so a jar with a listed name anywhere under
     * the source is left exactly as it is.
     */
    static List<String> jarsToExcludeFromUltraLevelCompression = List.of(
            "AdventNetUpdateManagerInstaller.jar"
    );

    /**
     * Returns 7za's exit code, or -1 when the archive is zero bytes or when building, starting or
     * waiting on the process throws; exceptions are logged and never rethrown.
     */
    private static int unzipWith7ZA(Path zipFile, Path destDir, String sevenzaPath) {
        int exitCode = -1;
        try {
            // getCanonicalPath here can throw IOException before the inner try is entered, which
            // is what the outer catch handles.
            LOGGER.log(Level.INFO, "Going to extract file {0} to {1}", new Object[]{zipFile.toFile().getName(), destDir.toFile().getCanonicalPath()});
            try {
                File archiveFile = zipFile.toFile();
                LOGGER.log(Level.INFO, "Archive size : {0}", archiveFile.length());
                // A zero-length archive is treated as the result of a failed earlier compression
                // and is skipped without running 7za.
                if (archiveFile.length() != 0) {
                    // x keeps the archive's folder structure, and -y answers yes to prompts, so
                    // files already in destDir are overwritten without stopping.
                    ProcessBuilder builder = new ProcessBuilder(
                            sevenzaPath,
                            "x", // extract
                            archiveFile.getCanonicalPath(),
                            "-o" + destDir.toFile().getCanonicalPath(), // output
                            "-y" // assume Yes for all prompts
                    );

                    // stderr is merged into stdout so a single reader drains both. Reading to
                    // end-of-stream before waitFor keeps 7za from blocking on a full output pipe.
                    builder.redirectErrorStream(true);
                    LOGGER.log(Level.INFO, "CMD TO EXECUTE : {0} ", builder.command());
                    Process process = builder.start();

                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            LOGGER.log(Level.INFO, "[INFO - 7za Output] {0}", line);
                        }
                    }
                    exitCode = process.waitFor();

                    if (exitCode == 0) {
                        LOGGER.log(Level.INFO, "Extraction successful for: {0}", archiveFile.getName());
                    } else {
                        LOGGER.log(Level.WARNING, "Extraction failed with code {0}", exitCode);
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "Archive file is empty (0 bytes). This may indicate a compression failure: {0}", archiveFile.getCanonicalPath());
                    exitCode = -1;
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Invoking 7za for extraction failed...!", e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Invoking 7za for extraction failed...!", e);
        }
        return exitCode;
    }

    /**
     * Packs the contents of folderPath into <archiveName>.7z in its parent folder, then deletes
     * everything inside the folder but keeps the folder itself. A 7za failure or an exception ends
     * the process.
     */
    private static void compressFolderWithCleanup(Path folderPath, String archiveName, String sevenzaPath) {
        // A path whose last element is classes skips the directory check entirely. Any other
        // non-directory throws, except a missing lib whose parent is itself named classes, which
        // is skipped; a source of /x/classes with no /x/classes/lib therefore returns quietly.
        if (!folderPath.endsWith("classes") && !Files.isDirectory(folderPath)) {
            if(folderPath.getParent().endsWith("classes") && archiveName.equals("lib")) {
                LOGGER.log(Level.INFO, "Skipping lib folder compression as it is not required for classes compression.");
                return;
            }
            // This is thrown outside the try below, so it is not turned into an exit code and
            // propagates out of main.
            throw new IllegalArgumentException("Provided path is not a directory: " + folderPath);
        }

        // For example, /out/lib gives /out/lib.7z, beside the folder rather than inside it.
        Path archiveFile = folderPath.getParent().resolve(archiveName + ".7z");

        try {
            ProcessBuilder builder = new ProcessBuilder(
                    sevenzaPath,
                    "a", // "a" for add/compress
                    archiveFile.toAbsolutePath().toString(),
                    folderPath.toAbsolutePath().toString() + "/*",
                    "-mx9" // ultra compression
            );

            builder.directory(folderPath.toFile()); // Working directory inside folder
            builder.redirectErrorStream(true);

            Process process = builder.start();

            // Print output from 7z
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LOGGER.log(Level.INFO, "[INFO - 7z Output] {0}", line);
                }
            }

            // Cleanup runs only after a zero exit, so a failed archive never costs the source
            // files.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                LOGGER.log(Level.INFO, "Compression successful: {0}", archiveFile);

                // Now cleanup after successful compression
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(folderPath)) {
                    for (Path path : stream) {
                        if (!path.equals(archiveFile)) { // don't delete the .7z
                            cleanupRecursively(path);
                        }
                    }
                }
            } else {
                LOGGER.log(Level.SEVERE, "Compression failed with exit code: {0}", exitCode);
                // As with unzip, the process exits with 7za's own non-zero code, or -1 on an error.
                System.exit(exitCode);
            }

        } catch (Exception e) {
            // This covers start failures, read errors, interruption of waitFor, and a failure to
            // open the folder for cleanup.
            LOGGER.log(Level.SEVERE, "Error during compression", e);
            System.exit(-1);
        }
    }

    /**
     * Deletes children depth first and then the path itself. Each failure is logged and swallowed,
     * and a child that cannot be removed makes its parent's delete fail as well, which is also
     * logged.
     */
    private static void cleanupRecursively(Path path) {
        try {
            LOGGER.log(Level.INFO, "Going to delete :: {0}", path);
            if (Files.isDirectory(path)) {
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                    for (Path entry : entries) {
                        cleanupRecursively(entry);
                    }
                }
            }
            Files.delete(path);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while trying to delete ", e);
        }
    }

    /**
     * Each jar is extracted and rebuilt at its original path as a store-only (-mx0) archive. Jars
     * that fail to extract or to rebuild are left untouched.
     */
    private static void compressAllJarsToZeroLevel(Path source, Path tempPathToExtract, String sevenzaPath) throws IOException {
        final String tempPath = tempPathToExtract.toFile().getAbsolutePath();
        // try-with-resources closes the stream, which releases the directory handles that
        // Files.walk keeps open.
        try (Stream<Path> paths = Files.walk(source)) {
            paths
                    .filter(path -> path.toFile().getAbsolutePath().endsWith(".jar"))
                    .forEach((jarFilePath) -> {
                        String jarFileName = jarFilePath.getFileName().toString();
                        LOGGER.log(Level.INFO, "JAR FILE NAME : " + jarFileName);
                        
                        // If the jar is in the exclude list, skip ultra-level processing.
                        if (!jarsToExcludeFromUltraLevelCompression.contains(jarFileName)) {
                            // The scratch folder is the jar name up to its last dot plus _TMP, so
                            // core.jar gets _TEMP/core_TMP, and the moved original later sits
                            // beside it as _TEMP/core_TMP.jar.
                            String extractJarToTmpFolder = tempPath + File.separator + jarFileName.substring(0, jarFileName.lastIndexOf(".")) + "_TMP";
                            LOGGER.log(Level.INFO, "DESTINATION DIR : " + extractJarToTmpFolder);
                            new File(extractJarToTmpFolder).mkdirs();
                            Path extractJarToTmpFolderPath = new File(extractJarToTmpFolder).toPath();

                            // A non-zero status, including -1 for an empty jar, leaves the jar
                            // where it is, and only the scratch folder is removed.
                            int status = unzipWith7ZA(jarFilePath, extractJarToTmpFolderPath, sevenzaPath);

                            // The original jar must be moved aside before compressJar, otherwise 7za's "a"
                            // would add into the existing archive instead of creating a new one. It is
                            // deleted once the rebuild succeeds, and put back if the rebuild fails.
                            if (status == 0) {
                                File originalJar = new File(extractJarToTmpFolder + ".jar");
                                // renameTo returns false instead of throwing. When it fails there
                                // is no moved copy, so the failure branch below leaves the jar
                                // alone.
                                boolean moved = jarFilePath.toFile().renameTo(originalJar);
                                LOGGER.log(Level.INFO, "File move status : " + moved);
                                // The rebuilt jar is written to the jar's original absolute path.
                                if (compressJar(extractJarToTmpFolderPath, jarFilePath.toFile().getAbsolutePath(),  sevenzaPath) == 0) {
                                    originalJar.delete();
                                } else if (moved) {
                                    jarFilePath.toFile().delete();
                                    originalJar.renameTo(jarFilePath.toFile());
                                }
                            }
                            // Same-named jars share this scratch folder, so it goes as soon as this jar is done.
                            cleanupRecursively(extractJarToTmpFolderPath);
                        } else {
                            LOGGER.log(Level.INFO, "Skipping {0} jar from ultra level compression ..", jarFileName);
                        }
                    });
        }

        // Each jar's scratch folder is already gone; this removes the emptied scratch root.
        deleteRecursively(Paths.get(tempPath));
    }

    /**
     * Adds everything inside compressFolder to the archive at destinationPath with no compression
     * and no stored creation, modify or access times. Returns 7za's exit code, or -1 if starting
     * or waiting on the process throws.
     */
    private static int compressJar(Path compressFolder, String destinationPath, String sevenzaPath) {
        // Stays -1 when 7za could not be started or waited on.
        int exitCode = -1;
        try {
            LOGGER.log(Level.INFO, "Going to compress folder {0} to {1}", new Object[]{compressFolder, destinationPath});
            try {
                File archiveFile = new File(destinationPath);

                // Use -mx0 for no compression
                ProcessBuilder builder = new ProcessBuilder(
                        sevenzaPath,
                        "a", // add/update
                        archiveFile.getAbsolutePath(),
                        compressFolder.toFile().getAbsolutePath() + "/*", // add everything inside
                        "-mx0", // no compression
                        "-mcu=on", // use UTF-8 for non-ASCII file names
                        "-mtc=off", // don't store Creation time
                        "-mtm=off", // don't store Modify time
                        "-mta=off"// don't store Access time

                );

                builder.redirectErrorStream(true);

                // The command is logged only after start, so it does not appear in the log when
                // start throws.
                Process process = builder.start();
                LOGGER.log(Level.INFO, "CMD TO EXECUTE : {0} ", builder.command());
                // Log output from 7za
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LOGGER.log(Level.INFO, "[INFO - 7za Output] {0}", line);
                    }
                }

                // As in unzipWith7ZA, the wait begins only after stdout has been read to its end.
                exitCode = process.waitFor();
                if (exitCode == 0) {
                    LOGGER.log(Level.INFO, "Compression successful for: {0}", archiveFile.getName());
                } else {
                    LOGGER.log(Level.WARNING, "Extraction failed with code {0}", exitCode);
                }

            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Invoking 7za for extraction failed...!", e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Invoking 7za for extraction failed...!", e);
        }
        return exitCode;
    }

    /**
     * Removes a whole tree, including path itself, and does nothing when path is absent. Reverse
     * path ordering puts each child before its parent, such as /t/a/b.txt before /t/a before /t,
     * so each directory is already empty when it is deleted.
     */
    private static void deleteRecursively(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                paths
                        .sorted(Comparator.reverseOrder())
                        .forEach(p -> {
                            try {
                                Files.delete(p);
                            } catch (IOException e) {
                                // A failure is logged and the walk goes on, but an undeletable
                                // file also leaves each folder above it in place.
                                LOGGER.log(Level.SEVERE, "Failed to delete: " + p + " - " + e.getMessage());
                            }
                        });
            }
        }
    }

}
