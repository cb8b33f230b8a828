/*
 * Renders text passed to setText as HTML markup and keeps the raw markup for getHtml.
 */
package se.mitarix.sms.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextField extends TextView {
    
    CharSequence html;

    public HtmlTextField(Context context) {
        super(context);
    }

    public HtmlTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence getHtml() {
        return html;
    }
    
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null is stored as the empty string so toString below cannot fail.
        html = text == null ? "" : text;
        // The caller's buffer type is ignored; the parsed result is always set as SPANNABLE.
        super.setText(Html.fromHtml(html.toString()), TextView.BufferType.SPANNABLE);
    }
}
