package com.jalvedex.sdk;

import android.content.Context;
import android.content.DialogInterface;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PaymentService;

/**
 * Asks the user to buy a PPYPayment. The payment is granted (onPaymentFinished) only when the
 * billing service answers that it was paid; a refusal or a cancel reports onPaymentFailed.
 */
final public class PaymentDialog extends CustomDialog implements DialogInterface.OnClickListener {
    /**
     * Set once here; onClick reads its delegate afresh on each click, so the delegate may be set
     * after the dialog is built.
     */
    private PPYPayment payment;

    public PaymentDialog(Context context, PPYPayment payment) {
        super(context);
        this.payment = payment;
        setTitle(payment.getName());
        setMessage(payment.getDescription() + "\n" + StringUtils.format(Localizer.getString("payment.price"), payment.getPrice()));
        setButton(DialogInterface.BUTTON_POSITIVE, Localizer.getString("button.buy"), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, Localizer.getString("button.cancel"), this);
    }

    public void onClick(DialogInterface dialog, int which) {
        PPYPayment.Delegate delegate = payment.getDelegate();
        // Any button but Buy, the negative one included, counts as a cancel and reports failure.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            delegate.onPaymentFailed(payment, Localizer.getString("payment.cancelled"));
        } else if (PaymentService.pay(payment)) {
            // Granted only on a true answer from PaymentService.pay.
            delegate.onPaymentFinished(payment);
        } else {
            delegate.onPaymentFailed(payment, Localizer.getString("payment.unpaid"));
        }
    }
}
