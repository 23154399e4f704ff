/*
 * Drives generation of Markdown documentation for a parsed repository. The constructor loads a
 * Repo and registers one writer per info class. generate parses and processes the repository,
 * writes a page per info through its writer, writes a list page per flag and the index pages,
 * seeds a '.obsidian' settings directory from classpath resources when it is absent, and can then
 * hand over to DocsWatcher. Writers call back into this class for link helpers, which are cached
 * per info and per flag, and for relativePath, which turns absolute page paths into escaped links
 * between pages. invalidate drops one info's cached helper so the next lookup rebuilds it.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.ExtractsInfo;
import com.ixdaren.ce.repomanager.info.Flag;
import com.ixdaren.ce.repomanager.info.FolderInfo;
import com.ixdaren.ce.repomanager.info.InternalRuleInfo;
import com.ixdaren.ce.repomanager.info.LogicInfo;
import com.ixdaren.ce.repomanager.info.PolicyInfo;
import com.ixdaren.ce.repomanager.info.Repo;
import com.ixdaren.ce.repomanager.info.SectionInfo;
import com.ixdaren.ce.repomanager.info.TypeInfo;
import com.ixdaren.markdowngenerator.table.Alignment;
import com.ixdaren.markdowngenerator.table.Table;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.escape.Escaper;
import com.google.common.net.PercentEscaper;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

public final class Docs {
    /**
     * Converts stopwatch milliseconds to seconds for the timing messages, so 1530 ms prints as
     * 1.53.
     */
    private static final double MILLIS_PER_SECOND = 1000.0;
    /**
     * Leaves letters, digits and -._~ unchanged and percent-encodes everything else, with a space
     * becoming %20 rather than '+'. It is applied per path segment so that slashes survive.
     */
    private static final Escaper RELATIVE_PATH_ESCAPER = new PercentEscaper("-._~", false);

    /**
     * Shared by every Docs instance. The constructor keys them by getTargetClass, so if two
     * writers reported the same class, only the later one would stay in the map.
     */
    private static final List<AnyInfoWriter> WRITER_LIST = ImmutableList.of(
            new FolderInfoWriter(),
            new PolicyInfoWriter(),
            new LogicInfoWriter(),
            new ExtractsInfoWriter(),
            new TestDataInfoWriter(),
            new SectionInfoWriter(),
            new InternalRuleInfoWriter(),
            new TypeInfoWriter()
    );

    private final Path repositoryPath;

    /**
     * Exact-class lookup table filled once in the constructor; see getWriter.
     */
    private final Map<Class<? extends AnyInfo>, AnyInfoWriter> writers = new HashMap<>();
    /**
     * Keyed by the info object itself, so hits depend on AnyInfo's equals and hashCode. Entries
     * stay until invalidate removes them.
     */
    private final Map<AnyInfo, LinkHelper<? extends AnyInfo>> helperCache = new HashMap<>();
    private final Map<Flag, LinkHelper<Flag>> flagHelperCache = new HashMap<>();

    private Repo repo;

    public Docs(Path repositoryPath) throws IOException {
        this.repositoryPath = repositoryPath;
        this.repo = new Repo(repositoryPath);
        WRITER_LIST.forEach(writer -> writers.put(writer.getTargetClass(), writer));
    }

    public Repo repo() {
        return repo;
    }

    /**
     * Deletes generated files first and empty directories second, so directories emptied by the
     * first pass are removed too. The '/.obsidian' settings directory is removed only when
     * includeConfig is set.
     */
    public void cleanup(boolean includeConfig) throws IOException {
        System.out.println("Deleting temporary directories in '/'...");
        repo.fs().deleteGeneratedDirsAndFiles("/");
        System.out.println("Deleting empty directories in '/'...");
        repo.fs().deleteEmptyDirs("/");

        if (includeConfig) {
            if (repo.fs().exists("/.obsidian")) {
                repo.fs().deleteDir("/.obsidian");

                System.out.println("'/.obsidian' directory deleted.");
            }
        }

        System.out.println("Cleanup complete.");
        repo.fs().printStats();
    }

    /**
     * processParsed receives three fresh, empty Repo.Changes objects. Writing then runs in three
     * timed phases: every info's page, then the per-flag list pages, then the index pages.
     */
    public void generate(boolean watch) throws IOException {
        repo.parseRoot();

        repo.processParsed(new Repo.Changes(), new Repo.Changes(), new Repo.Changes());

        Stopwatch stopwatch = Stopwatch.createUnstarted();
        stopwatch.reset().start();
        System.out.print("Writing infos... ");
        // getWriter throws IllegalArgumentException for an info class that has no registered
        // writer, which aborts the whole run.
        for (AnyInfo info : repo.getInfos()) {
            getWriter(info.getClass()).write(this, info);
        }
        System.out.println("Done in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) / MILLIS_PER_SECOND + ".");

        stopwatch.reset().start();
        System.out.print("Writing flags... ");
        writeFlags();
        System.out.println("Done in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) / MILLIS_PER_SECOND + ".");

        stopwatch.reset().start();
        System.out.print("Writing repository... ");
        writeRepository();
        System.out.println("Done in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) / MILLIS_PER_SECOND + ".");

        // Settings are seeded only when the directory is missing. An existing directory is left
        // untouched, even if some of its files are absent.
        Path obsidianConfigPath = repositoryPath.resolve(".obsidian");
        if (!obsidianConfigPath.toFile().exists()) {
            try {
                Files.createDirectories(obsidianConfigPath);

                // Files.copy without options throws FileAlreadyExistsException when the target
                // exists. That exception is caught below: the copies not yet made and the success
                // message are skipped, and generation carries on.
                Files.copy(
                        getClass().getResourceAsStream("/com/ixdaren/ce/repomanager/obsidian/app.json"),
                        obsidianConfigPath.resolve("app.json")
                );

                Files.copy(
                        getClass().getResourceAsStream("/com/ixdaren/ce/repomanager/obsidian/graph.json"),
                        obsidianConfigPath.resolve("graph.json")
                );

                Files.copy(
                        getClass().getResourceAsStream("/com/ixdaren/ce/repomanager/obsidian/workspace.json"),
                        obsidianConfigPath.resolve("workspace.json")
                );

                Files.copy(
                        getClass().getResourceAsStream("/com/ixdaren/ce/repomanager/obsidian/community-plugins.json"),
                        obsidianConfigPath.resolve("community-plugins.json")
                );

                Files.createDirectories(
                        obsidianConfigPath
                                .resolve("plugins")
                                .resolve("obsidian-front-matter-title-plugin")
                );

                Files.copy(
                        getClass().getResourceAsStream("/com/ixdaren/ce/repomanager/obsidian/plugins/obsidian-front-matter-title-plugin/data.json"),
                        obsidianConfigPath
                                .resolve("plugins").resolve("obsidian-front-matter-title-plugin")
                                .resolve("data.json")
                );

                Files.copy(
                        getClass().getResourceAsStream("/com/ixdaren/ce/repomanager/obsidian/plugins/obsidian-front-matter-title-plugin/main.js"),
                        obsidianConfigPath
                                .resolve("plugins").resolve("obsidian-front-matter-title-plugin")
                                .resolve("main.js")
                );

                Files.copy(
                        getClass().getResourceAsStream("/com/ixdaren/ce/repomanager/obsidian/plugins/obsidian-front-matter-title-plugin/manifest.json"),
                        obsidianConfigPath
                                .resolve("plugins").resolve("obsidian-front-matter-title-plugin")
                                .resolve("manifest.json")
                );

                System.out.println("Default '.obsidian' directory generated");
            } catch (FileAlreadyExistsException ignore) {
                // ignore
            }
        } else {
            System.out.println("'.obsidian' directory already exists");
        }

        repo.printLog();

        if (watch) {
            DocsWatcher watcher = new DocsWatcher(this);
            watcher.watch();
        }
    }

    /**
     * Builds one page per flag key in the repository's flag map. The header uses the flag name as
     * ID and passes a null info, so the page gets no parent link and no flags section.
     */
    void writeFlags() throws IOException {
        for (Flag flag : repo.getFlaggedInfo().keySet()) {
            LinkHelper<Flag> helper = getFlagHelper(flag);
            StringBuilder content = new StringBuilder();

            AnyInfoWriter.appendFileHeader(this, flag.name(), null, helper, content);

            Collection<AnyInfo> anyInfos = repo.getFlaggedInfo().get(flag);

            List<FolderInfo> folders = new ArrayList<>();
            List<PolicyInfo> policies = new ArrayList<>();
            List<LogicInfo> logics = new ArrayList<>();
            List<ExtractsInfo> extracts = new ArrayList<>();
            List<SectionInfo> sections = new ArrayList<>();
            List<InternalRuleInfo> internalRules = new ArrayList<>();
            List<TypeInfo> types = new ArrayList<>();

            // Sorts the flagged infos into buckets by type with an instanceof chain. Any other
            // info class fails Preconditions.checkArgument with IllegalArgumentException, which
            // ends generation.
            for (AnyInfo anyInfo : anyInfos) {
                if (anyInfo instanceof FolderInfo) {
                    folders.add((FolderInfo)anyInfo);
                } else if (anyInfo instanceof PolicyInfo) {
                    policies.add((PolicyInfo)anyInfo);
                } else if (anyInfo instanceof LogicInfo) {
                    logics.add((LogicInfo)anyInfo);
                } else if (anyInfo instanceof ExtractsInfo) {
                    extracts.add((ExtractsInfo)anyInfo);
                } else if (anyInfo instanceof SectionInfo) {
                    sections.add((SectionInfo)anyInfo);
                } else if (anyInfo instanceof InternalRuleInfo) {
                    internalRules.add((InternalRuleInfo)anyInfo);
                } else if (anyInfo instanceof TypeInfo) {
                    types.add((TypeInfo)anyInfo);
                } else {
                    Preconditions.checkArgument(false, "Unknown info type for flagging: " + anyInfo.getClass().getName());
                }
            }

            // Lists are appended in a fixed order. Every writer is called even with an empty list,
            // except the type writer, which is skipped when there are no types.
            getWriter(FolderInfo.class).appendList(this, helper, LinkHelper.Name.FULL, folders, content, null);
            getWriter(PolicyInfo.class).appendList(this, helper, LinkHelper.Name.FULL, policies, content, null);
            getWriter(LogicInfo.class).appendList(this, helper, LinkHelper.Name.FULL, logics, content, null);
            getWriter(ExtractsInfo.class).appendList(this, helper, LinkHelper.Name.FULL, extracts, content, null);
            getWriter(SectionInfo.class).appendList(this, helper, LinkHelper.Name.FULL, sections, content, null);
            getWriter(InternalRuleInfo.class).appendList(this, helper, LinkHelper.Name.FULL, internalRules, content, null);
            if (!types.isEmpty()) {
                getWriter(TypeInfo.class).appendList(this, helper, LinkHelper.Name.FULL, types, content, null);
            }

            helper.write(content);
        }
    }

    /**
     * Writes the '/index.gen.md' root page, whose front matter and intro are built by hand with
     * slug '/', plus up to four sub-index pages. A sub-index is written only when it has entries,
     * and only then gets a bullet on the root page. The root page is written last, once all its
     * bullets are known.
     */
    void writeRepository() throws IOException {
        LinkHelper<Void> rootHelper = LinkHelper.indexMd(this, Emoji.INDEX, "Repository", "/index.gen.md");
        StringBuilder rootContent = new StringBuilder();

        rootContent.append("---\n");
        rootContent.append("title: ").append(Emoji.INDEX.getValue()).append(" Repository").append("\n");
        rootContent.append("slug: /\n");
        rootContent.append("---\n");
        rootContent.append("# Cloudaware Compliance Engine v2\n");
        rootContent.append("\n");
        rootContent.append("## Policies Repository\n");
        rootContent.append("\n");
        rootContent.append("Warning!\n");
        rootContent.append("\n");
        rootContent.append("This alpha release of this repository.\n");
        rootContent.append("\n");
        rootContent.append("Breaking changes are submitted without notification.\n");
        rootContent.append("\n");
        rootContent.append("## Contents\n");
        rootContent.append("\n");

        // Folders come from the root's direct children with no availability filter, and each is
        // linked as its own bullet.
        Collection<FolderInfo> folders = repo.rootInfo().getChildren(FolderInfo.class);
        if (!folders.isEmpty()) {
            for (FolderInfo folder : folders) {
                rootContent
                        .append("- Policies in ")
                        .append(getHelper(folder).mdLinkTag(rootHelper, LinkHelper.Name.FULL))
                        .append("\n");
            }
        }

        // Sections, internal rules and types are taken from the root's direct children, keeping
        // only the available ones.
        Collection<SectionInfo> sections = repo.rootInfo().getChildren(SectionInfo.class).stream().filter(SectionInfo::isAvailable).collect(Collectors.toList());
        if (!sections.isEmpty()) {
            LinkHelper<Void> index = LinkHelper.indexMd(this, Emoji.SECTION, "Frameworks", "/frameworks/index.gen.md");
            StringBuilder content = new StringBuilder();

            content.append("---\n");
            content.append("title: ").append(Emoji.SECTION.getValue()).append(" Frameworks").append("\n");
            content.append("---\n");
            content.append("# ").append(Emoji.SECTION.getValue()).append(" Frameworks").append("\n");

            getWriter(SectionInfo.class).appendList(this, index, LinkHelper.Name.FULL, sections, content, "Frameworks");

            repo.fs().writeFileIfDifferent(index.mdPath(), content);

            rootContent
                    .append("- ").append(index.mdLinkTag(rootHelper, LinkHelper.Name.FULL))
                    .append("\n");
        }

        Collection<InternalRuleInfo> internalRules = repo.rootInfo().getChildren(InternalRuleInfo.class).stream().filter(InternalRuleInfo::isAvailable).collect(Collectors.toList());
        if (!internalRules.isEmpty()) {
            LinkHelper<Void> index = LinkHelper.indexMd(this, Emoji.INTERNAL_RULE, "Internal Rules", "/internal/rules/index.gen.md");
            StringBuilder content = new StringBuilder();

            content.append("---\n");
            content.append("title: ").append(Emoji.INTERNAL_RULE.getValue()).append(" Internal Rules").append("\n");
            content.append("---\n");
            content.append("# ").append(Emoji.INTERNAL_RULE.getValue()).append(" Internal Rules").append("\n");

            getWriter(InternalRuleInfo.class).appendList(this, index, LinkHelper.Name.FULL, internalRules, content, "Internal Rules");

            repo.fs().writeFileIfDifferent(index.mdPath(), content);

            rootContent
                    .append("- ").append(index.mdLinkTag(rootHelper, LinkHelper.Name.FULL))
                    .append("\n");
        }

        Collection<TypeInfo> types = repo.rootInfo().getChildren(TypeInfo.class).stream().filter(TypeInfo::isAvailable).collect(Collectors.toList());
        // Unlike the others, extracts are gathered from every info in the repository, not just the
        // root's children. The page is written if either types or extracts are present.
        Collection<ExtractsInfo> extracts = repo.getInfos(ExtractsInfo.class).stream().filter(ExtractsInfo::isAvailable).collect(Collectors.toList());
        if (!types.isEmpty() || !extracts.isEmpty()) {
            LinkHelper<Void> index = LinkHelper.indexMd(this, Emoji.TYPE, "Types & Extracts", "/types/index.gen.md");
            StringBuilder content = new StringBuilder();

            content.append("---\n");
            content.append("title: ").append(Emoji.TYPE.getValue()).append(" Types & ").append(Emoji.EXTRACTS.getValue()).append("Extracts").append("\n");
            content.append("---\n");
            content.append("# ").append(Emoji.TYPE.getValue()).append(" Types & ").append(Emoji.EXTRACTS.getValue()).append("Extracts").append("\n");

            getWriter(TypeInfo.class).appendList(this, index, LinkHelper.Name.FULL, types, content, Emoji.TYPE.getValue() + " Types");
            getWriter(ExtractsInfo.class).appendList(this, index, LinkHelper.Name.FULL, extracts, content, Emoji.EXTRACTS.getValue() + " Extracts");

            repo.fs().writeFileIfDifferent(index.mdPath(), content);

            rootContent
                    .append("- ").append(index.mdLinkTag(rootHelper, LinkHelper.Name.FULL))
                    .append("\n");
        }

        // Declared outside the if, but filled and written only when at least one flag exists.
        StringBuilder content = new StringBuilder();
        if (!repo.getFlaggedInfo().keySet().isEmpty()) {
            LinkHelper<Void> index = LinkHelper.indexMd(this, Emoji.BLUE_FLAG, "Lists", "/lists/index.gen.md");

            content.append("---\n");
            content.append("title: ").append(Emoji.BLUE_FLAG.getValue()).append(" Lists").append("\n");
            content.append("---\n");
            content.append("## Lists\n");
            content.append("\n");

            // The first row added serves as the header; Flag is left-aligned and Count
            // right-aligned.
            Table.Builder table = new Table.Builder()
                    .withAlignments(Alignment.LEFT, Alignment.RIGHT)
                    .addRow(
                            "Flag",
                            "Count"
                    );

            // Rows are sorted by friendly name rather than following the map's key order. A count
            // of zero shows as a blank cell.
            repo.getFlaggedInfo().keySet().stream()
                    .sorted(Comparator.comparing(Flag::getFriendlyName))
                    .forEach(flag -> {
                        LinkHelper<Flag> helper = getFlagHelper(flag);

                        table.addRow(
                                helper.mdLinkTag(index, LinkHelper.Name.FULL),
                                AnyInfoWriter.emptyIfZero(repo.getFlaggedInfo().get(flag).size())
                        );
                    });

            content
                    .append(table.build())
                    .append("\n");

            repo.fs().writeFileIfDifferent(index.mdPath(), content);

            rootContent
                    .append("- ").append(index.mdLinkTag(rootHelper, LinkHelper.Name.FULL))
                    .append("\n");
        }

        rootHelper.write(rootContent);
    }

    /**
     * Matches the exact runtime class. A subclass of a registered info class is not found and
     * raises IllegalArgumentException naming it.
     */
    AnyInfoWriter getWriter(Class<? extends AnyInfo> infoClass) {
        AnyInfoWriter anyInfoWriter = writers.get(infoClass);

        if (anyInfoWriter == null) {
            throw new IllegalArgumentException("Writer for info class " + infoClass.getName() + " not found");
        }

        return anyInfoWriter;
    }

    /**
     * Creates the helper through the info's writer on first request and reuses it afterwards.
     * Every link to one info therefore shares one helper until invalidate is called.
     */
    LinkHelper<? extends AnyInfo> getHelper(AnyInfo anyInfo) {
        if (helperCache.containsKey(anyInfo)) {
            return helperCache.get(anyInfo);
        }

        LinkHelper<? extends AnyInfo> out = getWriter(anyInfo.getClass()).createHelper(this, anyInfo);

        helperCache.put(anyInfo, out);

        return out;
    }

    /**
     * Typed lookup that requires asClass to equal the info's exact class, not a supertype, which
     * keeps the unchecked cast consistent with the helper the writer built. It shares helperCache
     * with the untyped variant, so either one may create the entry.
     */
    @SuppressWarnings("unchecked")
    <T> LinkHelper<T> getHelper(AnyInfo anyInfo, Class<T> asClass) {
        if (!asClass.equals(anyInfo.getClass())) {
            throw new IllegalArgumentException("Info " + anyInfo + " is not of type " + asClass.getName());
        }

        if (helperCache.containsKey(anyInfo)) {
            return (LinkHelper<T>) helperCache.get(anyInfo);
        }

        LinkHelper<? extends AnyInfo> out = getWriter(anyInfo.getClass()).createHelper(this, anyInfo);

        helperCache.put(anyInfo, out);

        return (LinkHelper<T>) out;
    }

    LinkHelper<Flag> getFlagHelper(Flag flag) {
        if (flagHelperCache.containsKey(flag)) {
            return flagHelperCache.get(flag);
        }

        String mdPath = "/lists/" + flag.getFileName() + ".gen.md";
        LinkHelper<Flag> out = new LinkHelper<>(
                this,
                flag,
                true,
                flag.getEmoji(),
                "flag",
                flag.getFriendlyName(),
                flag.getFriendlyName(),
                ImmutableSet.of(),
                mdPath
        );

        flagHelperCache.put(flag, out);
        return out;
    }

    /**
     * Affects only info helpers; the next getHelper call for this info builds a new one through
     * its writer.
     */
    void invalidate(AnyInfo anyInfo) {
        helperCache.remove(anyInfo);
    }

    /**
     * Returns a link from relativeTo's page to path. When relativeTo is null, it returns path
     * without its leading slash. Both paths are resolved against the working directory only to
     * compute the relation between them, and the page's parent directory is the base. Example:
     * from '/types/index.gen.md' to '/lists/a b.gen.md' the base is <cwd>/types, relativize gives
     * '../lists/a b.gen.md', and escaping yields '../lists/a%20b.gen.md'.
     */
    String relativePath(@Nullable LinkHelper<?> relativeTo, String path) {
        String p = removeFirstSlash(path);

        if (relativeTo != null) {
            Path relativeToPath = Paths.get(removeFirstSlash(relativeTo.mdPath())).toAbsolutePath().getParent();
            Path ourPath = Paths.get(p).toAbsolutePath();
            // separatorsToUnix turns platform separators into '/', so links come out the same on
            // every OS.
            p = FilenameUtils.separatorsToUnix(relativeToPath.relativize(ourPath).toString());
        }

        // Escaping each segment separately keeps '/' as the separator. '.' and '..' stay unchanged
        // because dots are safe characters.
        String out = Arrays.stream(p.split("/"))
                .map(RELATIVE_PATH_ESCAPER::escape)
                .collect(Collectors.joining("/"));

        // An empty result, such as path '/' seen from a page in the root, becomes '.' so the link
        // target is never empty.
        return out.isEmpty() ? "." : out;
    }

    /**
     * Removes at most one leading slash, which makes a repository-absolute path relative to the
     * working directory.
     */
    private String removeFirstSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
