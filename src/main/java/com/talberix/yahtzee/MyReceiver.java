/*
 * Schedules and shows the game's local reminders. Static methods set RTC_WAKEUP alarms through
 * AlarmManager, and their broadcasts come back to this receiver. onReceive picks the title and
 * text for the action and posts the notification; for the daily, random and loop actions it also
 * schedules the next alarm, so the reminders form a chain over a day count capped by daily_limit.
 * Every alarm uses request code 0 and differs only by action, so scheduling an action again
 * replaces its pending alarm, and the cancel helpers can find it by action alone. The scheduling
 * methods cancel the old alarm first and print and drop any exception.
 */
package com.talberix.yahtzee;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;

public class MyReceiver extends BroadcastReceiver {

    //Daily Action
    private static final String DAILY_ACTION = "DAILY_ACTION";
    /**
     * Each action names one alarm chain. The action string is the only part of the Intent that
     * tells their PendingIntents apart, since extras are ignored when PendingIntents are matched.
     */
    private static final String TOURNAMENT_ACTION = "TOURNAMENT_ACTION";
    private static final String JIGSAW_ACTION = "JIGSAW_START_ACTION";
    private static final String SIMPLE_RANDOM_ACTION = "SIMPLE_RANDOM_ACTION";
    private static final String SIMPLE_LOOP_ACTION = "SIMPLE_LOOP_ACTION";
    /**
     * The product is 86,400,000 ms, which fits in an int before it is widened to long.
     */
    private static final long MILLIS_IN_A_DAY = 1000 * 60 * 60 * 24;    // 1 day in millis

    /**
     * Hours of day for the repeating reminders; simple_timestamp[0] (19) is also the hour for
     * every daily, random and loop alarm. Entries pair by index with SIMPLE_ACTIONS, so both
     * arrays must keep the same length.
     */
    static int[] simple_timestamp = {19};
    /**
     * Last day of the daily chain. At or past this day, scheduling falls back to the repeating
     * reminders from createSimpleNotification.
     */
    static int daily_limit = 28;

    //region Static Messages
    private static final String[] SIMPLE_ACTIONS = {
            "SIMPLE_ACTION1"
    };

    public static String daily_notification_title =
            "A gift's waiting for you!" + GetEmo(0x1F381);
    public static String daily_notification_content =
            "Don't forget to claim your daily gift!";

    public static String tournament_notification_title =
            "Match's about to end!";
    public static String tournament_notification_content =
            "Opponent's finished, did you play your score?";

    public static String jigsaw_notification_title =
            "Wait, a new puzzle?" + GetEmo(0x2728);
    public static String jigsaw_notification_content =
            "Come to get this beautiful card!";

    /**
     * Titles pair by index with simple_notification_content. The loop chain walks both in order
     * and ends when it reaches the last content entry, so the two arrays must match in length.
     */
    public static String[] simple_notification_title = {
            "Ready for a game?" + GetEmo(0x1F3AE),
            "Fortune test!",
            GetEmo(0x1F60F) + "I challenge you!",
            "Yatzy time!" + GetEmo(0x1F3B2),
            "What a day!",
            "Hey,got a minute?",
            "Quick quiz!" + GetEmo(0x1F4A1)
    };

    public static String[] simple_notification_content = {
            "Let's play Yatzy and roll these beautiful dice!",
            "Are you lucky enough to get a Yatzy?",
            "Try your best and make a new record!",
            "You want some amazing rewards?Roll the dice!",
            "Chill out and have some Yatzy Fun!",
            "A quick Yatzy is the best for relaxing!",
            "Do you know the odds of rolling a Yatzy?"
    };

    /**
     * Instance fields, used only by onReceive to build the channel and the notification colour.
     */
    String channelID = "yahtzee_dice_channel";
    String channelName = "YahtzeeDiceChannelName";
    String ColorStr = "#5478c5";


    //endregion

    public static String GetEmo(int codePoint)
    {
        // Character.toChars returns a surrogate pair for code points above 0xFFFF, so 0x1F381
        // gives a two-char String and 0x2728 gives a one-char String.
        return String.valueOf(Character.toChars(codePoint));
    }

    /**
     * Clears the notifications already shown and every alarm this class schedules; any exception
     * is printed and dropped.
     */
    public static void cancel(Context context) {
        try {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();    // 删除通知栏现有的通知缓存

            //清除定时器消息
            cancelAllSimpleAlarm(context);
            cancelSpecificNotification(context, JIGSAW_ACTION);
            cancelSpecificNotification(context, TOURNAMENT_ACTION);
            cancelSpecificNotification(context, DAILY_ACTION);
            cancelSpecificNotification(context, SIMPLE_RANDOM_ACTION);
            cancelSpecificNotification(context, SIMPLE_LOOP_ACTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelAllSimpleAlarm(Context context){

        try {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr != null) {
                // Builds one cancel intent per configured hour; with the single entry, this
                // cancels only SIMPLE_ACTION1.
                for (int i = 0; i < simple_timestamp.length; i++)
                {
                    alarmMgr.cancel(createCanclePendingIntent(context, SIMPLE_ACTIONS[i]));
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void cancelSpecificNotification(Context context, String action){
        try {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr != null) {
                // Matches the alarm by action alone, because the cancel PendingIntent has the same
                // component, action and request code as the scheduled one, and extras take no part
                // in matching.
                alarmMgr.cancel(createCanclePendingIntent(context, action));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Entry point that reschedules all three reminder kinds. tournamentTime and jigsawTime are
     * epoch millis, and a value of zero or less only cancels that reminder.
     */
    public static void create(Context context, long tournamentTime, long jigsawTime, int currentDay, boolean claim) {

        createDailyNotification(context, claim, currentDay);
        createTournamentNotification(context, tournamentTime);  // 锦标赛
        createJigsawStartNotification(context, jigsawTime);     // 拼图
    }

    /**
     * Schedules actionName at timeInMillis. The id and special values travel as the ID and SPECIAL
     * extras, which onReceive reads back. A time already in the past schedules nothing.
     */
    public static void createAlarm(Context context, long timeInMillis, String actionName, int id, int special, boolean isClaim, long interval) {

        if (System.currentTimeMillis() > timeInMillis) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            PendingIntent pendingIntent = createPendingIntent(context, actionName, id, special);
            // Only createSimpleNotification passes isClaim true. That path repeats every interval,
            // or every day when interval is zero or negative; all other alarms fire once and are
            // chained again from onReceive.
            if (isClaim) {
                am.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        timeInMillis,
                        interval <= 0 ? MILLIS_IN_A_DAY : interval,
                        pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
            }

            if (BuildConfig.LOG_DEBUG)
                Log.i("Nova-Notification", "send notify message=" + actionName + "  Notification Time : " + new Date(timeInMillis));
        }
    }

    /**
     * Builds a PendingIntent equal to the scheduled one apart from extras, so passing it to
     * AlarmManager.cancel removes the alarm for that action.
     */
    public static PendingIntent createCanclePendingIntent(Context context, String actionName) {
        if (BuildConfig.LOG_DEBUG)
            Log.i("Nova-Notification", "cancel notify action=" + actionName);

        Intent intent = new Intent(context, MyReceiver.class)
                .setAction(actionName);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    // 当天每日
    private static void createCurrentDayDailyAlarm(Context context, int day) {
        try {
            cancelSpecificNotification(context, DAILY_ACTION);//取消当天每日
            // Days past daily_limit get no daily alarm. The cancel above still runs, so for such a
            // day this call only clears the alarm.
            if(day>daily_limit)return;//如果天数大于28天 不进入
            // With nextDay false, the alarm is today at 19:00, or tomorrow at 19:00 if that hour
            // has passed.
            long  timeInMillis = getTodayTimeMillis(simple_timestamp[0], 0, 0, false);
            createAlarm(context, timeInMillis, DAILY_ACTION, 0, day, false, -1);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 每日
    public static void createDailyNotification(
            Context context, boolean claim, int currentDay) {

        // currentDay is the day count in the daily chain, and claim says whether today's gift was
        // claimed. Together with the time of day against 19:00, they choose exactly one alarm
        // below.
        if(BuildConfig.LOG_DEBUG)
        Log.i("Nova-Notification", "claim:" + claim + " currentDay:" + currentDay);



        // Clears every chain alarm first, so only the branch chosen below is left pending.
        cancelAllSimpleAlarm(context);
        cancelSpecificNotification(context, DAILY_ACTION);//取消每日
        cancelSpecificNotification(context, SIMPLE_RANDOM_ACTION);//取消随机一次
        cancelSpecificNotification(context, SIMPLE_LOOP_ACTION);//取消其他消息


        //获取当前时间
        long now_time = System.currentTimeMillis();

        // daily_time is today at 19:00 even if that time has passed, so it only tells whether now
        // is before or after the hour.
        Calendar today_calendar = Calendar.getInstance();
        today_calendar.set(Calendar.HOUR_OF_DAY, simple_timestamp[0]);
        today_calendar.set(Calendar.MINUTE, 0);
        today_calendar.set(Calendar.SECOND, 0);
        today_calendar.set(Calendar.MILLISECOND, 0);
        long daily_time = today_calendar.getTimeInMillis();




        // Worked cases with daily_limit 28. On day 28 before 19:00, a claimed day gives one random
        // reminder and an unclaimed day gives a daily alarm today. Day 28 after 19:00, or any day
        // above 28, switches to the repeating reminders. Below day 28, a claim before 19:00 gives
        // one random reminder. After 19:00, claimed or not, it gives a daily alarm for tomorrow
        // carrying day+1. An unclaimed day before 19:00 gives today's daily alarm.
        if(currentDay+1>daily_limit){//如果是登录28天 或者第28天没有登录
            if(currentDay==daily_limit){//如果是登录28天
                if(now_time<=daily_time)//到了晚上7点之前
                {
                    if(claim){//如果当天签到
                        createRandomSimpleAlarm(context, currentDay);//安排漂流瓶推送
                        if(BuildConfig.LOG_DEBUG)Log.i("Nova-Notification","随机一次");
                    }
                    else{//如果不签到就是 当天每日
                        createCurrentDayDailyAlarm(context, daily_limit);
                        if(BuildConfig.LOG_DEBUG)Log.i("Nova-Notification","当天每日");
                    }
                }
                else{//第28天晚上7点之后 签到漂流瓶都在晚上7点随机
                    createSimpleNotification(context);
                    if(BuildConfig.LOG_DEBUG)Log.i("Nova-Notification","全随机");
                }

            }
            else{//第28天没有登录 或者已经超过28天没有登录过
                createSimpleNotification(context);
                if(BuildConfig.LOG_DEBUG)Log.i("Nova-Notification","全随机");
            }
        }
        else{//没有登录28天
            if(claim){//没有登录28天但是今日签到
                if(now_time<=daily_time)//每日7点之前签到
                {
                    createRandomSimpleAlarm(context, currentDay);
                    if(BuildConfig.LOG_DEBUG)Log.i("Nova-Notification","随机一次");
                }
                else{//每日7点之后签到
                    createNextDayDailyAlarm(context, currentDay + 1);
                    if(BuildConfig.LOG_DEBUG)Log.i("Nova-Notification","第二天每日");
                }
            }
            else{
                if(now_time<=daily_time)//每日7点之前未签到
                {
                    createCurrentDayDailyAlarm(context, currentDay);
                    if(BuildConfig.LOG_DEBUG)Log.i("Nova-Notification","当天每日");
                }
                else{//每日7点之后未签到
                    createNextDayDailyAlarm(context, currentDay + 1);//创建下一天每日
                    if(BuildConfig.LOG_DEBUG)Log.i("Nova-Notification","第二天每日");
                }
            }
        }
    }

    // 拼图
    public static void createJigsawStartNotification(Context context, long jigsaw_start_time){
        try {
            cancelSpecificNotification(context, JIGSAW_ACTION);

            // Zero or less means no jigsaw reminder, so only the cancel takes effect.
            if (jigsaw_start_time <= 0) {
                return;
            }
            createAlarm(context, jigsaw_start_time, JIGSAW_ACTION, 0, 0, false, -1);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Like createCurrentDayDailyAlarm, but always one day ahead and with ID 1; called at 10:00, it
     * still fires tomorrow at 19:00. The day argument is what the alarm carries as SPECIAL.
     */
    private static void createNextDayDailyAlarm(Context context, int day) {
        try {
            cancelSpecificNotification(context, DAILY_ACTION);
            if(day>daily_limit)return;
            long  timeInMillis = getTodayTimeMillis(simple_timestamp[0], 0, 0, true);
            createAlarm(context, timeInMillis, DAILY_ACTION, 1, day, false, -1);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Request code 0 is used for every action, so FLAG_UPDATE_CURRENT makes a new call for an
     * action overwrite the ID and SPECIAL extras of the pending one.
     */
    private static PendingIntent createPendingIntent(Context context, String actionName, int id, int special) {
        Intent intent = new Intent(context, MyReceiver.class)
                .setAction(actionName)
                .putExtra("ID", id)
                .putExtra("SPECIAL", special);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    // 安排一次随机推送
    public static void createRandomSimpleAlarm(Context context, int day) {

        try {
            cancelSpecificNotification(context, SIMPLE_RANDOM_ACTION);
            // Fires today at 19:00, or tomorrow if that has passed. The day travels in SPECIAL so
            // onReceive can continue the chain from it.
            long timeInMillis = getTodayTimeMillis(simple_timestamp[0], 0, 0, false);

            createAlarm(context, timeInMillis, SIMPLE_RANDOM_ACTION, 0, day, false, -1);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the next loop step for tomorrow at 19:00, with message index id and day+1. Once
     * day reaches daily_limit, the chain stops and the repeating reminders take over.
     */
    private static void createSimpleLoopAlarm(Context context, int id, int day)
    {

        try {
            cancelSpecificNotification(context, SIMPLE_LOOP_ACTION);

            //构建下一个通知,当第28天进入时发送最后随机消息
            if (day >= daily_limit) {
                createSimpleNotification(context);
            } else {
                // With nextDay true, the alarm is always tomorrow, so a step never fires twice in
                // one day.
                long timeInMillis = getTodayTimeMillis(simple_timestamp[0],0, 0, true);
                createAlarm(context, timeInMillis, SIMPLE_LOOP_ACTION, id, day + 1, false, -1); //构建下一个通知
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the chain with one repeating alarm per entry of simple_timestamp, each first firing
     * at the next occurrence of its hour; SPECIAL is 0 and ID is the array index.
     */
    public static void createSimpleNotification(Context context) {

        try {
            cancelAllSimpleAlarm(context);

            for (int i = 0; i < simple_timestamp.length; i++) {
                long timeInMillis = getTodayTimeMillis(simple_timestamp[i], 0, 0, false);
                createAlarm(context, timeInMillis, SIMPLE_ACTIONS[i], i, 0, true, -1);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 锦标赛 在 tournamentEndTime 之前两小时提醒下
    public static void createTournamentNotification(Context context, long tournamentEndTime){
        try {
            cancelSpecificNotification(context, TOURNAMENT_ACTION);

            if (tournamentEndTime <= 0) {
                return;
            }
            // MILLIS_IN_A_DAY / 12 is 7,200,000 ms, or two hours before the end. If the end is
            // less than two hours away, createAlarm finds the time past and schedules nothing.
            createAlarm(context, tournamentEndTime - (MILLIS_IN_A_DAY / 12), TOURNAMENT_ACTION, 0, 0, false, -1);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs for every alarm this class sets. The ID extra picks the loop message and also serves as
     * the notification id, so a later notification with the same id replaces the one shown.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (BuildConfig.LOG_DEBUG)
            Log.i("Nova-Notification", "on receive " + intent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = "";
        String content = "";
        int id = 0;
        int special = 0;

        id = intent.getIntExtra("ID", 0); // 传来的ID
        special = intent.getIntExtra("SPECIAL", 0);

        String actionName = intent.getAction();
        // Switching on a String calls equals on it, so the action must not be null.
        switch (actionName) {
            case "SIMPLE_ACTION1":
                // Math.random() is below 1, so the index ranges from 0 to length-1, and title and
                // content share it.
                int random = (int) (Math.random() * simple_notification_title.length);
                title = simple_notification_title[random];
                content = simple_notification_content[random];
                break;
            case TOURNAMENT_ACTION:
                title = tournament_notification_title;
                content = tournament_notification_content;
                break;
            case JIGSAW_ACTION:
                title = jigsaw_notification_title;
                content = jigsaw_notification_content;
                break;
            case DAILY_ACTION:
                title = daily_notification_title;
                content = daily_notification_content;
                // A daily reminder starts the loop chain at message 0; special is the day that
                // came with the daily alarm.
                createSimpleLoopAlarm(context, 0, special);
                break;
            // After one random reminder, the chain resumes with tomorrow's daily alarm for the
            // next day, or with the repeating reminders once the day reaches daily_limit.
            case SIMPLE_RANDOM_ACTION:// 随机一次通知推送设定
                int randomIndex = (int) (Math.random() * simple_notification_title.length);
                title = simple_notification_title[randomIndex];
                content = simple_notification_content[randomIndex];

                //安排随机推送
                if(special>=daily_limit){
                    createSimpleNotification(context);
                }else{
                    createNextDayDailyAlarm(context, special + 1);
                }
                break;
            case SIMPLE_LOOP_ACTION:
                if (BuildConfig.LOG_DEBUG)
                    Log.i("Nova-Notification", "??? ID: " + id);

                // Loop trace: a daily alarm on day 5 schedules ID 0 with day 6. Each step shows
                // entry ID and schedules ID+1 with the day raised again, so ID 6 arrives with day
                // 12 and then schedules a daily alarm for day 13.
                title = simple_notification_title[id];
                content =  simple_notification_content[id];
                if(id +1== simple_notification_content.length)//如果循环通知全部发完了
                {
                    createNextDayDailyAlarm(context, special + 1);
                }
                else{
                    createSimpleLoopAlarm(context, id + 1, special);
                }
                break;
            default:
                break;
        }

        if (BuildConfig.LOG_DEBUG) {
            Log.i("Nova-Notification",
                    "[ActionName] : " + actionName + " [SpecialValue] :" + special + " [ID] :" + id + " {onReceive}" + title + "||" + content);
        }

        // Android O and later need a channel, and creating one that already exists has no effect,
        // so repeating it on every receive changes nothing. On this path, the launch intent
        // carries the alarm's action to MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(context, channelID);
            Intent launchIntent = new Intent(context, MainActivity.class)
                    .setAction(intent.getAction());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setSmallIcon(AppResourceIds.mipmap.app_push_icon)//小图标
                    .setLargeIcon(getBitmapFromDrawable(context.getResources().getDrawable(AppResourceIds.mipmap.app_icon)))//大图标
                    .setContentIntent(pendingIntent)//绑定活动
                    .setContentTitle(title)//标题
                    .setContentText(content)//内容
                    .setColor(Color.parseColor(ColorStr));//设置通知角标颜色
            manager.notify(id, builder.build());
        } else {
            // Before O, the launch intent carries no action, and the large icon comes from the
            // application icon rather than app_icon.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            Intent launchIntent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(
                        context, 0, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(
                        context, 0, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.setSmallIcon(AppResourceIds.mipmap.app_push_icon)
                    .setLargeIcon(getBitmapFromDrawable(
                            context.getApplicationInfo().loadIcon(
                                    context.getPackageManager())))
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setColor(Color.parseColor(ColorStr));

            manager.notify(id, builder.build());
        }

    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size, and the drawable is drawn to fill it
        // exactly.
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * 获取今天的 hour_of_day:minute:second 的时间毫秒数；若已经过去，返回明天此时的毫秒数
     *
     * @return 时间毫秒数
     */
    private static long getTodayTimeMillis(int hour, int minute, int second, boolean nextDay) {
        // 获取当前毫秒值
        long systemTime = System.currentTimeMillis();

        // 今日的 hour:minute:second
        Calendar calendar = Calendar.getInstance(); // 当前时间
        // Calendar.getInstance uses the default time zone, so the hour is in local time.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        // 今日的 hour:minute:second 毫秒值
        long todayTime = calendar.getTimeInMillis();

        // Examples with hour 19: at 18:00, nextDay false gives today at 19:00 and nextDay true
        // gives tomorrow at 19:00; at 20:30, both give tomorrow at 19:00.
        long newTimeMillis = todayTime;

        // 第二天则每次都增加1天的时间
        if (nextDay) {
            newTimeMillis += MILLIS_IN_A_DAY;
        } else if (todayTime < systemTime) {
            //如果设定的时间已过，移到明天那个时间点
            newTimeMillis += MILLIS_IN_A_DAY;
        }

        return newTimeMillis;
    }
}
