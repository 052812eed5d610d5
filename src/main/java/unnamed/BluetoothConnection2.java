/*
 * Server-side Connection built on a BluetoothServerHolder's current PacketSocket. It keeps a
 * session, a handle, a remote device and the holder behind one private lock. Each method copies
 * the fields it needs inside that lock, then logs and does socket work outside it. close clears
 * every field and tears down the holder's listener, server socket and connection. disconnect
 * clears only the device and handle, and closes the holder's socket only if that socket's remote
 * device is the stored one. sendPacket writes through the same socket when the caller's handle is
 * the stored one.
 */
package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

@TargetApi(19)
public class BluetoothConnection2
  implements BluetoothServerHolder.ServerListener, Connection
{
  private static final String TAG = BluetoothConnection2.class.getSimpleName();
  /**
   * Also used by BluetoothConnectTask as the service record for both this UUID and the alternate
   * service.
   */
  public static final UUID SERVICE_UUID = UUID.fromString("e18fc7ab-1d6a-48ad-93cc-569bff1aa4fc");
  /**
   * A null session counts as closed for isOpen; close sets it to null.
   */
  Connection.Session callback;
  Object handle;
  BluetoothDevice device;
  BluetoothServerHolder layer;
  private Object lock = new Object();
  
  private static boolean isOpen(Connection.Session session)
  {
    if (session == null)
    {
      Log.d(TAG, "closed");
      return false;
    }
    return true;
  }
  
  @Override
  public final void close()
  {
    Log.d(TAG, "close");
    Connection.Session localSession;
    Object localObject2;
    BluetoothServerHolder localBluetoothServerHolder;
    // All fields are taken and nulled in one locked step, so disconnect and sendPacket, which lock
    // the same object, see either the old state or the cleared one.
    synchronized (this.lock)
    {
      localSession = this.callback;
      this.callback = null;
      this.device = null;
      localObject2 = this.handle;
      this.handle = null;
      localBluetoothServerHolder = this.layer;
      this.layer = null;
    }
    if ((localObject2 != null) && (localSession != null)) {
      Log.d(TAG, "terminating connection");
    }
    if (localBluetoothServerHolder != null)
    {
      Closeable serverSocket;
      PacketSocket localPacketSocket;
      // The holder's fields are nulled under the holder's own lock, and the sockets are closed
      // after releasing it; an IOException from the server socket is ignored.
      synchronized (localBluetoothServerHolder.lock)
      {
        localBluetoothServerHolder.listener = null;
        serverSocket = localBluetoothServerHolder.serverSocket;
        localBluetoothServerHolder.serverSocket = null;
        localPacketSocket = localBluetoothServerHolder.connection;
        localBluetoothServerHolder.connection = null;
      }
      if (serverSocket != null) {
        try
        {
          serverSocket.close();
        }
        catch (IOException localIOException) {}
      }
      if (localPacketSocket != null) {
        localPacketSocket.close();
      }
    }
  }
  
  @Override
  public final void disconnect(Object paramObject)
  {
    Connection.Session localSession;
    BluetoothDevice localBluetoothDevice;
    BluetoothServerHolder localBluetoothServerHolder;
    synchronized (this.lock)
    {
      // Handles are compared by identity, so only the exact object currently stored ends the
      // connection.
      if (paramObject != this.handle)
      {
        Log.d(TAG, "wrong handle in disconnect");
        return;
      }
      localSession = this.callback;
      localBluetoothDevice = this.device;
      localBluetoothServerHolder = this.layer;
      this.device = null;
      this.handle = null;
    }
    if ((isOpen(localSession)) && (localBluetoothDevice != null))
    {
      Log.d(TAG, "terminating connection");
      // The holder's socket is closed only if its remote device equals the device stored before
      // this call cleared it.
      PacketSocket localPacketSocket = localBluetoothServerHolder.connection;
      if ((localPacketSocket != null) && (localPacketSocket.socket.getRemoteDevice().equals(localBluetoothDevice))) {
        localPacketSocket.close();
      }
    }
  }
  
  @Override
  public final void sendPacket(Object paramObject, byte[] paramArrayOfByte)
  {
    Log.d(TAG, "processOutgoingPacketForConnection");
    Connection.Session localSession;
    BluetoothServerHolder localBluetoothServerHolder;
    BluetoothDevice localBluetoothDevice;
    Object localObject2;
    synchronized (this.lock)
    {
      localSession = this.callback;
      localBluetoothServerHolder = this.layer;
      localBluetoothDevice = this.device;
      localObject2 = this.handle;
    }
    // The packet is dropped, with only a log line, when the session is closed, the device is
    // missing, the handle differs or the holder has no socket.
    if (isOpen(localSession))
    {
      if (localBluetoothDevice == null)
      {
        Log.d(TAG, "no device");
      }
      else if (localObject2 != paramObject)
      {
        Log.d(TAG, "wrong handle");
      }
      else
      {
        Log.d(BluetoothServerHolder.TAG, "sendPacket");
        PacketSocket localPacketSocket = localBluetoothServerHolder.connection;
        if (localPacketSocket == null) {
          Log.d(BluetoothServerHolder.TAG, "no socket");
        } else {
          localPacketSocket.writePacket(paramArrayOfByte);
        }
      }
    }
  }
}
