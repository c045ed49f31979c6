/*
 * Holds one HTTP request and its response in final fields; the getters are final, so subclasses
 * cannot override them.
 */
package auth;

import http.HttpResponse;

public class Exchange
{
	protected final HttpRequest  request;
	protected final HttpResponse response;

	public Exchange(HttpRequest request, HttpResponse response) {
		this.request = request;
		this.response = response;
	}

	public final HttpRequest getRequest() {
		return request;
	}

	public final HttpResponse getResponse() {
		return response;
	}
}
