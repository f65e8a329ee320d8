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
	 * A positive dyConsumed on a visible button hides it, and a negative one on a hidden button
	 * calls show(). A hidden button is left INVISIBLE, not GONE: CoordinatorLayout sends no
	 * nested scroll to a GONE child, so it would never come back.
	 */
	@Override
	public final void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
			child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
				@Override
				public void onHidden(FloatingActionButton fab) {
					fab.setVisibility(View.INVISIBLE);
				}
			});
		} else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
			child.show();
		}
	}

	@Override
	public final boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
		// Only an exact SCROLL_AXIS_VERTICAL value returns true here. Combined axis flags fall
		// through to super.
		return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
	}
}
