/*
 * Renders markdown documentation for types. Each type page contains the common header, then tables
 * of fields, extracts, lookups and related lists (each only when non-empty), then lists of the
 * type's extract files and referencing logic, delegated to other writers. The fields table records
 * which field API names have extracts, and the extracts table reads that record, so the fields
 * section must run first. appendList renders a summary table of types with counts for use on other
 * pages, and subtree rendering throws.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.api.FieldMetadata;
import com.ixdaren.ce.repomanager.api.RelatedListMetadata;
import com.ixdaren.ce.repomanager.api.TypeMetadata;
import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.ExtractsInfo;
import com.ixdaren.ce.repomanager.info.LogicInfo;
import com.ixdaren.ce.repomanager.info.TypeInfo;
import com.ixdaren.markdowngenerator.Md;
import com.ixdaren.markdowngenerator.table.Alignment;
import com.ixdaren.markdowngenerator.table.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class TypeInfoWriter extends AnyInfoWriter {

  @Override
  public Class<TypeInfo> getTargetClass() {
    return TypeInfo.class;
  }

  @Override
  public LinkHelper<? extends AnyInfo> createHelper(Docs vault, AnyInfo info) {
    TypeInfo typeInfo = (TypeInfo) info;

    // A type at path "p" gets its page at "p/type.gen.md".
    final String mdPath = typeInfo.getPath() + "/type.gen.md";

    final LinkHelper<TypeInfo> out = new LinkHelper<>(
        vault,
        typeInfo,
        typeInfo.isAvailable(),
        Emoji.TYPE,
        "type",
        typeInfo.getLabel(),
        typeInfo.getLabel(),
        typeInfo.getFlags(),
        mdPath);
    return out;
  }

  @Override
  public void write(Docs docs, AnyInfo info) throws IOException {
    TypeInfo typeInfo = (TypeInfo) info;
    final LinkHelper<? extends AnyInfo> helper = docs.getHelper(typeInfo);
    final StringBuilder content = new StringBuilder();

    appendFileHeader(docs, typeInfo.getPath(), typeInfo, helper, content);

    // The extracts grouped by name are computed once, then used both to mark fields and to build
    // the Extracts table.
    Map<String, TypeInfo.ExtractName> extractsByName = typeInfo.aggregateExtractsByName();
    // This list is filled while the fields table is built and read by the extracts table.
    List<String> fieldsWithExtracts = new ArrayList<>();

    if (!typeInfo.getFields().isEmpty()) {
      content.append("\n");
      content.append("## Fields\n");
      content.append("\n");

      // The null first header cell leaves the icon column without a heading.
      Table.Builder table = new Table.Builder()
          .withAlignments(
              Alignment.LEFT,
              Alignment.LEFT,
              Alignment.LEFT,
              Alignment.LEFT,
              Alignment.LEFT)
          .addRow(
              null,
              "Label",
              "API Name",
              "Type",
              "Help");

      List<FieldMetadata> fields = typeInfo.getFields();
      // This sorts, by label, the list object that getFields returned.
      fields.sort(Comparator.comparing(FieldMetadata::getLabel));

      for (FieldMetadata field : fields) {
        // Icons accumulate, so a single field can show the managed, calculated and extracts
        // markers together.
        String icons = "";
        if (field.isManaged()) {
          icons += Emoji.MANAGED.getValue();
        }
        if (field.isCalculated()) {
          icons += Emoji.CALCULATED.getValue();
        }
        // A field counts as having extracts when its API name equals an extract name key.
        if (extractsByName.containsKey(field.getApiName())) {
          icons += Emoji.EXTRACTS.getValue();
          fieldsWithExtracts.add(field.getApiName());
        }

        List<String> help = new ArrayList<>();
        if (field.getInlineHelpText() != null) {
          help.add("*Inline Help*: " + field.getInlineHelpText());
        }

        if (field.getSource() != null && field.getSource().getReferenceCall() != null) {
          // The link text is the reference call, and the link target is its documentation URL.
          help.add("*API Call*: [" + field.getSource().getReferenceCall() + "](" + field.getSource().getReferenceCallDocUrl() + ")");
        }

        // The Type cell stacks any extra type under the base type with <br />. Help entries are
        // joined with <br />, and their inner newlines are replaced the same way, so multi-line
        // help stays inside one table cell.
        table.addRow(
            icons,
            field.getLabel(),
            Md.code(field.getApiName()),
            Md.code(field.getType().getDescriptive()) +
                (
                    field.getExtraType() != null ? "<br />" + Md.code(field.getExtraType().getDescriptive()) : ""
                ),
            help.stream().map(line -> line.replace("\n", "<br />")).collect(Collectors.joining("<br />")));
      }

      content.append(table.build()).append("\n");
    }

    if (!extractsByName.isEmpty()) {
      content.append("\n");
      content.append("## Extracts\n");
      content.append("\n");

      Table.Builder table = new Table.Builder()
          .withAlignments(
              Alignment.LEFT,
              Alignment.LEFT,
              Alignment.LEFT)
          .addRow(
              null,
              "Name",
              "Extracts File");

      for (Map.Entry<String, TypeInfo.ExtractName> entry : extractsByName.entrySet()) {
        // The first cell gets an icon only when the extract name matched a field in the fields
        // loop. The last cell lists each source file as a contextual link, with entries separated
        // by breaks.
        table.addRow(
            fieldsWithExtracts.contains(entry.getKey()) ? Emoji.MANAGED.getValue() : "",
            Md.code(entry.getKey()),
            entry.getValue().getFrom().stream()
                .map(docs::getHelper)
                .map(h -> h.mdLinkTag(helper, LinkHelper.Name.CONTEXTUAL))
                .collect(Collectors.joining("<br />")));
      }

      content.append(table.build()).append("\n");
    }

    if (!typeInfo.getLookups().isEmpty()) {
      content.append("\n");
      content.append("## Lookups\n");
      content.append("\n");

      Table.Builder table = new Table.Builder()
          .withAlignments(
              Alignment.LEFT,
              Alignment.LEFT,
              Alignment.LEFT,
              Alignment.LEFT)
          .addRow(
              null,
              "Label",
              "API Name",
              "Type");

      // This sorts, by label, the list object that getLookups returned.
      List<FieldMetadata> lookups = typeInfo.getLookups();
      lookups.sort(Comparator.comparing(FieldMetadata::getLabel));

      for (FieldMetadata lookup : lookups) {
        String icons = "";
        if (lookup.isManaged()) {
          icons += Emoji.MANAGED.getValue();
        }
        if (lookup.isCalculated()) {
          icons += Emoji.CALCULATED.getValue();
        }

        // The API Name cell pairs the lookup field's name with its lookup's name. Each referenced
        // type becomes a link when a type entry exists at "/types/<apiName>"; otherwise it is
        // printed as plain text, so a reference to "Foo" with no entry shows "Foo".
        table.addRow(
            icons,
            lookup.getLabel(),
            Md.code(lookup.getApiName()) + " / " + Md.code(lookup.getLookup().getApiName()),
            lookup.getLookup().getTypes().stream()
                .map(refType -> docs.repo()
                    .typeInfoIfExists("/types/" + refType.getApiName())
                    .map(ti -> docs.getHelper(ti).mdLinkTag(helper, LinkHelper.Name.FULL))
                    .orElse(refType.getApiName()))
                .collect(Collectors.joining("<br />")));
      }

      content.append(table.build()).append("\n");
    }

    if (!typeInfo.getRelatedLists().isEmpty()) {
      content.append("\n");
      content.append("## Related Lists\n");
      content.append("\n");

      Table.Builder table = new Table.Builder()
          .withAlignments(
              Alignment.LEFT,
              Alignment.LEFT,
              Alignment.LEFT,
              Alignment.LEFT)
          .addRow(
              null,
              "Related Type",
              "Related List API Name",
              "Foreign Key Field");

      for (RelatedListMetadata rl : typeInfo.getRelatedLists()) {
        String icons = "";
        if (rl.isManaged()) {
          icons += Emoji.MANAGED.getValue();
        }

        // The related type uses the same fallback: a link if "/types/<apiName>" exists, otherwise
        // the bare API name.
        table.addRow(
            icons,
            docs.repo()
                .typeInfoIfExists("/types/" + rl.getType().getApiName())
                .map(ti -> docs.getHelper(ti).mdLinkTag(helper, LinkHelper.Name.FULL))
                .orElse(rl.getType().getApiName()),
            Md.code(rl.getRelatedListApiName()),
            Md.code(rl.getForeignKeyApiName()));
      }

      content.append(table.build()).append("\n");
    }

    // The extract files listed here are this type's children in the repo, named contextually
    // relative to the type page.
    docs.getWriter(ExtractsInfo.class)
        .appendList(
            docs,
            helper,
            LinkHelper.Name.CONTEXTUAL,
            docs.repo().getChildren(typeInfo, ExtractsInfo.class),
            content, null);

    // These are the logic entries whose references point at this type.
    docs.getWriter(LogicInfo.class).appendList(
        docs,
        helper,
        LinkHelper.Name.FULL,
        docs.repo().references().getFromList(typeInfo, LogicInfo.class),
        content,
        null);

    helper.write(content);
  }

  @Override
  public void appendList(Docs docs, LinkHelper<?> relativeTo, LinkHelper.Name name, Collection<? extends AnyInfo> infos, StringBuilder content,
      @Nullable String overrideTitle) {
    // Unlike the section writer, the heading and table are emitted even when infos is empty.
    content.append("\n");
    content.append("## ").append(overrideTitle != null ? overrideTitle : "Types").append("\n");
    content.append("\n");

    final Table.Builder typesTable = new Table.Builder()
        .withAlignments(
            Alignment.LEFT,
            Alignment.LEFT,
            Alignment.LEFT,
            Alignment.RIGHT,
            Alignment.RIGHT,
            Alignment.RIGHT)
        .addRow(
            null,
            "Type",
            "API Name",
            "Extracts",
            "Extract Files",
            "Logic Files");

    // Rows follow the comparator of the requested naming, and no availability filter is applied.
    infos.stream()
        .map(info -> docs.getHelper(info, TypeInfo.class))
        .sorted(name.comparator())
        .forEach(helper -> {
          // The JSON file may be absent; then pojo is null and the row carries no managed marker.
          TypeMetadata pojo = helper.object().getJsonFile() == null
              ? null
              : helper.object().getJsonFile().getPojo();

          // The three counts are distinct extract names, extract files among the children, and
          // referencing logic files. A zero count renders as an empty cell.
          typesTable.addRow(
              pojo != null && pojo.isManaged() ? Emoji.MANAGED.getValue() + " " : "",
              helper.mdLinkTag(relativeTo, name),
              Md.code(helper.object().getApiName()),
              emptyIfZero(helper.object().aggregateExtractsByName().size()),
              emptyIfZero(docs.repo().getChildren(helper.object(), ExtractsInfo.class).size()),
              emptyIfZero(docs.repo().references().getFromList(helper.object(), LogicInfo.class).size()));
        });

    content.append(typesTable.build()).append("\n");
  }

  @Override
  public void appendSubtree(Docs docs, LinkHelper<?> relativeTo, AnyInfo folder, StringBuilder content, @Nullable String overrideTitle,
      @Nullable Integer level) {
    // Types have no tree rendering; calling this throws.
    throw new UnsupportedOperationException();
  }

}
