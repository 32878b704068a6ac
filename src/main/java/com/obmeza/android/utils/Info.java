package com.obmeza.android.utils;

import java.io.Serializable;

/**
 * Pagination metadata for a category listing.
 */
public class Info  implements Serializable {

	/**
	 * Changing this id makes data serialized earlier fail to read back.
	 */
	private static final long serialVersionUID = 1L;
	


	/**
	 * total_products = number of products with this category
	 * offset = used for pagination
	 */
	private int total_products;
	private double offset;
	
	public int getTotal_products() {
		return total_products;
	}
	public void setTotal_products(int total_products) {
		this.total_products = total_products;
	}
	
	public double getOffset() {
		return offset;
	}
	public void setOffset(double offset) {
		this.offset = offset;
	}

}
