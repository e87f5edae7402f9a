package adunit.forwarding;

import com.ironsource.mediationsdk.adunit.events.b_2;
import com.ironsource.mediationsdk.adunit.events.d_2;

import java.util.Map;

/**
 * Abstract base providing thin delegation wrappers that forward ad unit events to an event tracker.
 */
public abstract class AdUnitEventForwarder {

  public final d_2 delegate;

  public AdUnitEventForwarder(d_2 delegate) {
    this.delegate = delegate;
  }

  public final void sendEvent(b_2 event, Map params) {
    delegate.C(event, params);
  }

  public final void sendTimedEvent(b_2 event, Map params, long durationMs) {
    delegate.k(event, params, durationMs);
  }

  public final void sendEventWithoutParams(b_2 event) {
    sendEvent(event, null);
  }
}
