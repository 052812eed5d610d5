/*
 * Base wrapper around a DeviceSetting whose toString builds a JsonObject through appendDescription
 * for the WIRELESS protocol. The base appendDescription adds no fields.
 */
package unnamed;

import com.fendevio.protocol.DeviceSetting;

public class SettingDescriptor
{
  public DeviceSetting setting;
  
  public SettingDescriptor(DeviceSetting paramDeviceSetting)
  {
    this.setting = paramDeviceSetting;
  }
  
  public void appendDescription(JsonObject paramJsonObject, Message2.Protocol paramProtocol) {}
  
  @Override
  public String toString()
  {
    JsonObject localJsonObject = new JsonObject();
    appendDescription(localJsonObject, Message2.Protocol.WIRELESS);
    return localJsonObject.toString();
  }
}
