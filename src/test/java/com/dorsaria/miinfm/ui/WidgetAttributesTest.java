package com.dorsaria.miinfm.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.dorsaria.miinfm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The custom views read their XML attributes by index: each value must land in its own field. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAttributesTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void progressBarAndCodeInputReadTheirAttributes() {
        MuseProgressBar bar = new MuseProgressBar(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.mpbBaseColor, "#FF112233")
                .addAttribute(R.attr.mpbIndicatorColor, "#FF445566")
                .addAttribute(R.attr.mpbSteps, "6")
                .build());
        assertEquals(0xFF112233, bar.baseColor);
        assertEquals(0xFF445566, bar.indicatorColor);
        assertEquals(6, bar.maxProgress);

        CodeInputLayout code = new CodeInputLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cilFigures, "6")
                .addAttribute(R.attr.cilBoxWidth, "30px")
                .addAttribute(R.attr.cilBoxHeight, "70px")
                .build());
        assertEquals(6, code.figures);
        assertEquals(30, code.eachWidth);
        assertEquals(70, code.eachHeight);
        code.measure(View.MeasureSpec.makeMeasureSpec(630, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // (630 - 6 * 30) / 5 between the boxes; one box high.
        assertEquals(90, code.gap);
        assertEquals(70, code.getMeasuredHeight());
    }
}
