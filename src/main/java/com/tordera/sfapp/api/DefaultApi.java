/*
 * Declares no members; it only carries the ApiContract type.
 */
package com.tordera.sfapp.api;

import com.tordera.sfapp.api.contract.ApiContract;

public class DefaultApi implements ApiContract {
}
