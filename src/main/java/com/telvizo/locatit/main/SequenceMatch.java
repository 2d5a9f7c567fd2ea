/*
 * Holds one read pair, or one merged group of read pairs, that share a molecular barcode, and
 * writes the group out as BAM records or FASTQ pairs. A match is built from a SequencingRead, then
 * other matches are folded into it through record(), which merges read names, read counts and base
 * qualities and reports which side has the better bases. compareTo and isSameMatch order and group
 * matches by their encoded sequences; when two arrays turn out equal, both objects are left
 * pointing at one shared array. Output goes through toBam, which uses the stored SAMRecords or
 * builds new ones in createRecordPairFromMatch, then tags each record in annotateSAMRecord before
 * writing it.
 */
package com.telvizo.locatit.main;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordComparator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMValidationError;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SequenceMatch implements Comparable <SequenceMatch> {
	/**
	 * Read 1 bases as encoded by Base4Utils.base8EncodeSeq; compareTo and isSameMatch may replace
	 * it with an equal array owned by another match.
	 */
	public int [] readSeq1;
	/**
	 * Per-base qualities of read 1, decoded to plain values with the read's quality base; record()
	 * may make them shared with a merged match.
	 */
	public byte [] qual1;
	/**
	 * First tab-delimited field is the CIGAR, and any later fields are SAM-style tags such as
	 * NM:i:, parsed by getEditDistanceToReference and createRecordPairFromMatch.
	 */
	public String cigar1;
	public int flag1;
	public String chrom1;
	public int pos1;
	public int mapQ1;

	public int [] readSeq2;
	public byte [] qual2;
	public String cigar2;
	public int flag2;
	public String chrom2;
	public int pos2;
	public int mapQ2;
	
	/**
	 * Barcode packed into one int by Base4Utils.base8EncodeBarcode, so equal barcodes compare with
	 * ==.
	 */
	public int barcode;
	public byte [] qualBc;
	public int ndiffs;
	public int iFirstDiff;
	public int nReads;
	/**
	 * Total read count stored in the tm tag; it is written only when positive.
	 */
	public int nReadsTotal;
	public int nBarcodes;
	public Amplicon ampL;
	public Amplicon ampR;
	public AmpliconStore store;
	/**
	 * Names of every read merged into this match; recordHighestQual relies on it staying sorted
	 * for its binary search, and after a merge both matches hold the same list.
	 */
	public ArrayList <String> readNames;
	public ArrayList <String> optDupReadNames;
	/**
	 * Reformatted tag strings of annotated matches, added by annotate() and written to the al tag.
	 */
	public ArrayList <String> altTag1s;
	public ArrayList <String> altTag2s;
	/**
	 * Original alignments of the pair, when the input had them; if null, toBam builds records from
	 * the fields instead.
	 */
	public ArrayList <SAMRecord> reads;
	
	public static int N_BASES_CUT_AT_ENDS = 5;
	public static String MOLECULAR_BARCODE_NAME_SAM_TAG = "XF";
	public static String MOLECULAR_BARCODE_BASES_SAM_TAG = "XM";
	public static String MOLECULAR_BARCODE_QUALS_SAM_TAG = "XQ";
	public static String MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG = "bq";
	public static String MOLECULAR_BARCODE_READNAMES_SAM_TAG = "rd";
	public static String OPTICAL_DUPLICATES_READNAMES_SAM_TAG = "ro";
	public static String MOLECULAR_BARCODE_ALT_READNAMES_SAM_TAG = "al";
	public static String RECORD_CONSENSUS_QUALS_SAM_TAG = "rq";
	public static String MULTIPLICITY_SAM_TAG = "XI";
	public static String TOTAL_MULTIPLICITY_SAM_TAG = "tm";
	public static String OPTICAL_MULT_SAM_TAG = "no";
	public static String NUMBER_MOLECULAR_BARCODES_SAM_TAG = "nb";
	public static String RECORD_BEGIN_AMP_SAM_TAG = "c1";
	public static String RECORD_END_AMP_SAM_TAG = "c2";

	/**
	 * Cap on printed error messages; the error counters keep counting past it.
	 */
	static final int nErrorsMax = 50;
	
	public enum MergeModel { HIGHEST_QUAL, MEAN_QUAL, ALL_BARCODES_SAME, ALL_BARCODES_DIFFERENT, UNSPECIFIED };
	
	/**
	 * The two tag loops run after the plain fields are set, so a bq or rq tag overrides the
	 * qualities taken from the read. substring(5) drops the five-character "xx:Z:" prefix. Barcode
	 * qualities stay as raw characters, while rq values are decoded with the default quality base.
	 */
	SequenceMatch (SequencingRead sr) {
		readSeq1 = Base4Utils.base8EncodeSeq (sr.seq1);
		qual1 = Base4Utils.decodeQuality (sr.qstr1, sr.qualityBase);
		cigar1 = sr.cigar1;
		flag1 = sr.flag1;
		mapQ1 = sr.mapQ1;

		readSeq2 = Base4Utils.base8EncodeSeq (sr.seq2);
		qual2 = Base4Utils.decodeQuality (sr.qstr2, sr.qualityBase);
		cigar2 = sr.cigar2;
		flag2 = sr.flag2;
		mapQ2 = sr.mapQ2;

		barcode = Base4Utils.base8EncodeBarcode (sr.barcode);
		nBarcodes = 1;
		qualBc = sr.bcQuality;
		ndiffs = 40;
		iFirstDiff = -1;
		
		nReads = 1;
		readNames = new ArrayList <String> ();
		// Unpaired input can carry only the second name, so that name is used instead.
		if (null != sr.name1)
			readNames.add (sr.name1);
		else
			readNames.add (sr.name2);
		
		chrom1 = sr.chrom1;
		chrom2 = sr.chrom2;
		pos1 = sr.pos1;
		pos2 = sr.pos2;
		reads = sr.reads;
		
		if (null != sr.tags1)
			for (String tag : sr.tags1) {
				if (tag.startsWith (MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG))
					qualBc = tag.substring (5).getBytes ();
				else if (tag.startsWith (RECORD_CONSENSUS_QUALS_SAM_TAG))
					qual1 = Base4Utils.decodeQuality (tag.substring (5).getBytes (), SequencingRead.defaultQualityBase);
			}
		if (null != sr.tags2)
			for (String tag : sr.tags2) {
				if (tag.startsWith (MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG))
					qualBc = tag.substring (5).getBytes ();
				else if (tag.startsWith (RECORD_CONSENSUS_QUALS_SAM_TAG))
					qual2 = Base4Utils.decodeQuality (tag.substring (5).getBytes (), SequencingRead.defaultQualityBase);
			}
	}
	
	/**
	 * Returns the NM:i: value from the tag text after the CIGAR, or 0 when the string or the tag
	 * is missing. For example, cigar1 "100M\tNM:i:2\tAS:i:90" gives 2 for argument 1. Argument 0
	 * sums both reads by calling itself with 1 and 2, and any other argument throws.
	 */
	public int getEditDistanceToReference (int readsExamined) {
		int nErrors = 0;
		String s = null;
		
		switch (readsExamined) {
		case 0:		//  consider both reads of the pair
			return getEditDistanceToReference (1) + getEditDistanceToReference (2);
		case 1:		//  examine first read only
			s = cigar1;
			break;
		case 2:		//  examine second read only
			s = cigar2;
			break;
		default:
			throw new RuntimeException ("ERROR: Syntax error when calling SequenceMatch.getEditDistanceToReference(" + readsExamined + ")");
		}
		
		if (null != s) {
			int nmIndex = s.indexOf ("NM:i:");
			if (0 <= nmIndex) {
				int iTab = s.indexOf ('\t', nmIndex + 5);
				if (0 > iTab)
					iTab = s.length ();
				nErrors = Integer.parseInt (s.substring (nmIndex + 5, iTab));
			}
		}
		return nErrors;
	}
	
	/**
	 * Only read 1's flag is checked for the SAM duplicate bit 0x400; setAsDuplicate sets it on
	 * both.
	 */
	public boolean isDuplicate () {
		return 0 != (flag1 & 0x0400);
	}
	
	/**
	 * Adds up every byte of the non-null arrays among the three; a null array counts as zero.
	 */
	int sumOfQuals (byte [] q1, byte [] q2, byte [] q3) {
		int mq = 0;
		if (null != q1)
			for (byte qj : q1)
				mq += qj;
		if (null != q2)
			for (byte qj : q2)
				mq += qj;
		if (null != q3)
			for (byte qj : q3)
				mq += qj;
		return mq;
	}
	
	/**
	 * Equal means equal read lengths, equal contents and equal barcode. When one read's contents
	 * match, this object takes over the other's array even if the barcodes differ, so equal
	 * sequences end up shared.
	 */
	public boolean isSameMatch (SequenceMatch that) {
		boolean allEqual = true;
		if (this.readSeq1.length != that.readSeq1.length || this.readSeq2.length != that.readSeq2.length)
			return false;
		else {
			boolean read1Equal = Arrays.equals (this.readSeq1, that.readSeq1);
			if (read1Equal)
				this.readSeq1 = that.readSeq1;
			boolean read2Equal = Arrays.equals (this.readSeq2, that.readSeq2);
			if (read2Equal)
				this.readSeq2 = that.readSeq2;
			
			if (this.barcode != that.barcode)
				return false;
			else
				allEqual = read1Equal && read2Equal;

			return allEqual;
		}
	}
	
	/**
	 * Counts the primary alignments and checks that the list also holds every extra alignment they
	 * announce. For a paired read whose first read has "SA:Z:chr2,100,+,50M,60,0;" and no NH,
	 * split gives 1, so three records are expected in total. When NH is present it wins and gives
	 * NH-1. isPaired keeps the value from the last primary record seen.
	 */
	public static boolean verifyCompleteness (ArrayList <SAMRecord> recs, boolean checkReadsProcessed) {
		boolean mappingConsistent = true;
		
		int nAlignmentsRead1 = 0;
		int nAlignmentsRead2 = 0;
		boolean isPaired = false;
		boolean hasFirstRead = false;
		boolean hasSecondRead = false;
		for (SAMRecord sr : recs) {
			int flag = sr.getFlags ();
			if (0 == (flag & 0x800) && 0 == (flag & 0x100)) {		//  primary alignments only
				int nReadsProcessed = -1;
				if (checkReadsProcessed) {
					Object patches = sr.getAttribute ("SA");
					// XP is read only when SA is absent, and an NH tag checked afterwards replaces
					// either count.
					if (null == patches)
						patches = sr.getAttribute ("XP");
					if (null != patches && patches instanceof String)
						nReadsProcessed = ((String) patches).split (";").length;
					patches = sr.getAttribute ("NH");
					if (null != patches && patches instanceof Integer)
						nReadsProcessed = (Integer) patches - 1;
				}

				isPaired = 0 != (flag & 0x1);
				if (isPaired) {
					if (0 != (flag & 0x40)) {
						hasFirstRead = true;
						// A value of -1 means no tag was found, so the earlier count for that read
						// stays.
						if (0 <= nReadsProcessed)
							nAlignmentsRead1 = nReadsProcessed;
					}
					if (0 != (flag & 0x80)) {
						hasSecondRead = true;
						if (0 <= nReadsProcessed)
							nAlignmentsRead2 = nReadsProcessed;
					}
				} else {
					hasFirstRead = true;
					if (0 <= nReadsProcessed)
						nAlignmentsRead1 = nReadsProcessed;
				}
			}
		}
		
		// A paired result needs both primary reads; otherwise the group is reported as incomplete.
		if (isPaired) {
			if (hasFirstRead && hasSecondRead)
				mappingConsistent = (nAlignmentsRead1 + nAlignmentsRead2 + 2) == recs.size ();
			else
				mappingConsistent = false;
		}
		else if (hasFirstRead)
			mappingConsistent = (nAlignmentsRead1 + 1) == recs.size ();
		else
			mappingConsistent = false;
		
		return mappingConsistent;
	}
	
	/**
	 * Joins the whitespace-separated fields with commas in brackets and appends the multiplicity
	 * and read names. For example, "50M\tNM:i:1" with nReads 2 gives "[50M,NM:i:1,XI:i:2,rd:Z:[a,
	 * b]]".
	 */
	String reformatTags (String raw) {
		StringBuffer sb = null;
		
		String [] fields = raw.split ("\\s+");
		for (String f : fields) {
			if (null == sb) {
				sb = new StringBuffer ();
				sb.append ('[');
				sb.append (f);
			} else
				sb.append (',').append (f);
		}
		sb.append (",XI:i:").append (nReads);
		sb.append (",rd:Z:").append (readNames.toString ()).append (']');
		return sb.toString ();
	}
	
	/**
	 * Synchronized because several threads may annotate the same target; the lists are created on
	 * first use.
	 */
	public synchronized void annotate (SequenceMatch sm) {
		if (null != sm.cigar1) {
			if (null == altTag1s)
				altTag1s = new ArrayList <String> ();
			altTag1s.add (sm.reformatTags (sm.cigar1));
		}
		if (null != sm.cigar2) {
			if (null == altTag2s)
				altTag2s = new ArrayList <String> ();
			altTag2s.add (sm.reformatTags (sm.cigar2));
		}
	}
	
	/**
	 * Raises every quality by round(5 * log10(nReads)): 1 read adds 0, 4 reads add 3 (3.01 + 0.5
	 * truncated), 100 reads add 10. Returns a new array, so the stored qualities keep their
	 * values.
	 */
	byte [] finalizeQualArray (byte [] qual) {
		byte [] qRecord = new byte [qual.length];
		
		int qAdd = (int) (0.5 + 10. * Math.log10 (nReads) / 2.);
		for (int iBase = 0; iBase < qual.length; iBase++)
			qRecord [iBase] = (byte) (qual [iBase] + qAdd);
		
		return qRecord;
	}
	
	/**
	 * Keeps the list sorted by the comparator. A record already present is not added again and
	 * counts as an error; otherwise binarySearch's (-insertion point - 1) result gives the slot.
	 */
	private int insertSAMRecord (SAMRecordComparator comp, ArrayList <SAMRecord> list, SAMRecord record, int nErrors) {
		int iPos = Collections.binarySearch (list, record, comp);
		
		if (0 <= iPos) {
			if (nErrors++ < nErrorsMax)
				System.err.println ("LocatIt error 1: trying to add a read that had already been added.");
		}
		else
			list.add (-iPos - 1, record);
		
		return nErrors;
	}
	
	public static int addRecordList (SAMFileWriter sfw, ArrayList <SAMRecord> recs, int nErrors) {
		for (SAMRecord sr : recs) {
			nErrors = checkAndAddAlignment (sfw, sr, nErrors);
		}
		return nErrors;
	}
	
	/**
	 * A null writer turns writing into a no-op. Records the writer rejects with
	 * IllegalArgumentException are counted as errors, and their messages are printed up to the
	 * cap.
	 */
	static int checkAndAddAlignment (SAMFileWriter sfw, SAMRecord sr, int nErrors) {
		if (null == sfw)
			return nErrors;
		
		try {
			sfw.addAlignment (sr);
		} catch (IllegalArgumentException iae) {
			if (nErrors++ < nErrorsMax) {
				System.err.println ("LocatIt error 2: " + iae.getMessage ());
			}
		}
		
		return nErrors;
	}
	
	/**
	 * Every record is annotated and validated before any is written, so all tags are final when
	 * written. Paired records that are neither first nor second skip annotation but are still
	 * written. The second read takes the right amplicon when there is one and the left amplicon
	 * otherwise. Returns the updated error count.
	 */
	public int toBam (SAMFileHeader samHeader, SAMFileWriter sfw, MergeModel mergeModel, int nErrors) throws IOException {
		ArrayList <SAMRecord> recs = reads;
		if (null == recs)
			recs = createRecordPairFromMatch (samHeader, mergeModel);
		
		byte [] barcodeSeq = Base4Utils.base8DecodeBarcode (barcode);
		for (SAMRecord sr : recs) {
			if (null == sr)
				continue;
			else if (sr.getReadPairedFlag () && !sr.getFirstOfPairFlag ()) {
				if (sr.getSecondOfPairFlag ()) {
					annotateSAMRecord (null != ampR? ampR : ampL, sr, barcodeSeq, altTag2s, mergeModel);
					List <SAMValidationError> errs = sr.isValid ();
					if (null != errs)
						for (SAMValidationError e : errs)
							if (nErrors++ < nErrorsMax)
								System.err.println (e);
				}
			}
			else {
				annotateSAMRecord (ampL, sr, barcodeSeq, altTag1s, mergeModel);
				List <SAMValidationError> errs = sr.isValid ();
				if (null != errs)
					for (SAMValidationError e : errs)
						if (nErrors++ < nErrorsMax)
							System.err.println (e);
			}
		}

		for (SAMRecord sr : recs)
			if (null != sr)
				nErrors = checkAndAddAlignment (sfw, sr, nErrors);
		
		return nErrors;
	}
	
	/**
	 * Builds one SAMRecord for each read sequence present, filling the mate fields only when both
	 * exist. Each call advances ampL.iBarcode, so the read name takes the form amplicon name,
	 * colon, counter and stays distinct across calls for that amplicon. Insert size spans from
	 * ampL.start to the stop of the right amplicon, or of ampL itself.
	 */
	ArrayList <SAMRecord> createRecordPairFromMatch (SAMFileHeader header, MergeModel mergeModel) throws IOException {
		String readName = ampL.getName () + ":" + ampL.iBarcode++;
		int insertSize = (null != ampR? ampR.stop : ampL.stop) - ampL.start;
		// The value 1024*1024*1024 marks reads on two different contigs; later code tests for it
		// and then leaves the inferred insert size unset.
		if ((null != ampR && ampR.chrIndex != ampL.chrIndex) || (null == ampR && -1 != ampL.chrIndex2))
			insertSize = 1024 * 1024 * 1024;
		boolean isMateReversed = '-' == ampL.strand;
		
		SAMRecord r1 = null;
		if (null != readSeq1) {
			r1 = new SAMRecord (header);

			String chrName = "";
			if (isMateReversed) {
				if (-1 != ampL.chrIndex2)
					chrName = GenomicLocation.getContigName (ampL.chrIndex2);
				else
					chrName = GenomicLocation.getContigName (ampL.chrIndex);
			} else {
				chrName = GenomicLocation.getContigName (ampL.chrIndex);
			}
			// Adds the contig to the header when it is missing, with length 1024*1024*1024, so
			// records for it can be written; '*' stands for no contig and is never added.
			if (('*' != chrName.charAt (0)) && (-1 == header.getSequenceIndex (chrName)))
				header.addSequence (new SAMSequenceRecord (chrName, 1024 * 1024 * 1024));

			byte [] b1 = Base4Utils.base8DecodeRead (readSeq1);
			byte [] q1 = qual1;
			// A stored flag of -1 means none came from input, so a default is used in its place.
			int flag1 = -1 != this.flag1? this.flag1 : 0x0063; // 0x0001 (paired) | 0x0002 (both mapped) | 0x0020 (mate reverse) | 0x0040 (first)
	
			int refStart1 = -1;
			int iTab = -1;
			String cigarStr1 = null;
			if (null != this.cigar1) {
				iTab = this.cigar1.indexOf ('\t');
				if (0 <= iTab)
					cigarStr1 = this.cigar1.substring (0, iTab);
				else
					cigarStr1 = this.cigar1;
			} else
				throw new RuntimeException ("Unsupported data. Missing alignement/Cigar information for " + readName);
	
			String chrom1 = this.chrom1;
			refStart1 = pos1;

			r1.setReadName (readName);
			r1.setFlags (flag1);
			// pos1 is 0-based and -1 when unknown; SAM positions are 1-based, hence the +1 below.
			if (0 <= refStart1)
				r1.setReferenceName (chrom1);
			if ('*' != chrom1.charAt (0)) {
				if (0 <= refStart1) {
					r1.setAlignmentStart (refStart1 + 1);
				}
				r1.setMappingQuality (mapQ1);
				r1.setCigarString (cigarStr1);
				// The sign of the insert size depends on strand: negative for read 1 when the left
				// amplicon is on '-'.
				if ((1024 * 1024 * 1024 != insertSize) && (null != readSeq2))
					r1.setInferredInsertSize (isMateReversed? -insertSize : insertSize);
			} else
				r1.setReadUnmappedFlag (true);

			r1.setReadBases (b1);
			// With HIGHEST_QUAL the merged maxima are written as they are; with other models
			// finalizeQualArray adds a bonus that grows with the read count.
			r1.setBaseQualities (mergeModel == MergeModel.HIGHEST_QUAL? q1 : finalizeQualArray (q1));

			// Tags are looked for only when the CIGAR string had tab-separated fields. Each value
			// runs from just past its five-character prefix to the next tab or the end of the
			// string.
			if (0 <= iTab) {
				int nmIndex = cigar1.indexOf ("NM:i:");
				if (0 <= nmIndex) {
					int iTab2 = cigar1.indexOf ('\t', nmIndex + 5);
					if (0 > iTab2)
						iTab2 = cigar1.length ();
					r1.setAttribute ("NM", Integer.parseInt (cigar1.substring (nmIndex + 5, iTab2)));
				}
				nmIndex = cigar1.indexOf ("AS:i:");
				if (0 <= nmIndex) {
					int iTab2 = cigar1.indexOf ('\t', nmIndex + 5);
					if (0 > iTab2)
						iTab2 = cigar1.length ();
					r1.setAttribute ("AS", Integer.parseInt (cigar1.substring (nmIndex + 5, iTab2)));
				}
				nmIndex = cigar1.indexOf ("MD:Z:");
				if (0 <= nmIndex) {
					int iTab2 = cigar1.indexOf ('\t', nmIndex + 5);
					if (0 > iTab2)
						iTab2 = cigar1.length ();
					r1.setAttribute ("MD", cigar1.substring (nmIndex + 5, iTab2));
				}
				nmIndex = cigar1.indexOf ("SA:Z:");
				if (0 <= nmIndex) {
					int iTab2 = cigar1.indexOf ('\t', nmIndex + 5);
					if (0 > iTab2)
						iTab2 = cigar1.length ();
					r1.setAttribute ("SA", cigar1.substring (nmIndex + 5, iTab2));
				}
				nmIndex = cigar1.indexOf ("RG:Z:");
				if (0 <= nmIndex) {
					int iTab2 = cigar1.indexOf ('\t', nmIndex + 5);
					if (0 > iTab2)
						iTab2 = cigar1.length ();
					r1.setAttribute ("RG", cigar1.substring (nmIndex + 5, iTab2));
				}
			}
		}

		SAMRecord r2 = null;
		if (null != readSeq2) {
			String chrName = "";
			if (isMateReversed) {
				chrName = GenomicLocation.getContigName (ampL.chrIndex);
			} else {
				if (null != ampR)
					chrName = GenomicLocation.getContigName (ampR.chrIndex);
				else if (-1 != ampL.chrIndex2)
					chrName = GenomicLocation.getContigName (ampL.chrIndex2);
				else
					chrName = GenomicLocation.getContigName (ampL.chrIndex);
			}
			if (('*' != chrName.charAt (0)) && (-1 == header.getSequenceIndex (chrName)))
				header.addSequence (new SAMSequenceRecord (chrName, 1024 * 1024 * 1024));

			byte [] b2 = Base4Utils.base8DecodeRead (readSeq2);
			byte [] q2 = qual2;
			int flag2 = -1 != this.flag2? this.flag2 : 0x0081; // 0x0001 (paired) | 0x0080 (second)
			// Without a right amplicon, read 2's orientation comes from the left amplicon's second
			// strand.
			boolean isRead2Forward = null != ampR? '+' == ampR.strand : '+' == ampL.strand2;
	
			int refStart2 = -1;
			int iTab = -1;
			String cigarStr2 = null;
			if (null != this.cigar2) {
				iTab = this.cigar2.indexOf ('\t');
				if (0 <= iTab)
					cigarStr2 = this.cigar2.substring (0, iTab);
				else
					cigarStr2 = this.cigar2;
			} else
				throw new RuntimeException ("Unsupported data. Missing alignement/Cigar information for " + readName);
	
			String chrom2 = this.chrom2;
			refStart2 = pos2;

			r2 = new SAMRecord (header);
			r2.setReadName (readName);
			r2.setFlags (flag2);
			if (0 <= refStart2)
				r2.setReferenceName (chrom2);
			if ('*' != chrom2.charAt (0)) {
				if (0 <= refStart2)
					r2.setAlignmentStart (refStart2 + 1);
				r2.setMappingQuality (mapQ2);
				r2.setCigarString (cigarStr2);
				// Read 2 sets its insert size without checking readSeq1, and negates it when read
				// 2 runs forward.
				if (1024 * 1024 * 1024 != insertSize)
					r2.setInferredInsertSize (isRead2Forward? -insertSize : insertSize);
			} else
				r2.setReadUnmappedFlag (true);

			r2.setReadBases (b2);
			r2.setBaseQualities (mergeModel == MergeModel.HIGHEST_QUAL? q2 : finalizeQualArray (q2));

			if (0 <= iTab) {
				int nmIndex = cigar2.indexOf ("NM:i:");
				if (0 <= nmIndex) {
					int iTab2 = cigar2.indexOf ('\t', nmIndex + 5);
					if (0 > iTab2)
						iTab2 = cigar2.length ();
					r2.setAttribute ("NM", Integer.parseInt (cigar2.substring (nmIndex + 5, iTab2)));
				}
				nmIndex = cigar2.indexOf ("AS:i:");
				if (0 <= nmIndex) {
					int iTab2 = cigar2.indexOf ('\t', nmIndex + 5);
					if (0 > iTab2)
						iTab2 = cigar2.length ();
					r2.setAttribute ("AS", Integer.parseInt (cigar2.substring (nmIndex + 5, iTab2)));
				}
				nmIndex = cigar2.indexOf ("MD:Z:");
				if (0 <= nmIndex) {
					int iTab2 = cigar2.indexOf ('\t', nmIndex + 5);
					if (0 > iTab2)
						iTab2 = cigar2.length ();
					r2.setAttribute ("MD", cigar2.substring (nmIndex + 5, iTab2));
				}
				nmIndex = cigar2.indexOf ("SA:Z:");
				if (0 <= nmIndex) {
					int iTab2 = cigar2.indexOf ('\t', nmIndex + 5);
					if (0 > iTab2)
						iTab2 = cigar2.length ();
					r2.setAttribute ("SA", cigar2.substring (nmIndex + 5, iTab2));
				}
				nmIndex = cigar2.indexOf ("RG:Z:");
				if (0 <= nmIndex) {
					int iTab2 = cigar2.indexOf ('\t', nmIndex + 5);
					if (0 > iTab2)
						iTab2 = cigar2.length ();
					r2.setAttribute ("RG", cigar2.substring (nmIndex + 5, iTab2));
				}
			}
		}
		
		// Each read's mate fields copy the other's reference and start; a reference index of -1
		// marks the mate as unmapped.
		if (null != r1 && null != r2) {
			r1.setMateReferenceName (r2.getReferenceName ());
			r1.setMateReferenceIndex (r2.getReferenceIndex ());
			r1.setMateAlignmentStart (r2.getAlignmentStart ());
			if (-1 == r2.getReferenceIndex ().intValue ())
				r1.setMateUnmappedFlag (true);
	
			r2.setMateReferenceName (r1.getReferenceName ());
			r2.setMateReferenceIndex (r1.getReferenceIndex ());
			r2.setMateAlignmentStart (r1.getAlignmentStart ());
			if (-1 == r1.getReferenceIndex ().intValue ())
				r2.setMateUnmappedFlag (true);
		}

		ArrayList <SAMRecord> list = new ArrayList <SAMRecord> ();
		if (null != r1) {
			list.add (r1);
		}
		if (null != r2) {
			list.add (r2);
		}
		return list;
	}
	
	/**
	 * Mask 0x0d00 covers secondary, duplicate and supplementary bits, so only primary,
	 * non-duplicate records get multiplicity and read-name tags; other records have them removed,
	 * since setting an htsjdk attribute to null deletes it. Records that already carry XM barcode
	 * bases get consensus bq/rq qualities instead of XQ. The nb tag is written only for merged
	 * barcodes.
	 */
	private void annotateSAMRecord (Amplicon amp, SAMRecord sr, byte [] barcodeSeq, ArrayList <String> altTags, MergeModel mergeModel) {
		if (null == sr)
			return;
		
		if (null != amp && !amp.getName ().isEmpty ())
			sr.setAttribute (MOLECULAR_BARCODE_NAME_SAM_TAG, amp.getName ());
		
		if (0 == (0x0d00 & sr.getFlags ())) {		//  primary, non-duplicate alignments only
			if (null != amp && !amp.getName ().isEmpty ()) {
				int refStart = sr.getAlignmentStart () - 1;
				String cigar = sr.getCigarString ();
				
				if (0 < nReadsTotal)
					sr.setAttribute (TOTAL_MULTIPLICITY_SAM_TAG, nReadsTotal);
				sr.setAttribute (MULTIPLICITY_SAM_TAG, nReads);
				if (null != optDupReadNames)
					sr.setAttribute (OPTICAL_MULT_SAM_TAG, optDupReadNames.size ());
				// Converts the amplicon's start, and the start plus N_BASES_CUT_AT_ENDS, from
				// reference offsets to read offsets; the c1 tag is written only when both results
				// are non-negative, and c2 likewise for the stop.
				int seqStart1 = CigarData.seqOffsetFromCigarString (cigar, amp.start - refStart);
				int seqStart2 = CigarData.seqOffsetFromCigarString (cigar, amp.start - refStart + N_BASES_CUT_AT_ENDS);
				if (0 <= seqStart1 && 0 <= seqStart2)
					sr.setAttribute (RECORD_BEGIN_AMP_SAM_TAG, seqStart1 + "," + seqStart2);

				seqStart1 = CigarData.seqOffsetFromCigarString (cigar, amp.stop - refStart - N_BASES_CUT_AT_ENDS);
				seqStart2 = CigarData.seqOffsetFromCigarString (cigar, amp.stop - refStart);
				if (0 <= seqStart1 && 0 <= seqStart2)
					sr.setAttribute (RECORD_END_AMP_SAM_TAG, seqStart1 + "," + seqStart2);
			}
			sr.setAttribute (MOLECULAR_BARCODE_READNAMES_SAM_TAG, readNames.toString ());
			if (null != optDupReadNames)
				sr.setAttribute (OPTICAL_DUPLICATES_READNAMES_SAM_TAG, optDupReadNames.toString ());
			if (null != altTags)
				sr.setAttribute (MOLECULAR_BARCODE_ALT_READNAMES_SAM_TAG, altTags.toString ());
		} else {
			sr.setAttribute (TOTAL_MULTIPLICITY_SAM_TAG, null);
			sr.setAttribute (MULTIPLICITY_SAM_TAG, null);
			sr.setAttribute (RECORD_BEGIN_AMP_SAM_TAG, null);
			sr.setAttribute (RECORD_END_AMP_SAM_TAG, null);
			sr.setAttribute (MOLECULAR_BARCODE_READNAMES_SAM_TAG, null);
			sr.setAttribute (OPTICAL_DUPLICATES_READNAMES_SAM_TAG, null);
			sr.setAttribute (MOLECULAR_BARCODE_ALT_READNAMES_SAM_TAG, null);
			sr.setAttribute (RECORD_CONSENSUS_QUALS_SAM_TAG, null);
			sr.setAttribute (MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG, null);
		}

		if (null == barcodeSeq)
			return;
		else if (null == sr.getAttribute (MOLECULAR_BARCODE_BASES_SAM_TAG)) {
			sr.setAttribute (MOLECULAR_BARCODE_BASES_SAM_TAG, new String (barcodeSeq));
			// 256 > flags holds only when no flag at or above 0x100 is set. Barcode qualities
			// longer than the barcode keep only their last barcodeSeq.length bytes.
			if (null != qualBc && 256 > sr.getFlags ()) {
				byte [] q = qualBc;
				if (barcodeSeq.length < q.length)
					q = Arrays.copyOfRange (qualBc, qualBc.length - barcodeSeq.length, qualBc.length);
				sr.setAttribute (MOLECULAR_BARCODE_QUALS_SAM_TAG, new String (q));
			}
		} else {
			if (null != qualBc && 256 > sr.getFlags ()) {
				byte [] q = qualBc;
				if (barcodeSeq.length < q.length)
					q = Arrays.copyOfRange (qualBc, qualBc.length - barcodeSeq.length, qualBc.length);
				sr.setAttribute (MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG, new String (q));
			}
			if (null != qual1 && 256 > sr.getFlags ()) {
				// Chooses read 1's or read 2's qualities by the first/second-of-pair bits and
				// shifts them by 33 into printable SAM text.
				if (0 != (0x40 & sr.getFlags ())) {
					byte [] q = Arrays.copyOf (mergeModel == MergeModel.HIGHEST_QUAL? qual1 : finalizeQualArray (qual1), qual1.length);
					for (int j = 0; j < q.length; j++)
						q [j] = (byte) (q [j] + 33);		//  q[j]+'!' in ASCII
					if (qual1.length < q.length)
						q = Arrays.copyOfRange (q, q.length - qual1.length, qualBc.length);
					sr.setAttribute (RECORD_CONSENSUS_QUALS_SAM_TAG, new String (q));
				}
				if (0 != (0x80 & sr.getFlags ())) {
					byte [] q = Arrays.copyOf (mergeModel == MergeModel.HIGHEST_QUAL? qual2 : finalizeQualArray (qual2), qual2.length);
					for (int j = 0; j < q.length; j++)
						q [j] = (byte) (q [j] + 33);		//  q[j]+'!' in ASCII
					if (qual2.length < q.length)
						q = Arrays.copyOfRange (q, q.length - qual2.length, qualBc.length);
					sr.setAttribute (RECORD_CONSENSUS_QUALS_SAM_TAG, new String (q));
				}
			}
		}
		if (1 < nBarcodes)
			sr.setAttribute (NUMBER_MOLECULAR_BARCODES_SAM_TAG, nBarcodes);
	}
	
	/**
	 * Writes one 4-line FASTQ record to each writer with the same pair index and
	 * barcode/count/read-name header. The index goes up once, after the second header is built, so
	 * the returned value is the index for the next pair. An IOException is printed, and the index
	 * may then come back unchanged.
	 */
	public int toFastQ (BufferedWriter bw1, BufferedWriter bw2, int qualityOffset, Amplicon amp, int readPairIndex, MergeModel mergeModel) {
		byte [] barcodeSeq = Base4Utils.base8DecodeBarcode (barcode);
		
		try {
			bw1.write ("@" + amp.getName () + ":" + readPairIndex + " 1:N:0:NNNNNNNNNN agt_bc=" + new String (barcodeSeq) +
					" agt_cnt=" + nReads + " rd=" + readNames.toString () + '\n');
			bw1.write (new String (Base4Utils.base8DecodeRead (readSeq1)));
			bw1.write ('\n');
			bw1.write ("+\n");
			bw1.write (Base4Utils.qualToString (mergeModel == MergeModel.HIGHEST_QUAL? qual1 : finalizeQualArray (qual1), qualityOffset));
			bw1.write ('\n');
			
			bw2.write ("@" + amp.getName () + ":" + (readPairIndex++) + " 2:N:0:NNNNNNNNNN agt_bc=" + new String (barcodeSeq) +
					" agt_cnt=" + nReads + " rd=" + readNames.toString () + '\n');
			bw2.write (new String (Base4Utils.base8DecodeRead (readSeq2)));
			bw2.write ('\n');
			bw2.write ("+\n");
			bw2.write (Base4Utils.qualToString (mergeModel == MergeModel.HIGHEST_QUAL? qual2 : finalizeQualArray (qual2), qualityOffset));
			bw2.write ('\n');
		} catch (IOException ioe) {
			ioe.printStackTrace ();
		}
		return readPairIndex;
	}
	
	/**
	 * Folds sm into this match. It returns true when sm had more bases of higher quality, and ties
	 * go to sm when its first read name sorts before this one's. Every model other than MEAN_QUAL
	 * uses the highest-quality merge.
	 */
	public boolean record (SequenceMatch sm, MergeModel mergeModel) {
		boolean replaced = false;
		switch (mergeModel) {
		case HIGHEST_QUAL:
			replaced = recordHighestQual (sm);
			break;
		case MEAN_QUAL:
			replaced = recordMeanQual (sm);
			break;
		default:
			replaced = recordHighestQual (sm);
			break;
		}
		return replaced;
	}
	
	/**
	 * After this the quality arrays and CIGAR strings are null, and the encoded sequences and read
	 * names remain.
	 */
	public void setAsDuplicate () {
		if (null != reads)
			for (SAMRecord sr : reads)
				sr.setDuplicateReadFlag (true);
		flag1 |= 0x0400;		//  mark as duplicate
		flag2 |= 0x0400;		//  mark as duplicate
		qual1 = null;
		cigar1 = null;
		qual2 = null;
		cigar2 = null;
		qualBc = null;
	}
	
	/**
	 * Both first read names are saved before the merge because merging changes which name comes
	 * first. Afterwards sm and this share one readNames list and the same quality arrays, and both
	 * carry the summed nReads. Each base keeps the higher of the two qualities, and the wins on
	 * each side are counted.
	 */
	synchronized private boolean recordHighestQual (SequenceMatch sm) {
		boolean modified = false;
		int srQualNb = 0;
		int smQualNb = 0;
		
		String oldRef = sm.readNames.get (0);
		String newRef = readNames.get (0);
		for (String rn : sm.readNames) {
			int iName = Collections.binarySearch (readNames, rn);
			if (0 > iName)
				readNames.add (-iName - 1, rn);
		}
		sm.readNames = readNames;
		nReads += sm.nReads;
		sm.nReads = nReads;
		
		// Arrays of different lengths are not merged and add nothing to the counts.
		if (null != qual1 && qual1.length == sm.qual1.length) {
			for (int iBase = 0; iBase < qual1.length; iBase++)
				if (qual1 [iBase] < sm.qual1 [iBase]) {
					qual1 [iBase] = sm.qual1 [iBase];
					smQualNb++;
				} else if (qual1 [iBase] > sm.qual1 [iBase])
					srQualNb++;
			sm.qual1 = qual1;
		}
		if (null != qual2 && qual2.length == sm.qual2.length) {
			for (int iBase = 0; iBase < qual2.length; iBase++)
				if (qual2 [iBase] < sm.qual2 [iBase]) {
					qual2 [iBase] = sm.qual2 [iBase];
					smQualNb++;
				} else if (qual2 [iBase] > sm.qual2 [iBase])
					srQualNb++;
			sm.qual2 = qual2;
		}
		if (null != qualBc && qualBc.length == sm.qualBc.length) {
			for (int iBase = 0; iBase < qualBc.length; iBase++)
				if (qualBc [iBase] < sm.qualBc [iBase]) {
					qualBc [iBase] = sm.qualBc [iBase];
				}
			sm.qualBc = qualBc;
		}
		// When both sides have stored alignments, the counts are redone from their base qualities.
		// Flags below 128 pick the first read and flags from 128 to 255 the second, so secondary
		// and other high-flag records are skipped.
		if (null != reads && null != sm.reads) {
			SAMRecord first = null;
			SAMRecord second = null;
			SAMRecord firstSm = null;
			SAMRecord secondSm = null;
			for (SAMRecord sr : this.reads) {
				int flags = sr.getFlags ();
				if (128 > flags)
					first = sr;
				else if (256 > flags)
					second = sr;
			}
			for (SAMRecord sr : sm.reads) {
				int flags = sr.getFlags ();
				if (128 > flags)
					firstSm = sr;
				else if (256 > flags)
					secondSm = sr;
			}
			if (null != first && null != firstSm) {
				smQualNb = 0;
				srQualNb = 0;
				byte [] qual = first.getBaseQualities ();
				byte [] qualSm = firstSm.getBaseQualities ();
				for (int i = 0; i < qual.length && i < qualSm.length; i++)
					if (qual [i] < qualSm [i])
						smQualNb++;
					else if (qual [i] > qualSm [i])
						srQualNb++;

				if (null != second && null != secondSm) {
					qual = second.getBaseQualities ();
					qualSm = secondSm.getBaseQualities ();
					for (int i = 0; i < qual.length && i < qualSm.length; i++)
						if (qual [i] < qualSm [i])
							smQualNb++;
						else if (qual [i] > qualSm [i])
							srQualNb++;
				}
			}
		}
		if (smQualNb != srQualNb) {
			modified = smQualNb > srQualNb;
		}
		else {		//  break ties using read names
			modified = 0 > oldRef.compareTo (newRef);
		}

		return modified;
	}
	
	/**
	 * Each base becomes a read-count-weighted mean in the 10^(q/10) scale, converted back to a
	 * quality. With qualities 30 and 20 and one read each, (1000 + 100) / 2 = 550 gives 27.4,
	 * stored as 27. nReads is summed only after the loops, because the weights need the counts
	 * from before the merge.
	 */
	synchronized private boolean recordMeanQual (SequenceMatch sm) {
		boolean modified = false;
		int srQualNb = 0;
		int smQualNb = 0;
		
		if (sm.barcode != this.barcode) {
			System.err.println ("Bug in SequenceMatch.record(): " + sm.readNames + "(bc:" + sm.barcode + ") merged in " +
					this.readNames + "(bc:" + this.barcode + ").");
		}
		
		String oldRef = sm.readNames.get (0);
		String newRef = readNames.get (0);
		// Names are appended and then sorted, so duplicate names are kept; the highest-quality
		// merge skips them.
		for (String rn : sm.readNames) {
			readNames.add (rn);
		}
		Collections.sort (readNames);
		sm.readNames = readNames;
		
		if (null != qual1 && qual1.length == sm.qual1.length) {
			for (int iBase = 0; iBase < qual1.length; iBase++) {
				if (qual1 [iBase] < sm.qual1 [iBase])
					smQualNb++;
				else if (qual1 [iBase] > sm.qual1 [iBase])
					srQualNb++;
				qual1 [iBase] = (byte) (0.5 + 10. * Math.log10 ((Math.pow (10., qual1 [iBase] / 10.) * nReads + 
						Math.pow (10., sm.qual1 [iBase] / 10.) * sm.nReads) / (nReads + sm.nReads)));
			}
			sm.qual1 = qual1;
		}
		if (null != qual2 && qual2.length == sm.qual2.length) {
			for (int iBase = 0; iBase < qual2.length; iBase++) {
				if (qual2 [iBase] < sm.qual2 [iBase])
					smQualNb++;
				else if (qual2 [iBase] > sm.qual2 [iBase])
					srQualNb++;
				qual2 [iBase] = (byte) (0.5 + 10. * Math.log10 ((Math.pow (10., qual2 [iBase] / 10.) * nReads + 
						Math.pow (10., sm.qual2 [iBase] / 10.) * sm.nReads) / (nReads + sm.nReads)));
			}
			sm.qual2 = qual2;
		}
		// Barcode qualities still keep the per-base maximum under this model.
		if (null != qualBc && qualBc.length == sm.qualBc.length) {
			for (int iBase = 0; iBase < qualBc.length; iBase++)
				if (qualBc [iBase] < sm.qualBc [iBase]) {
					qualBc [iBase] = sm.qualBc [iBase];
				}
			sm.qualBc = qualBc;
		}

		nReads += sm.nReads;
		sm.nReads = nReads;
		
		if (srQualNb != smQualNb)
			modified = smQualNb > srQualNb;
		else
			modified = 0 > oldRef.compareTo (newRef);

		return modified;
	}

	/**
	 * Orders by read 1's encoded values, then its length, then read 2 the same way, and then by
	 * duplicate bit. A null sequence sorts after a non-null one, and 0 - 0x400 puts non-duplicates
	 * first. When a read compares equal, its array is replaced by the other's, as in isSameMatch.
	 */
	@Override
	public int compareTo (SequenceMatch sm1) {
		int delta = 0;
		
		if (null != readSeq1) {
			if (null == sm1.readSeq1)
				return -1;
			for (int i = 0; i < readSeq1.length && i < sm1.readSeq1.length; i++)
				if (0 != (delta = readSeq1 [i] - sm1.readSeq1 [i]))
					return delta;
			delta = readSeq1.length - sm1.readSeq1.length;
			if (0 != delta)
				return delta;
			readSeq1 = sm1.readSeq1; 		//  janky optmiziation
		} else if (null != sm1.readSeq1)
			return 1;

		if (null != readSeq2) {
			if (null == sm1.readSeq2)
				return -1;
			for (int i = 0; i < readSeq2.length && i < sm1.readSeq2.length; i++)
				if (0 != (delta = readSeq2 [i] - sm1.readSeq2 [i]))
					return delta;
			delta = readSeq2.length - sm1.readSeq2.length;
			if (0 != delta)
				return delta;
			readSeq2 = sm1.readSeq2; 		//  janky optmiziation
		} else if (null != sm1.readSeq2)
			return 1;

		return (flag1 & 0x0400) - (sm1.flag1 & 0x0400);
	}
}
