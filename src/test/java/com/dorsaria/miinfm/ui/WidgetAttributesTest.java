/*
 * Robolectric tests that build the custom widgets from attribute sets and check the field each
 * value fills, the gap and height a code input measures, its character cap, and that a frame
 * sequence restarted after detaching reports one end.
 */
package com.dorsaria.miinfm.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.test.core.app.ApplicationProvider;

import com.dorsaria.miinfm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The custom views read their XML attributes: each value must land in its own field. Also
 * how the code boxes and the frame sequence behave.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetAttributesTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void progressBarAndCodeInputReadTheirAttributes() {
        // Colors are #AARRGGBB text and steps a number string; each must arrive parsed as an int.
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
        // An exact 630 px width is the space the gap below is carved from; the height is left
        // unspecified.
        code.measure(View.MeasureSpec.makeMeasureSpec(630, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // (630 - 6 * 30 - 30 / 2) / 5 between the boxes: half a box is kept for the offset of
        // boxes from index 4; one box high.
        assertEquals(87, code.gap);
        assertEquals(70, code.getMeasuredHeight());
    }

    @Test
    public void codeInputKeepsOneCharacterPerBox() {
        CodeInputLayout code = new CodeInputLayout(context);
        // Built with no attributes, the layout is expected to take four characters, so two of the
        // six are dropped.
        code.setText("123456");
        assertEquals("1234", code.getText().toString());
    }

    @Test
    public void frameSequenceRunsAgainAfterReattach() {
        // setup() takes the activity through create, start and resume, so its content view is
        // attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        FrameSequenceView frames = new FrameSequenceView(activity);
        final int[] ends = {0};
        frames.setCallback(new FrameSequenceView.AnimationCallback() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                ends[0]++;
            }
        });
        // Two drawables as the frames, set straight on the field.
        frames.frameIds = new int[]{R.drawable.bg_code_input, R.drawable.bg_code_input_selected};
        root.addView(frames);
        frames.start();
        // detached mid-animation, then shown and started again
        root.removeView(frames);
        root.addView(frames);
        frames.start();
        shadowOf(Looper.getMainLooper()).idle();
        // Two start calls are expected to yield exactly one end callback once the looper has run.
        assertEquals(1, ends[0]);
    }
}
