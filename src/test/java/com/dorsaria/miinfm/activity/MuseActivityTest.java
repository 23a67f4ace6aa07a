/*
 * Tests the main screen and its play history. start logs in, builds MuseActivity and waits until
 * every device page and its stats have loaded. The helpers read page views and the record fragment
 * in R.id.fragment_container, and drive touch gestures by hand. The tests cover the stats and SN
 * panel, unbinding either device and which records follow, the placeholder for a user without
 * devices, paging, date filtering and pull-to-refresh of the history, and rules called directly on
 * the activity and its fragments. The fixed screen qualifiers set the picker and list sizes from
 * which the tap and drag coordinates are computed.
 */
package com.dorsaria.miinfm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.ServerTestBase;
import com.dorsaria.miinfm.account.data.DeviceInfoResponse;
import com.dorsaria.miinfm.account.data.GetPlayHistoryResponse;
import com.dorsaria.miinfm.account.data.UnbindDeviceResponse;
import com.dorsaria.miinfm.data.Record;
import com.dorsaria.miinfm.fragments.FragmentDevice;
import com.dorsaria.miinfm.fragments.FragmentMuseRecord;
import com.dorsaria.miinfm.ui.datepicker.views.DatePicker;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Device;
import unnamed.SessionManager;

/** The main screen and the play history, against the account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MuseActivityTest extends ServerTestBase {

    /**
     * The wait passes once the pager count equals pages and each page has a fragment with a view;
     * a real device page (id not -1) must also have total_time_value changed from "0", which shows
     * its stats arrived, while the placeholder page skips that check.
     */
    private MuseActivity start(String phone, int pages) throws Exception {
        loginAs(phone);
        MuseActivity a = Robolectric.buildActivity(MuseActivity.class).setup().get();
        // Waits for every page, and for each device page's stats from the stand-in.
        settle(() -> {
            if (a.pagerAdapter.getCount() != pages) return false;
            for (int p = 0; p < pages; p++) {
                if (a.fragmentMap.get(p) == null || page(a, p) == null || a.devices.get(p).getDeviceId() != -1L
                        && "0".equals(text(page(a, p), R.id.total_time_value))) return false;
            }
            return true;
        });
        return a;
    }

    /** Runs the main looper with its clock moving (animations, delayed posts) until cond holds. */
    private static void settle(BooleanSupplier cond) {
        // Idling 100 ms each round moves the main looper's clock, so animations and delayed posts
        // run between checks.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.getAsBoolean();
        });
    }

    private static View page(MuseActivity a, int i) {
        return a.fragmentMap.get(i).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static FragmentMuseRecord shownRecords(MuseActivity a) {
        return (FragmentMuseRecord) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static List<String> headers(FragmentMuseRecord f) {
        List<String> out = new ArrayList<>();
        // f.items mixes String date headers with Record rows; only the Strings are returned.
        for (Object o : f.items) if (o instanceof String) out.add((String) o);
        return out;
    }

    /** The list as shown: each header, and each record's title and time. */
    private static List<String> rows(FragmentMuseRecord f) {
        List<String> out = new ArrayList<>();
        // Headers appear as they are and records as "title time", so two lists can be compared row
        // by row in order.
        for (Object o : f.items) out.add(o instanceof Record ? ((Record) o).title + " " + ((Record) o).time : (String) o);
        return out;
    }

    private static int records(FragmentMuseRecord f) {
        // Records are the items that are not headers; for example, 20 records under 3 headers make
        // 23 items.
        return f.items.size() - headers(f).size();
    }

    /** A finger drag on v from y0 to y1 in steps, then lifted. */
    private static void drag(View v, float y0, float y1) {
        // All events share downTime t: ten MOVE events 10 ms apart, then UP at 120 ms; a drag from
        // y0 = 100 to y1 = 0 moves 10 px per step.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y1, 0));
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 50 ms apart.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mainScreenShowsDevicesStatsSnAndUnbinds() throws Exception {
        MuseActivity a = start(KNOWN_PHONE, 2);
        // The expected greeting follows the current hour: 5 to 11 morning, 12 to 17 afternoon,
        // otherwise evening, so hour 4 gives evening.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int greeting = hour >= 5 && hour < 12 ? R.string.greeting_morning
                : hour >= 12 && hour < 18 ? R.string.greeting_afternoon : R.string.greeting_evening;
        assertEquals(a.getString(greeting), a.greetingView.getText().toString());
        settle(() -> "Lin".equals(a.nicknameView.getText().toString()) && a.avatarView.getDrawable() != null);

        // Expected texts for each page, in the order of ids; the second page's "1" pairs with the
        // singular "minute".
        String[][] stats = {{"42", "minutes", "18", "days", "1260", "minutes", "3"},
                {"1", "minute", "7", "days", "315", "minutes", "2"}};
        int[] ids = {R.id.today_minutes, R.id.today_minutes_unit, R.id.total_days_value, R.id.total_days_unit,
                R.id.total_time_value, R.id.total_time_unit, R.id.themes_value};
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < ids.length; i++) {
                assertEquals(stats[p][i], text(page(a, p), ids[i]));
            }
        }

        // Tapping page 1's icon opens the SN panel for that device; the SN line is then tapped and
        // the animation waited out.
        page(a, 1).findViewById(R.id.device_icon).performClick();
        settle(() -> !a.animating);
        assertEquals(View.VISIBLE, a.deviceSnLayout.getVisibility());
        assertEquals("SN: SN2024B0002", text(a.deviceSnLayout, R.id.menu_sn));
        a.deviceSnLayout.findViewById(R.id.menu_sn).performClick();
        settle(() -> !a.animating);

        // Switching to page 1 without animation swaps the record fragment to device 100002; item 0
        // is a date header, so the first record is at index 1.
        a.devicePager.setCurrentItem(1, false);
        settle(() -> shownRecords(a) != null && shownRecords(a).deviceId == 100002L && !shownRecords(a).items.isEmpty());
        assertEquals("Birdsong Prelude", ((Record) shownRecords(a).items.get(1)).title);

        page(a, 1).findViewById(R.id.device_menu).performClick();
        settle(() -> !a.animating);
        // Unbind asks for confirmation; once it is confirmed, the activity, the pager and the
        // server keep only 100001, and page 0 shows that device's stats.
        a.deviceMenuLayout.findViewById(R.id.menu_unbind).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirm_button).performClick();
        settle(() -> a.getString(R.string.unbind_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, a.pagerAdapter.getCount());
        assertEquals(100001L, a.devices.get(0).getDeviceId());
        assertEquals(Arrays.asList(100001L), server.boundDevices(KNOWN_PHONE));
        settle(() -> shownRecords(a).deviceId == 100001L && page(a, 0) != null
                && "42".equals(text(page(a, 0), R.id.today_minutes)));
    }

    @Test
    public void unbindingTheFirstDeviceShowsTheNextOnesRecords() throws Exception {
        MuseActivity a = start(KNOWN_PHONE, 2);
        settle(() -> shownRecords(a) != null && shownRecords(a).deviceId == 100001L);
        // Unbinding the device on page 0 makes the other device move into position 0.
        page(a, 0).findViewById(R.id.device_menu).performClick();
        settle(() -> !a.animating);
        a.deviceMenuLayout.findViewById(R.id.menu_unbind).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_button).performClick();
        settle(() -> a.getString(R.string.unbind_success).equals(ShadowToast.getTextOfLatestToast()));
        // The pager stays on page 0, where the second device now stands.
        assertEquals(0, a.devicePager.getCurrentItem());
        // The records follow whichever device now stands at position 0.
        settle(() -> shownRecords(a).deviceId == 100002L);
    }

    @Test
    public void userWithoutDeviceSeesPlaceholderAndBindButton() throws Exception {
        // This phone has no bound device, so its single page is the placeholder with id -1: no
        // menu, not a FragmentDevice, the bind button shown and the record area invisible.
        MuseActivity a = start("13800000002", 1);
        assertEquals(-1L, a.devices.get(0).getDeviceId());
        assertEquals(View.INVISIBLE, page(a, 0).findViewById(R.id.device_menu).getVisibility());
        assertFalse(a.fragmentMap.get(0) instanceof FragmentDevice);
        assertEquals(View.VISIBLE, a.bindButton.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.fragment_container).getVisibility());
    }

    @Test
    public void historyPagesFiltersByDayAndResets() throws Exception {
        MuseActivity a = start(KNOWN_PHONE, 2);
        settle(() -> shownRecords(a) != null && !shownRecords(a).items.isEmpty());
        FragmentMuseRecord f = shownRecords(a);
        assertEquals(100001L, f.deviceId);
        // The first history page holds 20 records and starts with a date header; the first visible
        // row shows the first header's date.
        assertEquals(20, records(f));
        assertTrue(f.items.get(0) instanceof String);
        List<String> firstHeaders = headers(f);
        assertTrue(firstHeaders.size() > 2);
        assertEquals(firstHeaders.get(0), text(f.recordList.getChildAt(0), R.id.record_date));
        List<String> firstPage = rows(f);

        // Pull up past the end of the list: page 2 comes under page 1.
        f.recordList.scrollToPosition(f.items.size() - 1);
        settle(() -> !f.recordList.canScrollVertically(1));
        drag(f.refreshView, f.refreshView.getHeight() * 0.9f, f.refreshView.getHeight() * 0.05f);
        settle(() -> records(f) == 26 && !f.refreshView.refreshing);
        assertEquals(firstPage, rows(f).subList(0, firstPage.size()));
        assertEquals(1, f.loadedPage);

        // Pick the day of the newest record in the date picker.
        String day = firstHeaders.get(0);
        // Counts the records after the first header up to the next header, which is how many the
        // day filter should leave.
        int dayCount = 0;
        for (int i = f.items.indexOf(day) + 1; i < f.items.size() && f.items.get(i) instanceof Record; i++) dayCount++;
        // Headers read year-month-day with a 1-based month, hence month - 1 when the month is set
        // on Calendar below.
        String[] ymd = day.split("-");
        int year = Integer.parseInt(ymd[0]), month = Integer.parseInt(ymd[1]), dom = Integer.parseInt(ymd[2]);
        f.getView().findViewById(R.id.spinner_layout).performClick();
        settle(() -> !a.animating);
        DatePicker picker = a.datePicker;
        assertEquals(View.VISIBLE, a.datePickerLayout.getVisibility());
        // The picker is treated as a 7-column, 8-row grid; each tap on the top-left cell steps
        // back one month, and year * 12 + month orders months across years so one comparison ends
        // the loop.
        float cell = picker.getWidth() / 7f, row = picker.getHeight() / 8f;
        while (picker.year * 12 + picker.month > year * 12 + month) {
            tap(picker, cell / 2, row / 2);
        }
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        // The day's cell index is the month's first weekday offset from Sunday plus dom - 1; a
        // month starting on Tuesday (offset 2) puts day 10 at index 11, so column 4 and grid row
        // 1, tapped on screen row 3 because the two top rows are skipped.
        int index = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + dom - 1;
        tap(picker, cell * (index % 7 + 0.5f), row * (2 + index / 7 + 0.5f));
        // Once currentDate equals the day, the list holds only that header and its records, and
        // the picker marks dom as selected.
        settle(() -> day.equals(f.currentDate));
        assertEquals(Arrays.asList(day), headers(f));
        assertEquals(dayCount, records(f));
        assertEquals(dom, picker.selectedDay);

        // Pull down at the top: page 0 without a filter again, and the picker's mark is cleared.
        settle(() -> !a.animating && !f.recordList.canScrollVertically(-1));
        // A drag from 5% to 90% at the top brings back the unfiltered first page of 20 records,
        // empties currentDate and resets selectedDay to 0.
        drag(f.refreshView, f.refreshView.getHeight() * 0.05f, f.refreshView.getHeight() * 0.9f);
        settle(() -> records(f) == 20 && "".equals(f.currentDate));
        assertEquals(firstPage, rows(f));
        assertEquals(0, picker.selectedDay);
    }

    @Test
    public void activityRules() throws Exception {
        MuseActivity a = start(KNOWN_PHONE, 2);
        Device x = new Device(), y = new Device(), x2 = new Device();
        x.setSn("x");
        y.setSn("y");
        x2.setSn("x");
        // Lists are compared by SN: order does not matter, (x, y) against (x, x2) passes while the
        // reverse fails, and lists of different sizes differ.
        assertTrue(a.isSameDeviceList(new ArrayList<>(Arrays.asList(x, y)), new ArrayList<>(Arrays.asList(y, x))));
        assertTrue(a.isSameDeviceList(new ArrayList<>(Arrays.asList(x, y)), new ArrayList<>(Arrays.asList(x, x2))));
        assertFalse(a.isSameDeviceList(new ArrayList<>(Arrays.asList(x, x2)), new ArrayList<>(Arrays.asList(x, y))));
        assertFalse(a.isSameDeviceList(new ArrayList<>(Arrays.asList(x)), new ArrayList<>(Arrays.asList(x, y))));

        // Out of range: no SN panel.
        a.showDeviceSn(2);
        a.showDeviceSn(-1);
        assertEquals(View.GONE, a.deviceSnLayout.getVisibility());

        // An unbind answer for a device that is not in the list leaves the list and pages alone.
        a.selectedDeviceId = 999L;
        a.viewModel.unbindDeviceResult.setValue(new Gson().fromJson("{\"code\":0}", UnbindDeviceResponse.class));
        assertEquals(2, a.devices.size());
        assertEquals(2, a.pagerAdapter.getCount());

        // An emptied list gets one placeholder, and only one; the placeholder has no SN panel.
        a.devices = new ArrayList<>();
        // Calling addDefaultDevice twice still leaves exactly one placeholder, with id -1.
        a.addDefaultDevice();
        a.addDefaultDevice();
        assertEquals(1, a.devices.size());
        assertEquals(-1L, a.devices.get(0).getDeviceId());
        a.showDeviceSn(0);
        assertEquals(View.GONE, a.deviceSnLayout.getVisibility());

        // No nickname: the phone number is shown.
        settle(() -> a.userLoaded);
        SessionManager.getInstance().saveUserInfo(0, 2, "", KNOWN_PHONE);
        a.updateUserView();
        assertEquals(KNOWN_PHONE, a.nicknameView.getText().toString());
    }

    private static GetPlayHistoryResponse history(int page, long... times) {
        // One record per time, titled "t" plus the time, with the time as updatetime; history(0,
        // 5) gives content [{"title":"t5","tag":"","updatetime":5}] on pageNumber 0.
        StringBuilder content = new StringBuilder();
        for (long t : times) {
            content.append(content.length() > 0 ? "," : "").append("{\"title\":\"t").append(t)
                    .append("\",\"tag\":\"\",\"updatetime\":").append(t).append('}');
        }
        return new Gson().fromJson("{\"code\":0,\"data\":{\"pageable\":{\"pageNumber\":" + page
                + "},\"content\":[" + content + "]}}", GetPlayHistoryResponse.class);
    }

    @Test
    public void recordAndDevicePageRules() throws Exception {
        MuseActivity a = start(KNOWN_PHONE, 2);
        settle(() -> shownRecords(a) != null && !shownRecords(a).items.isEmpty());
        FragmentMuseRecord f = shownRecords(a);
        long day1 = 1747224360L, day2 = day1 - 86400;  // 14 and 13 May 2025
        // day2 lies exactly 86400 s earlier, so three records over two days give two headers and
        // five items, with the second header at index 3.
        f.updateRecords(history(0, day1, day1 - 60, day2).getData().getContent(), 0);
        assertEquals(Arrays.asList("2025-05-14", "2025-05-13"), headers(f));
        assertEquals(5, f.items.size());
        assertTrue(f.items.get(3) instanceof String);
        // A later page goes on under the last header; a new date gets its own.
        f.updateRecords(history(1, day2 - 60, day2 - 86400).getData().getContent(), 1);
        assertEquals(Arrays.asList("2025-05-14", "2025-05-13", "2025-05-12"), headers(f));
        assertEquals(8, f.items.size());
        // Page 0 replaces everything.
        f.updateRecords(history(0, day2).getData().getContent(), 0);
        assertEquals(Arrays.asList("2025-05-13"), headers(f));
        assertEquals(2, f.items.size());
        // An answer for another page than the one asked for is dropped.
        f.requestPage = 1;
        f.viewModel.playHistoryResult.setValue(history(0, day1, day1 - 60));
        assertEquals(2, f.items.size());
        f.viewModel.playHistoryResult.setValue(history(1, day1));
        assertEquals(4, f.items.size());

        // A pull for the next page before the first answer: both ask for page 0 unfiltered.
        // The stand-in answers under its own lock: holding it keeps the answers back.
        synchronized (server) {
            a.devicePager.setCurrentItem(1, false);
            settle(() -> shownRecords(a).deviceId == 100002L && shownRecords(a).getView() != null);
            shownRecords(a).onRefresh(false);
        }
        settle(() -> !shownRecords(a).items.isEmpty());
        assertEquals("", shownRecords(a).currentDate);

        // Units: singular for 0 and 1, plural above.
        FragmentDevice d = (FragmentDevice) a.fragmentMap.get(0);
        // 0 gives "minute", 1 gives "day" and 2 gives "minutes".
        d.bindDeviceInfo(new Gson().fromJson("{\"todayDuration\":0,\"days\":1,\"totalDuration\":2,\"albumCount\":0}",
                DeviceInfoResponse.DataBean.class));
        assertEquals("minute", text(d.getView(), R.id.today_minutes_unit));
        assertEquals("day", text(d.getView(), R.id.total_days_unit));
        assertEquals("minutes", text(d.getView(), R.id.total_time_unit));
    }
}
