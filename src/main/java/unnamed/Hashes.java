package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class provides various hash functions.
 */
public final class Hashes 
{
   private static boolean isSha1(final String hashName) 
   {
      return (Comparators.ignoreCase.compare(hashName, "SHA-1") == 0);
   }

   /**
    * Generates a digest using a certain name of the hash algorithm.
    * The data is always read from the start of the buffer; the offset is not used.
    * @param name Name of the algorithm to use.
    * @param buffer The buffer with the data to generate the checksum from.
    * @param offset The offset within the buffer.
    * @param length The length of the buffer data.
    * @return The hash value.
    */
   private static byte[] digest(final String name, final byte[] buffer, final int offset, final int length) 
   {
      byte[] result;
      
      if (buffer == null || length <= 0) 
      {
         if (isSha1(name)) 
            throw new UnsupportedOperationException("not implemented");
            
         // Return the SHA-256 hash of empty data.
         result = new byte[] {
            (byte)0xe3, (byte)0xb0, (byte)0xc4, (byte)0x42, (byte)0x98, (byte)0xfc, (byte)0x1c, (byte)0x14, (byte)0x9a, (byte)0xfb, (byte)0xf4, (byte)0xc8, (byte)0x99, (byte)0x6f, (byte)0xb9, (byte)0x24,
            (byte)0x27, (byte)0xae, (byte)0x41, (byte)0xe4, (byte)0x64, (byte)0x9b, (byte)0x93, (byte)0x4c, (byte)0xa4, (byte)0x95, (byte)0x99, (byte)0x1b, (byte)0x78, (byte)0x52, (byte)0xb8, (byte)0x55 };
      }
      
      else 
      {
         try 
         {
            final MessageDigest md = java.security.MessageDigest.getInstance(isSha1(name) ? "SHA-1" : "SHA-256");
            md.update(buffer, 0, length);
            result = md.digest();
         }

         catch (final NoSuchAlgorithmException e) 
         {
            result = new byte[32];
        }
      }
	    
      return result;
   }


   /**
    * Generates a SHA-256 digest. 
    * @param buffer The buffer with the data to hash.
    * @return The hash value.
    */
   public static byte[] sha256(final byte[] buffer) 
   {
	   return digest("SHA-256", buffer, 0, buffer != null ? buffer.length : 0);
   }   
}
