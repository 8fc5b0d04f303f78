// Stand-in for Braintree's CardBuilder (billing service, not served): keeps the card fields.
package com.braintreepayments.api.models;

/**
 * Each setter stores one card field (number, expiry month, expiry year or CVV) and returns this
 * builder, so calls can chain.
 */
public class CardBuilder {
    private String mCardNumber;
    private String mExpirationMonth;
    private String mExpirationYear;
    private String mCvv;

    public CardBuilder cardNumber(String cardNumber) {
        mCardNumber = cardNumber;
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        mExpirationMonth = expirationMonth;
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        mExpirationYear = expirationYear;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        mCvv = cvv;
        return this;
    }
}
