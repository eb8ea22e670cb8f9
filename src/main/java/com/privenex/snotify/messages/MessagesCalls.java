/*
 * Sends message-related server requests through MessagesRequests and reacts to their asynchronous
 * results. The receipt calls ignore every outcome. The body fetches hand any non-null Message to
 * an async storage task, using the caller's Context. No state is shared between calls, and each
 * method returns before its request completes.
 */
package com.privenex.snotify.messages;

import android.content.Context;

import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.asynctasks.StoreMessage;
import com.privenex.snotify.asynctasks.StoreUserMessage;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.server_requests.MessagesRequests;

public class MessagesCalls {

    /**
     * Both callbacks are empty, so the caller never learns whether the receipt was recorded or
     * failed.
     */
    public static void markAsReceived(String messageId){
        MessagesRequests.received(messageId, new RequestListener() {
            @Override
            public void onComplete(CustomResponse response) {
                
            }

            @Override
            public void onError(CustomError error) {
                
            }
        });

    }

    /**
     * Same empty-callback pattern as markAsReceived, but sent through
     * MessagesRequests.adminReceived.
     */
    public static void AdminMarkAsReceived(String messageId){
        MessagesRequests.adminReceived(messageId, new RequestListener() {
            @Override
            public void onComplete(CustomResponse response) {
                
            }

            @Override
            public void onError(CustomError error) {
                
            }
        });

    }  

    /**
     * Returns at once; the callback keeps the context until the response arrives and storing
     * begins.
     */
    public static void getMessageBody(final String messageId, final Context context){
        MessagesRequests.getMessage(messageId, new RequestListener<Message>() {
            @Override
            public void onComplete(CustomResponse<Message> response) {
                // A response without content is dropped silently, and errors are ignored too, so
                // nothing is stored in either case.
                if(response.getContent()!=null){
                    new StoreMessage(response.getContent(), context).execute();
                }
            }

            @Override
            public void onError(CustomError error) {
                
            }
        });

    }

    public static void getUserMessageBody(final String messageId, final Context context){
        MessagesRequests.getUserMessage(messageId, new RequestListener<Message>() {
            @Override
            public void onComplete(CustomResponse<Message> response) {
                // Mirrors getMessageBody, except the Message goes to StoreUserMessage.
                if(response.getContent()!=null){
                    new StoreUserMessage(response.getContent(), context).execute();
                }
            }

            @Override
            public void onError(CustomError error) {
                
            }
        });

    }


}
