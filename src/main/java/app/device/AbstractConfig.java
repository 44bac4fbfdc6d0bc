/*
 * Base holding an immutable a_2 and s_2 pair; the one-argument constructor uses s_2.DEFAULT for
 * the second.
 */
package app.device;

import p2.a_2;
import p2.s_2;

public abstract class AbstractConfig {

  public final a_2 config;
  public final s_2 policy;

  public AbstractConfig(a_2 config, s_2 policy) {
    this.config = config;
    this.policy = policy;
  }

  public AbstractConfig(a_2 config) {
    this(config, s_2.DEFAULT);
  }
}
