/*
 * Declares closing, disconnecting by handle and sending a packet by handle; BluetoothConnection2
 * implements it.
 */
package unnamed;

public interface Connection
{
  public abstract void close();
  
  public abstract void disconnect(Object paramObject);
  
  public abstract void sendPacket(Object paramObject, byte[] paramArrayOfByte);
  
  public static interface Session {}
}
