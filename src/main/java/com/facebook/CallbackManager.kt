package com.facebook

import android.content.Intent
import com.facebook.internal.CallbackManagerImpl

/**
 * Interface for managing the registration and calling of callbacks.
 */
interface CallbackManager {
    /**
     * This should be called when the activity or fragment that registered the callback is called
     * with onActivityResult
     *
     * @param requestCode The request code passed to onActivityResult
     * @param resultCode The result code passed to onActivityResult
     * @param data The result intent passed to onActivityResult
     */
    fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ): Boolean

    object Factory {
        /**
         * JvmStatic lets Java callers write CallbackManager.Factory.create() without going through
         * INSTANCE.
         */
        @JvmStatic
        fun create(): CallbackManager {
            // Each call builds a new CallbackManagerImpl, so no state is shared between managers.
            return CallbackManagerImpl()
        }
    }

    /**
     * Holds the three onActivityResult arguments together; as a data class it compares by value.
     */
    data class ActivityResultParameters(
            val requestCode: Int,
            val resultCode: Int,
            val data: Intent?
    )
}
