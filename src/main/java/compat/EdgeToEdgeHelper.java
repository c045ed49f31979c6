package compat;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Tints the status bar on API level 19, where it can only be made translucent: a strip of the
 * status bar's height is laid over the top of the content.
 */
public class EdgeToEdgeHelper
{
	private final View tintView;

	public EdgeToEdgeHelper(Activity activity, ViewGroup content)
	{
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		int heightId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

		tintView = new View(activity);
		tintView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				heightId > 0 ? activity.getResources().getDimensionPixelSize(heightId) : 0, Gravity.TOP));
		tintView.setVisibility(View.GONE);
		content.addView(tintView);
	}

	public void setTintEnabled(boolean enabled)
	{
		tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setTintColor(int color)
	{
		tintView.setBackgroundColor(color);
	}
}
