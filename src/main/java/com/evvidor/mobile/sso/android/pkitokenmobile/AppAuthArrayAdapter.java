package com.evvidor.mobile.sso.android.pkitokenmobile;

import android.content.Context;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

/* The adapter of the login-request cards on the main screen. */
public class AppAuthArrayAdapter extends CardArrayAdapter {

    public AppAuthArrayAdapter(Context context, List<Card> cards) {
        super(context, cards);
    }
}
