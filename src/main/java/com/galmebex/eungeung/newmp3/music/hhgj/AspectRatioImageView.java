/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio while fitting the width, the
 * height or both into the space the measure specs offer. The constructor reads styled attributes
 * once to choose which sides are constrained and, optionally, an ancestor whose size times a ratio
 * further caps the space. onMeasure takes the available content size (spec size minus padding),
 * shrinks it to the ancestor's limit if one matches, then passes EXACTLY specs built from the
 * drawable's intrinsic size to ImageView.onMeasure. With no drawable, no positive intrinsic size
 * on the side it needs, or no constraint set, the incoming specs pass through unchanged.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Constrains the width and height of the image,
 * while maintaining its aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean constrainWidth;
    private final boolean constrainHeight;
    private final int relativeViewId;
	/**
	 * Factors applied to the ancestor's width and height before padding is taken off; both default
	 * to 1.0 and are only read when relativeViewId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

    /**
     * Inflation constructor; it delegates with defStyle 0, so attributes come only from the XML
     * and the theme.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x01 of constrain enables the width constraint and bit 0x02 the height constraint.
        // The value 3 enables both.
        constrainWidth = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 0x01) == 0x01;
        constrainHeight = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 0x02) == 0x02;
        // NO_ID means no relative view, and the ancestor search at the top of onMeasure is skipped.
        relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray goes back to the pool here, after the last attribute read.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        @SuppressWarnings("unused")
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        @SuppressWarnings("unused")
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int pl = getPaddingLeft();
		int pr = getPaddingRight();
		int pt = getPaddingTop();
		int pb = getPaddingBottom();

		// Total horizontal and vertical padding; it is removed from the available size and added
		// back onto each EXACTLY spec.
		int hp = pl + pr;
		int vp = pt + pb;

		// Available content size, e.g. a spec size of 320 with 10 px padding on each side gives mw
		// = 300.
		double mw = MeasureSpec.getSize(widthMeasureSpec) - hp;
		double mh = MeasureSpec.getSize(heightMeasureSpec) - vp;
        // The ancestor limits the size whenever an id is set, at ratios of 1.0 too.
        if (relativeViewId != View.NO_ID) {
			View v = this;
			ViewParent p = v.getParent();
			// the view hierarchy's root has a parent that is not a View
			while (p instanceof View) {
				v = (View)p;
				// Only the nearest ancestor with the id is used; the break below ends the search
				// even when it has no layout params.
				if (v.getId() == relativeViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead. Example: lp.width 400, widthRatio 0.5, hp 20 gives rw = 180.
						double rw = lp.width > 0 ? lp.width : v.getMeasuredWidth();
						rw *= widthRatio;
						rw -= hp;
						double rh;
						if (lp.height > 0)
							rh = lp.height * heightRatio - vp;
						else
							rh = v.getMeasuredHeight() * heightRatio - vp;

						// The ancestor can only shrink the available size, never enlarge it, and a
						// non-positive limit is ignored; with mw 300 and rw 180, mw becomes 180.
						if (rw > 0 && mw > rw) mw = rw;
						if (rh > 0 && mh > rh) mh = rh;
					}
					break;
				}
				p = v.getParent();
			}
		}

        Drawable d = getDrawable();

        if (d != null) {
            if (constrainWidth && constrainHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without an
                // intrinsic size, and the specs then pass through unchanged.
                if ((w <= 0) || (h <= 0)) {
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else {
                	// The smaller of the two fit factors keeps both sides inside the space: a
                	// 200x100 drawable in 300x300 gives min(1.5, 3.0) = 1.5, a 300x150 content
                	// box, with + 0.5 rounding to the nearest pixel.
                	double ar = Math.min(Math.abs(mw / w), Math.abs(mh / h));
                	super.onMeasure(MeasureSpec.makeMeasureSpec((int)((w * ar) + 0.5) + hp, MeasureSpec.EXACTLY),
                					MeasureSpec.makeMeasureSpec((int)((h * ar) + 0.5) + vp, MeasureSpec.EXACTLY));
                }
            } else if (constrainWidth) {
                double w = d.getIntrinsicWidth();
                if (w <= 0) {
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else {
                	// Height follows the width: 200x100 with mw 300 gives (int)(0.5 + 100 * 300 /
                	// 200) = 150, plus vertical padding; the incoming width spec is passed on as
                	// it was.
                	int h = (int) (0.5 + d.getIntrinsicHeight() * mw / w);
                	heightMeasureSpec = MeasureSpec.makeMeasureSpec(h + vp, MeasureSpec.EXACTLY);
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (constrainHeight) {
                double h = d.getIntrinsicHeight();
                if (h <= 0) {
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else {
                	// Mirror of the width case: width is scaled from mh, and the incoming height
                	// spec is passed on as it was.
                	int w = (int) (0.5 + d.getIntrinsicWidth() * mh / h);
                	widthMeasureSpec = MeasureSpec.makeMeasureSpec(w + hp, MeasureSpec.EXACTLY);
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
