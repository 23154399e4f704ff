/*
 * Renders one Markdown page for each logic entry, and a summary table of logic entries that other
 * pages embed. createHelper fixes the page path and the display names that links elsewhere use.
 * write builds the whole page in one StringBuilder in a fixed section order and then passes it to
 * the helper: header, input types, uses, test results, generation, test command and raw YAML. When
 * test results are flagged stale, a question mark is prefixed to every result cell;
 * formatTestRowValue formats each expected/actual pair. appendSubtree is not supported for this
 * type.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.ExtractsInfo;
import com.ixdaren.ce.repomanager.info.Flag;
import com.ixdaren.ce.repomanager.info.LogicInfo;
import com.ixdaren.ce.repomanager.info.Paths;
import com.ixdaren.ce.repomanager.info.TestDataInfo;
import com.ixdaren.ce.repomanager.info.TypeInfo;
import com.ixdaren.ce.repomanager.model.GenerateCommand;
import com.ixdaren.ce.repomanager.model.TestResults;
import com.ixdaren.markdowngenerator.Md;
import com.ixdaren.markdowngenerator.table.Alignment;
import com.ixdaren.markdowngenerator.table.Table;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

public class LogicInfoWriter extends AnyInfoWriter {

  /**
   * Builds one test-result cell from an expected/actual pair. Equal values show only the expected
   * value after a check mark, and different values also show the actual value after a cross:
   * expected 2 and actual 3 gives check `2`; cross `3`. Objects.equals counts two nulls as a
   * match, so both nulls render as check `null`.
   */
  private static String formatTestRowValue(boolean stale, TestResults.Value value) {
    if (Objects.equals(value.getExpected(), value.getActual())) {
      return (stale ? Emoji.WHITE_QUESTION_MARK.getValue() : "") + Emoji.TEST_VALUE_CHECK.getValue() + " `" + value.getExpected() + "`";
    } else {
      return (stale ? Emoji.WHITE_QUESTION_MARK.getValue() : "") + Emoji.TEST_VALUE_CHECK.getValue() + " `" + value.getExpected() + "`; "
          + Emoji.TEST_VALUE_CROSS.getValue() + " `" + value.getActual() + "`";
    }
  }

  @Override
  public Class<LogicInfo> getTargetClass() {
    return LogicInfo.class;
  }

  @Override
  public LinkHelper<? extends AnyInfo> createHelper(Docs vault, AnyInfo info) {
    LogicInfo logicInfo = (LogicInfo) info;

    // The page is placed beside the logic file and takes its name: for a/b/x.yaml the path is a/b/
    // plus the sanitized "x.yaml" plus ".gen.md", with the extension kept inside the name.
    String logicName = FilenameUtils.getName(logicInfo.getPath());
    String mdPath = FilenameUtils.getFullPathNoEndSeparator(logicInfo.getPath()) + "/" + Paths.sanitizeFileName(logicName) + ".gen.md";

    // The full name joins the parent's full name with the file name, so a helper for the parent
    // must already be obtainable from vault. The contextual name is the bare file name.
    LinkHelper<LogicInfo> out = new LinkHelper<>(
        vault,
        logicInfo,
        logicInfo.isAvailable(),
        Emoji.LOGIC,
        "logic",
        vault.getHelper(logicInfo.getParent()).fullName() + " - " + logicName,
        logicName,
        logicInfo.getFlags(),
        mdPath);

    return out;
  }

  @Override
  public void write(Docs docs, AnyInfo info) throws IOException {
    LogicInfo logicInfo = (LogicInfo) info;
    LinkHelper<? extends AnyInfo> helper = docs.getHelper(logicInfo);

    StringBuilder content = new StringBuilder();

    appendFileHeader(docs, logicInfo.getPath(), logicInfo, helper, content);

    // Input types are the TypeInfo entries this logic references. They are listed through the
    // TypeInfo writer's own appendList under an overridden title.
    docs.getWriter(TypeInfo.class)
        .appendList(docs,
            helper,
            LinkHelper.Name.FULL,
            docs.repo().references().getToList(logicInfo, TypeInfo.class),
            content,
            "Input Type");
    content.append("\n");

    content.append("## Uses\n");
    content.append("\n");
    // hasUsed controls the "None" fallback for the Uses list. hasTestData is used later to report
    // test data that has no results.
    boolean hasUsed = false;
    boolean hasTestData = false;
    for (ExtractsInfo extractInfo : docs.repo().requirements().getToList(logicInfo, ExtractsInfo.class)) {
      content.append("- ").append(docs.getHelper(extractInfo).mdLinkTag(helper, LinkHelper.Name.FULL)).append("\n");
      hasUsed = true;
    }
    // Extracts link by full name, but test data links by contextual name, relative to this page.
    for (TestDataInfo testDataInfo : docs.repo().requirements().getToList(logicInfo, TestDataInfo.class)) {
      content.append("- ").append(docs.getHelper(testDataInfo).mdLinkTag(helper, LinkHelper.Name.CONTEXTUAL)).append("\n");
      hasUsed = true;
      hasTestData = true;
    }
    if (!hasUsed) {
      content.append("None\n");
    }

    if (logicInfo.getTestResultsYaml() != null) {
      content.append("\n");
      // Only one status icon goes on the heading. Stale takes precedence over success, and success
      // over fail; if no status flag is set, no icon is added.
      boolean stale = logicInfo.getFlags().contains(Flag.LOGIC_TEST_RESULTS_STALE);
      content.append("## Test Results");
      if (stale) {
        content.append(" ").append(Flag.LOGIC_TEST_RESULTS_STALE.getEmoji().getValue());
      } else if (logicInfo.getFlags().contains(Flag.LOGIC_TEST_RESULTS_SUCCESS)) {
        content.append(" ").append(Flag.LOGIC_TEST_RESULTS_SUCCESS.getEmoji().getValue());
      } else if (logicInfo.getFlags().contains(Flag.LOGIC_TEST_RESULTS_FAIL)) {
        content.append(" ").append(Flag.LOGIC_TEST_RESULTS_FAIL.getEmoji().getValue());
      }
      content.append("\n");
      content.append("\n");
      content
          .append("Generated at: ")
          .append(logicInfo.getTestResultsYaml().getPojo().getExecutionTime())
          .append(" [Open](")
          .append(docs.relativePath(helper, logicInfo.getTestResultsYaml().getPath()))
          .append(")\n");
      content.append("\n");

      // The header is added as an ordinary first row. It has five columns, and only the
      // condition-index column is right-aligned.
      Table.Builder testResults = new Table.Builder()
          .withAlignments(Alignment.LEFT, Alignment.LEFT, Alignment.RIGHT, Alignment.LEFT, Alignment.LEFT)
          .addRow("Result", "Id", "Condition Index", "Condition Text", "Runtime Error");
      for (TestResults.Row row : logicInfo.getTestResultsYaml().getPojo().getRows()) {
        // The result cell comes from row.isMatch, a green or red flag, not from the three value
        // cells. Each of those cells is compared on its own.
        testResults.addRow(
            (stale ? Emoji.WHITE_QUESTION_MARK.getValue() : "") + (row.isMatch() ? Emoji.GREEN_FLAG.getValue() : Emoji.RED_FLAG.getValue()),
            row.getId(),
            formatTestRowValue(stale, row.getConditionIndex()),
            formatTestRowValue(stale, row.getConditionText()),
            formatTestRowValue(stale, row.getRuntimeError()));
      }
      content.append(testResults.build().toString()).append("\n");
    } else if (hasTestData) {
      content.append("\n");
      content.append("## Test Results ").append(Flag.LOGIC_TEST_RESULTS_MISSING.getEmoji().getValue()).append("\n");
      content.append("\n");
      content.append("This policy has test-data, but no test-results found in the repo\n");
    }

    content.append("\n");
    content.append("## Generation\n");
    content.append("\n");
    Table.Builder tableFiles = new Table.Builder()
        .withAlignments(Alignment.LEFT, Alignment.LEFT, Alignment.LEFT)
        .addRow(null, "File", "MD5");
    logicInfo.getGenerationBundle()
        .forEach(file ->
            tableFiles.addRow(Md.link("Open", docs.relativePath(helper, file.getPath())), Md.code(file.getPath()), Md.code(file.getMd5Hash())));
    content.append(tableFiles.build()).append("\n");

    // Each GenerateCommand constant gets its own code block. The heading uses the constant's
    // string form, and the shell line uses name(), so the two differ if toString is overridden.
    for (GenerateCommand command : GenerateCommand.values()) {
      content.append("\n");
      content.append("### Generate ").append(command).append(" script\n");
      content.append("\n");
      content.append("```sh\n");
      content.append("java -jar repo-manager.jar policies generate ").append(command.name()).append(" ").append(logicInfo.getPath()).append("\n");
      content.append("```\n");
    }

    content.append("\n");
    content.append("## Execute tests\n");
    content.append("\n");
    // This depends on the LOGIC_WITHOUT_TEST_DATA flag, not on the hasTestData computed above.
    if (!logicInfo.getFlags().contains(Flag.LOGIC_WITHOUT_TEST_DATA)) {
      content.append("```sh\n");
      content.append("java -jar repo-manager.jar policies test ").append(logicInfo.getPath()).append("\n");
      content.append("```\n");
    } else {
      content.append("No `testData` defined in the logic\n");
    }

    content.append("\n");
    content.append("## Content\n");
    content.append("\n");
    content.append("[Open File](").append(docs.relativePath(helper, logicInfo.getLogicYaml().getPath())).append(")\n");
    content.append("\n");
    // The raw YAML is embedded unchanged inside a yaml fence.
    content.append("```yaml\n").append(logicInfo.getLogicYaml().getContent()).append("\n```\n");

    helper.write(content);
  }

  @Override
  public void appendList(Docs docs, LinkHelper<?> relativeTo, LinkHelper.Name name, Collection<? extends AnyInfo> infos, StringBuilder content,
      @Nullable String overrideTitle) {
    // An empty collection adds nothing, not even the heading, so callers can pass possibly empty
    // lists without checking first.
    if (infos.isEmpty()) {
      return;
    }
    content.append("\n");
    content.append("## ").append(overrideTitle == null ? "Logic Files" : overrideTitle).append("\n");
    content.append("\n");

    Table.Builder table = new Table.Builder()
        .withAlignments(Alignment.LEFT, Alignment.LEFT, Alignment.LEFT)
        .addRow("Logic", "Policy", "Flags");
    // Rows are sorted with the comparator of the requested name kind. The logic column always uses
    // the contextual name. The policy column links to each entry's parent, found through
    // repo().getParent, using the requested name kind.
    infos.stream()
        .map(docs::getHelper)
        .sorted(name.comparator())
        .forEach(helper -> {
          table.addRow(
              helper.mdLinkTag(relativeTo, LinkHelper.Name.CONTEXTUAL),
              docs.getHelper(docs.repo().getParent(helper.object())).mdLinkTag(relativeTo, name),
              formatFlagCount(helper.object().getFlagsIncludeChildren()));
        });
    content.append(table.build()).append("\n");
  }

  @Override
  public void appendSubtree(Docs docs, LinkHelper<?> relativeTo, AnyInfo folder, StringBuilder content, @Nullable String overrideTitle, @Nullable Integer level) {
    // Logic pages are not listed as a subtree, so this always throws.
    throw new UnsupportedOperationException();
  }

}
