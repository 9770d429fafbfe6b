/* Stand-in for the Facebook SDK's HttpMethod (see GraphRequest). */
package com.facebook;

public enum HttpMethod {
    GET
}
