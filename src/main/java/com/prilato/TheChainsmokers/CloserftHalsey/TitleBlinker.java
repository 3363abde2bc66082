package com.prilato.TheChainsmokers.CloserftHalsey;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use it
 * to blink the current-time label while playback is paused.
 */
public class TitleBlinker
{
  private static final long INTERVAL_MILLIS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  private final Runnable loop = new Runnable()
  {
    @Override
    public void run()
    {
      if (TitleBlinker.this.running)
      {
        TitleBlinker.this.tick.run();
        TitleBlinker.this.handler.postDelayed(this, INTERVAL_MILLIS);
      }
    }
  };

  public TitleBlinker(Runnable tick)
  {
    this.tick = tick;
  }

  /** Starts ticking; a blinker already running keeps its one schedule. */
  public void start()
  {
    if (!this.running)
    {
      this.running = true;
      this.handler.postDelayed(this.loop, INTERVAL_MILLIS);
    }
  }

  /** Stops ticking; the caller restores the view it blinked. */
  public void stop()
  {
    this.running = false;
    this.handler.removeCallbacks(this.loop);
  }
}
