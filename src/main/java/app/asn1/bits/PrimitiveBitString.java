/*
 * Keeps a BIT STRING's content bytes exactly as received, with no unused-bits handling. The parser
 * stores the content unchanged and the encoder writes it back byte for byte, so parsing then
 * encoding round-trips the content. Any leading unused-bits byte therefore stays inside bytes and
 * shows up in getValue and toString output.
 */
package app.asn1.bits;

import java.io.IOException;
import java.util.Arrays;

import asn1.Asn1ObjectEncoder;
import asn1.Asn1ObjectParser;
import asn1.Asn1OutputStream;
import codec.EncoderFactory;
import codec.ParserFactory;
import types.Asn1Identifier;
import types.Asn1Object;

public class PrimitiveBitString extends BitStringBase {
    public PrimitiveBitString(Asn1Identifier asn1Identifier, byte[] content) {
        super(asn1Identifier, content);
    }

    public PrimitiveBitString(byte[] content) {
        // Uses the standard BIT STRING identifier when the caller supplies none.
        super(Asn1Identifier.BIT_STRING, content);
    }

    @Override // types.Asn1Object
    protected String contentToString() {
        return Arrays.toString(this.bytes);
    }

    @Override // types.Asn1Object
    public byte[] getValue() {
        byte[] content = this.bytes;
        // A copy, so changes made by the caller never reach the stored content.
        return Arrays.copyOf(content, content.length);
    }

    public static class PrimitiveBitStringEncoder extends Asn1ObjectEncoder {
        public PrimitiveBitStringEncoder(EncoderFactory encoderFactory) {
            super(encoderFactory);
        }

        @Override // asn1.Asn1ObjectEncoder
        public void encode(Asn1Object asn1Object, Asn1OutputStream asn1OutputStream) throws IOException {
            writeContent((PrimitiveBitString) asn1Object, asn1OutputStream);
        }

        @Override // asn1.Asn1ObjectEncoder
        public int encodedLength(Asn1Object asn1Object) {
            return contentLength((PrimitiveBitString) asn1Object);
        }

        public void writeContent(PrimitiveBitString primitiveBitString, Asn1OutputStream asn1OutputStream) throws IOException {
            asn1OutputStream.write(primitiveBitString.bytes);
        }

        public int contentLength(PrimitiveBitString primitiveBitString) {
            // No extra byte, unlike the constructed encoder, since nothing is prepended.
            return primitiveBitString.bytes.length;
        }
    }

    public static class PrimitiveBitStringParser extends Asn1ObjectParser {
        public PrimitiveBitStringParser(ParserFactory parserFactory) {
            super(parserFactory);
        }

        @Override // asn1.Asn1ObjectParser
        public PrimitiveBitString parse(Asn1Identifier asn1Identifier, byte[] content) {
            // The content array is stored as given, not copied.
            return new PrimitiveBitString(asn1Identifier, content);
        }
    }
}
