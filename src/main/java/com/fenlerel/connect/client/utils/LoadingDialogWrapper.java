/*
 * Wraps an API call so that an asynchronous enqueue shows a progress dialog until the result
 * arrives. Synchronous calls pass straight through, and a null context returns the call unwrapped.
 */
package com.fenlerel.connect.client.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import api.result.ApiCall;
import api.result.ApiResult;
import api.result.ResultListener;

public class LoadingDialogWrapper extends DialogHelper
{
	public static <T> ApiCall<T> withLoadingDialog(@Nullable final Context context, final ApiCall<T> call) {
		if (context == null)
			return call;

		return new ApiCall<T>() {
			public DialogHelper dialog;

			@Override
			public void enqueue(final ResultListener<T> listener) {
				dialog = DialogHelper.create(context);
				dialog.show();
				call.enqueue(new ResultListener<T>() {
					@Override
					public void onResult(ApiResult<T> result) {
						dialog.dismiss();

						// Failed results served from cache are dropped and never reach the
						// listener. Successes, and failures that are not cached, are delivered.
						if (result.isSuccess() || !result.isCached()) {
							listener.onResult(result);
						}
					}

					@Override
					public boolean isDone() {
						return true;
					}
				});
			}

			@Override
			public ApiResult<T> executeSync(boolean forceCached) {
				return call.executeSync(forceCached);
			}
		};
	}

	protected LoadingDialogWrapper() {
		super(null);
	}
}
