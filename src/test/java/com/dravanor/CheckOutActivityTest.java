/*
 * Tests CheckOutActivity under Robolectric against a local OrderServer stub. Each test points
 * AppConfig.baseUrl at the stub, writes a small image file and starts the activity with its path.
 * It then drives the form, quantity, region buttons and Pay Now. Orders the stub stores are read
 * back by id to check what was posted. The PayPal PaymentActivity the activity opens is answered
 * with a cancel or a built confirmation, to check the status post and the return home. tearDown
 * stops the stub after each test.
 */
package com.dravanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.dravanor.data.AppConfig;
import com.dravanor.data.PrefsStore;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import stubs.server.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class CheckOutActivityTest {
    private OrderServer server;
    private PrefsStore prefs;
    private File photo;
    private CheckOutActivity activity;

    @Before
    public void setUp() throws Exception {
        // baseUrl is a static field, so it must point at this test's stub before start() builds
        // the activity.
        server = new OrderServer(0, AppConfig.apiKey);
        AppConfig.baseUrl = server.baseUrl();
        // Uses the same preference storage the activity reads, so values saved here before start()
        // prefill the form.
        prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        photo = File.createTempFile("image", ".png");
        // The bytes are JPEG although the name ends in .png; the upload check only compares bytes
        // exactly.
        Files.write(photo.toPath(), TestSupport.jpeg(40, 30));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckOutActivity.class)
                .putExtra(AppConfig.fileUrlKey, photo.getPath());
        // setup() drives create, start and resume, so the form is already filled from saved
        // preferences when the test reads it.
        activity = Robolectric.buildActivity(CheckOutActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Phone and notes are fixed, so only name, email and address vary between the validation
     * cases.
     */
    private void fill(String name, String email, String address) {
        ((EditText) activity.findViewById(R.id.edt_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edt_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edt_phone)).setText("0123");
        ((EditText) activity.findViewById(R.id.edt_address)).setText(address);
        ((EditText) activity.findViewById(R.id.edt_notes)).setText("two copies");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Pays now and waits for PayPal's PaymentActivity, which the order server's success opens. */
    private ShadowActivity.IntentForResult payNowUntilPayPal() throws Exception {
        click(R.id.btn_pay_now);
        ShadowActivity shadow = shadowOf(activity);
        // The order post is asynchronous, so the test polls until the activity starts something
        // for result.
        TestSupport.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult();
    }

    /**
     * Builds a confirmation without a real PayPal session. The written sequence must match what
     * PaymentConfirmation.CREATOR reads back, which ties this parcel layout to the PayPal SDK's
     * format.
     */
    private static PaymentConfirmation confirmation(PayPalPayment payment, String paymentId) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("live");
        parcel.writeParcelable(payment, 0);
        parcel.writeString("com.paypal.android.sdk.payments.ProofOfPayment");
        for (String value : new String[]{"approved", paymentId, "2026-12-15T10:00:00Z", "sale", "TX-1"}) {
            parcel.writeString(value);
        }
        // Rewinds so createFromParcel reads from the first value.
        parcel.setDataPosition(0);
        return (PaymentConfirmation) PaymentConfirmation.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void formFillsFromLastOrderAndRegionSetsPrice() {
        prefs.setName("Ann Lee");
        prefs.setEmail("ann@example.com");
        prefs.setPhone("0123");
        prefs.setAddress("1 High St");
        // A saved false leaves the contact switch unchecked.
        prefs.setContacted(false);
        // Type 2 selects Europe at 5.50 per copy. One increment gives 2 × 5.50 = 11.00, and the UK
        // button then gives 2 × 3.99 = 7.98.
        prefs.setCountryType(2);
        start();
        assertEquals("Ann Lee", text(R.id.edt_name));
        assertEquals("ann@example.com", text(R.id.edt_email));
        assertEquals("0123", text(R.id.edt_phone));
        assertEquals("1 High St", text(R.id.edt_address));
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch1)).isChecked());
        assertEquals("€ 5.50", text(R.id.tv_total_price));

        click(R.id.btn_increment);
        assertEquals("€ 11.00", text(R.id.tv_total_price));
        click(R.id.btnUK);
        assertEquals("£ 7.98", text(R.id.tv_total_price));
    }

    @Test
    public void quantityStaysWithinOneTo9999() {
        start();
        // Decrement stops at 1. £ 3.99 is the price used when no region was saved.
        click(R.id.btn_decrement);
        assertEquals("1", text(R.id.edt_value));
        assertEquals("£ 3.99", text(R.id.tv_total_price));

        EditText quantity = activity.findViewById(R.id.edt_value);
        quantity.requestFocus();
        quantity.setText("12000");
        // Losing focus clamps 12000 to 9999, and increment at 9999 stays put; 9999 × 3.99 =
        // 39896.01.
        quantity.clearFocus();
        assertEquals("9999", text(R.id.edt_value));
        click(R.id.btn_increment);
        assertEquals("9999", text(R.id.edt_value));
        assertEquals("£ 39896.01", text(R.id.tv_total_price));

        quantity.requestFocus();
        quantity.setText("");
        // A region click with an empty quantity resets it to 1, giving a single Europe copy at
        // 5.50.
        click(R.id.btnEurope);
        assertEquals("1", text(R.id.edt_value));
        assertEquals("€ 5.50", text(R.id.tv_total_price));
    }

    @Test
    public void invalidFormShowsEachErrorAndSendsNothing() {
        start();
        // A name of only a space fails like an empty one, and each bad field gets its own error in
        // a single pass.
        fill(" ", "", "");
        click(R.id.btn_pay_now);
        assertEquals(activity.getString(R.string.error_null_name), ((MaterialEditText) activity.findViewById(R.id.edt_name)).getError());
        assertEquals(activity.getString(R.string.error_null_email), ((MaterialEditText) activity.findViewById(R.id.edt_email)).getError());
        assertEquals(activity.getString(R.string.error_null_address), ((MaterialEditText) activity.findViewById(R.id.edt_address)).getError());

        fill("Ann Lee", "ann@", "1 High St");
        click(R.id.btn_pay_now);
        // "ann@" fails the whole-string email pattern while the other fields now pass.
        assertEquals(activity.getString(R.string.error_invalid_email), ((MaterialEditText) activity.findViewById(R.id.edt_email)).getError());
        // Idling first gives any request the click might have posted a chance to run before
        // checking nothing was sent.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(server.order("1001"));
    }

    @Test
    public void noConnectionShowsToast() {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the toast uses the interet_connectivity string and nothing
        // reaches the stub.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fill("Ann Lee", "ann@example.com", "1 High St");
        click(R.id.btn_pay_now);
        assertEquals(activity.getString(R.string.interet_connectivity), ShadowToast.getTextOfLatestToast());
        assertNull(server.order("1001"));
    }

    @Test
    public void payNowPostsOrderWithPhotoAndOpensPayPal() throws Exception {
        start();
        fill("Ann Lee", "ann@example.com", "1 High St");
        click(R.id.btn_increment);
        // Two increments from 1 give 3 copies: 3 × 3.99 = 11.97, the GBP amount handed to PayPal.
        click(R.id.btn_increment);
        ShadowActivity.IntentForResult payPal = payNowUntilPayPal();

        assertEquals(PaymentActivity.class.getName(), payPal.intent.getComponent().getClassName());
        JSONObject payment = ((PayPalPayment) payPal.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject();
        assertEquals(11.97, payment.getDouble("amount"), 0.0001);
        assertEquals("GBP", payment.getString("currency_code"));

        // The id the server assigned is kept in preferences; the stub's record for it holds every
        // posted field.
        String orderId = prefs.getOrderId();
        Map<String, String> order = server.order(orderId);
        assertEquals("Ann Lee", order.get("name"));
        assertEquals("ann@example.com", order.get("email"));
        assertEquals("0123", order.get("phoneNo"));
        assertEquals("1 High St", order.get("address"));
        assertEquals("two copies", order.get("note"));
        assertEquals("3", order.get("quantity"));
        assertEquals("Yes", order.get("Switch2"));
        assertEquals("UK", order.get("Country"));
        // The photo is uploaded first. The URL it gets is both stored in preferences and posted as
        // imageUrl, and fetching it must return the photo's exact bytes.
        assertEquals(prefs.getServerFileUrl(), order.get("imageUrl"));
        try (InputStream uploaded = new URL(order.get("imageUrl")).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), uploaded.readAllBytes());
        }

        // PayPal cancelled: nothing is sent, and the next try updates the same order with the kept file URL.
        shadowOf(activity).receiveResult(payPal.intent, Activity.RESULT_CANCELED, new Intent());
        // The id survives the cancel, so a retry reuses it.
        assertEquals(orderId, prefs.getOrderId());
        click(R.id.btnEurope);
        payNowUntilPayPal();
        assertEquals("Europe", server.order(orderId).get("Country"));
        assertEquals("Pending", server.order(orderId).get("payment_status"));
        // No order exists under the next id, so the retry created no second order.
        assertNull(server.order(String.valueOf(Integer.parseInt(orderId) + 1)));
    }

    @Test
    public void paymentConfirmedPostsStatusAndOkGoesHome() throws Exception {
        start();
        fill("Ann Lee", "ann@example.com", "1 High St");
        ShadowActivity.IntentForResult payPal = payNowUntilPayPal();
        String orderId = prefs.getOrderId();

        PayPalPayment payment = payPal.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        // RESULT_OK carrying a confirmation is what makes the activity post the Confirm status
        // with the payment id.
        Intent result = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation(payment, "PAY-42"));
        shadowOf(activity).receiveResult(payPal.intent, Activity.RESULT_OK, result);
        // Polls until the progress dialog shown during the status post is replaced by the result
        // dialog.
        TestSupport.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        assertEquals("Confirm", server.order(orderId).get("payment_status"));
        assertEquals("PAY-42", server.order(orderId).get("paypal_token"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The result dialog repeats the order id and the status the server returned.
        assertEquals("Order " + orderId + " is now Confirm", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK makes home replace the whole back stack, and checkout
        // finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverRefusalShowsItsContent() throws Exception {
        // A saved id makes the activity update order 77, which the stub does not have. The stub's
        // refusal text is then shown as the toast word for word.
        prefs.setOrderId("77");
        start();
        fill("Ann Lee", "ann@example.com", "1 High St");
        click(R.id.btn_pay_now);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown order 77", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsError() throws Exception {
        // Stopped before start, so the post hits a closed port and only the generic error string
        // is shown.
        server.stop();
        start();
        fill("Ann Lee", "ann@example.com", "1 High St");
        click(R.id.btn_pay_now);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
