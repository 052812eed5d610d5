/*
 * Holds one package-wide switch, which is false unless code in this package sets enabled.
 */
package unnamed;

public final class Flags
{
  static boolean enabled = false;
  
  public static boolean isEnabled()
  {
    return enabled;
  }
}
