/*
 * Works on base sequences held as ASCII bytes: complementing and reversing them, marking where a
 * read differs from a reference, and building CIGAR strings through CigarData. showSequenceDiffs
 * overwrites the read array it is given, so callers that need the original keep a copy. main is a
 * self-check that compares CIGAR results and round-trips a CIGAR string through its text form. It
 * reports failures on standard error instead of throwing, then prints diff displays.
 */
package com.telvizo.locatit.main;

public class SequenceUtils {


    /**
     * Largest read shifts tried by showSequenceDiffs in each direction, and how many reference
     * bases each shift is scored over.
     */
    static final int nMaxInsertions = 8;
    static final int nMaxDeletions = 8;
    static final int quickCheckLength = 40;

    /**
     * Every result is upper case, and any byte other than A, C, G or T in either case complements
     * to 'N'.
     */
    static final byte complementBase(final byte base) {
        switch (base) {
            case 'a':
            case 'A':
                return 'T';
            case 'c':
            case 'C':
                return 'G';
            case 'g':
            case 'G':
                return 'C';
            case 't':
            case 'T':
                return 'A';
            default:
                return 'N';
        }
    }

    public static byte[] reverseComplement(final byte[] sequence) {
        byte[] result = new byte[sequence.length];
        int src = 0;
        int dest = sequence.length - 1;
        // src walks forward while dest walks back, so complementing and reversing happen in one
        // pass: "AcgN" becomes "NCGT".
        while (0 <= dest) {
            switch (sequence[src++]) {
                case 'a':
                case 'A':
                    result[dest--] = 'T';
                    break;
                case 'c':
                case 'C':
                    result[dest--] = 'G';
                    break;
                case 'g':
                case 'G':
                    result[dest--] = 'C';
                    break;
                case 't':
                case 'T':
                    result[dest--] = 'A';
                    break;
                default:
                    result[dest--] = 'N';
                    break;
            }
        }
        return result;
    }

    static byte[] reverse(final byte[] sequence) {
        byte[] result = new byte[sequence.length];
        int src = 0;
        int dest = sequence.length - 1;
        while (0 <= dest) {
            result[dest--] = sequence[src++];
        }
        return result;
    }

    // marks the read in place for display: matching bases become blanks, and at a mismatch
    // shifts of up to nMaxDeletions/nMaxInsertions over a window of quickCheckLength bases
    // are tried; a better scoring shift is marked with 'D' or 'I'
    public static void showSequenceDiffs(byte[] reference, byte[] read) {
        if (null == reference || null == read) return;
        int readIndex = 0;
        for (int refIndex = 0; refIndex < reference.length && readIndex < read.length; refIndex++, readIndex++) {
            // Masking with 0xDF clears the ASCII lower-case bit, so 'a' equals 'A'; an 'N' on
            // either side is treated as agreement and blanked in the else branch.
            if ((reference[refIndex] & 0xDF) != (read[readIndex] & 0xDF)
                    && 'N' != read[readIndex]
                    && 'N' != reference[refIndex]
                    ) {
                // diff: check for indel strategy (modified from cigar inspired indelCheck fn)
                int bestIndelSize = 0;
                int bestScore = 1 << 29;
                int scoreNoIndel = 0;
                // Scores each shift from -8 to +8 by comparing up to the next 40 reference bases
                // with the read offset by the shift. Read positions before index 0 are skipped,
                // and a read 'N' is not an error.
                for (int nIndel = -nMaxDeletions; nIndel <= nMaxInsertions; nIndel++) {
                    int nErrors = 0, nMatches = 0;
                    int refScan = refIndex;
                    for (int indelScan = readIndex + nIndel; refScan < refIndex + quickCheckLength && refScan < reference.length && indelScan < read.length; refScan++, indelScan++) {
                        if (indelScan >= 0) {
                            if ((reference[refScan] & 0xDF) != (read[indelScan] & 0xDF) && 'N' != read[indelScan]) {
                                nErrors++;
                            } else {
                                nMatches++;
                            }
                        }
                    }
                    // The zero-shift error count is the baseline that a chosen indel must beat.
                    if (0 == nIndel) {
                        scoreNoIndel = nErrors;
                    }
                    // the indel choice must have an error score lower than half of the matching bases
                    if ((nErrors + (nIndel >= 0 ? nIndel : -nIndel)) < bestScore && nErrors < nMatches / 2) {
                        // Score is errors plus shift size, and a shift qualifies only with fewer
                        // errors than half its matches under integer division. The strict
                        // comparison keeps the earliest, most negative shift on ties.
                        bestScore = nErrors + (nIndel >= 0 ? nIndel : -nIndel);
                        bestIndelSize = nIndel;
                    }
                }
                // if score not too good, better not to have an indel than to put one in here
                if (bestScore < 13 && bestScore < scoreNoIndel) {
                    // which looks better, indel or noindel?
                    if (bestIndelSize < 0
                            && bestScore < (read.length - readIndex - 1)
                            && (-bestIndelSize) < (read.length - readIndex - 1)) {
                        // delete: shift sequence over indel base
                        read[readIndex] = 'D';
                        // Moves the read right by k, the shift size, working down from the end,
                        // which drops its last k bases; the loop below then blanks the k slots
                        // after the 'D'. With k of 2 at readIndex 5, the old base 6 moves to 8,
                        // and slots 6 and 7 become blank.
                        for (int scanShift = (read.length - 1); scanShift > readIndex - bestIndelSize; scanShift--) {
                            read[scanShift] = read[scanShift + bestIndelSize];
                        }
                        for (int scanShift = readIndex - bestIndelSize; scanShift > readIndex; scanShift--) {
                            read[scanShift] = ' ';
                        }
                    }
                    // Example: if shift +1 gives 0 errors while shift 0 gives 20, bestScore of 1
                    // is below both 13 and 20, so an insertion is marked here.
                    if (bestIndelSize > 0
                            && bestScore < (reference.length - refIndex - 1)) {
                        // insert: fill in from readindex+1 up to (length - bestIndelSize)
                        read[readIndex] = 'I';
                        // Moves the read left by k after the 'I' and blanks its last k slots; the
                        // outer loop then keeps comparing against this rewritten read.
                        for (int scanShift = readIndex + 1; scanShift < (read.length - bestIndelSize); scanShift++) {
                            read[scanShift] = read[scanShift + bestIndelSize];
                        }
                        for (int scanShift = (read.length - bestIndelSize); scanShift < read.length; scanShift++) {
                            read[scanShift] = ' ';
                        }
                    }
                }
            } else {    // no difference in base call, keep aligned for pretty printing
                read[readIndex] = ' ';
            }
        }
    }

    /**
     * Create CIGAR string for the read aligned to the reference at the given offset
     */
    public static String createCigarString(byte[] refSeq, int refOffset, byte[] readSeq) {
        // Only the text form is returned, so the edit distance stays inside the CigarData object.
        CigarData cigarData = CigarData.createCigar(refSeq, refOffset, readSeq);
        return cigarData.toString();
    }

    public static void main(String[] args) {
        String probeStr = "ACGTACGTACGTACGTA";
        String read1Str = "AGTACGTACGTACGTATTT";
        byte[] probeb1 = probeStr.getBytes();
        byte[] read1 = read1Str.getBytes();
        CigarData cigar1 = CigarData.createCigar(probeb1, 0, probeb1);
        // A sequence aligned against itself at offset 0 must give edit distance 0.
        if (0 != cigar1.editDistance) {
            System.err.println("Error in cigar parsing: " + cigar1 + " expected no edit distance ");
        }
        cigar1 = CigarData.createCigar(probeb1, 0, read1);
        String cigar1str = cigar1.toString();
        // Parsing the CIGAR text back must give the same number of operations, with the same op
        // and length at each position.
        CigarData cigar2 = new CigarData(cigar1str);
        if (cigar1.getNOps() != cigar2.getNOps()) {
            System.err.println("Error in cigar parsing: " + cigar1 + " != " + cigar2);
        }
        for (int i = 0; i < cigar2.getNOps(); i++) {
            if (cigar1.getOpI(i) != cigar2.getOpI(i)) {
                System.err.println("Error in cigar parsing: " + cigar1 + " != " + cigar2 + " at op " + i);
            }
            if (cigar1.getLengthI(i) != cigar2.getLengthI(i)) {
                System.err.println("Error in cigar parsing: " + cigar1 + " != " + cigar2 + " at op " + i);
            }
        }

        // read1 is changed in place, so the untouched read1Str is printed beside it for
        // comparison.
        showSequenceDiffs(probeb1, read1);
        String read1NoDiffStr = new String(read1);
        System.out.println("Result:\n" + probeStr + "\n" + read1NoDiffStr + " " + cigar1 + "\n" + read1Str);

        String ref2Str = "aattgggaggcagatctagagaactgaccagattcaggtCAGGATtttgtttgtttgtttgtttgtttgttttttgCACGACTGCTTCCCAAATGCTGTTTTTC";
        String read3Str = "TANNCNGGAGGCAGATCTAGAGAACTGACCAGATTCAGGTCAGGATTTTGTTtGTTTGTTTGTTNNTTTTTTGCANGACTNCTNCNCAAANGCNNTTTTTC";
        String read2Str = "TAATNGGGAGGGAGATCTAGAGAACAGACCAGATTCAGGTCAGGATTTTGTTTGTTTGTTTGTTTGTTCTTNGCACGACTGCTTCCCAAATGCTGTTTTTC";
        byte[] ref2 = ref2Str.getBytes();
        byte[] read2 = read2Str.getBytes();
        cigar1 = CigarData.createCigar(ref2, -1, read2);
        System.out.println("read2 cigar w offset -1: " + cigar1);
        cigar1 = CigarData.createCigar(ref2, 3, read2);
        System.out.println("read2 cigar w offset 3: " + cigar1);

        byte[] read3 = read3Str.getBytes();
        cigar2 = CigarData.createCigar(ref2, -1, read3);
        System.out.println("read3 cigar w offset -1: " + cigar2);
        cigar1 = CigarData.createCigar(ref2, 3, read3);
        System.out.println("read3 cigar w offset 3: " + cigar1);

        // Each call rewrites its second array: read3 here, read2 next and read4 last. That is why
        // read4 is a fresh copy of read3Str, used first as the reference.
        showSequenceDiffs(read2, read3);
        String read3NoDiffStr = new String(read3);
        byte[] read4 = read3Str.getBytes();
        showSequenceDiffs(read4, read2);
        String read2NoDiffStr = new String(read2);
        System.out.println("read2 vs. read3:\n" + read2NoDiffStr + "\n" + read3NoDiffStr);
        showSequenceDiffs(ref2, read4);
        String readNoDiffStr = new String(read4);
        System.out.println("ref2 vs. read3:\n" + ref2Str + "\n" + readNoDiffStr);
    }


}
