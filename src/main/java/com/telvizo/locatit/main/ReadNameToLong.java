package com.telvizo.locatit.main;

import java.util.Arrays;

//Format of read name: "K00336:55:HMVWJBBXX:2:1101:4665:1384"
//
//Mapping is:
//First collapse x/y to the low 32 bits of a long
//Then map the prefix to an "int" id by putting new prefixes as encountered into a sorted list, and then using Arrays.binarySearch, storing the id in the high order bits
//  the id is the order in which the prefix was first seen, so it does not change when later prefixes sort before it
//  prefix is the first five fields, e.g. K00336:55:HMVWJBBXX:2:1101
public class ReadNameToLong {
    private final static int DEFAULTMAXPREFIXES = 2 * 1024;
    /**
     * The prefix table is shared static state, kept sorted so that binarySearch can find ids;
     * prefixIds holds the id of each sorted entry and prefixById the prefix of each id.
     */
    private static String[] prefixes = new String[DEFAULTMAXPREFIXES];
    private static int[] prefixIds = new int[DEFAULTMAXPREFIXES];
    private static String[] prefixById = new String[DEFAULTMAXPREFIXES];
    private static int nPrefixes = 0;

    private final static int PREFIX_SHIFT = 32;
    // assumes tile (N:NNNN:) is part of the prefix
    private final static int X_SHIFT = 16;
    private final static long X_MASK = 0xFFFFL;
    private final static long Y_MASK = 0xFFFFL;

    public static synchronized int addNewPrefix(String prefix) {
        // already present?
        int id = Arrays.binarySearch(prefixes, 0, nPrefixes, prefix);
        if (0 <= id) return prefixIds[id];
        if (nPrefixes == prefixes.length) {
            // need more space:
            prefixes = Arrays.copyOf(prefixes, 2 * prefixes.length);
            prefixIds = Arrays.copyOf(prefixIds, 2 * prefixIds.length);
            prefixById = Arrays.copyOf(prefixById, 2 * prefixById.length);
        }

        // This turns the binarySearch miss value into its insertion point. For example, -3 becomes
        // 2.
        id = -( id+1 );

        // insert here:
        for (int i = nPrefixes; i > id; i--) {
            prefixes[i] = prefixes[i-1];
            prefixIds[i] = prefixIds[i-1];
        }
        prefixes[id] = prefix;
        prefixIds[id] = nPrefixes;
        prefixById[nPrefixes] = prefix;

        return nPrefixes++;
    }

    public static long encode(String readname) {
        // At least seven colon-separated fields are required, and the last two are x and y.
        String fields[] = readname.split(":");
        if (fields.length < 7) {
            throw new RuntimeException("Read name \"" + readname + "\" is not conforming to standard name convention. Parsing failed.");
        }
        // prefix consists of first five fields
        String prefix = readname.substring(0, fields[0].length() + fields[1].length() + fields[2].length() + fields[3].length() + fields[4].length() + 4);
        long code = 0;
        // The search runs under the table's lock, and a new item is recorded there.
        int id = addNewPrefix(prefix);
        if (null == prefixById[id]) {
            // ERROR!
            return -1;
        }
        // The layout is id in bits 32 and up, x in bits 16 to 31, and y in bits 0 to 15. An x or y
        // of 65536 or more overlaps the next field, and decode then masks it.
        code = (((long)id) << PREFIX_SHIFT) | (Long.parseLong(fields[5]) << X_SHIFT) | (Long.parseLong(fields[6]));

        return code;
    }

    public static String decode(long code) {
        StringBuffer recon = new StringBuffer();
        int id = (int)(code >> PREFIX_SHIFT);
        int x = (int)((code >> X_SHIFT) & X_MASK);
        int y = (int)((code) & Y_MASK);

        recon.append(prefixById[id]);
        recon.append(':').append(x);
        recon.append(':').append(y);
        return recon.toString();
    }


    public static void main(String[] args) {
        // K00336:55:HMVWJBBXX:2:1101:4665:1384
        // K00336:11:HCF2LBBXX:7:2111:23914:38597
        String readname1 = "K00336:55:HMVWJBBXX:2:1101:4665:1384";
        long code1 = encode(readname1);
        // A negative code means encode returned -1, so the encode is tried once more.
        if (0 > code1) {
            code1 = encode(readname1);
        }
        String recon1 = decode(code1);
        if ( ! readname1.equals(recon1)) {
            System.err.println("ERROR 1: " + readname1 + " != " + recon1);
        }

        String readname2 = "K00336:63:HN2LWBBXX:2:1101:14935:4655";
        String recon2 = decode(encode(readname2));
        if ( ! readname2.equals(recon2)) {
            System.err.println("ERROR 2: " + readname2 + " != " + recon2);
        }

        // same prefix with different x/y should produce the same prefix id
        String readname3 = "K00336:55:HMVWJBBXX:2:1101:14665:22384";
        long code3 = encode(readname3);
        if ((code1>>32) != (code3>>32)) {
            System.err.println("ERROR 3: " + readname3 + " should have same prefix as " + readname1);
        }
        String recon3 = decode(code3);
        if ( ! readname3.equals(recon3)) {
            System.err.println("ERROR 4: " + readname3 + " != " + recon3);
        }
        System.err.println("\nDone.");
    }
}
