/*
 * Runs the page's selectTime handler with JSON options, sets the picker that opens, presses a
 * dialog button and checks the answer. timeEnabled and dateEnabled choose a date-only or a
 * time-only answer, and selectedTime presets the picker.
 */
package so.dian.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import so.dian.framework.activity.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectTimeTest {
    @Test
    public void selectTimeAnswersThePickedValueAndNothingOnCancel() throws Exception {
        WebActivity web = Shell.openWeb("http://127.0.0.1/a/channel/");
        AtomicReference<String> answer = Shell.call(web, "selectTime", "{\"selectedTime\":\"2019-03-05 08:30\"}");
        // The picker opens at 08:30 from selectedTime; setting only the hour to 9 gives 09:30 with
        // the date kept.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setHour(9);
        assertEquals(data("2019-03-05 09:30"), press(dialog, DialogInterface.BUTTON_POSITIVE, answer));

        // With timeEnabled false the answer is the date alone.
        answer = Shell.call(web, "selectTime", "{\"timeEnabled\":false,\"selectedTime\":\"2020-12-31\"}");
        assertEquals(data("2020-12-31"), press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, answer));

        answer = Shell.call(web, "selectTime", "{\"timeEnabled\":false,\"selectedTime\":\"2020-12-31\"}");
        // Cancel sends no answer, so the reference stays null.
        assertNull(press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, answer));
    }

    @Test
    public void timeOnlyStartsAtSevenAndCutsSeconds() throws Exception {
        WebActivity web = Shell.openWeb("http://127.0.0.1/a/channel/");
        AtomicReference<String> answer = Shell.call(web, "selectTime", "{\"dateEnabled\":false}");
        // Without selectedTime a time-only picker starts at 07:00, and a given 18:45:30 comes back
        // as 18:45.
        assertEquals(data("07:00"), press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, answer));
        answer = Shell.call(web, "selectTime", "{\"dateEnabled\":false,\"selectedTime\":\"18:45:30\"}");
        assertEquals(data("18:45"), press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, answer));
    }

    private static Object press(AlertDialog dialog, int button, AtomicReference<String> answer) {
        dialog.getButton(button).performClick();
        // Idles the main looper so the callbacks posted by the click run and set the answer before
        // it is read.
        ShadowLooper.idleMainLooper();
        return answer.get() == null ? null : JSON.parseObject(answer.get());
    }

    private static Object data(String value) {
        // The value is inserted unescaped, so it must not contain a double quote.
        return JSON.parseObject("{\"success\":true,\"data\":\"" + value + "\"}");
    }
}
