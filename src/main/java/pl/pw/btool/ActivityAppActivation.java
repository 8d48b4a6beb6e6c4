/*
 * Lets the user enter a licence key and activates the app against a remote check URL. On creation,
 * the stored key is shown, and one of two panels is revealed depending on LicenceChecker.isValid.
 * Pressing verify closes the screen if the typed key matches the stored one and is still valid.
 * Otherwise it stores the new key with expiration -1 and runs an HttpRequestTask. The task passes
 * the response body through a PostExecuteListener to onLicenceResponseReceived on the UI thread.
 * An accepted response saves the expiration as epoch days and finishes; any other response clears
 * the key and shows a failure message.
 */
package pl.pw.btool;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.utils.EpochDay;

public class ActivityAppActivation extends AppCompatActivity {

    private static final Logger log = Log4jHelper.getLogger(ActivityAppActivation.class.getSimpleName());

    /**
     * Read once when the class loads; String.format fills its placeholders with the licence key
     * first and the device ID second.
     */
    private static final String LIC_CHECK_URL = Customizations.getFeatures().getLicenceCheckUrl();
    /**
     * Sent to the server as the device identifier next to the key.
     */
    private static final String DEVICE_ID = Build.SERIAL;
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    // UI
    private EditText etLicenceNo;
    private TextView tvLicenceValidationInfo;
    private Button btnLicenceVerify;
    private View panelNewLicenceInfo;
    private View panelLicenceExpirationInfo;
    private EditText etExpiryTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_activation);
        setupUI();
    }

    private void setupUI() {
        etLicenceNo = findViewById(R.id.et_licence_no);
        panelNewLicenceInfo = findViewById(R.id.panel_licence_new_info);
        panelLicenceExpirationInfo = findViewById(R.id.panel_licence_expiration_info);
        btnLicenceVerify = findViewById(R.id.btn_licence_verify);
        tvLicenceValidationInfo = findViewById(R.id.tv_licence_validation_info);
        etExpiryTime = findViewById(R.id.et_licence_expiry_time);

        // Enabled here because verifyLicence disables it until a response comes back.
        btnLicenceVerify.setEnabled(true);
        btnLicenceVerify.setOnClickListener(v -> verifyLicence());

        AppConfig config = AppConfig.getInstance(this);
        String licNo = config.getString(AppConfig.ConfigKey.LICENCE_NO);
        etLicenceNo.setText(licNo);

        refreshLicenceInfo();
    }

    private void refreshLicenceInfo() {
        if (LicenceChecker.isValid(this)) {
            panelNewLicenceInfo.setVisibility(View.GONE);
            panelLicenceExpirationInfo.setVisibility(View.VISIBLE);
            String expires = LicenceChecker.getRemainingDays(this) + " " + getText(R.string.lbl_unit_days);
            etExpiryTime.setText(expires);
        } else {
            panelNewLicenceInfo.setVisibility(View.VISIBLE);
            panelLicenceExpirationInfo.setVisibility(View.GONE);
        }
    }

    private void verifyLicence() {
        btnLicenceVerify.setEnabled(false);
        tvLicenceValidationInfo.setText("");
        String licenceKey = etLicenceNo.getText().toString();
        AppConfig config = AppConfig.getInstance(this);
        // A typed key equal to the stored one that is still valid ends the screen without any
        // network request.
        if (licenceKey != null && licenceKey.equals(config.getString(AppConfig.ConfigKey.LICENCE_NO))) {
            // same key already stored and still valid: nothing to check
            if (LicenceChecker.isValid(this)) {
                finish();
                return;
            }
        }
        // The key is saved and the expiration reset to -1 before the request is sent, so the
        // stored state no longer carries the previous expiry while the check is pending.
        config.setValue(AppConfig.ConfigKey.LICENCE_NO, licenceKey);
        config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, -1);
        config.saveConfig();
        HttpRequestTask task = new HttpRequestTask(new PostExecuteListener<String>() {
            @Override
            public void onPostExecute(String respStr) {
                onLicenceResponseReceived(respStr);
            }
        });
        log.info("Checking licence, device:" + DEVICE_ID);
        // An AsyncTask can be executed only once, which is why a new task is built on every press.
        task.execute(String.format(LIC_CHECK_URL, licenceKey, DEVICE_ID));

    }

    private void onLicenceResponseReceived(String respStr) {
        log.info("Activation response:" + respStr);
        // Example: "OK:2030-01-15" splits into ["OK", "2030-01-15"], and tab[1] parses with
        // yyyy-MM-dd. A body of just "OK:" splits into one element, so tab[1] throws, the
        // exception is caught, and expiresDate stays null.
        if (!StringUtils.isEmpty(respStr) && respStr.contains("OK:")) {
            String[] tab = respStr.split(":");
            Date expiresDate = null;
            if (tab.length > 0) {
                try {
                    expiresDate = new SimpleDateFormat(DATE_PATTERN).parse(tab[1]);
                } catch (Exception e) {
                    log.info("Cannot parse date:" + tab[0]);
                }
            }
            // The date must lie strictly after now; a date equal to today parses to local
            // midnight, which is already past, so it fails.
            if (expiresDate != null && expiresDate.after(new Date())) {
                AppConfig config = AppConfig.getInstance(this);
                // Stored as whole days since the epoch, computed from the millisecond timestamp
                // and narrowed to int.
                config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, (int) EpochDay.toEpochDays(expiresDate.getTime()));
                config.saveConfig();
                finish();
                return;
            }
        }
        // Reached for empty, "ERROR:" or non-OK bodies and for unparsable or past dates; the key
        // and expiration are cleared, the button is re-enabled and the panels refreshed.
        AppConfig config = AppConfig.getInstance(this);
        config.setValue(AppConfig.ConfigKey.LICENCE_NO, "");
        config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, -1);
        config.saveConfig();
        btnLicenceVerify.setEnabled(true);
        tvLicenceValidationInfo.setText(getText(R.string.lbl_licence_failure));
        refreshLicenceInfo();
    }

    /**
     * AsyncTask calls onPostExecute on the UI thread, so the listener may touch views.
     */
    public abstract class PostExecuteListener<T> {

        public abstract void onPostExecute(T obj);
    }

    class HttpRequestTask extends AsyncTask<String, String, String> {

        private final PostExecuteListener<String> postExecuteListener;

        public HttpRequestTask(PostExecuteListener<String> postExecuteListener) {
            this.postExecuteListener = postExecuteListener;
        }

        /**
         * Runs on a worker thread and performs a GET on uri[0]; any failure, including a
         * non-success status that makes getInputStream throw, becomes "ERROR:" plus the exception
         * message instead of propagating.
         */
        @Override
        protected String doInBackground(String... uri) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(uri[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                return readStream(in).toString();
            } catch (Exception e) {
                return "ERROR:" + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        /**
         * Lines are appended without separators, so a multi-line body arrives as one string.
         */
        private StringBuffer readStream(InputStream is) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer result = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            postExecuteListener.onPostExecute(result);
        }
    }
}
