/* Stand-in for the AppsFlyer purchase connector's Store (see com.appsflyer.AppsFlyerLib). */
package com.appsflyer.api;

public enum Store {
    GOOGLE
}
