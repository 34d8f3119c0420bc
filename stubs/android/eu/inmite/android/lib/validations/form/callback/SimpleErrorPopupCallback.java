// Stand-in for android-validation-komensky's SimpleErrorPopupCallback: shows the message as the
// TextView's error (a Toast for other views) and can focus the failed view.
package eu.inmite.android.lib.validations.form.callback;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class SimpleErrorPopupCallback implements ValidationCallback {
    private final Context context;
    private final boolean focusOnFirstFailure;

    public SimpleErrorPopupCallback(Context context, boolean focusOnFirstFailure) {
        this.context = context;
        this.focusOnFirstFailure = focusOnFirstFailure;
    }

    @Override
    public void validationFailed(View view, String message) {
        if (view instanceof TextView) {
            ((TextView) view).setError(message);
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        if (focusOnFirstFailure) {
            view.requestFocus();
        }
    }
}
