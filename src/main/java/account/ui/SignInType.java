/*
 * Lists the sign-in page variants; each pairs a logo drawable, which showType tints into the logo
 * view, with a flag that decides whether the link view is shown.
 */
package account.ui;

import androidx.annotation.DrawableRes;

import com.fenlerel.base.R;

public enum SignInType {
   DEVICES(R.drawable.signin_logo_devices),
   DRIVE(R.drawable.signin_logo_drive),
   CHATS(R.drawable.signin_logo_devices),
   FC_DEVICES(R.drawable.signin_logo_backup, true),
   FC_DRIVE(R.drawable.signin_logo_files, true),
   FC_CHATS(R.drawable.signin_logo_backup, true),
   MD_DEVICES(R.drawable.signin_logo_md, false),
   SUBSCRIPTION_KEY(R.drawable.signin_logo_key, true),
   WELCOME_PREMIUM(R.drawable.signin_logo_premium, false),
   BACK_UP_MEDIA(R.drawable.signin_logo_backup, true),
   EDIT_DOCUMENTS(R.drawable.signin_logo_devices, true);

   private
   @DrawableRes
   int drawableRes;
   /**
    * Defaults to true, so the constants built with only a drawable (DEVICES, DRIVE and CHATS) show
    * the link.
    */
   private boolean visible = true;

   SignInType(@DrawableRes int drawableRes) {
      this.drawableRes = drawableRes;
   }

   /**
    * Chains to the one-argument constructor and then overrides the default visibility.
    */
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
