/*
 * Robolectric test that runs an expand, then a collapse, on one plain view. The listener logs the
 * visibility it sees at start and at end. The test then checks the final visibility and alpha,
 * including a collapse set to hide the view as INVISIBLE rather than GONE.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatorsTest {

    @Test
    public void expandShowsCollapseHidesAndTheListenerHearsStartThenEnd() {
        View view = new View(ApplicationProvider.getApplicationContext());
        // Starting GONE, the view must already read VISIBLE when onAnimationStart fires, as the
        // first assert below expects.
        view.setVisibility(View.GONE);
        List<String> heard = new ArrayList<>();
        AnimationListener listener = new AnimationListener() {
            @Override
            public void onAnimationStart(BaseViewAnimator animator) {
                heard.add("start " + view.getVisibility());
            }

            @Override
            public void onAnimationEnd(BaseViewAnimator animator) {
                heard.add("end " + view.getVisibility());
            }
        };

        ExpandAnimator expand = new ExpandAnimator(view);
        expand.setAnimationListener(listener);
        expand.start();
        // Advances the paused main looper by 400 ms of simulated time; the asserts rely on the
        // animation being done by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("start " + View.VISIBLE, "end " + View.VISIBLE), heard);
        assertEquals(1f, view.getAlpha(), 0f);

        CollapseAnimator collapse = new CollapseAnimator(view);
        collapse.setAnimationListener(listener);
        collapse.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, view.getVisibility());
        // The view is hidden, yet its alpha is expected back at 1.
        assertEquals(1f, view.getAlpha(), 0f);

        view.setVisibility(View.VISIBLE);
        collapse.setHiddenVisibility(View.INVISIBLE);
        collapse.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, view.getVisibility());
        // Three runs give a start and an end each, including the second run of the reused
        // collapse.
        assertEquals(6, heard.size());
    }
}
