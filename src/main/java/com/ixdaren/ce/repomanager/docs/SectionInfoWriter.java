/*
 * Renders the markdown documentation for sections: one page per section, a flat summary table of
 * sections, and an indented table of a section's sub-section tree. createHelper sets each
 * section's display name and its page path, section.gen.md under the section's path. write
 * assembles a page from the common header, the YAML description and "similar" entries, then
 * delegates the lists of related sections, sub sections, policies and internal rules to the
 * writers registered in Docs, and finally hands the text to the helper. appendList sorts and
 * filters its rows before adding them to a table, while appendSubtree recurses through children
 * and emits the table header only on its top-level call.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.InternalRuleInfo;
import com.ixdaren.ce.repomanager.info.PolicyInfo;
import com.ixdaren.ce.repomanager.info.SectionInfo;
import com.ixdaren.ce.repomanager.model.Section;
import com.ixdaren.ce.repomanager.util.AlphaNumericComparator;
import com.ixdaren.markdowngenerator.table.Alignment;
import com.ixdaren.markdowngenerator.table.Table;
import com.ixdaren.markdowngenerator.table.TableRow;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;

import javax.annotation.Nullable;

public class SectionInfoWriter extends AnyInfoWriter {

  @Override
  public Class<SectionInfo> getTargetClass() {
    return SectionInfo.class;
  }

  @Override
  public LinkHelper<? extends AnyInfo> createHelper(Docs vault, AnyInfo info) {
    SectionInfo sectionInfo = (SectionInfo) info;
    // The YAML name is read only for an available section; otherwise the section path doubles as
    // its display name.
    String name = sectionInfo.isAvailable() ? sectionInfo.getYamlFile().getPojo().getName()
        : sectionInfo.getPath();

    // For a section path "a/b" the page lands at "a/b/section.gen.md".
    final String mdPath = sectionInfo.getPath() + "/section.gen.md";

    final LinkHelper<SectionInfo> out = new LinkHelper<>(
        vault,
        sectionInfo,
        sectionInfo.isAvailable(),
        Emoji.SECTION,
        "section",
        name,
        name,
        sectionInfo.getFlags(),
        mdPath);
    return out;
  }

  @Override
  public void write(Docs docs, AnyInfo info) throws IOException {
    SectionInfo sectionInfo = (SectionInfo) info;
    // Unavailable sections get no page, and returning here keeps the YAML pojo below from ever
    // being read for them.
    if (!sectionInfo.isAvailable()) {
      return;
    }

    final LinkHelper<? extends AnyInfo> helper = docs.getHelper(sectionInfo);
    final StringBuilder content = new StringBuilder();

    appendFileHeader(docs, sectionInfo.getPath(), sectionInfo, helper, content);

    content.append("\n");
    content.append("## Description\n");
    content.append("\n");

    Section pojo = sectionInfo.getYamlFile().getPojo();
    // A null or empty description renders as "Empty..." so the Description heading is never left
    // bare.
    content
        .append(pojo.getDescription() != null && !pojo.getDescription().isEmpty() ? pojo.getDescription() : "Empty...")
        .append("\n");

    content.append("\n");
    content.append("## Similar\n");
    content.append("\n");

    // Each of the three similar lists is printed only when non-null, so the Similar heading can
    // stand with no bullets under it.
    Section.Similar similar = pojo.getSimilar();
    if (similar != null) {
      if (similar.getSections() != null) {
        content.append("- Sections\n");
        for (String sectionPath : similar.getSections()) {
          content.append("  - `").append(sectionPath).append("`\n");
        }
      }

      if (similar.getAwsSecurityHub() != null) {
        content.append("- AWS Security Hub\n");
        content.append("  - <").append(similar.getAwsSecurityHub().getControlUrl()).append(">\n");
      }

      if (similar.getInternal() != null) {
        content.append("- Internal\n");
        for (String internalId : similar.getInternal()) {
          content.append("  - ID: `").append(internalId).append("`\n");
        }
      }
    }

    // getToList gives the sections this one references, and getFromList in the next call gives
    // those that reference it.
    docs.getWriter(SectionInfo.class).appendList(
        docs,
        helper,
        LinkHelper.Name.FULL,
        docs.repo().references().getToList(sectionInfo, SectionInfo.class),
        content,
        "Similar Sections (Take Policies From)");

    docs.getWriter(SectionInfo.class).appendList(
        docs,
        helper,
        LinkHelper.Name.FULL,
        docs.repo().references().getFromList(sectionInfo, SectionInfo.class),
        content,
        "Similar Sections (Give Policies To)");

    // Passing a null level makes appendSubtree write the "Sub Sections" heading and table header
    // once before it recurses.
    appendSubtree(
        docs,
        helper,
        sectionInfo,
        content,
        "Sub Sections",
        null);

    // A null title lets the policy writer choose its own heading.
    docs.getWriter(PolicyInfo.class).appendList(
        docs,
        helper,
        LinkHelper.Name.FULL,
        docs.repo().references().getFromList(sectionInfo, PolicyInfo.class),
        content,
        null);

    docs.getWriter(InternalRuleInfo.class).appendList(
        docs,
        helper,
        LinkHelper.Name.FULL,
        docs.repo().references().getFromList(sectionInfo, InternalRuleInfo.class),
        content,
        "Internal Rules");

    // Nothing is written to disk until this call, which receives the fully built page text.
    helper.write(content);
  }

  @Override
  public void appendList(
      Docs docs,
      LinkHelper<?> relativeTo,
      LinkHelper.Name name,
      Collection<? extends AnyInfo> infos,
      StringBuilder content,
      @Nullable String overrideTitle) {
    // An empty collection adds nothing, not even a heading.
    if (infos.isEmpty()) {
      return;
    }

    content.append("\n");
    content.append("## ").append(overrideTitle != null ? overrideTitle : "Sections").append("\n");
    content.append("\n");

    final Table.Builder table = new Table.Builder()
        .withAlignments(
            Alignment.LEFT,
            Alignment.RIGHT,
            Alignment.RIGHT,
            Alignment.RIGHT,
            Alignment.LEFT)
        .addRow(
            "Section",
            "Sub Sections",
            "Internal Rules",
            "Policies",
            "Flags");

    // Each info is resolved to a section helper, and unavailable ones are dropped, so there can be
    // fewer rows than infos. Rows are sorted by the text of their first cell, which includes any
    // framework prefix, so sections group under their framework.
    infos
        .stream()
        .map(i -> docs.getHelper(i, SectionInfo.class))
        .filter(LinkHelper::available)
        .map(helper -> {
          SectionInfo section = helper.object();
          // A section that is not itself a framework gets its framework's link and an arrow in
          // front, rendered as "Framework → Section".
          return new TableRow(
              (section.isFramework() ? "" : docs.getHelper(section.getFramework()).mdLinkTag(relativeTo, name) + " &rarr; ") +
                  helper.mdLinkTag(relativeTo, name),
              emptyIfZero(section.getChildren(SectionInfo.class).size()),
              emptyIfZero(section.getInternalRulesWithSuccessors().size()),
              emptyIfZero(section.getPoliciesWithSuccessors().size()),
              formatFlagCount(section.getFlagsIncludeChildren()));
        })
        .sorted(Comparator.comparing(row -> row.getCellValue(0), new AlphaNumericComparator()))
        .forEach(table::addRow);

    content.append(table.build()).append("\n");
  }

  @Override
  public void appendSubtree(
      Docs docs,
      LinkHelper<?> relativeTo,
      AnyInfo section,
      StringBuilder content,
      @Nullable String overrideTitle,
      @Nullable Integer level) {
    // Tree rows always use contextual names, whatever naming the caller uses elsewhere.
    final LinkHelper.Name name = LinkHelper.Name.CONTEXTUAL;

    // Only the top call, with a null level, writes the heading and the header row; recursive calls
    // pass a level, so their rows continue the same table.
    if (level == null) {
      content.append("\n");
      content.append("## ").append(
          overrideTitle != null ? overrideTitle : "Sections").append("\n");
      content.append("\n");
      content.append("| Section | Sub Sections | Internal Rules | Policies | Flags |\n");
      content.append("| :-- | --: | --: | --: | :-- |\n");
    }

    // Indentation is four &nbsp; per level: direct children get 0, grandchildren (level 1) get 4,
    // and the next depth gets 8. The Sub Sections column counts every child of the child, of any
    // type.
    section.getChildren(SectionInfo.class).stream()
        .map(info -> docs.getHelper(info, SectionInfo.class))
        .sorted(name.comparator())
        .forEach(helper -> {
          SectionInfo child = helper.object();
          content
              .append("| ")
              .append(Strings.repeat("&nbsp;", level == null ? 0 : level * 4))
              .append(helper.mdLinkTag(relativeTo, name))
              .append(" | ")
              .append(emptyIfZero(child.getChildren().size()))
              .append(" | ")
              .append(emptyIfZero(docs.repo().references().getFromList(child, InternalRuleInfo.class).size()))
              .append(" | ")
              .append(emptyIfZero(docs.repo().references().getFromList(child, PolicyInfo.class).size()))
              .append(" | ")
              .append(formatFlagSet(child.getFlags()))
              .append(" |\n");
          // The recursion is depth-first, so each child's subtree rows follow directly under it;
          // the level goes from null to 1, then 1 to 2, and so on.
          appendSubtree(
              docs,
              relativeTo,
              child,
              content,
              overrideTitle,
              level == null ? 1 : level + 1);
        });

  }

}
