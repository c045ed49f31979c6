/*
 * Draws circular colour swatches and runs horizontal slide transitions. slideIn and slideOut take
 * a snapshot of a view's current drawing and put it into an ImageView. The view then slides in
 * from one side while the snapshot slides out the other, both over 350 ms with one shared
 * accelerate-decelerate interpolator. The effect is that the new content appears to push the old
 * away. A companion view can move with the view, move with the snapshot, or stay still.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public abstract class SlideAnimations {
    private static final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Fills an oval covering the whole bitmap, then strokes a second oval inset by a twentieth of
     * the width. For width 100 this gives a stroke width of 10, an inset of 5 and dashes of 12 on,
     * 12 off, all from integer division.
     */
    public static Bitmap createCircleBitmap(int color, int width, int height, boolean drawBorder) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        RectF rectF = new RectF();
        rectF.set(0.0f, 0.0f, width, height);
        canvas.drawOval(rectF, paint);
        if (color == Color.TRANSPARENT) {
            // A transparent color gets a dashed grey outline.
            paint.setColor(-5592406);
            // Integer division gives a stroke width of 0 for widths under 10, which Paint draws as
            // a hairline.
            paint.setStrokeWidth(width / 10);
            paint.setStyle(Paint.Style.STROKE);
            float dashLength = width / 8;
            paint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 0.0f));
        } else {
            if (!drawBorder) {
                // A non-transparent colour without a border returns the plain filled circle.
                return bitmap;
            }
            // A black fill takes a separate border colour from every other fill.
            if (color == Color.BLACK) {
                paint.setColor(1728053247);
            } else {
                paint.setColor(1140850688);
            }
            paint.setStrokeWidth(width / 10);
            paint.setStyle(Paint.Style.STROKE);
        }
        // The stroke is centred on the oval's edge, so an inset of half the stroke width keeps it
        // inside the bitmap. For width 100, half of stroke 10 equals inset 5.
        int inset = width / 20;
        float insetF = inset;
        rectF.set(insetF, insetF, width - inset, height - inset);
        canvas.drawOval(rectF, paint);
        return bitmap;
    }

    /**
     * The view starts one width plus 10 px to the left and slides into place while the snapshot
     * slides the same distance to the right. For a width of 300, the view moves from -310 to 0 and
     * the snapshot from 0 to 310.
     */
    public static void slideIn(View view, ImageView imageView, View companionView, boolean followsView, boolean animateCompanion) {
        // Destroying and rebuilding the cache makes the snapshot show the view's current drawing
        // rather than an older cached one.
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        imageView.setImageBitmap(view.getDrawingCache());
        TranslateAnimation translateAnimation = new TranslateAnimation(-(view.getWidth() + 10), 0.0f, 0.0f, 0.0f);
        translateAnimation.setDuration(350L);
        translateAnimation.setInterpolator(interpolator);
        view.startAnimation(translateAnimation);
        // With followsView, the companion shares the view's movement. Without it, the companion
        // shares the snapshot's movement further down. animateCompanion set to false leaves the
        // companion still in both cases.
        if (followsView && animateCompanion) {
            companionView.startAnimation(translateAnimation);
        }
        TranslateAnimation snapshotAnimation = new TranslateAnimation(0.0f, view.getWidth() + 10, 0.0f, 0.0f);
        snapshotAnimation.setDuration(350L);
        snapshotAnimation.setInterpolator(interpolator);
        imageView.startAnimation(snapshotAnimation);
        if (followsView || !animateCompanion) {
            return;
        }
        companionView.startAnimation(snapshotAnimation);
    }

    /**
     * Mirror of slideIn: the view comes in from the right and the snapshot leaves to the left, by
     * the same width plus 10 px.
     */
    public static void slideOut(View view, ImageView imageView, View companionView, boolean followsView, boolean animateCompanion) {
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        imageView.setImageBitmap(view.getDrawingCache());
        TranslateAnimation translateAnimation = new TranslateAnimation(view.getWidth() + 10, 0.0f, 0.0f, 0.0f);
        translateAnimation.setDuration(350L);
        translateAnimation.setInterpolator(interpolator);
        view.startAnimation(translateAnimation);
        if (followsView && animateCompanion) {
            companionView.startAnimation(translateAnimation);
        }
        TranslateAnimation snapshotAnimation = new TranslateAnimation(0.0f, -(view.getWidth() + 10), 0.0f, 0.0f);
        snapshotAnimation.setDuration(350L);
        snapshotAnimation.setInterpolator(interpolator);
        imageView.startAnimation(snapshotAnimation);
        if (followsView || !animateCompanion) {
            return;
        }
        companionView.startAnimation(snapshotAnimation);
    }
}
