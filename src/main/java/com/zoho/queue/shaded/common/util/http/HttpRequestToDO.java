/*
 * Declares an empty public class with no fields or methods.
 */
package com.zoho.queue.shaded.common.util.http;

public class HttpRequestToDO {

}
