/*
 * The two request kinds WebRequest builds; only Post sends a body.
 */
package ecg.web;

public enum HttpMethod {
    Get,
    Post
}
