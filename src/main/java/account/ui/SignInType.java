package account.ui;

import androidx.annotation.DrawableRes;

import com.fenlerel.base.R;

/**
 * Page kinds for the sign-in dialog, each with a logo drawable and a flag that tells whether the
 * link view is shown.
 */
public enum SignInType {
   DEVICES(R.drawable.d),
   DRIVE(R.drawable.e),
   CHATS(R.drawable.d),
   FC_DEVICES(R.drawable.c, true),
   FC_DRIVE(R.drawable.b, true),
   FC_CHATS(R.drawable.c, true),
   MD_DEVICES(R.drawable.g, false),
   SUBSCRIPTION_KEY(R.drawable.h, true),
   WELCOME_PREMIUM(R.drawable.f, false),
   BACK_UP_MEDIA(R.drawable.c, true),
   EDIT_DOCUMENTS(R.drawable.d, true);

   private
   @DrawableRes
   int drawableRes;
   /**
    * True unless the two-argument constructor says otherwise.
    */
   private boolean visible = true;

   SignInType(@DrawableRes int drawableRes) {
      this.drawableRes = drawableRes;
   }

   SignInType(int drawableRes, boolean visible) {
      this(drawableRes);
      this.visible = visible;
   }

   @DrawableRes
   public int getDrawableRes() {
      return drawableRes;
   }

   public boolean isVisible() {
      return visible;
   }
}
