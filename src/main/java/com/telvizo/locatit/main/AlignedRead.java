package com.telvizo.locatit.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

public class AlignedRead {

	public AlignedRead          next;
    public String               name;
	public int                  flag;
	public byte[]               seq;
    public byte[]               qual;
    public byte[]               barcode;
    public String               cigar;
    public String               chrom;
    public int                  pos;
	public int                  mapQ;
	public int                  score;
	public ArrayList<String>    tags;
	AlignedRead(String n) {
	    name    = n;
        flag    = 0;
        seq     = null;
        qual    = null;
        barcode = null;
        cigar   = null;
        chrom   = null;
        pos     = -1;
        score   = 0;
	}
	AlignedRead(byte[] s) {
	    name    = null;
		flag    = 0;
		seq     = s;
		qual    = null;
	    barcode = null;
		cigar   = null;
		chrom   = null;
		pos     = -1;
		score   = 0;
	}
	AlignedRead(String n, String c, int p, int f, byte[] s, byte[] q, byte[] b, String cg, int sc) {
	    name    = n;
        flag    = f;
        chrom   = c;
        pos     = p;
        seq = s;
        qual = q;
        barcode = b;
        cigar = cg;
        score = sc;
	}

	/**
	 * Returns the fields of the next SAM line that is neither a header line ('@') nor a secondary
	 * alignment (flag bit 0x100). At end of input it returns an array of ten nulls, so callers
	 * must test a field for null rather than the array. Skipped lines are read in a loop.
	 */
	String[] parseAndSkipSecondaryAlignments(BufferedReader in) throws IOException {
	  for (;;) {
	    String line = in.readLine();
	    if (null == line) {
	        return new String[10];
	    }
	    // An empty line throws here, because charAt(0) needs at least one character.
	    if ('@' == line.charAt(0)) {
	        continue;
	    }
	    // A limit of 12 keeps all optional tags together in the last element, so elements 0 to 10
	    // are the mandatory SAM columns.
	    String[] samFields = line.split("\t", 12);
	    if (0 != (0x100 & Integer.parseInt(samFields[1]))) {
	        continue; // next line
	    }
        return samFields;
	  }
	}
	
}
