/*
 * Drives the Planner tab through its task dialog. Invalid input keeps the dialog open with an
 * error on the title field. Valid tasks are stored as JSON through Repository, and ticking,
 * editing and deleting update both storage and the summary text.
 */
package ir.melsalix.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlannerTest extends AppTest {
  /** Fills the task dialog's fields in order: title, minutes, questions, time, subtasks; then saves. */
  static void fill(String... values) {
    List<EditText> fields = all(dialogView(), EditText.class);
    for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    press(AlertDialog.BUTTON_POSITIVE);
  }
  /**
   * Clicks the n-th (zero-based) TextView whose text matches exactly, then lets the main looper
   * run.
   */
  static void tapNth(MainActivity a, String text, int n) {
    all(screen(a), TextView.class).stream().filter(v -> v.getText().toString().equals(text)).skip(n).findFirst().get().performClick();
    idle();
  }

  @Test public void tasksAreValidatedTickedEditedAndDeleted() throws Exception {
    MainActivity a = launch(true);
    tap(screen(a), "Planner");
    assertTrue(shows(screen(a), "What's your first step?"));
    tap(screen(a), "+ Add a task");
    EditText title = all(dialogView(), EditText.class).get(0);
    // Each row breaks one field of Biology/45/0/08:00: a blank title, 721 or 0 minutes, 10001 or
    // -1 questions, an unpadded 8:5, or non-numeric minutes.
    String[][] refused = {{" ", "45", "0", "08:00"}, {"Biology", "721", "0", "08:00"}, {"Biology", "0", "0", "08:00"},
        {"Biology", "45", "10001", "08:00"}, {"Biology", "45", "-1", "08:00"}, {"Biology", "45", "0", "8:5"}, {"Biology", "x", "0", "08:00"}};
    for (String[] values : refused) {
      // Clearing the error lets each row's check see only its own error.
      title.setError(null);
      fill(values);
      assertNotNull(String.join(",", values), title.getError());
      assertTrue(dialog().isShowing());
    }
    assertEquals(0, repo().tasks().length());
    // Persian digits parse as 90 and a one-digit hour is accepted. The subtask text splits per
    // line, with blank lines dropped and spaces trimmed, giving Read and Summary.
    fill("Biology", "۹۰", "20", "8:05", "Read\n\n Summary ");
    tap(screen(a), "+ Add a task");
    fill("Math", "45", "5", "17:30", "");
    JSONArray tasks = repo().tasks();
    assertEquals(2, tasks.length());
    JSONObject biology = tasks.getJSONObject(0);
    assertEquals(90, biology.getInt("minutes"));
    assertEquals("Summary", biology.getJSONArray("subtasks").getJSONObject(1).getString("title"));
    assertTrue(shows(screen(a), "0 / 2 tasks completed"));
    // 20 plus 5 questions gives 25. Ticking the first task then awards 10 points.
    assertTrue(shows(screen(a), "25 practice questions • 0 effort points"));

    all(screen(a), CheckBox.class).get(0).performClick(); idle();
    assertEquals("Well done! One step closer +10 points", ShadowToast.getTextOfLatestToast());
    assertTrue(shows(screen(a), "1 / 2 tasks completed"));
    assertTrue(shows(screen(a), "10 effort points"));
    ((CheckBox) find(screen(a), "Read")).performClick(); idle();
    assertTrue(repo().tasks().getJSONObject(0).getJSONArray("subtasks").getJSONObject(0).getBoolean("done"));

    // Editing keeps the id and the done flag. The existing Read subtask stays ticked and the new
    // Practice subtask starts unticked.
    tapNth(a, "Edit", 0);
    all(dialogView(), EditText.class).get(4).setText("Read\nPractice");
    press(AlertDialog.BUTTON_POSITIVE);
    JSONObject edited = repo().tasks().getJSONObject(0);
    assertEquals(biology.getString("id"), edited.getString("id"));
    assertTrue(edited.getBoolean("done"));
    assertTrue(edited.getJSONArray("subtasks").getJSONObject(0).getBoolean("done"));
    assertFalse(edited.getJSONArray("subtasks").getJSONObject(1).getBoolean("done"));

    // The second Delete belongs to Math, so Biology remains.
    tapNth(a, "Delete", 1);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(1, repo().tasks().length());
    assertEquals("Biology", repo().tasks().getJSONObject(0).getString("title"));
  }
}
