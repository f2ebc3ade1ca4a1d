/*
 * Receives a request's HTTP status, or -1 on failure, with its text.
 */
package kr.co.velvelor.util;

public interface ResultCallback {
    void onResult(int resultCode, String resultMessage);

}
