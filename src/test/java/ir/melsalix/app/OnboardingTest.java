/*
 * Walks first launch end to end through the real activity: the splash, the four onboarding steps,
 * the saved answers, and replay from Settings.
 */
package ir.melsalix.app;

import static org.junit.Assert.*;

import android.widget.ImageView;
import android.widget.NumberPicker;
import java.util.List;
import org.junit.Test;

public class OnboardingTest extends AppTest {
  @Test public void splashThenStepsSaveAndReplay() {
    MainActivity a = launch(false);
    List<ImageView> brand = all(screen(a), ImageView.class);
    // The splash shows two brand images, each with a drawable. After 1200 ms, step 1 of 4 appears.
    assertEquals(2, brand.size());
    for (ImageView image : brand) assertNotNull(image.getDrawable());
    pass(1200);
    assertTrue(shows(screen(a), "1 / 4"));
    List<NumberPicker> wheels = all(screen(a), NumberPicker.class);
    wheels.get(0).setValue(30); wheels.get(1).setValue(4);
    tap(screen(a), "See my time");
    assertEquals(30, repo().p.getInt("age", 0));
    assertEquals(4, repo().p.getInt("phoneHours", 0));
    // 4 hours a day over 365 days is 1,460 hours, shown as 60.8 days.
    assertTrue(shows(screen(a), "60.8 days each year"));
    assertTrue(shows(screen(a), "8.3 years"));
    // Going back refills the hours wheel from the saved value.
    back(a);
    assertEquals(4, all(screen(a), NumberPicker.class).get(1).getValue());
    tap(screen(a), "See my time");
    tap(screen(a), "I want to change that");
    assertEquals(1, all(screen(a), MainActivity.MascotView.class).size());
    tap(screen(a), "Let's begin");
    tap(screen(a), "Get sign-in code");
    assertTrue(shows(dialogView(), "SMS and email verification are not connected"));
    dialog().dismiss();
    tap(screen(a), "Continue locally");
    // Continuing without the code marks onboarding done and lands on the Detox header.
    assertTrue(repo().p.getBoolean("onboardingV1", false));
    assertTrue(shows(screen(a), "Take your time back."));
    // A stored age out of the wheel's range is clamped when onboarding is replayed.
    repo().p.edit().putInt("age", 150).commit();
    tap(screen(a), "Settings");
    tap(screen(a), "Replay onboarding");
    assertEquals(100, all(screen(a), NumberPicker.class).get(0).getValue());
  }
}
