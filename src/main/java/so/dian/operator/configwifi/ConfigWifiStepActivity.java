package so.dian.operator.configwifi;

import so.dian.framework.activity.ToolbarActivity;

/**
 * Base of the four Wi-Fi configuration steps: a toolbar screen registered with AppManager, so the
 * steps can find and finish each other and the screen that started the setup.
 */
public abstract class ConfigWifiStepActivity extends ToolbarActivity {
}
