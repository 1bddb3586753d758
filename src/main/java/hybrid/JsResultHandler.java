package hybrid;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** The OK button of a page alert: confirms the page's JsResult. */
public class JsResultHandler implements DialogInterface.OnClickListener {
    private final JsResult result;

    /**
     * Hold the result until OK is pressed, because the page waits on it.
     */
    public JsResultHandler(JsResult result) {
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Confirming lets the page's alert call return.
        result.confirm();
    }
}
