/*
 * Connects the Play Services SMS User Consent flow to JavaScript. waitForSms registers a broadcast
 * receiver, starts listening, and keeps its call alive, tracked by callback ID. When an SMS
 * arrives, the receiver opens the consent dialog for that same call, and onConsentResult resolves
 * it with the text or rejects it. Timeout, stop, a new waitForSms and plugin destruction all go
 * through cancelPending, which removes the receiver and rejects the saved call with a reason
 * string. The receiver and the callback ID are the only shared state, so at most one wait is
 * active at a time.
 */
package ge.metaroom.portal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Получение SMS через Android SMS User Consent (Play Services Auth `phone`).
 *
 * `waitForSms` ждёт SMS и после согласия пользователя в системном диалоге
 * резолвится с `{ message: "<полный текст SMS>" }`. Возможные ошибки:
 * "timeout" / "cancelled" / "stopped" / "superseded" / "destroyed".
 */
@CapacitorPlugin(name = "SmsUserConsent")
public class SmsUserConsentPlugin extends Plugin {

    /**
     * Non-null only while a wait is registered; set back to null once it is unregistered, so later
     * unregister attempts do nothing.
     */
    private BroadcastReceiver smsReceiver;
    /**
     * The call ID is stored rather than the call, so it is looked up again through the bridge
     * whenever it is needed.
     */
    private String pendingCallbackId;

    @PluginMethod
    public void waitForSms(final PluginCall call) {
        // Any earlier wait is rejected with "superseded" before this one replaces the receiver and
        // callback ID.
        cancelPending("superseded");

        // Keep-alive lets the bridge hold the call after this method returns, so the receiver or
        // the consent result can settle it later.
        call.setKeepAlive(true);
        pendingCallbackId = call.getCallbackId();

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
                Bundle extras = intent.getExtras();
                // A broadcast without extras or a status is ignored, and the wait continues.
                Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (status == null) return;

                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Показываем системный диалог согласия Play Services с текстом SMS.
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        PluginCall pendingCall = pendingCallbackId != null
                            ? getBridge().getSavedCall(pendingCallbackId)
                            : null;
                        if (pendingCall != null && consentIntent != null) {
                            // The result is routed by method name to onConsentResult, with the
                            // same saved call.
                            startActivityForResult(pendingCall, consentIntent, "onConsentResult");
                        }
                        // pendingCallbackId НЕ сбрасываем — тот же waitForSms-вызов
                        // получит результат в onConsentResult ниже.
                        break;

                    case CommonStatusCodes.TIMEOUT:
                        cancelPending("timeout");
                        break;

                    // Other status codes leave the wait active.
                    default:
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Only senders holding the SmsRetriever permission can deliver this broadcast.
        ContextCompat.registerReceiver(
            getContext(),
            smsReceiver,
            filter,
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        );

        // startSmsUserConsent(null) — SMS User Consent без фильтра по отправителю.
        SmsRetriever.getClient(getContext()).startSmsUserConsent(null);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        cancelPending("stopped");
        call.resolve();
    }

    /**
     * Результат диалога согласия: при согласии отдаём на фронт полный текст SMS
     * в `message`, иначе — ошибка "cancelled".
     */
    @ActivityCallback
    private void onConsentResult(PluginCall call, ActivityResult result) {
        // The receiver is removed whatever the user chose, so a second SMS cannot open another
        // dialog.
        unregisterSmsReceiver();
        pendingCallbackId = null;
        if (call == null) return;

        Intent data = result.getData();
        if (result.getResultCode() == android.app.Activity.RESULT_OK && data != null) {
            String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            JSObject ret = new JSObject();
            // A missing message extra resolves with an empty string rather than null.
            ret.put("message", message == null ? "" : message);
            call.resolve(ret);
        } else {
            call.reject("cancelled");
        }
    }

    @Override
    protected void handleOnDestroy() {
        cancelPending("destroyed");
        super.handleOnDestroy();
    }

    private void cancelPending(String reason) {
        unregisterSmsReceiver();
        // With no pending call, only the receiver is removed, so repeated calls are harmless.
        if (pendingCallbackId == null) return;
        PluginCall pendingCall = getBridge().getSavedCall(pendingCallbackId);
        // The ID is cleared before rejecting, so the same call is never settled twice.
        pendingCallbackId = null;
        if (pendingCall != null) {
            pendingCall.reject(reason);
            getBridge().releaseCall(pendingCall);
        }
    }

    private void unregisterSmsReceiver() {
        if (smsReceiver == null) return;
        // Unregistering a receiver that is no longer registered throws IllegalArgumentException,
        // which is caught here.
        try {
            getContext().unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException ignored) {
            // Ресивер уже снят — ничего страшного.
        }
        smsReceiver = null;
    }
}
