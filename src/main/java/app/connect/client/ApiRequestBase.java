/*
 * Turns API calls built on the user's ConnectClient into Task2 objects. The call is enqueued only
 * when start runs, and the outcome then goes to the ResultCallback's onSuccess or onError.
 */
package app.connect.client;

import api.result.ApiCall;
import api.result.ApiResult;
import api.result.ConnectClient;
import api.result.ResultListener;

import account.ConnectUserBase;

import login.ResultCallback;
import login.Task2;

abstract class ApiRequestBase {
	private ConnectUserBase provider;

	ApiRequestBase(ConnectUserBase provider) {
		this.provider = provider;
	}

	ConnectClient getClient() {
		return provider.getApiClient();
	}

	<T> Task2<T> request(T call) {
		final ApiCall<T> apiCall = getClient().newCall(call);
		return wrapCall(apiCall);
	}

	<T> Task2<T> wrapCall(final ApiCall<T> call) {
		return new Task2<T>() {
			@Override
			public void start(final ResultCallback<T> callback) {
				call.enqueue(new ResultListener<T>() {
					@Override
					public void onResult(ApiResult<T> result) {
						// The call still runs without a callback; its result is simply dropped.
						if (callback == null) {
							return;
						}

						if (result.isSuccess()) {
							callback.onSuccess(result.getValue());
						} else {
							callback.onError(result.getError());
						}
					}

					@Override
					public boolean isDone() {
						return false;
					}
				});
			}
		};
	}

}
