/*
 * Base of the transports. supports tells whether a request is one this transport can send;
 * executeTransport sends it in a context and returns the decoded response.
 */
package cn.com.seltevo.portal.client.support.http;

import cn.com.seltevo.portal.Context;
import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.Request;
import cn.com.seltevo.portal.client.InvalidRequestException;
import cn.com.seltevo.portal.client.TransportException;

import java.io.IOException;

/**
 * Sends requests of the kinds it supports and decodes their responses.
 */
public abstract class AbstractTransport {

    public abstract boolean supports(Request request);

    /**
     * PortalManager passes null as the context, so transports it drives receive none.
     */
    public abstract EntityEnclosingResponse executeTransport(Request request, Context context)
            throws IOException, TransportException, InvalidRequestException;
}
