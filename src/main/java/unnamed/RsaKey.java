package unnamed;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;

public class RsaKey
{
	// ---- constants ----
	
	public static final DerDecoder.Oid rsaOid = new DerDecoder.Oid("rsaEncryption", 1, 2, 840, 113549, 1, 1, 1);
	
	public static final Provider provider;
	
	public static String signatureAlgorithm;
	
	public static String cipherTransform;
	
	// Detect the provider specific algorithm and transform names.
	static
	{
		// Get the provider for the signature generation.
		provider = ProviderLoader.getProvider(
			"Signature.SHA1withRSAandMGF1", 
			"Cipher.RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
	
		if (provider != null)
		{
			signatureAlgorithm = "SHA1withRSAandMGF1";
			cipherTransform = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
		}
		else
		{
			signatureAlgorithm = "SHA1withRSA";
			cipherTransform = "RSA/ECB/OAEPPadding";
		}		
	}	
	
	
	// ---- constructor ----
	
	/**
	 * Constructs a new RSA key.
	 */
	private RsaKey
	(
		final DerDecoder.Oid algorithmId,
		final BigInteger modulus,
		final int publicExponent,
		final BigInteger privateExponent,
		final BigInteger primeP,
		final BigInteger primeQ,
		final BigInteger primeExpP,
		final BigInteger primeExpQ,
		final BigInteger crtCoefficient
	)
	{
		this.algorithmId = algorithmId;
		this.modulus = modulus;
		this.publicExponent = publicExponent;
		this.privateExponent = privateExponent;
		this.primeP = primeP;
		this.primeQ = primeQ;
		this.primeExpP = primeExpP;
		this.primeExpQ = primeExpQ;
		this.crtCoefficient = crtCoefficient;
	}
	
	
	// ---- fields ----
	
	/**
	 * The algorithm's object identifier.
	 */
	public final DerDecoder.Oid algorithmId;
	
	
	/**
	 * The modulus.
	 */
	public final BigInteger modulus;
	
	
	/**
	 * The public exponent.
	 */
	public final int publicExponent;
	
	
	/**
	 * The private exponent.
	 */
	public final BigInteger privateExponent;
	
	
	/** 
	 * The prime p. 
	 */
	public final BigInteger primeP;
	
	
	/**
	 * The prime q. 
	 */
	public final BigInteger primeQ;
	
	
	/**
	 * The prime exponent p;
	 */
	public final BigInteger primeExpP;
	
	
	/**
	 * The prime exponent q. 
	 */
	public final BigInteger primeExpQ;
	
	
	/**
	 * The CRT coefficient.
	 */
	public final BigInteger crtCoefficient;
	
	
	// ---- methods ----

	private static BigInteger processSignedInteger(final ByteSink byteSink, final BigInteger origIntValue)
	{
		BigInteger intValue = origIntValue;

		// Call the callback if given.
		if (byteSink != null)
		{
			// Get a read/write copy of the integer as number byte array.
			final byte[] bytes = intValue.toByteArray();
			final byte[] copyOfBytes = Arrays.copyOf(bytes, bytes.length);

			// Does the number have a leading zero byte?
			if (copyOfBytes[0] == 0)
			{
				byteSink.mask(copyOfBytes, 2, copyOfBytes.length - 2);
			}
			else
			{
				byteSink.mask(copyOfBytes, 1, copyOfBytes.length - 1);
			}

			// Assign the new number.
			intValue = new BigInteger(copyOfBytes);
		}

		return intValue;
	}
	

	/**
	 * Parses an RSA private key from a BER byte array.
	 *
	 * @param ber The byte array.
	 * @param byteSink An optional callback that processes the bytes of each integer.
	 * @return The RSA private key.
	 */
	public static RsaKey parsePrivateKey(final byte[] ber, final ByteSink byteSink)
	{
		// Decode the SEQUENCE
		final Object decoded = DerDecoder.decode(ber);
		assert (decoded instanceof ArrayList);
		final ArrayList privateKeyInfo = (ArrayList)decoded;
		
		assert (privateKeyInfo.size() == 3);
		
		// Check version number
		assert (privateKeyInfo.get(0) instanceof Number);
		final Number version = (Number)privateKeyInfo.get(0);
		assert (version.intValue() == 0);
		
		// Decode the algorithm identifier SEQUENCE
		assert (privateKeyInfo.get(1) instanceof ArrayList);
		final ArrayList identifier = (ArrayList)privateKeyInfo.get(1);
		assert (identifier.size() == 2);
		
		assert (identifier.get(0) instanceof DerDecoder.Oid);
		final DerDecoder.Oid algorithmId = (DerDecoder.Oid)identifier.get(0);

		// Field must be a OBJECT IDENTIFIER
		assert (rsaOid.equals(algorithmId));

		// Field may be NULL or parameters
		assert (identifier.get(1) == null);

		// Decode the key 
		assert (privateKeyInfo.get(2) instanceof byte[]);
		final byte[] pk = (byte[])privateKeyInfo.get(2);

		final Object decodedKey = DerDecoder.decode(pk);
		assert (decodedKey instanceof ArrayList);
		final ArrayList seq = (ArrayList)decodedKey;
		
		assert (seq.size() == 9);
		
		// Check version number
		assert (seq.get(0) instanceof Number);
		final Number version2 = (Number)seq.get(0);
		assert (version2.intValue() == 0);
		
		assert (seq.get(1) instanceof BigInteger);
		final BigInteger modulusBigInteger = (BigInteger)seq.get(1);
		
		assert (seq.get(2) instanceof Integer);
		final int publicExponent = (Integer)seq.get(2);
		
		assert (seq.get(3) instanceof BigInteger);
		final BigInteger privateExponentBigInteger = (BigInteger)seq.get(3);
		
		assert (seq.get(4) instanceof BigInteger);
		final BigInteger primePbigInteger = (BigInteger)seq.get(4);
		
		assert (seq.get(5) instanceof BigInteger);
		final BigInteger primeQbigInteger = (BigInteger)seq.get(5);
		
		assert (seq.get(6) instanceof BigInteger);
		final BigInteger primeExponentPbigInteger = (BigInteger)seq.get(6);
		
		assert (seq.get(7) instanceof BigInteger);
		final BigInteger primeExponentQbigInteger = (BigInteger)seq.get(7);
		
		assert (seq.get(8) instanceof BigInteger);
		final BigInteger crtCoefficientBigInteger = (BigInteger)seq.get(8);
		
		
		// Process the signed integers.
		final BigInteger modulus = processSignedInteger(byteSink, modulusBigInteger);		
		final BigInteger privateExponent = processSignedInteger(byteSink, privateExponentBigInteger);
		final BigInteger primeP = processSignedInteger(byteSink, primePbigInteger);
		final BigInteger primeQ = processSignedInteger(byteSink, primeQbigInteger);
		final BigInteger primeExpP = processSignedInteger(byteSink, primeExponentPbigInteger);
		final BigInteger primeExpQ = processSignedInteger(byteSink, primeExponentQbigInteger);
		final BigInteger crtCoefficient = processSignedInteger(byteSink, crtCoefficientBigInteger);
		
		
		return
			new RsaKey
			( 
				rsaOid, 
				modulus,
				publicExponent,
				privateExponent,
				primeP,
				primeQ,
				primeExpP,
				primeExpQ,
				crtCoefficient				
			);
	}

	
	/**
	 * Returns a key factory instance for generating private and public RSA keys.
	 */
	private static synchronized KeyFactory keyFactory()
	{
		try
		{
			// Use the detected provider if it is available.
			return (provider != null) 
			       ? KeyFactory.getInstance("RSA", provider)
			       : KeyFactory.getInstance("RSA");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new UnsupportedOperationException
			(
				"No RSA cryptographic support in this Java runtime.", e
			);
		}
	}

	
	/**
	 * Returns an instance of a RSA cipher.
	 */
	private static synchronized Cipher cipherInstance()
	{
		try
		{
			// Use the detected provider if it is available.
			return (provider != null) 
			       ? Cipher.getInstance(cipherTransform, provider)
			       : Cipher.getInstance(cipherTransform);
		}
		catch (final Exception e)
		{
			throw new UnsupportedOperationException
			(
				"No RSA cryptographic support in this Java runtime.", e
			);
		}
	}
	

	/**
	 * Generates the RSA private key.
	 * @return the RSA private key
	 */
	private RSAPrivateKey buildPrivateKey()
	{
		try
		{
			// Generate the RSA private key.
			final KeyFactory keyFactory = keyFactory();
			return (RSAPrivateKey)keyFactory.generatePrivate
			(
				new RSAPrivateCrtKeySpec
				(
					modulus,
					BigInteger.valueOf(publicExponent),
					privateExponent,
					primeP,
					primeQ,
					primeExpP,
					primeExpQ,
					crtCoefficient
				)
			);
		}
		catch (InvalidKeySpecException e)
		{ 
			throw new UnsupportedOperationException
			(
				"Failed to generate the RSA private key.",
				e
			);
		}
	}

	
	/**
	 * Generates the RSA public key.
	 * @return the RSA public key
	 */
	private RSAPublicKey buildPublicKey()
	{
		try
		{
			// Generate the RSA public key.
			final KeyFactory keyFactory = keyFactory();
			return (RSAPublicKey)keyFactory.generatePublic
			(
				new RSAPublicKeySpec
				(
					modulus, 
					BigInteger.valueOf(publicExponent)
				)
			);
		}
		catch (InvalidKeySpecException e)
		{ 
			throw new UnsupportedOperationException
			(
				"Failed to generate the RSA public key.", 
				e
			);
		}
	}
	
	
	/**
	 * Generates a cipher instance for encrypting with the public key.
	 */
	public final Cipher encryptCipher()
	{
		final Cipher cipher = cipherInstance();
		
		try
		{
			// Generate the RSA public key and initialize the cipher for encrypting with that key.
			cipher.init(Cipher.ENCRYPT_MODE, buildPublicKey());
			return cipher;
		}
		catch (final Exception e)
		{
			throw new UnsupportedOperationException
			(
				"Failed to generate the RSA encryption cipher from the public key.",
				e
			);
		}
	}
	

	/**
	 * Generates a cipher instance for decrypting with the private key.
	 */	
	public final Cipher decryptCipher()
	{
		final Cipher cipher = cipherInstance();

		try
		{
			// Generate the RSA private key and initialize the cipher for decrypting with that key.
			cipher.init(Cipher.DECRYPT_MODE, buildPrivateKey());
			return cipher;
		}
		catch (final Exception e)
		{
			throw new UnsupportedOperationException
			(
				"Failed to generate the RSA decryption cipher from the private key.",
				e
			);
		}
	}	
	
	
	// ---- nested types ----
	
	/**
	 * Callback that processes a range of the bytes of an integer in place.
	 */
	public interface ByteSink
	{
		void mask(byte[] buffer, int offset, int length);
	}
}
