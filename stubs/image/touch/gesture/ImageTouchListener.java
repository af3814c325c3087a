// Stand-in for the pinch-zoom touch listener (image.touch.gesture, not served): two fingers scale the touched
// view between 1x and 4x.
package image.touch.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ImageTouchListener implements View.OnTouchListener {
    private final Context context;
    private ScaleGestureDetector detector;
    private View touched;
    private float scale = 1f;

    public ImageTouchListener(Context context) {
        this.context = context;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        touched = view;
        if (detector == null) {
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector gesture) {
                    scale = Math.max(1f, Math.min(4f, scale * gesture.getScaleFactor()));
                    touched.setScaleX(scale);
                    touched.setScaleY(scale);
                    return true;
                }
            });
        }
        return detector.onTouchEvent(event);
    }
}
