/*
 * Supplies the activity's theme and content layout as resource ids.
 */
package com.telsaro.base;

public interface IAppConfig {
    int getAppTheme();

    int getContentView();
}
