/*
 * Wraps a BluetoothSocket to move fixed 100-byte packets. readPacket loops until exactly 100 bytes
 * have arrived, writePacket writes a whole buffer, and close ignores IOException.
 */
package unnamed;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

public class PacketSocket
{
  static String TAG = PacketSocket.class.getSimpleName();
  BluetoothSocket socket;
  
  public PacketSocket(BluetoothSocket bluetoothSocket)
  {
    this.socket = bluetoothSocket;
  }
  
  public final void close()
  {
    try
    {
      this.socket.close();
    }
    catch (IOException localIOException) {}
  }
  
  public final boolean readPacket(byte[] paramArrayOfByte)
  {
    boolean bool = false;
    Log.d(TAG, "readPacket");
    int i;
    int j;
    // Each read continues at offset i. The loop ends at 100 bytes, at end of stream or on an
    // IOException, and only a full 100 bytes returns true. The buffer must hold at least 100
    // bytes.
    for (i = 0; i < 100; i += j)
    {
      try
      {
        j = this.socket.getInputStream().read(paramArrayOfByte, i, 100 - i);
      }
      catch (IOException localIOException)
      {
        return bool;
      }
      if (j < 0) {
        break;
      }
    }
    if (i == 100) {
      bool = true;
    }
    return bool;
  }
  
  public final void writePacket(byte[] paramArrayOfByte)
  {
    Log.d(TAG, "sendPacket");
    try
    {
      // Writes the whole array whatever its length; failures are only logged, so the caller sees
      // no error.
      this.socket.getOutputStream().write(paramArrayOfByte);
    }
    catch (IOException localIOException)
    {
      Log.d(TAG, "IOException: " + localIOException.getMessage());
    }
  }
  
  public static final class Reserved {}
}
