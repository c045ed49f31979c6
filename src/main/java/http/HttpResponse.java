/*
 * Empty response type with no fields or methods of its own.
 */
package http;

public class HttpResponse {
}
