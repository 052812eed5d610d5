/*
 * Base wrapper around a ProtocolUpgrade. toString builds a JsonObject through appendDescription
 * for the WIRELESS protocol. The base appendDescription adds no fields.
 */
package unnamed;

import com.fendevio.protocol.ProtocolUpgrade;

public class ProtocolUpgradeDescriptor
{
  public ProtocolUpgrade upgrade;
  
  public ProtocolUpgradeDescriptor(ProtocolUpgrade paramProtocolUpgrade)
  {
    this.upgrade = paramProtocolUpgrade;
  }
  
  public void appendDescription(JsonObject paramJsonObject, Message2.Protocol paramProtocol) {}
  
  public final int payloadLength()
  {
    // Two more than the upgrade's headerEnd, e.g. a headerEnd of 4 gives 6.
    return 2 + this.upgrade.headerEnd();
  }
  
  @Override
  public String toString()
  {
    JsonObject localJsonObject = new JsonObject();
    appendDescription(localJsonObject, Message2.Protocol.WIRELESS);
    return localJsonObject.toString();
  }
}
