/*
 * Stand-in for the phone's SMS radio, a device that can't be had here. MicroEmulator's Connector
 * loads this class for "sms://" addresses; it must come before microemu-jsr-120 on the class
 * path, whose class of this name opens nothing. A sent text message is recorded and printed on
 * the console as "SMS to <address>: <text>".
 */
package org.microemu.cldc.sms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** every message sent, as "address text" */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are sent here: " + type);
        }
        return new Text(to);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() {
        throw new UnsupportedOperationException("this radio only sends");
    }

    public void send(Message message) {
        String to = message.getAddress().substring("sms://".length());
        String text = ((TextMessage) message).getPayloadText();
        SENT.add(to + " " + text);
        System.out.println("SMS to " + to + ": " + text);
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String to;
        private String text;

        Text(String to) {
            this.to = to;
        }

        public String getAddress() {
            return to;
        }

        public void setAddress(String addr) {
            to = addr;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
