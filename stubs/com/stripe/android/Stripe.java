// Stand-in for Stripe's client: makes a card token locally.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {
    private static int tokenCount = 0;

    public Stripe(Context context, String publishableKey) {
    }

    /**
     * A valid card gets a token with id tok_<n>_<last4>_<expMonth>_<expYear>_<brand> (spaces in
     * the brand as '_'); an invalid one gets onError. Both arrive on the main looper.
     */
    public void createToken(Card card, final TokenCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!card.validateCard()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new Exception("Your card's details are invalid."));
                }
            });
            return;
        }
        tokenCount++;
        final Token token = new Token("tok_" + tokenCount + "_" + card.getLast4() + "_" + card.getExpMonth()
                + "_" + card.getExpYear() + "_" + card.getBrand().replace(' ', '_'));
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token);
            }
        });
    }
}
