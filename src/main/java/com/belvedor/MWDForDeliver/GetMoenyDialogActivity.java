/*
 * Withdrawal dialog that shows the withdrawable balance and the bond to two decimals and takes an
 * amount. The radio button chooses which sum limits the amount. Only a well-formed amount not
 * above that limit closes the dialog and reaches the listener, with type "1" for the bond and "0"
 * for the balance. Cancel closes it without a callback.
 */
package com.belvedor.MWDForDeliver;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvedor.common.OtherManager;

/**
 * Asks for a withdrawal: an amount taken from the balance (type "0") or from the bond (type "1"),
 * at most the sum of the chosen kind.
 */
public class GetMoenyDialogActivity extends Dialog {

	public interface OnClickOKListener {
		void getInput(String sInput, String sType);
	}

	private final String title, first;
	private final int maxLength;
	private final OnClickOKListener listener;
	/**
	 * Upper limits for the two kinds, shown in the heading and read again on every OK press.
	 */
	private final float usemoney, bond;

	public GetMoenyDialogActivity(Context context, String title, String first, String second,
			int maxLength, int mode, boolean cancelable, OnClickOKListener listener, float usemoney,
			float bond) {
		super(context);
		this.title = title;
		this.first = first;
		this.maxLength = maxLength;
		this.listener = listener;
		this.usemoney = usemoney;
		this.bond = bond;
		setCancelable(cancelable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.get_moeny_dialog);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		((TextView) findViewById(R.id.tv_first)).setText(String.format("可提现余额：%.2f￥，保证金：%.2f￥", usemoney, bond));
		final EditText etMoney = (EditText) findViewById(R.id.et_first);
		// Caps the amount field at maxLength characters.
		etMoney.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		etMoney.setText(first);
		final RadioButton rbBond = (RadioButton) findViewById(R.id.rb_b);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String money = etMoney.getText().toString().trim();
				float limit = rbBond.isChecked() ? bond : usemoney;
				// Accepts digits with an optional fraction ("12", "12.", "12.5") or a bare
				// fraction (".5"). Empty text, signs and letters fail and only raise a toast.
				if (!money.matches("\\d+(\\.\\d*)?|\\.\\d+")) {
					OtherManager.Toast(getContext(), "请输入提现金额");
				} else if (Float.parseFloat(money) > limit) {
					// The comparison is strictly greater. With a bond of 50.00 chosen, "60" is
					// refused with 50.00 shown, while "50" passes.
					OtherManager.Toast(getContext(), String.format("提现金额不能超过%.2f￥", limit));
				} else {
					// The dialog is dismissed before the callback runs, and the amount goes out as
					// the typed text, not the parsed float.
					dismiss();
					listener.getInput(money, rbBond.isChecked() ? "1" : "0");
				}
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
