/*
 * Exports the repository's section tree and its section-to-policy mapping as two files, sections
 * and section-policies, in either JSON lines or a chosen Commons CSV dialect. sectionsExport
 * parses the whole repository, binds a SectionWriter and a MappingWriter to the chosen format, and
 * then calls printSections. printSections walks the tree depth first from a synthetic root row, so
 * only the writers differ between formats. Levels count from the root at 0, and each top-level
 * section is at level 1.
 */
package com.ixdaren.ce.repomanager.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ixdaren.ce.repomanager.RepoManagerCommand;
import com.ixdaren.ce.repomanager.RepoManagerVersion;
import com.ixdaren.ce.repomanager.auth.ProfileService;
import com.ixdaren.ce.repomanager.info.PolicyInfo;
import com.ixdaren.ce.repomanager.info.Repo;
import com.ixdaren.ce.repomanager.info.SectionInfo;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import picocli.CommandLine;

@CommandLine.Command(
        name = "sections",
        description = "Tools for working with frameworks and sections",
        versionProvider = RepoManagerVersion.class,
        mixinStandardHelpOptions = true
)
public final class SectionsCommand {

    /**
     * The synthetic root has an empty ID and the name "Root" at level 0. It is written as its own
     * parent, serves as the parent of top-level sections, and is mapped to every policy.
     */
    public static final String ROOT_ID = "";
    public static final String ROOT_NAME = "Root";
    public static final int ROOT_LEVEL = 0;

    @CommandLine.ParentCommand
    private RepoManagerCommand mainCommand;

    public RepoManagerCommand getMainCommand() {
        return mainCommand;
    }

    @CommandLine.Command(
            name = "export",
            description = "Exports the framework sections to a file",
            mixinStandardHelpOptions = true,
            versionProvider = RepoManagerVersion.class
    )
    void sectionsExport(
            @CommandLine.Option(
                    names = {"-o", "--output-directory"},
                    paramLabel = "PATH",
                    defaultValue = "export",
                    description = "Path to the output file. Default: '${DEFAULT-VALUE}'"
            ) Path outputDirectory,
            @CommandLine.Option(
                    names = {"-f", "--format"},
                    paramLabel = "FORMAT",
                    defaultValue = "DEFAULT_CSV",
                    description =
                            "Format to use. Valid values: ${COMPLETION-CANDIDATES}. Default: ${DEFAULT-VALUE}"
            ) OutputFormat format) throws IOException {

        final ProfileService profileService =
                new ProfileService(mainCommand.getConfigPath(), mainCommand.getBackend());

        // The tree must be parsed and processed before printSections reads children and section
        // availability.
        Repo repo = new Repo(mainCommand.getRepositoryPath());
        repo.parseRoot();
        repo.processParsed(
                new Repo.Changes(),
                new Repo.Changes(),
                new Repo.Changes()
        );

        //noinspection ResultOfMethodCallIgnored
        outputDirectory.toFile().mkdirs();
        // Both file names take the format's extension; every CSV dialect uses "csv", including the
        // tab-separated ones.
        Path sectionsFile = outputDirectory.resolve("sections." + format.fileExtension);
        Path sectionPoliciesFile = outputDirectory.resolve("section-policies." + format.fileExtension);

        if (OutputFormat.JSONL.equals(format)) {
            // Indentation is turned off so each record stays on one line, and "\n" separates root
            // values to form JSON lines.
            final ObjectMapper objectMapper = new ObjectMapper()
                    .disable(SerializationFeature.INDENT_OUTPUT);

            try (
                    FileWriter sectionFileWriter = new FileWriter(sectionsFile.toFile());
                    FileWriter mappingFileWriter = new FileWriter(sectionPoliciesFile.toFile())
            ) {
                SequenceWriter sectionSeqWriter = objectMapper.writer()
                        .withRootValueSeparator("\n")
                        .writeValues(sectionFileWriter);
                // Levels are written as JSON numbers, and IDs and names as strings.
                SectionWriter sectionWriter = (
                        sectionId,
                        sectionName,
                        sectionLevel,
                        parentSectionId,
                        parentSectionName,
                        parentSectionLevel
                ) -> sectionSeqWriter.write(objectMapper.createObjectNode()
                        .put("sectionId", sectionId)
                        .put("sectionName", sectionName)
                        .put("sectionLevel", sectionLevel)
                        .put("parentSectionId", parentSectionId)
                        .put("parentSectionName", parentSectionName)
                        .put("parentSectionLevel", parentSectionLevel)
                );

                SequenceWriter mappingSeqWriter = objectMapper.writer()
                        .withRootValueSeparator("\n")
                        .writeValues(mappingFileWriter);
                MappingWriter mappingWriter = (
                        sectionId,
                        sectionName,
                        sectionLevel,
                        policyId,
                        policyName
                ) -> mappingSeqWriter.write(objectMapper.createObjectNode()
                        .put("sectionId", sectionId)
                        .put("sectionName", sectionName)
                        .put("sectionLevel", sectionLevel)
                        .put("policyId", policyId)
                        .put("policyName", policyName)
                );

                // A null section with ROOT_LEVEL starts the walk at the root, which also writes
                // the root row.
                printSections(
                        repo,
                        sectionWriter,
                        mappingWriter,
                        ROOT_LEVEL,
                        null
                );
            }

            System.out.println("File " + repo.fs().pathToOurFormat(sectionsFile) + " written.");
            System.out.println("File " + repo.fs().pathToOurFormat(sectionPoliciesFile) + " written.");
        } else {  // *.csv
            try (
                    FileWriter sectionFileWriter = new FileWriter(sectionsFile.toFile());
                    FileWriter mappingFileWriter = new FileWriter(sectionPoliciesFile.toFile());
            ) {
                // The header row is printed before any data so the columns match the argument
                // order of the writer interfaces.
                var sectionPrinter = new CSVPrinter(sectionFileWriter, format.format);
                sectionPrinter.printRecord(
                        "sectionId",
                        "sectionName",
                        "sectionLevel",
                        "parentSectionId",
                        "parentSectionName",
                        "parentSectionLevel"
                );
                // The method reference binds to printRecord(Object...), so the six arguments
                // become one CSV record.
                SectionWriter sectionWriter = sectionPrinter::printRecord;

                var mappingPrinter = new CSVPrinter(mappingFileWriter, format.format);
                mappingPrinter.printRecord(
                        "sectionId",
                        "sectionName",
                        "sectionLevel",
                        "policyId",
                        "policyName"
                );
                MappingWriter mappingWriter = mappingPrinter::printRecord;

                printSections(
                        repo,
                        sectionWriter,
                        mappingWriter,
                        ROOT_LEVEL,
                        null
                );
            }

            System.out.println("File " + repo.fs().pathToOurFormat(sectionsFile) + " written.");
            System.out.println("File " + repo.fs().pathToOurFormat(sectionPoliciesFile) + " written.");
            // BIGQUERY values may contain newlines inside quotes, which the BigQuery loader
            // accepts only with quoted newlines enabled.
            if (OutputFormat.BIGQUERY.equals(format)) {
                System.out.println("When uploading from BigQuery UI enable 'Advanced Options' - 'Quoted Newline'");
            }
        }

    }

    /**
     * A null section means the root: the root row is written once and the children come from the
     * repository root. For each available child, the method writes the section row with its
     * parent, then two mapping rows per policy (root and this section), then recurses one level
     * deeper. An unavailable section is skipped along with its whole subtree. Example: root, then
     * A, then B, with policy P in B, gives rows Root(0, parent Root 0), A(1, parent Root 0) and
     * B(2, parent A 1), plus mappings (Root, P) and (B at level 2, P).
     */
    private void printSections(
            Repo repo,
            SectionWriter sectionWriter,
            MappingWriter mappingWriter,
            int sectionLevel,
            @Nullable SectionInfo section
    ) throws IOException {
        Collection<SectionInfo> children = section == null
                ? repo.rootInfo().getChildren(SectionInfo.class)
                : section.getChildren(SectionInfo.class);

        // Only the top-level call gets a null section, so the root row appears exactly once per
        // export.
        if (section == null) {
            sectionWriter.print(
                    ROOT_ID,
                    ROOT_NAME,
                    ROOT_LEVEL,
                    ROOT_ID,
                    ROOT_NAME,
                    ROOT_LEVEL
            );
        }
        for (SectionInfo sec : children) {
            if (!sec.isAvailable()) {
                continue;
            }

            sectionWriter.print(
                    sec.getPath(),
                    sec.getYamlFile().getPojo().getName(),
                    sectionLevel + 1,
                    section == null ? ROOT_ID : section.getPath(),
                    section == null ? ROOT_NAME :
                            section.getYamlFile().getPojo().getName(),
                    sectionLevel
            );

            // Each policy is mapped both to the root and to this section
            for (PolicyInfo policy : sec.getPoliciesWithSuccessors()) {
                mappingWriter.print(
                        ROOT_ID,
                        ROOT_NAME,
                        ROOT_LEVEL,
                        policy.getPath(),
                        policy.getYamlFile().getPojo().getNames().getFull()
                );
                mappingWriter.print(
                        sec.getPath(),
                        sec.getYamlFile().getPojo().getName(),
                        sectionLevel + 1,
                        policy.getPath(),
                        policy.getYamlFile().getPojo().getNames().getFull()
                );
            }

            printSections(
                    repo,
                    sectionWriter,
                    mappingWriter,
                    sectionLevel + 1,
                    sec
            );
        }
    }

    /**
     * Pairs each Commons CSV dialect with a file extension. JSONL has no CSV format and is used
     * only by the JSONL branch; every other value goes to the CSV branch. BIGQUERY starts from
     * DEFAULT and sets the double quote as both the quote and the escape character.
     */
    public enum OutputFormat {
        DEFAULT_CSV(CSVFormat.DEFAULT, "csv"),
        INFORMIX_UNLOAD_CSV(CSVFormat.INFORMIX_UNLOAD_CSV, "csv"),
        INFORMIX_UNLOAD(CSVFormat.INFORMIX_UNLOAD, "csv"),
        EXCEL(CSVFormat.EXCEL, "csv"),
        MONGODB_CSV(CSVFormat.MONGODB_CSV, "csv"),
        MONGODB_TSV(CSVFormat.MONGODB_TSV, "csv"),
        MYSQL(CSVFormat.MYSQL, "csv"),
        ORACLE(CSVFormat.ORACLE, "csv"),
        POSTGRESQL_CSV(CSVFormat.POSTGRESQL_CSV, "csv"),
        POSTGRESQL_TEXT(CSVFormat.POSTGRESQL_TEXT, "csv"),
        RFC4180(CSVFormat.RFC4180, "csv"),
        TDF(CSVFormat.TDF, "csv"),
        BIGQUERY(
                CSVFormat.Builder.create(CSVFormat.DEFAULT)
                        .setQuote('"')
                        .setEscape('"')
                        .build(),
                "csv"
        ),
        JSONL(null, "jsonl");

        private final CSVFormat format;
        private final String fileExtension;

        OutputFormat(CSVFormat format, String fileExtension) {
            this.format = format;
            this.fileExtension = fileExtension;
        }
    }

    /**
     * Custom functional interfaces let both the lambda and printRecord throw IOException, which
     * the java.util.function types do not allow. The parameter order sets the column order of the
     * sections file.
     */
    private interface SectionWriter {
        void print(
                String sectionId,
                String sectionName,
                int sectionLevel,
                String parentSectionId,
                String parentSectionName,
                int parentSectionLevel
        ) throws IOException;
    }

    /**
     * The parameter order sets the column order of the section-policies file and must match the
     * CSV header above.
     */
    private interface MappingWriter {
        void print(
                String sectionId,
                String sectionName,
                int sectionLevel,
                String policyId,
                String policyName
        ) throws IOException;
    }
}
