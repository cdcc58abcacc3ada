/*
 * Callbacks for horizontal swipes, each receiving the swiped view.
 */
package utility;

import android.view.View;

public interface SwipeInterface {
    public void onSwipeLeftToRight(View v);
    public void onSwipeRightToLeft(View v);
}
