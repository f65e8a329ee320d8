package projects.fahad.com.bingo.CustomViews;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class ScrollFAB extends FloatingActionButton.Behavior {

	@SuppressWarnings("unused")
	public ScrollFAB(Context context, AttributeSet attrs) {
	}

	/**
	 * The dependency argument is cast to FloatingActionButton, so this behavior must be attached
	 * to one. A positive dx on a visible button hides it, and a negative dx on a hidden one
	 * calls show(). A hidden button is left INVISIBLE, not GONE: CoordinatorLayout sends no
	 * nested scroll to a GONE child, so it would never come back.
	 */
	@Override
	public final void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton dependency, View child, int syx, int dx, int dxy, int dyy) {
		FloatingActionButton floatingActionButton = (FloatingActionButton) dependency;
		super.onNestedScroll(coordinatorLayout, floatingActionButton, child, syx, dx, dxy, dyy);
		if (dx > 0 && floatingActionButton.getVisibility() == View.VISIBLE) {
			floatingActionButton.hide(new FloatingActionButton.OnVisibilityChangedListener() {
				@Override
				public void onHidden(FloatingActionButton fab) {
					fab.setVisibility(View.INVISIBLE);
				}
			});
		} else if (dx < 0 && floatingActionButton.getVisibility() != View.VISIBLE) {
			floatingActionButton.show();
		}
	}

	@Override
	public final boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton dependency, View child, View directTargetChild, int nestedScrollAxes) {
		FloatingActionButton floatingActionButton = (FloatingActionButton) dependency;
		// Only an exact SCROLL_AXIS_VERTICAL value returns true here. Combined axis flags fall
		// through to super.
		return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, floatingActionButton, child, directTargetChild, nestedScrollAxes);
	}
}
