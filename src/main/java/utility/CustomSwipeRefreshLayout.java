/*
 * A SwipeRefreshLayout that decides whether the list can scroll up from a ListView given through
 * setView, not from its own child view. setView must come before any of the three checks, because
 * each one uses listView.
 */
package utility;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout 
{
    private ListView listView;

    public CustomSwipeRefreshLayout(Context context) 
    {
        super(context);
    }
    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    public void setView(ListView view) 
    {
        listView = view;
    }
    public Boolean firstRowVisible()
    {
        if (listView.getFirstVisiblePosition() == 0) return true;  else return false;
    }
    public Boolean lastRowVisible()
    {
        if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) return true;  else return false;
    }
    @Override
    public boolean canChildScrollUp() 
    {
        if (listView.getFirstVisiblePosition() == 0) 
        {
            View childView = listView.getChildAt(0);
            int top = (childView == null) ? 0 : childView.getTop();
            // At position 0, refresh is allowed only when the first child's top is exactly 0; a
            // missing child counts as top 0.
            return top != 0;
        }
        return true;
    }
}
