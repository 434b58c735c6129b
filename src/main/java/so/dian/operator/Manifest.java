/*
 * Exposes a single custom permission name as a static string constant.
 */
package so.dian.operator;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "so.dian.agentde.permission.JPUSH_MESSAGE";
  }
}
