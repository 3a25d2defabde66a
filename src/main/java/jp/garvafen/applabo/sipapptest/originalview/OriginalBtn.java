/*
 * An image button that changes its picture when its enabled state changes. setEnabled shows the
 * drawable registered for the new state. If no drawable is registered, or loading one runs out of
 * memory, it falls back to a text label placed in a parent layout given through setLayout. The
 * label is built once and reused, and later calls only recolour it. The drawable ids, layout and
 * subtitle must therefore be set before setEnabled for them to take effect.
 */
package jp.garvafen.applabo.sipapptest.originalview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class OriginalBtn extends ImageButton {
    private Context context;
    /**
     * -1 means no drawable is registered for this state, so setEnabled uses the text label
     * instead.
     */
    private int residEnabled = -1;
    private int residDisabled = -1;
    /**
     * Text for the fallback label. It is read only when the label is first built.
     */
    private String subTitle = "no name";
    /**
     * Parent that receives the fallback label; while it is null, no label is shown.
     */
    private ViewGroup layout = null;
    private TextView textView = null;

    public OriginalBtn(Context c, int res_on, int res_off) {
        super(c);
        context = c;
        initialize();
    }

    public OriginalBtn(Context c, AttributeSet a) {
        super(c, a);
        context = c;
        initialize();
    }

    public OriginalBtn(Context c, AttributeSet a, int d) {
        super(c, a, d);
        context = c;
        initialize();
    }

    private void initialize() {
        // FIT_CENTER scales each state drawable to fit inside the button while keeping its aspect
        // ratio.
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public void setResidEnabled(int resid)
    {
        residEnabled = resid;
        // Removing the background leaves only the state drawable visible.
        setBackground(null);
    }
    public void setResidDisabled(int resid)
    {
        residDisabled = resid;
        setBackground(null);
    }

    public void setLayout(ViewGroup layout)
    {
        this.layout = layout;
    }

    public void setSubTitle(String subTitle)
    {
        this.subTitle = subTitle;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // If decoding a drawable throws OutOfMemoryError, the label is used with "*" appended, so
        // "Call" becomes "Call*". This applies only if the label does not exist yet.
        try {
            if (enabled) {
                if (residEnabled != -1) {
                    // Setting null first drops the view's reference to the previous drawable
                    // before the next one is loaded.
                    super.setImageDrawable(null);
                    super.setImageDrawable(getResources().getDrawable(residEnabled));
                }
                else {
                    addSubTitleLabel(subTitle, enabled);
                }
            } else {
                if (residDisabled != -1) {
                    super.setImageDrawable(null);
                    super.setImageDrawable(getResources().getDrawable(residDisabled));
                }
                else {
                    addSubTitleLabel(subTitle, enabled);
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            addSubTitleLabel(subTitle + "*", enabled);
        }
    }

    private void addSubTitleLabel(String subTitle, boolean enabled)
    {
        // An INVISIBLE button gets no label, but a GONE button passes this check.
        if(this.getVisibility() == View.INVISIBLE) return;

        if(layout != null) {
            // Because the label is created only once, its text stays as given on the first call,
            // and later calls only change its colour.
            if(textView ==null) {
                textView = new TextView(context);
                textView.setText(subTitle);
                textView.setGravity(Gravity.CENTER);
                // The button's own layout params give the label the same layout settings inside
                // the parent.
                layout.addView(textView, this.getLayoutParams());
            }
            // Blue marks the enabled state and black the disabled state.
            if (enabled) {
                textView.setTextColor(Color.BLUE);
            } else {
                textView.setTextColor(Color.BLACK);
            }
        }
    }
}
