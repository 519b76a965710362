// Stand-in for udinsi.dev.progress_svg.ProgressGif (a GIF progress dialog library that is not
// served from any reachable repository): a plain Dialog with an image and a loading text, built
// in code.
package udinsi.dev.progress_svg;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProgressGif extends Dialog {
    private final ImageView imageView;
    private final TextView textView;

    public ProgressGif(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        textView = new TextView(context);
        textView.setText("Memuat lokasi...");
        textView.setGravity(Gravity.CENTER);
        layout.addView(imageView);
        layout.addView(textView);
        setContentView(layout);
        setCancelable(false);
    }

    public void setGifResource(int drawableRes) {
        imageView.setImageResource(drawableRes);
    }

    public void setTextSize(int sp) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * Dismisses the dialog if it is showing (the library spells the name this way).
     */
    public void dissmis() {
        if (isShowing()) {
            dismiss();
        }
    }
}
