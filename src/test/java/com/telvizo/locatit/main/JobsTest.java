/*
 * Runs the program on the example data, copied into a fresh temporary folder before every test,
 * one test a job, and checks the BAM records, properties lines and console output each run yields.
 * Helpers build the common argument lists, read and rewrite the example SAM and index FASTQ in
 * place, and pull a single family tag out of the records of one barcode. Tests that edit in.sam or
 * index2.fastq rely on that per-test copy, since later runs in the same test read the edited
 * files. Output names such as out.bam and out.properties are reused by successive runs within one
 * test.
 */
package com.telvizo.locatit.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReaderFactory;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of shared/jobs.md (job 1 has its own class), each a run of LocatIt as a user runs it. */
class JobsTest {
    /**
     * The shared start of every example read name; a pair is named by adding its tile:x:y.
     */
    static final String NAME = "M00123:45:000000000-ABCDE:1:";
    /**
     * The histogram of the default design run, checked again by assertExample after runs that
     * should match it.
     */
    static final String HISTOGRAM = "READS_PER_BC_HISTOGRAM=4,6,1,1,";

    @TempDir
    Path dir;

    @BeforeEach
    void copyExample() throws Exception {
        Run.example(dir);
    }

    /**
     * Fails the test, showing the run's console output, whenever the exit code is not 0.
     */
    Run run(String... args) throws Exception {
        Run run = Run.main(dir, args);
        assertEquals(0, run.exit, run.output);
        return run;
    }

    /** The default design run with extra options, writing out.bam and out.properties. */
    List<SAMRecord> design(String... options) throws Exception {
        // -X tmp -U come before the extra options, and the design, output and input names follow
        // them.
        List<String> args = new ArrayList<>(List.of("-X", "tmp", "-U"));
        args.addAll(List.of(options));
        args.addAll(List.of("-b", "design.bed", "-o", "out.bam", "in.sam", "index2.fastq"));
        run(args.toArray(new String[0]));
        return Run.records(dir.resolve("out.bam"));
    }

    /** The two records of an example pair, by the tile:x:y end of its name. */
    List<String> pair(String xy) throws Exception {
        // The tab after the name keeps a longer name that starts with the same tile:x:y from
        // matching; header lines never start with NAME.
        return Run.lines(dir.resolve("in.sam")).stream().filter(l -> l.startsWith(NAME + xy + "\t")).toList();
    }

    /** Changes the records of the example pairs whose names end in the given tile:x:y. */
    void rewrite(UnaryOperator<String> change, String... xys) throws Exception {
        // Only the first field is compared, so header lines, whose first field is an @ tag, pass
        // through unchanged; Set.of throws if the same tile:x:y is given twice.
        Set<String> names = Set.of(xys).stream().map(xy -> NAME + xy).collect(Collectors.toSet());
        Files.write(dir.resolve("in.sam"), Run.lines(dir.resolve("in.sam")).stream().map(l -> names.contains(l.split("\t")[0]) ? change.apply(l) : l).toList());
    }

    /** Adds a pair named NAME + xy, made from the given records, with its barcode in the index file. */
    void addPair(String xy, List<String> records, String barcode) throws Exception {
        // Everything up to the first tab, the old read name, is swapped for the new name, and the
        // records are appended after the existing ones.
        Files.write(dir.resolve("in.sam"), records.stream().map(l -> NAME + xy + l.substring(l.indexOf('\t'))).toList(), StandardOpenOption.APPEND);
        // A four-line FASTQ entry with ten F qualities, matching the ten-base barcodes of the
        // example.
        Files.write(dir.resolve("index2.fastq"), List.of("@" + NAME + xy + " 2:N:0:1", barcode, "+", "FFFFFFFFFF"), StandardOpenOption.APPEND);
    }

    List<String> properties() throws Exception {
        return Run.lines(dir.resolve("out.properties"));
    }

    static int tag(List<SAMRecord> records, String barcode, String tag) {
        // All records of the barcode must agree on one value; a missing tag gives a null that
        // fails on unboxing, and a non-integer value fails the cast.
        Set<Object> values = Run.withBarcode(records, barcode).stream().map(r -> r.getAttribute(tag)).collect(Collectors.toSet());
        assertEquals(1, values.size(), barcode + " " + tag + " " + values);
        return (Integer) values.iterator().next();
    }

    /** The records without their names, which number the pairs of an amplicon in no fixed order. */
    static List<String> content(Path file) throws Exception {
        // The read name is cut off the front of each SAM line and the rest sorted, so two runs
        // compare equal whatever names and order their pairs get.
        return Run.records(file).stream().map(r -> r.getSAMString().substring(r.getReadName().length())).sorted().toList();
    }

    static void assertExample(List<SAMRecord> records, List<String> properties) {
        assertEquals(26, records.size());
        assertEquals(4, tag(records, "GGTAACTGAG", "XI"));
        assertTrue(properties.contains(HISTOGRAM), properties.toString());
    }

    @Test
    void job2OutputForms() throws Exception {
        // -S asks for coordinate-sorted output, with its index written as s.bai.
        run("-X", "tmp", "-S", "-b", "design.bed", "-o", "s.bam", "in.sam", "index2.fastq");
        assertTrue(Files.exists(dir.resolve("s.bai")));
        List<SAMRecord> sorted = Run.records(dir.resolve("s.bam"));
        assertEquals(SAMFileHeader.SortOrder.coordinate, SamReaderFactory.makeDefault().getFileHeader(dir.resolve("s.bam")).getSortOrder());
        for (int i = 1; i < sorted.size(); ++i) {
            SAMRecord a = sorted.get(i - 1), b = sorted.get(i);
            // Unmapped records (reference index -1) may follow anything; otherwise the reference
            // index must rise, or stay equal with a start that does not fall.
            assertTrue(b.getReferenceIndex() == -1 || a.getReferenceIndex() < b.getReferenceIndex()
                    || (a.getReferenceIndex().equals(b.getReferenceIndex()) && a.getAlignmentStart() <= b.getAlignmentStart()), a + " " + b);
        }

        // -OS switches the output to SAM: the .bam name becomes t.sam and no BAM is written.
        run("-X", "tmp", "-U", "-OS", "-b", "design.bed", "-o", "t.bam", "in.sam", "index2.fastq");
        assertFalse(Files.exists(dir.resolve("t.bam")));
        assertTrue(Files.readString(dir.resolve("t.sam")).startsWith("@HD"));
        assertEquals(26, Run.records(dir.resolve("t.sam")).size());

        // -p names the properties file, and the .out ending of the output name becomes .bam;
        // without -S no .bai index appears.
        run("-X", "tmp", "-U", "-p", "my.props", "-b", "design.bed", "-o", "u.out", "in.sam", "index2.fastq");
        assertEquals(26, Run.records(dir.resolve("u.bam")).size());
        assertFalse(Files.exists(dir.resolve("u.bai")));
        assertFalse(Files.exists(dir.resolve("u.properties")));
        assertTrue(Run.lines(dir.resolve("my.props")).contains(HISTOGRAM));
    }

    @Test
    void job3DerivedAmpliconsOverCoveredRegions() throws Exception {
        // -i with -l covered.bed names amplicons after the covered pairs' own positions instead of
        // a design.
        run("-X", "tmp", "-U", "-i", "-l", "covered.bed", "-o", "out.bam", "in.sam", "index2.fastq");
        List<SAMRecord> records = Run.records(dir.resolve("out.bam"));
        // XF is either NA or a derived name of chromosome, start, strand letter, = for the mate's
        // chromosome, end and strand letter.
        assertTrue(records.stream().map(r -> (String) r.getAttribute("XF")).allMatch(n -> n.equals("NA") || n.matches("chr[12]:\\d+:[PM]:=:\\d+:[PM]")));
        // Records of that amplicon with two pairs each, halved to count families: 4 records give
        // 2.
        assertEquals(2, records.stream().filter(r -> "chr1:1000:P:=:1180:P".equals(r.getAttribute("XF")) && 2 == (Integer) r.getAttribute("XI")).count() / 2);
        List<String> properties = properties();
        assertTrue(properties.contains("READS_PER_BC_HISTOGRAM=3,3,"), properties.toString());
        assertTrue(properties.contains("READS_PER_BC_NOT_COVERED_HISTOGRAM=3,3,1,1,"), properties.toString());
        // Without a design no STATS lines are written.
        assertTrue(properties.stream().noneMatch(l -> l.startsWith("STATS")));
    }

    @Test
    void job4NoDesignCollapsesOnDerivedAmplicons() throws Exception {
        // With no design at all the barcode family is named after the derived amplicon its pairs
        // span, chr1:2000-2170 on the minus strand.
        run("-X", "tmp", "-U", "-o", "out.bam", "in.sam", "index2.fastq");
        List<SAMRecord> records = Run.records(dir.resolve("out.bam"));
        assertEquals(4, tag(records, "GGTAACTGAG", "XI"));
        assertEquals(Set.of("chr1:2000:M:=:2170:M"), Run.withBarcode(records, "GGTAACTGAG").stream().map(r -> r.getAttribute("XF")).collect(Collectors.toSet()));
        // The covered histogram is empty and every family lands in the not-covered one.
        assertTrue(properties().containsAll(List.of("READS_PER_BC_HISTOGRAM=", "READS_PER_BC_NOT_COVERED_HISTOGRAM=6,6,1,1,")), properties().toString());

        // a copy of an AMP1 pair whose R2 maps to chr2, with its AMP1 place as the (1-based, reverse) XA alternative
        addPair("2103:100:100", pair("1104:5726:4548").stream().map(l -> l.replace("\t=\t1081\t180\t", "\tchr2\t1101\t0\t")
                .replace("\tchr1\t1081\t60\t100M\t=\t1001\t-180\t", "\tchr2\t1101\t60\t100M\tchr1\t1001\t0\t")
                + (l.contains("\t147\t") ? "\tXA:Z:chr1,-1081,100M,0;" : "")).toList(), "GATCGATCGA");
        // With -n 1 the pair must be named after the AMP1 derived amplicon, so R2 is placed at its
        // XA alternative rather than on chr2.
        run("-X", "tmp", "-U", "-n", "1", "-o", "out.bam", "in.sam", "index2.fastq");
        assertEquals(Set.of("chr1:1000:P:=:1180:P"), Run.withBarcode(Run.records(dir.resolve("out.bam")), "GATCGATCGA").stream()
                .map(r -> r.getAttribute("XF")).collect(Collectors.toSet()));
    }

    @Test
    void job5MergeModels() throws Exception {
        // -MS puts all barcodes of an amplicon in one family, so AMP2's 7 pairs give one XI of 7
        // and a single output pair.
        List<SAMRecord> same = design("-MS");
        // all barcodes of an amplicon are one family
        assertEquals(7, tag(same, "GGTAACTGAG", "XI"));
        assertEquals(2, same.stream().filter(r -> "AMP2".equals(r.getAttribute("XF"))).count());

        // The properties file is removed first so the check after -MD cannot see the one the -MS
        // run left.
        Files.delete(dir.resolve("out.properties"));
        // -MD keeps every pair as its own family: 50 records, each with XI 1, and no properties
        // file.
        List<SAMRecord> different = design("-MD");
        assertEquals(50, different.size());
        assertTrue(different.stream().allMatch(r -> 1 == (Integer) r.getAttribute("XI")));
        assertFalse(Files.exists(dir.resolve("out.properties")));

        // Only the first base quality of the family's first record is compared between the two
        // models.
        byte[] highest = Run.withBarcode(design("-MH"), "GGTAACTGAG").get(0).getBaseQualities();
        byte[] mean = Run.withBarcode(design("-MM"), "GGTAACTGAG").get(0).getBaseQualities();
        // the mean model adds the read-count bonus, 3 for four reads; the highest-quality model keeps the raw 37
        assertEquals(37, highest[0]);
        assertEquals(40, mean[0]);
    }

    @Test
    void job6FamilyFilters() throws Exception {
        // -D keeps the filtered pairs in the output, so all 54 input records remain; -q, -Q5, -m 2
        // and the -B list each remove one family.
        List<SAMRecord> kept = design("-D", "-q", "30", "-Q5", "-m", "2", "-B", "TCTTTCCCTA,CGCCTTCGCC");
        assertEquals(54, kept.size());
        Map<String, String> reasons = Map.of("CTAGTCTTAT", "BAD_MBC_QUALITY", "AAGAAGCAGC", "BAD_READ1_QUALITY",
                "TCTTTCCCTA", "EXCLUDED_BARCODE", "CGCCTTCGCC", "EXCLUDED_BARCODE", "TTTCACAGAT", "BELOW_MBC_NREADS_LIMIT", "TAGTGCGTGC", "DUAL_AMPLICON");
        reasons.forEach((barcode, reason) -> {
            // Duplicates are left out so that each filtered family shows just its kept pair, which
            // carries the reason in fi and the QC-fail flag.
            List<SAMRecord> family = Run.withBarcode(kept, barcode).stream().filter(r -> !r.getDuplicateReadFlag()).toList();
            assertEquals(2, family.size(), barcode);
            assertTrue(family.stream().allMatch(r -> reason.equals(r.getAttribute("fi")) && r.getReadFailsVendorQualityCheckFlag()), barcode);
        });
        assertTrue(Run.withBarcode(kept, "GGTAACTGAG").stream().noneMatch(r -> r.getReadFailsVendorQualityCheckFlag()));
        assertTrue(properties().contains("NUMBER_BARCODES_FILTERED_FOR_BASE_QUALITY=1"));

        // Without -D the filtered families are dropped: 16 records, 8 pairs, each family of at
        // least two pairs.
        List<SAMRecord> dropped = design("-m", "2", "-q", "30");
        assertEquals(16, dropped.size());
        assertTrue(dropped.stream().allMatch(r -> 2 <= (Integer) r.getAttribute("XI")));

        // -BN, -J and -C lift filters: the excluded barcode returns, no NA records remain, and the
        // dual-amplicon barcode gives one record on AMP1 and one on AMP3.
        List<SAMRecord> unfiltered = design("-BN", "-J", "-C");
        assertEquals(2, Run.withBarcode(unfiltered, "TCTTTCCCTA").size());
        assertTrue(unfiltered.stream().noneMatch(r -> "NA".equals(r.getAttribute("XF"))));
        assertEquals(List.of("AMP1", "AMP3"), Run.withBarcode(unfiltered, "TAGTGCGTGC").stream()
                .map(r -> (String) r.getAttribute("XF")).sorted().toList());

        // an AMP1 pair whose R2 is unmapped matches one amplicon only
        rewrite(l -> l.replace("\t99\t", "\t73\t").replace("\t147\tchr1\t1081\t60\t100M\t=\t1001\t-180\t", "\t133\tchr1\t1001\t0\t*\t=\t1001\t0\t"),
                "1104:5726:4548");
        // Under the default filters this barcode must still yield its two records after the edit.
        assertEquals(2, Run.withBarcode(design(), "TTTCACAGAT").size());
    }

    @Test
    void job7OpticalDuplicatesAndCloseBarcodes() throws Exception {
        // -c 2500 looks for optical duplicates within 2500 pixels on a tile, and -d 1 merges
        // barcodes one mismatch apart.
        List<SAMRecord> records = design("-c", "2500", "-d", "1");
        for (SAMRecord r : Run.withBarcode(records, "AGGGTTGTAT")) {
            // rd names the pair kept and ro the pair removed as its optical duplicate, 100 pixels
            // away on the same tile.
            assertEquals("[" + NAME + "2101:5000:7000]", r.getAttribute("rd"));
            assertEquals("[" + NAME + "2101:5100:7000]", r.getAttribute("ro"));
            assertEquals(1, r.getAttribute("no"));
        }
        // GGTACCTGAG is one mismatch from GGTAACTGAG
        assertTrue(Run.withBarcode(records, "GGTACCTGAG").isEmpty());
        // The merge adds the neighbour's pair to the four-pair family: XI 5 from 2 barcodes, and
        // its own records vanish.
        assertEquals(5, tag(records, "GGTAACTGAG", "XI"));
        assertEquals(2, tag(records, "GGTAACTGAG", "nb"));
        assertTrue(properties().containsAll(List.of("READ_PAIRS_REMOVED_COV_NONCOV=2,0", "NUMBER_BARCODES_MERGED=1")), properties().toString());

        // three pairs of one family on one tile: 2102:3000:1000 is close to both others, which are 2663 pixels apart
        for (String xy : List.of("1000:1000", "2500:3200", "3000:1000"))
            addPair("2102:" + xy, pair("1104:5726:4548"), "CAGTCAGTCA");
        // The first pair is kept and both others count as its optical duplicates, giving no 2.
        for (SAMRecord r : Run.withBarcode(design("-c", "2500"), "CAGTCAGTCA")) {
            assertEquals("[" + NAME + "2102:1000:1000]", r.getAttribute("rd"));
            assertEquals(2, r.getAttribute("no"));
        }
    }

    @Test
    void job8OverlappingMatesAreClipped() throws Exception {
        // a base error on each mate right where the overlap is cut: R1 keeps its own, R2 loses it
        rewrite(l -> l.replace("NM:i:0\tMD:Z:100", l.contains("\t99\t") ? "NM:i:1\tMD:Z:89A10" : "NM:i:1\tMD:Z:9A90"), "1105:9312:16568", "1106:28552:11901");
        // -r clips the overlap of the mates, the same for every pair of the family.
        List<SAMRecord> family = Run.withBarcode(design("-r"), "CTGGAATAGC");
        SAMRecord forward = family.stream().filter(r -> !r.getReadNegativeStrandFlag()).findFirst().orElseThrow();
        SAMRecord reverse = family.stream().filter(SAMRecord::getReadNegativeStrandFlag).findFirst().orElseThrow();
        // the mates of AMP1 (1000-1180) overlap by 20 bases, 10 clipped from each
        assertEquals("90M10S", forward.getCigarString());
        assertEquals("89A", forward.getAttribute("MD"));
        assertEquals(1, forward.getAttribute("NM"));
        assertEquals("90", reverse.getAttribute("MD"));
        assertEquals("100M", forward.getAttribute("OC"));
        // R2 loses its first 10 bases, mismatch included, so MD is 90 and its start moves from
        // 1081 to 1091; OP and OC keep the old start and CIGAR.
        assertEquals("10S90M", reverse.getCigarString());
        assertEquals(1091, reverse.getAlignmentStart());
        assertEquals(1081, reverse.getAttribute("OP"));
        assertEquals("100M", reverse.getAttribute("OC"));
    }

    @Test
    void job9MarkAndKeepDuplicates() throws Exception {
        // Read name plus flags, one entry for each input record.
        Set<String> input = Run.records(dir.resolve("in.sam")).stream().map(r -> r.getReadName() + r.getFlags()).collect(Collectors.toSet());
        for (String option : List.of("-D", "-DM")) {
            List<SAMRecord> records = design(option);
            // Masking 0x600 clears the duplicate (0x400) and QC-fail (0x200) flags, so every input
            // record must come back otherwise unchanged.
            assertEquals(input, records.stream().map(r -> r.getReadName() + (r.getFlags() & ~0x600)).collect(Collectors.toSet()), option);
            // 15 families keep one pair each; the other 12 pairs are duplicates
            assertEquals(24, records.stream().filter(SAMRecord::getDuplicateReadFlag).count(), option);
            // All four first-of-pair records of the four-pair family are still present.
            assertEquals(4, Run.withBarcode(records, "GGTAACTGAG").stream().filter(r -> r.getFirstOfPairFlag()).count());
        }
    }

    @Test
    void job10TagNames() throws Exception {
        List<SAMRecord> records = design("-PM:BX,n:YY,I:ZI", "-d", "1");
        List<SAMRecord> family = records.stream().filter(r -> "GGTAACTGAG".equals(r.getAttribute("BX"))).toList();
        assertEquals(2, family.size());
        for (SAMRecord r : family) {
            assertEquals(2, r.getAttribute("YY"));
            assertEquals(5, r.getAttribute("ZI"));
            // The default names are no longer written once renamed.
            assertEquals(null, r.getAttribute("XM"));
            assertEquals(null, r.getAttribute("XI"));
        }
    }

    @Test
    void job11OptionsFromFileAndEnvironment() throws Exception {
        // An options file named after the design, beside it, supplies -c 2500, which the echoed
        // command line shows after -b design.bed.
        Files.writeString(dir.resolve("design.options"), "# options\nlocatit=-c,2500\n");
        Run fromFile = run("-X", "tmp", "-U", "-b", "design.bed", "-o", "out.bam", "in.sam", "index2.fastq");
        assertTrue(fromFile.output.contains("Command line:  -X tmp -U -b design.bed -c 2500 -o out.bam"), fromFile.output);
        // The same optical-duplicate count as the -c 2500 run of job 7.
        assertTrue(properties().contains("READ_PAIRS_REMOVED_COV_NONCOV=2,0"));
        // Removed so the environment-variable runs below see no options from the file.
        Files.delete(dir.resolve("design.options"));

        // The environment variable's options are inserted just before -o, and -MS then gives XI 7
        // as in job 5.
        Run fromEnvironment = Run.java(dir, Map.of("AGILENT_MBC_DEDUP_ARGS", "-MS"), List.of(), "com.telvizo.locatit.main.LocatIt",
                "-X", "tmp", "-U", "-b", "design.bed", "-o", "out.bam", "in.sam", "index2.fastq");
        assertEquals(0, fromEnvironment.exit, fromEnvironment.output);
        assertTrue(fromEnvironment.output.contains("-b design.bed -MS -o out.bam"), fromEnvironment.output);
        assertEquals(7, tag(Run.records(dir.resolve("out.bam")), "GGTAACTGAG", "XI"));

        // without -o the options go first, before the file names
        Run withoutOutput = Run.java(dir, Map.of("AGILENT_MBC_DEDUP_ARGS", "-MS"), List.of(), "com.telvizo.locatit.main.LocatIt",
                "-X", "tmp", "-U", "-b", "design.bed", "in.sam", "index2.fastq");
        assertEquals(0, withoutOutput.exit, withoutOutput.output);
        assertTrue(withoutOutput.output.contains("Command line:  -MS -X tmp -U -b design.bed in.sam"), withoutOutput.output);
    }

    /** The index FASTQ as read name to {barcode, qualities}, in file order. */
    Map<String, String[]> index() throws Exception {
        // Four lines to a FASTQ entry, so the file must hold a multiple of four lines.
        List<String> lines = Run.lines(dir.resolve("index2.fastq"));
        Map<String, String[]> index = new LinkedHashMap<>();
        for (int i = 0; i < lines.size(); i += 4)
            index.put(lines.get(i).substring(1).split(" ")[0], new String[] {lines.get(i + 1), lines.get(i + 3), String.join("\n", lines.subList(i, i + 4)) + "\n"});
        return index;
    }

    @Test
    void job12BarcodesAlreadyInTheReads() throws Exception {
        Map<String, String[]> index = index();
        // The barcode is carried first as RX/QX, then as XM/XQ, split by a dash after the fifth
        // base and a space in the qualities.
        for (String[] tags : List.of(new String[] {"RX", "QX"}, new String[] {"XM", "XQ"})) {
            StringBuilder sam = new StringBuilder();
            for (String line : Run.lines(dir.resolve("in.sam"))) {
                String[] barcode = index.get(line.split("\t")[0]);
                sam.append(line);
                // Only records whose name is in the index get the tags; header lines have none.
                if (null != barcode)
                    sam.append("\t" + tags[0] + ":Z:").append(barcode[0], 0, 5).append('-').append(barcode[0].substring(5))
                            .append("\t" + tags[1] + ":Z:").append(barcode[1], 0, 5).append(' ').append(barcode[1].substring(5));
                sam.append('\n');
            }
            Files.writeString(dir.resolve("rx.sam"), sam);
            // No index FASTQ is given, so the barcodes come from the tags alone, and XQ must come
            // out without the space.
            run("-X", "tmp", "-U", "-MH", "-b", "design.bed", "-o", "out.bam", "rx.sam");
            List<SAMRecord> records = Run.records(dir.resolve("out.bam"));
            assertExample(records, properties());
            assertEquals(Set.of("FFFFFFFFFF"), Run.withBarcode(records, "GGTAACTGAG").stream().map(r -> r.getAttribute("XQ")).collect(Collectors.toSet()));
        }
    }

    @Test
    void job13SeveralAndCompressedIndexFiles() throws Exception {
        List<String> entries = index().values().stream().map(v -> v[2]).toList();
        // The first 13 entries go to one file and the rest to another.
        Files.writeString(dir.resolve("first.fastq"), String.join("", entries.subList(0, 13)));
        Files.writeString(dir.resolve("second.fastq"), String.join("", entries.subList(13, entries.size())));
        run("-X", "tmp", "-U", "-b", "design.bed", "-o", "out.bam", "in.sam", "first.fastq", "second.fastq");
        assertExample(Run.records(dir.resolve("out.bam")), properties());
        // the later tiles first: the barcodes cached on the way keep their read names
        run("-X", "tmp", "-U", "-b", "design.bed", "-o", "out.bam", "in.sam", "second.fastq", "first.fastq");
        assertExample(Run.records(dir.resolve("out.bam")), properties());

        // The gzipped copy must give the same records, names aside, as the last plain run.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("index2.fastq.gz")))) {
            out.write(Files.readAllBytes(dir.resolve("index2.fastq")));
        }
        run("-X", "tmp", "-U", "-b", "design.bed", "-o", "gz.bam", "in.sam", "index2.fastq.gz");
        assertEquals(content(dir.resolve("out.bam")), content(dir.resolve("gz.bam")));
    }

    @Test
    void job14RunOnceGuard() throws Exception {
        String sam = Files.readString(dir.resolve("in.sam"));
        // A locatit @PG line is put before the first @PG, marking the file as already processed.
        Files.writeString(dir.resolve("done.sam"), sam.replaceFirst("@PG", "@PG\tID:locatit\tPN:locatit\tVN:v3.0\n@PG"));
        Run refused = Run.main(dir, "-X", "tmp", "-U", "-b", "design.bed", "-o", "out.bam", "done.sam", "index2.fastq");
        // Exit 30, and no output is written.
        assertEquals(30, refused.exit, refused.output);
        assertTrue(refused.output.contains("has already been processed, 'locatit' tag present in BAM header."), refused.output);
        assertFalse(Files.exists(dir.resolve("out.bam")));

        // -2 lets the run go ahead on the marked file with the usual results.
        run("-X", "tmp", "-U", "-2", "-b", "design.bed", "-o", "out.bam", "done.sam", "index2.fastq");
        assertExample(Run.records(dir.resolve("out.bam")), properties());
    }

    @Test
    void job15SingleEndReads() throws Exception {
        StringBuilder sam = new StringBuilder();
        for (String line : Run.lines(dir.resolve("in.sam"))) {
            String[] f = line.split("\t");
            if (line.startsWith("@")) sam.append(line).append('\n');
            else if (0 != (Integer.parseInt(f[1]) & 64)) {
                f[1] = String.valueOf(Integer.parseInt(f[1]) & 20);
                // Mate name, mate position and template length are cleared.
                f[6] = "*"; f[7] = "0"; f[8] = "0";
                sam.append(String.join("\t", f)).append('\n');
            }
        }
        Files.writeString(dir.resolve("se.sam"), sam);
        run("-X", "tmp", "-U", "-ES", "-b", "design.bed", "-o", "out.bam", "se.sam", "index2.fastq");
        List<SAMRecord> records = Run.records(dir.resolve("out.bam"));
        assertTrue(records.stream().noneMatch(SAMRecord::getReadPairedFlag));
        // -ES treats the reads as single-ended: the four-pair family collapses to one record with
        // XI 4.
        assertEquals(1, Run.withBarcode(records, "GGTAACTGAG").size());
        assertEquals(4, tag(records, "GGTAACTGAG", "XI"));
    }

    @Test
    void job16IndexFileInReadOrder() throws Exception {
        Map<String, String[]> index = index();
        Set<String> seen = new HashSet<>();
        Set<String> completed = new LinkedHashSet<>();
        for (String line : Run.lines(dir.resolve("in.sam")))
            if (!line.startsWith("@") && !seen.add(line.split("\t")[0])) completed.add(line.split("\t")[0]);
        Files.writeString(dir.resolve("ordered.fastq"), completed.stream().map(n -> index.get(n)[2]).collect(Collectors.joining()));
        // -L tells the run the index entries follow that read order.
        run("-X", "tmp", "-U", "-L", "-b", "design.bed", "-o", "out.bam", "in.sam", "ordered.fastq");
        assertExample(Run.records(dir.resolve("out.bam")), properties());
    }

    @Test
    void job17TemporaryFolderAndRunShape() throws Exception {
        design();
        // The run leaves nothing behind in its temporary folder.
        assertEquals(0, Files.list(dir.resolve("tmp")).count());

        Files.createDirectories(dir.resolve("work"));
        Files.createDirectories(dir.resolve("system"));
        // -t names the temporary folder in place of -X; -S, -N 1 and -n 1 change how the run is
        // carried out but not what it writes.
        Run run = Run.java(dir, Map.of(), List.of("-Djava.io.tmpdir=" + dir.resolve("system")), "com.telvizo.locatit.main.LocatIt",
                "-t", "work", "-S", "-N", "1", "-n", "1", "-b", "design.bed", "-o", "shaped.bam", "in.sam", "index2.fastq");
        assertEquals(0, run.exit, run.output);
        // The records, names aside, must match the default run's, and neither work nor the JVM
        // temporary folder may keep any files.
        assertEquals(content(dir.resolve("out.bam")), content(dir.resolve("shaped.bam")));
        assertEquals(0, Files.list(dir.resolve("work")).count());
        assertEquals(0, Files.list(dir.resolve("system")).count());
    }

    @Test
    void job18ProgressLines() throws Exception {
        // -V prints progress lines, including the name of each index file as it is opened.
        Run run = run("-X", "tmp", "-U", "-V", "-b", "design.bed", "-o", "out.bam", "in.sam", "index2.fastq");
        assertTrue(run.output.contains("Opening index2 file index2.fastq"), run.output);
        // read families (records) processed
        assertTrue(run.output.contains("27 (54)"), run.output);
    }

    @Test
    void job19Errors() throws Exception {
        // A design whose only region, chr1 10-20, matches no reads.
        Files.writeString(dir.resolve("empty.bed"), "# nothing\nchr1\t10\t20\n");
        // An empty plain file, given to -X where a folder is expected.
        Files.writeString(dir.resolve("file"), "");
        List<String> index = Run.lines(dir.resolve("index2.fastq"));
        // The index without its first entry, so one read name cannot be found.
        Files.write(dir.resolve("short.fastq"), index.subList(4, index.size()));
        // Each case holds exit code, expected message text and arguments.
        Object[][] cases = {
            {1, "ERROR: missing file names", new String[] {"-U"}},
            {1, "ERROR: unknown command line option: -Z", new String[] {"-Z", "in.sam"}},
            {1, "ERROR: cannot open file: missing.sam", new String[] {"-U", "missing.sam"}},
            {1, "ERROR: cannot open file: missing.fastq", new String[] {"-U", "in.sam", "missing.fastq"}},
            {1, "ERROR: Unknown barcode processing model: -MQ", new String[] {"-MQ", "in.sam"}},
            {1, "ERROR: unsupported output format: -OX", new String[] {"-OX", "in.sam"}},
            {20, "ERROR: design empty.bed read, but no lines are matching", new String[] {"-X", "tmp", "-U", "-b", "empty.bed", "-o", "out.bam", "in.sam", "index2.fastq"}},
            {31, "Error: temporary directory file/ cannot be created.", new String[] {"-X", "file", "-U", "-o", "out.bam", "in.sam"}},
            {1, "IonTorrent not supported in this release", new String[] {"-X", "tmp", "-U", "-TL", "-o", "out.bam", "in.sam"}},
            {12, "java.lang.NullPointerException", new String[] {"-X", "tmp", "-U", "-IF", "-o", "out.bam", "in.sam"}},
            {12, "could not find " + NAME + "1101:2600:9696", new String[] {"-X", "tmp", "-U", "-o", "out.bam", "in.sam", "short.fastq"}},
        };
        for (Object[] c : cases) {
            Run run = Run.main(dir, (String[]) c[2]);
            // c[0] is a boxed Integer, so the object form of assertEquals boxes the int exit to
            // compare.
            assertEquals(c[0], run.exit, run.output);
            assertTrue(run.output.contains((String) c[1]), run.output);
        }
    }

    @Test
    void job20SelfChecks() throws Exception {
        // Each class is run on its own, and none may print an error; Base4Utils must also print
        // OK.
        for (String check : List.of("Base4Utils", "CigarData", "IlluminaNameUtils", "ReadNameToLong", "SequenceUtils")) {
            Run run = Run.java(dir, Map.of(), List.of(), "com.telvizo.locatit.main." + check);
            assertEquals(0, run.exit, run.output);
            assertFalse(run.output.contains("ERROR") || run.output.contains("validation error"), run.output);
            assertTrue(!check.equals("Base4Utils") || run.output.contains("OK"), run.output);
        }

        // The two arguments are a reference and a read; the output gives the CIGAR, NM and MD
        // found between them.
        Run cigar = Run.java(dir, Map.of(), List.of(), "com.telvizo.locatit.main.CigarTest", "ACGTACGTACGTAAACCCGGGTTT", "ACGTACGTTCGTAAACCGGGTTT");
        assertEquals(0, cigar.exit, cigar.output);
        // one mismatch (A read as T) and one deleted C
        assertTrue(cigar.output.contains("cigar: 17M1D6M\tNM:i:2\tMD:Z:8A8^C6"), cigar.output);
        // a mismatch (G read as T) right after the deleted C; the reference is rebuilt from the read
        cigar = Run.java(dir, Map.of(), List.of(), "com.telvizo.locatit.main.CigarTest", "ACGTACGTACGTAAACCCGGGTTTACGTAC", "ACGTACGTACGTAAACCTGGTTTACGTAC");
        assertEquals(0, cigar.exit, cigar.output);
        // Both lines after the MD must equal the first argument.
        assertTrue(cigar.output.contains("MD:Z:17^C0G11\nACGTACGTACGTAAACCCGGGTTTACGTAC\nACGTACGTACGTAAACCCGGGTTTACGTAC\n"), cigar.output);
    }
}
