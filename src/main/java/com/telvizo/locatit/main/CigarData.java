/*
 * Builds and edits SAM-style alignment descriptions: a list of CIGAR operations, a list of MD
 * entries (match runs, mismatch letters, deleted letters) and an NM edit distance. createCigar
 * walks a sequence against a reference and fills both lists through addCig and addMD, trying
 * shifts of up to eight bases to model indels. It may restart itself once with a revised offset.
 * toString serializes the lists and the distance, while refFromReadAndCigar runs the other way and
 * rebuilds reference bytes from a read and the two lists. Static helpers work on CIGAR and MD
 * text: they convert offsets, measure lengths, cut at a sequence or reference size and read edit
 * distances.
 */
package com.telvizo.locatit.main;

import java.util.ArrayList;

public class CigarData
{
	public CigarData()
	{
	}

	/**
	 * Parses CIGAR text into elements and stops at the first space or control character.
	 */
	public CigarData(String cigar)
	{
		int i = 0;
		int nValue = 0;
		for (; i < cigar.length(); i++)
		{
			char cCode = cigar.charAt(i);
			if (' ' >= cCode)
				break;
			// Characters below '=' (digits among them) stay part of the pending number, and any
			// other character ends an element, so "12S20M" yields addCig(12,'S') then
			// addCig(20,'M').
			if ('=' > cCode)
				continue;
			String sValue = cigar.substring(nValue, i);
			addCig(Integer.parseInt(sValue), cCode);
			nValue = i + 1;
		}
	}

	/**
	 * Elements of zero or negative length are dropped, so callers may flush empty runs without
	 * checking.
	 */
	public void addCig(int len, char op)
	{
		if (0 >= len)
			return;
		cigarElements.add(new CigarElement((short)len, op));
	}

	/**
	 * Zero lengths are kept because an entry with no preceding matches still carries its letter,
	 * which toString prints as "0A".
	 */
	public void addMD(int len, char op, String str)
	{
		if (0 > len)
			return;
		mdElements.add(new MDElement((short)len, op, str));
	}

	public void setEditDistance(int newEditDist)
	{
		editDistance = newEditDist;
	}

	public int getEditDistance()
	{
		return editDistance;
	}

	public int getOffset()
	{
		return initialOffset;
	}

	public int getNOps()
	{
		return cigarElements.size();
	}

	/**
	 * Indices outside the list yield opNull (char 0) rather than an exception, and getLengthI
	 * returns -1 in the same case.
	 */
	public char getOpI(int i)
	{
		if ((i >= cigarElements.size() || 0 > i))
			return opNull;
		return cigarElements.get(i).op;
	}

	public int getLengthI(int i)
	{
		if ((i >= cigarElements.size() || 0 > i))
			return -1;
		return cigarElements.get(i).n;
	}

	/**
	 * Sums the reference bases the MD entries cover: a '^' entry adds its deleted letters, an op 0
	 * entry its match count, and a mismatch entry its matches plus the mismatched base. For
	 * example, entries (5,0), (3,'A') and (2,'^',"GT") give 5 + 4 + 2 = 11. Returns -1 when there
	 * are no MD entries.
	 */
	public int getReferenceLength()
	{
		if (null == mdElements || 0 == mdElements.size())
			return -1;
		int length = 0;
		for (MDElement elem : mdElements)
		{
			if ('^' == elem.op)
				length += elem.value.length();
			else if (0 == elem.op)
				length += elem.n;
			else
				length += elem.n + 1;
		}
		return length;
	}

	@Override
	public String toString()
	{
		// Writes the CIGAR text, then "\tNM:i:<d>" only when a distance was set (the default -1
		// suppresses it), then "\tMD:Z:" when MD entries exist. '^' entries print only their
		// letters.
		StringBuffer strBuff = new StringBuffer();
		for (CigarElement elem : cigarElements)
		{
			if (null == elem)
				break;
			strBuff.append(elem.n).append(elem.op);
		}
		if (0 <= editDistance)
			strBuff.append("\t").append(EDIT_DIST_TAG).append(editDistance);
		if (0 < mdElements.size())
		{
			strBuff.append("\t").append("MD:Z:");
			for (MDElement elem : mdElements)
			{
				if ('^' == elem.op)
					strBuff.append(elem.op).append(elem.value);
				else if (0 == elem.op)
					strBuff.append(elem.n);
				else
					strBuff.append(elem.n).append(elem.op);
			}
		}
		return strBuff.toString();
	}

	/**
	 * Runs are kept as their op in opCurr and their length in nInsAhead. nDelAhead counts the
	 * matches since the last MD entry, or holds the deletion length while in D. A positive offset
	 * starts at sequence[offset]; a negative one starts at reference[-offset] and soft clips those
	 * bases. Returns an empty CigarData when either array is null.
	 */
	public static CigarData createCigar(byte[] sequence, int offset, byte[] reference)
	{
		CigarData newCigar = new CigarData();
		if (null == sequence || null == reference)
			return newCigar;

		int mm = 0, nInsAhead = 0, nDelAhead = 0;
		char opCurr = 'M';
		int iqStart = (0 >= offset ? 0 : offset), iref0 = (0 >= offset ? -offset : 0);
		int iref = iref0, iq = iqStart;
		if (0 > offset)
			newCigar.addCig(-offset, 'S');
		for (; iq < sequence.length && iref < reference.length; iq++, iref++)
		{
			// The comparison ignores case because & ~0x20 clears the ASCII lowercase bit, and an
			// 'N' in reference matches anything. The first position skips this fast path so the
			// shift test below can revise the start.
			if (iref0 != iref && ((sequence[iq] & ~0x20) == (reference[iref] & ~0x20) || 'N' == (reference[iref])))
			{
				if (opCurr != 'M')
				{
					if (0 < nInsAhead)
					{
						newCigar.addCig(nInsAhead, opCurr);
						if (opCurr == opD)
						{
							StringBuffer mdBuff = new StringBuffer();
							for (int iRef = iq - nDelAhead; iRef < iq; iRef++)
								mdBuff.append((char) (sequence[iRef]));
							newCigar.addMD(nDelAhead, '^', mdBuff.toString());
							nDelAhead = 0;
						}
					}
					opCurr = 'M';
					nInsAhead = 0;
				}
				nInsAhead++;
				nDelAhead++;
				continue;
			}
			// Try shifting by up to the maximal indel length to find the best local alignment
			int errorScore = 1 << 29, shift = 0;
			int mmZero = 0;
			// Each shift from -8 to +8 is scored over a window of up to 10 bases as mismatches
			// plus shift size, and counts only when its mismatches are fewer than its matches. For
			// example, 6 mismatches at shift 0 but none at shift -2 gives score 2 < 6, so a 2-base
			// deletion is taken. If no shift qualifies, errorScore stays at 1 << 29 and the
			// position is handled as a plain mismatch.
			for (int iTest = -nMaxDeletions; iTest <= nMaxInsertions; iTest++)
			{
				int mmTest = 0, mmCnt = 0;
				int iref1 = iref + iTest;
				for (int iMM = iq; iMM < iq + quickCheckLength && iMM < sequence.length && iref1 < reference.length; iMM++, iref1++)
				{
					// Shifted reference indices below 0 count neither as matches nor as
					// mismatches.
					if (0 <= iref1)
					{
						if ((sequence[iMM] & ~0x20) != (reference[iref1] & ~0x20) && 'N' != (char) reference[iref1])
							mmTest++;
						else
							mmCnt++;
					}
				}
				if (0 == iTest)
					mmZero = mmTest;
				int mmAdj = mmTest + (iTest < 0 ? -iTest : iTest);
				if (mmAdj < errorScore && mmTest < mmCnt)
				{
					errorScore = mmAdj;
					shift = iTest;
				}
			}
			if (errorScore < mmZero)
			{
				// At the very first position a shift may be better expressed as a new offset
				if (iref0 == iref)
				{
					// Compares the |shift| bases just before the start under the shifted
					// alignment, clamped at sequence index 0. If they match at least as often as
					// they mismatch, the whole read is realigned with offset - shift and
					// initialOffset records -shift.
					int iqRev0 = iqStart + (0 < shift ? -shift : 0), iref0Rev0 = iref0 + (0 < shift ? 0 : shift);
					if (0 > iqRev0)
					{
						iref0Rev0 -= iqRev0;
						iqRev0 = 0;
					}
					int mmRev0 = 0, mmCnt = 0, maxRev0Check = (0 < shift ? shift : -shift);
					for (int iMM0Rev0 = iqRev0, iRefRev0 = iref0Rev0; iMM0Rev0 < iqRev0 + maxRev0Check && iMM0Rev0 < sequence.length && iRefRev0 < reference.length; iMM0Rev0++, iRefRev0++)
					{
						if (0 <= iRefRev0)
						{
							if ((sequence[iMM0Rev0] & ~0x20) != (reference[iRefRev0] & ~0x20) && 'N' != (char) reference[iRefRev0])
								mmRev0++;
							else
								mmCnt++;
						}
					}
					if (mmCnt >= mmRev0)
					{
						CigarData newCigarRevised = createCigar(sequence, offset - shift, reference);
						newCigarRevised.initialOffset = -shift;
						return newCigarRevised;
					}
				}
				// A negative shift consumes -shift sequence bytes as a deletion. When a D run
				// starts, the matches so far become an op 0 MD entry. iq += -shift - 1 together
				// with iref-- leaves iq advanced by -shift and iref unchanged after the loop
				// increment. Each indel base adds one to the edit distance.
				if (0 > shift)
				{
					if (opD != opCurr)
					{
						if (0 < nInsAhead)
							newCigar.addCig(nInsAhead, opCurr);
						newCigar.addMD(nDelAhead, opNull, null);
						opCurr = opD;
						nDelAhead = nInsAhead = -shift;
					}
					else
						nInsAhead += -shift;
					iq += -shift - 1;
					iref--;
					mm += -shift;
				}
				else if (0 < shift)
				{
					// A positive shift is an insertion: iref advances by shift while iq stays, and
					// no MD entry is written, so nDelAhead keeps counting matches across it.
					if (opI != opCurr)
					{
						if (0 < nInsAhead)
							newCigar.addCig(nInsAhead, opCurr);
						opCurr = opI;
						nInsAhead = shift;
					}
					else
						nInsAhead += shift;
					iref += shift - 1;
					iq--;
					mm += shift;
				}
				continue;
			}
			if (opCurr != 'M')
			{
				if (0 < nInsAhead)
				{
					newCigar.addCig(nInsAhead, opCurr);
					if (opCurr == opD)
					{
						StringBuffer mdBuff = new StringBuffer();
						for (int iRef = iq - nDelAhead; iRef < iq; iRef++)
							mdBuff.append((char) (sequence[iRef]));
						newCigar.addMD(nDelAhead, '^', mdBuff.toString());
						nDelAhead = 0;
					}
				}
				opCurr = 'M';
				nInsAhead = 0;
			}
			// At the first position a real match only extends the match count. Any mismatch adds
			// to mm and writes an MD entry of the preceding matches, with the sequence byte as its
			// letter.
			if (iref0 == iref && ((sequence[iq] & ~0x20) == (reference[iref] & ~0x20) || 'N' == (reference[iref])))
				nDelAhead++;
			else
			{
				mm++;
				newCigar.addMD(nDelAhead, (char) (sequence[iq]), null);
				nDelAhead = 0;
			}
			nInsAhead++;
		}
		// After the loop the open run is flushed, trailing matches become an op 0 MD entry, and
		// reference bytes not reached are soft clipped.
		if (0 < nInsAhead)
		{
			newCigar.addCig(nInsAhead, opCurr);
			if (opCurr == opD)
			{
				StringBuffer mdBuff = new StringBuffer();
				for (int iRef = iq - nDelAhead; iRef < iq; iRef++)
					mdBuff.append((char) (sequence[iRef]));
				newCigar.addMD(nDelAhead, '^', mdBuff.toString());
				nDelAhead = 0;
			}
		}
		if (0 < nDelAhead)
			newCigar.addMD(nDelAhead, (char) 0, null);
		if (iref < reference.length)
			newCigar.addCig(reference.length - iref, 'S');
		newCigar.setEditDistance(mm);
		return newCigar;
	}

	/**
	 * Builds getReferenceLength() bytes from the read and both lists, or returns null when either
	 * list is empty. A leading S element is skipped in the read.
	 */
	public static byte[] refFromReadAndCigar(CigarData cigar, byte[] sequence)
	{
		if (null == cigar.cigarElements || 0 == cigar.cigarElements.size())
			return null;
		if (null == cigar.mdElements || 0 == cigar.mdElements.size())
			return null;
		int refLen = cigar.getReferenceLength();
		byte[] reference = new byte[refLen];
		int iCig = 0, iMD = 0, iRef = 0, iRead = 0;
		if ('S' == cigar.cigarElements.get(iCig).op)
		{
			iRead += cigar.cigarElements.get(iCig).n;
			iCig++;
		}
		// Works on copies because an MD match run split across M elements has its n lowered in
		// place, which must not alter the CigarData.
		MDElement[] mdCopy = new MDElement[cigar.mdElements.size()];
		for (int i = 0; i < mdCopy.length; i++)
			mdCopy[i] = cigar.new MDElement(cigar.mdElements.get(i));
		for (; iRef < reference.length; iCig++)
		{
			switch (cigar.cigarElements.get(iCig).op)
			{
			case 'D': // take ref directly from MD
					String delRef = mdCopy[iMD++].value;
					for (int i = 0; i < delRef.length(); i++)
						reference[iRef++] = (byte) delRef.charAt(i);
				break;
			case 'I': // skip inserted read bases
					iRead += cigar.cigarElements.get(iCig).n;
				break;
			case 'M': // take ref from sequence base if needed
				int nMatch = cigar.cigarElements.get(iCig).n;
				// Inside an M element, MD entries are consumed up to the next '^'. Read bytes are
				// copied for the match count, then a mismatch letter replaces one read base. An op
				// 0 entry ends the element. If the M element runs out mid-run, the entry is
				// revisited later with its remaining count.
				while (iMD < mdCopy.length && '^' != mdCopy[iMD].op)
				{
					MDElement mdElement = mdCopy[iMD++];
					int nCopied = 0;
					for ( ; nCopied < mdElement.n && 0 < nMatch; nMatch--, nCopied++)
						reference[iRef++] = sequence[iRead++];
					if (nCopied == mdElement.n)
					{
						if (0 != mdElement.op)
						{
							reference[iRef++] = (byte) mdElement.op;
							iRead++;
							nMatch--;
						}
						else
							break;
					}
					else
					{
						iMD--;
						mdElement.n -= nCopied;
						break;
					}
				}
			// The 'M' case falls through to here, which only leaves the switch.
			default:
				break;
			}
		}
		return reference;
	}

	final static char opM = 'M', opD = 'D', opI = 'I', opS = 'S', opNull = 0;
	/**
	 * These bound createCigar's shift search and set the length of its scoring window.
	 */
	final static int nMaxInsertions = 8, nMaxDeletions = nMaxInsertions;
	final static int quickCheckLength = 10;

	/**
	 * Get the length of the leading soft clip of a cigar string
	 * Will return 0 if cigar does not start with an 'S' element
	 */
	static int seqLeftOffsetFromCigarString(String cigar)
	{
		if (null == cigar)
			return 0;
		int nameEnd = cigar.indexOf('\t');
		if (0 > nameEnd)
			nameEnd = cigar.length();
		int nS = cigar.substring(0, nameEnd).indexOf(opS);
		if (0 > nS)
			return 0;
		// Only a cigar that begins with "<digits>S" counts: "12S20M" gives 12, while "20M5S" gives
		// 0 because 'M' comes before the 'S'.
		for (int i = 0; i < nS; i++)
		{
			char c = cigar.charAt(i);
			if ('0' > c || '9' < c)
				return 0;
		}
		String sOffset = cigar.substring(0, nS);
		int nOffset = Integer.parseInt(sOffset);
		return nOffset;
	}

	/**
	 * Get the leading soft clip length corrected by all insertions (added) and deletions (subtracted)
	 */
	static int seqRightOffsetFromCigarString(String cigar)
	{
		if (null == cigar)
			return 0;
		// Digits accumulate in n until an op letter arrives, so "5S10M2I3M1D" gives 5 + 2 - 1 = 6.
		int right = seqLeftOffsetFromCigarString(cigar);
		int n = 0, end = cigar.indexOf('\t');
		if (0 > end)
			end = cigar.length();
		for (int i = 0; i < end; i++)
		{
			char c = cigar.charAt(i);
			if ('0' <= c && '9' >= c)
				n = n * 10 + (c - '0');
			else
			{
				switch (c)
				{
				case opI:
					right += n;
					break;
				case opD:
					right -= n;
					break;
				default:
					break;
				}
				n = 0;
			}
		}
		return right;
	}

	/**
	 * Maps a reference offset to a sequence index, counting S, I, M, = and X bases. The element
	 * that reaches refOffset has its overshoot removed if it consumes sequence. For "5S10M" and 4,
	 * S gives 5, then M gives ref 10 and insCnt 15, and 15 - 6 = 9. Returns -1 when the cigar
	 * covers fewer reference bases.
	 */
	static int seqOffsetFromCigarString(String cigar, int refOffset)
	{
		if (null == cigar)
			return 0;
		if (0 > refOffset)
			return -1;
		int ref = 0, insCnt = 0, value = 0;
		int nameEnd = cigar.indexOf('\t');
		if (0 > nameEnd)
			nameEnd = cigar.length();
		for (int i = 0; i < nameEnd; i++)
		{
			char c = cigar.charAt(i);
			if ('0' <= c && '9' >= c)
				value = value * 10 + (c - '0');
			else
			{
				int refInc = 0, insInc = 0;
				switch (c)
				{
				case 'M':
				case '=':
				case 'X':
					refInc += value;
					insInc += value;
					break;
				case 'I':
				case 'S':
					insInc = value;
					break;
				case 'D':
				case 'N':
					refInc += value;
					break;
				default:
					break;
				}
				insCnt += insInc;
				ref += refInc;
				value = 0;
				if (ref >= refOffset)
				{
					insCnt -= (0 != insInc ? ref - refOffset : 0);
					ref = refOffset;
					break;
				}
			}
		}
		return (ref == refOffset ? insCnt : -1);
	}

	/**
	 * The opposite of seqOffsetFromCigarString
	 * Given an offset (sequence position), return the position in the reference string
	 */
	static int refOffsetFromCigarString(String cigar, int seqOffset)
	{
		if (null == cigar)
			return 0;
		if (0 > seqOffset)
			return -1;
		int ref = 0, insCnt = 0, value = 0;
		int nameEnd = cigar.indexOf('\t');
		if (0 > nameEnd)
			nameEnd = cigar.length();
		for (int i = 0; i < nameEnd; i++)
		{
			char c = cigar.charAt(i);
			if ('0' <= c && '9' >= c)
				value = value * 10 + (c - '0');
			else
			{
				int refInc = 0, insInc = 0;
				switch (c)
				{
				case 'M':
				case '=':
				case 'X':
					refInc += value;
					insInc += value;
					break;
				case 'I':
				case 'S':
					insInc = value;
					break;
				case 'D':
				case 'N':
					refInc = value;
					break;
				default:
					break;
				}
				insCnt += insInc;
				ref += refInc;
				value = 0;
				if (insCnt >= seqOffset)
				{
					ref -= (0 != refInc ? insCnt - seqOffset : 0);
					insCnt = seqOffset;
					break;
				}
			}
		}
		return (insCnt == seqOffset ? ref : -1);
	}

	/*
	 * Returns the cigar with its first seqSize sequence bases turned into a soft clip
	 * (anything after a tab is dropped)
	 */
	static String shortenCigarStringLeft(String cigarIn, int seqSize)
	{
		if (null == cigarIn)
			return null;
		if (0 > seqSize)
			return null;
		int ref = 0, ins = 0, value = 0;
		StringBuffer cigarBuff = new StringBuffer();

		int nameEnd = cigarIn.indexOf('\t');
		if (0 > nameEnd)
			nameEnd = cigarIn.length();
		for (int i = 0; i < nameEnd; i++)
		{
			char c = cigarIn.charAt(i);
			if ('0' <= c && '9' >= c)
				value = value * 10 + (c - '0');
			else
			{
				int refInc = 0, insInc = 0;
				switch (c)
				{
				case 'M':
				case '=':
				case 'X':
					refInc += value;
					insInc += value;
					break;
				case 'I':
				case 'S':
					insInc = value;
					break;
				case 'D':
				case 'N':
					refInc += value;
					break;
				default:
					break;
				}
				ins += insInc;
				ref += refInc;
				// For "12S20M3D12M5I25M10S" and 36, the sequence counts run 12, 32, 32, 44. At 44
				// the excess of 8 gives "36S8M", followed by "5I25M10S", so the 3D is dropped. If
				// seqSize exceeds the whole sequence, the result is empty.
				if (ins >= seqSize) // This element completes the string
				{
					int excess = ins - seqSize;
					cigarBuff.append(seqSize).append('S');
					if (0 < excess)
						cigarBuff.append(excess).append(c);
					cigarBuff.append(cigarIn.substring(i + 1, nameEnd));
					break;
				}
				value = 0;
			}
		}
		return cigarBuff.toString();
	}

	/**
	 * Drops the first refSize reference bases of an MD tag, where each A, C, G or T letter counts
	 * as one base. "10A5" with 4 gives "6A5", and a tag of only "15" gives "11" from the tail
	 * step.
	 */
	static String shortenMDTagLeft(String mdStr, int refSize)
	{
		if (null == mdStr)
			return null;
		if (0 > refSize)
			return null;
		int ref = 0, value = 0;
		StringBuffer mdBuff = new StringBuffer();

		int mdLength = mdStr.length();
		for (int i = 0; i < mdLength; i++)
		{
			char c = mdStr.charAt(i);
			if ('0' <= c && '9' >= c)
				value = value * 10 + (c - '0');
			else
			{
				ref += value;
				switch (c)
				{
				case 'A':
				case 'C':
				case 'G':
				case 'T':
					ref++;
					break;
				default:
					break;
				}
				// A mismatch letter ending exactly at refSize is cut with the bases before it.
				if (ref - ('^' == c ? 0 : 1) >= refSize) // This element completes the string
				{
					mdBuff.append((ref - ('^' == c ? 0 : 1)) - refSize).append(c);
					mdBuff.append(mdStr.substring(i + 1, mdLength));
					return mdBuff.toString();
				}
				value = 0;
			}
		}
		mdBuff.append((ref + value) - refSize);
		return mdBuff.toString();
	}

	/**
	 * Returns seqSize unless the element reaching it is an insertion, in which case it returns the
	 * sequence count before that insertion minus one, at least 0. "10M5I10M" with 12 gives 15 - 5
	 * - 1 = 9. A cigar shorter than seqSize returns its total sequence length.
	 */
	static int validateCigarStringCut(String cigarIn, int seqSize)
	{
		if (null == cigarIn)
			return 0;
		if (0 > seqSize)
			return 0;
		int ref = 0, ins = 0, value = 0;

		int nameEnd = cigarIn.indexOf('\t');
		if (0 > nameEnd)
			nameEnd = cigarIn.length();
		for (int i = 0; i < nameEnd; i++)
		{
			char c = cigarIn.charAt(i);
			if ('0' <= c && '9' >= c)
				value = value * 10 + (c - '0');
			else
			{
				int refInc = 0, insInc = 0;
				switch (c)
				{
				case 'M':
				case '=':
				case 'X':
					refInc += value;
					insInc += value;
					break;
				case 'I':
				case 'S':
					insInc = value;
					break;
				case 'D':
				case 'N':
					refInc += value;
					break;
				default:
					break;
				}
				ins += insInc;
				ref += refInc;
				if (ins >= seqSize)
				{
					if ('I' == c)
					{
						int prev = ins - value - 1;
						return (0 < prev ? prev : 0);
					}
					return seqSize;
				}
				value = 0;
			}
		}
		return ins;
	}

	/**
	 * Keeps the first seqSize sequence bases and soft clips the rest. For main's
	 * "12S20M3D12M5I25M10S" with 36, it copies "12S20M3D", trims the next 12M to 4M, totals 84
	 * bases and appends "48S".
	 */
	static String shortenCigarStringRight(String cigarIn, int seqSize)
	{
		if (null == cigarIn)
			return null;
		if (0 > seqSize)
			return null;
		int ref = 0, ins = 0, value = 0;
		StringBuffer cigarBuff = new StringBuffer();

		boolean copying = true;
		int firstChar = cigarIn.indexOf('\t');
		if (0 > firstChar)
			firstChar = cigarIn.length();
		for (int i = 0; i < firstChar; i++)
		{
			char c = cigarIn.charAt(i);
			if ('0' <= c && '9' >= c)
				value = value * 10 + (c - '0');
			else
			{
				int refInc = 0, insInc = 0;
				switch (c)
				{
				case 'M':
				case '=':
				case 'X':
					refInc += value;
					insInc += value;
					break;
				case 'I':
				case 'S':
					insInc = value;
					break;
				case 'D':
				case 'N':
					refInc += value;
					break;
				default:
					break;
				}
				ins += insInc;
				ref += refInc;
				if (copying)
				{
					if (ins >= seqSize)
					{
						int used = value - (ins - seqSize); // This element completes the string
						if (0 < used)
							cigarBuff.append(used).append(c);
						copying = false;
					}
					else
					{
						cigarBuff.append(value).append(c);
					}
				}
				value = 0;
			}
		}
		cigarBuff.append(ins - seqSize).append('S');
		return cigarBuff.toString();
	}

	/**
	 * Keeps the first refSize reference bases of an MD tag. "10A5" with 4 gives "4"; with 12 it
	 * copies "10A" and the tail adds 1, giving "10A1".
	 */
	static String shortenMDTagRight(String mdStr, int refSize)
	{
		if (null == mdStr)
			return null;
		if (0 > refSize)
			return null;
		int ref = 0, value = 0;
		StringBuffer mdBuff = new StringBuffer();

		int mdLength = mdStr.length();
		for (int i = 0; i < mdLength; i++)
		{
			char c = mdStr.charAt(i);
			if ('0' <= c && '9' >= c)
				value = value * 10 + (c - '0');
			else
			{
				ref += value;
				switch (c)
				{
				case 'A':
				case 'C':
				case 'G':
				case 'T':
					ref++;
					break;
				default:
					break;
				}
				// A mismatch letter ending exactly at refSize is kept.
				if (ref - ('^' == c ? 0 : 1) >= refSize) // This element completes the string
				{
					int lastValue = value - (ref - ('^' == c ? 0 : 1) - refSize);
					if (0 != lastValue)
						mdBuff.append(lastValue);
					return mdBuff.toString();
				}
				// Deleted letters after '^' follow without a number before them.
				if (0 < i && '0' <= mdStr.charAt(i - 1) && '9' >= mdStr.charAt(i - 1))
					mdBuff.append(value);
				mdBuff.append(c);
				value = 0;
			}
		}
		int lastLen = (value + ref) - refSize, lastReadLength = value - lastLen;
		if (0 < lastReadLength)
			mdBuff.append(lastReadLength);
		return mdBuff.toString();
	}

	public static int editDistanceFromCigarAndMDTag(String cigar, String md)
	{
		int dist = 0;
		for (int i = 0; i < md.length(); i++)
		{
			switch (md.charAt(i))
			{
			case 'A':
			case 'C':
			case 'G':
			case 'T':
				dist++;
				break;
			default:
				break;
			}
		}
		int start = 0;
		while (0 <= start)
		{
			start = cigar.indexOf(opI, start + 1);
			int sign = 1;
			for (int i = start - 1; i >= 0; i--)
			{
				char c = cigar.charAt(i);
				if (c < '0' || c > '9')
					break;
				dist += sign * (c - '0');
				sign *= 10;
			}
		}
		return dist;
	}

	/**
	 * For 'R' returns the reference span (M, =, X, D, N); for any other letter returns the
	 * sequence length (M, =, X, I, S). main's cigar gives 60 and 84.
	 */
	static int lengthFromCigarString(String cigar, char c)
	{
		int ref = 0, ins = 0, value = 0;
		if (null == cigar)
			return 0;
		int nameEnd = cigar.indexOf('\t');
		if (0 > nameEnd)
			nameEnd = cigar.length();
		for (int i = 0; i < nameEnd; i++)
		{
			char cLoc = cigar.charAt(i);
			if ('0' <= cLoc && '9' >= cLoc)
				value = value * 10 + (cLoc - '0');
			else
			{
				int valueR = 0, valueS = 0;
				switch (cLoc)
				{
				case 'M':
				case '=':
				case 'X':
					valueS += value;
					valueR += value;
					break;
				case 'I':
				case 'S':
					valueS += value;
					break;
				case 'D':
				case 'N':
					valueR += value;
					break;
				default:
					break;
				}
				ref += valueR;
				ins += valueS;
				value = 0;
			}
		}
		return ('R' == c ? ref : ins);
	}

	/**
	 * Reads the integer after "NM:i:" up to the next tab. Returns -1 when the tag is absent and 0
	 * for null.
	 */
	static int editDistanceFromCigarString(String cigar)
	{
		if (null == cigar)
			return 0;
		int distanceStart = cigar.indexOf(EDIT_DIST_TAG);
		if (0 > distanceStart)
			return -1;
		distanceStart += EDIT_DIST_TAG.length();
		int sEnd = cigar.indexOf("\t", distanceStart);
		if (0 > sEnd)
			sEnd = cigar.length();
		int distance = Integer.parseInt(cigar.substring(distanceStart, sEnd));
		return distance;
	}

	public static void main(String[] args)
	{
		String cigar = "12S20M3D12M5I25M10S";
		int cutIns = 36;
		int lengthSeq = lengthFromCigarString(cigar, 'S');
		System.out.println(cigar + "\tlengthS: " + lengthSeq + "\tlengthR: " + lengthFromCigarString(cigar, 'R'));
		System.out.println("shortened left by  " + cutIns + ": " + shortenCigarStringLeft(cigar, cutIns));
		System.out.println("shortened right to " + cutIns + ": " + shortenCigarStringRight(cigar, cutIns));
		System.out.println("shortened right by " + cutIns + ": " + shortenCigarStringRight(cigar, lengthSeq - cutIns));
	}

	final static String EDIT_DIST_TAG = "NM:i:";

	public final class CigarElement
	{
		final char op;
		final short n;

		CigarElement(short nIn, char opIn)
		{
			n = nIn;
			op = opIn;
		}
	}

	/**
	 * An MD entry: op 0 is a run of n matches, '^' holds deleted letters in value, and any other
	 * op is a mismatch letter after n matches.
	 */
	public final class MDElement
	{
		final char op;
		/**
		 * Not final because refFromReadAndCigar lowers n on its copies.
		 */
		short n;
		final String value;

		MDElement(short inLen, char inOp, String inValue)
		{
			n = inLen;
			op = inOp;
			value = inValue;
		}

		MDElement(MDElement mdCopy)
		{
			n = mdCopy.n;
			op = mdCopy.op;
			value = mdCopy.value;
		}
	}

	/**
	 * initialOffset is set only when createCigar realigns the start, and an editDistance of -1
	 * means unset.
	 */
	int initialOffset = 0, editDistance = -1;

	ArrayList<CigarElement> cigarElements = new ArrayList<CigarElement>();
	ArrayList<MDElement> mdElements = new ArrayList<MDElement>();
}
