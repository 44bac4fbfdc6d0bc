/*
 * Protocol buffer nano message with eighteen optional int32 fields numbered 1 to 18, each held as
 * a nullable Integer where null means absent. computeSerializedSize and writeTo both visit only
 * the set fields in number order and then defer to the superclass for extensions and unknown
 * fields. mergeFrom reads tags until the input ends. The computed size must match the bytes
 * writeTo emits, so a field added to one of the three methods needs the same change in the other
 * two.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

public final class OptionsMessage extends ExtendableMessageNano implements Cloneable {
	private Integer value1;
	private Integer value2;
	private Integer value3;
	private Integer value4;
	private Integer value5;
	private Integer value6;
	private Integer value7;
	private Integer value8;
	private Integer value9;
	private Integer value10;
	private Integer value11;
	private Integer value12;
	private Integer value13;
	private Integer value14;
	private Integer value15;
	private Integer value16;
	private Integer value17;
	private Integer value18;
	public OptionsMessage() {
		this.value1 = null;
		this.value2 = null;
		this.value3 = null;
		this.value4 = null;
		this.value5 = null;
		this.value6 = null;
		this.value7 = null;
		this.value8 = null;
		this.value9 = null;
		this.value10 = null;
		this.value11 = null;
		this.value12 = null;
		this.value13 = null;
		this.value14 = null;
		this.value15 = null;
		this.value16 = null;
		this.value17 = null;
		this.value18 = null;
		// Unknown fields are stored only when mergeFrom meets one.
		this.unknownFieldData = null;
		// -1 marks the serialized size as not yet computed.
		this.cachedSize = -1;
	}
	@java.lang.Override
	protected final int computeSerializedSize() {
		int result = super.computeSerializedSize();
		// Each set field costs its tag plus its value as a varint: value1 = 5 takes 2 bytes, field
		// 16 needs a two-byte tag and so takes 3, and negative values take 10 value bytes.
		if(value1 != null) result += CodedOutputByteBufferNano.computeInt32Size(1,value1);
		if(value2 != null) result += CodedOutputByteBufferNano.computeInt32Size(2,value2);
		if(value3 != null) result += CodedOutputByteBufferNano.computeInt32Size(3,value3);
		if(value4 != null) result += CodedOutputByteBufferNano.computeInt32Size(4,value4);
		if(value5 != null) result += CodedOutputByteBufferNano.computeInt32Size(5,value5);
		if(value6 != null) result += CodedOutputByteBufferNano.computeInt32Size(6,value6);
		if(value7 != null) result += CodedOutputByteBufferNano.computeInt32Size(7,value7);
		if(value8 != null) result += CodedOutputByteBufferNano.computeInt32Size(8,value8);
		if(value9 != null) result += CodedOutputByteBufferNano.computeInt32Size(9,value9);
		if(value10 != null) result += CodedOutputByteBufferNano.computeInt32Size(10,value10);
		if(value11 != null) result += CodedOutputByteBufferNano.computeInt32Size(11,value11);
		if(value12 != null) result += CodedOutputByteBufferNano.computeInt32Size(12,value12);
		if(value13 != null) result += CodedOutputByteBufferNano.computeInt32Size(13,value13);
		if(value14 != null) result += CodedOutputByteBufferNano.computeInt32Size(14,value14);
		if(value15 != null) result += CodedOutputByteBufferNano.computeInt32Size(15,value15);
		if(value16 != null) result += CodedOutputByteBufferNano.computeInt32Size(16,value16);
		if(value17 != null) result += CodedOutputByteBufferNano.computeInt32Size(17,value17);
		if(value18 != null) result += CodedOutputByteBufferNano.computeInt32Size(18,value18);
		return result;
	}
	@java.lang.Override
	public final OptionsMessage clone() {
		try {
			// The shallow copy shares the Integer objects, which are immutable, so setting a field
			// on either copy leaves the other unchanged.
			OptionsMessage clone = (OptionsMessage) super.clone();
			return clone;
		} catch (CloneNotSupportedException ex) {
			// Unreachable in practice because the class implements Cloneable.
			throw new AssertionError(ex);
		}
	}
	@java.lang.Override
	public final MessageNano mergeFrom(CodedInputByteBufferNano nano) throws InvalidProtocolBufferNanoException {
		while(true) {
			// A tag is the field number shifted left by three with wire type 0 for varints, so
			// field 1 gives 8 and field 18 gives 144. A tag of 0 means the input is exhausted.
			int tag = nano.readTag();
			switch(tag) {
				case 0:
					return this;
				case 8:
					// A field seen twice keeps the last value read, and merging never clears a
					// field that is already set.
					this.value1 = nano.readInt32();
					break;
				case 16:
					this.value2 = nano.readInt32();
					break;
				case 24:
					this.value3 = nano.readInt32();
					break;
				case 32:
					this.value4 = nano.readInt32();
					break;
				case 40:
					this.value5 = nano.readInt32();
					break;
				case 48:
					this.value6 = nano.readInt32();
					break;
				case 56:
					this.value7 = nano.readInt32();
					break;
				case 64:
					this.value8 = nano.readInt32();
					break;
				case 72:
					this.value9 = nano.readInt32();
					break;
				case 80:
					this.value10 = nano.readInt32();
					break;
				case 88:
					this.value11 = nano.readInt32();
					break;
				case 96:
					this.value12 = nano.readInt32();
					break;
				case 104:
					this.value13 = nano.readInt32();
					break;
				case 112:
					this.value14 = nano.readInt32();
					break;
				case 120:
					this.value15 = nano.readInt32();
					break;
				case 128:
					this.value16 = nano.readInt32();
					break;
				case 136:
					this.value17 = nano.readInt32();
					break;
				case 144:
					this.value18 = nano.readInt32();
					break;
				default:
					// Unrecognized tags are skipped and kept by the superclass; a false result,
					// for a tag that can't be skipped, ends the merge.
					if(!super.storeUnknownField(nano,tag)) {
						return this;
					}
					break;
			}
		}
	}
	@java.lang.Override
	public final void writeTo(CodedOutputByteBufferNano nano) throws CodedOutputByteBufferNano.OutOfSpaceException {
		if(value1 != null) nano.writeInt32(1,value1);
		if(value2 != null) nano.writeInt32(2,value2);
		if(value3 != null) nano.writeInt32(3,value3);
		if(value4 != null) nano.writeInt32(4,value4);
		if(value5 != null) nano.writeInt32(5,value5);
		if(value6 != null) nano.writeInt32(6,value6);
		if(value7 != null) nano.writeInt32(7,value7);
		if(value8 != null) nano.writeInt32(8,value8);
		if(value9 != null) nano.writeInt32(9,value9);
		if(value10 != null) nano.writeInt32(10,value10);
		if(value11 != null) nano.writeInt32(11,value11);
		if(value12 != null) nano.writeInt32(12,value12);
		if(value13 != null) nano.writeInt32(13,value13);
		if(value14 != null) nano.writeInt32(14,value14);
		if(value15 != null) nano.writeInt32(15,value15);
		if(value16 != null) nano.writeInt32(16,value16);
		if(value17 != null) nano.writeInt32(17,value17);
		if(value18 != null) nano.writeInt32(18,value18);
		// Extensions and unknown fields are written after the numbered fields.
		super.writeTo(nano);
	}
}
