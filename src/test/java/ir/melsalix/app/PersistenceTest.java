/*
 * Each test writes state through the app or raw preference edits, calls restartProcess, and then
 * reads through a fresh repo(). Damaged values are written straight into preferences to check the
 * recovery copies. A bumped BOOT_COUNT makes the next start read as a reboot.
 */
package ir.melsalix.app;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.provider.Settings;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** What Repository stores, reads back after a restart, and keeps when it can't read it. */
public class PersistenceTest extends AppTest {
  @Test public void sessionsGroupsTasksAndSettingsSurviveARestart() throws Exception {
    FocusService service = grantAll();
    DetoxEngine.Session active = startSession(30, "com.example.chat");
    ScheduleBook.Group g = new ScheduleBook.Group();
    g.title = "Evening"; g.mode = "range"; g.zoneId = ZoneId.systemDefault().getId();
    // Both times fall on the same single day, so the group adds two planned sessions. With the
    // active one, that makes the three counted after the restart.
    g.from = g.until = LocalDate.now().plusDays(2); g.times.addAll(List.of(1200, 1260));
    g.minutes = 30; g.breakMinutes = 2; g.apps.add("com.example.chat");
    g = repo().createGroup(g);
    repo().tasks(new JSONArray().put(new JSONObject().put("id", "t1").put("title", "Read")));
    MainActivity a = launch(true);
    tap(screen(a), "Settings");
    // Light mode is set before the restart; a launch afterwards uses the light background.
    tap(screen(a), "Light mode");
    restartProcess(service);
    Repository after = repo();
    assertEquals(active.id, after.active().id);
    assertEquals(Set.of("com.example.chat"), after.active().apps);
    assertEquals(g.sessionIds, after.schedules.find(g.id).sessionIds);
    assertEquals(3, after.sessions().size());
    assertEquals("Read", after.tasks().getJSONObject(0).getString("title"));
    assertEquals(0xFFEDFCF4, launch(true).bg);
  }

  @Test public void unreadableDataIsCopiedToItsRecoveryKeys() {
    // The second session has an unknown status, the groups value carries a version 2 header, and
    // the tasks value breaks off after two characters.
    repo().p.edit().putString("sessions", "[{\"id\":\"ok\",\"start\":1,\"end\":2,\"minutes\":5,\"breakMinutes\":2,\"penalty\":0,\"status\":\"COMPLETED\",\"breaks\":3,\"apps\":[]},{\"id\":\"bad\",\"status\":\"LOST\"}]")
        .putString("scheduleGroups", "{\"version\":2,\"groups\":[]}").putString("plannerTasks", "[{").commit();
    // Running onCreate again reloads from these values.
    app.onCreate();
    assertEquals("{\"version\":2,\"groups\":[]}", repo().p.getString("scheduleGroupsRecovery", ""));
    assertTrue(repo().p.getString("sessionRecovery", "").contains("LOST"));
    // Sessions read before the bad entry stay, with the older defaults: three 2-minute breaks.
    DetoxEngine.Session ok = repo().sessions().get(0);
    assertEquals(1, repo().sessions().size());
    assertEquals(360_000L, ok.breakTotalMillis);
    assertEquals(0L, ok.focusedMillis);
    // Broken tasks read as an empty list, but the raw value is left in place.
    assertEquals(0, repo().tasks().length());
    assertEquals("[{", repo().p.getString("plannerTasks", ""));
  }

  @Test public void aRebootFreezesTheActiveSessionAndReanchorsPlannedOnes() throws Exception {
    FocusService service = grantAll();
    startSession(30, "com.example.chat");
    DetoxEngine.Session planned = repo().engine.create("Later", Set.of("x"), 10, 2, 0,
        System.currentTimeMillis() + 3_600_000L, System.currentTimeMillis(), SystemClock.elapsedRealtime(), true);
    repo().save();
    // Raising the boot count by one makes the next start count as a reboot.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT,
        Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 0) + 1);
    restartProcess(service);
    DetoxEngine.Session after = repo().active();
    // The active session survives, marked as having lost protection, with reason reboot and one
    // recovery.
    assertTrue(after.protectionLost);
    assertEquals("reboot", after.recoveryReason);
    assertEquals(1, after.recoveries);
    DetoxEngine.Session reread = repo().engine.find(planned.id);
    // The planned start is re-anchored to the new elapsed clock from its wall time. One hour ahead
    // gives roughly elapsed-now plus 3,600,000 ms, within one second.
    long expected = SystemClock.elapsedRealtime() + reread.startWall - System.currentTimeMillis();
    assertEquals(expected, reread.plannedStartElapsed, 1000);
    // The new boot count is kept: a second start is no reboot.
    restartProcess(null);
    assertEquals("process", repo().active().recoveryReason);
  }
}
