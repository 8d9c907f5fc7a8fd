/*
 * Runs the last step of a password reset, where the user enters the code that was sent and a new
 * password. The constructor shows a message naming the identity the code went to. onSubmit checks
 * both fields and calls resetPasswordWithToken. The callback reaches handleResult through the
 * static onCallbackResult: on success it signs in with the new password, otherwise it shows the
 * error. The change action reopens ForgotPasswordDialog with the same connect client, source and
 * identity, so the user can pick another address.
 */
package account.ui;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ApiResult;
import api.result.ErrorCallback;

class ForgotPasswordSmsDialog extends ConnectFormDialog {
   ForgotPasswordSmsDialog(ConnectManager connectClient, SignUpDialog parentDialog, String friendInviteId, String email) {
      super(connectClient, "DialogForgotPasswordVerificationSMS", R.string.reset_password_title, parentDialog, friendInviteId, email, R.layout.i);
      this.applySecureFlag();
      // The identity string is inserted into the formatted message resource, so the user sees
      // where the code was sent.
      String message = BaseApplication.getInstance().getString(R.string.reset_code_sent_message, new Object[]{email});
      TextView messageView = this.findViewById(R.id.x0);
      messageView.setText(message);
   }

   private EditText getPasswordField() {
      return (EditText)this.findViewById(R.id.H);
   }

   private void handleResult(ApiErrorCode errorCode, final String pass, boolean canRetry) {
      // A null error code counts as success: sign in with the identity and the new password, then
      // clear the data kept by the sign-up flow.
      if (errorCode == null) {
         this.requestCredentialSignIn(this.identity, pass);
         SignUpDialog.clearEnteredData();
      } else {
         this.handleErrorCode(errorCode, canRetry);
      }

   }

   @Override
   protected void onChangeClicked() {
      ForgotPasswordDialog dlg = new ForgotPasswordDialog(this.getConnectClient(), this.getRootDialog(), this.source, this.identity);
      this.showNextDialog(dlg);
   }

   @Override
   protected void focusInput() {
      this.getPasswordField().requestFocus();
   }

   @Override
   protected void onSubmit() {
      boolean emptyCode = TextUtils.isEmpty(this.getFieldText(R.id.g));
      boolean emptyPass = TextUtils.isEmpty(this.getFieldText(R.id.H));
      // Three cases: code empty with a password gives a code prompt, both filled submits, and any
      // empty password gives the combined prompt. For example, code "123" with an empty password
      // falls to the last branch.
      if (emptyCode && !emptyPass) {
         this.showErrorResource(R.string.enter_code_message);
      } else if (!emptyCode && !emptyPass) {
         String code = this.getInputValue();
         final String pass = this.getPasswordField().getText().toString();
         // Set before the request starts and not cleared anywhere in this class.
         busy = true;
         this.getConnectClient().resetPasswordWithToken(this.identity, code, pass, new ErrorCallback() {
            @Override
            public void onFailure(ApiException e, boolean canRetry) {
               ForgotPasswordSmsDialog.onCallbackResult(ForgotPasswordSmsDialog.this, ApiResult.errorCodeOf(e), pass, canRetry);
            }
         }, this.source);
      } else {
         this.showErrorResource(R.string.enter_code_and_password_message);
      }

   }

   /**
    * Static bridge so the anonymous callback can hand the result to the private handleResult.
    */
   static void onCallbackResult(ForgotPasswordSmsDialog dlg, ApiErrorCode errorCode, String pass, boolean canRetry) {
      dlg.handleResult(errorCode, pass, canRetry);
   }

   @Override
   protected int getDialogType() {
      return 1;
   }
}
