package ge.metaroom.portal;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Плагин получения SMS (см. SmsUserConsentPlugin) регистрируется
        // до super.onCreate().
        registerPlugin(SmsUserConsentPlugin.class);
        // The bridge is created in super.onCreate() from the plugins registered so far, so
        // registering afterwards would leave SmsUserConsent unavailable to JS.
        super.onCreate(savedInstanceState);
    }
}
