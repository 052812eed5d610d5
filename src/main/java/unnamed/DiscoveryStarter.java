/*
 * Wraps one call, BluetoothNetworkLayerDiscoverer.dispatch with the stored discoverer and code 1,
 * as a Runnable that makes the call whenever it is run.
 */
package unnamed;

import com.fendevio.protocol.android.BluetoothNetworkLayerDiscoverer;

public final class DiscoveryStarter
  implements Runnable
{
  final BluetoothNetworkLayerDiscoverer discoverer;
  
  public DiscoveryStarter(BluetoothNetworkLayerDiscoverer bluetoothNetworkLayerDiscoverer)
  {
    this.discoverer = bluetoothNetworkLayerDiscoverer;
  }
  
  @Override
  public final void run()
  {
    BluetoothNetworkLayerDiscoverer.dispatch(this.discoverer, 1);
  }
}
