/*
 * Response wrapper that pairs an order_no string with a nested PayOrderContentWrapper holding two
 * amount strings. The strings default to empty, while data stays null until setData is called.
 */
package com.jalvenix.content;

public class PayOrderContent extends BaseContent{
	private String order_no = "";
	private PayOrderContentWrapper data = null;
	
	public PayOrderContentWrapper getData() {
		return data;
	}
	public String getOrder_no() {
		return order_no;
	}
	public void setData(PayOrderContentWrapper data) {
		this.data = data;
	}
	public void setOrder_no(String order_no) {
		this.order_no = order_no;
	}
	public static class PayOrderContentWrapper
	{
		private String pay_amount = "";
		private String pay_amonut_real = "";
		public String getPay_amonut_real() 
		{
			return pay_amonut_real;
		}
		public String getPay_amount() 
		{
			return pay_amount;
		}
		public void setPay_amonut_real(String pay_amonut_real) 
		{
			this.pay_amonut_real = pay_amonut_real;
		}
		public void setPay_amount(String pay_amount) 
		{
			this.pay_amount = pay_amount;
		}
	}
}
