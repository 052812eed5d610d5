/*
 * Builds and parses a 258-byte exchange record. The record is a 2-byte cipher key identifier
 * followed by 256 bytes of RSA ciphertext. The ciphertext covers a 72-byte zero-padded signature
 * and 140 signed bytes: the signature key identifier, two 16-byte nonces and a 106-byte payload.
 * The public constructors draw fresh random values, sign them, check their own signature and
 * encrypt the result, throwing on errors. fromParts joins three 86-byte chunks and runs the
 * decrypt-and-verify constructor, which stores any error in failure instead of throwing.
 * Identifiers in KeyHolder.keySeeds and KeyHolder.signSeeds select the key at the same index in
 * rsaKeys and signingKeys.
 */
package com.fendevio.protocol;

import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;

import unnamed.ByteUtils;
import unnamed.Hashes;
import unnamed.KeyHolder;
import unnamed.RsaKey;
import unnamed.Logger2;

/**
 * <p>Exchange data made of two random nonces and a random payload, signed with a SHA1withECDSA key and encrypted with
 * an RSA key.  Both keys are selected by a 2-byte identifier that travels with the data.  The DER-encoded ASN.1
 * signature is between <code>69 <= n <= 72</code> bytes long and is zero padded to 72 bytes.</p>
 */
public class SecurityExchangeData {


    /**
     * Null after a successful generation or a parse that verified; otherwise holds the cause, and
     * fields the parser had not reached are null or 0.
     */
    public final Exception failure;

    /**
     * SHA-256 of randomPayload alone; the nonces and key identifiers do not contribute.
     */
    public final byte[] fingerprint;
    public final byte[] nonceA;
    public final byte[] nonceB;
    public final byte[] randomPayload;
    public final short cipherKeyId;
    /**
     * Exact DER signature without padding, 69 to 72 bytes long.
     */
    public final byte[] signatureBytes;
    public final short signatureKeyId;
    /**
     * 258 bytes: the 2-byte cipher key identifier in clear, then the 256-byte ciphertext.
     */
    public final byte[] encryptedData;


    // generates data with randomly selected signature and cipher keys
    public SecurityExchangeData() {
        // The casts select the private generating constructor; its three array parameters are
        // ignored, and null identifiers make each key be picked at random.
        this((byte[]) null, null, null, (Short) null, (Short) null);
    }

    // generates data with the given signature and cipher keys
    public SecurityExchangeData(short signKeyIdentifier, short cipherKeyIdentifier) {
        // A 0 identifier still means random selection; an unknown non-zero identifier makes the
        // generating constructor throw IllegalArgumentException.
        this((byte[]) null, null, null, new Short(signKeyIdentifier), new Short(cipherKeyIdentifier));
    }

    /**
     * Parses a received record after copying it to exactly 258 bytes, truncating or zero padding.
     * Each error path stores an exception in failure and returns early, so callers must check
     * failure before trusting the other fields.
     */
    private SecurityExchangeData(final byte[] encryptedData) {

        // **********************************************
        // decrypting
        // **********************************************

        this.encryptedData = Arrays.copyOf(encryptedData, 258);

        // Byte 0-1        RSA key identifier
        // Byte 2-257      RSA encrypted data
        this.cipherKeyId = (short)(ByteUtils.readInt(this.encryptedData, 0, 2) & 0xFFFF);
        // The index found for the clear-text identifier selects the matching RSA key in
        // KeyHolder.rsaKeys.
        final int keyIndex = KeyHolder.indexOf(this.cipherKeyId, KeyHolder.keySeeds);

        // A negative index means the identifier is unknown; the remaining final fields still have
        // to be assigned before the return.
        if (keyIndex < 0) {
            failure = new IllegalStateException(String.format(Locale.ROOT,
                    "Received data indicates it was encrypted using RSA cipher key with identifier %d (0x%x) but this is " +
                    "not a valid cipher key identifier.", this.cipherKeyId, this.cipherKeyId & 0x0000FFFF));
            this.signatureKeyId = 0;
            this.signatureBytes = null;
            this.fingerprint = null;
            this.randomPayload = null;
            this.nonceA = null;
            this.nonceB = null;
            return;
        }


        final Cipher cipher = KeyHolder.rsaKeys[keyIndex].decryptCipher();

        final byte[] data;
        try {
            // Decrypts the 256 bytes after the identifier; the layout below reads the first 212
            // plaintext bytes (72 + 140).
            data = cipher.doFinal(this.encryptedData, 2, this.encryptedData.length - 2);
        } catch (Exception e) {
            failure = new UnsupportedOperationException("Failed to decrypt exchange data", e);
            this.signatureKeyId = 0;
            this.signatureBytes = null;
            this.fingerprint = null;
            this.randomPayload = null;
            this.nonceA = null;
            this.nonceB = null;
            return;
        }


        // **********************************************
        // verifying
        // **********************************************

        final byte[] signData = new byte[72];
        // Plaintext bytes 0-71 hold the zero-padded signature.
        ByteUtils.copyBytes(signData, 0, data, 0, 72);

        final byte[] signedData = new byte[140];
        // Plaintext bytes 72-211 are the signed bytes, kept whole because the verifier needs
        // exactly what was signed.
        ByteUtils.copyBytes(signedData, 0, data, 72, 140);


        // Decrypted bytes 0-71      DER encoded signature, zero padded to 72 bytes
        // Decrypted bytes 72-211    signed data:
        //   Bytes in range 0-1        signature key identifier
        //   Bytes in range 2-17       nonceA
        //   Bytes in range 18-33      nonceB
        //   Bytes in range 34-139     random payload
        final int signatureLength = (0x000000FF & signData[1]) + 2;
        // The DER SEQUENCE length byte at index 1 plus 2 for the tag and length bytes gives the
        // full size; e.g. signData[1] = 0x44 (68) gives 70, within range, and 0x46 (70) gives 72,
        // meaning no padding.
        final int minSignatureLength = 69;
        final int maxSignatureLength = 72;

        if (signatureLength < minSignatureLength || signatureLength > maxSignatureLength) {
            this.failure = new IllegalStateException(String.format(Locale.ROOT,
                    "Invalid signature: the length reported in the DER-encoded ASN.1 signature data " +
                    "n = %d is outside the allowed range %d <= n <= %d", signatureLength, minSignatureLength,
                    maxSignatureLength));
            this.signatureKeyId = 0;
            this.signatureBytes = null;
            this.fingerprint = null;
            this.randomPayload = null;
            this.nonceA = null;
            this.nonceB = null;
            return;
        }

        // Padding is cut off because verification needs the exact DER bytes.
        if (signatureLength < maxSignatureLength) {
            // Copy only the portion representing ASN.1 DER encoded signature and no padding bytes.
            this.signatureBytes = Arrays.copyOfRange(signData, 0, signatureLength);
        } else {
            // signatureLength == maxSignatureLength
            // Copy everything because padding bytes are not present.
            this.signatureBytes = signData;
        }
        // Read before verification, so this and the fields below are filled even when verification
        // later fails.
        this.signatureKeyId = (short)(ByteUtils.readInt(signedData, 0, 2) & 0xFFFF);

        final byte[] seeds = new byte[138];
        // The 138 bytes after the identifier split into 16 + 16 + 106.
        ByteUtils.copyBytes(seeds, 0, signedData, 2, 138);

        this.nonceA = new byte[16];
        ByteUtils.copyBytes(this.nonceA, 0, seeds, 0, this.nonceA.length);

        this.nonceB = new byte[16];
        ByteUtils.copyBytes(this.nonceB, 0, seeds, this.nonceA.length, this.nonceB.length);

        this.randomPayload = new byte[106];
        ByteUtils.copyBytes(this.randomPayload, 0, seeds, this.nonceA.length + this.nonceB.length, this.randomPayload.length);
        // Computed from data not yet verified; only a null failure shows the signature matched.
        this.fingerprint = Hashes.sha256(this.randomPayload);

        final int signKeyIndex = KeyHolder.indexOf(this.signatureKeyId, KeyHolder.signSeeds);

        // Unknown signature key: nonces, payload and fingerprint stay populated, but failure is
        // set.
        if (signKeyIndex < 0) {
            failure = new IllegalStateException(String.format(Locale.ROOT,
                    "Received data indicates it was signed using signature key with identifier %d (0x%x) but " +
                    "this is not a valid signature key identifier.", this.signatureKeyId, this.signatureKeyId & 0x0000FFFF));
            return;
        }

        // The verifier covers all 140 signed bytes, including the identifier, so a changed
        // identifier also fails verification.
        final Signature signer = KeyHolder.signingKeys[signKeyIndex].createVerifier();
        boolean verified;
        try {
            signer.update(signedData);
            verified = signer.verify(signatureBytes);
        } catch (Exception e) {
            failure = new UnsupportedOperationException("Failed to verify signature", e);
            return;
        }

        // This branch is the only parse path that clears failure.
        if (!verified) {
            failure = new IllegalStateException("Invalid signature");
        } else {
            // success
            failure = null;
        }
    }

    /**
     * Signs and encrypts privately generated random data.
     * @param signatureKeyId      signature key identifier, or null or 0 to select one at random
     * @param cipherKeyIdentifier cipher key identifier, or null or 0 to select one at random
     */
    private SecurityExchangeData(
        final byte[] dummy, final byte[] dummy2, final byte[] dummy3,
        final Short signatureKeyId,
        final Short cipherKeyIdentifier)
    {

        // **********************************************
        // randomizing
        // **********************************************

        final SecureRandom random = new SecureRandom();

        // Allocated once and refilled on each pass, so the fields keep the values from the last
        // pass.
        this.nonceA = new byte[16];
        this.nonceB = new byte[16];
        this.randomPayload = new byte[106];

        // Up to 10 passes to produce a signature that also passes the matching verifier.
        final int maxVerificationAttempts = 10;
        int attempt = 0;

        int signKeyIndex = -1;
        byte[] signature = null;
        byte[] signedData = null;

        // Each pass draws new nonces and payload and, when no identifier was given, a new random
        // signature key.
        for (; attempt < maxVerificationAttempts; ++attempt) {
            random.nextBytes(this.nonceA);
            random.nextBytes(this.nonceB);
            random.nextBytes(this.randomPayload);

            // 138 bytes: nonceA, nonceB, then the payload, the order the parser splits them back
            // in.
            final byte[] seeds = new byte[this.nonceA.length + this.nonceB.length + this.randomPayload.length];
            ByteUtils.copyBytes(seeds, 0, this.nonceA, 0, this.nonceA.length);
            ByteUtils.copyBytes(seeds, this.nonceA.length, this.nonceB, 0, this.nonceB.length);
            ByteUtils.copyBytes(seeds, this.nonceA.length + this.nonceB.length,
                    this.randomPayload, 0, this.randomPayload.length);


            // **********************************************
            // signing
            // **********************************************

            if (signatureKeyId == null || signatureKeyId == 0) {
                // selects a new pseudo-random signature id
                signKeyIndex = random.nextInt(KeyHolder.signSeedCount);

            } else {
                // uses a supplied signature id
                signKeyIndex = KeyHolder.indexOf(signatureKeyId, KeyHolder.signSeeds);
                // An unknown non-zero identifier throws on the first pass instead of retrying.
                if (signKeyIndex < 0)
                    throw new IllegalArgumentException(String.format(Locale.ROOT,
                            "Invalid signatureKeyIdentifier %d (0x%04x)", signatureKeyId,
                            signatureKeyId & 0x0000FFFF));
            }

            // The signature key identifier is part of the signed data.
            signedData = new byte[2 + seeds.length];

            // Put signature identifier in buffer.
            ByteUtils.writeInt(KeyHolder.signSeeds[signKeyIndex] & 0x0000FFFF, signedData, 0, 2);
            // Put nonces and payload in buffer.
            ByteUtils.copyBytes(signedData, 2, seeds, 0, seeds.length);

            // Create signature.
            Signature signer = KeyHolder.signingKeys[signKeyIndex].createSigner();

            try {
                signer.update(signedData);

                signature = signer.sign();

            } catch (Exception e) {
                throw new UnsupportedOperationException("Failed to generate signature", e);
            }

            // A length outside 69..72 throws rather than retrying; the parser rejects such lengths
            // as well.
            if (signature.length < 69 || signature.length > 72)
            {
                throw new IllegalStateException(String.format(Locale.ROOT,
                        "Signature generated by algorithm %s produced n = %d bytes; expected: %d <= n <= %d",
                        "SHA1withECDSA", signature.length, 69, 72));
            }


            // **********************************************
            // verifying
            // **********************************************

            Signature verifyer = KeyHolder.signingKeys[signKeyIndex].createVerifier();

            try {
                verifyer.update(signedData);
                // A failed or throwing verification starts another pass with fresh random data.
                if (!verifyer.verify(signature))
                    continue;
            } catch (Exception e) {
                continue;
            }

            // On success attempt holds the index of the passing pass.
            break;
        }

        // attempt counts the passes that failed; e.g. success on the third pass leaves attempt =
        // 2, and the log reports 3.
        if (attempt > 0) {
            if (attempt > maxVerificationAttempts) {
                throw new UnsupportedOperationException(String.format(Locale.ROOT,
                        "Failed to generate self-verifying exchange data, even after %d attempts", attempt));
            }
            Logger2.getInstance().info(".ctor",
                    "security exchange data took %d attempts", attempt + 1);
        }

        this.signatureKeyId = KeyHolder.signSeeds[signKeyIndex];
        this.signatureBytes = signature;

        // The transmitted signature is always padded to 72 bytes.
        final byte[] paddedSignature;

        // Padding to 72 bytes keeps the plaintext at 212 bytes; the parser finds the real length
        // from the DER header, not from the zeros.
        if (this.signatureBytes.length >= 69
                    && signatureBytes.length < 72)
        {
            // Create a new buffer that is padded with 0s after the signature.
            paddedSignature = new byte[72];
            ByteUtils.copyBytes(paddedSignature, 0, this.signatureBytes, 0, this.signatureBytes.length);

        } else if (this.signatureBytes.length != 72)
        {
            // There's a programming problem if this exception occurs.
            throw new IllegalStateException(
                    String.format(Locale.ROOT, "Signature generated by algorithm %s produced n" +
                    " = %d bytes; expected: %d <= n <= %d", "SHA1withECDSA"
                                , this.signatureBytes.length
                                , 69
                                , 72));

        } else {
            // A 72-byte signature needs no padding and is used as is.
            paddedSignature = this.signatureBytes;
        }



        // fill the data with the padded signature followed by the signed data
        final byte[] data = new byte[paddedSignature.length + signedData.length];

        ByteUtils.copyBytes(data, 0, paddedSignature, 0, paddedSignature.length);
        // Plaintext layout matches the parser: signature at 0-71, signed bytes at 72-211.
        ByteUtils.copyBytes(data, paddedSignature.length, signedData, 0, signedData.length);

        int keyIndex;

        // Null or 0 picks a cipher key at random.
        if (cipherKeyIdentifier == null || cipherKeyIdentifier == 0) {
            keyIndex = random.nextInt(KeyHolder.keySeedCount);

        } else {
            keyIndex = KeyHolder.indexOf(cipherKeyIdentifier, KeyHolder.keySeeds);
            if (keyIndex < 0)
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                        "Invalid cipherKeyIdentifier %d (0x%04x)", cipherKeyIdentifier,
                        cipherKeyIdentifier & 0x0000FFFF));
        }

        this.cipherKeyId = KeyHolder.keySeeds[keyIndex];

        // Encrypts with the RSA key paired with the chosen identifier.
        final Cipher cipher = KeyHolder.rsaKeys[KeyHolder.indexOf(KeyHolder.keySeeds[keyIndex], KeyHolder.keySeeds)].encryptCipher();

        final byte[] encryptedData;
        try {
            encryptedData = cipher.doFinal(data);
        } catch (Exception e) {
            throw new UnsupportedOperationException("Failed to encrypt signed data", e);
        }

        // The ciphertext must be 256 bytes so that with the 2-byte prefix the record is 258 bytes,
        // which equals fromParts' 3 × 86.
        if (encryptedData.length != 256)
            throw new IllegalStateException(String.format(Locale.ROOT,
                    "Encrypted data generated by %s algorithm produced %d " +
                    "bytes; expected: %d", RsaKey.cipherTransform, encryptedData.length,
                    256));

        this.encryptedData = new byte[encryptedData.length + 2];

        // The identifier goes in clear so the receiver can pick the decryption key before
        // decrypting.
        ByteUtils.writeInt(KeyHolder.keySeeds[keyIndex] & 0x0000FFFF, this.encryptedData, 0, 2);
        ByteUtils.copyBytes(this.encryptedData, 2, encryptedData, 0, encryptedData.length);
        this.fingerprint = Hashes.sha256(randomPayload);
        this.failure = null;
    }





    /**
     * Constructs a {@code SecurityExchangeData} from received data in three parts of 86 bytes each.
     */
    public static SecurityExchangeData fromParts(
        byte[] prepend, byte[] append, byte[] reservedBytes
    ) {
        // Three 86-byte chunks make 258 bytes, the size the parsing constructor expects, joined in
        // argument order.
        final byte[] data = new byte[258];

        ByteUtils.copyBytes(data, 0, prepend, 0, 86);
        ByteUtils.copyBytes(data, 86, append, 0, 86);
        ByteUtils.copyBytes(data, 172, reservedBytes, 0, 86);

        // Returns an instance even when parsing fails; callers check failure.
        return new SecurityExchangeData(data);
    }


    public static byte[] getNonceA(final SecurityExchangeData data) {
        return data == null ? null : data.nonceA;
    }


    /**
     * Null data gives null. When decrypting, returns nonceB itself (16 bytes). When encrypting,
     * returns a new 32-byte array of nonceB followed by the first 16 payload bytes.
     */
    public static byte[] getKeyMaterial(final SecurityExchangeData data, final boolean encrypting) {
        final byte[] keyMaterial = data == null ? null : encrypting
                   ? new byte[32]
                   : data.nonceB;

        if (data != null && encrypting) {

            ByteUtils.copyBytes(keyMaterial, 0, data.nonceB, 0,
                    Math.min(data.nonceB.length, keyMaterial.length));
            // Starts at offset 16 (nonceB.length) and copies 32 - 16 = 16 payload bytes.
            ByteUtils.copyBytes(keyMaterial, data.nonceB.length, data.randomPayload, 0,
                    keyMaterial.length - data.nonceB.length);
        }
        return keyMaterial;

    }


    public static byte[] getFingerprint(final SecurityExchangeData data) {
        return data == null ? null : data.fingerprint;
    }

}
