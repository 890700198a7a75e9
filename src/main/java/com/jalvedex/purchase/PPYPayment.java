package com.jalvedex.purchase;

/**
 * A purchase a game asks the user to make with PPYSocial.addPayment. The delegate learns whether
 * it was paid.
 */
public class PPYPayment {
	/**
	 * Told the outcome of one payment, which is passed back so one delegate can serve several
	 * payments.
	 */
	public interface Delegate {
		void onPaymentFinished(PPYPayment payment);

		void onPaymentFailed(PPYPayment payment, String msg);
	}

	private String name;
	private String description;
	private int price;
	private Delegate delegate;

	/**
	 * Fields are set only here; there are no setters.
	 */
	public PPYPayment(String name, String description, int price, Delegate delegate) {
		this.name = name;
		this.description = description;
		this.price = price;
		this.delegate = delegate;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getPrice() {
		return price;
	}

	public Delegate getDelegate() {
		return delegate;
	}
}
