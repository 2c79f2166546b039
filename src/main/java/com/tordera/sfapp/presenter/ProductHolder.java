/*
 * A single static slot shared by the whole process, holding whatever Product was last assigned to
 * it.
 */
package com.tordera.sfapp.presenter;

import com.tordera.sfapp.bean.Product;

/**
 * The product being opened, handed to the application records screen.
 */
public class ProductHolder {
    public static Product product;
}
