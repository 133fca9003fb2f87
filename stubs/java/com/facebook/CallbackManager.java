// Stand-in for the Facebook SDK's CallbackManager (com.facebook): hands activity results to the
// SDK's pending requests. The stand-ins here finish without another activity, so no result is
// theirs and onActivityResult reports false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
