/*
 * Starts MainActivity under Robolectric and drives the SmsUserConsent plugin the way the page,
 * Play Services and the user would. The page is imitated by posting bridge messages, Play Services
 * by broadcasting SMS Retriever results, and the user by returning results to the consent
 * activity. Each helper then drains the main looper through answers(), which turns every new
 * script sent back to the page into a short "callbackId ok data" or "callbackId error message"
 * string. The field lastScript is shared across those calls so that an answer already read is not
 * counted twice. Tests must call waitForSms before sms() or consent(), since only a pending call
 * receives their outcome.
 */
package ge.metaroom.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The app's jobs, played from the page, Play Services and the user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The device's WebView provider, which Robolectric lacks, as far as Capacitor asks it. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Replaces the static factory with a stub whose settings getter returns null and whose
         * client setter does nothing.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Every answer script starts with this prefix and ends with ")", so what lies between is the
     * JSON answer.
     */
    private static final String TO_PAGE = "window.Capacitor.fromNative(";
    private ActivityController<MainActivity> app;
    private Bridge bridge;
    /**
     * Compared by reference in answers(), so only the very string object already read is skipped.
     */
    private String lastScript;

    @Before
    public void startApp() {
        // Sets a WebView package for the shadow before setup(), which runs the activity's
        // creation.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge exists
        // afterwards.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = app.get().getBridge();
    }

    @Test
    public void startsBridgeWithPluginAndLoadsAppPage() {
        assertNotNull(bridge.getPlugin("SmsUserConsent"));
        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(app.get()).callGetThemeResId());
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void waitForSmsResolvesWithSmsTextAfterConsent() throws Exception {
        assertEquals(List.of(), page("waitForSms", "1"));
        // Waiting alone answers nothing; the answer comes only after the SMS and the user's
        // consent.
        assertEquals(List.of("1 ok {\"message\":\"Code 1234\"}"), consent(Activity.RESULT_OK, "Code 1234"));
    }

    @Test
    public void refusalAndMissingTextAnswerAsTheRulesSay() throws Exception {
        page("waitForSms", "1");
        assertEquals(List.of("1 error cancelled"), consent(Activity.RESULT_CANCELED, "Code 1234"));
        page("waitForSms", "2");
        // A consent result with no SMS extra still resolves, with an empty message.
        assertEquals(List.of("2 ok {\"message\":\"\"}"), consent(Activity.RESULT_OK, null));
    }

    @Test
    public void timeoutAndSecondCallEndTheWait() throws Exception {
        page("waitForSms", "1");
        // A timeout status rejects the call at once, and no consent activity is started.
        assertEquals(List.of("1 error timeout"), sms(Status.RESULT_TIMEOUT));
        page("waitForSms", "2");
        // The newer call rejects call 2 and becomes the pending one, so the consent below answers
        // call 3.
        assertEquals(List.of("2 error superseded"), page("waitForSms", "3"));
        assertEquals(List.of("3 ok {\"message\":\"Code 5678\"}"), consent(Activity.RESULT_OK, "Code 5678"));
    }

    @Test
    public void stopRejectsPendingCallAndResolves() throws Exception {
        page("waitForSms", "1");
        // Stop answers the pending call before its own, and with nothing pending it only resolves.
        assertEquals(List.of("1 error stopped", "2 ok null"), page("stop", "2"));
        assertEquals(List.of("3 ok null"), page("stop", "3"));
    }

    @Test
    public void destroyingActivityRejectsPendingCall() throws Exception {
        page("waitForSms", "1");
        app.pause().stop().destroy();
        assertEquals(List.of("1 error destroyed"), answers());
    }

    private List<String> page(String method, String callbackId) throws Exception {
        MessageHandler bridgeInterface = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        bridgeInterface.postMessage("{\"type\":\"message\",\"pluginId\":\"SmsUserConsent\",\"methodName\":\"" + method +
            "\",\"options\":{},\"callbackId\":\"" + callbackId + "\"}");
        CountDownLatch pluginsDone = new CountDownLatch(1);
        // Queued after the posted message, so the latch opens once the plugin call has run; the
        // await result is not checked.
        bridge.execute(pluginsDone::countDown);
        pluginsDone.await(5, TimeUnit.SECONDS);
        return answers();
    }

    private List<String> sms(Status status) throws Exception {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, status);
        // The consent extra is a bare placeholder intent, which the plugin starts for a result.
        app.get().sendBroadcast(intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent")), SmsRetriever.SEND_PERMISSION);
        return answers();
    }

    /** An SMS arrives; the user answers the consent activity that the plugin started. */
    private List<String> consent(int resultCode, String sms) throws Exception {
        // A successful SMS gives no answer yet, only a started consent activity.
        assertEquals(List.of(), sms(Status.RESULT_SUCCESS));
        Intent consent = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        shadowOf(app.get()).receiveResult(consent, resultCode, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        return answers();
    }

    /** Runs the main thread; returns the bridge's answers to the page as "callbackId ok data" or "callbackId error message". */
    private List<String> answers() throws Exception {
        List<String> answers = new ArrayList<>();
        // Runs one task at a time because the shadow keeps only the last evaluated script. Running
        // all tasks at once would lose every answer but the last.
        while (!shadowMainLooper().isIdle()) {
            shadowMainLooper().runOneTask();
            String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (script != null && script != lastScript && script.startsWith(TO_PAGE)) {
                lastScript = script;
                // For example, "window.Capacitor.fromNative({...})" becomes "{...}".
                JSONObject answer = new JSONObject(script.substring(TO_PAGE.length(), script.length() - 1));
                answers.add(answer.getString("callbackId") + (answer.getBoolean("success")
                    ? " ok " + answer.opt("data")
                    : " error " + answer.getJSONObject("error").getString("message")));
            }
        }
        return answers;
    }
}
