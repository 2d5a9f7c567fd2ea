/*
 * Tests call the LocatIt helpers directly, with no child process, and check their rules on small
 * inputs written into a JUnit temporary directory. The inputs are option strings, design and
 * covered BED files, read-count arrays, barcodes, read names, SAM text and flag sets. Each test
 * builds its own objects, so the tests share no state. The exception is the temporary directory,
 * which the framework gives each test fresh.
 */
package com.telvizo.locatit.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, called directly. */
class RulesTest {
    /**
     * JUnit fills this with a new empty directory for each test, so the files written below never
     * carry over from one test to another.
     */
    @TempDir
    Path dir;

    @Test
    void extraOptionsGoBeforeTheOutputOption() throws Exception {
        // The comma list is split into separate arguments and put just before -o, leaving -o and
        // its value next to each other.
        assertArrayEquals(new String[] {"-b", "x.bed", "-A", "-C", "-o", "out", "in.bam"},
                LocatIt.addProgramOptionsFromString("-A,-C", new String[] {"-b", "x.bed", "-o", "out", "in.bam"}));
        // without -o they go first, before the file names where option parsing stops
        assertArrayEquals(new String[] {"-A", "-U", "in.bam"}, LocatIt.addProgramOptionsFromString("-A", new String[] {"-U", "in.bam"}));

        String design = dir.resolve("panel.bed").toString();
        // No panel.options file exists yet at this point, so no extra options come back.
        assertNull(LocatIt.checkForOptionsFile(new String[] {"-U", "-b", design, "in.bam"}));
        // Comment lines, blank lines and other programs' keys are skipped. Of the two locatit
        // lines, the assertion below expects the first one.
        Files.writeString(dir.resolve("panel.options"), "# comment\n\nother=-J\nlocatit=-MS,-c,100\nlocatit=-MD\n");
        assertEquals("-MS,-c,100", LocatIt.checkForOptionsFile(new String[] {"-U", "-l", design, "in.bam"}));
    }

    static List<String> designNames(HaloDesign design) {
        List<String> names = new ArrayList<>();
        // The loop starts at 1, so slot 0 of the store is never listed; each entry is printed as
        // its name followed by its strand character.
        for (int i = 1; i < design.fixedStore.storeSize; ++i)
            names.add(design.fixedStore.store[i].getName() + design.fixedStore.store[i].strand);
        return names;
    }

    @Test
    void designLinesGiveNamedStrandedAmplicons() throws Exception {
        Path bed = dir.resolve("d.bed");
        Files.writeString(bed, "# header\nchr1\t100\t200\tX\t0\t+\nchr1\t300\t400\tX\t0\t-\nchr1\t300\t400\tY\t0\t-\n"
                + "chr2\t10\t90\tZ-rev;extra\nchr2\t110\t190\tW+\nshort\t1\t2\n");
        HaloDesign design = new HaloDesign(SequenceMatch.MergeModel.HIGHEST_QUAL, 0, -1, false, true);
        // Five lines are counted, though only four amplicons are kept: Y repeats X_1's location on
        // the same strand and is dropped.
        assertEquals(5, design.readFromBedfile(bed.toString(), false));
        // the repeated name is renamed, the repeated location dropped, the four-column strands taken from the names
        assertEquals(List.of("X+", "X_1-", "Z-rev-", "W++"), designNames(design));

        Files.writeString(bed, "chr1\t100\t200\tX\t0\t.\n");
        // A strand of '.' is refused with an exception rather than being read as either strand.
        assertThrows(RuntimeException.class, () -> new HaloDesign(SequenceMatch.MergeModel.HIGHEST_QUAL, 0, -1, false, true).readFromBedfile(bed.toString(), false));
        Files.writeString(bed, "chr1\t100\t200\tX-Y+\n");
        // A four-column name with two strand marks, here '-' and then '+', is refused.
        assertThrows(RuntimeException.class, () -> new HaloDesign(SequenceMatch.MergeModel.HIGHEST_QUAL, 0, -1, false, true).readFromBedfile(bed.toString(), false));
    }

    @Test
    void coveredRegionsHoldTheirStartButNotTheirStop() throws Exception {
        CoveredRegions covered = new CoveredRegions();
        // With no file read, every position counts as covered, whatever its chromosome and
        // position.
        assertTrue(covered.isCovered(7, 5));
        Files.writeString(dir.resolve("c.bed"), "chr1\t300\t400\nchr1\t100\t200\tname\nchr2\n");
        // The chr2 line has no coordinates and is not counted. The chr1 lines are given out of
        // order and still both count.
        assertEquals(2, covered.readCoveredBedFile(dir.resolve("c.bed").toString()));
        assertTrue(covered.isCovered(1, 100));
        assertTrue(covered.isCovered(1, 399));
        // Region 100–200 holds 100 but not 200, so stops are exclusive; the 400 stop likewise
        // allows 399.
        assertFalse(covered.isCovered(1, 200));
        assertFalse(covered.isCovered(1, 250));
        assertFalse(covered.isCovered(2, 150));
    }

    @Test
    void histogramStopsAtTheFirstEmptyCountAfterAFilledOne() {
        HaloDesign design = new HaloDesign(SequenceMatch.MergeModel.HIGHEST_QUAL, 0, -1, true, true);
        long[] counts = new long[HaloDesign.MAX_NREADS_FOR_STATS];
        counts[2] = 3;
        counts[4] = 1;
        StringWriter text = new StringWriter();
        // Index 1 prints 0 and index 2 prints 3. Index 3 is the first empty count after a filled
        // one, so printing stops there and the 1 at index 4 is never shown.
        double average = design.printReadsPerBCHistogram("H=", counts, new PrintWriter(text, true));
        assertEquals("H=0,3,", text.toString().trim());
        // The average covers only the printed part: three barcodes with two reads each give 6/3 =
        // 2.0, and the barcode at index 4 is left out.
        assertEquals(2.0, average);
    }

    @Test
    void barcodeFiltersRejectNAndListedBarcodes() {
        HaloDesign design = new HaloDesign(SequenceMatch.MergeModel.HIGHEST_QUAL, 0, -1, true, true);
        List<Integer> excluded = new ArrayList<>(List.of(Base4Utils.base8EncodeBarcode("TCTTTCCCTA".getBytes())));
        // A single N anywhere in the barcode is enough to reject it, even with an empty exclusion
        // list.
        assertTrue(design.isBadBarcode(Base4Utils.base8EncodeBarcode("ACGTNACGTA".getBytes()), new ArrayList<>()));
        assertTrue(design.isBadBarcode(Base4Utils.base8EncodeBarcode("TCTTTCCCTA".getBytes()), new ArrayList<>(excluded)));
        assertFalse(design.isBadBarcode(Base4Utils.base8EncodeBarcode("ACGTAACGTA".getBytes()), new ArrayList<>(excluded)));
        // close barcodes are counted in mismatches of their extended codes
        assertEquals(1, Base4Utils.numberOfBase8Mismatches(Base4Utils.base8ExtendShortCode(Base4Utils.base8EncodeBarcode("GGTAACTGAG".getBytes())),
                Base4Utils.base8ExtendShortCode(Base4Utils.base8EncodeBarcode("GGTACCTGAG".getBytes()))));
        // reads on another tile are never optical duplicates
        assertEquals(-1, IlluminaNameUtils.pixelDistance("M1:1:FC:1:1101:100:100", "M1:1:FC:1:1102:100:100"));
    }

    @Test
    void baseCodesFindEachMismatchAndN() {
        // reversing the complement of both halves keeps the low half's bits
        assertEquals(0xFFFFFFFFL, new Base4Utils().reverseComplement(0xFFFFFFFFL));
        // a mismatch at the first or at the eighth base of a word
        assertEquals(0, Base4Utils.firstBase4Mismatch(new int[] {0x40000000, 0, 0}, new int[3]));
        // The difference lies in the second word; 23 is 16 plus the 7 that the one-word search
        // below reports for the same word.
        assertEquals(23, Base4Utils.firstBase4Mismatch(new int[] {0, 0x00010000, 0}, new int[3]));
        // The last argument, 16, is the number of bases searched.
        assertEquals(7, Base4Utils.firstBase4MismatchVarLength(new int[] {0x00010000}, new int[1], 16));
        // a nine-base barcode extends to its ten-base match, and its first base can be an N
        assertEquals(0, Base4Utils.numberOfBase8Mismatches(Base4Utils.base8ExtendShortCode(Base4Utils.base8EncodeBarcode("ACGTACGTA".getBytes())),
                Base4Utils.base8EncodeBarcode("ACGTACGTAC".getBytes())));
        // The N sits at the barcode's first base and is still detected.
        assertTrue(Base4Utils.base8BarcodeHasN(Base4Utils.base8EncodeBarcode("NCGTACGTA".getBytes())));
    }

    @Test
    void namesAndTablesKeepWhatWasPutIn() throws Exception {
        // a prefix sorting before one already seen leaves the earlier codes as they were
        long late = ReadNameToLong.encode("Z1:1:FC:1:1101:10:20");
        ReadNameToLong.encode("A1:1:FC:1:1101:10:20");
        // Encoding a prefix that sorts earlier does not change the code already given to the later
        // prefix, so it still decodes to the same name.
        assertEquals("Z1:1:FC:1:1101:10:20", ReadNameToLong.decode(late));
        // The prefix code lives in the top 32 bits of the long, and asking again for an existing
        // prefix returns that same code.
        assertEquals(late >> 32, ReadNameToLong.addNewPrefix("Z1:1:FC:1:1101"));

        // Index 23 maps to a contig name and back to 23 again.
        assertEquals(23, GenomicLocation.chrIndex(GenomicLocation.getContigName(23)));
        // The second location's chromosome index comes from "chr2", even though the first name is
        // null.
        assertEquals(2, new GenomicLocation((String) null, 1, '+', "chr2", 5, '-').chrIndex2);

        IndexTable table = new IndexTable(4, true, new Comparable[] {"a", "b", "c"});
        table.putNoCheckNoSort(1, 1, table.base);
        table.putNoCheckNoSort(1, 2, table.base);
        table.putNoCheckNoSort(1, 0, table.base);
        // The values were put in as 1, 2 and 0, yet the row reads back in ascending order. Only
        // the first three slots are compared, since the row array may be longer.
        assertArrayEquals(new int[] {0, 1, 2}, Arrays.copyOf(table.getRow(1), 3));

        // header lines are skipped without a call for each
        String sam = "@CO\tx\n".repeat(200000) + "r\t0\tchr1\t1\t60\t4M\t*\t0\t0\tACGT\tFFFF\n";
        // Element 0 of the returned fields is the read name from the first alignment line after
        // 200,000 header lines.
        assertEquals("r", new AlignedRead("r").parseAndSkipSecondaryAlignments(new BufferedReader(new StringReader(sam)))[0]);

        // The barcode is the value after agt_bc= and stops at the following space, before agt_bq.
        assertEquals("ACGT", new String(new SequencingRead().getBarcodeSeq("@r agt_bc=ACGT agt_bq=FFFF")));
        // cut after the deleted bases, which keep no number before them
        assertEquals("5^AC1", CigarData.shortenMDTagRight("5^AC10", 8));
    }

    /**
     * Builds a bare record with name "r", the given flags, and an NH tag only when nh is not null.
     */
    static SAMRecord record(int flags, Object nh) {
        SAMRecord r = new SAMRecord(new SAMFileHeader());
        r.setReadName("r");
        r.setFlags(flags);
        if (null != nh) r.setAttribute("NH", nh);
        return r;
    }

    @Test
    void readSetIsCompleteWithBothMatesAndAllTheirAlignments() {
        // The flags are 99 and 147 for a properly paired first and second mate, 355 for 99 marked
        // secondary (+256), and 2195 for 147 marked supplementary (+2048).
        SAMRecord first = record(99, 2), second = record(147, 2), secondary = record(355, null), supplementary = record(2195, null);
        // One mate alone is incomplete, even when NH is ignored.
        assertFalse(SequenceMatch.verifyCompleteness(new ArrayList<>(List.of(first)), false));
        assertTrue(SequenceMatch.verifyCompleteness(new ArrayList<>(List.of(first, second)), false));
        // with NH:i:2 each mate has one more alignment to wait for
        assertFalse(SequenceMatch.verifyCompleteness(new ArrayList<>(List.of(first, second)), true));
        assertTrue(SequenceMatch.verifyCompleteness(new ArrayList<>(Arrays.asList(first, second, secondary, supplementary)), true));
        // An unpaired read with no NH tag is complete on its own.
        assertTrue(SequenceMatch.verifyCompleteness(new ArrayList<>(List.of(record(0, null))), true));
    }
}
