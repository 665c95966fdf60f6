// Stand-in for the Facebook SDK (not Facebook's code): a sign-in service that cannot be had here.
package com.facebook;

import android.content.Intent;

/** Hands an activity result to the callback registered for its request code. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
