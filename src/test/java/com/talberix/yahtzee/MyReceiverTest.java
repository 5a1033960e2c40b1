/*
 * Robolectric tests drive MyReceiver's static create and cancel at chosen local hours, then read
 * the alarms these schedule from the shadow AlarmManager and fire them, checking trigger times,
 * repeat intervals, intent extras and the notifications that onReceive posts. Helpers shift the
 * default time zone so the local clock reads a given hour, compute today's 19:00, and find or fire
 * alarms. Firing idles the main looper and then clears notifications, so each fire counts only its
 * own. Tests must call localHour before today19, since both depend on the default zone.
 */
package com.talberix.yahtzee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The game calls MyReceiver's static methods; the alarms that they set reach onReceive. */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    /**
     * One day in milliseconds, 86,400,000; the L suffix makes the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Taken when JUnit builds this instance, before the test changes the zone, so restoreZone can
     * put the original back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets tests list scheduled alarms and fire them at once instead of waiting.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void restoreZone() {
        // localHour changes the JVM-wide default zone, so without this a shifted zone would leak
        // into later tests.
        TimeZone.setDefault(zone);
    }

    /** Makes the local time now hour:mm, so that the 19:00 rules can be tried at any hour. */
    private static void localHour(int hour) {
        // The offset is the target hour minus the current UTC hour, mod 24; for example, at 15:xx
        // UTC and hour 10, floorMod(-5, 24) is 19, which the next line turns into -5, giving UTC-5
        // and 10:xx local time, with minutes unchanged.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600 * 1000, "test"));
    }

    /**
     * Uses the default zone, so the result can lie in the past; at local 22:00 it is three hours
     * ago.
     */
    private static long today19() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 19);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Fails unless exactly one alarm is scheduled with this action; the failure message lists
     * every scheduled action.
     */
    private ScheduledAlarm only(String action) {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(actions().toString(), 1, scheduled.size());
        assertEquals(action, intent(scheduled.get(0)).getAction());
        return scheduled.get(0);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            actions.add(intent(alarm).getAction());
        }
        return actions;
    }

    private static Intent intent(ScheduledAlarm alarm) {
        // The PendingIntent's saved Intent carries the action and the ID and SPECIAL extras.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private Notification fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // Runs the receiver's work queued on the main looper before the notifications are read.
        shadowOf(context.getMainLooper()).idle();
        Notification[] posted = Arrays.stream(notifications.getActiveNotifications()).map(n -> n.getNotification()).toArray(Notification[]::new);
        // Cleared so that the next fire sees only its own notification; each fire must post
        // exactly one.
        notifications.cancelAll();
        assertEquals(1, posted.length);
        return posted[0];
    }

    @Test
    public void createSetsDailyTournamentAndJigsawAlarms() {
        localHour(10);
        long now = System.currentTimeMillis();
        // The tournament time is a day ahead, the jigsaw time an hour ahead, with day 5 and claim
        // false.
        MyReceiver.create(context, now + DAY, now + 3600 * 1000, 5, false);

        assertEquals(Arrays.asList("DAILY_ACTION", "JIGSAW_START_ACTION", "TOURNAMENT_ACTION"), actions().stream().sorted().toList());
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            long expected = switch (intent(alarm).getAction()) {
                // At 10:00, today's 19:00 has not passed yet.
                case "DAILY_ACTION" -> today19();
                // Two hours before the given tournament time, so now plus 22 hours.
                case "TOURNAMENT_ACTION" -> now + DAY - 2 * 3600 * 1000;
                default -> now + 3600 * 1000;
            };
            assertEquals(expected, alarm.triggerAtTime);
        }
    }

    @Test
    public void dailyRulesFollowDayClaimAndHour() {
        // hour, day, claim -> the one alarm, when, repeating or not, and the day it carries
        Object[][] cases = {
                {10, 5, false, "DAILY_ACTION", 0L, 5},
                {22, 5, false, "DAILY_ACTION", DAY, 6},
                {10, 5, true, "SIMPLE_RANDOM_ACTION", 0L, 5},
                {22, 5, true, "DAILY_ACTION", DAY, 6},
                {10, 28, false, "DAILY_ACTION", 0L, 28},
                {10, 28, true, "SIMPLE_RANDOM_ACTION", 0L, 28},
                {22, 28, false, "SIMPLE_ACTION1", DAY, 0},
                {10, 40, false, "SIMPLE_ACTION1", 0L, 0},
        };
        for (Object[] c : cases) {
            localHour((Integer) c[0]);
            // only() passes in every round, so each create leaves exactly one alarm and none
            // survives from the round before; times of 0 add no tournament or jigsaw alarm.
            MyReceiver.create(context, 0, 0, (Integer) c[1], (Boolean) c[2]);
            String action = (String) c[3];
            ScheduledAlarm alarm = only(action);
            // For example, {22, 5, false}: 19:00 has passed, so DAILY_ACTION is due tomorrow,
            // today19() + DAY, carrying day 6.
            assertEquals(Arrays.toString(c), today19() + (Long) c[4], alarm.triggerAtTime);
            // Only SIMPLE_ACTION1 repeats, once a day; the others fire once.
            assertEquals(Arrays.toString(c), action.equals("SIMPLE_ACTION1") ? DAY : 0, alarm.interval);
            // A result of -1 would mean that the SPECIAL extra is missing.
            assertEquals(Arrays.toString(c), c[5], intent(alarm).getIntExtra("SPECIAL", -1));
        }
    }

    @Test
    public void timesAtOrBelowZeroOrPastSetNone() {
        localHour(22);
        long now = System.currentTimeMillis();
        // Zero and negative times schedule nothing.
        MyReceiver.create(context, 0, -1, 40, true);
        // The tournament alarm would fall an hour in the past and the jigsaw time is a second
        // past, so neither is set; day 40 still gives the single SIMPLE_ACTION1.
        MyReceiver.create(context, now + 3600 * 1000, now - 1000, 40, true);
        only("SIMPLE_ACTION1");
    }

    @Test
    public void cancelClearsAlarmsAndShownReminders() {
        localHour(10);
        long now = System.currentTimeMillis();
        MyReceiver.create(context, now + DAY, now + DAY, 5, false);
        // Firing the daily alarm posts one reminder and replaces the alarm with
        // SIMPLE_LOOP_ACTION, while the tournament and jigsaw alarms stay.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(a -> intent(a).getAction().equals("DAILY_ACTION")).findFirst().get());
        shadowOf(context.getMainLooper()).idle();
        assertEquals(Arrays.asList("JIGSAW_START_ACTION", "SIMPLE_LOOP_ACTION", "TOURNAMENT_ACTION"), actions().stream().sorted().toList());
        assertEquals(1, notifications.getActiveNotifications().length);

        MyReceiver.cancel(context);

        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void dailyAlarmPostsReminderThatOpensTheGameAndSetsTheLoop() {
        localHour(10);
        MyReceiver.create(context, 0, 0, 5, false);

        Notification notification = fire(only("DAILY_ACTION"));

        assertEquals(MyReceiver.daily_notification_title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MyReceiver.daily_notification_content, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.app_push_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ScheduledAlarm loop = only("SIMPLE_LOOP_ACTION");
        // The loop alarm is due at 19:00 tomorrow and carries day 6, one past the day given to
        // create.
        assertEquals(today19() + DAY, loop.triggerAtTime);
        assertEquals(6, intent(loop).getIntExtra("SPECIAL", -1));
    }

    @Test
    public void chainsRunLoopToDailyAndRandomToDaily() {
        localHour(10);
        MyReceiver.create(context, 0, 0, 5, false);
        fire(only("DAILY_ACTION"));
        // Seven loop alarms follow in turn with ID 0 to 6, each titled by
        // simple_notification_title at its ID.
        for (int id = 0; id < 7; id++) {
            ScheduledAlarm loop = only("SIMPLE_LOOP_ACTION");
            assertEquals(id, intent(loop).getIntExtra("ID", -1));
            assertEquals(MyReceiver.simple_notification_title[id], fire(loop).extras.getString(Notification.EXTRA_TITLE));
        }
        // Each loop fire advances the day, so 6 plus 7 fires gives 13 when the chain returns to
        // DAILY_ACTION.
        assertEquals(13, intent(only("DAILY_ACTION")).getIntExtra("SPECIAL", -1));

        MyReceiver.create(context, 0, 0, 5, true);
        // A claimed day before 19:00 gives SIMPLE_RANDOM_ACTION, whose title is one of the simple
        // titles.
        String title = fire(only("SIMPLE_RANDOM_ACTION")).extras.getString(Notification.EXTRA_TITLE);
        assertTrue(Arrays.asList(MyReceiver.simple_notification_title).contains(title));
        assertEquals(6, intent(only("DAILY_ACTION")).getIntExtra("SPECIAL", -1));
        MyReceiver.create(context, 0, 0, 28, true);
        // At day 28, firing the random reminder leads to SIMPLE_ACTION1, which remains scheduled
        // after it fires.
        fire(only("SIMPLE_RANDOM_ACTION"));
        fire(only("SIMPLE_ACTION1"));
        only("SIMPLE_ACTION1");
    }

    @Test
    public void tournamentAndJigsawAlarmsPostTheirReminders() {
        localHour(10);
        long now = System.currentTimeMillis();
        // Day 40 also adds SIMPLE_ACTION1, which the loop below skips.
        MyReceiver.create(context, now + DAY, now + DAY, 40, false);
        String[] titles = new String[2];
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean tournament = intent(alarm).getAction().equals("TOURNAMENT_ACTION");
            if (tournament || intent(alarm).getAction().equals("JIGSAW_START_ACTION")) {
                Notification notification = fire(alarm);
                // Slot 0 holds the tournament pair and slot 1 the jigsaw pair, so the check holds
                // whatever order the alarms come in.
                titles[tournament ? 0 : 1] = notification.extras.getString(Notification.EXTRA_TITLE) + "|" + notification.extras.getString(Notification.EXTRA_TEXT);
            }
        }
        assertArrayEquals(new String[]{
                MyReceiver.tournament_notification_title + "|" + MyReceiver.tournament_notification_content,
                MyReceiver.jigsaw_notification_title + "|" + MyReceiver.jigsaw_notification_content}, titles);
    }
}
