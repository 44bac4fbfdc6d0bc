/*
 * Base for the bit-string objects that keeps the raw content bytes and lets each object be
 * iterated. When the identifier's encoding is constructed, iteration re-parses those bytes as a
 * SEQUENCE through the parser factory and yields the nested objects. Otherwise the object yields
 * only itself.
 */
package app.asn1.bits;

import java.util.Collections;
import java.util.Iterator;

import options.ParserOptions;
import sequence.ConstructedSequence;
import types.Asn1Encoding;
import types.Asn1Identifier;
import types.Asn1Object;

public abstract class BitStringBase extends Asn1Object implements Iterable {
    protected byte[] bytes;

    public BitStringBase(Asn1Identifier asn1Identifier, byte[] bytes) {
        super(asn1Identifier);
        this.bytes = bytes;
    }

    @Override // java.lang.Iterable
    public Iterator iterator() {
        // Constructed content is parsed as a sequence of nested objects.
        if (this.identifier.getEncoding() == Asn1Encoding.CONSTRUCTED) {
            Asn1Identifier asn1Identifier = Asn1Identifier.SEQUENCE;
            return ((ConstructedSequence) asn1Identifier.getParserFactory(new ParserOptions()).parse(asn1Identifier, this.bytes)).iterator();
        }
        return Collections.singletonList(this).iterator();
    }
}
