/*
 * Reads base ranges from an indexed FASTA file, opening the htsjdk reader on the first request and
 * again after close. Both methods are synchronized because they share that reader.
 */
package com.telvizo.locatit.main;

import htsjdk.samtools.reference.IndexedFastaSequenceFile;

import java.io.File;
import java.io.IOException;

public class ReferenceSequence {
	private File fasta;
	private IndexedFastaSequenceFile indexedFastaSequenceFile;

	public ReferenceSequence(File fasta) {
		this.fasta = fasta;
	}

	/**
	 * Closing and dropping the reader means the next getSequence call reopens the indexed FASTA file.
	 */
	public synchronized void close() throws IOException {
		if (null != this.indexedFastaSequenceFile) this.indexedFastaSequenceFile.close();
		this.indexedFastaSequenceFile = null;
	}

	public synchronized byte[] getSequence(String contig, int start, int end) throws IOException {
		if (indexedFastaSequenceFile == null) indexedFastaSequenceFile = new IndexedFastaSequenceFile(fasta);
		// Converts a zero-based start and exclusive end to the reader's one-based inclusive range,
		// so start 0 and end 10 yield the first ten bases.
		return indexedFastaSequenceFile.getSubsequenceAt(contig, start + 1, end).getBases();
	}
}
