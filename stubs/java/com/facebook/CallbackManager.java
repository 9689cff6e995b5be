// Stand-in for the Facebook SDK's com.facebook.CallbackManager: the host activity hands it its
// activity results, and it answers the login and share requests it registered.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
