/*
 * Dialog with two amount fields and a remark field, all capped at maxLength characters. On OK it
 * dismisses itself and hands the three trimmed texts to the listener; Cancel closes it without a
 * callback.
 */
package com.belvedor.MWDForDeliver;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for an amount, a second amount and a remark (mode 2: the remark only) and hands the
 * three texts to the listener.
 */
public class InputDialogActivity extends Dialog {

	public interface OnClickOKListener {
		void getInput(String amount, String paidAmount, String remark);
	}

	private final String title, first, second;
	private final int maxLength, mode;
	private final OnClickOKListener listener;

	public InputDialogActivity(Context context, String title, String first, String second,
			int maxLength, int mode, boolean cancelable, OnClickOKListener listener) {
		super(context);
		this.title = title;
		this.first = first;
		this.second = second;
		this.maxLength = maxLength;
		this.mode = mode;
		this.listener = listener;
		setCancelable(cancelable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_dialog);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		final EditText etFirst = (EditText) findViewById(R.id.et_first);
		final EditText etSecond = (EditText) findViewById(R.id.et_second);
		final EditText etRemark = (EditText) findViewById(R.id.et_first_1);
		// One filter array is shared by all three fields; a LengthFilter holds only its maximum,
		// so sharing it keeps the same cap on each.
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(maxLength) };
		etFirst.setFilters(filters);
		etSecond.setFilters(filters);
		etRemark.setFilters(filters);
		etFirst.setText(first);
		etSecond.setText(second);
		// Mode 2 hides both amount rows but does not clear them, so the listener still receives
		// the first and second preset texts along with the remark.
		if (mode == 2) {
			findViewById(R.id.ll_first).setVisibility(View.GONE);
			findViewById(R.id.ll_second).setVisibility(View.GONE);
		}
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is validated: empty fields arrive as empty strings. The dialog is
				// already dismissed when the listener runs.
				dismiss();
				listener.getInput(etFirst.getText().toString().trim(), etSecond.getText().toString().trim(),
						etRemark.getText().toString().trim());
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
