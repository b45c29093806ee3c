/*
 * Public-field holder for a vendor name, amount and id, filled by DemoUtil.getBids; a null id
 * fails on unboxing.
 */
package com.tortato.garlevel.util;

import java.math.BigDecimal;

@Deprecated
public class DemoBid {
	public String vendorName;
	public BigDecimal amount;
	public int id;

	public DemoBid(String vn, BigDecimal a, Integer id) {
		this.vendorName = vn;
		this.amount = a;
		this.id = id;
	}
}
