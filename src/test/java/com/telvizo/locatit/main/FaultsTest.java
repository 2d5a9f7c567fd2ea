/*
 * Each test runs the program on the example data, or on input it generates, and checks one
 * behaviour through the exit code, the records or the files written: a zipped index file, a sort
 * that spills to disk, the merge details file, coverage of a derived amplicon through a stop BED,
 * and the error text for an unknown merge model.
 */
package com.telvizo.locatit.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The faults mended in the first commit's code, each through a run of LocatIt. */
class FaultsTest {
    @TempDir
    Path dir;

    @Test
    void zippedIndexFileGivesTheSameResultAsThePlainOne() throws Exception {
        Run.example(dir);
        // The zip holds the plain FASTQ as its only entry, so the run must read that entry and
        // give the same record count and histogram as the plain file.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve("index2.zip")))) {
            out.putNextEntry(new ZipEntry("index2.fastq"));
            out.write(Files.readAllBytes(dir.resolve("index2.fastq")));
        }
        Run run = Run.main(dir, "-X", "tmp", "-U", "-b", "design.bed", "-o", "zip.bam", "in.sam", "index2.zip");
        assertEquals(0, run.exit, run.output);
        assertEquals(26, Run.records(dir.resolve("zip.bam")).size());
        assertTrue(Run.lines(dir.resolve("zip.properties")).contains("READS_PER_BC_HISTOGRAM=4,6,1,1,"));
    }

    @Test
    void sortedOutputSpillsIntoTheTemporaryFolder() throws Exception {
        // more records than the writer keeps in memory, so the final sort spills to disk
        try (BufferedWriter sam = Files.newBufferedWriter(dir.resolve("big.sam"))) {
            sam.write("@HD\tVN:1.6\tSO:unsorted\n@SQ\tSN:chr1\tLN:3000\n");
            // The loop writes MAX_SAMWRITER_RECORDS_IN_RAM / 2 + 15001 pairs, two records each, so
            // the record count passes the in-memory limit by about 30000 records.
            for (int i = 0; i <= MolecularBarcodePairedEndProcess.MAX_SAMWRITER_RECORDS_IN_RAM / 2 + 15000; ++i)
                sam.write("r" + i + "\t77\t*\t0\t0\t*\t*\t0\t0\tACGTACGTAC\tFFFFFFFFFF\nr" + i + "\t141\t*\t0\t0\t*\t*\t0\t0\tACGTACGTAC\tFFFFFFFFFF\n");
        }
        // The JVM default temporary folder is pointed at a plain file, which cannot hold spill
        // files, while the snappy library is given a real folder of its own; the run must still
        // exit 0 with -X tmp.
        Files.createFile(dir.resolve("not-a-folder"));
        Files.createDirectory(dir.resolve("snappy"));
        Run run = Run.java(dir, Map.of(), List.of("-Djava.io.tmpdir=" + dir.resolve("not-a-folder"), "-Dorg.xerial.snappy.tempdir=" + dir.resolve("snappy")),
                "com.telvizo.locatit.main.LocatIt", "-X", "tmp", "-D", "-S", "-o", "big.bam", "big.sam");
        assertEquals(0, run.exit, run.output);
    }

    @Test
    void mergeDetailsFileHoldsTheMerges() throws Exception {
        Run run = Run.main(Run.example(dir), "-X", "tmp", "-U", "-VH", "-b", "design.bed", "-o", "out.bam", "in.sam", "index2.fastq");
        assertEquals(0, run.exit, run.output);
        // -VH makes the run write the merge details next to the output, as out.dbgOut.txt.
        String details = Files.readString(dir.resolve("out.dbgOut.txt"));
        // the family with a base error in R1: one pair merged into the two-pair winner
        assertTrue(details.contains("AMP1\tTCGCGGGCCC\t1->2\t180\trd1: "), details);
        assertTrue(details.contains("AMP2\tGGTAACTGAG\t*** 4"), details);
    }

    @Test
    void derivedAmpliconWithOnlyItsStopCoveredCountsAsCovered() throws Exception {
        // stop.bed covers chr1 1100-1300, which holds the 1180 end of the derived amplicon
        // chr1:1000-1180 but not its 1000 start.
        Files.writeString(Run.example(dir).resolve("stop.bed"), "chr1\t1100\t1300\n");
        Run run = Run.main(dir, "-X", "tmp", "-U", "-i", "-l", "stop.bed", "-o", "out.bam", "in.sam", "index2.fastq");
        assertEquals(0, run.exit, run.output);
        // Histogram entry k counts families of k + 1 pairs: one family of 1 pair and two of 2
        // pairs give 1,2.
        List<String> properties = Run.lines(dir.resolve("out.properties"));
        // chr1:1000-1180 holds families of 1, 2 and 2 pairs
        assertTrue(properties.contains("READS_PER_BC_HISTOGRAM=1,2,"), properties.toString());
    }

    @Test
    void unknownMergeModelNamesWhatWasGiven() throws Exception {
        Run.example(dir);
        // The model letters joined to -M and the model given as the next argument both fail with
        // exit 1, and the message repeats the text as typed: -MX in one case, X in the other.
        Run joined = Run.main(dir, "-U", "-MX", "in.sam");
        assertEquals(1, joined.exit);
        assertTrue(joined.output.contains("ERROR: Unknown barcode processing model: -MX use"), joined.output);
        Run separate = Run.main(dir, "-U", "-M", "X", "in.sam");
        assertEquals(1, separate.exit);
        assertTrue(separate.output.contains("ERROR: Unknown barcode processing model: X use"), separate.output);
    }
}
