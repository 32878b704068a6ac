/*
 * Shows a plain dialog that asks for a card's CVC and hands non-blank input to a ConfirmListener.
 * onCreate sets up the window, sets the content view and then binds the views. Confirming does not
 * close the dialog, and without a listener the click does nothing.
 */
package com.obmeza.android.dialog.pagamentos;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.obmeza.android.R;

public class CVCDialog extends Dialog {

	private ConfirmListener confirmListener;
	@InjectView(R.id.edit_dialog_cvc)
	EditText editText;

	public CVCDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The back key closes the dialog, but a tap outside it does not.
		setCancelable(true);
		setCanceledOnTouchOutside(false);

		setContentView(R.layout.dialog_cvc);

		// Binding must follow setContentView so that the views exist to be found.
		ButterKnife.inject(this);
	}

	public void setConfirmListener(ConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	@OnClick(R.id.button_confirm)
	public void onClickEvent(View view) {
		switch (view.getId()) {
			case R.id.button_confirm:
				if (confirmListener != null) {
					final String text = editText.getText().toString();
					// Whitespace-only input is ignored, but other input is passed untrimmed, so "
					// 123" arrives with its space.
					if (!text.trim().isEmpty()) {
						confirmListener.onCvcSubmit(text);
					}
				}
				break;
			default:
				break;
		}
	}

	public interface ConfirmListener {
		void onCvcSubmit(@NonNull String cvc);
	}
}
