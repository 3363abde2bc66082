package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

/**
 * Base of the audio screens. onCreate sets the screen's layout through setContentView(), makes
 * the layout's toolbar the action bar, coloured from the toolbar_theme attribute, and offers Up
 * when a parent screen is reachable. After the screen's own onCreate, and once its music_controls
 * stub is inflated, onToolbarSwatchReady tells it the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  /** The toolbar's text colour from toolbar_theme, or 0 while the toolbar is not themed. */
  private int toolbarTextColor;

  /**
   * The navigation style in which Up leads to a parent screen.
   */
  static class ParentChecker
  {
    /**
     * True in the "material" navigation style when the activity names a parent screen of this app
     * other than itself.
     */
    boolean isReachable(Activity activity, String navigationStyle)
    {
      return ("material".equals(navigationStyle)) && (activity instanceof AndromoActivity)
        && (((AndromoActivity)activity).findParentClassName() != null);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled())
    {
      setupToolbar();
    }
  }

  /**
   * Sets the screen's layout. It runs inside onCreate, so the screen can find its views right
   * after super.onCreate.
   */
  protected abstract void setContentView();

  private void setupToolbar()
  {
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    if (toolbar == null)
    {
      return;
    }
    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      this.toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
      toolbar.setTitleTextColor(this.toolbarTextColor);
    }
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if ((actionBar != null) && ((isDetailActivity()) || (isParentReachable())))
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    tint(toolbar.getNavigationIcon());
    tint(toolbar.getOverflowIcon());
  }

  private void tint(Drawable icon)
  {
    if ((icon != null) && (this.toolbarTextColor != 0))
    {
      icon.mutate().setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // The screen casts music_controls to its inflated layout, so the colours wait for the stub.
    View controls = findViewById(R.id.music_controls);
    if (controls instanceof ViewStub)
    {
      ((ViewStub)controls).setOnInflateListener(new ViewStub.OnInflateListener()
      {
        @Override
        public void onInflate(ViewStub stub, View inflated)
        {
          onToolbarSwatchReady(-1, -1);
        }
      });
    }
    else
    {
      onToolbarSwatchReady(-1, -1);
    }
  }

  /**
   * The toolbar's colours for the controls: background and text colour of the swatch taken from a
   * header image, -1 each when there is none (these screens have no header image).
   */
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
  }

  protected void setToolbarTitle(int resId)
  {
    setTitle(resId);
  }

  /**
   * Ends the screen's onCreateOptionsMenu once it has inflated its items: icons take the toolbar's
   * text colour. Returns display, whether the menu is to be shown.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display)
  {
    for (int i = 0; i < menu.size(); i++)
    {
      tint(menu.getItem(i).getIcon());
    }
    return display;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      String parent = findParentClassName();
      if (parent != null)
      {
        Intent intent = new Intent();
        intent.setClassName(this, parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      }
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** The first name of getParentClassNamesArray that is another activity of this app, or null. */
  String findParentClassName()
  {
    String[] names = getParentClassNamesArray();
    if (names == null)
    {
      return null;
    }
    for (String name : names)
    {
      String className = (name != null) && (name.startsWith(".")) ? getPackageName() + name : name;
      if ((className == null) || (className.length() == 0) || (className.equals(getClass().getName())))
      {
        continue;
      }
      try
      {
        getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
        return className;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        // not an activity of this app: try the next name
      }
    }
    return null;
  }

  /** Called by the ad service when a delayed ad load is due; screens then load their banner. */
  public void onDelayedAdLoad()
  {
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
  }

  protected String getActivityTitleForAnalytics()
  {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics()
  {
    return getClass().getSimpleName();
  }

  /** True when the screen colours the window itself; the base leaves the window to the theme. */
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /** A detail screen always offers Up. */
  protected boolean isDetailActivity()
  {
    return false;
  }

  /** Offers Up to the parent screen; see ParentChecker. */
  protected boolean isParentReachable()
  {
    return false;
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /** Class names of the screens this one is reached from, first match first. */
  public String[] getParentClassNamesArray()
  {
    return new String[0];
  }
}
