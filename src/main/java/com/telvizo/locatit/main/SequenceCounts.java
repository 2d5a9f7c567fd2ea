package com.telvizo.locatit.main;

import java.util.ArrayList;
import java.util.Collections;

public class SequenceCounts {

    /**
     * Each list is sorted by Counts.compareTo, one for each pair file index, so binarySearch can
     * be used on it.
     */
    final ArrayList<Counts> list1, list2;

    SequenceCounts() {
        this.list1 = new ArrayList<Counts>();
        this.list2 = new ArrayList<Counts>();
    }

    /**
     * pairFileIndex must be 1 or 2, and any other value exits the process.
     */
    public Counts put(final int barcode, final int[] seq, final int nPairs, int pairFileIndex) {
        ArrayList<Counts> list = null;
        switch(pairFileIndex) {
            case 1:
                list = list1;
                break;
            case 2:
                list = list2;
                break;
            default:
                System.err.println("BUG in SequenceCounts. Called put() with " + pairFileIndex);
                System.exit(1);
                break;
        }

        Counts counts = null;
        // The int[] key is compared by each Counts element's compareTo, which accepts a raw int[]
        // as well as a Counts.
        int id = Collections.binarySearch(list, seq);
        if (0 > id) {
            counts = new Counts(seq, nPairs, barcode); // not 2 for pairs, just 1 because pairs are counted:nReads += 2;
            // -1 - id is the insertion point, which keeps the list sorted.
            list.add(-1 - id, counts);
        } else {
            counts = list.get(id);
            counts.add(nPairs, barcode); // not 2 for pairs, just 1 because pairs are counted:nReads += 2;
        }
        return counts;
    }

    public Counts get(final int[] seq, int pairFileIndex) {
        ArrayList<Counts> list = null;
        switch(pairFileIndex) {
            case 1:
                list = list1;
                break;
            case 2:
                list = list2;
                break;
            default:
                // Any pair file index other than 1 or 2 ends the process.
                System.err.println("BUG in SequenceCounts. Called put() with " + pairFileIndex);
                System.exit(1);
                break;
        }
        int id = Collections.binarySearch(list, seq);
        if (0 > id) {
            return null;
        }
        return list.get(id);
    }

    public class Counts implements Comparable<Object> {
        int nReads;                 // n overall reads matching this barcode
        int nBarcodes;              // n distinct other barcodes linked to this sequence
        int nWins;                  // n reads for which this pair is top pair
        int lastBarcode;            // most recent barcode; determining the number of barcodes requires this be
        // sorted order - we assume it is because we always add new counts in the
        // order as constructed by bamIterator
        final int[] seq;            // link to the sequence generating all these counts

        Counts(int[] seq, int nReads, int barcode) {
            this.nReads = nReads;
            this.nBarcodes = 1;
            this.nWins = 0;
            this.lastBarcode = barcode;
            this.seq = seq;
        }

        void add(int nNewReads, int barcode) {
            this.nReads += nNewReads;
            // barcodes uniq if sorted order matching new pairs processed. detailed analysis will filter
            // to remove low count values to avoid barcode errors that aren't relevant
            if (barcode != this.lastBarcode) {
                this.nBarcodes++;
                this.lastBarcode = barcode;
            }
        }

        public int compareTo(Object o) {
            Counts otherSeq = null;
            int[] otherArray = null;
            if (o instanceof Counts) {
                otherSeq = (Counts) o;
            }
            if (null != otherSeq) {
                otherArray = otherSeq.seq;
            } else if (o instanceof int[]) {
                otherArray = (int[]) o;
            } else {
                // Any other type compares as equal.
                return 0;
            }
            int length = seq.length;
            if (length > otherArray.length) {
                length = otherArray.length;
            }
            int x = 0;
            while (x < length) {
                if (seq[x] != otherArray[x]) {
                    // Subtraction is used as the sign here. It can overflow for values far apart
                    // in sign.
                    return seq[x] - otherArray[x];
                }
                x++;
            }
            // shorter ones come sooner in the list
            return seq.length - otherArray.length;
        }
    }
}
