/*
 * Holds the nested ResultCallback, which implementers such as LoanApi use unqualified to deliver
 * parsed results.
 */
package com.tordera.sfapp.api.contract;

public interface ApiContract {

    interface ResultCallback<T> {
        void onResult(T result);
    }

}
