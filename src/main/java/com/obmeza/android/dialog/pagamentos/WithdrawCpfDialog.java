/*
 * Shows a full-screen overlay that cannot be cancelled and whose content container is placed by an
 * anchor rectangle. onCreate sets up the window and binds the views. onStart then hides the
 * container and posts ContainerPositionAction, which waits for layout, sets the container's top
 * margin from the anchor, the status bar height and the container's height, and shows it. Only the
 * withdraw button closes the dialog.
 */
package com.obmeza.android.dialog.pagamentos;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.obmeza.android.R;

import java.lang.ref.WeakReference;

public class WithdrawCpfDialog extends Dialog {

	@InjectView(R.id.container)
	ViewGroup mContainer;
	/**
	 * The anchor is treated as measured from the screen top, because the status bar height is
	 * subtracted from it.
	 */
	private final Rect mAnchorCoordinates;

	public WithdrawCpfDialog(Context context, Rect anchorCoordinates) {
		super(context);

		mAnchorCoordinates = anchorCoordinates;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Window window = getWindow();
		window.setBackgroundDrawableResource(R.color.background_shipping);

		// Neither the back key nor a tap outside closes the dialog; only the button does.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		setContentView(R.layout.dialog_withdraw_cpf);
		// The window is made full screen after the content is set.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		ButterKnife.inject(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// INVISIBLE rather than GONE, so the container is still measured and has a height when it
		// is positioned.
		mContainer.setVisibility(View.INVISIBLE);
		showContentBelowAnchor();
	}

	private void showContentBelowAnchor() {
		final Rect rectgle = new Rect();
		final Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

		// Posting to the container's queue lets the position be computed after the layout pass has
		// given the container a height.
		mContainer.post(new ContainerPositionAction(this));
	}

	private int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status bar dimension by name; if it is not found, the height is
		// 0.
		int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getContext().getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@OnClick(R.id.button_withdraw_cpf)
	public void onClickEvent(View view) {
		switch (view.getId()) {
			case R.id.button_withdraw_cpf:
				dismiss();
				break;
			default:
				break;
		}
	}

	@NonNull
	private Rect getAnchorCoordinates() {
		return mAnchorCoordinates;
	}

	private static final class ContainerPositionAction implements Runnable {

		/**
		 * A weak reference, so a queued action does not keep a closed dialog alive.
		 */
		private final WeakReference<WithdrawCpfDialog> mDialogReference;

		private ContainerPositionAction(WithdrawCpfDialog dialog) {
			mDialogReference = new WeakReference<>(dialog);
		}

		@Override
		public void run() {
			final WithdrawCpfDialog dialog = mDialogReference.get();
			if (dialog != null) {
				// The cast requires the container's parent to be a FrameLayout.
				final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dialog.mContainer.getLayoutParams();
				// For example, with an anchor bottom of 900, a status bar of 60 and a container
				// height of 300, the margin is 540. Taking the window top as the status bar's
				// bottom edge, the container's bottom then meets the anchor's bottom.
				params.topMargin = dialog.getAnchorCoordinates().bottom - dialog.getStatusBarHeight() - dialog.mContainer.getHeight();
				dialog.mContainer.setLayoutParams(params);

				dialog.mContainer.setVisibility(View.VISIBLE);

				// Clearing the reference makes this action apply its position at most once.
				mDialogReference.clear();
			}
		}
	}
}
