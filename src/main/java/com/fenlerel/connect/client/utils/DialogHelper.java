/*
 * Shows a full-screen, untitled dialog with a transparent background that holds the progress
 * overlay layout for one context, and dismisses it later. Each call to show builds a new dialog
 * and replaces the stored reference, so dismiss only reaches the most recent one.
 */
package com.fenlerel.connect.client.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.fenlerel.base.R;

import util.AppUtils;

public class DialogHelper
{
	private Dialog dialog;
	private Context context;

	public static DialogHelper create(Context context) {
		return new DialogHelper(context);
	}

	DialogHelper(Context context) {
		this.context = context;
	}

	/**
	 * Any exception from dismissing is swallowed, and the reference is cleared in every case.
	 * Calling this twice, or before show, does nothing.
	 */
	public void dismiss() {
		try
		{
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		} catch (Exception e)
		{
			// ignore
		} finally
		{
			dialog = null;
		}
	}

	public boolean isForContext(Context context) {
		// Throws NullPointerException if this helper was created with a null context.
		return this.context.equals(context);
	}

	public void show() {
		dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater vi = LayoutInflater.from(context);
		@SuppressLint("InflateParams")
		View layout = vi.inflate(R.layout.progress_overlay, null);

		// The window is sized to match its parent so the overlay covers the whole screen.
		dialog.getWindow().setLayout(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
		);

		dialog.setContentView(layout);

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		window.setAttributes(wlp);

		AppUtils.showDialog(dialog);
	}
}
