/*
 * Plain holder for a trade's id, app key and goods key.
 */
package com.galriria.billing.bean;

/**
 * The trade being paid.
 * */
public class Trade {
	public String id;
	public String appKey;
	public String goodsKey;
}
