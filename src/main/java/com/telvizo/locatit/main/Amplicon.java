/*
 * Represents an amplicon and collects its SequenceMatch entries, grouped by barcode in the matches
 * map. recordMatch chooses the grouping key from the merge model and hands the match to
 * doRecordMatchInList. That routine keeps each list sorted so a binary search can find an equal
 * match and fold the new one in as a duplicate. mergeCloseBarcodes later clusters barcodes with
 * few mismatches and folds each cluster's lists into one main list through the same insertion
 * routine. mergeOtherAmp joins another amplicon's map into this one. recordMatch creates the map
 * lazily, so the other methods either treat a null map as empty or need it set.
 */
package com.telvizo.locatit.main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Amplicon extends GenomicLocation {
    private final String        name;
    /**
     * Slot in the owning AmpliconStore, set by append; the default amplicon is appended first and
     * so holds 0, while the other constructors start at -1.
     */
    public int                  index;
    public int                  iBarcode;
    /**
     * Maps a key to a list of matches kept sorted by SequenceMatch ordering; the key is the
     * barcode, a read-name hash or 0, as chosen in recordMatch.
     */
    Map<Integer, ArrayList<SequenceMatch>> matches;
    public static final String      DEFAULT_AMPLICON_NAME = "NA";
    public static final int         BARCODE_RANGE = (1<<20);

    /**
     * Builds the default amplicon for reads with no amplicon; its index of 0 is what
     * mergeCloseBarcodes checks to skip it.
     */
    public Amplicon() {
        super(-1,0,0,'\0');
        this.name = DEFAULT_AMPLICON_NAME; 
    }
    
    public Amplicon(String inAmpName, String chrom1, int start1, int stop1, char strand1) {
        super(chrom1,start1,stop1,strand1);
        this.name = (null!=inAmpName) ? new String(inAmpName) : null;
        index = -1;
    }

    public Amplicon(String inAmpName, String chrom1, int start1, char strand1, String chrom2, int stop2, char strand2) {
        super(chrom1,start1,strand1,chrom2,stop2,strand2);
        this.name = (null!=inAmpName) ? new String(inAmpName) : null;
        index = -1;
    }

    /**
     * Without a name, builds chrom:start:strand:chrom2:stop:strand2, writing P for '+' and M for
     * any other strand, and '=' when there is no second contig, e.g. chr1:100:P:=:250:M;
     * genLocationFromName parses this layout back.
     */
    public String getName() {
        if (null != name) {
            return name;
        }
        return getContigName(chrIndex)+":"+start+":"+((strand == '+') ? "P" : "M")+":"+
                (chrIndex2>=0 ? getContigName(chrIndex2) : "=")+":"+stop+":"+((strand2 == '+') ? "P" : "M");
    }
    
    /**
     * Expects six colon-separated fields; 'P' maps to '+', any other letter to '-', and '=' in the
     * fourth field gives a null second contig.
     */
    public static GenomicLocation genLocationFromName(String name) {
        // This does not completely check for proper format
        String[] terms = name.split(":");
        return new GenomicLocation(
                terms[0], Integer.parseInt(terms[1]), 'P' == terms[2].charAt(0) ? '+' : '-',
                terms[3].charAt(0) != '=' ? terms[3] : null,
                Integer.parseInt(terms[4]), 'P' == terms[5].charAt(0) ? '+' : '-');
    }
    
    /**
     * True only when a list is stored under the given key; a map that was never created counts as
     * empty.
     */
    public boolean hasIndex(int index) {
        if ((null == matches) || (null == matches.get(index))) {
            return false;
        }
        return true;
    }

    /**
     * Clusters barcodes whose Base4Utils mismatch count is at most maxMismatches, by single
     * linkage, folds each cluster into the list of its strongest member, and returns how many
     * barcode lists were removed from the map.
     */
    public int mergeCloseBarcodes(int maxMismatches, SequenceMatch.MergeModel mergeModel) {
        if ((null == matches) || (1 >= matches.size())) {
            return 0; // nothing to do
        }
        if (30000 < matches.size()) {
            return 0; // too many for n^2 ...
        }
        if (0 == index) {
            return 0; // this is the default amplicon
        }
        
        int countMerged = 0;
        int aCode = 0;
        // Takes the barcode of each list's first match; sorting fixes the pair order that the tie
        // rule below depends on.
        int[] barcodes = new int[matches.size()];
        for (ArrayList<SequenceMatch> arl : matches.values()) {
            barcodes[aCode++] = arl.get(0).barcode;
        }
        Arrays.sort(barcodes);
        // Every slot starts as a singleton pool; slots in one cluster end up sharing a single Set
        // object.
        Set<Integer>[] barcodePools = new Set[matches.size()];
        for (aCode = 0; aCode < barcodes.length; aCode++) {
            barcodePools[aCode] = new HashSet<>();
            barcodePools[aCode].add(barcodes[aCode]);
        }
        for (aCode = 0; aCode < barcodes.length; aCode++) {
            for (int aCode2 = aCode+1; aCode2 < barcodes.length; aCode2++) {
                long diff = Base4Utils.numberOfBase8Mismatches(Base4Utils.base8ExtendShortCode(barcodes[aCode]),
                        Base4Utils.base8ExtendShortCode(barcodes[aCode2]));
                if (diff <= maxMismatches) {
                    int iLarge = aCode, iSmall = aCode2;
                    // The larger pool absorbs the smaller; on equal size the higher barcode's pool
                    // wins, because barcodes is ascending, e.g. singletons 5 and 9 within range
                    // leave 9's pool holding both.
                    if (barcodePools[aCode].size() < barcodePools[aCode2].size()) {
                        iLarge = aCode2;
                        iSmall = aCode;
                    } else if ((barcodePools[aCode].size() == barcodePools[aCode2].size()) && (barcodes[aCode] < barcodes[aCode2])) {
                        iLarge = aCode2;
                        iSmall = aCode;
                    }
                    for (Integer aSmall : barcodePools[iSmall]) {
                        barcodePools[iLarge].add(aSmall);
                    }
                    // Every slot that pointed at the absorbed set is redirected, so later pairs
                    // see the whole cluster and chains of close barcodes join transitively.
                    Set<Integer> dead = barcodePools[iSmall];
                    for (int j = 0; j < barcodePools.length; j++) {
                        if (barcodePools[j] == dead) {
                            barcodePools[j] = barcodePools[iLarge];
                        }
                    }
                }
            }
        }
        // eliminate duplicates
        for (aCode = 0; aCode < barcodes.length; aCode++) {
            if (null == barcodePools[aCode]) {
                continue;
            }
            for (int aCode2 = aCode+1; aCode2 < barcodes.length; aCode2++) {
                // Pools are compared by identity, so each cluster survives only in its first slot
                // and is merged once below.
                if (barcodePools[aCode] == barcodePools[aCode2]) {
                    barcodePools[aCode2] = null;
                }
            }
        }
        // merge and eliminate small lists
        for (aCode = 0; aCode < barcodes.length; aCode++) {
            if (null == barcodePools[aCode]) {
                continue;
            }
            ArrayList<SequenceMatch> arl = null, cmpList = null;
            SequenceMatch nMatch = null, cmp = null;
            int mainBarcode = 0;
            // Picks the main list: each member is represented by its first match with qual1 set,
            // and the most reads wins; ties go to the lexicographically smaller first read name
            // when both carry reads.
            for (Integer aBarcode : barcodePools[aCode]) {
                if (null == aBarcode) {
                    continue;
                }
                cmp = null;
                cmpList = matches.get(aBarcode);
                if (null == cmpList) {
                    continue;
                }
                for (SequenceMatch cmpMatch : cmpList) {
                    if (null != cmpMatch.qual1) {
                        // Base consensus sequences first
                        cmp = cmpMatch;
                        break;
                    }
                }
                if (null == cmp) {
                    continue;
                }
                if ((null == nMatch) ||
                        (nMatch.nReads < cmp.nReads) ||
                        ((nMatch.nReads == cmp.nReads) && (null != cmp.reads) && (null != nMatch.reads) && 
                         (0 > cmp.reads.get(0).getReadName().compareTo(nMatch.reads.get(0).getReadName())))) {
                    arl = cmpList;
                    nMatch = cmp;
                    mainBarcode = aBarcode;
                }
            }
            // No member had a match with qual1 set, so this cluster is left as it is.
            if (null == arl) {
                continue;
            }
            // Every other member, including those without a qual1 match, is removed from the map
            // and its matches reinserted into the main list; nBarcodes on the main match counts
            // the absorbed barcodes.
            for (Integer aBarcode : barcodePools[aCode]) {
                if ((null == aBarcode) || (aBarcode == mainBarcode)) {
                    continue;
                }
                nMatch.nBarcodes++;
                countMerged++;
                ArrayList<SequenceMatch> mergedList = matches.remove(aBarcode);
                // insert in new list
                for (SequenceMatch insertMatch : mergedList) {
                    doRecordMatchInList(insertMatch, mergeModel, arl);
                }
            }
        }
        return countMerged;
    }
    
    /**
     * For keys absent here, takes the other amplicon's list object itself; for present keys,
     * appends its matches at the end. Both maps must already exist.
     */
    public final void mergeOtherAmp(Amplicon stillAlive) {
        // Merge second list into main one
        for (Integer key : stillAlive.matches.keySet()) {
            ArrayList<SequenceMatch> arl1 = matches.get(key);
            ArrayList<SequenceMatch> arl2 = stillAlive.matches.get(key);
            if (null == arl1) {
                matches.put(key,arl2);
            } else {
                for (SequenceMatch sm : arl2) {
                    arl1.add(sm);
                }
            }
        }
    }

    /**
     * Prints to stderr each pair of distinct lists whose first matches share a barcode; each pair
     * is printed in both orders.
     */
    public final void dbgCheckForSplitLists() {
        if ((null == matches) || (1 >= matches.size())) {
            return; // nothing to do
        }
        for (ArrayList<SequenceMatch> arl1 : matches.values()) {
            int bc = arl1.get(0).barcode;
            for (ArrayList<SequenceMatch> arl2 : matches.values()) {
                if ((arl1 == arl2) || (bc != arl2.get(0).barcode)) {
                    continue;
                }
                System.err.println("\nSplit list in amp: "+name+" for:"+bc);
                for (SequenceMatch sm : arl1) {
                    System.err.print(sm.readNames+" ");
                }
                System.err.println("\nvs.");
                for (SequenceMatch sm : arl2) {
                    System.err.print(sm.readNames+" ");
                }
                System.err.println();
            }
        }
    }
    
    /**
     * Returns true when the match became a new list entry and false when it was folded in as a
     * duplicate. ALL_BARCODES_DIFFERENT keys every match by its first read name's hash,
     * ALL_BARCODES_SAME puts every match under 0. Synchronized, so concurrent callers do not
     * interleave map and list updates.
     */
    public synchronized boolean recordMatch(SequenceMatch matchIn, SequenceMatch.MergeModel mergeModel) {
        if (null == matches) {
            matches = new HashMap<>();
        }
        int barcode = matchIn.barcode;
        if (-1 == barcode) {
            barcode = matchIn.readNames.get(0).hashCode(); // use read names w/o index
        }
        switch (mergeModel) {
            case ALL_BARCODES_DIFFERENT:
                barcode = matchIn.readNames.get(0).hashCode(); // use read names w/o index
                break;
            case ALL_BARCODES_SAME:
                barcode = 0;
                break;
            default:
                break;
        }
        ArrayList<SequenceMatch> arl = matches.get(barcode);
        if (null == arl) {
            arl = new ArrayList<>();
            matches.put(barcode,arl);
        }
        return doRecordMatchInList(matchIn, mergeModel, arl);
    }
    
    private boolean doRecordMatchInList(SequenceMatch matchIn, SequenceMatch.MergeModel mergeModel, ArrayList<SequenceMatch> arl) {
        boolean ret = false;
        // Needs arl sorted; a negative result encodes the insertion point, e.g. -3 means insert at
        // index 2, which keeps the order.
        int iFound = Collections.binarySearch(arl,matchIn);
        if (0 > iFound) {
            arl.add(-1-iFound,matchIn);
            if (matchIn.isDuplicate()) {
                matchIn.setAsDuplicate();
            }
            ret = true; // inserted
        } else {
            // An equal entry exists, and a non-duplicate incoming match is offered to it through
            // record; when record returns true the incoming match takes the slot and the previous
            // entry becomes the loser.
            if (!matchIn.isDuplicate()) {
                SequenceMatch nMatch = arl.get(iFound);
                boolean recorded = nMatch.record(matchIn, mergeModel);
                if (recorded) {
                    arl.set(iFound,matchIn);
                    matchIn = nMatch;
                }
            }
            // The losing match is marked duplicate and is kept only if it carries reads, placed
            // right after its equal so the order holds.
            matchIn.setAsDuplicate();
            if (null != matchIn.reads) {
                arl.add(iFound+1, matchIn); // keep list sorted
            }
            ret = false; // counted as summed duplicate
        }
        return ret;
    }
}
