package com.telvizo.locatit.main;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordComparator;
import htsjdk.samtools.SAMRecordCoordinateComparator;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class HaloDesign {
    
    // keeps the amplicon design that was read in
    AmpliconStore fixedStore;

    // keeps the amplicons derived from the alignments
    AmpliconStore incrementalStore;
    
    // keeps the covered regions if incremental mode is requested
    // the regions are specified through the bedfile
    CoveredRegions covered = null;

    // incremental=true: amplicons are derived from the alignments, the bedfile only gives the covered regions
    // incremental=false: reads are matched against the amplicons of the design bedfile
    final boolean incremental;

    final SequenceMatch.MergeModel mergeModel;

    // barcodes at most this distance apart are merged (0 disables merging)
    final int barcodeDistance;

    // reads of the same match from the same tile closer than this pixel distance are collapsed as optical duplicates
    final int opticalMaxDistance;

    boolean outputUnmappedReads = true;

    // prints progress while reading the bedfile
    boolean dbgOn = true;

    int debugInt = 0;

    // reporting values
    AmpReportingValues reportVals = null;

    static final int nMaxLevels = 12;

    static final boolean strictMatching = false;

    public static final int matchThreshold = 34;

    static final int BUFFER_SIZE = 5242880;

    // size of the reads-per-barcode histograms; the last entry collects all larger counts
    static final int MAX_NREADS_FOR_STATS = 65536;

     static final int MAX_AMPLICON_LENGTH = 1500;

    public int nErrors = 0;
    public static int nErrorsMax = 50;

    public static final boolean UNMERGE_MULTIPLE_READS = false;

    // amplicons starting closer than this to the current read position are not written yet
    private static int SAFETY_FENCE = 1000;

    // debugging program output
    PrintWriter dbgOut = null;

    static final int SAM_FLAG_UNMAPPED = 4;
    static final int SAM_FLAG_REVCOMP = 16;

    // a read still matches an amplicon if it starts within a few bp of the amplicon end
    static final int SMALL_OFFSET_TOLERANCE = 3;

    private boolean collapseOpticalDuplicatesCalledRight = true;


    public HaloDesign(SequenceMatch.MergeModel mergeModel, int barcodeDistance, int opticalMaxDistance, boolean incremental, boolean _outputUnmappedReads) {
        this.incremental = incremental;
        this.fixedStore = this.incremental ? null : new AmpliconStore();
        this.incrementalStore = new AmpliconStore();
        this.mergeModel = mergeModel;
        this.barcodeDistance = barcodeDistance;
        this.opticalMaxDistance = opticalMaxDistance;
        this.outputUnmappedReads = _outputUnmappedReads;
        this.incrementalStore.enableFastLookup();
    }

    /**
     * Rules for excluding barcodes: barcodes containing N and the listed barcodes
     */
    boolean isBadBarcode(int bc, ArrayList<Integer> excludedBarcodes) {
        if (bc >= 0 && Base4Utils.base8BarcodeHasN(bc)) return true;
        for (Integer b: excludedBarcodes) {
            if (bc == b) return true;
        }
        return false;
    }

    /**
     * Receives a matched object, records it, and returns the amplicon that keeps it.
     * A completely unmatching read is sent to defaultAmplicon. One matching a single amplicon is recorded there.
     * If both reads match regular amplicons, the one with the lower read location is recorded.
     */
    public Amplicon recordMatch(SequenceMatch sm) {
        AmpliconStore store = sm.store;
        // The default amplicon and null are treated alike: neither counts as a real match.
        if (null == sm.ampL || store.getDefaultAmplicon() == sm.ampL) {
            if (null == sm.ampR || store.getDefaultAmplicon() == sm.ampR) {
                // Unmatched pairs are kept only when unmapped output is on and at least one read
                // sequence exists; the default amplicon is returned either way.
                if (outputUnmappedReads && (null != sm.readSeq1 || null != sm.readSeq2)) {
                    store.getDefaultAmplicon().recordMatch(sm, mergeModel);
                }
                return store.getDefaultAmplicon();
            }
            sm.ampR.recordMatch(sm, mergeModel);
            return sm.ampR;
        }
        if (null == sm.ampR || store.getDefaultAmplicon() == sm.ampR) {
            sm.ampL.recordMatch(sm, mergeModel);
            return sm.ampL;
        }

        // both reads are regular records - compare their reference locations

        boolean flip1 = '-' == sm.ampL.strand;
        // The flips are opposite on purpose, since R2 lies on the strand opposite to R1.
        boolean flip2 = '+' == sm.ampR.strand;
        int lenPart1 = Base4Utils.base8DecodeReadLength(sm.readSeq1);
        int lenPart2 = Base4Utils.base8DecodeReadLength(sm.readSeq2);

        int loc1 = flip1 ? (sm.ampL.stop - lenPart1 +  CigarData.seqRightOffsetFromCigarString(sm.cigar1)): (sm.ampL.start + CigarData.seqLeftOffsetFromCigarString(sm.cigar1));
        int loc2 = flip2 ? (sm.ampR.stop - lenPart2 +  CigarData.seqRightOffsetFromCigarString(sm.cigar2)) : (sm.ampR.start + CigarData.seqLeftOffsetFromCigarString(sm.cigar2));

        int cmp = GenomicLocation.locationComparePosition(sm.ampL.chrIndex, loc1, sm.ampR.chrIndex, loc2);

        // Ties go to the left amplicon, so a pair matching one amplicon at both ends is recorded
        // once.
        if (0 >= cmp) {
            sm.ampL.recordMatch(sm, mergeModel);
            return sm.ampL;
        }
        sm.ampR.recordMatch(sm, mergeModel);
        return sm.ampR;
    }

    /**
     * writes amplicon reads to bam file from the store provided as an argument
     *
     * @param store          store where to take the amplicon(s) from
     * @param chrom          chromosome of the current read position - null means all amplicons are written
     * @param pos            current read position; amplicons starting at or after it less the safety fence are kept for later
     * @param minReads       min number of reads per barcode, fewer are flagged
     * @param minBaseQualBc  min base quality for the barcode (ex MBC) - if any base is below it, the reads are flagged
     * @param minReadQual    min base quality for the reads - if any base is below it, the reads are flagged
     * @param dualAmpliconFilter if true, the reads that match to 2 amplicons are flagged
     * @param recordMerged   if off, the duplicates are only annotated, not merged
     * @param checkR1R2Overlap if on, pairs whose R1/R2 overlap mismatches are flagged
     * @return number of amplicons processed
     * @throws IOException
     */
    int toBAMFilePerStore(AmpliconStore store, SAMFileWriter samWriter, SAMFileHeader header,
                          String chrom, int pos, int minReads, byte minBaseQualBc, byte minReadQual, ArrayList<Integer> excludedBarcodes, boolean dualAmpliconFilter,
                          boolean isTargeted, boolean recordMerged, boolean checkR1R2Overlap) throws IOException {

        // The report object is built once, on the first call, sized from the first store passed
        // in; later stores share it.
        if (null == reportVals) reportVals = new AmpReportingValues(store.storeSize);
        int i = 0;
        int nAmps = 0;

        // Sorting must come first: the early return on the safety fence assumes amplicons are
        // visited in location order.
        if (store.needSorting) store.sortAmpliconStoreByLocation();

        while (i < store.storeSize) {

            Amplicon amp = store.store[i];
            if (null == amp) {
                ++i;
                continue;
            }

            // Stops at the first non-default amplicon starting at or after pos - SAFETY_FENCE,
            // e.g. with pos 50000 anything from 49000 on waits for the next call; index 0 is
            // never the stopping point, so the default amplicon is always flushed.
            if (null != chrom && i != 0 && 0 <= GenomicLocation.locationCompareStart(amp, chrom, pos - SAFETY_FENCE)) return nAmps;

            // Without a covered-regions set, only design amplicons count as covered, so every
            // derived amplicon goes into the not-covered statistics.
            boolean isCovered = covered != null? covered.isCovered(amp.chrIndex, amp.start) || covered.isCovered(amp.chrIndex2 > 0? amp.chrIndex2: amp.chrIndex, amp.stop): store == fixedStore;
            ++nAmps;

            SequenceCounts cnts = null;

            if (0 < barcodeDistance) reportVals.nBarcodesMerged += amp.mergeCloseBarcodes(barcodeDistance, mergeModel);

            // write out all reads matching the amplicon
            if (null != amp.matches) {
                // Index 0 is the default amplicon, which gets no sequence counts and is not
                // collapsed in processMatches.
                if (amp.index != 0) {
                    cnts = countSequences(amp);
                }

                // iBarcode is reset before the per-barcode loop so numbering restarts for every
                // amplicon.
                amp.iBarcode = 0;
                for (ArrayList<SequenceMatch> matches: amp.matches.values()) {
                    processMatches(amp, i, matches, minReads, minBaseQualBc, minReadQual, excludedBarcodes, dualAmpliconFilter, recordMerged, checkR1R2Overlap, reportVals, header, samWriter, isCovered, cnts);
                }
                // Matches are dropped after writing so a second pass over the same amplicon cannot
                // emit them again.
                amp.matches = null;
            }

            // erase amp, except the default (shared)
            if (i > 0) {
                // Marks the amplicon as removed before it leaves the store; the default amplicon
                // at index 0 is shared and kept.
                amp.index = -2;
                store.remove(i);
            }
            ++i;
        }
        return nAmps;
    }


    int toBAMFile(SAMFileWriter samWriter, SAMFileHeader header, String chrom, int pos, int minReads, byte minBaseQualBc, byte minReadQual, ArrayList<Integer> excludedBarcodes, boolean dualAmpliconFilter,
                  boolean isTargeted, boolean recordMerged, boolean checkR1R2Overlap) throws IOException {

        int nAmps = 0;
        if (null != fixedStore) nAmps = toBAMFilePerStore(fixedStore, samWriter, header, chrom, pos, minReads, minBaseQualBc, minReadQual, excludedBarcodes, dualAmpliconFilter, isTargeted, recordMerged, checkR1R2Overlap);
        // The design store is flushed before the derived store; matches handed from one to another
        // via recordMatch land in amplicons that are written later.
        return nAmps + toBAMFilePerStore(incrementalStore, samWriter, header, chrom, pos, minReads, minBaseQualBc, minReadQual, excludedBarcodes, dualAmpliconFilter, isTargeted, recordMerged, checkR1R2Overlap);
    }

    /**
     * Method that does all the post-processing related to the match list, then writes records to BAM
     *
     * @param amp                amp whose matches are being processed
     * @param ampInd             index of the amplicon in its store
     * @param matches            our matches to print out
     * @param minReads           min barcode total reads to be counted
     * @param excludedBarcodes   barcodes to be flagged
     * @param dualAmpliconFilter if true, read-pairs that match two different amplicons are flagged
     * @param recordMerged       if false, record only annotated as merged
     * @param checkR1R2Overlap   whether to check the common R1/R2 overlap and flag mismatching pairs
     * @param values             data struct to remember stats in
     * @param header             BAM header
     * @param samWriter
     * @param isCovered
     * @param cnts               counts
     * @throws IOException
     */
    public void processMatches(Amplicon amp, int ampInd, ArrayList<SequenceMatch> matches, int minReads, byte minBaseQualBc, byte minReadQual, ArrayList<Integer> excludedBarcodes,  boolean dualAmpliconFilter,
                               boolean recordMerged, boolean checkR1R2Overlap, AmpReportingValues values, SAMFileHeader header, SAMFileWriter samWriter, boolean isCovered, SequenceCounts cnts) throws IOException {

        int nBcReadsRemoved = 0; // duplicate reads removed from this barcode

        // A negative minReads turns collapsing off; the default amplicon (index 0) is never
        // collapsed.
        if (0 <= minReads && amp.index != 0) {
            // merge/annotate all pairs from the same barcode
            nBcReadsRemoved += collapseDuplicates(matches, cnts, recordMerged);

            // remove optical duplicates from the same flow cell tile among the remaining reads
            if (0 < opticalMaxDistance) {
                nBcReadsRemoved += collapseOpticalDuplicates(matches, recordMerged);
            }
        }

        for (SequenceMatch mt: matches) {
            String filterReason = null;
            // Matches still listed here but whose amplicons are both different from this one are
            // handed back through recordMatch to the amplicon they belong to.
            if (amp == mt.ampL || amp == mt.ampR) {

                // dual amplicon matches
                if (dualAmpliconFilter && null != mt.ampL && null != mt.ampR && mt.store.getDefaultAmplicon() != mt.ampR && mt.ampL != mt.ampR && 0 <= minBaseQualBc) {
                    filterReason = "DUAL_AMPLICON";
                }

                // barcode quality and excluded barcode filters
                if (null == filterReason && null != mt.qualBc) {

                    // A barcode quality filter is counted once per match, at its first low base.
                    if (0 < minBaseQualBc) {
                        for (byte q: mt.qualBc) {
                            if (q < minBaseQualBc) {
                                filterReason = "BAD_MBC_QUALITY";
                                values.nBarcodesQualityFiltered += 1;
                                break;
                            }
                        }
                    }
                    // An excluded barcode overrides an earlier quality reason, so a barcode can be
                    // counted as quality-filtered yet tagged EXCLUDED_BARCODE.
                    if (null != excludedBarcodes && isBadBarcode(mt.barcode, excludedBarcodes)) {
                        filterReason = "EXCLUDED_BARCODE";
                    }
                }

                // R1:
                if (null == filterReason && null != mt.qual1 && 0 < minReadQual) {
                    for (byte q: mt.qual1) {
                        if (q < minReadQual) {
                            filterReason = "BAD_READ1_QUALITY";
                            break;
                        }
                    }
                }

                // R2:
                if (null == filterReason && null != mt.qual2 && 0 < minReadQual) {
                    for (byte q: mt.qual2) {
                        if (q < minReadQual) {
                            filterReason = "BAD_READ2_QUALITY";
                            break;
                        }
                    }
                }

                // update barcode number-per-reads histogram
                if (null != values.numReadCounts && null == filterReason && null != mt.qual1) {
                    // nBcReadsRemoved is a per-barcode figure, added once for each surviving match
                    // of the barcode.
                    if (isCovered) {
                        // Counts of MAX_NREADS_FOR_STATS or more go to the last bucket to avoid
                        // running off the array.
                        if (mt.nReads < MAX_NREADS_FOR_STATS) {
                            ++values.numReadCounts[mt.nReads];
                        } else {
                            ++values.numReadCounts[MAX_NREADS_FOR_STATS - 1];
                        }
                        values.nRemovedCovered += nBcReadsRemoved;

                        // Per-amplicon totals exist only in design mode and are bounds-checked
                        // since ampInd comes from whatever store is being flushed.
                        if (!incremental && 0 <= ampInd && ampInd < values.nReadsPerAmp.length) {
                            values.nReadsPerAmp[ampInd] += mt.nReads;
                            ++values.nBarcodesPerAmp[ampInd];
                            values.nRemovedPerAmp[ampInd] += nBcReadsRemoved;
                        }
                    } else {
                        if (mt.nReads < MAX_NREADS_FOR_STATS) {
                            ++values.numReadCountsNotCovered[mt.nReads];
                        } else {
                            ++values.numReadCountsNotCovered[MAX_NREADS_FOR_STATS - 1];
                        }
                        values.nRemovedNotCovered += nBcReadsRemoved;
                    }

                }


                // The read-count limit is checked after the histogram update so barcodes below the
                // limit are still counted in the statistics.
                if (null == filterReason && mt.nReads < minReads) {
                    filterReason = "BELOW_MBC_NREADS_LIMIT";
                }

                if (null == filterReason && checkR1R2Overlap) {
                    if (null == mt.reads) {
                        // Records are made on demand only when the overlap check needs them.
                        mt.reads = mt.createRecordPairFromMatch(header, mergeModel);
                    }
                    if (EditSAMRecords.maskR1R2CommonOverlapAndOrBeginningEnd(mt.reads, checkR1R2Overlap, (short) 0, (short) 0)) {
                        filterReason = "BAD_R1R2_OVERLAP_MISMATCH";
                    }
                }

                // mark the records as filtered
                if (null != filterReason && null != mt.reads) {
                    // Barcodes dropped only for having too few reads are not added to the filtered
                    // totals.
                    if (!filterReason.equals("BELOW_MBC_NREADS_LIMIT")) {
                        if (isCovered) values.nFilteredCovered += mt.nReads;
                        else values.nFilteredNotCovered += mt.nReads;
                    }

                    for (SAMRecord rd: mt.reads) if (null != rd) {
                        rd.setAttribute("fi", filterReason);
                        // Filtered records are still written, tagged with the reason in "fi" and
                        // flagged as failing vendor quality.
                        rd.setReadFailsVendorQualityCheckFlag(true);
                    }
                }

                // filtered matches without records are not written
                if (null != filterReason && null == mt.reads) {
                    continue;
                }

                // toBam receives and returns the running error count, so the count carries across
                // all matches.
                nErrors = mt.toBam(header, samWriter, mergeModel, nErrors);
                values.nTotal[0] += mt.nReads;
            } else {
                // belongs to another amplicon
                recordMatch(mt);
            }
        }

    }

    // counts the read sequences of an amplicon and, per barcode, credits a win to the sequences of the best match
    private SequenceCounts countSequences(Amplicon amp) {

        SequenceCounts counts = new SequenceCounts();
        for (ArrayList<SequenceMatch> matches: amp.matches.values()) {

            int leader = 0;
            SequenceMatch best = null;
            SequenceCounts.Counts bestCnts1 = null;
            SequenceCounts.Counts bestCnts2 = null;

            for (SequenceMatch mt: matches) {
                // Matches without R1 qualities are skipped for both counting and choosing a
                // winner.
                if (null == mt.qual1) continue;

                SequenceCounts.Counts cnts1 = counts.put(mt.barcode, mt.readSeq1, mt.nReads, 1);
                SequenceCounts.Counts cnts2 = null != mt.readSeq2? counts.put(mt.barcode, mt.readSeq2, mt.nReads, 2): null;

                if (leader < mt.nReads) {
                    leader = mt.nReads;
                    bestCnts1 = cnts1;
                    bestCnts2 = cnts2;
                    best = mt;
                    continue;
                }

                // best is never null here: leader starts at 0, so the first match with nReads
                // above 0 always sets it.
                if (leader == mt.nReads) {
                    // tie: compare the weakest position-weighted base quality of both reads
                    int minScore1 = 1073741824;
                    // A missing R2 scores 0, so a pair is never favoured just for lacking R2.
                    int minScore2 = null != mt.qual2? 1073741824: 0;
                    int bestMinScore1 = 1073741824;
                    int bestMinScore2 = null != best.qual2? 1073741824: 0;
                    for (int p = 0; p < mt.qual1.length; ++p) {
                        // A base's score is its Phred value turned back to linear scale,
                        // 10^(q/10), plus a bonus for position in the read's direction; e.g. q 20
                        // at p 3 on a '+' amplicon scores (int)(0.5 + 100 + 3) = 103.
                        int score = (int) (0.5 + Math.pow(10.0, mt.qual1[p] / 10.0)
                                + ('+' == amp.strand? p: mt.qual1.length - p - 1));
                        if (minScore1 > score) minScore1 = score;
                    }
                    if (null != mt.qual2) {
                        for (int p = 0; p < mt.qual2.length; ++p) {
                            int score = (int) (0.5 + Math.pow(10.0, mt.qual2[p] / 10.0)
                                    + ('+' == amp.strand? p: mt.qual2.length - p - 1));
                            if (minScore2 > score) minScore2 = score;
                        }
                    }
                    for (int p = 0; p < best.qual1.length; ++p) {
                        int score = (int) (0.5 + Math.pow(10.0, best.qual1[p] / 10.0)
                                + ('+' == amp.strand? p: best.qual1.length - p - 1));
                        if (bestMinScore1 > score) bestMinScore1 = score;
                    }
                    if (null != best.qual2) {
                        for (int p = 0; p < best.qual2.length; ++p) {
                            int score = (int) (0.5 + Math.pow(10.0, best.qual2[p] / 10.0)
                                    + ('+' == amp.strand? p: best.qual2.length - p - 1));
                            if (bestMinScore2 > score) bestMinScore2 = score;
                        }
                    }

                    boolean better = minScore1 + minScore2 > bestMinScore1 + bestMinScore2;
                    if (minScore1 + minScore2 == bestMinScore1 + bestMinScore2) {
                        // still tied: first differing R1 base quality decides
                        for (int p = 0; p < mt.qual1.length && p < best.qual1.length; ++p) {
                            if (mt.qual1[p] != best.qual1[p]) {
                                better = mt.qual1[p] > best.qual1[p];
                                break;
                            }
                        }
                    }
                    if (better) {
                        bestCnts1 = cnts1;
                        bestCnts2 = cnts2;
                        best = mt;
                    }
                }
            }

            if (null != bestCnts1) ++bestCnts1.nWins;
            if (null != bestCnts2) ++bestCnts2.nWins;
        }

        return counts;
    }

    /**
     * Writes the run statistics as key=value lines; with no histogram or no file name nothing is
     * written.
     */
    void writeOutputPropertiesFile(String propFile, String resultsFolder, AmpReportingValues values) throws IOException {

        if (null == values.numReadCounts || null == propFile) return;

        PrintWriter propOut = null;
        try {
            propOut = new PrintWriter(new FileWriter(propFile));
        } catch (FileNotFoundException e) {
            // If the file cannot be created, a time-stamped name next to the results folder is
            // used instead, and an error is printed.
            long ms = System.currentTimeMillis();
            propOut = new PrintWriter(new FileWriter(resultsFolder + "-" + ms + ".properties"));
            System.err.println("\n***************************************\nERROR: could not create properties file, using temp name: " +
                    resultsFolder + "-" + ms + ".properties\n");
        }

        double averageNumReadCounts =
                printReadsPerBCHistogram("READS_PER_BC_HISTOGRAM=", values.numReadCounts, propOut);

        // Single-read barcodes are marked ignorable once the average reaches 4 reads per barcode.
        if (averageNumReadCounts >= 4D) propOut.println("IGNORE_1_COUNT_BC=TRUE");
        else propOut.println("IGNORE_1_COUNT_BC=FALSE");

        if (null != values.numReadCountsNotCovered) {
            double averageNumReadCountsNotCovered =
                    printReadsPerBCHistogram("READS_PER_BC_NOT_COVERED_HISTOGRAM=", values.numReadCountsNotCovered, propOut);

            propOut.println("READ_PAIRS_PER_BC_AVERAGE_COV_NONCOV=" + averageNumReadCounts + "," + averageNumReadCountsNotCovered);
        }
        if (0 < values.nBarcodesMerged)
            propOut.println("NUMBER_BARCODES_MERGED=" + values.nBarcodesMerged);

        if (0 < values.nBarcodesQualityFiltered)
            propOut.println("NUMBER_BARCODES_FILTERED_FOR_BASE_QUALITY=" + values.nBarcodesQualityFiltered);

        propOut.println("READ_PAIRS_REMOVED_COV_NONCOV=" + values.nRemovedCovered + "," + values.nRemovedNotCovered);
        propOut.println("READ_PAIRS_FILTERED_COV_NONCOV=" + values.nFilteredCovered + "," + values.nFilteredNotCovered);

        if (!incremental) {
            propOut.println("STATS:legend:[nReads,nBarcodes,nRemoved,%duplicates]");
            // Index 0 is the default amplicon and is skipped. The duplicate rate is (reads +
            // removed - barcodes) / (reads + removed); e.g. 90 reads, 10 removed, 20 barcodes
            // gives 80%.
            for (int a = 1; a < values.ampNames.length; ++a) {
                propOut.println((null != values.ampNames[a]? values.ampNames[a]: "*") + "=[" + values.nReadsPerAmp[a] + "," + values.nBarcodesPerAmp[a] +
                        "," + values.nRemovedPerAmp[a] +
                        "," + ((int) (0.5 + (100. * (values.nReadsPerAmp[a] + values.nRemovedPerAmp[a] - values.nBarcodesPerAmp[a])) / (values.nReadsPerAmp[a] + values.nRemovedPerAmp[a]))) +
                        "]");
            }
        }
        propOut.close();
    }

    /// print distribution of number of reads per barcode up to the first empty count after a non-empty one
    /// and then return the average nr of reads per barcode

    public double printReadsPerBCHistogram(String label, long[] readsPerBarcodeCounts, PrintWriter pw) {

        int tb = 0, tc = 0;

        pw.print(label);
        boolean print = false;
        StringBuilder sb = new StringBuilder();

        // Bucket 0 is never printed or averaged. Leading empty buckets are printed but writing
        // stops at the first empty bucket after a filled one, which also ends the average.
        for (int i = 1; i < MAX_NREADS_FOR_STATS; ++i) {

            if (0 < readsPerBarcodeCounts[i]) {
                sb.append(readsPerBarcodeCounts[i] + ",");
                print = true;
            } else if (print) break;
            else {
                sb.append(readsPerBarcodeCounts[i] + ",");
            }

            tb += readsPerBarcodeCounts[i];
            tc += i * readsPerBarcodeCounts[i];
        }

        // if nothing printed, leave empty histogram
        if (!print) sb = new StringBuilder();
        pw.println(sb.toString());
        // return average read pairs per unique barcode
        return ((double) tc) / tb;
    }

    /**
     * Within one barcode match, read names from the same tile closer than opticalMaxDistance
     * pixels are grouped; only the first member of each group stays, and the rest move to
     * optDupReadNames.
     */
    int collapseOpticalDuplicates(ArrayList<SequenceMatch> matches, boolean recordMerged) {

        int nRecordsRemovedTotal = 0;

        for (SequenceMatch mergedMt: matches) {
            if (null == mergedMt.qual1) continue;

            // group by tile
            Map<String,ArrayList<XYTInfo>> hash = new HashMap<>();

            for (String name: mergedMt.readNames) {
                String[] parsedName = IlluminaNameUtils.parseReadName(name);
                String tileId = IlluminaNameUtils.getTileId(parsedName);
                ArrayList<XYTInfo> xytiles = hash.get(tileId);
                if (null == xytiles) hash.put(tileId, (xytiles = new ArrayList<>()));
                xytiles.add(new XYTInfo(name, parsedName, mergedMt));
            }

            // Groups are shared lists: when two reads are linked, the list of the later one is
            // merged into the earlier, and all members point at one list whose element 0 is the
            // head.
            for (ArrayList<XYTInfo> xytile: hash.values()) {
                // link reads closer than opticalMaxDistance into duplicate groups; the first record heads the group

                for (int m = 0; m < xytile.size(); ++m) {
                    XYTInfo xyInfi = xytile.get(m);
                    for (int n = m + 1; n < xytile.size(); ++n) {
                        XYTInfo xyInfj = xytile.get(n);
                        final int xyDist = IlluminaNameUtils.pixelDistance(xyInfi.parsedName, xyInfj.parsedName);

                        if (xyDist < opticalMaxDistance) {
                            if (null == xyInfi.dups) {
                                xyInfi.dups = new ArrayList<>();
                                xyInfi.dups.add(xyInfi);
                            }
                            if (null == xyInfj.dups) {
                                xyInfj.dups = new ArrayList<>();
                                xyInfj.dups.add(xyInfj);
                            }
                            // The group whose head comes first in the tile (its reads are in name
                            // order) takes in the other one, and every read moved over points at it.
                            ArrayList<XYTInfo> keptDups = xyInfi.dups, movedDups = xyInfj.dups;
                            if (0 > movedDups.get(0).name.compareTo(keptDups.get(0).name)) {
                                keptDups = xyInfj.dups;
                                movedDups = xyInfi.dups;
                            }

                            if (keptDups != movedDups) {
                                for (XYTInfo xyInfk: movedDups) {
                                    keptDups.add(xyInfk);
                                    xyInfk.dups = keptDups;
                                }
                            }
                        }
                    }
                }

                // keep only the head of each group
                for (XYTInfo xyt: xytile) {
                    if (null != xyt.dups && xyt == xyt.dups.get(0))
                        for (int om = 1; om < xyt.dups.size(); ++om) {
                            XYTInfo xyInfOpt = xyt.dups.get(om);
                            // Binary search needs readNames to stay sorted; a name not found is
                            // left alone.
                            int ind = Collections.binarySearch(mergedMt.readNames, xyInfOpt.name);
                            if (0 <= ind) {
                                mergedMt.readNames.remove(ind);
                                // nReads drops with every removed name, so it stays equal to the
                                // number of names left.
                                --mergedMt.nReads;
                                ++nRecordsRemovedTotal;
                                if (null == mergedMt.optDupReadNames) mergedMt.optDupReadNames = new ArrayList<String>();
                                mergedMt.optDupReadNames.add(xyInfOpt.name);
                            }
                        }
                }
            }
        }

        return nRecordsRemovedTotal;
    }

    private class XYTInfo {
        final SequenceMatch sm;
        final String name;
        final String[] parsedName;
        ArrayList<XYTInfo> dups = null;

        XYTInfo(String _name, String[] _parsedName, SequenceMatch _sm) {
            name = _name;
            parsedName = _parsedName;
            sm = _sm;
        }
    }

    /// merges the pairs of a barcode into the best scoring pair,
    /// separately for pairs with a missing amplicon end and for pairs matching both ends
    /// returns the number of reads removed

    int collapseDuplicates(ArrayList<SequenceMatch> matches, SequenceCounts cnts, boolean recordMerged) {

        int nReadsRemoved = 0;
        // Barcode -1 marks pairs with no barcode, which are never collapsed.
        if (-1 == matches.get(0).barcode) return nReadsRemoved;

        long winBpScore = 0;
        SequenceMatch bestBpMatch = null;
        long winFullScore = 0;
        SequenceMatch bestFullMatch = null;

        // find the best score: mean base and mapping qualities times the number of reads
        for (SequenceMatch mt: matches) {

            if (null == mt.qual1 && null == mt.qual2) continue;

            // With no qualities for a read, a fixed default factor of 1 for R1 and 2 for R2 stands
            // in for its mean.
            int avg1 = 1;
            int avg2 = 2;

            int sum = 0;
            if (null != mt.qual1  && 0 < mt.qual1.length) {
                for (byte qual: mt.qual1) {
                    sum += qual;
                }
                avg1 = sum/mt.qual1.length;
            }

            sum = 0;
            if (null != mt.qual2  && 0 < mt.qual2.length) {
                for (byte qual: mt.qual2)
                    sum += qual;
                avg2 = sum/mt.qual2.length;
            }

            // Score is (1 + mapQ1) * meanQ1 * (1 + mapQ2) * meanQ2 * nReads; e.g. mapQ 60 and mean
            // 30 on both reads with 2 reads gives 61*30*61*30*2 = 6,697,800. The product before
            // the nReads factor is int arithmetic.
            long score = (long) ((1 + mt.mapQ1) * avg1 * (1 + mt.mapQ2) * avg2) * mt.nReads;

            boolean skippedEdges = null == mt.ampR || null == mt.ampL;

            if (skippedEdges) {
                if (score > winBpScore) {
                    winBpScore = score;
                    bestBpMatch = mt;
                } else if (score == winBpScore) {
                    // Ties go to the lower edit distance, then to the later read name.
                    if (incremental) {
                        // prefer lowest edit distance
                        int cmp1 = bestBpMatch.getEditDistanceToReference(0);
                        int cmp2 = mt.getEditDistanceToReference(0);
                        if (cmp2 < cmp1 || (cmp2 == cmp1 && 0 > (bestBpMatch.readNames.get(0).compareTo(mt.readNames.get(0))))) {
                            bestBpMatch = mt;
                        }
                    } else {
                        // prefer the more frequent sequences, totaled over both ends
                        long current = (null != bestBpMatch.readSeq1? cnts.get(bestBpMatch.readSeq1, 1).nReads: 0) +
                                (null != bestBpMatch.readSeq2? cnts.get(bestBpMatch.readSeq2, 2).nReads: 0);
                        long alt = (null != mt.readSeq1? cnts.get(mt.readSeq1, 1).nReads: 0) +
                                (null != mt.readSeq2? cnts.get(mt.readSeq2, 2).nReads: 0);
                        if (current < alt) {
                            bestBpMatch = mt;
                        }
                    }
                }

            } else {
                if (score > winFullScore) {
                    winFullScore = score;
                    bestFullMatch = mt;
                } else if (score == winFullScore) {
                    int cmp1 = bestFullMatch.getEditDistanceToReference(0);
                    int cmp2 = mt.getEditDistanceToReference(0);
                    if (cmp2 < cmp1 || (cmp2 == cmp1 && 0 > (bestFullMatch.readNames.get(0).compareTo(mt.readNames.get(0))))) {
                        bestFullMatch = mt;
                    }
                }
            }
        }

        // merge the other pairs into the winners
        for (int otind = matches.size() - 1; otind >= 0; --otind) {
            SequenceMatch other = matches.get(otind);

            // Records flagged secondary or higher (flag 256 and up) are not merged.
            if (other.flag1 >= 256) continue;

            boolean skippedEdges = null == other.ampR || null == other.ampL;

            if (skippedEdges) {
                if (other != bestBpMatch) {
                    if (dbgOut != null) {
                        writeMergeDetails(bestBpMatch, other);
                    }
                    if (recordMerged) {
                        bestBpMatch.record(other, mergeModel);
                    } else {
                        bestBpMatch.annotate(other);
                    }
                    // Only merges into the missing-edge winner add to the returned count and to
                    // nReadsTotal.
                    nReadsRemoved += other.nReads;

                    // A loser without records is removed; one with records stays, marked as
                    // duplicate, so its records can still be written.
                    if (null == other.reads) {
                        matches.remove(otind);
                    } else {
                        other.setAsDuplicate();
                    }
                } else if (dbgOut != null) {
                    dbgOut.println(other.ampL.getName() + "\t" + (0 <= other.barcode? (new String(Base4Utils.base8DecodeBarcode(other.barcode))): "") +
                            "\t*** " + bestBpMatch.nReads);
                }
            } else {
                int len1 = other.ampR.stop - other.ampL.start;
                int len2 = other.ampL.stop - other.ampR.start;
                int maxLen = len1 > len2? len1: len2;
                if (dbgOut != null) {
                    dbgOut.println(other.ampL.getName() + "\t" + (0 <= other.barcode? (new String(Base4Utils.base8DecodeBarcode(other.barcode))): "") +
                            "\t" + other.nReads + "~~\t" + maxLen + "\t" + other.ampR.getName() + "\t" + other.readNames.get(0));
                }
                if (other != bestFullMatch && other.ampL == bestFullMatch.ampL && other.ampR == bestFullMatch.ampR) {
                    bestFullMatch.record(other, mergeModel);
                    if (null == other.reads) {
                        matches.remove(otind);
                    } else {
                        other.setAsDuplicate();
                    }
                }
            }
        }

        // modify number of reads for this pair appropriately
        if (null != bestBpMatch && 0 != nReadsRemoved)  bestBpMatch.nReadsTotal = bestBpMatch.nReads + nReadsRemoved;
        return nReadsRemoved;
    }

    private void writeMergeDetails(SequenceMatch winningMatch, SequenceMatch other) {
        byte[] readBytes1 = Base4Utils.base8DecodeRead(other.readSeq1);
        String rd1 = new String(readBytes1);
        byte[] readBytes2 = Base4Utils.base8DecodeRead(other.readSeq2);
        String rd2 = new String(readBytes2);
        byte[] readBytesRef1 = Base4Utils.base8DecodeRead(winningMatch.readSeq1);
        String rdRef1 = new String(readBytesRef1);
        byte[] readBytesRef2 = Base4Utils.base8DecodeRead(winningMatch.readSeq2);
        String rdRef2 = new String(readBytesRef2);
        int rd1DifInd = firstMismatch(readBytes1, readBytesRef1);
        int rd2DifInd = firstMismatch(readBytes2, readBytesRef2);
        // Only ends found to differ are printed, each split at the first mismatch with the
        // qualities there.
        int ampLength = other.ampL.stop - other.ampL.start;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < other.nReads; ++i)
            sb.append(other.readNames.get(i)).append(',');

        if (rd1DifInd < 0 && rd2DifInd < 0)
            dbgOut.println(other.ampL.getName() + "\t" + (new String(Base4Utils.base8DecodeBarcode(other.barcode))) + " " + other.nReads + "->" + winningMatch.nReads);
        else {
            dbgOut.println(other.ampL.getName() + "\t" + (0 <= other.barcode? (new String(Base4Utils.base8DecodeBarcode(other.barcode))): "") + "\t" +
                    	other.nReads + "->" + winningMatch.nReads + "\t" + ampLength +
                    (rd1DifInd < 0? "": ("\trd1: " + rd1.substring(0, rd1DifInd) + " " + rd1.substring(rd1DifInd) + " ; " + rdRef1.substring(0, rd1DifInd) + " " + rdRef1.substring(rd1DifInd) + " q:" + other.qual1[rd1DifInd] + "|" + winningMatch.qual1[rd1DifInd])) +
                    (rd2DifInd < 0? "": ("\trd2: " + rd2.substring(0, rd2DifInd) + " " + rd2.substring(rd2DifInd) + " ; " + rdRef2.substring(0, rd2DifInd) + " " + rdRef2.substring(rd2DifInd) + " q:" + other.qual2[rd2DifInd] + "|" + winningMatch.qual2[rd2DifInd])) +
                    "\t" + winningMatch.readNames.get(0) + "\t" + sb.toString());
        }
    }

    // first position where the reads differ, ignoring N; -1 if none
    int firstMismatch(byte[] rd1, byte[] rd2) {
        for (int i = 0; i < rd1.length && i < rd2.length; ++i) {
            if (rd1[i] != rd2[i] && 'N' != rd1[i] && 'N' != rd2[i]) return i;
        }
        return -1;
    }


    public int readFromBedfile(String bedFile, boolean extraColumns) throws IOException {

        // A null bedfile leaves the stores empty and returns 0.
        if (null == bedFile) return 0;

        // In incremental mode the bedfile only sets the covered regions.
        if (incremental) {
            covered = new CoveredRegions();
            return covered.readCoveredBedFile(bedFile);
        }

        BufferedReader br = new BufferedReader(new FileReader(bedFile), 1048576);
        String line = null;

        HashSet<String> dedupNames = new HashSet<>();

        int lineNo = 0;
        try {
        while (null != (line = br.readLine())) {
            if (line.isEmpty() || '#' == line.charAt(0)) continue;
            String[] flds = line.split("\t");
            if (4 > flds.length) continue;

            String name = null;
            char strand = 0;

            String chr = new String(flds[0]);
            int start = Integer.parseInt(flds[1]);
            int stop = Integer.parseInt(flds[2]);

            // fields: chr, start, stop, name, score, strand
            int n;
            if (6 <= flds.length) {
                strand = flds[5].charAt(0);
                // With six or more columns the sixth must be '+' or '-'.
                if ('-' != strand && '+' != strand) throw new RuntimeException("Could not find strand information (6th column) for " + line);
                name = new String(flds[3]);
            } else {
                int pos = flds[3].indexOf('-');
                // With fewer columns the strand comes from the name: exactly one of '-' or '+'
                // must appear; the product is positive when both or neither are present.
                if (0 < pos * flds[3].indexOf('+')) throw new RuntimeException("Could not find strand information at location " + flds[0] + ":" + flds[1] + "-" + flds[2]);
                strand = 0 <= pos? '-': '+';
                pos = flds[3].indexOf(';');
                // The name stops before the first ';' if there is one after position 0.
                name = new String(0 < pos? flds[3].substring(0, pos): flds[3]);
            }

            // A repeated name gets the lowest free suffix: the second "X" becomes "X_1", the third
            // "X_2".
            if (!dedupNames.add(name)) {
                n = 1;
                while (!dedupNames.add(name + "_" + n)) {
                    ++n;
                }
                System.err.println("WARNING: name conflict while reading bedfile. Occurence " + (n + 1) + " of the name " + name + " has been renamed " + name + "_" + n + ".");
                name += "_" + n;
            }

            Amplicon amp = new Amplicon(name, chr, start, stop, strand);
            if (extraColumns && flds.length >= 8 && 0 == lineNo) System.out.println("Additional probe columns processed in bedfile (ex: " + flds[6] + " and " + flds[7] + ").");
            fixedStore.append(amp);
            ++lineNo;
            if (dbgOn && 0 == lineNo % 10000) {
                System.out.print(".");
            }
            if (dbgOn && 0 == lineNo % 1000000) System.out.print("\n");
        }
        } finally {
        br.close();
        }

        // The store is sorted before location duplicates are removed, which depends on equal
        // locations being next to each other.
        fixedStore.sortAmpliconStoreByLocation();
        fixedStore.removeLocationDuplicates();
        if (0 < lineNo) // index 0 holds the default amplicon
            System.out.println("Design " + (extraColumns? "with extra columns ": "") + bedFile +
                    " read: " + lineNo + " lines(" + (fixedStore.storeSize - 1) + " lines kept after removing location duplicates)");
        else {
            System.err.println("ERROR: design " + bedFile + " read, but no lines are matching chr \\t start \\t stop \\t name \\t score \\t strand" +
                    "\nProgram terminating. ");
            // A design with no usable line ends the program with exit code 20.
            System.exit(20);
        }
        System.gc();
        return lineNo;
    }

    /**
     * looks up the amplicon of this read among the amplicons derived from the alignments,
     * also trying the alternative alignments of the XA tags, and creates one if none is found
     *
     * @param sr
     * @return
     */
    public SequenceMatch getMatchByLocationIncremental(SequencingRead sr, SequencingRead.ReadsParityType endType) {
        SequenceMatch mt = new SequenceMatch(sr);
        mt.store = incrementalStore;

        // A pair with both reads unmapped, or an unmapped single read, goes to the default
        // amplicon.
        if (0 != (sr.flag1 & SAM_FLAG_UNMAPPED) && (endType == SequencingRead.ReadsParityType.SE || 0 != (sr.flag2 & SAM_FLAG_UNMAPPED))) {
            mt.ampL = incrementalStore.getDefaultAmplicon();
            mt.ampR = null;
            return mt;
        }

        // The flag is true when R1 is forward or there is no R2; it decides
        // which read supplies the left end.
        boolean isFwR1 = 0 == (sr.flag1 & SAM_FLAG_REVCOMP) || sr.name2 == null;
        boolean isFwR2 = 0 == (sr.flag2 & SAM_FLAG_REVCOMP);

        String chr1 = isFwR1? sr.chrom1: sr.chrom2;
        // A reversed R2 contributes its aligned end, pos2 plus its reference length from the
        // CIGAR.
        int pos1 = isFwR1? sr.pos1: (isFwR2? sr.pos2: sr.pos2 + CigarData.lengthFromCigarString(sr.cigar2, 'R'));
        String chr2 = isFwR1? sr.chrom2: sr.chrom1;
        int pos2 = isFwR1? (isFwR2? sr.pos2: sr.pos2 + CigarData.lengthFromCigarString(sr.cigar2, 'R')):
                sr.pos1 + CigarData.lengthFromCigarString(sr.cigar1, 'R');

        /* For SE reads pos2 is one base away from pos1, on the side given by isFwR1 */

        if (endType == SequencingRead.ReadsParityType.SE) {
            // For single reads the right end is just pos1 plus or minus one, on the side set by
            // R1's orientation.
            pos2 = pos1 = sr.pos1;
            pos2 = isFwR1? pos1 + 1: pos1 - 1;
        }

        Amplicon amp = null;

        // try the primary and the alternative alignments
        String tgv1 = sr.getTagValue(sr.tags1, "XA:Z:");
        String tgv2 = sr.getTagValue(sr.tags2, "XA:Z:");

        if (tgv1 != null || tgv2 != null) {
            String[] tokens1 = null == tgv1? (new String[0]): tgv1.split(";");
            String[] tokens2 = null == tgv2? (new String[0]): tgv2.split(";");
            String[] chr1Arr = new String[1 + tokens1.length];
            String[] chr2Arr = new String[1 + tokens2.length];
            int[] pos1Arr = new int[1 + tokens1.length];
            int[] pos2Arr = new int[1 + tokens2.length];
            boolean[] isFwR1Arr = new boolean[1 + tokens1.length];
            boolean[] isRevCompR2Arr = new boolean[1 + tokens2.length];
            String[] cigar1Arr = new String[1 + tokens1.length];
            String[] cigar2Arr = new String[1 + tokens2.length];
            chr1Arr[0] = chr1;
            pos1Arr[0] = pos1;
            isFwR1Arr[0] = isFwR1;
            for (int i = 1; i <= tokens1.length; ++i) {
                String[] flds = tokens1[i - 1].split(",");
                chr1Arr[i] = flds[0];
                // The XA position carries the strand in its sign; a positive value sets the flag.
                // It is 1-based, the read positions here are 0-based.
                int t = Integer.parseInt(flds[1]);
                pos1Arr[i] = Math.abs(t) - 1;
                isFwR1Arr[i] = 0 < t;
                cigar1Arr[i] = flds[2];
            }

            chr2Arr[0] = chr2;
            pos2Arr[0] = pos2;
            isRevCompR2Arr[0] = !isFwR2;
            for (int i = 1; i <= tokens2.length; ++i) {
                String[] flds = tokens2[i - 1].split(",");
                chr2Arr[i] = flds[0];
                int t = Integer.parseInt(flds[1]);
                pos2Arr[i] = Math.abs(t) - 1;
                // R2 entries carry the primary's convention: the flag is set for a reverse R2.
                isRevCompR2Arr[i] = 0 > t;
                cigar2Arr[i] = flds[2];
            }

            for (int i1 = 0; i1 < chr1Arr.length && null == amp; ++i1) {
                for (int i2 = 0; i2 < chr2Arr.length && null == amp; ++i2) {

                    boolean useR1 = isFwR1Arr[i1] || null == chr2Arr[i2];
                    String t1 = useR1? chr1Arr[i1]: chr2Arr[i2];
                    int p1 = useR1? pos1Arr[i1]: pos2Arr[i2];
                    String t2 = useR1? chr2Arr[i2]: chr1Arr[i1];
                    int p2 = isRevCompR2Arr[i2] && null != chr2Arr[i2]? pos2Arr[i2] + CigarData.lengthFromCigarString(cigar2Arr[i2], 'R'):
                            pos1Arr[i1] + CigarData.lengthFromCigarString(cigar1Arr[i1], 'R');
                    amp = incrementalStore.ampliconLookup(t1, p1, isFwR1Arr[i1],
                            t2, p2, isRevCompR2Arr[i2]);
                }
            }
        }

    // lookup chr1, pos1 and chr2, pos2 in the existing amplicons, else make one
    if (null == amp) amp = incrementalStore.ampliconLookupOrCreate(sr.name1, chr1, pos1, isFwR1, chr2, pos2, !isFwR2);
    mt.ampL = amp;
        mt.ampR = null; // not used

    int offsetsEdits = CigarData.editDistanceFromCigarString(sr.cigar1) +
            CigarData.editDistanceFromCigarString(sr.cigar2);

        // A negative edit distance is treated as the 40 maximum, so iFirstDiff becomes 0.
        if (0 > offsetsEdits) offsetsEdits = 40;

    mt.iFirstDiff = 40 - offsetsEdits;
        mt.ndiffs = offsetsEdits;
        mt.pos1 = sr.pos1;

        mt.pos2 = sr.pos2;

        return mt;
}

// matches the read pair against the design amplicons by location
public SequenceMatch getMatchByLocation(SequencingRead sr, SequencingRead.ReadsParityType endType) {
    SequenceMatch mt = new SequenceMatch(sr);
    mt.store = fixedStore;

    // A pair with both reads unmapped, or an unmapped single read, goes to the default amplicon.
    if (0 != (sr.flag1 & SAM_FLAG_UNMAPPED) && (endType == SequencingRead.ReadsParityType.SE || 0 != (sr.flag2 & SAM_FLAG_UNMAPPED))) {
        mt.ampL = fixedStore.getDefaultAmplicon();
        mt.ampR = null;
        return mt;
    }

    boolean isClose = false;
    Amplicon fixedAmp = null;
    int leftL = 0;

    boolean isFwR1 = 0 == (sr.flag1 & SAM_FLAG_REVCOMP);
    // The amplicon start is the alignment position minus the CIGAR clip on the read's start side;
    // unmapped reads get 0.
    int amp_pos1 = (0 == (sr.flag1 & SAM_FLAG_UNMAPPED)? (sr.pos1 - (isFwR1? CigarData.seqLeftOffsetFromCigarString(sr.cigar1):
            CigarData.seqRightOffsetFromCigarString(sr.cigar1))): 0);
    boolean isFwR2 = 0 == (sr.flag2 & SAM_FLAG_REVCOMP);
    int amp_pos2 = (0 == (sr.flag2 & SAM_FLAG_UNMAPPED)? (sr.pos2 - (isFwR2? CigarData.seqLeftOffsetFromCigarString(sr.cigar2):
            CigarData.seqRightOffsetFromCigarString(sr.cigar2))): 0);

    // search range from the start of the forward read to the end of the reverse read
    int searchStart = isFwR1? amp_pos1: amp_pos2;
    int searchStop = isFwR1? sr.pos2 + CigarData.lengthFromCigarString(sr.cigar2, 'R'):
            sr.pos1 + CigarData.lengthFromCigarString(sr.cigar1, 'R');
    // A proper pair lies on one chromosome, spans less than MAX_AMPLICON_LENGTH and has its reads
    // in opposite directions.
    boolean isProperPair = sr.chrom1.equals(sr.chrom2) && Math.abs(searchStop - searchStart) < MAX_AMPLICON_LENGTH && (isFwR1 ^ isFwR2);

    if (null != sr.name1) {
        if (0 == (sr.flag1 & SAM_FLAG_UNMAPPED)) {
            int ind = isFwR1? fixedStore.ampliconSearchByStart(sr.chrom1, searchStart, searchStop, '+'):
                    fixedStore.ampliconSearchByStop(sr.chrom1, searchStart, searchStop, '-');
            fixedAmp = fixedStore.store[ind];

            leftL = isFwR1? fixedAmp.start - amp_pos1:
                    fixedAmp.stop - sr.pos1 - CigarData.lengthFromCigarString(sr.cigar1, 'R');
            // R1 matches when it starts within SMALL_OFFSET_TOLERANCE (3 bp) of the amplicon edge.
            isClose = -SMALL_OFFSET_TOLERANCE <= leftL && leftL <= SMALL_OFFSET_TOLERANCE;
            if (isClose) {
                mt.ampL = fixedAmp;
            } else
                mt.ampL = fixedStore.getDefaultAmplicon();
        } else {
            // A large sentinel offset for an unmapped R1 stops it winning the offset product
            // comparison below.
            leftL = 1073741824;
            mt.ampL = fixedStore.getDefaultAmplicon();
        }
    }

    if (null != sr.name2) {
        if (0 == (sr.flag2 & SAM_FLAG_UNMAPPED)) {
            // offset of the mate against the amplicon found for the first read
            int rigL = isClose? (isFwR2? fixedAmp.start - amp_pos2:
                    fixedAmp.stop - sr.pos2 - CigarData.lengthFromCigarString(sr.cigar2, 'R')): 1073741824;
            // When R2 fits the same amplicon, exactly or with R1 exact, the pair is a
            // single-amplicon match.
            if ((0 == rigL || (0 == leftL && -SMALL_OFFSET_TOLERANCE <= rigL && rigL <= SMALL_OFFSET_TOLERANCE)) && null != mt.ampL) {
                mt.ampR = null;
            } else {
                int searchStart2 = isFwR2? amp_pos2: (isProperPair? amp_pos1: amp_pos2);
                int searchStop2 = isFwR2? (isProperPair? sr.pos1 + CigarData.lengthFromCigarString(sr.cigar1, 'R'):
                        sr.pos2 + CigarData.lengthFromCigarString(sr.cigar2, 'R')):
                        sr.pos2 + CigarData.lengthFromCigarString(sr.cigar2, 'R');

                int ind = isFwR2? fixedStore.ampliconSearchByStart(sr.chrom2, searchStart2, searchStop2, '-'):
                        fixedStore.ampliconSearchByStop(sr.chrom2, searchStart2, searchStop2, '+');
                Amplicon a2 = fixedStore.store[ind];
                int rigOffset = isFwR2? a2.start - amp_pos2:
                        a2.stop - sr.pos2 - CigarData.lengthFromCigarString(sr.cigar2, 'R');
                if (-SMALL_OFFSET_TOLERANCE <= rigOffset && rigOffset <= SMALL_OFFSET_TOLERANCE) {
                    // offset of the first read against the amplicon found for the mate
                    int otherOffset = isFwR1? a2.start - amp_pos1:
                            a2.stop - sr.pos1 - CigarData.lengthFromCigarString(sr.cigar1, 'R');
                    // both close? switch if this is better
                    if (-SMALL_OFFSET_TOLERANCE <= otherOffset && otherOffset <= SMALL_OFFSET_TOLERANCE &&
                            Math.abs((long) (otherOffset + 1) * (rigOffset + 1)) < Math.abs((long) (leftL + 1) * (rigL + 1))) {
                        mt.ampL = a2;
                        mt.ampR = null;
                    } else {
                        mt.ampR = a2;
                    }
                } else {
                    mt.ampR = fixedStore.getDefaultAmplicon();
                }
            }
        } else {
            mt.ampR = fixedStore.getDefaultAmplicon();
        }
    }

    int offsetsEdits = CigarData.editDistanceFromCigarString(sr.cigar1) +
            CigarData.editDistanceFromCigarString(sr.cigar2);

    if (0 > offsetsEdits) offsetsEdits = 40;

    mt.iFirstDiff = 40 - offsetsEdits;
        mt.ndiffs = offsetsEdits;
    mt.pos1 = sr.pos1;
    mt.pos2 = sr.pos2;

    return mt;
}

    // reads not matching the design fall back to the amplicons derived from the alignments
    public SequenceMatch getMatch(SequencingRead sr, SequencingRead.ReadsParityType endType) {
    // In incremental mode the design is not used.
    if (incremental) return getMatchByLocationIncremental(sr, endType);
    SequenceMatch sm = getMatchByLocation(sr, endType);
    // Pairs not matching any design amplicon fall back to the derived amplicons.
    if (sm.ampL == fixedStore.getDefaultAmplicon()) {
        return getMatchByLocationIncremental(sr, endType);
    }

    return sm;
}

public class OtherRecords {
    public final ArrayList<SAMRecord> list = new ArrayList<>();
    final SAMRecordComparator cmpObj = new SAMRecordCoordinateComparator();

    OtherRecords() {
    }

    // inserts keeping the list sorted by coordinate, after any equal record
    synchronized void insert(SAMRecord samRecord) {
        int ind = Collections.binarySearch(list, samRecord, cmpObj);
        if (0 <= ind) {
            list.add(ind + 1, samRecord);
        } else {
            list.add(-ind - 1, samRecord);
        }
    }
}

/**
 * Report counters for one pass; the per-amplicon arrays exist only with a design bedfile, sized
 * storeSize + 1 and indexed by store position, with slot 0 left for the default amplicon.
 */
public final class AmpReportingValues {
    int[] nTotal = new int[2]; // number of reads written to the output
    int nRemovedCovered = 0, nRemovedNotCovered = 0;
    int nFilteredCovered = 0, nFilteredNotCovered = 0;

    int nBarcodesMerged = 0;

    int nBarcodesQualityFiltered = 0;
    long[] numReadCounts = null;
    long[] numReadCountsNotCovered = null;

    String[] ampNames = null;
    int[] nReadsPerAmp = null;
    int[] nBarcodesPerAmp = null;
    int[] nRemovedPerAmp = null;

    public AmpReportingValues(int nAmps) {
        numReadCounts = new long[MAX_NREADS_FOR_STATS];
        numReadCountsNotCovered = new long[MAX_NREADS_FOR_STATS];
        // Names are taken from fixedStore as it stands when the first pass starts, so entry i
        // lines up with store index i only while the store keeps that order.
        if (!incremental) {
            ampNames = new String[nAmps + 1];
            for (int a = 1; a < nAmps; ++a) {
                ampNames[a] = fixedStore.store[a].getName();
            }
            nReadsPerAmp = new int[nAmps + 1];
            nBarcodesPerAmp = new int[nAmps + 1];
            nRemovedPerAmp = new int[nAmps + 1];
        }
    }
}

}
