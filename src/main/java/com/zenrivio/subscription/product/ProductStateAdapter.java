/*
 * Converts a parcelable subscription object into the product state that
 * ProductManager.updateProductState acts on.
 */
package com.zenrivio.subscription.product;

import android.os.Parcelable;

public interface ProductStateAdapter<T extends Parcelable> {
  ProductManager.ProductState adapt(T subscription);
}
