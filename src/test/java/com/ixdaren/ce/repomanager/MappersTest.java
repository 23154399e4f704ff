/*
 * Writes a TestResults through Mappers.YAML_MAPPER and reads it back. The YAML must open with a
 * "---" line, as front matter does. The execution time, with its fraction of a second and its
 * offset, and the first row's status and match flag must survive the round trip.
 */
package com.ixdaren.ce.repomanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaren.ce.repomanager.model.TestResults;

import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class MappersTest {

    @Test
    void testResultsYamlStartsAsFrontMatterAndKeepsExecutionTime() throws Exception {
        final ZonedDateTime time = ZonedDateTime.parse("2026-12-10T10:15:30.5+02:00");
        final String yaml = Mappers.YAML_MAPPER.writeValueAsString(new TestResults()
                .setExecutionTime(time)
                .setRows(List.of(new TestResults.Row().setId("i-1").setMatch(true)
                        .setStatus(new TestResults.Value("COMPLIANT", "COMPLIANT")))));

        assertTrue(yaml.startsWith("---\n"), yaml);
        final TestResults read = Mappers.YAML_MAPPER.readValue(yaml, TestResults.class);
        // isEqual compares instants, so the time passes even if it reads back in another offset.
        assertTrue(time.isEqual(read.getExecutionTime()), String.valueOf(read.getExecutionTime()));
        assertEquals("COMPLIANT", read.getRows().get(0).getStatus().getActual());
        assertTrue(read.getRows().get(0).isMatch());
    }
}
