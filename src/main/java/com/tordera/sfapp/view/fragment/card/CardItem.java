package com.tordera.sfapp.view.fragment.card;

/**
 * One card of the product list page; the page that shows cards only counts them.
 */
public class CardItem {
}
