/*
 * The game's activity: all of its behaviour comes from BaseAppActivity, and only the theme and
 * layout resource ids are given here.
 */
package org.cocos2dx.wordsoup;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.IAppConfig;

public class AppActivity extends BaseAppActivity {
    @Override
    public IAppConfig getAppConfig() {
        // Returns a new stateless object on every call.
        return new IAppConfig() {
            @Override
            public int getAppTheme() {
                return R.style.AppTheme;
            }

            @Override
            public int getContentView() {
                return R.layout.activity_main;
            }
        };
    }
}
