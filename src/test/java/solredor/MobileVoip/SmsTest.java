/*
 * Calls sendSms on the app's communication control under Robolectric and checks the result codes,
 * the dialogs it opens and the message rows it stores in phoneControl. It also checks how later
 * ISmsResult callbacks change those rows and what counts getSmsInfo gives. The tests that send log
 * on first.
 */
package solredor.MobileVoip;

import static org.junit.Assert.*;
import static solredor.MobileVoip.AppTestSupport.*;
import static solredor.MobileVoip.MiscUi.*;

import JavaVoipCommonCodebaseItf.Sms.ISms.SmsResult;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.comm.control.Contact;
import app.comm.control.MessageStore.Message;
import app.comm.control.SmsInfo;
import app.comm.ui.screens.details.CallerIdFragment;
import shared.MobileVoip.SmsResultCode;
import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * Sends "hi" to one contact per number, all with the same display name, and returns the single
     * code sendSms gives for the whole batch.
     */
    private static SmsResultCode send(String... numbers) {
        ArrayList<Contact> contacts = new ArrayList<>();
        for (String number : numbers) {
            contacts.add(new Contact(number, "Bob"));
        }
        return app().communicationControl.sendSms(contacts, "hi", null);
    }

    /**
     * One "number status" string per stored message, printed as a list such as "[+3212
     * sendRequestSuccess]", or "[]" when nothing was stored.
     */
    private static String statuses() {
        List<String> all = new ArrayList<>();
        for (Message message : app().phoneControl.getMessages()) {
            all.add(message.number.getNumber() + " " + message.status);
        }
        return all.toString();
    }

    @Test
    public void notAllowedThenCallerIdWarning() {
        MainActivity activity = start(null).get();
        logOn("anna@ex.com");
        UserAccount.getInstance().SetServiceAllowed("SendMessage", false);
        assertEquals(SmsResultCode.eUnknownError, send("+3212"));
        assertNull(dialog());

        UserAccount.getInstance().SetServiceAllowed("SendMessage", true);
        assertEquals(SmsResultCode.eUnknownError, send("+3212"));
        assertEquals("[]", statuses());
        assertEquals("Add a caller ID to send text messages.", message());
        // Held because the negative click below changes what dialog() returns. Its positive button
        // is pressed later and opens CallerIdFragment once idle() runs the fragment transaction.
        AlertDialog warning = dialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("anna@ex.com, you have not selected a caller ID. Continue anyway?", message());
        assertTrue(sent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID").isEmpty());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, sent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID").size());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof CallerIdFragment);

        // After those clicks the same send succeeds and stores one row.
        assertEquals(SmsResultCode.eNoError, send("+3212"));
        assertEquals("[+3212 sendRequestSuccess]", statuses());
    }

    @Test
    public void recipientsStoredAndUpdated() {
        start(null);
        logOn("anna@ex.com");
        UserAccount.getInstance().SetCallerId("+3161");

        // Only "12-34" fails at request time, and it takes no reference, so the references are
        // +3212 = 1, +3213 = 2 and +3214 = 3. That is why GetSentText(3) is the fourth recipient's
        // text, and why the ISmsResult calls below update those three rows.
        assertEquals(SmsResultCode.eNoError, send("+3212", "12-34", "+3213", "+3214"));
        assertEquals("hi", Sms.getInstance().GetSentText(3));
        assertEquals("[+3212 sendRequestSuccess, 12-34 sendRequestFailed, +3213 sendRequestSuccess, +3214 sendRequestSuccess]", statuses());

        app().communicationControl.ISmsResult(2, SmsResult.Success, "");
        app().communicationControl.ISmsResult(1, SmsResult.Failed, "");
        // A Failed result shows a general error message and BalanceTooLow shows a Buy credit
        // dialog; both mark their row sendResponseFailed.
        assertEquals("Something went wrong. Please try again.", message());
        app().communicationControl.ISmsResult(3, SmsResult.BalanceTooLow, "");
        assertEquals("Buy credit", title());
        assertEquals("[+3212 sendResponseFailed, 12-34 sendRequestFailed, +3213 sendResponseSuccess, +3214 sendResponseFailed]", statuses());
        // Unlike "12-34", which failed only its own row, "abc" makes the whole batch return
        // eInvalidNumber.
        assertEquals(SmsResultCode.eInvalidNumber, send("+3215", "abc"));
    }

    @Test
    public void smsInfoCounts() {
        start(null);
        SmsInfo info = new SmsInfo();

        // 200 characters to +3212 come out as 2 messages, with 106 characters and 92 bytes left at
        // 1 character per byte.
        app().communicationControl.getSmsInfo("+3212", 200, info);

        assertEquals(Arrays.asList(2, 106, 92, 1), Arrays.asList(info.messageCount, info.charactersLeft, info.bytesLeft, info.charactersPerByte));
    }
}
