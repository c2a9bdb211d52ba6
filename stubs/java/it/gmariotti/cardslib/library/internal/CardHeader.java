/* Stand-in for cardslib's CardHeader (the library is not served): a card's title. */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class CardHeader {
    protected Context mContext;
    private String mTitle;

    public CardHeader(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
