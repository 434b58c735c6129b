/*
 * Shows year/month/day and hour/minute wheel pickers, seeded from an incoming time string, and
 * returns the chosen value as a formatted string. onCreate reads three extras, parses the string
 * into the int fields, shows or hides the wheels, then fills them. The int fields only set the
 * starting positions; after that the wheels hold the choice, and the getSelected methods read it
 * back by parsing the shown text. Each create method builds a fresh list, and the matching get…Pos
 * method searches that list to turn a value into an index. clickSetting picks an output format
 * from the two flags and finishes with the result.
 */
package so.dian.operator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import so.dian.common.utils.DateUtils;
import so.dian.framework.activity.BaseActivity;
import so.dian.operator.R;
import so.dian.operator.wheel.adapter.ArrayWheelAdapter;
import so.dian.operator.wheel.widget.WheelView;

public class PickDateActivity extends BaseActivity {


    public static final String ROUTE_PATH = "pick_date";


    private static final String TAG = "PickDateActivity";

    /**
     * Set from the "enableDate" extra; it decides whether the date wheels are shown and filled,
     * and which format clickSetting builds.
     */
    private boolean mEnableDate;
    private boolean mEnableTime;
    private String mSelectedTime;
    /**
     * Parsed values with a 1-based month; they only seed the first wheel positions.
     */
    private int mMinute;
    private int mHour;
    private int mDay;
    private int mMonth;
    private int mYear;
    private WheelView yearWheelView, monthWheelView, dayWheelView, hourWheelView, minuteWheelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wheel_view);

        Bundle bundle = getIntent().getExtras();
        // Missing flags read as false; with both false no wheel is shown or filled, yet
        // clickSetting still returns a date string.
        mEnableDate = bundle.getBoolean("enableDate", false);
        mEnableTime = bundle.getBoolean("enableTime", false);
        mSelectedTime = bundle.getString("selectedTime");
        Log.i(TAG, "onCreate: " + mEnableTime + ", " + mSelectedTime);


        // Zeroed before parsing so a failed parse leaves values that either match no list entry or
        // match the first one, which puts every wheel at index 0.
        mMinute = mHour = mDay = mMonth = mYear = 0;
        parseTime(mSelectedTime);


        yearWheelView = (WheelView) findViewById(R.id.year_wheelview);
        monthWheelView = (WheelView) findViewById(R.id.month_wheelview);
        dayWheelView = (WheelView) findViewById(R.id.day_wheelview);

        hourWheelView = (WheelView) findViewById(R.id.hour_wheelview);
        minuteWheelView = (WheelView) findViewById(R.id.minute_wheelview);

        if (mEnableDate) {
            yearWheelView.setVisibility(View.VISIBLE);
            monthWheelView.setVisibility(View.VISIBLE);
            dayWheelView.setVisibility(View.VISIBLE);
        } else {
            yearWheelView.setVisibility(View.GONE);
            monthWheelView.setVisibility(View.GONE);
            dayWheelView.setVisibility(View.GONE);
        }

        if (mEnableTime) {
            hourWheelView.setVisibility(View.VISIBLE);
            minuteWheelView.setVisibility(View.VISIBLE);
        } else {
            hourWheelView.setVisibility(View.GONE);
            minuteWheelView.setVisibility(View.GONE);
        }

        // Must come after the flags, the parsed fields and the view lookups, since both init
        // methods read all three.
        initDate();
        initTime();
    }

    /**
     * Picks a pattern from the separators present: both "-" and ":" means a date with hours and
     * minutes, only "-" a date, only ":" a time; text with neither keeps the date pattern and
     * fails to parse. Fields missing from the pattern come from the parsed Date, so a time-only
     * string gives year 1970.
     */
    private void parseTime(String timeStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        if (timeStr.contains("-") && timeStr.contains(":")) {
            // yyyy-MM-dd HH:mm
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        } else if (timeStr.contains("-")) {
            // yyyy-MM-dd
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        } else if (timeStr.contains(":")) {
            // HH:mm
            dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }

        try {
            Date date = dateFormat.parse(timeStr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            mYear = calendar.get(Calendar.YEAR);
            // Calendar months are 0-based, and adding 1 matches the "1".."12" strings of the month
            // wheel.
            mMonth = calendar.get(Calendar.MONTH) + 1;
            mDay = calendar.get(Calendar.DAY_OF_MONTH);

            mHour = calendar.get(Calendar.HOUR_OF_DAY);
            mMinute = calendar.get(Calendar.MINUTE);

            Log.i(TAG, "parseTime: " + mYear + "-" + mMonth + "-" + mDay + " " + mHour + ":" + mMinute);
        } catch (ParseException e) {
            // On failure the fields keep the zeros set in onCreate.
            e.printStackTrace();
        }
    }


    private void initDate() {

        if (mEnableDate) {
            yearWheelView.setWheelAdapter(new ArrayWheelAdapter(this)); // 文本数据源
            yearWheelView.setSkin(WheelView.Skin.Holo);
            yearWheelView.setWheelData(createYears()); // 数据集合
            // getYearPos maps the parsed year to an index in a freshly built copy of the same year
            // list.
            yearWheelView.setSelection(getYearPos(mYear));


            // One style instance is shared by all three date wheels.
            WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
            style.selectedTextSize = 20;
            style.textSize = 16;
            yearWheelView.setStyle(style);


            monthWheelView.setWheelAdapter(new ArrayWheelAdapter(this)); // 文本数据源
            monthWheelView.setSkin(WheelView.Skin.Holo);
            monthWheelView.setWheelData(createMonths()); // 数据集合
            // The month and day wheels wrap around, while the year wheel is left unlooped.
            monthWheelView.setLoop(true);
            monthWheelView.setSelection(getMonthPos(mMonth));
            monthWheelView.setStyle(style);


            dayWheelView.setWheelAdapter(new ArrayWheelAdapter(this)); // 文本数据源
            dayWheelView.setSkin(WheelView.Skin.Holo);
            // The no-argument createDaysOfMonth reads the year and month from the two wheels set
            // above, so those must already hold data.
            dayWheelView.setWheelData(createDaysOfMonth()); // 数据集合
            dayWheelView.setLoop(true);
            dayWheelView.setSelection(getDayPos(mYear, mMonth, mDay));
            dayWheelView.setStyle(style);


            // Rebuild the day list when year or month changes, keeping the day within the month
            WheelView.OnWheelItemSelectedListener onWheelItemSelectedListener = new WheelView.OnWheelItemSelectedListener<String>() {
                @Override
                public void onItemSelected(int position, String item) {
                    // Day count for the newly chosen year and month, used to clamp the day.
                    int days = DateUtils.Companion.getDaysByYearMonth(getSelectedYear(), getSelectedMonth());
                    // Read before the day list is replaced, so the earlier choice can be restored
                    // by index.
                    int selectedDay = getSelectedDayOfMonth();
                    dayWheelView.setWheelData(createDaysOfMonth());
                    // Indexes are the day minus one because the list starts at "1". If 31 is
                    // selected and the new month has 30 days, this selects index 29, which shows
                    // "30".
                    if (selectedDay > days) {
                        dayWheelView.setSelection(days - 1);
                    } else {
                        dayWheelView.setSelection(selectedDay - 1);
                    }

                }
            };

            // Only year and month changes rebuild the day list; picking a day does not run this
            // listener.
            yearWheelView.setOnWheelItemSelectedListener(onWheelItemSelectedListener);
            monthWheelView.setOnWheelItemSelectedListener(onWheelItemSelectedListener);
        }


    }

    /**
     * Parses the month wheel's text and falls back to 1 if the text is not a number.
     */
    private int getSelectedMonth() {
        int month = 1;
        try {
            month = Integer.parseInt(monthWheelView.getSelectionItem().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return month;
    }

    /**
     * Falls back to 2000, the first entry of the year list, if the text is not a number.
     */
    private int getSelectedYear() {
        int year = 2000;
        try {
            year = Integer.parseInt(yearWheelView.getSelectionItem().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return year;
    }

    /**
     * Falls back to day 1 if the text is not a number.
     */
    private int getSelectedDayOfMonth() {
        int day = 1;
        try {
            day = Integer.parseInt(dayWheelView.getSelectionItem().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return day;
    }

    /**
     * Zero-padded text such as "08" parses to 8; the fallback is 0.
     */
    private int getSelectedHour() {
        int hour = 0;
        try {
            hour = Integer.parseInt(hourWheelView.getSelectionItem().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return hour;
    }

    /**
     * Falls back to minute 0 if the text is not a number.
     */
    private int getSelectedMin() {
        int min = 0;
        try {
            min = Integer.parseInt(minuteWheelView.getSelectionItem().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return min;
    }

    /**
     * Same steps as initDate with its own style instance; both wheels loop and have no listener,
     * because the hour and minute ranges never depend on each other.
     */
    private void initTime() {
        if (mEnableTime) {


            WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
            style.selectedTextSize = 20;
            style.textSize = 16;

            hourWheelView.setWheelAdapter(new ArrayWheelAdapter(this)); // 文本数据源
            hourWheelView.setSkin(WheelView.Skin.Holo);
            hourWheelView.setWheelData(createHours()); // 数据集合
            hourWheelView.setStyle(style);
            hourWheelView.setLoop(true);
            hourWheelView.setSelection(getHourPos(mHour));

            minuteWheelView.setWheelAdapter(new ArrayWheelAdapter(this)); // 文本数据源
            minuteWheelView.setSkin(WheelView.Skin.Holo);
            minuteWheelView.setWheelData(createMinutes()); // 数据集合
            minuteWheelView.setStyle(style);
            minuteWheelView.setLoop(true);
            minuteWheelView.setSelection(getMinutePos(mMinute));
        }
    }

    /**
     * Linear search of a fresh year list. Years outside 2000–2049, such as 0 after a failed parse
     * or 1970 from a time-only string, fall back to index 0, which shows 2000.
     */
    private int getYearPos(int year) {
        String s = String.valueOf(year);
        List<String> years = createYears();
        for (int i = 0; i < years.size(); i++) {
            if (s.equals(years.get(i))) {
                return i;
            }
        }
        Log.i(TAG, "getYearPos: " + s);
        return 0;
    }

    private List<String> createYears() {
        List<String> years = new ArrayList<>(50);
        // The upper bound is exclusive: 50 entries, 2000 through 2049.
        for (int i = 2000; i < 2050; i++) {
            years.add(String.valueOf(i));
        }
        return years;
    }

    /**
     * Month strings are unpadded, so String.valueOf matches directly; 0 or any value outside 1–12
     * falls back to index 0.
     */
    private int getMonthPos(int month) {
        String mon = String.valueOf(month);

        List<String> months = createMonths();
        for (int i = 0; i < months.size(); i++) {
            if (mon.equals(months.get(i))) {
                return i;
            }
        }
        Log.i(TAG, "getMonthPos: " + mon);
        return 0;
    }

    private List<String> createMonths() {
        String[] months = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
        return Arrays.asList(months);
    }

    /**
     * Searches a list built from the given year and month, so the parsed values decide the day
     * count here, not the wheels.
     */
    private int getDayPos(int year, int month, int day) {
        String dayOfMonth = String.valueOf(day);

        List<String> list = createDaysOfMonth(year, month);
        for (int i = 0; i < list.size(); i++) {
            if (dayOfMonth.equals(list.get(i))) {
                return i;
            }
        }
        Log.i(TAG, "getDayPos: " + dayOfMonth);
        return 0;
    }

    /**
     * One entry per day, from "1" up to the count DateUtils returns, unpadded to match
     * String.valueOf in getDayPos.
     */
    private List<String> createDaysOfMonth(int year, int month) {
        int days = DateUtils.Companion.getDaysByYearMonth(year, month);
        List<String> list = new ArrayList<>(days);
        for (int i = 1; i <= days; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    /**
     * Reads the year and month from the wheels, so it must only run after those wheels hold data.
     */
    private List<String> createDaysOfMonth() {
        return createDaysOfMonth(getSelectedYear(), getSelectedMonth());
    }


    /**
     * Hours are stored zero-padded, so the search formats the value the same way: 7 becomes "07",
     * found at index 7.
     */
    private int getHourPos(int hour) {
        String h = String.format(Locale.getDefault(), "%02d", hour);
        Log.i(TAG, "getHourPos: hour " + hour);
        List<String> list = createHours();
        for (int i = 0; i < list.size(); i++) {
            if (h.equals(list.get(i))) {
                return i;
            }
        }
        Log.i(TAG, "getHourPos: " + h);
        return 0;
    }

    /**
     * 24 entries, "00" to "23", built with the same locale and pattern as getHourPos so the
     * strings compare equal.
     */
    private ArrayList<String> createHours() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            list.add(String.format(Locale.getDefault(), "%02d", i));
        }
        return list;
    }


    /**
     * Zero-pads the value like createMinutes, so 5 is searched as "05" and found at index 5.
     */
    private int getMinutePos(int minute) {
        String m = String.format(Locale.getDefault(), "%02d", minute);
        List<String> list = createMinutes();
        for (int i = 0; i < list.size(); i++) {
            if (m.equals(list.get(i))) {
                return i;
            }
        }
        Log.i(TAG, "getMinutePos: " + m);
        return 0;
    }

    private ArrayList<String> createMinutes() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            list.add(String.format(Locale.getDefault(), "%02d", i));
        }
        return list;
    }


    /**
     * Month, day and minute are padded to two digits, but the year and hour are not, and the
     * seconds are always "00". Hour 9 and minute 5 end the string with " 9:05:00".
     */
    private String toFullTimeStr() {
        return String.format(Locale.getDefault(), "%d-%02d-%02d %d:%02d:00", getSelectedYear(), getSelectedMonth(),
                getSelectedDayOfMonth(), getSelectedHour(), getSelectedMin());
    }

    /**
     * Hour 9 and minute 5 give "9:05:00"; the hour is not padded.
     */
    private String toTimeStr() {
        return String.format(Locale.getDefault(), "%d:%02d:00", getSelectedHour(), getSelectedMin());
    }

    /**
     * The year is unpadded, and the month and day are padded to two digits with "-" between them.
     */
    private String toDateStr() {
        return String.format(Locale.getDefault(), "%d-%02d-%02d", getSelectedYear(), getSelectedMonth(),
                getSelectedDayOfMonth());
    }


    /**
     * Both flags give date and time, the time flag alone gives the time, and every other case,
     * including both false, gives the date. The string goes back under the "result" extra with
     * RESULT_OK, and the screen closes.
     */
    public void clickSetting(View view) {
        String pickedTime;
        if (mEnableDate && mEnableTime) {
            pickedTime = toFullTimeStr();
        } else if (mEnableTime) {
            pickedTime = toTimeStr();
        } else {
            pickedTime = toDateStr();
        }

        Intent intent = new Intent();
        intent.putExtra("result", pickedTime);
        setResult(RESULT_OK, intent);
        finish();
    }
}
