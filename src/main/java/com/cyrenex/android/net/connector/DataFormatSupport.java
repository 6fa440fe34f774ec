/*
 * One implementation per wire format. serialize writes a message to an output stream, deserialize
 * turns a reply body into the wanted type, and deserializeErrorMsg pulls error text from a failed
 * reply.
 */
package com.cyrenex.android.net.connector;

import com.cyrenex.android.net.POPMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body and reads replies in one wire format.
 */
public interface DataFormatSupport {

    void serialize(POPMessage msg, OutputStream out) throws IOException;

    Object deserialize(Class<?> resultType, byte[] rbuffer) throws Exception;

    String deserializeErrorMsg(int responseCode, byte[] rbuffer) throws Exception;
}
