/*
 * Drives GCEServlet.init with a ServletConfig that is a dynamic proxy whose getInitParameter reads
 * from a map. One map is narrowed step by step: first the bucket is required, then expireTimeSec
 * must parse as a number, and with valid settings init still fails outside a Spring context.
 */
package com.mivofen.gce;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.junit.Test;

public class GCEServletTest {
    @Test
    public void initFailsOnBadSettingsOrWithoutSpring() {
        Map<String, String> params = new HashMap<>();
        assertEquals("bucket init parameter cannot be null", initFailure(params).getMessage());
        params.put("bucket", "gce-bucket");
        params.put("expireTimeSec", "soon");
        // An unparseable expireTimeSec comes out as the bare NumberFormatException, not wrapped in
        // another exception.
        assertEquals(NumberFormatException.class, initFailure(params).getClass());
        params.remove("expireTimeSec");
        // With only the bucket set the parameters pass, so the remaining failure is the bean
        // lookup.
        assertEquals("GCEService bean not found in spring", initFailure(params).getMessage());
    }

    private static Exception initFailure(Map<String, String> params) {
        ServletConfig config = (ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
                new Class<?>[] {ServletConfig.class},
                (proxy, method, args) -> "getInitParameter".equals(method.getName()) ? params.get(args[0]) : null);
        try {
            new GCEServlet().init(config);
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("init succeeded");
    }
}
