// Stand-in for android-validation-komensky's validation callback: told about the first failed view.
package eu.inmite.android.lib.validations.form.callback;

import android.view.View;

public interface ValidationCallback {
    void validationFailed(View view, String message);
}
