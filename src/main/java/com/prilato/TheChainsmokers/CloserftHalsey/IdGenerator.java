package com.prilato.TheChainsmokers.CloserftHalsey;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that every PendingIntent made with one stays distinct.
 */
public final class IdGenerator
{
  private static final AtomicInteger lastId = new AtomicInteger();

  private IdGenerator()
  {
  }

  /** A code no earlier call in this process returned. */
  public static int next()
  {
    return lastId.incrementAndGet();
  }
}
