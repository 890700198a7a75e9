// Stand-in for the billing service behind PaymentDialog: it charges nothing and answers
// "unpaid"; only a test's own call to setPaid makes it answer "paid".
package com.jalvedex.purchase;

public final class PaymentService {
	private static boolean paid;

	public static void setPaid(boolean value) {
		paid = value;
	}

	public static boolean pay(PPYPayment payment) {
		return paid;
	}
}
