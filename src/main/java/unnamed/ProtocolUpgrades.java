/*
 * Maps protocol-upgrade ids to display names and descriptor classes. Ids 0 to 3 each have their
 * own name and ProtocolUpgradeDescriptor subclass; any other id gets a hex UNKNOWN name and the
 * base class.
 */
package unnamed;

import com.fendevio.protocol.upgrades.ContinueUpgrades;
import com.fendevio.protocol.upgrades.PacketLength;
import com.fendevio.protocol.upgrades.PacketRate;
import com.fendevio.protocol.upgrades.ProtocolVersion;

import java.util.Locale;

public final class ProtocolUpgrades
{
  public static int maxUpgradeId = 15;
  public static int defaultUpgradeId = 14;
  
  public static String nameOf(int paramInt)
  {
    switch (paramInt)
    {
    default: 
      // Locale.ROOT keeps the hex text the same in every locale, e.g. id 20 gives
      // UNKNOWN_PROTOCOL_UPGRADE_0x14.
      return String.format(Locale.ROOT, "UNKNOWN_PROTOCOL_UPGRADE_0x%x", new Object[] { Integer.valueOf(paramInt) });
    case 0: 
      return "CONTINUE_UPGRADES";
    case 1: 
      return "PROTOCOL_VERSION";
    case 2: 
      return "PACKET_LENGTH";
    case 3: 
      return "PACKET_RATE";
    }
  }
  
  public static Class<? extends ProtocolUpgradeDescriptor> classOf(int paramInt)
  {
    switch (paramInt)
    {
    default: 
      // Unknown ids fall back to the base class, whose appendDescription adds nothing.
      return ProtocolUpgradeDescriptor.class;
    case 0: 
      return ContinueUpgrades.class;
    case 1: 
      return ProtocolVersion.class;
    case 2: 
      return PacketLength.class;
    case 3: 
      return PacketRate.class;
    }
  }
}
