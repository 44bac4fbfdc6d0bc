/*
 * Writes the payload of an SMB_COM_NEGOTIATE request: a zero byte, a 16-bit byte count, then each
 * dialect string preceded by a buffer format byte of 2 and null-terminated.
 */
package smb;

import packets.SmbCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import dialects.Dialect;

import constants.SmbConstants;

import buffers.PacketWriter;

/**
 * SMB_COM_NEGOTIATE
 */
public class SmbNegotiateCommand extends SmbCommand
{
	private Set<Dialect> dialects;

	public SmbNegotiateCommand(Set<Dialect> inDialects)
	{
		this.dialects = inDialects;
	}

	@Override
	public void writePayload(PacketWriter inWriter)
	{
		inWriter.putByte((byte) 0);
		// SMB 2.002 is always offered
		List<String> dialectStrings = new ArrayList<String>();
		dialectStrings.add("SMB 2.002");
		// The second dialect is added unless the set holds only SMB_2_0_2; an empty set also adds
		// it.
		if (dialects.size() > 1 || !dialects.contains(Dialect.SMB_2_0_2)) {
			dialectStrings.add("SMB 2.???");
		}

		// Counts one byte per character. With both strings, the total is (2+9)+(2+9)=22.
		int dialectsSize = 0;
		for (String s : dialectStrings) {
			dialectsSize += 2; // 1 for buffer format + 1 for null termination
			dialectsSize += s.length();
		}
		inWriter.putUInt16(dialectsSize); // Size of the dialect list in bytes
		for (String s : dialectStrings) {
			inWriter.putByte((byte) 2); // Buffer format
			inWriter.putNullTerminatedString(s, SmbConstants.ENCODING);
		}
	}

	@Override
	public String toString()
	{
		return "SMB_COM_NEGOTIATE";
	}
}
