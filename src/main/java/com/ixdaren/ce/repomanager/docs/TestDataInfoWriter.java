/*
 * Renders one markdown page per test data entry. The page holds the common header, a "Used In"
 * list of logic entries that require the test data, and the JSON content shown inline with a link
 * to the file. The page path is built from the file's folder and its sanitized file name. List and
 * subtree rendering are not supported and throw.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Emoji;
import com.ixdaren.ce.repomanager.info.LogicInfo;
import com.ixdaren.ce.repomanager.info.Paths;
import com.ixdaren.ce.repomanager.info.TestDataInfo;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

public class TestDataInfoWriter extends AnyInfoWriter {

  @Override
  public Class<TestDataInfo> getTargetClass() {
    return TestDataInfo.class;
  }

  @Override
  public LinkHelper<? extends AnyInfo> createHelper(Docs vault, AnyInfo info) {
    TestDataInfo testDataInfo = (TestDataInfo) info;

    // For path "x/y/data.json" the name is "data.json", and the page goes in "x/y/" under the
    // sanitized name plus ".gen.md".
    final String testDataName = FilenameUtils.getName(testDataInfo.getPath());
    final String mdPath = FilenameUtils.getFullPathNoEndSeparator(testDataInfo
        .getPath()) + "/" + Paths.sanitizeFileName(testDataName) + ".gen.md";

    final LinkHelper<TestDataInfo> out = new LinkHelper<>(
        vault,
        testDataInfo,
        testDataInfo.isAvailable(),
        Emoji.TEST_DATA,
        "testData",
        testDataName,
        testDataName,
        testDataInfo.getFlags(),
        mdPath);
    return out;
  }

  @Override
  public void write(Docs docs, AnyInfo info) throws IOException {
    TestDataInfo testDataInfo = (TestDataInfo) info;
    // There is no availability check here, so the JSON file is read for every entry passed in.
    final LinkHelper<? extends AnyInfo> helper = docs.getHelper(testDataInfo);
    final StringBuilder content = new StringBuilder();

    appendFileHeader(docs, testDataInfo.getPath(), testDataInfo, helper, content);

    // This list comes from the requirements index rather than references: it holds the logic
    // entries that require this test data.
    docs.getWriter(LogicInfo.class).appendList(
        docs,
        helper,
        LinkHelper.Name.FULL,
        docs.repo().requirements().getFromList(testDataInfo, LogicInfo.class),
        content,
        "Used In");

    content.append("\n");
    content.append("## Content\n");
    content.append("\n");
    // The link is made relative to this page's own location.
    content.append("[Open File](").append(docs.relativePath(helper, testDataInfo.getJsonFile().getPath())).append(")\n");
    content.append("\n");
    // The file content is embedded verbatim inside a json code fence.
    content.append("```json\n").append(testDataInfo.getJsonFile().getContent()).append("\n```\n");

    helper.write(content);
  }

  @Override
  public void appendList(Docs docs, LinkHelper<?> relativeTo, LinkHelper.Name name, Collection<? extends AnyInfo> infos,
      StringBuilder content, @Nullable String overrideTitle) {
    // Test data has no list rendering; callers must not ask for one.
    throw new UnsupportedOperationException();
  }

  @Override
  public void appendSubtree(Docs docs, LinkHelper<?> relativeTo, AnyInfo folder, StringBuilder content, @Nullable String overrideTitle,
      @Nullable Integer level) {
    // Test data has no tree rendering either.
    throw new UnsupportedOperationException();
  }
}
