/*
 * Runs the program once on the example data copied into a temporary folder, with the design BED
 * and the index FASTQ, then checks the collapsed BAM and the properties file written beside it.
 * Records are told apart by their barcode and by the XF and XM tags.
 */
package com.telvizo.locatit.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.SAMRecord;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: annotate the example reads with their barcodes and collapse each family against the design. */
class AnnotateCollapseTest {
    @TempDir
    Path dir;

    @Test
    void collapsesEachBarcodeFamilyToOnePairWithItsTags() throws Exception {
        Run run = Run.main(Run.example(dir), "-X", "tmp", "-U", "-b", "design.bed", "-o", "out.bam", "in.sam", "index2.fastq");
        assertEquals(0, run.exit, run.output);

        List<SAMRecord> records = Run.records(dir.resolve("out.bam"));
        // 12 families pass the default filters (one is an excluded barcode, one a dual-amplicon pair), plus the unmapped pair
        assertEquals(26, records.size());
        // Each pair is keyed by amplicon and barcode: 13 distinct keys match the 13 kept pairs
        // counted above.
        Set<String> pairs = records.stream().map(r -> r.getAttribute("XF") + "/" + r.getAttribute("XM")).collect(Collectors.toSet());
        assertEquals(13, pairs.size());
        // TCTTTCCCTA is the excluded barcode, so none of its records reach the output under the
        // default filters.
        assertTrue(Run.withBarcode(records, "TCTTTCCCTA").isEmpty());

        List<SAMRecord> family = Run.withBarcode(records, "GGTAACTGAG");
        assertEquals(2, family.size());
        // Both mates of the four-pair family carry the same family tags, and XI agrees with the
        // four read names joined in rd.
        for (SAMRecord r : family) {
            assertEquals("AMP2", r.getAttribute("XF"));
            assertEquals(4, r.getAttribute("XI"));
            assertEquals("FFFFFFFFFF", r.getAttribute("XQ"));
            assertEquals(4, r.getStringAttribute("rd").split(", ").length);
        }
        // Mates are picked by the strand flag rather than by record order, since c1 is checked on
        // the forward mate and c2 on the reverse one.
        SAMRecord forward = family.stream().filter(r -> !r.getReadNegativeStrandFlag()).findFirst().orElseThrow();
        SAMRecord reverse = family.stream().filter(SAMRecord::getReadNegativeStrandFlag).findFirst().orElseThrow();
        assertEquals("0,5", forward.getAttribute("c1"));
        assertEquals("95,100", reverse.getAttribute("c2"));

        List<SAMRecord> unmapped = Run.withBarcode(records, "CTGGGAGCAC");
        assertEquals(2, unmapped.size());
        // The unmapped pair still comes out, with XF NA and the unmapped flag on both records.
        assertTrue(unmapped.stream().allMatch(r -> "NA".equals(r.getAttribute("XF")) && r.getReadUnmappedFlag()));

        List<String> properties = Run.lines(dir.resolve("out.properties"));
        // The histogram entries add up to the 12 covered families: 4 + 6 + 1 + 1 = 12.
        assertTrue(properties.contains("READS_PER_BC_HISTOGRAM=4,6,1,1,"), properties.toString());
        assertTrue(properties.contains("READS_PER_BC_NOT_COVERED_HISTOGRAM=1,"), properties.toString());
        assertTrue(properties.containsAll(List.of("AMP1=[5,3,1,50]", "AMP2=[7,3,0,57]", "AMP3=[2,1,0,50]", "AMP4=[6,3,0,50]", "AMP5=[3,2,0,33]")),
                properties.toString());
    }
}
