/*
 * Opens the date picker through the operator module's pickTime, builds the started
 * PickDateActivity from its intent, drags the month wheel with touch events and confirms, then
 * checks the string the screen returns. Moving the month keeps the day, cut down to the new
 * month's length.
 */
package so.dian.operator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import so.dian.framework.module.ModuleManager;
import so.dian.operator.activity.PickDateActivity;

@RunWith(RobolectricTestRunner.class)
public class PickDateTest {
    @Test
    public void wheelsKeepTheDayInTheMonthAndReturnThePick() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts from 31 January 2020; one row up moves to February, and as 2020 is a leap year
        // the day 31 is cut to 29.
        ModuleManager.getInstance().getOperatorModule().pickTime(true, false, "2020-01-31", 5, caller);
        PickDateActivity pick = open(caller);
        drag(pick.findViewById(R.id.month_wheelview), 1);      // February of a leap year
        assertEquals("2020-02-29", confirm(pick));

        // With the time shown, 09:05 comes back as 9:05:00, with the hour unpadded and seconds
        // added, while 31 March becomes 30 April.
        ModuleManager.getInstance().getOperatorModule().pickTime(true, true, "2019-03-31 09:05", 5, caller);
        pick = open(caller);
        drag(pick.findViewById(R.id.month_wheelview), 1);      // April has 30 days
        assertEquals("2019-04-30 9:05:00", confirm(pick));
    }

    private static PickDateActivity open(Activity caller) {
        // The caller starts the picker for a result, so its intent is taken from the caller's
        // shadow and reused to build the screen with the same extras.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(PickDateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PickDateActivity.class, intent).setup().get();
    }

    /** Drags the wheel up by the given number of rows (a row is twice the selected text size, 20sp). */
    private static void drag(View wheel, int rows) {
        // With a scaledDensity of 1 a row is 2 * 20 = 40 px, so one row moves the finger from y
        // 300 to 260.
        float row = 2 * 20 * wheel.getResources().getDisplayMetrics().scaledDensity;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 300 - rows * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 300 - rows * row, 0));
    }

    private static String confirm(PickDateActivity pick) {
        ArrayList<View> views = new ArrayList<>();
        // The confirm button is found by its label text, and the first match is clicked.
        pick.getWindow().getDecorView().findViewsWithText(views, "确定", View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        return shadowOf(pick).getResultIntent().getStringExtra("result");
    }
}
