/*
 * Single-line text field that passes its current text to a listener when the keyboard's Done or
 * Search action fires or Enter is pressed down. Set the listener first, because submitting with
 * none throws NullPointerException.
 */
package com.fenlerel.connect.client.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextField extends EditText
{
	private TextSubmitListener listener;

	public EditTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setOnEditorActionListener(new EditorActionHandler());
	}

	private void reportText() {
		listener.onSubmit(getText().toString());
	}

	public void setListener(TextSubmitListener listener) {
		this.listener = listener;
	}

	private class EditorActionHandler implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH ||
					actionId == EditorInfo.IME_ACTION_DONE ||
					event != null &&
					event.getAction() == KeyEvent.ACTION_DOWN &&
					event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				submitText(EditTextField.this);
			}
			// Returning false lets the framework's default handling of the action still run after
			// the text is reported.
			return false;
		}
	}

	static void submitText(EditTextField searchBox) {
		searchBox.reportText();
	}

	public interface TextSubmitListener
	{
		void onSubmit(String text);
	}
}
