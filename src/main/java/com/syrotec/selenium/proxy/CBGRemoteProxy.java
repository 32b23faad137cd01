/*
 * Hooks into the hub's session lifecycle so that a test asking for a desktop app gets it installed
 * on the chosen node and removed afterwards. getNewSession points the request's chromeOptions at
 * the app's install folder. beforeSession sends the node a POST with the artifact URL, and
 * afterSession sends a DELETE before the default cleanup. All three hooks decide through
 * requestIsADesktopAppTest, using a fresh CBGCapabilities parsed each time. Each node call builds
 * its own HTTP client, closes it after the single request, and counts the request and its status
 * in statsd.
 */
package com.syrotec.selenium.proxy;

import com.syrotec.selenium.objects.CBGCapabilities;
import com.syrotec.selenium.objects.ChromeOptCapabilities;
import com.syrotec.selenium.objects.StandaloneApp;
import com.syrotec.selenium.servlets.DesktopApp;
import com.syrotec.utils.ChromeOptUtils;
import com.syrotec.utils.StatsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.openqa.grid.common.RegistrationRequest;
import org.openqa.grid.internal.GridRegistry;
import org.openqa.grid.internal.TestSession;
import org.openqa.grid.selenium.proxy.DefaultRemoteProxy;

/*
 * Grid remote proxy that asks nodes to install and remove desktop applications
 *
 */
public class CBGRemoteProxy extends DefaultRemoteProxy {

    // ------------------------------------------------------------------------
    // Static vars & Methods
    private static final int CONNECTION_TIMEOUT    = (int) TimeUnit.SECONDS.toMillis(120);
    private static final Logger log                = Logger.getLogger(CBGRemoteProxy.class.getName());
    /**
     * Prefix for counters such as hub.proxy.desktopApp.install and for the per-request metrics
     * built in fmtRequestResponseForStatsd.
     */
    private static final String statsdPrefix       = "hub.proxy";

    // -------------------------------------------------------------------------
    // Public methods

    /**
     * Simple constructor to build remote proxy
     *
     * @param request Registration Request received by server
     * @param registry Grid Registry
     */
    public CBGRemoteProxy(RegistrationRequest request, GridRegistry registry) {
        super(request, registry);
        log.fine("CBG remote proxy has been loaded!");
    }


    /**
     * getNewSession
     * - Override default implementation to merge capabilities of new chromedriver
     *
     * @param requestedCapability Capability that needs to be merged
     * @return TestSession to use
     */
    @Override
    public TestSession getNewSession(Map<String, Object> requestedCapability) {
        // A request with no usable cbg map yields an object whose getDesktopCapabilities is null;
        // requestIsADesktopAppTest returns false for it.
        CBGCapabilities cbgCaps = new CBGCapabilities(requestedCapability);

        if (requestIsADesktopAppTest(cbgCaps)) {
            // The returned map is the same object that was passed in, with chromeOptions replaced
            // when the merge produced any options. That map is what the default implementation
            // receives.
            requestedCapability = mergeNewChromeDriverCapabilities(requestedCapability, cbgCaps);
        }

        return super.getNewSession(requestedCapability);
    }

    /**
     * beforeSession
     * - Override default implementation to have the node install the app specified in request
     *
     * @param session Session to install application for
     */
    @Override
    public void beforeSession(TestSession session) {
        // Runs after the default setup. A non-204 reply from the node, or none, throws
        // RuntimeException out of this method.
        super.beforeSession(session);
        // Parsed again from the session, because the class keeps no state between hooks.
        CBGCapabilities cbgCaps = new CBGCapabilities(session.getRequestedCapabilities());

        if (requestIsADesktopAppTest(cbgCaps)) {
            requestApplicationInstallation(cbgCaps.getDesktopCapabilities().getArtifactURL());
        }

    }

    @Override
    public void afterSession(TestSession session) {

        CBGCapabilities cbgCaps = new CBGCapabilities(session.getRequestedCapabilities());

        // Deletion runs before the default cleanup. kill=true and uninstall=false are sent. A failed
        // deletion is only logged, so that the cleanup still runs and the grid frees the slot.
        if (requestIsADesktopAppTest(cbgCaps)) {
            try {
                requestApplicationDeletion(true, false);
            } catch (RuntimeException e) {
                log.warning(String.format("Problem removing the desktop app after the session. Received Back: %s", e.getMessage()));
            }
        }

        super.afterSession(session);
    }
    
    // -------------------------------------------------------------------------
    // Private methods

    private void requestApplicationInstallation(String artifactURL) {
        // Counted before the request is sent, so the counter includes attempts that later fail.
        StatsUtils.getStatsdClient().incrementCounter(statsdPrefix + ".desktopApp.install");
        CloseableHttpClient client = getHTTPClient();
        String url = buildDesktopAppEndpoint();
        HttpPost post = new HttpPost(url);

        // The body is a UTF-8 form with one field, artifactURL, so reserved characters in the URL
        // are percent-encoded.
        UrlEncodedFormEntity entity = createApplicationInstallPostData(artifactURL);
        post.setEntity(entity);

        process(client, post);


    }
    private void requestApplicationDeletion(Boolean killProcess, Boolean uninstall) {
        StatsUtils.getStatsdClient().incrementCounter(statsdPrefix + ".desktopApp.uninstall");

        CloseableHttpClient client = getHTTPClient();
        String url = buildDesktopAppEndpoint();

        // With the values afterSession passes, the URL ends in ?kill=true&uninstall=false; %b
        // prints a null Boolean as false.
        url = url + String.format("?kill=%b&uninstall=%b", killProcess, uninstall);
        HttpDelete deleteRequest = new HttpDelete(url);

        process(client, deleteRequest);


    }

    /**
     * Only 204 No Content counts as success. Other codes throw RuntimeException, which these
     * catches do not handle, so it reaches the caller. The finally block still closes the client.
     * I/O errors are logged and rethrown as RuntimeException.
     */
    private void process (CloseableHttpClient client, HttpRequestBase request){
        try {
            log.info(String.format("-> %s %s", request.getMethod(), request.getURI()));
            HttpResponse response = client.execute(request);
            log.info(String.format("<- [%s] | %s", response, request.getURI()));

            // Counted before the status check, so failed calls are also recorded together with
            // their status code.
            String metric = fmtRequestResponseForStatsd(request, response);
            StatsUtils.getStatsdClient().incrementCounter(metric);
            // Any other success code, such as 200 with a body, is still treated as failure, and
            // the body text goes into the exception message.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
                HttpEntity entity = response.getEntity();
                throw new RuntimeException(String.format("Unexpected response code %d. Path: %s | Message: %s",
                        response.getStatusLine().getStatusCode(), request.getURI(), EntityUtils.toString(entity)));
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it must be caught first to
            // compile; both branches log the stack trace and wrap the exception the same way.
            log.warning(String.format("Problem processing request %s %s. Received Back: %s",
                    request.getMethod(), request.getURI().toString(), ExceptionUtils.getStackTrace(e)));
            throw new RuntimeException(e);
        } catch (IOException e) {
            log.warning(String.format("Problem processing request %s %s. Received Back: %s",
                    request.getMethod(), request.getURI().toString(), ExceptionUtils.getStackTrace(e)));
            throw new RuntimeException(e);
        } finally {
            try {
                // Catching here keeps a close error from replacing the outcome of the request; it
                // is only logged.
                client.close();
            } catch (Exception e) {
                log.warning(String.format("Problem closing request client. Received Back: %s", ExceptionUtils.getStackTrace(e)));
            }
        }

    }

    private UrlEncodedFormEntity createApplicationInstallPostData(String artifactURL) {
        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        formparams.add(new BasicNameValuePair("artifactURL", artifactURL));
        return new UrlEncodedFormEntity(formparams, Consts.UTF_8);
    }

    private String buildDesktopAppEndpoint() {
        return String.format("http://%s:%d/extra/%s", getRemoteHost().getHost(), getRemoteHost().getPort(), DesktopApp.class.getSimpleName());
    }

    private CloseableHttpClient getHTTPClient(){
        // Both the connect and the read timeout are 120000 ms. A node that takes longer to reply
        // causes an IOException, which process wraps.
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT).setSocketTimeout(CONNECTION_TIMEOUT).build();
        return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
    }

    private Map<String, Object> mergeNewChromeDriverCapabilities(Map<String, Object> requestedCaps, CBGCapabilities cbgCaps){
        // Copies the request's chromeOptions and passes the copy to
        // ChromeOptUtils.mergeDesktopBinaryFromCapabilities along with the install folder derived
        // from the artifact URL. The copy is then written back into requestedCaps. If the URL has
        // no usable file name, the folder passed is the unknown placeholder.
        ChromeOptCapabilities cOpts = new ChromeOptCapabilities(requestedCaps);
        ChromeOptUtils.mergeDesktopBinaryFromCapabilities(cbgCaps, cOpts, StandaloneApp.buildFullArtifactPath(cbgCaps.getDesktopCapabilities().getArtifactURL()));
        log.info(String.format("Merged Desktop Capabilities into Chrome Options. New Chrome Options: %s", cOpts.getChromeOptions()));
        return cOpts.getFullCapabilities(requestedCaps);
    }

    private String fmtRequestResponseForStatsd(HttpRequestBase request, HttpResponse response) {
        // Example: a DELETE answered with 204 gives hub.proxy.requests.delete.<formatted
        // host>./extra/DesktopApp.204, and the URI path keeps its slashes.
        return String.format("%s.requests.%s.%s.%s.%s", statsdPrefix,
                request.getMethod().toLowerCase(), StatsUtils.fmtIP(getRemoteHost().getHost()), request.getURI().getPath(), response.getStatusLine().getStatusCode());
    }
    public static boolean requestIsADesktopAppTest(CBGCapabilities cbgCaps) {

        try {
            // True only when the request had a cbg map, a desktopApp map and a non-empty
            // artifactURL. A missing cbg map leaves getDesktopCapabilities null, and the
            // NullPointerException it causes is the path that returns false.
            return !cbgCaps.getDesktopCapabilities().empty() && cbgCaps.getDesktopCapabilities().getArtifactURL() != null
                    && !cbgCaps.getDesktopCapabilities().getArtifactURL().isEmpty();
        } catch(NullPointerException e) {
            return false;
        }
    }

}
