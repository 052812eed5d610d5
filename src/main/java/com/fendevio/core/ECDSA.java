/*
 * Parses a DER-encoded PKCS#8 elliptic-curve private key into a private scalar and a public point
 * on one fixed curve, then turns them into JCA key objects for signing and verifying. decode walks
 * the nested structure, hands sensitive byte ranges to a caller-supplied masker, and builds an
 * immutable instance. createSigner and createVerifier each convert the stored numbers into keys
 * through a KeyFactory and return a freshly initialized Signature. The structural checks are Java
 * assert statements, so they run only when assertions are enabled.
 */
package com.fendevio.core;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Map;

import unnamed.ByteUtils;
import unnamed.DerDecoder;
import unnamed.ProviderLoader;

// Notes:
// - only support 256-bit prime ECC
// - only support the prime256v1 (NIST P-256 / secp256r1) curve
/*
 The decoded key is a PKCS#8 PrivateKeyInfo holding an ECPrivateKey:

 PrivateKeyInfo ::= SEQUENCE {
   version                   INTEGER, -- 0
   privateKeyAlgorithm       AlgorithmIdentifier,
   privateKey                OCTET STRING -- DER-encoded ECPrivateKey
 }

 AlgorithmIdentifier ::= SEQUENCE {
   algorithm  OBJECT IDENTIFIER, -- id-ecPublicKey
   parameters OBJECT IDENTIFIER  -- prime256v1
 }

 ECPrivateKey ::= SEQUENCE {
   version        INTEGER, -- 1
   privateKey     OCTET STRING,
   publicKey  [1] BIT STRING
 }
*/
public class ECDSA {
  // constants
  public static final DerDecoder.Oid ecPublicKeyOid = new DerDecoder.Oid("id-ecPublicKey", 1, 2, 840, 10045, 2, 1); 

  /**
   * Constructor order is curve OID, prime, coefficient a, coefficient b, generator x, generator y,
   * order, cofactor, seed; values whose first byte has its high bit set carry a leading zero byte
   * so that BigInteger(byte[]), which reads two's complement, yields a positive number.
   */
  public static final CurveParameters p256Parameters = new CurveParameters(
    new DerDecoder.Oid("prime256v1", 1, 2, 840, 10045, 3, 1, 7),
    new BigInteger(ByteUtils.parseBytes("00ffffffff00000001000000000000000000000000ffffffffffffffffffffffff")),
    new BigInteger(ByteUtils.parseBytes("00ffffffff00000001000000000000000000000000fffffffffffffffffffffffc")),
    new BigInteger(ByteUtils.parseBytes("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b")),
    new BigInteger(ByteUtils.parseBytes("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296")),
    new BigInteger(ByteUtils.parseBytes("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5")),
    new BigInteger(ByteUtils.parseBytes("00ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551")),
    1,
    ByteUtils.parseBytes("c49d360886e704936a6678e1139d26b7819f7e90")
  );
  
  public static interface ByteMasker {
    /**
     * decode calls this with an array, a start index and a count, then keeps using the same
     * arrays, so any in-place change stays visible to it.
     */
    public void mask(byte[] bytes, int sensitiveIndex, int sensitiveLength);
  }
  
  /**
   * Set once by the private constructor, whose only caller is decode, so curve is always
   * p256Parameters.
   */
  public final CurveParameters curve;
  public final BigInteger privateKey;
  public final BigInteger publicX;
  public final BigInteger publicY;

  private ECDSA(CurveParameters curve, BigInteger privateKey, BigInteger publicX, BigInteger publicY) {
    this.curve = curve;
    this.privateKey = privateKey;
    this.publicX = publicX;
    this.publicY = publicY;
  }

  /**
   * Works in two DER passes: the outer PrivateKeyInfo is decoded first, then its third element is
   * decoded again to reach the inner ECPrivateKey. The asserts and casts expect SEQUENCEs as
   * ArrayList, INTEGERs as Integer, OCTET STRINGs as byte[] and the tagged field as a Map.Entry
   * keyed by its tag number. With assertions disabled, malformed input can surface as
   * ClassCastException or IndexOutOfBoundsException instead.
   */
  public static ECDSA decode(byte[] der, ByteMasker masker) {    
    final Object decoded = DerDecoder.decode(der);
    
    assert decoded instanceof ArrayList<?>;
    final ArrayList<?> ecPrivateKeyInfo = (ArrayList<?>)decoded;
    
    assert ecPrivateKeyInfo.size() == 3;
    
    assert ecPrivateKeyInfo.get(0) instanceof Integer;
    assert (Integer)ecPrivateKeyInfo.get(0) == 0;
    
    assert ecPrivateKeyInfo.get(1) instanceof ArrayList<?>;
    
    final ArrayList<?> ecAlgorithmIdentifier = (ArrayList<?>)ecPrivateKeyInfo.get(1);
    
    assert ecAlgorithmIdentifier.size() == 2;
    
    // Both OIDs must match exactly; the curve is never taken from the input, p256Parameters is
    // always used.
    assert ecPublicKeyOid.equals(ecAlgorithmIdentifier.get(0));
    assert p256Parameters.oid.equals(ecAlgorithmIdentifier.get(1));
    
    assert ecPrivateKeyInfo.get(2) instanceof byte[];
    
    final Object decodedPrivateKey = DerDecoder.decode((byte[])ecPrivateKeyInfo.get(2));
    assert decodedPrivateKey instanceof ArrayList<?>;
    
    final ArrayList<?> privateKey = (ArrayList<?>)decodedPrivateKey;
    assert privateKey.size() == 3;
    assert privateKey.get(0) instanceof Integer;
    assert (Integer)privateKey.get(0) == 1;

    assert privateKey.get(1) instanceof byte[];

    byte[] ecPrivateKey = (byte[])privateKey.get(1);
    
    // The scalar may arrive as 32 bytes or as 33 with one extra leading byte, so later offsets are
    // computed from the length minus 32.
    assert ecPrivateKey.length == 32 || ecPrivateKey.length == 33;

    // The start index is length - 32 + 1, which is 1 for 32 bytes and 2 for 33, so the 31 masked
    // bytes are always the last 31 of the scalar. This runs before the BigInteger is built, so any
    // in-place change becomes part of privateKey.
    masker.mask(ecPrivateKey, ecPrivateKey.length - 32 + 1, 31);
    
    assert privateKey.get(2) instanceof Map.Entry<?, ?>;
    
    Map.Entry<?, ?> pair = (Map.Entry<?, ?>)privateKey.get(2);
    assert (Integer)pair.getKey() == 1;

    assert pair.getValue() instanceof DerDecoder.BitString;
    
    DerDecoder.BitString bitString = (DerDecoder.BitString)pair.getValue();
    assert bitString.unusedBits == 0;
    // These checks pin the layout the copies below rely on: no padding bits, x at indices 1 to 32
    // and y at 33 to 64.
    assert bitString.bytes.length == 65;
    assert bitString.bytes[0] == 4;
    
    // Each call covers 31 bytes starting one past a coordinate's first byte, x from index 2 and y
    // from index 34.
    masker.mask(bitString.bytes, 2, 31);
    masker.mask(bitString.bytes, 34, 31);
    
    // the public key is an uncompressed point (04 || X || Y) with X and Y
    // being the first and second half of the remaining bytes
    byte[] xPublicKey = new byte[((bitString.bytes[1] & 128) != 0 ? 33 : 32)];
    // When the coordinate's first byte has its high bit set, the array gets one extra leading zero
    // byte so new BigInteger(byte[]) stays positive; a first byte of 0x80 gives a 33-byte array
    // filled from offset 1.
    ByteUtils.copyBytes(xPublicKey, xPublicKey.length - 32, bitString.bytes, 1, 32);
    
    byte[] yPublicKey = new byte[((bitString.bytes[33] & 128) != 0 ? 33 : 32)];
    ByteUtils.copyBytes(yPublicKey, yPublicKey.length - 32, bitString.bytes, 33, 32);
    
    // The private scalar uses the signum constructor, so it reads as unsigned whatever its leading
    // byte; the coordinates rely on the padding above.
    return new ECDSA(p256Parameters, new BigInteger(1, ecPrivateKey), new BigInteger(xPublicKey), new BigInteger(yPublicKey));
  }

  private static Provider provider() {
    return ProviderLoader.getProvider("Signature.SHA1withECDSA", "KeyFactory.EC");
  }

  /**
   * Synchronized on the ECDSA class, like signature(); each call gets a new KeyFactory, and a
   * missing EC algorithm becomes an unchecked UnsupportedOperationException.
   */
  private static synchronized KeyFactory keyFactory() {
    try {
      return KeyFactory.getInstance("EC", provider());
    } catch(NoSuchAlgorithmException e) {
      throw new UnsupportedOperationException("No Elliptic Curve (EC) Cryptographic support in this Java runtime.", e);
    }
  }

  /**
   * Each call returns a separate Signature, so a signer and a verifier never share state.
   */
  private static synchronized Signature signature() {
    try {
      return Signature.getInstance("SHA1withECDSA", provider());
    } catch(Exception e) {
      throw new UnsupportedOperationException("No Elliptic Curve(EC) Cryptographic support in this Java runtime.", e);
    }
  }

  private ECPrivateKey toPrivateKey() {
    try {
      return (ECPrivateKey)keyFactory().generatePrivate(new ECPrivateKeySpec(privateKey, curve.toParameterSpec()));
    } catch(InvalidKeySpecException e) {
      throw new UnsupportedOperationException("Failed to generate the EC private key.", e);
    }
  }

  /**
   * The stored point goes to the KeyFactory unchanged; a spec the provider rejects surfaces as
   * UnsupportedOperationException.
   */
  private ECPublicKey toPublicKey() {
    try {
      return (ECPublicKey)keyFactory().generatePublic(new ECPublicKeySpec(new ECPoint(publicX, publicY), curve.toParameterSpec()));
    } catch(InvalidKeySpecException e) {
      throw new UnsupportedOperationException("Failed to generate the EC public key.", e);
    }
  }
  
  /**
   * Returns a Signature already in sign mode, ready for update and sign; every failure, key
   * conversion included, is rethrown as UnsupportedOperationException.
   */
  public final Signature createSigner() {
    try {
      final Signature signature = signature();
      signature.initSign(toPrivateKey());
      return signature;
    } catch(Exception e) {
      throw new UnsupportedOperationException("No ECDSA (SHA-256 with ECDSA) digital signature support in this Java runtime.", e);
    }
  }

  public final Signature createVerifier() {
    try {
      final Signature signature = signature();
      signature.initVerify(toPublicKey());
      return signature;
    } catch(Exception e) {
      throw new UnsupportedOperationException("No ECDSA (SHA-256 with ECDSA) digital signature support in this Java runtime.", e);
    }
  }

  /**
   * Immutable holder of curve constants; the seed array is kept by reference, not copied.
   */
  public static final class CurveParameters {
    public final DerDecoder.Oid oid;
    public final BigInteger prime, curveA, curveB, generatorX, generatorY, order;
    public final int cofactor;
    public final byte[] seed;

    public CurveParameters(DerDecoder.Oid oid, BigInteger prime, BigInteger curveA, BigInteger curveB, BigInteger generatorX, BigInteger generatorY, BigInteger order, int cofactor, byte[] seed) {
      this.oid = oid;
      this.prime = prime;
      this.curveA = curveA;
      this.curveB = curveB;
      this.generatorX = generatorX;
      this.generatorY = generatorY;
      this.order = order;
      this.cofactor = 1;
      this.seed = seed;
    }

    /**
     * Builds a new spec on every call; both key conversions use it.
     */
    public final ECParameterSpec toParameterSpec() {
      return new ECParameterSpec(
        new EllipticCurve(new ECFieldFp(prime), curveA, curveB, seed),
        new ECPoint(generatorX, generatorY),
        order,
        cofactor
      );
    }
  }
}
