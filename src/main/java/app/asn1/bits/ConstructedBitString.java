/*
 * Models a BIT STRING as a data payload plus a count of unused trailing bits, and parses both
 * primitive and constructed encodings into that one form. The parser strips the leading
 * unused-bits byte from the single primitive content, or from every nested segment before joining
 * the rest. The constructor validates the count and caches the bits as booleans. The encoder
 * writes the merged form back as one unused-bits byte followed by the payload, and its length
 * method must stay in step with that.
 */
package app.asn1.bits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import asn1.Asn1Exception;
import asn1.Asn1InputStream;
import asn1.Asn1ObjectEncoder;
import asn1.Asn1ObjectParser;
import asn1.Asn1OutputStream;
import checks.Preconditions;
import codec.EncoderFactory;
import codec.ParserFactory;
import types.Asn1Identifier;
import types.Asn1Object;

public class ConstructedBitString extends BitStringBase {
    /**
     * Bits unpacked once in the constructor from bytes and unusedBitCount; later reads use this
     * cache.
     */
    private boolean[] bits;
    private int unusedBitCount;

    private ConstructedBitString(Asn1Identifier asn1Identifier, byte[] content, int unusedBitCount) {
        super(asn1Identifier, content);
        // A negative count (the parsed byte is signed) or one above 7 is rejected, and with an
        // empty payload only 0 passes.
        Preconditions.checkArgument(unusedBitCount >= 0 && unusedBitCount <= 7 && unusedBitCount <= content.length * 8, "Invalid number of unused bits in ASN.1 BIT STRING: %s", unusedBitCount);
        this.unusedBitCount = unusedBitCount;
        this.bits = initBits();
    }

    /**
     * Needs bytes and unusedBitCount to be set first, which the constructor does before calling
     * it.
     */
    private boolean[] initBits() {
        int bitCount = getBitCount();
        boolean[] bitArray = new boolean[bitCount];
        for (int i = 0; i < bitCount; i++) {
            bitArray[i] = getBit(i);
        }
        return bitArray;
    }

    @Override // types.Asn1Object
    protected String contentToString() {
        return Arrays.toString(this.bits);
    }

    /**
     * The nested segments were merged into one payload when parsed, so there is no nested
     * encoding left to parse: the bit string is its only element.
     */
    @Override // java.lang.Iterable
    public Iterator iterator() {
        return Collections.singletonList(this).iterator();
    }

    @Override // types.Asn1Object
    public boolean[] getValue() {
        // Returns a copy so callers cannot change the cached array.
        boolean[] bitArray = this.bits;
        return Arrays.copyOf(bitArray, bitArray.length);
    }

    public boolean getBit(int i) {
        // Bits are numbered most significant first: bit 10 reads byte 1 with mask 1 << 5, that is
        // 0x20.
        byte b = this.bytes[i / 8];
        return ((1 << (7 - (i % 8))) & b) != 0;
    }

    public int getBitCount() {
        // For example, 3 payload bytes with 4 unused bits give 20 bits.
        return (this.bytes.length * 8) - this.unusedBitCount;
    }

    public static class ConstructedBitStringEncoder extends Asn1ObjectEncoder {
        public ConstructedBitStringEncoder(EncoderFactory encoderFactory) {
            super(encoderFactory);
        }

        @Override // asn1.Asn1ObjectEncoder
        public void encode(Asn1Object asn1Object, Asn1OutputStream asn1OutputStream) throws IOException {
            writeContent((ConstructedBitString) asn1Object, asn1OutputStream);
        }

        @Override // asn1.Asn1ObjectEncoder
        public int encodedLength(Asn1Object asn1Object) {
            return contentLength((ConstructedBitString) asn1Object);
        }

        public void writeContent(ConstructedBitString constructedBitString, Asn1OutputStream asn1OutputStream) throws IOException {
            // Always written in single-segment form, however many segments were parsed.
            asn1OutputStream.write(constructedBitString.unusedBitCount);
            asn1OutputStream.write(constructedBitString.bytes);
        }

        public int contentLength(ConstructedBitString constructedBitString) {
            // One extra byte for the unused-bits count that is written first.
            return constructedBitString.bytes.length + 1;
        }
    }

    public static class ConstructedBitStringParser extends Asn1ObjectParser {
        public ConstructedBitStringParser(ParserFactory parserFactory) {
            super(parserFactory);
        }

        @Override // asn1.Asn1ObjectParser
        public ConstructedBitString parse(Asn1Identifier asn1Identifier, byte[] content) {
            int i = 0;
            // Primitive form: the first byte is the unused-bit count and the rest is the payload.
            if (!asn1Identifier.isConstructed()) {
                Preconditions.checkArgument(content.length > 0, "Expected at least one content byte in ASN.1 BIT STRING, got: %s", content.length);
                byte unusedBits = content[0];
                return new ConstructedBitString(asn1Identifier, Arrays.copyOfRange(content, 1, content.length), unusedBits);
            }
            try {
                Asn1InputStream asn1InputStream = new Asn1InputStream(this.parserFactory, content);
                ConstructedBitString constructedBitString;
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Each nested segment starts with its own unused-bits byte; only the last one counts.
                    while (asn1InputStream.available() > 0) {
                        Asn1Identifier readIdentifier = asn1InputStream.readIdentifier();
                        // Every segment must carry the outer tag; a nested object of another type
                        // is rejected.
                        Preconditions.checkArgument(readIdentifier.getTag() == asn1Identifier.getTag(), "Expected an ASN.1 BIT STRING as Constructed object, got: %s", readIdentifier);
                        byte[] readContent = asn1InputStream.readContent(asn1InputStream.readLength());
                        Preconditions.checkArgument(readContent.length > 0, "Expected at least one content byte in nested ASN.1 BIT STRING, got: %s", readContent.length);
                        // Drops each segment's leading count byte, so segments 00 AA and 04 F0
                        // give the payload AA F0.
                        byteArrayOutputStream.write(readContent, 1, readContent.length - 1);
                        // Nothing left to read marks the last segment; in the example above its
                        // count of 4 leaves 12 bits. With no segments at all the count stays 0 and
                        // the result is empty.
                        if (asn1InputStream.available() <= 0) {
                            i = readContent[0];
                        }
                    }
                    constructedBitString = new ConstructedBitString(asn1Identifier, byteArrayOutputStream.toByteArray(), i);
                } catch (Throwable failure) {
                    try {
                        asn1InputStream.close();
                    } catch (Throwable closeFailure) {
                        failure.addSuppressed(closeFailure);
                    }
                    throw failure;
                }
                asn1InputStream.close();
                return constructedBitString;
            } catch (IOException e) {
                throw new Asn1Exception(e, "Unable to parse Constructed ASN.1 BIT STRING");
            }
        }
    }
}
