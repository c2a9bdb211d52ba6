/* Stand-in for cardslib's CardArrayAdapter (the library is not served): each row shows the
   card's header title over its inner layout; a horizontal fling on a swipeable card swipes it. */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A fling on a swipeable card only calls its swipe listener and the card stays in the list,
 * whereas cardslib also removes a swiped card from the adapter.
 */
public class CardArrayAdapter extends ArrayAdapter<Card> {

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Card card = getItem(position);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        if (card.getCardHeader() != null) {
            TextView title = new TextView(getContext());
            title.setText(card.getCardHeader().getTitle());
            row.addView(title);
        }
        View inner = LayoutInflater.from(getContext()).inflate(card.mInnerLayout, row, false);
        row.addView(inner);
        card.setupInnerViewElements(row, inner);

        final GestureDetector swipe = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!card.isSwipeable() || card.getOnSwipeListener() == null
                        || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                card.getOnSwipeListener().onSwipe(card);
                return true;
            }
        });
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipe.onTouchEvent(event);
            }
        });
        return row;
    }
}
