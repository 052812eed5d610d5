/*
 * Connects a BluetoothConnection as a client, then feeds received packets to its listener until
 * receiving stops. It reads the listener and device under the connection's lock. It then picks the
 * first of three service UUIDs the device advertises and connects an insecure RFCOMM socket to it.
 * If that connect throws, it tries a reflective channel-1 socket instead. Failures go to the
 * listener's onError with code 1, or code 2 when none of the three is advertised but
 * OTHER_SERVICE_UUID is. The socket is installed only while the listener is still set, and the
 * handle from create(100) is released when the receive loop ends.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import com.fendevio.protocol.android.BluetoothNetworkLayer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

final class BluetoothConnectTask
  implements Runnable
{
  final BluetoothConnection owner;
  
  BluetoothConnectTask(BluetoothConnection connection)
  {
    this.owner = connection;
  }
  
  @Override
  public final void run()
  {
    BluetoothConnection localObject = this.owner;
    Transport.TransportListener localTransportListener;
    BluetoothDevice localBluetoothDevice;
    // Both fields are read in one locked block so they match each other; the rest of the method
    // works on these locals even if other threads change the fields.
    synchronized (localObject.lock)
    {
      localTransportListener = localObject.listener;
      localBluetoothDevice = localObject.device;
    }
    if (!BluetoothConnection.hasListener(localTransportListener)) {
      return;
    }
    ParcelUuid[] arrayOfParcelUuid = localBluetoothDevice.getUuids();
    // getUuids may return null when the device has no cached service records; an empty list then
    // makes every contains check below fail.
    List localList = arrayOfParcelUuid != null ? Arrays.asList(arrayOfParcelUuid) : Collections.emptyList();
    // Candidates in priority order; the loop stops after the first advertised one, even when
    // creating its socket fails.
    Iterator localIterator = Arrays.asList(new UUID[] { BluetoothConnection2.SERVICE_UUID, BluetoothNetworkLayer.ALTERNATE_SERVICE_UUID, BluetoothNetworkLayer.SECONDARY_SERVICE_UUID }).iterator();
    boolean bool1 = false;
    BluetoothSocket localBluetoothSocket1 = null;
    while (localIterator.hasNext())
    {
      UUID localUUID = (UUID)localIterator.next();
      if (!localList.contains(new ParcelUuid(localUUID))) {
        continue;
      }
      // the alternate service is reached through the main service record
      UUID serviceUUID = localUUID.equals(BluetoothNetworkLayer.ALTERNATE_SERVICE_UUID) ? BluetoothConnection2.SERVICE_UUID : localUUID;
      bool1 = true;
      try
      {
        localBluetoothSocket1 = localBluetoothDevice.createInsecureRfcommSocketToServiceRecord(serviceUUID);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localBluetoothSocket1 = null;
      }
      break;
    }
    // Reported only when no candidate matched; the socket is still null, so code 1 is reported
    // after this as well.
    if ((!bool1) && (localList.contains(new ParcelUuid(BluetoothNetworkLayer.OTHER_SERVICE_UUID)))) {
      localTransportListener.onError(localObject.pairingAddress, 2);
    }
    // Set only when the standard connect threw, and it is what triggers the fallback below.
    boolean bool5 = false;
    if (localBluetoothSocket1 != null) {
      try
      {
        localBluetoothSocket1.connect();
      }
      catch (IOException localIOException)
      {
        BluetoothConnection.closeQuietly(localBluetoothSocket1);
        Log.w(BluetoothConnection.TAG, "BluetoothSocket.connect failed: " + localIOException.getMessage());
        bool5 = true;
        localBluetoothSocket1 = null;
      }
    }
    if (bool5) {
      // fall back to the hidden createRfcommSocket(int) on channel 1
      try
      {
        Log.w(BluetoothConnection.TAG, "Trying BluetoothSocket.connect work around");
        // Any exception from the method lookup, the invoke or connect is caught below and leaves
        // the socket null.
        localBluetoothSocket1 = (BluetoothSocket)localObject.device.getClass().getMethod("createRfcommSocket", int.class).invoke(localObject.device, 1);
        localBluetoothSocket1.connect();
      }
      catch (Exception localException)
      {
        BluetoothConnection.closeQuietly(localBluetoothSocket1);
        Log.w(BluetoothConnection.TAG, "BluetoothSocket.connect work around failed: " + localException.getMessage());
        localBluetoothSocket1 = null;
      }
    }
    // The socket is null here when no UUID matched, socket creation failed, or both connect
    // attempts failed.
    if (localBluetoothSocket1 == null)
    {
      localTransportListener.onError(localObject.pairingAddress, 1);
      return;
    }
    synchronized (localObject.lock)
    {
      // A listener cleared during the connect means nobody will receive packets, so the new socket
      // is closed rather than installed.
      if (localObject.listener == null)
      {
        BluetoothConnection.closeQuietly(localBluetoothSocket1);
        return;
      }
      localObject.socket = new PacketSocket(localBluetoothSocket1);
    }
    // create runs outside the lock; the handle is stored only if the listener is still set, but
    // the finally block releases it either way.
    Object handle = localTransportListener.create(100);
    synchronized (localObject.lock)
    {
      if (localObject.listener != null) {
        localObject.handle = handle;
      }
    }
    try
    {
      // receive returning false ends the loop; release runs even when receive throws.
      while (localObject.receive(localTransportListener)) {}
    }
    finally
    {
      localTransportListener.release(handle);
    }
    localObject.close();
  }
}
