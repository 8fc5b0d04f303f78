/*
 * Packs raw card fields into a Braintree card builder and hands it to the held Braintree client
 * for tokenization, or logs a warning when no client is held; also declares a native method that
 * takes a token string.
 */
package com.altatec.payment;

import android.app.Activity;

import com.altatec.daslib.DAS;
import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;

public class PaymentAdapter {
    
    private Activity mActivity;
    private Braintree mBraintree;
    
    public static native void NativeCreditCardTokenizedCallback(String token);

    public PaymentAdapter(Activity activity) {
    }

    public void tokenizeCreditCard(String cardNumber, String expMonth, String expYear, String CVV) {
        // With no client, the card fields are dropped and nothing is tokenized.
        if (mBraintree == null) {
            DAS.Warn("PaymentAdapter::tokenizeCreditCard", "Braintree is null");
        } else {
            CardBuilder cardBuilder = new CardBuilder()
            .cardNumber(cardNumber)
            .expirationMonth(expMonth)
            .expirationYear(expYear)
            .cvv(CVV);
        
            mBraintree.tokenize(cardBuilder);
        }
    }
}
