/*
 * Groups SAM/BAM records into sets that share a read name and passes them, chunk by chunk, to a
 * design object that matches each set to an amplicon and later writes the results. In locate, a
 * SequencingReader task fills a chunk of up to NREADS_CHUNK complete sets from the shared
 * iterator. Meanwhile ProcessWorker tasks split the previous chunk by index and call
 * design.getMatch and recordMatch. Incomplete sets wait in a cache keyed by read name, which
 * processRestOfCache drains once the input ends; every saveInterval families, and once at the end,
 * design.toBAMFile writes to one writer whose header comes from readSamFileAndInitializeHeader.
 * The static annotateSAMRecords is a separate pass that copies molecular barcode tags from barcode
 * text files onto each record set and writes a coordinate-sorted, indexed BAM; only one reader
 * task is submitted at a time, so the iterator and cache are never read by two readers at once.
 */
package com.telvizo.locatit.main;

import com.telvizo.locatit.main.SequencingRead.ReadsParityType;
import com.telvizo.locatit.main.SequencingRead.SeqReadsFormatType;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class MolecularBarcodePairedEndProcess 
{
	/**
	 * Number of read families per chunk a SequencingReader returns; locate treats a chunk with
	 * fewer families as the sign that the input is exhausted.
	 */
	static final int NREADS_CHUNK = 2000;
	static final int printDotInterval = 100000;
	static final int printInfoInterval = 1000000;
	/**
	 * Default number of families between intermediate writes, used when locate receives a
	 * saveInterval of zero or less.
	 */
	static final int saveDataInterval = 2000;
	
	/**
	 * Buffer size (256 KiB) for the file streams opened by createBufferedReader.
	 */
	static final int BUFFER_SIZE = 256 * 1024;
	/**
	 * Multiplied by the processor count to give the number of ProcessWorker tasks per chunk.
	 */
	static final int NUM_TASKS_PER_PROCESSOR = 1;
	/**
	 * Passed to setMaxRecordsInRam, so a sorting writer spills to the temporary directory after
	 * this many records.
	 */
	static final int MAX_SAMWRITER_RECORDS_IN_RAM = 500000;
	
	final boolean doMerge;
	final boolean sorted;
	
	/**
	 * When true, secondary and supplementary sets are kept and barcode tags are copied onto
	 * records; when false, those sets are dropped and SequencingRead objects release their
	 * records.
	 */
	final boolean markAndOutputDuplicates;
	final boolean doMyOwnCleaning;

	final SeqReadsFormatType inputFormat;
	final ReadsParityType endType;
	final SeqReadsFormatType outputFormat;

	/**
	 * These three thresholds are not used here; they are only forwarded to design.toBAMFile.
	 */
	final int minimumReadsPerBc;
	final byte minimumBarcodeBaseQuality;
	final byte minimumReadBaseQuality;
	
	final boolean updateQualities;
	final int qualityBase;
	
	final int nProcessorsToUse;
	final boolean cacheBarcodes;
	final boolean removeR1R2CommonBases;
	
	/**
	 * When true, locate exits with status 30 if the input header already has a "locatit" program
	 * record.
	 */
	boolean runOnlyOnce = true;
	ReferenceSequence refSeq = null;
	/**
	 * Zero means success; locate sets 10 for a null chunk, 11 for an IO, interrupt or execution
	 * failure, and 12 for a failed final save, and only writes the final output while it is still
	 * zero.
	 */
	int caughtError = 0;
	
	/**
	 * Encoded barcodes shared by all instances and passed to design.toBAMFile with every write.
	 */
	protected final static ArrayList<Integer> badBarcodes = new ArrayList<Integer>();
	
	static final int PRINTOUT_INTERVAL = 1000000;
	final static String TEMPORARY_BAM_FILE_PROG_RECORD = "TEMPORARY_ANNOTATED_FILE";	// used in annotateSAMRecords
	public static String samHdrProgramRecordId = "locatit";				// program ID (ID in PG header)

	/**
	 * Stores the int returned by Base4Utils.base8EncodeBarcode; synchronized because ArrayList is
	 * not thread-safe and several workers may call this.
	 */
	static synchronized void addBadBarcode(byte[] bcBytes)
	{
		int encBc = Base4Utils.base8EncodeBarcode(bcBytes);
		badBarcodes.add(encBc);
	}
	
	
	/**
	 * Returns the smallest quality byte, or -1 for a null record or null quality array; for
	 * example, qualities {30, 12, 25} give 12, and an empty array gives Byte.MAX_VALUE (127).
	 */
	static final int lowestBaseQuality( SAMRecord rec )
	{
		if ( null == rec )
			return -1;
		byte[] qs = rec.getBaseQualities();
		if ( null == qs )
			return -1;
		if ( 1 == qs.length )
			return qs[0];
		byte minQ = Byte.MAX_VALUE;
		for ( byte q : qs )
			if ( q < minQ )
				minQ = q;
		return minQ;
	}
	
	MolecularBarcodePairedEndProcess( 
			boolean sorted,
			SeqReadsFormatType inputFormat,
			ReadsParityType endType,
			SeqReadsFormatType outputFormat,
			int minimumReadsPerBc,
			byte minimumBarcodeBaseQuality,
			byte minimumReadBaseQuality,
			boolean doMerge, 
			int qualityBase,
			int nProcessorsToUse,
			boolean markAndOutputDuplicates,
			boolean updateQualities,
			boolean doMyOwnCleaning,
			boolean cacheBarcodes,
			boolean removeR1R2CommonBases,
			boolean runOnlyOnce
		)
	{
		this.sorted = sorted;
		this.inputFormat = inputFormat;
		this.endType = endType;
		this.outputFormat = outputFormat;
		this.minimumReadsPerBc = minimumReadsPerBc;
		this.minimumBarcodeBaseQuality = minimumBarcodeBaseQuality;
		this.minimumReadBaseQuality = minimumReadBaseQuality;
		this.doMerge = doMerge;
		this.qualityBase = qualityBase;
		this.nProcessorsToUse = nProcessorsToUse;
		this.markAndOutputDuplicates = markAndOutputDuplicates;
		this.updateQualities = updateQualities;
		this.doMyOwnCleaning = doMyOwnCleaning;
		this.cacheBarcodes = cacheBarcodes;
		this.removeR1R2CommonBases = removeR1R2CommonBases;
		this.runOnlyOnce = runOnlyOnce;
		// Barcode caching fills a static cache in SequencingRead; annotateSAMRecords empties it
		// when it finishes.
		if ( cacheBarcodes )
			SequencingRead.initBcCache();
	}
	
	/**
	 * Order matters to printMemoryUsage: free, total and maximum heap bytes.
	 */
	public static long[] getMemoryUsage()
	{
		Runtime rT = Runtime.getRuntime();
		return new long[]{ rT.freeMemory(), rT.totalMemory(), rT.maxMemory() };
	}

	public static void printMemoryUsage( long[] memV )
	{
		long m = 1024*1024;
		// Used memory is total minus free; with 256 MB free of 1024 MB total this prints "Used
		// Memory:768MB".
		System.err.print(" Used Memory:" + ((memV[1] - memV[0])/m) + "MB" + " Total Memory:" + memV[1]/m + "MB" + " Maximum Memory:" + memV[2]/m + "MB");
	}
	
	
	/**
	 * Chooses decompression from the file-name suffix, ignoring case; a null name returns null
	 * rather than throwing.
	 */
	public static BufferedReader createBufferedReader( String fileName )
			throws FileNotFoundException, IOException
	{
		BufferedReader bR = null;
		InputStream is = null;
		
		if ( null == fileName )
			return bR;
		
		File f = new File( fileName );
		if ( fileName.toLowerCase().endsWith(".gz"))
		{
			is = new GZIPInputStream( new BufferedInputStream( new FileInputStream( f ), BUFFER_SIZE ) );
			bR = new BufferedReader( new InputStreamReader( is ) );
		}	
		else if ( fileName.toLowerCase().endsWith(".zip"))
		{
			is = new ZipInputStream( new BufferedInputStream( new FileInputStream( f ), BUFFER_SIZE ) );
			( (ZipInputStream) is ).getNextEntry();
			bR = new BufferedReader( new InputStreamReader( is ) );
		}	
		else
		{
			is = new BufferedInputStream( new FileInputStream( f ), BUFFER_SIZE );
			bR = new BufferedReader( new InputStreamReader( is ) );
		}	
		
		if ( LocatIt.debugLocatIt )
			System.err.println("\nOpening index2 file " + fileName );
		
		return bR;
	}
	
	/**
	 * A null reader or an empty name list returns the same reader unchanged; annotateSAMRecords
	 * detects that no further file exists by comparing the returned reader with the one it passed
	 * in.
	 */
	public static BufferedReader updateBarcodeReader(ArrayList<String> barcodeFiles, BufferedReader bCR)
	{
		try
		{
			// Moves to the next file only when the current one is not ready and names remain, and
			// removes that name from the list. An IOException ends the annotation.
			if ( null != bCR && !bCR.ready() && !barcodeFiles.isEmpty() )
			{
				bCR.close();
				bCR = createBufferedReader( barcodeFiles.remove(0) );
			}
		} catch (IOException e1)
		{
			throw new RuntimeException(e1);
		}
		return bCR;
	}
	

	/**
	 * Holds one chunk: seqs has one record list per family, and when the input ended early, the
	 * slot just after the last family holds an empty list as an end marker.
	 */
	class SAMRecordSetsArray
	{
		int nReadFamilies = 0;
		int nReads = 0;
		/**
		 * Total records still waiting in the cache after the chunk was read.
		 */
		int nCached = 0;
		final ArrayList< SAMRecord >[] seqs;
		
		SAMRecordSetsArray()
		{
			seqs = new ArrayList[NREADS_CHUNK];
		}
		/**
		 * processRestOfCache uses cache.size() + 1 so there is room for the trailing empty list.
		 */
		SAMRecordSetsArray( int size )
		{
			seqs = new ArrayList[size];
		}
	}
	
	
	/**
	 * Reads one chunk of complete record sets from the shared iterator and cache; locate submits
	 * at most one at a time.
	 */
	class SequencingReader implements Callable< SAMRecordSetsArray >
	{
		final SAMRecordIterator samIter;
		final SeqReadsFormatType inputType;
		final ReadsParityType endType;	
		final Map< String, ArrayList< SAMRecord > > cache;
		final boolean fastQOrderGuaranteed;
		
		long time1, time2;
		
		SequencingReader( SAMRecordIterator samIter, SeqReadsFormatType inputType, ReadsParityType endType, 
				boolean fastQOrderGuaranteed, Map< String, ArrayList< SAMRecord > > cache )
		{
			this.samIter = samIter;
			this.inputType = inputType;
			this.endType = endType;
			this.cache = cache;
			this.fastQOrderGuaranteed = fastQOrderGuaranteed;
		}
		
		@Override
		public SAMRecordSetsArray call() throws Exception
		{
			time1 = System.currentTimeMillis();
			
			SAMRecordSetsArray slf = new SAMRecordSetsArray();
			try {
				slf.nReadFamilies = 0;
				// Stops at NREADS_CHUNK families or when the iterator runs out; with strict false,
				// secondary and supplementary records come back as single-record sets.
				while( slf.nReadFamilies < NREADS_CHUNK )
				{
					ArrayList< SAMRecord > recs = getCompleteSetOfRecords( fastQOrderGuaranteed, samIter, cache, false );
					
					// Null means the iterator is exhausted, and any incomplete sets stay in the
					// cache; the empty list marks the end, and the short family count tells locate
					// that the input is done.
					if ( null == recs )
					{
						slf.seqs[slf.nReadFamilies] = new ArrayList< SAMRecord >();
						break;
					}	
					slf.seqs[slf.nReadFamilies] = recs;
					
					slf.nReads += recs.size();
					slf.nReadFamilies++;
				}
			} catch( RuntimeException ex ) {
				System.err.println( ex.getMessage() );
				return null;
			}
			
			time2 = System.currentTimeMillis();
			
			// Counts every record still held in the cache, for example unpaired mates.
			slf.nCached = 0;
			for ( ArrayList< SAMRecord > read : cache.values() )
				slf.nCached += read.size();
			
			return slf;
		}
	}
	
	/**
	 * Handles one contiguous slice of a shared chunk and remembers the chromosome and position of
	 * the last set it matched; locate uses that as a boundary for intermediate writes.
	 */
	class ProcessWorker implements Callable< ProgressStats >
	{
		final HaloDesign design;
		final ArrayList< SAMRecord >[] seqs;
		final int start = 0;
		final int stop;
		final int offset;
		final int step;
		SequenceMatch match;
		String chrom;
		int pos;
		
		long time1, time2;
		
		ProcessWorker( HaloDesign design, ArrayList< SAMRecord >[] seqs, int stop, int offset, int step )
		{
			this.design = design;
			this.seqs = seqs;
			this.stop = stop;
			this.offset = offset;
			this.step = step;
			match = null;
			chrom = null;
			pos = -1;
		}
		
		@Override
		public ProgressStats call() throws Exception
		{	
			time1 = System.currentTimeMillis();

			ProgressStats stats = new ProgressStats();
			stats.init();

			// split the chunk evenly among the workers; the last worker also takes the remainder
			int myPos = stop / step;
			int myStart = myPos * offset;
			int myStop = myPos * ( offset + 1 );
			if ( step - 1 == offset || stop < myStop + myPos )
				myStop = stop;

			for ( int i = myStart; i < myStop; ++i )
			{
				// The end-marker list at index stop lies outside the range, because the loop
				// requires i < stop.
				if ( null == seqs[i] )
					continue;

				// Such sets arrive as single-record lists; nulling the slot drops the reference
				// once the set is handled.
				if ( !markAndOutputDuplicates && seqs[i].get(0).isSecondaryOrSupplementary() )
				{
					seqs[i] = null;
					continue;
				}

				// Null when the SequencingRead constructor threw; the set is skipped.
				SequencingRead theRead = createSequencingReadsFromSAMRecs( seqs[i] );
				if ( null == theRead )
				{
					seqs[i] = null;
					continue;
				}

				// Takes the coordinates of whichever end lowerPos reports as lower; they overwrite
				// the previous set's values, so after the loop they describe the last set handled.
				if ( 1 == theRead.lowerPos() )
				{
					this.chrom = theRead.chrom1;
					this.pos = theRead.pos1;
				}
				else
				{
					this.chrom = theRead.chrom2;
					this.pos = theRead.pos2;
				}

				match = design.getMatch( theRead, endType );

				// A null ampL means no amplicon matched, which is counted in nNotFound.
				if ( null == match.ampL )
				{
					stats.nNotFound++;
					// unmatched reads are recorded against the default amplicon
					match.ampL = design.incrementalStore.getDefaultAmplicon();
					match.store = design.incrementalStore;
				} 

				// All workers of a chunk share one design and call recordMatch on it concurrently.
				design.recordMatch( match );
				seqs[i] = null;
			}
	
			time2 = System.currentTimeMillis();
			 
			return stats;
		}
	}

	
	/**
	 * Returns null, after printing the message, when the SequencingRead constructor throws. The
	 * barcode bases and qualities are stored as SAM tags on every record, so they stay with the
	 * records on output; otherwise read.reads is cleared, and the SequencingRead no longer holds
	 * the records.
	 */
	public SequencingRead createSequencingReadsFromSAMRecs( ArrayList< SAMRecord > SAMrecsO )
			throws IOException
	{
		SequencingRead read = null;
		try { read = new SequencingRead( SAMrecsO ); }
		catch( Exception ex )
		{
			System.err.println( ex.getMessage() );
			return null;
		}
		
		if ( markAndOutputDuplicates )
		{
			// save information on extracted molecular barcode for SAM records to print
			if ( null != read.barcode )
			{
				String bcStr = new String( read.barcode );
				for( SAMRecord rec : read.reads )
					rec.setAttribute( SequenceMatch.MOLECULAR_BARCODE_BASES_SAM_TAG,  bcStr );
			}
			if ( null != read.bcQuality )
			{
				String bcQStr = new String( read.bcQuality );
				for( SAMRecord rec : read.reads )
					rec.setAttribute( SequenceMatch.MOLECULAR_BARCODE_QUALS_SAM_TAG,  bcQStr );
			}
		} else read.reads = null;
		
		return read;
	}

	/**
	 * Reads complete sets strictly, so secondary and supplementary records are also grouped by
	 * name. It looks up each set's barcode by read name and tags every record. It writes
	 * everything, including sets never completed, to a BAM that the writer sorts and indexes.
	 */
	public static void   
		annotateSAMRecords( 
				File tempDir,
				String outputFilename, 
				ArrayList< String > barcodeFilenames,
				String inputNameForPrintout,
				boolean fastQOrderGuaranteed,
				SamReader inputBAMRdr,
				final SAMFileHeader samFileHeader ) 
				throws FileNotFoundException, IOException
	{
		final Map< String, ArrayList< SAMRecord > > cache = new HashMap< String, ArrayList< SAMRecord > >();

		final SAMRecordIterator samIter = inputBAMRdr.iterator();
		// The first name is removed here, so updateBarcodeReader only sees the remaining files; a
		// null list means no annotation, and records are written unchanged.
		BufferedReader bCR = null != barcodeFilenames ? createBufferedReader( barcodeFilenames.remove(0) ) : null;
		
		// The header is marked coordinate-sorted and its program record carries
		// TEMPORARY_BAM_FILE_PROG_RECORD; presorted is false, so the writer sorts, spilling to
		// tempDir.
		final SAMFileWriter outBAMwriter = new SAMFileWriterFactory().setCreateIndex(true)
				.setTempDirectory(tempDir)
				.setMaxRecordsInRam(MAX_SAMWRITER_RECORDS_IN_RAM)
				.makeBAMWriter( readSamFileAndInitializeHeader(samFileHeader, TEMPORARY_BAM_FILE_PROG_RECORD, true), 
                    				false, new File( outputFilename ) );
		
		int totNRecs = 0;
		final long absStartTime = System.currentTimeMillis();
		
		while( samIter.hasNext() ) 
		{
			ArrayList< SAMRecord > recs = getCompleteSetOfRecords( !fastQOrderGuaranteed, samIter, cache, true );
			// remaining records are incomplete and stay in the cache
			if ( null == recs )
				break;
			totNRecs += recs.size();
			// True when this set pushed the total across a multiple of printInfoInterval: a total
			// of 999,999 plus a set of 2 gives 1,000,001, and 1,000,001 % 1,000,000 = 1 < 2, so
			// "1M recs" is printed.
			if ( recs.size() > totNRecs%printInfoInterval )
			{
				// process timing
				int diffMs = (int)(System.currentTimeMillis()-absStartTime);
				int diffSec = diffMs/1000;
				System.err.println( totNRecs/printInfoInterval + "M recs" + "\t " + diffSec/60 + ":" + ( diffSec%60 < 10? "0" : "" ) + diffSec%60 + " " );
			}
				
			
			final String recName = recs.get(0).getReadName();
			byte[][] barcode = null;
			// look up the barcode, moving on to the next barcode file when the current one is exhausted
			while( null != bCR && null == (barcode = SequencingRead.readBarcode(bCR, recName)) ) 
			{
				// Keeps the current reader so an unchanged identity after updateBarcodeReader
				// shows that no other file could be opened.
				final BufferedReader readBCR = bCR;
				bCR = updateBarcodeReader( barcodeFilenames, bCR );
				// no other file to read: the barcode is in none of them
				if ( readBCR == bCR )
					throw new RuntimeException("ERROR: Molecular barcode file does not match sequence reads (wrong file or shortened file): could not find " + recName);
			}

			// update all records in the set
			if ( null != barcode )
			{
				// barcode[0] holds the bases and barcode[1] the qualities, converted with the
				// platform default charset.
				String barcodeStr = new String( barcode[0] );
				String qualsStr = new String( barcode[1] );

				for( SAMRecord rec : recs )
				{
					rec.setAttribute( SequenceMatch.MOLECULAR_BARCODE_BASES_SAM_TAG, barcodeStr );
					rec.setAttribute( SequenceMatch.MOLECULAR_BARCODE_QUALS_SAM_TAG, qualsStr );

					// moving mates together
					if ( rec.getReadPairedFlag() && rec.getSecondOfPairFlag() )
					{
						String firstOfPairRefPos = rec.getReferenceName() + ":" + rec.getAlignmentStart();
						String mateRefName = rec.getMateReferenceName(); 
						int mateAlignStart = rec.getMateAlignmentStart();
						rec.setReferenceName(mateRefName);
						rec.setAlignmentStart(mateAlignStart);
						rec.setAttribute("@0", firstOfPairRefPos);
					}	
				}
			}
			
			// write record(s) to output
			for( SAMRecord rec : recs ) 
			{
				outBAMwriter.addAlignment(rec);
			}
		}
		samIter.close();
		
		if ( null != bCR )
			bCR.close();
		
		// finished processing - empty the barcode caches
		SequencingRead.emptyBcCache();
		
		// add remaining reads from cache to output
		if ( !cache.isEmpty() )
		{
			System.err.println( "WARNING: " + cache.size() + " not annotated by barcode." );
			Iterator< ArrayList< SAMRecord > > itRecs = cache.values().iterator();
		
			while ( itRecs.hasNext() )
			{
				ArrayList< SAMRecord > recs = itRecs.next();
				for ( SAMRecord rec : recs )
					outBAMwriter.addAlignment(rec);
			}
		}
		
		
		// Closing the writer completes the sort and writes the index.
		outBAMwriter.close();
		// process timing
		int diffMs = (int)(System.currentTimeMillis()-absStartTime);
		int diffSec = diffMs/1000;
		System.err.println( "Intermediate BAM " + outputFilename + " created: " + totNRecs/printInfoInterval + "M recs" + "\t " + diffSec/60 + ":" + ( diffSec%60 < 10? "0" : "" ) + diffSec%60 + " " );
		
	}
	
	// get set of records matching record name
	public static ArrayList< SAMRecord > getCompleteSetOfRecords( boolean getAllAvailable, 
			final SAMRecordIterator samIter, final Map<  String, ArrayList< SAMRecord > > cache, boolean strict )
	{
		SAMRecord rec = null;
		ArrayList< SAMRecord > recs = null;

		while( null == recs )
		{
			rec = samIter.hasNext() ? samIter.next() : null;
			if ( null == rec )
				break;
			
			String recName = rec.getReadName();
			
			// unless strict, secondary and supplementary (0x900) records are returned alone
			if ( !strict && 0 != (rec.getFlags() & 0x900) )
			{	
				recs = new ArrayList< SAMRecord >();
				recs.add( rec );
				break;
			}	
			
			// Appends to the partial set already cached for this name, or starts a new one.
			recs = cache.get(recName);
			if ( null == recs )
			{	
				recs = new ArrayList< SAMRecord >();
			}	
			recs.add( rec );
			
			// Incomplete: the set is stored again under its name and another record is read.
			if ( !SequenceMatch.verifyCompleteness( recs, strict ) )
			{	
				cache.put(recName, recs);	
				recs = null;
				continue;
			}	

			// The two-argument remove only deletes the entry mapped to this same list; for a set
			// completed by its first record, nothing is cached and this does nothing.
			cache.remove( recName, recs );
			break;
		}
		
		return recs;
	}


	// no more source in samIter, add remainder from cache
	SAMRecordSetsArray processRestOfCache( Map<  String, ArrayList< SAMRecord > > cache )
			throws IOException
	{
		if ( null == cache ) return null;
		
		SAMRecordSetsArray slf = new SAMRecordSetsArray( cache.size() + 1 );
		
		Iterator< ArrayList< SAMRecord > > itRecs = cache.values().iterator();
		
		while ( itRecs.hasNext() )
		{
			ArrayList< SAMRecord > recs = itRecs.next();
			slf.seqs[slf.nReadFamilies++] = recs;
		}

		slf.seqs[slf.nReadFamilies] = new ArrayList< SAMRecord >();

		return slf;
	}
	
	/**
	 * Formats time2-time1 and time3-time2 as m:ss.cc, the second in parentheses; for example,
	 * 83,450 ms gives 1 minute, 83 % 60 = 23 seconds and 8345 % 100 = 45 centiseconds, so
	 * "1:23.45". A non-null builder is extended after a tab.
	 */
	StringBuilder timeDiffsToString( StringBuilder sb, long time1, long time2, long time3 )
	{
		if ( null == sb )
			sb = new StringBuilder();
		else 
			sb.append("\t");
		
		int diffMs1 = (int)(time2-time1);
		int diffMs2 = (int)(time3-time2);
		int diffCs1 = diffMs1/10%100;
		int diffSec1 = diffMs1/1000%60;
		int diffMin1 = diffMs1/60000;
		sb.append( diffMin1 ).append( ":" ).append( diffSec1<10? "0" : "" ).append( diffSec1 ).append( "." ).append( diffCs1<10? "0" : "" ).append( diffCs1 );
		int diffCs2 = diffMs2/10%100;
		int diffSec2 = diffMs2/1000%60;
		int diffMin2 = diffMs2/60000;
		sb.append( "(" ).append( diffMin2 ).append( ":" ).append( diffSec2<10? "0" : "" ).append( diffSec2 ).append( "." ).append( diffCs2<10? "0" : "" ).append( diffCs2 ).append(")");
		
		return sb;
	}
	
	
	
	/**
	 * Builds a new header from the source's sequence dictionary, read groups and program records,
	 * then adds one program record whose ID string joins samHdrProgramRecordId, a tab and
	 * cmdLineStr.
	 */
	private static SAMFileHeader readSamFileAndInitializeHeader( final SAMFileHeader sh, 
			String cmdLineStr,
			boolean changeHdrSorted )
	{
		SAMFileHeader samFileHeader = new SAMFileHeader(); // output header
		if ( changeHdrSorted )
			samFileHeader.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		
		try
		{
			// copy from header: sequence dictionary, read groups, all program records
			samFileHeader.setSequenceDictionary( sh.getSequenceDictionary() );
			samFileHeader.setReadGroups( sh.getReadGroups() );

			// copy all the source program records, noting whether ours is among them
			List< SAMProgramRecord> srcPrgRecords = sh.getProgramRecords();
			SAMProgramRecord ourPrgRecord = null;
			Iterator< SAMProgramRecord> srcPrgRecordsIt = srcPrgRecords.iterator();
			while ( srcPrgRecordsIt.hasNext() )
			{
				SAMProgramRecord srcPrgRecord = srcPrgRecordsIt.next();
				
				if ( samHdrProgramRecordId.equals( srcPrgRecord.getId() ) )
					ourPrgRecord = srcPrgRecord;
				
				samFileHeader.addProgramRecord( srcPrgRecord );
			}

			// an already present ID gets a time stamp suffix
			try 
			{ 
				// If the source already has our ID, the current milliseconds are appended so the
				// new ID differs; an IllegalArgumentException from htsjdk's duplicate-ID check is
				// ignored, and the record is not added.
				if ( null == ourPrgRecord )
					samFileHeader.addProgramRecord( new SAMProgramRecord( samHdrProgramRecordId + "\t" + cmdLineStr ) ); 
				else
					samFileHeader.addProgramRecord( new SAMProgramRecord( samHdrProgramRecordId + System.currentTimeMillis() + "\t" + cmdLineStr ) ); 
			} 
			catch( IllegalArgumentException ex ) {}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			// source header unusable: add a dummy sequence dictionary
			for ( int i = 1; i <= 22; ++i )
				samFileHeader.addSequence( new SAMSequenceRecord( "chr"+i, 1<<30 ) );
			samFileHeader.addSequence( new SAMSequenceRecord( "chrX", 1<<30 ) );
			samFileHeader.addSequence( new SAMSequenceRecord( "chrY", 1<<30 ) );
			samFileHeader.addSequence( new SAMSequenceRecord( "chrM", 1<<30 ) );
			
			try { samFileHeader.addProgramRecord( new SAMProgramRecord( samHdrProgramRecordId + "\t" + cmdLineStr ) ); } 
			catch( IllegalArgumentException exx ) {}
		}

		return samFileHeader;
	}
	
	
	/**
	 * Runs the chunked read-match-write pipeline and writes the final output, and a properties
	 * file, only if caughtError is still 0.
	 */
	public void locate( 
			final HaloDesign design,
			String cmdLineStr,
			String inputFileS,
			final SAMFileHeader samFileHeaderIn,
			String outputPrefix,
			File tempDir,
			String propertiesFilename,
			int saveInterval,
			boolean dualAmpliconFilter
			)
	{
		if ( 0 >= saveInterval )
			saveInterval = saveDataInterval;
			
		final long absStartTime = System.currentTimeMillis();
		
		// initialize processing task executors array
		final int nProcessors = (0 < nProcessorsToUse ? nProcessorsToUse : Runtime.getRuntime().availableProcessors());
		final int ioThreads = 3;
		final int nCores = NUM_TASKS_PER_PROCESSOR * nProcessors;
		final ExecutorService executor = Executors.newFixedThreadPool(nProcessors + ioThreads);
		
		String hostName = System.getProperty("COMPUTERNAME");
		if ( null == hostName )
			hostName = System.getProperty("HOSTNAME");
		if ( null == hostName )
		{
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		if ( null == hostName )
			hostName = "SureCall";
		
		// nTotalRecsW counts families, nTotalRecsN records, nRecsN families since the last
		// intermediate write, and nWrittenRecs the counts returned by toBAMFile.
		int nTotalRecsW = 0;
		int nTotalRecsN = 0;
		int nRecsN = 0;
		int nWrittenRecs = 0;

		Future<SAMRecordSetsArray> iFuture = null;
		SAMRecordIterator samIter = null;
		SamReader inputBAMRdr = null;
		
		SAMFileHeader samFileHeader = null;
		SAMFileWriter outSamWriter = null;
		
		// totalsP collects stats for the current print interval and is folded into totalsT, then
		// reset, whenever status is printed.
		ProgressStats totalsT = new ProgressStats();
		ProgressStats totalsP = new ProgressStats();
		totalsT.init();
		totalsP.init();
		
		try
		{	
			// only SAM and BAM input is supported
			if ( SeqReadsFormatType.SAM != inputFormat && SeqReadsFormatType.BAM != inputFormat )
				throw new RuntimeException( "ERROR: Reading from fastq is not supported anymore." );

			inputBAMRdr = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.EAGERLY_DECODE, SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT)
				.open(new File(inputFileS) );
			
			// check that source file has not been processed by this program: program with the same ID must NOT appear in PG header
			// this behavior can be turned off to have the LocatIt tool run multiple times on the same BAM file
			if ( runOnlyOnce )
			{
				SAMProgramRecord ourPrgRecord = samFileHeaderIn.getProgramRecord("locatit");
				if ( null != ourPrgRecord )
				{
					System.err.println("ERROR: the input file: " + inputFileS + " has already been processed, \'"
							+ "locatit" + "\' tag present in BAM header." );
					// Ends the whole JVM with status 30.
					System.exit( 30 );
				}
			}
			
			samIter = inputBAMRdr.iterator();
			
			// Shared by successive SequencingReader tasks and, at the end, processRestOfCache; a
			// new reader is submitted only after the previous one's result has been taken.
			Map< String, ArrayList< SAMRecord > > cache = new HashMap< String, ArrayList< SAMRecord > >();		
			
			boolean outputFormatSAM = SeqReadsFormatType.SAM == outputFormat;
							
			// REC writers
			String outputFilename = outputPrefix + ( outputFormatSAM ? ".sam" : ".bam" );
			
			// The output header is marked coordinate-sorted, and an index is requested, only when
			// sorted is set (the index only for BAM).
			samFileHeader = readSamFileAndInitializeHeader(samFileHeaderIn, cmdLineStr, sorted );
			SAMFileWriterFactory samFileWriterFactory = new SAMFileWriterFactory().setCreateIndex(sorted && !outputFormatSAM)
					.setMaxRecordsInRam(MAX_SAMWRITER_RECORDS_IN_RAM).setTempDirectory(tempDir);

			outSamWriter = outputFormatSAM ? samFileWriterFactory.makeSAMWriter(
					samFileHeader, false, new File( outputFilename )) : samFileWriterFactory
					.makeBAMWriter(samFileHeader, false, new File( outputFilename ));
			
			iFuture = executor.submit( new SequencingReader( samIter, inputFormat, endType, !cacheBarcodes, cache ));

			// set once the input is exhausted and only the cache remains
			boolean vanishReaders = false;

			// number of read families in a full chunk
			int nReadsChunk = NREADS_CHUNK;

			String curLabel = null;
			int chrMinPos = -1;
			
			while ( true )
			{
				
				SAMRecordSetsArray cRA = null;

				// process cache
				if ( vanishReaders )
				{
					cRA = processRestOfCache( cache );
					cache = null;
				}
				else
				{	
					// Blocks until the prefetched reader finishes its chunk.
					cRA = iFuture.get();
				}	
				
				// no more source and no data in cache
				if ( null == cRA )
				{	
					// A null chunk here comes from a reader that caught a RuntimeException; error
					// 10 skips the final save.
					caughtError = 10;
					break;
				} 
				
				SequencingReader nRdr = null;
				
				// A full chunk means more input may remain, so the next reader starts now and
				// reads while the workers process this chunk.
				if ( !vanishReaders && nReadsChunk == cRA.nReadFamilies )
				{
					nRdr = new SequencingReader( samIter, inputFormat, endType, !cacheBarcodes, cache );
					iFuture = executor.submit( nRdr );
				}
					

				// start processing current chunk in threads
				List< ProcessWorker > tasks = new ArrayList<ProcessWorker>();
				for ( int i = 0; i < nCores; ++i )
					tasks.add( new ProcessWorker( design, cRA.seqs, cRA.nReadFamilies, i, nCores ) );
				
				// invokeAll returns after every worker finishes; get rethrows a worker exception
				// as ExecutionException, which sets caughtError to 11.
				List< Future< ProgressStats > > fTasks = executor.invokeAll(tasks);
				for ( Future< ProgressStats > fTask : fTasks )
				{
					ProgressStats pS = fTask.get();
					totalsP.accumulate( pS );	
				}
				
				nTotalRecsW += cRA.nReadFamilies;
				nRecsN += cRA.nReadFamilies;
				nTotalRecsN += cRA.nReads;
				
				// memory usage: get total, free, and max memory
				final long[] memUsage = getMemoryUsage();

				String bufS = null;
				// Prints in debug mode when the family total is a multiple of printInfoInterval,
				// or when the chunk is partial.
				if ( LocatIt.debugLocatIt && ( 0 == nTotalRecsW%printInfoInterval || cRA.nReadFamilies < NREADS_CHUNK ) )
				{
					bufS = "";
					totalsP.printStatus( nTotalRecsW, nTotalRecsN );
					printMemoryUsage( memUsage );

					int diffMs = (int)(System.currentTimeMillis()-absStartTime);
					int diffSec = diffMs/1000;
					bufS += "\t " + diffSec/60 + ":" + ( diffSec%60 < 10? "0" : "" ) + diffSec%60 + " ";

					System.err.println( bufS );

					totalsT.accumulate( totalsP );
					totalsP.init();
				}

				// input exhausted: stop when nothing is left in the cache, otherwise process the cache next
				if ( vanishReaders || cRA.nReadFamilies < NREADS_CHUNK )
				{
					if ( null == cache || 0 == cache.size() ) 
						break;
					// After this, the next iteration processes the cache and sets it to null, so
					// the check above then breaks out of the loop.
					vanishReaders = true;
				}	

				// periodically write out what has been processed so far
				if ( nRecsN >= saveInterval )
				{
					try
					{
						// get last processed to save (workers should be ascending)
						int currentOffset = -1;
						// Tasks are listed by ascending offset, so the last task with a recorded
						// position, the one holding the highest slice, supplies the boundary; if
						// none recorded one, the previous values (initially null and -1) are
						// reused.
						for( ProcessWorker task : tasks )
						{
							if ( null != task.chrom )
							{
								if ( task.offset > currentOffset )
								{
									curLabel = task.chrom;
									chrMinPos = task.pos;
								}	
							}
						}
						
						int writtenRecsTmp = design.toBAMFile( 
								outSamWriter, samFileHeader, curLabel, chrMinPos, minimumReadsPerBc, minimumBarcodeBaseQuality, 
								minimumReadBaseQuality, badBarcodes, dualAmpliconFilter, markAndOutputDuplicates,
                                				doMerge, removeR1R2CommonBases );
						nWrittenRecs += writtenRecsTmp;
						
						// Reset only after a successful write; after an IOException the next
						// iteration tries again.
						nRecsN = 0;

					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
			}
			
			if ( null != samIter )
				samIter.close();
			if ( null != inputBAMRdr )
				inputBAMRdr.close();
		} catch (IOException | InterruptedException | ExecutionException e) {
			e.printStackTrace();
			caughtError = 11;
		}
		
		System.out.print("\n");

		// wait for reading threads finish
		try 
		{
		    // Lets any reader task still running finish, waiting at most five minutes.
		    executor.shutdown();
			executor.awaitTermination(5, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		
		if ( LocatIt.debugLocatIt )
			totalsT.printStatus( nTotalRecsW, nTotalRecsN );
		
		try {
			if ( 0 == caughtError )
			{
				String outputFilename = outputPrefix + ( SeqReadsFormatType.SAM == outputFormat ? ".sam" : ".bam" );
				if ( null == propertiesFilename )
					propertiesFilename = outputPrefix + ".properties";
		
				System.err.print( "\n" + "Saving " + outputFilename );
				String bufS;
				int diffMs, diffSec;

				// With ALL_BARCODES_DIFFERENT, a null properties file name is passed to
				// writeOutputPropertiesFile.
				if ( SequenceMatch.MergeModel.ALL_BARCODES_DIFFERENT == design.mergeModel )
					propertiesFilename = null;
				
				// Null label and -1 position are passed for the final write, unlike the
				// intermediate writes.
				nWrittenRecs += design.toBAMFile( 
						outSamWriter, samFileHeader, null, -1, minimumReadsPerBc, minimumBarcodeBaseQuality, 
						 minimumReadBaseQuality, badBarcodes, dualAmpliconFilter, markAndOutputDuplicates, doMerge, removeR1R2CommonBases );

				bufS = 	", " + nWrittenRecs + " amplicons written to file.";
				System.err.print( bufS );

				diffMs = (int)(System.currentTimeMillis()-absStartTime);
				diffSec = diffMs/1000;
				System.err.print( " " + diffSec/60 + ":" + ( diffSec%60 < 10? "0" : "" ) + diffSec%60 + " " );

				// The writer is closed only on this success path.
				if ( null != outSamWriter )
					outSamWriter.close() ;
				// The properties file is written only when numReadCounts is set, with the same
				// name passed for both file arguments.
				if ( null != design.reportVals.numReadCounts )
					design.writeOutputPropertiesFile( propertiesFilename, propertiesFilename, design.reportVals );
			}	
		} catch (IOException e1) {
			e1.printStackTrace();
			caughtError = 12;
		}

		// Memory and total elapsed time are printed whether or not an error occurred.
		printMemoryUsage( getMemoryUsage() );
		int diffMs = (int)(System.currentTimeMillis()-absStartTime);
		int diffSec = diffMs/1000;
		System.err.println( " total time: " + diffSec/60 + ":" + ( diffSec%60 < 10? "0" : "" ) + diffSec%60 + " ");
	}
}
