/*
 * Launches the activity class named by the system property "screen" (Audio562038 when unset) from
 * this package, waits up to 60000 until its list has at least one row, then prints the title, the
 * visible views that carry an id or text as an indented tree, and the latest dialog and toast when
 * present. print recurses through view groups, adding two spaces of indent per level.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts one screen through its launcher intent and prints what it shows: mvn -q test -Dtest=StartScreen -Dscreen=Audio562038 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen
{
  @Test
  public void start() throws Exception
  {
    String name = System.getProperty("screen", "Audio562038");
    // Class.forName throws when no such class exists, and asSubclass throws when it is not an
    // Activity.
    Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
    Activity activity = AppTestSupport.launch(screen).get();
    RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
    AppTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 60000);
    System.out.println("title: " + activity.getTitle());
    print(activity.getWindow().getDecorView(), "");
    if (ShadowDialog.getLatestDialog() != null)
    {
      System.out.println("dialog: " + ShadowDialog.getLatestDialog());
    }
    if (ShadowToast.getTextOfLatestToast() != null)
    {
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
  }

  private static void print(View view, String indent)
  {
    // A view that is not VISIBLE is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE)
    {
      return;
    }
    String text = view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : "";
    // Only positive ids are named, so views without an id (View.NO_ID is -1) print no id label.
    String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
    if (!text.isEmpty() || !id.isEmpty())
    {
      System.out.println(indent + view.getClass().getSimpleName() + id + text);
    }
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
      {
        print(((ViewGroup)view).getChildAt(i), indent + "  ");
      }
    }
  }
}
