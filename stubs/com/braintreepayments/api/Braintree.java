// Stand-in for Braintree's client (billing service, not served). Billing is not rebuilt: tokenize
// answers unpaid, so no card is ever tokenized and no token is handed back.
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;

public class Braintree {
    public void tokenize(CardBuilder cardBuilder) {
    }
}
