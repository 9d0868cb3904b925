/*
 * Runs a checkout screen for a photo order. The user picks a quantity and a region (pounds or
 * euros), fills in contact details and taps pay. Pay-now copies the form into fields, checks it,
 * saves it to preferences, and then OrderSubmitTask posts the order to add_payment. The post
 * carries either a stored server file URL or the local photo. On success the task opens the PayPal
 * payment screen for the computed total. onActivityResult records the PayPal outcome, and only a
 * confirmed payment starts PaymentStatusTask, which reports the token and status to
 * change_payment_status and then clears the stored order id and file URL. The customer fields,
 * quantity, totalAmount, orderId, imageUrl, requestSucceeded and responseMessage are shared by the
 * UI thread and both tasks, so pay-now must fill them before a task runs.
 */
package com.dravanor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dravanor.data.AppConfig;
import com.dravanor.data.AppUtils;
import com.dravanor.data.ConnectionChecker;
import com.dravanor.data.JsonHttpClient;
import com.dravanor.data.PrefsStore;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and focus listener. onCreate must run its steps in this order: the
 * connection checker, then initToolbarAndPayPal (which creates sessionStorage), then bindViews
 * (which reads sessionStorage), then setListeners.
 */
public class CheckOutActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnFocusChangeListener {

    private static final String TAG = CheckOutActivity.class.getSimpleName();
    private Toolbar toolbar;
    TextView toolbarTitle;
    ImageButton  decrementButton, incrementButton;
    EditText quantityField;
    TextView totalPriceView;
    Button payNowButton;
    SwitchCompat extraSwitch;
    MaterialEditText nameInput, emailInput, phoneInput, addressInput, notesInput;
    Button ukButton, europeButton;
    /**
     * Currency passed to PayPal, kept in step with currencyIndex: "GBP" when the index is 1 and
     * "EUR" otherwise.
     */
    String currencyCode = "GBP";

    /**
     * Set from the "id" of the "response" object in the PayPal confirmation; if that object is
     * absent it stays empty and is sent as an empty paypal_token.
     */
    String paypalToken = "";
    /**
     * Copied from the inputs on each pay-now tap, then read by validateInputs, saveOrderDetails
     * and both background tasks; they are null until the first tap.
     */
    String customerName, customerEmail, customerPhone, customerAddress, customerNotes;

    ConnectionChecker connectionChecker;
    PrefsStore sessionStorage;
    Intent launchIntent;

    private ProgressDialog progressDialog;
    AlertDialog alertDialog;

    /**
     * Matched in onActivityResult to pick out the result of the PayPal payment screen.
     */
    private static final int PAYPAL_REQUEST_CODE = 1;

    String payPalClientId = "YOUR_PAYPAL_CLIENT_ID";
    private static final String CONFIG_ENVIRONMENT = PayPalConfiguration.ENVIRONMENT_PRODUCTION;
    /**
     * Built once in initToolbarAndPayPal and used both to start PayPalService and in every payment
     * intent, so the two see the same configuration.
     */
    private static PayPalConfiguration payPalConfig;

    /**
     * paymentStatus starts as Pending and becomes Confirm or Cancelled in onActivityResult; its
     * value is sent as payment_status.
     */
    private String pendingStatus = "Pending";
    private String confirmStatus = "Confirm";
    private String cancelledStatus = "Cancelled";

    private String paymentStatus = pendingStatus;
    /**
     * Overwritten by updateQuantityUI with 3.99 for currencyIndex 1 and 5.50 otherwise; pay-now
     * multiplies it by the quantity.
     */
    private double unitPrice = 3.99;
    private int quantity = 1;

    /**
     * Recomputed on pay-now as quantity * unitPrice, for example 4 * 5.50 = 22.0; the same value
     * goes to the server and to PayPal.
     */
    private double totalAmount = 3.99;
    /**
     * Formatted total for the price label; bindViews shows this initial text before
     * updateQuantityUI redraws it.
     */
    String totalPriceText = String.valueOf(unitPrice);
    /**
     * Working value shared by the stepper buttons and the focus handler before it is clamped by
     * updateQuantityUI.
     */
    private int quantityCounter = 1;

    /**
     * Path from the launch intent; it is used only when preferences hold no server file URL.
     */
    private String photoPath = null;

    JsonHttpClient apiClient = new JsonHttpClient();
    /**
     * Holds "true", "false" or "" rather than a boolean; it is written on the background thread
     * and read in onPostExecute and in the dialog button.
     */
    private String requestSucceeded = "";
    /**
     * Loaded from preferences at start-up, so an order submitted earlier but not completed keeps
     * its id; "0" is the value it is reset to after the status update.
     */
    private String orderId = "0";
    /**
     * Image URL returned by add_payment, later sent as attachment_url; PayPal is opened only after
     * a successful submit, so it is set by the time the status task runs.
     */
    private String imageUrl = "";
    private String responseMessage = "";

    /**
     * 1 means UK/GBP and any other value means Europe/EUR (the Europe button sets 2); maxQuantity
     * is the upper clamp for the quantity field.
     */
    int currencyIndex = 1;
    int maxQuantity = 9999;

    /**
     * Built from the current totalAmount and currencyCode, so pay-now must have set both first;
     * paymentType is passed through unchanged, and the caller uses "sale".
     */
    private PayPalPayment buildPayPalPayment(String paymentType) {
        Log.d(TAG, "" + totalAmount);
        Log.d(TAG, "" + currencyCode);
        return new PayPalPayment(
                new BigDecimal(totalAmount), currencyCode, "Passport & ID Photo", paymentType
        );
    }

    /**
     * Clamps the quantity to 1..maxQuantity, writes it back to the field, then sets unitPrice by
     * region and redraws the total. For example, 0 becomes 1, 12000 becomes 9999, and 4 with
     * currencyIndex 2 shows the euro sign and the formatted 5.50 * 4 = 22.0.
     */
    private void updateQuantityUI(int newQty) {
        if (newQty < 1) {
            newQty = 1;
        }
        if (newQty > maxQuantity) {
            newQty = maxQuantity;
        }
        quantityField.setText(String.valueOf(newQty));
        // Puts the cursor after the digits so further typing adds to the end of the number.
        quantityField.setSelection(quantityField.getText().length());
        if(currencyIndex == 1) {
            unitPrice = 3.99;
            totalPriceText = AppUtils.formatPrice(unitPrice * newQty);
            totalPriceView.setText(getString(R.string.pound) + " " + totalPriceText);
        } else {
            unitPrice = 5.50;
            totalPriceText = AppUtils.formatPrice(unitPrice * newQty);
            totalPriceView.setText(getString(R.string.euro_sign) + " " + totalPriceText);
        }
    }

    /**
     * The NewApi lint check is suppressed for this method, which includes the setElevation call
     * below.
     */
    @SuppressLint("NewApi")
    private void initToolbarAndPayPal() {
        // sessionStorage is created here, and bindViews reads from it, so this method must run
        // before bindViews.
        sessionStorage = new PrefsStore(getApplicationContext());
        orderId = sessionStorage.getOrderId();

        // Live PayPal environment with the merchant's client id
        payPalConfig = new PayPalConfiguration()
                .environment(CONFIG_ENVIRONMENT)
                .clientId(payPalClientId)
                .merchantName("")
                .merchantPrivacyPolicyUri(Uri.parse(""))
                .merchantUserAgreementUri(Uri.parse(""));

        // PayPalService is started with the shared configuration before any payment screen opens;
        // onDestroy stops it.
        Intent payPalService = new Intent(this, PayPalService.class);
        payPalService.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig);
        startService(payPalService);

        toolbar = findViewById(R.id.toolbar_checkout_activity);
        setSupportActionBar(toolbar);
        toolbarTitle = toolbar.findViewById(R.id.tv_toolbar_title);
        toolbarTitle.setText(getString(R.string.checkout));
        // The built-in title is hidden because the custom toolbar TextView shows the screen title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setElevation(12.0F);

        // The up arrow in the toolbar acts the same as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // If the extra is absent, photoPath stays null and the submit sends no file part unless a
        // server file URL is stored.
        launchIntent = getIntent();
        if (launchIntent != null && launchIntent.hasExtra(AppConfig.fileUrlKey)) {
            photoPath = launchIntent.getStringExtra(AppConfig.fileUrlKey);
        }
    }

    /**
     * Finds the views and refills the name, email, phone, address, switch and region from
     * preferences. The total is first drawn in pounds and then redrawn by updateQuantityUI for the
     * stored region.
     */
    private void bindViews() {
        payNowButton = findViewById(R.id.btn_pay_now);
        decrementButton = findViewById(R.id.btn_decrement);
        incrementButton = findViewById(R.id.btn_increment);
        quantityField = findViewById(R.id.edt_value);
        totalPriceView = findViewById(R.id.tv_total_price);
        totalPriceView.setText(getString(R.string.pound) + " " + totalPriceText);

        nameInput = findViewById(R.id.edt_name);
        emailInput = findViewById(R.id.edt_email);
        phoneInput = findViewById(R.id.edt_phone);
        addressInput = findViewById(R.id.edt_address);
        notesInput = findViewById(R.id.edt_notes);
        extraSwitch = findViewById(R.id.switch1);
        ukButton = findViewById(R.id.btnUK);
        europeButton = findViewById(R.id.btnEurope);

        nameInput.setText(sessionStorage.getName());
        emailInput.setText(sessionStorage.getEmail());
        phoneInput.setText(sessionStorage.getPhone());
        addressInput.setText(sessionStorage.getAddress());
        extraSwitch.setChecked(sessionStorage.isContacted());

        currencyIndex = sessionStorage.getCountryType();
        // parseInt requires the layout's initial quantity text to be a valid integer; otherwise it
        // throws NumberFormatException during onCreate.
        updateQuantityUI(Integer.parseInt(quantityField.getText().toString()));

        if (currencyIndex ==  1) {
            currencyCode = "GBP";
            europeButton.setBackgroundResource(R.drawable.right_corner_deactive);
            ukButton.setBackgroundResource(R.drawable.left_corner_active);
            ukButton.setTextColor(getResources().getColor(R.color.white));
            europeButton.setTextColor(getResources().getColor(R.color.country_active_color));
        } else {
            currencyCode = "EUR";
            europeButton.setBackgroundResource(R.drawable.right_corner_active);
            ukButton.setBackgroundResource(R.drawable.left_corner_deactive);
            ukButton.setTextColor(getResources().getColor(R.color.country_active_color));
            europeButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void setListeners() {
        decrementButton.setOnClickListener(this);
        incrementButton.setOnClickListener(this);
        quantityField.setOnFocusChangeListener(this);
        payNowButton.setOnClickListener(this);
        // The Done key on the notes field works like tapping pay-now; the listener returns true
        // only for Done, so other editor actions keep their default handling.
        notesInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    payNowButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        ukButton.setOnClickListener(this);
        europeButton.setOnClickListener(this);
    }

    /**
     * Stores the copied form fields, the region and the switch so the next checkout can prefill
     * them.
     */
    private void saveOrderDetails() {
        sessionStorage.setName(customerName);
        sessionStorage.setEmail(customerEmail);
        sessionStorage.setPhone(customerPhone);
        sessionStorage.setAddress(customerAddress);
        sessionStorage.setNotes(customerNotes);
        sessionStorage.setCountryType(currencyIndex);
        sessionStorage.setContacted(extraSwitch.isChecked());
    }

    /**
     * Checks every field rather than stopping at the first failure, so all errors show at once.
     * Name and address must be non-blank, and email must be non-blank and pass
     * AppUtils.isValidEmail; phone and notes are not checked. Pay-now must copy the inputs first,
     * because a null field would throw here.
     */
    public boolean validateInputs() {
        boolean result = true;
        if (customerName.trim().equals("")) {
            nameInput.setError(getResources().getString(R.string.error_null_name));
            result = false;
        }
        if (customerEmail.trim().equals("")) {
            emailInput.setError(getResources().getString(R.string.error_null_email));
            result = false;
        } else {
            if (!AppUtils.isValidEmail(customerEmail)) {
                emailInput.setError(getResources().getString(R.string.error_invalid_email));
                result = false;
            }
        }
        if (customerAddress.trim().equals("")) {
            addressInput.setError(getResources().getString(R.string.error_null_address));
            result = false;
        }
        return result;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When the quantity field loses focus, blank text counts as 1 and any other text is parsed
        // and clamped by updateQuantityUI; text that is not a valid int makes parseInt throw.
        switch (v.getId()) {
            case R.id.edt_value:
                if (!hasFocus) {
                    if (quantityField.getText().toString().trim().equals("")) {
                        quantityCounter = 1;
                    } else {
                        quantityCounter = Integer.parseInt(quantityField.getText().toString());
                    }
                    updateQuantityUI(quantityCounter);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnUK:

                europeButton.setBackgroundResource(R.drawable.right_corner_deactive);
                ukButton.setBackgroundResource(R.drawable.left_corner_active);
                ukButton.setTextColor(getResources().getColor(R.color.white));
                europeButton.setTextColor(getResources().getColor(R.color.country_active_color));

                currencyIndex = 1;
                currencyCode = "GBP";
                // If the field has focus, clearing it fires onFocusChange, which rewrites blank
                // text as 1, so the parseInt on the next line gets a number.
                quantityField.clearFocus();
                updateQuantityUI(Integer.parseInt(quantityField.getText().toString()));
                break;

            case R.id.btnEurope:
                europeButton.setBackgroundResource(R.drawable.right_corner_active);
                ukButton.setBackgroundResource(R.drawable.left_corner_deactive);
                ukButton.setTextColor(getResources().getColor(R.color.country_active_color));
                europeButton.setTextColor(getResources().getColor(R.color.white));

                currencyIndex = 2;
                currencyCode = "EUR";
                // Same normalisation as the UK case before the price is redrawn in euros.
                quantityField.clearFocus();
                updateQuantityUI(Integer.parseInt(quantityField.getText().toString()));
                break;

            // Blank text counts as 1, so a decrement gives 0, which updateQuantityUI clamps back
            // to 1; for example 5 becomes 4. requestFocus means the field is normalised again when
            // it later loses focus.
            case R.id.btn_decrement:
                quantityField.requestFocus();
                if (quantityField.getText().toString().trim().equals("")) {
                    quantityCounter = 1;
                } else {
                    quantityCounter = Integer.parseInt(quantityField.getText().toString());
                }
                quantityCounter--;
                updateQuantityUI(quantityCounter);
                break;
            // Blank text counts as 0, so the first tap gives 1; 9999 plus one gives 10000, which
            // is clamped to 9999.
            case R.id.btn_increment:
                quantityField.requestFocus();
                if (quantityField.getText().toString().trim().equals("")) {
                    quantityCounter = 0;
                } else {
                    quantityCounter = Integer.parseInt(quantityField.getText().toString());
                }
                quantityCounter++;
                updateQuantityUI(quantityCounter);
                break;
            // Copies the form first, because validateInputs, saveOrderDetails and OrderSubmitTask
            // read these fields. Clearing focus normalises the quantity text before parsing, and
            // totalAmount uses the unitPrice set by the last updateQuantityUI.
            case R.id.btn_pay_now:
                customerName = nameInput.getText().toString();
                customerEmail = emailInput.getText().toString();
                customerPhone = phoneInput.getText().toString();
                customerAddress = addressInput.getText().toString();
                customerNotes = notesInput.getText().toString();
                quantityField.clearFocus();
                quantity = Integer.parseInt(quantityField.getText().toString());
                totalAmount = quantity * unitPrice;
                if (validateInputs()) {
                    // The order is saved and submitted only when validation passes and a
                    // connection is present; with no connection a toast is shown and nothing is
                    // saved.
                    if (connectionChecker.isConnected()) {
                        saveOrderDetails();
                        AppUtils.hideKeyboard(CheckOutActivity.this, view);
                        new OrderSubmitTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.interet_connectivity),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * RESULT_OK sets Confirm and reads the token; a cancel or invalid extras sets Cancelled; any
     * other code leaves paymentStatus as it was. Only a Confirm status with a connection starts
     * the status update, so a cancelled payment is not reported from here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAYPAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                paymentStatus = confirmStatus;
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        // toString(4) pretty-prints the JSON with four-space indentation for the
                        // log.
                        Log.i(TAG, confirm.toJSONObject().toString(4));
                        Log.i(TAG, confirm.getPayment().toJSONObject().toString(4));
                        JSONObject jsonObject = confirm.toJSONObject();
                        if (jsonObject.has("response")) {
                            paypalToken = jsonObject.getJSONObject("response").getString("id");
                        }
                        Log.d(TAG, "PaypalToken:" + paypalToken);
                    } catch (JSONException e) {
                        Log.e(TAG, "An extremely unlikely failure occurred ");
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                paymentStatus = cancelledStatus;
                Log.e(TAG, "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                // PayPal result code for invalid result extras
                paymentStatus = cancelledStatus;
                Log.e(TAG, "Result extras invalid");
            }
            if (paymentStatus.equals(confirmStatus) && connectionChecker.isConnected()) {
                new PaymentStatusTask().execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Stops the PayPalService started in initToolbarAndPayPal when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the newest intent, but photoPath is read only during onCreate,
        // so a new intent does not change it.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        connectionChecker = new ConnectionChecker(getApplicationContext());
        initToolbarAndPayPal();
        bindViews();
        setListeners();
    }

    /**
     * Shows a blocking progress dialog, posts the order on a background thread, and on success
     * opens PayPal for the total computed on pay-now.
     */
    class OrderSubmitTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // One progress dialog is shared by both tasks and created on first use; it cannot be
            // cancelled, so the screen stays blocked until onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CheckOutActivity.this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getText(R.string.wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                MultipartEntity entity = new MultipartEntity();
                // A server file URL stored by an earlier successful submit is reused instead of
                // uploading again. Otherwise the local photo is attached if a path is set, and
                // with neither no file part is sent.
                if (!sessionStorage.getServerFileUrl().equals("")) {
                    entity.addPart("fileURL", new StringBody(sessionStorage.getServerFileUrl(), Charset.forName("UTF-8")));
                } else {
                    if (photoPath != null && !photoPath.equals("")) {
                        File file = new File(photoPath);
                        if (!file.exists()) {
                            Log.d(TAG, "Photo file not found");
                            responseMessage = "Photo not found, please try again";
                            // Returns without posting; responseMessage holds the text for the
                            // toast in onPostExecute.
                            return null;
                        }
                        entity.addPart("file", new FileBody(file));
                    }
                }
                // Every text part is UTF-8. Switch1 is always "No", Switch2 follows the switch,
                // and Country is "UK" for currencyIndex 1 and "Europe" otherwise.
                entity.addPart("apikey", new StringBody(AppConfig.apiKey, Charset.forName("UTF-8")));
                entity.addPart("device", new StringBody(AppConfig.platformName, Charset.forName("UTF-8")));
                entity.addPart("orderId", new StringBody(orderId, Charset.forName("UTF-8")));
                entity.addPart("name", new StringBody(customerName, Charset.forName("UTF-8")));
                entity.addPart("email", new StringBody(customerEmail, Charset.forName("UTF-8")));
                entity.addPart("phoneNo", new StringBody(customerPhone, Charset.forName("UTF-8")));
                entity.addPart("address", new StringBody(customerAddress, Charset.forName("UTF-8")));
                entity.addPart("note", new StringBody(customerNotes, Charset.forName("UTF-8")));
                entity.addPart("quantity", new StringBody(String.valueOf(quantity), Charset.forName("UTF-8")));
                entity.addPart("amount", new StringBody(String.valueOf(totalAmount), Charset.forName("UTF-8")));
                entity.addPart("Switch1", new StringBody("No", Charset.forName("UTF-8")));
                if (extraSwitch.isChecked()) {
                    entity.addPart("Switch2", new StringBody("Yes", Charset.forName("UTF-8")));
                } else {
                    entity.addPart("Switch2", new StringBody("No", Charset.forName("UTF-8")));
                }
                if (currencyIndex == 1) {
                    entity.addPart("Country", new StringBody("UK", Charset.forName("UTF-8")));
                } else {
                    entity.addPart("Country", new StringBody("Europe", Charset.forName("UTF-8")));
                }

                // When res is the string "true", the returned orderId and imageUrl are kept in
                // memory and in preferences, so a retry reuses the same order and file. Otherwise
                // the server's "content" text becomes the message. A missing key throws and is
                // reported with the generic error text.
                JSONObject jsonObject = apiClient.postMultipart(AppConfig.baseUrl + "add_payment/", "POST", entity);
                Log.i(TAG, jsonObject.toString());
                if (jsonObject != null) {
                    try {
                        String res = jsonObject.getString("res");
                        if (res.equals("true")) {
                            requestSucceeded = "true";
                            orderId = jsonObject.getString("orderId");
                            sessionStorage.setOrderId(orderId);
                            imageUrl = jsonObject.getString("imageUrl");
                            sessionStorage.setServerFileUrl(imageUrl);
                        } else {
                            requestSucceeded = "false";
                            responseMessage = jsonObject.getString("content");
                        }
                    } catch (Exception e) {
                        requestSucceeded = "false";
                        responseMessage = getString(R.string.error_occurred);
                        Log.e(TAG, responseMessage);
                    }
                }

            } catch (Exception e) {
                // Any failure while building or sending the request ends in the generic error
                // message and a "false" flag.
                requestSucceeded = "false";
                responseMessage = getString(R.string.error_occurred);
                Log.e(TAG, "Error is occurred in processing payment");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (requestSucceeded.equals("true")) {
                PayPalPayment thingToBuy = buildPayPalPayment("sale");
                Intent intent = new Intent(CheckOutActivity.this, PaymentActivity.class);
                intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig);
                intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
                startActivityForResult(intent, PAYPAL_REQUEST_CODE);
            } else {
                Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reports a confirmed PayPal payment to the server and then shows the outcome in a dialog; it
     * is started only from onActivityResult.
     */
    private class PaymentStatusTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Clears values left by the submit task so its earlier "true" cannot count as a
            // successful status update.
            requestSucceeded = "";
            responseMessage = "";
            try {
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("apikey", new StringBody(AppConfig.apiKey, Charset.forName("UTF-8")));
                entity.addPart("orderId", new StringBody(orderId, Charset.forName("UTF-8")));
                entity.addPart("email", new StringBody(customerEmail, Charset.forName("UTF-8")));
                entity.addPart("attachment_url", new StringBody(imageUrl, Charset.forName("UTF-8")));
                entity.addPart("quantity", new StringBody(String.valueOf(quantity), Charset.forName("UTF-8")));
                entity.addPart("amount", new StringBody(String.valueOf(totalAmount), Charset.forName("UTF-8")));
                entity.addPart("paypal_token", new StringBody(paypalToken, Charset.forName("UTF-8")));
                // Always Confirm here, because onActivityResult starts this task only for a
                // confirmed payment.
                entity.addPart("payment_status", new StringBody(paymentStatus, Charset.forName("UTF-8")));
                JSONObject jsonObject = apiClient.postMultipart(AppConfig.baseUrl + "change_payment_status/", "POST", entity);
                Log.i(TAG, jsonObject.toString());
                if (jsonObject != null) {
                    try {
                        String res = jsonObject.getString("res");
                        // The server's message is read before res is checked, so the dialog shows
                        // it whether the update succeeded or failed.
                        responseMessage = jsonObject.getString("content");
                        if (res.equals("true")) {
                            requestSucceeded = "true";
                            Log.d(TAG, "Payment status updated successfully: " + responseMessage);
                        } else {
                            requestSucceeded = "false";
                            Log.d(TAG, "Error in payment status update: " + responseMessage);
                        }
                    } catch (Exception e) {
                        requestSucceeded = "false";
                        // The error text includes the order id so the user can quote it.
                        responseMessage = getString(R.string.update_status_error) + " " + orderId + " " + getString(R.string.error_msg) + " " + getString(R.string.error_msg1);
                        Log.e(TAG, responseMessage);
                    }
                }
            } catch (Exception e) {
                requestSucceeded = "false";
                responseMessage = getString(R.string.update_status_error) + " " + orderId + " " + getString(R.string.error_msg) + " " + getString(R.string.error_msg1);
                Log.e(TAG, "Error in updating order status");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CheckOutActivity.this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getText(R.string.wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Clears the stored order id and file URL whatever the outcome, so the next checkout
            // starts a new order and uploads the photo again.
            sessionStorage.setOrderId("0");
            orderId = "0";
            sessionStorage.setServerFileUrl("");
            // The dialog cannot be cancelled, so the user must press OK; OK goes home only on
            // success and otherwise leaves the user on this screen.
            alertDialog = new AlertDialog.Builder(CheckOutActivity.this, R.style.alertDialog)
                    .setTitle(getString(R.string.order))
                    .setMessage(responseMessage)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            sessionStorage.setOrderId("0");
                            if (requestSucceeded.equals("true")) {
                                Intent intent = new Intent(CheckOutActivity.this, HomeScreen.class);
                                // NEW_TASK together with CLEAR_TASK makes HomeScreen the root of a
                                // fresh task, so back does not return to checkout.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }).setCancelable(false)
                    .show();
        }

        @Override
        protected void onCancelled(String result) {
            sessionStorage.setOrderId("0");
            sessionStorage.setServerFileUrl("");
        }
    }
}
