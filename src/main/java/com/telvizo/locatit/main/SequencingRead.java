/*
 * Holds one sequencing read or read pair loaded from one of three sources: SAM text lines, a group
 * of htsjdk SAMRecord objects, or one or two FASTQ streams read four lines at a time. Molecular
 * barcode bases and qualities come from header markers, SAM tags, or a separate barcode FASTQ that
 * is scanned forward by read name. A static synchronized cache keeps each barcode record passed
 * over during that scan, packed by Base4Utils into 5 MiB chunks and found through a two-level map
 * keyed on ReadNameToLong.encode, so lookups can come out of file order. Reads can be tagged by
 * appending to their names and written back out as FASTQ.
 */
package com.telvizo.locatit.main;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import htsjdk.samtools.SAMFlag;
import htsjdk.samtools.SAMRecord;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequencingRead {

	public static enum SeqReadsFormatType{FastQ, SAM, BAM};
	/**
	 * Maps the single-letter format option to an enum value; any other character, including lower
	 * case, throws IllegalArgumentException.
	 */
	public static final SeqReadsFormatType SeqReadsFormatTypeFromChar(char c) {
		switch(c) {
		case 'F':
			return SeqReadsFormatType.FastQ;
		case 'S':
			return SeqReadsFormatType.SAM;
		case 'B':
			return SeqReadsFormatType.BAM;
		default:
			throw new IllegalArgumentException("Wrong symbol for data type: '" + c + "' symbol should be F, S or B.");
		}
		
	}
	public static enum ReadsParityType {PE, SE};
	/**
	 * Maps 'P' to paired-end and 'S' to single-end; any other character throws
	 * IllegalArgumentException.
	 */
	public static final ReadsParityType ReadsParityTypeFromChar(char c) {
		switch(c) {
		case 'P':
			return ReadsParityType.PE;
		case 'S':
			return ReadsParityType.SE;
		default:
			throw new IllegalArgumentException("Wrong symbol for data type: '" + c + "' symbol should be F, S or B.");
		}
	}
	
	/**
	 * Barcode bases as raw ASCII bytes; bcQuality holds the matching quality characters, position
	 * for position.
	 */
	public byte[] barcode;
	public byte[] bcQuality;
	
	/**
	 * Read 1 fields: pos1 is zero-based and -1 when unknown, and cigar1 may carry tab-separated
	 * NM, AS, MD, SA and RG tags appended after the CIGAR.
	 */
	public String name1, plus1, cigar1;
	public byte[] seq1, qstr1;
	public String chrom1;
	public int pos1, flag1, mapQ1;
	public ArrayList<String> tags1;

	public String name2, plus2, cigar2;
	public byte[] seq2, qstr2;
	public String chrom2;
	public int pos2, flag2, mapQ2;
	public ArrayList<String> tags2;

	/**
	 * Set only by the SAMRecord constructor, which keeps the whole record group here.
	 */
	public ArrayList<SAMRecord> reads;
	/**
	 * Zero for empty reads and SAMRecord reads; the text-stream constructors store the value they
	 * are given.
	 */
	public final int qualityBase;
	public static final int defaultQualityBase = 33;

	/**
	 * Starting number of first-level slots in bcCache; addToBcCache grows it when a key needs
	 * more.
	 */
	private static final int INITIAL_BCCACHE_SIZE = 1250;
	/**
	 * First level is indexed by the upper 32 bits of the encoded read name; each map sends the
	 * lower 32 bits to a byte offset in cacheData. While this is null, readBarcode neither looks
	 * up nor stores anything.
	 */
	public static TIntIntMap[] bcCache = null;
	/**
	 * Resets the cache: 1024 empty chunk slots, offset 0, and a code length of -1 so the first
	 * boundary check cannot trigger a chunk skip.
	 */
	public static void initBcCache() {
		bcCache = new TIntIntMap[INITIAL_BCCACHE_SIZE];
		cacheData = new byte[1024][];
		cacheIndex = 0;
		cacheCodeLength = -1;
	}
	/**
	 * Releases both arrays; cacheIndex and cacheCodeLength keep their values until initBcCache
	 * runs again.
	 */
	public static void emptyBcCache() {
		bcCache = null;
		cacheData = null;
	}
	/**
	 * Chunks are allocated lazily; cacheIndex is the global offset of the next free byte and
	 * cacheCodeLength the length of the last stored barcode, which getFromBcCache uses for every
	 * entry.
	 */
	private static byte[][] cacheData = null;
	private static int cacheIndex = 0;
	private static int cacheCodeLength;
	/**
	 * 5 MiB, that is 5,242,880 bytes per chunk.
	 */
	private static final int CACHE_CHUNK_SIZE = 1024*1024*5;
	private static final int HASHTABLE_SIZE = 10*1024;

	/**
	 * Appends one barcode with its qualities to the packed store and records its offset under the
	 * read name key.
	 */
	private static synchronized void addToBcCache(String readname, byte[] barcode, byte[] barcodeQuality) { 

		if(null == bcCache) initBcCache();

		// Tests whether a record of the previous length would cross a chunk border and, if so,
		// starts at the next chunk, so no record spans two chunks. With length 12 and cacheIndex
		// 5,242,870, (5,242,870+12)/5,242,880 is 1 rather than 0, so cacheIndex jumps to
		// 5,242,880.
		final int dataColumn = cacheIndex/CACHE_CHUNK_SIZE;
		final int newDataColumn = (cacheIndex+cacheCodeLength)/CACHE_CHUNK_SIZE;
		if(dataColumn != newDataColumn) {
			cacheIndex = (dataColumn+1)*CACHE_CHUNK_SIZE;
			// Prints progress once every 20 chunks, i.e. every 100 MiB.
			if(0 == (dataColumn+1) % 20) {
				System.err.println("MBC cache: " + cacheIndex + "bytes");
			}
		}
		final int realDataColumn = cacheIndex/CACHE_CHUNK_SIZE;
		
		// Doubles the slot array when the chunk number runs past it, copying the existing chunk
		// references.
		if(realDataColumn >= cacheData.length) {
			final byte[][] newCacheData = new byte[2*cacheData.length][];
			for(int i=0; i<cacheData.length; i++) {
				newCacheData[i] = cacheData[i];
			}
			cacheData = newCacheData;
		}
			
		if(null == cacheData[realDataColumn]) {
			cacheData[realDataColumn] = new byte[CACHE_CHUNK_SIZE];
		}

		final int dataRow = cacheIndex % CACHE_CHUNK_SIZE;

		// Updated only after the boundary check above, which therefore used the previous barcode
		// length.
		cacheCodeLength = barcode.length;
		final long key = ReadNameToLong.encode(readname);
		final int key1 = (int)(key>>32), key2 = (int)(key&0xFFFFFFFF);
		// Grows to a multiple of the current size that covers key1: size 1250 with key1 3000 gives
		// factor 3 and 3750 slots.
		if(key1 >= bcCache.length) {
			final int factor = 1 + key1/bcCache.length;
			bcCache = Arrays.copyOf(bcCache, factor*bcCache.length);
		}
		if(null == bcCache[key1]) {
			// Both the no-entry key and the no-entry value are -1, so get or remove of an absent
			// name returns -1.
			bcCache[key1] = new TIntIntHashMap(HASHTABLE_SIZE,0.9f,-1,-1);
		}
		Base4Utils.encodeBaseAndQuality(cacheData[realDataColumn], dataRow, barcode, barcodeQuality, defaultQualityBase);
		// A repeated read name overwrites the earlier offset; the older packed bytes stay in place
		// unreferenced.
		bcCache[key1].put(key2, cacheIndex);

		// Advances by the barcode length, so the packed form written above occupies that many
		// bytes.
		cacheIndex += cacheCodeLength;
	}
	
	/**
	 * Returns the packed bytes stored for a name, or null. Because the entry is removed, each
	 * cached barcode can be returned only once.
	 */
	private static synchronized byte[] getFromBcCache(String readname) {

		if(null == cacheData) return null;
		
		final long key = ReadNameToLong.encode(readname);
		final int key1 = (int)(key>>32), key2 = (int)(key&0xFFFFFFFF);

		if(key1 >= bcCache.length || null==bcCache[key1]) {
			return null;
		}
		final int index = bcCache[key1].remove(key2);
		// -1 is the map's no-entry value, meaning the name was never cached or was already taken.
		if(0>index) {
			return null;
		}

		// Copies cacheCodeLength bytes, the length of the most recently stored barcode.
		final byte[] barcode = new byte[cacheCodeLength];
		final int dataColumn = index/CACHE_CHUNK_SIZE;
		final int dataRow = index % CACHE_CHUNK_SIZE;
		for(int i=0; i<cacheCodeLength; i++) {
			barcode[i] = cacheData[dataColumn][dataRow+i];
		}

		return barcode;
	}
	

	/**
	 * Empty read: every reference null, flags and positions -1, quality base 0.
	 */
	SequencingRead() { qualityBase=0; name1 = name2 = cigar1 = cigar2 = chrom1 = chrom2 = plus1 = plus2 = null;
	seq1 = seq2 = qstr1 = qstr2 = null; flag1=flag2=pos1=pos2=-1; tags1=tags2=null; }
	
	/**
	 * Returns the rest of the first tag that starts with the prefix, e.g. prefix "RG:Z:" on
	 * "RG:Z:lane1" gives "lane1"; null when tags is null or nothing matches.
	 */
	public String getTagValue(ArrayList<String> tags, String tagPrefix) {
		if(null == tags) return null;
		for(String s : tags) {
			if(s.startsWith(tagPrefix)) return s.substring(tagPrefix.length());
		}
		return null;
	}
 
	/**
	 * Appends "tag=value" to both read names, and to a plus line only when it holds more than a
	 * single character.
	 */
	public void tag(String tag, String value) {
		final String suffix = tag+"="+value;
		name1 += suffix;
		if(null != plus1 && 1 < plus1.length()) plus1 += suffix;
		name2 += suffix;
		if(null != plus2 && 1 < plus2.length()) plus2 += suffix;
	}
	
	/**
	 * Reads the next SAM body line, recursing past header lines starting with '@' and records with
	 * flag 0x100 set. At end of stream it returns an array of ten nulls, which callers detect
	 * through fields[0]. The split limit of 12 leaves everything after the eleventh column in the
	 * last element.
	 */
	String[] parseAndSkipSecondaryAlignments(BufferedReader seqReader) throws IOException {
		String s = seqReader.readLine();
		if(null==s) return new String[10];
		if('@' == s.charAt(0)) return parseAndSkipSecondaryAlignments(seqReader);
		final String[] fields = s.split("\t", 12);
		if(0 != (0x100 & Integer.parseInt(fields[1]))) {
			return parseAndSkipSecondaryAlignments(seqReader);
		}
		return fields;
	}

	/**
	 * Returns 1 or 2 for the mate that sorts first by chromosome index and then by position;
	 * unmapped "*" counts as -1 and so sorts first, ties go to 1, and single-end reads give 1.
	 */
	int lowerPos() { 
		if(null==chrom2) return 1;
		final int c1 = ('*'==chrom1.charAt(0)) ? -1 : GenomicLocation.chrIndex(chrom1);
		final int c2 = ('*'==chrom2.charAt(0)) ? -1 : GenomicLocation.chrIndex(chrom2);
		if(c1<c2) return 1;
		if(c1>c2) return 2;
		return ((pos1<=pos2) ? 1 : 2);
	}
	
	/**
	 * Builds a read from SAM text: one record, or for paired-end two consecutive records with the
	 * same name. At end of stream it leaves an empty read with name1 null.
	 */
	SequencingRead(BufferedReader seqReader, BufferedReader barcodeReader, ReadsParityType readsParity, int qualityBase) throws IOException {
	
		final String[] fields = parseAndSkipSecondaryAlignments(seqReader);
		if(null == fields[0]) { name1 = name2 = cigar1 = cigar2 = chrom1 = chrom2 = plus1 = plus2 = null;
			seq1 = seq2 = qstr1 = qstr2 = null; flag1=flag2=pos1=pos2=-1; tags1=tags2=null; this.qualityBase=0; return; }
		
		name1 = new String(fields[0]);
		flag1 = Integer.parseInt(fields[1]);
		// Paired-end input requires flag bit 0x1 on every record; otherwise the run stops with an
		// exception.
		if(ReadsParityType.PE==readsParity && 0 == (flag1&1)) {
			throw new RuntimeException("ERROR: read " + name1 + " should be paired but flag is " + flag1);
		}
		// Flag bit 4 marks an unmapped read; its CIGAR and chromosome become "*".
		final boolean hasStats1 = (0 == (flag1&4));
		seq1 = fields[9].getBytes();
		plus1 = null;
		qstr1 = fields[10].getBytes();
		cigar1 = hasStats1 ? fields[5] : "*";
		chrom1 = hasStats1 ? fields[2] : "*";
		// A position is kept only for chromosome names starting with "chr", converted from SAM's
		// 1-based POS to zero-based, so POS 100 becomes 99.
		if(null!=chrom1 && chrom1.startsWith("chr")) {
			pos1 = Integer.parseInt(fields[3])-1;
		} else {
			pos1=-1;
		}
		mapQ1 = Integer.parseInt(fields[4]); 
		tags1 = new ArrayList<String>();
		for(int f=11; f<fields.length; f++) {
			tags1.add(fields[f]);
			// These tags are appended to cigar1 as well as stored, so they travel with the CIGAR
			// string.
			if(fields[f].startsWith("NM:i:")) cigar1 += "\t" + fields[f];
			if(fields[f].startsWith("AS:i:")) cigar1 += "\t" + fields[f];
			if(fields[f].startsWith("MD:Z:")) cigar1 += "\t" + fields[f];
			if(fields[f].startsWith("SA:Z:")) cigar1 += "\t" + fields[f];
			if(fields[f].startsWith("RG:Z:")) cigar1 += "\t" + fields[f];
		}
	
		if(ReadsParityType.PE == readsParity) {
			final String[] fields2 = parseAndSkipSecondaryAlignments(seqReader);
			name2 = new String(fields2[0]);
			flag2 = Integer.parseInt(fields2[1]);
			if(0 == (flag2&1)) {
				throw new RuntimeException("ERROR: read " + name2 + " should be paired but flag is " + flag2);
			}
			final boolean hasStats2 = (0 == (flag2&4));
			seq2 = fields2[9].getBytes();
			plus2 = null;
			qstr2 = fields2[10].getBytes();
			cigar2 = hasStats2 ? fields2[5] : "*";
			chrom2 = hasStats2 ? fields2[2] : "*";
			if(null!=chrom2 && chrom2.startsWith("chr")) {
				pos2 = Integer.parseInt(fields2[3])-1;
			} else {
				pos2 = -1;
			}
			tags2 = new ArrayList<String>();
			mapQ2 = Integer.parseInt(fields2[4]);

			for(int f=11; f<fields2.length; f++) {
				tags2.add(fields2[f]);
				if(fields2[f].startsWith("NM:i:")) cigar2 += "\t" + fields2[f];
				if(fields2[f].startsWith("AS:i:")) cigar2 += "\t" + fields2[f];
				if(fields2[f].startsWith("MD:Z:")) cigar2 += "\t" + fields2[f];
				if(fields2[f].startsWith("SA:Z:")) cigar2 += "\t" + fields2[f];
				if(fields2[f].startsWith("RG:Z:")) cigar2 += "\t" + fields2[f];
			}
			
			// The mate must be the very next primary record, so name-grouped input is required.
			if(!name1.equals(name2)) {
				throw new RuntimeException("SAM file out of order at " + name1 + " " + chrom1 + ":" + pos1);
			}
		} 

		// The barcode file is consulted only after both mates are read, keyed on name1.
		if(null != barcodeReader) {
			if(!readBarcode(barcodeReader)) throw new RuntimeException("ERROR: Molecular barcode file does not match sequence reads (wrong file or shortened file): could not find " + name1);
		}
		
		this.qualityBase = qualityBase;
	}
	
	/**
	 * Builds a read from a group of records that share one name, choosing the primary first and
	 * second mates by their flags.
	 */
	SequencingRead(ArrayList<SAMRecord> gatkReads) {
		SAMRecord gatkRead1 = null, gatkRead2 = null;
		boolean paired = true;
		for(SAMRecord gatkR : gatkReads) {
			final int flags = gatkR.getFlags();
			// Any unpaired, secondary or supplementary record becomes read 1 and marks the group
			// unpaired; a later record of the same kind replaces it.
			if(0==(flags & SAMFlag.READ_PAIRED.intValue())||0!=(flags & (SAMFlag.SECONDARY_ALIGNMENT.intValue()|SAMFlag.SUPPLEMENTARY_ALIGNMENT.intValue()))) {
				gatkRead1 = gatkR; // single reads and secondary/supplementary alignments are taken as read1
				paired = false;
				continue;
			}
			if(0!=(flags & SAMFlag.FIRST_OF_PAIR.intValue())&&0==(flags & (SAMFlag.SECONDARY_ALIGNMENT.intValue()|SAMFlag.SUPPLEMENTARY_ALIGNMENT.intValue()))) {
				gatkRead1 = gatkR;
			}
			if(0!=(flags & SAMFlag.SECOND_OF_PAIR.intValue())&&0==(flags & (SAMFlag.SECONDARY_ALIGNMENT.intValue()|SAMFlag.SUPPLEMENTARY_ALIGNMENT.intValue()))) {
				gatkRead2 = gatkR;
				// An "@0" attribute on read 2 holds "reference:start"; it is applied to the record
				// and then removed.
				final String poolPosTag = gatkR.getStringAttribute("@0");
				if(null != poolPosTag) {
					final String[] splitPoolPosTag = poolPosTag.split(":");
					gatkR.setReferenceName(splitPoolPosTag[0]);
					gatkR.setAlignmentStart(Integer.parseInt(splitPoolPosTag[1]));
					gatkR.setAttribute("@0", null);
				}
			}
		}
		
		reads = gatkReads;
		
		if(null != gatkRead1) {
			name1 = gatkRead1.getReadName();
			flag1 = gatkRead1.getFlags();
			final boolean hasStats1 = (0 == (flag1&4));
			seq1 = gatkRead1.getReadBases();
			plus1 = null;
			qstr1 = gatkRead1.getBaseQualities();
			cigar1 = hasStats1 ? gatkRead1.getCigarString() : "*";
			chrom1 = hasStats1 ? gatkRead1.getReferenceName() : "*";
			if(null!=chrom1) {
				// Converts htsjdk's 1-based alignment start to zero-based.
				pos1 = gatkRead1.getAlignmentStart()-1;
			} else {
				pos1=-1;
			}
			mapQ1 = gatkRead1.getMappingQuality();
			
			// Tags
			final List<SAMRecord.SAMTagAndValue> attributes1 = gatkRead1.getAttributes();
			tags1 = new ArrayList<String>();
			for(SAMRecord.SAMTagAndValue attr: attributes1) {
				String tagString = null;
				// Only Integer, Character and String attribute values are kept as text tags; other
				// types are left out of tags1.
				if(attr.value instanceof Integer) tagString = attr.tag + ":i:" + attr.value;
				else if(attr.value instanceof Character) tagString = attr.tag + ":A:" + attr.value;
				else if(attr.value instanceof String) tagString = attr.tag + ":Z:" + attr.value;
				if(null != tagString) tags1.add(tagString);
				if(attr.tag.equals("NM")) cigar1 += "\tNM:i:" + (Integer) attr.value;
				if(attr.tag.equals("AS")) cigar1 += "\tAS:i:" + (Integer) attr.value;
				if(attr.tag.equals("MD")) cigar1 += "\tMD:Z:" + (String) attr.value;
				if(attr.tag.equals("SA")) cigar1 += "\tSA:Z:" + (String) attr.value;
				if(attr.tag.equals("RG")) cigar1 += "\tRG:Z:" + (String) attr.value;
				// Barcode values come from the SequenceMatch tags or the standard RX and QX tags;
				// values that are not Strings are ignored through the caught ClassCastException.
				if(attr.tag.equals(SequenceMatch.MOLECULAR_BARCODE_BASES_SAM_TAG)||attr.tag.equals("RX")) {
					try {
						barcode = ((String) attr.value).getBytes();
					} catch (ClassCastException e) {}
				}
				if(attr.tag.equals(SequenceMatch.MOLECULAR_BARCODE_QUALS_SAM_TAG)||attr.tag.equals("QX")) {
					try {
						bcQuality = ((String) attr.value).getBytes();
					} catch (ClassCastException e) {}
				}
				if(attr.tag.equals(SequenceMatch.MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG)) {
					try {
						bcQuality = ((String) attr.value).getBytes();
					} catch (ClassCastException e) {}
				}
				if(attr.tag.equals(SequenceMatch.RECORD_CONSENSUS_QUALS_SAM_TAG)) {
					try {
						// The consensus quality string replaces the base qualities after
						// subtracting 33 from each character, so 'I' (73) becomes 40, matching the
						// raw Phred form that getBaseQualities returns.
						qstr1 = ((String) attr.value).getBytes();
						for(int i=0; i<qstr1.length; i++) {
							qstr1[i] -= defaultQualityBase;
						}
					} catch (ClassCastException e) {}
				}
			}

			if(null != gatkRead2) {
				name2 = gatkRead2.getReadName();
				flag2 = gatkRead2.getFlags();
				final boolean hasStats2 = (0 == (flag2&4));
				seq2 = gatkRead2.getReadBases();
				plus2 = null;
				qstr2 = gatkRead2.getBaseQualities();
				cigar2 = hasStats2 ? gatkRead2.getCigarString() : "*";
				chrom2 = hasStats2 ? gatkRead2.getReferenceName() : "*";
				if(null!=chrom2) {
					pos2 = gatkRead2.getAlignmentStart()-1;
				} else {
					pos2=-1;
				}
				mapQ2 = gatkRead2.getMappingQuality();

				// Tags
				final List<SAMRecord.SAMTagAndValue> attributes2 = gatkRead2.getAttributes();
				tags2 = new ArrayList<String>();
				for(SAMRecord.SAMTagAndValue attr: attributes2) {
					String tagString = null;
					if(attr.value instanceof Integer) tagString = attr.tag + ":i:" + attr.value;
					else if(attr.value instanceof Character) tagString = attr.tag + ":A:" + attr.value;
					else if(attr.value instanceof String) tagString = attr.tag + ":Z:" + attr.value;
					if(null != tagString) tags2.add(tagString);
					if(attr.tag.equals("NM")) cigar2 += "\tNM:i:" + (Integer) attr.value;
					if(attr.tag.equals("AS")) cigar2 += "\tAS:i:" + (Integer) attr.value;
					if(attr.tag.equals("MD")) cigar2 += "\tMD:Z:" + (String) attr.value;
					if(attr.tag.equals("SA")) cigar2 += "\tSA:Z:" + (String) attr.value;
					if(attr.tag.equals("RG")) cigar2 += "\tRG:Z:" + (String) attr.value;	
					// For read 2 only the SequenceMatch tags are checked, not RX or QX, and any
					// barcode found here replaces the one taken from read 1.
					if(attr.tag.equals(SequenceMatch.MOLECULAR_BARCODE_BASES_SAM_TAG)) {
						try {
							barcode = ((String) attr.value).getBytes();
						} catch (ClassCastException e) {}
					}
					if(attr.tag.equals(SequenceMatch.MOLECULAR_BARCODE_QUALS_SAM_TAG)) {
						try {
							bcQuality = ((String) attr.value).getBytes();
						} catch (ClassCastException e) {}
					}
					if(attr.tag.equals(SequenceMatch.MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG)) {
						try {
							bcQuality = ((String) attr.value).getBytes();
						} catch (ClassCastException e) {}
					}
					if(attr.tag.equals(SequenceMatch.RECORD_CONSENSUS_QUALS_SAM_TAG)) {
						try {
							qstr2 = ((String) attr.value).getBytes();
							for(int i=0; i<qstr2.length; i++) {
								qstr2[i] -= defaultQualityBase;
							}
						} catch (ClassCastException e) {}
					}
				}
			}
			else if(paired) {
				// A group that is paired but has no primary second mate cannot form a pair.
				throw new RuntimeException("Paired reads missing read2 primary alignment for " + gatkReads.get(0).getReadName());
			}
			
			// drop non-base characters from the barcode together with their qualities, once the tags of both reads are read
			if(null != barcode) {
				int missing = 0;
				// Removes each byte outside ACGTN in place by shifting the tail left in both
				// arrays; i-- re-checks the byte moved into place, so "AC-GT" becomes "ACGT" with
				// missing 1. bcQuality must be at least as long as the barcode.
				for(int i =0; i<barcode.length-missing; i++) {
					if(0 > "ACGTNacgtn".indexOf(barcode[i])) {
						for(int j=i+1; j<barcode.length-missing; j++) {
							barcode[j-1] = barcode[j];
							bcQuality[j-1] = bcQuality[j];
						}
						missing++;
						i--;
					}
				}
				if(0<missing){
					barcode = Arrays.copyOf(barcode, barcode.length-missing);
					bcQuality = Arrays.copyOf(bcQuality, bcQuality.length-missing);
				}
			}
			
			this.qualityBase = 0;
			return;
		}
		// Reached only when no record qualified as read 1.
		throw new RuntimeException("Paired reads missing read1 primary alignment for " + gatkReads.get(0).getReadName());
	}

	/**
	 * Builds a read from FASTQ by taking four lines from each stream in step. Barcode and quality
	 * come from "agt_bc=" and "agt_bq=" in the read 1 header when present; otherwise from the
	 * barcode file.
	 */
	SequencingRead(BufferedReader seqReader, BufferedReader seqReader2, BufferedReader barcodeReader, int qualityBase) throws IOException {
		// header may have bc and bq
		
		String s = seqReader.readLine();
		barcode = getBarcodeSeq(s);
		bcQuality = getBarcodeQual(s);
		name1 = (null != s) ? getFastQName(s) : null;
		flag1 = -1;
		s = seqReader.readLine();
		seq1 = (null != s) ? s.getBytes() : null;
		plus1 = seqReader.readLine();
		s = seqReader.readLine();
		qstr1 = (null != s) ? s.getBytes() : null;
		cigar1 = null;
		chrom1 = null;
		pos1 = -1;
		tags1 = new ArrayList<String>();

		if(null != seqReader2) {
			s = seqReader2.readLine();
			name2 = (null != s) ? getFastQName(s) : null;
			// A matching mate name is replaced by name1's instance, so both names share one
			// String.
			if(null != name2 && name2.equals(name1)) name2 = name1;
			s = seqReader2.readLine();
			seq2 = (null != s) ? s.getBytes() : null;
			plus2 = seqReader2.readLine();
			s = seqReader2.readLine();
			qstr2 = (null != s) ? s.getBytes() : null;
		} else {
			name2 = null;
			seq2 = null;
			plus2 = null;
			qstr2 = null;
		}
		
		if(null == barcode && null != barcodeReader) {
			if(!readBarcode(barcodeReader)) throw new RuntimeException("ERROR: Molecular barcode file does not match sequence reads (wrong file or shortened file): could not find " + name1);
		}

		cigar2 = null;
		chrom2 = null;
		pos2 = -1;
		flag2 = -1;
		tags2 = new ArrayList<String>();
		this.qualityBase = qualityBase;

	}
	
	/**
	 * Looks up the barcode by name1, then name2, and for SAMRecord groups the first record's name.
	 * It returns false when the barcode file runs out without a match.
	 */
	synchronized boolean readBarcode(BufferedReader barcodeReader) throws IOException {
		
		String readname = (null != name1) ? name1 : name2;
		if(null == readname) { // GATK reads now
			if(null == reads||reads.isEmpty()) {
				throw new RuntimeException("Trying to read barcode for empty read pair.");
			}
			readname = reads.get(0).getReadName();
		}
		
		final byte[][] bc = readBarcode(barcodeReader, readname);
		if(null == bc) return false;
		barcode = bc[0];
		bcQuality = bc[1];
		
		return true;
	}
	
	/**
	 * Returns {bases, qualities} for a read, first from the cache and otherwise by scanning the
	 * barcode FASTQ forward. Each record passed over is cached while the cache is enabled, so
	 * out-of-order lookups can still find it; without the cache those records are lost. It returns
	 * null at end of file.
	 */
	public static byte[][] readBarcode(BufferedReader barcodeReader, String readname) throws IOException {

		String s = null;
		final byte[][] bc = new byte[2][];
		if(null!= bcCache) {
			byte[] barcode = getFromBcCache(readname);
			if(null != barcode) { // if barcode is in cache then data ont need to be taken from file i.e. barcode variable
				bc[1] = new byte[barcode.length];
				// Base4Utils decodes the packed bytes using quality base 33, filling bc[1]; bc[0]
				// is the same array that was passed in.
				Base4Utils.decodeBaseAndQuality(barcode, bc[1], defaultQualityBase);
				bc[0] = barcode;
				
				return bc;
			}
		}
		
		while(null != (s=barcodeReader.readLine())) {
			String fastqName = null;
			int spacePos = s.indexOf(' ');
			if(-1 == spacePos) {
				spacePos = s.length();
			}

			// The name is the header text between the leading '@' and the first space.
			fastqName = (null != s) ? s.substring(1,spacePos) : null;
			s = barcodeReader.readLine();
			bc[0] = (null != s) ? s.getBytes() : null;
			// This line is the '+' separator and is skipped.
			s = barcodeReader.readLine();
			s = barcodeReader.readLine();
			bc[1] = (null != s) ? s.getBytes() : null;
			
			if(null!= fastqName && readname.equals(fastqName)) {
				return bc;
			}

			if(null!= bcCache && (null != fastqName)) {
				addToBcCache(fastqName, bc[0], bc[1]);
			}
		}
		
		if(null==readname) return bc;
		
		return null;
		
	}
	
	
	String getFastQName(String s) {
		if(null==s) return null;
		int spacePos = s.indexOf(' ');
		if(-1 == spacePos) spacePos = s.length();
		return new String(s.substring(1,spacePos));
	}
	
	byte[] getBarcodeSeq(String s) { // returns null if it is not present
		if(null == s) return null;
		final int pos = s.indexOf("agt_bc=");
		if(0 > pos) return null;
		// Everything after the marker up to the next white space or the end of the line is taken.
		return s.substring(pos + 7).split("\\s")[0].getBytes();
	}
	
	byte[] getBarcodeQual(String s) { // returns null if it is not present
		if(null == s) return null;
		final int pos = s.indexOf("agt_bq=");
		if(0 > pos) return null;
		
		return s.substring(pos + 7).split("\\s")[0].getBytes();
	}
	
	/**
	 * Writes read 1 to bw1 and, when bw2 is given, read 2 to bw2, all while holding bw1's lock, so
	 * pairs written from several threads stay in the same order in both files. Quality bytes are
	 * written as stored, without conversion.
	 */
	void printToFASTQ(BufferedWriter bw1, BufferedWriter bw2, String mbSuffix) throws IOException {
		synchronized(bw1) {
			bw1.write("@");
			bw1.write(name1);
			if(null!=mbSuffix) bw1.write(mbSuffix);
			bw1.write('\n');
			bw1.write(new String(seq1));
			bw1.write('\n');
			bw1.write(null!=plus1 ? plus1 : "+");
			bw1.write('\n');
			bw1.write(new String(qstr1));
			bw1.write('\n');

			if(null!=bw2) {
				bw2.write("@");
				bw2.write(name2);
				if(null!=mbSuffix) bw2.write(mbSuffix);
				bw2.write('\n');
				bw2.write(new String(seq2));
				bw2.write('\n');
				bw2.write(null!=plus2 ? plus2 : "+");
				bw2.write('\n');
				bw2.write(new String(qstr2));
				bw2.write('\n');
			}
		}
	}

}
