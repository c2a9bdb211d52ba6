/* Stand-in for cardslib's Card (the library is not served): only the members the app calls. */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {

    public interface OnSwipeListener {
        void onSwipe(Card card);
    }

    protected Context mContext;
    protected int mInnerLayout;
    private CardHeader mCardHeader;
    private boolean mSwipeable;
    private OnSwipeListener mOnSwipeListener;

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    public boolean isSwipeable() {
        return mSwipeable;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        mOnSwipeListener = onSwipeListener;
    }

    public OnSwipeListener getOnSwipeListener() {
        return mOnSwipeListener;
    }

    /* subclasses fill the inner layout's views here */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
