/*
 * Disk-backed LargeSourceSet that reads source files lazily from .lst/.ast files under an LST
 * directory, grouped by module directory. It records each recipe run's results in a run directory
 * as pages: paired .map (JSON edit list) and .lst (after files) files, with files that have errors
 * kept in separate errors- pages. The constructor builds the index and reloads edit files and
 * count maps left by an earlier run; the recipe loop then calls setRecipe, beforeCycle, edit or
 * generate, and afterCycle. edit walks the LSTs in order alongside the pending edits of the
 * previous cycle, maps each file, and flushes every page that reaches segmentSize. When yielding,
 * edit stops after a batch of files, and the next call skips files up to lastYieldedSourceIndex;
 * the edit files and counts of each batch are tagged with that index.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.StreamReadConstraints;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.serialization.lst.LstIndex;
import io.moderne.serialization.lst.LstIterator;
import io.moderne.serialization.visitor.EditWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.openrewrite.Changeset;
import org.openrewrite.LargeSourceSet;
import org.openrewrite.Recipe;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.xml.tree.Xml;

@SuppressWarnings("Convert2MethodRef")
public class ModerneLargeSourceSet implements LargeSourceSet {
    /**
     * Default upper bound on the number of source files held in one page before it is written out.
     */
    public final static int DEFAULT_SEGMENT_SIZE = 200;
    public final static int DEFAULT_MAX_STRING_LENGTH = Integer.MAX_VALUE;

    /**
     * Built for the format version read from scm.properties. It writes the .lst pages and supplies
     * the Jackson mapper for the .map files.
     */
    final TreeSerializer serializer;
    /**
     * Index over the LST files and the style files, both grouped by module directory.
     */
    final LstIndex index;

    /**
     * Glob patterns; a source file matching any of them is skipped by edit and never counted.
     */
    @Nullable
    private final List<String> excludedFiles;

    /**
     * When set and a yield flag is present, edit processes at most this many new source files per
     * call before raising the flag.
     */
    @Nullable
    private final Integer sourceFileYieldLimit;

    /**
     * Last MavenSettings seen on a Maven document. It persists across edit calls and is copied
     * onto later documents that lack settings.
     */
    @Nullable
    private MavenSettings mavenSettings;

    private final static Counter settingsRepairCounter = Metrics.counter("moderne.ast.maven.settings.repaired");

    /**
     * Path to the recipe run directory to write edits within.
     */
    private final Path runDirectory;
    final int prefetch;

    /**
     * The maximum number of LSTs that will be in an edit segment.
     */
    final int segmentSize;

    /**
     * Pages with errors, sorted by name. The field stays null until a page is written or found on
     * disk.
     */
    @Nullable
    List<File> errorFiles;

    /**
     * Regular edit pages, kept the same way as errorFiles.
     */
    @Nullable
    List<File> editFiles;

    /**
     * The recipe stack for the current recipe run.
     */
    @Nullable
    private List<Recipe> recipeStack;
    /**
     * Set by the three-argument edit. When non-null, it enables skipping already processed files,
     * the yield check, and reloading edit files in beforeCycle.
     */
    @Nullable
    private AtomicBoolean yieldFlag;
    /**
     * Number of source files handled by earlier batches. It is also the suffix of the page names
     * and count keys written in this batch.
     */
    private Integer lastYieldedSourceIndex;

    /**
     * Holds sourceFileCount as decimal text; it is rewritten after every edit call and read back
     * by the constructor.
     */
    private Path sourcesCountFile;
    private final Path editCountFile;

    /**
     * Maps a yield index (as a string) to the number of edits written for that batch, persisted in
     * edit.count.map.
     */
    final Map<String, String> editCounts;
    private final Path errorCountFile;

    final Map<String, String> errorCounts;

    /**
     * Distinct source files visited in the current cycle, including files skipped as already
     * yielded; reset in beforePhase and beforeCycle.
     */
    private int sourceFileCount;

    /**
     * Filtered changesets cached per filter; cleared at the start of each cycle because the edits
     * change.
     */
    private final Map<ChangesetFilter, FilteredChangeset> changesets =
            Collections.synchronizedMap(new ChangesetCache(this));

    /**
     * Convenience form with no prefetch, the default segment size and no yield limit.
     */
    public ModerneLargeSourceSet(@Nullable ClassLoader classLoader, Path lstDirectory, Path recipeRunDirectory, @Nullable List<String> excludedFiles) {
        this(classLoader, lstDirectory, recipeRunDirectory, 0, excludedFiles, DEFAULT_SEGMENT_SIZE, null);
        this.lastYieldedSourceIndex = 0;
    }

    public ModerneLargeSourceSet(@Nullable ClassLoader classLoader, Path lstDirectory, Path recipeRunDirectory, int prefetch, @Nullable List<String> excludedFiles, int segmentSize, @Nullable Integer sourceFileYieldLimit) {
        this.prefetch = prefetch;
        this.segmentSize = segmentSize;
        this.sourceFileYieldLimit = sourceFileYieldLimit;
        this.excludedFiles = excludedFiles;

        // The version is read first because both the serializer and the index are built for it.
        LstFormatVersion lstFormatVersion = readLstFormatVersion(lstDirectory);
        this.serializer = TreeSerializer.builder()
                .classLoader(classLoader)
                .lstVersion(lstFormatVersion)
                .build();

        this.runDirectory = recipeRunDirectory;

        // The key is the file's parent directory relative to lstDirectory; for example,
        // lstDirectory/0/a/b.lst is grouped under "0/a".
        Collector<Path, ?, Map<String, List<Path>>> moduleGrouping =
                Collectors.groupingBy(path -> lstDirectory.relativize(path.resolve("..").normalize()).toString());
        // Two walks are opened because each stream can be consumed only once: one for LST files
        // and one for style files.
        try (Stream<Path> lstPathStream = Files.walk(lstDirectory);
             Stream<Path> stylePathStream = Files.walk(lstDirectory)) {
            // Sorting gives the same file order on every call, which edit depends on when it pairs
            // LST files with pending edits in sequence.
            this.index = new LstIndex(
                    lstPathStream
                            .filter(path -> path.toString().endsWith(".lst") || path.toString().endsWith(".ast"))
                            .sorted()
                            .collect(moduleGrouping),
                    stylePathStream
                            .filter(path -> path.toString().endsWith(".styles"))
                            .sorted()
                            .collect(moduleGrouping),
                    StreamReadConstraints.builder()
                            .maxNestingDepth(2000)
                            .maxStringLength(Integer.MAX_VALUE)
                            .build(),
                    lstFormatVersion,
                    segmentSize
            );
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        editCountFile = recipeRunDirectory.resolve("edit.count.map");
        errorCountFile = recipeRunDirectory.resolve("error.count.map");
        editCounts = new HashMap<>();
        errorCounts = new HashMap<>();
        // Must run after the count file paths and maps above are assigned, because loadCountMap
        // reads and fills them.
        loadEditFiles();

        sourcesCountFile = recipeRunDirectory.resolve("sources.count");
        if (Files.exists(sourcesCountFile)) {
            try {
                // Parsed as a decimal int; non-numeric content throws NumberFormatException out of
                // the constructor.
                sourceFileCount = Integer.parseInt(new String(Files.readAllBytes(sourcesCountFile)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        this.lastYieldedSourceIndex = 0;
    }

    /**
     * Returns the trimmed lstFormatVersion property parsed by fromString. Falls back to V1 when
     * the file or the property is missing, or when an IOException or NumberFormatException is
     * raised.
     */
    private static LstFormatVersion readLstFormatVersion(Path lstDirectory) {
        try {
            Path scmPropertiesPath = lstDirectory.resolve("scm.properties");
            if (Files.exists(scmPropertiesPath)) {
                Properties scmProperties = new Properties();
                try (BufferedReader reader = Files.newBufferedReader(scmPropertiesPath)) {
                    scmProperties.load(reader);
                    return Optional.ofNullable(scmProperties.get("lstFormatVersion"))
                            .map(Object::toString)
                            .map(String::trim)
                            .map(LstFormatVersion::fromString)
                            .orElse(LstFormatVersion.V1);
                }
            }
        } catch (IOException | NumberFormatException ignored) {
            // fallback
        }
        return LstFormatVersion.V1;
    }

    /**
     * Given a list of LST artifact jars extract into the provided LST directory.
     */
    @SneakyThrows
    public static void extract(List<File> lstJarFiles, File lstDirectory, @Nullable Long totalWeight, OpenOption... options) {
        // With no options, the default behaves as CREATE.
        if (options.length == 0) {
            options = new OpenOption[]{StandardOpenOption.CREATE};
        }

        // For an existing directory, CREATE_NEW is checked first and fails. TRUNCATE_EXISTING
        // deletes the directory and extraction continues. CREATE alone keeps the earlier
        // extraction and returns. If none of these options is given, mkdirs below returns false
        // and the call throws.
        if (lstDirectory.exists()) {
            if (containsOption(options, StandardOpenOption.CREATE_NEW)) {
                throw new IllegalStateException("LST directory " + lstDirectory + " already exists.");
            } else if (containsOption(options, StandardOpenOption.TRUNCATE_EXISTING) && !deleteRecursively(lstDirectory)) {
                throw new IllegalStateException("Unable to delete LST directory " + lstDirectory);
            } else if (containsOption(options, StandardOpenOption.CREATE)) {
                return;
            }
        }

        // mkdirs returns false if the directory already exists, so this is also reached for an
        // existing directory left in place.
        if (!lstDirectory.mkdirs()) {
            throw new IllegalStateException("Unable to create LST directory " + lstDirectory);
        }

        // The jar's position becomes a top-level directory so jars with the same inner paths do
        // not collide: entry a/b.lst of the second jar lands in lstDirectory/1/a/b.lst.
        for (int i = 0; i < lstJarFiles.size(); i++) {
            File lstJar = lstJarFiles.get(i);
            if (totalWeight != null) {
                checkLstSize(lstJar, totalWeight);
            }
            try (JarFile jar = new JarFile(lstJar)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();
                    if (jarEntry.getName().endsWith(".lst") ||
                        jarEntry.getName().endsWith(".ast")) {
                        try (InputStream is = jar.getInputStream(jarEntry)) {
                            Path to = lstDirectory.toPath().resolve(i + "/" + jarEntry.getName());
                            // The normalized target must stay under lstDirectory; an entry name
                            // whose ".." segments would leave it is rejected.
                            if (!to.normalize().startsWith(lstDirectory.toPath().normalize())) {
                                throw new IOException("Bad zip entry");
                            }
                            File dir = to.toFile().getParentFile();
                            if (!dir.exists() && !dir.mkdirs()) {
                                throw new IOException("Unable to create LST file because its directory could not be created " + dir);
                            }
                            Files.copy(is, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (jarEntry.getName().endsWith(".styles")) {
                        try (InputStream is = jar.getInputStream(jarEntry)) {
                            Path to = lstDirectory.toPath().resolve(i + "/" + jarEntry.getName());
                            if (!to.normalize().startsWith(lstDirectory.toPath().normalize())) {
                                throw new IOException("Bad zip entry");
                            }
                            File dir = to.toFile().getParentFile();
                            if (!dir.exists() && !dir.mkdirs()) {
                                throw new IOException("Unable to create style file because its directory could not be created " + dir);
                            }
                            Files.copy(is, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (jarEntry.getName().endsWith(".properties")) {
                        // "scm.properties" is a special file, it won't be in a module directory
                        boolean scm = "scm.properties".equals(jarEntry.getName());
                        try (InputStream is = jar.getInputStream(jarEntry)) {
                            // scm.properties goes to the root, where readLstFormatVersion looks
                            // for it. With several jars, the last jar's copy replaces the earlier
                            // ones.
                            Path to = lstDirectory.toPath().resolve(scm ? jarEntry.getName() : i + "/" + jarEntry.getName());
                            if (!to.normalize().startsWith(lstDirectory.toPath().normalize())) {
                                throw new IOException("Bad zip entry");
                            }
                            File dir = to.toFile().getParentFile();
                            if (!dir.exists() && !dir.mkdirs()) {
                                throw new IOException("Unable to create properties file because its directory could not be created " + dir);
                            }
                            Files.copy(is, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * The reverse sort puts children before their parents. allMatch stops at the first failed
     * delete and returns false.
     */
    private static boolean deleteRecursively(File dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            return paths.sorted(Comparator.reverseOrder()).map(Path::toFile).allMatch(File::delete);
        }
    }

    @SneakyThrows
    private static void checkLstSize(File lstFile, long totalWeight) {
        // Only .lst and .ast entries are counted; style and properties files do not affect the
        // check.
        int lstCount = 0;
        try (JarFile jar = new JarFile(lstFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                if (jarEntry.getName().endsWith(".lst") || jarEntry.getName().endsWith(".ast")) {
                    lstCount++;
                }
            }
        }

        // an artifact that stores all of its source files in a single heavy LST file is rejected
        if (lstCount == 1 && totalWeight > 700_000) {
            throw new IllegalArgumentException("This LST is too large to be processed by Nimbrel as it was produced by an older version of the build plugins or CLI. " +
                                               "Please update to the latest plugin version ( https://docs.nimbrel.example/release/releases ) or CLI version ( https://docs.nimbrel.example/nimbrel-cli/cli-intro ) " +
                                               "and re-generate the LST. Large LSTs can successfully be processed by Nimbrel starting with the 2023-06-18 release.");
        }
    }

    /**
     * Page names start with errors- or edits- followed by the write time in nanoseconds (see
     * writePage), so sorting by name follows write order. If no files are found, the fields keep
     * their previous values.
     */
    private void loadEditFiles() {
        File[] errorFileArray = runDirectory.toFile().listFiles(file ->
                file.getName().endsWith(".map") && file.getName().startsWith("errors-"));
        if (errorFileArray != null && errorFileArray.length > 0) {
            errorFiles = new ArrayList<>(errorFileArray.length);
            Collections.addAll(errorFiles, errorFileArray);
            errorFiles.sort(Comparator.comparing(File::getName));
        }

        File[] editFileArray = runDirectory.toFile().listFiles(file ->
                file.getName().endsWith(".map") && file.getName().startsWith("edits-"));
        if (editFileArray != null && editFileArray.length > 0) {
            editFiles = new ArrayList<>(editFileArray.length);
            Collections.addAll(editFiles, editFileArray);
            editFiles.sort(Comparator.comparing(File::getName));
        }

        loadCountMap(editCountFile, false);
        loadCountMap(errorCountFile, true);
    }

    /**
     * Each line has the form key=value. Lines that do not split into exactly two parts are
     * dropped, a duplicate key makes toMap throw IllegalStateException, and loaded entries
     * overwrite same-named keys already in the map.
     */
    private void loadCountMap(Path countFile, boolean isErrors) {
        if (Files.exists(countFile)) {
            try (Stream<String> lines = Files.lines(countFile)) {
                Map<String, String> countMap = lines.map(line -> line.split("="))
                        .filter(s -> s.length == 2)
                        .collect(Collectors.toMap(t -> t[0].trim(), t -> t[1].trim()));
                if (isErrors) {
                    errorCounts.putAll(countMap);
                } else {
                    editCounts.putAll(countMap);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Identity comparison is enough because the standard options are enum constants.
     */
    private static boolean containsOption(OpenOption[] options, OpenOption openOption) {
        for (OpenOption option : options) {
            if (option == openOption) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setRecipe(List<Recipe> recipe) {
        // The stack is recorded in every Delete edit made during the run.
        this.recipeStack = recipe;
    }

    public void beforePhase() {
        this.sourceFileCount = 0;
    }

    @Override
    public void beforeCycle() {
        this.sourceFileCount = 0;
        // Cached changesets were built from the previous cycle's edits and would be stale.
        changesets.clear();
        // when yielding, the edit files written so far are reloaded
        if (this.yieldFlag != null) {
            loadEditFiles();
        }
    }

    @Override
    public ModerneLargeSourceSet generate(@Nullable Collection<? extends SourceFile> sourceFiles) {
        // Without a yield index, pages are tagged with 0.
        return generate(sourceFiles, 0);
    }

    /**
     * Adds the given generated source files as edits.
     *
     * @param sourceFiles             The generated source files.
     * @param lastYieldedSourceIndex  The index of the last yielded source file.
     * @return This LargeSourceSet.
     */
    public ModerneLargeSourceSet generate(@Nullable Collection<? extends SourceFile> sourceFiles, Integer lastYieldedSourceIndex) {
        // Generated files have no "before" in the LSTs. Each one is stored as a PathEdit with
        // after index -1, and a file for which hasErrors is true goes to the error pages.
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            return this;
        }
        Timer.Sample sample = Timer.start();
        EditPage errorPage = new EditPage();
        EditPage changedPage = new EditPage();

        // Unlike edit, generate appends its pages directly to the instance lists, so they must
        // exist first.
        if (this.errorFiles == null) {
            this.errorFiles = new ArrayList<>();
        }
        if (this.editFiles == null) {
            this.editFiles = new ArrayList<>();
        }

        for (SourceFile sourceFile : sourceFiles) {
            boolean hasErrors = hasErrors(sourceFile);
            EditPage pageToUse = hasErrors ? errorPage : changedPage;
            pageToUse.add(
                    mapEdit(new PathEdit(sourceFile.getSourcePath().toString(), -1)),
                    sourceFile
            );
            // Each page is written as soon as it holds segmentSize files.
            flushPageIfFull(pageToUse, hasErrors ? this.errorFiles : this.editFiles, hasErrors, lastYieldedSourceIndex);
        }
        // Writes the partly filled pages; writePage does nothing for an empty page.
        writePage(errorPage, this.errorFiles, true, lastYieldedSourceIndex);
        writePage(changedPage, this.editFiles, false, lastYieldedSourceIndex);

        sample.stop(generateTimer);
        return this;
    }

    /**
     * Runs the given SourceFile map, which may be preceded/overridden
     * by pending edits to individual source files.
     *
     * @param map A map to apply to the recipe's data.
     */
    public ModerneLargeSourceSet edit(UnaryOperator<SourceFile> map, AtomicBoolean yieldFlag, Integer lastYieldedSourceIndex) {
        // Stored in fields so that the one-argument edit and later beforeCycle calls see them.
        this.yieldFlag = yieldFlag;
        this.lastYieldedSourceIndex = lastYieldedSourceIndex;
        return edit(map);
    }

    @Override
    public ModerneLargeSourceSet edit(UnaryOperator<SourceFile> map) {
        // Pages written during this call go into fresh lists; flushEdits merges them with the
        // older ones at the end.
        Timer.Sample sample = Timer.start();
        EditPage errorPage = new EditPage();
        EditPage changedPage = new EditPage();
        List<File> errorFiles = new ArrayList<>();
        List<File> editFiles = new ArrayList<>();

        // Paths already visited; a path that appears again in a later LST is skipped without being
        // counted.
        Set<Path> encountered = new HashSet<>();
        try {
            // Error pages are read first. applyPendingEdits re-maps leading generated-file edits
            // and returns the first edit for an existing file, or null.
            EditIterator errorEditIterator = new EditIterator(this, this.errorFiles);
            Edit errorEdit = applyPendingEdits(map, errorEditIterator, errorPage, errorFiles, true, lastYieldedSourceIndex);
            EditIterator editIterator = new EditIterator(this, this.editFiles);
            Edit edit = applyPendingEdits(map, editIterator, changedPage, editFiles, false, lastYieldedSourceIndex);
            LstIterator lsti = index.iterator(true);

            nextSourceFile:
            while (lsti.hasNext()) {
                // Example: a limit of 100 and lastYieldedSourceIndex 200 stop the loop once the
                // count reaches 300, that is after 200 skipped and 100 newly processed files.
                if (sourceFileYieldLimit != null && yieldFlag != null && sourceFileCount >= sourceFileYieldLimit + lastYieldedSourceIndex) {
                    yieldFlag.set(true); // we have processed all the source files in the file batch
                    break;
                }

                SourceFile sourceFile = lsti.nextSourceFile();
                if (sourceFile == null) {
                    // no more source files
                    break;
                }

                if (excludedFiles != null && !excludedFiles.isEmpty()) {
                    Path relativeSourceFile = Paths.get(".").resolve(sourceFile.getSourcePath().normalize());
                    for (String excludedFile : excludedFiles) {
                        PathMatcher pathMatcher = relativeSourceFile.getFileSystem().getPathMatcher("glob:" + excludedFile);
                        if (pathMatcher.matches(relativeSourceFile)) {
                            continue nextSourceFile;
                        }
                    }
                }

                if (encountered.add(sourceFile.getSourcePath())) {
                    if (sourceFile instanceof Xml.Document) {
                        Xml.Document maybeDoc = (Xml.Document) sourceFile;
                        // If the sourceFile is an Xml document with MavenResolutionResult but without MavenSettings,
                        // assign our cached mavenSettings to the MavenResolutionResult
                        sourceFile = maybeDoc.getMarkers()
                                .findFirst(MavenResolutionResult.class)
                                .map(mrr -> {
                                    // Settings are remembered from any Maven document that has
                                    // them; only documents visited after that are repaired, each
                                    // one counted in the metric.
                                    if (mrr.getMavenSettings() != null) {
                                        mavenSettings = mrr.getMavenSettings();
                                    } else if (mavenSettings != null) {
                                        settingsRepairCounter.increment();
                                        return maybeDoc.withMarkers(
                                                maybeDoc.getMarkers()
                                                        .computeByType(mrr, (original, ret) -> original.withMavenSettings(mavenSettings))
                                        );
                                    }
                                    return maybeDoc;
                                })
                                .orElse(maybeDoc);
                    }

                    // Counted before the yield skip, so the count reflects the position in the
                    // full file sequence.
                    sourceFileCount++;
                    // A pending edit applies only if it is the next one in order and its before
                    // path equals this file's path.
                    boolean sourceFileHasEdit = edit != null && sourceFile.getSourcePath().toString().equals(edit.getBeforePath());
                    boolean sourceFileHasError = errorEdit != null && sourceFile.getSourcePath().toString().equals(errorEdit.getBeforePath());
                    if (yieldFlag != null && sourceFileCount <= lastYieldedSourceIndex) {
                        // if we are yielding, we need to skip the files that we already processed
                        if (sourceFileHasEdit) {
                            // we have an edit for this file, but we must have already applied it
                            // so ask for the next pending edit
                            edit = editIterator.hasNext() ? editIterator.nextEdit() : null;
                        } else if (sourceFileHasError) {
                            // we had an error for this file, but we must have already failed processing it
                            // so ask for the next pending edit
                            errorEdit = errorEditIterator.hasNext() ? errorEditIterator.nextEdit() : null;
                        }
                        continue;
                    }

                    SourceFile afterFile;
                    if (!sourceFileHasEdit && !sourceFileHasError) {
                        // With no pending edit, the recipe maps the original LST file.
                        afterFile = map.apply(sourceFile);
                    } else {
                        // With a pending edit, the recipe maps the previous cycle's after file. A
                        // pending Delete has a null after file, so the file stays deleted and the
                        // map is not called.
                        afterFile = sourceFileHasEdit ? edit.getAfter() : errorEdit.getAfter();
                        if (afterFile != null) {
                            afterFile = map.apply(afterFile);
                        }
                    }

                    if (afterFile == null) {
                        // The delete goes to the regular page even when the file had a pending
                        // error edit.
                        Edit deleteEdit = mapEdit(new ModerneLargeSourceSet$Edit$Delete(
                                sourceFile.getId(),
                                sourceFile.getSourcePath().toString(),
                                lsti.getLstGroup(),
                                lsti.getLstIndex(),
                                Collections.singletonList(recipeStack)));
                        changedPage.add(deleteEdit, null);
                        flushPageIfFull(changedPage, editFiles, false, lastYieldedSourceIndex);
                    } else {
                        // A file recorded with errors stays on the error pages in later cycles.
                        boolean hasErrors = sourceFileHasError || hasErrors(afterFile);
                        Edit sourceEdit;
                        // An identity check: the map returning the same instance counts as no
                        // change.
                        if (afterFile != sourceFile) {
                            // The pending edit's before path is carried forward so a file renamed
                            // in an earlier cycle still refers to its original path.
                            String beforePath = sourceFileHasEdit ? edit.getBeforePath() :
                                    sourceFileHasError ? errorEdit.getBeforePath() :
                                            sourceFile.getSourcePath().toString();
                            Result result = new Result(sourceFile, afterFile);
                            // The diff is taken against the original LST file, so a cycle that
                            // reverts an earlier change leaves no edit for the file.
                            String diff = result.diff(Paths.get(""), new DiffOptions());
                            // An empty diff records nothing for this file, but its pending edit is still consumed.
                            if (diff.isEmpty()) {
                                if (sourceFileHasEdit) {
                                    edit = editIterator.hasNext() ? editIterator.nextEdit() : null;
                                } else if (sourceFileHasError) {
                                    errorEdit = errorEditIterator.hasNext() ? errorEditIterator.nextEdit() : null;
                                }
                                continue;
                            }
                            result = new Result(sourceFile, afterFile);
                            // An empty DiffContext diff marks the change as invisible.
                            String editContext = result.diff(Paths.get(""), new DiffContext(this));
                            sourceEdit = new ChangeEdit(
                                    sourceFile.getId(),
                                    beforePath,
                                    afterFile.getSourcePath().toString(),
                                    changedPage.getSourceFiles().size(),
                                    lsti.getLstGroup(),
                                    lsti.getLstIndex(),
                                    editContext.isEmpty()
                            );
                        } else if (sourceFileHasEdit) {
                            // The recipe left the previous after file untouched, so the pending
                            // edit is kept and the earlier cycle's change survives.
                            sourceEdit = edit;
                        } else if (sourceFileHasError) {
                            sourceEdit = errorEdit;
                        } else {
                            // we haven't made any changes to this file, so we don't need to add an edit for it
                            continue;
                        }
                        EditPage pageToUse = hasErrors ? errorPage : changedPage;
                        pageToUse.add(mapEdit(sourceEdit), afterFile);
                        flushPageIfFull(pageToUse, hasErrors ? errorFiles : editFiles, hasErrors, lastYieldedSourceIndex);
                    }

                    if (sourceFileHasEdit) {
                        // Each consumed pending edit advances its iterator so the next LST file is
                        // compared with the following edit.
                        edit = editIterator.hasNext() ? editIterator.nextEdit() : null;
                    } else if (sourceFileHasError) {
                        errorEdit = errorEditIterator.hasNext() ? errorEditIterator.nextEdit() : null;
                    }
                }
            }

            // Writes the last pages, records counts and merges the kept older pages into the
            // instance lists.
            this.errorFiles = flushEdits(errorPage, errorFiles, this.errorFiles, true, lastYieldedSourceIndex);
            this.editFiles = flushEdits(changedPage, editFiles, this.editFiles, false, lastYieldedSourceIndex);

            // only sort the files if the yielding recipe run did not yield
            if (yieldFlag != null && !yieldFlag.get()) {
                this.editFiles.sort(Comparator.comparing(File::getName));
                this.errorFiles.sort(Comparator.comparing(File::getName));
            }

            // Persisted so that a new instance built on the same run directory starts from this
            // count.
            Files.write(sourcesCountFile, Integer.toString(sourceFileCount).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The timer is stopped even when an IOException aborts the pass.
            sample.stop(editTimer);
        }
        return this;
    }

    /**
     * Hook for subclasses to transform an edit before it is paged; the default returns it
     * unchanged. Edits carried over by applyPendingEdits do not pass through it.
     */
    protected Edit mapEdit(Edit edit) {
        return edit;
    }

    @Override
    public void afterCycle(boolean lastCycle) {
        if (lastCycle) {
            // Computes and caches the unfiltered changeset once the final cycle is complete.
            getChangeset();
        }
    }

    public void clearCache() {
        index.clearCache();
    }

    @Nullable
    private Edit applyPendingEdits(
            UnaryOperator<SourceFile> map,
            EditIterator editIterator,
            EditPage editPage,
            List<File> editFiles,
            boolean filesHaveErrors,
            Integer lastYieldedSourceIndex) {
        // Only the leading run of PathEdits, the generated files, is handled here; the loop stops
        // at the first other edit and returns it.
        Edit ref = editIterator.hasNext() ? editIterator.nextEdit() : null;
        while (ref instanceof PathEdit) {
            SourceFile sf = map.apply(ref.getAfter());
            // A generated file that the recipe deletes again leaves no edit.
            if (sf != null) {
                // The edit is kept as it is, paired with the newly mapped file.
                editPage.add(ref, sf);
                flushPageIfFull(editPage, editFiles, filesHaveErrors, lastYieldedSourceIndex);
            }
            ref = editIterator.hasNext() ? editIterator.nextEdit() : null;
        }
        return ref;
    }

    /**
     * Writes the rest of the edit page, records the edit count for the last yielded source index
     * and collects the edit files of this run.
     *
     * @param editPage      the page to flush
     * @param editFiles     the edit files written during this run
     * @param existingFiles the edit files that existed before this run
     * @param isErrors      true if the edit page holds errors, false if it holds regular edits.
     * @return The edit files written during this run together with the existing ones that were kept.
     */
    private List<File> flushEdits(
            EditPage editPage,
            List<File> editFiles,
            @Nullable List<File> existingFiles,
            boolean isErrors,
            Integer lastYieldedSourceIndex) {
        // The remainder must be written before counting, because the count formula assumes the
        // last file holds the partial page.
        writePage(editPage, editFiles, isErrors, lastYieldedSourceIndex);
        Map<String, String> fileCountMap = isErrors ? errorCounts : editCounts;
        // Example: segmentSize 200, three files written in this run, and a last page holding 50
        // edits gives 2 * 200 + 50 = 450. An empty last page was flushed when it filled up, so then
        // every file holds segmentSize edits. Only this run's files are counted, because older
        // files are added later.
        int count = editPage.getEdits().isEmpty() ? editFiles.size() * segmentSize
                : (editFiles.size() - 1) * segmentSize + editPage.getEdits().size();
        // The key is the yield index, so rerunning the same batch replaces its earlier count.
        fileCountMap.put(lastYieldedSourceIndex.toString(), String.valueOf(count));

        Path countsFile = isErrors ? errorCountFile : editCountFile;
        // The whole map is rewritten each time, covering every batch recorded so far.
        try (OutputStream out = Files.newOutputStream(countsFile)) {
            StringBuilder content = new StringBuilder();
            for (Map.Entry<String, String> entry : fileCountMap.entrySet()) {
                content.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
            }
            out.write(content.toString().getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (existingFiles != null) {
            for (File file : existingFiles) {
                // Example: with lastYieldedSourceIndex 200, edits-123-200.map is deleted and
                // edits-99-0.map is kept. Without yielding the index is 0, so each call replaces
                // all pages from the previous cycle.
                if (!file.getPath().endsWith("-" + lastYieldedSourceIndex + ".map")) {
                    editFiles.add(file);
                } else {
                    File pairedLstFile = file.toPath().resolveSibling(file.getName().replace(".map", ".lst")).toFile();
                    // edit files of the same yield index are deleted together with their lst files
                    if (!(file.delete() && pairedLstFile.delete())) {
                        throw new RuntimeException("Unable to delete edit file " + file);
                    }
                }
            }
        }
        return editFiles;
    }

    /**
     * See if the page is full - if it is write out the changes and list of edits and empty the page.
     *
     * @param editPage  current page holding the edits and corresponding source
     * @param editFiles the edit files written during this run
     * @param isErrors  true if the edit page holds errors, false if it holds regular edits.
     */
    private void flushPageIfFull(
            EditPage editPage,
            List<File> editFiles,
            boolean isErrors,
            Integer lastYieldedSourceIndex) {
        // A page counts as full once its source files reach segmentSize.
        if (editPage.getSourceFiles().size() >= segmentSize) {
            writePage(editPage, editFiles, isErrors, lastYieldedSourceIndex);
            editPage.clear();
        }
    }

    private void writePage(
            EditPage editPage,
            List<File> editFiles,
            boolean isErrors,
            Integer lastYieldedSourceIndex) {
        if (editPage.getEdits().isEmpty()) {
            return;
        }
        List<Edit> editsToWrite = editPage.getEdits();

        EditWriter editWriter = new EditWriter();
        // Edits and source files are paired by position. Only the after files of PathEdits are
        // rewritten through EditWriter before being written.
        List<SourceFile> sourceFiles = ListUtils.map(editPage.getSourceFiles(),
                (index, it) -> {
                    Edit edit = editsToWrite.get(index);

                    if (edit instanceof PathEdit) {
                        return (SourceFile) editWriter.visitNonNull(it, 0);
                    }
                    return it;
                });

        if (editsToWrite.isEmpty()) {
            return;
        }

        // Produces names like edits-<nanoTime>-200. The prefix is what loadEditFiles filters on,
        // and the suffix is what flushEdits matches.
        String baseFileName = String.format("%s-%s", (isErrors ? "errors" : "edits"),
                String.format("%s-%s", System.nanoTime(), lastYieldedSourceIndex));
        File editsFile = runDirectory.resolve(baseFileName + ".map").toFile();
        File lstFile = runDirectory.resolve(baseFileName + ".lst").toFile();
        try {
            // Jackson writes the edit list with each element's class under @c; the after files go
            // to the .lst file with the same base name.
            serializer.getMapper().writeValue(editsFile, editsToWrite);
            serializer.write(sourceFiles, null, lstFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only the .map file is listed; its .lst partner is found by replacing the extension.
        editFiles.add(editsFile);
    }

    private boolean hasErrors(SourceFile afterFile) {
        // The flag starts false and ChangeDetector sets it while visiting the tree.
        AtomicBoolean hasErrors = new AtomicBoolean(false);
        new ChangeDetector(this, hasErrors).visit(afterFile, 0);
        return hasErrors.get();
    }

    @Override
    public Changeset getChangeset() {
        // A filter with both fields null selects the unfiltered changeset.
        return getChangeset(new ChangesetFilter(null, null));
    }

    @Nullable
    @Override
    public SourceFile getBefore(Path sourcePath) {
        // Iterate through the LSTs, searching for the source file that matches `sourcePath`.
        LstIterator it = index.iterator(false);
        while (it.hasNext()) {
            SourceFile sf = it.nextSourceFile();
            if (sf != null && sf.getSourcePath().equals(sourcePath)) {
                return sf;
            }
        }
        return null;
    }

    public Changeset getChangeset(ChangesetFilter changesetFilter) {
        // computeIfAbsent builds at most one changeset per distinct filter key until beforeCycle
        // clears the cache.
        return changesets.computeIfAbsent(changesetFilter, filter -> new FilteredChangeset(this, filter));
    }

    private final static Timer editTimer = Timer.builder("moderne.lss.edit")
            .register(Metrics.globalRegistry);
    private final static Timer generateTimer = Timer.builder("moderne.lss.generate")
            .register(Metrics.globalRegistry);
    static final Counter pageIndexOffCounter = Metrics.counter("moderne.lss.edits.page.index.off");
    static final Timer loadEditPageTimer = Timer.builder("moderne.lss.load.edit.page")
            .register(Metrics.globalRegistry);

    public int getSourceFileCount() {
        return sourceFileCount;
    }

    /**
     * An edit in a large source set is a data object that represents a change to a source file.
     * They are serialized into a .map file that accompanies a .lst file.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
    public static abstract class Edit {

        transient EditPage page;

        /**
         * Used by Jackson to capture the type of objects
         */
        @JsonProperty("@c")
        public String getJacksonPolymorphicTypeTag() {
            return getClass().getName();
        }

        /**
         * Sets the position of the after file within its page; implementations without an after
         * file may ignore it.
         */
        public abstract <E extends Edit> E withAfterIndex(Integer index);

        @Nullable
        public abstract String getBeforePath();

        @Nullable
        public abstract SourceFile getAfter();

        /**
         * True if the change to the file leaves no visible diff.
         */
        public abstract boolean isInvisible();

        /**
         * The default throws; only edits tied to an LST location return a value.
         */
        public int getLstIndex() {
            throw new UnsupportedOperationException("LST index not supported.");
        }

        public String getLstGroup() {
            throw new UnsupportedOperationException("LST group not supported.");
        }
    }
}
