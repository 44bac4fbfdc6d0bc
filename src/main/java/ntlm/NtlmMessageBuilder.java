/*
 * Builds NTLM authentication values from primitives that a CryptoProvider supplies by name: an MD4
 * password hash, an NTLMv2 hash keyed with it, RC4 encryption, a client blob and an HMAC-MD5
 * response over that blob. Any CryptoException is rethrown as an unchecked NtlmException. toBytes
 * turns strings into bytes with a fixed charset and treats null as empty.
 */
package ntlm;

import java.nio.charset.Charset;
import java.util.Random;

import buffer.Buffer;
import buffer.Endian;
import crypto.CryptoCipher;
import crypto.CryptoDigest;
import crypto.CryptoException;
import crypto.CryptoMac;
import crypto.CryptoProvider;
import errors.NtlmException;
import smb.SmbConstants;

public class NtlmMessageBuilder {
	private final Random random;
	private final CryptoProvider factory;

	public NtlmMessageBuilder(Random random, CryptoProvider factory) {
		this.random = random;
		this.factory = factory;
	}

	private CryptoCipher createRc4(byte[] rc4key) {
		try {
			CryptoCipher rc4 = factory.getCipher("RC4");
			rc4.init(CryptoCipher.Mode.ENCRYPT, rc4key);
			return rc4;
		} catch (CryptoException e) {
			throw new NtlmException(e);
		}
	}

	static final byte[] LMKEY = {
			(byte) 0x33, (byte) 0x76, (byte) 0x62, (byte) 0x7B, (byte) 0x56, (byte) 0x20, (byte) 0x66, (byte) 0x16
	};

	public static final Charset CHARSET = SmbConstants.DEFAULT_CHARSET;

	public static byte[] toBytes(String value) {
		if(value == null) {
			return new byte[]{};
		}
		return value.getBytes(CHARSET);
	}

	public byte[] md4Hash(String plainText, String user, String domain) {
		final byte[] plainData = toBytes(plainText);
		try {
			CryptoDigest digest = factory.getDigest("MD4");
			digest.update(plainData);

			return digest.digest();
		} catch (CryptoException e) {
			throw new NtlmException(e);
		}
	}

	public byte[] ntlmv2Hash(String plainTextPassword, String user, String domain) {
		byte[] md4Hash = md4Hash(plainTextPassword, user, domain);
		// HMAC-MD5 keyed with the MD4 password hash, computed over the upper-cased user bytes
		// followed by the domain bytes; a null domain adds no bytes.
		final byte[] identity = toBytes(user.toUpperCase());
		final byte[] hostname = toBytes(domain);
		return hmacMd5(md4Hash, identity, hostname);
	}

	public byte[] rc4Encrypt(byte[] rc4Key, byte[] encryptedKey) {
		CryptoCipher rc4 = createRc4(rc4Key);
		byte[] encrypted = new byte[encryptedKey.length];
		try {
			// update writes from offset 0 and returns its byte count, so doFinal continues right
			// after it; the output has the same length as the input.
			rc4.doFinal(encrypted, rc4.update(encryptedKey, 0, encryptedKey.length, encrypted, 0));
		} catch (CryptoException e) {
			throw new NtlmException(e);
		}
		return encrypted;
	}

	public byte[] createBlob(byte[] targetInfo) {
		final byte[] clientNonce = new byte[8];
		random.nextBytes(clientNonce);
		long time = timing.TimeStamps.now();
		byte[] targetInformation = (targetInfo != null) ? targetInfo : new byte[0];

		byte[] blobSignature = {(byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00};
		// Written little-endian: the two signature bytes, a zero UInt16, a zero UInt32, the
		// timestamp as a long, the random 8-byte nonce, a zero UInt32, the target info and a final
		// zero UInt32. The fresh nonce makes every blob differ.
		Buffer out = new Buffer.PlainBuffer(Endian.LE);
		out.putByte(blobSignature[0]);
		out.putByte(blobSignature[1]);
		out.putUInt16(0);
		out.putUInt32(0L);
		out.putLong(time);
		out.putRawBytes(clientNonce);
		out.putUInt32(0L);
		out.putRawBytes(targetInformation);
		out.putUInt32(0L);
		return out.getCompactData();
	}

	public byte[] computeMac(byte[] responseKeyNt, byte[] serverChallenge, byte[] blob) {
		// The response is the MAC followed by the blob; HMAC-MD5 gives 16 bytes, so a 40-byte blob
		// yields a 56-byte response.
		byte[] mac = hmacMd5(responseKeyNt, serverChallenge, blob);
		byte[] response = new byte[mac.length + blob.length];
		System.arraycopy(mac, 0, response, 0, mac.length);
		System.arraycopy(blob, 0, response, mac.length, blob.length);
		return response;
	}

	public byte[] hmacMd5(byte[] key, byte[]... datas) {
		try {
			CryptoMac hmac = factory.getMac("HmacMD5");
			hmac.init(key);
			// Arrays are fed in order, so the MAC equals one over their concatenation; with no
			// arrays it covers empty input.
			for(byte[] data : datas) {
				hmac.update(data);
			}
			return hmac.doFinal();
		} catch (CryptoException e) {
			throw new NtlmException(e);
		}
	}
}
