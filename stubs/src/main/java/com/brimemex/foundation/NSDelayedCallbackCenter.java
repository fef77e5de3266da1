// Stand-in for the framework's NSDelayedCallbackCenter: selectors queued with an order value and run, lowest
// order first, when the current user event has ended. The UI stand-in's EOSwingUtilities.eventEnded() calls
// NSDelayedCallbackCenter.defaultCenter().eventEnded().
package com.brimemex.foundation;

import java.util.ArrayList;
import java.util.List;

public class NSDelayedCallbackCenter {
  private static final NSDelayedCallbackCenter _defaultCenter = new NSDelayedCallbackCenter();

  private static final class Entry {
    final NSSelector selector;
    final Object target;
    final Object argument;
    final int order;

    Entry(NSSelector selector, Object target, Object argument, int order) {
      this.selector = selector;
      this.target = target;
      this.argument = argument;
      this.order = order;
    }
  }

  private final List<Entry> _queue = new ArrayList<>();

  public static NSDelayedCallbackCenter defaultCenter() {
    return _defaultCenter;
  }

  /** Queues selector(argument) on target; the same call queued twice runs once. */
  public synchronized void performSelector(NSSelector selector, Object target, Object argument, int order) {
    for (Entry e : _queue) {
      if (e.selector.equals(selector) && e.target == target && e.argument == argument) return;
    }
    _queue.add(new Entry(selector, target, argument, order));
  }

  public synchronized void cancelPerformSelector(NSSelector selector, Object target, Object argument) {
    _queue.removeIf(e -> e.selector.equals(selector) && e.target == target && e.argument == argument);
  }

  /** Runs the queued calls (and those they queue), lowest order first, in queuing order for equal orders. */
  public void eventEnded() {
    while (true) {
      Entry next = null;
      synchronized (this) {
        for (Entry e : _queue) {
          if (next == null || e.order < next.order) next = e;
        }
        if (next == null) return;
        _queue.remove(next);
      }
      next.selector.invoke(next.target, next.argument);
    }
  }
}
