/*
 * Arranges its children in a square 5 by 5 grid of equal square cells with 2 px gaps, filled row
 * by row in child order. onMeasure squares the view by cutting the longer inner side down to the
 * shorter one, measures every child at the cell size and reports that square plus 6 px. onLayout
 * then derives the same cell size from the final bounds, places child i at column i % 5 and row i
 * / 5, and shifts it by the left and top padding.
 */
package projects.fahad.com.bingo.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DashboardLayout extends ViewGroup {

	private int cellSize;
	private int cellSpacing;

	public DashboardLayout(Context context) {
		super(context, null);
		this.cellSpacing = 0;
		this.cellSize = 0;
	}

	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		// Each cell is a fifth of the width inside the padding less the 2 px gap. For a 500 px wide
		// view without padding, childWidth is 98, so column 1 spans 100 to 198.
		int childWidth = ((r - l - getPaddingLeft() - getPaddingRight()) / 5) - 2;
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			int col = i % 5;
			// Row r starts at r * childWidth + r * 2, so in the 500 px case row 2 spans 200 to
			// 298; indices past 24 match no branch.
			if ((i / 5) == 0) {
				child.layout(childWidth * col + (col * 2), 0, childWidth * (col + 1) + (col * 2), childWidth);
			} else if ((i / 5) == 1) {
				child.layout(childWidth * col + (col * 2), childWidth + 2, childWidth * (col + 1) + (col * 2), childWidth * 2 + 2);
			} else if ((i / 5) == 2) {
				child.layout(childWidth * col + (col * 2), childWidth * 2 + 4, childWidth * (col + 1) + (col * 2), childWidth * 3 + 4);
			} else if ((i / 5) == 3) {
				child.layout(childWidth * col + (col * 2), childWidth * 3 + 6, childWidth * (col + 1) + (col * 2), childWidth * 4 + 6);
			} else if ((i / 5) == 4) {
				child.layout(childWidth * col + (col * 2), childWidth * 4 + 8, childWidth * (col + 1) + (col * 2), childWidth * 5 + 8);
			}
			// The bounds above start at zero, so padding is applied here as an offset.
			child.offsetLeftAndRight(getPaddingLeft());
			child.offsetTopAndBottom(getPaddingTop());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float ratio = 1.0f;
		int specWidth = getMeasuredWidth();
		int specHeight = getMeasuredHeight();
		int shrunkWidth = specWidth - this.getPaddingLeft() - this.getPaddingRight();
		int shrunkHeight = (int) ((specHeight - this.getPaddingTop() - this.getPaddingBottom()) * 1.0f);
		int heightByWidth = (int) (shrunkWidth / ratio);
		// Both sides keep the shorter inner side: with no padding a 600 by 400 measure becomes 400
		// by 400, and ratio 1.0 makes heightByWidth equal the inner width.
		if (shrunkWidth > shrunkHeight) {
			specWidth = this.getPaddingLeft() + shrunkHeight + this.getPaddingRight();
		} else {
			specHeight = this.getPaddingTop() + heightByWidth + this.getPaddingBottom();
		}
		// Children get the square cell that onLayout gives them out of the size reported below.
		int childWidthSpec = MeasureSpec.makeMeasureSpec((specWidth + 6 - getPaddingLeft() - getPaddingRight()) / 5 - 2, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec((specHeight + 6 - getPaddingTop() - getPaddingBottom()) / 5 - 2, MeasureSpec.EXACTLY);
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
		}
		// For the 400 px square the view reports 406, so onLayout gets (406 / 5) - 2 = 79 px
		// cells, the same 79 that the child specs above used.
		setMeasuredDimension(specWidth + 6, specHeight + 6);
	}
}
