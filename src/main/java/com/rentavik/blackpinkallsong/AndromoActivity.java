/*
 * Gives every screen the same start: onCreate lets the subclass set its layout, then makes the
 * toolbar the support action bar and turns the up arrow on or off from isParentReachable.
 * Subclasses change behaviour only by overriding the hook methods, most of which return a neutral
 * default here. ParentChecker separately asks the package manager whether any parent class an
 * activity lists is a declared activity.
 */
package com.rentavik.blackpinkallsong;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: a support activity with the app's toolbar as its action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must run before findViewById, or the toolbar lookup finds nothing and no
		// action bar is set.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * Sets the layout of the screen.
	 */
	protected abstract void setContentView();

	/**
	 * Falls back to the activity title when no support action bar was set, as when the toolbar is
	 * missing or disabled.
	 */
	protected void setToolbarTitle(int resId) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(resId);
		}
		else {
			setTitle(resId);
		}
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * -1 for either color means the swatch has none.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean commonItems) {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public static class ParentChecker {
		public ParentChecker() {
		}

		/**
		 * True when one of the activity's parent classes is declared in this package.
		 */
		boolean isReachable(Activity activity, String variant) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			PackageManager pm = activity.getPackageManager();
			// Null or empty names are skipped and the first name that resolves decides true; with
			// the base class's empty array the loop never runs and the result is false.
			for (String parent : parents) {
				if (parent == null || parent.length() == 0) {
					continue;
				}
				try {
					// getActivityInfo throws NameNotFoundException for an undeclared component, so
					// reaching the return means the class is declared.
					pm.getActivityInfo(new ComponentName(activity, parent), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not declared
				}
			}
			return false;
		}
	}
}
