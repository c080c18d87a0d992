/*
 * Declares a contract for sending a MessageWrapper, returning a String, and checking whether a
 * session exists for a message.
 */
package com.gateway.remoting;

import com.gateway.message.MessageWrapper;

public interface Sender {

    String sendMessage(MessageWrapper message) throws RuntimeException;

    boolean existSession(MessageWrapper writableObject) throws RuntimeException;
}
