/*
 * Checks that three small auth types keep what they are given. AuthException keeps its message and
 * parameters, Exchange keeps its request and response, and Unauthorized keeps its status, header
 * name and the challenges it reads from a response context.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

import client.ResponseContext;
import http.HttpResponse;
import protocol.AuthParams;

public class AuthTypesTest {
    @Test
    public void authExceptionCarriesItsParameters() {
        AuthParams params = new AuthParams();
        AuthException e = new AuthException("denied", params);
        assertEquals("denied", e.getMessage());
        // assertSame: the exception must hold the very AuthParams instance it was built with.
        assertSame(params, e.getParameters());
    }

    @Test
    public void exchangePairsRequestAndResponse() {
        HttpRequest request = new HttpRequest();
        HttpResponse response = new HttpResponse();
        Exchange exchange = new Exchange(request, response);
        assertSame(request, exchange.getRequest());
        assertSame(response, exchange.getResponse());
    }

    @Test
    public void unauthorizedReadsWwwAuthenticateChallenges() {
        Unauthorized unauthorized = Unauthorized.UNAUTHORIZED;
        assertEquals(401, unauthorized.getStatus());
        assertEquals("WWW-Authenticate", unauthorized.getHeader());

        Collection<String> challenges = Arrays.asList("Basic realm=\"school\"", "Digest realm=\"school\"");
        // The challenges returned must equal the list the ResponseContext was built from.
        assertEquals(challenges, unauthorized.getChallenges(new ResponseContext(challenges)));
    }
}
