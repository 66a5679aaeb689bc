package sommer.somlink;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the text's typeface to a font from the app's assets, such as "arial.ttf".
 */
public class TypefaceSpan extends MetricAffectingSpan {

    // loaded once here, not on every draw
    private Typeface mTypeface;


    public TypefaceSpan(Context context, String fontName) {
        mTypeface = Typeface.createFromAsset(context.getAssets(), fontName);
    }


    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
    }


    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
    }

}
