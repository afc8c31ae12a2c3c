/*
 * Serves objects from one storage bucket by redirecting each GET or HEAD to a time-limited signed
 * URL instead of streaming the bytes. init reads the bucket and expiry from init parameters and
 * pulls the GCEService from Spring. processRequest then uses that service both to confirm the
 * object exists and to sign the URL with its service-account credentials.
 */
package com.mivofen.gce;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class GCEServlet extends HttpServlet {
    /**
     * Used when no expireTimeSec init parameter is set, so signed links stay valid for ten
     * minutes.
     */
    private static final long DEFAULT_EXPIRE_TIME = 600; // in seconds
    @Autowired
    private GCEService gce;
    private String bucket;
    private long expireTimeSec;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        bucket = getInitParameter("bucket");
        if (bucket == null) {
            throw new ServletException("bucket init parameter cannot be null");
        }
        String expireTimeStr = getInitParameter("expireTimeSec");
        if (expireTimeStr == null) {
            expireTimeSec = DEFAULT_EXPIRE_TIME;
        } else {
            // Non-numeric text throws NumberFormatException out of init; any parsed long,
            // including zero or negative, is passed on to signUrl unchanged.
            expireTimeSec = Long.parseLong(expireTimeStr);
        }
        // The container, not Spring, creates servlets, so the @Autowired field is filled here from
        // the web application context; this runs after super.init so the servlet context is
        // available.
        SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
        if (gce == null) {
            throw new ServletException("GCEService bean not found in spring");
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String requestedFile = request.getPathInfo();
        // Path info is null when the request matches the servlet mapping with nothing after it, so
        // there is no object name.
        if (requestedFile == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Object names carry no leading slash, so /images/a.png becomes images/a.png.
        requestedFile = StringUtils.removeStart(requestedFile, "/");
        Blob blob = gce.getStorage().get(bucket, requestedFile);
        // Checking first returns a 404 here rather than redirecting the client to a signed URL for
        // a missing object.
        if (blob == null || !blob.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        URL url = gce.getStorage().signUrl(BlobInfo.builder(bucket, requestedFile).build(), expireTimeSec, TimeUnit.SECONDS,
                Storage.SignUrlOption.httpMethod(HttpMethod.GET),
                Storage.SignUrlOption.signWith(gce.getAuth()));
        // The client then fetches the object directly from storage.
        response.sendRedirect(url.toString());
    }
}
