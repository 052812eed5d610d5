/*
 * Gives readable names for delivery codes 0 to 3; other codes become hex, so 26 yields
 * UNKNOWN_MESSAGE_DELIVERY_0x1a.
 */
package unnamed;

import java.util.Locale;

public final class Delivery
{
  public static String name(int delivery)
  {
    switch (delivery) { case 0:
      return "NOTIFICATION";
    case 1:
      return "REQUEST";
    case 2:
      return "RESPONSE";
    case 3:
      return "REJECTION";
    }
    return String.format(Locale.ROOT, "UNKNOWN_MESSAGE_DELIVERY_0x%x", new Object[] { Integer.valueOf(delivery) });
  }
}
